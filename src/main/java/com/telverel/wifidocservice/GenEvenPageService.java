/*
 * Asks the engine to render the document's pages at zero-based indices 1, 3, 5, ... at the big
 * page size into the play folder, on a background thread. Each start reads the sizes and the file
 * path from intent extras, stops and joins any running generator, then builds a new one. Its
 * constructor loads the document and stores the page count in numPage, which run() then walks.
 * Indices whose page-file name already exists are skipped, and the engine is finalised when the
 * loop ends or is stopped.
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

public class GenEvenPageService extends Service {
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
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.i("AWSENDER","==============GenEvenPageService===================");
		mPicselEngine =new PicselJniWrapper();
	}

	/**
	 * Pads the decimal number to four digits: "7" gives page-0007.jpg and "123" gives
	 * page-0123.jpg, while four or more digits are kept as is, so "12345" gives page-12345.jpg.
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
				// Each default applies only when its extra is absent from the intent.
				bigPageW = intent.getIntExtra("bigPageW", 1024);
				bigPageH = intent.getIntExtra("bigPageH", 768);
				smallPageW = intent.getIntExtra("smallPageW", 80);
				smallPageH = intent.getIntExtra("smallPageH", 80);
				filePath = intent.getStringExtra("filePath");
				// numPage logged here still holds the previous document's count, because the new
				// count is set only when the thread is built below.
				Log.i(TAG,"bigPageW = "+ bigPageW +" bigPageH = "+bigPageH+" smallPageW = "+smallPageW+" smallPageH = "+ smallPageH+" numPage ="+ numPage+" filePath = " +filePath);
				// stopGen only sets a flag that is checked before each page, so join waits for the
				// page render already under way to finish.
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

				// A null intent, as the system passes on a restart, starts no generator.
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
		 * Runs on the caller's thread, so the document load happens inside onStart before start(),
		 * and run() sees numPage written here.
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
			// even pages use zero-based indices 1, 3, 5, ...
			for (int i = 1; i < numPage; i+=2) {
				// stop is volatile, so a flag set from the main thread is seen at the next page.
				if (stop) {
					Log.w("AWSENDER", "GenPageThread Even stop");
					break;
				}
				try {
					String curBigPage = Global.OfficePlayFolder + formatName(i
							+ "");
					File bigFile = new File(curBigPage);
						// With numPage 5 the loop visits indices 1 and 3, rendering only those
						// without an existing file.
						if (!bigFile.exists()) {
							PicselJniWrapper.picselGenThumb(100, i, i, bigPageW, bigPageH, Global.OfficePlayFolder,false);
						}
				} catch (Exception ex) {
					// A failing page is logged and the loop goes on to the next index.
					Log.e(TAG,"GenPageService Exception " + ex);
				}
			}
			// Reached after a full pass and after a stop alike.
			PicselJniWrapper.picselFinalise();
		}
	}

}
