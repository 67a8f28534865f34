/*
 * Extends Gallery so the selected page, when it is a ZoomImageView, can be pinch-zoomed, panned
 * and flung, and the gallery only pages when the image cannot take the gesture. onTouchEvent hands
 * every event to a ScaleGestureDetector before the gallery; onScaleBegin records the start scale
 * and finger span, and onScale scales from them. onScroll pans a large image within its edges and
 * pages once a drag passes a third of the gallery width. onFling calls the slide listeners and
 * pages through onKeyDown when the fling would bring an image edge inside the gallery.
 * setWidthHeight must be called first, since every bound uses those sizes.
 */
package com.telverel.zoomgallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Gallery;

import com.telverel.wifidocutil.OnDoubleTapListener;
import com.telverel.wifidocutil.OnSlideNextListener;
import com.telverel.wifidocutil.OnSlidePreListener;
import com.telverel.wifidocutil.OnTapListener;
import com.telverel.wifidocutil.OnTouchUpListener;
import com.telverel.wps.Global;

import java.util.concurrent.TimeUnit;

@TargetApi(8)
public class ZoomGallery extends Gallery implements ScaleGestureDetector.OnScaleGestureListener 
{

  /**
   * Gallery size in pixels from setWidthHeight. While it is 0, any image counts as larger than the
   * gallery and the one-third paging threshold is 0.
   */
  private int mGalleryWidth = 0;
  private int mGalleryHeight = 0;
  OnTapListener tapListener = null; 					//单级回掉函数监听,SingoleTapUp()中调用
  OnTouchUpListener ZoomAndDragUpListener = null; 	//缩放和拖动的响应回掉函数监听
  OnDoubleTapListener doubletapListener = null; 	//双击回掉函数监听
  OnSlideNextListener SlideNextListener = null; 	//滑动到下一页回掉函数监听,onFling()中调用
  OnSlidePreListener SlidePreListener = null; 		//滑动到上一页回掉函数监听,onFling()中调用
  /**
   * After a fling this is DPAD_LEFT when the finger moved right and DPAD_RIGHT when it moved left.
   */
  int kEvent;										//自定义变量
  boolean isFling = false;
  float flingVelocityX = 0;   //保存点击事件速度
  float flingVelocityY = 0;  
  /**
   * Both are set in onScaleBegin and kept for the whole pinch; onScale divides the current span by
   * baseSpan.
   */
  float originalScale = 0;
  float baseSpan = 0;
  private ScaleGestureDetector scaleGestureDetector;
  /**
   * Reset from getSelectedView() in each gesture handler, so between gestures it may refer to a
   * page that is no longer selected.
   */
  private ZoomImageView imageView;
  
  /**
   * Every constructor registers this gallery as the detector's listener, which is how the onScale
   * callbacks are reached.
   */
  public ZoomGallery(Context context) {
    super(context); 
    scaleGestureDetector = new ScaleGestureDetector(context, this);
  }
  public ZoomGallery(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    scaleGestureDetector = new ScaleGestureDetector(context, this);
  }
  
  public ZoomGallery(Context context, AttributeSet attrs, int defStyle) {
     super(context, attrs, defStyle);      
     scaleGestureDetector = new ScaleGestureDetector(context, this);
  }  
 
  public void setOnDoubleTapListener(OnDoubleTapListener doubletapListener){
      this.doubletapListener = doubletapListener;      
  }
  
  public void setOnZoomAndDragUpListener(OnTouchUpListener ZoomAndDragUpListener){
      this.ZoomAndDragUpListener = ZoomAndDragUpListener;      
      
  }
  public void setOnSlideNextListener(OnSlideNextListener SlideNextListener){
      this.SlideNextListener = SlideNextListener;
  }
   public void setOnSlidePreListener(OnSlidePreListener SlidePreListener){
      this.SlidePreListener = SlidePreListener;
       
  }
  
  public void setOnSingleTapListener(OnTapListener tapListener){
      this.tapListener = tapListener; 
  }
  
  /**
   * Call with the gallery's on-screen size; onScroll and onFling compare image edges against these
   * values.
   */
  public void setWidthHeight(int mGalleryWidth, int mGalleryHeight) {
    this.mGalleryWidth = mGalleryWidth;
    this.mGalleryHeight = mGalleryHeight;
  }
  
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
      float distanceY) {
    Log.d("clint", "onScroll distanceX = " + distanceX +" distanceY = " + distanceY);
    View v = getSelectedView();
    if (v instanceof ZoomImageView)
    {
      imageView = (ZoomImageView) v;
      // MTRANS_X and MTRANS_Y are the left and top of the drawn image in view pixels.
      float[] matrixValues = new float[9];
      Matrix m = imageView.getImageMatrix();
      m.getValues(matrixValues);
      // Positive when the finger has moved left since the gesture began; its size against a third
      // of the width decides paging.
      float totalDistance = e1.getX() - e2.getX();
      float width = imageView.getScale() * imageView.getImageWidth();
      float height = imageView.getScale() * imageView.getImageHeight();
      // Only an image bigger than the gallery in some direction is panned; a smaller one lets the
      // whole drag scroll the gallery.
      if((int)width > mGalleryWidth || (int) height > mGalleryHeight)
      {
        float top = matrixValues[Matrix.MTRANS_Y];
        float left = matrixValues[Matrix.MTRANS_X];
        float right = left+width;
        float bottom = top +height;
        Log.i("clint", "top = " + top + " left = " + left + " right = " + right + " bottom = " +bottom
        + " GalleryWidth = " + mGalleryWidth +" mGalleryHeight = " + mGalleryHeight);
        // Gallery distances are previous minus current position, so negating them makes the image
        // follow the finger.
        float moveX = -distanceX;
        float moveY = -distanceY;
        // Left must stay within [-limitX, 0] and top within [-limitY, 0]; for example, a width of
        // 1200 in an 800 gallery gives limitX 400.
        float limitY = height - mGalleryHeight;
        float limitX = width - mGalleryWidth;
        Log.i(Global.szLogTag, "distanceX = " + distanceX + " totalDistance = " + totalDistance);
        if (right >= mGalleryWidth || bottom <= mGalleryHeight)
        {
          if (moveX > 0)
          {
            Log.i("test", "3");
            // The left edge is already at the gallery's left, so the image stops, and a drag
            // longer than a third of the width pages instead.
            if (left >= 0)
            {
              Log.i("test", "3.1");
              moveX = 0f;
              if (Math.abs(totalDistance) > mGalleryWidth / 3 )
              {
                super.onScroll(e1, e2, distanceX, distanceY);
              }
            }else if (left + moveX >= 0) {
              Log.i("test", "3.2");
              moveX = 0 - left;
            }
          } else if (moveX < 0 )
          {
            Log.i("test", "4"+ " left = " +left + " width = " + width);
            // The right edge is already at the limit; with limitX 400, a left of -400 stops the
            // image here.
            if (left <= -limitX)
            {
              Log.i("test", "4.1");
              moveX = 0f;
              if (Math.abs(totalDistance) > mGalleryWidth / 3 )
              {
                super.onScroll(e1, e2, distanceX, distanceY);
              }
            }else if (left + moveX <= -limitX) {
              Log.i("test", "4.2");
              moveX = -limitX - left ;  
            }
          }
          Log.w("test", "final moveX = " + moveX + " moveY = " + moveY);
        } else {
          // image end reached on the right: a long horizontal drag goes to the gallery
          if (Math.abs(totalDistance) > mGalleryWidth / 3 )
          {
            Log.i("test", "1");
            moveX = 0f;
            moveY = 0f;
            super.onScroll(e1, e2, distanceX, distanceY);
          } else {
            Log.i("test", "2");
            moveX = 0f;
          }
        }
        Log.d("test", "moveY = " + moveY);
        // Vertical moves are trimmed the same way, keeping top between -limitY and 0.
        if (moveY > 0)
        {
          Log.i("test", "5 top = "+top + " moveY = " + moveY);
          if (top >= 0)
          {
            moveY = 0f;
          }else if (top + moveY >= 0) {
            moveY = 0 - top;
          }
        } else if (moveY < 0)
        {
          Log.i("test", "6 top = " + top +"height = " + height+ " moveY = " + moveY+" -newY= "+(-limitY));
          if (top <= -limitY)
          {
            moveY = 0f;
          }else if (top + moveY <= -limitY) {
            moveY = -limitY - top;  
          }
        }
        
        // super.onScroll may already have run above, so one call can move both the gallery and the
        // image.
        imageView.postTranslate(moveX, moveY);
      }
      else {
        Log.w("clint", "width = " + width + " heigth = " + height + " mGalleryWidth = " + mGalleryWidth
        + " mGalleryHeight = " + mGalleryHeight);
        super.onScroll(e1, e2, distanceX, distanceY);
      }
    }
    else
    {
      super.onScroll(e1, e2, distanceX, distanceY);
    }
    // Returns false whether the image, the gallery or neither moved.
    return false;
  }
 
  /**
   * True when the finger ended to the right of where it started; onFling treats that as going to
   * the previous page.
   */
  private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
    return e2.getX() > e1.getX();
  }
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
      float velocityY) {
      Log.e("clint", "onFling velocityX = " + velocityX +" velocityY = " + velocityY);
    // Only flings by one finger count, so the end of a pinch is not taken as a page fling; the
    // speed must be at least a third of the gallery width.
    if ((Math.abs(velocityX)>=mGalleryWidth/3) 
        && (e1.getPointerCount() < 2 && e2.getPointerCount() < 2))
    {
      if(isScrollingLeft(e1, e2)){
        // Called with no null check and before deciding whether to page, so both slide listeners
        // must be set and they fire even when the image only moves.
        SlidePreListener.onSlidePre();
        // The key code is passed to onKeyDown below to step the selection.
        kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
      }
      else{
        SlideNextListener.onSlideNext();
        kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
      }
      flingVelocityX = velocityX;         //保存点击事件速度
      flingVelocityY = velocityY;
      
      View v = getSelectedView();
      if (v instanceof ZoomImageView)
      {
        imageView = (ZoomImageView) v;
        float width = imageView.getScale() * imageView.getImageWidth();
        float height = imageView.getScale() * imageView.getImageHeight();
        
        float[] matrixValues = new float[9];
        Matrix m = imageView.getImageMatrix();
        m.getValues(matrixValues);
        float top = matrixValues[Matrix.MTRANS_Y] ;
        float left = matrixValues[Matrix.MTRANS_X] ;
        float bottom = top+height;
        float right = left+width;
        float adaptivey = (mGalleryHeight - height) / 2; 
        // For an image larger in both directions, a vertical gap is first snapped shut over 200
        // ms; for example, top 40 moves the image up by 40.
        if((int)width > mGalleryWidth && (int)height > mGalleryHeight)
        {
          Log.w("clint", "big!!!!!!");
          if (top > 0 )
          {
            imageView.postTranslateDur(-top, 200.f);
          }else if (bottom < mGalleryHeight) {
            imageView.postTranslateDur(mGalleryHeight -bottom , 200.f);
          }else{

            // The image is carried a sixth of the velocity. If that would bring an edge inside the
            // gallery and the speed is over 100, the arrow key pages instead.
            float pianyiX = velocityX/6;
            float pianyiY = velocityY/6;
            if (((right +pianyiX < mGalleryWidth) 
                || (left+pianyiX > 0)) && (Math.abs(velocityX)>100))
            {
               return onKeyDown(kEvent, null);   
            }
            imageView.postTranslateXY(pianyiX, pianyiY);
         }
        }else{
          
          // An image smaller in some direction uses a tenth of the velocity for the same edge
          // test.
          float pianyi = (velocityX)/10;
          if (((right +pianyi < mGalleryWidth) 
              || (left+pianyi > 0)) && (Math.abs(velocityX)>100))
          {
             return onKeyDown(kEvent, null);   
          }
          // adaptivey is the top offset that centres the image vertically; height 600 in 800 gives
          // 100, so a top of 30 moves down by 70.
          if (top < adaptivey)
          {
            Log.d("clint", "onfling 1");
            imageView.postTranslateDur(adaptivey-top, 200.f);
          }else if(bottom > mGalleryHeight -adaptivey) {
            Log.d("clint", "onfling 2");
            imageView.postTranslateDur(adaptivey-top, 200.f);
          }
          
        }
      }
      
      // Returns true for every fling that passes the speed test, even if nothing moved.
      return true;  
    }
    return false;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    
    // Every event goes to the detector first, so the pinch is tracked even for events the gallery
    // then handles.
    scaleGestureDetector.onTouchEvent(event);
    
    switch (event.getAction())
    {
      case MotionEvent.ACTION_DOWN :
        isFling = false;
        break;
        
      case MotionEvent.ACTION_MOVE :
        // Multi-finger moves are consumed here, so the gallery does not scroll during a pinch.
        if (event.getPointerCount() >= 2)
        {
          return true;
        }
          
        break; 
        
      case MotionEvent.ACTION_UP :
        Log.e("tset", "in ACTION_UP");
        break; 
    }
    return super.onTouchEvent(event);
    
  }
  @Override
  public boolean onScale(ScaleGestureDetector detector) 
  {

    Log.i("clint", "onScale");
    
    boolean ret = false;
    View v = getSelectedView();
    // The scale is relative to the span at onScaleBegin: a span going from 200 to 300 gives 1.5,
    // so an original scale of 2 zooms to 3.
    float scale = detector.getCurrentSpan()/baseSpan;  
    float centerx = detector.getFocusX(); 
    float centery = detector.getFocusY(); 
    if (v instanceof ZoomImageView)
    {
      imageView = (ZoomImageView) v;
      
      imageView.getImageMatrix();
      Log.w("clint", " scale = " + scale);
      
      // Results below getScaleRate() are raised to it, so a pinch cannot shrink the image past
      // that rate.
      if ((originalScale*scale) >= imageView.getScaleRate())
      {
        imageView.zoomTo(originalScale*scale, centerx, centery);
      }
      else {
        imageView.zoomTo(imageView.getScaleRate(), centerx, centery);
      }
      ret = true;
    }
    
    return ret;
  }
  @TargetApi(8)
  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    Log.i("clint", "onScaleBegin");
    
    View v = getSelectedView();
    if (v instanceof ZoomImageView)
    {
      imageView = (ZoomImageView) v;
      originalScale = imageView.getScale();
      baseSpan = detector.getCurrentSpan();
    }
    
    // Returns true even for pages that are not ZoomImageViews, so onScale still runs and just
    // returns false.
    return true;
  }
  @TargetApi(8)
  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {
    Log.i("clint", "onScaleEnd");
    
    new Thread(){
      public void run()
      {
        try {
          TimeUnit.MILLISECONDS.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        
      }
    }.start();
  }
  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    
    // The tap listener is optional, unlike the slide listeners used in onFling.
    if (tapListener != null)
    {
      tapListener.onSingleTapConfirm(e);
    }
    
    return super.onSingleTapUp(e);
  }
  
  @Override
  public boolean onDown(MotionEvent e) {

    return super.onDown(e);
  }
  
  @Override
  public void onLongPress(MotionEvent e) {

    // A long press reports to the same single-tap listener as a tap, so the listener cannot tell
    // the two apart.
    if (tapListener != null)
    {
      tapListener.onSingleTapConfirm(e);
    }
    
    super.onLongPress(e);
  }
  @Override
  protected void onFocusChanged(boolean gainFocus, int direction,
      Rect previouslyFocusedRect) {

    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
  }
}
