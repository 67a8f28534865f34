/*
 * Binds each name in a list of file names to a file_row view that shows the name and an icon
 * picked from its extension. The icon bitmaps are decoded once in the constructor and shared by
 * every row. getView reuses recycled rows through a ViewHolder kept in the view's tag.
 */
package com.gardatix.legacy.airmedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ListDocsListAdapter extends BaseAdapter {
    
	private LayoutInflater mInflater;
    /**
     * Kept by reference, not copied, so changes the caller makes appear after
     * notifyDataSetChanged.
     */
    private List<String> items;
    private Bitmap mIconDoc;
    private Bitmap mIconReceiver;
    private Bitmap mIconTCLDevice;
    private Bitmap mIconExl;
    private Bitmap mIconPpt;
    private Bitmap mIconTxt;
    private Bitmap mIconPdf;
    
    
    public ListDocsListAdapter(Context context, List<String> it) {
        
    	mInflater = LayoutInflater.from(context);
        items = it;
        
        // Decoded once per adapter, not once per row.
        mIconDoc = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_doc);
		mIconExl = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_xls);
		mIconPpt = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_ppt);
		mIconTxt = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_txt);
		mIconPdf = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_pdf);
               
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not follow a name if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row already carries its ViewHolder, so findViewById runs once per inflated
        // row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.file_row, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            
            try{
            	holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            }
            catch(Exception e){
            	
            	Log.e("AWSENDER", e.toString());
            	
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

       
        // Tests run in order and match substrings, so the first hit wins. "report.docx" matches
        // ".doc" here, ".xlsx" and ".pptx" match ".xls" and ".ppt", and "a.pdf.txt" gets the PDF
        // icon before the TXT test is reached.
        if( items.get(position).toLowerCase().contains(".doc") |
        	items.get(position).toLowerCase().contains(".docx")){
        	
        	holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconDoc);
            
        }
        else if(items.get(position).toLowerCase().contains(".xls") |
				items.get(position).toLowerCase().contains(".xlsx")){
			
			holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconExl);
            
		}
        else if(items.get(position).toLowerCase().contains(".ppt") |
				items.get(position).toLowerCase().contains(".pptx") |
				items.get(position).toLowerCase().contains(".pps")){
			
			holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconPpt);
            
		}
		else if(items.get(position).toLowerCase().contains(".pdf")){
			
			holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconPdf);
            
		}
		else if(items.get(position).toLowerCase().contains(".txt")){
			
			holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconTxt);
            
		}
        else if ( items.get(position).indexOf("TCL") > 0){

        	holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconTCLDevice);
        }else{
        	
        	holder.text.setText(items.get(position));
            holder.icon.setImageBitmap(mIconReceiver);
        }
        
        
        return convertView;
    }

    /**
     * Holds a row's child views so rebinding skips the lookups.
     */
    private class ViewHolder {
        TextView text;
        ImageView icon;
    }
}
