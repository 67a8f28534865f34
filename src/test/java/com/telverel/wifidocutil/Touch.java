package com.telverel.wifidocutil;

import android.view.MotionEvent;
import android.view.View;

/** Sends real touch events to a view in the tests, 20 ms apart. */
public final class Touch
{
  private static long time;

  /** One event with a pointer per (x, y) pair; pointer ids are 0, 1, ... */
  public static void send(View target, int action, float... xy)
  {
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++)
    {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    time += 20;
    MotionEvent e = MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    target.dispatchTouchEvent(e);
    e.recycle();
  }
}
