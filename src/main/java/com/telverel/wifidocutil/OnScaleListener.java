package com.telverel.wifidocutil;

/** Called when a pinch has changed the zoom, with the new scale (1.0 is original size). */
public interface OnScaleListener
{
  boolean onScale(float scale);
}
