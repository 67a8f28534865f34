/*
 * Describes one receiver by IP and SSID and reads its favorite, counter and last columns from the
 * ReceiverDecvice table of the database passed in. Each reader first closes any cursor left open,
 * runs a distinct query matching ip and ssid, and takes column 0 of the first row. It then closes
 * the cursor again. No matching row, or an error during the query, gives 0 or false.
 */
package com.gardatix.legacy.airmedia;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telverel.wps.DevAnnounceType;

public class ReceiverHolder {
	private String             m_IP       = "";
	private String             m_SSID     = "";
	boolean                    m_Exists   = false;
	private DevAnnounceType    m_devAnnounce = null; 
	
	/**
	 * Reused by the three readers, each of which closes it before returning.
	 */
	Cursor                     m_Cursor = null;
	SQLiteDatabase             m_ReceiverDB = null;

	
	public ReceiverHolder(String ip, String ssid, boolean exists, DevAnnounceType devAnnounce, SQLiteDatabase receiverDB) {
		m_IP = ip;
		m_SSID = ssid;
		m_ReceiverDB = receiverDB;	
		m_Exists = exists;
		m_devAnnounce = devAnnounce;
	}
	
	public DevAnnounceType getDevAnnounce() {
		return m_devAnnounce;
	}

	public boolean isExists() {
		return m_Exists;
	}	
	
	public String getSSID() {
		return m_SSID;
	}

	public String getIP() {
		return m_IP;
	}
	
	/**
	 * Any nonzero favorite value counts as true, e.g. 2 gives true; retVal only supplies the false
	 * result.
	 */
	public boolean isFavorite() {
		int i_data = 0;
		boolean retVal = false;
		
		if (m_Cursor != null && !m_Cursor.isClosed())
			m_Cursor.close();
		
		try {
			// Throwables that are not Exceptions are swallowed without a log, leaving i_data at 0.
			m_Cursor = get(new String[] {"favorite"}, m_IP, m_SSID);
			if (m_Cursor != null) {
				if (m_Cursor.moveToFirst()) {
					i_data = m_Cursor.getInt(0);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("AWSENDER", "ReceiverHolder::isFavorite()" + e);			
		} catch (Throwable e) {
		}

		if (m_Cursor !=	null)
			m_Cursor.close();
		
    	return ( i_data != 0 ) ? true : retVal;
	}
	
	public int getCount() {
		int i_data = 0;
		
		if (m_Cursor != null && !m_Cursor.isClosed())
			m_Cursor.close();
		
		try {
			m_Cursor = get(new String[] {"counter"}, m_IP, m_SSID);
			if (m_Cursor != null) {
				if (m_Cursor.moveToFirst()) {
					i_data = m_Cursor.getInt(0);
				}
			} 
		} catch (Exception e) {
			Log.e("AWSENDER", "ReceiverHolder::getCount()" + e);			
		} catch (Throwable e) {
		}

		if (m_Cursor !=	null)
			m_Cursor.close();
		
		return i_data;
	}
	
	public long getLastLoginTime() {
		long i_data = 0;
		
		if (m_Cursor != null && !m_Cursor.isClosed())
			m_Cursor.close();
		
		try {
			m_Cursor = get(new String[] {"last"}, m_IP, m_SSID);
			if (m_Cursor != null) {
				if (m_Cursor.moveToFirst()) {
					i_data = m_Cursor.getInt(0);
				}
			} 
		} catch (Exception e) {
			Log.e("AWSENDER", "ReceiverHolder::getLastLoginTime()" + e);			
		} catch (Throwable e) {
		}
		
		if (m_Cursor !=	null)
			m_Cursor.close();
		
		return i_data;
	}
	
	/**
	 * ip and ssid go in as selection arguments; String.valueOf turns a null into the text "null"
	 * rather than a null argument.
	 */
	private Cursor get(String[] column, String ip, String ssid) throws SQLException {
		  return m_ReceiverDB.query(true, "ReceiverDecvice", column,
		    		"ip = ? and ssid = ?",
		    		new String[] {String.valueOf(ip), String.valueOf(ssid)},
		    		null, null, null, null);
	}
}
