/*
 * Loads bitmaps for ImageViews on one background thread and shows them on the UI thread through
 * the view's Activity, keeping non-null results in a url-keyed cache. DisplayImage serves a cached
 * bitmap at once or pushes a request onto a shared stack, so the newest request is loaded first.
 * The loader thread waits on that stack, picks a decoder by the view's String tag, caches the
 * result and posts a BitmapDisplayer. Each view's latest url in imageViews decides whether a
 * finished load is still shown. The decoders read EXIF size and orientation through one shared
 * reader and shared size fields, and two of them rotate by orientation.
 */
package com.gardatix.legacy.airmedia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class ImageLoader 
{
 
    String TAG = "MyImageView";
	private int rotateRecord[];
	/**
	 * Last EXIF width and height read by getBitmapByPathMappingToID or bitmapGen; each read stores
	 * -1 for a missing tag, and the initial value only holds until the first read.
	 */
	private int ExifInfoHeight = 1111;
	private int ExifInfoWidth = 1111;
	 
    // Filled by the loader thread while the UI thread reads and clears it.
    private Map<String, Bitmap> cache=Collections.synchronizedMap(new HashMap<String, Bitmap>());
    // The url each view asked for last; a bitmap loaded for an older url is not shown.
    private Map<ImageView, String> imageViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
     
    /**
     * Sample size passed to getBitmapFromFilePath for views tagged neither "photothumb" nor
     * "photoview"; for example 4 decodes a quarter of each side.
     */
    private int size = 0;
    private Context mContext = null;
    /**
     * Placeholder shown by BitmapDisplayer when a load yields null; the loader thread overwrites
     * it for each request according to the view's tag.
     */
    int stub_id = R.drawable.thumbnail_bg_doc;
    
    /**
     * Both are created with the loader, but the thread starts only when the first request is
     * queued.
     */
    PhotosQueue photosQueue = new PhotosQueue();
    PhotosLoader photoLoaderThread = new PhotosLoader();
    
    /**
     * Replaced by each decode method on entry, then read again later in the same method for size
     * and orientation.
     */
    ExifInterface exifReader;
    
    /**
     * imageSize becomes the sample size for requests handled by getBitmapFromFilePath; no thread
     * is started here.
     */
    public ImageLoader(Context context, int imageSize){
        //Make background thread low priority, to avoid affecting UI performance
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        size = imageSize;
        mContext = context;
    }
    
    public void DisplayImage(String url, Activity activity, ImageView imageView, int imageWidth, int imageHeight)
    {
        // Recorded first, even on a cache hit, so a load still pending for an older url of this
        // view is not shown over this one when it finishes.
        imageViews.put(imageView, url);
        if(cache.containsKey(url)){
            // Pending requests for this view are dropped, since the cached bitmap already answers
            // it.
            photosQueue.Clean(imageView);
            imageView.setImageBitmap(cache.get(url));
        }
        else
        {
            queuePhoto(url, activity, imageView, imageWidth, imageHeight);
        }    
    }
         
    private void queuePhoto(String url, Activity activity, ImageView imageView, int imageWidth, int imageHeight)
    {
    	// Removing this view's older requests keeps at most one pending request per view in the
    	// stack.
    	photosQueue.Clean(imageView);
    
    	PhotoToLoad p=new PhotoToLoad(url, imageView, imageWidth, imageHeight);
        synchronized(photosQueue.photosToLoad){
            // A stack makes loading last-in first-out, so the most recent requests load first.
            photosQueue.photosToLoad.push(p);
            // Wakes the loader thread if it is waiting on an empty stack.
            photosQueue.photosToLoad.notifyAll();
        }
        // A thread can be started only once; after it ends its state is no longer NEW, so this
        // does not start it again.
        if(photoLoaderThread.getState() == Thread.State.NEW)
            photoLoaderThread.start();
    }
    
    public void setRotateRecord(int _RotateRecord[]){
    	rotateRecord = _RotateRecord;
    }

    
    public void stopThread(){
    	// The loader leaves its loop when interrupted while waiting, or at the check at the end of
    	// the iteration it is in.
    	photoLoaderThread.interrupt();
    }

    
    public void clearCache()
    {
    	cache.clear();
    }
    
    /**
     * Returns true only if the url had a cached bitmap; the loader never caches null, so any
     * stored entry counts.
     */
    public boolean clearCacheFromUrl(String url){
        
    	if(cache.remove(url) !=  null)
    		return true;
    	else
    		return false;
    }
    
    
    public Bitmap getBitmapByPathMappingToID(String photoPath){
		int idPosition = 0;
    	String  fileName = photoPath.substring(photoPath.lastIndexOf(".") + 1);

		try {
			// The reader created here also supplies the orientation used after the thumbnail is
			// fetched.
			exifReader = new ExifInterface(photoPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ExifInfoHeight = exifReader.getAttributeInt(
				ExifInterface.TAG_IMAGE_LENGTH,
				-1);
		ExifInfoWidth = exifReader.getAttributeInt(
				ExifInterface.TAG_IMAGE_WIDTH,
				-1);
		
		
    	// Linear search for the media entry with exactly this path; if none matches, idPosition
    	// stays 0 and the first entry's id and path are used.
    	for(int i=0; i<Global.imageIdArrayList.size() ;i++){
    		if(photoPath.equals(Global.imageIdArrayList.get(i).originalPath)){    			
    			idPosition = i;
    			break;
    		}
    	}
    	Bitmap bitmap = null;


    	try{
    	 // An OutOfMemoryError while fetching or decoding here ends the call with null.
    	 bitmap = getThumbnailBitmap(mContext, Global.imageIdArrayList.get(idPosition).imgId);		

    	// No stored thumbnail: fall back to decoding the file at 1/4 of each side, which turns it
    	// upright itself.
    	if(bitmap == null)	
    		return getBitmapFromFilePath(Global.imageIdArrayList.get(idPosition).originalPath, 4); 
    	}catch (OutOfMemoryError x){
    		Log.e("AWSENDER", "getBitmapById getThumbnailBitmap" + x);
    		return null;
    		
    	}
    	

    	// A missing tag gives -1, which passes the test below; ChangePicOrientation then returns
    	// the bitmap unchanged because it rotates only for 3, 6 and 8, while 0 and 1 need no
    	// rotation.
    	int ExifInfo = exifReader.getAttributeInt(
				ExifInterface.TAG_ORIENTATION,
				-1);

		if(ExifInfo != 0 && ExifInfo != 1) {
			bitmap = ChangePicOrientation(ExifInfo, bitmap);
		}
		return bitmap;
    }
        
    /**
     * The parameter size shadows the field; callers pass 4 or the field. For example 4 turns a
     * 4000x3000 file into a 1000x750 bitmap.
     */
    private Bitmap getBitmapFromFilePath(String url ,int size){
    	long startTime = System.currentTimeMillis();
		BitmapFactory.Options options=new BitmapFactory.Options();
    	Bitmap bitmap = null;
    	

		try {
			exifReader = new ExifInterface(url);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Create bitmap
    	options.inSampleSize=size;
    	try { 
    		// decodeJpgStream rethrows FileNotFoundException, handled below; an undecodable stream
    		// gives null, which ChangePicOrientation returns unchanged.
    		bitmap = decodeJpgStream(url, options);
        	
    		int ExifInfo = exifReader.getAttributeInt(
    				ExifInterface.TAG_ORIENTATION,
    				-1);

    		
    		if(ExifInfo != 0 && ExifInfo != 1) {
    			bitmap = ChangePicOrientation(ExifInfo, bitmap);
    		}
    	} catch (OutOfMemoryError e) {
    		Log.w("AWSENDER", "ImgaeLoader:: GenBitmap outOfMemory ");
    		
    		// An OutOfMemoryError from the decode leaves bitmap null, so the method returns null
    		// after a 500 ms pause and a collection request.
    		try {
				TimeUnit.MILLISECONDS.sleep(500);
			} catch (InterruptedException e1) {
				e.printStackTrace();
			}
    		System.gc();
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    		Log.e("AWSENDER", "ImgaeLoader:: GenBitmap FileNotFoundException ");
    	}
    	
    	long endTime = System.currentTimeMillis();//ms
    	Log.i("AWSENDER", "ImageLoader::getbitmapfrom time = " + (endTime - startTime));
    	return bitmap;
    }
    
    /**
     * Rotates for EXIF orientations 3 (180), 6 (90) and 8 (270). On success the input bitmap is
     * recycled and must not be used again. If creation fails, or for a null bitmap or any other
     * orientation, the input is returned as is.
     */
    public Bitmap ChangePicOrientation(int exifInfo, Bitmap bitmap) {
    	Log.i("AWSENDER", "ImageLoader:: ChangePicOrientation");
    	Bitmap resizedBM= null;
    	if(bitmap == null)
    		return bitmap;
    	// create a matrix object
    	Matrix matrix = new Matrix();
    	matrix.setRotate(0);
    	int bWidth;
    	int bHeight;
		// bWidth is the longer side and bHeight the shorter, e.g. a 480x640 bitmap gives 640 and
		// 480.
		if (bitmap.getWidth() > bitmap.getHeight()) {
			bWidth = bitmap.getWidth();
			bHeight = bitmap.getHeight();
		} else if (bitmap.getWidth() < bitmap.getHeight()) {
			bWidth = bitmap.getHeight();
			bHeight = bitmap.getWidth();
		} else {
			bWidth = bitmap.getWidth();
			bHeight = bitmap.getHeight();
		}                                        
    	matrix.postScale(bWidth, bHeight);
    	// A 90 degree turn for orientation 6 makes a 640x480 bitmap 480x640; 180 keeps the size.
    	if(exifInfo == 3)
    		matrix.setRotate(180);
    	else if(exifInfo == 6)
    		matrix.setRotate(90);
    	else if(exifInfo == 8)
    		matrix.setRotate(270);
    	else
    		return bitmap;
    	try{  
    		if(bitmap != null) 
    			resizedBM = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    			
    		// The source is recycled only when a new bitmap was made, so callers must use the
    		// returned reference.
    		if (resizedBM != null) {
    			bitmap.recycle();
    			bitmap = resizedBM;
    		} else {
    			Log.i("AWSENDER", "ImageLoader:: ChangePicOrientation, resizedBM == null.");
    		}
    	}catch (OutOfMemoryError e) {
    		Log.i("AWSENDER", "ImageLoader:: ChangePicOrientation, create resized bitmap out of memory.");

    	}
		return bitmap;
    }
    
    /**
     * Opens the file and decodes it with the given options; the stream is closed in finally
     * whether decoding returns a bitmap, returns null or throws.
     */
    private Bitmap decodeJpgStream(String path, BitmapFactory.Options option)throws FileNotFoundException {
    	File file = null;
		FileInputStream fis = null;
		try {
			file = new File(path);
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// The missing file is logged and the same exception is rethrown for the caller to
			// handle.
			Log.e("AWSENDER", "the file is not exists file = " + file.getPath());
			throw e;
		}
		
		try {
			return BitmapFactory.decodeStream(fis, null, option);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
    private Bitmap getThumbnailBitmap(Context context, int ImgId)  {
	    BitmapFactory.Options op = new BitmapFactory.Options();
	    // Reflection failures are ignored, and getThumbnail then runs with default options.
	    try {
	            // getField finds only public fields, so the flag is set only where Options
	            // declares inNativeAlloc.
	            Field field = BitmapFactory.Options.class
	                            .getField("inNativeAlloc");
	            field.setBoolean(op, true);
	    } catch (Exception e) {
	    }
	    
	    // Asks for the MICRO_KIND thumbnail of the media-store image with this id; a null result
	    // makes getBitmapByPathMappingToID decode the file instead.
	    return MediaStore.Images.Thumbnails.getThumbnail(
                context.getContentResolver
                (), ImgId, MediaStore.Images.Thumbnails.MICRO_KIND, op);
	}
    /**
     * Decodes the file no larger than the limits need, choosing inSampleSize from EXIF dimensions,
     * and returns it as decoded without applying the orientation it logs.
     */
    public Bitmap bitmapGen(String filePath, int limitWidth, int limitHeight){
    	Bitmap bm = null;
    	BitmapFactory.Options bmOption;
    	
    	try {
    		exifReader = new ExifInterface(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	ExifInfoHeight = exifReader.getAttributeInt(
				ExifInterface.TAG_IMAGE_LENGTH,
				-1);
		
		ExifInfoWidth = exifReader.getAttributeInt(
				ExifInterface.TAG_IMAGE_WIDTH,
				-1);
		
		// The sign of each difference gives the shape: positive is landscape, negative portrait,
		// zero square or unknown.
		int TempWidth = ExifInfoWidth - ExifInfoHeight;
		int LimitTempLength = limitWidth - limitHeight;
		
		// Limits are swapped when image and limits differ in shape: a 4000x3000 image with limits
		// 600x800 uses 800x600. Missing EXIF sizes are both -1, give 0 here and keep the limits as
		// passed.
		if( (TempWidth < 0 && LimitTempLength > 0 ) || (TempWidth > 0 && LimitTempLength < 0) ){
			
			int temp = limitWidth;
			limitWidth = limitHeight;
			limitHeight = temp;
		}
		Log.i("AWSENDER", "bigpage W= " + limitWidth + " H = " + limitHeight);
    	bmOption = new BitmapFactory.Options();
    	// With missing EXIF sizes the image area is (-1)*(-1) = 1, so for positive limits this
    	// returns 1 and the whole file is decoded.
    	bmOption.inSampleSize = calculateInSampleSize(ExifInfoWidth, ExifInfoHeight, limitWidth, limitHeight);
    	Log.d ("AWSENDER", "original width = " + ExifInfoWidth + " height = " + ExifInfoHeight +"bitmapGen SampleSize =" + bmOption.inSampleSize);
    	try {
            bm = decodeJpgStream(filePath, bmOption);
    	} catch (OutOfMemoryError e) {
        	System.gc();
        	Log.e("AWSENDER", "ImageLoader GenBitmap outOfMemory ");
        	return null;
        } catch (FileNotFoundException e ){
        	e.printStackTrace();
        	Log.e("AWSENDER", "ImageLoader bitmapGen the file is not exists file = " + filePath);
        	return null;
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.e("AWSENDER", "ImageLoader GenBitmap Exception " + e);
        	return null;
        }
        if(bm == null)
        	return null;
        
        Log.d ("AWSENDER", "bitmapGen width =" + bm.getWidth() + " height = " + bm.getHeight());
		int ExifInfo = exifReader.getAttributeInt(
				ExifInterface.TAG_ORIENTATION,
				-1);
		Log.i("AWSENDER", "PhotoViewer:: ExifInfo = " + ExifInfo );	

    	Log.i("AWSENDER", "ImageLoader:: bmGen, width = " + bm.getWidth() + ", height = " + bm.getHeight());
		return bm;
    }
    

    
    /**
     * Returns 1 when the image area fits the requested area; otherwise divides the shorter image
     * side by the matching requested side, rounds it, and raises an odd result by one.
     */
    public static int calculateInSampleSize(int bmWidth, int bmHeight, int reqWidth, int reqHeight) {        
    	Log.d ("AWSENDER", "bmWidth = " + bmWidth + " bmHeight = " + bmHeight
    			+ " reqWidth = " + reqWidth + " reqHeight = " + reqHeight);
    	int inSampleSize = 1;
    	
    	// Areas, not sides, are compared: 1000x1000 against 2000x600 gives 1,000,000 <= 1,200,000,
    	// so 1 is returned though 1000 exceeds 600.
    	if (bmWidth*bmHeight <= reqWidth*reqHeight) {
    		return inSampleSize;
    	}
    	
        // Calculate ratios of height and width to requested height and width
    	if(bmWidth > bmHeight){
	        // For example 4000x3000 with 800x600 gives round(3000/600) = 5, which becomes 6 below.
	        int heightRatio = Math.round((float) bmHeight / (float) reqHeight);
	        inSampleSize = heightRatio;
    	} else {
	        int widthRatio = Math.round((float) bmWidth / (float) reqWidth);
	        inSampleSize = widthRatio;	
    	}
    	
		// Odd ratios go up by one, so 3 becomes 4 and 5 becomes 6; a ratio rounded to 0, as for
		// 3000x200 with 1000x500, stays 0.
		if (inSampleSize >= 1 && inSampleSize%2 != 0) {
			inSampleSize++;
		}
    	
        return inSampleSize;
    }
	
	//shows the loaded bitmap, or the placeholder, on the UI thread
	    class BitmapDisplayer implements Runnable{
	        Bitmap bitmap;
	        ImageView imageView;
	        String url;
	        public BitmapDisplayer(Bitmap b, ImageView i, String u){
	        	bitmap = b;
	        	imageView = i;
	        	url = u;
	        	}
	        /**
	         * stub_id is read when this runs on the UI thread, not when it was created. Nothing is
	         * shown if the view has asked for another url since.
	         */
	        public void run(){
	            if(!url.equals(imageViews.get(imageView)))
	                return;
	            if(bitmap != null)
	                imageView.setImageBitmap(bitmap);
	            else
	                imageView.setImageResource(stub_id);
	        }
	    }
	         
	    /**
	     * One queued request; imageWidth and imageHeight are used only for "photoview" views, as
	     * the limits for bitmapGen.
	     */
	    private class PhotoToLoad
	    {
	        public String url;
	        public ImageView imageView;
	        public int imageWidth;
	        public int imageHeight;
	         
	        public PhotoToLoad(String u, ImageView i, int _imageWidth, int _imageHeight){
	            url=u; 
	            imageView=i;
	            imageWidth = _imageWidth;
	            imageHeight = _imageHeight;
	        }
	        
	        public void releaseImageView(){
	        	Log.i("clint", "releaseImageView url = " + url);
	        	imageView = null;
	        }
	        
	        public String getUrl(){
	        	return url;
	        }
	    }
	     
	    class PhotosQueue
	    {
	        /**
	         * Shared by the UI and loader threads; push, pop and the empty-stack wait synchronize
	         * on this stack.
	         */
	        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();
	        
	        /**
	         * Removes every request for this view, compared by identity; the index advances only
	         * when nothing was removed, so adjacent matches are not skipped.
	         */
	        public void Clean(ImageView image)
	        {
	        	 try
	             {
	             for(int i = 0 ;i < photosToLoad.size() ;){
	                 if(photosToLoad.get(i).imageView == image)
	                     photosToLoad.remove(i);
	                 else ++i;
	             }
	        	 } catch (Exception x) { Log.e("AWIND", "ImageLoader::CLEAN" + x); }
	        }
	    }
	    
	    class PhotosLoader extends Thread {
	        public void run() {
	            try {
	            	
	                while(true){
	                    //thread waits until there are images in the 
	                    //queue to be retrieved
	                    synchronized(photosQueue.photosToLoad){
	                        // An if, not a loop: after waking, the size is checked again below
	                        // before popping.
	                        if(photosQueue.photosToLoad.size() == 0)
	                            photosQueue.photosToLoad.wait();
	                    }
	                    
	                    //when we have images to be loaded
	                    if(photosQueue.photosToLoad.size() != 0){
	                    	PhotoToLoad photoToLoad = null;
	                    	try
	                    	{
	                    		
	                        synchronized(photosQueue.photosToLoad){
	                            photoToLoad = photosQueue.photosToLoad.pop();
	                        }
	                        // The tag must be a String; a null or other tag makes the cast or
	                        // equals throw, and the catch below drops the request without showing
	                        // anything.
	                        Object tag = photoToLoad.imageView.getTag();
	                        Bitmap bmp = null;
	                        
	                        if ( ((String)tag).equals("photothumb") )
	                        {
	                        	// Set before decoding so the displayer for this request shows the
	                        	// matching placeholder if the result is null.
	                        	stub_id= R.drawable.thumbnail_bg_photos;
	                        	bmp = getBitmapByPathMappingToID(photoToLoad.url);
	                        }
	                        else if ( ((String)tag).equals("photoview"))
	                        {
		                            stub_id= R.drawable.thumbnail_bg_photos;
		                            bmp = bitmapGen(photoToLoad.url, photoToLoad.imageWidth, photoToLoad.imageHeight);		
	                        }
	                        else
	                        {
	                        	stub_id = R.drawable.thumbnail_bg_doc;
	                        	bmp = getBitmapFromFilePath(photoToLoad.url, size);
	                        }
	                        	// Only non-null bitmaps are cached, so a failed load is tried
	                        	// again on the next DisplayImage for that url.
	                        	if(bmp != null)
	                        	cache.put(photoToLoad.url, bmp);
	                        
	                        BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, photoToLoad.url);
	                        // The view's context must be an Activity; the displayer is posted to
	                        // its UI thread.
	                        Activity a =(Activity)photoToLoad.imageView.getContext();
	                        a.runOnUiThread(bd);
	                    	}catch (Exception x)
	                    	{
	                    		Log.w("AWIND", "ImageLoader::getBitmapFromFilePath " + x);
	                    	}catch (OutOfMemoryError m)
	                    	{
	                    		Log.e("AWIND", "ImageLoader::getBitmapFromFilePath OutOfMemoryError " + m);
	                    		// An OutOfMemoryError empties the whole cache, and the request it
	                    		// hit is dropped.
	                    		clearCache();
	                    	}
	                    }
	                    // interrupted() also clears the flag; an interrupt during wait ends the
	                    // thread through the outer catch instead.
	                    if(Thread.interrupted())
	                        break;
	                }
	            } catch (InterruptedException e) {}
	        }
	    }
}
