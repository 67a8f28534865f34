/*
 * Checks how OpenInActivity turns an incoming VIEW or SEND intent into an attachment path and
 * passes it along. It starts the receiver list with the path under the BUNDLE_IDX_ATTACHMENTFILE
 * extra, and after a manual login the path travels through DocAndPicSelection and the folder and
 * file lists to the viewer. File URIs, and media-store rows with a _data path, give their own
 * path. Content that has no path is copied to /sdcard/download/Download_File.pdf. After each test
 * the files are removed, and so is the download folder when the test created it.
 */
package com.gardatix.legacy.airmedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.viewer.DocViewer;
import com.telverel.viewer.PhotoViewer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenInTest extends AppTest {

	/**
	 * Scratch folder for the files the tests open.
	 */
	private final File dir = new File("/sdcard/i7-openin");
	private final File download = new File("/sdcard/download");
	/**
	 * Captured when the test instance is built, before any copy lands there, so removeFiles
	 * deletes the download folder only if a test created it.
	 */
	private final boolean hadDownload = download.exists();

	@After
	public void removeFiles() throws Exception {
		// The two files come before dir because deleting a directory that isn't empty fails;
		// delete results are ignored, so files a test never made cause no error.
		for (File f : new File[] { new File(dir, "a.pdf"), new File(dir, "p.jpg"), dir,
				new File(download, "Download_File.pdf") }) {
			f.delete();
		}
		if (!hadDownload) {
			download.delete();
		}
	}

	/**
	 * The extra key under which each screen hands on the attachment path.
	 */
	private String key() {
		return RuntimeEnvironment.getApplication().getString(R.string.BUNDLE_IDX_ATTACHMENTFILE);
	}

	/** Hands the intent to OpenInActivity; the receiver list it opens carries the attachment. */
	private Intent openIn(Intent intent, String attachment) {
		// Only create() runs; the first started activity must be the receiver list, carrying
		// exactly `attachment` (null or "" when there is nothing to attach).
		Activity open = Robolectric.buildActivity(OpenInActivity.class, intent).create().get();
		Intent scan = shadowOf(open).getNextStartedActivity();
		assertEquals(PullDownDeviceScan.class.getName(), scan.getComponent().getClassName());
		assertEquals(attachment, scan.getStringExtra(key()));
		return scan;
	}

	/** From the receiver list, logs in by hand; DocAndPicSelection opens with the attachment. */
	private Intent afterLogin(Intent scanIntent, Class<?> next) throws Exception {
		PullDownDeviceScan scan = Robolectric.buildActivity(PullDownDeviceScan.class, scanIntent).setup().get();
		scan.findViewById(R.id.manually_layout).performClick();
		Login login = Robolectric.buildActivity(Login.class, shadowOf(scan).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.EditTextIPAddress)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.EditTextLoginCode)).setText("1234");
		login.findViewById(R.id.ButtonConnect).performClick();
		Activity sel = Robolectric.buildActivity(DocAndPicSelection.class,
				LoginTest.next(login, DocAndPicSelection.class)).setup().get();
		// Returns the intent DocAndPicSelection starts, checked to target `next`, which is the
		// document or the picture folder list depending on the attachment.
		return LoginTest.next(sel, next);
	}

	/**
	 * Builds `screen` from the intent with create() only and returns the intent it starts, checked
	 * against `next`.
	 */
	private static Intent follow(Intent intent, Class<? extends Activity> screen, Class<?> next) throws Exception {
		// Each list hands the attachment on from onCreate (ListDocFolder's onResume would scan /mnt).
		return LoginTest.next(Robolectric.buildActivity(screen, intent).create().get(), next);
	}

	@Test
	public void fileUriOpensTheDocumentPathAfterTheLogin() throws Exception {
		startReceiver("Room 1", "1234");
		dir.mkdirs();
		File pdf = new File(dir, "a.pdf");
		// The file holds only a PDF header; the test follows the path, not the content.
		Files.write(pdf.toPath(), new byte[] { '%', 'P', 'D', 'F' });

		// A file URI's own path is expected as the attachment, with no copy.
		Intent scan = openIn(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf)), pdf.getPath());
		Intent next = afterLogin(scan, ListDocFolder.class);
		next = follow(next, ListDocFolder.class, ListDocsList.class);
		next = follow(next, ListDocsList.class, DocViewer.class);
		// After the folder list and the document list, the viewer gets the same path.
		assertEquals(pdf.getPath(), next.getStringExtra(key()));
	}

	/**
	 * A media row whose _data column is null, so the store knows the URI but has no file path for
	 * it.
	 */
	private static ContentValues noPath() {
		ContentValues values = new ContentValues();
		values.putNull("_data");
		return values;
	}

	@Test
	public void contentUrisAndSharedStreams() throws Exception {
		// A content: URI the media store has no file for is copied to /sdcard/download.
		Uri noFile = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, noPath());
		byte[] data = { 1, 2, 3 };
		// The resolver returns these bytes when the URI is opened.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(noFile, new ByteArrayInputStream(data));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(noFile, "application/pdf");
		File copy = new File(download, "Download_File.pdf");
		openIn(view, copy.getPath());
		// The copy must hold exactly the three registered bytes.
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));

		// A type outside the map gives no file name: the copy fails and the attachment is empty.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(noFile, new ByteArrayInputStream(data));
		// The stream is registered again above because the first copy read the earlier one; with
		// no file name, the expected attachment is the empty string, not null.
		openIn(new Intent(Intent.ACTION_VIEW).setDataAndType(noFile, "application/zip"), "");
		RuntimeEnvironment.getApplication().getContentResolver().delete(noFile, null, null);

		// A picture shared from the gallery takes the picture path.
		startReceiver("Room 1", "1234");
		dir.mkdirs();
		File jpg = new File(dir, "p.jpg");
		FileOutputStream out = new FileOutputStream(jpg);
		// Writes a real 8 by 8 JPEG, at quality 80, to p.jpg.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		ContentValues row = new ContentValues();
		// The row's DATA column names the file, so the shared URI resolves to jpg's path and
		// nothing is copied.
		row.put(MediaStore.Images.Media.DATA, jpg.getPath());
		Uri shared = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
		// An image attachment makes DocAndPicSelection lead to the picture folder list rather than
		// the document one.
		Intent next = afterLogin(openIn(send, jpg.getPath()), ListPicFolder.class);
		next = follow(next, ListPicFolder.class, ListPhotos.class);
		next = follow(next, ListPhotos.class, PhotoViewer.class);
		assertEquals(jpg.getPath(), next.getStringExtra(key()));
	}

	@Test
	public void noUriOpensTheListAndContentWithNoPathIsCopied() throws Exception {
		// A SEND with no stream extra still opens the list, with a null attachment.
		openIn(new Intent(Intent.ACTION_SEND), null);

		// No row in the media store, and no provider at all: the content is copied.
		byte[] data = { 4, 5 };
		File copy = new File(download, "Download_File.pdf");
		// The first URI names a media row that doesn't exist, the second an authority with no
		// provider; both must fall back to copying.
		for (String uri : new String[] { "content://media/external/images/media/9999", "content://no.such.provider/a" }) {
			Uri content = Uri.parse(uri);
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
					.registerInputStream(content, new ByteArrayInputStream(data));
			openIn(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/pdf"), copy.getPath());
			assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
			// Deleted so that the next pass reads a fresh copy, not a leftover.
			copy.delete();
		}
	}
}
