/*
 * Prepares the shared state the other screens use (the receiver client, the receiver database and
 * the working folders), then fills the receiver list from a worker thread. searchReceivers probes
 * each remembered address in turn, sorts the results and hands them to showReceivers on the UI
 * thread, which refills the static device_items in place and reapplies the search filter. A tap
 * passes the receiver's index in device_items to Login, -1 meaning none picked from the list, and
 * every screen started from here gets this screen's own extras copied onto its intent.
 */
package com.telverel.pulldown.devicescan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatix.legacy.airmedia.DBHelper;
import com.gardatix.legacy.airmedia.DeviceListAdapter;
import com.gardatix.legacy.airmedia.DocAndPicSelection;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.Login;
import com.gardatix.legacy.airmedia.R;
import com.gardatix.legacy.airmedia.ReceiverHolder;
import com.gardatix.legacy.airmedia.WPSClientAdapter;
import com.telverel.wifidocservice.WiFiDocService;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSException;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * First screen: the receiver list. It asks each receiver remembered in the database, and the last
 * address used, for its announce; those that answer are present, the rest absent. The extras it
 * is started with (attachment; host, user and code of an airmedia: link) go on to the next screen.
 */
public class PullDownDeviceScan extends Activity {

	/**
	 * Static and shared with the adapter; the index handed to Login as SelectDeviceIndex is a
	 * position in this list, so showReceivers refills this same object instead of replacing it.
	 */
	public static ArrayList<ReceiverHolder> device_items = new ArrayList<ReceiverHolder>();

	private DeviceListAdapter m_Adapter = null;
	private EditText m_InputSearch = null;
	private TextView m_Prompt = null;
	private SharedPreferences m_Settings;
	/**
	 * The extras this screen was started with, or null; startIntent copies them onto each screen
	 * started from here.
	 */
	private Bundle m_Extras = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulldown);
		// Both globals point here until onDestroy, which clears each only if it still points at
		// this instance.
		Global.m_PullDownDeviceScanContext = this;
		Global.m_DeviceScanContext = this;
		m_Settings = PreferenceManager.getDefaultSharedPreferences(this);
		m_Extras = getIntent().getExtras();

		// The client is made once and then reused by every screen through Global; a WPSException
		// is only logged.
		try {
			if (Global.wpsClient == null) {
				Global.wpsClient = new WPSClientAdapter();
			}
		} catch (WPSException e) {
			Log.e("AWSENDER", "PullDownDeviceScan:: " + e);
		}
		// The helper and its writable database are opened once; the adapter and every
		// ReceiverHolder share that database.
		if (Global.m_DBHelper == null) {
			Global.m_DBHelper = new DBHelper(this);
			Global.m_ReceiverDB = Global.m_DBHelper.getWritableDatabase();
		}
		// The document viewer and the engine write into these folders.
		String[] folders = { Global.AWINDFolder, Global.AWINDWiFiDocFolder, Global.OfficeThumbFolder,
				Global.OfficePlayFolder, Global.OfficePlayFolder_Big, Global.OfficeFontFolder };
		// mkdirs returns false when the folder already exists; that result is ignored.
		for (String folder : folders) {
			new File(folder).mkdirs();
		}
		// The media store makes every photo's thumbnail ahead of the photo lists.
		startService(new Intent(this, WiFiDocService.class));

		m_Prompt = (TextView) findViewById(R.id.TextViewPrompt);
		ListView listView = (ListView) findViewById(R.id.pull_down_view);
		m_Adapter = new DeviceListAdapter(this, device_items, Global.m_ReceiverDB);
		listView.setAdapter(m_Adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position counts within the adapter's filtered list, so the item is mapped back
				// to its index in device_items: with a filter showing only the third receiver,
				// position 0 gives index 2.
				startLogin(device_items.indexOf(m_Adapter.getItem(position)));
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(PullDownDeviceScan.this)
				.setMessage(getString(R.string.STR_IDX_CONFIRMDELITE))
				.setPositiveButton(getString(R.string.STR_IDX_YES), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The receiver is removed from the backing list by identity and from the
						// adapter by its shown position.
						device_items.remove(m_Adapter.getItem(position));
						m_Adapter.removeItem(position);
					}
				})
				.setNegativeButton(getString(R.string.STR_IDX_NO), null).show();
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});

		m_Adapter.setOnFavoriteSelectedListener(new DeviceListAdapter.OnFavoriteSelectedListener() {
			public void onFavoriteSelected() {
				// Sorting reads the database, so it runs off the UI thread on a copy, leaving
				// device_items unchanged while the adapter reads it.
				new Thread() {
					public void run() {
						final ArrayList<ReceiverHolder> list = new ArrayList<ReceiverHolder>(device_items);
						sortReceivers(list);
						runOnUiThread(new Runnable() {
							public void run() {
								showReceivers(list);
							}
						});
					}
				}.start();
			}
		});

		m_InputSearch = (EditText) findViewById(R.id.inputSearch);
		m_InputSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				m_Adapter.getFilter().filter(s);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		findViewById(R.id.ButtonSearchDevice).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchReceivers();
			}
		});

		findViewById(R.id.manually_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// -1 tells Login that no receiver was picked from the list.
				startLogin(-1);
			}
		});

		findViewById(R.id.localviewer_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No receiver: the screens read an empty announce, not the one a failed pick may have left.
				WPSClientAdapter.DevAnnounce = new DevAnnounceType();
				Global.viewMethod = Global.VIEW_LOCALLY;
				startNext(DocAndPicSelection.class);
			}
		});

		// A host from an airmedia: link goes straight to Login, which connects by itself.
		if (m_Extras != null && m_Extras.getString("host") != null) {
			// The search below still runs, so the list fills behind the Login screen.
			startLogin(-1);
		}
		searchReceivers();
	}

	/**
	 * Login gets the list index, plus PassLoginCode set to 0.
	 */
	private void startLogin(int index) {
		Intent intent = startIntent(Login.class);
		intent.putExtra("SelectDeviceIndex", index);
		intent.putExtra("PassLoginCode", 0);
		startActivity(intent);
	}

	private void startNext(Class<?> next) {
		startActivity(startIntent(next));
	}

	/**
	 * Extras are copied before the class is set, so the attachment and link values reach the next
	 * screen.
	 */
	private Intent startIntent(Class<?> next) {
		Intent intent = new Intent();
		if (m_Extras != null) {
			intent.putExtras(m_Extras);
		}
		intent.setClass(this, next);
		return intent;
	}

	/**
	 * Runs on a worker thread; the list is replaced on the UI thread when every receiver has
	 * answered or timed out.
	 */
	private void searchReceivers() {
		// The prompt stays on "searching" until showReceivers replaces it.
		m_Prompt.setText(getString(R.string.STR_IDX_SEARCHING));
		new Thread() {
			public void run() {
				// ip -> ssid remembered for it; the last address used may have no row.
				Map<String, String> known = new LinkedHashMap<String, String>();
				// A LinkedHashMap keeps the database order; a repeated address keeps a single
				// entry, with the last ssid read.
				Cursor c = Global.m_ReceiverDB.query(DBHelper._TableName,
						new String[] { DBHelper.FIELD_IP, DBHelper.FIELD_SSID }, null, null, null, null, null);
				while (c.moveToNext()) {
					known.put(c.getString(0), c.getString(1));
				}
				c.close();
				// The preference falls back to an empty string, which means no last address.
				String lastIP = m_Settings.getString(getString(R.string.PREF_IDX_LASTCONIP), "");
				if (lastIP.length() > 0 && !known.containsKey(lastIP)) {
					known.put(lastIP, null);
				}

				final ArrayList<ReceiverHolder> list = new ArrayList<ReceiverHolder>();
				for (Map.Entry<String, String> entry : known.entrySet()) {
					DevAnnounceType announce = new DevAnnounceType();
					try {
						// Addresses are probed one after another, so every receiver that does not
						// answer delays the whole list; a bad address fails in getByName and
						// counts as no answer.
						Global.wpsClient.GetDevAnnounceThruIP(InetAddress.getByName(entry.getKey()), announce, 1);
						// The SSID bytes become a String in the platform charset, trimmed of
						// surrounding whitespace.
						list.add(new ReceiverHolder(entry.getKey(), new String(announce.Device_SSID_Name).trim(),
								true, announce, Global.m_ReceiverDB));
					} catch (Exception e) {
						Log.i("AWSENDER", "PullDownDeviceScan:: no answer from " + entry.getKey());
						// A null ssid marks the last address that has no database row; it is
						// listed only when it answers, so absent entries always come from the
						// database.
						if (entry.getValue() != null) {
							list.add(new ReceiverHolder(entry.getKey(), entry.getValue(), false, null, Global.m_ReceiverDB));
						}
					}
				}
				sortReceivers(list);
				runOnUiThread(new Runnable() {
					public void run() {
						showReceivers(list);
					}
				});
			}
		}.start();
	}

	/** Favourites first, then by login count; reads the database. */
	private static void sortReceivers(ArrayList<ReceiverHolder> list) {
		// Each holder's rank is read once, because isFavorite and getCount go to the database; the
		// comparator then only looks up the map.
		final Map<ReceiverHolder, Long> rank = new HashMap<ReceiverHolder, Long>();
		for (ReceiverHolder holder : list) {
			// A favourite adds 1L << 32, so a favourite with 0 logins (4294967296) ranks above a
			// non-favourite with 500 logins (500).
			rank.put(holder, (holder.isFavorite() ? 1L << 32 : 0) + holder.getCount());
		}
		Collections.sort(list, new Comparator<ReceiverHolder>() {
			public int compare(ReceiverHolder a, ReceiverHolder b) {
				// Comparing b with a sorts in descending rank order.
				return Long.compare(rank.get(b), rank.get(a));
			}
		});
	}

	/**
	 * Runs on the UI thread; reapplying the current search text keeps the filter in force after
	 * each refresh, and an empty result switches the prompt to "no receiver found".
	 */
	private void showReceivers(ArrayList<ReceiverHolder> list) {
		device_items.clear();
		device_items.addAll(list);
		m_Adapter.setList(device_items);
		m_Adapter.getFilter().filter(m_InputSearch.getText());
		m_Prompt.setText(getString(list.isEmpty() ? R.string.STR_IDX_NO_RCV_FOUND : R.string.STR_IDX_PLEASESELECTARECEIVER));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the whole application, and the key still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Global.CloseApplication();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already have registered itself, so only this instance's own
		// references are cleared.
		if (Global.m_PullDownDeviceScanContext == this) {
			Global.m_PullDownDeviceScanContext = null;
		}
		if (Global.m_DeviceScanContext == this) {
			Global.m_DeviceScanContext = null;
		}
		super.onDestroy();
	}
}
