/*
 * Opens the app's SQLite database of known receivers and creates its single table, keyed by the
 * pair of SSID and IP. Each receiver therefore has at most one row, holding a favorite flag, a
 * last-use time and a counter.
 */
package com.gardatix.legacy.airmedia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {	
	
	private static final String _DBName = "WIFIDOC.db";
	private static final int _DBVersion = 1;
	
	public static final String FIELD_FAVORITE = "favorite";
	public static final String FIELD_LAST = "last";
	public static final String FIELD_COUNTER = "counter";
	public static final String FIELD_IP = "ip";
	public static final String FIELD_SSID = "ssid";
	
	public static final String _TableName = "ReceiverDecvice";
	
	public DBHelper(Context context)
	{
		super(context, _DBName, null, _DBVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// The composite primary key stops a second row for the same SSID and IP. The if-not-exists
		// clause lets onCreate run again from onUpgrade without error.
		String sql = "create table if not exists " +
				_TableName + " " +
				"(" + FIELD_IP + " TEXT, " + 
				FIELD_SSID + " TEXT, " + 
				FIELD_FAVORITE + " INTEGER, " + 
				FIELD_LAST + " INTEGER, " + 
				FIELD_COUNTER + " INTEGER, " + 
				"primary key(" + FIELD_SSID +", "+ FIELD_IP +")" +
				");";
		

		
		db.execSQL(sql);
			
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Runs only when _DBVersion is raised above the version stored on the device; the table
		// is made again, empty.
		db.execSQL("DROP TABLE " + _TableName);		
		onCreate(db);
	}
}
