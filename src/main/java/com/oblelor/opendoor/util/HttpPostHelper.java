/*
 * Builds a URL-encoded form body from the map, posts it, and reads the whole response as UTF-8
 * text; any exception becomes an empty string. It blocks on the network, so callers such as
 * PollingService run it on a worker thread.
 */
package com.oblelor.opendoor.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 向服务器 BASE_URL + path 发送 POST 表单请求，在调用线程上阻塞，返回响应内容，失败返回 ""
 */
public class HttpPostHelper {

	public static String download2(String path, HashMap<String, Object> params) {
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					Object value = entry.getValue();
					// A null value is sent as an empty field. Entry order follows HashMap
					// iteration, so the body may be phone=138&community= in either order.
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
				}
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(Constants.BASE_URL + path).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// For status 400 and above the error body is read, so the server's text is still
			// returned; a missing error stream gives an empty result.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while (in != null && (len = in.read(buffer)) != -1) {
				result.write(buffer, 0, len);
			}
			conn.disconnect();
			return result.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** 不带参数的请求 */
	public static String download3(String path, HashMap<String, Object> params) {
		return download2(path, params);
	}
}
