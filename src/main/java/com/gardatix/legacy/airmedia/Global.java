/*
 * Holds process-wide static state for the app and a few helpers that act on it. Screens store
 * their own Context in the m_*Context fields, and backToFirstPage and CloseApplication log out the
 * shared wpsClient and then cast each non-null one to Activity and finish it. The MessageBox
 * family builds AlertDialogs on the UI thread of the given Activity; the OK/Cancel overload
 * reports the choice later through the shared nMessageBoxRet field. The remaining helpers write
 * pixel buffers or raw bytes to files and empty a folder.
 */
package com.gardatix.legacy.airmedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.telverel.wps.WPSException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class Global {
	public static final String gardatixTitleName = "AirMedia";
	public static final String performanceTag = "PERFORMANCE";
	public static char ONE_TIME_RANDOM_NUM = 0;
	public static final String szLogTag = "AWSENDER";
	public static int bpp = 16;
	public static int SDK = 0;
	public static String VERSION_RELEASE = "";

	static final public String KEY_CLIENT_PRODUCT_TYPE = "WD";
	static final public String KEY_CLIENT_OS_TYPE = "AD";
	static final public String KEY_CLIENT_RC4_KEY = "RC4_KEY_PLACEHOLDER";

	public static final int Orientation = 0;
	public static boolean isAttachment = false;
	public static boolean isNeedToCreateWPSConnection = false;

	public static Context m_PhotoViewerContext = null;
	public static Context m_DocPicSelectContext = null;
	public static Context m_WebViewerContext = null;
	public static Context m_ListPhotosContext = null;
	public static Context m_ListPicFolderContext = null;
	public static Context m_DocViewerContext = null;
	public static Context m_FileBrowserContext = null;
	public static Context m_LoginContext = null;
	public static Context m_DeviceScanContext = null;
	public static Context m_ListDocsListContext = null;
	public static Context m_ListDocFolderContext = null;
	public static Context m_PullDownDeviceScanContext = null;
	public static Context m_ShotAndShowContext = null;

	public static final int AWIND_KEY_SERVER_PORT = 8000;   
	public static final String AWIND_KEY_SERVER_IP = "203.0.113.10";   
	
	public static final int NOT_LICENSED = 0x16FD;
	public static final int LICENSED = 0x2022;
	/**
	 * Starts as NOT_LICENSED and is meant to hold one of the two constants above.
	 */
	public static int m_LicensedType = NOT_LICENSED;

	public static boolean bGetJpegDirectly = true;
	public static boolean m_bAutoDisableGetJpegDirectly = false;
	/**
	 * 1000 * 60 * 5 = 300000 ms, that is five minutes.
	 */
	public static final int TIME_REMINDER_IN_MS = 1000 * 60 * 5;	
	public static boolean delFileDone = false;
	public static int numPage = 0;
	
	public static String AWINDFolder = "/sdcard/AWIND/";
	/**
	 * These derived paths are computed once when the class is initialised, so assigning a new
	 * AWINDFolder later does not change them.
	 */
	public static String AWINDWiFiDocFolder = AWINDFolder + "WiFiDoc/";
	public static String OfficeThumbFolder = AWINDWiFiDocFolder + "/thumb/";
	public static String OfficePlayFolder = AWINDWiFiDocFolder + "/data/";
	public static String OfficePlayFolder_Big = AWINDWiFiDocFolder + "/data2/";
	public static String OfficeFontFolder = AWINDFolder + "/font/";

	public static String m_ScreenShotPath = "/sdcard/Pictures/Screenshots";
	public static String m_CameraPath = "/sdcard/DCIM/Camera";

	/**
	 * If szPath does not exist it is created with mkdir, so its parent must already exist;
	 * otherwise each entry one level down is deleted. A subdirectory that still has contents fails
	 * to delete and is only logged. If szPath names a regular file, list() returns null, and the
	 * resulting exception is caught and logged like any other.
	 */
	public static void delFile(String szPath) {

		try {
			java.io.File fPath = new java.io.File(szPath);
			if (!fPath.exists()) {
				fPath.mkdir();
			} else {
				String[] szFileList = fPath.list();
				for (int i = 0; i < szFileList.length; i++) {
					java.io.File f = new java.io.File(fPath, szFileList[i]);
					if (f.delete()) {
						Log.d(szLogTag, "delete file : " + szFileList[i] + " OK");
					} else {
						Log.d(szLogTag, "delete file : " + szFileList[i] + " fail");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(szLogTag, "Global::delFile " + e);
		}
	}

	//MESSAGE
	public static void MessageBox(final Context context, final String szTitle, final String szMessage, final int iconId, 
			final boolean bOK, final boolean bCancel) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// Building the dialog inside runOnUiThread lets callers use this from any thread,
				// but context must be an Activity or the cast throws. The method returns before
				// the user answers.
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(szTitle);
				alert.setMessage(szMessage);
				// An iconId of 0 means the dialog has no icon.
				if(iconId!=0){
					alert.setIcon(iconId);
				}
				if (bOK) {
					alert.setPositiveButton(context.getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// nMessageBoxRet is not reset before the dialog shows, so it keeps its
							// previous value until a button is pressed; OK writes 1 and Cancel
							// writes 0.
							nMessageBoxRet = 1;
						}
					});
				}
				if (bCancel) {
					alert.setNegativeButton(context.getString(R.string.STR_IDX_CANCEL), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							nMessageBoxRet = 0;		
						}
					});
				}
				alert.show();
			}
		});
	}
	
	//MESSAGE
	public static void MessageAndFinish(final Context context, final String szTitle, final String szMessage) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(szTitle);
				alert.setMessage(szMessage);
				// Pressing OK finishes the Activity that showed the dialog.
				alert.setPositiveButton(context.getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((Activity) context).finish();
					}
				});
				alert.show();
			}
		});
	}

	//MESSAGE
	public static void MessageBox(final Context context, final String szTitle, final String szMessage, 
			final DialogInterface.OnClickListener onClickListener) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(szTitle);
				alert.setMessage(szMessage);

				// The caller's listener is the only handler for OK; a null listener just dismisses
				// the dialog.
				alert.setPositiveButton(context.getString(R.string.STR_IDX_OK), onClickListener);
				alert.show();
			}
		});
	}

	//MESSAGE
	public static void MessageBox(final Context context, final String szTitle, final String szMessage, 
			final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(szTitle);
				alert.setMessage(szMessage);

				alert.setPositiveButton(context.getString(R.string.STR_IDX_OK), onClickListener);
				// The cancel listener runs when the dialog is dismissed with back or an outside
				// touch, not when OK is pressed.
				alert.setOnCancelListener(onCancelListener);
				alert.show();
			}
		});
	}
	
	//Progress Bar
	public static ProgressDialog pDialog = null;
	/**
	 * Shared result slot for the OK/Cancel MessageBox overload, written on the UI thread when a
	 * button is clicked.
	 */
	public static int nMessageBoxRet = 0;
	
	//Memory
	public static ArrayList<PhotoImageId> imageIdArrayList = new ArrayList<PhotoImageId>();
	public static ByteBuffer noMaskBuffer = null;
	
	//WPSClient
	public static boolean isCalledByConferenceControl = false;

	public static byte m_pucSplit = -128; //0x80

	/** handle for WPSClient*/
	public static WPSClientAdapter wpsClient;
	
	public static boolean isBSStatus = false;
	public static boolean isAlwaysBSOn = false;
	public static final int MODE_PLAY = 0;
	public static final int MODE_PAUSE = 1;
	public static String MODEKEY = "MODE";
	public static final int VIEW_LOCALLY = 100;
	public static final int VIEW_WIFI = 101;
	public static final int VIEW_NONE = 102;
 	/**
 	 * Holds one of the VIEW_* constants and starts as VIEW_LOCALLY.
 	 */
 	public static int viewMethod = VIEW_LOCALLY;
		
	//Save bitmap
	public static void saveBitmap(String szPath,ByteBuffer bytes,
			Rect rInvalidatedRect, Bitmap.CompressFormat colorFmt, Bitmap.Config config) throws IOException{
		 
        FileOutputStream fos=null;
        Bitmap bm = null;
 
        File file=new File(szPath);
        // The stream is opened before the try, so a failing constructor leaves nothing to close;
        // once it is open, finally closes it even if compress throws.
        fos = new FileOutputStream(file);
		try {
			// The rectangle is treated as inclusive on both ends: a rect of (0,0)-(99,49) gives a
			// 100 x 50 bitmap. bytes must hold at least width * height pixels in the given config
			// from its current position, or copyPixelsFromBuffer throws.
			bm=Bitmap.createBitmap(rInvalidatedRect.right - rInvalidatedRect.left + 1,
					rInvalidatedRect.bottom - rInvalidatedRect.top + 1, config);
			bm.copyPixelsFromBuffer(bytes);
			// The quality of 85 affects lossy formats such as JPEG; PNG ignores it.
			bm.compress(colorFmt, 85, fos);

			fos.flush();
		} finally {
			fos.close();
		}
    }
	
	public static void saveDataToFile(String szPath,byte[] bytes) throws IOException{		        
        FileOutputStream fos=null;
 
        File file=new File(szPath);
        // An existing file at szPath is overwritten.
        fos = new FileOutputStream(file);
		try {
			fos.write(bytes);
			fos.flush();
		} finally {
			fos.close();
		}
    }
	
	static public DBHelper m_DBHelper = null;
	static public SQLiteDatabase m_ReceiverDB = null;
	
	public static boolean load2xpicture = false;
	
	/**
	 * Logs out of the WPS client, then finishes each open screen except the device scan ones. If
	 * any screen was open and bShowFail is set, it reports the disconnect on the pull-down device
	 * scan screen.
	 */
	public static void backToFirstPage(boolean bShowFail) {
		boolean bLogoutBack = false;
		// A WPSException from Logout is only printed, so the screens below are still finished.
		try {
			if (wpsClient != null) {
				wpsClient.Logout();
			}
		} catch (WPSException e1) {
			e1.printStackTrace();
		}
		
		try {
			// The context fields are not cleared here, so they still hold finished Activities
			// afterwards.
			if (Global.m_FileBrowserContext != null) {
				((Activity) Global.m_FileBrowserContext).finish();
				bLogoutBack = true;
			}
			if (Global.m_DocViewerContext != null) {
				((Activity) Global.m_DocViewerContext).finish();
				bLogoutBack = true;
			}
			if (Global.m_LoginContext != null) {
				((Activity) Global.m_LoginContext).finish();
				bLogoutBack = true;
			}
			if (Global.m_PhotoViewerContext != null) {
				((Activity) Global.m_PhotoViewerContext).finish();
				bLogoutBack = true;
			}
			if (Global.m_DocPicSelectContext != null) {
				((Activity) Global.m_DocPicSelectContext).finish();
				bLogoutBack = true;
			}
			if (Global.m_ListPhotosContext != null) {
				((Activity) Global.m_ListPhotosContext).finish();
				bLogoutBack = true;
			}
			if (Global.m_ListPicFolderContext != null) {
				((Activity) Global.m_ListPicFolderContext).finish();
				bLogoutBack = true;
			}
			if (Global.m_ListDocsListContext != null) {
				((Activity) Global.m_ListDocsListContext).finish();
				bLogoutBack = true;
			}
			if (Global.m_ListDocFolderContext != null) {
				((Activity) Global.m_ListDocFolderContext).finish();
				bLogoutBack = true;
			}
			
			if (Global.m_WebViewerContext != null) {
				((Activity) Global.m_WebViewerContext).finish();
				bLogoutBack = true;
			}
			if (Global.m_ShotAndShowContext != null) {
				((Activity) Global.m_ShotAndShowContext).finish();
				bLogoutBack = true;
			}
			
		} catch (Exception e) {		
			// An exception from any finish() skips the remaining screens; the finally block still
			// runs.
			Log.e(Global.szLogTag, "WPSClientAdapter:: " + e.getMessage());
			
		} finally {
			// bLogoutBack is true only when at least one screen was finished, so the error dialog
			// is not shown if nothing was open.
			if (bLogoutBack && bShowFail) {
				MessageBox(Global.m_PullDownDeviceScanContext, Global.m_PullDownDeviceScanContext.getString(R.string.STR_IDX_ERROR),
						Global.m_PullDownDeviceScanContext.getString(R.string.STR_IDX_DEV_DISCONNECTED), 0, true, false);
			}
		}
		
	}

	/**
	 * Unlike backToFirstPage, this also finishes the device scan screen and never shows a dialog.
	 * Logout sits in the same try as the finish calls, so an exception from it skips every finish.
	 */
	public static void CloseApplication() {
		try {
			Log.e(Global.szLogTag, "Global closeApplication");
			//should log out receiver when Global.closeApplication()
			if (wpsClient != null) {
				wpsClient.Logout();
			}
			if (Global.m_DocViewerContext != null) {
				((Activity) Global.m_DocViewerContext).finish();
			}
			if (Global.m_FileBrowserContext != null) {
				((Activity) Global.m_FileBrowserContext).finish();
			}
			if (Global.m_LoginContext != null) {
				((Activity) Global.m_LoginContext).finish();
			}
			if (Global.m_DeviceScanContext != null) {
				((Activity) Global.m_DeviceScanContext).finish();
			}
			if (Global.m_PhotoViewerContext != null) {
				((Activity) Global.m_PhotoViewerContext).finish();
			}
			if (Global.m_DocPicSelectContext != null) {
				((Activity) Global.m_DocPicSelectContext).finish();
			}
			if (Global.m_ListPhotosContext != null) {
				((Activity) Global.m_ListPhotosContext).finish();
			}
			if (Global.m_ListPicFolderContext != null) {
				((Activity) Global.m_ListPicFolderContext).finish();
			}
			if (Global.m_ShotAndShowContext != null) {
				((Activity) Global.m_ShotAndShowContext).finish();
			}
			if (Global.m_ListDocsListContext != null) {
				((Activity) Global.m_ListDocsListContext).finish();
			}
			if (Global.m_ListDocFolderContext != null) {
				((Activity) Global.m_ListDocFolderContext).finish();
			}
			if (Global.m_WebViewerContext != null) {
				((Activity) Global.m_WebViewerContext).finish();
			}
		} catch (Exception e) {		
			Log.e(Global.szLogTag, "Global closeApplication:: " + e.getMessage());
		}
	}
	
	public void saveRGBToJPGFile(ByteBuffer buf, int width, int height, int pixelStride, int bitsPerPixel, String path)
	{
		byte[] temparray = new byte[pixelStride];
		// The pixels come from the first pixelStride bytes of Global.noMaskBuffer, which must be
		// non-null and array-backed.
		System.arraycopy(Global.noMaskBuffer.array(), 0, temparray, 0, pixelStride);
		ByteBuffer reordered = ByteBuffer.wrap(temparray);
		// Big-endian order turns each group of four bytes into one int with the first byte most
		// significant. For example, bytes FF,10,20,30 become 0xFF102030, which createBitmap reads
		// as an ARGB colour. pixelStride / 4 ints result, and the array must hold at least width *
		// height of them.
		reordered.order(ByteOrder.BIG_ENDIAN);
		IntBuffer intBuf = reordered.asIntBuffer();
	    int[] array = new int[intBuf.remaining()];
	    intBuf.get(array);
	    
	    Bitmap.Config config;
		// 16 bits per pixel selects RGB_565; any other value selects ARGB_8888.
		if (bitsPerPixel == 16) {
			config = Bitmap.Config.RGB_565;
		} else {
			config = Bitmap.Config.ARGB_8888;
		}
		Bitmap temp_bm = Bitmap.createBitmap(array, width, height, config);
		
		long cur_time_ms = System.currentTimeMillis();
		// The file name is the last digit of the current time in ms. For example, 1234567 ms gives
		// 7.jpg, so the folder holds at most ten such files and later saves overwrite earlier
		// ones.
		cur_time_ms = cur_time_ms%10;
				
		try {
			// Any FileNotFoundException or IOException is only printed; the caller is not told
			// that the save failed.
			FileOutputStream file_os = new FileOutputStream(new File(path + "/" + cur_time_ms + ".jpg"));
			temp_bm.compress(Bitmap.CompressFormat.JPEG, 80, file_os);
			file_os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
