/*
 * Settings screen for the camera path, the screen-shot path and an entry into the setup wizard.
 * Tapping a path entry opens ListPicFolder4ChooseDirectory for a result and notes in
 * directoryChooseTarget which path is being chosen. onActivityResult then writes the returned
 * folder to the matching Global field and to default SharedPreferences and refreshes the entry's
 * summary. onPreferenceChange returns false, so values change only through that editor. Back shows
 * a dialog, starts ShotAndShow when the screen was opened with the "callByFirstTimeGuide" extra,
 * and finishes.
 */
package com.telverel.shotAndShow;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;

import com.gardatix.legacy.airmedia.Global;
import com.gardatix.legacy.airmedia.R;

import java.io.File;

public class ShotAndShowConfig extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	
	private SharedPreferences m_Settings ;
	private ProgressDialog pd;
	
	private Preference cameraPath = null;
	private Preference screenShotPath = null;
	private Preference wizard = null;
	
	private SharedPreferences cameraPathSharepre = null;
	private SharedPreferences screenShotPathSharepre = null;
	private SharedPreferences wizardSharepre = null;
	
	SharedPreferences.Editor editor;
	/**
	 * 0 before any choice, 1 for the screen-shot path, 2 for the camera path. Only 1 and 2 cause a
	 * save.
	 */
	int directoryChooseTarget = 0;
	
	private final static int REQ_CODE_PICK_IMAGE = 100;
	private final static int REQ_CODE_PICK_FOLDER = 101;
	private boolean NeedToStartShotAndShow = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.config_preferences);
		
		Intent intent = getIntent();			
		
		Bundle bundle = intent.getExtras();
		
		cameraPath = findPreference(getString(R.string.PREF_IDX_CAMERA_PATH));
		cameraPathSharepre = cameraPath.getSharedPreferences();
		cameraPath.setOnPreferenceChangeListener(this);
		
		screenShotPath = findPreference(getString(R.string.PREF_IDX_SCREEN_SHOT_PATH));
		screenShotPathSharepre = screenShotPath.getSharedPreferences();
		screenShotPath.setOnPreferenceChangeListener(this);
		
		wizard = findPreference("settingWizard");
		wizardSharepre = wizard.getSharedPreferences();
		wizard.setOnPreferenceChangeListener(this);
		
		// Both paths are read and written through these default preferences with one shared
		// editor.
		m_Settings =  PreferenceManager.getDefaultSharedPreferences(this);
		editor = m_Settings.edit();
		
		// Shows the stored value, falling back to the Global default when the key has never been
		// saved.
		cameraPath.setSummary( m_Settings.getString(getString(R.string.PREF_IDX_CAMERA_PATH), Global.m_CameraPath));
		screenShotPath.setSummary(m_Settings.getString(getString(R.string.PREF_IDX_SCREEN_SHOT_PATH), Global.m_ScreenShotPath));
		
		if(bundle != null){
			// getBoolean gives false when the extra is absent.
			NeedToStartShotAndShow = bundle.getBoolean("callByFirstTimeGuide");
			Log.i("AWSENDER","ChooseDirectory, onCreate NeedToStartShotAndShow = " + NeedToStartShotAndShow);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onPreferenceChange(Preference arg0, Object arg1) {
		// Returning false rejects every framework-driven change; the paths are saved only in
		// onActivityResult.
		return false;
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if (preference.getKey().equals(getString(R.string.PREF_IDX_SCREEN_SHOT_PATH))) {
				Intent i = new Intent(this, ListPicFolder4ChooseDirectory.class);
				startActivityForResult(i, REQ_CODE_PICK_FOLDER);
			// Set just after the launch; the result is delivered later on this same thread, so the
			// target is already recorded.
			directoryChooseTarget = 1;
		} 
		else if (preference.getKey().equals(getString(R.string.PREF_IDX_CAMERA_PATH))) {
				Intent i = new Intent(this, ListPicFolder4ChooseDirectory.class);
				startActivityForResult(i, REQ_CODE_PICK_FOLDER);
			directoryChooseTarget = 2;
		} else if (preference.getKey().equals("settingWizard")) {
			Log.i("AWSENDER","ChooseDirectory, WizardOnClick");
			Intent intent = new Intent();
			intent.setClass(this, ConfigWizard.class);
			startActivity(intent);
			// Opening the wizard also closes this settings screen.
			finish();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent imageReturnedIntent) {
		Log.i("AWSENDER","ChooseDirectory, onActivityResult");
		switch (requestCode) {
		// Takes an image URI, looks up its file path in the DATA column, and saves that file's
		// parent folder to the chosen target.
		case REQ_CODE_PICK_IMAGE:
			Log.i("AWSENDER","ChooseDirectory, onActivityResult: case REQ_CODE_PICK_IMAGE");
			
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();
				
				// Cuts at the last "/": "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM".
				String tempPath = new File(filePath).getPath().substring(0, new File(filePath).getPath().lastIndexOf("/"));
				
				if (filePath.length() > 0) {
					if (directoryChooseTarget == 1) {
						
						Global.m_ScreenShotPath = tempPath;
												
						Log.i("ChooseDirectory", "Global.m_ScreenShotPath = "+ Global.m_ScreenShotPath);
						editor.putString(getString(R.string.PREF_IDX_SCREEN_SHOT_PATH),Global.m_ScreenShotPath);
						editor.commit();
						screenShotPath.setSummary(m_Settings.getString(getString( R.string.PREF_IDX_SCREEN_SHOT_PATH), Global.m_ScreenShotPath));
					} else if (directoryChooseTarget == 2) {
						
						Global.m_CameraPath = tempPath;
						
						Log.i("ChooseDirectory", "Global.m_CameraPath = "+ Global.m_CameraPath);
						editor.putString(getString(R.string.PREF_IDX_CAMERA_PATH), Global.m_CameraPath);
						editor.commit();
						cameraPath.setSummary(m_Settings.getString(getString(R.string.PREF_IDX_CAMERA_PATH), Global.m_CameraPath));
					}
				}
			}
			
			break;
		case REQ_CODE_PICK_FOLDER:
			Log.i("AWSENDER","ChooseDirectory, onActivityResult: case REQ_CODE_PICK_FOLDER");
			if(resultCode == RESULT_OK){
				// The picker returns an empty string when closed without a choice, and the length
				// check then skips saving.
				String selectedFolder = imageReturnedIntent.getStringExtra("path");
				Log.i("AWSENDER","ChooseDirectory, onActivityResult: selectedFolder = "+selectedFolder);
				if(selectedFolder.length() > 0 && selectedFolder != null){
					if(directoryChooseTarget == 1){
						Global.m_ScreenShotPath = selectedFolder;
						Log.i("ChooseDirectory", "Global.m_ScreenShotPath = "+ Global.m_ScreenShotPath);
						editor.putString(getString(R.string.PREF_IDX_SCREEN_SHOT_PATH),Global.m_ScreenShotPath);
						editor.commit();
						screenShotPath.setSummary(m_Settings.getString(getString( R.string.PREF_IDX_SCREEN_SHOT_PATH), Global.m_ScreenShotPath));
					} else if(directoryChooseTarget == 2){
						Global.m_CameraPath = selectedFolder;
						Log.i("ChooseDirectory", "Global.m_CameraPath = "+ Global.m_CameraPath);
						editor.putString(getString(R.string.PREF_IDX_CAMERA_PATH), Global.m_CameraPath);
						editor.commit();
						cameraPath.setSummary(m_Settings.getString(getString(R.string.PREF_IDX_CAMERA_PATH),Global.m_CameraPath));
					}
				}
			}
			break;
			
			default: break;
		}

		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		
		case KeyEvent.KEYCODE_BACK:
			Log.v("AWSENDER", "ChooseDirectory:: onKeyDown() KEYCODE_BACK, NeedToStartShotAndShow=" +NeedToStartShotAndShow);
			// Indeterminate and not cancelable; the worker thread dismisses it.
			pd = ProgressDialog.show(this, "", getString(R.string.STR_IDX_LOADING),true,false);
			
			new Thread(){
				public void run(){
					// ShotAndShow is started before this screen finishes, so it takes over after
					// the settings close.
					if(NeedToStartShotAndShow){
						Intent intent = new Intent();
						intent.setClass(ShotAndShowConfig.this, ShotAndShow.class);
						startActivity(intent);
					}
					if(pd != null)
						pd.dismiss();
					finish();
				}
			}.start();
			// Handled here: the superclass would finish at once, before the thread does.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
