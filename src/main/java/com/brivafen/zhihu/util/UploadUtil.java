/*
 * Builds a one-part multipart/form-data body by hand over HttpURLConnection and returns the
 * response body decoded as UTF-8.
 */
package com.brivafen.zhihu.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * 上传文件
 */
public class UploadUtil {
	/**
	 * 以 multipart/form-data 把文件 POST 到 requestURL，返回服务器的回复；失败时返回 null
	 */
	public static String uploadFile(File file, String requestURL) {
		// A random UUID is used as the boundary so that it is unlikely to appear inside the file
		// bytes.
		String boundary = UUID.randomUUID().toString();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// The part header has a boundary line, a form field named file with the file's name, a
			// generic content type, and the blank line that comes before the raw bytes.
			dos.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream is = new FileInputStream(file);
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) {
				dos.write(buf, 0, n);
			}
			is.close();
			// The closing boundary ends with -- to mark the end of the body.
			dos.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			dos.flush();
			dos.close();
			// Only status 200 counts as success. Any other status returns null without reading the
			// reply.
			if (conn.getResponseCode() != 200) {
				System.out.println("上传失败 " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			conn.disconnect();
			return out.toString("UTF-8");
		} catch (Exception e) {
			// Any IO failure, including a file that cannot be opened, returns null.
			e.printStackTrace();
			return null;
		}
	}
}
