/*
 * Activity that collects a host, a user name and a four-character code, then logs the shared
 * Global.wpsClient in on a background thread, records the receiver in a local database and opens
 * DocAndPicSelection. The host comes from the intent's "host" extra, from a device picked in
 * PullDownDeviceScan.device_items via the static index, or from the last IP saved after a
 * successful login. onCreate fills the fields, and onPostResume may start the connect on its own;
 * the Connect button and the keyboard Done action start it too. Device capabilities are shared
 * through WPSClientAdapter.DevAnnounce, which both the connect thread and IsShowLoginCode read.
 */
package com.gardatix.legacy.airmedia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.Error;
import com.telverel.wps.WPSException;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class Login extends Activity 
{	 
	/**
	 * The worker thread dismisses this field rather than its progressDlg parameter, so it must be
	 * assigned before ConnectThread is called.
	 */
	public    ProgressDialog 	pd = null;
	
	private EditText etIPAddress,etLoginName,etLoginCode;
	private Button btnConnect;
	private TextView tvIPAddress,tvLoginName,tvLoginCode;

	/**
	 * Set in onCreate and cleared only when onPostResume starts an automatic connect, so later
	 * resumes of the same instance do not connect again.
	 */
	private boolean bFromCreate = false;
	/**
	 * Index into PullDownDeviceScan.device_items; -1 means the host was typed or supplied rather
	 * than picked. It is static, so it keeps its value across Login instances unless a new bundle
	 * overwrites it.
	 */
	public  static int m_nSelectDeviceIndex = -1;
	private SharedPreferences m_Settings;	
	Intent m_Intent = null;

	Bundle bundle = null;
	/**
	 * A value of 1 together with a non-empty attachment makes onCreate skip this screen.
	 */
	int PassLoginCode = 0;
	public String attachmentFile = "";

	/**
	 * Makes onPostResume connect straight away whether or not a code is needed; it is cleared once
	 * that connect starts.
	 */
	boolean loginByCustomURL = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.v( "AWSENDER", "Login:: OnCreate()" );
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sphone2tv_login);
		Global.m_LoginContext = this;
		m_Intent = getIntent();
		bundle = m_Intent.getExtras();
		attachmentFile = "";

		if (getString(R.string.app_name).toLowerCase().contains("airmedia"))
			setTitle("AirMedia");

		// attachmentFile stays empty when the extra is absent, so later length checks never see
		// null.
		if (bundle != null && bundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE)) != null)
			attachmentFile = bundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE));

		Log.d( "AWSENDER", "Login::onCreate attachment = "+attachmentFile);
		
		bFromCreate = true;
		tvIPAddress = (TextView) findViewById(R.id.TextViewIPAddress);		
		etIPAddress = (EditText) findViewById(R.id.EditTextIPAddress);
		
		tvLoginName = (TextView) findViewById(R.id.TextViewLoginName);
		etLoginName = (EditText) findViewById(R.id.EditTextLoginName);
			
		tvLoginCode = (TextView) findViewById(R.id.TextViewLoginCode);
		etLoginCode = (EditText) findViewById(R.id.EditTextLoginCode);
		btnConnect = (Button) findViewById(R.id.ButtonConnect);
		m_Settings = PreferenceManager.getDefaultSharedPreferences(this);    
		
		
		// Only the view is hidden: the name field is still filled below and its text is still sent
		// to Login.
		if(this.getString(R.string.app_name).toLowerCase().contains("airmedia")){
			if(tvLoginName != null)	    tvLoginName.setVisibility(View.GONE);
			if(etLoginName != null)		etLoginName.setVisibility(View.GONE);
		}		
		
		// Nothing here can connect without the shared client. finish() does not return early, so
		// the else keeps the setup below from running.
		if(Global.wpsClient == null) {
			Log.e( "AWSENDER", "Login:: A serious problem has occurred. The activity will be closed automatically. (Global.wpsClient == null)" );
			finish();
		} else {
			if(bundle != null){
				// The -1 default keeps "no device picked" when the extra is absent; PassLoginCode
				// defaults to 0.
				m_nSelectDeviceIndex = bundle.getInt("SelectDeviceIndex", -1);
				PassLoginCode       = bundle.getInt("PassLoginCode");
			}

			// Host priority: the "host" extra first (field locked, auto connect), then a valid
			// scan index (field locked), otherwise the last saved IP, which the user can still
			// edit.
			if (getIntent().getStringExtra("host") != null ) {  //CUSTOM uri support
				etIPAddress.setText(getIntent().getStringExtra("host"));
				etIPAddress.setEnabled(false);
				loginByCustomURL = true;
			} else {
				// The bounds check guards against a static index left over after the device list
				// has changed.
				if (m_nSelectDeviceIndex >= 0 && m_nSelectDeviceIndex < PullDownDeviceScan.device_items.size()) {
					String szIP = PullDownDeviceScan.device_items.get( m_nSelectDeviceIndex ).getIP();
					etIPAddress.setText(szIP);
					
					// Caching the list's announce data here lets ConnectThread skip the query over
					// IP.
					WPSClientAdapter.DevAnnounce = PullDownDeviceScan.device_items.get( m_nSelectDeviceIndex ).getDevAnnounce(); 
					etIPAddress.setEnabled(false);
				} else {
					etIPAddress.setText(m_Settings.getString(getString(R.string.PREF_IDX_LASTCONIP), ""));
				}
			}
			
			// The default name is "Android-" plus the last four decimal digits of the time in
			// milliseconds, e.g. 1700000001234 gives "Android-1234", and 0012 gives "Android-12".
			// The loop then replaces it with the part before the domain of each matching account,
			// so the last match in the list wins.
			if (getIntent().getStringExtra("user") == null ) {
				Account[] accounts = AccountManager.get(this).getAccounts(); 	
				String szEmail = "Android-"+System.currentTimeMillis()%10000;
				for (Account account : accounts) { 
					String acLowerName = account.name.toLowerCase();
					//email 
					if(acLowerName.endsWith("@gmail.com")) { 
						// The index is found in the lowercased copy, but the substring is taken
						// from the original name, so the name keeps its case.
						int index = acLowerName.indexOf("@gmail.com"); 
						szEmail = account.name.substring(0, index); 
					}
				} 
				etLoginName.setText(szEmail);
			} else {
				etLoginName.setText(getIntent().getStringExtra("user"));
			}
			
			// LengthFilter also applies to setText, so a longer "code" extra is cut to four
			// characters.
			int maxLength = 4;
			InputFilter[] fArray = new InputFilter[1];
			fArray[0] = new InputFilter.LengthFilter(maxLength);
			etLoginCode.setFilters(fArray);

			if (getIntent().getStringExtra("code") != null ) {
				etLoginCode.setText(getIntent().getStringExtra("code"));
			} else {
				etLoginCode.setText("");

				// A picked device already fills the host, so focus goes straight to the code.
				if( m_nSelectDeviceIndex >= 0){
					etLoginCode.requestFocus();
				}
			}
			
			// Auto login: go straight to the selection screen with the attachment
			if(attachmentFile.length() > 0 && PassLoginCode == 1)
			{
				Log.e( "AWSENDER", "Login:: attachmentFile = "+attachmentFile+"PassLoginCode="+PassLoginCode);

				System.gc();
				Intent intent = new  Intent ();
				Bundle sendBundle = new Bundle();
				sendBundle.putString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), attachmentFile);
				intent.putExtras(sendBundle);
				intent.setClass(Login.this, DocAndPicSelection.class);
				attachmentFile = "";
				startActivity(intent);
				// Calling finish() inside onCreate makes the system skip onStart and onResume, so
				// onPostResume does not start a second connect.
				finish();
			}
			
			btnConnect.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// The dialog is stored in pd because the worker thread dismisses that field.
					pd = ProgressDialog.show(Login.this, "", getString(R.string.STR_IDX_CONNECTING));
				
					ConnectThread( null,  getString(R.string.STR_IDX_LOGIN_CONNECT), pd);
				}
			});
			
			// Done on the keyboard starts the same connect as the button. Returning false lets the
			// default handling of the action still run.
			etLoginCode.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
				public boolean onEditorAction(  TextView v, int actionId, KeyEvent event ) { 
					if (actionId == EditorInfo.IME_ACTION_DONE) {   	
						pd = ProgressDialog.show(Login.this, "", getString(R.string.STR_IDX_CONNECTING));
						ConnectThread( null,  getString(R.string.STR_IDX_LOGIN_CONNECT), pd);			
					}
					return false; 
				} 
			});			
		}
	}

	/**
	 * Only logs key events; returning false leaves them to normal handling.
	 */
	View.OnKeyListener onSoftKeyboardDonePress = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			Log.i( "AWSENDER" , "checking event"+event.getKeyCode());
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				Log.i( "AWSENDER" , "checking event");
			}

			return false;
		}

	};

	/**
	 * Back logs the shared client out before the normal back handling closes the activity. A
	 * failed logout is only printed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		Log.i( "AWSENDER","first");
		if( keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i( "AWSENDER" , "onkeyDown Back");
			try {
				Global.wpsClient.Logout();
			} catch (WPSException e) {
				e.printStackTrace();
			}
		}
		return super.onKeyDown(keyCode, event); 
	} 
	
	@Override 
	protected void onResume() 
	{
		Log.v( "AWSENDER", "Login:: OnResume()" );
		super.onResume();
	}
	@Override 
	protected void onPause() 
	{ 
		Log.v( "AWSENDER", "Login:: OnPause()" );
		super.onPause(); 
	}
	@Override 
	protected void onRestart() 
	{ 
		Log.v( "AWSENDER", "Login:: OnRestart()" );
		super.onRestart(); 
	}
	@Override 
	protected void onPostCreate(Bundle savedInstanceState) 
	{ 
		Log.v( "AWSENDER", "Login:: OnPostCreate()" );
		super.onPostCreate(savedInstanceState);  
	}
	@Override 
	protected void onStart() 
	{ 
		Log.v( "AWSENDER", "Login:: OnStart()" );
		super.onStart(); 
	}
	@Override 
	protected void onStop() 
	{ 
		Log.v( "AWSENDER", "Login:: OnStop()" );
		super.onStop(); 
	}
	@Override 
	protected void onPostResume() 
	{ 
		Log.v( "AWSENDER", "Login:: OnPostResume()" );
		super.onPostResume(); 
		// && binds tighter than ||: connect when a custom host was given, or on the first resume
		// after onCreate when the device needs no code. For example, a picked device with
		// Disable_Login_Code 1 makes IsShowLoginCode false, so the connect starts. Clearing both
		// flags stops a later resume from connecting again.
		if (loginByCustomURL || bFromCreate && IsShowLoginCode() == false) {
			
			bFromCreate = false;
			loginByCustomURL = false;
			pd = ProgressDialog.show(this, "", this.getString(R.string.STR_IDX_CONNECTING));
			ConnectThread( null,  this.getString(R.string.STR_IDX_LOGIN_CONNECT), pd);
		}
	}
	@Override 
	protected void onDestroy() 
	{ 
		Log.v( "AWSENDER", "Login:: onDestroy()" );
		// Resets the shared flag so it does not outlive this screen.
		Global.isCalledByConferenceControl = false;
		System.gc();
		super.onDestroy();  
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i( "AWSENDER" , "Login::onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Runs resolve, announce fetch, login and the post-login steps off the UI thread. A null group
	 * puts the thread in the caller's group, and name becomes the thread name. On every failure
	 * the worker dismisses pd and either shows the error here or closes this screen.
	 */
	protected void ConnectThread(ThreadGroup group, String name, final ProgressDialog progressDlg){
		Thread connectThread = new Thread(group,name){
			public void run() {
				Log.v( "AWSENDER", "Login:: Start ConnectThread..." );

				String szLoginCode = etLoginCode.getText().toString();
				String szLoginName = etLoginName.getText().toString(); 
				String szIP = etIPAddress.getText().toString();

				InetAddress addrDevice;
				try{
					// getByName accepts a literal IP or a host name, and a name may need a DNS
					// lookup; this is one reason the work runs on a worker thread.
					addrDevice = InetAddress.getByName(szIP);
				}catch(UnknownHostException e){
					pd.dismiss();
					// With the code screen in use the error shows here. Otherwise this screen
					// closes and the message uses the scan screen's context.
					if(IsShowLoginCode()) Global.MessageBox(Login.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_ERROR_HOSTUNKNOWN),0,true,false);
					else                  {
						Global.MessageBox(Global.m_PullDownDeviceScanContext, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_ERROR_HOSTUNKNOWN),0,true,false);
						finish();
					}
					return;
				} 
				
				// Announce data is fetched over IP when the host was not picked from the list or
				// nothing is cached. A failure ends the attempt with the no-address message.
				if (m_nSelectDeviceIndex == -1 || WPSClientAdapter.DevAnnounce == null) 
				{
					try { InitDeviceCapThruIP(addrDevice); }
					catch (WPSException e) {
						pd.dismiss();
						if (IsShowLoginCode())
							Global.MessageBox(Login.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_NOIPADDR), 0, true, false);
						else {
							Global.MessageBox(Global.m_PullDownDeviceScanContext, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_NOIPADDR), 0, true, false);
							finish();
						}

						return;
					}
				}
				// device does not ask for a login code: use the fixed one (also when picked from the list)
				if (WPSClientAdapter.DevAnnounce.Disable_Login_Code != 0)    szLoginCode = "5885";
				
				int ImageType = 30;
				try {
					Log.i( "AWSENDER" , "ConnectThread ip = "+addrDevice.getHostAddress()+" user = "+szLoginName);
					Global.wpsClient.Login( addrDevice, szLoginName, szLoginCode, 20, ImageType, 20, false );
					// Fetched again after login, so DevAnnounce describes the device that accepted
					// the login even when the cached copy came from the list.
					InitDeviceCapThruIP(addrDevice);

					// Stores the text as typed, not the resolved address; updateReceiverDataInDB
					// keys its rows on this value.
					Global.wpsClient.deviceIP = szIP;

					Global.viewMethod = 101;
					
					// Setting the flag true makes ControlBS send "BS_DISABLE", and a successful
					// forward flips it to false. The next line sets false either way, so the flag
					// ends false even if the forward fails.
					Global.isBSStatus = true;
					ControlBS();
					Global.isBSStatus = false;
					
					if(pd.isShowing())
					{
						pd.dismiss();
					}

						// The IP is saved only after a successful login, and onCreate pre-fills it
						// next time.
						SharedPreferences.Editor editor = m_Settings.edit();
						editor.putString( getString(R.string.PREF_IDX_LASTCONIP), szIP);
						editor.commit();

						// Database errors are caught inside, so they never block opening the
						// selection screen.
						updateReceiverDataInDB() ;

						Log.v( "AWSENDER", "Login:: Start Function activity" );

						// listFiles returns null when the path is not a readable directory. In
						// that case the dialog's button closes this screen instead of opening the
						// selection screen.
						File f = new File("/sdcard");
						if(f.exists() && f.listFiles()!=null)
						{
							Intent intent = new  Intent ();
							Bundle bundle = new Bundle();
				
							// Falls back to Global.AWINDFolder when no folder preference has been
							// saved.
							String szDefaultFolder = m_Settings.getString(getString(R.string.PREF_IDX_PHOTOFOLDER), Global.AWINDFolder);

							if (attachmentFile.length() > 0)
								bundle.putString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), attachmentFile);

							bundle.putString("type", "DOC");
							bundle.putString("folder", szDefaultFolder);
														
							intent.putExtras(bundle);
							intent.setClass(Login.this, DocAndPicSelection.class);
							startActivity(intent);
							Login.this.finish();
						}else{

							DialogInterface.OnClickListener _listener = new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									finish();
								}
							};

							Global.MessageBox(Login.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_SDCARD_NOT_FOUND), _listener );
						}
				}catch (WPSException e) {
					// Without the code screen the activity just closes. With it, only a rejected
					// login or no connection shows a message and unlocks the IP field on the UI
					// thread so the host can be corrected. Other error codes only dismiss the
					// dialog.
					pd.dismiss();
					if(IsShowLoginCode() == false)
					{
						finish() ; 
					}else{
						if(e.getErrorCode() == Error.WPS_LOGIN_REJECTED  ||   e.getErrorCode() == Error.PB_NO_CONNECTION)
						{
							String mes = "" ;
							if(getString(R.string.app_name).toLowerCase().contains("airmedia"))	
								mes = "Login failed. Please try again.";
							else
								mes = getString(R.string.STR_IDX_ERROR_LOGINREJECT1)+etLoginName.getText()+getString(R.string.STR_IDX_ERROR_LOGINREJECT2)+etLoginCode.getText();
							Global.MessageBox(Login.this, getString(R.string.STR_IDX_ERROR), mes,0,true,false);
							runOnUiThread(new Runnable() {
								public void run() {
									etIPAddress.setEnabled(true);
								}
							});
						}
			
					}
				}			
			}
		};
		connectThread.start();
	}
	
	/**
	 * The message text depends on Global.isBSStatus, and the flag flips only when ForwardMessage
	 * returns without throwing. The reply goes into a 128-byte buffer; errors are only logged.
	 */
	private void ControlBS(){
		String strSendMessage;			
		ByteBuffer replyBuf = ByteBuffer.allocate(128);
		
		if(Global.isBSStatus)
			strSendMessage = "BS_DISABLE";
		else
			strSendMessage = "BS_ENABLE";

		byte[] strSendBuf = strSendMessage.getBytes();
		try {
			Global.wpsClient.ForwardMessage(0x1000001, strSendBuf.length, strSendBuf, replyBuf);
			Global.isBSStatus=!Global.isBSStatus;
		} catch (WPSException e) {
			Log.e( "AWSENDER", "ControlBS " + e);
		}
	}
	
	/**
	 * The result is filled into a new object and published only if the call returns normally, so a
	 * failure leaves the previous DevAnnounce in place.
	 */
	protected void InitDeviceCapThruIP(InetAddress addrDevice)throws WPSException
	{
		Log.v( "AWSENDER", "Login:: InitDeviceCapThruIP()" );
		
		DevAnnounceType DevAnnounce = new DevAnnounceType();
		Global.wpsClient.GetDevAnnounceThruIP(addrDevice, DevAnnounce, 3);
		WPSClientAdapter.DevAnnounce = DevAnnounce;
	}
	
	/**
	 * Returns true when no device was picked (-1), when the picked device has no announce data, or
	 * when its Disable_Login_Code is 0. For example, index 2 with Disable_Login_Code 1 gives
	 * false. Any exception, such as an index outside the list, is logged and gives false.
	 */
	protected boolean IsShowLoginCode(){
		Log.v( "AWSENDER", "Login:: IsShowLoginCode()" );
		
		boolean bShowLoginCode = false;
		
		try{
			if(	( m_nSelectDeviceIndex==-1) )bShowLoginCode=true;
			else if(PullDownDeviceScan.device_items.get( m_nSelectDeviceIndex ).getDevAnnounce() == null)
				bShowLoginCode=true;
			else{
				if(PullDownDeviceScan.device_items.size()==0)	bShowLoginCode = false;
				else{
					if( PullDownDeviceScan.device_items.get( m_nSelectDeviceIndex ).getDevAnnounce().Disable_Login_Code == 0)	bShowLoginCode = true;
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.e( "AWSENDER", "Login::IsShowLoginCode" + e);
		}
		
		return bShowLoginCode;
	}
	
    /*------------------------------------------------------------------------------------------------------
    @ onStopPlayImage(): clear the conference control flag and stop doc or pic already played.
    ------------------------------------------------------------------------------------------------------*/
    public void onStopPlayImage() {
        Global.isCalledByConferenceControl = false;
        stopPlayDoc();
    }

    /*------------------------------------------------------------------------------------------------------
    @ stopPlayDoc(): stop doc or pic already played.
    ------------------------------------------------------------------------------------------------------*/
    public void stopPlayDoc() {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                try {
                    // If StopPlayImage throws, SetIgnoreNCC is not called.
                    Global.wpsClient.StopPlayImage();
                    Global.wpsClient.SetIgnoreNCC(false);
                } catch (WPSException e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Counts logins per receiver, keyed on the pair (ip, ssid). The SSID bytes are decoded and
	 * trimmed, so trailing NUL or space padding drops, e.g. "Room\0\0" becomes "Room". A new pair
	 * is inserted with favorite 0, last set to now and counter 1. An existing row has its counter
	 * raised by one, e.g. 4 to 5, and its "last" column is left as it was. Errors are logged and
	 * never thrown.
	 */
	public void updateReceiverDataInDB() {
		Cursor c = null;
		try {	
			String ssid = new String(WPSClientAdapter.DevAnnounce.Device_SSID_Name).trim();

			c = get(  new String[]{ "ssid", "ip", "counter" }, Global.wpsClient.deviceIP, ssid);
			if(c.getCount() == 0 || c == null) insert( Global.wpsClient.deviceIP, ssid , 0, System.currentTimeMillis(), 1);
            else
            {		
				c.moveToFirst();

				String c_ssid = c.getString(0);
				String c_ip = c.getString(1);
				int c_counter = c.getInt(2);

				ContentValues cv = new ContentValues();
				// The pre-increment stores the raised value, not the old one.
				cv.put( "counter", ++c_counter );

				update( cv, Global.wpsClient.deviceIP, ssid );
            }
		} catch (Exception e) {
			e.printStackTrace();
			Log.e( "AWSENDER", "Login::updateReceiverDataInDB " + e);
		}
		finally
		{
			if ( c != null )
				c.close();
		}
	}
	    
    /**
     * Distinct query on "ReceiverDecvice" with bound arguments. String.valueOf turns a null ip
     * into the text "null", not a SQL NULL. The cursor is moved to its first row, and the caller
     * must close it.
     */
    public Cursor get( String[] column, String ip, String ssid ) throws SQLException
    {
    	String clause = "ip = ? and ssid = ?";
        Cursor mCursor =
            Global.m_ReceiverDB.query(true, "ReceiverDecvice", column, clause, new String[]{ String.valueOf(ip), String.valueOf(ssid) }, null, null, null,null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Writes one row with the given values. The row id returned by insert is not checked.
     */
    public void insert( String ip, String ssid, int favorite, long currentTime, int logincount ) {
        ContentValues cv = new ContentValues();
        cv.put( "ip", ip);
        cv.put( "ssid", ssid );
        cv.put( "favorite", favorite );
        cv.put( "last", currentTime );
        cv.put( "counter", logincount );
        
        Global.m_ReceiverDB.insert( "ReceiverDecvice", null, cv);
    }

    /**
     * Updates every row that matches both ip and ssid, and only logs whether any row changed.
     */
    public void update( ContentValues cv, String ip, String ssid ) {
        
    	String clause = "ip = ? and ssid = ?";
    	int ret = 0;
    	ret = Global.m_ReceiverDB.update("ReceiverDecvice", cv, clause, new String[]{ String.valueOf(ip), String.valueOf(ssid) });
    	if( ret > 0 )	Log.i("AWSENDER", "DeviceListAdapter:: update data success");
    	else		    Log.e("AWSENDER", "DeviceListAdapter:: update data fail");
    }
}
