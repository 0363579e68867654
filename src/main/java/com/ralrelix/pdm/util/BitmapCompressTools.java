/*
 * Loads an image file scaled down by a power of two, so the bitmap stays near the requested size
 * instead of full resolution.
 */
package com.ralrelix.pdm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapCompressTools {
	/**
	 * Decodes a file at the largest power-of-two sample size that keeps it at least w x h.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int w, int h) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the size is read and no pixels are allocated.
		BitmapFactory.decodeFile(path, opt);
		int sample = 1;
		// For a 4000x3000 file and a 1000x700 target: 2000x1500 fits and 1000x750 fits, but
		// 500x375 does not, so sample ends at 4.
		while (opt.outWidth / (sample * 2) >= w && opt.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opt);
	}
}
