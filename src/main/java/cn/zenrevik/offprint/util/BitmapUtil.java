/*
 * Picks a power-of-two subsampling factor for an image file by reading only its bounds, without
 * decoding pixels.
 */
package cn.zenrevik.offprint.util;

import android.graphics.BitmapFactory;

/**
 * Bitmap sizing helpers.
 */
public class BitmapUtil {

	private static final int MAX_SIZE = 256;

	public static int getImageScale(String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		int scale = 1;
		// Doubles while a half-step still leaves either side at 256 or more: 1000x600 goes 1 to 2,
		// then 250 and 150 stop it, giving 2. Zero or negative bounds from an unreadable file give
		// 1.
		while (options.outWidth / (scale * 2) >= MAX_SIZE || options.outHeight / (scale * 2) >= MAX_SIZE) {
			scale *= 2;
		}
		return scale;
	}
}
