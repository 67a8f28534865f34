/*
 * Tests the document viewer on a three-page PDF written before each test into a fixed folder. The
 * thumb and play folders move to a temporary folder and are restored after each test. The
 * connected test logs in to a receiver on the loopback address and follows pages, thumbnails,
 * swipes, a pinch zoom, split, web slides, stop, play and back through the images the receiver
 * gets, in order. The other tests use a client that never logs in, so pages are only shown on the
 * device. Sent images are compared with the rendered page-NNNN.jpg files either byte for byte or,
 * after re-encoding, by mean green difference.
 */
package com.telverel.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatix.legacy.airmedia.AppTest;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.R;
import com.gardatix.legacy.airmedia.WPSClientAdapter;
import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.wifidocservice.GenThumbPageService;
import com.telverel.wifidocservice.NotificationService;
import com.telverel.wifidocutil.PicselJniWrapper;
import com.telverel.wifidocutil.Touch;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DocViewerTest extends AppTest {
	/**
	 * A fixed folder outside the temporary folder, so removeDocument deletes the file and then the
	 * folder itself.
	 */
	private static final File DOCS = new File("/mnt/i9docs");
	private final File pdf = new File(DOCS, "three.pdf");
	/**
	 * bigFolder is saved at construction and the other two in makeDocument. All three are put back
	 * in removeDocument because Global is shared by every test.
	 */
	private String thumbFolder, playFolder, bigFolder = Global.OfficePlayFolder_Big;
	private DocViewer viewer;

	@Before
	public void makeDocument() throws Exception {
		DOCS.mkdirs();
		FileWriter w = new FileWriter(pdf);
		// A minimal PDF naming three Page objects. The tests expect the engine to report 3 pages
		// and render page-0000 to page-0002.
		w.write("%PDF-1.4\n1 0 obj << /Type /Pages /Count 3 >> endobj\n"
				+ "2 0 obj << /Type /Page >> endobj\n3 0 obj << /Type /Page >> endobj\n"
				+ "4 0 obj << /Type /Page >> endobj\n%%EOF\n");
		w.close();
		thumbFolder = Global.OfficeThumbFolder;
		playFolder = Global.OfficePlayFolder;
		// The trailing slash is needed because page() appends the file name directly to the folder
		// string.
		Global.OfficeThumbFolder = tmp.newFolder("thumb").getPath() + "/";
		Global.OfficePlayFolder = tmp.newFolder("data").getPath() + "/";
		// As DocAndPicSelection sets it on the way to the viewer.
		Global.noMaskBuffer = ByteBuffer.allocate(Global.bpp / 8 * 1280 * 1000);
	}

	@After
	public void removeDocument() {
		// viewer is null when a test never opened it, and genPage is checked separately since it
		// can also be null.
		if (viewer != null) {
			if (viewer.genPage != null) {
				viewer.genPage.stopGen();
			}
			viewer.zoomRect.stopToZoom();
		}
		// The engine is finalised even when no viewer was opened.
		PicselJniWrapper.picselFinalise();
		Global.OfficeThumbFolder = thumbFolder;
		Global.OfficePlayFolder = playFolder;
		Global.OfficePlayFolder_Big = bigFolder;
		Global.load2xpicture = false;
		Global.isBSStatus = false;
		pdf.delete();
		DOCS.delete();
	}

	private ActivityController<DocViewer> open(String path) {
		// The document path travels in the "path" extra. setup runs create, start and resume
		// before the controller is returned.
		Intent intent = new Intent().putExtra("path", path);
		ActivityController<DocViewer> controller = Robolectric.buildActivity(DocViewer.class, intent).setup();
		viewer = controller.get();
		return controller;
	}

	private File page(int i) {
		// Zero-based with four digits: page(0) is page-0000.jpg, the first page.
		return new File(Global.OfficePlayFolder + String.format("page-%04d.jpg", i));
	}

	private static Bitmap decode(File f) {
		return BitmapFactory.decodeFile(f.getPath());
	}

	/** The n-th image shown is the page (decoded only once it exists: a decode would make it). */
	private void assertSent(int n, File page) throws Exception {
		File sent = shownImage(n);
		assertLooksLike(decode(page), sent);
	}

	/** Same size and, but for JPEG noise, the same pixels. */
	private static void assertLooksLike(Bitmap expected, File sent) {
		assertLooksLike(expected, decode(sent));
	}

	private static void assertLooksLike(Bitmap expected, Bitmap got) {
		assertEquals(expected.getWidth(), got.getWidth());
		assertEquals(expected.getHeight(), got.getHeight());
		// Samples every third pixel in both directions and compares only the green bits 8 to 15.
		// The mean must stay under 6: for example, 9 samples differing by 45 in total give 5,
		// which passes.
		long diff = 0, n = 0;
		for (int y = 0; y < got.getHeight(); y += 3) {
			for (int x = 0; x < got.getWidth(); x += 3, n++) {
				diff += Math.abs((expected.getPixel(x, y) >> 8 & 0xff) - (got.getPixel(x, y) >> 8 & 0xff));
			}
		}
		assertTrue("mean difference " + diff / n, diff / n < 6);
	}

	private void touch(int action, float... xy) {
		// The event goes to the static page view piv. xy holds x and y for each pointer in turn.
		Touch.send(DocViewer.piv, action, xy);
	}

	private void swipe(float fromX, float toX) {
		// One middle move between down and up, all at y 150. Going from 300 to 100 is a swipe
		// left, which moves to the next page.
		touch(MotionEvent.ACTION_DOWN, fromX, 150);
		touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 150);
		touch(MotionEvent.ACTION_UP, toX, 150);
	}

	@Test
	public void connectedSendsPagesZoomsSplitsAndStops() throws Exception {
		startReceiver("Room 9", null);
		Global.wpsClient = new WPSClientAdapter();
		Global.wpsClient.Login(InetAddress.getLoopbackAddress(), "me", "5885", 20, 30, 20, false);
		Global.viewMethod = Global.VIEW_WIFI;
		// Login comes before open, so page 1 becomes the first image the receiver gets.
		open(pdf.getPath());

		// Page 1 is rendered and its JPEG file is sent as it is.
		File first = shownImage(1);
		// Byte equality shows the rendered JPEG is sent unchanged, not re-encoded.
		assertArrayEquals(Files.readAllBytes(page(0).toPath()), Files.readAllBytes(first.toPath()));
		assertEquals(3, Global.numPage);
		Intent thumbService = shadowOf(viewer).getNextStartedService();
		assertEquals(GenThumbPageService.class.getName(), thumbService.getComponent().getClassName());
		assertEquals(pdf.getPath(), thumbService.getStringExtra("filePath"));

		// The gallery shows a thumbnail of each page.
		waitUntil(() -> viewer.m_thumbPhotoAdapter != null && new File(Global.OfficeThumbFolder, "page-0002.jpg").exists());
		assertEquals(3, viewer.m_thumbPhotoAdapter.getCount());
		final View[] thumbs = new View[3];
		for (int i = 0; i < 3; i++) {
			// startToLoadImage precedes each getView. The images are polled below rather than
			// asserted at once.
			viewer.m_thumbPhotoAdapter.startToLoadImage();
			thumbs[i] = viewer.m_thumbPhotoAdapter.getView(i, null, viewer.photoGallery);
			// Labels are one-based: position 0 shows P.1.
			assertEquals("P." + (i + 1), ((TextView) thumbs[i].findViewById(R.id.pageText)).getText().toString());
		}
		waitUntil(() -> {
			for (View t : thumbs) {
				if (!(((ImageView) t.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable)) {
					return false;
				}
			}
			return true;
		});
		// The third thumbnail's bitmap must look like its file in the thumb folder.
		Bitmap thumb = ((BitmapDrawable) ((ImageView) thumbs[2].findViewById(R.id.image)).getDrawable()).getBitmap();
		assertLooksLike(thumb, new File(Global.OfficeThumbFolder, "page-0002.jpg"));

		// Swipe left: page 2; swipe right: page 1 again; a tap on the third thumbnail: page 3.
		DocViewer.piv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		// Measured and laid out at 320 x 400 so the touch coordinates below fall inside the view.
		DocViewer.piv.layout(0, 0, 320, 400);
		swipe(300, 100);
		assertSent(2, page(1));
		swipe(100, 300);
		assertSent(3, page(0));
		// Gallery position 2 is page 3, which becomes the fourth image sent.
		viewer.photoGallery.performItemClick(null, 2, 2);
		assertSent(4, page(2));

		// A pinch to twice the size sends only the visible part of the page.
		touch(MotionEvent.ACTION_DOWN, 110, 200);
		// The second pointer goes down with index 1 in the action's pointer-index bits. The
		// fingers start 100 apart and the move spreads them to 200, a pinch to twice the size.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200);
		touch(MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
		touch(MotionEvent.ACTION_UP, 60, 200);
		// The crop adds 1 to the rectangle's width and height to match the sent image, and the
		// rectangle must be smaller than the whole page in both directions.
		Rect r = DocViewer.piv.getCurRectScope();
		Bitmap whole = decode(page(2));
		assertTrue(r.width() + 1 < whole.getWidth() && r.height() + 1 < whole.getHeight());
		assertLooksLike(Bitmap.createBitmap(whole, r.left, r.top, r.width() + 1, r.height() + 1), shownImage(5));

		// Split: a quarter of the screen, the page file sent again.
		viewer.findViewById(R.id.Split).performClick();
		AlertDialog split = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 sets m_pucSplit to 1, and the page file is resent unchanged.
		shadowOf(split).clickOnItem(1);
		assertArrayEquals(Files.readAllBytes(page(2).toPath()), Files.readAllBytes(shownImage(6).toPath()));
		assertEquals(1, Global.m_pucSplit);

		// Web slides on: the receiver's answer selects the button, the page is sent at original size.
		viewer.findViewById(R.id.BS).performClick();
		AlertDialog slides = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(slides).clickOnItem(0);
		// With web slides on, the whole page is sent at its own size as image 7 instead of the
		// zoomed crop.
		assertLooksLike(whole, shownImage(7));
		assertTrue(Global.isBSStatus);
		waitUntil(() -> viewer.findViewById(R.id.BS).isSelected());

		// Stop, then play.
		viewer.findViewById(R.id.StatusButton).performClick();
		// Stop is not immediate, so the test waits for modeState 1 and a visible play button.
		waitUntil(() -> viewer.modeState == 1 && viewer.findViewById(R.id.ib_play).getVisibility() == View.VISIBLE);
		viewer.findViewById(R.id.ib_play).performClick();
		// Play resends the current page file byte for byte, and modeState then returns to 0.
		assertArrayEquals(Files.readAllBytes(page(2).toPath()), Files.readAllBytes(shownImage(8).toPath()));
		waitUntil(() -> viewer.modeState == 0);

		// Back stops all, finalises the engine, removes the pages and leaves.
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Waits until the viewer is finishing and page-0000 is deleted. Then the engine state
		// reads 2 and the viewer's Global context is cleared.
		waitUntil(() -> viewer.isFinishing() && !page(0).exists());
		assertEquals(2, PicselJniWrapper.getPicselState());
		assertNull(Global.m_DocViewerContext);
	}

	@Test
	public void aFileTheEngineCannotLoadShowsTheErrorAndCloses() throws Exception {
		Global.wpsClient = new WPSClientAdapter();
		// gone.pdf is never written, so loading fails and the error dialog appears. Pressing its
		// positive button then finishes the viewer.
		open(new File(DOCS, "gone.pdf").getPath());
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(viewer.getString(R.string.STR_IDX_WIFIDOC_ERROR_LOADFILE),
				shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> viewer.isFinishing());
	}

	@Test
	public void locallyShowsPagesSendsNothingAndConnectOpensTheReceiverList() throws Exception {
		Global.wpsClient = new WPSClientAdapter();
		ActivityController<DocViewer> controller = open(pdf.getPath());
		// Without Login the viewer only shows pages: modeState becomes 1 and DocViewer.bm holds
		// page 1.
		waitUntil(() -> viewer.m_thumbPhotoAdapter != null && viewer.modeState == 1);
		assertLooksLike(decode(page(0)), DocViewer.bm);
		swipe(300, 100);
		waitUntil(() -> DocViewer.piv.getVisibility() == View.VISIBLE);
		assertLooksLike(decode(page(1)), DocViewer.bm);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

		// In the background the notification names the document.
		controller.pause();
		// Started services are skipped until the NotificationService Intent. That service is then
		// run by hand to read its foreground notification, whose text is the file name.
		Intent note = shadowOf(viewer).getNextStartedService();
		while (note != null && !note.getComponent().getClassName().equals(NotificationService.class.getName())) {
			note = shadowOf(viewer).getNextStartedService();
		}
		assertNotNull(note);
		NotificationService service = Robolectric.buildService(NotificationService.class, note).create()
				.startCommand(0, 1).get();
		assertEquals("three.pdf", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
		controller.resume();

		// Without a connection, the status button opens the receiver list with the document path
		// attached, and the view method stays VIEW_NONE.
		viewer.findViewById(R.id.StatusButton).performClick();
		Intent intent = shadowOf(viewer).getNextStartedActivity();
		assertEquals(PullDownDeviceScan.class.getName(), intent.getComponent().getClassName());
		assertEquals(pdf.getPath(), intent.getStringExtra(viewer.getString(R.string.BUNDLE_IDX_ATTACHMENTFILE)));
		assertEquals(Global.VIEW_NONE, Global.viewMethod);
	}

	@Test
	public void backLeavesOnlyOnceTheDocumentIsReleased() throws Exception {
		// The client's StopAll waits for this latch, so back cannot finish the viewer before
		// countDown.
		final CountDownLatch stopAll = new CountDownLatch(1);
		Global.wpsClient = clientWhoseStopAllWaitsFor(stopAll);
		open(pdf.getPath());
		waitUntil(() -> viewer.m_thumbPhotoAdapter != null && viewer.modeState == 1);
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(viewer.isFinishing());
		stopAll.countDown();
		waitUntil(() -> viewer.isFinishing());
	}

	@Test
	public void zoomAboveOneAndAHalfShowsTheEnlargedPage() throws Exception {
		// load2xpicture, together with a separate big folder, is set before open. The first page
		// shown is 1024 high.
		Global.load2xpicture = true;
		Global.OfficePlayFolder_Big = tmp.newFolder("data2").getPath() + "/";
		Global.wpsClient = new WPSClientAdapter();
		open(pdf.getPath());
		waitUntil(() -> viewer.m_thumbPhotoAdapter != null && viewer.modeState == 1);
		assertEquals(1024, DocViewer.bm.getHeight());
		DocViewer.piv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		DocViewer.piv.layout(0, 0, 320, 400);
		touch(MotionEvent.ACTION_DOWN, 110, 200);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200);
		touch(MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
		touch(MotionEvent.ACTION_UP, 60, 200);
		// Rendered into 2000x1500, beside the normal page.
		waitUntil(() -> DocViewer.bm.getHeight() == 1500);
		// The file in the normal play folder keeps its 1024 height after the switch.
		assertEquals(1024, decode(page(0)).getHeight());
	}
}
