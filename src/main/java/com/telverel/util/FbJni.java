package com.telverel.util;

/**
 * The frame-buffer capture in the native library "docgenerator".
 */
public class FbJni {
	public static String FB_DEF_PATH = "/dev/graphics/fb0";

	static {
		System.loadLibrary("docgenerator");
	}

	public static native void setFbServerType(int type);

	public static native void setFbPath(String path);

	/** 0 or more when ready, -1 to retry later, -4 to give up. */
	public static native int initFb();

	public static native void cleanUpFb();

	public static native void stopFbServer();
}
