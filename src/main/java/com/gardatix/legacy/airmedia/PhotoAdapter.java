/*
 * Supplies gallery and list cells in four display modes chosen by an integer type: file rows,
 * numbered thumbnails, photo-list thumbnails and full-size zoomable pages. Both constructors store
 * the names list as items. They keep the entries either as path strings in data or as PhotoImageId
 * objects in photoImageId, and getCount, getItem and getView choose between those lists by type
 * and by which one is non-null. Pictures come from one ImageLoader per adapter and are requested
 * only while loading is switched on, so cells built while it is off show no picture.
 */
package com.gardatix.legacy.airmedia;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.viewer.DocViewer;
import com.telverel.viewer.PhotoViewer;
import com.telverel.zoomgallery.ZoomImageView;

import java.io.File;
import java.util.List;

public class PhotoAdapter extends BaseAdapter {

	  //adapter type
	  public static final int PHOTO_THUMBNAILS = 0;
	  public static final int PHOTO_VIEWER = 1;
	  public static final int PHOTO_FILELIST = 2;
	  public static final int PHOTO_PHOTOLIST = 3;
	  
	  /**
	   * Gates every DisplayImage call in getView; it starts false, so nothing loads until
	   * startToLoadImage is called.
	   */
	  private boolean displayFlag = false;
	  /**
	   * Selects the getView branch; a value outside 0 to 3 matches no branch, and getView then
	   * returns convertView unchanged.
	   */
	  private int   m_Type = PHOTO_THUMBNAILS;
	  
	  private String backToSD            = "Back to /sdcard";
	  private String back                = "Back..";
	  
	  private Activity activity;
	  /**
	   * Holds the names list, the second list argument; in file-list mode getView reads it at the
	   * same position as data.
	   */
	  public List<String> items;
	  public  List<String> names;
	  public  List<String> data;
	  public  List<PhotoImageId> photoImageId;

	  /**
	   * Static, so all adapter instances share the inflater set by the most recent constructor.
	   */
	  private static LayoutInflater inflater=null;
	  
	  /**
	   * Passed to each ZoomImageView in viewer mode; stays 0 with the shorter constructor.
	   */
	  int m_GalleryWidth = 0;
	  int m_GalleryHeight = 0;
	  
	  
	  public ImageLoader imageLoader;          
	  int mGalleryItemBackground;
	  
	  /**
	   * The casts are unchecked: for PHOTO_PHOTOLIST _items must hold PhotoImageId objects, and
	   * for any other type path strings. A wrong element type only fails when an element is read.
	   */
	  public PhotoAdapter(Activity a, List<?> _items, List<String> _names, int _m_Type, int _originWidth) {
		    activity = a;	    
		    inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    imageLoader=new ImageLoader(activity.getApplicationContext(), _originWidth); 
		    items = _names;		    
		    m_Type = _m_Type;
		    if ( m_Type == PHOTO_PHOTOLIST ) {
		    	photoImageId = (List<PhotoImageId>) _items;
		    } else {
		    	data = (List<String>) _items;
		    }
			TypedArray a1          = a.obtainStyledAttributes(R.styleable.HelloGallery);
			mGalleryItemBackground = a1.getResourceId(0, 0);		    
			a1.recycle();
		}

	  /**
	   * Also records the gallery size for viewer cells. For types other than photo-list, the
	   * activity class decides the list: a PhotoViewer fills photoImageId and a DocViewer fills
	   * data. For any other activity both lists stay null and getCount returns 0.
	   */
	  public PhotoAdapter(Activity a, List<?> _items, List<String> _names, int _m_Type, int _originWidth, int _galleryWidth, int _galleryHeight) {
		    activity = a;
		    m_GalleryWidth = _galleryWidth;
		    m_GalleryHeight = _galleryHeight;
		    inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    imageLoader = new ImageLoader(activity.getApplicationContext(), _originWidth); 
		    items = _names;		    
		    m_Type = _m_Type;
		    if ( m_Type == PHOTO_PHOTOLIST ) {
		    	photoImageId = (List<PhotoImageId>) _items;
		    } else if (a instanceof PhotoViewer) {
		    	photoImageId = (List<PhotoImageId>) _items;
		    } else if (a instanceof DocViewer) {
		    	data = (List<String>) _items;		    	
		    }
			TypedArray a1          = a.obtainStyledAttributes(R.styleable.HelloGallery);
			mGalleryItemBackground = a1.getResourceId(0, 0);		    
			a1.recycle();
		}
		
	  public void setRotateRecord(int[] _RotateRecord) {
		  imageLoader.setRotateRecord(_RotateRecord);
	  }
	  
	  public void startToLoadImage() {
		  displayFlag = true;
	  }
	  
      public void stopToLoadImage() {
    	  displayFlag = false;
	  }
	
	  /**
	   * Photo-list mode counts photoImageId; otherwise data is used when present, then
	   * photoImageId, and 0 when neither was set.
	   */
	  public int getCount() {
		  int i_entity = 0;
		  
		  if ( m_Type == PHOTO_PHOTOLIST ) {			  
			  i_entity = photoImageId.size();
		  } else if  (data != null) {
			  i_entity = data.size();
		  } else if  (photoImageId != null) {
			  i_entity = photoImageId.size();
		  }
		  
		  return i_entity;
	  }

	  public Object getItem(int position) {
		  return ( m_Type == PHOTO_PHOTOLIST ) ? photoImageId.get(position) : data.get(position);
	  }

	  public long getItemId(int position) {
		  return position;
	  }
	  
	  public static class ViewHolder {
		  public String text;
		  public ImageView image;
		  public TextView tv;
	  }

	  /**
	   * Builds a new cell on each call.
	   */
	  public View getView(int position, View convertView, ViewGroup parent) {
		
		View vi = convertView;
		ViewHolder holder = new ViewHolder();
		
		// File-list mode also needs items; with items null no branch matches and convertView is
		// returned.
		if ( m_Type == PHOTO_FILELIST && items != null ) {
			vi = inflater.inflate(R.layout.photo_row, null);
			holder.text = "";
			holder.tv = (TextView)vi.findViewById(R.id.pageText);
			holder.image = (ImageView)vi.findViewById(R.id.image);
			vi.setTag(holder);		
			File f=new File(data.get(position));
			String lastString = items.get(position);
			// Rows named b1 or b2 get the navigation labels and no image load.
			if (  lastString.equals("b1") ) {
				holder.tv.setText(backToSD);
			} else if ( lastString.equals("b2") ) {
				holder.tv.setText(back);
			} else {
				holder.tv.setText(f.getName());
				if ( !f.isDirectory() ) {
					holder.image.setTag(data.get(position));
					holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
					if (displayFlag) {
						imageLoader.DisplayImage(data.get(position), activity, holder.image, 0, 0);
					}					
				}
			}
		} else if ( m_Type == PHOTO_THUMBNAILS ) {
			vi = inflater.inflate(R.layout.galleryitem, null);
			holder.text = "";
			holder.tv = (TextView)vi.findViewById(R.id.pageText);
			holder.image = (ImageView)vi.findViewById(R.id.image);
			vi.setTag(holder);
		
			// Takes the last path segment as the text, e.g. "/sdcard/docs/page3.png" gives
			// "page3.png"; the caption shows the 1-based page, P.1 for position 0.
			String [] temp=data.get(position).split("/");
			String FileName = temp[temp.length-1];									
			holder.text=FileName;
			holder.image.setTag(data.get(position));
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);						
			holder.tv.setText("P."+String.valueOf(position+1));							
			if (displayFlag) {									
				imageLoader.DisplayImage(data.get(position), activity, holder.image, 0, 0);
			}
		} else if ( m_Type == PHOTO_PHOTOLIST ) {
			vi = inflater.inflate(R.layout.galleryitem_pics, null);
			holder.text = "";
			holder.tv = (TextView)vi.findViewById(R.id.pageText);
			holder.image = (ImageView)vi.findViewById(R.id.image);
			vi.setTag(holder);
		
			// Every photo-list cell gets the same fixed tag, and its page caption is set but
			// hidden.
			holder.image.setTag("photothumb");
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);					
			holder.tv.setText("P."+String.valueOf(position+1));
			holder.tv.setVisibility(android.view.View.GONE);
			if (displayFlag) {
				imageLoader.DisplayImage(photoImageId.get(position).originalPath, activity, holder.image, 0, 0);
			}
		} else if ( m_Type == PHOTO_VIEWER ) {
			// Viewer cells are returned directly with no holder; data is preferred over
			// photoImageId when both are set.
			ZoomImageView i = new ZoomImageView(activity, m_GalleryWidth, m_GalleryHeight);
			if ( data != null ) {
				i.setTag("docview");
				i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
				if (displayFlag) {
					imageLoader.DisplayImage(data.get(position), activity, i, 0, 0);
				}				
			} else if( photoImageId != null ) {				
				i.setTag("photoview");
				i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
				if (displayFlag) {
					imageLoader.DisplayImage(photoImageId.get(position).originalPath, activity, i, 1280, 720);
				}
			}
			
			return i;
		} 		
		return vi;
	}

}
