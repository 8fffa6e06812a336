/*
 * Decodes an image file scaled down by a power-of-two sample size in RGB_565, reading only the
 * bounds first so the full-size image is never decoded.
 */
package com.neusoft.carrefour.util;

import java.io.File;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 按目标尺寸缩小解码图片文件
 */
public class BitmapUtils {

	public static Bitmap getBitmapFromFile(File f, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), options);
		int sampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// Doubles while one more halving still meets both sizes: a 4000x3000 file for 1000x700
			// goes 1 → 2 → 4 (1000x750) and stops, since 8 gives 500 wide; a non-positive size
			// keeps 1.
			while (options.outWidth / (sampleSize * 2) >= reqWidth
					&& options.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(f.getPath(), options);
	}
}
