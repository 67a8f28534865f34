/*
 * Entry activity that hands off to the device-scan screen. onCreate loads the docgenerator native
 * library, starts PullDownDeviceScan on first creation and finishes. If the library cannot load,
 * it shows an error box and finishes when that box is dismissed or cancelled. StartMainActivity
 * turns an incoming URI into extras for the same screen: airmedia links give host, code and user.
 * Other URIs are resolved to a local path, copying the data to /sdcard/download when no path can
 * be read. Both flows fill the single m_intent field.
 */
package com.gardatix.legacy.airmedia;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class StartMimeFileActivity extends Activity {

	Intent m_intent = new Intent();
	/**
	 * Maps MIME type to the extension used for the copied file; image/jpeg is put twice, so the
	 * later ".jpeg" replaces ".jpg".
	 */
	private HashMap<String, String> sExtMap = new HashMap<String, String>();
	
	public StartMimeFileActivity() {
		sExtMap.put("application/msword",".doc");
		sExtMap.put("application/vnd.ms-excel",".xls");
		sExtMap.put("application/vnd.ms-powerpoint",".ppt");
		sExtMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document",".docx");
		sExtMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",".xlsx");
		sExtMap.put("application/vnd.openxmlformats-officedocument.presentationml.presentation",".pptx");
		sExtMap.put("text/plain",".txt");
		sExtMap.put("application/pdf",".pdf");
		sExtMap.put("image/jpeg",".jpg");
		sExtMap.put("image/jpeg",".jpeg");
	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("AWSENDER", "StartMimeFileActivity::onCreate" + this.getTaskId());
		super.onCreate(savedInstanceState);
		
		try {
			// The library loads before any navigation, so without it the scan screen is never
			// started; UnsatisfiedLinkError is the only error caught here.
			System.loadLibrary("docgenerator");
			
			// savedInstanceState is non-null when the activity is recreated, so the scan screen
			// starts only on first creation; finish runs in both cases.
			if ( savedInstanceState == null ) {
				Intent intent = new Intent();
				intent.setClass(StartMimeFileActivity.this, PullDownDeviceScan.class);
				startActivity(intent);		
			}
			
			
			finish();
		} catch ( UnsatisfiedLinkError e ) {

			String mes = "" + getString(R.string.app_name) + " " + getString(R.string.STR_IDX_NOT_SUPPORTED_PHONE) ;
			Global.MessageBox(StartMimeFileActivity.this, 
					getString(R.string.STR_IDX_ERROR), 
					mes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, 
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});			
			Log.e("AWSENDER", "UtilityJniWrapper::" + " Unsatisfied Link Error: Failed to load library [" + "docgenerator" + "]!");			
		}
	}

	/**
	 * The data of newIntent is checked first; only when it is null does the STREAM extra, read
	 * from getIntent rather than newIntent, supply the URI.
	 */
	public void StartMainActivity(Intent newIntent) {
		Log.i("AWSENDER", "StartMimeFileActivity::StartMainActivity" + this.getTaskId());
		Uri uri = null;
		uri = newIntent.getData();	
		final Bundle extras = new Bundle();
		
		if ( uri == null && getIntent().getExtras() != null ) {
			Log.i("AWSENDER", "StartMimeFileActivity::StartMainActivity, open-in by gallery");
			uri = (Uri) getIntent().getExtras().get("android.intent.extra.STREAM");
		}
		
		if ( uri != null ) { 
			String filePath = "";
			// handle airmedia: action type
			if (uri != null && "airmedia".equals(uri.getScheme())) {
			    String host = uri.getHost();
			    String user = uri.getQueryParameter("user");
			    String code = uri.getQueryParameter("code"); 
			    String action = uri.getQueryParameter("action"); //unused now. 
			    Log.i("AWSENDER", "host = "+host+" user = "+user+" code = "+code + " action = "+ action);
				extras.putString("host", host);
				extras.putString("code", code);
				extras.putString("user", user);   
								
				
				m_intent.putExtras(extras);
				m_intent.setClass(StartMimeFileActivity.this, PullDownDeviceScan.class);				

				
				startActivity(m_intent);
				finish();
				// Returns early so an airmedia hand-off never gets the attachment-path extra or
				// the URI as data.
				return;
			} else if (uri != null && "content".equals(uri.getScheme())) {
				// content
				filePath = getRealPathFromURI(uri);
				// A null path, or one that is still a content URI, means no file path was
				// readable, so the bytes are copied out instead.
				if ( filePath == null || filePath.contains("content://")) {
					filePath = saveUriDataToSD(uri);
				}
			} else if (uri != null && "file".equals(uri.getScheme())) {
				//file
				filePath = uri.getPath();
			} else {
				// URIs with any other scheme are copied out too.
				filePath = saveUriDataToSD(uri);					
			} 
			
			Log.d("AWSENDER", "StartMimeFileActivity:: attachmentFile = "+filePath);
			extras.putString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), filePath);
			
			m_intent.putExtras(extras);
			// The original URI stays on the intent as data alongside the resolved path.
			m_intent.setData(uri);
			m_intent.setClass(StartMimeFileActivity.this, PullDownDeviceScan.class);				
			
		}else {
			Log.i("AWSENDER", "StartMimeFileActivity::StartMainActivity, uri = "+ uri);
			m_intent.setClass(StartMimeFileActivity.this, PullDownDeviceScan.class);
		}
		
	
		// This also runs when no URI was found, opening the receiver list with no attachment.
		startActivity(m_intent);
		
		// Removes this activity from the back stack, so leaving the scan screen does not return
		// here.
		finish();
	}
	

	
	/**
	 * Only logs; setIntent is not called, so getIntent still returns the intent that created the
	 * activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i("AWSENDER", "StartMimeFileActivity::onNewIntent" + this.getTaskId());
		super.onNewIntent(intent);
	}
	
	/**
	 * Copies the URI's bytes to a file in /sdcard/download named Download_File plus the extension
	 * for the MIME type. The type comes from this activity's intent, else from the resolver. Every
	 * call writes to that same name, so a later copy replaces an earlier one. Returns the absolute
	 * path only when the copy completes.
	 */
	public String saveUriDataToSD(Uri uri) {
		String fileName = "";
		String filePath = "";
		
		ContentResolver cr = this.getContentResolver();
		InputStream is = null;
			try {
				is = cr.openInputStream(uri);
				String mimeType = this.getIntent().getType();
				if ( null == mimeType ) {
					mimeType = cr.getType(uri);
				}
				
				String ext = sExtMap.get(mimeType);
				if (null != ext){
					fileName = "Download_File" + ext;
				}
				
				File downloadFolder=new File("/sdcard/download/");
				// Creates the folder only when nothing exists at that path.
				if (downloadFolder.exists()==false)
				{
					downloadFolder.mkdir();
					while(downloadFolder.isFile())
					{
						downloadFolder.delete();
						downloadFolder.mkdir();
					}				
				}
			
				File tempFile = new File("/sdcard/download/", fileName);			
				// FileOutputStream truncates any existing file of that name before writing.
				OutputStream os = new FileOutputStream(tempFile);
				
				try {
					// copy the whole stream, not only the bytes available right now
					byte[] data = new byte[4096];
					int len;
					// read returns -1 only at end of stream; each pass writes just the bytes read,
					// so a final read of 1000 into the 4096-byte buffer copies 1000.
					while ((len = is.read(data)) != -1) {
						os.write(data, 0, len);
					}
					is.close();      
					os.close();
					
					// Set only after both streams close without error; a failed copy leaves
					// filePath at its starting value.
					filePath = tempFile.getAbsolutePath();
				} catch (IOException e) {
					try {
						is.close();
						os.close();
					} catch (IOException e1) {	
					}
					
				}	
			} catch (FileNotFoundException e) {				
				e.printStackTrace();
				// The output file could not be opened, so the input stream is still open.
				try {
					if (is != null)
						is.close();
				} catch (IOException e1) {	
				}
			}
			return filePath;
	}
	
	/**
	 * Reads the media-store DATA column for the URI through a cursor managed by the activity; no
	 * cursor, no such column or no row gives null.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    if (cursor == null)
	    	return null;
	    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	    // moveToFirst must succeed before getString, since a new cursor sits before the first row.
	    if (column_index < 0 || !cursor.moveToFirst())
	    	return null;
	    return cursor.getString(column_index);
	}
}
