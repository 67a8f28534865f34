package com.gardatix.legacy.airmedia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.wps.WPSException;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import media.MediaProviderStandIn;
import receiver.ReceiverStandIn;

/** Base of the screen tests: process-wide state reset, a receiver stand-in on a port of its own. */
public abstract class AppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected ReceiverStandIn receiver;
	protected File receiverOut;

	@Before
	public void resetGlobals() {
		Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
		// The device's storage root, which Login looks for before it opens the selection screen.
		new File("/sdcard").mkdirs();
		Global.wpsClient = null;
		Global.m_DBHelper = null;
		Global.m_ReceiverDB = null;
		Global.viewMethod = Global.VIEW_LOCALLY;
		Global.noMaskBuffer = null;
		Global.m_pucSplit = -128;
		Global.isBSStatus = false;
		Global.m_CameraPath = "/sdcard/DCIM/Camera";
		Global.m_ScreenShotPath = "/sdcard/Pictures/Screenshots";
		Global.m_PhotoViewerContext = Global.m_DocPicSelectContext = Global.m_WebViewerContext = null;
		Global.m_DocViewerContext = Global.m_LoginContext = Global.m_ShotAndShowContext = null;
		WPSClientAdapter.DevAnnounce = new com.telverel.wps.DevAnnounceType();
		Login.m_nSelectDeviceIndex = -1;
		PullDownDeviceScan.device_items.clear();
	}

	@After
	public void stopReceiver() throws Exception {
		if (Global.wpsClient != null) {
			Global.wpsClient.Logout();
		}
		if (receiver != null) {
			receiver.stop();
		}
	}

	/** code null: the receiver asks no login code. */
	protected void startReceiver(String name, String code) throws Exception {
		receiverOut = tmp.newFolder();
		receiver = new ReceiverStandIn(0, name, code, 1920, 1080, receiverOut);
		receiver.start();
		com.telverel.wps.Global.nCmdPort = receiver.getPort();
	}

	protected File shownImage(int n) throws Exception {
		final File file = new File(receiverOut, String.format("image-%04d.jpg", n));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return file.exists();
			}
		});
		return file;
	}

	/** A client whose StopAll returns only once the latch is counted down. */
	protected static WPSClientAdapter clientWhoseStopAllWaitsFor(final CountDownLatch stopAll) throws WPSException {
		return new WPSClientAdapter() {
			@Override
			public void StopAll() throws WPSException {
				try {
					stopAll.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	/** Runs the main looper while worker threads finish, for at most ten seconds. */
	public static void waitUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.call());
	}
}
