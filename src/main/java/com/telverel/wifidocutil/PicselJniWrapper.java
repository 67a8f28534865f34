package com.telverel.wifidocutil;

/**
 * The document engine in the native library "docgenerator". Pages are written as JPEG files named
 * outFolder + String.format("page-%04d.jpg", page), zero-based.
 */
public class PicselJniWrapper {

	static {
		System.loadLibrary("docgenerator");
	}

	public PicselJniWrapper() {
	}

	/**
	 * Loads the document and returns its page count; 0 or less on error. fontDirs is a
	 * comma-separated list of folders.
	 */
	public static native int picselDocumentLoad(String path, String fontDirs);

	/**
	 * Renders pages fromPage to toPage of the loaded document, each fitted into w x h; returns 0
	 * when done.
	 */
	public static native int picselGenThumb(int scale, int fromPage, int toPage, int w, int h,
			String outFolder, boolean big);

	/** 2 idle or finalised, 0 busy, 1 loaded and the last render done. */
	public static native int getPicselState();

	public static native void picselFinalise();

	/**
	 * Crops in place: the rows of the inclusive rectangle (top, left, bottom, right) of a bmW x bmH
	 * bitmap with bpp bits a pixel are packed to the start of buf.
	 */
	public static native void NoMask(byte[] buf, int bmW, int bmH, int top, int left, int bottom,
			int right, int bpp);
}
