/*
 * Tests the selection screen shown after login. connected() builds PullDownDeviceScan, which must
 * leave Global.wpsClient set since the next calls use it, logs that client in to the receiver,
 * reads the receiver's announcement into WPSClientAdapter.DevAnnounce and switches to wifi viewing
 * before the screen is built, so the screen starts connected. The tests check the reminder dialog,
 * which screen each button opens, that back logs the client out, that the receiver's start, stop
 * and close reach the screen, and that without a client the screen finishes at once.
 */
package com.gardatix.legacy.airmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.shotAndShow.ConfigWizard;
import com.telverel.shotAndShow.ShotAndShow;
import com.telverel.viewer.WebViewer;
import com.telverel.wps.WPSClient;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DocAndPicSelectionTest extends AppTest {

	private DocAndPicSelection connected() throws Exception {
		Robolectric.buildActivity(PullDownDeviceScan.class).setup();
		Global.wpsClient.Login(InetAddress.getLoopbackAddress(), "me", "1234", 20, 30, 20, false);
		Global.wpsClient.GetDevAnnounceThruIP(InetAddress.getLoopbackAddress(), WPSClientAdapter.DevAnnounce, 3);
		Global.viewMethod = Global.VIEW_WIFI;
		return Robolectric.buildActivity(DocAndPicSelection.class).setup().get();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call checks only the activity
	 * this click started; a click that starts none fails here on a null intent.
	 */
	private static void opens(DocAndPicSelection sel, int button, Class<?> screen) {
		sel.findViewById(button).performClick();
		assertEquals(screen.getName(), shadowOf(sel).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void buttonsOpenTheirScreensReminderShowsAndBackLogsOut() throws Exception {
		startReceiver("Room 1", "1234");
		final DocAndPicSelection sel = connected();
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sel.getString(R.string.STR_IDX_REMINDER), shadowOf(reminder).getTitle().toString());
		assertEquals(sel.getString(R.string.STR_IDX_REMINDER_MSG), shadowOf(reminder).getMessage().toString());

		opens(sel, R.id.imgBtnDoc, ListDocFolder.class);
		opens(sel, R.id.imgBtnPic, ListPicFolder.class);
		opens(sel, R.id.imgBtnBrowser, WebViewer.class);
		// The same button must open ConfigWizard on its first press and ShotAndShow on its second.
		opens(sel, R.id.imgBtnShotAndShow, ConfigWizard.class);
		opens(sel, R.id.imgBtnShotAndShow, ShotAndShow.class);

		// Viewed locally, the same press starts nothing and shows the please-connect message
		// instead.
		Global.viewMethod = Global.VIEW_LOCALLY;
		sel.findViewById(R.id.imgBtnShotAndShow).performClick();
		assertNull(shadowOf(sel).getNextStartedActivity());
		assertEquals(sel.getString(R.string.STR_IDX_PLEASECONNDEVICE),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Back logs the client out on another thread; waitUntil keeps running the main looper
		// until the status reads disconnected, for at most ten seconds.
		sel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Global.wpsClient.GetStatus() == WPSClient.STATUS.STATUS_DISCONNECTED;
			}
		});
	}

	@Test
	public void receiverStartStopAndCloseReachTheScreen() throws Exception {
		startReceiver("Room 1", "1234");
		// Another sender, logged in first: it finds the receiver busy while this one plays.
		final WPSClientAdapter other = new WPSClientAdapter();
		// Logging this sender in before connected() is what lets it read the receiver's state
		// later.
		other.Login(InetAddress.getLoopbackAddress(), "other", "1234", 20, 30, 20, false);
		DocAndPicSelection sel = connected();

		receiver.sendStart((byte) -128);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// shownImage(1) waits for the first image the receiver writes; decoding only the bounds
		// reads its size without its pixels.
		BitmapFactory.decodeFile(shownImage(1).getPath(), opt);
		assertEquals(1280, opt.outWidth); // please_wait_720, as it is
		assertEquals(720, opt.outHeight);
		final byte[] status = new byte[2];
		// GetDeviceStatus fills the two-byte array; only its first byte is checked.
		other.GetDeviceStatus(status);
		assertEquals(1, status[0]);

		// The screen's stop frees the receiver.
		receiver.sendStop();
		// Each poll asks the receiver again through the other sender, so the loop ends once the
		// stop has been handled.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				other.GetDeviceStatus(status);
				return status[0] == 0;
			}
		});
		other.Logout();

		receiver.sendClose();
		// The receiver's close must show the disconnected message and finish the screen.
		LoginTest.waitForMessage(sel.getString(R.string.STR_IDX_DEV_DISCONNECTED));
		assertTrue(sel.isFinishing());
	}

	@Test
	public void withoutAClientTheScreenCloses() throws Exception {
		// AppTest reset Global.wpsClient to null, so the screen must finish during its own setup.
		assertTrue(Robolectric.buildActivity(DocAndPicSelection.class).setup().get().isFinishing());
	}
}
