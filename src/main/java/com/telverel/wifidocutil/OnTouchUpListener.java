package com.telverel.wifidocutil;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Called when the finger lifts after a zoom or drag, with the visible part of the bitmap (bitmap
 * pixels, inclusive edges) and the bitmap.
 */
public interface OnTouchUpListener
{
  void OnTouchUp(Rect rect, Bitmap bm);
}
