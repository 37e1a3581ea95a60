/*
 * Shows a feedback form and posts the typed text to the feedback endpoint through the
 * application's shared Volley queue. The title's "send" label builds the request, and the response
 * listener decides between a success toast that closes the screen and an error toast. Nothing else
 * happens on a network error or unparseable JSON: the trace is printed and the screen stays open.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class CommentFeedbackActivity extends BaseActivity{
	
	/**
	 * Read each time "send" is tapped, so the text at tap time is what gets posted.
	 */
	private EditText et_comment;
	private RequestQueue mRequestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comment_feedback_activity);
		
		this.mRequestQueue=CBH21Application.getInstance().getRequestQueue();
		ImageView iv_back = (ImageView) findViewById(R.id.title_back);
		TextView title_reply_text = (TextView) findViewById(R.id.title_reply_text);
		TextView title_text = (TextView) findViewById(R.id.title_text);
		
		et_comment = (EditText) findViewById(R.id.et_comment);
		title_text.setText("意见反馈");
		title_reply_text.setText("发送");
		
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				MyUtil.setBackActivityAnimation(CommentFeedbackActivity.this);
			}
		});
		
		title_reply_text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String comment = et_comment.getText().toString();
				// Whitespace-only input such as "   " counts as empty, but non-empty text is sent
				// untrimmed.
				if(TextUtils.isEmpty(comment.trim())){
					Toast.makeText(CommentFeedbackActivity.this, "请输入反馈意见", Toast.LENGTH_SHORT).show();
				}else{
					Map<String, String> params = RequestParamsUtil.getCommentFeedbackRequestParams(comment);
					BasePostRequest pr = new BasePostRequest(
							CommentFeedbackActivity.this,
							"http://api.newsportal.example/api.php?m=feedback/feedback.smpauth",
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									try {
										JSONObject json = new JSONObject(response);
										String errno = json.optString("errno");//非0表示失败
										// Any errno other than the string "0", including a missing
										// one (optString gives ""), goes to the generic failure
										// toast.
										if("0".equals(errno)){
											JSONObject dataObj = json.optJSONObject("data");
											if(dataObj!=null){
												// optInt returns 0 when "result" is absent, so a
												// data object without it is treated as saved; values
												// other than 0 and 1 show nothing.
												int result = dataObj.optInt("result");//0:保存成功，1：保存失败
												if(result == 0){
													Toast.makeText(CommentFeedbackActivity.this, "反馈意见发送成功！", Toast.LENGTH_SHORT).show();
													finish();
												}else if(result==1){
													// The reason is read from the top-level object, not
													// from dataObj.
													String resultInfo = json.optString("resultInfo");
													failMessage(resultInfo);
												}
											}
										}else{
											failMessage("发送失败");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									error.printStackTrace();
								}
							}
					);
					pr.setParams(params);
					// Tagging with the activity allows RequestQueue.cancelAll(this) to drop every
					// request started here.
					pr.setTag(CommentFeedbackActivity.this);
					mRequestQueue.add(pr);
				}
			}
		});
	}

	private void failMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
