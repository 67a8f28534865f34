package com.telverel.util;

/**
 * NV21 frame work in the native library "docgenerator". Both calls change the array in place.
 */
public class ImageUtilJni {

	static {
		System.loadLibrary("docgenerator");
	}

	/** Mirrors a w x h frame left to right. */
	public static native void mirrorYUV420(byte[] nv21, int w, int h);

	/** Turns a w x h frame clockwise by 90, 180 or 270 degrees; 90 and 270 make it h x w. */
	public static native void rotateYUV420(byte[] nv21, int w, int h, int degrees);
}
