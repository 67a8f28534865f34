/*
 * Checks the ShotAndShowConfig settings list and its ListPicFolder4ChooseDirectory folder picker.
 * Picking a folder for the screenshot or camera entry sets the Global path, the preference and the
 * entry's summary, and the third entry opens ConfigWizard and finishes the settings. The picker
 * lists the folders of media-store images. The last two tests cover leaving it with Back and
 * destroying it while its scan is held by HeldMedia's latch. The picker is built apart from the
 * settings, so its result is handed back with receiveResult.
 */
package com.telverel.shotAndShow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.GridView;

import com.gardatix.legacy.airmedia.AppTest;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.ListPhotosTest.HeldMedia;
import com.gardatix.legacy.airmedia.R;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShotAndShowConfigTest extends AppTest {

	private static final String SHOTS = "/sdcard/i10/Pictures/Screenshots";
	private static final String CAMERA = "/sdcard/i10/DCIM/Camera";

	/**
	 * Inserts a row with only the DATA path; two files in two folders give the picker two entries.
	 */
	private static void insert(String path) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, path);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
	}

	/** Clicks the settings entry at position, picks the folder at index in the chooser. */
	private static void choose(ShotAndShowConfig config, int position, final int index) throws Exception {
		// Position and id are passed as the same number.
		config.getListView().performItemClick(null, position, position);
		ShadowActivity.IntentForResult pick = shadowOf(config).getNextStartedActivityForResult();
		final ListPicFolder4ChooseDirectory picker = Robolectric
				.buildActivity(ListPicFolder4ChooseDirectory.class, pick.intent).setup().get();
		final GridView grid = (GridView) picker.findViewById(R.id.gridview);
		// Waits until the adapter exists and lists both folders.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
			}
		});
		// Tapping a folder makes the picker finish with its result.
		grid.performItemClick(null, index, index);
		assertTrue(picker.isFinishing());
		// Hands the picker's code and intent to the settings as the result of the request.
		shadowOf(config).receiveResult(pick.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	/**
	 * Reads the string preference under the key resource; null when it is unset.
	 */
	private static String pref(Activity a, int key) {
		return PreferenceManager.getDefaultSharedPreferences(a).getString(a.getString(key), null);
	}

	@Test
	public void entriesShowTheFoldersChosenInTheListAndOpenTheWizard() throws Exception {
		// These start values differ from the folders the test picks, so each assertion shows a
		// change.
		Global.m_CameraPath = "/sdcard/DCIM/Camera";
		Global.m_ScreenShotPath = "/sdcard/Pictures/Screenshots";
		insert(CAMERA + "/IMG_1.jpg");
		insert(SHOTS + "/Screenshot_1.png");
		ShotAndShowConfig config = Robolectric.buildActivity(ShotAndShowConfig.class).setup().get();
		// On opening, each summary shows the current Global path.
		assertEquals(Global.m_ScreenShotPath, config.findPreference(config.getString(R.string.PREF_IDX_SCREEN_SHOT_PATH)).getSummary());
		assertEquals(Global.m_CameraPath, config.findPreference(config.getString(R.string.PREF_IDX_CAMERA_PATH)).getSummary());

		// The folders are listed in name order: DCIM/Camera, then Pictures/Screenshots.
		choose(config, 0, 1);
		assertEquals(SHOTS, Global.m_ScreenShotPath);
		assertEquals(SHOTS, pref(config, R.string.PREF_IDX_SCREEN_SHOT_PATH));
		assertEquals(SHOTS, config.findPreference(config.getString(R.string.PREF_IDX_SCREEN_SHOT_PATH)).getSummary());
		// Entry 1 is the camera folder; list index 0 is DCIM/Camera.
		choose(config, 1, 0);
		assertEquals(CAMERA, Global.m_CameraPath);
		assertEquals(CAMERA, pref(config, R.string.PREF_IDX_CAMERA_PATH));
		assertEquals(CAMERA, config.findPreference(config.getString(R.string.PREF_IDX_CAMERA_PATH)).getSummary());

		// Entry 2 opens the wizard.
		config.getListView().performItemClick(null, 2, 2);
		Intent wizard = shadowOf(config).getNextStartedActivity();
		assertEquals(ConfigWizard.class.getName(), wizard.getComponent().getClassName());
		assertTrue(config.isFinishing());
	}

	@Test
	public void backInTheFolderListFinishesAfterItsDialog() throws Exception {
		insert(CAMERA + "/IMG_1.jpg");
		ActivityController<ListPicFolder4ChooseDirectory> c = Robolectric.buildActivity(ListPicFolder4ChooseDirectory.class).setup();
		final ListPicFolder4ChooseDirectory picker = c.get();
		// A full Back press, key down then key up.
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The picker doesn't finish at once; the wait below covers the delay.
		assertFalse(picker.isFinishing());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return picker.isFinishing();
			}
		});
		// No dialog is still showing by the time it finishes.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown.isShowing());
		}
		// Leaving with Back returns an empty path, not null.
		assertEquals("", shadowOf(picker).getResultIntent().getStringExtra("path"));
		c.destroy();
	}

	@Test
	public void leavingTheFolderListWhileItsScanRunsClosesIt() throws Exception {
		// Registers HeldMedia as the provider of the "media" authority, so the picker's scan goes
		// through it.
		Robolectric.setupContentProvider(HeldMedia.class, "media");
		insert(CAMERA + "/IMG_1.jpg");
		// A one-count latch; counting it down lets the held scan go on.
		HeldMedia.held = new CountDownLatch(1);
		ActivityController<ListPicFolder4ChooseDirectory> c = Robolectric.buildActivity(ListPicFolder4ChooseDirectory.class).setup();
		// The scan is let go only once onDestroy has begun, so it ends while destroy waits for it.
		new Thread() {
			// Spins until Global.m_ListPicFolderContext turns null, which is taken as the sign
			// that destroy has begun, then releases the scan.
			public void run() {
				while (Global.m_ListPicFolderContext != null) {
					Thread.yield();
				}
				HeldMedia.held.countDown();
			}
		}.start();
		// Destroy runs on the test thread while the scan is still held.
		c.destroy();
		// Runs whatever the ended scan posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isDestroyed());
	}
}
