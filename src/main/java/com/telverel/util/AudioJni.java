package com.telverel.util;

/**
 * The audio capture server control in the native library "docgenerator".
 */
public class AudioJni {

	static {
		System.loadLibrary("docgenerator");
	}

	public static native void stopAudioServer();
}
