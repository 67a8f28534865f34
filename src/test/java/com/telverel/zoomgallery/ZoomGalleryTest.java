package com.telverel.zoomgallery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.telverel.wifidocutil.Touch;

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

  @Test
  public void pinchZoomsTheSelectedItemAndNeverBelowTheFitScale()
  {
    // Gallery makes its gesture detector when attached to a window.
    final Context context = Robolectric.buildActivity(Activity.class).setup().get();
    gallery = new ZoomGallery(context);
    ((Activity) context).setContentView(gallery);
    gallery.setWidthHeight(800, 600);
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
        ZoomImageView v = new ZoomImageView(context, 800, 600);
        v.setImageBitmap(Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888));
        v.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        return v;
      }
    });
    gallery.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
    gallery.layout(0, 0, 800, 600);
    ZoomImageView item = (ZoomImageView) gallery.getSelectedView();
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
}
