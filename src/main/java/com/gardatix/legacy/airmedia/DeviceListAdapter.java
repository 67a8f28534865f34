/*
 * Backs a list of receivers whose rows show name, address, an icon and a favorite toggle, and
 * keeps per-receiver favorite flags in the table DBHelper defines. Two lists are kept:
 * original_items holds the full set from the constructor or setList, and items holds what is
 * shown, which DeviceFilter narrows by SSID substring. getView reads each bound row's favorite
 * flag from the database. When the toggle is tapped, it writes the flag back through insert or
 * update and then tells the registered listener. The database handle is used as given and is never
 * opened or closed here.
 */
package com.gardatix.legacy.airmedia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter implements Filterable
{
	private LayoutInflater mInflater;
	/**
	 * Rows currently shown. Positions from getView, getItem and removeItem index this list, which
	 * may be a filtered subset of original_items.
	 */
	private ArrayList<ReceiverHolder> items;
	/**
	 * Full unfiltered set. Filtering reads from here, and isExist looks receivers up here, so a
	 * row's colour does not depend on the current filter.
	 */
	private ArrayList<ReceiverHolder> original_items;
	
	private Context m_Context = null;
	
	private Bitmap mIconMobiShow;	
	private Bitmap mIconWePresent;
	private Bitmap mIconWivia;
	private Bitmap mIconWPS;	
	private Bitmap mIconPCtoTV;
	private Bitmap mIconMacTiVia;
	private Bitmap mIconReceiver;
	private Bitmap mIconTCLDevice;
	private Bitmap mIconGardatix;
	
	/**
	 * Read once from the string resource; getView tests it case-insensitively to pick the icon.
	 */
	private String AppName = "";
	
	private Filter mFilter = null;	
	
	/**
	 * Supplied by the caller; this class runs queries on it but does not open or close it.
	 */
	SQLiteDatabase m_ReceiverDB = null;
	
	OnFavoriteSelectedListener m_FavoriteListener = null;
	
	public DeviceListAdapter(Context context, ArrayList<ReceiverHolder> it, SQLiteDatabase ReceiverDB) 
	{
		mInflater = LayoutInflater.from(context);
		m_Context = context;
		
		// Both lists are copies of the given one, so later changes to the caller's list do not
		// show until setList is called.
		items = new ArrayList<ReceiverHolder>();
		items.addAll(it);
		
		original_items = new ArrayList<ReceiverHolder>();
		original_items.addAll(it);
		
		mIconMobiShow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mobishow);
		mIconWePresent = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wepresent);
		mIconWivia = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wivia);
		mIconWPS = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wps);
		mIconPCtoTV = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_pctotv);
		mIconMacTiVia = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mactivia);
		mIconReceiver = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_receiver);
		mIconTCLDevice = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_receiver);
		mIconGardatix = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_gardatix);
		
		AppName = context.getString(R.string.app_name);
		
		m_ReceiverDB = ReceiverDB;
		
		mFilter = new DeviceFilter();
	}
	
	/**
	 * Replaces both lists with copies of the given one, which also drops any filter result until
	 * the filter runs again.
	 */
	public void setList(ArrayList<ReceiverHolder> it) 
	{
		if (items != null) {
			items.clear();
			items.addAll(it);
		}
		
		if (original_items != null) { 
			original_items.clear();
			original_items.addAll(it);
		}
		
		notifyDataSetChanged();
	}
	
	public ArrayList<ReceiverHolder> getList()
	{
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}


	public Object getItem(int position) 
	{
		return items.get(position);
	}


	public long getItemId(int position) 
	{
		// The position doubles as the id, so ids change after setList or filtering.
		return position;
	}
	
	/**
	 * The receiver at this position of items is removed from both lists, filtered or not. The
	 * database row goes first; an exception is logged and swallowed.
	 */
	public void removeItem(int position)
	{		
		try
		{
			String ip = items.get(position).getIP();
			String ssid = items.get(position).getSSID();
			
			delete(ip, ssid);
			
			// The match in original_items goes by equals, not by index, because positions differ
			// once a filter is applied.
			original_items.remove(items.remove(position));
			
			notifyDataSetChanged();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("AWSENDER", "DeviceLisAdapter::removeItem" + e);
		}
	}
		
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		ReceiverHolder receiverHolder_Item = items.get(position);
		
		if (convertView == null) 
		{
			// The click listener is attached only here, once per new view. It reads ip and ssid
			// from the holder at click time, so a recycled view acts on whichever receiver was
			// bound last.
			convertView = mInflater.inflate(R.layout.device_item, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.IB_Favorite = (ImageButton) convertView.findViewById(R.id.ib_favorite);
			
			try 
			{
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			} catch(Exception e1) {
				Log.e("AWSENDER", e1.toString());
			}
			
			if (holder.IB_Favorite != null) {
				
				final ViewHolder holderRef = holder; 
				
				holder.IB_Favorite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							String ssid = holderRef.ssid;
							String ip = holderRef.ip;
							
							Log.i("AWSENDER", "DeviceListAdapter::ip = " + ip + " ssid = " + ssid);
							
							// The selected state is flipped first and then taken as the new
							// favorite value: 1 when now selected, 0 otherwise.
							v.setSelected(!v.isSelected());
							
							// Whether a row exists for this IP and SSID decides between insert and
							// update; a new row gets last and counter set to 0.
							Cursor c = get(new String[]{DBHelper.FIELD_IP}, ip, ssid);
							
							int favorite = (v.isSelected()) ? 1 : 0;
							
							if (c.getCount() == 0 || c == null ) {
								insert(ip, ssid, favorite, 0, 0);
							} else {
								ContentValues cv = new ContentValues();
								cv.put(DBHelper.FIELD_FAVORITE, favorite);
								update(cv, ip, ssid);
							}
							
							if (c != null) {
								c.close();
							}							
							
							if (m_FavoriteListener != null) {
								m_FavoriteListener.onFavoriteSelected();
							}
							
						} catch (Exception e) {
							Log.e("AWSENDER", "DeviceListAdapter ::" + e);
						}
					}
				});
			}
			
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// A null entry gets an empty row with the icon and the toggle hidden.
		if (receiverHolder_Item == null) 
		{			
			holder.text.setSingleLine(false);
			holder.text.setTextSize(16);
			holder.text.setText("");
			holder.text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			
			holder.icon.setImageBitmap(null);
			holder.icon.setVisibility(View.GONE);
			
			if (holder.IB_Favorite != null) {
				holder.IB_Favorite.setVisibility(View.GONE);
			}
		} else {
			holder.ip = receiverHolder_Item.getIP();
			holder.ssid = receiverHolder_Item.getSSID();
			// A recycled view may come from a null item, which hid these.
			holder.icon.setVisibility(View.VISIBLE);
			
			if (holder.IB_Favorite != null) {
				holder.IB_Favorite.setVisibility(View.VISIBLE);
				// One database query per bound row decides which toggle image is shown.
				if (isFavorite(holder.ip, holder.ssid)) {
					holder.IB_Favorite.setSelected(true);
					holder.IB_Favorite.setImageResource(R.drawable.ico_favorite_on);
				} else {
					holder.IB_Favorite.setSelected(false);
					holder.IB_Favorite.setImageResource(R.drawable.ico_favorite_off);
				}				
			}
			
			// Receivers not flagged as existing in the full list are drawn grey; a pair not found
			// in the list also counts as not existing.
			if (!isExist(holder.ip, holder.ssid)) {
				holder.text.setTextColor(Color.GRAY);
			} else {
				holder.text.setTextColor(Color.WHITE);	
			}
			
			// The app name wins over the SSID: if it contains airmedia in any case, every row gets
			// the same icon. Otherwise the first SSID substring that matches picks the icon,
			// tested in this order and case-sensitively. For example, an SSID "WPS-MobiShow" gets
			// the MobiShow icon because that test comes first.
			if (AppName.toLowerCase().contains("airmedia")) {
				holder.icon.setImageBitmap(mIconGardatix);
			} else if (holder.ssid.contains("MobiShow")) {
				holder.icon.setImageBitmap(mIconMobiShow);
			} else if (holder.ssid.contains("wePresent") || holder.ssid.contains("WiPG")) {
				holder.icon.setImageBitmap(mIconWePresent);
			} else if (holder.ssid.contains("wivia")) {
				holder.icon.setImageBitmap(mIconWivia);
			} else if (holder.ssid.contains("McTiVia")) {
				holder.icon.setImageBitmap(mIconMacTiVia);
			} else if (holder.ssid.contains("WPS")) {
				holder.icon.setImageBitmap(mIconWPS);
			}else {
				holder.icon.setImageBitmap(mIconReceiver);
			}			
			
			String text = holder.ssid + " (" + holder.ip + ")";
			holder.text.setText(text);		
		}

		return convertView;
	}

	/**
	 * Cached child views of one row, plus the ip and ssid last bound to it, which the favorite
	 * click handler reads.
	 */
	private class ViewHolder 
	{
		TextView text;
		ImageView icon;
		ImageButton IB_Favorite;
		String ip = "";
		String ssid = "";
	}
	
	/**
	 * Runs a distinct query for the row matching ip and ssid and returns a cursor already moved to
	 * its first row, or null if the query throws; the caller must close it. Apostrophes are
	 * stripped from the SSID first, as in insert, delete and update, so lookups match what was
	 * stored.
	 */
	public Cursor get(String[] column, String ip, String ssid) throws SQLException {
		
		Cursor mCursor = null;
		
		if (ssid.contains("'")) {
			ssid = ssid.replace("'", "");
		}
		
		try {
			String where = DBHelper.FIELD_IP + " = ? and " +
					DBHelper.FIELD_SSID + " = ?";
			
			mCursor = m_ReceiverDB.query(true, DBHelper._TableName, column,
						where, 
						new String[]{String.valueOf(ip), ssid}, null, null, null, null);
			
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("AWSENDER", "DeviceListAdapter::get()" + e);
			mCursor = null;
		}
		
		return mCursor;		
	}

	public void insert(String ip, String ssid, int favorite, long currentTime, int logincount){
		
		if (ssid.contains("'")) {
			ssid = ssid.replace("'", "");
		}
		
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.FIELD_IP, ip);
		cv.put(DBHelper.FIELD_SSID, ssid);
		cv.put(DBHelper.FIELD_FAVORITE, favorite);
		cv.put(DBHelper.FIELD_LAST, currentTime);
		cv.put(DBHelper.FIELD_COUNTER, logincount);
		
		// SQLiteDatabase.insert returns -1 instead of throwing when the key pair already exists,
		// so a duplicate adds nothing.
		m_ReceiverDB.insert(DBHelper._TableName, null, cv);
	}
	
	public void delete(String ip, String ssid) {
		
		if (ssid.contains("'")) {
			ssid = ssid.replace("'", "");
		}
		
		int ret = 0;
		String where = DBHelper.FIELD_IP + " = ? and " + 
					DBHelper.FIELD_SSID + " = ?";
		
		// The result is the number of deleted rows; 0 means no row matched and is only logged.
		ret = m_ReceiverDB.delete(DBHelper._TableName, where, new String[]{String.valueOf(ip), ssid});
		
		if (ret > 0) {
			Log.i("AWSENDER", "DeviceListAdapter:: delete data success");
		} else {
			Log.e("AWSENDER", "DeviceListAdapter:: delete data fail");			
		}
	}
	
	public void update(ContentValues cv, String ip, String ssid) {
		
		if (ssid.contains("'")) {
			ssid = ssid.replace("'", "");
		}
		
		int ret = 0;
		String where = DBHelper.FIELD_IP + " = ? and " + 
					DBHelper.FIELD_SSID + " = ?";
		
		// As with delete, a count of 0 is only logged; no row is created when none matched.
		ret = m_ReceiverDB.update(DBHelper._TableName, cv, where, new String[]{String.valueOf(ip), ssid});
		
		if (ret > 0) {
			Log.i("AWSENDER", "DeviceListAdapter:: update data success");
		} else {
			Log.e("AWSENDER", "DeviceListAdapter:: update data fail");			
		}
	}

	public Filter getFilter() 
	{
		if(mFilter == null)
		{
			mFilter = new DeviceFilter();
		}
		
		return mFilter;
	}
	
	private class DeviceFilter extends Filter
	{
		protected FilterResults performFiltering(CharSequence constraint) 
		{
			// Matching is case-insensitive: both the constraint and each SSID are lowercased, so
			// "room" matches "Room1".
			CharSequence sequence = constraint.toString().toLowerCase();
						
			FilterResults result = new FilterResults();
			ArrayList<ReceiverHolder> receiverList = new ArrayList<ReceiverHolder>();

			// An empty constraint yields original_items itself rather than a copy, restoring the
			// full list.
			if (sequence != null && sequence.toString().length() > 0) 
			{
				int l = original_items.size();

				for (int i=0; i < l; i++) 
				{
					try
					{
						ReceiverHolder receiverHolder = original_items.get(i);					
						String receiver_ssid = "";
						
						// Null entries and empty SSIDs never match a non-empty constraint.
						if (receiverHolder != null)
							receiver_ssid = receiverHolder.getSSID();
												
						if (receiver_ssid.length() > 0 && 
							receiver_ssid.toLowerCase().contains(sequence)) 
						{
							receiverList.add(receiverHolder);
						}
					}					
					catch(Exception e)
					{
						e.printStackTrace();
						Log.e("AWSENDER", "DeviceListAdapter " + e);
					}
				}
				
				result.count = receiverList.size();
				result.values = receiverList;
			} 
			else 
			{				
				synchronized (this) 
				{
					result.values = original_items;
					result.count = original_items.size();
				}
			}
			
			return result;
		}

		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) 
		{
			// Runs on the UI thread. items is emptied and refilled in place, so the list returned
			// by getList stays the same object.
			ArrayList<ReceiverHolder> receiverList = (ArrayList<ReceiverHolder>) results.values;
									
			notifyDataSetChanged();
			
			items.clear();
			
			for (int i = 0, l = receiverList.size(); i < l; i++)			
			{
				items.add(receiverList.get(i));
			}
			
			notifyDataSetInvalidated();
		}
	}
	
	/**
	 * True only when a row exists and its favorite column is non-zero; a missing row, a null
	 * cursor or any exception gives false. The cursor is closed in every case.
	 */
	public boolean isFavorite(String ip, String ssid) {
		boolean result = false;
		
		if (ssid.contains("'")) {
			ssid = ssid.replace("'", "");
		}
				
		Cursor c = null;
		
		try {
			c = get(new String[]{DBHelper.FIELD_FAVORITE}, ip, ssid);
			
			if (c != null && c.moveToFirst()) {
				int i_favorite = c.getInt(0);
				if (i_favorite == 0) {
					result = false;
				} else {
					result = true;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("AWSENDER", "DeviceListAdapter::isFavorite()" + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Scans the full list for the first receiver with equal IP and SSID and returns its isExists
	 * flag.
	 */
	public boolean isExist(String ip, String ssid) {
		boolean result = false;
		
		int ii;
		for (ii = 0; ii < original_items.size(); ii++)
		{
			String tempSSID = original_items.get(ii).getSSID();
			if (original_items.get(ii).getIP().equals(ip) && tempSSID.equals(ssid)) {
				result = original_items.get(ii).isExists();
				break;
			}
		}
		
		return result;
	}

	/**
	 * Called after each favorite toggle has been written, so the owner can react to the change.
	 */
	public interface OnFavoriteSelectedListener {
		public void onFavoriteSelected();
	}
	
	/**
	 * Only one listener is kept; a new one replaces the old, and null removes it.
	 */
	public void setOnFavoriteSelectedListener(OnFavoriteSelectedListener listener) {
		m_FavoriteListener = listener;
	}
}
