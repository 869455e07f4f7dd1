/*
 * Downloads a url into memory and checks that it decodes as a bitmap. It then saves the raw bytes
 * into the image/ cache and posts the bitmap to the caller's handler. All network and file work
 * runs on the calling thread, so callers start a thread first.
 */
package com.brivafen.zhihu.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 下载图片
 */
public class AndroidNetUtil {
	/**
	 * 在当前线程下载 url 的图片，存到 FileUtils 查找的 image/ 目录（文件名取自 url），再把图片发给 handler：
	 * "avatar" 和 "bigImage" 为 url，"value" 的第 0 项为图片
	 */
	public static void downloadFile(String url, Handler handler) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// read returns -1 at the end of the stream. The >0 test also stops on a zero-byte
			// read.
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			is.close();
			conn.disconnect();
			byte[] data = out.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// A reply that does not decode as an image is neither cached nor posted, so the
			// handler receives nothing.
			if (bitmap == null) {
				System.out.println("不是图片 " + url);
				return;
			}
			// The file name comes from the same converPathToName call that BraceleMainActivity
			// uses to look the image up later.
			File file = FileUtils.createSdFile("image/" + FileUtils.converPathToName(url));
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();

			ArrayList<Bitmap> list = new ArrayList<Bitmap>();
			list.add(bitmap);
			Bundle bundle = new Bundle();
			bundle.putString("avatar", url);
			// The same url goes under two keys, so handlers that check either key can match their
			// request.
			bundle.putString("bigImage", url);
			bundle.putParcelableArrayList("value", list);
			Message msg = handler.obtainMessage();
			msg.setData(bundle);
			handler.sendMessage(msg);
		} catch (Exception e) {
			// Any failure is only printed, and the handler then receives no message.
			e.printStackTrace();
		}
	}
}
