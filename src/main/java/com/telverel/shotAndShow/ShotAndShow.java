/*
 * Pushes a prepared guide image to a connected receiver through the shared Global.wpsClient, and
 * lets the user pause, resume, choose a split position and switch a browser-slide mode. onCreate
 * reads the device status and capabilities, decodes a guide bitmap small enough for
 * Global.noMaskBuffer, picks play or pause from the device state, and starts
 * CheckNewAddedPhotoService. Playing runs on a worker thread that may first send a BS_ENABLE or
 * BS_DISABLE message, then copies the bitmap into the buffer and sends it. Pausing stops the
 * service, posts an ongoing notification and stops playback on another thread. modeState is the
 * shared play/pause flag; after onCreate it is changed through changeStatus, which persists it.
 */
package com.telverel.shotAndShow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telverel.wps.DeviceCapType;
import com.telverel.wps.IBClient;
import com.telverel.wps.Error;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.R;
import com.gardatix.legacy.airmedia.SplitListAdapter;
import com.gardatix.legacy.airmedia.WPSClientAdapter;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ShotAndShow extends Activity {
	public final int MENU_GROUP_SPLIT = 1;
	public final int MENU_GROUP_CHOOSEDIRECTORY = 2;
	public final int MENU_ITEM_SPLITFULL = Menu.FIRST;
	public final int MENU_ITEM_SPLIT1 = Menu.FIRST + 1;
	public final int MENU_ITEM_SPLIT2 = Menu.FIRST + 2;
	public final int MENU_ITEM_SPLIT3 = Menu.FIRST + 3;
	public final int MENU_ITEM_SPLIT4 = Menu.FIRST + 4;
	
	/**
	 * Guide bitmap, decoded once in onCreate by bitmapGen. playImage copies its pixels for every
	 * send and onDestroy recycles it.
	 */
	private Bitmap m_bm = null;
	
	private Thread showFirstPicThread = null;
	
	/**
	 * Loading dialog shared by several paths. Each show replaces the reference, so a later dismiss
	 * acts on the newest dialog.
	 */
	private ProgressDialog pd;
	private SharedPreferences m_Settings;
	SharedPreferences.Editor editor;
	private NotificationManager mNotificationManager;
	private Intent serviceIntent;
	
	DeviceCapType DeviceCap = null;
	ImageButton btn_play, btn_statusButton, btn_BackToDocAndPhoto, btn_BS, btn_Split;
	RelativeLayout statusLayout = null;
	BitmapFactory.Options opt;
	public int modeState =Global.MODE_PLAY;
	ImageView imgShotAndShowBg = null;
	/**
	 * A single id, so showNotification replaces the shown notification and every cancel call
	 * removes it.
	 */
	private int APP_NOTIFICATION_ID=1;
	String contentTitle = null;
	String contentText1 = null;
	String contentText2 = null;
	String contentText3 = null;
	Notification notification;
	Intent notificationIntent = null;
	PendingIntent contentIntent = null;
	
	AlertDialog.Builder splitDialog = null;
	AlertDialog.Builder webslideDialog = null;
	
	//license reminder
	public boolean m_bNeedRemind =false;
	/**
	 * Built by setReminderTimer and started by checkLicense, so it must be created before
	 * checkLicense runs.
	 */
	private CountDownTimer m_Remindertimer = null;
	AlertDialog.Builder shotAndShowReminder = null;
	
	/**
	 * Only recipient 0x03000001 is handled, and only the first byte is read, as a character. "1"
	 * marks the BS button selected, posted to the UI thread because views may only change there.
	 * "0" and any other value change nothing.
	 */
	WPSClientAdapter.OnForwardMessageListener mOnForwardMessageListener = new WPSClientAdapter.OnForwardMessageListener() {
		@Override
		public void onForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage) {
			if(nRecipientID == 0x03000001) {
				String mes = Character.toString((char)sSendMessage[0]);
				if(mes.equals("1")) {
					ShotAndShow.this.runOnUiThread(new Runnable () {
						public void run() {
							btn_BS.setSelected(true);
						}
					});
				}else if(mes.equals("0")) {

				}
			}
		}
	};


	/**
	 * Sets up the screen, its buttons and the starting play or pause state. The steps that talk to
	 * the device run only when Global.wpsClient exists.
	 */
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.shot_and_show);
        
        // Allows every thread-policy action, so the device calls made on the main thread here,
        // such as GetDeviceStatus and GetDeviceCap, do not trip StrictMode's
        // network-on-main-thread check.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        // Publishes this activity through Global; onDestroy clears it again.
        Global.m_ShotAndShowContext = ShotAndShow.this;
        
        // Without a client the screen finishes below, so these are skipped.
        if(Global.wpsClient != null) {
            Global.wpsClient.SetResLimit(1280, 720, 1024, 768);               
  
            Global.wpsClient.setOnForwardMessage(mOnForwardMessageListener);
        }
		
		btn_statusButton = (ImageButton)findViewById(R.id.StatusButton);
		btn_BackToDocAndPhoto = (ImageButton)findViewById(R.id.backToFunction);
		btn_BS = (ImageButton)findViewById(R.id.BS);
		btn_Split = (ImageButton)findViewById(R.id.Split);
		btn_play = (ImageButton)findViewById(R.id.Play);
		imgShotAndShowBg = (ImageView)findViewById(R.id.imgShotAndShowBg);
		
		statusLayout = (RelativeLayout)findViewById(R.id.StatusLayout);
		
		if(Global.isAlwaysBSOn){
			btn_BS.setSelected(true);
		}else{
			btn_BS.setSelected(false);
		}
		// Alpha 100 out of 255 makes the black status bar translucent over the image.
		statusLayout.setBackgroundColor(Color.BLACK);
		statusLayout.getBackground().setAlpha(100);
		statusLayout.setVisibility(View.VISIBLE);

		opt = new BitmapFactory.Options();
		if(Global.bpp == 16)opt.inPreferredConfig = Bitmap.Config.RGB_565;
		else opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		// Must run before any stopPlayDoc, because showNotification uses the notification and
		// pending intent built here.
		setNotificationContent();
		
		m_Settings = PreferenceManager.getDefaultSharedPreferences(this);
				
		// Shared editor used by changeStatus and by the reminder checkbox. It must exist before
		// the changeStatus call in the finally block below.
		editor = m_Settings.edit();
		
		// finish() does not end this method, so the steps after this if/else still run.
		if(Global.wpsClient == null) {
			this.finish();
		}else {
			// The button is shown only while connected and when bit value 2 is set in Model[22].
			// Example: 0x03 & 2 = 2 shows it, while 0x01 & 2 = 0 hides it.
			if((Global.wpsClient.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED) && (WPSClientAdapter.DevAnnounce.Model[22] & 2) == 2) {
				btn_BS.setVisibility(View.VISIBLE);
			}else {
				btn_BS.setVisibility(View.GONE);
			}
			
			// The split button needs a connection and Model[13] equal to 0x31.
			if((Global.wpsClient.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED) && WPSClientAdapter.DevAnnounce.Model[13]==0x31) {
				btn_Split.setVisibility(View.VISIBLE);			
			}else {
				btn_Split.setVisibility(View.GONE);
			}
			
			
			DeviceCap = new DeviceCapType();
			// Called from the UI thread, runOnUiThread runs this at once, so DeviceCap is filled
			// before bitmapGen reads CUR_DISP_W and CUR_DISP_H.
			runOnUiThread(new Runnable() {public void run(){createWPSConnection();}});
			m_bm = bitmapGen();
			
			byte DEV_STATUS[] = new byte[2];
			try {
				Global.wpsClient.GetDeviceStatus(DEV_STATUS);
				// A zero status byte means play. A nonzero byte means pause, except play when this
				// sender is not conference control and Global.isCalledByConferenceControl is set.
				// IsConferenceControl is checked first, so it wins over that flag.
				if(DEV_STATUS[0] !=0){//not idle
					if(Global.wpsClient.IsConferenceControl()){  //conference mode
						modeState =Global.MODE_PAUSE;
					}else if(Global.isCalledByConferenceControl) { //quickguide
						modeState =Global.MODE_PLAY;
					}else{ //not conference mode
						modeState =Global.MODE_PAUSE;
					}
				}else{//idle
					modeState =Global.MODE_PLAY;
				}
				if(modeState==Global.MODE_PLAY){
					StartPlayImage();
				}
			} catch (WPSException e) {
				e.printStackTrace();
				Log.e("AWSENDER", "ShotAndShow Oncreate " + e);
			}finally{
				// Runs even when GetDeviceStatus throws. modeState then keeps its initial
				// MODE_PLAY, but StartPlayImage was not called.
				changeStatus(modeState);
			}
		}
		
		// Loads the stored paths, with the current Global values as defaults.
		Global.m_ScreenShotPath	= m_Settings.getString(this.getString(R.string.PREF_IDX_SCREEN_SHOT_PATH), Global.m_ScreenShotPath);
		Global.m_CameraPath		= m_Settings.getString(this.getString(R.string.PREF_IDX_CAMERA_PATH),      Global.m_CameraPath);

		// stopPlayDoc, chooseDirectory and onDestroy stop this service; play paths and onResume
		// start it again.
		serviceIntent = new Intent(ShotAndShow.this, CheckNewAddedPhotoService.class);
		startService(serviceIntent);
		
		// 5*60*1000 = 300000 ms, so the countdown lasts five minutes with one tick per period.
		// Nothing starts it unless checkLicense decides a reminder is needed.
		setReminderTimer(5*60*1000, 5*60*1000);
		
		checkLicense();
		
		// The preference defaults to true, so the dialog appears until the user ticks the
		// checkbox.
		if(m_Settings.getBoolean(this.getString(R.string.PREF_IDX_SHOTANDSHOWREMINDER), true)){
			LinearLayout shotAndShow_layout = (LinearLayout)getLayoutInflater().inflate(R.layout.s_s_meesage, null);
			CheckBox dontRemindCheckBox = (CheckBox)shotAndShow_layout.findViewById(R.id.dont_remind_me);
			shotAndShowReminder =  new AlertDialog.Builder(this)
			.setView(shotAndShow_layout)
			.setTitle(R.string.STR_IDX_WARNING)
            .setPositiveButton(R.string.STR_IDX_SETTING, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	chooseDirectory();
                	dialog.dismiss();
                }
            })
            .setNegativeButton(com.gardatix.legacy.airmedia.R.string.STR_IDX_CANCEL, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            dialog.dismiss();
		        }
		    });
			shotAndShowReminder.show();
            // Each toggle commits the preference at once, whichever button later closes the
            // dialog. The listener is attached after show() to the same view object.
            dontRemindCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        		@Override
        		public void onCheckedChanged(CompoundButton buttonView,
        				boolean isChecked) {
        			if(isChecked){
        				editor.putBoolean(ShotAndShow.this.getString(R.string.PREF_IDX_SHOTANDSHOWREMINDER), false);
        			}else{
        				editor.putBoolean(ShotAndShow.this.getString(R.string.PREF_IDX_SHOTANDSHOWREMINDER), true);	
        			}
        			editor.commit();
        		}
        	});
		}

        // Finishes directly without the StopAll round trip that the hardware Back key performs.
        btn_BackToDocAndPhoto.setOnClickListener(new ImageButton.OnClickListener(){
        	public void onClick(View v) {
        		finish();
        	}
        });
		
		// StartPlayImage calls changeStatus again and shows its own loading dialog. Restarting the
		// service and cancelling the notification undo what stopPlayDoc set up.
		btn_play.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){
				Log.i("AWSENDER", "ShotAndShow PlayButton");
				hideStatusLayout();
				changeStatus(Global.MODE_PLAY);
				StartPlayImage();
		        startService(serviceIntent);
				drawButton();
				if (mNotificationManager != null)
					mNotificationManager.cancel(APP_NOTIFICATION_ID);
			}
		});

		// In pause this resumes just like the play button. In play, stopPlayDoc runs on a new
		// thread behind a loading dialog. That dialog closes once stopPlayDoc returns, which
		// happens before its own worker finishes StopPlayImage.
		btn_statusButton.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){
				Log.v("AWSENDER", "ShotAndShow:: Click PlayPause Button, modeState = " + modeState);
				if(modeState == Global.MODE_PAUSE){
					Log.v("AWSENDER", "ShotAndShow:: Click PlayPause Button, Global.MODE_PAUSE");
					changeStatus(Global.MODE_PLAY);
					StartPlayImage();
					if (mNotificationManager != null)
						mNotificationManager.cancel(APP_NOTIFICATION_ID);
				}else if(modeState == Global.MODE_PLAY){
					Log.v("AWSENDER", "ShotAndShow:: Click PlayPause Button, Global.MODE_PLAY");
					pd = ProgressDialog.show(ShotAndShow.this, "", getString(R.string.STR_IDX_LOADING));
					new Thread() {
						public void run() {
							stopPlayDoc();
							if(pd != null) pd.dismiss();

						}
					}.start();
				}
				hideStatusLayout();
			}
		});
		
		drawButton();		
	}

	/**
	 * Any finger lift toggles the status bar. hideStatusLayout hides it only outside portrait, so
	 * in portrait a tap on a visible bar leaves it shown.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:{
				Log.d("AWSENDER", "ShotAndShow, ACTION_UP");
				if (statusLayout.getVisibility() == RelativeLayout.GONE) {
					statusLayout.setVisibility(RelativeLayout.VISIBLE);
				} else {
					hideStatusLayout();
				}
			}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Always returns true. The BS message goes out before the image, so the receiver's mode is set
	 * before the first frame, and the loading dialog stays up until both finish.
	 */
	protected boolean StartPlayImage()
	{
		Log.d("AWSENDER", "ShotAndShow:: StartPlayMedia() ");
		boolean bRet = true;
		changeStatus(Global.MODE_PLAY);
		pd = ProgressDialog.show(ShotAndShow.this, "", getString(R.string.STR_IDX_LOADING));
		showFirstPicThread = new Thread() {
			public void run() {

				if(Global.isBSStatus){
					ControlBS();
				}
        		playImage();
				pd.dismiss();
			}
		};
		showFirstPicThread.start();
		
		return bRet;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:{

				Log.v("AWSENDER", "ShotAndShow:: onKeyDown() KEYCODE_BACK");
				// The loading dialog cannot be cancelled. The activity finishes after StopAll
				// whether it succeeded or not. A loading dialog it replaces is closed first.
				if (pd != null)
					pd.dismiss();
				pd = ProgressDialog.show(this, "", getString(R.string.STR_IDX_LOADING), true, false);
				new Thread() {
					public void run() {
						try {
							// StopAll is a device call, so it runs on this worker thread. An error
							// still ends in finish() after its message.
							Global.wpsClient.StopAll();
							
						} catch (WPSException e1) {
							Log.e("AWSENDER", "Shot&Show:: ",e1);
							String mes = null;
							if(e1.getErrorCode()==Error.WPS_CONFERENCE_MODE) {
								mes = getString( R.string.STR_IDX_CONFERENCE_MODE);
							}else {
								mes = getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE);
							}
							Global.MessageBox(ShotAndShow.this, getString(R.string.STR_IDX_ERROR), mes, null);
						}
						if (pd != null)
							pd.dismiss();
						
						ShotAndShow.this.finish();
					}
				}.start();
				// Handled here: the superclass would finish at once, before StopAll ends.
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * serviceIntent is non-null once onCreate has run, so even the first resume starts the service
	 * again. A fresh intent without extras replaces the one clickSplit built with the "split"
	 * action.
	 */
	@Override
	protected void onResume() {
		if (serviceIntent!=null)
		{
			serviceIntent = new Intent(ShotAndShow.this, CheckNewAddedPhotoService.class);
			startService(serviceIntent);
		}

		super.onResume();
		Log.i("AWSENDER", "ShotAndShow:: onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("AWSENDER", "ShotAndShow:: onPause()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("AWSENDER", "ShotAndShow:: onStop()");
	}

	/**
	 * stopPlayDoc posts the notification, and the cancel further down removes it. That cancel has
	 * to come after stopPlayDoc, or the notification would stay up after the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("AWSENDER", "ShotAndShow:: onDestroy()");
			stopPlayDoc();
          if (serviceIntent!=null)
          {
           this.stopService(serviceIntent);
          }
          if(m_Remindertimer.start()!=null){
              m_Remindertimer.cancel();
          }
        if (mNotificationManager!=null)
          mNotificationManager.cancel(APP_NOTIFICATION_ID);
		Global.m_ShotAndShowContext = null;
		// m_bm is null when onCreate found no client.
		if (m_bm != null)
			m_bm.recycle();
		m_bm = null;
    	System.gc();
	}

	/**
	 * Public pause entry: sets pause and then stops playback, which also stops the service and
	 * posts the notification.
	 */
	public void onStopPlayImage() {
		Log.i("AWSENDER", "ShotAndShow:: onStopPlayImage()");
		changeStatus(Global.MODE_PAUSE);
		stopPlayDoc();
	}
	
	/**
	 * Stores the split byte in Global before replaying, so playImage sends with the new split. The
	 * work is posted to the UI thread because StartPlayImage creates a ProgressDialog, and
	 * exceptions are only logged.
	 */
	public void onStartPlayImage(byte pucSplit) {
		Log.d("AWSENDER", "ShotAndShow::onStartPlayImage() pucSplit = " + pucSplit);
		Global.m_pucSplit = pucSplit;

		runOnUiThread(new Runnable() {
			public void run() {
				changeStatus(Global.MODE_PLAY);
				try {
					StartPlayImage();
					startService(serviceIntent);
					if (mNotificationManager!=null)
						mNotificationManager.cancel(APP_NOTIFICATION_ID);
		        } 
		        catch (Exception e){
		        	Log.e("AWSENDER", "ShotAndShow::onStartPlayImage " + e);
		        }
			}
		});
	}
	
	
	/**
	 * The status change, service stop and notification happen right away on the calling thread,
	 * while the device calls run on a new thread. SetIgnoreNCC(false) is sent only if
	 * StopPlayImage did not throw.
	 */
	public void stopPlayDoc()
	{
		Log.i("AWSENDER", "ShotAndShow:: stopPlayDoc()");
		changeStatus(Global.MODE_PAUSE);
		stopService(serviceIntent);
		showNotification(contentText1);

		new Thread() {
			public void run() {
				String mes = null;
				try {
					Global.wpsClient.StopPlayImage();
					Global.wpsClient.SetIgnoreNCC(false);
				} catch (WPSException e1) {
					Log.e("AWSENDER", "ShotAndShow:: ",e1);
					// WPS_CONFERENCE_MODE selects the conference-mode message; every other code
					// gets the generic play-image error.
					if(e1.getErrorCode()==Error.WPS_CONFERENCE_MODE) {
						mes = getString(R.string.STR_IDX_CONFERENCE_MODE);
					}else {
						mes = getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE);
					}
					Global.MessageBox(ShotAndShow.this, getString(R.string.STR_IDX_ERROR), mes, null);
				}catch(Exception e) {
					Log.e("AWSENDER", "ShotAndShow:: ",e);
				}
			}
		}.start();
	}

	/**
	 * Two independent tries: a failed status read shows a disconnected dialog but still attempts
	 * GetDeviceCap. On either failure the dialog's OK button calls Global.backToFirstPage(true). A
	 * reported 24 bpp is stored as 32; other values, such as 16, stay as they are. If GetDeviceCap
	 * throws, DeviceCap keeps the values it was constructed with.
	 */
	private void createWPSConnection(){
		// Check if device is connected
		byte DEV_STATUS[] = new byte[2];
		try {
			Global.wpsClient.GetDeviceStatus(DEV_STATUS);
			Log.e("PERFORMANCE", "onCreate Device Status = " + DEV_STATUS[0]);
		} catch (WPSException e3) {
			Log.e("AWSENDER", "ShotAndShow::onCreate GetDeviceStatus Error " + e3.toString());
     		AlertDialog.Builder alert = new AlertDialog.Builder(ShotAndShow.this)
			.setMessage(R.string.STR_IDX_DEV_DISCONNECTED)
			.setPositiveButton(this.getString(R.string.STR_IDX_OK),  new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {
					Global.backToFirstPage(true);
				}
			});
			alert.show();
		}
		
		// get device cap
		try {
			Global.wpsClient.m_CmdClient.GetDeviceCap(DeviceCap);
			if(DeviceCap.CUR_DISP_ACTUAL_BPP == 24) {
				DeviceCap.CUR_DISP_ACTUAL_BPP = 32;
			}
			
		} catch (WPSException e1) {
			Log.e("AWSENDER", "ShotAndShow::onCreate GetDeviceCap" + e1.toString());			
			AlertDialog.Builder alert = new AlertDialog.Builder(ShotAndShow.this)
				.setMessage(R.string.STR_IDX_DEV_DISCONNECTED)
				.setPositiveButton(this.getString(R.string.STR_IDX_OK),  new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1) {
						Global.backToFirstPage(true);
					}
				});
			alert.show();
		}
	}
	
	/**
	 * Reuses the single Notification object and id, so each call replaces what is shown. It
	 * requires setNotificationContent to have run first.
	 */
	private void showNotification(String contentText){
		notification.setLatestEventInfo(
				this,
	             contentTitle,
	             contentText,
	             contentIntent);
		mNotificationManager.notify(
				APP_NOTIFICATION_ID,
				notification);
	}
	
	/**
	 * Starts the reminder only when m_LicensedType is not 8226 and Model[21] is not 0x31.
	 * Model[21] equal to 0x31 never starts it, whatever the license type. Example: type 8226 with
	 * Model[21] 0x30 reaches the last branch, and no reminder runs.
	 */
	private void checkLicense()
	{
		if( (Global.m_LicensedType != 8226 && WPSClientAdapter.DevAnnounce.Model[21] != 0x31))
		{
			Log.w("AWSENDER", "DocViewer:: Not-Licensed android sender vs non-android-support receiver. Start disturbing mechanism.");
			m_bNeedRemind = true;
			m_Remindertimer.start();
		}
		else if(WPSClientAdapter.DevAnnounce.Model[21] == 0x31)
		{
			Log.i("AWSENDER", "DocViewer:: This is a not-licensed sender but an android-supported receiver.");
			m_bNeedRemind = false;
		}	
		else
		{
			Log.i("AWSENDER", "DocViewer:: This is a licensed sender.");
			m_bNeedRemind = false;
		}			
	}
	
	/**
	 * Ticks only log. When the countdown ends, onFinish pauses playback and shows a reminder. Both
	 * "later" and cancelling the dialog restart the same timer for another full delay, so the
	 * reminder keeps coming back.
	 */
	protected void setReminderTimer(int delay, int tick) 
	{
		Log.v("AWSENDER", "DocViewer:: setTimer()" );
		m_Remindertimer = new CountDownTimer(delay, tick) 
		{
			public void onTick(long millisUntilFinished) 
			{
				Log.w("AWSENDER", "seconds remaining: " + millisUntilFinished / 1000);
			}
			
			public void onFinish() 
			{
				stopPlayDoc();

				new AlertDialog.Builder(ShotAndShow.this)
				.setTitle(ShotAndShow.this.getString(R.string.STR_IDX_REMINDER))
				.setMessage(ShotAndShow.this.getString(R.string.STR_IDX_REMINDER_MSG))
				.setNegativeButton(ShotAndShow.this.getString(R.string.STR_IDX_LATER), new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int whichButton) 
				    {
						Log.w("AWSENDER", "m_timer::On Later click");
						m_Remindertimer.start();
				    }
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0) 
					{
						Log.w("AWSENDER", "m_timer::OnCancelListener");
	                	m_Remindertimer.start();
					}
	            }).show();
			}	        	
		};
	}
	
	/**
	 * The service stops while the config screen is open, and onResume starts it again on return.
	 */
	public void chooseDirectory() {
		if (serviceIntent !=null ){
			this.stopService(serviceIntent);
		}

		Intent intent = new Intent();
		intent.setClass(this, ShotAndShowConfig.class);
		startActivity(intent);
	}
	
	/**
	 * Posts to the UI thread, so worker threads such as playImage and clickWebSlide can call it.
	 * Both modes use the same image, and the selected state tells them apart. BS is shown selected
	 * if either the always-on flag or the current status is set. Split value -128 is the full icon
	 * and 1 to 4 pick their own icons; any other value leaves the icon as it is.
	 */
	private void drawButton() {
		ShotAndShow.this.runOnUiThread(new Runnable() {
			public void run() {
				if (modeState == Global.MODE_PAUSE) {
					btn_statusButton.setImageResource(R.drawable.btn_play_stop);
					btn_statusButton.setSelected(false);
				} else if (modeState == Global.MODE_PLAY) {
					btn_statusButton.setImageResource(R.drawable.btn_play_stop);
					btn_statusButton.setSelected(true);
				}
				if (Global.isAlwaysBSOn) {
					btn_BS.setSelected(true);
				} else if (Global.isBSStatus) {
					btn_BS.setSelected(true);
				} else {
					btn_BS.setSelected(false);
				}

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
	 * Hides the bar only when the orientation is not portrait, so the bar always stays visible in
	 * portrait.
	 */
	protected void hideStatusLayout() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (Global.wpsClient.getScreenOrientation(ShotAndShow.this) != Configuration.ORIENTATION_PORTRAIT) {
					statusLayout.setVisibility(RelativeLayout.GONE);
				}
			}
		});
	}
	
	/**
	 * Posted to the UI thread, so modeState changes only when the Runnable runs, and a read right
	 * after the call may still see the old value. The value is persisted under Global.MODEKEY, and
	 * the big play button shows only in pause.
	 */
	protected void changeStatus(final int Status) {
		runOnUiThread(new Runnable() {
			public void run() {
				modeState = Status;
				editor.putInt(Global.MODEKEY, modeState);
				editor.commit();

				if (Status == Global.MODE_PAUSE) {
					btn_play.setVisibility(View.VISIBLE);
				} else {
					btn_play.setVisibility(View.GONE);
				}
	        	
				drawButton();
			}
	    });
	}

	public void splitOnClick(View view) {
		showSplitChoiceDialog();
	}
	
	public void bsOnClick(View view) {
		showWebSlideChoiceDialog();
	}
	
	/**
	 * Maps the stored split to a list row: -128 gives row 0, and 1 to 4 give the same row. Any
	 * other value falls back to row 0.
	 */
	private void showSplitChoiceDialog() {
		SplitListAdapter splitAdapter = new SplitListAdapter(this);
		int CheckItem = 0;
		switch (Global.m_pucSplit) {
			case -128:
				CheckItem = 0;
				break;
			case 1:
				CheckItem = 1;
				break;
			case 2:
				CheckItem = 2;
				break;
			case 3:
				CheckItem = 3;
				break;
			case 4:
				CheckItem = 4;
				break;
		}
		
		splitDialog = new AlertDialog.Builder(this)
         .setTitle(R.string.STR_IDX_PROJECTIONOPTION) 
         .setSingleChoiceItems(splitAdapter, CheckItem, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface outSideDialog, int splitOption) {
                	 try {
                		 // The dialog is dismissed before clickSplit and again in finally, so it
                		 // closes even when a WPSException sends the flow to WPSExceptionProcess,
                		 // which switches to pause.
                		 outSideDialog.dismiss();
						 clickSplit(outSideDialog, splitOption);
                	 } catch (WPSException e) {
                		 e.printStackTrace();
                		 WPSExceptionProcess(e);
                	 }finally {
                		 outSideDialog.dismiss();
                	 }
                 }
         }
         );
		splitDialog.show();
	}
	
	/**
	 * The choice is applied first so GetSelectFormat can be asked about it with JPEG as the
	 * requested format. A non-full split whose answer is null, LZO_FMT or XLZO_FMT is rolled back
	 * and an error appears after 250 ms. Example: previous -128, option 2, answer LZO_FMT leaves
	 * the split at -128. Option 0, full, is accepted whatever the format. Accepted choices restart
	 * the service with the "split" action and set play without sending an image here. Under
	 * conference control only the error is shown and the split is unchanged.
	 */
	private void clickSplit(DialogInterface dialog, int splitOption) throws WPSException {
		if(!Global.wpsClient.IsConferenceControl()) {
			byte split = Global.m_pucSplit;
			
			switch (splitOption) {
				case 0:
					Global.m_pucSplit = -128;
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
			
			//Check the sub format
			IBClient.IB_FORMAT supFormat = Global.wpsClient.GetSelectFormat(Global.m_pucSplit, IBClient.IB_FORMAT.JPEG_FMT);
			Log.i("clint", "supFormat = " + supFormat + " LZO_FMT = " + IBClient.IB_FORMAT.LZO_FMT + " XLZO_FMT = " + IBClient.IB_FORMAT.XLZO_FMT);
			
			if(Global.m_pucSplit != -128 && 
					(supFormat == null || supFormat == IBClient.IB_FORMAT.LZO_FMT || supFormat == IBClient.IB_FORMAT.XLZO_FMT)){
				Global.m_pucSplit = split;
				dialog.dismiss();
				new CountDownTimer(250, 250) {
	                 public void onTick(long millisUntilFinished) {}
	                 public void onFinish() {
						String mes = getString(R.string.STR_IDX_NOSUPLZO);
						Global.MessageBox(ShotAndShow.this, getString(R.string.STR_IDX_ERROR), mes, null);
	                }
				}.start();
	         }else{
	   			hideStatusLayout();
	   			serviceIntent = new Intent(ShotAndShow.this, CheckNewAddedPhotoService.class);
	   			serviceIntent.putExtra("action", "split");
	   			startService(serviceIntent);
	   			changeStatus(Global.MODE_PLAY);
	   			drawButton();
	         }
		}else{
			new CountDownTimer(250, 250) {
                 public void onTick(long millisUntilFinished) {}
                 public void onFinish() {
						String mes =  getString( R.string.STR_IDX_CONFERENCE_MODE);
						Global.MessageBox(ShotAndShow.this, getString(R.string.STR_IDX_ERROR), mes, null);
                }
			}.start();
		}
	}
	
	/**
	 * Row 0 means on and row 1 means off, preselected from Global.isBSStatus. The title and item
	 * array depend on whether the app name contains a fixed substring, compared in lower case.
	 * When always-on is set, a toast appears instead of the dialog.
	 */
	private void showWebSlideChoiceDialog(){
    	int CheckedItem = 0;
    	if(Global.isBSStatus) {
    		CheckedItem = 0;
    	} else {
    		CheckedItem = 1;
    	}

    	String title;
    	int arrayID;

    	String appName = getString(R.string.app_name);
    	if (appName.toLowerCase().contains("airmedia")) {
    		title = getString(R.string.STR_IDX_SWITCHWEBSLIDE_GARDATIX);
        	arrayID = R.array.webslide_item_gardatix;
        } else {
        	title = getString(R.string.STR_IDX_SWITCHWEBSLIDE);
        	arrayID = R.array.webslide_item;
		}

		if(!Global.isAlwaysBSOn){
	    	webslideDialog = new AlertDialog.Builder(this).
	    		setCancelable(true).
	    		setTitle(title).
	    		setSingleChoiceItems(arrayID, CheckedItem, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface outSideDialog, int webSlideOption) {
							Log.i("AWSENDER", "PhotoViewer webslide which = "+ webSlideOption );
							clickWebSlide(outSideDialog, webSlideOption);
						}
	    		});
	    	webslideDialog.show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ShotAndShow.this, "Remote view always active.", Toast.LENGTH_LONG).show();
				}
			});
		}
    }
	
	/**
	 * Options other than 0 and 1 leave the flag unchanged, yet the message is still sent. Any
	 * earlier loading dialog is closed before a new one replaces the reference. The worker resends
	 * the image only in play mode, so the receiver gets a frame under the new setting.
	 */
	private void clickWebSlide(DialogInterface outSideDialog, int webSlideOption){
		if(webSlideOption == 0) {	
			Global.isBSStatus = true;
		}else if(webSlideOption == 1) {
			Global.isBSStatus = false;
		}
		
		if(pd != null){
			pd.dismiss();
		}
		pd = ProgressDialog.show(ShotAndShow.this, "", getString(R.string.STR_IDX_LOADING));
		new Thread() {
			public void run() {
				ControlBS();
				if(modeState == Global.MODE_PLAY) {
					playImage();
				}
				drawButton();
				
				if(pd != null){
					pd.dismiss();
				}
			}
		}.start();
		outSideDialog.dismiss();
	}
	
	/**
	 * Sends the text as bytes in the platform default charset to recipient 0x01000001, with a
	 * 128-byte reply buffer. Returns true only when ForwardMessage did not throw. The toast text
	 * depends on the new state and on the app name.
	 */
	private boolean ControlBS() {
		boolean bRet = false;

		ByteBuffer replyBuf = ByteBuffer.allocate(128);

		String strSendMessage;
		if(Global.isBSStatus) {
			strSendMessage = "BS_ENABLE";
		}else {
			strSendMessage = "BS_DISABLE";
		}

		byte []strSendBuf = strSendMessage.getBytes();
		try {
			Global.wpsClient.ForwardMessage(0x01000001, strSendBuf.length, strSendBuf, replyBuf);
			bRet = true;

			runOnUiThread(new Runnable() {
               public void run() {
            	   String appName = getString(R.string.app_name);
            	   if(Global.isBSStatus) {
            		   if (appName.toLowerCase().contains("airmedia")) {
                		   Toast.makeText(ShotAndShow.this, getString(R.string.STR_IDX_BROWSERSLIDE_ON_GARDATIX), Toast.LENGTH_LONG).show();
                	   } else {
                		   Toast.makeText(ShotAndShow.this, getString(R.string.STR_IDX_BROWSERSLIDE_ON), Toast.LENGTH_LONG).show();
                	   }
            	   }else {
            		   if (appName.toLowerCase().contains("airmedia")) {
            			   Toast.makeText(ShotAndShow.this, getString(R.string.STR_IDX_BROWSERSLIDE_OFF_GARDATIX), Toast.LENGTH_LONG).show();
					   } else {
            			   Toast.makeText(ShotAndShow.this, getString(R.string.STR_IDX_BROWSERSLIDE_OFF), Toast.LENGTH_LONG).show();
					   }
            	   }
               }
            });
		} catch (WPSException e) {
			Log.e("AWSENDER", "ControlBS " + e);
		}

		return bRet;
	}
	
	/**
	 * Re-applies the landscape-only hiding after rotation.
	 */
	@SuppressWarnings("deprecation")
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		hideStatusLayout();
	}

	/**
	 * inSampleSize starts at 0 and becomes 1 on the first pass, and each further pass decodes
	 * again with a larger sample until the pixel bytes fit Global.noMaskBuffer. Receivers with at
	 * least 1280*720 = 921600 pixels get the 720 resource; for example, 1280x800 = 1024000 does.
	 * inScaled false skips density scaling, so the size in pixels follows the resource. Example at
	 * bpp 16: a 1280x720 decode needs 1843200 bytes, and sample 2 gives 640x360, which needs
	 * 460800 bytes.
	 */
	public Bitmap bitmapGen() {
		Bitmap bm = null;

		BitmapFactory.Options quickGuideOpt = new BitmapFactory.Options();
		if(Global.bpp==16)quickGuideOpt.inPreferredConfig = Bitmap.Config.RGB_565;
		else quickGuideOpt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		int bitmapcap;
		int noMaskBuffercap;
		quickGuideOpt.inSampleSize = 0;
		quickGuideOpt.inScaled = false;
		// Increase the sample size until the quick guide fits into the buffer
		while(true){
		   
			quickGuideOpt.inSampleSize = quickGuideOpt.inSampleSize+1;
			int receiver_width = DeviceCap.CUR_DISP_W;
			int receiver_height = DeviceCap.CUR_DISP_H;
						
			if(receiver_width * receiver_height >= (1280*720)){
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.ss_qg_android_720, quickGuideOpt);
			}else{
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.ss_qg_android_xga, quickGuideOpt);
			}
			
			bitmapcap = bm.getWidth() * bm.getHeight() * (Global.bpp / 8);
			noMaskBuffercap = Global.noMaskBuffer.capacity();
			Log.i("clint", "w = " + bm.getWidth() + " h = " + bm.getHeight() + " bitmap cap = " +  bitmapcap + " noMaskBuffercap = " + noMaskBuffercap);
			if(bm == null)break;
			if(bm.getWidth() * bm.getHeight() * (Global.bpp / 8) <= Global.noMaskBuffer.capacity())break;
		}

		return bm;
	}
	
	/**
	 * The ongoing and no-clear flags stop the user from swiping the notification away. Tapping it
	 * reopens this activity through a PendingIntent with request code 0 and no flags.
	 */
	public void setNotificationContent(){
		contentTitle = (getString(R.string.app_name) + " " + getString(R.string.STR_IDX_SCREEN_IS_RUNNING));
		contentText1 = (getString(R.string.STR_IDX_SCREEN_TAP_TO_RETURN_TO) + " " + getString(R.string.app_name));
		contentText2 = getString(R.string.STR_IDX_NOTIFICATION_SENDING_PHOTO);
		contentText3 = getString(R.string.STR_IDX_NOTIFICATION_SENDING_PHOTO_FINISHED);
		
		notification = new Notification(
				R.drawable.notification,
	             getString(R.string.app_name) + " " + getString(R.string.STR_IDX_SCREEN_IS_RUNNING),
	             System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		mNotificationManager =
	             (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		notificationIntent = new Intent(this, ShotAndShow.class);
		
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	}

	
	/**
	 * Runs on worker threads. clear() resets the buffer position so the pixels are copied from its
	 * start. The width, height, Global.bpp and current split go along with the buffer. A
	 * WPSException switches to pause through stopPlayDoc and shows a message chosen by error code.
	 * Other exceptions, such as copyPixelsToBuffer failing on a buffer that is too small, are only
	 * logged.
	 */
	public void playImage()
    {
    	try {
    		if(m_bm != null) {// in case of middle size will load oom
	    		Log.i("AWSENDER", "ShotAndShow playMedia() bm.getWidth = " + m_bm.getWidth() + "bm.getHeight= " + m_bm.getHeight());
	    		Global.noMaskBuffer.clear();

	    		m_bm.copyPixelsToBuffer(Global.noMaskBuffer);
	    		Global.wpsClient.PlayImageBuffer(Global.noMaskBuffer, m_bm.getWidth(), m_bm.getHeight(), Global.bpp, Global.m_pucSplit);

				drawButton();
    		}else {
    			Log.i("AWSENDER", "ShotAndShow:: bm decode false(quik guide)");
    			m_bm = null; 
    		}
    	} catch (WPSException e) {			
			stopPlayDoc();
			Log.e("AWSENDER", "ShotAndShow::playMedia " ,e);
			String mes = null;
			if(e.getErrorCode() == Error.WPS_CONFERENCE_MODE) {
				mes = getString( R.string.STR_IDX_CONFERENCE_MODE);
			}else {
				mes = getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE);
			}
			Global.MessageBox(this, getString(R.string.STR_IDX_ERROR), mes, null);
		} catch(Exception e){
			e.printStackTrace();
			Log.e("AWSENDER", "ShotAndShow::playMedia " + e + " Global.noMaskBuffer capacity = " + Global.noMaskBuffer.capacity());
		}
    }
	
	private void getResDataToBuffer(int id, ByteBuffer byteBuffer) {
		try {
			InputStream ins = this.getResources().openRawResource(id);
			int size = ins.available();
			if(Global.noMaskBuffer.array().length < size)
				Log.e("AWSENDER", "ShotAndShow getResDataToBuffer Buffer size is smaller than resource id = " + id);
			
			byte[] buf = new byte[4096];
			byteBuffer.clear(); // clear buffer indicator
			while ((ins.read(buf)) != -1) {
				byteBuffer.put(buf);
			}
			ins.close();
		} catch (Exception e) {
			Log.e("AWSENDER", "MainApplication:: " + e.getMessage());
		}
	}
	
	/**
	 * Sets pause and shows the error, but unlike stopPlayDoc it does not stop the service or the
	 * device playback. The loading dialog reference is cleared so later null checks skip it.
	 */
	private void WPSExceptionProcess(WPSException e) {
		Log.e("AWSENDER", "WPSExceptionProcess errorcode = " + e.getErrorCode());
		changeStatus(Global.MODE_PAUSE);
		if ( pd != null )
		{
			pd.dismiss();
			pd = null;
		}
		String mes = null;
		if(e.getErrorCode()==Error.WPS_CONFERENCE_MODE) {
			mes =  getString( R.string.STR_IDX_CONFERENCE_MODE);
		}else
		{
			mes = getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE);
		}
		Global.MessageBox(ShotAndShow.this, getString(R.string.STR_IDX_ERROR), mes, null);
		drawButton();
	}
}
