package com.telverel.wifidocutil;

/** Called when a swipe at original size asks for the next page or photo. */
public interface OnSlideNextListener
{
  boolean onSlideNext();
}
