/*
 * Sends a blocking, form-encoded POST through HttpURLConnection and reads the whole reply as a
 * String, so callers must stay off the main thread.
 */
package com.galvirel.cbh21mobile.network;

import com.galvirel.cbh21mobile.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 同步HTTP请求工具：以表单方式POST参数，返回响应字符串
 * 
 */
public class HttpUtil {
	private static final String tag = "HttpUtil-->";

	/**
	 * POST请求
	 * 
	 * @param url
	 *            请求地址
	 * @param params
	 *            请求参数
	 * @return 响应字符串，请求失败或状态码不是200时返回null
	 */
	public static String httpRequest(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			// 拼接表单参数
			StringBuilder sb = new StringBuilder();
			// Example: {a="x y", b=null} becomes a=x+y&b=, with pairs in the map's iteration
			// order. A null map throws inside the try, and the method returns null.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
				if (entry.getValue() != null) {
					sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
			byte[] body = sb.toString().getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();

			// Any status other than 200, including other 2xx codes, gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.d(tag, "response code: " + conn.getResponseCode());
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			// The body is always decoded as UTF-8, whatever charset the response declares.
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Logger.d(tag, e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early null returns.
				conn.disconnect();
			}
		}
	}
}
