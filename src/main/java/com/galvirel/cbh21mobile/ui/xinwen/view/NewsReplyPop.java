/*
 * Builds a popup menu for one reply, with actions to upvote, reply, share, collect and copy its
 * text. getPop stores the context, reply entity and caller's Handler, then inflates and styles the
 * layout. It then calls setView to bind widgets and show the collected state and upvote count, and
 * setListener to wire the clicks, so getPop must run before anything else. The reply action and a
 * successful upvote go back to the caller through the Handler as codes 402 and 401. An upvote
 * posts a Volley request; on success the listener bumps the shown count and flags the reply id in
 * shared preferences. Collected replies are stored in a local database through CollectDAO.
 */
package com.galvirel.cbh21mobile.ui.xinwen.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.entity.CollectEntity;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.account.sharesdk.OnekeyShare;
import com.galvirel.cbh21mobile.ui.common.db.CollectDAO;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ReplyEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ShareInfo;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.Map;

import org.json.JSONObject;

public class NewsReplyPop {
	/**
	 * Serves as the log prefix and also as the Volley request tag, so cancelAll(tag) in the error
	 * listener cancels every queued request carrying this string.
	 */
	private final String tag = "NewsReplyPop-->";

	private Context context;
	private BasePostRequest request;
	/**
	 * Taken from the application the first time requestData runs.
	 */
	RequestQueue requestQueue;

	private RequestParamsUtil rpu;
	/**
	 * Keys are reply follow ids; true means this device has already upvoted that reply.
	 */
	SharedPreferencesUtil spu;
	private ImageView news_reply_pop_collect_iv;
	private RelativeLayout news_reply_pop_zan_layout;
	private RelativeLayout news_reply_pop_reply_layout;
	private RelativeLayout news_reply_pop_share_layout;
	private RelativeLayout news_reply_pop_collect_layout;
	private RelativeLayout news_reply_pop_copy_layout;
	private TextView news_reply_pop_zan_text;
	private ReplyEntity entity;
	private Handler handler;
	private CollectDAO dao;

	/**
	 * Read once in setView from the database; the collect click chooses delete or save from this
	 * value.
	 */
	private boolean isCollected;

	/**
	 * Message.what codes for the caller's Handler: 401 carries the response JSON as obj, 402
	 * carries the reply entity.
	 */
	private final static int DING_SUCCESS = 401;
	private final static int REPLY_ACTION = 402;

	private View view;
	private PopupWindow pop = null;

	private ClipboardManager cmb;

	/**
	 * Each call replaces all stored state and builds a new PopupWindow, so one instance drives one
	 * popup at a time.
	 */
	public PopupWindow getPop(Context ctx, ReplyEntity entity, Handler handler) {
		context = ctx;
		this.entity = entity;
		this.handler = handler;
		spu = new SharedPreferencesUtil(context, "common_sp");

		rpu = new RequestParamsUtil(ctx);

		dao = new CollectDAO(ctx);
		SharedPreferencesUtil spu = new SharedPreferencesUtil(ctx,
				"common_sp");

		// 为弹出窗口实现布局设置
		view = LayoutInflater.from(ctx).inflate(R.layout.news_reply_pop, null);
		Typeface typeface = CBH21Application.getInstance().getTypeface();
		// The view tag records which typeface was applied, so fonts are changed only when the view
		// does not already carry this one.
		if (view != null && view.getTag() != typeface) {
			FontManager.changeFonts(view, typeface);
			view.setTag(typeface);
		}

		// 设置弹出窗口
		pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Focus, outside touch and a non-null background together let the popup close on a touch
		// outside it or the back key; older Android versions need the background for this.
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable(context.getResources(),
				(Bitmap) null));
		// setView must come first because setListener attaches to the views it looks up.
		setView();
		setListener(ctx);

		// 获取剪贴板管理器：
		cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);

		return pop;
	}

	/**
	 * Looks up the action views and sets their initial state from the entity and the collect
	 * database.
	 */
	private void setView() {
		news_reply_pop_zan_layout = (RelativeLayout) view
				.findViewById(R.id.news_reply_pop_zan_layout);
		news_reply_pop_reply_layout = (RelativeLayout) view
				.findViewById(R.id.news_reply_pop_reply_layout);
		news_reply_pop_share_layout = (RelativeLayout) view
				.findViewById(R.id.news_reply_pop_share_layout);
		news_reply_pop_collect_layout = (RelativeLayout) view
				.findViewById(R.id.news_reply_pop_collect_layout);
		news_reply_pop_copy_layout = (RelativeLayout) view
				.findViewById(R.id.news_reply_pop_copy_layout);
		news_reply_pop_collect_iv = (ImageView) view
				.findViewById(R.id.news_reply_pop_collect_iv);
		news_reply_pop_zan_text = (TextView) view
				.findViewById(R.id.news_reply_pop_zan_text);
		news_reply_pop_collect_iv.setImageResource(R.drawable.news_reply_pop_collect);
		isCollected = false;
		if (dao.queryCollectReplyInfo(entity.getFollowId())) {
			isCollected = true;
			news_reply_pop_collect_iv
					.setImageResource(R.drawable.news_reply_pop_collected);
		}

		// A reply without a follow id keeps only the copy action, since the other actions are
		// keyed on that id.
		if (entity.getFollowId() == null || entity.getFollowId().equals("")) {
			news_reply_pop_reply_layout.setVisibility(View.GONE);
			news_reply_pop_zan_layout.setVisibility(View.GONE);
			news_reply_pop_share_layout.setVisibility(View.GONE);
			news_reply_pop_collect_layout.setVisibility(View.GONE);
		}

		// Example: topNum "12" shows 12 followed by the label character; null or empty shows 0.
		String topNum = entity.getTopNum();
		int toNum = 0;
		if (topNum != null && !"".equals(topNum)) {
			toNum = Integer.valueOf(topNum);
		}
		news_reply_pop_zan_text.setText(toNum + "顶");

	}

	private void setListener(final Context ctx) {
		news_reply_pop_zan_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyUtil.writeLog(tag + "entity.getFollowId(): "
						+ entity.getFollowId());

				// The flag is set only after a successful response, so a failed upvote can be
				// retried.
				if (spu.getBoolean(entity.getFollowId(), false)) {
					MyUtil.toastShort(context, "此评论您已进行过点赞操作");
				} else {
					requestData();
				}
			}
		});

		news_reply_pop_reply_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop != null) {
					pop.dismiss();
				}
				// The popup does not open a reply box itself; the Handler's owner receives code
				// 402 with the entity.
				Message msg = handler.obtainMessage(REPLY_ACTION, entity);
				handler.sendMessage(msg);
			}
		});
		news_reply_pop_share_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop != null) {
					pop.dismiss();
				}
				if (entity == null) {
					MyUtil.toastShort(context, "数据未加载完毕,请稍候再试");
				} else {
					ShareInfo shareInfo = new ShareInfo();
					String articUrl = entity.getUrl();
					// A reply with no article url shares a fixed site address instead.
					if (articUrl == null || articUrl.equals("")) {
						articUrl = "http://www.newsportal.example";
					}
					shareInfo.setShareUrl(articUrl);
					shareInfo.setShareTitle(entity.getTitle());
					shareInfo.setShareContent("//" + entity.getContent());
					shareInfo.setShareLocPic(Constant.PATH_PIC_DOWNLOAD
							+ "/logo.png");
					shareInfo.setShareNetPic(entity.getSharePic());
					MyUtil.writeLog(articUrl);
					// 启动分享GUI
					new OnekeyShare(ctx, shareInfo);
				}
			}
		});

		news_reply_pop_collect_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop != null) {
					pop.dismiss();
				}
				// Collecting again removes the saved record by follow id; otherwise a new record
				// is built from the reply.
				if (isCollected) {
					dao.deleteCollectReplyInfo(entity.getFollowId());
					MyUtil.toastShort(ctx, "已取消收藏");
				} else {
					CollectEntity collectEntity = new CollectEntity();
					// addTime is parsed as a long timestamp and formatted by MyUtil.getPaserTime
					// before saving.
					collectEntity.setCollectAddtime(MyUtil.getPaserTime(Long
							.valueOf(entity.getAddTime())));
					collectEntity.setCollectBody(entity.getContent());
					collectEntity.setCollectReplyId(entity.getFollowId());
					// The nickname is preferred; the location is used only when the nickname is
					// null, so an empty nickname is kept.
					String userLocation = entity.getUserNickName();
					if (userLocation == null) {
						userLocation = entity.getUserLocation();
					}
					collectEntity.setCollectUserLocation(userLocation);
					collectEntity.setCollectTitle(entity.getTitle());
					collectEntity.setCollectProgramId(entity.getProgramId());
					collectEntity.setCollectArticleId(entity.getArticleId());
					collectEntity.setCollectType("2");
					dao.saveCollectInfo(collectEntity);
					MyUtil.toastShort(ctx, "已收藏成功");
				}
			}
		});
		news_reply_pop_copy_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop != null) {
					pop.dismiss();
				}
				// 将文本内容放到系统剪贴板里。
				cmb.setText(entity.getContent());
			}
		});
	}

	/**
	 * Any network or HTTP failure cancels the tagged requests and shows a failure toast.
	 */
	private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			MyUtil.writeLog(tag + error.getLocalizedMessage());
			requestQueue.cancelAll(tag);
			MyUtil.toastShort(context, "操作不成功,请稍候再试");
		}
	};

	/**
	 * Counts as success only when errno is "0" and data.result is "0"; other results show a
	 * failure toast. JSON parse errors are caught and produce no message.
	 */
	private Response.Listener<String> ResponseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			if (response.equals("") || response == null) {
				MyUtil.writeLog(tag + "response is null or empty");
				MyUtil.toastShort(context, "操作不成功,请稍候再试");
			} else {
				try {
					JSONObject jo = new JSONObject(response);
					MyUtil.writeLog(tag + "response: " + jo.toString());
					String errno = jo.optString("errno");
					if (errno.equals("0")) {
						JSONObject _data = jo.optJSONObject("data");
						String result = _data.optString("result");
						if (result.equals("0")) {
							MyUtil.toastShort(context, "操作成功");
							// Example: topNum "12" becomes 13, shown in the popup and written back
							// to the entity, so reopening the popup for the same entity shows 13.
							String topNum = entity.getTopNum();
							int toNum = 0;
							if (topNum != null && !"".equals(topNum)) {
								toNum = Integer.valueOf(topNum);
							}
							toNum++;
							news_reply_pop_zan_text.setText(toNum + "顶");
							entity.setTopNum(toNum + "");
							Message msg = handler
									.obtainMessage(DING_SUCCESS, jo);
							handler.sendMessage(msg);
							// Recorded last, after the count and Handler update, so only a
							// confirmed upvote blocks another one.
							spu.putBoolean(entity.getFollowId(), true);
						} else {
							MyUtil.toastShort(context, "操作不成功,请稍候再试");
						}
					}
				} catch (Exception e) {
				}
			}
		}
	};

	private void requestData() {
		if (requestQueue == null) {
			requestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		request = new BasePostRequest(context,
				"http://api.newsportal.example/api.php?m=ding/ding.smpauth",
				ResponseListener, ResponseErrorListener);
		// 5000 ms timeout, one retry and a backoff multiplier of 1.0: at most two attempts of 5
		// seconds each.
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		// Only the follow id is sent; the three leading parameters are empty strings.
		Map<String, String> requestParams = rpu.getDingParams("", "", "",
				entity.getFollowId());
		request.setTag(tag);
		request.setParams(requestParams);
		requestQueue.add(request);
	}
}
