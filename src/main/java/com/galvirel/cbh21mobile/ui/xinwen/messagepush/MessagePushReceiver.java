/*
 * Handles callbacks from the push service. On a successful bind it stores the bind flag and the
 * push user and channel ids. When a user is logged in, it also posts those ids, the device IMEI
 * and the account id to the server through the shared Volley queue. When a notification is
 * clicked, it reads the custom JSON payload and, by its type, opens a news article, a stock detail
 * screen or a web page. The message and tag callbacks and onUnbind have empty bodies.
 */
package com.galvirel.cbh21mobile.ui.xinwen.messagepush;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.account.entity.UserInfo;
import com.galvirel.cbh21mobile.ui.common.AboutActivity;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalDetailActivity;
import com.galvirel.cbh21mobile.util.BaiduPushUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePushReceiver extends FrontiaPushMessageReceiver {

	private static final String tag = "MessagePushReceiver-->";

	/**
	 * 绑定请求的结果通过onBind返回。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用程序id
	 * @param userId
	 *            应用程序user id
	 * @param channelId
	 *            应用程序channel id
	 * @param requestId
	 *            向服务端发起的请求id
	 */

	@Override
	public void onBind(final Context context, int errorCode, String appid, final String userId, final String channelId, String requestId) {
		// Any non-zero code skips everything, so the bind flag and ids keep their earlier values.
		if (0 == errorCode) {
			BaiduPushUtil.setBind(context, true);
			CBH21Application.getInstance().setBaiduPushUserId(userId);
			CBH21Application.getInstance().setBaiduPushChannelId(channelId);
			RequestQueue queue = CBH21Application.getInstance().getRequestQueue();
			UserInfo info = CBH21Application.getInstance().getUserInfo();
			// Without a logged-in user the ids are still kept in the application, but nothing is
			// sent to the server.
			if (info != null) {
				// The response and any error are only logged; a failed post is not retried.
				BasePostRequest request = new BasePostRequest(context, "https://api.news-app.example/api.php?m=postPushInfoAndriod/postPushInfoAndriod.smpauth", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.d(tag, response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.d(tag, error);
					}
				});
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", userId);
				map.put("channelId", channelId);
				map.put("deviceId", MyUtil.getImei(context));
				map.put("backUserId", info.userId);
				request.setParams(map);
				// Tagging with this receiver lets these requests be cancelled together through the
				// queue's tag-based cancel.
				request.setTag(this);
				queue.add(request);
			}

		}
	}

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */

	@Override
	public void onMessage(Context context, String message, String customContentString) {
	}

	/**
	 * 通知被点击时调用的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title, String description, String customContentString) {
		if (!TextUtils.isEmpty(customContentString)) {
			try {
				JSONObject customJson = new JSONObject(customContentString);
				// Defaults are empty strings, kType 0 and type -1; a key that is absent or JSON
				// null keeps its default, and type -1 opens nothing.
				String programId = "";
				String pushId = "";
				int kType = 0;
				String kName = "";
				int type = -1;
				String kId = "";
				if (!customJson.isNull("programId")) {
					programId = customJson.optString("programId");
				}
				if (!customJson.isNull("pushId")) {
					pushId = customJson.optString("pushId");
				}
				if (!customJson.isNull("kType")) {
					// Numbers are read through optString and then parseInt, so both "1" and 1 in
					// the payload give the same value.
					kType = MyUtil.parseInt(customJson.optString("kType"));
				}
				if (!customJson.isNull("type")) {
					type = MyUtil.parseInt(customJson.optString("type"));
				}
				if (!customJson.isNull("kId")) {
					kId = customJson.optString("kId");
				}
				if (!customJson.isNull("kName")) {
					kName = customJson.optString("kName");
				}
				
				// Types outside 0 to 8 match no case; for example {"type":"9"} opens no screen.
				if(type >= 0) {
					Intent intent = null;
					switch (type) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						// Types 0 to 6 all open the same article screen, with pushId used as the
						// article id.
						intent = new Intent(context, NewsDetailActivity.class);
						NewsEntity newsEntity = new NewsEntity();
						newsEntity.setProgramId(programId);
						newsEntity.setArticleId(pushId);
						intent.putExtra("NewsEntity", newsEntity);
						intent.putExtra("FROM_PUSH", true);
						intent.putExtra("stock_push", true);
						// The receiver's context is not an activity, so starting an activity from
						// it needs FLAG_ACTIVITY_NEW_TASK.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						break;
					case 7:
						intent = new Intent(context, OptionalDetailActivity.class);
						// The stock screen gets a one-item list, and position 0 selects that item;
						// kId, kName and kType fill the market id, name and type.
						ArrayList<StockDetailsInfo> kTypes = new ArrayList<StockDetailsInfo>(); 
						StockDetailsInfo s = new StockDetailsInfo();
						s.marketId = kId;
						s.marketName = kName;
						s.type = kType;
						kTypes.add(s);
						intent.putExtra("market", kTypes);
						intent.putExtra("position", 0);
						intent.putExtra("stock_push", true);
						intent.putExtra("FROM_PUSH", true);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						break;
					case 8:
						String url = "http://api.news-app.example/api.php?m=kNewsDetail/kNewsDetail.smpauth";
						// With kType 1, kId "600000" and pushId "42", this appends
						// &type=1&kId=600000&column=2&articleId=42. The client version and a fixed
						// version 3 follow.
						url += "&type=" + kType + "&kId=" + kId + "&column=" + 2 + "&articleId=" + pushId;
					    url += "&clientType=" + MyUtil.getCurrentVersion(context) + "&version=" + "3";
						// The web page opens in AboutActivity, with the built address passed in
						// the NewsEntity ad URL field.
						intent = new Intent(context, AboutActivity.class);
						newsEntity = new NewsEntity();
						newsEntity.setAdUrl(url);
						intent.putExtra("NewsEntity", newsEntity);
						intent.putExtra("FROM_PUSH", true);
						intent.putExtra("stock_push", true);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						break;
					}
				}
			} catch (JSONException e) {
				// A payload that is not valid JSON only prints the trace, and no screen opens.
				e.printStackTrace();
			}

		}

	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags, String requestId) {

	}

	@Override
	public void onDelTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags, String requestId) {

	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {

	}

	/**
	 * Unbinding does not clear the bind flag or the ids stored by onBind.
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {

	}
}
