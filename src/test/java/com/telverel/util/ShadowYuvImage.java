package com.telverel.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no YuvImage encoder (compressToJpeg writes nothing). This one turns NV21 into
 * ARGB and lets Bitmap.compress (native graphics) write the JPEG. Named in robolectric.properties,
 * so every test shares one sandbox: the JNI library binds to one class loader.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

	@Implementation
	protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
			int[] offsets, int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
		if (format != ImageFormat.NV21) {
			return false;
		}
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int lum = yuv[offsets[0] + y * strides[0] + x] & 0xff;
				int vu = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2;
				int v = (yuv[vu] & 0xff) - 128;
				int u = (yuv[vu + 1] & 0xff) - 128;
				float c = 1.164f * (lum - 16);
				argb[y * width + x] = Color.rgb(clamp(c + 1.596f * v), clamp(c - 0.813f * v - 0.391f * u),
						clamp(c + 2.018f * u));
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
