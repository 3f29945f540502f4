/*
 * Saves bitmaps as JPEG at quality 90 under a directory fixed once at class load, and checks
 * whether a named file there exists.
 */
package com.oblelor.opendoor.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 压缩后的图片保存在 SDPATH 目录下，文件名不加后缀
 */
public class FileUtils {

	public static String SDPATH = Environment.getExternalStorageDirectory() + "/formats/";

	public static void saveBitmap(Bitmap bm, String name) {
		try {
			// The directory is created if needed; any failure is printed and swallowed, so callers
			// get no signal.
			new File(SDPATH).mkdirs();
			FileOutputStream out = new FileOutputStream(new File(SDPATH, name));
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isFileExist(String name) {
		return new File(SDPATH + name).isFile();
	}
}
