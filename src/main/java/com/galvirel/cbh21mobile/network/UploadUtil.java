/*
 * Multipart POST uploads of an icon or a photo, done with blocking calls on the caller's thread.
 * Both paths build a multipart body carrying the session token, the image bytes as "android.jpg",
 * screen type, app version and clientType, then call one of the doRequest overloads. doRequest
 * makes one attempt and returns the response stream only for status 200. readJsonData turns that
 * stream into a string and closes it. uploadIcon reports the outcome through a Handler, while
 * uploadPhoto returns the string directly.
 */
package com.galvirel.cbh21mobile.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.entity.BaseResult;
import com.galvirel.cbh21mobile.ui.im.smack.SendMessageThread;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.ScalingUtilities;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONObject;

public class UploadUtil {

	/**
	 * Blocks on network I/O, so it must be called off the main thread; null iconBytes sends no
	 * message at all.
	 */
	public static void uploadIcon(Context context, byte[] iconBytes, String url, Handler handler) {
		if (iconBytes != null) {
			InputStream is = doRequest(context, url, iconBytes, false);
			String dataStr = readJsonData(is);
			Message msg = handler.obtainMessage();
			msg.obj = dataStr;
			// A null string means a non-200 status, an I/O error or a failed read; obj then holds
			// null.
			if (dataStr == null) {
				msg.what = Constant.UPLOAD_FAILURE;
			} else {
				msg.what = Constant.UPLOAD_SUCCESS;
				
			}
			msg.sendToTarget();
		} 
	}
	
	private static InputStream doRequest(Context context, String url, byte[] iconbyte, boolean codecL) {
		HttpClient client = null;
		InputStream resInputStream = null;
		if(iconbyte == null || url==null) return resInputStream;
		// A new client is created for each call with this user-agent string.
		client = AndroidHttpClient.newInstance("21cbh");
		if (client != null) {
			HttpPost httppost = new HttpPost(url);
			if (iconbyte != null) {
				MultipartEntityBuilder builder = MultipartEntityBuilder.create(); 
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);  
			    builder.setCharset(Charset.forName("UTF-8")); 
			    try {
				    // If any part throws, the exception is printed and the POST is sent without
				    // the body built so far.
				    builder.addTextBody("_tk", CBH21Application.getInstance().getToken());
				    builder.addPart("img", new ByteArrayBody(iconbyte, "android.jpg"));
				    builder.addTextBody("screenType", MyUtil.getScreenType(context)+"");
	            	builder.addTextBody("version", MyUtil.getCurrentVersion(context));
	            	builder.addTextBody("clientType", 3 + "");
				    httppost.setEntity(builder.build());
			    } catch (Exception e) {
			    	e.printStackTrace();
			    }
				
			}
			boolean isconnected = false;
			// The loop runs once, so there is a single attempt with no retry; errors and non-200
			// statuses fall through to return null.
			for (int i = 0; i < 1; i++) {
				if (isconnected) {
					break;
				} else {
					try {
						HttpResponse resp = client.execute(httppost);
						int i_statuscode = resp.getStatusLine().getStatusCode();
						if (i_statuscode == 200) {
							isconnected = true;
							resInputStream = resp.getEntity().getContent();
							return resInputStream;
						}
					} catch (ClientProtocolException e) {
						isconnected = false;
					} catch (IOException e) {
						isconnected = false;
					}
				}
			}
		}

		return resInputStream;

	}

	/**
	 * Reads the stream as UTF-8 and joins the lines without separators, so line breaks in the
	 * reply are dropped. It returns null for a null stream or a read error, and closes both the
	 * reader and the stream.
	 */
	private static String readJsonData(InputStream is) {
		String readStr = null;
		if (is != null) {
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				readStr = builder.toString();
				Logger.d("readJsonData", readStr);
			} catch (Exception e) {

			} finally {
				try {
					if (reader != null) {
						reader.close();
						reader = null;
					}

					if (is != null) {
						is.close();
						is = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return readStr;
	}
	
	
	
	
	/**
	 * Returns the server's reply text. It returns null if path or url is empty or the request
	 * fails, and a JSON error string if the image could not be prepared.
	 */
	public static String uploadPhoto(Context context, String path, String url, SendMessageThread.UploadProgressListener listener) {
		String readStr = null;
		if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(url)) {
			byte[] photoBytes;
			try {
				DisplayMetrics dM = context.getResources().getDisplayMetrics();
				// Decoded scaled to the screen's pixel size before compression.
				Bitmap bp = ScalingUtilities.createFromUri(path, dM.widthPixels, dM.heightPixels);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				int quality = 100;
				// Integer division means the loop continues while the JPEG is at least 2049*1024
				// bytes. A 3000 KB result at quality 100 is re-encoded at 90, then 80, and so on
				// until it fits.
				while (baos.toByteArray().length / 1024 > 2048) {
					baos.reset();
					quality -= 10;
					// If quality drops below 0, compress throws IllegalArgumentException, which
					// lands in the catch below.
					bp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				}
				photoBytes = baos.toByteArray();
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				// Any failure in decoding or compressing, including a null bitmap, becomes errno
				// "2" with the message text. If buildJson returns null, the method returns an
				// empty string.
				BaseResult baseResult = new BaseResult();
				baseResult.errno = "2";
				baseResult.msg = "图片太大，发送失败";
				JSONObject jb = JsonUtil.buildJson(baseResult);
				
				return jb == null?"":jb.toString();
			}
			
			
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.setCharset(Charset.forName("UTF-8"));
			builder.addTextBody("_tk", CBH21Application.getInstance().getToken());
			builder.addPart("pictureData", new ByteArrayBody(photoBytes, "android.jpg"));
			builder.addTextBody("screenType", MyUtil.getScreenType(context)+"");
		    builder.addTextBody("version", MyUtil.getCurrentVersion(context));
		   	builder.addTextBody("clientType", 3 + "");
			
		   	builder.setListener(listener);
			
			HttpEntity httpEntity = builder.build();
			// The listener's lenght field is set to the full multipart length before the request
			// starts.
			if (listener != null) listener.lenght = httpEntity.getContentLength();
			InputStream is = doRequest(url, httpEntity);
			readStr = readJsonData(is);
		}
		return readStr;
	}

	/**
	 * Same single-attempt, status-200-only logic as the other overload, but it sends a prebuilt
	 * entity and checks only that the URL is not empty.
	 */
	private static InputStream doRequest(String url, HttpEntity httpEntity) {
		HttpClient client = null;
		InputStream resInputStream = null;
		if(TextUtils.isEmpty(url)) return resInputStream;
		client = AndroidHttpClient.newInstance("21cbh");
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(httpEntity);
		boolean isconnected = false;
		for (int i = 0; i < 1; i++) {
			if (isconnected) {
				break;
			} else {
				try {
					HttpResponse resp = client.execute(httppost);
					int i_statuscode = resp.getStatusLine().getStatusCode();
					if (i_statuscode == 200) {
						isconnected = true;
						resInputStream = resp.getEntity().getContent();
						return resInputStream;
					}
				} catch (ClientProtocolException e) {
					isconnected = false;
				} catch (IOException e) {
					isconnected = false;
				}
			}
		}
		return resInputStream;
	}
}
