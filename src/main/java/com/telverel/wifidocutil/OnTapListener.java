package com.telverel.wifidocutil;

import android.view.MotionEvent;

/** Called on a confirmed single tap. */
public interface OnTapListener
{
  boolean onSingleTapConfirm(MotionEvent e);
}
