package com.telverel.pulldown.devicescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gardatix.legacy.airmedia.AppTest;
import com.gardatix.legacy.airmedia.DBHelper;
import com.gardatix.legacy.airmedia.DeviceListAdapter;
import com.gardatix.legacy.airmedia.DocAndPicSelection;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.Login;
import com.gardatix.legacy.airmedia.OpenInActivity;
import com.gardatix.legacy.airmedia.R;
import com.gardatix.legacy.airmedia.ReceiverHolder;
import com.gardatix.legacy.airmedia.StartMimeFileActivity;
import com.telverel.wifidocservice.WiFiDocService;
import com.telverel.wps.WPSClient;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PullDownDeviceScanTest extends AppTest {

	/**
	 * Unlike LoginTest.next, this pops the intent at once without waiting, so the start must
	 * already have happened.
	 */
	private static Intent started(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Makes the helper and database on first use if nothing has yet, then inserts a five-column
	 * row: ip, ssid, favourite flag, a literal 0, and the login counter.
	 */
	private void remember(String ip, String ssid, int favorite, int counter) {
		if (Global.m_DBHelper == null) {
			Global.m_DBHelper = new DBHelper(RuntimeEnvironment.getApplication());
			Global.m_ReceiverDB = Global.m_DBHelper.getWritableDatabase();
		}
		Global.m_ReceiverDB.execSQL("insert into ReceiverDecvice values (?, ?, ?, 0, ?)",
				new Object[] { ip, ssid, favorite, counter });
	}

	@Test
	public void startSearchesRememberedReceiversFiltersAndPicks() throws Exception {
		startReceiver("Room 1", "1234");
		// Nothing answers on 127.0.0.2; its higher count ranks below the favourite.
		remember("127.0.0.2", "Gone", 0, 5);
		// This row is the favourite, with the lower count of 3.
		remember("127.0.0.1", "Room 1", 1, 3);

		// The start screen opens the receiver list.
		StartMimeFileActivity start = Robolectric.buildActivity(StartMimeFileActivity.class).setup().get();
		final PullDownDeviceScan scan = Robolectric.buildActivity(PullDownDeviceScan.class,
				started(start, PullDownDeviceScan.class)).setup().get();
		// The first screen also has the media store make every photo's thumbnail.
		Intent service = shadowOf(scan).getNextStartedService();
		assertEquals(WiFiDocService.class.getName(), service.getComponent().getClassName());
		// The list's start of WiFiDocService passes no ImageList extra.
		assertFalse(service.hasExtra("ImageList"));
		final ListView list = (ListView) scan.findViewById(R.id.pull_down_view);
		// Both remembered rows appear, even though only one receiver answers.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		// The answering favourite ranks first and is marked as existing; "Gone" comes second and
		// is not.
		assertEquals("Room 1", PullDownDeviceScan.device_items.get(0).getSSID());
		assertTrue(PullDownDeviceScan.device_items.get(0).isExists());
		assertEquals("Gone", PullDownDeviceScan.device_items.get(1).getSSID());
		assertFalse(PullDownDeviceScan.device_items.get(1).isExists());

		((EditText) scan.findViewById(R.id.inputSearch)).setText("gon");
		// The lower-case "gon" matches "Gone", leaving one row.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		assertEquals("Gone", ((DeviceListAdapter) list.getAdapter()).getList().get(0).getSSID());
		// Forget the one receiver the filter leaves: it goes, from the database too; the other stays.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Confirms the forget dialog, then idles the main looper so the removal reaches the
		// adapter.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		((EditText) scan.findViewById(R.id.inputSearch)).setText("");
		// With the filter cleared, waits for rows to return, then checks that only Room 1 is left
		// in the adapter, device_items and the table, still as favourite.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		});
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Room 1", ((DeviceListAdapter) list.getAdapter()).getList().get(0).getSSID());
		assertEquals(1, PullDownDeviceScan.device_items.size());
		assertEquals(1, DatabaseUtils.queryNumEntries(Global.m_ReceiverDB, DBHelper._TableName));
		assertTrue(((DeviceListAdapter) list.getAdapter()).isFavorite("127.0.0.1", "Room 1"));

		shadowOf(list).performItemClick(0);
		Intent login = started(scan, Login.class);
		// The picked row's index 0 goes to Login, which fills the address from that entry.
		assertEquals(0, login.getIntExtra("SelectDeviceIndex", -1));
		Login screen = Robolectric.buildActivity(Login.class, login).setup().get();
		assertEquals("127.0.0.1", ((EditText) screen.findViewById(R.id.EditTextIPAddress)).getText().toString());
	}

	@Test
	public void connectManuallyAndViewLocally() throws Exception {
		// Built with no intent and no receiver running.
		PullDownDeviceScan scan = Robolectric.buildActivity(PullDownDeviceScan.class).setup().get();
		scan.findViewById(R.id.manually_layout).performClick();
		// The default of 0 makes a missing extra fail; the manual entry must pass -1.
		assertEquals(-1, started(scan, Login.class).getIntExtra("SelectDeviceIndex", 0));

		// Set to VIEW_WIFI first, so the assertion shows that the tap switched it to VIEW_LOCALLY.
		Global.viewMethod = Global.VIEW_WIFI;
		scan.findViewById(R.id.localviewer_layout).performClick();
		started(scan, DocAndPicSelection.class);
		assertEquals(Global.VIEW_LOCALLY, Global.viewMethod);
	}

	@Test
	public void airmediaLinkLogsInWithoutATap() throws Exception {
		startReceiver("Room 1", "1234");
		// The link carries the host, and the code as a query parameter.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("airmedia://127.0.0.1?code=1234"));
		OpenInActivity open = Robolectric.buildActivity(OpenInActivity.class, view).create().get();
		PullDownDeviceScan scan = Robolectric.buildActivity(PullDownDeviceScan.class,
				started(open, PullDownDeviceScan.class)).setup().get();
		// The list starts Login by itself, with no row tapped.
		final Login login = Robolectric.buildActivity(Login.class, started(scan, Login.class)).setup().get();
		// Login goes on by itself; the wait covers the time it takes to connect.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		started(login, DocAndPicSelection.class);
		// The client is left in some state other than disconnected.
		assertNotEquals(WPSClient.STATUS.STATUS_DISCONNECTED, Global.wpsClient.GetStatus());
	}

	@Test
	public void aRowRecycledFromAnEmptyItemShowsTheReceiversIconAndFavourite() {
		// Item 1 is null: getView builds a row for it first, then passes that row back as
		// convertView for item 0.
		ArrayList<ReceiverHolder> items = new ArrayList<ReceiverHolder>();
		items.add(new ReceiverHolder("127.0.0.1", "Room 1", true, null, null));
		items.add(null);
		DeviceListAdapter adapter = new DeviceListAdapter(RuntimeEnvironment.getApplication(), items, null);
		View row = adapter.getView(1, null, null);
		// The same view object comes back, reused.
		assertEquals(row, adapter.getView(0, row, null));
		// The icon and favourite button must both be visible for the real receiver, whatever the
		// empty item left them as.
		assertEquals(View.VISIBLE, row.findViewById(R.id.icon).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.ib_favorite).getVisibility());
	}
}
