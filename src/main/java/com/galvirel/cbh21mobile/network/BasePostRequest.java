/*
 * Volley POST request that sends form fields and returns the body as a String. setParams stores
 * the caller's fields. Volley later calls getParams, which adds the client type and app version
 * when they are missing, and parseNetworkResponse decodes the reply.
 */
package com.galvirel.cbh21mobile.network;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用POST请求：以表单方式提交参数，并附加客户端类型和版本号两个公共参数，返回JSON字符串
 * 
 */
public class BasePostRequest extends StringRequest {

	private Context context;

	/**
	 * post请求需要传入的参数
	 */
	private Map<String, String> params;

	public BasePostRequest(Context context, String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, url, listener, errorListener);
		this.context = context;
	}

	/**
	 * 设置post请求需要传入的参数
	 * 
	 * @param params
	 */
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	protected Map<String, String> getParams() {
		// A new map is built on each call, so the caller's map is never changed by the added
		// common fields.
		Map<String, String> map = new HashMap<String, String>();
		if (params != null) {
			map.putAll(params);
		}
		// 公共参数，调用者已传入的不覆盖
		if (!map.containsKey(Constant.I_INFO_CLIENT_TYPE)) {
			map.put(Constant.I_INFO_CLIENT_TYPE, Constant.CLIENT_TYPE);
		}
		if (!map.containsKey(Constant.I_INFO_VERSION)) {
			map.put(Constant.I_INFO_VERSION, MyUtil.getCurrentVersion(context));
		}
		return map;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// 接口返回UTF-8编码的JSON，响应头未指明编码时按UTF-8解析
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset when the declared one is not supported.
			parsed = new String(response.data);
		}
		// The response's cache headers decide whether Volley may cache the result.
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}
}
