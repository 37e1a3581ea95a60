/*
 * Runs one HTTP request through HttpUtil on an AsyncTask and delivers the result on the UI thread.
 * The result goes to whichever target the chosen constructor set: a Handler message or a
 * UICallBackDao call. When iSTips is true, onPreExecute shows a non-cancelable progress dialog and
 * onPostExecute dismisses it before delivering. A null result from getData is reported as failure.
 */
package com.galvirel.cbh21mobile.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.Map;

/**
 * Raw AsyncTask: the arguments passed to execute are ignored, and the request uses only the fields
 * set in the constructor.
 */
public class RequestDaoTask extends AsyncTask {
	private String tag = "RequestDataTask-->";
	private Context context;
	private ProgressDialog progressDlg;
	private boolean iSTips = true;
	private String requestURL;
	/**
	 * Within doInBackground this field is shadowed by the varargs parameter of the same name;
	 * getData reads the field.
	 */
	Map<String, String> params;
	private Handler handler;
	private UICallBackDao uicallback;

	/**
	 * Handler form: the callback stays null, so results arrive only as messages.
	 */
	public RequestDaoTask(Context mContext, String requestURL, Map<String, String> params, boolean is,	Handler handler) {
		this.context = mContext;
		this.handler = handler;
		this.params = params;
		this.iSTips = is;
		this.requestURL = requestURL;
	}
	
	/**
	 * Callback form: handler stays null, so results arrive only through callBack.
	 */
	public RequestDaoTask(Context mContext, String requestURL, Map<String, String> params, boolean is,	UICallBackDao uicallback) {
		this.context = mContext;
		this.uicallback= uicallback;
		this.params = params;
		this.iSTips = is;
		this.requestURL = requestURL;
	}

	public String getData() {
		// Null params or a null or empty URL skip the request and return null, which onPostExecute
		// treats as failure.
		if (params != null && requestURL != null && !"".equals(requestURL)) {
			return HttpUtil.httpRequest(requestURL, params);
		} else {
			return null;
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return getData();
	}

	@Override
	protected void onPostExecute(Object jsonStr) {
		MyUtil.writeLog("result: " + jsonStr);
		try {
			// progressDlg is null when onPreExecute did not create it, and the null check covers
			// that case.
			if (iSTips && progressDlg != null) {
				progressDlg.dismiss();
			}
			if (null != jsonStr) {
				if (handler != null) {
					// Success carries the response string; failure below carries an empty string.
					Message msg = handler.obtainMessage(Constant.REQUEST_SUCCESS_KEY, jsonStr);
					handler.sendMessage(msg);
				}
				if (uicallback != null) {
					uicallback.callBack(jsonStr);
				}
			} else {
				if (handler != null) {
					// The failure message carries an empty string as obj, while the callback gets
					// null.
					Message msg = handler.obtainMessage(Constant.REQUEST_UNSUCCESS_KEY, "");
					handler.sendMessage(msg);
				}
				if (uicallback != null) {
					uicallback.callBack(null);
				}
			}
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			if (iSTips) {
				// Runs on the UI thread before doInBackground starts, so the context must be able
				// to show a dialog.
				progressDlg = new ProgressDialog(context);
				progressDlg.setMessage(context.getResources().getString(R.string.doing_refresh));
				// Non-cancelable so the dialog stays up until onPostExecute dismisses it.
				progressDlg.setCancelable(false);
				progressDlg.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
