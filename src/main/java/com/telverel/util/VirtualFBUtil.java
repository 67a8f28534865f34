package com.telverel.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

/**
 * Camera helpers for VirtualFBSurfaceView. Angles are in degrees, clockwise.
 */
public class VirtualFBUtil {

	/** The display rotation of the activity: 0, 90, 180 or 270. */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * The clockwise turn that shows the camera's image upright on a display rotated by degrees.
	 * The front camera's image is mirrored, so its turn is counted the other way.
	 */
	public static int getDisplayOrientation(int degrees, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * Mirrors (left to right) and then turns the bitmap; the source is recycled when a new bitmap
	 * is made. null gives null.
	 */
	public static Bitmap rotateAndMirror(Bitmap b, int degrees, boolean mirror) {
		if (b == null || (degrees == 0 && !mirror)) {
			return b;
		}
		Matrix m = new Matrix();
		if (mirror) {
			m.postScale(-1, 1);
		}
		if (degrees != 0) {
			m.postRotate(degrees);
		}
		Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		if (b2 != b) {
			b.recycle();
		}
		return b2;
	}

	public static boolean isFocusAreaSupported(Camera.Parameters params) {
		return params != null && params.getMaxNumFocusAreas() > 0
				&& isSupported(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes());
	}

	/**
	 * Maps the camera driver's coordinates (-1000 to 1000 on both axes) to view coordinates.
	 */
	public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
			int viewWidth, int viewHeight) {
		matrix.setScale(mirror ? -1 : 1, 1);
		matrix.postRotate(displayOrientation);
		matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
		matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
	}

	public static int clamp(int x, int min, int max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	public static void rectFToRect(RectF rectF, Rect rect) {
		rect.left = Math.round(rectF.left);
		rect.top = Math.round(rectF.top);
		rect.right = Math.round(rectF.right);
		rect.bottom = Math.round(rectF.bottom);
	}

	public static void setCameraDisplayOrientation(Activity activity, int cameraId,
			Camera camera) {
		camera.setDisplayOrientation(getDisplayOrientation(getDisplayRotation(activity), cameraId));
	}

	public static boolean isSupported(String value, List<String> supported) {
		return supported != null && supported.indexOf(value) >= 0;
	}
}
