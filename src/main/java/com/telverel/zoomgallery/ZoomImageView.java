package com.telverel.zoomgallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * ZoomGallery's item: shows its drawable fitted into the gallery size and centred, then zoomed and
 * moved by ZoomGallery. The image matrix is only ever a scale plus a translation, so its values
 * [2] and [5] are the image's on-screen left and top.
 */
public class ZoomImageView extends ImageView
{
  private static final long FRAME_MS = 16;
  private static final float FLING_MS = 300f;

  private final int mGalleryWidth;
  private final int mGalleryHeight;
  private final Matrix mMatrix = new Matrix();
  private final float[] mValues = new float[9];
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private float mScaleRate = 1.0f;
  private Runnable mAnimation;

  public ZoomImageView(Context context, int galleryW, int galleryH)
  {
    super(context);
    mGalleryWidth = galleryW;
    mGalleryHeight = galleryH;
    setScaleType(ScaleType.MATRIX);
  }

  @Override
  public void setImageDrawable(Drawable drawable)
  {
    super.setImageDrawable(drawable);
    fit();
  }

  @Override
  public void setImageResource(int resId)
  {
    super.setImageResource(resId);
    fit();
  }

  /** The current scale of the image matrix. */
  public float getScale()
  {
    mMatrix.getValues(mValues);
    return mValues[Matrix.MSCALE_X];
  }

  public int getImageWidth()
  {
    Drawable d = getDrawable();
    return d == null ? 0 : d.getIntrinsicWidth();
  }

  public int getImageHeight()
  {
    Drawable d = getDrawable();
    return d == null ? 0 : d.getIntrinsicHeight();
  }

  /** The scale at which the image just fits the gallery; 1 while either size is unknown. */
  public float getScaleRate()
  {
    return mScaleRate;
  }

  /**
   * Zooms to scale about (cx, cy); then a dimension smaller than the gallery is centred and a
   * larger one is kept covering it.
   */
  public void zoomTo(float scale, float cx, float cy)
  {
    float cur = getScale();
    if (cur <= 0)
    {
      return;
    }
    mMatrix.postScale(scale / cur, scale / cur, cx, cy);
    center();
    setImageMatrix(mMatrix);
  }

  public void postTranslate(float dx, float dy)
  {
    mMatrix.postTranslate(dx, dy);
    setImageMatrix(mMatrix);
  }

  /** Moves the image down by dy over ms milliseconds. */
  public void postTranslateDur(float dy, float ms)
  {
    animate(0, dy, ms, false);
  }

  /** Fling: moves by (dx, dy) over FLING_MS, slowing down, with the edges kept as in zoomTo. */
  public void postTranslateXY(float dx, float dy)
  {
    animate(dx, dy, FLING_MS, true);
  }

  private void fit()
  {
    int w = getImageWidth();
    int h = getImageHeight();
    mScaleRate = 1.0f;
    if (w > 0 && h > 0 && mGalleryWidth > 0 && mGalleryHeight > 0)
    {
      mScaleRate = Math.min((float) mGalleryWidth / w, (float) mGalleryHeight / h);
    }
    mMatrix.setScale(mScaleRate, mScaleRate);
    center();
    setImageMatrix(mMatrix);
  }

  private void center()
  {
    if (mGalleryWidth <= 0 || mGalleryHeight <= 0)
    {
      return;
    }
    mMatrix.getValues(mValues);
    float scale = mValues[Matrix.MSCALE_X];
    float dx = edge(mValues[Matrix.MTRANS_X], scale * getImageWidth(), mGalleryWidth);
    float dy = edge(mValues[Matrix.MTRANS_Y], scale * getImageHeight(), mGalleryHeight);
    mMatrix.postTranslate(dx, dy);
  }

  /** The move that centres a side shorter than room, or pulls a longer one back over it. */
  private static float edge(float start, float length, float room)
  {
    if (length <= room)
    {
      return (room - length) / 2 - start;
    }
    if (start > 0)
    {
      return -start;
    }
    if (start + length < room)
    {
      return room - (start + length);
    }
    return 0;
  }

  private void animate(final float dx, final float dy, final float ms, final boolean keepEdges)
  {
    if (mAnimation != null)
    {
      mHandler.removeCallbacks(mAnimation);
    }
    final long start = SystemClock.uptimeMillis();
    mAnimation = new Runnable()
    {
      private float doneX = 0;
      private float doneY = 0;

      @Override
      public void run()
      {
        float t = ms <= 0 ? 1 : Math.min(1, (SystemClock.uptimeMillis() - start) / ms);
        float f = 1 - (1 - t) * (1 - t);
        mMatrix.postTranslate(dx * f - doneX, dy * f - doneY);
        doneX = dx * f;
        doneY = dy * f;
        if (keepEdges)
        {
          center();
        }
        setImageMatrix(mMatrix);
        if (t < 1)
        {
          mHandler.postDelayed(this, FRAME_MS);
        }
        else
        {
          mAnimation = null;
        }
      }
    };
    mAnimation.run();
  }
}
