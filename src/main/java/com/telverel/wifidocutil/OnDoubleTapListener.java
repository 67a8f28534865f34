package com.telverel.wifidocutil;

import android.view.MotionEvent;

/** Called on a double tap. */
public interface OnDoubleTapListener
{
  boolean onDoubleTap(MotionEvent e);
}
