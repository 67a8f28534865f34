/*
 * Drives WebViewer under Robolectric. A logged-in viewer sends each loaded page to the AppTest
 * receiver as one image the size of its WebView, and it follows the receiver's stop and start.
 * Left sending past the reminder time, it stops and shows the reminder. An unconnected viewer
 * opens the receiver list when asked to connect.
 */
package com.telverel.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.gardatix.legacy.airmedia.AppTest;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.R;
import com.gardatix.legacy.airmedia.WPSClientAdapter;
import com.telverel.pulldown.devicescan.PullDownDeviceScan;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewerTest extends AppTest {

	@Test
	public void connectedSendsEachLoadedPageAndFollowsTheReceiver() throws Exception {
		startReceiver("Room 1", null);
		Global.wpsClient = new WPSClientAdapter();
		Global.wpsClient.Login(InetAddress.getLoopbackAddress(), "me", "5885", 20, 30, 20, false);
		Global.viewMethod = Global.VIEW_WIFI;

		// The viewer is built directly with no intent and given window focus as a shown window
		// would have it.
		final WebViewer viewer = Robolectric.buildActivity(WebViewer.class).setup().windowFocusChanged(true).get();
		WebView wv = (WebView) viewer.findViewById(R.id.wv);
		// Robolectric's WebView has no engine to lay it out: give it the size a device would.
		ReflectionHelpers.setField(wv, "mRight", 300);
		ReflectionHelpers.setField(wv, "mBottom", 200);
		// Runs the page-start and page-finish client callbacks, which Robolectric's WebView never
		// fires on its own.
		shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
		// One Go on the address loads the page once, and the receiver gets one image.
		EditText urltext = (EditText) viewer.findViewById(R.id.urltext);
		urltext.requestFocus();
		urltext.setText("localhost");
		urltext.onEditorAction(EditorInfo.IME_ACTION_GO);
		File first = shownImage(1);
		// This is real time, because the check reads the disk; with no image-0002 after it, the
		// one load was sent once.
		Thread.sleep(1000);
		assertFalse(new File(receiverOut, "image-0002.jpg").exists());
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(first.getPath(), opt);
		// The image matches the view's 300x200, the size set through mRight and mBottom with left
		// and top at 0.
		assertEquals(wv.getWidth(), opt.outWidth);
		assertEquals(wv.getHeight(), opt.outHeight);

		// The receiver's stop and start reach the viewer in front through WPSClientAdapter.
		receiver.sendStop();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return viewer.modeState == 1;
			}
		});
		// The start brings a second image and modeState 0, and marks the session as one started by
		// conference control.
		receiver.sendStart((byte) 2);
		shownImage(2);
		assertEquals(0, viewer.modeState);
		assertTrue(Global.isCalledByConferenceControl);

		// This unlicensed sender is stopped and reminded after five minutes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Global.TIME_REMINDER_IN_MS));
		assertEquals(1, viewer.modeState);
		assertEquals(viewer.getString(R.string.STR_IDX_REMINDER_MSG),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void notConnectedOpensTheReceiverList() throws Exception {
		Global.wpsClient = new WPSClientAdapter();
		WebViewer viewer = Robolectric.buildActivity(WebViewer.class).setup().get();
		// With no login, StatusButton opens the receiver list and passes "webviewer" where a file
		// path would go; viewMethod then reads VIEW_NONE.
		viewer.findViewById(R.id.StatusButton).performClick();
		Intent intent = shadowOf(viewer).getNextStartedActivity();
		assertEquals(PullDownDeviceScan.class.getName(), intent.getComponent().getClassName());
		assertEquals("webviewer", intent.getStringExtra(viewer.getString(R.string.BUNDLE_IDX_ATTACHMENTFILE)));
		assertEquals(Global.VIEW_NONE, Global.viewMethod);
	}
}
