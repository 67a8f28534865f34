/*
 * Drives PhotoViewer under Robolectric against the receiver that AppTest starts, and checks both
 * the JPEG files the receiver gets and the viewer's own state. A test either logs a
 * WPSClientAdapter in over loopback or leaves it logged out, then opens a photo by tapping the
 * ListPhotos grid. The viewer is then built from the intent that ListPhotos started. Setup writes
 * three photos of known sizes. Teardown ends every opened viewer, newest first, and then deletes
 * the photos. The number passed to shownImage counts the images sent so far in the test, so each
 * test names them 1, 2, 3 in the order they are sent.
 */
package com.telverel.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.gardatix.legacy.airmedia.AppTest;
import com.gardatix.legacy.airmedia.DocAndPicSelection;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.ListPicFolder;
import com.gardatix.legacy.airmedia.ListPhotos;
import com.gardatix.legacy.airmedia.ListPhotosTest;
import com.gardatix.legacy.airmedia.Login;
import com.gardatix.legacy.airmedia.R;
import com.gardatix.legacy.airmedia.WPSClientAdapter;
import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.wifidocservice.NotificationService;
import com.telverel.wifidocutil.Touch;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSClient;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest extends AppTest {

	private static final File DIR = new File("/sdcard/i8pics/viewer");
	/**
	 * Holds every PhotoViewer controller built in a test, so closeViewer can take each one through
	 * pause, stop and destroy even when the test fails part way.
	 */
	private final List<ActivityController<PhotoViewer>> opened = new ArrayList<ActivityController<PhotoViewer>>();
	/**
	 * Holds the most recently opened viewer, which view() sets; the static PhotoViewer.bm and
	 * PhotoViewer.piv are read alongside it.
	 */
	private PhotoViewer viewer;

	@Before
	public void photos() throws Exception {
		// Grid positions follow the order the photos are added here: 0 is wide.jpg, 1 is small.jpg
		// and 2 is tall.jpg, and a photo that a test adds lands at 3.
		ListPhotosTest.addPhoto(DIR, "wide.jpg", 2560, 1440);
		ListPhotosTest.addPhoto(DIR, "small.jpg", 800, 600);
		ListPhotosTest.addPhoto(DIR, "tall.jpg", 600, 900);
		// As DocAndPicSelection allocates it.
		Global.noMaskBuffer = ByteBuffer.allocate(1280 * 1000 * 2);
	}

	@After
	public void closeViewer() {
		// Going in reverse ends the latest viewer first, and each controller goes through pause,
		// then stop, then destroy, in lifecycle order.
		for (int i = opened.size() - 1; i >= 0; i--) {
			opened.get(i).pause().stop().destroy();
		}
		ListPhotosTest.delete(DIR);
		// File.delete removes the parent folder only when nothing else is left in it.
		DIR.getParentFile().delete();
	}

	/** Logs in as Login does, then taps photo n in the folder's grid. */
	private void openConnected(int n) throws Exception {
		openConnected(new WPSClientAdapter(), n);
	}

	/**
	 * Takes the client as an argument so a test can pass one whose calls it controls. The receiver
	 * is started first because Login and GetDevAnnounceThruIP both talk to it over loopback.
	 */
	private void openConnected(WPSClientAdapter client, int n) throws Exception {
		startReceiver("Room 1", null);
		Global.wpsClient = client;
		Global.wpsClient.Login(InetAddress.getLoopbackAddress(), "me", "5885", 20, 30, 20, false);
		Global.wpsClient.GetDevAnnounceThruIP(InetAddress.getLoopbackAddress(), WPSClientAdapter.DevAnnounce, 3);
		Global.viewMethod = Global.VIEW_WIFI;
		open(n);
	}

	/**
	 * Builds ListPhotos on DIR and taps item n, then opens PhotoViewer from the exact intent that
	 * the tap started, so its extras come from ListPhotos and not from the test.
	 */
	private void open(int n) throws Exception {
		ListPhotos list = Robolectric.buildActivity(ListPhotos.class,
				new Intent().putExtra("path", DIR.getPath())).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.gridview);
		shadowOf(grid).performItemClick(n);
		view(started(list, PhotoViewer.class));
	}

	private void view(Intent intent) throws Exception {
		// The controller is recorded before setup, so closeViewer still destroys it if setup or
		// the wait below throws.
		ActivityController<PhotoViewer> controller = Robolectric.buildActivity(PhotoViewer.class, intent);
		opened.add(controller);
		// windowFocusChanged(true) delivers the focus event that setup() alone does not send.
		viewer = controller.setup().windowFocusChanged(true).get();
		// Loading ends with the gallery strip built.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return viewer.photoAdapter != null;
			}
		});
	}

	private static Intent started(Activity from, Class<?> expected) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each started intent
		// can be used once; the assert names the wrong target if another screen was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void waitForNext(final Activity from) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Peeking leaves the intent queued, so started() can still take it after the wait;
				// the wait is needed where the start happens after the click has returned.
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
	}

	/** Waits for the screen that from starts, and opens it. */
	private static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		waitForNext(from);
		return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
	}

	private static int[] size(File jpeg) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile reads only the header: it returns no bitmap but
		// fills in outWidth and outHeight.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(jpeg.getPath(), opt);
		return new int[] { opt.outWidth, opt.outHeight };
	}

	private static void assertSize(int w, int h, File jpeg) {
		int[] size = size(jpeg);
		// Comparing "WxH" strings puts both sides of a mismatch in one message, for example
		// 1280x720 against 800x600.
		assertEquals(w + "x" + h, size[0] + "x" + size[1]);
	}

	private void touch(int action, float... xy) {
		// Sends the event to the static piv; xy holds one x,y pair for each pointer, as the
		// two-finger calls show.
		Touch.send(PhotoViewer.piv, action, xy);
	}

	private void swipe(float fromX, float toX) {
		// Goes down, makes one move halfway and goes up, all along the vertical centre. Right to
		// left goes forward a photo and left to right goes back, as the first test shows.
		float y = PhotoViewer.piv.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, fromX, y);
		touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
		touch(MotionEvent.ACTION_UP, toX, y);
	}

	@Test
	public void showsTheTappedPhotoThenSwipeGalleryAndAutoPlaySendTheNext() throws Exception {
		openConnected(0);
		// 2560x1440 decoded at half size fits the 1280x720 target of a 1920x1080 receiver.
		assertSize(1280, 720, shownImage(1));
		assertEquals(1280, PhotoViewer.bm.getWidth());
		// The receiver shows the photo: SHOW does not cover it.
		assertEquals(View.GONE, viewer.findViewById(R.id.ib_play).getVisibility());

		// The swipe covers 60% of the view's width, so piv must already be laid out with a width.
		int w = PhotoViewer.piv.getWidth();
		assertTrue(w > 0);
		// Right to left shows the next photo, small.jpg, which goes out at its own 800x600 because
		// that already fits 1280x720.
		swipe(w * 0.8f, w * 0.2f);
		assertSize(800, 600, shownImage(2));
		// Left to right returns to wide.jpg, which is sent again as the third image.
		swipe(w * 0.2f, w * 0.8f);
		assertSize(1280, 720, shownImage(3));

		// Tapping the strip jumps straight to position 2, tall.jpg: 600x900 scaled by 720 / 900 =
		// 0.8 gives 480x720.
		shadowOf(viewer.photoGallery).performItemClick(2);
		// 600x900 goes out within the 1280x720 limit.
		assertSize(480, 720, shownImage(4));

		viewer.findViewById(R.id.AutoPlayButton).performClick();
		// idleFor moves the paused main looper's clock six seconds on and runs whatever was posted
		// for that time, without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The slideshow wraps round from the last photo.
		assertSize(1280, 720, shownImage(5));
	}

	/**
	 * A pointer action carries the index of the finger that changed in the bits above
	 * ACTION_POINTER_INDEX_SHIFT; index 1 marks the second finger.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	@Test
	public void zoomRotateAndSplit() throws Exception {
		openConnected(1);
		assertSize(800, 600, shownImage(1));

		// Fingers spread to twice their distance about the centre: only the visible region goes out.
		float x = PhotoViewer.piv.getWidth() / 2f, y = PhotoViewer.piv.getHeight() / 2f;
		// The fingers start 40 apart, spread to 80 apart, and the second one lifts before the
		// first, which gives a scale of 80 / 40 = 2.
		touch(MotionEvent.ACTION_DOWN, x - 20, y);
		touch(SECOND_DOWN, x - 20, y, x + 20, y);
		touch(MotionEvent.ACTION_MOVE, x - 40, y, x + 40, y);
		touch(SECOND_UP, x - 40, y, x + 40, y);
		touch(MotionEvent.ACTION_UP, x - 40, y);
		// At twice the scale, half of the 800x600 photo is visible. width() comes out as 399, one
		// below the 400 pixels sent, so the height check also adds 1.
		Rect visible = PhotoViewer.piv.getCurRectScope();
		assertEquals(400, visible.width() + 1);
		assertSize(400, visible.height() + 1, shownImage(2));

		// Left half red, right half blue: turned by 90 degrees the red half is on top.
		viewer.RotateOnClick(null);
		File turned = shownImage(3);
		// A 3:4 upright picture fits the 720 height at 720 * 3 / 4 = 540 wide.
		assertSize(540, 720, turned);
		Bitmap sent = BitmapFactory.decodeFile(turned.getPath());
		// Both samples are taken at mid-width, 100 rows from the top and 100 rows from the bottom
		// of the 720.
		assertTrue(Color.red(sent.getPixel(270, 100)) > 200);
		assertTrue(Color.blue(sent.getPixel(270, 620)) > 200);

		assertEquals(View.VISIBLE, viewer.findViewById(R.id.Split).getVisibility());
		// Choosing item 2 of the split dialog sends the picture again as image 4 and sets
		// Global.m_pucSplit to 2.
		viewer.findViewById(R.id.Split).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shownImage(4);
		assertEquals(2, Global.m_pucSplit);

		// A receiver that takes no split: the old split stays and the message says why.
		DevAnnounceType announce = ReflectionHelpers.getField(Global.wpsClient, "m_Announce");
		// Changes the client's private announce record through reflection, so the next split
		// choice is checked against the changed Model.
		announce.Model[13] = '0';
		viewer.findViewById(R.id.Split).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// 300 ms of looper time lets the refusal dialog be posted before its message is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(2, Global.m_pucSplit);
		assertEquals(viewer.getString(R.string.STR_IDX_NOSUPLZO),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No fifth image means the refused split sent nothing.
		assertFalse(new File(receiverOut, "image-0005.jpg").exists());
	}

	@Test
	public void webSlideStopPlayAndBack() throws Exception {
		// Position 2 is tall.jpg.
		openConnected(2);
		shownImage(1);
		final View bs = viewer.findViewById(R.id.BS);
		assertEquals(View.VISIBLE, bs.getVisibility());
		// In the web-slide dialog, item 0 turns it on and item 1 turns it off; each choice sends
		// the photo again.
		bs.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// BS_ENABLE goes out, the receiver's "1" lights the button and the photo is sent again.
		shownImage(2);
		// The button's selected state changes only after the receiver replies, so the test waits
		// on it and does not assert at once.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return bs.isSelected();
			}
		});
		bs.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shownImage(3);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !bs.isSelected() && !Global.isBSStatus;
			}
		});

		// Pressing StatusButton while connected stops sending: modeState turns to 1, but the
		// client stays connected.
		viewer.findViewById(R.id.StatusButton).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return viewer.modeState == 1 && Global.wpsClient.GetStatus() == WPSClient.STATUS.STATUS_CONNECTED;
			}
		});
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.ib_play).getVisibility());
		// Play resends tall.jpg at 480x720 and brings modeState back to 0.
		viewer.findViewById(R.id.ib_play).performClick();
		assertSize(480, 720, shownImage(4));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return viewer.modeState == 0;
			}
		});

		// Back is passed straight to onKeyDown. The viewer finishes but keeps the connection, and
		// it clears Global.m_PhotoViewerContext.
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return viewer.isFinishing();
			}
		});
		assertEquals(WPSClient.STATUS.STATUS_CONNECTED, Global.wpsClient.GetStatus());
		assertNull(Global.m_PhotoViewerContext);
	}

	@Test
	public void viewedLocallyThenConnectedFromItsButton() throws Exception {
		// The receiver is running but nobody logs in, so the viewer opens with modeState 1 and bm
		// at small.jpg's full 800 width.
		startReceiver("Room 1", null);
		Global.wpsClient = new WPSClientAdapter();
		open(1);
		assertEquals(1, viewer.modeState);
		assertEquals(800, PhotoViewer.bm.getWidth());
		// When not connected, StatusButton opens the receiver list and passes the photo's path;
		// nothing has reached the receiver yet.
		viewer.findViewById(R.id.StatusButton).performClick();
		Intent scan = started(viewer, PullDownDeviceScan.class);
		assertEquals(new File(DIR, "small.jpg").getPath(),
				scan.getStringExtra(viewer.getString(R.string.BUNDLE_IDX_ATTACHMENTFILE)));
		assertEquals(0, receiverOut.list().length);

		PullDownDeviceScan devices = Robolectric.buildActivity(PullDownDeviceScan.class, scan).setup().get();
		// A manual connect from the list goes through Login, DocAndPicSelection, ListPicFolder and
		// ListPhotos, and each screen is started only after the one before has finished its work.
		devices.findViewById(R.id.manually_layout).performClick();
		final Login login = Robolectric.buildActivity(Login.class, started(devices, Login.class)).setup().get();
		((EditText) login.findViewById(R.id.EditTextIPAddress)).setText("127.0.0.1");
		login.findViewById(R.id.ButtonConnect).performClick();
		final Activity functions = next(login, DocAndPicSelection.class);
		final Activity folders = next(functions, ListPicFolder.class);
		final Activity photos = next(folders, ListPhotos.class);
		// ListPhotos opens the viewer by itself here, with no tap, so the test waits for that
		// start before taking it.
		waitForNext(photos);
		view(started(photos, PhotoViewer.class));
		// The photo first sent after connecting is the one that was being viewed, small.jpg.
		assertSize(800, 600, shownImage(1));
	}

	@Test
	public void backgroundPostsTheNotificationNamingThePhoto() throws Exception {
		Global.wpsClient = new WPSClientAdapter();
		open(2);
		// Pausing starts NotificationService. Robolectric does not run a started service by
		// itself, so the test builds it from the same intent.
		opened.get(0).pause();
		Intent start = shadowOf(viewer).getNextStartedService();
		assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, start)
				.create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) viewer.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(manager).getAllNotifications().get(0);
		// The notification text is the file name of the photo being shown, tall.jpg at position 2.
		assertEquals("tall.jpg", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Resuming stops the service, and destroying it then removes the notification.
		opened.get(0).resume();
		assertEquals(start, shadowOf(viewer).getNextStoppedService());
		service.destroy();
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void backLeavesOnceReleasedAndTheZoomThreadEnds() throws Exception {
		final CountDownLatch stopAll = new CountDownLatch(1);
		// The client is tied to the latch: until countDown runs, back does not finish the viewer.
		openConnected(clientWhoseStopAllWaitsFor(stopAll), 1);
		shownImage(1);
		// The zoom thread is taken before back is pressed, so it can be joined after the viewer
		// finishes.
		Thread zoom = viewer.zoomRect;
		// A full press, down then up, goes through dispatchKeyEvent the way the framework delivers
		// keys.
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(viewer.isFinishing());
		stopAll.countDown();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return viewer.isFinishing();
			}
		});
		// The join waits at most two seconds, and the thread must have ended by then.
		zoom.join(2000);
		assertFalse(zoom.isAlive());
	}

	@Test
	public void aPanoramaIsSampledDownUntilItFits() throws Exception {
		// 2,240,000 pixels, over the 2560 * 810 cap; its short side is under half the page's.
		ListPhotosTest.addPhoto(DIR, "pano.jpg", 6400, 350);
		Global.wpsClient = new WPSClientAdapter();
		// Position 3 comes after the three photos that setup adds.
		open(3);
		// One halving gives 3200x175 = 560,000 pixels, which is under the cap, so bm keeps a width
		// of 3200.
		assertEquals(3200, PhotoViewer.bm.getWidth());
	}

	@Test
	public void aPhotoThatCannotBeOpenedShowsTheError() throws Exception {
		// addPhoto returns the file, which is deleted at once, so position 3 names a photo that is
		// no longer on disk.
		ListPhotosTest.addPhoto(DIR, "gone.jpg", 800, 600).delete();
		Global.wpsClient = new WPSClientAdapter();
		ListPhotos list = Robolectric.buildActivity(ListPhotos.class,
				new Intent().putExtra("path", DIR.getPath())).setup().get();
		shadowOf((GridView) list.findViewById(R.id.gridview)).performItemClick(3);
		// The viewer is built here and not through view(), because view() waits for the gallery
		// strip. This test waits for the load error dialog instead and gives the window no focus.
		ActivityController<PhotoViewer> controller = Robolectric.buildActivity(PhotoViewer.class,
				started(list, PhotoViewer.class));
		opened.add(controller);
		viewer = controller.setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
				return shown != null && viewer.getString(R.string.STR_IDX_WIFIDOC_ERROR_LOADFILE)
						.equals(String.valueOf(shadowOf(shown).getMessage()));
			}
		});
	}
}
