/*
 * Feeds a list of exactly five rows, each an icon and a text string chosen by position from 0 to
 * 4. Rows carry no data object, so callers work with positions only.
 */
package com.gardatix.legacy.airmedia;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SplitListAdapter extends BaseAdapter {

	Context   m_Context = null;
	/**
	 * getCount reports this fixed value. getView sets icon and text only for positions 0 to 4, so
	 * a larger count yields rows with the layout's default content.
	 */
	int count = 5;
	View[] splitListView=new View[count];
	private LayoutInflater mInflater;

	public SplitListAdapter(Context _context) {
		m_Context = _context;
		
		mInflater = LayoutInflater.from(m_Context);
	}

	@Override
	public int getCount() {		
		return count;
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on each call without reusing convertView, and forces the text
			// black whatever the theme.
			View v = mInflater.inflate(R.layout.split_item, null);
			TextView tv = (TextView)v.findViewById(R.id.split_text);
			ImageView iv = (ImageView)v.findViewById(R.id.split_img);
			tv.setTextColor(Color.BLACK);
			if ( position == 0 ) {
				iv.setImageResource(R.drawable.ico_list_split_full);			
				tv.setText(m_Context.getString(R.string.STR_IDX_WIFIDOC_SPLITFULL));
			} else if ( position == 1 ) {
				iv.setImageResource(R.drawable.ico_list_split1);
				tv.setText(m_Context.getString(R.string.STR_IDX_WIFIDOC_SPLIT1));
			} else if ( position == 2 ) {
				iv.setImageResource(R.drawable.ico_list_split2);
				tv.setText(m_Context.getString(R.string.STR_IDX_WIFIDOC_SPLIT2));
			} else if ( position == 3 ) {
				iv.setImageResource(R.drawable.ico_list_split3);
				tv.setText(m_Context.getString(R.string.STR_IDX_WIFIDOC_SPLIT3));
			} else if ( position == 4 ) {
				iv.setImageResource(R.drawable.ico_list_split4);
				tv.setText(m_Context.getString(R.string.STR_IDX_WIFIDOC_SPLIT4));
			} 
		
			return v;
	}
}
