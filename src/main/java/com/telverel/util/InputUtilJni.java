package com.telverel.util;

/**
 * The multi-touch input device in the native library "docgenerator".
 */
public class InputUtilJni {

	static {
		System.loadLibrary("docgenerator");
	}

	/** 0 or more when the device opened. */
	public static native int openMtEvent();

	public static native void cleanUp();
}
