/*
 * Pairs a media-store image id with a file path; PhotoAdapter loads each photo from originalPath,
 * and the static helper fetches a micro-kind thumbnail by id.
 */
package com.gardatix.legacy.airmedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

public class PhotoImageId {

	int imgId = 0;
	public String originalPath = "";	
	/**
	 * Static: each getThumbnailBitmap call overwrites this one shared reference and returns it.
	 */
	static Bitmap bm=null;
	static BitmapFactory.Options options = new BitmapFactory.Options();

		public PhotoImageId(int ImgId, String _originalPath){
				this.imgId=ImgId;
				this.originalPath=_originalPath;
				
			}
		
		public String getThumbnailPath()
		{
			return "";
					
		}
		
		public static Bitmap getThumbnailBitmap(Context context, int ImgId)
		{
			try
			{
			    // Sets the inNativeAlloc field by reflection on the shared options; any failure,
			    // such as the field not existing, is ignored.
			    BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(options, true);
			}
			catch (Exception ex){}
			bm=MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
					ImgId,
					MediaStore.Images.Thumbnails.MICRO_KIND,
					options);
			return bm;
		}
		
		public Bitmap getOriginalBitmap()
		{
			return null;
		}	

		public String getOriginalPath()
		{
			return originalPath;
		}
		
		public int getImageID()
		{
			return this.imgId;
		}
}
