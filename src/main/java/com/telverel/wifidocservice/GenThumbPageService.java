/*
 * Builds small thumbnails for every page of the document into the thumbnail folder on a background
 * thread. Each start reads sizes and a file path from extras, stops and joins the previous
 * generator, then creates a new one, whose constructor loads the document and sets numPage. run()
 * visits each index from zero, skips any whose thumbnail file name already exists, and finalises
 * the engine when it ends or is stopped.
 */
package com.telverel.wifidocservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.telverel.wifidocutil.Page;
import com.telverel.wifidocutil.PicselJniWrapper;
import com.gardatix.legacy.airmedia.Global;

import java.io.File;
import java.util.Stack;

public class GenThumbPageService extends Service {
	public static Stack<Page> m_genPageStack = null;
	private int smallPageW = 130;
	private int smallPageH = 130;
	private int bigPageW = 0;
	private int bigPageH = 0;
	private int numPage = 0;
	private String filePath = "";
	GenPageThread genPage = null;
	String TAG ="GenPageService";
	private PicselJniWrapper mPicselEngine = null;
	
	@Override
	public void onCreate() {
		Log.i(TAG,"==============GenThumbPageService===================");
		mPicselEngine =new PicselJniWrapper();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Produces four-digit names such as page-0005.jpg for "5"; numbers of four or more digits are
	 * not padded.
	 */
	protected String formatName(String pageNum) {
		int length = pageNum.length();
		return (length == 1) ? ("page-000" + pageNum + ".jpg")
				: ((length == 2) ? ("page-00" + pageNum + ".jpg")
						: ((length == 3) ? ("page-0" + pageNum + ".jpg")
								: ("page-" + pageNum + ".jpg")));
	}
	
	
	@Override
	public void onDestroy() {
		// Joined like a replaced generator in onStart, so its picselFinalise cannot come after
		// the next start's document load.
		if(genPage!=null) {
			genPage.stopGen();
			try {
				genPage.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		genPage =null;
	}
	

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}



	@Override
	public void onStart(Intent intent, int startId) {
			if(intent!=null){
				Log.w(TAG,"GenThumbPage onStart==================");
				bigPageW = intent.getIntExtra("bigPageW", 1024);
				bigPageH = intent.getIntExtra("bigPageH", 768);
				// Only smallPageW and smallPageH are passed to the renderer in this service;
				// missing extras default to 80x80.
				smallPageW = intent.getIntExtra("smallPageW", 80);
				smallPageH = intent.getIntExtra("smallPageH", 80);
				filePath = intent.getStringExtra("filePath");
				// Waiting for the old thread means its current thumbnail completes before the new
				// document is loaded.
				if(genPage!=null){
					genPage.stopGen();
					try {
						genPage.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					genPage =null;
				}
				if(genPage ==null){
					genPage = new GenPageThread();
					genPage.start();
				}
			}else{

				// Reached only with a null intent; no thread is started.
				stopForeground(true);
			}
		
	}
	
	public class GenPageThread extends Thread {
		int type = 0;
		boolean wait = false;
		volatile boolean stop = false;
		int waitCounter = 0;
		int notifyCounter = 0;
		Page pageInstance = null;
		GenPageThread() {
			stop = false;
			// The font location is the system font directory followed by the app font folder,
			// joined by a comma.
			numPage = PicselJniWrapper.picselDocumentLoad(filePath, "/system/fonts/," + Global.OfficeFontFolder);
		}

		public void stopGen() {
			stop = true;
		}

		@Override
		public void run() { 
			// Unlike the even and odd services, every index is visited: numPage 3 gives thumbnails
			// 0, 1 and 2.
			for (int i = 0; i < numPage ; i++ ){
				// Checked before each page, so a stop never cuts a thumbnail short.
				if (stop) {
					Log.w("AWSENDER", "GenPageThread Thumb stop");
					break;
				}
				try {
					String curThumbPage = Global.OfficeThumbFolder + formatName(i	+ "");
					File smallFile =new File(curThumbPage);        					
					// An existing thumbnail file is left as is and not rendered again.
					if(!smallFile.exists()) {
						PicselJniWrapper.picselGenThumb(100, i, i, smallPageW, smallPageH, Global.OfficeThumbFolder ,false);
					}
				} catch (Exception ex) {
					Log.e(TAG,"GenPageService Exception " + ex);
				}
			}
			// Runs whether the loop completed or broke on stop.
			PicselJniWrapper.picselFinalise();
		}
	}

}
