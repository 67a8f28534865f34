/*
 * Walks the three pages of ConfigWizard. On page 1 a new screenshot in the media store sets
 * Global.m_ScreenShotPath and its preference to that file's folder, and the pager moves to page 2.
 * On page 2, after a delay, the camera is asked for a picture into a row the wizard inserted, and
 * the folder named by that row sets Global.m_CameraPath. Dialogs then lead to ShotAndShow on
 * success or to ShotAndShowConfig otherwise. Time moves through the main looper's idleFor, so the
 * wizard's delayed posts run without real waiting.
 */
package com.telverel.shotAndShow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.gardatix.legacy.airmedia.AppTest;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigWizardTest extends AppTest {

	/**
	 * Folders standing in for where screenshots and camera pictures are stored.
	 */
	private static final String SHOTS = "/sdcard/i10/Pictures/Screenshots";
	private static final String CAMERA = "/sdcard/i10/DCIM/Camera";

	/**
	 * Runs the main-looper tasks due within ms, moving the looper clock forward.
	 */
	private static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Inserts an image row with the given path and a PNG type; this insert is the change the
	 * wizard reacts to.
	 */
	private static Uri insert(Activity a, String path) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, path);
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		return a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
	}

	/**
	 * Clicks a button on the latest dialog, then idles so the work the click posts runs.
	 */
	private static void click(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ViewPager pager(Activity a) {
		return (ViewPager) a.findViewById(R.id.viewpager);
	}

	@Test
	public void screenshotAndCameraSetTheFoldersAndLeadOn() throws Exception {
		ActivityController<ConfigWizard> c = Robolectric.buildActivity(ConfigWizard.class).setup();
		ConfigWizard wizard = c.get();
		// The wizard has three pages.
		assertEquals(3, pager(wizard).getAdapter().getCount());
		pager(wizard).setCurrentItem(1);

		// Page 1: a new screenshot in the media store gives the screenshot folder.
		insert(wizard, SHOTS + "/Screenshot_1.png");
		// Idling delivers the store's change notice to the wizard.
		shadowOf(Looper.getMainLooper()).idle();
		// The stored folder is the path without its file name.
		assertEquals(SHOTS, Global.m_ScreenShotPath);
		assertEquals(SHOTS, PreferenceManager.getDefaultSharedPreferences(wizard)
				.getString(wizard.getString(R.string.PREF_IDX_SCREEN_SHOT_PATH), null));
		// The wizard moves on to page 2 by itself.
		assertEquals(2, pager(wizard).getCurrentItem());

		// Page 2: the camera is asked for a picture into a row the wizard inserted.
		advance(1000);
		// Within 1 s of page 2 the camera has been asked for a picture.
		ShadowActivity.IntentForResult camera = shadowOf(wizard).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The row URI the wizard created for the camera to fill.
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera app writes its picture into that row, which then names its file.
		ContentValues taken = new ContentValues();
		taken.put(MediaStore.Images.Media.DATA, CAMERA + "/IMG_1.jpg");
		wizard.getContentResolver().update(out, taken, null, null);
		// The wizard is paused and stopped while the camera runs, gets the result while stopped,
		// and is then restarted.
		c.pause().stop();
		shadowOf(wizard).receiveResult(camera.intent, Activity.RESULT_OK, null);
		c.restart().resume().postResume();
		// The folder comes from the row's DATA path, without IMG_1.jpg.
		assertEquals(CAMERA, Global.m_CameraPath);
		assertEquals(CAMERA, PreferenceManager.getDefaultSharedPreferences(wizard)
				.getString(wizard.getString(R.string.PREF_IDX_CAMERA_PATH), null));
		// The success dialog's positive button opens ShotAndShow.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(ShotAndShow.class.getName(),
				shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());

		// Failure (the camera cancelled) leads to the settings.
		c = Robolectric.buildActivity(ConfigWizard.class).setup();
		ConfigWizard again = c.get();
		// A fresh wizard goes straight to page 2.
		pager(again).setCurrentItem(2);
		advance(1000);
		camera = shadowOf(again).getNextStartedActivityForResult();
		c.pause().stop();
		shadowOf(again).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		c.restart().resume().postResume();
		click(AlertDialog.BUTTON_POSITIVE);
		Intent config = shadowOf(again).getNextStartedActivity();
		assertEquals(ShotAndShowConfig.class.getName(), config.getComponent().getClassName());
		// The settings are told they were opened by the first-time guide.
		assertEquals(true, config.getBooleanExtra("callByFirstTimeGuide", false));
	}

	@Test
	public void noScreenshotIn30sOffersSearchOrSettings() throws Exception {
		ConfigWizard wizard = Robolectric.buildActivity(ConfigWizard.class).setup().get();
		pager(wizard).setCurrentItem(1);
		// No dialog shows after 29 s.
		advance(29000);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// By 30.5 s the no-screenshot dialog shows, so the limit lies between the two.
		advance(1500);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		click(AlertDialog.BUTTON_POSITIVE);
		// The positive button starts a VIEW intent.
		Intent search = shadowOf(wizard).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, search.getAction());
		// The latest dialog's negative button opens the settings instead.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(ShotAndShowConfig.class.getName(),
				shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anEmptyStoreIsIgnoredAndBackOnPage2OpensNoCamera() throws Exception {
		ConfigWizard wizard = Robolectric.buildActivity(ConfigWizard.class).setup().get();
		// The last image is deleted: the store tells of a change but holds no rows.
		insert(wizard, SHOTS + "/Screenshot_1.png");
		wizard.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);

		pager(wizard).setCurrentItem(2);
		// Back is pressed 300 ms into page 2, before the camera request would come.
		advance(300);
		wizard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Waits past the point where the camera request came in the first test.
		advance(1000);
		// The settings are the last screen opened, and the only one.
		assertEquals(new ComponentName(wizard, ShotAndShowConfig.class),
				shadowOf(wizard).getNextStartedActivity().getComponent());
		assertEquals(null, shadowOf(wizard).getNextStartedActivity());
	}
}
