/*
 * List adapter that shows one folder tile per entry for the picture or document folder screens.
 * The constructor decides between the two modes by checking whether the hosting activity's
 * toString contains either screen's class name, and it decodes both folder bitmaps once so every
 * row shares them. getView reuses rows through a ViewHolder tag, takes the label from names and
 * stores the full path from data as the image's tag.
 */
package com.gardatix.legacy.airmedia;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.util.List;

public class FolderAdapter extends BaseAdapter {
	
    private Activity activity;
    public List<String> data;
    public List<String> names;
    /**
     * Static, so each new adapter replaces the inflater every instance uses.
     */
    private static LayoutInflater inflater=null;
    public List<PhotoImageId> photoImageId;
    int mGalleryItemBackground;
    private int option = 0;
    Bitmap docFolder = null;
    Bitmap photoFolder = null;
    public FolderAdapter(Activity act, List<String> fileData, List<String> fileNames) {
        activity = act;
        data=fileData;
        names=fileNames;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Default toString includes the class name. If neither name matches, option stays 0 and
        // rows use the photo folder image.
        if(activity.toString().contains("ListPicFolder")){
        	Log.v("AWSENDER", "PhotoAdapter, for ListPicFolder");
        	option = 0;
        }
        else if(activity.toString().contains("ListDocFolder")){
        	Log.v("AWSENDER", "PhotoAdapter, for ListDocFolder");
        	option = 1;
        }
        
        TypedArray attr = act.obtainStyledAttributes(R.styleable.HelloGallery);
        mGalleryItemBackground = attr.getResourceId(0, 0);
        docFolder = BitmapFactory.decodeResource(act.getResources(), R.drawable.folder_doc);
		photoFolder = BitmapFactory.decodeResource(act.getResources(), R.drawable.folder_photo);
    }

    /**
     * Row count follows data, so names must hold at least as many entries, index-aligned with
     * data.
     */
    public int getCount() {        
    		return data.size();
    }

    /**
     * Returns the position itself rather than a list entry; callers read paths from data or the
     * image tag.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    public static class ViewHolder{        
        public String text;
        public ImageView image;
        public TextView tv;
    }

    public View getView(int position, View convertView, ViewGroup parent) {        
        View vi=convertView;
        ViewHolder holder;

        // New rows are inflated once and their views cached in the tag; recycled rows reuse the
        // cached holder.
        if(convertView==null){
        	holder = new ViewHolder();
            vi = inflater.inflate(R.layout.galleryitem_folder, null);
            holder.text="";            
    		holder.tv = (TextView) vi.findViewById(R.id.pageText);
            holder.image=(ImageView)vi.findViewById(R.id.image);
            vi.setTag(holder);
        }
        else
            holder=(ViewHolder)vi.getTag();        
        holder.tv.setMaxLines(1);
        holder.image.setBackgroundColor(Color.TRANSPARENT);
        if(option == 0){
        	// holder.text keeps the segment after the last slash, so "/sdcard/DCIM" gives "DCIM";
        	// the shown label comes from names instead.
        	String[] temp = data.get(position).split("/");
        	String FileName = temp[temp.length-1];
        	holder.text=FileName;        
        	holder.image.setTag(data.get(position));
        	holder.image.setScaleType(ScaleType.FIT_XY);
        	holder.image.setImageBitmap(photoFolder);
        	holder.tv.setText(names.get(position));
        }
        else if(option == 1){
        	String[] temp = data.get(position).split("/");
        	String FileName = temp[temp.length-1];
        	holder.text=FileName;
        	holder.image.setTag(data.get(position));
        	holder.image.setScaleType(ScaleType.FIT_XY);
        	holder.image.setImageBitmap(docFolder);
        	holder.tv.setText(names.get(position));
        }

        return vi;
    }         
    
}
