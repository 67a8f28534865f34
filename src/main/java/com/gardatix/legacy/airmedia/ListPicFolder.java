/*
 * Lists, in a grid, the folders that hold JPG, JPEG or PNG images known to the media store, and
 * opens ListPhotos for the folder the user taps. onCreate shows a loading dialog and starts a
 * worker thread. The worker queries the external and then the internal image tables through
 * getGridItemsListWithCursor and scanImageFolder, and adds each matching file's parent path to
 * gridItemsList once. It sorts those paths and derives display names into m_FolderName. It then
 * either forwards a passed-in attachment straight to ListPhotos or has CreatePhotoList install a
 * FolderAdapter on the UI thread. onResume also calls CreatePhotoList, which does nothing until
 * the names exist.
 */
package com.gardatix.legacy.airmedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ListPicFolder extends Activity {
	GridView m_Gridview;
	public FolderAdapter folderAdapter = null;

	// folders that contain at least one matching picture
	List<String> gridItemsList = null;
	/**
	 * Holds the last path segment of each gridItemsList entry at the same index. It stays null
	 * until the worker finishes, and CreatePhotoList treats null as not ready. Volatile because it
	 * is written on the worker and read on the UI thread.
	 */
	volatile List<String> m_FolderName = null;
	Intent m_Intent;
	Bundle bundle;
	private ProgressDialog pd = null;

	// picture file extensions that are listed
	String[] mimeTypeArray = { "jpg", "jpeg", "png" };

	/**
	 * Empty means no attachment was passed. A non-empty value makes the loader skip the grid and
	 * go straight to ListPhotos.
	 */
	String attachmentFile = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.STR_IDX_TITLE_PICTURE));
		setContentView(R.layout.list_folder);
		Global.m_ListPicFolderContext = this;

		m_Intent = getIntent();
		bundle = m_Intent.getExtras();

		m_Gridview = (GridView) findViewById(R.id.gridview);
		gridItemsList = new ArrayList<String>();

		attachmentFile = "";
		// The extras may be absent or may lack the key; in both cases attachmentFile stays empty.
		if ((bundle != null)
				&& (bundle
						.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE)) != null)) {
			attachmentFile = bundle
					.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE));
		}
		Log.i("test", "ListPicFolder:: attachmentFile = " + attachmentFile);

		// The worker dismisses this dialog whether or not any folder is found.
		pd = ProgressDialog.show(this, "", getString(R.string.STR_IDX_LOADING));
		new Thread() {
			public void run() {
				getGridItemsListWithCursor(mimeTypeArray);
				// An empty list means the media store had no matching image, so the user only gets
				// the exit dialog.
				if (gridItemsList.size() != 0) {
					Collections.sort(gridItemsList,
							new Comparator<String>() {
								@Override
								public int compare(String o1, String o2) {
									// Case-insensitive, so "/sdcard/b" sorts before "/sdcard/C".
									return o1.compareToIgnoreCase(o2);
								}
							});

					// Filled aside, so onResume never builds the adapter on a half-filled list.
					List<String> folderNames = new ArrayList<String>(gridItemsList.size());
					for (int i = 0; i < gridItemsList.size(); i++) {
						Log.i("ListPicFolder1",
								"all folders: " + gridItemsList.get(i));
						// Keeps the text after the last '/', so "/sdcard/DCIM/Camera" gives
						// "Camera".
						folderNames.add(gridItemsList.get(i).substring(
								gridItemsList.get(i).lastIndexOf("/") + 1));
					}
					m_FolderName = folderNames;

					if (attachmentFile.length() > 0) {
						Log.e("AWSENDER",
								"ListPicFolder:: attachmentFile = "
										+ attachmentFile);

						Bundle l_Bundle = new Bundle();
						Intent l_intent = new Intent();
						l_Bundle.putString(
								getString(R.string.BUNDLE_IDX_ATTACHMENTFILE),
								attachmentFile);
						l_intent.putExtras(l_Bundle);
						l_intent.setClass(ListPicFolder.this, ListPhotos.class);
						System.gc();
						// Cleared so this instance forwards the attachment only once.
						attachmentFile = "";
						startActivity(l_intent);
					} else {
						CreatePhotoList();
					}
					if (pd != null) {
						pd.dismiss();
					}
				} else {
					if (pd != null) {
						pd.dismiss();
					}

					// Dialogs must be built on the UI thread, so the worker posts this one there.
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(ListPicFolder.this)
									.setTitle(
											getString(R.string.STR_IDX_REMINDER))
									.setMessage(
											getString(R.string.STR_IDX_NO_JPG_IN_DEVICE))
									.setNegativeButton(
											getString(R.string.STR_IDX_EXIT),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													ListPicFolder.this.finish();
												}
											}).show();
						}
					});
				}
			}
		}.start();

		m_Gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Bundle l_bundle = new Bundle();
				Intent l_intent = new Intent();
				// Passes the full folder path, not the display name. position indexes
				// gridItemsList because the adapter was built from that list in the same sorted
				// order.
				l_bundle.putString("path", gridItemsList.get(position));
				l_intent.putExtras(l_bundle);
				l_intent.setClass(ListPicFolder.this, ListPhotos.class);
				System.gc();
				try {
					TimeUnit.MILLISECONDS.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				startActivity(l_intent);
			}
		});
	}

	/**
	 * Walks rpath recursively on the file system and adds rpath to gridItemsList when it directly
	 * holds a file whose extension matches an entry of mimeTypeArray, ignoring case. Hidden names,
	 * directories whose path contains '.', and directories that list as null or empty are skipped.
	 * Subdirectories are visited before the parent is added, so deeper folders come first.
	 */
	public void getGridItemsList(String rpath, String[] mimeType) {
		File rootFile = new File(rpath);
		File[] files = rootFile.listFiles();
		int totalPhotoFolder = 0;
		if (files.length != 0) {
			for (int i = 0; i < files.length; i++) {
				File tempf = new File(files[i].toString());
				String name1 = tempf.getName();

				if (!name1.startsWith(".")) {
					if (tempf.isDirectory()) {
						if (files[i].toString().contains(".")) {
							// not to decode the folder with '.'
							continue;
						} else {
							if (tempf.listFiles() == null) {
								Log.i("ListPicFolder1", "getGridItemsList:: "
										+ name1 + " is empty");
								continue;
							} else {
								if (tempf.listFiles().length == 0) {
									continue;
								} else {
									getGridItemsList(files[i].toString(),
											mimeTypeArray);
								}
							}
						}
					}

					// For a name with no '.', lastIndexOf gives -1 and the whole name is compared.
					String childName = tempf.getName().substring(
							tempf.getName().lastIndexOf(".") + 1);
					for (int j = 0; j < mimeTypeArray.length; j++) {
						if (childName.equalsIgnoreCase(mimeTypeArray[j])) {
							totalPhotoFolder += 1;
						}
					}
				}
			}
			{
				if (totalPhotoFolder > 0) {
					gridItemsList.add(rpath);
				}
			}
		}
	}

	/**
	 * Rebuilds gridItemsList from scratch, clearing it first so a repeated call does not pile up
	 * entries. External images are scanned before internal ones.
	 */
	public void getGridItemsListWithCursor(String[] mimeType) {
		if (gridItemsList == null)
			gridItemsList = new ArrayList<String>();
		gridItemsList.clear();

		// External storage
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cur = managedQuery(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				null, null, null);
		scanImageFolder(cur, mimeType);

		// Internal storage
		cur = managedQuery(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
				projection, null, null, null);
		scanImageFolder(cur, mimeType);
	}

	/**
	 * Reads the DATA path of each row and records the parent folder when the extension matches.
	 * Rows with a null or empty path are skipped, as are paths whose only '/' is at index 0, such
	 * as "/a.jpg". The result is always true.
	 */
	public boolean scanImageFolder(Cursor cur, String[] mimeType) {
		if (cur.moveToFirst()) {
			do {
				String fileName = cur.getString(0);
				if (fileName != null && fileName.length() > 0) {
					int endPos = fileName.lastIndexOf("/");
					if (endPos > 0) {
						String fullScrPath = fileName.substring(0, endPos);
						if (isMatchMIME(fileName, mimeType)) {
							// Linear search, so n rows against k folders cost up to n·k
							// comparisons.
							if (!isExistInList(fullScrPath)) {
								gridItemsList.add(fullScrPath);
							}
						}
					}
				}
			} while (cur.moveToNext());
		}
		return true;
	}

	/**
	 * Lower-cases the text after the last '.', so "/sdcard/IMG.JPG" gives "jpg" and matches. The
	 * array entries are compared as given, so they must be lower-case.
	 */
	private boolean isMatchMIME(String fileName, String[] mimeType) {
		String childName = fileName.substring(fileName.lastIndexOf(".") + 1);
		for (int j = 0; j < mimeType.length; j++) {
			if (childName.toLowerCase().equals(mimeType[j])) {
				return true;
			}
		}
		return false;
	}

	private boolean isExistInList(String scrPath) {
		String tmp1 = "";
		for (int j = 0; j < gridItemsList.size(); j++) {
			tmp1 = gridItemsList.get(j);
			if (scrPath.equals(tmp1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Has no effect until the worker has published m_FolderName. Otherwise it posts the adapter
	 * build to the UI thread, so it works whether called from the worker or from onResume. Each
	 * call that passes the check installs a new adapter.
	 */
	protected void CreatePhotoList() {
		Log.v("ListPicFolder", "CreatePhotoList()");

		if ((m_FolderName == null) || (gridItemsList == null)) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				folderAdapter = new FolderAdapter(ListPicFolder.this,
						gridItemsList, m_FolderName);
				m_Gridview.setAdapter(folderAdapter);
			}
		});
	}

	/**
	 * Only refills gridItemsList. Unlike the onCreate worker, it does not sort, rebuild
	 * m_FolderName or update the grid.
	 */
	class InitializeThread extends Thread {
		public void run() {
			getGridItemsListWithCursor(mimeTypeArray);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.v("AWSENDER", "ListPicFolder:: onKeyDown() KEYCODE_BACK");
			// A loading dialog it replaces is closed first.
			if (pd != null)
				pd.dismiss();
			// Indeterminate and not cancelable, so the user cannot dismiss it while the closing
			// thread waits.
			pd = ProgressDialog
					.show(this, "", getString(R.string.STR_IDX_LOADING),
							true, false);
			// The 300 ms wait runs off the UI thread so the dialog can show. The thread then
			// dismisses the dialog and finishes the activity.
			new Thread() {
				public void run() {
					System.gc();
					try {
						TimeUnit.MILLISECONDS.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (pd != null) {
						pd.dismiss();
					}
					ListPicFolder.this.finish();
				}
			}.start();
			// Handled here: the superclass would finish at once, before the thread does.
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		Log.w("AWSENDER", "ListPicFolder::onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.w("AWSENDER", "ListPicFolder::onResume");
		// If the worker has not yet published the names, this call does nothing and the worker
		// builds the grid itself.
		CreatePhotoList();
		System.gc();
		try {
			TimeUnit.MILLISECONDS.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		Log.w("AWSENDER", "ListPicFolder::onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.w("AWSENDER", "ListPicFolder::onPause");
		System.gc();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.w("AWSENDER", "ListPicFolder::onDestroy");
		// Cleared so the global no longer refers to this activity once it is destroyed.
		Global.m_ListPicFolderContext = null;
		try {
			TimeUnit.MILLISECONDS.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
