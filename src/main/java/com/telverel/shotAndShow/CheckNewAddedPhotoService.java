/*
 * Watches the device's external image store for newly added photos and pushes each one, or a
 * built-in standby picture, to a connected receiver through the shared WPS client. A content
 * observer stores the newest photo path under a lock. A background thread polls that path every
 * 500 ms and, while the saved mode is play, sends it. Each send decodes the file to a bitmap that
 * fits the shared pixel buffer, corrects its EXIF rotation and hands the pixels to the client.
 * Start commands "send" and "split" push the standby image or re-send the current path, and an
 * ongoing notification shows send progress, reverting two seconds after each send.
 */
package com.telverel.shotAndShow;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.telverel.wps.DeviceCapType;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CheckNewAddedPhotoService extends Service {
	protected static final int MSG_FINISH_LOAD = 0;
	protected static final int MSG_FAILED_LOAD = 1;
	/**
	 * Path last passed to StartPlayImage; empty means the standby image was sent, and the "split"
	 * command re-sends whatever this holds.
	 */
	private String m_szCurMediaPath ="";
	public boolean running = false;
	private NotificationManager mNotificationManager;
	private PhotosObserver instUploadObserver = new PhotosObserver();
	/**
	 * Newest detected photo waiting to be sent, read and written only under m_pathLock; empty
	 * means nothing is pending.
	 */
	private String m_savedNewPhotoPath = "";
	private final Object m_pathLock = new Object();
	android.media.ExifInterface exifReader;
	/**
	 * Filled from EXIF on each file decode, or -1 when the tags or the file's EXIF data can't be
	 * read.
	 */
	private int ExifInfoHeight = 1111;
	private int ExifInfoWidth = 1111;
	private CountDownTimer m_timer;
	private SharedPreferences m_Settings;
	SharedPreferences.Editor editor;
	public PlayImageThread playImageThread = null;
	
	public LinkedBlockingQueue <String> filePathQueue = null;
	private int SERVICE_NOTIFICATION_ID = 2;
	Notification notification;
	String contentTitle = null;
	String contentText1  = null;
	String contentText2  = null;
	String contentText3  = null;
	Intent notificationIntent = null;
	PendingIntent contentIntent = null;
	private Bitmap bm;
	/**
	 * Shared decode options whose inSampleSize is overwritten on every file decode; only
	 * StartPlayImage, which is synchronized, reaches that decode.
	 */
	BitmapFactory.Options options = new BitmapFactory.Options();
	byte[] DEV_STATUS = new byte[2];
	/**
	 * Re-read from preferences before every automatic send, so a mode change takes effect on the
	 * next detected photo.
	 */
	public int modeState = Global.MODE_PLAY;
	int bitmapBpp = 0; 
	private class Media{
		private File file;
		private String type;
		public Media(File file,String type) {
			this.file = file;
			this.type = type;
		}
	}
	
	Context context;
	DeviceCapType DeviceCap = null;
	/**
	 * Transactions go straight to the base Binder handling, so bound clients get no extra calls
	 * beyond the default ones.
	 */
	private final Binder mBinder = new Binder() {
	    @Override
	    protected boolean onTransact(int code, Parcel data, Parcel reply,
	            int flags) throws RemoteException {
	        return super.onTransact(code, data, reply, flags);
	    }
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	int updatecounter = 0;
	int getpathcounter = 0;
	//Service was first time created
	public void onCreate() {
		Log.i("AWSENDER", "CheckNewAddedPhotoService:: onCreate");
		super.onCreate();
		
		filePathQueue = new LinkedBlockingQueue<String>();
		m_Settings = PreferenceManager.getDefaultSharedPreferences(this);
		editor = m_Settings.edit();

		// The config must match Global.bpp, because later size checks assume Global.bpp / 8 bytes
		// per pixel: 2 for RGB_565, 4 for ARGB_8888.
		if (Global.bpp == 16) 
			this.options.inPreferredConfig = Bitmap.Config.RGB_565;  // AGBR_1555 is not allowed with Bitmap, so use RGB_565	
		else
			this.options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		options.inSampleSize = 1;
			
		// Must run before showNotification and before any send, since it creates the notification,
		// its manager, the tap intent and m_timer.
		setNotificationContent();
		//notify user where to find app
		showNotification(contentText1);
		
		playImageThread = new PlayImageThread();
		//start a play media thread
		if (playImageThread != null)
			playImageThread.start();	
		
		//listen photo change
		getApplicationContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, instUploadObserver);
	}

	public interface OnFileChangeListener{
		public void onFileChange(String newFile);
	}
	
	OnFileChangeListener mOnFileChangeListener = null;
	/**
	 * The listener is called under m_pathLock with every new path, including the empty string the
	 * playback thread writes after a send.
	 */
	public void setOnFileChangeListener(OnFileChangeListener lis){
		this.mOnFileChangeListener = lis;
	}
	
	/**
	 * Re-posting under the same ID replaces the existing notification instead of adding another.
	 */
	private void showNotification(String contentText) {		
		notification.setLatestEventInfo(this, contentTitle, contentText,contentIntent);
        mNotificationManager.notify(SERVICE_NOTIFICATION_ID, notification);
    }
	
	/**
	 * Refreshes DeviceCap from the receiver when connected, which genStandByBitmap needs for its
	 * size choice; any exception, including a null intent, is only logged, and START_NOT_STICKY
	 * keeps the system from recreating the service after it is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		try {
			action = intent.getStringExtra("action");
			Log.d("AWSENDER", "CheckNewAddedPhotoService:: onStartCommand action = " + action);
			if(DeviceCap == null)
				DeviceCap = new DeviceCapType();
			if(Global.wpsClient.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED){
				Global.wpsClient.m_CmdClient.GetDeviceCap(DeviceCap);
			}
			if(action != null && action.equals("send")){
				// An empty path makes StartPlayImage send the standby bitmap.
				StartPlayImage("", Global.m_pucSplit);
			} else if(action != null && action.equals("split")){
				StartPlayImage(m_szCurMediaPath, Global.m_pucSplit);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("AWSENDER", "CheckNewAddedPhotoService::splitscreen onStartCommand " + e);
		}
        return START_NOT_STICKY;
    }
	
	//Legacy onStart callback
	public void onStart (Intent intent, int startId){
		Log.i("AWSENDER", "CheckNewAddedPhotoService:: onStart");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("CheckNewAddedPhotoServiceService", "onDestroy");
		running = false;
		
		// Holding the service monitor, the lock StartPlayImage also takes, keeps the bitmap from
		// being recycled while a send is still copying it.
		synchronized (this) {
			if (bm != null){
				bm.recycle();
			}
		}
		//stop play media thread
		if (playImageThread != null)
			playImageThread.stopPlayImageThread();
		//stop listening new photo
		getApplicationContext().getContentResolver().unregisterContentObserver(instUploadObserver);
		//clear notification
		 mNotificationManager.cancel(SERVICE_NOTIFICATION_ID); 
	}
	
	/**
	 * Synchronized so sends from onStartCommand and from the playback thread never overlap on bm
	 * and Global.noMaskBuffer; the result is always true, even when decoding fails.
	 */
	protected synchronized boolean StartPlayImage(String pathAndName, byte ucSplit){	
		Log.d("AWSENDER", "CheckNewAddedPhotoService:: StartPlayMedia() pathAndName = " + pathAndName);
		boolean bRet = true;
		
		m_szCurMediaPath = pathAndName;
		
		showNotification(contentText2);
		if(pathAndName.length() != 0){
			if( bm != null){	
				bm.recycle();	// free the previous memory
			}
			bm = getBitmapFromFilePath(m_szCurMediaPath);
		}else{
			if( bm != null){
				bm.recycle();	// free the previous memory
			}
			bm = genStandByBitmap();
		}

		if(bm != null){
			Global.noMaskBuffer.clear();
			bm.copyPixelsToBuffer(Global.noMaskBuffer);
			try {			
		        // Bits per pixel derived from row stride, with height cancelling out: a 1280-wide
		        // ARGB_8888 bitmap has 5120 row bytes, giving 5120*8/1280 = 32; RGB_565 gives
		        // 2560*8/1280 = 16.
		        bitmapBpp = bm.getRowBytes()*bm.getHeight()*8/(bm.getWidth()*bm.getHeight());
		        // For 32 bpp, the first and third byte of every 4-byte pixel are swapped in place
		        // across width*height*4 bytes of the buffer's backing array.
		        if(bitmapBpp == 32) {                     //  Swap to BGR, for PlayImageBuffer() does not recognize RGB  
		            byte[] pixArray =  Global.noMaskBuffer.array();
		            for(int i = 0; i < bm.getWidth()*bm.getHeight()*bitmapBpp/8; i+=4) {
		                byte tmp = pixArray[i+0];
		                pixArray[i+0] = pixArray[i+2];   
		                pixArray[i+2] = tmp;
		            } 
		        }
		        // A client failure is only logged; the notification still switches to the finished
		        // text.
		        Global.wpsClient.PlayImageBuffer(Global.noMaskBuffer, bm.getWidth(), bm.getHeight(), bitmapBpp, ucSplit);
			}catch (WPSException e) {
				Log.e("AWSENDER", "CheckNewAddedPhotoService:: ", e);
			}			
			showNotification(contentText3);
			//restore the default notification text after a short delay
			m_timer.start();
		}else{
			Log.i("AWSENDER", "CheckNewAddedPhotoService:: bm decode false");
		}
		return bRet;
	}
	
	/**
	 * Sorting by date_added descending makes the first row the newest image; an empty result
	 * yields null.
	 */
	private Media readFromMediaStore(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri,null,null, null ,"date_added DESC");
		Media media = null;
		if (cursor.moveToNext()) {
			int dataid = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			String path = cursor.getString(dataid);
			int typeid = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
			String type = cursor.getString(typeid);
			media = new Media(new File(path), type);
		}
		cursor.close();
		return media;
	}
    
	/**
	 * Decodes, shrinks and rotates a photo file. Each attempt waits 500 ms first and up to 12
	 * attempts are made (about 6 s) while decodeFile returns null. A result too big for
	 * Global.noMaskBuffer is decoded again with a larger sample size until it fits. Running out of
	 * memory there returns null after a 500 ms pause and a GC request.
	 */
	private Bitmap getBitmapFromFilePath(String url){ 

		try {
			exifReader = new android.media.ExifInterface(url);
		} catch (IOException e) {
			e.printStackTrace();
			exifReader = null;
		}		
		ExifInfoHeight = exifReader == null ? -1 : exifReader.getAttributeInt(android.media.ExifInterface.TAG_IMAGE_LENGTH, -1);
		ExifInfoWidth = exifReader == null ? -1 : exifReader.getAttributeInt(android.media.ExifInterface.TAG_IMAGE_WIDTH, -1);
		int inSampleSize = 0;
		File file = new File(url);
		int time = 0;
		Bitmap bitmap;
		// the file may still be written, so retry decoding a few times
		do
		{	
			try {
				TimeUnit.MILLISECONDS.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			options.inScaled = false;
			// Example: a 4000x3000 photo gives round(3000/720) = 4, already even, so it decodes at
			// 1000x750. Missing EXIF sizes (-1, -1) give a product of 1, so the sample size stays
			// 1.
			inSampleSize = calculateInSampleSize(ExifInfoWidth,ExifInfoHeight,1280,720);
			options.inSampleSize = inSampleSize;
			time++;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}while(time < 12 && bitmap ==null);
		if(bitmap ==null){
			return null;
		}
		else
		{		
			int bitmapBpp = bitmap.getRowBytes()*bitmap.getHeight()*8/(bitmap.getWidth()*bitmap.getHeight());
			if(bitmap.getWidth()*bitmap.getHeight()*(bitmapBpp/8) > Global.noMaskBuffer.capacity()){
				//retry different inSampleSize
				while(bitmap.getWidth()*bitmap.getHeight()*(bitmapBpp/8) > Global.noMaskBuffer.capacity()){
					try {
						// Steps up one at a time from the size already tried, so the loop ends
						// once width*height*(bpp/8) is within the buffer capacity.
						options.inSampleSize += 1;
						bitmap = BitmapFactory.decodeFile(url, options);
						bitmapBpp = bitmap.getRowBytes()*bitmap.getHeight()*8/(bitmap.getWidth()*bitmap.getHeight());
					} catch (OutOfMemoryError e) {
						Log.w("tag", "CheckNewAddedPhotoService:: GenBitmap outOfMemory ");
			        	try {
							TimeUnit.MILLISECONDS.sleep(500);
						} catch (InterruptedException ex) {
							e.printStackTrace();
						}
			        	System.gc();
						return null;
					}
				}
			}
			// Missing EXIF orientation yields -1, which is neither NORMAL nor UNDEFINED, so
			// ChangePicOrientation is still called and hands the bitmap back unchanged.
			int ExifInfo = exifReader == null ? -1 : exifReader.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, -1);
			if ((ExifInfo != ExifInterface.ORIENTATION_NORMAL) &  (ExifInfo != ExifInterface.ORIENTATION_UNDEFINED)){
					bitmap = ChangePicOrientation(ExifInfo, bitmap);
			} 
		}
		return bitmap;
	}
	/**
	 * Rotates only for EXIF values 90, 180 and 270. setRotate resets the matrix, so the transform
	 * applied is a pure rotation about the origin, which createBitmap repositions into the new
	 * bounds. On success the source is recycled; if creation fails or runs out of memory, the
	 * unrotated source is returned.
	 */
	public Bitmap ChangePicOrientation(int exifInfo, Bitmap bitmap) {
		Log.i("AWSENDER", "CheckNewAddedPhotoService:: ChangePicOrientation");
		int w;
		int h;
		Bitmap resizedBM = null;
		Matrix matrix = new Matrix(); 
		matrix.setRotate(0);
		if(bitmap.getWidth() > bitmap.getHeight() ){
			w = bitmap.getWidth();
			h =bitmap.getHeight();
		}else if(bitmap.getWidth() < bitmap.getHeight()){
			w = bitmap.getHeight();
			h =bitmap.getWidth();
		}else{
			w = bitmap.getWidth();
			h =bitmap.getHeight();
		}
		
		matrix.postScale(w , h );
		if(exifInfo == ExifInterface.ORIENTATION_ROTATE_180)
			matrix.setRotate(180);
		else if(exifInfo == ExifInterface.ORIENTATION_ROTATE_90)
			matrix.setRotate(90);
		else if(exifInfo == ExifInterface.ORIENTATION_ROTATE_270)
			matrix.setRotate(270);
		else
			return bitmap;
		try {
			if(bitmap!=null)
			{
				resizedBM = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			if (resizedBM != null) {
				bitmap.recycle();
				bitmap = resizedBM;
			}
			else {
				Log.i("AWSENDER", "CheckNewAddedPhotoService:: ChangePicOrientation, resizedBM == null.");
			}
		}
		catch (OutOfMemoryError e) {
			Log.i("AWSENDER", "CheckNewAddedPhotoService:: ChangePicOrientation, create resized bitmap out of memory.");
		}
		return bitmap;
	}
	/**
	 * Background loop that sends each newly stored path. An interrupt during its sleep ends it at
	 * once; otherwise the stop flag is checked after each pass.
	 */
	class PlayImageThread extends Thread {
		boolean stop = false;
		String tempPath = "";
		//poll for newly detected photo paths
		public void run() {
			while (!stop) {
				try {
					TimeUnit.MILLISECONDS.sleep(500);
				} catch (InterruptedException e) {
					break;
				}
				
				tempPath = getPath();
				if(tempPath.length() > 0 ){
					Log.i("AWSENDER", "CheckNewAddedPhotoService:: PlayImageThread, m_savedNewPhotoPath = " + m_savedNewPhotoPath);

					// read the mode state when not cancel mode, still go to next photo
					modeState = m_Settings.getInt(Global.MODEKEY, Global.MODE_PLAY);
					if(modeState == Global.MODE_PLAY){
						StartPlayImage(tempPath, Global.m_pucSplit);
					}else {
						Log.w("AWSENDER", "ShotAndShow mode is pause so don't send image out");
					}
					
					// A newer path stored while this one was sent stays for the next check.
					synchronized(m_pathLock){
						if(tempPath.equals(m_savedNewPhotoPath))
							updatePath("");
					}
					tempPath = "";
					// If the service stopped during a send, receiver playback is also stopped
					// before the thread exits.
					if(stop == true){
						stopPlayDoc();
					}
				}
				if(stop == true ){
					break;
				}
			}
		}
		//the method to stop doc thread
		public void stopPlayImageThread() {
			Log.i("AWSENDER", "STOP PlayImageThread");
			stop = true;
		}
	}
	/**
	 * With no Handler, onChange runs on the thread that delivers the notification, so several can
	 * arrive while the playback thread is sending.
	 */
	private class PhotosObserver extends ContentObserver {
		public PhotosObserver() {
			super(null);
		}
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Media media = readFromMediaStore(getApplicationContext(),MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			if (media == null) {
				return;
			}
			String photoSavePath = media.file.toString();
			// The folder is the text before the last slash:
			// "/storage/emulated/0/DCIM/Camera/a.jpg" gives "/storage/emulated/0/DCIM/Camera".
			int index = photoSavePath.lastIndexOf("/");
			String folder = photoSavePath.substring(0,index);
			Log.d("AWSENDER", "detected picture, media.file toString= " + media.file.toString() + " folder = " +folder);
			
			// The configured screenshot and camera paths match case-insensitively, while "DCIM"
			// and "Pictures/Screenshots" must match case-sensitively; any other folder is ignored.
			if(folder.toLowerCase().contains(Global.m_ScreenShotPath.toLowerCase())  || folder.toLowerCase().contains(Global.m_CameraPath.toLowerCase()) ||
					folder.contains("DCIM") || folder.contains("Pictures/Screenshots") )
			{
				// Only the newest path is kept, so photos arriving faster than the 500 ms poll
				// overwrite each other and only the last is sent.
				updatePath(photoSavePath);
			}
			else{
				return;
			}
		}

	}
	
	public void updatePath(String newPath){
		updatecounter ++;
		synchronized(m_pathLock){
			updatecounter ++;
			m_savedNewPhotoPath = newPath;
			// notify the listener of the new path
			if(mOnFileChangeListener != null){
				mOnFileChangeListener.onFileChange(m_savedNewPhotoPath);
			}
		}
	}
	
	public String getPath(){
		synchronized(m_pathLock){
			getpathcounter++;
			return m_savedNewPhotoPath;
		}
	}
	/**
	 * Builds the shared notification state once; the ongoing and no-clear flags keep users from
	 * dismissing it, and tapping it opens ShotAndShow.
	 */
	public void setNotificationContent(){
		
		contentTitle = getString(R.string.app_name) + " " + getString(R.string.STR_IDX_SCREEN_IS_RUNNING);
		contentText1 = getString(R.string.STR_IDX_SCREEN_TAP_TO_RETURN_TO)+ " " + getString(R.string.app_name);
		contentText2 = getString(R.string.STR_IDX_NOTIFICATION_SENDING_PHOTO);
		contentText3 = getString(R.string.STR_IDX_NOTIFICATION_SENDING_PHOTO_FINISHED);
				
		notification = new Notification(R.drawable.notification, getString(R.string.app_name) + " " + getString(R.string.STR_IDX_SCREEN_IS_RUNNING), System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationIntent = new Intent(this, ShotAndShow.class);
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);   
        
		//after 2s set the notification back to the default text
        m_timer = new CountDownTimer(2000,500)
		{
		    public void onTick(long millisUntilFinished) {
		    }
		
		    public void onFinish() {
		    	m_timer.cancel();
		        showNotification(contentText1);
		    }
		};//CountDownTimer
	
	}
	
	/**
	 * Runs on a new thread so the blocking client calls don't hold up the caller; it stops image
	 * playback and sets the client's ignore-NCC flag to false, logging any error.
	 */
	public void stopPlayDoc() {

		Log.i("AWSENDER", "CheckNewAddedPhotoService:: stopPlayDoc()");
		new Thread() {
			@Override
			public void run() {
				try {
					Global.wpsClient.StopPlayImage();
					Global.wpsClient.SetIgnoreNCC(false);
				} catch (WPSException e) {
					Log.e("AWSENDER", "CheckNewAddedPhotoService:: ", e);
				} catch (Exception e) {
					Log.e("AWSENDER", "CheckNewAddedPhotoService:: ", e);
				}
			}
		}.start();
	}
	
	/**
	 * Bases the factor on the shorter side, for area above reqWidth*reqHeight only, and bumps odd
	 * results up to even: a 2592x1944 image gives round(2.7) = 3, then 4. A rounded result of 0
	 * stays 0, which the decoder handles like 1.
	 */
	public static int calculateInSampleSize(int bmWidth, int bmHeight,int reqWidth, int reqHeight) {

	    Log.d("AWSENDER","bmWidth = "+bmWidth + " bmHeight = "+bmHeight + " reqWidth = " + reqWidth + " reqHeight = "+reqHeight);
	    int inSampleSize = 1;
		
	    if ((bmWidth * bmHeight) > (reqWidth * reqHeight)) {
	    	if(bmWidth > bmHeight){
	    		inSampleSize = Math.round((float)bmHeight / (float)reqHeight);
	        }else {
	        	inSampleSize = Math.round((float)bmWidth / (float)reqWidth);
	        }
	    	if(inSampleSize >= 1 && inSampleSize%2 != 0){
	    		inSampleSize = inSampleSize+1;
	    	}
	    }
	    return inSampleSize;
	}

	/**
	 * Picks the 720 drawable when the receiver's display area is at least 1280x720, otherwise the
	 * xga one. It then decodes at sample sizes 1, 2, 3 and so on until the result fits
	 * Global.noMaskBuffer. DeviceCap is set in onStartCommand, which is where the empty-path send
	 * that leads here starts.
	 */
	public Bitmap genStandByBitmap() {
		Bitmap bm;
		BitmapFactory.Options op = new BitmapFactory.Options();
		if (Global.bpp == 16)
			op.inPreferredConfig = Bitmap.Config.RGB_565; // AGBR_1555 is not
															// allowed with
															// Bitmap, so use
															// RGB_565
		else
			op.inPreferredConfig = Bitmap.Config.ARGB_8888;

		op.inSampleSize = 0;
		// Turning scaling off keeps resource density from enlarging the picture, so the size check
		// sees the real decoded size.
		op.inScaled = false;
		do {
			op.inSampleSize += 1;
			int receiver_width = DeviceCap.CUR_DISP_W;
			int receiver_height = DeviceCap.CUR_DISP_H;
			if(receiver_height*receiver_width >=1280*720){
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.ss_qg_android_720, op);
			}else{
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.ss_qg_android_xga, op);
			}
			
			int bitmapcap = bm.getWidth() * bm.getHeight() * (Global.bpp / 8);
			int noMaskBuffercap = Global.noMaskBuffer.capacity();
			Log.i("clint", "w = " + bm.getWidth() + " h = " + bm.getHeight() + " bitmap cap = " + bitmapcap
					+ " noMaskBuffercap = " + noMaskBuffercap);

			if (bm == null) {
				return null;
			}

		} while (bm.getWidth() * bm.getHeight() * (Global.bpp / 8) > Global.noMaskBuffer.capacity());

		return bm;
	}

}
