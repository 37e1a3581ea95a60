/*
 * Builds the reply popup and posts the typed text to FOLLOW_URL. getPop inflates a fresh view,
 * applies the app typeface, then setView picks the hint and setListener wires the buttons. The
 * fields it stores are shared by the send path: requestData reads entity for ids, and the response
 * listener clears the text, dismisses and notifies handler. On success the caller's handler
 * receives SEND_REPLY_SUCCESED, so it can refresh its list.
 */
package com.galvirel.cbh21mobile.ui.xinwen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ReplyEntity;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 发跟贴的输入弹窗：followId为空时跟贴文章，否则回复该条跟贴；发送成功后通知调用者的handler刷新
 */
public class NewsReplyEditPop {
	private final String tag = "NewsReplyEditPop-->";

	/**
	 * The message 'what' posted to the caller's handler after a successful post, so the caller
	 * must compare against this same value.
	 */
	private final static int SEND_REPLY_SUCCESED = 403;

	private Context context;
	private ReplyEntity entity;
	private Handler handler;
	private RequestParamsUtil rpu;
	private RequestQueue requestQueue;
	private BasePostRequest request;
	private InputMethodManager imm;

	private View view;
	private PopupWindow pop = null;
	private EditText news_detail_reply_layout_edit;
	private ImageView news_detail_reply_close;
	private ImageView news_detail_reply_send;

	/**
	 * With a null handler the post still works, but no refresh message is sent.
	 */
	public PopupWindow getPop(Context ctx, ReplyEntity entity) {
		return getPop(ctx, entity, null);
	}

	/**
	 * 每次调用都生成新的弹窗，调用者保存返回的PopupWindow用于显示
	 */
	public PopupWindow getPop(Context ctx, ReplyEntity entity, Handler handler) {
		// These fields are overwritten on every call, so the listeners and the request read the
		// entity and handler of the most recent popup.
		context = ctx;
		this.entity = entity;
		this.handler = handler;
		rpu = new RequestParamsUtil(ctx);
		imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

		view = LayoutInflater.from(ctx).inflate(R.layout.news_reply_edit_pop, null);
		Typeface typeface = CBH21Application.getInstance().getTypeface();
		// The typeface is stored as the view tag, so fonts are changed only when the tag differs
		// from the current typeface.
		if (view != null && view.getTag() != typeface) {
			FontManager.changeFonts(view, typeface);
			view.setTag(typeface);
		}

		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Focus is needed for the EditText inside a PopupWindow to receive keyboard input.
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		// 输入法弹出时弹窗上移，停在输入法上方
		pop.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// A non-null background, even one built from a null bitmap, is what lets the popup close
		// on outside touches and the back key on older Android versions.
		pop.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
		setView();
		setListener();
		return pop;
	}

	private void setView() {
		news_detail_reply_layout_edit = (EditText) view
				.findViewById(R.id.news_detail_reply_layout_edit);
		news_detail_reply_close = (ImageView) view.findViewById(R.id.news_detail_reply_close);
		news_detail_reply_send = (ImageView) view.findViewById(R.id.news_detail_reply_send);
		// The send icon starts in its inactive state; the text watcher switches it once the input
		// is long enough.
		news_detail_reply_send.setImageResource(R.drawable.gou);
		if (TextUtils.isEmpty(entity.getFollowId())) {
			news_detail_reply_layout_edit.setHint("写跟贴");
		} else {
			// 回复某条跟贴时提示对方昵称，没有昵称用所在地
			String name = entity.getUserNickName();
			if (TextUtils.isEmpty(name)) {
				name = entity.getUserLocation();
			}
			// With no nickname and no location, name is null and the hint becomes just "回复:".
			news_detail_reply_layout_edit.setHint("回复" + (name == null ? "" : name) + ":");
		}
	}

	private void setListener() {
		news_detail_reply_layout_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 至少两个非空白字符才可发送
				if (s.toString().trim().length() >= 2) {
					news_detail_reply_send.setImageResource(R.drawable.gou_press);
				} else {
					news_detail_reply_send.setImageResource(R.drawable.gou);
				}
			}
		});

		news_detail_reply_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		news_detail_reply_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = news_detail_reply_layout_edit.getText().toString().trim();
				if (content.length() < 2) {
					MyUtil.toastShort(context, "跟贴内容至少两个字");
				} else if (!MyUtil.hasInternet(context)) {
					MyUtil.toastShort(context,
							context.getResources().getString(R.string.network_exception));
				} else {
					requestData(content);
				}
			}
		});
	}

	/** 收起输入法并关闭弹窗 */
	private void dismiss() {
		// The keyboard is hidden before the popup goes away, using the edit text's window token.
		imm.hideSoftInputFromWindow(news_detail_reply_layout_edit.getWindowToken(), 0);
		if (pop != null) {
			pop.dismiss();
		}
	}

	/**
	 * On a network or server error the popup stays open, so the typed text is kept for another
	 * try.
	 */
	private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			MyUtil.writeLog(tag + error.getLocalizedMessage());
			MyUtil.toastShort(context, "操作不成功,请稍候再试");
		}
	};

	private Response.Listener<String> ResponseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			try {
				JSONObject jo = new JSONObject(response);
				MyUtil.writeLog(tag + "response: " + jo.toString());
				// Success is only errno equal to the string "0"; a missing errno gives "" from
				// optString and falls to the failure branch.
				if ("0".equals(jo.optString("errno"))) {
					MyUtil.toastShort(context, "跟贴成功");
					// The text is cleared before dismiss, so a reused popup does not show the sent
					// reply.
					news_detail_reply_layout_edit.setText("");
					dismiss();
					if (handler != null) {
						handler.sendEmptyMessage(SEND_REPLY_SUCCESED);
					}
				} else {
					String msg = jo.optString("msg");
					MyUtil.toastShort(context, TextUtils.isEmpty(msg) ? "操作不成功,请稍候再试" : msg);
				}
			} catch (Exception e) {
				MyUtil.writeLog(tag + "onResponse: " + e.toString());
				MyUtil.toastShort(context, "操作不成功,请稍候再试");
			}
		}
	};

	private void requestData(String content) {
		// The shared application queue is fetched on first send and reused afterwards.
		if (requestQueue == null) {
			requestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		request = new BasePostRequest(context, Constant.FOLLOW_URL, ResponseListener,
				ResponseErrorListener);
		// 5000 ms timeout, one retry, and a backoff multiplier of 1.0. Volley grows the timeout by
		// timeout × multiplier, so the retry waits 5000 + 5000 × 1.0 = 10000 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		// 发帖时间以秒为单位，与列表中的addtime一致
		String addtime = System.currentTimeMillis() / 1000 + "";
		Map<String, String> requestParams = rpu.getFollowParams(entity.getProgramId(),
				entity.getArticleId(), "", entity.getFollowId(), addtime, content,
				CBH21Application.getInstance().getToken());
		// All posts from this popup carry the same tag string, so they can be matched as a group
		// in the queue.
		request.setTag(tag);
		request.setParams(requestParams);
		requestQueue.add(request);
	}
}
