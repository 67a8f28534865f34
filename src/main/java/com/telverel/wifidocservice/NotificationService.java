/*
 * Keeps the app in the foreground with a notification whose tap opens whichever viewer activity
 * has a live context in Global, checked in the order document, photo, web. The notification text
 * is the "curfilaname" extra, or a tap-to-return message when that is missing or empty. Any
 * failure while building it is logged and swallowed, and the service asks not to be recreated
 * after being killed.
 */
package com.telverel.wifidocservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.telverel.viewer.DocViewer;
import com.telverel.viewer.PhotoViewer;
import com.telverel.viewer.WebViewer;
import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.R;

public class NotificationService extends Service{
	private static final int APP_NOTIFICATION_ID = 1;
	public static final int idNoty = 1000; 
	Intent notificationIntent = null ;
	PendingIntent contentIntent =null ;
	Notification notification = null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		try{
			// A null intent makes this throw; the catch below logs it and no foreground
			// notification is shown.
			Bundle bundle =intent.getExtras();
			String data = "";
			// Title and ticker text are the same string: the app name followed by the is-running
			// message.
			String mTitle = getString(R.string.app_name)+" "+getString(R.string.STR_IDX_SCREEN_IS_RUNNING);
			if(bundle !=null){
				data = bundle.getString("curfilaname") ;
			}
			if(data == null || data.length()<=0){
				data = getString(R.string.STR_IDX_SCREEN_TAP_TO_RETURN_TO)+" "+getString(R.string.app_name);
			}
			
			notification = new Notification(R.drawable.notification, getString(R.string.app_name)+" "+getString(R.string.STR_IDX_SCREEN_IS_RUNNING), System.currentTimeMillis());
			// notificationIntent is a field, so when no viewer context is set, the intent left
			// over from an earlier call is used, or null on the first call.
			if(Global.m_DocViewerContext!=null){
				notificationIntent = new Intent(this, DocViewer.class);
			}else if(Global.m_PhotoViewerContext!=null){
				notificationIntent = new Intent(this, PhotoViewer.class);
			}else if(Global.m_WebViewerContext!=null){
				notificationIntent = new Intent(this, WebViewer.class);
			}
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, mTitle, data, contentIntent);
			startForeground(APP_NOTIFICATION_ID, notification);
		}catch(Exception e){
			e.printStackTrace();
			Log.w("AWSENDER","NotificationService onStartCommand "+e);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// unless new start requests are pending.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Removes the notification as the service goes away.
		stopForeground(true);
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

}
