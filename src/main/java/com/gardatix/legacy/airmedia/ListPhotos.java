/*
 * Shows a grid of the JPEG and PNG images that MediaStore lists directly inside one folder, and
 * opens a tapped image in PhotoViewer by its position. The folder comes from a "path" extra or
 * from an attachment path. With an attachment, a worker builds the list, finds the attachment's
 * position and opens the viewer at once behind a progress dialog. The list lives in
 * Global.imageIdArrayList, filled by getOriginalPathFunc and scanImageList, and PhotoAdapter reads
 * it. FreeBitmap clears cached images on click, pause, resume and destroy, and a scroll-idle
 * thread releases images far from the visible range.
 */
package com.gardatix.legacy.airmedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Debug;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telverel.viewer.PhotoViewer;

import java.util.concurrent.TimeUnit;

public class ListPhotos extends Activity {

	
	Context m_context;
	
	GridView gridview;
    public PhotoAdapter photoAdapter = null;
	String folderName;
	String fileDirectory;
	/**
	 * Size of the global list at the last scan; bounds the FreeBitmap loop.
	 */
	int JpgNumCount = 0;
	
	FreeBitmap freeBM;
	
	Thread freeBitmap = null;
	Thread displayBitmap = null;
	Thread galleryLoadingThread = null;
	public boolean galleryThumbGenning = false;
	/**
	 * Volatile because the release thread reads it while the UI thread writes it.
	 */
	volatile boolean flagToStopThread = false;
	boolean flagToDisplayThread = false;
	
	private ProgressDialog pd = null;	
	Bundle bundle = null;
	Intent m_Intent;
	
	Intent serviceIntent = null;
	/**
	 * Volatile because the attachment worker clears it while onResume reads it on the UI thread;
	 * non-empty means that worker has not yet opened the viewer.
	 */
	volatile String attachmentFile = "";
	/**
	 * Stays 0 when the attachment is not found, so the viewer then opens at the first image.
	 */
	int selectPicPosition = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setTitle(getString(R.string.STR_IDX_TITLE_PICTURE));
		setContentView(R.layout.list_pics);
		Global.m_ListPhotosContext = this;

		m_Intent = getIntent();
		bundle = m_Intent.getExtras();
		
		attachmentFile = "";

		if(bundle != null){
			if(bundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE))!=null )
				attachmentFile = bundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE));
		}		
		gridview = (GridView) findViewById(R.id.gridview);

        
        if(attachmentFile.length() > 0){
        	Log.e("test", "1=======attachmentFile = "+attachmentFile+"===============");
			// The attachment's parent folder is the one scanned; the path must contain a slash, or
			// substring throws.
			folderName = attachmentFile.substring(0, attachmentFile.lastIndexOf("/"));
			
        	pd = ProgressDialog.show(this,"",getString(R.string.STR_IDX_LOADING));
            
			// The MediaStore scan runs off the UI thread, and CreatePhotoList posts the adapter
			// setup back to it.
			Thread thread = new Thread(){
				
				public void run(){
					CreatePhotoList();
		        	Log.e("test", "2=======attachmentFile = "+attachmentFile+"===============");
					for(int i=0;i< Global.imageIdArrayList.size() ;i ++){
						Log.i("test", i + "=" + Global.imageIdArrayList.get(i).originalPath);
						// Paths are compared ignoring case, and the first match gives the viewer's
						// starting index.
						if (attachmentFile.equalsIgnoreCase(Global.imageIdArrayList.get(i).originalPath)){
							Log.w("test", "++++++++file = "+ Global.imageIdArrayList.get(i).originalPath +"++++++++++++++++++");
							
							selectPicPosition = i;
							break;
						}						
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
		
					
					bundle.putInt("selectedPicPosition", selectPicPosition);
					bundle.putString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), attachmentFile);
	    
			        intent.putExtras(bundle);
			        intent.setClass(ListPhotos.this, PhotoViewer.class);
			        
		    		if(pd!=null){
		    			pd.dismiss();
		    		}
		    		// Cleared before the viewer starts, so the next onResume rebuilds the adapter.
		    		attachmentFile = "";
		    		
			        startActivity(intent);
					
				}
			};
			thread.start();
			System.gc();	
        }
		
        else if(bundle != null){
			if(bundle.getString("path")!=null){
				fileDirectory = bundle.getString("path");
	        	folderName = fileDirectory;
	        	
		        // Runs on the UI thread here, so the scan blocks it, and runOnUiThread in
		        // CreatePhotoList runs the adapter setup at once.
		        CreatePhotoList();
			}
		}
        
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	
            	Intent intent = new Intent();
    			
    			Bundle bundle = new Bundle();

    			bundle.putInt("selectedPicPosition", position);
    	        intent.putExtras(bundle);
    	        intent.setClass(ListPhotos.this, PhotoViewer.class);
    	        

    	        // Started and joined at once, so cache clearing ends before the loader thread
    	        // stops and the viewer opens; the lifecycle methods use the same pattern.
    	        freeBM = new FreeBitmap();
    	        freeBM.start();
				try {
					freeBM.join();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
    			
    	        if (photoAdapter != null){
    	        	photoAdapter.imageLoader.stopThread();
    	        }
    			
    			System.gc();
				try {
					TimeUnit.MILLISECONDS.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				attachmentFile = "";
    	        ListPhotos.this.startActivity(intent);
            }
        });
        

        gridview.setOnScrollListener(new AbsListView.OnScrollListener(){

        	// Set by onScroll; they bound the range the release thread keeps.
        	int first = 0;
        	int last = 0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: first 30, last 41 and 100 images; the release thread frees entries 0 to
				// 19 and 51 to 99, keeps 20 to 50, then restarts loading on the UI thread.
				if(scrollState == SCROLL_STATE_IDLE){
					// The release thread of an earlier idle, which this one waits for.
					Thread previousThread = galleryLoadingThread;
					galleryLoadingThread = new Thread(){

						@Override
						public void run(){
							int i = 0;
							
							Log.w("AWSENDER", "release first = "+first + " last = "+ last);
							// Release cached images well outside the visible range
							for( i = 0; i< first - 10; i++){
								// flagToStopThread is set true while a newer release waits for this
								// one, so each loop then ends at the next entry clearCacheFromUrl
								// reports true.
								if( photoAdapter.imageLoader.clearCacheFromUrl(photoAdapter.photoImageId.get(i).originalPath) && flagToStopThread)
									break;
							}
							
							for( i = last + 10; i< Global.imageIdArrayList.size(); i++){
								if( photoAdapter.imageLoader.clearCacheFromUrl(photoAdapter.photoImageId.get(i).originalPath) && flagToStopThread)
									break;
							}
							
							ListPhotos.this.runOnUiThread(new Runnable() {
								public void run() {
									photoAdapter.startToLoadImage();
									photoAdapter.notifyDataSetChanged();
								}
							});
						}
					};

					// Raised only during the join of up to 500 ms on the previous thread, then
					// lowered before the new thread starts, so the new thread's loops run in full.
					flagToStopThread = true;
					
					try {
						if(previousThread != null)
							previousThread.join(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.e("AWSENDER", "GridView::onItemSelected galleryLoadingThread join error "+e);
					}
					
					long freeHeapSize, heapSize, useHeapSize;
					freeHeapSize = Debug.getNativeHeapFreeSize();					
					heapSize = Debug.getNativeHeapSize();
					
			        useHeapSize = heapSize - freeHeapSize;
					
			        Log.w("AWSENDER", "freeHeapSize = "+freeHeapSize + 
			        		" heapSize = "+ heapSize + " useHeapSize = " + useHeapSize);	
					
					flagToStopThread = false;
					galleryLoadingThread.start();
					
					// Loading restarts here as well as at the end of the release thread, so
					// visible images need not wait for the release.
					photoAdapter.startToLoadImage();
					photoAdapter.notifyDataSetChanged();	

				}
				else{

					// Loading pauses while the grid moves; the next idle state restarts it.
					if (photoAdapter != null)	
						photoAdapter.stopToLoadImage();

				}					
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				first = firstVisibleItem;
				// Example: firstVisibleItem 30 with 12 visible gives last 41.
				last = firstVisibleItem + visibleItemCount - 1;					
				
			}
        	
        });       
        
	}
	
    protected void CreatePhotoList() {
    	
    	Log.w("AWSENDER", "CreatePhotoList()");

    	getOriginalPathFunc();
    	
    	Log.i("AWSENDER", "CreatePhotoList imageIdArrayList size = "+ Global.imageIdArrayList.size());
    	ListPhotos.this.runOnUiThread(new Runnable() {
			public void run() {
				photoAdapter = new PhotoAdapter(ListPhotos.this, Global.imageIdArrayList, null, PhotoAdapter.PHOTO_PHOTOLIST , 10);
				photoAdapter.startToLoadImage();
		        gridview.setAdapter(photoAdapter);
			}
		});
        
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			
			Log.v("AWSENDER","ListPhotos:: onKeyDown() KEYCODE_BACK");
			
				// Loading stops on a worker behind a non-cancelable dialog before the activity
				// finishes. BACK is then consumed, so the default handling does not finish it first.
				if(Global.m_ListPhotosContext != null){

	    			// Indeterminate and not cancelable, so it cannot be dismissed while the worker
	    			// stops loading.
	    			pd = ProgressDialog.show(this,"",getString(R.string.STR_IDX_LOADING),true,false);
	    	           
	    			Thread thread = new Thread(){
	    				
	    				public void run(){

	    					if (photoAdapter != null){
	    						
	    						photoAdapter.stopToLoadImage();
	    		        	}
	    					System.gc();
	    					try{
	    						TimeUnit.MILLISECONDS.sleep(300);
	    					}catch(InterruptedException e){
	    						e.printStackTrace();
	    					}
	    					
	    					// Cleared before finish, so a later BACK press skips this branch and
	    					// gets the default handling.
	    					Global.m_ListPhotosContext = null;					
	    		    		if(pd!=null){
	    		    			pd.dismiss();
	    		    		}
	    		    		finish();
	    					
	    				}
	    			};
	    			thread.start();
	    			return true;
			}
			
			
			break;

		}

		return super.onKeyDown(keyCode, msg);
	}	
	

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onResume() {

		// Releases old caches, then rebuilds the adapter from the Global list. An empty list
		// finishes the activity. Neither is done while the attachment worker still fills the
		// list; that worker sets the adapter itself.
		freeBM = new FreeBitmap();
        freeBM.start();
		try {
			freeBM.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if(attachmentFile.length() == 0){
			photoAdapter = new PhotoAdapter(this, Global.imageIdArrayList, null, PhotoAdapter.PHOTO_PHOTOLIST , 10);
			gridview.setAdapter(photoAdapter);
			photoAdapter.startToLoadImage();
			photoAdapter.notifyDataSetChanged();
		
			if(Global.imageIdArrayList.size() <= 0)

				finish();
		}
		
		System.gc();
			
		try{
    		TimeUnit.MILLISECONDS.sleep(500);
    	}catch(InterruptedException e){
    		e.printStackTrace();
    	}
		

		super.onResume();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		freeBM = new FreeBitmap();
		freeBM.start();
		try {
			freeBM.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		if (photoAdapter != null)	
			photoAdapter.stopToLoadImage();
		
		System.gc();
		
		try{
    		TimeUnit.MILLISECONDS.sleep(500);
    	}catch(InterruptedException e){
    		e.printStackTrace();
    	}
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Cleared first; caches are then released and loading stopped before the loader thread
		// itself is stopped.
		Global.m_ListPhotosContext = null;		
		
		freeBM = new FreeBitmap();
		freeBM.start();
		try {
			freeBM.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		if (photoAdapter != null)	
			photoAdapter.stopToLoadImage();
		
		System.gc();
		
		try{
    		TimeUnit.MILLISECONDS.sleep(500);
    	}catch(InterruptedException e){
    		e.printStackTrace();
    	}
		
		if (photoAdapter != null){

			photoAdapter.imageLoader.stopThread();
    	}
		
		Log.i("AWSENDER", "ListPhoto ondestroy allocate size = "+String.valueOf(Debug.getNativeHeapAllocatedSize()));
		Log.i("AWSENDER", "ListPhoto photoViewer ondestroy free memory = "+String.valueOf(Debug.getNativeHeapFreeSize()));
		
		super.onDestroy();
	}
	
	public void getOriginalPathFunc(){
		
		// Each scan starts from an empty list, so nothing is left over from an earlier folder.
		Global.imageIdArrayList.clear();

		String[] projection = new String[]{
				MediaStore.Images.Media._ID,		/* 0 */
				MediaStore.Images.Media.DATA,		/* 1 */
		};

		// Column 0 is the numeric id and column 1 the file path, as scanImageList reads them.
		Cursor thumbnailsExternal = ListPhotos.this.managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null);
		// External storage is scanned before internal, so its images come first in the grid.
		scanImageList(thumbnailsExternal);
		
		Cursor thumbnailsInternal = ListPhotos.this.managedQuery(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null);
		scanImageList(thumbnailsInternal);
		
		// With no MediaStore match, the attachment is added alone with id 0, so the viewer still
		// has one entry.
		if ((Global.imageIdArrayList.size() == 0) && attachmentFile.length() > 0) {
			PhotoImageId tempId = new PhotoImageId(0, attachmentFile);
			
			Global.imageIdArrayList.add(tempId);
			
		}
		
		JpgNumCount = Global.imageIdArrayList.size();

	}
	
	/**
	 * Keeps images whose parent folder equals folderName exactly: with "/sdcard/DCIM",
	 * "/sdcard/DCIM/a.JPG" is added but "/sdcard/DCIM/Camera/b.jpg" is not. index > 0 skips paths
	 * whose only slash is the leading one, such as "/a.jpg". The extension test is a
	 * case-insensitive substring match. Returns the size of the whole list, which includes entries
	 * added from earlier cursors.
	 */
	public int scanImageList(Cursor cursor) {

		String tempFolderName = null;
		while (cursor.moveToNext()) {
			int index;
			String filePath = cursor.getString(1);		

			if(filePath != null && filePath.length()>0){
				
				index = filePath.lastIndexOf("/");
				if(index>0){
					
					tempFolderName = filePath.substring(0, index);
				
					if (tempFolderName.equals(folderName)){						
						
						if(filePath.toLowerCase().contains(".jpg")||filePath.toLowerCase().contains(".jpeg")||filePath.toLowerCase().contains(".png")){
							PhotoImageId tempId = new PhotoImageId(
									Integer.valueOf(cursor.getString(0)), cursor
											.getString(1));
							
							Global.imageIdArrayList.add(tempId);
						}
					}
				}
			}
			

		}
		
		return Global.imageIdArrayList.size();
	}
	
	
    /**
     * Clears the cache entry for each of the first JpgNumCount images by path. Callers start it
     * and join at once, so it works as a blocking step.
     */
    class FreeBitmap extends Thread {
        public void run() {
           
			if (photoAdapter != null){
				for(int i = 0; i< JpgNumCount; i++){
					photoAdapter.imageLoader.clearCacheFromUrl(photoAdapter.photoImageId.get(i).originalPath);
				}
			}
			System.gc();
			
        }
    }
	
}
