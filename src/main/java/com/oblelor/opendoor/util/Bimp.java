/*
 * Decodes a local image with a power-of-two sample size so that neither side exceeds 1000 pixels,
 * and throws IOException when the file can't be decoded.
 */
package com.oblelor.opendoor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * 上传前按比例缩小本地图片
 */
public class Bimp {

	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int i = 0;
		// A 4000x3000 image stops at i=2 (1000x750), giving inSampleSize 4.
		while ((options.outWidth >> i) > 1000 || (options.outHeight >> i) > 1000) {
			i++;
		}
		options.inSampleSize = 1 << i;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new IOException("cannot decode " + path);
		}
		return bitmap;
	}
}
