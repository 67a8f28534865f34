/*
 * Fills the media store's mini thumbnail cache on background threads by requesting a thumbnail for
 * each image id. onCreate starts one thread that gathers the ids of all jpg and jpeg images from
 * the external and internal stores and requests each in turn. Each start with an "ImageList" extra
 * signals the previous per-start thread and launches a new one over that list. Both kinds of
 * thread share the ContentResolver and the static options object; onDestroy signals both to stop
 * after their current request.
 */
package com.telverel.wifidocservice;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.gardatix.legacy.airmedia.Global;

import java.util.ArrayList;
import java.util.List;

public class WiFiDocService extends Service {
	static BitmapFactory.Options options;
	List<Integer> 	thumbnails_ID_List = null ;
	String MIMEType[] ={"jpg","jpeg"};
	String Tag = "WIFIDOC_Serivce";
	ContentResolver cr = null;
	GenAllThumbnails m_genAllThumb =null;
	GenThumbnails m_genThumb = null;
	ArrayList<Integer> imageIDList =null;
		
	@Override
	public void onCreate() {
		if(thumbnails_ID_List == null)
			thumbnails_ID_List = new ArrayList<Integer>();
		if(cr ==null)
			cr = getContentResolver(); 
		if(m_genAllThumb ==null){
			m_genAllThumb =new  GenAllThumbnails();
		}
		
		// running becomes true only inside run(), so a newly built thread always reports false
		// here and is started.
		if(!m_genAllThumb.isRunning()){
			m_genAllThumb.start();
		}else{
			Log.i(Tag,"it is generaeing thumbnails");
		}
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	@Override
	public void onDestroy() {
		if(m_genAllThumb!=null)
			m_genAllThumb.stopGen();
		if(m_genThumb!=null)
			m_genThumb.stopGen();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("AWSENDER", "WiFiDocService onStart");
		// The previous per-start thread is only signalled, not joined. It may still finish its
		// current thumbnail while the new one begins.
		// A restart by the system brings a null intent. The field is replaced only by a list, so
		// the stopping thread never reads null from it.
		ArrayList<Integer> list = intent == null ? null : intent.getIntegerArrayListExtra("ImageList");
		// The old thread is dropped without being joined.
		if(m_genThumb!=null){
			m_genThumb.stopGen();
			m_genThumb =null;
		}
		if(list !=null) {
			imageIDList = list;
			Log.i("AWSENDER", "WiFiDocService onStart2");
			m_genThumb =new GenThumbnails();
			m_genThumb.start();
		}else{
			Log.w("AWSENDER","imageIDList = null");
		}
		
		super.onStart(intent, startId);
	}


	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}


	public void getImageIDListWithCursor(String[] mimeType){
		// Rebuilds the list from scratch, external store first, then internal.
		thumbnails_ID_List.clear();
		String []projection ={
				 MediaStore.Images.ImageColumns._ID
				,MediaStore.Images.ImageColumns.DATA
		};
		
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		if(cursor.moveToFirst()){
			do{
				String fullPath = cursor.getString(1);
				// The id column is read as text and parsed to an int.
				int ImageID = Integer.valueOf(cursor.getString(0));
				if(!isMatchMIME(fullPath, mimeType))
					continue;
				// Linear scan: an id already present from either store is added once only.
				boolean exist =isExistInList(ImageID);
				if(exist)
					continue;
				thumbnails_ID_List.add(ImageID);

			}while(cursor.moveToNext());
		}
		cursor.close();
		
		
		 cursor = cr.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection, null, null, null);
		 if(cursor.moveToFirst()){
			do{
				String fullPath = cursor.getString(1);
				int ImageID = Integer.valueOf(cursor.getString(0));
				if(!isMatchMIME(fullPath, mimeType))
					continue;
				Log.i(Tag," ID = " +cursor.getString(0) + " path = " +cursor.getString(1));
				boolean exist =isExistInList(ImageID);
				if(exist)
					continue;
				thumbnails_ID_List.add(ImageID);
			}while(cursor.moveToNext());
		}
		cursor.close();
		
	}
	
	
	private boolean isMatchMIME(String file,String[] mimeType){
		// Takes the text after the last dot and compares it lower-cased with the list entries, so
		// "/a/B.JPG" matches "jpg" but "x.png" does not; a path with no dot is compared whole.
		String childExtentionName =	 file.substring(file.lastIndexOf(".")+ 1);
		boolean found = false;
		 for(int j=0; j<mimeType.length; j++){
		       if(childExtentionName.toLowerCase().equals(mimeType[j])){
		           found = true;
		           break;
		       }
		    }
		
		return found;
	}
	
	private boolean isExistInList(int imageID){
		boolean exist =false;
		// Cost grows with list length, so the full rebuild is quadratic in the number of images.
		for (int j = 0; j < thumbnails_ID_List.size(); j++) {
			int ID =thumbnails_ID_List.get(j);
			if (ID == imageID) {
				exist =true;
				break;
			}
		}
		return exist;
	}
	
	
	class GenAllThumbnails extends Thread{
		boolean running =false;
		boolean stop =false;
		GenAllThumbnails(){
			running =false;
			stop =false;
		}
		
		@Override
		public void run() {
			getImageIDListWithCursor(MIMEType);
			Log.i(Tag,"the number of image = "+thumbnails_ID_List.size());
			running = true;
			if (thumbnails_ID_List != null) {
				// The stop flag is checked only after each request returns, so the thumbnail being
				// fetched always completes.
				for (int j = 0; j < thumbnails_ID_List.size(); j++) {
					// requesting the thumbnail makes the media store generate it
					MediaStore.Images.Thumbnails.getThumbnail(cr,
					thumbnails_ID_List.get(j), MediaStore.Images.Thumbnails.MINI_KIND, options);
					if(stop)
						break;
				}
			}
			// Both flags are reset when run() ends, whether it finished or stopped.
			stop =false;
			running = false;
		}

		public boolean isRunning(){
			return running;
		}
		
		public void stopGen(){
			stop =true;
		}
		
	}
	
	class GenThumbnails extends Thread{
		boolean running =false;
		boolean stop =false;
		GenThumbnails(){
			running =false;
			stop =false;
		}
		
		@Override
		public void run() {
			running = true;
			// Only Global.imageIdArrayList is tested for null; the ids requested come from
			// imageIDList, set in onStart.
			if (Global.imageIdArrayList != null) {
				Log.i(Tag,"GenThumbnails :: imageIDList =" +imageIDList.size());
				// Size and elements are read from the field on every pass, so if onStart swaps in
				// a new list while this thread is still running, it continues over the new list
				// until it sees its stop flag.
				for (int j = 0; j < imageIDList.size(); j++) {
					MediaStore.Images.Thumbnails.getThumbnail(cr,
					imageIDList.get(j), MediaStore.Images.Thumbnails.MINI_KIND, options);
					if(stop)
						break;
				}
			}else{
				Log.w("AWSENDER","Global.imageIdArrayList is null");
			}
			// Flags return to their initial values once the loop ends.
			stop =false;
			running = false;
		}
		
		public boolean isRunning(){
			return running;
		}
		
		public void stopGen(){
			stop =true;
		}
		
	}
	
}
