/*
 * Full-screen photo viewer. It decodes the selected entry of Global.imageIdArrayList into the
 * shared static bitmap bm, applies EXIF or user rotation, and shows the result in a
 * PinchImageView. When viewing over WiFi, it also streams the pixels to the receiver through
 * Global.wpsClient. Page changes from gallery clicks, swipes or the auto-play timer all go through
 * StartPlayPage, which rebuilds bm on a worker thread with bitmapGen. InitThread, RotateThread and
 * startPlayImageBuffer send the whole bitmap themselves, while zoom and drag results reach the
 * receiver through m_RectQueue and the long-running ZoomRectThread. Configuration restarts pass
 * state along through onRetainNonConfigurationInstance and a RotateSaveObject, and onDestroy
 * releases the session only when no such hand-off took place.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.wifidocservice.NotificationService;
import com.telverel.wifidocutil.OnDoubleTapListener;
import com.telverel.wifidocutil.OnSlideNextListener;
import com.telverel.wifidocutil.OnSlidePreListener;
import com.telverel.wifidocutil.OnTapListener;
import com.telverel.wifidocutil.OnTouchUpListener;
import com.telverel.wifidocutil.PicselJniWrapper;
import com.telverel.wifidocutil.PinchImageView;
import com.telverel.wps.DeviceCapType;
import com.telverel.wps.IBClient;
import com.telverel.wps.Error;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.ListPhotos;
import com.gardatix.legacy.airmedia.ListPicFolder;
import com.gardatix.legacy.airmedia.Login;
import com.gardatix.legacy.airmedia.PhotoAdapter;
import com.gardatix.legacy.airmedia.PhotoImageId;
import com.gardatix.legacy.airmedia.R;
import com.gardatix.legacy.airmedia.RotateSaveObject;
import com.gardatix.legacy.airmedia.SplitListAdapter;
import com.gardatix.legacy.airmedia.WPSClientAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PhotoViewer extends Activity {

	public static Lock m_genLock = new ReentrantLock();
	public static Condition m_genCondition = m_genLock.newCondition();

	/**
	 * Static, so they outlive a configuration restart; workers lock bmLock before reading bm.
	 */
	public static PinchImageView piv = null;
	/**
	 * Holds the decoded and rotated current photo. StartPlayPage recycles it before rebuilding it,
	 * and releasePhotoViewer and onDestroy recycle it too.
	 */
	public static Bitmap bm = null;
	/** Held by every thread that recycles, replaces or copies bm. */
	static final Object bmLock = new Object();
	/**
	 * Set to true by releasePhotoViewer and not reset anywhere in this class.
	 */
	public static boolean Releasing = false;
	/**
	 * Zoom state of the pinch view. It travels through RotateSaveObject and is restored in
	 * onCreate after a configuration restart.
	 */
	public static Matrix zoomMatrix = new Matrix();

	/**
	 * Vertical offset passed to PinchImageView.setImageBitmap. onWindowFocusChanged measures it
	 * from the image frame's position in the window, and getLayoutOffset makes it 0 on Android N
	 * and later.
	 */
	static int topOffset = 0;
	/**
	 * Last nonzero offset measured. It is kept through restarts so a restored portrait view can
	 * place the bitmap before a fresh measurement arrives.
	 */
	static int portraitTopOffset = 0;
	static int PortraitTopOffset = 0;

	public final int MENU_GROUP_ROTATE = 1;
	public final int MENU_GROUP_SLIDESHOW = 2;
	public final int MENU_GROUP_SPLIT = MENU_GROUP_SLIDESHOW + 1;
	public final int MENU_ITEM_SPLITFULL = 1;
	public final int MENU_ITEM_SPLIT1 = MENU_ITEM_SPLITFULL + 1;
	public final int MENU_ITEM_SPLIT2 = MENU_ITEM_SPLIT1 + 1;
	public final int MENU_ITEM_SPLIT3 = MENU_ITEM_SPLIT2 + 1;
	public final int MENU_ITEM_SPLIT4 = MENU_ITEM_SPLIT3 + 1;

	/** PlayPause Status: 0. now it is playing 1. now it is NOT playing */
	public int modeState = Global.MODE_PLAY;

	public Gallery photoGallery = null;
	public PhotoAdapter photoAdapter = null;
	/**
	 * Raised to ask the gallery cache-eviction thread to stop early; that thread lowers it again
	 * when it finishes.
	 */
	boolean flagToStopThread = false;
	boolean flagToDisplayThread = false;
	Thread freeBitmap = null;
	Thread displayBitmap = null;
	Thread galleryLoadingThread = null;
	/**
	 * Taken from Global.imageIdArrayList in onCreate. m_nPlayingPhotoIdx and rotateRecord both
	 * index into this list.
	 */
	public List<PhotoImageId> photoPathData;


	DeviceCapType DeviceCap = null;
	Bundle bundle = null;
	private ProgressDialog pd = null;
	private ProgressDialog pd_playZoomRect = null;
	private SharedPreferences m_Settings = null;
	private SharedPreferences.Editor editor = null;
	private String m_szCurMediaPath = "";
	/**
	 * Hand-off to ZoomRectThread. Writers clear the queue before each put, so normally one
	 * rectangle at most is waiting. The thread treats an entry only as a trigger and reads the
	 * live view scope itself.
	 */
	private LinkedBlockingQueue<Rect> m_RectQueue = null;
	public boolean galleryThumbGenning = false;
	private Thread m_dispThread = null;
	public boolean breakGenThumb = false;
	public boolean m_bNeedRemind = false;
	public ZoomRectThread zoomRect = null;
	/**
	 * Index of the photo on screen. It starts from the launching bundle, is clamped or wrapped by
	 * playNextPhoto and playPrePhoto, and is set directly by gallery clicks.
	 */
	private int m_nPlayingPhotoIdx = 0;
	/**
	 * Target page size for sampling in bitmapGen: 1280x720 or 1024x768 depending on the receiver
	 * width. bitmapGen swaps the two values in place to match each photo's orientation, so the
	 * swap carries over to the next photo.
	 */
	private int bigPageW = 1280;
	private int bigPageH = 800;

	ImageButton btn_play = null;
	ImageButton btn_statusButton = null;
	ImageButton btn_BackToDocAndPhoto = null;
	ImageButton btn_AutoPlay = null;
	ImageButton btn_BS = null;
	ImageButton btn_Split = null;

	RelativeLayout galleryLayout = null;
	RelativeLayout statusLayout = null;
	FrameLayout pivLinearLayout = null;

	private CountDownTimer m_Remindertimer = null;
	private CountDownTimer m_timer_autoPlay;
	/**
	 * Scratch matrix for rotations. bitmapGen and imgRotateFunc overwrite it before each use, and
	 * releasePhotoViewer sets it to null.
	 */
	Matrix matrix;
	Bitmap resizedBM;
	ExifInterface exifReader;
	BitmapFactory.Options bmOption = new BitmapFactory.Options();
	Canvas canvas;
	/**
	 * Degrees the user has turned each photo, indexed like photoPathData. It grows by 90 per
	 * rotate tap and is read modulo 360, so four taps (360) count the same as none.
	 */
	int[] rotateRecord;
	int widthOrig, heightOrig;
	int oldOrientation = -1;
	int scaleWidth;
	int scaleHeight;
	LinearLayout linearLayout;

	private Object retainedState = null;
	private RotateSaveObject m_RotateSaveObject = null;
	private float[] matrixValue = new float[9];
	/**
	 * Slide-show delay in seconds. It is read from preferences in onCreate and multiplied by 1000
	 * for the auto-play timer.
	 */
	private int m_nSlideShowDelay = 6;
	boolean autoPlayFlag = false;
	String selectedPicName = "";
	int selectedPicIdx = 0;

	/**
	 * Overwritten by bitmapGen before use. After decoding, these two fields hold the decoded
	 * bitmap's size rather than the EXIF values.
	 */
	private int ExifInfoHeight = 0x2b67;
	private int ExifInfoWidth = 0x2b67;

	/**
	 * True while a gallery click is switching photos. Further clicks are ignored until the
	 * switching thread's finally block clears it.
	 */
	boolean galleryClickWorking = false;
	int ExifInfo = 0;

	/**
	 * Set to 1 when a rotation pauses a running slide show, so RotateThread can turn auto-play
	 * back on afterwards.
	 */
	int slideShowStateForRotate = 0;
	InitThread initThread = null;

	Intent serviceIntent = null;


	DialogInterface.OnClickListener backToFirstPageOnClickListener = null;

	String curFileName = "";
	String attachmentFile = "";
	AlertDialog.Builder splitDialog = null;
	AlertDialog.Builder webslideDialog = null;
	DialogInterface.OnClickListener webSlideOnclickListener = null;

	/**
	 * Remember which dialogs were open so that onWindowFocusChanged can reopen them after a
	 * configuration restart.
	 */
	boolean m_isShowWebSlideDialog = false;
	boolean m_isShowSplitDialog = false;


	/**
	 * Builds the UI, reads settings and the selected index, and then takes one of two paths. If a
	 * RotateSaveObject was retained, it restores state, rebuilds the bitmap and gallery
	 * synchronously and starts a new ZoomRectThread. Otherwise it queries the receiver in the
	 * background and starts InitThread behind a progress dialog. Listeners for buttons, swipes,
	 * taps and the gallery are attached on both paths.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photoviewer);


		Global.wpsClient.SetResLimit(1280, 720, 1024, 768);
		// The listener is removed in onDestroy and registered again in onResume.
		Global.wpsClient.setOnForwardMessage(mOnForwardMessageListener);
		// Set new thread policy
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// Permits every kind of blocking call on this thread under StrictMode, so WPS client calls
		// made from UI callbacks such as dialog handlers are not flagged.
		StrictMode.setThreadPolicy(policy);
		Log.i("AWSENDER", "PhotoViewer::onCreate" + getTaskId());
		m_Settings = PreferenceManager.getDefaultSharedPreferences(this);
		editor = m_Settings.edit();
		Global.m_PhotoViewerContext = this;
		backToFirstPageOnClickListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Global.backToFirstPage(true);
			}
		};



		// Matches the decode format to the global colour depth: 16 selects RGB_565 and 32 selects
		// ARGB_8888. Any other value leaves the decoder default.
		if (Global.bpp == 16) {
			bmOption.inPreferredConfig = Bitmap.Config.RGB_565;
		} else if (Global.bpp == 32) {
			bmOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		// Stops density scaling, so decoded sizes depend only on inSampleSize.
		bmOption.inScaled = false;

		bmOption.inPurgeable = true;
		bmOption.inInputShareable = true;
		btn_statusButton = (ImageButton) findViewById(R.id.StatusButton);
		btn_BackToDocAndPhoto = (ImageButton) findViewById(R.id.backToFunction);
		btn_play = (ImageButton) findViewById(R.id.ib_play);

		statusLayout = (RelativeLayout) findViewById(R.id.StatusLayout);// status bar layout
		galleryLayout = (RelativeLayout) findViewById(R.id.galleryLayout);// gallery layout

		/************************ Photo ***********************/
		photoGallery = (Gallery) findViewById(R.id.docgallery);
		btn_AutoPlay = (ImageButton) findViewById(R.id.AutoPlayButton);
		btn_BS = (ImageButton) findViewById(R.id.BS);
		btn_Split = (ImageButton) findViewById(R.id.Split);

		btn_BS.invalidate();
		photoGallery.setCallbackDuringFling(false);
		/**************************************************************/

		photoGallery.setSpacing(3);// set spacing between each thumb
		photoGallery.setBackgroundDrawable(getResources().getDrawable(R.drawable.gallerybg));
		statusLayout.setBackgroundColor(Color.BLACK);
		statusLayout.getBackground().setAlpha(100);

		photoGallery.setVisibility(View.VISIBLE);
		galleryLayout.setVisibility(View.VISIBLE);
		statusLayout.setVisibility(View.VISIBLE);

		/**************Dialog**********************************/

		this.initSplitDialog();
		this.initWebSlideDialog();

		// The single-choice list marks item 0 when browser slide is on and item 1 when it is off,
		// which is the mapping clickWebSlide reads back.
		int CheckedItem = Global.isBSStatus ? 0 : 1;
		String title;
		int arrayID;
		// The app name selects which title and item array the dialog uses;
		// showWebSlideChoiceDialog and onWindowFocusChanged make the same choice.
		if (getString(R.string.app_name).toLowerCase().contains("airmedia")) {
			title = getString(R.string.STR_IDX_SWITCHWEBSLIDE_GARDATIX);
			arrayID = R.array.webslide_item_gardatix;
		} else {
			title = getString(R.string.STR_IDX_SWITCHWEBSLIDE);
			arrayID = R.array.webslide_item;
		}
		webslideDialog = new AlertDialog.Builder(PhotoViewer.this).setCancelable(true).setTitle(title)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						m_isShowWebSlideDialog = false;
					}
				}).setSingleChoiceItems(arrayID, CheckedItem, webSlideOnclickListener);

		/**************Dialog**********************************/

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();

		bundle = intent.getExtras();

		attachmentFile = "";

		// The browser-slide button appears only while connected and while the announced device
		// model has that bit set.
		if (((Global.wpsClient.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED) && ((WPSClientAdapter.DevAnnounce.Model[22] & 2) == 2))) {
			btn_BS.setVisibility(View.VISIBLE);
		} else {
			btn_BS.setVisibility(View.GONE);
		}

		// Likewise, the split button appears only while connected and when the announced model
		// byte at that position equals '1'.
		if (((Global.wpsClient.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED) && (WPSClientAdapter.DevAnnounce.Model[13] == '1'))) {
			btn_Split.setVisibility(View.VISIBLE);
		} else {
			btn_Split.setVisibility(View.GONE);
		}

		// Index into photoPathData chosen on the launching screen. The restore path below
		// overrides it.
		m_nPlayingPhotoIdx = bundle.getInt("selectedPicPosition");
		Log.w("test", "m_nPlayingPhotoIdx = " + m_nPlayingPhotoIdx);

		photoPathData = Global.imageIdArrayList;

		// With the default of 6, the auto-play timer counts down 6000 ms with a 1000 ms tick.
		m_nSlideShowDelay = m_Settings.getInt("SlideShowDelay", 6);

		setAutoPlayTimer((m_nSlideShowDelay * 1000), 1000);
		// Must run after photoPathData is assigned, because the rotation array is sized from that
		// list.
		initRotateStateFunc();

		// Restore path: copies every saved field back, including the rect queue and the dialog
		// flags, before the bitmap is rebuilt.
		if (getLastNonConfigurationInstance() != null) {// activity is restated
			m_RotateSaveObject = (RotateSaveObject) getLastNonConfigurationInstance();
			m_nPlayingPhotoIdx = m_RotateSaveObject.curPlayIndex;
			modeState = m_RotateSaveObject.modeState;
			autoPlayFlag = m_RotateSaveObject.autoPlayFlag;
			bigPageW = m_RotateSaveObject.pageW;
			bigPageH = m_RotateSaveObject.pageH;
			DeviceCap = m_RotateSaveObject.deviceCap;
			zoomMatrix = m_RotateSaveObject.pinchImageViewMatrix;
			curFileName = m_RotateSaveObject.CurFileName;
			rotateRecord = m_RotateSaveObject.rotateRecord;
			portraitTopOffset = m_RotateSaveObject.portraitTopOffset;
			m_RectQueue = m_RotateSaveObject.RectQueue;
			m_isShowSplitDialog = m_RotateSaveObject.isShowSplitDialog;
			m_isShowWebSlideDialog = m_RotateSaveObject.isShowWebSlideDialog;

			// If a slide show was running, its timer starts again so it continues after the
			// restart.
			if (autoPlayFlag) {
				btn_AutoPlay.setSelected(true);
				autoPlayFlag = true;
				m_timer_autoPlay.start();
			} else {
				autoPlayFlag = false;
				btn_AutoPlay.setSelected(false);
			}

			m_RotateSaveObject = null;
			// Rebuilds bm on the main thread, placing it with the saved portrait offset in
			// portrait and 0 in landscape. On failure it shows the engine error instead.
			if (bitmapGen()) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					topOffset = portraitTopOffset;
					piv.setImageBitmap(bm, portraitTopOffset);
				} else {
					piv.setImageBitmap(bm, 0);
				}
			} else {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				Global.MessageBox(this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_WIFIDOC_ERROR_DOCENGERROR), null);

			}
			photoGallery.setSelection(m_nPlayingPhotoIdx);
			piv.setVisibility(View.VISIBLE);
			// CreatePhotoList creates a new m_RectQueue, so it replaces the queue just restored
			// from the saved object.
			CreatePhotoList();

			changeStatus(modeState);
			drawButton();
			// A new zoom thread is needed because onRetainNonConfigurationInstance stopped the
			// previous one.
			zoomRect = new ZoomRectThread();
			zoomRect.start();
		} else {

			Log.e("test", "m_szCurMediaPath = " + m_szCurMediaPath);
			curFileName = m_szCurMediaPath.substring(m_szCurMediaPath.lastIndexOf("/") + 1);

			DeviceCap = new DeviceCapType();
			// WiFi viewing reads device status and capabilities on a background thread. Local
			// viewing fixes the page at 1024x768.
			if (Global.viewMethod == Global.VIEW_WIFI) {
				createWPSConnection();
			} else {
				bigPageW = 1024;
				bigPageH = 768;
			}
		}
		hideStatusAndThumbLayout();
		drawButton();
		// Both duration and tick are 300000 ms, so the reminder fires after five minutes.
		setReminderTimer(300000, 300000);
		// Must follow setReminderTimer, because checkLicense may start m_Remindertimer.
		checkLicense();
		piv = (PinchImageView) findViewById(R.id.pinchview);
		// On a fresh start in portrait, the image stays hidden until onWindowFocusChanged has
		// measured the offset and made it visible.
		boolean PortraitAndFirstRun = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				& (getLastNonConfigurationInstance() == null);
		if (PortraitAndFirstRun) {
			piv.setVisibility(View.GONE);
		}
		matrix = new Matrix();

		// Only a fresh start decodes in the background; the restore path has already built the
		// bitmap above.
		if (getLastNonConfigurationInstance() == null) { // it is not retained object
			initThread = new InitThread();
			pd = ProgressDialog.show(this, "", getString(R.string.STR_IDX_LOADING));

			initThread.start();
		}

		// Only the portrait layout uses taps on the surrounding layout to toggle the bars.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			linearLayout = (LinearLayout) findViewById(R.id.photoViewerLayout);
			linearLayout.setOnClickListener(layoutClickListener);
		}

		// Closes this viewer and any open photo list and folder list screens, returning past them.
		btn_BackToDocAndPhoto.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				if (Global.m_ListPhotosContext != null) {
					((ListPhotos) Global.m_ListPhotosContext).finish();
				}
				if (Global.m_ListPicFolderContext != null) {
					((ListPicFolder) Global.m_ListPicFolderContext).finish();
				}
			}
		});

		// Resets the zoom and sends the whole bitmap again with the current split setting.
		btn_play.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.i("AWSENDER", "PhotoViewer PlayButton");
				piv.setToOriginalSize();
				pd = ProgressDialog.show(PhotoViewer.this, "", getString(R.string.STR_IDX_LOADING));
				startPlayImageBuffer(Global.m_pucSplit, true);
			}
		});

		// Over WiFi the button toggles play and pause; otherwise it opens device scan with the
		// current photo as an attachment.
		btn_statusButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("AWSENDER", "PhotoViewer:: Click PlayPause Button");
				Rect rect = piv.getCurRectScope();
				if (Global.viewMethod == Global.VIEW_WIFI) {
					if (modeState == Global.MODE_PAUSE) {
						changeStatus(Global.MODE_PLAY);
						// When zoomed in with a valid scope, only the visible area is queued for
						// ZoomRectThread; otherwise the zoom is reset and the full bitmap is sent.
						if (piv.getScale() != 1.0f && rect != null) {
							pd_playZoomRect = ProgressDialog.show(PhotoViewer.this, "", getString(R.string.STR_IDX_LOADING));
							m_RectQueue.clear();
							try {
								m_RectQueue.put(rect);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							piv.setToOriginalSize();
							pd = ProgressDialog.show(PhotoViewer.this, "", getString(R.string.STR_IDX_LOADING));
							startPlayImageBuffer(Global.m_pucSplit, true);
						}

					} else if (modeState == Global.MODE_PLAY) {
						// Stopping involves a network call, so it runs off the UI thread behind a
						// progress dialog.
						pd = ProgressDialog.show(PhotoViewer.this, "", getString(R.string.STR_IDX_LOADING));
						new Thread() {
							public void run() {
								stopPlayPhoto();
								if (pd != null)
									pd.dismiss();
							}
						}.start();
					}
				} else {
					// Viewing method is reset to none before handing the original file path to the
					// device scan screen.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();

					attachmentFile = photoPathData.get(m_nPlayingPhotoIdx).originalPath;
					Log.i("test", "PhotoViewer attachmentFile = " + attachmentFile);
					Global.viewMethod = Global.VIEW_NONE;
					bundle.putString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), attachmentFile);
					intent.putExtras(bundle);
					intent.setClass(PhotoViewer.this, PullDownDeviceScan.class);
					startActivity(intent);
				}
				hideStatusAndThumbLayout();
			}
		});

		piv.setOnSlideNextListener(new OnSlideNextListener() {

			public boolean onSlideNext() {
				piv.setToOriginalSize();
				hideStatusAndThumbLayout();
				// Swiping past the last photo does nothing; auto-play wrap-around happens only
				// through playNextPhoto.
				if (m_nPlayingPhotoIdx + 1 < photoPathData.size()) {
					playNextPhoto();
				}
				return true;
			}
		});

		piv.setOnSlidePreListener(new OnSlidePreListener() {

			public boolean onSlidePre() {

				piv.setToOriginalSize();
				hideStatusAndThumbLayout();
				// Swiping before the first photo does nothing.
				if (m_nPlayingPhotoIdx - 1 >= 0) {
					playPrePhoto();
				}
				return true;
			}
		});

		// Each zoom or drag end replaces any waiting request, so ZoomRectThread sends only the
		// latest view. Nothing is queued while paused.
		piv.setOnZoomAndDragUpListener(new OnTouchUpListener() {
			public void OnTouchUp(Rect rect, Bitmap bm) {
				Log.i("AWSENDER", "OnPointerUp top = " + rect.top + " left = " + rect.left + " bottom = " + rect.bottom + " right = "
						+ rect.right);
				try {
					if (m_RectQueue != null && modeState != Global.MODE_PAUSE) {
						m_RectQueue.clear();
						m_RectQueue.put(rect);
					}
				} catch (InterruptedException e) {
					Log.e("AWSENDER", "PhotoViewer::OnTouchUp InterruptedException" + e);
					e.printStackTrace();
				}
			}
		});

		// Refreshes gallery thumbnails and then toggles the gallery and status bars.
		piv.setOnSingleTapListener(new OnTapListener() {

			@Override
			public boolean onSingleTapConfirm(MotionEvent e) {
				Log.i("AWSENDER", "onSingleTapConfirm x = " + e.getX() + " y = " + e.getY());
				GalleryRefresh();
				if (galleryLayout.getVisibility() == View.GONE) {
					galleryLayout.setVisibility(View.VISIBLE);
					statusLayout.setVisibility(View.VISIBLE);
				} else {
					hideStatusAndThumbLayout();
				}
				return false;
			}
		});

		piv.setOnDoubleTapListener(new OnDoubleTapListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}
		});

		// On each selection, a thread evicts cached thumbnails for entries away from the visible
		// window, then refreshes the gallery.
		photoGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				galleryLoadingThread = new Thread() {
					public void run() {
						int i;
						// Covers positions before firstVisible-1, so one entry just before the
						// window stays cached. For example, with first visible position 5,
						// candidates are 0 to 3. Each loop stops at the first entry whose cache
						// was cleared while flagToStopThread is raised.
						for (i = 0; i < photoGallery.getFirstVisiblePosition() - 1; i++) {
							if (photoAdapter.imageLoader.clearCacheFromUrl(photoAdapter.photoImageId.get(i).originalPath))
								if (flagToStopThread)
									break;
						}

						// Covers every position after the last visible one.
						for (i = photoGallery.getLastVisiblePosition() + 1; i < photoAdapter.photoImageId.size(); i++) {
							if (photoAdapter.imageLoader.clearCacheFromUrl(photoAdapter.photoImageId.get(i).originalPath))
								if (flagToStopThread)
									break;
						}
						flagToStopThread = false;
						GalleryRefresh(); // update gallery
					}
				};
				flagToStopThread = true;
				try {
					galleryLoadingThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.e("AWSENDER", "Gallery::onItemSelected galleryLoadingThread join error " + e);
				}
				galleryLoadingThread.start();
				GalleryRefresh(); // update gallery
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Switches to the tapped photo. The UI work happens here, and the wait for ZoomRectThread
		// and the reload run on a separate thread.
		photoGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, View arg1, final int position, long arg3) {
				Log.w("AWSENDER", "onItemClick=========item = " + position);

				// Taps that arrive while a switch is still in progress are dropped.
				if (!galleryClickWorking) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							piv.setToOriginalSize();
						}
					});

					galleryClickWorking = true;
					if (pd != null) {
						pd.dismiss();
					}

					if (modeState == Global.MODE_PLAY) {
						if (Global.viewMethod == Global.VIEW_WIFI) {
							pd = ProgressDialog.show(PhotoViewer.this, "", getString(R.string.STR_IDX_LOADING));
						}
					}

					m_nPlayingPhotoIdx = position;
					drawButton();

					// Stops auto-play, drops pending zoom requests and waits for any send in
					// progress before StartPlayPage replaces bm.
					new Thread() {
						public void run() {
							m_timer_autoPlay.cancel();
							try {
								m_RectQueue.clear();

								if (zoomRect != null) {
									// Polls every 100 ms until ZoomRectThread leaves STATUS_WORK,
									// so the bitmap is not swapped during a send.
									while (zoomRect.getStatus() == ZoomRectThread.STATUS_WORK) {
										try {
											TimeUnit.MILLISECONDS.sleep(100);// wait state changing
											if (zoomRect.getStatus() == ZoomRectThread.STATUS_STANDBY) {
												break;
											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}

								Log.e("AWSENDER", "=======File Exists================");
								StartPlayPage();
							} catch (Exception e) {
								Log.e("AWSENDER", "onItemClick::Exception " + e);
							} catch (OutOfMemoryError e) {
								Log.e("AWSENDER", "onItemClick::OutOfMemoryError " + e);
								if (autoPlayFlag) {// auto play is ready on. should turn auto play mode off
									m_timer_autoPlay.cancel();
								}

								new AlertDialog.Builder(PhotoViewer.this).setMessage(
										PhotoViewer.this.getString(R.string.STR_IDX_WIFIDOC_ERROR_OUTOFMEMORY)).setPositiveButton(
										PhotoViewer.this.getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										Global.backToFirstPage(true);
									}
								}).show();
							} finally {
								// The auto-play timer restarts even when auto-play is off. This
								// has no effect then, because its onFinish checks autoPlayFlag.
								galleryClickWorking = false;
								m_timer_autoPlay.start();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										piv.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					}.start();

				}
			}
		});
	}

	/**
	 * In portrait, this toggles the bars the same way a single tap on the image does.
	 */
	private OnClickListener layoutClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Log.i("AWSENDER", "LinearLayout onTouchListener");
			GalleryRefresh(); // update gallery
			if (galleryLayout.getVisibility() == View.GONE) {
				galleryLayout.setVisibility(View.VISIBLE);
				statusLayout.setVisibility(View.VISIBLE);
			} else {
				hideStatusAndThumbLayout();
			}
		}
	};

	/**
	 * The flag lets onWindowFocusChanged reopen the split dialog after a rotation.
	 */
	public void splitOnClick(View v) {
		m_isShowSplitDialog = true;
		splitDialog.show();
	}

	public void bsOnClick(View v) {
		showWebSlideChoiceDialog();
	}

	/**
	 * init dialog for spliting screen
	 */
	private void initSplitDialog() {
		// Single-choice split dialog. Item positions 0 to 4 map to the values that clickSplit
		// handles.
		SplitListAdapter splitAdapter = new SplitListAdapter(this);
		int CheckedItem = 0;

		splitDialog = new AlertDialog.Builder(this).setTitle(R.string.STR_IDX_PROJECTIONOPTION).setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						m_isShowSplitDialog = false;
					}
				}).setSingleChoiceItems(splitAdapter, CheckedItem, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int split_option) {
						try {
							// While the receiver is under conference control, the split is not
							// applied and an error is shown after a 250 ms delay instead.
							if (Global.wpsClient.IsConferenceControl() == false) {
								clickSplit(dialog, split_option);
							} else {
								new CountDownTimer(250, 250) {
									public void onTick(long millisUntilFinished) {
									}

									public void onFinish() {
										String mes = PhotoViewer.this.getString(R.string.STR_IDX_CONFERENCE_MODE);
										Global.MessageBox(PhotoViewer.this, PhotoViewer.this.getString(R.string.STR_IDX_ERROR), mes, null);
									}
								}.start();
							}
						} catch (WPSException e) {
							e.printStackTrace();
							WPSExceptionProcess(e);
						} finally {
							// The dialog is dismissed and its reopen flag cleared whether or not
							// the split succeeded.
							dialog.dismiss();
							m_isShowSplitDialog = false;
						}
					}
				});
	}

	private void initWebSlideDialog() {
		// Closes the dialog and clears the reopen flag before applying the choice.
		webSlideOnclickListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface outSideDialog, int webslideOption) {
				m_isShowWebSlideDialog = false;
				outSideDialog.dismiss();
				clickWebSlide(webslideOption);
			}
		};
	}

	/**
	 * change split screen status and replay the image. if the receiver does not support the format, the previous split is restored
	 *
	 * @param dialog
	 * @param split_option
	 */
	private void clickSplit(DialogInterface dialog, int split_option) {
		// Keeps the previous split value so it can be restored if the receiver rejects the new
		// one.
		byte split = Global.m_pucSplit;

		// Option 0 stands for full screen and is stored as -128; options 1 to 4 are stored as is.
		// Other values keep the current split.
		switch (split_option) {
			case 0: // full
				Global.m_pucSplit = -128;
				break;

			case 1: // 1 on 4
				Global.m_pucSplit = 1;
				break;

			case 2: // 2 on 4
				Global.m_pucSplit = 2;
				break;

			case 3: // 3 on 4
				Global.m_pucSplit = 3;
				break;

			case 4: // 4 on 4
				Global.m_pucSplit = 4;
				break;

			default:
				break;
		}

		// Asks the client which format it would use for this split, offering JPEG.
		IBClient.IB_FORMAT supFormat = Global.wpsClient.GetSelectFormat(Global.m_pucSplit, IBClient.IB_FORMAT.JPEG_FMT);
		Log.i("clint", "supFormat = " + supFormat + " LZO_FMT = " + IBClient.IB_FORMAT.LZO_FMT + " XLZO_FMT = " + IBClient.IB_FORMAT.XLZO_FMT);
		// Full screen is always accepted. Any other split is accepted only if a format was
		// returned and it is neither LZO_FMT nor XLZO_FMT.
		if ((Global.m_pucSplit == -128) || (supFormat != null && supFormat != IBClient.IB_FORMAT.LZO_FMT && supFormat != IBClient.IB_FORMAT.XLZO_FMT)) {
			pd = ProgressDialog.show(PhotoViewer.this, "", getString(R.string.STR_IDX_LOADING));
			startPlayImageBuffer(Global.m_pucSplit, true);
		} else {
			// Rejected, so the earlier split goes back into Global.m_pucSplit. For example, if
			// split was 2, option 3 is picked and LZO_FMT comes back, the split stays 2.
			Global.m_pucSplit = split;
			dialog.dismiss();
			// CountDownTimer callbacks run on the thread that created the timer, so the message
			// box appears from the UI thread a quarter second later.
			new CountDownTimer(250, 250) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					String mes = PhotoViewer.this.getString(R.string.STR_IDX_NOSUPLZO);
					Global.MessageBox(PhotoViewer.this, PhotoViewer.this.getString(R.string.STR_IDX_ERROR), mes, null);
				}
			}.start();
		}
	}

	/**
	 * toggle web slide status.
	 *
	 * @param webslideOption if the value is 0, slidebrowser is set to be on. if it is 1, it is set to be off; otherwise, the status is unchanged
	 */
	private void clickWebSlide(int webslideOption) {
		// Any option other than 0 or 1 leaves Global.isBSStatus unchanged, but still resends the
		// state and replays.
		if (webslideOption == 0) {
			Global.isBSStatus = true;
		} else if (webslideOption == 1) {
			Global.isBSStatus = false;
		}
		if (pd != null) {
			pd.dismiss();
		}
		pd = ProgressDialog.show(PhotoViewer.this, "", getString(R.string.STR_IDX_LOADING));

		piv.setToOriginalSize();

		// Sends the new state and then, if playing, queues the current view so ZoomRectThread
		// sends it again.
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
	 * Opens the browser-slide choice with the current state checked, unless the mode is forced on,
	 * in which case a toast is shown instead.
	 */
	private void showWebSlideChoiceDialog() {
		m_isShowWebSlideDialog = true;
		int selected = Global.isBSStatus ? 0 : 1;
		int arrayID;
		if (getString(R.string.app_name).toLowerCase().contains("airmedia")) {
			arrayID = R.array.webslide_item_gardatix;
		} else {
			arrayID = R.array.webslide_item;
		}
		if (!Global.isAlwaysBSOn) {
			webslideDialog.setSingleChoiceItems(arrayID, selected, webSlideOnclickListener).show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PhotoViewer.this, "Remote view always active.", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Sends the current browser-slide state as the text BS_ENABLE or BS_DISABLE through
	 * ForwardMessage, with a 128-byte reply buffer. It returns true when the call does not throw
	 * and toasts the new state on the UI thread; a WPSException is logged and returns false.
	 */
	private boolean ControlBS() {
		boolean ret = true;
		ByteBuffer replyBuf = ByteBuffer.allocate(128);

		String strSendMessage = Global.isBSStatus ? "BS_ENABLE" : "BS_DISABLE";
		byte[] strSendBuf = strSendMessage.getBytes();

		try {
			Global.wpsClient.ForwardMessage(0x01000001, strSendBuf.length, strSendBuf, replyBuf);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String appName = getString(R.string.app_name);
					if (Global.isBSStatus) {
						if (appName.toLowerCase().contains("airmedia")) {
							Toast.makeText(PhotoViewer.this, getString(R.string.STR_IDX_BROWSERSLIDE_ON_GARDATIX), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(PhotoViewer.this, getString(R.string.STR_IDX_BROWSERSLIDE_ON), Toast.LENGTH_LONG).show();
						}
					} else {
						if (appName.toLowerCase().contains("airmedia")) {
							Toast.makeText(PhotoViewer.this, getString(R.string.STR_IDX_BROWSERSLIDE_OFF_GARDATIX), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(PhotoViewer.this, getString(R.string.STR_IDX_BROWSERSLIDE_OFF), Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		} catch (WPSException e) {
			Log.e("AWSENDER", "ControlBS " + e);
			ret = false;
		}
		return ret;
	}

	/**
	 * Leaving the screen starts the notification service showing the current file name, and closes
	 * any loading dialog.
	 */
	protected void onPause() {
		showNotification();

		if (pd != null) {
			pd.dismiss();
		}
		super.onPause();
	}

	/**
	 * Clears the menu each time it is prepared, so no options are shown.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// no options menu
		menu.clear();

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Detaches the forward-message listener, stops the timers and recycles bm.
	 */
	protected void onDestroy() {
		Log.w("AWSENDER", "PhotoViewer::onDestroy" + getTaskId());
		Global.wpsClient.setOnForwardMessage(null);
		// Release runs here only when this instance neither came from retained state nor handed
		// its state on. The back key clears retainedState and releases on its own.
		if (getLastNonConfigurationInstance() == null & retainedState == null) {

			releasePhotoViewer();
		}

		if (pd != null) {
			pd.dismiss();
		}
		if (m_Remindertimer.start() != null) {
			m_Remindertimer.cancel();
		}
		if (m_timer_autoPlay.start() != null) {
			m_timer_autoPlay.cancel();
		}
		autoPlayFlag = false;

		if (bm != null) {
			bm.recycle();
		}

		Log.i("AWSENDER", "photoViewer ondestroy allocate size = " + String.valueOf(Debug.getNativeHeapAllocatedSize()));
		Log.i("AWSENDER", "photoViewer ondestroy free memory = " + String.valueOf(Debug.getNativeHeapFreeSize()));
		super.onDestroy();
	}

	/**
	 * Removes the notification started in onPause and registers the forward-message listener
	 * again.
	 */
	protected void onResume() {
		Log.i("AWSENDER", "PhotoViewer::onResume" + getTaskId());

		closeNotification();
		drawButton();
		Global.wpsClient.setOnForwardMessage(mOnForwardMessageListener);
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.i("AWSENDER", "PhotoViewer::OnStop" + getTaskId());

		super.onStop();
	}

	/**
	 * Ends the session: stops the service and timers, stops the zoom thread and playback, recycles
	 * both bitmaps and sleeps 500 ms. It is called from onDestroy on the main thread or from the
	 * back-key worker thread.
	 */
	public void releasePhotoViewer() {
		if (serviceIntent != null) {
			stopService(serviceIntent);
		}

		if (m_Remindertimer != null) {
			m_Remindertimer.cancel();
		}
		if (autoPlayFlag) {
			m_timer_autoPlay.cancel();
		}

		closeNotification();

		Log.i("AWSENDER", "PhotoViewer::releaseDocViewer");
		// Global.m_PhotoViewerContext is cleared so other code stops routing calls to this
		// activity.
		Releasing = true;
		Global.m_PhotoViewerContext = null;

		if (zoomRect != null) {
			zoomRect.stopToZoom();
		}

		// Playback is stopped only for WiFi viewing, since local viewing sends nothing.
		if (Global.viewMethod == Global.VIEW_WIFI) {
			stopPlayPhoto();
		}

		// When the session was started by conference control, the client is told to ignore NCC
		// before release.
		if (Global.isCalledByConferenceControl && Global.wpsClient != null) {
			Global.wpsClient.SetIgnoreNCC(true);
		}

		if (bm != null) {
			bm.recycle();
		}
		if (resizedBM != null) {
			resizedBM.recycle();
		}

		Global.m_PhotoViewerContext = null;
		matrix = null;
		System.gc();
		try {
			TimeUnit.MILLISECONDS.sleep(500);// wait system receive message before finish activity
		} catch (InterruptedException e) {
		}

	}

	/**
	 * Brings every button image and selection state in line with modeState, autoPlayFlag, the
	 * browser-slide flags and Global.m_pucSplit. It posts to the UI thread, so it can be called
	 * from any thread.
	 */
	public void drawButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Local viewing shows the connect icon whatever modeState says.
				if (Global.viewMethod == Global.VIEW_LOCALLY) {
					btn_statusButton.setImageResource(R.drawable.btn_connect);
				} else if (modeState == Global.MODE_PAUSE) {
					btn_statusButton.setImageResource(R.drawable.btn_play_stop);
					btn_statusButton.setSelected(false);
				} else if (modeState == Global.MODE_PLAY) {
					btn_statusButton.setImageResource(R.drawable.btn_play_stop);
					btn_statusButton.setSelected(true);
				}

				if (autoPlayFlag) {
					btn_AutoPlay.setSelected(true);
				} else {
					btn_AutoPlay.setSelected(false);
				}

				// A forced-on browser slide shows the button as selected even when isBSStatus is
				// false.
				if (Global.isAlwaysBSOn) {
					btn_BS.setSelected(true);
				} else if (Global.isBSStatus) {
					btn_BS.setSelected(true);
				} else {
					btn_BS.setSelected(false);
				}

				// Uses the same split values as clickSplit; any other value leaves the icon
				// unchanged.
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

	/**
	 * Pauses locally at once. This also turns auto-play off when viewing over WiFi. The receiver
	 * is then told to stop on a background thread.
	 */
	public void stopPlayPhoto() {
		hideStatusAndThumbLayout();
		changeStatus(Global.MODE_PAUSE);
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
		if (pd != null)
			pd.dismiss();
	}

	/**
	 * Advances one photo and reloads it. With auto-play on, the index wraps past the end; for
	 * example, with 5 photos, index 4 becomes 0. Otherwise it stays at 4.
	 */
	public void playNextPhoto() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}

				if (modeState == Global.MODE_PLAY) {
					if (Global.viewMethod == Global.VIEW_WIFI) {
						pd = ProgressDialog.show(PhotoViewer.this, "", getString(R.string.STR_IDX_LOADING));
					}
				}
				m_nPlayingPhotoIdx++;
				if (autoPlayFlag) {
					if (m_nPlayingPhotoIdx >= photoPathData.size()) {
						m_nPlayingPhotoIdx = 0;
					}
				} else {
					if (m_nPlayingPhotoIdx >= photoPathData.size()) {
						m_nPlayingPhotoIdx = photoPathData.size() - 1;
					}
				}

				drawButton();
				photoGallery.setSelection(m_nPlayingPhotoIdx);
				// The timer is cancelled here and restarted in StartPlayPage's finally block, so
				// the next slide waits a full delay after this one loads.
				m_timer_autoPlay.cancel();
				piv.setVisibility(View.GONE);
				StartPlayPage();
			}
		});
	}

	/**
	 * Steps back one photo, clamping at 0, and reloads through StartPlayPage.
	 */
	public void playPrePhoto() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				if (modeState == Global.MODE_PLAY) {
					if (Global.viewMethod == Global.VIEW_WIFI) {
						pd = ProgressDialog.show(PhotoViewer.this, "", getString(R.string.STR_IDX_LOADING));
					}
				}

				m_nPlayingPhotoIdx--;
				if (m_nPlayingPhotoIdx < 0) {
					m_nPlayingPhotoIdx = 0;
				}
				drawButton();
				photoGallery.setSelection(m_nPlayingPhotoIdx);
				m_timer_autoPlay.cancel();
				piv.setVisibility(View.GONE);
				StartPlayPage();
			}
		});
	}

	/**
	 * Rebuilds bm for m_nPlayingPhotoIdx on a new thread and shows it. When playing over WiFi, it
	 * also queues the current view for sending. The method returns before the thread finishes.
	 */
	protected boolean StartPlayPage() {
		Log.d("AWSENDER", "PhotoViewer:: StartPlayPage() ");
		boolean bRet = true;

		hideStatusAndThumbLayout();
		if (modeState == Global.MODE_PLAY) {
			if (Global.viewMethod != Global.VIEW_WIFI) {
			}
		}

		m_dispThread = new Thread() {
			public void run() {
				System.gc();
				if (m_RectQueue != null) {
					m_RectQueue.clear();
				}

				try {
					boolean generated;
					// Recycling and decoding share bmLock with ZoomRectThread and RotateThread, so
					// neither reads a recycled bitmap in between.
					synchronized (bmLock) {
						if (bm != null) {
							bm.recycle();
						}
						Log.w("test", "bmgen start playpage");
						generated = bitmapGen();
					}
					// On success, the loading dialog is closed before the view is shown again.
					if (generated) {
						piv.setImageBitmap(bm, topOffset);
						if (pd != null) {
							pd.dismiss();
							pd = null;
						}
						System.gc();

						runOnUiThread(new Runnable() {
							public void run() {
								piv.setVisibility(View.VISIBLE);
							}
						});

						// The image is not sent here; playCurPage queues the current scope for
						// ZoomRectThread.
						if (modeState == Global.MODE_PLAY && Global.viewMethod == Global.VIEW_WIFI) {
							playCurPage();
							drawButton();
						}
					} else {
						if (pd != null) {
							pd.dismiss();
							pd = null;
						}
						Global.MessageBox(PhotoViewer.this, PhotoViewer.this.getString(R.string.STR_IDX_ERROR),
								PhotoViewer.this.getString(R.string.STR_IDX_WIFIDOC_ERROR_DOCENGERROR), null);
					}

				} catch (OutOfMemoryError e) {
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}

					Log.e("AWSENDER", "PhotoViwer::StartPlayPage OutOfMemoryError!!!!" + e);
					// Running out of memory turns auto-play off and offers a way back to the first
					// page.
					changeAutoPlayStatus(false);
					Global.MessageBox(PhotoViewer.this, PhotoViewer.this.getString(R.string.STR_IDX_ERROR), PhotoViewer.this
							.getString(R.string.STR_IDX_WIFIDOC_ERROR_OUTOFMEMORY), backToFirstPageOnClickListener);
					// A return inside a catch still runs the finally block, so the timer restarts
					// and the view is shown after an error too.
					return;
				} catch (WPSException e) { // wifi Doc error
					Log.e("AWSENDER", "PhotoViewer:: StartPlayPage WPSException!!!!", e);
					WPSExceptionProcess(e);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("AWSENDER", "PhotoViwer::StartPlayPage Exception!!!! " + e);
					changeAutoPlayStatus(false);
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					Global.MessageBox(PhotoViewer.this, PhotoViewer.this.getString(R.string.STR_IDX_ERROR), PhotoViewer.this
							.getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE), backToFirstPageOnClickListener);
					return;
				} finally {
					// Restarting the timer here is what chains auto-play: its onFinish calls
					// playNextPhoto, which leads back to this method.
					m_timer_autoPlay.start();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							piv.setVisibility(View.VISIBLE);
						}
					});
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
				}
			}
		};
		drawButton();
		m_dispThread.start();
		return bRet;
	}

	/**
	 * Does not send anything itself. It clears the shared pixel buffer and puts the current view
	 * scope into m_RectQueue for ZoomRectThread.
	 */
	protected void playCurPage() throws WPSException {
		Global.noMaskBuffer.rewind();
		Global.noMaskBuffer.clear();
		Rect rect = piv.getCurRectScope();
		m_RectQueue.clear();
		try {
			m_RectQueue.put(rect);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		drawButton();
	}

	/**
	 * Sets modeState on the UI thread, so code that reads modeState right after calling this can
	 * still see the old value.
	 */
	protected void changeStatus(final int Status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("AWSENDER", "PhotoViewer:: changeStatus(): " + Status);
				modeState = Status;

				// Pausing over WiFi shows the play button and turns auto-play off; locally the
				// play button stays hidden.
				if (Status == Global.MODE_PAUSE) {
					if (Global.viewMethod == Global.VIEW_WIFI) {
						btn_play.setVisibility(View.VISIBLE);
						// set auto play off while stopping play image
						changeAutoPlayStatus(false);
					} else {
						btn_play.setVisibility(View.GONE);
					}

				} else {
					btn_play.setVisibility(View.GONE);
				}
				drawButton();
			}
		});
	}

	/**
	 * Creates the rect queue ZoomRectThread waits on and binds the gallery adapter. InitThread
	 * calls it on the UI thread after the first bitmap is ready.
	 */
	protected void CreatePhotoList() {
		Log.v("AWSENDER", "PhotoViewer:: CreatePhotoList()");

		// This queue replaces any earlier one, so requests waiting in an older queue are dropped.
		m_RectQueue = new LinkedBlockingQueue<Rect>();
		photoGallery.setVisibility(View.VISIBLE);
		photoAdapter = new PhotoAdapter(this, Global.imageIdArrayList, null, PhotoAdapter.PHOTO_PHOTOLIST, 10);
		photoGallery.setAdapter(photoAdapter);
		photoGallery.setSelection(m_nPlayingPhotoIdx);
	}

	/**
	 * Handles messages the receiver forwards to this sender.
	 */
	WPSClientAdapter.OnForwardMessageListener mOnForwardMessageListener = new WPSClientAdapter.OnForwardMessageListener() {

		@Override
		public void onForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage) {
			// Only this recipient id is handled. A first byte of '1' shows browser slide as on;
			// '0' is accepted but changes nothing.
			if (nRecipientID == 0x03000001) {
				String str = Character.toString((char) sSendMessage[0]);
				if (str.equals("1")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btn_BS.setSelected(true);
						}
					});
				} else if (str.equals("0")) {

				}
			}
		}
	};

	/**
	 * Called when playback is stopped remotely. It clears the conference-control flag before
	 * pausing.
	 */
	public void onStopPlayImage() {
		Global.isCalledByConferenceControl = false;
		stopPlayPhoto();
	}

	/**
	 * Called when playback is started remotely with a split value. It resets the zoom and sends
	 * the full bitmap with that split.
	 */
	public void onStartPlayImage(final byte pucSplit) {
		Log.d("AWSENDER", "PhotoViewer::onStartPlayImage() pucSplit = " + pucSplit);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btn_play.setVisibility(View.GONE);
				piv.setToOriginalSize();
				startPlayImageBuffer(pucSplit, true);
			}
		});
	}

	/**
	 * Sets the starting play state and the page size from the receiver, on a background thread
	 * that runs alongside InitThread.
	 */
	private void createWPSConnection() {
		new Thread() {
			public void run() {
				byte[] DEV_STATUS = new byte[2];
				try {
					Global.wpsClient.GetDeviceStatus(DEV_STATUS);
					Log.e("PERFORMANCE", "onCreate Device Status = " + DEV_STATUS[0]);
					// A nonzero status pauses, unless the session was called by conference control
					// and the client is not under conference control, which plays. A zero status
					// plays.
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
					// A reported depth of 24 is treated as 32.
					if (DeviceCap.CUR_DISP_ACTUAL_BPP == 24) {
						DeviceCap.CUR_DISP_ACTUAL_BPP = 32;
					}
					// Receivers at least 1280 wide get a 1280x720 page; narrower ones get
					// 1024x768.
					if (DeviceCap.CUR_DISP_W >= 1280) {
						bigPageW = 1280;
						bigPageH = 720;
					} else {
						bigPageW = 1024;
						bigPageH = 768;
					}
					Log.i("AWSENDER", "PhotoViewer::onCreate CUR_DISP_W = " + DeviceCap.CUR_DISP_W + " CUR_DISP_H = "
							+ DeviceCap.CUR_DISP_H);
				} catch (WPSException e) {
					Log.e("AWSENDER", "PhotoViewer::onCreate GetDeviceStatus Error " + e.toString());
					WPSExceptionProcess(e);
				}
			}
		}.start();
	}

	/**
	 * Restarts thumbnail loading and redraws the gallery on the UI thread. It does nothing before
	 * CreatePhotoList has made the adapter.
	 */
	public void GalleryRefresh() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (photoAdapter != null) {
					photoAdapter.startToLoadImage();
					photoAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * check if the sender is a licensed one.
	 */
	private void checkLicense() {
		// The reminder runs only when the license type differs from that constant and the
		// announced model byte is not '1'. In both other cases, no reminder is scheduled.
		if ((Global.m_LicensedType != 0x2022 && WPSClientAdapter.DevAnnounce.Model[21] != '1')) {
			// not a licensed sender
			Log.w("AWSENDER", "PhotoViewer:: Not-Licensed android sender vs non-android-support receiver. Start disturbing mechanism.");
			m_bNeedRemind = true;
			// remind implementation
			m_Remindertimer.start();
		} else if (WPSClientAdapter.DevAnnounce.Model[21] == '1') {
			Log.i("AWSENDER", "PhotoViewer:: This is a not-licensed sender but an android-supported receiver.");
			m_bNeedRemind = false;
		} else {
			Log.i("AWSENDER", "PhotoViewer:: This is a licensed sender.");
			m_bNeedRemind = false;
		}
	}

	/**
	 * Builds the reminder timer without starting it. When it ends, it pauses playback and shows a
	 * reminder whose Later button or cancel starts the timer again.
	 */
	private void setReminderTimer(final int delay, final int tick) {
		Log.v("AWSENDER", "PhotoViewer:: setTimer()");
		m_Remindertimer = new CountDownTimer(delay, tick) {
			public void onTick(long millisUntilFinished) {
				Log.w("AWSENDER", "seconds remaining: " + millisUntilFinished / 1000);
			}

			public void onFinish() {
				stopPlayPhoto();
				new AlertDialog.Builder(PhotoViewer.this)
						.setTitle(PhotoViewer.this.getString(R.string.STR_IDX_REMINDER))
						.setMessage(PhotoViewer.this.getString(R.string.STR_IDX_REMINDER_MSG))
						.setNegativeButton(PhotoViewer.this.getString(R.string.STR_IDX_LATER), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Log.w("AWSENDER", "m_timer::On Later click");
								m_Remindertimer.start();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Log.w("AWSENDER", "m_timer::OnCancelListener");
								m_Remindertimer.start();
							}
						}).show();
			}
		};
	}

	/**
	 * Packs the viewer state into a RotateSaveObject for the restarted activity. It waits up to
	 * one second each for InitThread and for the stopping ZoomRectThread. Storing the object in
	 * retainedState tells onDestroy not to release the session.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i("AWSENDER", "Photoviewer onRetainNonConfigurationInstance");
		if (initThread != null) {
			try {
				initThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.e("AWSENDER", "onRetainNonConfigurationInstance " + e);
			}
		}
		if (zoomRect != null) {
			zoomRect.stopToZoom();
			try {
				zoomRect.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			zoomRect = null;
		}

		// The saved queue may still hold a pending rectangle, but the restarted instance replaces
		// it in CreatePhotoList.
		m_RotateSaveObject = new RotateSaveObject(m_nPlayingPhotoIdx, modeState, zoomMatrix, autoPlayFlag, DeviceCap, bigPageW, bigPageH,
				curFileName, "", rotateRecord, portraitTopOffset, m_RectQueue, m_isShowWebSlideDialog, m_isShowSplitDialog);

		retainedState = m_RotateSaveObject;
		if (pd != null) {
			pd.dismiss();
		}
		pd = null;
		return m_RotateSaveObject;
	}

	/**
	 * The back key releases the session and stops all client activity on a worker thread behind a
	 * non-cancelable dialog, then finishes. Other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Log.v("AWSENDER", "DocViewer:: onKeyDown() KEYCODE_BACK");
				pd = ProgressDialog.show(PhotoViewer.this, "", getString(R.string.STR_IDX_LOADING), true, false);
				new Thread() {
					public void run() {
						// Clearing retainedState first means this release is the only one;
						// onDestroy then skips its own because this instance has no retained
						// state.
						retainedState = null;

						releasePhotoViewer();
						if (m_timer_autoPlay != null) {
							m_timer_autoPlay.cancel();
						}

						try {
							if (Global.wpsClient != null) {
								Global.wpsClient.StopAll();
							}
						} catch (WPSException e) {
							Log.e("AWSENDER", "PhotoViewer:: ", e);
							// The error is shown on the login screen when no device index was
							// selected or login is not disabled; otherwise it goes to the device
							// scan screen.
							if (Login.m_nSelectDeviceIndex == -1) {
								Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, e);
							} else {
								if (WPSClientAdapter.DevAnnounce.Disable_Login_Code == 0) {
									Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, e);
								} else {
									Global.wpsClient.ShowErrorMessage(Global.m_PullDownDeviceScanContext, e);
								}
							}
							Log.e("AWSENDER", "PhotoViewer:: ", e);
						}
						// Pauses 200 ms after StopAll before finishing.
						try {
							TimeUnit.MILLISECONDS.sleep(200);// wait system receive message before finish activity
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						System.gc();
						if (pd != null) {
							pd.dismiss();
						}
						finish();
					}
				}.start();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts the notification service with the current file name under the key curfilaname. The
	 * same Intent is reused so closeNotification can stop it.
	 */
	private void showNotification() {
		if (serviceIntent == null) {
			serviceIntent = new Intent(this.getApplicationContext(), NotificationService.class);
		}

		String curFileName = new File(photoPathData.get(m_nPlayingPhotoIdx).originalPath).getName();
		serviceIntent.putExtra("curfilaname", curFileName);
		startService(serviceIntent);
	}

	/**
	 * Does nothing if the service was never started.
	 */
	private void closeNotification() {
		if (serviceIntent != null) {
			stopService(serviceIntent);
		}
	}

	public String[] makeListArray(String fileDir) {
		File file1 = new File(fileDir);
		return file1.list();
	}

	/**
	 * Hides the gallery and status bars only when not in portrait; in portrait they stay on
	 * screen.
	 */
	public void hideStatusAndThumbLayout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Global.wpsClient.getScreenOrientation(PhotoViewer.this) != Configuration.ORIENTATION_PORTRAIT) {
					galleryLayout.setVisibility(View.GONE);
					statusLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	public void AutoPlayOnClick(View autoPlayView) {
		changeAutoPlayStatus(!autoPlayFlag);
		hideStatusAndThumbLayout();
	}

	/**
	 * Returns false and does nothing when the flag already has the requested value. Otherwise it
	 * sets the flag at once on the calling thread and posts the timer start or cancel and a toast
	 * to the UI thread.
	 */
	public boolean changeAutoPlayStatus(boolean isAutoPlay) {
		boolean isChange = true;
		if (autoPlayFlag == isAutoPlay) {
			return false;
		} else {
			autoPlayFlag = isAutoPlay;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (autoPlayFlag) {
					Log.v("AWSENDER", "PhotoViewer:: AutoPlayOnClick, set to on");
					if (m_timer_autoPlay != null) {
						m_timer_autoPlay.start();
					}
					Toast.makeText(PhotoViewer.this, PhotoViewer.this.getString(R.string.STR_IDX_SLIDESHOWON), Toast.LENGTH_SHORT).show();
				} else {
					Log.v("AWSENDER", "PhotoViewer:: AutoPlayOnClick, set to off");
					if (m_timer_autoPlay != null) {
						m_timer_autoPlay.cancel();
					}
					Toast.makeText(PhotoViewer.this, PhotoViewer.this.getString(R.string.STR_IDX_SLIDESHOWOFF), Toast.LENGTH_SHORT).show();
				}
				drawButton();
			}
		});
		return isChange;
	}

	/**
	 * Builds the slide-show timer. Its ticks do nothing; when it ends with auto-play on, it moves
	 * to the next photo.
	 */
	protected void setAutoPlayTimer(final int delay, final int tick) {
		Log.v("AWSENDER", "PhotoViewer:: setTimer2()");
		m_timer_autoPlay = new CountDownTimer(delay, tick) {
			public void onTick(long millisUntilFinished) {
			}

			// The loading dialog is closed first so playNextPhoto can open its own.
			public void onFinish() {
				if (autoPlayFlag) {
					Log.v("AWSENDER", "PhotoViewer:: setTimer2(), onFinish(), autoPlayFlag: " + autoPlayFlag);
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					playNextPhoto();
					m_timer_autoPlay.cancel();
				}
			}
		};
	}

	/**
	 * Measures the image offset when focus is gained, places bm with it and makes the view
	 * visible. It also reopens dialogs that were open before a restart.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.v("AWSENDER", "onWindowFocusChanged()");

		if (hasFocus) {
			topOffset = getLayoutOffset();
			// A zero offset does not overwrite the saved portrait offset.
			if (topOffset != 0) {
				portraitTopOffset = topOffset;
			}
			Log.w("setimage", "Onlayout topOffest = " + topOffset);
			if (bm != null) {
				piv.setImageBitmap(bm, topOffset);
			}
			piv.setVisibility(View.VISIBLE);

			// The flags come from the retained state, so the dialogs reappear only when they were
			// showing before the restart.
			if (m_isShowSplitDialog) {
				splitDialog.show();
			}
			if (m_isShowWebSlideDialog) {
				int selected = Global.isBSStatus ? 0 : 1;
				int arrayID;
				if (getString(R.string.app_name).toLowerCase().contains("airmedia")) {
					arrayID = R.array.webslide_item_gardatix;
				} else {
					arrayID = R.array.webslide_item;
				}
				webslideDialog.setSingleChoiceItems(arrayID, selected, webSlideOnclickListener).show();
			}
		}
	}

	/**
	 * Returns the image frame's y position in the window. It is 0 on Android N and later, and also
	 * 0 when the lookup throws, since the array starts zeroed.
	 */
	public int getLayoutOffset() {
		int[] location = new int[2];
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return 0;
		}
		try {
			pivLinearLayout = (FrameLayout) findViewById(R.id.pivLinearLayout);
			pivLinearLayout.getLocationInWindow(location);
			for (int i = 0; i < location.length; i++) {
				Log.i("test", "onWindowFocusChanged():: pivLinearLayout getLocationInWindow[" + i + "] =" + location[i]);
			}
		} catch (Exception e) {
			Log.e("AWSENDER", "PhotoViewer::correctBitmapLocation " + e);
		}
		return location[1];
	}

	/**
	 * Picks a decode sample size for a source size and a target page size. It returns 1 unless the
	 * source has more pixels than the page. Otherwise it divides the shorter source side by the
	 * matching page side, rounds, and makes an odd result even by adding one. For example,
	 * 3000x2200 on a 1280x720 page gives round(2200/720)=3, which becomes 4. 4000x3000 gives
	 * round(4.17)=4 and stays 4.
	 */
	public static int calculateInSampleSize(int bmWidth, int bmHeight, int reqWidth, int reqHeight) {
		Log.d("AWSENDER", "bmWidth = " + bmWidth + " bmHeight = " + bmHeight + " reqWidth = " + reqWidth + " reqHeight = " + reqHeight);
		int inSampleSize = 1;
		// Compares pixel counts, not individual sides. A wide panorama such as 5000x300 on
		// 1280x720 passes this test but rounds 300/720 down to 0, and 0 is returned unchanged.
		if ((bmWidth * bmHeight) > (reqWidth * reqHeight)) {
			if (bmWidth > bmHeight) {
				inSampleSize = Math.round((float) bmHeight / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) bmWidth / (float) reqWidth);
			}

			if (inSampleSize < 1 || (inSampleSize % 2 == 0)) {

			} else {
				inSampleSize++;
			}
		}

		return inSampleSize;
	}

	/**
	 * Decodes photoPathData[m_nPlayingPhotoIdx] into bm, first downsampled toward the page size
	 * and then cut down until it has at most 2560*810 = 2,073,600 pixels. It then rotates by the
	 * user's turns or the EXIF orientation. It returns false on an unreadable file, on running out
	 * of memory or on any decode exception.
	 */
	public boolean bitmapGen() {
		try {
			Log.i("AWSENDER", "photoPathData.size() = " + photoPathData.size() + "m_nPlayingPhotoIdx = " + m_nPlayingPhotoIdx);
			exifReader = new ExifInterface(photoPathData.get(m_nPlayingPhotoIdx).originalPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// A missing tag reads as -1. Two -1 values make the source size 1 pixel, so the first pass
		// samples at 1 and later passes work from the decoded size.
		ExifInfoHeight = exifReader.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
		ExifInfoWidth = exifReader.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);

		// swap page width and height to match the orientation of the image
		if ((ExifInfoWidth - ExifInfoHeight) < 0 && (bigPageW - bigPageH) > 0 || (ExifInfoWidth - ExifInfoHeight) > 0
				&& (bigPageW - bigPageH) < 0) {
			// Swaps the page when the photo and the page differ in orientation. For example, a
			// 3000x4000 portrait photo turns a 1280x720 page into 720x1280, and the swapped size
			// stays for the next photo.
			final int temp = bigPageW;
			bigPageW = bigPageH;
			bigPageH = temp;
		}
		Log.d("AWSENDER", "original width = " + ExifInfoWidth + " height = " + ExifInfoHeight + "bitmapGen SampleSize ="
				+ bmOption.inSampleSize);
		// decode again until the bitmap has no more than 2560 * 810 pixels
		int sampled = 0;
		try {
			// Worked case on a 1280x720 page: 10000x1000 samples at 2 to 5000x500 (2,500,000
			// pixels, too many). The next pass samples that at 2, which multiplied by the earlier
			// 2 gives 4, and decodes 2500x250.
			do {
				Log.i("AWSENDER", "PhotoViewer() GenBitmap ExifInfoWidth = " + ExifInfoWidth + " ExifInfoHeight =" + ExifInfoHeight
						+ " bigpage W= " + bigPageW + " H = " + bigPageH);

				// Later passes feed the decoded width and height back in as the source size, so
				// their sample size applies on top of the last one and at least doubles it.
				bmOption.inSampleSize = calculateInSampleSize(ExifInfoWidth, ExifInfoHeight, bigPageW, bigPageH);
				if (sampled > 0) {
					bmOption.inSampleSize = sampled * Math.max(2, bmOption.inSampleSize);
				}
				// Kept at least 1 so that a zero from calculateInSampleSize cannot zero out later
				// multiplications.
				sampled = Math.max(1, bmOption.inSampleSize);
				// Once bm exists, replacing it takes bmLock. The first decode has no earlier
				// bitmap that readers could hold.
				if (bm != null) {
					// The same lock ZoomRectThread and RotateThread take before reading bm.
					synchronized (bmLock) {
						bm = decodeJpgStream(photoPathData.get(m_nPlayingPhotoIdx).originalPath, bmOption);
					}
				} else {
					bm = decodeJpgStream(photoPathData.get(m_nPlayingPhotoIdx).originalPath, bmOption);
				}

				// The decoded size becomes the source size for the next pass and for the loop
				// test.
				ExifInfoWidth = bm.getWidth();
				ExifInfoHeight = bm.getHeight();
			} while (bm.getWidth() * bm.getHeight() > (2560 * 810));
		} catch (OutOfMemoryError e) {
			System.gc();
			Log.e("AWSENDER", "GenBitmap outOfMemory ");
			return false;
		} catch (FileNotFoundException e) {
			Log.e("AWSENDER", "the file is not exists file = " + photoPathData.get(m_nPlayingPhotoIdx).originalPath);
			return false;
		} catch (Exception e) {
			Log.e("AWSENDER", "GenBitmap Exception " + e);
			return false;
		}

		if (bm == null) {
			Log.e("AWSENDER", "bm is still null and use decodefile try again file = "
					+ photoPathData.get(m_nPlayingPhotoIdx).originalPath);
			bm = BitmapFactory.decodeFile(photoPathData.get(m_nPlayingPhotoIdx).originalPath);
			if (bm == null) {
				Log.e("AWSENDER", "bm is null file = " + photoPathData.get(m_nPlayingPhotoIdx).originalPath);
				return false;
			}
		}

		Log.d("AWSENDER", "bitmapGen width =" + bm.getWidth() + " height = " + bm.getHeight());

		// Read after decoding. Together with rotateRecord, it decides whether a rotated copy is
		// made.
		ExifInfo = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		Log.i("AWSENDER", "PhotoViewer:: ExifInfo = " + ExifInfo);

		final boolean orientation = ExifInfo != ExifInterface.ORIENTATION_NORMAL;

		// Relational operators bind tighter than & and |, so the test reads: (not NORMAL and not
		// UNDEFINED) or a user turn that is not a multiple of 360.
		if (orientation & ExifInfo != ExifInterface.ORIENTATION_UNDEFINED | (rotateRecord[m_nPlayingPhotoIdx] % 360 != 0)) {
			widthOrig = bm.getWidth();
			heightOrig = bm.getHeight();
			matrix = new Matrix();
			matrix.setRotate(0);

			if (widthOrig > heightOrig) {
				scaleWidth = widthOrig;
				scaleHeight = heightOrig;
			} else if (widthOrig < heightOrig) {
				scaleWidth = heightOrig;
				scaleHeight = widthOrig;
			} else {
				scaleWidth = widthOrig;
				scaleHeight = heightOrig;
			}

			matrix.postScale(scaleWidth, scaleHeight);
			// A user turn replaces the EXIF angle rather than adding to it. For example, 270
			// recorded degrees rotate by 270 whatever the tag says; 360 counts as none, so the
			// EXIF 90, 180 or 270 applies.
			if (rotateRecord[m_nPlayingPhotoIdx] % 360 == 0) {
				if (ExifInfo == ExifInterface.ORIENTATION_ROTATE_180)
					matrix.setRotate(180);
				else if (ExifInfo == ExifInterface.ORIENTATION_ROTATE_90) {
					matrix.setRotate(90);
				} else if (ExifInfo == ExifInterface.ORIENTATION_ROTATE_270) {
					matrix.setRotate(270);
				}
			} else {
				matrix.setRotate(rotateRecord[m_nPlayingPhotoIdx] % 360);
			}
			try {
				// The rotated copy replaces bm under bmLock, and the unrotated source is recycled
				// only once the copy exists.
				synchronized (bmLock) {
					if (bm != null) {
						resizedBM = Bitmap.createBitmap(bm, 0, 0, widthOrig, heightOrig, matrix, true);
					}

					if (resizedBM != null) {
						bm.recycle();
						bm = null;
						bm = resizedBM;
					}
					matrix.reset();
				}
			} catch (OutOfMemoryError e) {
				Log.e("AWSENDER", "PhotoViewer:: create resized bitmap out of memory.");
				return false;
			} catch (Exception e) {
				Log.e("AWSENDER", "GenBitmap Exception " + e);
				return false;
			}
		}
		Log.i("AWSENDER", "PhotoViewer:: bmGen, width = " + bm.getWidth() + ", height = " + bm.getHeight());
		return true;
	}

	/**
	 * Pauses the slide show for the rotation, remembering to resume it, and rotates on
	 * RotateThread behind a loading dialog.
	 */
	public void RotateOnClick(View viewR) {
		Log.i("AWSENDER", "RotateOnClick()");
		m_timer_autoPlay.cancel();
		if (autoPlayFlag) {
			autoPlayFlag = false;
			slideShowStateForRotate = 1;
		}
		RotateThread rotateThread = new RotateThread();
		pd = ProgressDialog.show(PhotoViewer.this, "", getString(R.string.STR_IDX_LOADING));
		pd.show();
		rotateThread.start();
	}

	/**
	 * Prepares a 90-degree turn of the current bm and records it for this photo. setRotate resets
	 * the matrix, so it ends as a pure 90-degree rotation.
	 */
	public void imgRotateFunc() {

		widthOrig = bm.getWidth();
		heightOrig = bm.getHeight();

		if (widthOrig > heightOrig) {
			scaleWidth = widthOrig;
			scaleHeight = heightOrig;
		} else if (widthOrig < heightOrig) {
			scaleWidth = heightOrig;
			scaleHeight = widthOrig;
		} else {
			scaleWidth = widthOrig;
			scaleHeight = heightOrig;
		}

		matrix.postScale(scaleWidth, scaleHeight);
		matrix.setRotate(90);
		rotateRecord[m_nPlayingPhotoIdx] += 90;
	}

	/**
	 * Gives every photo a zero turn.
	 */
	public void initRotateStateFunc() {
		rotateRecord = new int[photoPathData.size()];
		for (int ii = 0; ii < photoPathData.size(); ii++) {
			rotateRecord[ii] = 0;
		}
	}

	/**
	 * Opens and decodes one file with the given options, closing the stream in every case. A
	 * missing file is rethrown so bitmapGen can report it separately.
	 */
	private Bitmap decodeJpgStream(String path, BitmapFactory.Options option) throws FileNotFoundException {
		File file = new File(path);
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e("AWSENDER", "the file is not exists file = " + file.getPath());
			throw e;
		}

		try {
			return BitmapFactory.decodeStream(stream, null, option);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Common handling for client errors: turns auto-play off, pauses, closes the loading dialog
	 * and shows either the conference-mode message or the generic playback error.
	 */
	private void WPSExceptionProcess(WPSException e) {
		Log.e("AWSENDER", "WPSExceptionProcess errorcode = " + e.getErrorCode());
		changeAutoPlayStatus(false);
		changeStatus(Global.MODE_PAUSE);

		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		String mes;
		if (e.getErrorCode() == Error.WPS_CONFERENCE_MODE) {
			mes = getString(R.string.STR_IDX_CONFERENCE_MODE);
		} else {
			mes = getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE);
		}

		Global.MessageBox(this, getString(R.string.STR_IDX_ERROR), mes, null);

		drawButton();
	}

	/**
	 * Long-running sender for zoomed or panned views. It waits for a trigger in m_RectQueue, reads
	 * the current view scope, copies bm into Global.noMaskBuffer, cropping when needed, and sends
	 * it with PlayImageBuffer. It runs until stopToZoom sets stop.
	 */
	class ZoomRectThread extends Thread {
		public static final int STATUS_STANDBY = 0x0;
		public static final int STATUS_WORK = 0x1;
		/**
		 * Read by gallery clicks to wait until a send has finished.
		 */
		public int status = STATUS_STANDBY;
		/**
		 * Volatile so that a stop set from another thread is seen by the loop.
		 */
		volatile boolean stop = false;
		boolean wait = false;
		boolean skip = false;
		Rect rect = null;

		public void run() {

			while (!stop) {
				Log.i("AWSENDER", "m_RectQueue = " + String.valueOf(m_RectQueue));
				// Spins in 10 ms steps until CreatePhotoList has made the queue.
				while (m_RectQueue == null) {
					try {
						TimeUnit.MILLISECONDS.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// STANDBY is set only after an idle 100 ms sleep, so the status returns to STANDBY
				// once the queue has stayed empty through one sleep.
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

				Log.i("test", "zoom");
				// WORK is set before taking the request, so waiters see the thread busy for the
				// whole copy and send.
				status = STATUS_WORK;
				rect = m_RectQueue.poll();
				// The polled rectangle is discarded; the live view scope at this moment is what
				// gets sent.
				rect = piv.getCurRectScope();

				if (rect != null && modeState == Global.MODE_PLAY) {
					// Bounds are inclusive. For example, left 100 and right 739 give a width of
					// 640.
					int rectWidth = rect.right - rect.left + 1;
					int rectHeight = rect.bottom - rect.top + 1;
					int totalByte = bm.getRowBytes() * bm.getHeight();
					// Bits per pixel come from row bytes. For example, a 1000x750 ARGB_8888 bitmap
					// has 4000 row bytes: 3,000,000 total bytes, giving 32 bpp. RGB_565 gives 16.
					int bitmapBpp = totalByte * 8 / (bm.getWidth() * bm.getHeight());
					int length = rectWidth * rectHeight * (bitmapBpp / 8);
					Log.d("AWSENDER", " top = " + rect.top + " left = " + rect.left + " bottom = " + rect.bottom + " right = "
							+ rect.right + " length = " + length);
					// change limit of buffer to capacity, writeposition to zero
					Global.noMaskBuffer.rewind();
					Global.noMaskBuffer.clear();
					long startTime = System.currentTimeMillis();

					synchronized (bmLock) {
						// copyPixelsToBuffer needs room for the whole bitmap, so the shared buffer
						// grows to totalByte. Under the pixel cap that is at most about 8.3 MB at
						// 32 bpp.
						if (totalByte > Global.noMaskBuffer.capacity()) {
							Global.noMaskBuffer = null;
							Global.noMaskBuffer = ByteBuffer.allocate(totalByte);
						}

						bm.copyPixelsToBuffer(Global.noMaskBuffer);

						// A rectangle smaller than the bitmap goes to the native NoMask call
						// together with the bitmap size, the rectangle and the bpp. The buffer
						// limit then becomes the crop length.
						if (rectWidth * rectHeight < bm.getWidth() * bm.getHeight()) {
							PicselJniWrapper.NoMask(Global.noMaskBuffer.array(), bm.getWidth(), bm.getHeight(), rect.top, rect.left, rect.bottom,
									rect.right, bitmapBpp);

							// restrict the buffer to the cropped region
							Global.noMaskBuffer.limit(length);
						} else {
							// The full bitmap at 32 bpp is sent as is unless the global depth
							// differs. In that case, the first and third byte of every 4-byte
							// pixel are exchanged.
							if (bitmapBpp == 32) {
								if (Global.bpp != bitmapBpp) {
									byte[] pixArray = Global.noMaskBuffer.array();

									for (int i = 0; i < bm.getWidth() * bm.getHeight() * bitmapBpp / 8; i += 4) {
										byte tmp = pixArray[i];
										pixArray[i] = pixArray[i + 2];
										pixArray[i + 2] = tmp;
									}
								}
							}
						}
					}

					try {
						long PlayTime = System.currentTimeMillis();
						Log.i("test", "bmw = " + bm.getWidth() + " bmh = " + bm.getHeight() + " rectWidth = " + rectWidth + " rectHeight = "
								+ rectHeight);
						// The buffer is sent with the rectangle's size, which for a full view
						// equals the bitmap size.
						Global.wpsClient.PlayImageBuffer(Global.noMaskBuffer, rectWidth, rectHeight, bitmapBpp, Global.m_pucSplit);
						drawButton();
						Log.e("PERFORMANCE", "Play Imge time" + (System.currentTimeMillis() - PlayTime));
					} catch (WPSException e) {
						Log.e("AWSENDER", "ZoomRectThread PlayImageBuffer " + e);
						String mes;
						if (e.getErrorCode() == Error.WPS_CONFERENCE_MODE) {
							changeStatus(Global.MODE_PAUSE);
							mes = getString(R.string.STR_IDX_CONFERENCE_MODE);
						} else {
							mes = getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE);
							changeStatus(Global.MODE_PAUSE);
						}
						Global.MessageBox(PhotoViewer.this, getString(R.string.STR_IDX_ERROR), mes, null);
					} catch (Exception e) {
						Log.e("test", e + " top = " + rect.top + " left = " + rect.left + " bottom = " + rect.bottom + " right = "
								+ rect.right);
					} finally {
						// Closes the dialog the status button opens when resuming a zoomed view.
						if (pd_playZoomRect != null) {
							pd_playZoomRect.dismiss();
							pd_playZoomRect = null;
						}
						Log.i("PERFORMANCE", "pinch zoom total time" + (System.currentTimeMillis() - startTime));
					}
				} else {
					Log.w("AWSENDER", "PhotoViewer::ZoomRectThread::rect is null");
				}
			}
		}

		public void waitToZoom() {
			Log.i("AWSENDER", "WAIT GenPageThread");
			wait = true;
		}

		public void notifyToZoom() {
			Log.i("AWSENDER", "WAIT GenPageThread");
			wait = false;
		}

		/**
		 * Clears pending requests and stops the loop at its next check. It does not wait for the
		 * thread to end; onRetainNonConfigurationInstance joins it afterwards.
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
	 * First-load worker for a fresh start. It decodes the photo, shows it, starts ZoomRectThread
	 * for WiFi viewing, sends the full bitmap when playing, and then builds the gallery.
	 */
	class InitThread extends Thread {
		public void initThread() {
		}

		public void run() {
			Log.i("AWSENDER", "InitThread");
			// A failed decode shows a dialog whose OK button or cancel finishes the activity.
			if (!bitmapGen()) {

				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(PhotoViewer.this).setMessage(getString(R.string.STR_IDX_WIFIDOC_ERROR_LOADFILE))
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								}).setPositiveButton(getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						}).show();
					}

				});

			} else {

				// Called from this worker thread, not posted to the UI thread.
				piv.setImageBitmap(bm, topOffset);
				zoomRect = new ZoomRectThread();
				// The zoom thread is created in all cases but started only for WiFi viewing.
				if (Global.viewMethod == Global.VIEW_WIFI) {
					zoomRect.start();
				}

				// The full bitmap is sent here directly rather than through m_RectQueue, which
				// does not exist yet at this point.
				if (modeState == Global.MODE_PLAY && Global.viewMethod == Global.VIEW_WIFI) {
					try {
						Global.noMaskBuffer.clear();
						int totalByte = bm.getRowBytes() * bm.getHeight();
						int bitmapBpp = totalByte * 8 / (bm.getWidth() * bm.getHeight());
						// Grows the shared buffer to hold the whole bitmap, then applies the same
						// byte exchange as ZoomRectThread when the depths differ.
						if (totalByte > Global.noMaskBuffer.capacity()) {
							Global.noMaskBuffer = null;
							Global.noMaskBuffer = ByteBuffer.allocate(totalByte);
						}

						bm.copyPixelsToBuffer(Global.noMaskBuffer);
						if (bitmapBpp == 32) {
							if (Global.bpp != bitmapBpp) {
								byte[] pixArray = Global.noMaskBuffer.array();

								for (int i = 0; i < bm.getWidth() * bm.getHeight() * (bitmapBpp / 8); i += 4) {
									byte tmp = pixArray[i];
									pixArray[i] = pixArray[i + 2];
									pixArray[i + 2] = tmp;
								}
							}
						}

						Global.wpsClient.PlayImageBuffer(Global.noMaskBuffer, bm.getWidth(), bm.getHeight(), bitmapBpp, Global.m_pucSplit);
					} catch (WPSException e) {
						e.printStackTrace();
						Log.e("AWSENDER", "PhotoViewer:: onCreate " + e);
						WPSExceptionProcess(e);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("AWSENDER", "initThread, " + e + " bm w = " + bm.getWidth() + " h = " + bm.getHeight() + " buffer size = "
								+ Global.noMaskBuffer.capacity());
					}
					drawButton();
				} else if (modeState == Global.MODE_PAUSE && Global.viewMethod == Global.VIEW_WIFI) {
					changeStatus(Global.MODE_PAUSE);
				} else {
					changeStatus(Global.MODE_PAUSE);
				}

				// CreatePhotoList makes m_RectQueue, which is what releases the waiting
				// ZoomRectThread.
				runOnUiThread(new Runnable() {
					public void run() {
						CreatePhotoList();
						photoGallery.setSelection(m_nPlayingPhotoIdx);
					}
				});
				if (pd != null) {
					pd.dismiss();
				}
			}
		}
	}

	/**
	 * Rotates the displayed bitmap 90 degrees, shows it and, when playing over WiFi, resends it.
	 * It turns the slide show back on if a rotation paused it.
	 */
	class RotateThread extends Thread {
		public void run() {
			imgRotateFunc();
			try {
				// Works from the current bm, so repeated taps stack turns on the already rotated
				// image; the source is recycled under bmLock.
				synchronized (bmLock) {
					resizedBM = Bitmap.createBitmap(bm, 0, 0, widthOrig, heightOrig, matrix, true);
					bm.recycle();
					bm = null;
					bm = resizedBM;
				}

				runOnUiThread(new Runnable() {
					public void run() {
						piv.setImageBitmap(bm, topOffset);
						if (pd != null) {
							pd.dismiss();
							pd = null;
						}
					}
				});

				// Resends the bitmap with the current split, leaving the bars as they are.
				if (modeState == Global.MODE_PLAY && Global.viewMethod == Global.VIEW_WIFI) {
					startPlayImageBuffer(Global.m_pucSplit, false);
				}

				if (slideShowStateForRotate == 1) {
					slideShowStateForRotate = 0;
					autoPlayFlag = true;
					m_timer_autoPlay.start();
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				Log.i("AWSENDER", "RotateThread:: create resized bitmap out of memory.");
				// After running out of memory, it waits one second before the finally block closes
				// the dialog.
				try {
					sleep(1000);
				} catch (InterruptedException ee) {
					ee.printStackTrace();
				}
			} finally {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
			}
		}
	}

	/**
	 * Sends the whole bitmap on a new thread with the given split, optionally hiding the bars
	 * first, and marks playback as playing. When disconnected, it switches to local viewing and
	 * pauses instead.
	 */
	private void startPlayImageBuffer(final byte Split, final boolean hideFunctionBar) {
		Log.i("AWSENDER", "startPlayImageBuffer Split = " + Split + " hideFunctionBar = " + hideFunctionBar);
		// change playing state to play image buffer
		new Thread() {
			@Override
			public void run() {
				Log.i("AWSENDER", "startPlayImageBuffer Split = " + Split + " hideFunctionBar = " + hideFunctionBar);
				// The split is stored globally before sending, so drawButton and later sends use
				// it.
				Global.m_pucSplit = Split;
				if (hideFunctionBar) {
					hideStatusAndThumbLayout();
				}
				if (Global.wpsClient.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED) {
					try {
						// The browser-slide state is sent again before the image when it is on.
						if (Global.isBSStatus) {
							ControlBS();
						}

						Global.noMaskBuffer.clear();
						int totalByte = bm.getRowBytes() * bm.getHeight();
						int bitmapBpp = totalByte * 8 / (bm.getWidth() * bm.getHeight());

						if (totalByte > Global.noMaskBuffer.capacity()) {
							Global.noMaskBuffer = null;
							Global.noMaskBuffer = ByteBuffer.allocate(totalByte);
						}

						bm.copyPixelsToBuffer(Global.noMaskBuffer);
						if (bitmapBpp == 32) {
							if (Global.bpp != bitmapBpp) {
								byte[] pixArray = Global.noMaskBuffer.array();

								for (int i = 0; i < bm.getWidth() * bm.getHeight() * bitmapBpp / 8; i += 4) {
									byte tmp = pixArray[i];
									pixArray[i] = pixArray[i + 2];
									pixArray[i + 2] = tmp;
								}
							}
						}

						// PLAY is set only after the send returns without a WPSException.
						Global.wpsClient.PlayImageBuffer(Global.noMaskBuffer, bm.getWidth(), bm.getHeight(), bitmapBpp, Split);

						changeStatus(Global.MODE_PLAY);
					} catch (WPSException e) {
						e.printStackTrace();
						Log.e("AWSENDER", "Split screen " + e);
						WPSExceptionProcess(e);
					}

				} else {
					// Losing the connection turns this session into local viewing.
					changeStatus(Global.MODE_PAUSE);
					Global.viewMethod = Global.VIEW_LOCALLY;
				}

				if (pd != null) {
					pd.dismiss();
				}
			}
		}.start();
	}

	private void saveRGBToFile(ByteBuffer buf, int length) {
		FileOutputStream os;
		long idx = System.currentTimeMillis() % 10;
		try {
			os = new FileOutputStream(new File("/sdcard/pic/" + idx + ".bmp"));
			os.write(buf.array(), 0, length);
			os.flush();
			os.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
