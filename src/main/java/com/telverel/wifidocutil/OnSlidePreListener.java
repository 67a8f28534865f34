package com.telverel.wifidocutil;

/** Called when a swipe at original size asks for the previous page or photo. */
public interface OnSlidePreListener
{
  boolean onSlidePre();
}
