/*
 * Drives PinchImageView with touch events built by Touch. The view is laid out at 400x300 and
 * shows a bitmap of the same size. The listeners record how many next and previous slides happen,
 * each rectangle reported when a zoom or drag ends, and each new scale. The test checks a pinch
 * zoom, a drag while zoomed, and swipes at the original size.
 */
package com.telverel.wifidocutil;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinchImageViewTest
{
  private PinchImageView view;
  private int next;
  private int pre;
  /**
   * Filled by the zoom-and-drag-up listener; the bitmap argument is ignored.
   */
  private final List<Rect> upRects = new ArrayList<Rect>();
  private final List<Float> scales = new ArrayList<Float>();

  @Before
  public void setUp()
  {
    view = new PinchImageView(RuntimeEnvironment.getApplication(), null);
    view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 400, 300);
    view.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 0);
    // Each slide listener counts its call and returns true, because the counter is above 0 once
    // incremented.
    view.setOnSlideNextListener(() -> ++next > 0);
    view.setOnSlidePreListener(() -> ++pre > 0);
    view.setOnZoomAndDragUpListener((rect, bm) -> upRects.add(rect));
    view.setOnScaleListener(scale -> scales.add(scale));
  }

  private void touch(int action, float... xy)
  {
    Touch.send(view, action, xy);
  }

  /**
   * The pointer index is packed into the action, so these two constants mean the second finger
   * (index 1) going down and going up.
   */
  private static final int SECOND_DOWN =
      MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
  private static final int SECOND_UP =
      MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

  @Test
  public void zoomAboutTheCentreThenDragReportsTheVisibleRect()
  {
    // The rectangle is inclusive, so a 400x300 bitmap at scale 1 gives 0..399 by 0..299.
    assertEquals(new Rect(0, 0, 399, 299), view.getCurRectScope());

    // Fingers 100 apart about the centre spread to 200 apart: twice the size.
    touch(MotionEvent.ACTION_DOWN, 150, 150);
    touch(SECOND_DOWN, 150, 150, 250, 150);
    touch(MotionEvent.ACTION_MOVE, 100, 150, 300, 150);
    touch(SECOND_UP, 100, 150, 300, 150);
    touch(MotionEvent.ACTION_UP, 100, 150);
    assertEquals(2.0f, view.getScale(), 1e-6);
    // At scale 2 the view shows 200x150 bitmap pixels, centred: (400 - 200) / 2 = 100 and (300 -
    // 150) / 2 = 75, ending at 299 and 224.
    assertEquals(List.of(new Rect(100, 75, 299, 224)), upRects);
    assertEquals(List.of(2.0f), scales);

    // 50 screen pixels to the left are 25 bitmap pixels at twice the size; no slide.
    touch(MotionEvent.ACTION_DOWN, 200, 150);
    touch(MotionEvent.ACTION_MOVE, 150, 150);
    touch(MotionEvent.ACTION_UP, 150, 150);
    // The reported rectangle moves right by 25, from 100 to 125, because the view now shows bitmap
    // pixels further right.
    assertEquals(new Rect(125, 75, 324, 224), upRects.get(1));
    assertEquals(0, next + pre);

    // This resets both the scale and the visible rectangle to the whole bitmap.
    view.setToOriginalSize();
    assertEquals(1.0f, view.getScale(), 0);
    assertEquals(new Rect(0, 0, 399, 299), view.getCurRectScope());
  }

  @Test
  public void swipeAtOriginalSizeSlidesNextLeftAndPreviousRight()
  {
    // At scale 1, a 200-pixel drag to the left calls the next listener.
    touch(MotionEvent.ACTION_DOWN, 300, 150);
    touch(MotionEvent.ACTION_MOVE, 200, 150);
    touch(MotionEvent.ACTION_UP, 100, 150);
    assertEquals(1, next);
    assertEquals(0, pre);

    touch(MotionEvent.ACTION_DOWN, 100, 150);
    touch(MotionEvent.ACTION_MOVE, 200, 150);
    touch(MotionEvent.ACTION_UP, 300, 150);
    assertEquals(1, next);
    assertEquals(1, pre);
    // Neither swipe reported a rectangle to the zoom-and-drag-up listener.
    assertEquals(0, upRects.size());
  }
}
