package com.telverel.util;

import android.hardware.Camera;

/**
 * Asks the camera for one preview frame: run() adds one NV21 buffer of width x height, which the
 * camera fills and hands to the callback set with setPreviewCallbackWithBuffer.
 */
public class VirtualFBCamPre implements Runnable {
	private Camera mCamera;
	private int mWidth;
	private int mHeight;

	public VirtualFBCamPre() {
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public void run() {
		if (mCamera == null || mWidth <= 0 || mHeight <= 0) {
			return;
		}
		mCamera.addCallbackBuffer(new byte[mWidth * mHeight * 3 / 2]);
	}
}
