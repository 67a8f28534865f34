/*
 * Supplies folder rows for a list or grid, each showing a folder icon and a label. data holds the
 * folder paths and names the labels, and the two are read as parallel lists by position. The
 * constructor picks the icon from the hosting activity's toString: photo folders for ListPicFolder
 * and document folders for ListDocFolder. getView reuses rows through ViewHolder tags.
 */
package com.telverel.shotAndShow;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatix.legacy.airmedia.PhotoImageId;
import com.gardatix.legacy.airmedia.R;

import java.util.List;

public class FolderAdapter extends BaseAdapter {

    private Activity activity;
    public List<String>        data;
    public List<String>        names;
    /**
     * Static, so each new adapter replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater=null;
    public List<PhotoImageId> photoImageId;
    /**
     * 0 selects the photo-folder icon and 1 the document-folder icon; it stays 0 when neither
     * activity name matches.
     */
    private int option = 0;
    int mGalleryItemBackground;
    Bitmap docFolder = null;
    Bitmap photoFolder = null;
    
    public FolderAdapter(Activity a, List<String> pinfo, List<String>pname) {
        activity = a;
        data=pinfo;
        names=pname;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if (activity.toString().contains("ListPicFolder")) {
        	Log.v("AWSENDER", "PhotoAdapter, for ListPicFolder");
        	option = 0;        	
        }else if(activity.toString().contains("ListDocFolder")) {
        	Log.v("AWSENDER", "PhotoAdapter, for ListDocFolder");
        	option = 1;
        }
         
        TypedArray attr = a.obtainStyledAttributes(R.styleable.HelloGallery);
        mGalleryItemBackground = attr.getResourceId(0, 0);
        attr.recycle();
        
        // Both icons are decoded once per adapter and shared by every row.
        docFolder = BitmapFactory.decodeResource(a.getResources(), R.drawable.folder_doc);
        photoFolder = BitmapFactory.decodeResource(a.getResources(), R.drawable.folder_photo);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the path stored in data.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered; the holder kept in its tag
        // avoids repeating findViewById on reuse.
        if(convertView==null){
            holder = new ViewHolder();
            vi = inflater.inflate(R.layout.galleryitem_folder, null);
            holder.text = "";                             
            holder.tv=(TextView)vi.findViewById(R.id.pageText);            
            holder.image=(ImageView)vi.findViewById(R.id.image);                                                       
            vi.setTag(holder);
        }else{
            holder=(ViewHolder)vi.getTag();
        }
        
        holder.tv.setMaxLines(1);
        holder.image.setBackgroundColor(0);

        if (option == 0) {
        	// holder.text keeps the last path segment, so "/sdcard/DCIM/Camera" gives "Camera",
        	// while the visible label comes from names at the same position.
        	String temp[] = data.get(position).split("/");
        	String FileName = temp[temp.length-1];
            holder.text = FileName;  
            // The full folder path is kept as the image tag so it stays attached to the row.
            holder.image.setTag(data.get(position));
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.image.setImageBitmap(photoFolder);        
            holder.tv.setText(names.get(position));
        }
        else if (option == 1) {        	
        	String temp[] = data.get(position).split("/");
        	String FileName = temp[temp.length-1];
            holder.text = FileName;  
            holder.image.setTag(data.get(position));
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.image.setImageBitmap(docFolder);        
            holder.tv.setText(names.get(position));
        }
      
        return vi;
    }

	 /** 
     * When we have re-used views for loading we need a  
     * ViewHolder to store the information of how to 
     * update the tag 
     *  
     */ 
    public static class ViewHolder { 
    	public String text; 
    	public ImageView image; 
    	
    	public TextView tv;
    } 
	
}
