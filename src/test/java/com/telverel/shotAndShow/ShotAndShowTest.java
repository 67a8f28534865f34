/*
 * Drives the Shot & Show feature end to end under Robolectric, against a receiver started on the
 * loopback address. A selection screen opens the wizard and then the Shot & Show screen, whose
 * photo-watching service sends each new camera or screenshot image a test adds to the media store.
 * Each test calls connect before building activities, because the screens read the shared Global
 * client and view method set there. Photos are real JPEG files in fixed folders, each with a
 * media-store row whose DATE_ADDED rises by one per row. Results are checked by decoding only the
 * bounds of the images the receiver got, read in order through shownImage.
 */
package com.telverel.shotAndShow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.gardatix.legacy.airmedia.AppTest;
import com.gardatix.legacy.airmedia.DocAndPicSelection;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.R;
import com.gardatix.legacy.airmedia.WPSClientAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import receiver.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class ShotAndShowTest extends AppTest {

	/**
	 * All test files live under this root so cleanUp can remove the whole tree. CAMERA and SHOTS
	 * are the folders the first test stores as the camera and screenshot path preferences.
	 */
	private static final File ROOT = new File("/sdcard/i10");
	private static final File CAMERA = new File(ROOT, "DCIM/Camera");
	private static final File SHOTS = new File(ROOT, "Pictures/Screenshots");

	@After
	public void cleanUp() {
		// Files go first because File.delete removes only empty folders. listFiles returns null
		// for a folder that was never made, which the loop condition covers.
		for (File dir : new File[] { CAMERA, SHOTS }) {
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		// Each folder is deleted before its parent (DCIM/Camera then DCIM, Pictures/Screenshots
		// then Pictures) and the root last, so every delete finds an empty folder.
		for (File dir : new File[] { CAMERA, CAMERA.getParentFile(), SHOTS, SHOTS.getParentFile(), ROOT }) {
			dir.delete();
		}
	}

	/**
	 * Reads only the size. With inJustDecodeBounds set, decodeFile returns no bitmap and just
	 * fills outWidth and outHeight, which is all the assertions compare.
	 */
	private static BitmapFactory.Options size(File jpeg) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(jpeg.getPath(), opt);
		return opt;
	}

	/** Seconds of the last row added, one apart, so the newest row is always the last one. */
	private long added = System.currentTimeMillis() / 1000;

	/** A photo file in the folder and its media-store row, as the camera app and scanner make them. */
	private void takePhoto(File dir, String name, int w, int h) throws Exception {
		// The file is written before its row is added. theServiceSendsEachNewPhotoAsItIs calls the
		// two halves the other way round to model a row that arrives before its file.
		File file = new File(dir, name);
		writePhoto(file, w, h);
		addRow(file);
	}

	private static void writePhoto(File file, int w, int h) throws Exception {
		// mkdirs makes the whole tree under ROOT on first use and does nothing once it exists.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A blank w x h bitmap compressed at quality 90. Only its dimensions matter, so a 400 x
		// 300 photo must come back with outWidth 400.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private void addRow(File file) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getPath());
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The pre-increment runs before the put, so two rows added in the same wall-clock second
		// still differ, for example start+1 then start+2.
		row.put(MediaStore.Images.Media.DATE_ADDED, ++added);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
	}

	/** The service's worker has taken this photo and is decoding or sending it. */
	private static Callable<Boolean> sending(final CheckNewAddedPhotoService service, final String name) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Read each time the callable is polled. endsWith compares only the tail, so the
				// folder part of the path is ignored.
				return service.playImageThread.tempPath.endsWith(name);
			}
		};
	}

	private static void clickItem(int item) {
		// Clicks an item of the most recent dialog, then runs the main looper's pending tasks so
		// the click's posted work is done before the caller asserts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void connect() throws Exception {
		// A fresh adapter per test. Global.wpsClient and Global.viewMethod are read by the
		// screens, so connect must run before any activity is built.
		Global.wpsClient = new WPSClientAdapter();
		Global.wpsClient.Login(InetAddress.getLoopbackAddress(), "me", "5885", 20, 30, 20, false);
		// Asks the same loopback receiver for its announcement once logged in.
		Global.wpsClient.GetDevAnnounceThruIP(InetAddress.getLoopbackAddress(), WPSClientAdapter.DevAnnounce, 3);
		Global.viewMethod = Global.VIEW_WIFI;
	}

	@Test
	public void showsTheGuideSendsNewPhotosStopsPlaysAndLeaves() throws Exception {
		startReceiver("Room 1", null);
		connect();
		DocAndPicSelection selection = Robolectric.buildActivity(DocAndPicSelection.class).setup().get();
		// Both paths go into the default preferences so the Shot & Show screen watches the test
		// folders. The assertion below checks that CAMERA reaches Global.m_CameraPath.
		PreferenceManager.getDefaultSharedPreferences(selection).edit()
				.putString(selection.getString(R.string.PREF_IDX_CAMERA_PATH), CAMERA.getPath())
				.putString(selection.getString(R.string.PREF_IDX_SCREEN_SHOT_PATH), SHOTS.getPath()).commit();
		// First use opens the wizard, later ones Shot & Show itself.
		selection.shotAndShowOnclick(null);
		assertEquals(ConfigWizard.class.getName(), shadowOf(selection).getNextStartedActivity().getComponent().getClassName());
		// The second click goes straight to ShotAndShow. Its Intent is reused to build that screen
		// so any extras carry over.
		selection.shotAndShowOnclick(null);
		Intent open = shadowOf(selection).getNextStartedActivity();
		assertEquals(ShotAndShow.class.getName(), open.getComponent().getClassName());

		ActivityController<ShotAndShow> c = Robolectric.buildActivity(ShotAndShow.class, open).setup();
		final ShotAndShow show = c.get();
		assertEquals(CAMERA.getPath(), Global.m_CameraPath);
		// Image 1 is the guide, sized to the receiver: 1280 x 720 here, 1024 x 768 in the next
		// test.
		BitmapFactory.Options guide = size(shownImage(1));
		assertEquals(1280, guide.outWidth);
		assertEquals(720, guide.outHeight);
		// Robolectric only records the started service, so the test builds it from the same Intent
		// and starts it with id 1.
		Intent started = shadowOf(show).getNextStartedService();
		assertEquals(CheckNewAddedPhotoService.class.getName(), started.getComponent().getClassName());
		ServiceController<CheckNewAddedPhotoService> s = Robolectric.buildService(CheckNewAddedPhotoService.class, started).create().startCommand(0, 1);

		// Each new photo becomes the next shown image with its own width: 400 for the camera photo
		// and 300 for the screenshot, so both folders are watched.
		takePhoto(CAMERA, "IMG_1.jpg", 400, 300);
		assertEquals(400, size(shownImage(2)).outWidth);
		takePhoto(SHOTS, "Screenshot_1.jpg", 300, 500);
		assertEquals(300, size(shownImage(3)).outWidth);

		// Stop, then play: the guide again.
		show.findViewById(R.id.StatusButton).performClick();
		// Stopping is not immediate, so modeState is polled until it reads 1 before the Play
		// button is checked.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return show.modeState == 1;
			}
		});
		assertEquals(View.VISIBLE, show.findViewById(R.id.Play).getVisibility());
		show.findViewById(R.id.Play).performClick();
		// Play sends the guide again as image 4, and modeState is back to 0 at once.
		assertEquals(1280, size(shownImage(4)).outWidth);
		assertEquals(0, show.modeState);

		// Split 2: the service sends the last photo again.
		show.findViewById(R.id.Split).performClick();
		// Item 2 sets Global.m_pucSplit to 2. The screen may record several started services, so
		// the loop below keeps the last Intent, which is the one checked for the split action.
		clickItem(2);
		assertEquals(2, Global.m_pucSplit);
		Intent split = shadowOf(show).getNextStartedService();
		while (shadowOf(show).peekNextStartedService() != null) {
			split = shadowOf(show).getNextStartedService();
		}
		assertEquals("split", split.getStringExtra("action"));
		// Delivered to the running service as start id 2. It resends the last photo, the 300-wide
		// screenshot, as image 5.
		s.withIntent(split).startCommand(0, 2);
		assertEquals(300, size(shownImage(5)).outWidth);

		// Web slides on: the receiver's state comes back, and the guide is sent again.
		show.findViewById(R.id.BS).performClick();
		clickItem(0);
		assertTrue(Global.isBSStatus);
		// shownImage(6) only waits for the sixth image. The button state is then polled because
		// the receiver's reply comes later.
		shownImage(6);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return show.findViewById(R.id.BS).isSelected();
			}
		});

		// This sender has no licence: after five minutes play stops and the reminder shows.
		assertTrue(show.m_bNeedRemind);
		// idleFor advances the main looper's clock by five minutes and runs what was posted for
		// that time, so no real waiting happens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(show.getString(R.string.STR_IDX_REMINDER_MSG), shadowOf(reminder).getMessage());
		// Play stopping is not asserted at once but polled after the reminder appears.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return show.modeState == 1;
			}
		});

		// Back finishes the screen once StopAll has ended, not at once.
		show.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		show.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// isFinishing is still false right after the key-up and turns true only later, which the
		// poll waits for.
		assertFalse(show.isFinishing());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return show.isFinishing();
			}
		});
		// Both controllers are destroyed. No seventh image may exist afterwards, so nothing was
		// sent after play stopped.
		c.destroy();
		s.destroy();
		assertFalse(new File(receiverOut, "image-0007.jpg").exists());
	}

	@Test
	public void aSmallerReceiverGetsTheXgaGuide() throws Exception {
		// Builds its own receiver reporting 1024 x 768 instead of calling startReceiver, and
		// points the command port at it before connecting.
		receiverOut = tmp.newFolder();
		receiver = new ReceiverStandIn(0, "Room 2", null, 1024, 768, receiverOut);
		receiver.start();
		com.telverel.wps.Global.nCmdPort = receiver.getPort();
		connect();
		Robolectric.buildActivity(DocAndPicSelection.class).setup();
		ActivityController<ShotAndShow> c = Robolectric.buildActivity(ShotAndShow.class).setup();
		// The guide follows the receiver's size: XGA here instead of 1280 x 720.
		BitmapFactory.Options guide = size(shownImage(1));
		assertEquals(1024, guide.outWidth);
		assertEquals(768, guide.outHeight);
		// No service was started in this test, so only the activity is destroyed.
		c.destroy();
	}

	@Test
	public void theServiceSendsEachNewPhotoAsItIs() throws Exception {
		startReceiver("Room 3", null);
		connect();
		Robolectric.buildActivity(DocAndPicSelection.class).setup();
		// The service runs without the Shot & Show screen. Photos reach it only through
		// media-store rows.
		ServiceController<CheckNewAddedPhotoService> s = Robolectric.buildService(CheckNewAddedPhotoService.class).create().startCommand(0, 1);

		// The camera adds the row before it has written the file.
		File late = new File(CAMERA, "IMG_1.jpg");
		// Row first, file later. The test polls until the worker has taken the name, sleeps
		// briefly so the worker tries the still-missing file, and only then writes it.
		addRow(late);
		waitUntil(sending(s.get(), "IMG_1.jpg"));
		Thread.sleep(100);
		writePhoto(late, 200, 100);
		// The 200-wide file written after its row is the one sent, so the worker did not give up
		// on the missing file.
		assertEquals(200, size(shownImage(1)).outWidth);

		// A small photo with no orientation tag keeps its size.
		takePhoto(CAMERA, "IMG_2.jpg", 40, 30);
		assertEquals(40, size(shownImage(2)).outWidth);

		// A photo taken while the one before is being sent is sent next.
		takePhoto(CAMERA, "IMG_3.jpg", 400, 300);
		// Waits until IMG_3 is in flight before adding the screenshot, so the second photo arrives
		// while the first is still being handled.
		waitUntil(sending(s.get(), "IMG_3.jpg"));
		takePhoto(SHOTS, "Screenshot_1.jpg", 300, 500);
		// Shown images follow DATE_ADDED order: the 400-wide IMG_3 is image 3 and the 300-wide
		// screenshot is image 4.
		assertEquals(400, size(shownImage(3)).outWidth);
		assertEquals(300, size(shownImage(4)).outWidth);
		s.destroy();
	}

	@Test
	public void withNoClientTheScreenFinishes() throws Exception {
		// connect is not called here, and the screen finishes itself during setup.
		ActivityController<ShotAndShow> c = Robolectric.buildActivity(ShotAndShow.class).setup();
		assertTrue(c.get().isFinishing());
		c.destroy();
	}
}
