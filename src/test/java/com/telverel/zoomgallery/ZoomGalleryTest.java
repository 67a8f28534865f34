package com.telverel.zoomgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.telverel.wifidocutil.Touch;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class ZoomGalleryTest
{
  private ZoomGallery gallery;

  private void touch(int action, float... xy)
  {
    Touch.send(gallery, action, xy);
  }

  /** A w x h gallery showing one bw x bh image, laid out; returns the selected item. */
  private ZoomImageView show(final int w, final int h, final int bw, final int bh)
  {
    // Gallery makes its gesture detector when attached to a window.
    final Context context = Robolectric.buildActivity(Activity.class).setup().get();
    gallery = new ZoomGallery(context);
    ((Activity) context).setContentView(gallery);
    gallery.setWidthHeight(w, h);
    gallery.setAdapter(new BaseAdapter()
    {
      public int getCount()
      {
        return 1;
      }

      public Object getItem(int position)
      {
        return null;
      }

      public long getItemId(int position)
      {
        return position;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
        ZoomImageView v = new ZoomImageView(context, w, h);
        v.setImageBitmap(Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888));
        v.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        return v;
      }
    });
    gallery.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    gallery.layout(0, 0, w, h);
    return (ZoomImageView) gallery.getSelectedView();
  }

  @Test
  public void pinchZoomsTheSelectedItemAndNeverBelowTheFitScale()
  {
    ZoomImageView item = show(800, 600, 1600, 800);
    // 1600x800 fits 800x600 at 0.5, as 800x400 centred: 100 from the top.
    assertEquals(0.5f, item.getScaleRate(), 1e-6);
    float[] m = new float[9];
    item.getImageMatrix().getValues(m);
    assertEquals(100f, m[5], 1e-3);

    int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    touch(MotionEvent.ACTION_DOWN, 100, 300);
    touch(secondDown, 100, 300, 400, 300);
    touch(MotionEvent.ACTION_MOVE, 100, 300, 450, 300);
    // The span doubles from where the scale began: twice the fit scale.
    touch(MotionEvent.ACTION_MOVE, 100, 300, 800, 300);
    assertEquals(1.0f, item.getScale(), 1e-5);

    // 0.9 of the starting span would be 0.45, below the fit scale.
    touch(MotionEvent.ACTION_MOVE, 100, 300, 415, 300);
    touch(secondUp, 100, 300, 415, 300);
    touch(MotionEvent.ACTION_UP, 100, 300);
    assertEquals(0.5f, item.getScale(), 1e-6);
    item.getImageMatrix().getValues(m);
    assertEquals(0f, m[2], 1e-3);
    assertEquals(100f, m[5], 1e-3);
  }

  @Test
  public void flingOnAnImageTallerAndWiderThanAPortraitGalleryAlignsItsTop()
  {
    // 700x1200 at scale 1 in a 600x800 gallery: bigger both ways, moved to left -50, top 50.
    ZoomImageView item = show(600, 800, 700, 1200);
    item.zoomTo(1f, 0, 0);
    item.postTranslate(-50, 50);
    gallery.setOnSlidePreListener(() -> true);
    MotionEvent e1 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0);
    MotionEvent e2 = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 300, 400, 0);
    assertTrue(gallery.onFling(e1, e2, 300, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // The top edge goes back to the gallery top; the image is not centred as a small one.
    float[] m = new float[9];
    item.getImageMatrix().getValues(m);
    assertEquals(0f, m[5], 1e-3);
    assertEquals(-50f, m[2], 1e-3);
  }
}
