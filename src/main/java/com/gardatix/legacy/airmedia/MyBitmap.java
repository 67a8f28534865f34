/*
 * Turns packed RGB bytes into an ARGB_8888 Bitmap, three bytes per fully opaque pixel.
 */
package com.gardatix.legacy.airmedia;

import android.graphics.Bitmap;

public class MyBitmap {

	/**
	 * Returns null for empty data. Bitmap.createBitmap throws when width*height exceeds the pixel
	 * count.
	 */
	public static Bitmap createMyBitmap( byte[] data, int width, int height)
	{
		int[] color = convertByteToColor(data);
		if( color == null ) return null;
		
		return Bitmap.createBitmap( color, 0, width, width, height, Bitmap.Config.ARGB_8888 );
	}
	/**
	 * Rebuilds the unsigned value 0..255 of a signed byte. For example, (byte)0xC8 is -56: its
	 * high nibble is 12 and its low nibble 8, giving 200.
	 */
	public static int convertByteToInt( byte data)
	{
		int highBit = (data>>4) & 0x0F;
		int lowBit = 0x0F & data;
		return highBit*16 + lowBit;
	}
	public static int[] convertByteToColor(byte[] data) {
		int size = data.length;
		if ( size == 0) return null;//bad
		// The pixel count rounds up. For example, 7 bytes give 3 pixels: bytes 0-5 fill two, and
		// the last pixel ignores the leftover byte.
		int[] color =
				new int[(size % 3 == 0) ? 
						(size / 3) : (size / 3 + 1)
					];
		if (size % 3 != 0) {
			for (int i = 0; i < color.length - 1; i++)
			{
				int red = convertByteToInt(data[i * 3]);
				int green = convertByteToInt(data[i * 3 + 1]);
				int blue = convertByteToInt(data[i * 3 + 2]);
				
				// Packs red, green and blue into bits 16-23, 8-15 and 0-7 with alpha 0xFF. For
				// example, 200, 16, 0 gives 0xFFC81000.
				color[i] = (red << 16 | green << 8 | blue | 0xFF000000);
			}
			
			// leftover bytes become an opaque black pixel
			color[color.length - 1] = 0xFF000000;
		} else {
			for (int i = 0; i < color.length; i++) 
			{
				int red = convertByteToInt(data[i * 3]);
				int green = convertByteToInt(data[i * 3 + 1]);
				int blue = convertByteToInt(data[i * 3 + 2]);
				
				color[i] = (red << 16 | green << 8 | blue | 0xFF000000);
			}
		}
		return color;
		
	}
}
