package com.gardatix.legacy.airmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

	/**
	 * Waits until `from` has started some activity, then pops that intent off the shadow's queue
	 * and checks that it targets `expected`. Because the intent is popped, a second call sees the
	 * next start, not the same one again.
	 */
	static Intent next(final Activity from, Class<?> expected) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Polls until the most recent alert dialog is showing and has exactly this message, so a
	 * dismissed dialog or an older one never satisfies it.
	 */
	static void waitForMessage(final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
	}

	/**
	 * Opens the receiver list with the given intent (null for a plain start) and waits until its
	 * adapter holds exactly `receivers` rows, so a later click at position 0 finds a row.
	 */
	private static PullDownDeviceScan scan(Intent intent, final int receivers) throws Exception {
		PullDownDeviceScan scan = Robolectric.buildActivity(PullDownDeviceScan.class, intent).setup().get();
		final ListView list = (ListView) scan.findViewById(R.id.pull_down_view);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == receivers;
			}
		});
		return scan;
	}

	private static int counter() {
		Cursor c = Global.m_ReceiverDB.rawQuery("select counter from ReceiverDecvice where ip = ? and ssid = ?",
				new String[] { "127.0.0.1", "Room 1" });
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			// Closed in finally, so the cursor is released even when getInt throws.
			c.close();
		}
	}

	/**
	 * Stores ip as the last connected address; tests that call this before opening the list expect
	 * that list to show one row.
	 */
	private static void lastAddress(String ip) {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.PREF_IDX_LASTCONIP), ip).commit();
	}

	/**
	 * Taps the manual entry, builds Login from the intent that tap started, and fills the fields.
	 * A null ip leaves the address as Login filled it, which the first test uses to check the
	 * remembered address.
	 */
	private Login typed(PullDownDeviceScan scan, String ip, String code) {
		scan.findViewById(R.id.manually_layout).performClick();
		Login login = Robolectric.buildActivity(Login.class, shadowOf(scan).getNextStartedActivity()).setup().get();
		if (ip != null) {
			((EditText) login.findViewById(R.id.EditTextIPAddress)).setText(ip);
		}
		((EditText) login.findViewById(R.id.EditTextLoginCode)).setText(code);
		return login;
	}

	@Test
	public void typedAddressAndCodeLogInCountAndKeepTheAddress() throws Exception {
		// This "Room 1" receiver asks for code 1234.
		startReceiver("Room 1", "1234");
		// No address is remembered yet, so the list is expected empty.
		PullDownDeviceScan scan = scan(null, 0);

		Login login = typed(scan, "127.0.0.1", "1234");
		login.findViewById(R.id.ButtonConnect).performClick();
		DocAndPicSelection sel = Robolectric.buildActivity(DocAndPicSelection.class,
				next(login, DocAndPicSelection.class)).setup().get();
		// Login finishes once it has handed over to the selection screen.
		assertTrue(login.isFinishing());
		assertEquals(1, counter());
		assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(login)
				.getString(login.getString(R.string.PREF_IDX_LASTCONIP), ""));
		assertEquals("Room 1", ((TextView) sel.findViewById(R.id.device_name)).getText().toString());
		assertEquals("AirMedia (Connected)", sel.getTitle().toString());

		// Next time the address is filled in; the code field's Done key logs in.
		login = typed(scan, null, "1234");
		assertEquals("127.0.0.1", ((EditText) login.findViewById(R.id.EditTextIPAddress)).getText().toString());
		((EditText) login.findViewById(R.id.EditTextLoginCode)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		next(login, DocAndPicSelection.class);
		// The second login adds to the same row, so the counter goes from 1 to 2.
		assertEquals(2, counter());
	}

	@Test
	public void wrongCodeUnknownHostAndNoReceiverShowTheirMessages() throws Exception {
		startReceiver("Room 1", "1234");
		lastAddress("127.0.0.1");
		// The stored last address gives the one row the list is expected to show.
		PullDownDeviceScan scan = scan(null, 1);

		// Picked from the list, the address is locked until a wrong code unlocks it.
		shadowOf((ListView) scan.findViewById(R.id.pull_down_view)).performItemClick(0);
		Login login = Robolectric.buildActivity(Login.class, shadowOf(scan).getNextStartedActivity()).setup().get();
		assertFalse(login.findViewById(R.id.EditTextIPAddress).isEnabled());
		((EditText) login.findViewById(R.id.EditTextLoginCode)).setText("9999");
		login.findViewById(R.id.ButtonConnect).performClick();
		waitForMessage("Login failed. Please try again.");
		assertTrue(login.findViewById(R.id.EditTextIPAddress).isEnabled());

		// The .invalid top-level name is reserved and never resolves, which gives the unknown-host
		// message.
		login = typed(scan, "no-such-receiver.invalid", "1234");
		login.findViewById(R.id.ButtonConnect).performClick();
		waitForMessage(login.getString(R.string.STR_IDX_ERROR_HOSTUNKNOWN));

		// Nothing answers on 127.0.0.2.
		login = typed(scan, "127.0.0.2", "1234");
		login.findViewById(R.id.ButtonConnect).performClick();
		waitForMessage(login.getString(R.string.STR_IDX_NOIPADDR));
		// A failed connect leaves Login open for another try.
		assertFalse(login.isFinishing());
	}

	@Test
	public void receiverAskingNoCodeLogsInStraightFromTheList() throws Exception {
		// A null code makes a receiver that asks for no login code.
		startReceiver("Room 1", null);
		lastAddress("127.0.0.1");
		PullDownDeviceScan scan = scan(null, 1);
		// A nonzero Disable_Login_Code in the announce is what lets a list pick log in with no
		// code typed.
		assertTrue(PullDownDeviceScan.device_items.get(0).getDevAnnounce().Disable_Login_Code != 0);

		shadowOf((ListView) scan.findViewById(R.id.pull_down_view)).performItemClick(0);
		Intent intent = shadowOf(scan).getNextStartedActivity();
		// The list passes the picked row's index in device_items.
		assertEquals(0, intent.getIntExtra("SelectDeviceIndex", -1));
		Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
		// Login goes on to DocAndPicSelection with no button pressed.
		next(login, DocAndPicSelection.class);
		assertEquals(1, counter());
	}

	@Test
	public void hostWithNoPickedReceiverAsksTheReceiverItsAnnounce() throws Exception {
		startReceiver("Room 1", null);
		// A fresh WPSClientAdapter is put in Global before Login, which here gets only a "host"
		// extra and no SelectDeviceIndex.
		Global.wpsClient = new WPSClientAdapter();
		Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("host", "127.0.0.1")).setup().get();
		next(login, DocAndPicSelection.class);
	}
}
