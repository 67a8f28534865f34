/*
 * Hub screen shown once a connection to a receiver exists. From it the user opens the document
 * list, the picture list, the web viewer or the shot feature, and the title shows whether a
 * connection is up. On creation it allocates the shared Global.noMaskBuffer once, sized from bpp
 * and the screen, and it may forward straight to a list or viewer when launched with an attachment
 * extra. onStartPlayImage later decodes a placeholder image into that same buffer and sends it on
 * a worker thread, and stopPlayDoc ends playback. The static bm and several Global fields are
 * shared with other code, so onDestroy recycles bm and resets a global flag.
 */
package com.gardatix.legacy.airmedia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telverel.shotAndShow.ConfigWizard;
import com.telverel.shotAndShow.ShotAndShow;
import com.telverel.viewer.DocViewer;
import com.telverel.viewer.PhotoViewer;
import com.telverel.viewer.WebViewer;
import com.telverel.wps.DeviceCapType;
import com.telverel.wps.Error;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

import java.io.File;
import java.nio.ByteBuffer;

public class DocAndPicSelection extends Activity{
	Intent m_Intent = null;
	private SharedPreferences m_Settings = null;
	private SharedPreferences.Editor m_Editor = null;
	private static final int REQ_CODE_PICK_IMAGE = 100;
	String selectedPicName = null;
	/**
	 * Static, so one placeholder bitmap is shared by every instance; onStartPlayImage sets it and
	 * onDestroy recycles it.
	 */
	public static Bitmap bm  = null;
	String attachmentFile = "";
	String attachmentFileType = "";
	DeviceCapType DeviceCap = null;
	TextView tv_deviceName = null;
	ImageButton imgBtnShotAndShow;
	TextView textShotAndShow;
	/**
	 * Decode options shared by onStartPlayImage; onCreate sets the pixel config from Global.bpp so
	 * decoded pixels match the buffer's bytes-per-pixel sizing.
	 */
	BitmapFactory.Options opt= new BitmapFactory.Options();
	DisplayMetrics dm = new DisplayMetrics();
	WindowManager window = null;
	Display display = null;
	
	@SuppressLint("NewApi") @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.doc_and_pic_select);
        
        // With no client the rest of onCreate would dereference Global.wpsClient, so the screen
        // returns to the first page and stops here.
        if(Global.wpsClient==null){
        	Global.backToFirstPage(false);        
        	finish();
        	return;
        }
        
        // Permits disk and network work on the main thread; stopPlayDoc, for one, calls the client
        // from the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        tv_deviceName = (TextView) findViewById(R.id.device_name);
        tv_deviceName.setVisibility(View.GONE);
        DeviceCap = new DeviceCapType();
		// The device name label stays hidden unless the client is connected and an announced SSID
		// name exists; the trim drops padding from the fixed-size byte array.
		if(Global.wpsClient.GetStatus()!=WPSClient.STATUS.STATUS_DISCONNECTED){
			tv_deviceName.setVisibility(View.VISIBLE);
			if(WPSClientAdapter.DevAnnounce != null && WPSClientAdapter.DevAnnounce.Device_SSID_Name.length > 0){				
				tv_deviceName.setText(new String(WPSClientAdapter.DevAnnounce.Device_SSID_Name).trim());
			}
		}				
		checkForConnection();
		Global.m_DocPicSelectContext=this;       
        m_Intent = getIntent();
        Bundle bundle = m_Intent.getExtras();
        
        m_Settings = PreferenceManager.getDefaultSharedPreferences(this);
        m_Editor = m_Settings.edit();
        
        //preallocate memory
        try{
        	
			// Allocated only once per process and kept in Global, so later instances reuse it.
			// With bpp 16 and load2xpicture set this is 4000*1000*2 = 8,000,000 bytes.
			if(Global.noMaskBuffer == null){				
				if(Global.load2xpicture){
					Global.noMaskBuffer = ByteBuffer.allocate(4000 * 1000 *( Global.bpp / 8));
				}else{
					window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					display = window.getDefaultDisplay();
					// Screens smaller than 1280*1000 pixels get that minimum: a 1280x720 display
					// (921,600 pixels) at bpp 16 gets 2,560,000 bytes, while 1920x1080 gets
					// 2,073,600*2 = 4,147,200 bytes.
					if(display.getWidth()*display.getHeight() < (1280 * 1000) ){
						Global.noMaskBuffer = ByteBuffer.allocate( (Global.bpp / 8) * 1280 * 1000);
					}else{
						Global.noMaskBuffer = ByteBuffer.allocate(display.getWidth()* display.getHeight() * (Global.bpp / 8));
					}					
				}
			}		
			System.gc();
        }catch(OutOfMemoryError e){
        	Log.e("AWSENDER","DocAndPicSelection "+ e);
        }
      		
		// RGB_565 is 2 bytes per pixel and ARGB_8888 is 4, so the byte count onStartPlayImage
		// checks (bpp/8 per pixel) matches the decoded bitmap only when bpp is 16 or 32.
		if(Global.bpp == 16){
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
		}	else
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				
		if (bundle != null) {
			if(bundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE))!=null){			
				attachmentFile = bundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE));
				// Extension is the text after the last dot; with no dot, lastIndexOf gives -1 and
				// the whole name is used.
				attachmentFileType = attachmentFile.substring(attachmentFile.lastIndexOf('.')+1); 
			}
		}
		Log.i("AWSENDER", "DocAndPicSelection::onCreate attachmentFile = "+attachmentFile);
		if (attachmentFile.length() > 0) {
			Intent l_intent = new Intent();
			Bundle l_Bundle = new Bundle();
			l_Bundle.putString(
					getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), 
					attachmentFile);				
			l_intent.putExtras(l_Bundle);
			// The literal "webviewer" routes to the web viewer, jpg or jpeg to the picture list,
			// and anything else to the document list.
			if(attachmentFile.equals("webviewer"))
				l_intent.setClass(this, WebViewer.class);
			else if(attachmentFileType.equalsIgnoreCase("jpg") || attachmentFileType.equalsIgnoreCase("jpeg") )
				l_intent.setClass(this, ListPicFolder.class);
			else
				l_intent.setClass(this, ListDocFolder.class);
			System.gc();
			// Cleared before forwarding, so a later onCreate of this instance without the extra
			// does not forward again.
			attachmentFile = "";
			startActivity(l_intent);
		}else if(Global.m_LicensedType!= 0x2022 && WPSClientAdapter.DevAnnounce.Model[21] != '1' && Global.viewMethod != 100){
			Log.w("AWSENDER","DocAndPicSelection:: Not-Licensed android sender vs non-android-support receiver. Start disturbing mechanism.");
			new AlertDialog.Builder(this)
		    .setTitle(getString(R.string.STR_IDX_REMINDER))
		    .setMessage(getString(R.string.STR_IDX_REMINDER_MSG))
		    .setNegativeButton(getString(R.string.STR_IDX_LATER), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        }
		     }).show();
		}
		
        textShotAndShow = (TextView) findViewById(R.id.textShotAndShow);
        // When the app name contains this substring, the shot button and its label are hidden; the
        // following block also replaces the label's text.
        if (getString(R.string.app_name).toLowerCase().contains("boxi"))
        {
          	
        	imgBtnShotAndShow = (ImageButton) findViewById(R.id.imgBtnShotAndShow);
        	if (imgBtnShotAndShow != null)
        	{
            	imgBtnShotAndShow.setVisibility(View.GONE);
         	}
        	if (textShotAndShow != null)
        	{
        		textShotAndShow.setVisibility(View.GONE);;
         	}
        }
        
        if (getString(R.string.app_name).toLowerCase().contains("boxi"))
        {
        	if (textShotAndShow != null)
        	{
        		textShotAndShow.setText("wivia Shot");
        	}	        
        }
		
		Log.i("AWSENDER", "DocAndPicSelection::onCreate, Build.VERSION.SDK_INT = "+android.os.Build.VERSION.SDK_INT);  
		
    }
       
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	if (keyCode == KeyEvent.KEYCODE_BACK) {  
    		// Logout runs on its own thread so the key event returns at once; m_pucSplit is reset
    		// only if Logout returns without throwing.
    		new Thread(){
    			public void run(){    				
    				try {
						Global.wpsClient.Logout();
						Global.m_pucSplit = -128;	
					} catch (WPSException e) {
						e.printStackTrace();
					}catch(Exception e){
						Log.e("AWSENDER","DocAndPicSelection "+ e);
					}
    			}
    		}.start();    		    		
        }
       // The back key still reaches the default handling after the logout thread starts.
       return super.onKeyDown(keyCode, event);
    }
    
    
    
    public void docOnclick(View docView ) {
    	Intent intent = new Intent();
    	Log.v("AWSENDER", "DocAndPicSelection:: docOnclick");
    	File f = new File("/sdcard");
	    // listFiles returns null when the path is not a readable directory; in that case the
	    // message box's button closes this screen.
	    if(f.exists() && f.listFiles() != null){
	    	intent.setClass(this, ListDocFolder.class);
	    	startActivity(intent);	
	    }else{
	    	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

	    		public void onClick(DialogInterface dialog, int which) {
	    			finish();	    		
	    		}
	    	};
	    	Global.MessageBox(this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_SDCARD_NOT_FOUND), onClickListener);	    
	    }
    }
    
    public void picOnclick(View pivView ) {
    	Intent intent_gallery = new Intent();
    	intent_gallery.setClass(this, ListPicFolder.class);
    	startActivity(intent_gallery);
    }
    
    public void browserOnclick(View webView){
    	Intent intent = new Intent();
    	intent.setClass(this, WebViewer.class);
    	startActivity(intent);
    }
    
    public void shotAndShowOnclick(View pivView ) {
    	Log.i("AWSENDER","shotAndShowOnclick");
    	Log.i("AWSENDER","DocAndPicSelection shotAndShowOnclick heap size = "+String.valueOf(Debug.getNativeHeapSize()));
    	Log.i("AWSENDER","DocAndPicSelection shotAndShowOnclick allocate size = "+String.valueOf(Debug.getNativeHeapAllocatedSize()));
    	Log.i("AWSENDER","DocAndPicSelection shotAndShowOnclick free memory = "+String.valueOf(Debug.getNativeHeapFreeSize()));
    	String mes="";
    	String sdk = android.os.Build.VERSION.SDK;
    	// The connection check below runs second, so when both apply its message replaces the
    	// version message; for example, SDK 10 while disconnected shows only the connect prompt.
    	if( java.lang.Integer.valueOf(sdk) < 14){
    		mes = getString(R.string.STR_IDX_VERIONONLY);
    	}
    	if(Global.viewMethod == Global.VIEW_LOCALLY || Global.wpsClient==null || Global.wpsClient.GetStatus() == WPSClient.STATUS.STATUS_DISCONNECTED){
    		mes = getString(R.string.STR_IDX_PLEASECONNDEVICE);
    	}
    	
    	if(mes.length()>0){
    		new AlertDialog.Builder(this)
	                .setMessage(mes)
	                .setPositiveButton(getString(R.string.STR_IDX_OK), null).show();
    		
    	}
    		
    	else{
    		Intent ShotAndShowIntent=new Intent(); 
            // The flag defaults to true, so the first tap opens the config wizard; the flag is
            // committed as false before starting, so later taps open the shot screen directly.
            if (m_Settings.getBoolean(getString(R.string.PREF_IDX_SHOTANDSHOW_WIZARD), true)) {
                Log.d("AWSENDER", "DocAndPic:: ShotAndShow, First time");
                // Disable first-enter-wizard.
                m_Editor.putBoolean(getString(R.string.PREF_IDX_SHOTANDSHOW_WIZARD), false);
   		        m_Editor.commit();         
   		        // Start Config-Wizard
                ShotAndShowIntent.setClass(DocAndPicSelection.this, ConfigWizard.class);
            }else{
            	ShotAndShowIntent.setClass(DocAndPicSelection.this, ShotAndShow.class); 	             
            }
            startActivity(ShotAndShowIntent);		            
    	}
         	
    }
    
    protected void onResume() {
    	// Title is refreshed on each resume because the connection may have changed while another
    	// screen was in front.
    	checkForConnection();
    	super.onResume();
    }
    
    protected void onPostResume () {
    	checkForConnection();
    	super.onPostResume();
    }

	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
	    
	    switch(requestCode) { 
	    case REQ_CODE_PICK_IMAGE:
	        // Reads the file path from the first row of the returned URI's DATA column and reopens
	        // this screen with path and file name extras.
	        if(resultCode == RESULT_OK){  
	            Uri selectedImage = imageReturnedIntent.getData();
	            String[] filePathColumn = {MediaStore.Images.Media.DATA};
	 
	            Cursor cursor = getContentResolver().query(
	                               selectedImage, filePathColumn, null, null, null);
	            cursor.moveToFirst();
	 
	            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	            String filePath = cursor.getString(columnIndex);
	            cursor.close();
	                 
	            selectedPicName = (new File(filePath)).getName();
	            Intent intent = new Intent();
	            if(filePath.length() > 0){
	            Bundle bundle = new Bundle();
	            bundle.putString("path", filePath);
	            bundle.putString("selectedPicName", selectedPicName);
	             
	            intent.putExtras(bundle);
	            }
	            intent.setClass(this, DocAndPicSelection.class);
	            startActivity(intent);
	                 
	        }
	    }
	}
	
	public void checkForConnection(){
		// Title becomes the app name plus a connected or not-connected suffix; an app name
		// containing the checked substring gets a fixed prefix instead.
		if(Global.wpsClient==null || Global.wpsClient.GetStatus() == WPSClient.STATUS.STATUS_DISCONNECTED)
	    {
	    	if(getString(R.string.app_name).toLowerCase().contains("airmedia"))
				this.setTitle("AirMedia ("+getString(R.string.STR_IDX_NOTCONNECTED)+")");
			else	    		
				this.setTitle(getString(R.string.app_name)+" ("+getString(R.string.STR_IDX_NOTCONNECTED)+")");
	    }
		else	{
			if(getString(R.string.app_name).toLowerCase().contains("airmedia"))
				this.setTitle("AirMedia ("+getString(R.string.STR_IDX_CONNECTED)+")");
			else	    		
				this.setTitle(getString(R.string.app_name)+" ("+getString(R.string.STR_IDX_CONNECTED)+")");
		}
	}
	/**
	 * Passes the path and the last selectedPicName as extras. An empty path adds no extras and has
	 * an empty extension, so it goes to the document viewer.
	 */
	public void startToDocViewer(String FilePath)
	{
		Intent intent = new Intent();
		if(FilePath.length() > 0){
         Bundle bundle = new Bundle();
         bundle.putString("path", FilePath);
         bundle.putString("selectedPicName", selectedPicName);
         
         intent.putExtras(bundle);
        }
		String fileType = FilePath.substring(FilePath.lastIndexOf('.')+1);
		
		if(fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("jpeg") )		
			intent.setClass(this, PhotoViewer.class);
		else
			intent.setClass(this, DocViewer.class);
		System.gc();
		startActivity(intent);
	}
	
	public void stopPlayDoc(){
    	// Both client calls run on the UI thread; playback is stopped first, then
    	// SetIgnoreNCC(false) is sent.
    	runOnUiThread(new Runnable() {			
			public void run() {
				try {					
					Global.wpsClient.StopPlayImage();
					Global.wpsClient.SetIgnoreNCC(false);
					
				} catch (WPSException e) {
					e.printStackTrace();
				}							
			}
		});
	}
	
	@Override
	protected void onDestroy(){
		// release bitmap
    	if(bm != null){
    		bm.recycle();
    		bm = null;
    	}
    	Global.isCalledByConferenceControl = false;
		super.onDestroy();
	}
	
	public void onStartPlayImage(final byte pucSplit)
	{
		Log.d("AWSENDER", "Login::onStartPlayImage() pucSplit = "+pucSplit);
		// Decoding and sending run on a new thread so the network calls and the image decode
		// happen off the caller's thread.
		new Thread() {
            public void run()
            {
            	try {
                	// Without the buffer (its allocation in onCreate failed) the play-image error
                	// is shown instead.
                	if(Global.noMaskBuffer == null){
                		Global.MessageBox(DocAndPicSelection.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE),null);
                		return;
                	}
                	// Fills DeviceCap with the receiver's current display size, which picks the
                	// placeholder: 1920x1080 (2,073,600 pixels) is at least 921,600 and gets the
                	// 720 variant, while 1024x768 (786,432) gets the smaller one.
                	Global.wpsClient.m_CmdClient.GetDeviceCap(DeviceCap);
                	int receiver_width = DeviceCap.CUR_DISP_W;
                	int receiver_height = DeviceCap.CUR_DISP_H;
                	opt.inScaled = false; // disable scaling
                	// Starts at 0 so the first pass decodes with sample size 1; each further pass
                	// decodes again with the next size until width*height*bpp/8 fits the buffer
                	// capacity, because copyPixelsToBuffer needs room for every pixel.
                	opt.inSampleSize = 0;
  				  // increase the sample size until the image fits the preallocated buffer
  				  do{          
        			  opt.inSampleSize++;          
    	        if((receiver_width*receiver_height ) >= (1280*720) )
    	        	bm = BitmapFactory.decodeResource(getResources(), R.drawable.please_wait_720, opt);
    	        else
    	        	bm = BitmapFactory.decodeResource(getResources(), R.drawable.please_wait, opt);
  				  }while((bm.getWidth()*bm.getHeight() * Global.bpp/8 > Global.noMaskBuffer.capacity()));
  				
  				  // Resets the position to 0 so the pixel copy starts at the front of the reused
  				  // buffer.
  				  Global.noMaskBuffer.clear();
  				  
  				  Log.d("AWSENDER", "please wait width = "+bm.getWidth()+" " +"height ="+bm.getHeight());
                      bm.copyPixelsToBuffer(Global.noMaskBuffer);
                      Global.wpsClient.PlayImageBuffer(Global.noMaskBuffer, bm.getWidth(), bm.getHeight(), Global.bpp, pucSplit);     	            
                      
                } catch (WPSException e) {
                	Log.e("AWSENDER", "Login::onStartPlayImage "+e);
                	String mes = "";
                	// A conference-mode error code gets its own message; any other client error
                	// shows the generic play-image error.
                	if (e.getErrorCode() == Error.WPS_CONFERENCE_MODE)
    				{
    					mes = getString(R.string.STR_IDX_CONFERENCE_MODE);
    				}
    				else
    				{
    					mes = getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE);
    				}
    	            Global.MessageBox(DocAndPicSelection.this, getString(R.string.STR_IDX_ERROR), mes,null);		 
                }	
            }
         }.start();

	}
	
	
}
