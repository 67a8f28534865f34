/*
 * Does the same work as the even-page service for zero-based indices 0, 2, 4, ..., writing
 * big-size page renders into the play folder. A start request reads sizes and a path from extras,
 * stops and joins the current generator, and constructs a new one. That constructor loads the
 * document and records the page count for run() to iterate. The engine is finalised once the loop
 * exits, whether it completed or was stopped.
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

public class GenOddPageService extends Service {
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
		Log.i("AWSENDER","==============GenOddPageService===================");
		mPicselEngine =new PicselJniWrapper();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Zero-pads the page number to four digits, for example "42" becomes page-0042.jpg; longer
	 * numbers are appended unchanged.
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
				// Missing extras fall back to 1024x768 for big pages and 80x80 for small ones.
				bigPageW = intent.getIntExtra("bigPageW", 1024);
				bigPageH = intent.getIntExtra("bigPageH", 768);
				smallPageW = intent.getIntExtra("smallPageW", 80);
				smallPageH = intent.getIntExtra("smallPageH", 80);
				filePath = intent.getStringExtra("filePath");
				
				// The join lets the current page finish, since the stop flag is read only between
				// pages.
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

				// Only a null intent reaches here, and no new generator is created.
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
		/**
		 * Executed during onStart, so the document is already loaded when run() begins.
		 */
		GenPageThread() {
			stop = false;
			numPage = PicselJniWrapper.picselDocumentLoad(filePath, Global.OfficeFontFolder);
		}

		public void stopGen() {
			stop = true;

		}

		@Override
		public void run() { 
			// odd pages use zero-based indices 0, 2, 4, ...
			for (int i = 0; i < numPage; i+=2) {
				// A stop request takes effect before the next page, never mid-render.
				if (stop) {
					Log.w("AWSENDER", "GenPageThread Odd stop");
					break;
				}
				try {
					String curBigPage = Global.OfficePlayFolder + formatName(i
							+ "");
					File bigFile = new File(curBigPage);
					// For numPage 5 this renders indices 0, 2 and 4; for numPage 0 nothing renders
					// but finalise still runs.
					if (!bigFile.exists()) {
						PicselJniWrapper.picselGenThumb(100, i, i, bigPageW, bigPageH, Global.OfficePlayFolder,false);
					}
				} catch (Exception ex) {
					// One failing page does not end the pass.
					Log.e(TAG,"GenPageService Exception " + ex);
				}
			}
			PicselJniWrapper.picselFinalise();
		}
	}

}
