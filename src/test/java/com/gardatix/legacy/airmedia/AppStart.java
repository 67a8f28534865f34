/*
 * Starts the app from StartMimeFileActivity under Robolectric, then for each screen sleeps, drains
 * the main looper, prints and screenshots it, and builds the next activity from the intent that
 * screen started, stopping once a screen starts none. The receiver property is split before any
 * screen exists: the port goes into com.telverel.wps.Global.nCmdPort and the host into the
 * last-connection preference, so the first screen finds both already set. Screenshots and texts
 * both come from each screen's decor view.
 */
package com.gardatix.legacy.airmedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import media.MediaProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start runner (not one of the tests): starts the app as its host does, from
 * StartMimeFileActivity, follows the screens it opens, saves a screenshot of each under
 * target/screens and prints their texts. -Dreceiver=HOST:PORT is taken as the last address used,
 * so the receiver list asks it. Run: mvn -B test -Dtest=AppStart -Dreceiver=127.0.0.1:50415
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		String receiver = System.getProperty("receiver", "");
		if (receiver.contains(":")) {
			com.telverel.wps.Global.nCmdPort = Integer.parseInt(receiver.substring(receiver.indexOf(':') + 1));
			receiver = receiver.substring(0, receiver.indexOf(':'));
		}
		Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
		android.content.Context app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the host is stored before the first screen is set up and
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.PREF_IDX_LASTCONIP), receiver).commit();

		Activity screen = Robolectric.buildActivity(StartMimeFileActivity.class).setup().get();
		for (int n = 1; screen != null; n++) {
			// The sleep gives worker threads time; waitUntil(() -> true) skips its loop because
			// done is already true, idles the main looper exactly once and passes, so work those
			// threads posted runs before the screen is shown.
			Thread.sleep(1000);
			AppTest.waitUntil(() -> true);
			show(n, screen);
			// getNextStartedActivity removes the intent it returns, so each intent is followed
			// once; the next activity is built with that intent so it sees its extras.
			Intent next = shadowOf(screen).getNextStartedActivity();
			screen = next == null ? null : (Activity) Robolectric
					.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
	}

	private static void show(int n, Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		// For n = 3 and a screen class Login this gives "03-Login" and the file
		// target/screens/03-Login.png.
		String name = String.format("%02d-%s", n, screen.getClass().getSimpleName());
		System.out.println("== " + name + ": " + screen.getTitle());
		print(root);
		// A decor view that has not been laid out has zero size, which createBitmap would reject,
		// so only its texts are printed then.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File file = new File("target/screens", name + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   screenshot " + file);
		}
	}

	/**
	 * Walks the tree depth-first; a view that is not VISIBLE is skipped with its whole subtree,
	 * and empty texts print nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
