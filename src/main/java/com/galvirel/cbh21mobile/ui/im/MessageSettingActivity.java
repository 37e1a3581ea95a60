/*
 * Shows and edits the settings of one conversation: a one-to-one chat or a group chat, chosen by
 * the "type" intent extra. It starts and binds XMPPService, and everything that needs data waits
 * for onServiceConnected. That callback reads the block flag from the friends or groups map and
 * the pin timestamp from recent_chat. It then calls fillData, which loads members over HTTP
 * (one-to-one) or through an XMPP request (group). Every failure posts a code to handler, which
 * falls back to the local member table, then to the member JSON cached on GroupInfo. All paths
 * fill the shared list, which always ends with a "+" entry that the grid click handler depends on.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.common.executor.AsyncTaskExecInterface;
import com.galvirel.cbh21mobile.common.executor.AsyncTaskExecManager;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.common.view.OnChangedListener;
import com.galvirel.cbh21mobile.ui.common.view.SlipButton;
import com.galvirel.cbh21mobile.ui.im.adapter.SelectedContactsAdapter;
import com.galvirel.cbh21mobile.ui.im.entity.ContactBean;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupMemberInfo;
import com.galvirel.cbh21mobile.ui.im.interfaces.RequestMessageListener;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for the back arrow, the clear-history row and the group delete-and-exit
 * button; the two switches and the grid get their own listeners in setListener.
 */
public class MessageSettingActivity extends IMBaseActivity implements View.OnClickListener {
	private AsyncTaskExecInterface mAsyncTaskExecInterface;
	private ProgressBar message_setting_progress;
	private RequestQueue requestQueue;
	private BasePostRequest request;
	ImageView back;
	TextView title;
	GridView gridview;
	SlipButton notify;
	SlipButton toTop;
	RelativeLayout clear;
	SelectedContactsAdapter adapter;
	private final static String tag = "MessageSettingActivity-->";
	/**
	 * Message codes for handler; each one picks the next fallback source after a failed load.
	 */
	private final static int GET_GROUPINFO_ERROR = 0;
	private final static int GET_USERINFO_ERROR = 1;
	private final static int GET_LOACL_GROUPINFO_ERROR = 2;
	private int type = 0;// 0：单聊，1：群聊
	/**
	 * Mirrors the block field of the cached FriendsInfo or GroupInfo; only 1 turns the notify
	 * switch off.
	 */
	private int mBlock = 0;// 0：不屏蔽，1：屏蔽
	/**
	 * Any positive value means pinned; pinning stores System.currentTimeMillis(), so it doubles as
	 * the pin time.
	 */
	private long mTop = 0;// 0：不置顶，置顶有时间戳

	/**
	 * Built in a field initializer, so it is tied to the looper of the thread that creates the
	 * activity; network and XMPP callbacks post here to run the database fallbacks there. The
	 * chain is: group error → member table, empty member table → cached GroupInfo.member JSON,
	 * user error → contacts_detail_record on a background task.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case GET_GROUPINFO_ERROR:
				getLocalGroupInfo();
				break;
			case GET_USERINFO_ERROR:
				getLocalContactInfo();
				break;
			case GET_LOACL_GROUPINFO_ERROR:
				getCacheGroupInfo();
				break;
			default:
				break;
			}
			return false;
		}
	});
	/**
	 * Backs the member grid. Several fallbacks replace this reference with a new list and build a
	 * new adapter around it, so code must not keep an old reference.
	 */
	ArrayList<GroupMemberInfo> list = new ArrayList<GroupMemberInfo>();
	/**
	 * Conversation JID from the intent; its local part also names the per-conversation member
	 * table.
	 */
	private String jid = "";
	private String alias = "";

	private void bindXMPPService() {
		bindService(xmppServiceIntent, xmppServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * unbindService throws IllegalArgumentException when this connection is not bound, and that
	 * case is ignored. Clearing xmppInterface makes onResume bind again.
	 */
	private void unbindXMPPService() {
		try {
			unbindService(xmppServiceConnection);
			xmppInterface = null;
		} catch (IllegalArgumentException e) {
		}
	}

	private XMPPInterface xmppInterface;
	private Intent xmppServiceIntent;
	private ServiceConnection xmppServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) { // Called when
																// the
																// connection
																// with the
																// service is
																// disconnected
																// unexpectedly
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The cast only works when the binder is the in-process XMPPBider returned by
			// XMPPService.
			xmppInterface = ((XMPPService.XMPPBider) service).getImpl();

			// check to see if Chat is connected.
			ConnectionState connectionStatus = xmppInterface.getConnectionStatus();
			// Connects only when the state is neither ONLINE nor CONNECTING, so a connect already
			// in progress is not started twice.
			if (!(connectionStatus == ConnectionState.ONLINE || connectionStatus == ConnectionState.CONNECTING)) {
				xmppInterface.connect();
			}

			// Started before the block and pin reads so the member request is already in flight
			// while the local state loads.
			fillData();

			// Builds "jid= ? and type=?", matching the recent_chat row for this JID and chat type.
			StringBuffer selection = new StringBuffer("jid");
			selection.append("= ? and ").append("type").append("=?");
			// 单聊
			if (type == 0) {
				FriendsInfo mFriendsInfo = xmppInterface.getFriends().get(jid);
				if (mFriendsInfo != null) {
					mBlock = mFriendsInfo.block;
				}

			}
			// 群聊
			else if (type == 1) {
				GroupInfo mGroupInfo = xmppInterface.getGroups().get(jid);
				if (mGroupInfo != null) {
					mBlock = mGroupInfo.block;
				}

			}

			Cursor cursor = xmppInterface.getDatabaseManager().query("recent_chat", new String[] { "top" },
					selection.toString(), new String[] { jid, String.valueOf(type) }, null, null, null);
			// With no matching row, mTop stays 0, so the pin switch shows off.
			if (cursor != null && cursor.moveToFirst()) {
				mTop = cursor.getLong(cursor.getColumnIndex("top"));
			}
			if (cursor != null) {
				cursor.close();
			}

			// setView already called this with the defaults; this call shows the values just
			// loaded.
			updateTopAndNotify();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_setting);
		rpu = new RequestParamsUtil(this);
		type = getIntent().getIntExtra("type", 0);
		jid = getIntent().getStringExtra("jid");
		alias = getIntent().getStringExtra("alias");
		// When no alias is given, the local part of the JID is used, e.g. "u42@host/res" gives
		// "u42".
		alias = TextUtils.isEmpty(alias) ? StringUtils.parseName(jid) : alias;
		setView();
		setListener();

		xmppServiceIntent = new Intent(this, XMPPService.class);
		AsyncTaskExecManager taskExecManager = new AsyncTaskExecManager();
		mAsyncTaskExecInterface = taskExecManager.build();

		// Started as well as bound, so the service keeps running after this activity unbinds.
		startService(xmppServiceIntent);
		bindXMPPService();

	}

	/**
	 * Offline, it skips the requests and jumps straight to the local fallbacks. That path does not
	 * show the progress bar and does not give the adapter the XMPP interface. A null or empty jid
	 * only shows an error toast.
	 */
	private void fillData() {
		if (!MyUtil.hasInternet(this)) {// 无网络
			if (jid != null && !"".equals(jid)) {
				switch (type) {
				case 0:
					handler.sendEmptyMessage(GET_USERINFO_ERROR);
					break;
				case 1:
					handler.sendEmptyMessage(GET_GROUPINFO_ERROR);
					break;

				default:
					break;
				}
			} else {
				MyUtil.toastShort(this, getResources().getString(R.string.group_info_access_error));
				message_setting_progress.setVisibility(View.GONE);
			}
		} else {
			adapter.setXMPPInterface(xmppInterface);
			message_setting_progress.setVisibility(View.VISIBLE);
			if (jid != null && !"".equals(jid)) {
				switch (type) {
				case 0:
					getUserInfo();
					break;
				case 1:
					getRoomUsers(jid);
					break;

				default:
					break;
				}
			} else {
				MyUtil.toastShort(this, getResources().getString(R.string.group_info_access_error));
				message_setting_progress.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Needs setContentView first. It must run before setListener, which uses the views found here.
	 */
	private void setView() {
		message_setting_progress = (ProgressBar) findViewById(R.id.message_setting_progress);
		title = (TextView) findViewById(R.id.title_text);
		back = (ImageView) findViewById(R.id.title_back);
		gridview = (GridView) findViewById(R.id.message_setting_gridview);
		notify = (SlipButton) findViewById(R.id.message_setting_newest_notify_slip);
		toTop = (SlipButton) findViewById(R.id.message_setting_to_top_slip);
		clear = (RelativeLayout) findViewById(R.id.newest_clear_layout);
		findViewById(R.id.title_reply_text).setVisibility(View.INVISIBLE);
		title.setText(getResources().getString(R.string.message_setting));
		adapter = new SelectedContactsAdapter(this, list);
		gridview.setAdapter(adapter);
		View action = findViewById(R.id.btn_action);
		if (type == 1) {
			action.setOnClickListener(this);
			action.setVisibility(View.VISIBLE);
		} else {
			action.setVisibility(View.GONE);
		}
		updateTopAndNotify();
	}

	/**
	 * The guard covers calls made before the views exist. The pin switch is on for any mTop above
	 * 0; notify is off only when mBlock is 1.
	 */
	private void updateTopAndNotify() {
		if (notify == null || toTop == null) {
			return;
		}

		if (mTop > 0) {
			toTop.setChecked(true);
		} else {
			toTop.setChecked(false);
		}

		if (mBlock == 1) {
			notify.setChecked(false);
		} else {
			notify.setChecked(true);
		}
	}

	/**
	 * The request is tagged with tag so the error listener can cancel everything with that tag.
	 * Results arrive in ResponseListener or ResponseErrorListener.
	 */
	private void getUserInfo() {
		if (MyUtil.hasInternet(this)) {
			if (requestQueue == null) {
				requestQueue = CBH21Application.getInstance().getRequestQueue();
			}
			request = new BasePostRequest(this, "http://api.news.example/api.php?m=userinfo/userinfo.smpauth",
					ResponseListener, ResponseErrorListener);
			Map<String, String> params = rpu.getUserInfoParamJSON(this, jid);
			request.setTag(tag);
			request.setParams(params);
			requestQueue.add(request);
		} else {
			handler.sendEmptyMessage(GET_USERINFO_ERROR);
		}
	}

	/**
	 * Sends a "room/getRoomUsers" IQ with screen type, device id and room JID, and the reply goes
	 * to requestMessageListener. Without a service it only hides the progress bar and tries no
	 * fallback.
	 */
	private void getRoomUsers(String jid) {
		if (xmppInterface != null) {
			JSONObject json = JsonUtil.getBaseIQParamJSON(this, "room/getRoomUsers");
			try {
				json.put("screenType", MyUtil.getScreenType(this));
				json.put("id", MyUtil.getDeviceId(this));
				json.put("roomJid", jid);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			xmppInterface.requestMessage(json.toString(), requestMessageListener);
		} else {
			message_setting_progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Error "2" shows the server msg and falls back to the member table. Error "0" rebuilds the
	 * members. Any other code changes nothing and leaves the progress bar visible.
	 */
	private RequestMessageListener requestMessageListener = new RequestMessageListener() {

		@Override
		public void onSuccess(String result) {
			try {
				JSONObject resultObj = new JSONObject(result);
				if ("2".equals(resultObj.optString("error"))) {
					handler.sendEmptyMessage(GET_GROUPINFO_ERROR);
					MyUtil.toastShort(MessageSettingActivity.this, resultObj.optString("msg"));
				} else if ("0".equals(resultObj.optString("error"))) {
					if (adapter != null) {
						adapter.mList.clear();
						adapter.notifyDataSetChanged();
					}
					String dataStr = resultObj.optString("data");
					// optString then re-parsing accepts "data" either as a nested object or as a
					// JSON-encoded string.
					JSONObject data = new JSONObject(dataStr);
					JSONArray listArray = data.optJSONArray("list");

					String table = "contact_group_member_" + StringUtils.parseName(MessageSettingActivity.this.jid);
					xmppInterface.getDatabaseManager().deleteGroupMemberInfo(table);

					// If "data" has no "list", listArray is null, and the NullPointerException is
					// caught below, which triggers the local fallback.
					for (int i = 0; i < listArray.length(); i++) {
						JSONObject obj = listArray.optJSONObject(i);
						GroupMemberInfo gmi = new GroupMemberInfo();
						gmi.nickname = obj.optString("nickName");
						gmi.picurl = obj.optString("picurl");
						gmi.userJid = obj.optString("userJid");
						gmi.uuid = obj.optString("uuid");
						gmi.username = obj.optString("userName");
						gmi.roomJid = jid;
						// optString returns "" for a missing key, so members without a picture get
						// an avatar URL built from their userJid.
						if (gmi.picurl == null || "".equals(gmi.picurl)) {
							gmi.picurl = MyUtil.getAvatarURL(MessageSettingActivity.this, gmi.userJid);
						}
						if (xmppInterface != null) {
							xmppInterface.getDatabaseManager().insertMemberInfo(table, gmi);
						}
						MyUtil.writeLog(tag + gmi.nickname);
						list.add(gmi);
					}
					// The "+" entry always goes last: onItemClick spots it by picurl "+", and for
					// groups treats every entry before it as a member.
					GroupMemberInfo gmi = new GroupMemberInfo();
					gmi.nickname = "+";
					gmi.picurl = "+";
					gmi.userJid = "+";
					gmi.nickname = "+";
					gmi.uuid = "+";
					list.add(gmi);
					adapter.notifyDataSetChanged();
					message_setting_progress.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(GET_GROUPINFO_ERROR);
			}

		}

		@Override
		public void onError(String error) {
			handler.sendEmptyMessage(GET_GROUPINFO_ERROR);
		}
	};

	@Override
	public void onClick(View v) {
		// Changes to the notify switch are handled by its OnChangedListener in setListener; this
		// case only logs.
		switch (v.getId()) {
		case R.id.message_setting_newest_notify_slip:
			Logger.d("message_setting_newest_notify_slip", "");
			break;
		case R.id.newest_clear_layout:
			new AlertDialog.Builder(MessageSettingActivity.this)
					.setTitle(R.string.hint)
					.setMessage(R.string.clear_chat_cache)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (xmppInterface == null) {
								return;
							}
							// Deletes the stored chat for this JID and type, and RESULT_OK tells
							// the caller to refresh. The activity stays open.
							xmppInterface.getDatabaseManager().deleteChatTable(jid, type);
							setResult(RESULT_OK, null);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
			break;
		case R.id.btn_action:
			new AlertDialog.Builder(MessageSettingActivity.this).setTitle(R.string.hint).setMessage(R.string.delete_and_exit_group)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteAndExit();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
			break;
		case R.id.title_back:
			back();
			break;
		}
	}

	/**
	 * Sends "room/quitRoom" with the current user's local part as uuid, behind a modal progress
	 * dialog that cannot be cancelled. A nonzero error shows the server msg, reloads members and
	 * stays. If the reply cannot be parsed, it shows a toast and then still falls through to the
	 * delete-and-finish steps below.
	 */
	private void deleteAndExit() {
		if (xmppInterface == null) {
			MyUtil.toastShort(this, "退出失败");
			return;
		}

		JSONObject json = JsonUtil.getBaseIQParamJSON(this, "room/quitRoom");
		try {
			json.put("screenType", MyUtil.getScreenType(this));
			json.put("uuid", StringUtils.parseName(xmppInterface.getCurrentJID()));
			json.put("roomJid", jid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(getString(R.string.delete_and_exiting));
		dialog.show();
		xmppInterface.requestMessage(json.toString(), new RequestMessageListener() {

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject resultObj = new JSONObject(result);
					if (!"0".equals(resultObj.optString("error"))) {
						handler.sendEmptyMessage(GET_GROUPINFO_ERROR);
						MyUtil.toastShort(MessageSettingActivity.this, resultObj.optString("msg"));
						dialog.dismiss();
						return;

					}
				} catch (Exception e) {
					MyUtil.toastShort(MessageSettingActivity.this, "退出失败");
					e.printStackTrace();
				}

				// The recent_chat row is removed on a background thread; finish does not wait for
				// it.
				CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {

					@Override
					public void run() {
						StringBuffer selection = new StringBuffer("jid");
						selection.append("= ? and ").append("type").append("=?");
						xmppInterface.getDatabaseManager().delete("recent_chat", selection.toString(),
								new String[] { jid, String.valueOf(type) });
					}
				});

				dialog.dismiss();
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			}

			@Override
			public void onError(String error) {
				MyUtil.toastShort(MessageSettingActivity.this, "退出失败");
				dialog.dismiss();
			};
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (xmppInterface != null) {
			MyUtil.writeLog(tag + "xmppInterface != null");
		} else {
			MyUtil.writeLog(tag + "xmppInterface == null");
			bindXMPPService();
		}
	};

	/**
	 * Replaces list with the rows from the conversation's member table and appends the "+" entry.
	 * An empty table moves on to the cached JSON. On an exception it moves on only when type is 0;
	 * otherwise the progress bar stays.
	 */
	private void getLocalGroupInfo() {
		if (xmppInterface != null) {
			String table = "contact_group_member_" + StringUtils.parseName(MessageSettingActivity.this.jid);
			try {
				list = xmppInterface.getDatabaseManager().queryGroupMemberInfo(table);
				if (!list.isEmpty() && list != null) {
					GroupMemberInfo gmi = new GroupMemberInfo();
					gmi.nickname = "+";
					gmi.picurl = "+";
					gmi.userJid = "+";
					gmi.nickname = "+";
					gmi.uuid = "+";
					list.add(gmi);
					adapter = new SelectedContactsAdapter(this, list);
					gridview.setAdapter(adapter);
					message_setting_progress.setVisibility(View.GONE);
				} else {
					handler.sendEmptyMessage(GET_LOACL_GROUPINFO_ERROR);
				}
			} catch (Exception e) {
				MyUtil.writeLog(tag + "getLocalGroupInfo.exception: " + e.toString());
				if (type == 0) {
					handler.sendEmptyMessage(GET_LOACL_GROUPINFO_ERROR);
				}
			}
		}
	}

	/**
	 * Holds at most one pending read; getLocalContactInfo cancels any earlier one before starting
	 * another.
	 */
	private AsyncTask<Object, Void, String[]> mReadDBTask;

	/**
	 * Reads userName and remark from contacts_detail_record where userId equals the conversation
	 * JID. The three arguments are positional and must match the casts in doInBackground.
	 */
	private void getLocalContactInfo() {
		if (mReadDBTask != null && !mReadDBTask.isCancelled()) {
			mReadDBTask.cancel(true);
			mReadDBTask = null;
		}
		String[] columns = new String[] { "userName", "remark" };

		String selection = "userId" + "=?";
		String[] selectionArgs = new String[] { this.jid };
		mReadDBTask = new ReadDBTask();
		mAsyncTaskExecInterface.execute(mReadDBTask, columns, selection, selectionArgs);

	}

	class ReadDBTask extends AsyncTask<Object, Void, String[]> {

		@Override
		protected String[] doInBackground(Object... args) {
			Cursor c = null;
			String[] ret = new String[2];
			try {
				String[] columns = (String[]) args[0];
				String selection = (String) args[1];
				String[] selectionArgs = (String[]) args[2];

				c = xmppInterface.getDatabaseManager().query("contacts_detail_record", columns, selection, selectionArgs, null,
						null, null);
				if (c.moveToNext()) {
					ret[0] = c.getString(c.getColumnIndex("userName"));
					ret[1] = c.getString(c.getColumnIndex("remark"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String[] result) {
			message_setting_progress.setVisibility(View.GONE);
			if (result != null && result.length == 2) {
				String theUserName = result[0];
				String theRemark = result[1];
				GroupMemberInfo gmi = new GroupMemberInfo();
				gmi.nickname = theRemark;
				gmi.picurl = "";
				gmi.userJid = "";
				gmi.username = theUserName;
				gmi.uuid = "";
				gmi.roomJid = jid;
				// list can be null after getLocalGroupInfo assigned a query result.
				if (list == null) {
					list = new ArrayList<GroupMemberInfo>();
				}
				list.add(gmi);
				gmi = new GroupMemberInfo();
				gmi.nickname = "+";
				gmi.picurl = "+";
				gmi.userJid = "+";
				gmi.nickname = "+";
				gmi.uuid = "+";
				list.add(gmi);
				adapter = new SelectedContactsAdapter(MessageSettingActivity.this, list);
				gridview.setAdapter(adapter);
			}
		}

	}

	/**
	 * Last fallback. It parses GroupInfo.member, a JSON array of {nickName, jid}, and appends to
	 * the current list without clearing it. nickName also serves as username, and no uuid is set.
	 * On a JSONException it only logs, and the progress bar stays.
	 */
	private void getCacheGroupInfo() {
		if (xmppInterface != null) {
			GroupInfo gi = xmppInterface.getGroups().get(jid);
			if (gi != null && gi.member != null) {
				String memberInfo = gi.member;
				JSONArray array;
				try {
					array = new JSONArray(memberInfo);
					for (int i = 0; i < array.length(); i++) {
						GroupMemberInfo gmi = new GroupMemberInfo();
						gmi.nickname = array.optJSONObject(i).optString("nickName");
						gmi.username = gmi.nickname;
						gmi.userJid = array.optJSONObject(i).optString("jid");
						gmi.roomJid = jid;
						if (gmi.picurl == null || "".equals(gmi.picurl)) {
							gmi.picurl = MyUtil.getAvatarURL(MessageSettingActivity.this, gmi.userJid);
						}
						list.add(gmi);
					}
					GroupMemberInfo gmi = new GroupMemberInfo();
					gmi.nickname = "+";
					gmi.picurl = "+";
					gmi.userJid = "+";
					gmi.nickname = "+";
					gmi.uuid = "+";
					list.add(gmi);
					adapter = new SelectedContactsAdapter(MessageSettingActivity.this, list);
					gridview.setAdapter(adapter);
					message_setting_progress.setVisibility(View.GONE);
				} catch (JSONException e) {
					MyUtil.writeLog(tag + e.toString());
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyUtil.writeLog(tag + "unbindXMPPService()");
		unbindXMPPService();
	}

	private RequestParamsUtil rpu;
	/**
	 * errno "0" builds one entry from "data", using the conversation JID as userJid. It rewrites
	 * the member table (same prefix as groups) with the first list entry and then appends "+".
	 * Every other errno falls back to the contact record, and "2" also shows the server msg.
	 */
	private final Response.Listener<String> ResponseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			try {
				JSONObject resultObj = new JSONObject(response);
				MyUtil.writeLog(resultObj.toString());
				if ("0".equals(resultObj.optString("errno"))) {
					if (adapter != null) {
						adapter.mList.clear();
						adapter.notifyDataSetChanged();
					}
					JSONObject dataObj = resultObj.optJSONObject("data");
					GroupMemberInfo udi = new GroupMemberInfo();
					udi.username = dataObj.optString("username");
					udi.picurl = dataObj.optString("picurl");
					udi.nickname = dataObj.optString("nickName");
					udi.uuid = dataObj.optString("uuid");
					udi.userJid = MessageSettingActivity.this.jid;
					if (udi.picurl == null || "".equals(udi.picurl)) {
						udi.picurl = MyUtil.getAvatarURL(MessageSettingActivity.this, udi.userJid);
					}
					list.add(udi);

					String table = "contact_group_member_" + StringUtils.parseName(MessageSettingActivity.this.jid);
					xmppInterface.getDatabaseManager().deleteGroupMemberInfo(table);

					xmppInterface.getDatabaseManager().insertMemberInfo(table, list.get(0));

					GroupMemberInfo gmi = new GroupMemberInfo();
					gmi.nickname = "+";
					gmi.picurl = "+";
					gmi.userJid = "+";
					gmi.nickname = "+";
					gmi.uuid = "+";
					list.add(gmi);
					adapter.notifyDataSetChanged();
					message_setting_progress.setVisibility(View.GONE);
				} else if ("2".equals(resultObj.optString("errno"))) {
					MyUtil.toastShort(MessageSettingActivity.this, resultObj.optString("msg"));
					handler.sendEmptyMessage(GET_USERINFO_ERROR);
				} else {
					handler.sendEmptyMessage(GET_USERINFO_ERROR);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(GET_USERINFO_ERROR);
			}

		}
	};
	private final Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			MyUtil.writeLog(tag + error.getLocalizedMessage());
			requestQueue.cancelAll(tag);
			handler.sendEmptyMessage(GET_USERINFO_ERROR);
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		back();
	}

	private void back() {
		this.finish();
		MyUtil.setBackActivityAnimation(this);
	}

	private void setListener() {
		back.setOnClickListener(this);
		notify.setOnChangedListener(new OnChangedListener() {
			// Ignores checkState and flips the cached block between 0 and 1, then writes it to
			// contact_friends.block (by userJid) or contact_group.block (by roomJid). E.g. block 0
			// becomes 1, and the row is updated to block=1. With no cached entry, 0 is written.
			// The local jid holds the column name and hides the field, hence
			// MessageSettingActivity.this.jid.
			public void onChanged(boolean checkState) {
				if (xmppInterface == null || xmppInterface.getDatabaseManager() == null) {
					return;
				}

				String table = null;
				String block = null;
				String jid = null;
				int blockValue = 0;
				if (type == 0) {
					table = "contact_friends";
					block = "block";
					jid = "userJid";
					FriendsInfo mFriendsInfo = xmppInterface.getFriends().get(MessageSettingActivity.this.jid);
					if (mFriendsInfo != null) {
						if (mFriendsInfo.block == 0) {
							mFriendsInfo.block = 1;
						} else if (mFriendsInfo.block == 1) {
							mFriendsInfo.block = 0;
						}
						blockValue = mFriendsInfo.block;
					}
				} else if (type == 1) {
					table = "contact_group";
					block = "block";
					jid = "roomJid";
					GroupInfo mGroupInfo = xmppInterface.getGroups().get(MessageSettingActivity.this.jid);
					if (mGroupInfo != null) {
						if (mGroupInfo.block == 0) {
							mGroupInfo.block = 1;
						} else if (mGroupInfo.block == 1) {
							mGroupInfo.block = 0;
						}
						blockValue = mGroupInfo.block;
					}

				} else {
					return;
				}

				ContentValues values = new ContentValues();
				values.put(block, blockValue);
				xmppInterface.getDatabaseManager().update(table, values, jid + "=? ", new String[] { MessageSettingActivity.this.jid });

			}
		});

		toTop.setOnChangedListener(new OnChangedListener() {

			@Override
			public void onChanged(boolean checkState) {
				if (xmppInterface != null) {
					// 取消置顶
					if (mTop > 0) {
						mTop = 0;
					}
					// 设置置顶
					else {
						mTop = System.currentTimeMillis();
					}
					Logger.d("mTop", mTop);
					xmppInterface.getDatabaseManager().updateTopRecent(jid, type, mTop);
				}
			}

		});

		clear.setOnClickListener(this);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes list directly, so list and the grid must stay in the same
				// order. For groups, the loop's local jid only lives inside the loop, so "roomJid"
				// gets the field value. For a one-to-one chat, the other user is entry 0.
				GroupMemberInfo gmi = list.get(position);
				if ("+".equals(gmi.picurl)) {
					if (!MyUtil.hasInternet(MessageSettingActivity.this)) {
						MyUtil.toastShort(
								getApplicationContext(),
								(getApplicationContext().getResources().getString(R.string.network_exception)));
					} else {
						Intent intent = new Intent(getApplicationContext(), ChooseContactsActivity.class);
						List<String> memberJids = new ArrayList<String>();
						// 群聊
						if (type != 0) {
							for (int i = 0; i < list.size() - 1; i++) {
								GroupMemberInfo memberInfo = list.get(i);
								String jid = memberInfo.userJid;
								memberJids.add(jid);
							}
							intent.putExtra("roomJid", jid);
							intent.putExtra("memberJids", (ArrayList) memberJids);
							intent.putExtra("isAddMember", true);
						}
						// 单聊
						else {
							memberJids.add(list.get(0).userJid);
							intent.putExtra("memberJids", (ArrayList) memberJids);
							intent.putExtra("isAddMember", false);
						}
						// The result comes back in onActivityResult.
						startActivityForResult(intent, 10086);
						MyUtil.setActivityAnimation(MessageSettingActivity.this);
					}
				} else {
					Intent intent = new Intent(getApplicationContext(), ContactsDetailActvity.class);
					ContactBean cb = new ContactBean();
					MyUtil.writeLog(tag + gmi.toString());
					cb.setPortraitUrl(gmi.picurl);
					cb.setDisplayName(gmi.username);
					cb.setUserName(gmi.username);
					cb.setUuid(gmi.uuid);
					cb.setUserId(gmi.userJid);
					// Status 0 marks a friend, with the remark taken from the friend's nickName; 1
					// marks a non-friend; -1 means the service is not bound.
					if (xmppInterface != null) {
						Map<String, FriendsInfo> friends = xmppInterface.getFriends();
						if (friends != null && (friends.get(gmi.userJid) != null)) {
							cb.setStatus(0);
							cb.setRemark(friends.get(gmi.userJid).nickName);
						} else {
							cb.setStatus(1);
						}
					} else {
						cb.setStatus(-1);
					}

					intent.putExtra("ContactBean", cb);
					intent.putExtra("redirectType", 0);
					intent.putExtra("type", type);
					startActivity(intent);
					MyUtil.setActivityAnimation(MessageSettingActivity.this);
				}
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			type = 1;
			if (xmppInterface == null) {
				bindXMPPService();
			} else {
				getRoomUsers(jid);
			}
		}
	}
}
