/*
 * Loads web pages into a WebView and, while connected, captures each finished page and sends it to
 * the receiver through Global.wpsClient. WPSClientAdapter calls onStartPlayImage and
 * onStopPlayImage when the receiver starts or stops this sender; the play button calls sendPage
 * and stopPlayPage directly. modeState is read by the page callback and the button, changed by
 * both send paths, and kept across rotation through onRetainNonConfigurationInstance. Client calls
 * that may block run on worker threads, while drawing the WebView and updating the button stay on
 * the UI thread.
 */
package com.telverel.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.R;
import com.gardatix.legacy.airmedia.RotateWebViewerSaveObject;
import com.gardatix.legacy.airmedia.WPSClientAdapter;
import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.wifidocservice.NotificationService;
import com.telverel.wps.Error;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

import java.nio.ByteBuffer;

/**
 * Web page viewer. While connected (viewMethod 101) each page that finishes loading is drawn into
 * a bitmap and sent whole; modeState 0 is playing and 1 stopped, as in PhotoViewer.
 */
public class WebViewer extends Activity {

	private WebView wv;
	private EditText urltext;
	private ImageButton btn_statusButton;
	/**
	 * Public and changed from both the UI thread and worker threads.
	 */
	public int modeState = 0;
	private SharedPreferences m_Settings;
	/**
	 * Set on every pause; onResume and onDestroy stop the service it names.
	 */
	private Intent serviceIntent = null;
	/**
	 * Stays null when the sender is licensed or the receiver's model allows it, so onDestroy
	 * checks for null.
	 */
	private CountDownTimer m_Remindertimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webviewer);
		Global.m_WebViewerContext = this;
		m_Settings = PreferenceManager.getDefaultSharedPreferences(this);
		Global.wpsClient.SetResLimit(1280, 720, 1024, 768);

		// After a rotation the play state carries over; on a fresh start it stays 0.
		RotateWebViewerSaveObject saved = (RotateWebViewerSaveObject) getLastNonConfigurationInstance();
		if (saved != null) {
			modeState = saved.modeState;
		}

		wv = (WebView) findViewById(R.id.wv);
		urltext = (EditText) findViewById(R.id.urltext);
		btn_statusButton = (ImageButton) findViewById(R.id.StatusButton);

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				urltext.setText(url);
				// Pages loaded while stopped, or while not connected, are only shown and not sent.
				if (Global.viewMethod == Global.VIEW_WIFI && modeState == 0) {
					sendPage(Global.m_pucSplit);
				}
			}
		});

		urltext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both GO and DONE load the typed address; returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
					loadUrl(urltext.getText().toString().trim());
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.backpage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wv.goBack();
			}
		});
		findViewById(R.id.forwardpage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wv.goForward();
			}
		});
		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wv.reload();
			}
		});

		btn_statusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Global.viewMethod == Global.VIEW_WIFI) {
					// While connected the button toggles: stopped sends the current page, playing
					// stops sending.
					if (modeState == 1) {
						sendPage(Global.m_pucSplit);
					} else {
						stopPlayPage();
					}
				} else {
					// Not connected: the receiver list is opened with the attachment extra
					// "webviewer", which that screen passes on to the screens it starts.
					Global.viewMethod = Global.VIEW_NONE;
					Intent intent = new Intent();
					intent.putExtra(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), "webviewer");
					intent.setClass(WebViewer.this, PullDownDeviceScan.class);
					startActivity(intent);
				}
			}
		});

		// An empty saved address leaves the WebView blank.
		String lastUrl = m_Settings.getString(getString(R.string.PREF_IDX_LAST_WEBSITE_URL), "");
		urltext.setText(lastUrl);
		if (lastUrl.length() > 0) {
			loadUrl(lastUrl);
		}
		drawButton();

		// As in the other viewers: an unlicensed sender on a receiver without Android support is
		// stopped and reminded every five minutes.
		if (Global.m_LicensedType != Global.LICENSED && WPSClientAdapter.DevAnnounce.Model[21] != '1') {
			// onFinish stops sending and shows the reminder; both Later and cancelling the dialog
			// restart the timer, so it repeats until the activity is destroyed.
			m_Remindertimer = new CountDownTimer(Global.TIME_REMINDER_IN_MS, Global.TIME_REMINDER_IN_MS) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					stopPlayPage();
					new AlertDialog.Builder(WebViewer.this).setTitle(getString(R.string.STR_IDX_REMINDER))
					.setMessage(getString(R.string.STR_IDX_REMINDER_MSG))
					.setNegativeButton(getString(R.string.STR_IDX_LATER), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							m_Remindertimer.start();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							m_Remindertimer.start();
						}
					}).show();
				}
			}.start();
		}
	}

	/** A typed address without a scheme is taken as http; it is kept for next time. */
	private void loadUrl(String url) {
		// Empty input is ignored.
		if (url.length() == 0) {
			return;
		}
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		// The address is saved before loading, so it is remembered even if the page fails to load.
		m_Settings.edit().putString(getString(R.string.PREF_IDX_LAST_WEBSITE_URL), url).commit();
		wv.loadUrl(url);
	}

	private void drawButton() {
		// Posted to the UI thread because it is also called from worker threads, from the sendPage
		// error path and through onStopPlayImage.
		runOnUiThread(new Runnable() {
			public void run() {
				if (Global.viewMethod != Global.VIEW_WIFI) {
					btn_statusButton.setImageResource(R.drawable.btn_connect);
				} else {
					btn_statusButton.setImageResource(R.drawable.btn_play_stop);
					// The button shows as selected while playing.
					btn_statusButton.setSelected(modeState == 0);
				}
			}
		});
	}

	/**
	 * Draws the page as shown on the UI thread, then sends it from a worker thread the way
	 * PhotoViewer sends a whole photo: 32-bit pixels get bytes 0 and 2 swapped.
	 */
	private void sendPage(final byte split) {
		// A disconnected client switches this screen to local viewing in the stopped state, and
		// nothing is sent.
		if (Global.wpsClient.GetStatus() == WPSClient.STATUS.STATUS_DISCONNECTED) {
			modeState = 1;
			Global.viewMethod = Global.VIEW_LOCALLY;
			drawButton();
			return;
		}
		// Before layout the WebView has zero size and there is nothing to capture.
		if (wv.getWidth() == 0 || wv.getHeight() == 0) {
			return;
		}
		// When Global.bpp is 16 the page is captured as RGB_565; any other value gives ARGB_8888.
		final Bitmap bm = Bitmap.createBitmap(wv.getWidth(), wv.getHeight(),
				Global.bpp == 16 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		// The page is drawn here on the UI thread; the worker thread below only copies and sends
		// the pixels.
		wv.draw(new Canvas(bm));
		modeState = 0;
		drawButton();
		new Thread() {
			public void run() {
				// Pages may finish loading one after another: one send at a time uses the buffer.
				synchronized (WebViewer.class) {
					Global.m_pucSplit = split;
					int width = bm.getWidth();
					int height = bm.getHeight();
					int totalByte = bm.getRowBytes() * height;
					// The pixel depth follows from the row size: a 1280 x 720 ARGB_8888 bitmap has
					// 5120-byte rows, 3686400 bytes in all, and 3686400 * 8 / 921600 = 32; RGB_565
					// gives 16.
					int bitmapBpp = totalByte * 8 / (width * height);
					// The shared buffer is reused and only replaced when too small; clear()
					// rewinds it so the copy starts at byte 0.
					if (Global.noMaskBuffer == null || totalByte > Global.noMaskBuffer.capacity()) {
						Global.noMaskBuffer = ByteBuffer.allocate(totalByte);
					}
					Global.noMaskBuffer.clear();
					bm.copyPixelsToBuffer(Global.noMaskBuffer);
					// The bitmap is recycled once its pixels are in the buffer and is not used
					// after this.
					bm.recycle();
					if (bitmapBpp == 32) {
						byte[] pixArray = Global.noMaskBuffer.array();
						// ARGB_8888 pixels are copied in R, G, B, A byte order; swapping bytes 0
						// and 2 of each pixel gives B, G, R, A.
						for (int i = 0; i < totalByte; i += 4) {
							byte tmp = pixArray[i];
							pixArray[i] = pixArray[i + 2];
							pixArray[i + 2] = tmp;
						}
					}
					try {
						// The buffer may be bigger than this page; width, height and depth give
						// its size.
						Global.wpsClient.PlayImageBuffer(Global.noMaskBuffer, width, height, bitmapBpp, split);
					} catch (WPSException e) {
						Log.e("AWSENDER", "WebViewer:: sendPage " + e);
						// A failed send leaves the screen stopped; a conference-mode error gets
						// its own message.
						modeState = 1;
						drawButton();
						Global.MessageBox(WebViewer.this, getString(R.string.STR_IDX_ERROR),
								getString(e.getErrorCode() == Error.WPS_CONFERENCE_MODE ? R.string.STR_IDX_CONFERENCE_MODE
										: R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE), null);
					}
				}
			}
		}.start();
	}

	private void stopPlayPage() {
		// The state and button change at once; the client calls run on a worker thread.
		modeState = 1;
		drawButton();
		new Thread() {
			public void run() {
				try {
					Global.wpsClient.StopPlayImage();
					Global.wpsClient.SetIgnoreNCC(false);
				} catch (WPSException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Called by WPSClientAdapter when the receiver stops this sender.
	 */
	public void onStopPlayImage() {
		Global.isCalledByConferenceControl = false;
		stopPlayPage();
	}

	/**
	 * Called by WPSClientAdapter; posted to the UI thread because sendPage draws the WebView.
	 */
	public void onStartPlayImage(final byte pucSplit) {
		runOnUiThread(new Runnable() {
			public void run() {
				sendPage(pucSplit);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops everything on a worker thread while the activity finishes through the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new Thread() {
				public void run() {
					try {
						if (Global.wpsClient.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED) {
							Global.wpsClient.StopAll();
						}
					} catch (WPSException e) {
						Log.e("AWSENDER", "WebViewer:: StopAll " + e);
					}
				}
			}.start();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// The notification service gets the page title under the key "curfilaname".
		serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
		serviceIntent.putExtra("curfilaname", wv.getTitle());
		startService(serviceIntent);
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (serviceIntent != null) {
			stopService(serviceIntent);
		}
		super.onResume();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only the play state survives rotation; the second value is null.
		return new RotateWebViewerSaveObject(modeState, null);
	}

	@Override
	protected void onDestroy() {
		if (serviceIntent != null) {
			stopService(serviceIntent);
		}
		if (m_Remindertimer != null) {
			m_Remindertimer.cancel();
		}
		// Cleared only while it still points at this instance, so a newer instance keeps its
		// reference.
		if (Global.m_WebViewerContext == this) {
			Global.m_WebViewerContext = null;
		}
		super.onDestroy();
	}
}
