/*
 * Manages files under a zhihu folder on external storage. The static block creates that folder at
 * class load, createSdFile also makes an image subfolder, and getImageSd decodes bitmaps from that
 * subfolder. Names passed in are relative to sdPath.
 */
package com.brivafen.zhihu.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	public static String sdPath = Environment.getExternalStorageDirectory()
			+ "/zhihu/";
	public String getSdPath() {
		return sdPath;
	}
	public static String converPathToName(String s){
		
		// "a/b/c.jpg" gives "c.jpg". A string with no slash is returned whole, because lastIndexOf
		// gives -1.
		return s.substring(s.lastIndexOf("/")+1, s.length());
	}
	static {
		createSdDir("");
	}

	public static File createSdFile(String fileName) throws IOException {
		File file = new File(sdPath);
		if (!file.exists()) {
			createSdDir("");
		}
		File file_image = new File(sdPath + "image/");
		if (!file_image.exists()) {
			createSdDir("image/");
		}
		File f = new File(sdPath + fileName);
		// An existing file is left as is and still returned.
		f.createNewFile();
		return f;

	}

	public static File createSdDir(String dirName) {
		File file0 = new File(Environment.getExternalStorageDirectory()
				+ "/zhihu");
		if (!file0.exists()) {
			file0.mkdirs();
		}
		File file = new File(sdPath + dirName);

		file.mkdirs();
		return file;
	}

	public static boolean isFileExist(String fileName) {
		File f = new File(sdPath + fileName);
		return f.exists();

	}

	/**
	 * 删除该应用的文件
	 */
	public static void deleteFiles() {
		File file = new File(sdPath);
		if (file.exists()) {
			File[] files;
			files = file.listFiles();
			// Deletes top-level files and the entries directly inside each subfolder; the
			// subfolders themselves remain.
			for (File file2 : files) {
				if (file2.isDirectory()) { // 判断是否文件夹
					File[] files2 = file2.listFiles();
					for (File file3 : files2) {

							file3.delete();

					}
				} else {
					file2.delete();
				}
			}
		}
	}

	public static Bitmap getImageSd(String fileName) throws IOException {
		File f = new File(sdPath + "image/" + fileName);
		System.out.println(f+
				"furl");
		if (!f.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(sdPath + "image/" + fileName);
	}
}
