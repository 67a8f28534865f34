package com.telverel.wifidocutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Shows one bitmap fitted into the view and centred (scale 1.0), zoomed by a pinch between 1.0
 * and MAX_SCALE and dragged while zoomed. At original size a horizontal swipe asks for the next
 * (finger to the left) or previous (finger to the right) page. The bitmap is drawn by onDraw, not
 * as the ImageView's drawable, so it may be set from any thread.
 */
public class PinchImageView extends ImageView
{
  private static final float MAX_SCALE = 4.0f;
  private static final int NONE = 0;
  private static final int DRAG = 1;
  private static final int ZOOM = 2;

  private Bitmap mBitmap;
  /** Zoom relative to the fitted size; exactly 1.0f at original size. */
  private float mScale = 1.0f;
  /** On-screen position of the bitmap's top-left corner. */
  private float mTransX = 0;
  private float mTransY = 0;
  private boolean mDrawing = true;
  private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Matrix mDrawMatrix = new Matrix();
  private final GestureDetector mGestures;
  private final float mTouchSlop;

  private int mMode = NONE;
  /** Set once the current gesture has zoomed or dragged the bitmap. */
  private boolean mChanged;
  private float mDownX;
  private float mDownY;
  private float mLastX;
  private float mLastY;
  private float mStartSpan;
  private float mStartScale;
  /** Bitmap point under the fingers' midpoint when the pinch started. */
  private float mAnchorX;
  private float mAnchorY;

  private OnSlideNextListener mSlideNextListener;
  private OnSlidePreListener mSlidePreListener;
  private OnTouchUpListener mTouchUpListener;
  private OnTapListener mTapListener;
  private OnDoubleTapListener mDoubleTapListener;
  private OnScaleListener mScaleListener;

  public PinchImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e)
      {
        return mTapListener != null && mTapListener.onSingleTapConfirm(e);
      }

      @Override
      public boolean onDoubleTap(MotionEvent e)
      {
        return mDoubleTapListener != null && mDoubleTapListener.onDoubleTap(e);
      }
    });
  }

  public void setOnSlideNextListener(OnSlideNextListener l)
  {
    mSlideNextListener = l;
  }

  public void setOnSlidePreListener(OnSlidePreListener l)
  {
    mSlidePreListener = l;
  }

  public void setOnZoomAndDragUpListener(OnTouchUpListener l)
  {
    mTouchUpListener = l;
  }

  public void setOnSingleTapListener(OnTapListener l)
  {
    mTapListener = l;
  }

  public void setOnDoubleTapListener(OnDoubleTapListener l)
  {
    mDoubleTapListener = l;
  }

  public void setOnScaleListener(OnScaleListener l)
  {
    mScaleListener = l;
  }

  /**
   * Shows bm; a bitmap other than the current one starts at original size. The view fits the
   * bitmap into its own laid-out size, so topOffset (the window y of the viewer's frame, 0 from
   * API 24 on) is not needed beyond that.
   */
  public void setImageBitmap(Bitmap bm, int topOffset)
  {
    synchronized (this)
    {
      if (bm != mBitmap)
      {
        mBitmap = bm;
        mScale = 1.0f;
      }
      clampTranslation();
    }
    postInvalidate();
  }

  /**
   * Swaps in another rendering of the same picture (e.g. a larger one). The scale and position on
   * screen stay, so the same region remains visible.
   */
  public void switchImageBitmap(Bitmap bm)
  {
    synchronized (this)
    {
      mBitmap = bm;
      clampTranslation();
    }
    postInvalidate();
  }

  public void setToOriginalSize()
  {
    synchronized (this)
    {
      mScale = 1.0f;
      clampTranslation();
    }
    postInvalidate();
  }

  public synchronized float getScale()
  {
    return mScale;
  }

  /** While false nothing is drawn, e.g. while the caller replaces a recycled bitmap. */
  public void setDrawing(boolean drawing)
  {
    mDrawing = drawing;
    postInvalidate();
  }

  /**
   * The visible part of the bitmap in bitmap pixels with inclusive edges: the whole bitmap is
   * (0, 0, width - 1, height - 1). Null only while no bitmap is set.
   */
  public synchronized Rect getCurRectScope()
  {
    Bitmap bm = mBitmap;
    if (bm == null)
    {
      return null;
    }
    int bw = bm.getWidth();
    int bh = bm.getHeight();
    float k = fitScale(bm) * mScale;
    if (k <= 0)
    {
      return new Rect(0, 0, bw - 1, bh - 1);
    }
    int left = Math.max(0, Math.round(-mTransX / k));
    int top = Math.max(0, Math.round(-mTransY / k));
    int right = Math.min(bw, Math.round((getWidth() - mTransX) / k)) - 1;
    int bottom = Math.min(bh, Math.round((getHeight() - mTransY) / k)) - 1;
    return new Rect(left, top, right, bottom);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    synchronized (this)
    {
      clampTranslation();
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    Bitmap bm;
    synchronized (this)
    {
      bm = mBitmap;
      if (!mDrawing || bm == null || bm.isRecycled())
      {
        return;
      }
      float k = fitScale(bm) * mScale;
      mDrawMatrix.setScale(k, k);
      mDrawMatrix.postTranslate(mTransX, mTransY);
    }
    canvas.drawBitmap(bm, mDrawMatrix, mPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    mGestures.onTouchEvent(event);
    if (mBitmap == null)
    {
      return true;
    }
    switch (event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        mMode = DRAG;
        mChanged = false;
        mDownX = mLastX = event.getX();
        mDownY = mLastY = event.getY();
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        if (event.getPointerCount() == 2)
        {
          startPinch(event, -1);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (mMode == ZOOM)
        {
          pinch(event);
        }
        else if (mMode == DRAG)
        {
          drag(event.getX(), event.getY());
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        if (mMode == ZOOM)
        {
          endPinch();
        }
        if (event.getPointerCount() > 2)
        {
          startPinch(event, event.getActionIndex());
        }
        else
        {
          // The remaining finger goes on dragging from where it is.
          int rest = 1 - event.getActionIndex();
          mMode = DRAG;
          mLastX = event.getX(rest);
          mLastY = event.getY(rest);
        }
        break;
      case MotionEvent.ACTION_UP:
        touchUp(event);
        mMode = NONE;
        break;
      case MotionEvent.ACTION_CANCEL:
        mMode = NONE;
        break;
    }
    return true;
  }

  /** Starts a pinch on the first two pointers other than skip. */
  private void startPinch(MotionEvent event, int skip)
  {
    int a = -1;
    int b = -1;
    for (int i = 0; i < event.getPointerCount() && b < 0; i++)
    {
      if (i == skip)
      {
        continue;
      }
      if (a < 0)
      {
        a = i;
      }
      else
      {
        b = i;
      }
    }
    if (b < 0)
    {
      return;
    }
    synchronized (this)
    {
      float k = fitScale(mBitmap) * mScale;
      if (k <= 0)
      {
        return;
      }
      mMode = ZOOM;
      mChanged = true;
      mStartSpan = span(event, a, b);
      mStartScale = mScale;
      mAnchorX = ((event.getX(a) + event.getX(b)) / 2 - mTransX) / k;
      mAnchorY = ((event.getY(a) + event.getY(b)) / 2 - mTransY) / k;
    }
  }

  /** Scales by the change of the fingers' distance, keeping the anchor under their midpoint. */
  private void pinch(MotionEvent event)
  {
    if (event.getPointerCount() < 2 || mStartSpan < 1)
    {
      return;
    }
    synchronized (this)
    {
      float s = mStartScale * span(event, 0, 1) / mStartSpan;
      mScale = Math.max(1.0f, Math.min(MAX_SCALE, s));
      float k = fitScale(mBitmap) * mScale;
      mTransX = (event.getX(0) + event.getX(1)) / 2 - mAnchorX * k;
      mTransY = (event.getY(0) + event.getY(1)) / 2 - mAnchorY * k;
      clampTranslation();
    }
    invalidate();
  }

  private void endPinch()
  {
    float scale = getScale();
    if (scale != mStartScale && mScaleListener != null)
    {
      mScaleListener.onScale(scale);
    }
  }

  /** Moves a zoomed bitmap with the finger once it has left the touch slop. */
  private void drag(float x, float y)
  {
    if (!mChanged && Math.hypot(x - mDownX, y - mDownY) <= mTouchSlop)
    {
      return;
    }
    synchronized (this)
    {
      if (mScale > 1.0f)
      {
        mChanged = true;
        mTransX += x - mLastX;
        mTransY += y - mLastY;
        clampTranslation();
      }
    }
    mLastX = x;
    mLastY = y;
    invalidate();
  }

  /**
   * After a zoom or drag reports the visible rect; otherwise, at original size, a horizontal move
   * longer than a sixth of the width is a swipe.
   */
  private void touchUp(MotionEvent event)
  {
    if (mChanged)
    {
      if (mTouchUpListener != null)
      {
        mTouchUpListener.OnTouchUp(getCurRectScope(), mBitmap);
      }
      return;
    }
    float dx = event.getX() - mDownX;
    float dy = event.getY() - mDownY;
    if (getScale() != 1.0f || Math.abs(dx) <= Math.abs(dy)
        || Math.abs(dx) <= Math.max(mTouchSlop, getWidth() / 6f))
    {
      return;
    }
    if (dx < 0)
    {
      if (mSlideNextListener != null)
      {
        mSlideNextListener.onSlideNext();
      }
    }
    else if (mSlidePreListener != null)
    {
      mSlidePreListener.onSlidePre();
    }
  }

  private static float span(MotionEvent event, int a, int b)
  {
    return (float) Math.hypot(event.getX(a) - event.getX(b), event.getY(a) - event.getY(b));
  }

  /** The scale that fits bm into the view, or 0 before layout. */
  private float fitScale(Bitmap bm)
  {
    if (bm == null || getWidth() <= 0 || getHeight() <= 0 || bm.getWidth() <= 0
        || bm.getHeight() <= 0)
    {
      return 0;
    }
    return Math.min((float) getWidth() / bm.getWidth(), (float) getHeight() / bm.getHeight());
  }

  /** Centres a dimension smaller than the view; keeps a larger one covering the view. */
  private void clampTranslation()
  {
    float k = fitScale(mBitmap) * mScale;
    if (k <= 0)
    {
      return;
    }
    mTransX = clamp(mTransX, mBitmap.getWidth() * k, getWidth());
    mTransY = clamp(mTransY, mBitmap.getHeight() * k, getHeight());
  }

  private static float clamp(float t, float shown, float room)
  {
    if (shown <= room)
    {
      return (room - shown) / 2;
    }
    return Math.min(0, Math.max(room - shown, t));
  }
}
