/*
 * Shows a document rendered page by page into JPEG files and, over Wi-Fi, sends the visible part
 * of the current page to a receiver through the shared Global.wpsClient. onCreate either restores
 * a RotateSaveObject kept across a configuration change or starts InitDocViewThread. That thread
 * waits for the connection thread, loads the document through PicselJniWrapper and renders page 0,
 * then builds the thumbnail gallery and starts GenPageThread and ZoomRectThread. Pages to render
 * are pushed onto the static m_genPageStack, which GenPageThread pops; rectangles to send go onto
 * m_RectQueue, which ZoomRectThread drains. The static bitmap bm is mostly recycled and replaced
 * inside blocks on bmLock, which the zoom thread also holds while copying its pixels.
 */
package com.telverel.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.wifidocservice.GenEvenPageService;
import com.telverel.wifidocservice.GenOddPageService;
import com.telverel.wifidocservice.GenThumbPageService;
import com.telverel.wifidocservice.NotificationService;
import com.telverel.wifidocutil.OnDoubleTapListener;
import com.telverel.wifidocutil.OnScaleListener;
import com.telverel.wifidocutil.OnSlideNextListener;
import com.telverel.wifidocutil.OnSlidePreListener;
import com.telverel.wifidocutil.OnTapListener;
import com.telverel.wifidocutil.OnTouchUpListener;
import com.telverel.wifidocutil.Page;
import com.telverel.wifidocutil.PicselJniWrapper;
import com.telverel.wifidocutil.PinchImageView;
import com.telverel.wps.DeviceCapType;
import com.telverel.wps.IBClient;
import com.telverel.wps.Error;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.ListDocFolder;
import com.gardatix.legacy.airmedia.ListDocsList;
import com.gardatix.legacy.airmedia.Login;
import com.gardatix.legacy.airmedia.PhotoAdapter;
import com.gardatix.legacy.airmedia.R;
import com.gardatix.legacy.airmedia.RotateSaveObject;
import com.gardatix.legacy.airmedia.SplitListAdapter;
import com.gardatix.legacy.airmedia.WPSClientAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DocViewer extends Activity {
	public static Lock m_genLock = new ReentrantLock();
	public static Condition m_genCondition = m_genLock.newCondition();
	/**
	 * Static so worker threads and the nested thread classes can reach the view directly; onCreate
	 * assigns it from the layout before any listener is attached.
	 */
	public static PinchImageView piv = null;
	/**
	 * Bitmap of the current page, at normal size or, after a large pinch zoom, at the enlarged
	 * size; ZoomRectThread copies its pixels to send them, so it must stay unrecycled while that
	 * copy runs.
	 */
	public static Bitmap bm = null;
	/** Held by every thread that recycles, replaces or copies bm. */
	static final Object bmLock = new Object();
	/**
	 * Last in, first out: CreatePhotoList pushes pages from the last down to page 0, so page 0 is
	 * popped first, and a page pushed later (on a click or a slide) is rendered before the rest of
	 * that fill.
	 */
	public static Stack<Page> m_genPageStack = null;
	/**
	 * Replaced by the matrix held in the restored RotateSaveObject, and handed back into a new one
	 * in onRetainNonConfigurationInstance.
	 */
	public static Matrix zoomMatrix = new Matrix();
	/**
	 * Vertical position of the image area in the window, passed to every setImageBitmap call;
	 * getLayoutOffset recomputes it whenever the window regains focus.
	 */
	static int topOffset = 0;
	/**
	 * Keeps the last non-zero offset so a restore in portrait can place the image before the
	 * window has been laid out again.
	 */
	static int portraitTopOffset = 0;

	ViewGroup.LayoutParams layoutParams;

	LinearLayout linearLayout;

	public final int MENU_GROUP_SPLIT = 1;
	public final int MENU_ITEM_SPLITFULL = Menu.FIRST;
	public final int MENU_ITEM_SPLIT1 = Menu.FIRST + 1;
	public final int MENU_ITEM_SPLIT2 = Menu.FIRST + 2;
	public final int MENU_ITEM_SPLIT3 = Menu.FIRST + 3;
	public final int MENU_ITEM_SPLIT4 = Menu.FIRST + 4;

	/**
	 * MODE_PLAY while pages are sent to the receiver, MODE_PAUSE otherwise; createWPSConnection
	 * writes it from its thread, changeStatus writes it on the UI thread, and ZoomRectThread skips
	 * every request unless it is MODE_PLAY.
	 */
	public int modeState = Global.MODE_PLAY;

	public Gallery photoGallery = null;
	public PhotoAdapter m_thumbPhotoAdapter = null;
	boolean flagToStopThread = false;

	Thread galleryLoadingThread = null;

	DeviceCapType DeviceCap = null;

	Bundle bundle = null;

	private ProgressDialog pd = null;
	private ProgressDialog pd_playZoomRect = null;

	private SharedPreferences m_Settings = null;
	private SharedPreferences.Editor editor = null;
	private String m_szCurMediaPath = "";
	private Vector<String> m_vecPhoto = null;
	/**
	 * Every producer clears the queue before putting a rect, so at most one request waits;
	 * ZoomRectThread treats an entry only as a trigger and reads the rect to send from piv itself.
	 */
	private volatile LinkedBlockingQueue<Rect> m_RectQueue = null;
	private Thread m_dispThread = null;
	private Thread m_connThread = null;
	public boolean sendingOnitemSelected = false;
	public boolean galleryThumbGenning = false;
	public boolean breakGenThumb = false;
	public boolean m_bNeedRemind = false;

	public GenPageThread genPage = null;
	public ZoomRectThread zoomRect = null;
	/**
	 * Zero-based index of the page shown; it selects both the page file name and the gallery
	 * position.
	 */
	private int m_nPlayingPhotoIdx = 0;
	/**
	 * Number of thumbnails the init thread renders up front: the page count, capped at 5.
	 */
	private int smallThumbNum = 0;
	/**
	 * Thumbnail size; onCreate replaces it with 80, 100 or 130 depending on the screen area.
	 */
	private int smallPageW = 130;
	private int smallPageH = 130;
	/**
	 * Size of the page images sent to the receiver; createWPSConnection picks 1280x720 or 1024x768
	 * from the device width, and local viewing uses 1024x1024.
	 */
	private int bigPageW = 1024;
	private int bigPageH = 768;
	/**
	 * Upper bound in milliseconds for the polling loops that wait for a page file or for the
	 * renderer to leave state 0.
	 */
	private long timeOut = 7 * 1000;

	ImageButton btn_play = null;
	ImageButton btn_statusButton = null;
	ImageButton btn_BackToDocAndPhoto = null;
	ImageButton btn_BS = null;
	ImageButton btn_Split = null;
	RelativeLayout galleryLayout = null;
	RelativeLayout statusLayout = null;
	TextView tv_FileName = null;

	FrameLayout pivLinearLayout = null;

	/**
	 * Created by setReminderTimer before checkLicense runs, since checkLicense may start it
	 * immediately.
	 */
	private CountDownTimer m_Remindertimer = null;
	BitmapFactory.Options bmOption = new BitmapFactory.Options();
	private int APP_NOTIFICATION_ID = 1;
	int oldOrientation = -1;
	/**
	 * Set only by onRetainNonConfigurationInstance and cleared by the back-key path; onDestroy
	 * skips releaseDocViewer while it or the last retained instance is non-null.
	 */
	private Object retainedState = null;
	private RotateSaveObject m_RotateSaveObject = null;
	private float matrixValue[] = new float[9];

	/**
	 * Guards the gallery click handler so a second click is ignored until the worker thread of the
	 * first one reaches its finally block.
	 */
	boolean galleryClickWorking = false;

	InitDocViewThread initThread = null;
	Intent serviceIntent = null;
	String curFileName = "";
	String folderName = "";
	boolean focus = false;

	AlertDialog.Builder splitDialog = null;
	AlertDialog.Builder webslideDialog = null;
	DialogInterface.OnClickListener webSlideOnclickListener = null;

	/**
	 * These two flags record that a dialog was open, so onWindowFocusChanged can show it again
	 * after the activity is recreated.
	 */
	boolean m_isShowWebSlideDialog = false;
	boolean m_isShowSplitDialog = false;
	
	protected Intent m_genOddPageService = null;
	protected Intent m_genEvenPageService = null;
	protected Intent m_genThumbService = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.docviewer);

		// Permits disk and network calls on the UI thread; some handlers here call the client
		// directly there, such as the split dialog's conference-control query.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Log.i("AWSENDER", "DocViewer::onCreate " + getTaskId()
				+ " m_szCurMediaPath = " + m_szCurMediaPath);

		// The two limits match the two page sizes that createWPSConnection can choose for bigPageW
		// and bigPageH.
		Global.wpsClient.SetResLimit(1280, 720, 1024, 768);
		Global.wpsClient.setOnForwardMessage(mOnForwardMessageListener);

		// Cleared in onDestroy and releaseDocViewer and set again in onResume, so the global
		// points at this activity only while it is alive.
		Global.m_DocViewerContext = this;

		// set m_Settings
		m_Settings = PreferenceManager.getDefaultSharedPreferences(this);
		editor = m_Settings.edit();
		genPage = new GenPageThread();
		zoomRect = new ZoomRectThread();
		// The bitmap config follows Global.bpp so the pixels copied by ZoomRectThread have the
		// bytes per pixel its length calculation assumes; any other value keeps the decoder's
		// default config.
		if (Global.bpp == 16) {
			bmOption.inPreferredConfig = Bitmap.Config.RGB_565;
		} else if (Global.bpp == 32) {
			bmOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		// Decodes at the file's own pixel size, ignoring screen density, so the bitmap dimensions
		// equal the rendered page size used in the size checks below.
		bmOption.inScaled = false;

		tv_FileName = (TextView) findViewById(R.id.textFileName);
		btn_statusButton = (ImageButton) findViewById(R.id.StatusButton);
		btn_BackToDocAndPhoto = (ImageButton) findViewById(R.id.backToFunction);
		btn_play = (ImageButton) findViewById(R.id.ib_play);
		statusLayout = (RelativeLayout) findViewById(R.id.StatusLayout);
		galleryLayout = (RelativeLayout) findViewById(R.id.galleryLayout);
		photoGallery = (Gallery) findViewById(R.id.docgallery);
		btn_BS = (ImageButton) findViewById(R.id.BS);
		btn_Split = (ImageButton) findViewById(R.id.Split);
		if (Global.isAlwaysBSOn) {
			btn_BS.setSelected(true);
		} else {
			btn_BS.setSelected(false);
		}

		photoGallery.setCallbackDuringFling(false);
		photoGallery.setSpacing(3);
		photoGallery.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.gallerybg));
		statusLayout.setBackgroundColor(Color.BLACK);
		statusLayout.getBackground().setAlpha(100);

		// Init photoGallery visible
		photoGallery.setVisibility(View.VISIBLE);
		galleryLayout.setVisibility(View.VISIBLE);
		statusLayout.setVisibility(View.VISIBLE);

		initSplitDialog();
		initWebSlideDialog();

		// Item 0 means on and item 1 off, the same mapping that clickWebSlide applies to the
		// chosen option.
		int CheckedItem = Global.isBSStatus ? 0 : 1;
		String title;
		int arrayID;

		// The app name decides which title and item array the remote-view dialog uses;
		// showWebSlideChoiceDialog and onWindowFocusChanged repeat the same check.
		if (getString(R.string.app_name).toLowerCase().contains("airmedia")) {
			title = getString(R.string.STR_IDX_SWITCHWEBSLIDE_GARDATIX);
			arrayID = R.array.webslide_item_gardatix;
		} else {
			title = getString(R.string.STR_IDX_SWITCHWEBSLIDE);
			arrayID = R.array.webslide_item;
		}

		// Uses webSlideOnclickListener, which initWebSlideDialog assigned just above; built before
		// that call, the items would get a null listener.
		webslideDialog = new AlertDialog.Builder(this).setCancelable(true)
				.setTitle(title)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						m_isShowWebSlideDialog = false;
					}
				})
				.setSingleChoiceItems(arrayID, CheckedItem,
						webSlideOnclickListener);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = this.getIntent();
		bundle = intent.getExtras();

		// Init BS button
		if (Global.wpsClient.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED
				&& (WPSClientAdapter.DevAnnounce.Model[22] & 0x02) == 0x02) {
			btn_BS.setVisibility(View.VISIBLE);
		} else {
			btn_BS.setVisibility(View.GONE);
		}
		// Init Split button
		if (Global.wpsClient.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED
				&& (WPSClientAdapter.DevAnnounce.Model[13] == 0x31)) {
			btn_Split.setVisibility(View.VISIBLE);
		} else {
			btn_Split.setVisibility(View.GONE);
		}

		// Get display info
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int displayWidth = dm.widthPixels;
		int displayHeight = dm.heightPixels;

		// Chooses thumbnail size by screen area: 480x800 gives 384000 pixels and 80, 540x960 gives
		// 518400 and 100, 720x1280 gives 921600 and 130.
		if (displayWidth * displayHeight <= (480 * 800)) {
			smallPageH = 80;
			smallPageW = 80;
		} else if (displayWidth * displayHeight > (480 * 800)
				&& displayWidth * displayHeight < 896000) {
			smallPageH = 100;
			smallPageW = 100;
		} else {
			smallPageH = 130;
			smallPageW = 130;
		}

		// The "path" extra wins over the attachment-file extra; with neither present,
		// m_szCurMediaPath stays the empty string.
		if (bundle != null) {
			if (bundle.getString("path") != null) {
				m_szCurMediaPath = bundle.getString("path");
			}
			else if (bundle
					.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE)) != null) {
				m_szCurMediaPath = bundle
						.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE));
			}
		}

		piv = (PinchImageView) findViewById(R.id.pinchview);
		// On a fresh start in portrait the view is hidden until InitDocViewThread makes it visible
		// again.
		if (((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) & (getLastNonConfigurationInstance() == null)) == true) {
			piv.setVisibility(View.GONE);
		}

		// A retained object means this instance replaces one destroyed by a configuration change,
		// so state is copied back instead of reloading the document.
		if (getLastNonConfigurationInstance() != null) {
			m_RotateSaveObject = (RotateSaveObject) getLastNonConfigurationInstance();

			// recover data
			m_nPlayingPhotoIdx = m_RotateSaveObject.curPlayIndex;
			modeState = m_RotateSaveObject.modeState;
			bigPageW = m_RotateSaveObject.pageW;
			bigPageH = m_RotateSaveObject.pageH;
			DeviceCap = m_RotateSaveObject.deviceCap;
			zoomMatrix = m_RotateSaveObject.pinchImageViewMatrix;
			curFileName = m_RotateSaveObject.CurFileName;
			folderName = m_RotateSaveObject.folderName;
			portraitTopOffset = m_RotateSaveObject.portraitTopOffset;
			m_RectQueue = m_RotateSaveObject.RectQueue;
			m_isShowSplitDialog = m_RotateSaveObject.isShowSplitDialog;
			m_isShowWebSlideDialog = m_RotateSaveObject.isShowWebSlideDialog;

			try {
				Log.d("test", "DocViwer getlastinstance index = "
						+ m_nPlayingPhotoIdx);

				// Decodes the normal page again if no bitmap exists or the current one is an
				// enlarged page; at 1024x768 the limit is 1179648 pixels, so a 2000x1500 bitmap
				// (3000000) is replaced.
				if (bm == null
						|| bm.getWidth() * bm.getHeight() > bigPageH * bigPageW * 1.5) {
					String path;
					path = Global.OfficePlayFolder
							+ formatName(Integer.toString(m_nPlayingPhotoIdx));
					bm = decodeJpgStream(path, bmOption);
				}
			} catch (FileNotFoundException e1) {

				e1.printStackTrace();
			}

			// Depends on Global.numPage still holding the count from the earlier load; it also
			// creates a new empty m_RectQueue and m_genPageStack, so the restored queue assigned
			// above is replaced.
			CreatePhotoList();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				topOffset = portraitTopOffset;

				Log.d("setimage",
						"onCreate getlastinstance portraitTopOffset = "
								+ topOffset);
				piv.setImageBitmap(bm, portraitTopOffset);
			} else {
				Log.d("setimage", "onCreate getlastinstance land = 0");
				piv.setImageBitmap(bm, 0);
			}

			piv.setVisibility(View.VISIBLE);
			changeStatus(modeState);
			m_RotateSaveObject = null;

			// The previous instance stopped and dropped its zoom thread in
			// onRetainNonConfigurationInstance, so a new one is started here.
			zoomRect = new ZoomRectThread();
			zoomRect.start();
		}
		// if it is the first time to come in
		else {
			// Takes the text after the last slash; for "/sdcard/docs/a.pptx" this gives "a.pptx"
			// and folderName below becomes "/sdcard/docs".
			curFileName = m_szCurMediaPath.substring(m_szCurMediaPath
					.lastIndexOf("/") + 1);

			// Init DeviceCap
			DeviceCap = new DeviceCapType();

			// Over Wi-Fi the connection thread fetches the device status and sets the page size;
			// InitDocViewThread joins that thread before rendering.
			if (Global.viewMethod == Global.VIEW_WIFI) {
				createWPSConnection();
			} else {
				bigPageW = 1024;
				bigPageH = 1024;
			}

			try {
				piv.setScaleType(ImageView.ScaleType.MATRIX);
				// Shows a placeholder image until page 0 has been rendered.
				if (bm != null) {
					bm.recycle();
				}

				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.unload);
				Log.d("setimage", "onCreate first time topOffest = " + topOffset);
				piv.setImageBitmap(bm, topOffset);
			} catch (java.lang.OutOfMemoryError e) {
				Log.e("AWSENDER", "DocViewer::onCreate OutOfMemory Error" + e);
			}

			int Index = m_szCurMediaPath.lastIndexOf("/");
			folderName = m_szCurMediaPath.substring(0, Index);

			initThread = new InitDocViewThread();
			// InitDocViewThread dismisses this dialog when it ends, whatever the outcome of the
			// load.
			pd = ProgressDialog.show(this, "",
					getString(R.string.STR_IDX_LOADING));

			initThread.start();
		}
		hideStatusAndThumbLayout();

		editor.putString(getString(R.string.PREF_IDX_PHOTOFOLDER), folderName);
		tv_FileName.setText(curFileName);

		drawButton();

		// Creates the five-minute reminder; checkLicense below decides whether to start it.
		setReminderTimer(5 * 60 * 1000, 5 * 60 * 1000);

		checkLicense();

		// In portrait hideStatusAndThumbLayout never hides the bars, so a click on the layout
		// toggles them instead.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			linearLayout = (LinearLayout) findViewById(R.id.docViewerLayout);
			linearLayout.setOnClickListener(layoutClickListener);
		}

		btn_BackToDocAndPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes this screen and any list screens that registered a context, returning
				// past the document lists.
				if (Global.m_DocViewerContext != null) {
					finish();
					if (Global.m_ListDocsListContext != null) {
						((ListDocsList) Global.m_ListDocsListContext).finish();
					}
					if (Global.m_ListDocFolderContext != null) {
						((ListDocFolder) Global.m_ListDocFolderContext)
								.finish();
					}
				}
			}
		});
		// Resets zoom, drops pending zoom requests and sends the whole current page file with the
		// current split setting.
		btn_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("AWSENDER", "DocViewer PlayButton");
				piv.setToOriginalSize();
				m_RectQueue.clear();

				pd = ProgressDialog.show(DocViewer.this, "",
						getString(R.string.STR_IDX_LOADING));
				startPlayImageFile(m_nPlayingPhotoIdx, Global.m_pucSplit, true);
			}
		});
		btn_statusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("AWSENDER", "DocViewer:: Click PlayPause Button");
				Rect rect = piv.getCurRectScope();

				// On Wi-Fi the button toggles between sending and stopping; otherwise it opens
				// device scanning with the current file attached.
				if (Global.viewMethod == Global.VIEW_WIFI) {
					// Stopped. play
					if (modeState == Global.MODE_PAUSE) {
						changeStatus(Global.MODE_PLAY);

						// A scale other than 1.0 means the user has zoomed, so the visible region
						// goes to the zoom thread instead of the whole page file.
						if (!(piv.getScale() == 1.0f) && (rect != null)) {
							pd_playZoomRect = ProgressDialog.show(
									DocViewer.this, "",
									getString(R.string.STR_IDX_LOADING));
							m_RectQueue.clear();
							try {
								m_RectQueue.put(rect);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							piv.setToOriginalSize();
							pd = ProgressDialog.show(DocViewer.this, "",
									getString(R.string.STR_IDX_LOADING));
							startPlayImageFile(m_nPlayingPhotoIdx,
									Global.m_pucSplit, true);
						}
					}
					// Playing. stop
					else if (modeState == Global.MODE_PLAY) {
						pd = ProgressDialog.show(DocViewer.this, "",
								getString(R.string.STR_IDX_LOADING));
						// StopPlayImage talks to the receiver, so stopPlayDoc runs on a worker
						// thread; it dismisses the dialog shown just above.
						new Thread() {
							public void run() {
								stopPlayDoc();
							}
						}.start();

					}
				} else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Local viewing ends here; the file path is passed on so the scan screen can
					// open it again once connected.
					Global.viewMethod = Global.VIEW_NONE;
					bundle.putString(
							getString(R.string.BUNDLE_IDX_ATTACHMENTFILE),
							m_szCurMediaPath);
					intent.putExtras(bundle);
					intent.putExtras(bundle);
					intent.setClass(DocViewer.this, PullDownDeviceScan.class);
					startActivity(intent);
				}
				hideStatusAndThumbLayout();
			}
		});

		piv.setOnSlideNextListener(new OnSlideNextListener() {

			@Override
			public boolean onSlideNext() {
				// Moves forward only when a next page exists in m_vecPhoto; on the last page the
				// slide is consumed and nothing changes.
				if (m_nPlayingPhotoIdx + 1 < m_vecPhoto.size()) {
					piv.setToOriginalSize();
					playNextPage();
				}
				return true;
			}
		});
		piv.setOnSlidePreListener(new OnSlidePreListener() {
			@Override
			public boolean onSlidePre() {

				if (m_nPlayingPhotoIdx - 1 >= 0) {
					piv.setToOriginalSize();
					playPrePage();
				}
				return true;
			}
		});
		piv.setOnZoomAndDragUpListener(new OnTouchUpListener() {
			@Override
			public void OnTouchUp(Rect rect, Bitmap bm) {
				Log.i("AWSENDER", "OnPointerUp top = " + rect.top + " left = "
						+ rect.left + " bottom = " + rect.bottom + " right = "
						+ rect.right);
				try {

					// Touch-up rects are queued only while playing; m_RectQueue stays null until
					// CreatePhotoList has run.
					if (m_RectQueue != null && modeState != Global.MODE_PAUSE) {
						m_RectQueue.clear();
						m_RectQueue.put(rect);
					}

				} catch (InterruptedException e) {
					Log.e("AWSENDER", "DocViewer::OnTouchUp InterruptedException"
							+ e);
					e.printStackTrace();
				}
			}
		});

		piv.setOnSingleTapListener(new OnTapListener() {
			@Override
			public boolean onSingleTapConfirm(MotionEvent e) {

				// Toggles the gallery and status bars together and refreshes the thumbnails each
				// time.
				if (galleryLayout.getVisibility() == View.GONE) {
					galleryLayout.setVisibility(View.VISIBLE);
					statusLayout.setVisibility(View.VISIBLE);
				} else {
					hideStatusAndThumbLayout();
				}
				thumbGalleryRefresh();
				return false;
			}
		});

		piv.setOnDoubleTapListener(new OnDoubleTapListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {

				// While paused over Wi-Fi the current region is queued with a loading dialog that
				// ZoomRectThread dismisses in its finally block once it has handled a rect.
				if (modeState == Global.MODE_PAUSE && Global.viewMethod == Global.VIEW_WIFI) {
					Rect rect = piv.getCurRectScope();
					pd_playZoomRect = ProgressDialog.show(DocViewer.this, "",
							getString(R.string.STR_IDX_LOADING));
					m_RectQueue.clear();

					try {
						m_RectQueue.put(rect);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				return false;
			}
		});
		piv.setOnScaleListener(new OnScaleListener() {
			@Override
			public boolean onScale(final float scaleRate) {
				// Only acts when enlarged pages are enabled; the worker holds bmLock for the whole
				// decision, including the wait of up to timeOut for the enlarged file.
				if (Global.load2xpicture == true) {
					new Thread() {
						public void run() {
							synchronized (bmLock) {
								File file = null;
								// Below a scale of 1.5, or with any split other than full screen
								// (0x80, which is -128 as a byte), an enlarged bitmap (over 1.5
								// times the normal page area) is replaced by the normal page file.
								if (scaleRate < 1.5
										|| Global.m_pucSplit != -128) {
									if (bm.getWidth() * bm.getHeight() > 1.5
											* bigPageH * bigPageW) {
										String path = Global.OfficePlayFolder
												+ formatName(m_nPlayingPhotoIdx
														+ "");
										file = new File(path);

									}
								} else {
									// Above 1.5 the page is rendered at 2000x1500 into its own
									// folder if missing, then the file is polled every 200 ms; a
									// scale of exactly 1.5 leaves file null and changes nothing.
									if (scaleRate > 1.5) {
										// start new Thread to gen Page
										String path = Global.OfficePlayFolder_Big
												+ formatName(m_nPlayingPhotoIdx
														+ "");
										file = new File(path);

										if (file.exists() == false) {
											GenPageWhenItemSelected genPageThread = new GenPageWhenItemSelected(
													m_nPlayingPhotoIdx,
													m_nPlayingPhotoIdx, 2000,
													1500, 1);
											// enlarged pages have a folder of their own; the normal page is in OfficePlayFolder
											genPageThread.folderPath = Global.OfficePlayFolder_Big;
											genPageThread.start();
										}
										long starttime2 = System
												.currentTimeMillis();
										while (file.exists() == false) {
											try {
												TimeUnit.MILLISECONDS
														.sleep(200);
												if (System.currentTimeMillis()
														- starttime2 > timeOut) {
													break;
												}
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
								}

								// The bitmap swap runs on the UI thread as well; the worker has
								// left its synchronized block by the time the posted runnable
								// takes bmLock.
								if (file != null && file.exists() == true) {
									final String path = file.getPath();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											synchronized (bmLock) {
												try {
													if (bm != null) {
														bm.recycle();
														bm = null;
													}
													// Drawing is switched off while the bitmap is
													// recycled and replaced and switched back on in
													// finally, even when decoding throws.
													piv.setDrawing(false);
													try {

														bm = decodeJpgStream(path,
																bmOption);

													} catch (OutOfMemoryError e2) {
														Log.e("AWSENDER",
																"OutOfMemoryError when create 2x bitmap");
													} catch (Exception e2) {
														Log.e("AWSENDER",
																e2
																		+ " when create 2x bitmap");
													}

													// fall back to the normal page
													// if the decode above failed
													if (bm == null) {
														bm = decodeJpgStream(
																Global.OfficePlayFolder
																		+ formatName(m_nPlayingPhotoIdx
																				+ ""),
																bmOption);
													}

													piv.switchImageBitmap(bm);

													// Queues the current visible rect so the receiver is
													// sent the region from the new bitmap.
													playCurPage();
												} catch (FileNotFoundException e1) {
													e1.printStackTrace();
												} catch (WPSException e1) {
													e1.printStackTrace();
												} finally {
													piv.setDrawing(true);
												}
											}
										}
									});

								}
							}
						}
					}.start();
				}
				return true;
			}
		});

		// Register the onItemSelectedListener for photoGallery
		photoGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				GenPageWhenItemSelected genThumbThread = null;
				if (genThumbThread != null) {
					genThumbThread.stopGen();
					try {
						genThumbThread.join(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// create new GenPageWhenItemSelected thread to gen pages when
				// Item Selected
				genThumbThread = new GenPageWhenItemSelected(photoGallery
						.getFirstVisiblePosition() - 1, photoGallery
						.getLastVisiblePosition() + 1, smallPageW, smallPageH,
						0);

				genThumbThread.start();

				// Evicts cached thumbnails more than two positions outside the visible range: with
				// first 10 and last 14 visible, entries 0 to 7 and 16 to the end are cleared.
				if (m_thumbPhotoAdapter != null) {
					// release cached thumbs outside the visible range
					int i;
					for (i = 0; i < photoGallery.getFirstVisiblePosition() - 2; i++) {
						m_thumbPhotoAdapter.imageLoader
								.clearCacheFromUrl(m_thumbPhotoAdapter.data
										.get(i));
					}
					for (i = photoGallery.getLastVisiblePosition() + 2; i < m_thumbPhotoAdapter.data
							.size(); i++) {
						m_thumbPhotoAdapter.imageLoader
								.clearCacheFromUrl(m_thumbPhotoAdapter.data
										.get(i));
					}

					thumbGalleryRefresh();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Register the onClickListener for photoGallery
		photoGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				Log.w("AWSENDER", "onItemClick=========item = " + position);

				// Ignores clicks while a previous one is still loading; the flag is reset in the
				// worker's finally block.
				if (galleryClickWorking) {
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						piv.setToOriginalSize();
					}
				});
				galleryClickWorking = true;
				m_nPlayingPhotoIdx = position;
				drawButton();
				if (Global.wpsClient != null) {
					// A new page is always sent unrotated.
					Global.wpsClient.SetRotateDegree(0);
				}

				final String selectedPage = Global.OfficePlayFolder
						+ formatName(position + "");
				final File pageFile = new File(selectedPage);
				if (pd != null) {
					pd.dismiss();
				}

				// The loading dialog appears only when the page file has not been rendered yet.
				if (!pageFile.exists()) {
					pd = ProgressDialog.show(DocViewer.this, "",
							getString(R.string.STR_IDX_LOADING));
				}

				hideStatusAndThumbLayout();

				new Thread() {
					public void run() {
						try {

							// Clear the ZoomThread queue and wait until
							// ZoomThread is idle
							m_RectQueue.clear();
							if (zoomRect != null) {
								while (zoomRect.getStatus() == ZoomRectThread.STATUS_WORK) {
									try {
										TimeUnit.MILLISECONDS.sleep(100);
										if (zoomRect.getStatus() == ZoomRectThread.STATUS_STANDBY) {
											break;
										}
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
								}
							}

							// notifyGen releases a paused GenPageThread, and pushing puts the
							// clicked page on top of the stack so it is rendered next.
							if (pageFile.exists() == false) {
								genPage.notifyGen("photogallery itemclick");
								m_genPageStack.push(new Page(position, 0));
							}

							// Polls every 100 ms until the file appears or the renderer reports
							// state 2, with no time limit otherwise.
							while (pageFile.exists() == false) {
								TimeUnit.MILLISECONDS.sleep(100);
								if (PicselJniWrapper.getPicselState() == 2) {
									break;
								}
							}

							if (pageFile.exists() == true) {
								// Recycle and decode happen under bmLock so ZoomRectThread never
								// copies a recycled bitmap.
								synchronized (bmLock) {
									Log.i("AWSENDER", "=======File Exists================");
									bm.recycle();
									bm = decodeJpgStream(pageFile.getPath(),
											bmOption);
									Log.d("setimage", "itemonclick topOffest = "
											+ topOffset);
									piv.setImageBitmap(bm, topOffset);

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											piv.setVisibility(View.VISIBLE);

											if (pd != null) {
												pd.dismiss();
											}
										}
									});

									// Waits while GenPageThread is paused before sending the page
									// to the receiver.
									if (modeState == Global.MODE_PLAY) {
										while (genPage != null) {
											if (genPage.getWaitState() == true) {
												TimeUnit.MILLISECONDS
														.sleep(100);
											} else {
												break;
											}
										}
										if (Global.viewMethod == Global.VIEW_WIFI) {
											playCurPage();
										}
										drawButton();
									}
								}
							}
						} catch (WPSException e) {
							e.printStackTrace();
							Log.e("AWSENDER", "onItemClick::WPSException " + e);
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("AWSENDER", "onItemClick::Exception " + e);
						} catch (java.lang.OutOfMemoryError e) {
							e.printStackTrace();
							Log.e("AWSENDER", "onItemClick::OutOfMemoryError " + e);
							runOnUiThread(new Runnable() {
								public void run() {
									new AlertDialog.Builder(DocViewer.this)
											.setMessage(
													getString(R.string.STR_IDX_WIFIDOC_ERROR_OUTOFMEMORY))
											.setPositiveButton(
													getString(R.string.STR_IDX_OK),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface arg0,
																int arg1) {
															Global.backToFirstPage(true);
														}
													}).show();
								}
							});
						} finally {
							// Runs on every path, including the out-of-memory one, so the dialog
							// closes and the next click is accepted.
							if (pd != null) {
								pd.dismiss();
							}
							galleryClickWorking = false;
						}
					}
				}.start();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("AWSENDER", "DocViewer::onConfigurationChanged"
				+ newConfig.orientation);
		hideStatusAndThumbLayout();

		// Records the new orientation; layout offsets are recomputed separately in
		// onWindowFocusChanged.
		if (oldOrientation != newConfig.orientation) {
			oldOrientation = newConfig.orientation;
		}
	}

	public void splitOnClick(View view) {
		// Set before showing so the dialog reopens if the activity is recreated while it is
		// visible.
		m_isShowSplitDialog = true;
		splitDialog.show();
	}

	public void bsOnClick(View view) {
		showWebSlideChoiceDialog();
	}

	/*
	 * onCreate dialog
	 */
	private void initSplitDialog() {

		// Item 0 starts selected on each show; clickSplit maps item positions to split values.
		final SplitListAdapter splitAdapter = new SplitListAdapter(this);
		splitDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.STR_IDX_PROJECTIONOPTION)
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						m_isShowSplitDialog = false;
					}
				})
				.setSingleChoiceItems(splitAdapter, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int split_option) {
								try {
									if (!Global.wpsClient
											.IsConferenceControl()) {
										clickSplit(dialog, split_option);
									} else {
										// In conference control the message is posted through a
										// 250 ms timer, so it shows after the finally block below
										// has dismissed this dialog.
										new CountDownTimer(250, 250) {
											public void onTick(
													long millisUntilFinished) {
											}

											public void onFinish() {
												String mes = getString(R.string.STR_IDX_CONFERENCE_MODE);
												Global.MessageBox(
														DocViewer.this,
														getString(R.string.STR_IDX_ERROR),
														mes, null);
											}
										}.start();
									}
								} catch (WPSException e) {
									e.printStackTrace();
									WPSExceptionProcess(e);
								} finally {
									dialog.dismiss();
									m_isShowSplitDialog = false;
								}
							}
						});
	}

	private void initWebSlideDialog() {

		webSlideOnclickListener = new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface outSideDialog,
					int webslideOption) {
				// The flag is cleared before dismissing, so a recreation after this choice does
				// not show the dialog again.
				m_isShowWebSlideDialog = false;
				outSideDialog.dismiss();
				clickWebSlide(webslideOption);
			}
		};
	}

	/*
	 * split screen according to return value of chosed dialog
	 */
	private void clickSplit(final DialogInterface dialog, int split_option) {
		// Keeps the current split so it can be restored when the receiver cannot take the chosen
		// one.
		byte split = Global.m_pucSplit;
		// Option 0 maps to 0x80 (full screen) and options 1 to 4 to split values 1 to 4; any other
		// option leaves the value unchanged.
		switch (split_option) {
		case 0:
			Global.m_pucSplit = (byte) 0x80;
			break;
		case 1:
			Global.m_pucSplit = 1;
			break;
		case 2:
			Global.m_pucSplit = 2;
			break;
		case 3:
			Global.m_pucSplit = 3;
			break;
		case 4:
			Global.m_pucSplit = 4;
			break;
		}

		IBClient.IB_FORMAT supFormat = Global.wpsClient.GetSelectFormat(Global.m_pucSplit,
				IBClient.IB_FORMAT.JPEG_FMT);
		Log.i("clint", "supFormat = " + supFormat + " LZO_FMT = "
				+ IBClient.IB_FORMAT.LZO_FMT + " XLZO_FMT = " + IBClient.IB_FORMAT.XLZO_FMT);
		// A split other than full screen is refused when the client's chosen format is null, LZO
		// or XLZO: choosing option 2 with LZO_FMT returned restores the old split and shows an
		// error.
		if (Global.m_pucSplit != (byte) 0x80
				&& (supFormat == null || supFormat == IBClient.IB_FORMAT.LZO_FMT || supFormat == IBClient.IB_FORMAT.XLZO_FMT)) {
			// need to restore split
			Global.m_pucSplit = split;
			dialog.dismiss();

			new CountDownTimer(250, 250) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					String mes = getString(R.string.STR_IDX_NOSUPLZO);
					Global.MessageBox(DocViewer.this,
							getString(R.string.STR_IDX_ERROR), mes, null);
				}
			}.start();
		} else {
			pd = ProgressDialog.show(DocViewer.this, "",
					getString(R.string.STR_IDX_LOADING));
			startPlayImageFile(m_nPlayingPhotoIdx, Global.m_pucSplit, true);
		}
	}

	private void clickWebSlide(int webslideOption) {
		// Option 0 turns remote view on and 1 off; any other value keeps the current state but
		// still resends it below.
		if (webslideOption == 0) {
			Global.isBSStatus = true;
		} else if (webslideOption == 1) {
			Global.isBSStatus = false;
		}

		if (pd != null) {
			pd.dismiss();
		}
		pd = ProgressDialog.show(DocViewer.this, "",
				getString(R.string.STR_IDX_LOADING));
		piv.setToOriginalSize();
		// The command and the page resend talk to the receiver, so they run off the UI thread; the
		// loading dialog is dismissed there.
		new Thread() {
			public void run() {
				ControlBS();
				try {
					if (modeState == Global.MODE_PLAY) {
						playCurPage();
					}
				} catch (WPSException e) {
					e.printStackTrace();
				}
				drawButton();
				if (pd != null) {
					pd.dismiss();
				}
			}
		}.start();

		m_isShowWebSlideDialog = false;
	}

	/**
	 * open dialog to choose web slide on or off
	 */
	private void showWebSlideChoiceDialog() {
		// Set before showing so onWindowFocusChanged can reopen the dialog after recreation.
		m_isShowWebSlideDialog = true;
		int selected = Global.isBSStatus ? 0 : 1;
		int arrayID;

		if (getString(R.string.app_name).toLowerCase().contains("airmedia")) {
			arrayID = R.array.webslide_item_gardatix;
		} else {
			arrayID = R.array.webslide_item;
		}

		// The items are set again on each show so the checked item reflects the current state;
		// when remote view is always on, only a toast appears.
		if (Global.isAlwaysBSOn == false) {
			webslideDialog.setSingleChoiceItems(arrayID, selected,
					webSlideOnclickListener).show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(DocViewer.this, "Remote view always active.",
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Attached only in portrait, where tapping the layout is the way to toggle the bars.
	 */
	private View.OnClickListener layoutClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i("AWSENDER", "LinearLayout onTouchListener");
			thumbGalleryRefresh();
			if (galleryLayout.getVisibility() == View.GONE) {
				galleryLayout.setVisibility(View.VISIBLE);
				statusLayout.setVisibility(View.VISIBLE);
			} else {
				hideStatusAndThumbLayout();
			}
		}
	};

	private void ShowCurrentThumb() {

	}

	// Send WebSlide command to Receiver
	private boolean ControlBS() {
		// Sends the current on or off state as an ASCII command to a fixed recipient; the 128-byte
		// reply buffer is not read, and false is returned only when the client throws.
		boolean send = true;

		try {
			ByteBuffer replyBuf = ByteBuffer.allocate(128);
			String strSendMessage;
			if (Global.isBSStatus) {
				strSendMessage = "BS_ENABLE";
			} else {
				strSendMessage = "BS_DISABLE";
			}

			byte[] strSendBuf = strSendMessage.getBytes();
			Global.wpsClient.ForwardMessage(0x01000001, strSendBuf.length,
					strSendBuf, replyBuf);

			// The toast is posted to the UI thread because this method runs on worker threads.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String appName = getString(R.string.app_name);
					if (Global.isBSStatus) {
						if (appName.toLowerCase().contains("airmedia")) {
							Toast.makeText(
									DocViewer.this,
									getString(R.string.STR_IDX_BROWSERSLIDE_ON_GARDATIX),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									DocViewer.this,
									getString(R.string.STR_IDX_BROWSERSLIDE_ON),
									Toast.LENGTH_LONG).show();
						}
					} else {
						if (appName.toLowerCase().contains("airmedia")) {
							Toast.makeText(
									DocViewer.this,
									getString(R.string.STR_IDX_BROWSERSLIDE_OFF_GARDATIX),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									DocViewer.this,
									getString(R.string.STR_IDX_BROWSERSLIDE_OFF),
									Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		} catch (WPSException e) {
			send = false;
			Log.e("AWSENDER", "ControlBS " + e);
		}

		return send;
	}

	@Override
	protected void onPause() {
		// While the activity is in the background a notification shows the current file name;
		// onResume removes it.
		showNotification();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing the menu on every prepare leaves no options menu items.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onDestroy() {
		Log.w("AWSENDER", "DocViewer::onDestroy" + getTaskId());
		Log.i("AWSENDER", "m_szCurMediaPath line 944 = " + m_szCurMediaPath);
		curFileName = "";

		// Either value means the activity is being recreated and its state handed over, so the
		// renderer, services and files are kept.
		boolean bChanging = getLastNonConfigurationInstance() != null
				| retainedState != null;
		if (bChanging == false) {
			releaseDocViewer();
		}

		if (pd != null) {
			pd.dismiss();
		}

		if (m_Remindertimer != null) {
			m_Remindertimer.cancel();
		}

		Global.m_DocViewerContext = null;
		Log.i("AWSENDER", "m_szCurMediaPath line 960 = " + m_szCurMediaPath);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.i("AWSENDER", "DocViewer::onResume" + getTaskId());
		closeNotification();
		drawButton();
		
		// Reclaims the global context and the forward-message callback, which onDestroy or another
		// screen may have changed.
		Global.m_DocViewerContext = this;
		Global.wpsClient.setOnForwardMessage(mOnForwardMessageListener);
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.i("AWSENDER", "DocViewer::OnStop" + getTaskId());
		super.onStop();
	}

	/**
	 * Stops the page services and the zoom thread, deletes the page folders on a worker thread,
	 * then stops GenPageThread and waits for the renderer before finalising it.
	 */
	public void releaseDocViewer() {
		closeNotification();
		Global.m_DocViewerContext = null;

		if (m_genOddPageService != null) {
			stopService(m_genOddPageService);
		}
		if (m_genEvenPageService != null) {
			stopService(m_genEvenPageService);
		}
		if (m_genThumbService != null) {
			stopService(m_genThumbService);
		}

		if (zoomRect != null) {
			zoomRect.stopToZoom();
		}

		// Deleting the folders runs on its own thread, so this method can return before the files
		// are gone.
		new Thread() {
			public void run() {
				Global.delFile(Global.OfficeThumbFolder);
				Global.delFile(Global.OfficePlayFolder);
				if (Global.load2xpicture == true) {
					Global.delFile(Global.OfficePlayFolder_Big);
				}
			}
		}.start();
		if (m_Remindertimer != null) {
			m_Remindertimer.cancel();
		}

		Log.i("AWSENDER","DocViewer::releaseDocViewer");

		if (genPage != null) {
			// stopGen clears the shared stack, and genPage is set to null so other threads stop
			// waiting on it or notifying it.
			genPage.stopGen();
			genPage = null;

			long starttime = System.currentTimeMillis();
			// wait while the document is still loading
			while (PicselJniWrapper.getPicselState() == 0) {
				if ((System.currentTimeMillis() - starttime) > timeOut) {
					break;
				}
				try {
					TimeUnit.MILLISECONDS.sleep(500);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		// The renderer is finalised unless it already reports state 2.
		if (PicselJniWrapper.getPicselState() != 2) {
			PicselJniWrapper.picselFinalise();
		}

		// Over Wi-Fi playing is stopped; a session started by conference control also tells the
		// client to ignore NCC.
		if (Global.viewMethod == Global.VIEW_WIFI) {
			stopPlayDoc();
			if (Global.isCalledByConferenceControl) {
				if (Global.wpsClient != null) {
					Global.wpsClient.SetIgnoreNCC(true);
				}
			}
		}
		Log.d("AWSENDER", "PicselState = " + PicselJniWrapper.getPicselState());
		if (pd != null) {
			pd.dismiss();
		}
	}

	/**
	 * Posted to the UI thread, so any thread may call it; it reads modeState, the remote-view
	 * flags and the split value at the moment the runnable runs.
	 */
	public void drawButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Locally the status button offers to connect; over Wi-Fi its selected state shows
				// whether pages are being sent.
				if (Global.viewMethod == Global.VIEW_LOCALLY) {
					btn_statusButton.setImageResource(R.drawable.btn_connect);
				} else {
					if (modeState == Global.MODE_PAUSE) {
						btn_statusButton.setImageResource(R.drawable.btn_play_stop);
						btn_statusButton.setSelected(false);
					} else if (modeState == Global.MODE_PLAY) {
						btn_statusButton.setImageResource(R.drawable.btn_play_stop);
						btn_statusButton.setSelected(true);
					}
				}

				if (Global.isAlwaysBSOn) {
					btn_BS.setSelected(true);
				} else if (Global.isBSStatus) {
					btn_BS.setSelected(true);
				} else {
					btn_BS.setSelected(false);
				}

				// -128 is the full-screen value 0x80 stored as a byte by clickSplit; values
				// outside 1 to 4 and -128 leave the icon unchanged.
				switch (Global.m_pucSplit) {
				case -128:
					btn_Split.setImageResource(R.drawable.ico_header_split);
					break;
				case 1:
					btn_Split.setImageResource(R.drawable.ico_header_split1);
					break;
				case 2:
					btn_Split.setImageResource(R.drawable.ico_header_split2);
					break;
				case 3:
					btn_Split.setImageResource(R.drawable.ico_header_split3);
					break;
				case 4:
					btn_Split.setImageResource(R.drawable.ico_header_split4);
					break;
				}
			}
		});
	}

	public void stopPlayDoc() {
		hideStatusAndThumbLayout();
		// The mode is switched to paused at once, so ZoomRectThread skips new requests while the
		// receiver is told to stop.
		changeStatus(Global.MODE_PAUSE);
		new Thread() {
			public void run() {
				try {
					Global.wpsClient.StopPlayImage();
					Global.wpsClient.SetIgnoreNCC(false);
				} catch (WPSException e) {
					e.printStackTrace();
				} finally {
					// Dismisses the dialog that callers show before stopping, whether or not the
					// client threw.
					if (pd != null) {
						pd.dismiss();
					}
				}

			}
		}.start();

	}

	public void playNextPage() {
		// Clamps to the last page: with 5 pages and index 4 the increment gives 5, which is set
		// back to 4.
		m_nPlayingPhotoIdx++;
		if (m_nPlayingPhotoIdx >= m_vecPhoto.size()) {
			m_nPlayingPhotoIdx = m_vecPhoto.size() - 1;
		}

		if (pd != null) {
			pd.dismiss();
		}
		runOnUiThread(new Runnable() {
			public void run() {
				String curPage = Global.OfficePlayFolder
						+ formatName(m_nPlayingPhotoIdx + "");
				File pageFile = new File(curPage);
				if (!pageFile.exists()) {
					pd = ProgressDialog.show(DocViewer.this, "",
							getString(R.string.STR_IDX_LOADING));
				}

				drawButton();
				photoGallery.setSelection(m_nPlayingPhotoIdx);
				// The image is hidden until StartPlayPage's worker decodes the new page and makes
				// it visible again.
				piv.setVisibility(View.GONE);

				StartPlayPage();
			}
		});
	}

	public void playPrePage() {
		// Clamps at page 0, mirroring playNextPage.
		m_nPlayingPhotoIdx--;
		if (m_nPlayingPhotoIdx < 0) {
			m_nPlayingPhotoIdx = 0;
		}
		if (pd != null) {
			pd.dismiss();
		}
		runOnUiThread(new Runnable() {
			public void run() {

				String curPage = Global.OfficePlayFolder
						+ formatName(m_nPlayingPhotoIdx + "");
				File pageFile = new File(curPage);
				if (!pageFile.exists()) {
					pd = ProgressDialog.show(DocViewer.this, "",
							getString(R.string.STR_IDX_LOADING));
				}


				drawButton();
				photoGallery.setSelection(m_nPlayingPhotoIdx);
				piv.setVisibility(View.GONE);
				StartPlayPage();
			}
		});
	}

	protected boolean StartPlayPage() {
		Log.d("AWSENDER", "DocViewer:: StartPlayPage() ");

		boolean bRet = true;
		hideStatusAndThumbLayout();
		// Runs on a worker thread: renders the page if missing, swaps the bitmap and, when playing
		// over Wi-Fi, queues the new page for sending.
		m_dispThread = new Thread() {
			public void run() {

				m_RectQueue.clear();
				String path = Global.OfficePlayFolder
						+ formatName(m_nPlayingPhotoIdx + "");
				File file = new File(path);
				Log.d("test", "StartPlayMedia:: path = " + path);

				// A missing page is pushed on top of the stack and polled every second; after the
				// 7 s timeout at most about eight checks are made before giving up.
				if (file.exists() == false) {
					m_genPageStack.push(new Page(m_nPlayingPhotoIdx, 0));

					long starttime = System.currentTimeMillis();
					while (file.exists() == false) {
						try {
							TimeUnit.MILLISECONDS.sleep(1000);
							if (System.currentTimeMillis() - starttime > timeOut) {
								break;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				try {
					if (file.exists() == true) {
						// The swap runs under bmLock so the zoom thread cannot copy the bitmap
						// while it is recycled.
						synchronized (bmLock) {
							bm.recycle();
							bm = decodeJpgStream(path, bmOption);
							Log.i("setimage", "StartPlayPage topOffest = "
									+ topOffset);
							piv.setImageBitmap(bm, topOffset);
						}

						runOnUiThread(new Runnable() {
							public void run() {
								piv.setVisibility(View.VISIBLE);
								if (pd != null) {
									pd.dismiss();
								}
							}
						});
						if (modeState == Global.MODE_PLAY) {
							if (Global.viewMethod == Global.VIEW_WIFI) {
								playCurPage();
								drawButton();
							}
						}
					}
				} catch (java.lang.OutOfMemoryError e) {
					Log.e("AWSENDER", "StartPlayMedia::" + e);

					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Global.backToFirstPage(true);
						}
					};
					Global.MessageBox(DocViewer.this,
							getString(R.string.STR_IDX_ERROR),
							getString(R.string.STR_IDX_WIFIDOC_ERROR_OUTOFMEMORY),
							onClickListener);
				} catch (WPSException e) {
					Log.e("AWSENDER", "DocViewer:: ", e);
					e.printStackTrace();
					pd.dismiss();
					String mes;
					if (e.getErrorCode() == Error.WPS_CONFERENCE_MODE) {
						mes = getString(R.string.STR_IDX_CONFERENCE_MODE);
					} else {
						mes = getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE);
						changeStatus(Global.MODE_PAUSE);
					}
					Global.MessageBox(DocViewer.this,
							getString(R.string.STR_IDX_ERROR), mes, null);
				} catch (FileNotFoundException e) {
					Log.e("AWSENDER", "StartPlayPage " + e);
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("AWSENDER", "StartPlayPage " + e);
					e.printStackTrace();
				} finally {
					// Resumes GenPageThread in case it was paused, on every path including errors.
					if (genPage != null) {
						genPage.notifyGen("StartPlayMedia");
					}
					if (pd != null) {
						pd.dismiss();
					}
					runOnUiThread(new Runnable() {
						public void run() {
							piv.setVisibility(View.VISIBLE);
						}
					});
				}
			}

		};

		drawButton();
		m_dispThread.start();

		return bRet;
	}

	/*
	 * Play the current to receiver
	 */
	protected void playCurPage() throws WPSException {

		// Resets the shared pixel buffer; the page is actually sent by ZoomRectThread, and only
		// while modeState is MODE_PLAY.
		Global.noMaskBuffer.rewind();
		Global.noMaskBuffer.clear();

		Rect rect = piv.getCurRectScope();

		// Replaces any waiting request, so the zoom thread sends only this latest region.
		m_RectQueue.clear();

		try {
			m_RectQueue.put(rect);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		drawButton();
	}

	/*
	 * Update the play mode and the buttons depending on it
	 */
	protected void changeStatus(final int Status) {
		runOnUiThread(new Runnable() {
			public void run() {

				// modeState is written here on the UI thread, so a caller on another thread sees
				// the new value only once this runnable has run.
				modeState = Status;

				if ((Status == Global.MODE_PAUSE) && (Global.viewMethod == Global.VIEW_WIFI)) {

					// The play button appears only when paused over Wi-Fi.
					btn_play.setVisibility(View.VISIBLE);
				} else {
					btn_play.setVisibility(View.GONE);
				}
				drawButton();
			}
		});
	}

	protected boolean CreatePhotoList() {
		Log.v("AWSENDER", "DocViewer:: CreatePhotoList()");

		// Rebuilds the page list, the render stack and the rect queue from scratch; earlier
		// contents are dropped.
		m_vecPhoto = new Vector<String>();
		m_genPageStack = new Stack<Page>();
		m_RectQueue = new LinkedBlockingQueue<Rect>();

		// Blocks the calling thread, polling every 500 ms, until the document has reported a page
		// count.
		while (Global.numPage <= 0) {
			Log.w("AWSENDER", "wait for num of Page");
			try {
				TimeUnit.MILLISECONDS.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Adds thumbnail paths in page order and pushes render requests in reverse: with 3 pages
		// it pushes 2, 1, 0, so page 0 is popped first.
		for (int i = 0; i < Global.numPage; i++) {
			m_vecPhoto.addElement(Global.OfficeThumbFolder
					+ formatName(i + ""));

			int index = Global.numPage - i - 1;
			if (index >= 0) {
				m_genPageStack.push(new Page(index, 0));
			}
		}

		// Make the photoGallery visible and apply the adapter on it
		photoGallery.setVisibility(View.VISIBLE);

		m_thumbPhotoAdapter = new PhotoAdapter(DocViewer.this, m_vecPhoto,
				null, PhotoAdapter.PHOTO_THUMBNAILS, 1);
		photoGallery.setAdapter(m_thumbPhotoAdapter);
		photoGallery.setSelection(m_nPlayingPhotoIdx);

		thumbGalleryRefresh();

		return true;
	}

	public void onStopPlayImage() {
		Global.isCalledByConferenceControl = false;
		stopPlayDoc();
	}

	public void hideStatusAndThumbLayout() {
		runOnUiThread(new Runnable() {
			public void run() {
				// only hidden when the screen is not in portrait
				int screenOrientation = Global.wpsClient
						.getScreenOrientation(DocViewer.this);
				if (screenOrientation != Configuration.ORIENTATION_PORTRAIT) {
					galleryLayout.setVisibility(View.GONE);
					statusLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	public void onStartPlayImage(byte pucSplit) {
		Log.d("AWSENDER", "DocViewer::onStartPlayImage() pucSplit = " + pucSplit);
		// Adopts the split value given by the caller, resets zoom and sends the whole current page
		// file.
		changeStatus(Global.MODE_PLAY);

		Global.m_pucSplit = pucSplit;

		runOnUiThread(new Runnable() {
			public void run() {
				piv.setToOriginalSize();
			}
		});
		startPlayImageFile(m_nPlayingPhotoIdx, Global.m_pucSplit, true);
		drawButton();
	}

	private void createWPSConnection() {
		m_connThread = new Thread() {
			public void run() {
				// Runs on its own thread because the status and capability queries talk to the
				// receiver.
				byte[] DEV_STATUS = new byte[2];
				try {
					Global.wpsClient.GetDeviceStatus(DEV_STATUS);
					Log.e("PERFORMANCE", "onCreate Device Status = "
							+ DEV_STATUS[0]);

					// A non-zero first status byte starts paused unless the session was started by
					// conference control and the client is not in conference control; a zero byte
					// starts playing.
					if (DEV_STATUS[0] != 0) {
						if (Global.wpsClient.IsConferenceControl()) {
							modeState = Global.MODE_PAUSE;
						} else if (Global.isCalledByConferenceControl) {
							modeState = Global.MODE_PLAY;
						} else {
							modeState = Global.MODE_PAUSE;
						}
					} else {
						modeState = Global.MODE_PLAY;
					}

					Global.wpsClient.m_CmdClient.GetDeviceCap(DeviceCap);

					// A reported 24 bits per pixel is stored as 32.
					if (DeviceCap.CUR_DISP_ACTUAL_BPP == 24) {
						DeviceCap.CUR_DISP_ACTUAL_BPP = 32;
					}

					// A device at least 1280 wide gets 1280x720 pages, any narrower one 1024x768.
					if (DeviceCap.CUR_DISP_W >= 1280) {
						bigPageW = 1280;
						bigPageH = 720;
					} else {
						bigPageW = 1024;
						bigPageH = 768;
					}
				} catch (WPSException e) {
					Log.e("AWSENDER", "DocViewer::onCreate GetDeviceStatus Error "
							+ e.toString());
					WPSExceptionProcess(e);
				}
			}
		};
		m_connThread.start();
	}

	/*
	 * Format Name for thumb/playing, return specific prefix to pageNumber
	 * page-000x.jpg x is the page number; if page number has 4 or more digits,
	 * it is used without zero padding
	 */
	protected String formatName(String number) {
		// Pads by string length: "7" gives "page-0007.jpg", "123" gives "page-0123.jpg", "12345"
		// gives "page-12345.jpg", and an empty string gives "page-.jpg".
		int num = number.length();

		return (num == 1) ? "page-000" + number + ".jpg" : (num == 2) ? "page-00"
				+ number + ".jpg"
				: (num == 3) ? "page-0" + number + ".jpg" : "page-" + number
						+ ".jpg";
	}

	/*
	 * Start to show curFileName at notificationbar
	 */
	private void showNotification() {
		// The intent is created once and reused, so closeNotification can stop the same service;
		// the file name extra is refreshed each time.
		if (serviceIntent == null) {
			serviceIntent = new Intent(getApplicationContext(),
					NotificationService.class);
		}
		serviceIntent.putExtra("curfilaname", curFileName);
		startService(serviceIntent);
	}

	/*
	 * cancel show curFileName at notificationbar
	 */
	private void closeNotification() {
		if (serviceIntent != null) {
			stopService(serviceIntent);
		}
	}

	/*
	 * handler to handle message when there is no licensed between receiver and
	 * sender
	 */
	private void checkLicense() {
		// Starts the reminder only when both the licence type and one announced model byte differ
		// from the expected values; otherwise no reminder runs.
		if ((Global.m_LicensedType != 0x2022)
				&& (WPSClientAdapter.DevAnnounce.Model[21] != 0x0031)) {
			Log.w("AWSENDER",
					"DocViewer:: Not-Licensed android sender vs non-android-support receiver. Start disturbing mechanism.");
			m_bNeedRemind = true;

			m_Remindertimer.start();
		} else if (WPSClientAdapter.DevAnnounce.Model[21] == 0x0031) {
			Log.i("AWSENDER",
					"DocViewer:: This is a not-licensed sender but an android-supported receiver.");
			m_bNeedRemind = false;

		} else {
			Log.i("AWSENDER", "DocViewer:: This is a licensed sender.");
			m_bNeedRemind = false;
		}
	}

	/*
	 * Init a countDownTimer; when it finishes, playing stops and a dialog
	 * hints there is an unlicensed sender
	 */
	protected void setReminderTimer(int delay, int tick) {
		Log.v("AWSENDER", "DocViewer:: setTimer()");
		// Each tick only logs the remaining seconds; with delay equal to tick that happens once
		// per cycle.
		m_Remindertimer = new CountDownTimer(delay, tick) {
			public void onTick(long millisUntilFinished) {
				Log.w("AWSENDER", "seconds remaining: "
						+ (millisUntilFinished / 1000));
			}

			public void onFinish() {
				// When the time runs out playing stops and a reminder is shown; choosing later or
				// cancelling restarts the timer for a full period, so the reminder repeats.
				stopPlayDoc();
				new AlertDialog.Builder(DocViewer.this)
						.setTitle(getString(R.string.STR_IDX_REMINDER))
						.setMessage(getString(R.string.STR_IDX_REMINDER_MSG))
						.setNegativeButton(getString(R.string.STR_IDX_LATER),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Log.w("AWSENDER", "m_timer::On Later click");
										m_Remindertimer.start();
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
											DialogInterface dialog) {
										Log.w("AWSENDER", "m_timer::OnCancelListener");
										m_Remindertimer.start();
									}
								}).show();
			}
		};
	}

	/**
	 * Joins the init thread with no time limit, so the retained state holds a finished load. The
	 * zoom thread is stopped and dropped because onCreate starts a fresh one when restoring.
	 * retainedState is set so onDestroy treats this as a configuration change.
	 */
	public Object onRetainNonConfigurationInstance() {
		if (initThread != null) {
			try {
				initThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.e("AWSENDER", "onRetainNonConfigurationInstance " + e);
			}
		}

		if (zoomRect != null) {
			zoomRect.stopToZoom();

			try {
				zoomRect.join(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			zoomRect = null;
		}

		m_RotateSaveObject = new RotateSaveObject(m_nPlayingPhotoIdx,
				modeState, zoomMatrix, false, DeviceCap, bigPageW, bigPageH,
				curFileName, folderName, null, portraitTopOffset, m_RectQueue,
				m_isShowWebSlideDialog, m_isShowSplitDialog);
		retainedState = m_RotateSaveObject;
		if (pd != null) {
			pd.dismiss();
		}
		pd = null;
		return m_RotateSaveObject;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.v("AWSENDER", "DocViewer:: onKeyDown() KEYCODE_BACK");
			// Indeterminate and not cancelable, so the user must wait until release finishes and
			// the activity closes.
			pd = ProgressDialog.show(this, "",
					getString(R.string.STR_IDX_LOADING), true, false);
			new Thread() {
				public void run() {
					// Clearing this makes the teardown a full release rather than a configuration
					// change.
					retainedState = null;

					releaseDocViewer();
					try {
						if (Global.wpsClient != null) {
							Global.wpsClient.StopAll();
						}
					} catch (WPSException e) {
						Log.e("AWSENDER", "DocViewer:: ", e);

						// The error is shown on the login screen or the device scan screen,
						// depending on whether a device was picked and on the announced login
						// flag.
						if (Login.m_nSelectDeviceIndex == -1) {
							Global.wpsClient.ShowErrorMessage(
									Global.m_LoginContext, e);
						} else if (WPSClientAdapter.DevAnnounce.Disable_Login_Code == 0) {
							Global.wpsClient.ShowErrorMessage(
									Global.m_LoginContext, e);
						} else {
							Global.wpsClient.ShowErrorMessage(
									Global.m_PullDownDeviceScanContext, e);
						}
						Log.e("AWSENDER", "DocViewer:: ", e);

					}
					// The activity finishes whether or not stopping the client succeeded.
					finish();
				}
			}.start();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		Log.v("AWSENDER", "onWindowFocusChanged()");
		if (hasFocus == true) {
			// The layout is known once the window has focus, so the offset is measured here and
			// the bitmap placed again with it.
			topOffset = getLayoutOffset();
			if (topOffset != 0) {
				portraitTopOffset = topOffset;
			}
			Log.w("setimage", "Onlayout topOffest = " + topOffset);
			synchronized (bmLock) {
				if (bm != null) {
					piv.setImageBitmap(bm, topOffset);
				}
			}

			// Reopens dialogs that were open before recreation, as recorded in the two flags.
			if (m_isShowSplitDialog) {
				splitDialog.show();
			}

			if (m_isShowWebSlideDialog) {
				int selected = Global.isBSStatus ? 0 : 1;
				int arrayID;

				if (getString(R.string.app_name).toLowerCase()
						.contains("airmedia")) {
					arrayID = R.array.webslide_item_gardatix;
				} else {
					arrayID = R.array.webslide_item;
				}
				webslideDialog.setSingleChoiceItems(arrayID, selected,
						webSlideOnclickListener).show();
			}
		}
	}

	public int getLayoutOffset() {
		int[] location = new int[2];

		// On API N and later the offset is taken as 0; otherwise it is the y position of the image
		// area in the window, and an exception leaves 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return location[1] = 0;
		try {
			pivLinearLayout = (FrameLayout) findViewById(R.id.pivLinearLayout);
			pivLinearLayout.getLocationInWindow(location);
		} catch (Exception e) {
			Log.w("AWSENDER", "DocViewer::getLayoutOffset" + e);
		}
		Log.i("AWSENDER", "getLayoutOffset return " + location[1]);
		return location[1];
	}

	/**
	 * Sends the visible region of bm to the receiver each time a rect is queued, copying the
	 * pixels and masking outside the region through PicselJniWrapper.NoMask before sending.
	 */
	class ZoomRectThread extends Thread {
		public static final int STATUS_STANDBY = 0;
		public static final int STATUS_WORK = 1;

		/**
		 * STATUS_WORK from taking a request until the next empty-queue sleep; the gallery click
		 * handler waits for STATUS_STANDBY before replacing the bitmap.
		 */
		public int status = STATUS_STANDBY;

		boolean stop = false;
		boolean wait = false;
		boolean skip = false;

		Rect rect = null;

		@Override
		public void run() {
			while (!stop) {
				if (m_RectQueue != null) {
					// Polls every 100 ms and marks itself idle while the queue is empty; stop ends
					// both loops.
					while (m_RectQueue.size() == 0 && !stop) {
						try {
							TimeUnit.MILLISECONDS.sleep(100);
							status = STATUS_STANDBY;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (stop) {
						break;
					}
					status = STATUS_WORK;
					rect = m_RectQueue.poll();
					// The dequeued rect is replaced by the view's current region, so the latest
					// visible area is sent even if the queued one is stale.
					rect = piv.getCurRectScope();

					// A request is dropped when there is no region or the mode is not playing;
					// pd_playZoomRect is left as it is on this path.
					if ((rect == null) || (modeState != Global.MODE_PLAY)) {
						Log.w("AWSENDER",
								"DocViewer::ZoomRectThread::rect is null");
						continue;
					}

					// Rect bounds are inclusive, hence +1; at 16 bpp a region from 0,0 to 1023,767
					// gives 1024 by 768 and 2 * 1024 * 768 = 1572864 bytes.
					int w = (rect.right - rect.left) + 1;
					int h = (rect.bottom - rect.top) + 1;
					int machineByte = Global.bpp / 8 * w * h;// len in byte
					Log.d("test", "top = " + rect.top + " left = " + rect.left
							+ " bottom = " + rect.bottom + " right = "
							+ rect.right);

					long TotalStartTime = System.currentTimeMillis();


					Global.noMaskBuffer.rewind();
					Global.noMaskBuffer.clear(); // Remove residuals in buffer
													// of previous launch time
					
					long NoMaskTime = System.currentTimeMillis();
					
					// The decode paths recycle and replace the bitmap inside blocks on bmLock.
					// This keeps the pixel copy from overlapping them.
					synchronized (bmLock) {
						try {
							// Copies the whole bitmap from the start of the cleared buffer; the
							// buffer is then limited to the region's byte length before sending.
							bm.copyPixelsToBuffer(Global.noMaskBuffer);

							PicselJniWrapper.NoMask(
									Global.noMaskBuffer.array(), bm.getWidth(),
									bm.getHeight(), rect.top, rect.left,
									rect.bottom, rect.right, Global.bpp);

							Log.i("PERFORMANCE", "NoMask time"
									+ (System.currentTimeMillis() - NoMaskTime));
							try {
								
								long PlayTime = System.currentTimeMillis();
								Global.noMaskBuffer.rewind();
								Log.w("test", "rectWidth = " + w
										+ " rectHeight = " + h);
								Log.w("test",
										"noMaskBuffer cap = "
												+ Global.noMaskBuffer
														.capacity()
												+ " lenth = " + machineByte);

								Global.noMaskBuffer.limit(machineByte);
								// Sends only when the region fits inside the bitmap; a larger
								// region skips sending but still runs the finally block.
								if (w <= bm.getWidth() &&
										h <= bm.getHeight()) {
									Global.wpsClient.PlayImageBuffer(
											Global.noMaskBuffer, w, h,
											Global.bpp, Global.m_pucSplit);
								}

								drawButton();
								Log.e("PERFORMANCE",
										"Play Imge time"
												+ (System.currentTimeMillis() - PlayTime));

							} catch (WPSException e) {
								Log.e("AWSENDER",
										"ZoomRectThread PlayImageBuffer modestate = "
												+ modeState + e);

								// Errors raised after stopToZoom ends the thread without a
								// message.
								if (stop == true) {
									return;
								}

								e.printStackTrace();
								String mes;
								if (e.getErrorCode() == Error.WPS_CONFERENCE_MODE) {
									changeStatus(Global.MODE_PAUSE);
									mes = getString(R.string.STR_IDX_CONFERENCE_MODE);
								} else {
									mes = getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE);
									changeStatus(Global.MODE_PAUSE);
								}

								Global.MessageBox(DocViewer.this,
										getString(R.string.STR_IDX_ERROR), mes,
										null);
							} catch (Exception e) {
								Log.e("test", e + " top = " + rect.top
										+ " left = " + rect.left + " bottom = "
										+ rect.bottom + " right = "
										+ rect.right);
							} finally {
								if (pd_playZoomRect != null) {
									pd_playZoomRect.dismiss();
									pd_playZoomRect = null;
								}
								// Resumes GenPageThread after each handled request, whatever the
								// outcome.
								if (genPage != null) {
									genPage.notifyGen("ZoomRectThread");
								}
								Log.i("PERFORMANCE",
										"pinch zoom total time"
												+ (System.currentTimeMillis() - TotalStartTime));
							}
						} catch (Exception e) {
							Log.e("AWSENDER",
									"Big Error!!! photo index = "
											+ m_nPlayingPhotoIdx
											+ " width = " + bm.getWidth()
											+ " height = " + bm.getHeight()
											+ " ZoomRectThread " + e.toString()
											+ " noMask Capacity = "
											+ Global.noMaskBuffer.capacity());

							Global.MessageBox(
									DocViewer.this,
									getString(R.string.STR_IDX_ERROR),
									getString(R.string.STR_IDX_WIFIDOC_ERROR_OUTOFMEMORY),
									null);
						}
					}
				}
			}
		}

		/**
		 * Clears pending requests and sets the flag that run checks between polls; callers may
		 * join the thread afterwards.
		 */
		public void stopToZoom() {
			Log.i("AWSENDER", "STOP ZoomRectThread");
			if (m_RectQueue != null) {
				m_RectQueue.clear();
			}
			stop = true;

		}

		public int getStatus() {
			return status;
		}
	}

	/**
	 * Renders pages popped from m_genPageStack one at a time until stopGen, pausing whenever
	 * waitGen has been called and not yet matched by notifyGen.
	 */
	public class GenPageThread extends Thread {
		int index = 0;
		int type = 0;
		boolean wait = false;
		boolean stop = false;
		int waitCounter = 0;
		int notifyCounter = 0;
		Page pageInstance = null;

		public void run() {
			while (!stop) {
				try {
					// Sleeps 500 ms when there is nothing to render; exceptions are logged and the
					// loop goes on.
					if (m_genPageStack == null
							|| m_genPageStack.size() == 0) {
						TimeUnit.MILLISECONDS.sleep(500);
					} else {
						// Waits here while paused, for example while InitDocViewThread sends page
						// 0.
						while (wait) {
							Log.w("AWSENDER", "genPage is waiting...");
							TimeUnit.MILLISECONDS.sleep(500);
						}

						pageInstance = m_genPageStack.pop();
						index = pageInstance.pageNum;
						type = pageInstance.type;
						String path = Global.OfficePlayFolder
								+ formatName(index + "");
						File file = new File(path);

						if (stop == true) {
							break;
						}

						// type 1: thumb page, type 0: big page
						if (type == 1) {
							File f = new File(Global.OfficeThumbFolder
									+ formatName(index + ""));

							if (f.exists() == false) {
								PicselJniWrapper.picselGenThumb(
										100,
										index,
										index,
										smallPageW,
										smallPageH,
										Global.OfficeThumbFolder,
										false);
							}
						} else if (type == 0) {
							File f = new File(Global.OfficePlayFolder
									+ formatName(index + ""));
							if (f.exists() == false) {
								PicselJniWrapper.picselGenThumb(
										bigPageW == 0 ? 150 : 100,
										index,
										index,
										bigPageW == 0 ? 3000 : bigPageW,
										bigPageH == 0 ? 3000 : bigPageH,
										Global.OfficePlayFolder, true);
							}
							// After a full page, polls every 100 ms until the file exists or the
							// renderer leaves state 0.
							while (file.exists() == false) {
								TimeUnit.MILLISECONDS.sleep(100);
								if (PicselJniWrapper.getPicselState() != 0) {
									break;
								}
							}
						}
						TimeUnit.MILLISECONDS.sleep(50);

					}
				} catch (Exception e) {
					Log.e("AWSENDER", "GenPageThread Exception " + e);
				}
			}
		}

		/**
		 * Clearing the stack drops every queued page, so nothing is rendered after the flag is
		 * seen.
		 */
		public void stopGen() {
			if (m_genPageStack != null) {
				m_genPageStack.clear();
			}
			stop = true;
		}

		/**
		 * Only sets the flag; the thread pauses at its next check and the counters record how
		 * often each call was made.
		 */
		public void waitGen(String reason) {
			wait = true;
			waitCounter++;
		}

		public void notifyGen(String reason) {
			wait = false;
			notifyCounter++;
		}

		public boolean getWaitState() {
			return wait;
		}
	};

	/**
	 * Renders a range of pages into folderPath on its own thread; the page type selects the
	 * thumbnail or the play folder, and callers may override folderPath before start.
	 */
	class GenPageWhenItemSelected extends Thread {
		public final static int PAGETYPE_SMALLPAGE = 0;
		public final static int PAGETYPE_BIGPAGE = 1;

		int pageType = 0;
		boolean breakGenPhoto = false;
		int width;
		int height;
		int firstPosition;
		int lastPosition;
		String folderPath;

		GenPageWhenItemSelected(int _firstPosition, int _lastPosition,
				int _width, int _height, int _pageType) {
			width = _width;
			height = _height;
			firstPosition = _firstPosition;
			lastPosition = _lastPosition;
			breakGenPhoto = false;
			pageType = _pageType;

			if (pageType == PAGETYPE_SMALLPAGE) {
				folderPath = Global.OfficeThumbFolder;
			} else {
				folderPath = Global.OfficePlayFolder;
			}
		}

		public void stopGen() {
			breakGenPhoto = true;
		}

		/**
		 * Stops at the first index outside 0 to numPage-1 rather than skipping it, and on stopGen;
		 * each page's errors are logged and the loop continues.
		 */
		public void run() {
			for (int i = firstPosition; i <= lastPosition; i++) {
				if (breakGenPhoto == true) {
					break;
				}
				if (i < 0 || i >= Global.numPage) {
					break;
				}
				try {
					genGivenPage(i, width, height, folderPath);
				} catch (Exception e) {
					Log.e("AWSENDER", "photoGallery::onItemSelected " + e
							+ " index = " + i);
				}
			}
			// A thumbnail batch refreshes the gallery when it ends.
			if (pageType == PAGETYPE_SMALLPAGE) {
				thumbGalleryRefresh();
			}
		}
	}

	class InitDocViewThread extends Thread {
		int result = 0;
		public boolean isEnd = false;

		public void initDocViewThread() {
			isEnd = false;
		}

		public boolean isThreadEnd() {
			return isEnd;
		}

		@Override
		public void run() {
			Log.d("AWSENDER", "InitDocViewThread::File = " + m_szCurMediaPath);
			// The page size and the starting mode come from the receiver: wait for them.
			try {
				if (m_connThread != null) {
					m_connThread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Removes pages of any earlier document so existence checks on page files do not match
			// stale images.
			Global.delFile(Global.OfficeThumbFolder);
			Global.delFile(Global.OfficePlayFolder);
			if (Global.load2xpicture == true) {
				Global.delFile(Global.OfficePlayFolder_Big);
			}

			startGenThumbService(bigPageW, bigPageH,
					smallPageW, smallPageH, m_szCurMediaPath);

			// Zero makes CreatePhotoList wait until the load below sets the real page count.
			Global.numPage = 0;
			long starttime = System.currentTimeMillis();
			// Waits up to 10 s, polling every 100 ms, for the renderer to report state 2 before
			// loading.
			while (PicselJniWrapper.getPicselState() != 2) {
				try {
					TimeUnit.MILLISECONDS.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (System.currentTimeMillis() - starttime > 10000) {
					break;
				}
			}

			// Returns the page count; zero or less means the load failed and the activity is
			// finished with an error.
			Global.numPage = PicselJniWrapper.picselDocumentLoad(
					m_szCurMediaPath, "/system/fonts/," + Global.OfficeFontFolder);
			Log.e("PERFORMANCE",
					"load file time = " + (System.currentTimeMillis() - starttime));

			if (Global.numPage > 0) {
				starttime = System.currentTimeMillis();
				// Renders page 0 at the big size, using 3000 for any dimension still 0; a result
				// of 0 counts as success.
				result = PicselJniWrapper.picselGenThumb(
						100, 0, 0,
						bigPageW == 0 ? 3000 : bigPageW,
						bigPageH == 0 ? 3000 : bigPageH,
						Global.OfficePlayFolder, true);
				Log.i("PERFORMANCE",
						"gen the first page time = "
								+ (System.currentTimeMillis() - starttime));
				if (result == 0) {
					// Waits for renderer state 1 with no time limit.
					while (PicselJniWrapper.getPicselState() != 1) {
						try {
							TimeUnit.MILLISECONDS.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					try {
						String fileName = Global.OfficePlayFolder
								+ formatName("0");
						File page1 = new File(fileName);

						if (page1.exists() == true) {
							synchronized (bmLock) {
								Log.i("initThread", "first filename: "
										+ fileName);
								if (bm != null) {
									bm.recycle();
								}
								// Purgeable decoding is set on the shared options here, so every
								// later decode with bmOption uses it too.
								bmOption.inPurgeable = true;
								bm = decodeJpgStream(Global.OfficePlayFolder
										+ formatName("0"), bmOption);

								Log.i("setimage", "InitThread topOffest = "
										+ topOffset);
								piv.setImageBitmap(bm, topOffset);
							}
							m_nPlayingPhotoIdx = 0;
							if (genPage != null) {
								// Waits until GenPageThread is not paused, then pauses it while
								// page 0 is sent; the finally block resumes it.
								while (genPage.getWaitState() == true) {
									try {
										TimeUnit.MILLISECONDS.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								genPage.waitGen("InitDocViewThread");
							}
							// Only when starting in play mode over Wi-Fi is page 0 sent at once;
							// every other case ends paused.
							if (modeState == Global.MODE_PLAY && Global.viewMethod == Global.VIEW_WIFI) {
								// Begin to playImageFile auto when sender in
								// mode 0
								changeStatus(Global.MODE_PLAY);
								Global.wpsClient.PlayImageFile(Global.OfficePlayFolder
										+ formatName(m_nPlayingPhotoIdx + ""),
										Global.m_pucSplit);
								drawButton();
							} else if (modeState == Global.MODE_PAUSE
									&& Global.viewMethod == Global.VIEW_WIFI) {
								// If sender is in mode 1, stay in mode 1
								changeStatus(Global.MODE_PAUSE);
							} else {
								// Otherwise enter mode 1 directly
								changeStatus(Global.MODE_PAUSE);
							}
						} else {
							Log.w("AWSENDER", "InitDocViewThread::page0 hasn't been generate done");
						}
					} catch (java.lang.OutOfMemoryError e) {
						Log.e("AWSENDER", "InitDocViewerThread::" + e);
						releaseDocViewer();
						Global.MessageAndFinish(DocViewer.this,
								getString(R.string.STR_IDX_ERROR),
								getString(R.string.STR_IDX_WIFIDOC_ERROR_OUTOFMEMORY));
					} catch (WPSException e) {
						e.printStackTrace();
						stopPlayDoc();
						String mes;
						if (e.getErrorCode() == Error.WPS_CONFERENCE_MODE) {
							changeStatus(Global.MODE_PAUSE);
							mes = getString(R.string.STR_IDX_CONFERENCE_MODE);
						} else {
							mes = getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE);
							changeStatus(Global.MODE_PAUSE);
						}
						Global.MessageBox(DocViewer.this,
								getString(R.string.STR_IDX_ERROR), mes, null);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						releaseDocViewer();
						Global.MessageAndFinish(DocViewer.this,
								getString(R.string.STR_IDX_ERROR),
								getString(R.string.STR_IDX_WIFIDOC_ERROR_OUTOFMEMORY));
					} finally {
						if (genPage != null) {
							genPage.notifyGen("InitDocViewThread");
						}
					}

					// The gallery is built on the UI thread, where the page count is now known.
					runOnUiThread(new Runnable() {
						public void run() {
							CreatePhotoList();
						}
					});

					new Thread() {
						public void run() {
							// Renders thumbnails for up to the first five pages, 40 ms apart, then
							// refreshes the gallery.
							if (Global.numPage > 5) {
								smallThumbNum = 5;
							} else {
								smallThumbNum = Global.numPage;
							}

							for (int i = 0; i < smallThumbNum; i++) {
								File f = new File(Global.OfficeThumbFolder
										+ formatName(i + ""));
								if (f.exists() == false) {
									PicselJniWrapper.picselGenThumb(
											100,
											i,
											i,
											smallPageW,
											smallPageH,
											Global.OfficeThumbFolder,
											false);
								}
								try {
									TimeUnit.MILLISECONDS.sleep(40);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							thumbGalleryRefresh();
						}
					}.start();

					// The page renderer and, over Wi-Fi, the zoom thread start only after a
					// successful first render.
					genPage.start();

					if (Global.viewMethod == Global.VIEW_WIFI) {
						zoomRect.start();
					}

				} else {
					Log.w("AWSENDER", "InitDocViewThread::picselGenThumb Error");
				}
			} else {
				Log.w("AWSENDER", "InitDocViewThread:picselDocumentLoad Error");
				Global.MessageAndFinish(DocViewer.this,
						getString(R.string.STR_IDX_ERROR),
						getString(R.string.STR_IDX_WIFIDOC_ERROR_LOADFILE));
			}

			drawButton();
			runOnUiThread(new Runnable() {
				public void run() {
					piv.setVisibility(View.VISIBLE);
					if (pd != null) {
						pd.dismiss();
					}
				}
			});
			thumbGalleryRefresh();

			// Set on every path through run, after the dialog dismissal has been posted.
			isEnd = true;
		}
	}

	public void genGivenPage(int _pageIndex, int _width, int _height,
			String _folderPath) {
		Log.i("AWSENDER", "genGivenPage index = " + _pageIndex + " _width = "
				+ _width + " _height = " + _height + " _folderPath = "
				+ _folderPath);
		String curPage = _folderPath + formatName(_pageIndex + "");
		File file = new File(curPage);
		// Renders only when the file is missing, then sleeps 40 ms.
		if (file.exists() == false) {
			PicselJniWrapper.picselGenThumb(100,
					_pageIndex, _pageIndex, _width, _height, _folderPath, false);

			try {
				TimeUnit.MILLISECONDS.sleep(40);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	public void thumbGalleryRefresh() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_thumbPhotoAdapter != null) {
					Log.w("slide", "thumbGalleryRefresh");
					// Runs on the UI thread, so worker threads may call it.
					m_thumbPhotoAdapter.startToLoadImage();
					m_thumbPhotoAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private int calculateInSampleSize(int bmWidth, int bmHeight, int reqWidth,
			int reqHeight) {
		Log.d("AWSENDER", "bmWidth = " + bmWidth + " bmHeight = " + bmHeight
				+ " reqWidth = " + reqWidth + " reqHeight = " + reqHeight);
		int inSampleSize = 1;
		if (bmWidth * bmHeight > reqWidth * reqHeight) {
			if (bmWidth > bmHeight) {
				inSampleSize = Math.round((float) bmHeight / reqHeight);
			} else {
				inSampleSize = Math.round((float) bmWidth / reqWidth);
			}
			// keep the sample size even
			if (inSampleSize >= 1 && inSampleSize % 2 != 0) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
	
	WPSClientAdapter.OnForwardMessageListener mOnForwardMessageListener = new WPSClientAdapter.OnForwardMessageListener()
	{
		@Override
		public void onForwardMessage(int nRecipientID, int nSize,byte[] sSendMessage, ByteBuffer strReplyMessage) {
			// For this recipient, a first byte of '1' marks the remote-view button selected;
			// nothing here clears it.
			if (nRecipientID == 0x03000001)
			{
				
				String message = Character.toString((char)sSendMessage[0]);
				if (message.equals("1"))
				{
					runOnUiThread(new Runnable() 
					{	
						@Override
						public void run() {
							btn_BS.setSelected(true);		
						}
					});
				}
			}	
		}
	};

	private void startGenOddPageService(int _bigPageW, int _bigPageH,
			int _smallPageW, int _smallPageH, String _filePath) {
		m_genOddPageService = new Intent(getApplicationContext(),
				GenOddPageService.class);
		m_genOddPageService.putExtra("bigPageW", _bigPageW);
		m_genOddPageService.putExtra("bigPageH", _bigPageH);
		m_genOddPageService.putExtra("smallPageW", _smallPageW);
		m_genOddPageService.putExtra("smallPageH", _smallPageH);
		m_genOddPageService.putExtra("filePath", _filePath);
		startService(m_genOddPageService);
	}

	private void startGenEvenPageService(int _bigPageW, int _bigPageH,
			int _smallPageW, int _smallPageH, String _filePath) {
		m_genEvenPageService = new Intent(getApplicationContext(),
				GenEvenPageService.class);
		m_genEvenPageService.putExtra("bigPageW", _bigPageW);
		m_genEvenPageService.putExtra("bigPageH", _bigPageH);
		m_genEvenPageService.putExtra("smallPageW", _smallPageW);
		m_genEvenPageService.putExtra("smallPageH", _smallPageH);
		m_genEvenPageService.putExtra("filePath", _filePath);
		startService(m_genEvenPageService);
	}

	private void startGenThumbService(int _bigPageW, int _bigPageH,
			int _smallPageW, int _smallPageH, String _filePath) {
		// The intent is kept so releaseDocViewer can stop the service.
		m_genThumbService = new Intent(getApplicationContext(),
				GenThumbPageService.class);
		m_genThumbService.putExtra("bigPageW", _bigPageW);
		m_genThumbService.putExtra("bigPageH", _bigPageH);
		m_genThumbService.putExtra("smallPageW", _smallPageW);
		m_genThumbService.putExtra("smallPageH", _smallPageH);
		m_genThumbService.putExtra("filePath", _filePath);
		startService(m_genThumbService);
	}
	
	private void startPlayImageFile(final int fileIndex, final byte Split,
			final boolean hideFunctionBar) {
		// Runs on a worker thread because PlayImageFile and ControlBS talk to the receiver; the
		// shared dialog is dismissed at the end whatever happens.
		new Thread() {
			public void run() {
				String filePath = Global.OfficePlayFolder
						+ formatName(fileIndex + "");

				Global.m_pucSplit = Split;

				if (hideFunctionBar == true) {
					hideStatusAndThumbLayout();
				}

				try {
					// With remote view on, the command is sent again before the page.
					if (Global.isBSStatus) {
						ControlBS();
					}
					// Sends the whole page file with the split value, unlike ZoomRectThread, which
					// sends only the visible region.
					Global.wpsClient.PlayImageFile(filePath, Split);
					changeStatus(Global.MODE_PLAY);

				} catch (WPSException e) {
					e.printStackTrace();
					Log.e("AWSENDER", "Split screen " + e);
					changeStatus(Global.MODE_PAUSE);
					WPSExceptionProcess(e);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("AWSENDER", "startPlayImageFile " + e);
				}

				if (pd != null) {
					pd.dismiss();
				}
			}
		}.start();
	}

	/**
	 * Rethrows a missing file after logging; the stream is closed in finally even when decoding
	 * throws, and BitmapFactory returns null for data it cannot decode.
	 */
	private Bitmap decodeJpgStream(String path, BitmapFactory.Options option)
			throws FileNotFoundException {
		FileInputStream fis = null;
		File f = new File(path);

		try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e("AWSENDER", "the file is not exists file = " + f.getPath());
			throw e;
		}
		try {
			return BitmapFactory.decodeStream(fis, null, option);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void WPSExceptionProcess(WPSException e) {
		Log.e("AWSENDER", "WPSExceptionProcess errorcode = " + e.getErrorCode());
		// Dismisses and drops the shared dialog, then pauses and shows the conference or playback
		// error message.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		changeStatus(Global.MODE_PAUSE);
		String mes;
		if (e.getErrorCode() == Error.WPS_CONFERENCE_MODE) {
			mes = getString(R.string.STR_IDX_CONFERENCE_MODE);
		} else {
			mes = getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE);
		}

		Global.MessageBox(this, getString(R.string.STR_IDX_ERROR), mes, null);
	}
}
