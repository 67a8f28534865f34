/*
 * Tests the document folder grid ListDocFolder and the file list ListDocsList against files
 * written under /mnt/i9lists/docs, which removeDocs deletes after each test. The first test checks
 * which folders the grid lists, that a tap opens the list for that folder, the list's order and
 * type icons, and that a row tap opens DocViewer with the file's path. The others check that the
 * list closes without a usable path and that back closes the grid only after its dialog is gone.
 */
package com.gardatix.legacy.airmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.viewer.DocViewer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListDocsTest extends AppTest {
	/**
	 * A fixed path, so every test writes into and cleans up the same folder.
	 */
	private final File docs = new File("/mnt/i9lists/docs");

	@After
	public void removeDocs() throws Exception {
		// File.delete removes a folder only when it is empty, so the photo inside goes before its
		// folder, and the top-level files before docs and its parent.
		for (File f : new File[] { new File(docs, "photos/a.jpg"), new File(docs, "photos") }) {
			f.delete();
		}
		// list() gives null for a missing folder; each test here creates docs first.
		for (String name : docs.list()) {
			new File(docs, name).delete();
		}
		docs.delete();
		docs.getParentFile().delete();
	}

	@Test
	public void folderGridListsDocFoldersAndTheFileListShowsTypeIcons() throws Exception {
		new File(docs, "photos").mkdirs();
		// A one-byte file, enough to make photos a folder that holds a picture.
		Files.write(new File(docs, "photos/a.jpg").toPath(), new byte[] { 1 });
		// Six files but five expected rows: readme.md must be left out, while c.PPT must be listed
		// despite its upper-case extension.
		for (String name : new String[] { "notes.txt", "b.xls", "c.PPT", "a.doc", "r.pdf", "readme.md" }) {
			Files.write(new File(docs, name).toPath(), "x\n".getBytes());
		}

		final ListDocFolder folders = Robolectric.buildActivity(ListDocFolder.class).setup().get();
		// The grid's adapter is filled from a worker; waitUntil runs the main looper until it
		// appears.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return folders.folderAdapter != null;
			}
		});
		// The folder of documents is listed, its parent and its photo folder are not.
		List<String> paths = folders.folderAdapter.data;
		// The same index serves the adapter's names and the grid position clicked below.
		int at = paths.indexOf(docs.getPath());
		assertTrue(at >= 0);
		assertFalse(paths.contains(docs.getParent()));
		assertFalse(paths.contains(docs.getPath() + "/photos"));
		assertEquals("docs", folders.folderAdapter.names.get(at));

		GridView grid = (GridView) folders.findViewById(R.id.gridview);
		grid.performItemClick(null, at, at);
		Intent open = shadowOf(folders).getNextStartedActivity();
		assertEquals(ListDocsList.class.getName(), open.getComponent().getClassName());

		ListDocsList list = Robolectric.buildActivity(ListDocsList.class, open).setup().get();
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		ListAdapter adapter = lv.getAdapter();
		// Grouped by extension, each with the icon of its type.
		String[] names = { "c.PPT", "a.doc", "r.pdf", "notes.txt", "b.xls" };
		int[] icons = { R.drawable.ico_ppt, R.drawable.ico_doc, R.drawable.ico_pdf, R.drawable.ico_txt, R.drawable.ico_xls };
		assertEquals(names.length, adapter.getCount());
		for (int i = 0; i < names.length; i++) {
			android.view.View row = adapter.getView(i, null, lv);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.text)).getText().toString());
			// sameAs compares pixels with the decoded resource; the file name is the failure
			// message, so a failure names its row.
			Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
			assertTrue(names[i], icon.sameAs(BitmapFactory.decodeResource(list.getResources(), icons[i])));
		}

		// Row 2 is r.pdf, so the viewer's path extra must be the folder's path plus "/r.pdf".
		shadowOf(lv).performItemClick(2);
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(DocViewer.class.getName(), view.getComponent().getClassName());
		assertEquals(docs.getPath() + "/r.pdf", view.getStringExtra("path"));
	}

	@Test
	public void noPathOrAMissingFolderClosesTheList() throws Exception {
		docs.mkdirs();
		// First with no extra at all, then with a path to a folder that does not exist; both must
		// finish the list.
		assertTrue(Robolectric.buildActivity(ListDocsList.class).setup().get().isFinishing());
		Intent missing = new Intent().putExtra("path", new File(docs, "none").getPath());
		assertTrue(Robolectric.buildActivity(ListDocsList.class, missing).setup().get().isFinishing());
	}

	@Test
	public void backClosesTheFolderGridOnlyAfterItsDialog() throws Exception {
		docs.mkdirs();
		Files.write(new File(docs, "a.txt").toPath(), "x\n".getBytes());
		ActivityController<ListDocFolder> grid = Robolectric.buildActivity(ListDocFolder.class).setup();
		final ListDocFolder folders = grid.get();
		// Both halves of the back press are sent; straight after, the grid must still be open, and
		// it may finish only while waitUntil runs the main looper.
		folders.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		folders.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(folders.isFinishing());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return folders.isFinishing();
			}
		});
		// By the time the grid finishes, every dialog it showed must have been dismissed.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown.isShowing());
		}
		grid.destroy();
	}
}
