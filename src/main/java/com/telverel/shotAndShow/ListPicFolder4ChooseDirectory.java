/*
 * Lets the user pick a folder that holds pictures and returns its path to the caller. onCreate
 * starts scanThread behind a loading dialog; it asks MediaStore for every external, then internal,
 * image path and keeps each distinct parent folder whose file ends in jpg, jpeg, png or bmp. The
 * folders are sorted, paired with their last path segment in folderNames, and handed to the grid
 * on the UI thread. Tapping a cell stores its path in resultData and finishes. finish always
 * reports RESULT_OK with a "path" extra, which stays empty when the user leaves without choosing.
 */
package com.telverel.shotAndShow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Debug;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ListPicFolder4ChooseDirectory extends Activity {
	
	GridView gridview;
	public FolderAdapter folderAdapter = null;
	List<String> gridItemsList;
	/**
	 * Volatile so that the list the scan thread assigns is seen by CreatePhotoList when it runs
	 * from onResume on the UI thread.
	 */
	volatile List<String> folderNames = null;
	private ProgressDialog pd = null;
	private Thread scanThread = null;
	
    
	/**
	 * Entries must be lower case: isMatchMIME lowercases the file's extension and then compares
	 * with equals.
	 */
	String[] mimeTypeArray = { "jpg", "jpeg", "png", "bmp" };
	/**
	 * Stays empty unless a grid cell is tapped, so back, or the "no pictures" dialog, returns an
	 * empty "path".
	 */
	String resultData = "";
	
	/**
	 * Runs the cursor scan alone, without the sort, name list or adapter step that scanThread
	 * adds.
	 */
	class InitializeThread extends Thread {
		@Override
		public void run() {
			getGridItemsListWithCursor(mimeTypeArray);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.STR_IDX_TITLE_PICTURE));
		
		setContentView(R.layout.list_folder);
		
		// Cleared again in onDestroy.
		Global.m_ListPicFolderContext = this;
		gridview = (GridView) findViewById(R.id.gridview);
		gridItemsList = new ArrayList<String>();
		
		// Dismissed by scanThread on either branch once the scan ends.
		pd = ProgressDialog.show(this, "", getString(R.string.STR_IDX_LOADING));
		
		scanThread = new Thread() {
			public void run() {
				getGridItemsListWithCursor(mimeTypeArray);
				if (gridItemsList.size() != 0) {
					// Case-insensitive, so "/sdcard/apps" sorts before "/sdcard/Books", where a
					// plain compareTo would put "B" first.
					Collections.sort(gridItemsList, new Comparator<String>() {
						@Override
						public int compare(String o1, String o2) {
							return o1.compareToIgnoreCase(o2);
						}

					});
					// Holds the last path segment of each gridItemsList entry at the same index.
					// For example, "/sdcard/DCIM/Camera" gives "Camera". The adapter gets both
					// lists and relies on the indexes matching.
					// It is filled before it is published, so onResume never sees it half built.
					List<String> names = new ArrayList<String>(gridItemsList.size());
					for (int i = 0; i < gridItemsList.size(); i++) {
						Log.i("ListPicFolder1","all folders: " + gridItemsList.get(i));
						names.add(gridItemsList
								.get(i)
								.substring(gridItemsList.get(i).lastIndexOf("/") + 1));
					}
					folderNames = names;
					// Called from the worker thread; CreatePhotoList posts the adapter work to the
					// UI thread itself.
					CreatePhotoList();
					if (pd != null)
						pd.dismiss();
				} else {
					if (pd != null)
						pd.dismiss();
					// Dialogs must be built on the UI thread; its only button finishes the
					// activity with an empty path.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(ListPicFolder4ChooseDirectory.this)
									.setTitle(getString(R.string.STR_IDX_REMINDER))
									.setMessage(
											getString(R.string.STR_IDX_NO_JPG_IN_DEVICE))
									.setNegativeButton(getString(R.string.STR_IDX_EXIT),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}).show();
						}
					});
				}
			}
		};
		scanThread.start();
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The position indexes gridItemsList directly, which matches the grid because the
				// adapter was built from this same sorted list.
				Log.i("ListPicFolder1","gridview.setOnItemClickListener:: "+gridItemsList.get(position));
				resultData = gridItemsList.get(position);
				finish();
			}
		});
	}
	
	@Override
	public void finish() {
		// RESULT_OK is set on every exit, so callers tell "nothing chosen" apart by the empty
		// path.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("path",resultData);
		setResult(RESULT_OK,returnIntent);
		super.finish();
	}
	
	// get all photo folders
	public void getGridItemsList(String root, String[] mimeType) {
		File rootFile = new File(root);
		File[] rootList = rootFile.listFiles();
		int hasPicCount = 0;
		if (rootList.length != 0) {
			for (int i = 0; i < rootList.length; i++) {
				File childFile = new File(rootList[i].toString());
				String childName = childFile.getName();
				if (childName.startsWith(".")) {
					continue;
				}
				if (childFile.isDirectory()) {
					if (rootList[i].toString().contains(".")) {
						continue;
					}
					if (childFile.listFiles() == null) {
						Log.i("ListPicFolder1","getGridItemsList:: " + childName + " is empty");
						continue;
					}
					if (childFile.listFiles().length == 0) {
						continue;
					}
					getGridItemsList(rootList[i].toString(), mimeTypeArray);
				}
				String childExtentionName = childFile.getName().substring(childFile.getName().lastIndexOf(".")+1);
				for (int j = 0; j < mimeTypeArray.length; j++) {
					if (childExtentionName.equalsIgnoreCase(mimeTypeArray[j])) {
						hasPicCount++;
					}
				}
			}
			if (hasPicCount > 0) {
				gridItemsList.add(root);
			}
		}
	}
	
	// get all local photo folders using MediaStore.Images
	public void getGridItemsListWithCursor(String[] mimeType) {
		Cursor mCursor ;
		// Cleared first, so a repeat call rebuilds the list rather than adding duplicates.
		gridItemsList.clear();
		String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA };
		// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
		mCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,null, null, null);
		scanImageFolder(mCursor, mimeType);
		
		projection = new String[] { MediaStore.Images.ImageColumns.DATA };
		mCursor = managedQuery(MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection,null, null, null);
		scanImageFolder(mCursor, mimeType);
		
	}

	/**
	 * Adds the parent folder of each matching image path not already in gridItemsList. For
	 * example, "/sdcard/DCIM/Camera/IMG_1.JPG" gives "/sdcard/DCIM/Camera"; "JPG" matches after
	 * lowercasing. An index of 0, as in "/a.jpg", skips root-level files. The continue in the
	 * do-while still runs moveToNext, so the cursor advances. Both paths return true.
	 */
	public boolean scanImageFolder(Cursor mCursor, String[] mimeType) {
		if (mCursor.moveToFirst()) {
			do {
				String filePath = mCursor.getString(0);
				if (filePath.length() > 0) {
					int index = filePath.lastIndexOf("/");
					if (index > 0) {
						String folderPath = filePath.substring(0, index);
						if (isMatchMIME(filePath, mimeType)) {
							if (isExistInList(folderPath)) {
								continue;
							} else {
								gridItemsList.add(folderPath);
							}
						}
					}
				}
			} while (mCursor.moveToNext());
			return true;
		}
		return true;
	}
	
	// Detect if the file suffix is in the array
	private boolean isMatchMIME(String file, String[] mimeType) {
		// With no "." in the path, lastIndexOf gives -1 and the whole path is compared as the
		// extension.
		String childExtentionName = file.substring(file.lastIndexOf(".") + 1);
		for (int i = 0; i < mimeType.length; i++) {
			if (childExtentionName.toLowerCase().equals(mimeType[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Linear exact-string match, so "/a/b" and "/a/b/" count as different folders.
	 */
	private boolean isExistInList(String folderPath) {
		for (int j = 0; j < gridItemsList.size(); j++) {
			String tempPath = gridItemsList.get(j);
			if (folderPath.equals(tempPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing until scanThread has published folderNames, so the onResume call before the
	 * scan ends is a no-op. Later calls rebuild the adapter from the current lists.
	 */
	protected void CreatePhotoList() {
		Log.v("ListPicFolder","CreatePhotoList()");
		if(null!=folderNames)
		{
			runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					// A scan that ended while onDestroy waited for it posts this after the list is dropped.
					if (gridItemsList == null)
						return;
					folderAdapter = new FolderAdapter(ListPicFolder4ChooseDirectory.this, gridItemsList,folderNames);
					gridview.setAdapter(folderAdapter);
				}
			});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.v("AWSENDER", "ListPicFolder:: onKeyDown() KEYCODE_BACK");
			
			// Shown indeterminate (true) and not cancelable (false). The worker thread dismisses
			// it and then finishes. The loading dialog it replaces is closed first.
			if (pd != null)
				pd.dismiss();
			// Dismissing the old dialog before reassigning pd keeps it from being left showing
			// with no reference.
			pd = ProgressDialog.show(this, "", getString(R.string.STR_IDX_LOADING),true,false);
			new Thread(){
				public void run(){
					// The thread asks for a collection and waits 300 ms before dismissing the
					// dialog and finishing, leaving resultData as it was.
					System.gc();
					try {
						TimeUnit.MILLISECONDS.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (pd != null)
						pd.dismiss();
					finish();
				}
			}.start();
			// Handled here: the superclass would finish at once, before the thread does.
			return true;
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
		CreatePhotoList();
		
		// This wait blocks the UI thread for 300 ms before super.onResume runs.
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
		Global.m_ListPicFolderContext = null;
		// The scan thread reads gridItemsList, so it ends before the list is dropped.
		try {
			// Blocks the UI thread until the scan returns, however long the MediaStore queries
			// take.
			scanThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		gridItemsList = null;
		
		System.gc();
		try {
			TimeUnit.MILLISECONDS.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.gc();
		
		// Logs native heap usage after the collections, for memory tracing.
		Log.i("AWSENDER", "ListPicFolder ondestroy allocate size = "+ String.valueOf(Debug.getNativeHeapAllocatedSize()));
		Log.i("AWSENDER", "ListPicFolder photoViewer ondestroy free memory = "+ String.valueOf(Debug.getNativeHeapFreeSize()));	
		
		super.onDestroy();
	}
	
};
