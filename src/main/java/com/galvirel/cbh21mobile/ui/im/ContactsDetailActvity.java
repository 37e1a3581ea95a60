/*
 * Shows the detail page for one contact passed in as a ContactBean extra. Name, remark and
 * portrait come from one of three places: the bean itself, a user-info POST request, or the local
 * contacts_detail_record table when there is no network or the request fails. After the XMPP
 * service binds, its friend and group maps and its database drive the notification and pin-to-top
 * switches and the main button, which either adds the contact as a friend or opens a chat.
 * Database reads and writes run as AsyncTasks on an executor built in onCreate, and starting a
 * task of one kind cancels the pending task of that kind.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.common.executor.AsyncTaskExecInterface;
import com.galvirel.cbh21mobile.common.executor.AsyncTaskExecManager;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.common.view.OnChangedListener;
import com.galvirel.cbh21mobile.ui.common.view.SlipButton;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.im.entity.ContactBean;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupInfo;
import com.galvirel.cbh21mobile.ui.im.interfaces.RequestMessageListener;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * @ClassName: ContactsDetailActvity
 * @Description: 联系人详情页面
 * 
 */
public class ContactsDetailActvity extends IMBaseActivity {
	private final String tag = ContactsDetailActvity.class.getSimpleName();
	/**
	 * Label placed before the remark text in tv_remark by setRemark.
	 */
	private final String PREFIX = "备注名:";
	private LinearLayout ll_loading, ll_userInfo;
	private TitleBarLayout mTitleBar;
	private TextView tv_contactsName, tv_remark;
	private Button btn_action;
	private NetworkImageView iv_portrait;
	private ImageButton ib_remark;
	/**
	 * The remark currently shown. An empty value hides tv_remark, and the dialog compares its text
	 * with this value before calling updateFriends.
	 */
	private String remark = "";
	private Dialog alertDialog;
	private EditText editText;
	/**
	 * Read from the "Position" extra with -1 as the default, and returned unchanged in the result
	 * Intent after a successful add.
	 */
	private int position = -1;
	/**
	 * Becomes true only after updateFriends succeeds. The main button then also writes the remark
	 * into match_contacts.
	 */
	private boolean isRemarkChanged = false;
	private AsyncTaskExecInterface mAsyncTaskExecInterface;
	/**
	 * One slot per task kind, so the execute methods can cancel the earlier task before starting a
	 * new one.
	 */
	private AsyncTask<Object, Void, Void> mReplaceDBTask;
	private AsyncTask<Object, Void, Void> mUpdateDBTask;
	private AsyncTask<Object, Void, String[]> mReadDBTask;
	private RequestParamsUtil rpu;
	private RequestQueue requestQueue;
	private BasePostRequest request;
	/**
	 * A redirectType of 1 hides the pin-to-top row. A type of 0 selects the friend tables and 1
	 * selects the group tables, and type is also part of the recent_chat key.
	 */
	private int redirectType, type;
	private NewsEntity newsEntity;

	private SlipButton notify_slip, to_top_slip;
	private LinearLayout settings_panel;
	private RelativeLayout newest_to_top_layout, newest_clear_layout;
	private View newest_to_top_line;
	/**
	 * Copy of the friend's or group's block flag. A value of 1 turns the notify switch off, and
	 * any other value turns it on.
	 */
	private int mBlock = 0;
	/**
	 * Pin timestamp from recent_chat.top. Any value above 0 means pinned, and 0 means not pinned.
	 */
	private long mTop = 0;
	private XMPPInterface xmppInterface;
	private Intent xmppServiceIntent;
	private ContactBean contactBean;
	private boolean isFriend = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_detail_activity);
		// May be null. It is only forwarded to ChatRoomActivity.
		newsEntity = (NewsEntity) getIntent().getSerializableExtra("NewsEntity");
		xmppServiceIntent = new Intent(this, XMPPService.class);
		AsyncTaskExecManager mAsyncTaskExecManager = new AsyncTaskExecManager();
		mAsyncTaskExecInterface = mAsyncTaskExecManager.build();
		rpu = new RequestParamsUtil(this);

		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		ll_userInfo = (LinearLayout) findViewById(R.id.ll_userInfo);
		mTitleBar = (TitleBarLayout) findViewById(R.id.title_bar);
		tv_contactsName = (TextView) findViewById(R.id.tv_contactsName);
		ib_remark = (ImageButton) findViewById(R.id.ib_remark);
		tv_remark = (TextView) findViewById(R.id.tv_remark);
		btn_action = (Button) findViewById(R.id.btn_action);
		iv_portrait = (NetworkImageView) findViewById(R.id.iv_portrait);

		settings_panel = (LinearLayout) findViewById(R.id.settings_panel);
		notify_slip = (SlipButton) findViewById(R.id.message_setting_newest_notify_slip);
		to_top_slip = (SlipButton) findViewById(R.id.message_setting_to_top_slip);
		newest_to_top_layout = (RelativeLayout) findViewById(R.id.newest_to_top_layout);
		newest_clear_layout = (RelativeLayout) findViewById(R.id.newest_clear_layout);
		newest_to_top_line = findViewById(R.id.newest_to_top_line);

		mTitleBar.setTitle(R.string.contacts_detail);
		mTitleBar.setLeftIv(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				MyUtil.setBackActivityAnimation(ContactsDetailActvity.this);

			}
		});
		Intent intent = getIntent();
		contactBean = (ContactBean) intent.getSerializableExtra("ContactBean");
		// Without a bean there is nothing to show, so the page closes before it binds the service
		// or installs any listeners.
		if (contactBean == null) {
			finish();
			MyUtil.setBackActivityAnimation(this);
			return;
		}
		position = intent.getIntExtra("Position", -1);
		redirectType = intent.getIntExtra("redirectType", 0);
		type = intent.getIntExtra("type", 0);
		// Binding is asynchronous, so xmppInterface stays null until onServiceConnected runs. The
		// listeners below check for this.
		bindXMPPService();
		notify_slip.setOnChangedListener(new OnChangedListener() {

			@Override
			public void onChanged(boolean checkState) {
				// The checkState argument is ignored. Instead the stored block flag is flipped, so
				// 0 becomes 1 and 1 becomes 0, and any other value is written back unchanged. If
				// the friend or group is not in the map, blockResult stays 0 and 0 is written.
				if (xmppInterface == null || xmppInterface.getDatabaseManager() == null) {
					return;
				}

				String table = null, block = null, jid = null;
				int blockResult = 0;

				// type selects the table and the key column: 0 uses contact_friends keyed by
				// userJid, 1 uses contact_group keyed by roomJid, and any other value does
				// nothing.
				if (type == 0) // 好友
				{
					block = "block";
					jid = "userJid";
					table = "contact_friends";
					FriendsInfo friendsInfo = xmppInterface.getFriends().get(contactBean.getUserId());
					if (friendsInfo != null) {
						if (friendsInfo.block == 0) {
							friendsInfo.block = 1;
						} else if (friendsInfo.block == 1) {
							friendsInfo.block = 0;
						}
						blockResult = friendsInfo.block;
					}
				} else if (type == 1) // 群组
				{
					block = "block";
					jid = "roomJid";
					table = "contact_group";
					GroupInfo groupInfo = xmppInterface.getGroups().get(contactBean.getUserId());
					if (groupInfo != null) {
						if (groupInfo.block == 0) {
							groupInfo.block = 1;
						} else if (groupInfo.block == 1) {
							groupInfo.block = 0;
						}
						blockResult = groupInfo.block;
					}
				} else {
					return;
				}

				ContentValues cv = new ContentValues();
				cv.put(block, blockResult);
				// This update runs on the UI thread, unlike the writes that go through
				// executeUpdateDB.
				xmppInterface.getDatabaseManager().update(table, cv, jid + "=? ",
						new String[] { contactBean.getUserId() });
			}
		});

		to_top_slip.setOnChangedListener(new OnChangedListener() {

			@Override
			public void onChanged(boolean checkState) {
				if (xmppInterface != null) {
					// 置顶时记录当前时间，取消置顶时清零
					mTop = mTop <= 0 ? System.currentTimeMillis() : 0;
					Logger.d("mTop", mTop);
					xmppInterface.getDatabaseManager().updateTopRecent(contactBean.getUserId(), type, mTop);
				}
			}
		});

		newest_clear_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (xmppInterface != null) {
					// Overwrites the shared type field with 0 before the delete, so the switch
					// handlers that read type later act on the friend tables.
					type = 0;
					xmppInterface.getDatabaseManager().deleteChatTable(contactBean.getUserId(), type);
				}
			}
		});

		ib_remark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showModifyRemarkDialog();
			}
		});
		btn_action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (xmppInterface != null) {
					final ContentValues cv = new ContentValues();
					// Status 1 takes the add-friend path. Any other status is treated as an
					// existing friend and opens the chat.
					if (1 == contactBean.getStatus()) {
						// Stops the signed-in user from adding their own JID.
						if (xmppInterface.getCurrentJID() != null
								&& xmppInterface.getCurrentJID().equals(contactBean.getUserId())) {
							Toast.makeText(ContactsDetailActvity.this, "不能添加自己作为联系人", Toast.LENGTH_SHORT).show();
						} else {
							xmppInterface.addFriends(contactBean.getUserId(), new RequestMessageListener() {

								@Override
								public void onSuccess(String result) {
									Toast.makeText(ContactsDetailActvity.this, "添加成功", Toast.LENGTH_SHORT).show();
									// cv is final because this callback fills it. The remark is
									// added only if it was changed in the dialog, and the status
									// is set to 0 in the match_contacts row keyed by phone.
									if (isRemarkChanged) {
										cv.put("remark", remark);
									}
									String requestPhoneNum = contactBean.getPhoneNum();
									// With no phone number, no row is updated, but the bean's
									// status still changes below.
									if (!TextUtils.isEmpty(requestPhoneNum)) {
										cv.put("status", 0);
										String whereClause = "phone=?";
										String[] whereArgs = new String[] { requestPhoneNum };
										executeUpdateDB("match_contacts", cv, whereClause, whereArgs);
									}
									// The bean, now with status 0, goes back to the caller with
									// RESULT_OK together with the original Position.
									contactBean.setStatus(0);
									Intent in = new Intent();
									in.putExtra("Position", position);
									in.putExtra("ContactBean", contactBean);
									setResult(Activity.RESULT_OK, in);
									finish();
								}

								@Override
								public void onError(String error) {
									handleSendDataError(error);
								}
							});
						}

					} else {// 此时的联系人是添加好的好友
						if (isRemarkChanged) {
							cv.put("remark", remark);
							// For an existing friend the remark row is matched by userId rather
							// than by phone.
							String whereClause = "userId=?";
							String[] whereArgs = new String[] { contactBean.getUserId() };
							executeUpdateDB("match_contacts", cv, whereClause, whereArgs);
						}
						// 跳到ChatRoomActivity
						Intent intent = new Intent(ContactsDetailActvity.this, ChatRoomActivity.class);
						intent.putExtra("jid", contactBean.getUserId());
						// Uses the bean's remark, which setRemark and the dialog keep up to date.
						intent.putExtra("alias", contactBean.getRemark());
						intent.putExtra("NewsEntity", newsEntity);
						startActivity(intent);
						MyUtil.setActivityAnimation(ContactsDetailActvity.this);
						finish();
					}
				}
			}
		});
	}

	/**
	 * Hides the user info and the remark button while the user-info request is in flight.
	 */
	private void showLoading() {
		ll_loading.setVisibility(View.VISIBLE);
		ll_userInfo.setVisibility(View.GONE);
		ib_remark.setVisibility(View.GONE);
	}

	private void showUserInfo() {
		ll_loading.setVisibility(View.GONE);
		ll_userInfo.setVisibility(View.VISIBLE);
		// The remark button appears only for friends who are not the signed-in user.
		if (isFriend && (xmppInterface.getCurrentJID() == null || !xmppInterface.getCurrentJID().equals(contactBean.getUserId()))) {
			ib_remark.setVisibility(View.VISIBLE);
		} else {
			ib_remark.setVisibility(View.GONE);
		}
	}

	/**
	 * A new task object is created each time because an AsyncTask instance can run only once.
	 * cancel(true) stops the previous task if it is still pending.
	 */
	private void executeReplaceDB(String table, String[] nameColumns, String[] values) {
		if (mReplaceDBTask != null && !mReplaceDBTask.isCancelled()) {
			mReplaceDBTask.cancel(true);
			mReplaceDBTask = null;
		}
		mReplaceDBTask = new ReplaceDBTask();
		mAsyncTaskExecInterface.execute(mReplaceDBTask, table, nameColumns, values);
	}

	private void executeUpdateDB(String table, ContentValues cv, String whereClause, String[] whereArgs) {
		if (mUpdateDBTask != null && !mUpdateDBTask.isCancelled()) {
			mUpdateDBTask.cancel(true);
			mUpdateDBTask = null;
		}
		mUpdateDBTask = new UpdateDBTask();
		mAsyncTaskExecInterface.execute(mUpdateDBTask, table, cv, whereClause, whereArgs);
	}

	/**
	 * Expects its arguments in the order table, column names, values. Exceptions are printed and
	 * swallowed, so a failed write gives no sign in the UI.
	 */
	class ReplaceDBTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... args) {
			try {
				String table = (String) args[0];
				String[] nameColumns = (String[]) args[1];
				String[] values = (String[]) args[2];
				xmppInterface.getDatabaseManager().replace(table, nameColumns, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Expects its arguments in the order table, ContentValues, where clause, where arguments.
	 * Errors are only printed.
	 */
	class UpdateDBTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... args) {
			try {
				String table = (String) args[0];
				ContentValues cv = (ContentValues) args[1];
				String whereClause = (String) args[2];
				String[] whereArgs = (String[]) args[3];
				xmppInterface.getDatabaseManager().update(table, cv, whereClause, whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Shows the service's error text, or a fixed failure message when that text is null or empty.
	 */
	private void handleSendDataError(String resultInfo) {
		if (!TextUtils.isEmpty(resultInfo)) {
			Toast.makeText(this, resultInfo, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds from the service. cancelAll(this) matches the setTag(this) on the request, so
		// Volley drops the pending user-info request and delivers none of its callbacks.
		unbindXMPPService();
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
	}

	private void updateTopAndNotify() {
		if (notify_slip == null || to_top_slip == null) {
			return;
		}

		// Turns stored state into switch positions: pinned when mTop > 0, and notify off only when
		// mBlock is 1.
		if (mTop > 0)
			to_top_slip.setChecked(true);
		else
			to_top_slip.setChecked(false);

		if (mBlock == 1) {
			notify_slip.setChecked(false);
		} else {
			notify_slip.setChecked(true);
		}
	}

	private ServiceConnection xmppServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			xmppInterface = ((XMPPService.XMPPBider) service).getImpl();
			ConnectionState state = xmppInterface.getConnectionStatus();
			// Calls connect only when the service is neither online nor already connecting, so no
			// second connection attempt starts.
			if (state != ConnectionState.ONLINE && state != ConnectionState.CONNECTING) {
				xmppInterface.connect();
			}
			// Must run after xmppInterface is set, because initPageData reads the friends map and
			// the database through it.
			initPageData();

			StringBuffer sb = new StringBuffer("jid");
			// Builds the selection "jid= ? and type=?" for the recent_chat lookup.
			sb.append("= ? and ").append("type").append("=?");

			if (type == 0) {
				FriendsInfo friendsInfo = xmppInterface.getFriends().get(contactBean.getUserId());
				if (friendsInfo != null) {
					mBlock = friendsInfo.block;
				}
			} else if (type == 1) {
				GroupInfo groupInfo = xmppInterface.getGroups().get(contactBean.getUserId());
				if (groupInfo != null) {
					mBlock = groupInfo.block;
				}
			}

			// Only the top column of the first matching row is used. If no row matches, mTop keeps
			// its current value.
			Cursor cursor = xmppInterface.getDatabaseManager().query("recent_chat",
					new String[] { "top" }, sb.toString(),
					new String[] { contactBean.getUserId(), String.valueOf(type) }, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				int top_index = cursor.getColumnIndex("top");
				mTop = cursor.getLong(top_index);
			}
			// Runs last so the switches show both the block flag and the pin state read above.
			updateTopAndNotify();
		}
	};

	private void bindXMPPService() {
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(xmppServiceIntent, xmppServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindXMPPService() {
		try {
			// unbindService throws IllegalArgumentException if the page never bound, for example
			// when onCreate finished early because the ContactBean was missing.
			unbindService(xmppServiceConnection);
			xmppInterface = null;
		} catch (IllegalArgumentException e) {
			// 服务未绑定时忽略
		}
	}

	private void initPageData() {
		// A contact counts as a friend when its userId is a key in the service's friends map.
		isFriend = xmppInterface.getFriends().get(contactBean.getUserId()) != null;

		// When the bean has no portrait URL, one is built from the userId.
		if (TextUtils.isEmpty(contactBean.getPortraitUrl())) {
			contactBean.setPortraitUrl(MyUtil.getAvatarURL(this, contactBean.getUserId()));
		}
		// 设置图像
		setPortrait(contactBean.getPortraitUrl());

		// Status -1 means the details must be fetched: from the network when online, or from the
		// local table otherwise. Any other status trusts the bean's fields and caches them.
		if (-1 == contactBean.getStatus()) {
			if (MyUtil.hasInternet(this)) {
				showLoading();// 显示加载中
				if (requestQueue == null) {
					requestQueue = CBH21Application.getInstance().getRequestQueue();
				}
				request = new BasePostRequest(this, "https://api.news.example/api.php?m=userinfo/userinfo.smpauth", ResponseListener, ResponseErrorListener);
				Map<String, String> params = rpu.getUserInfoParamJSON(this, contactBean.getUserId());
				// The tag lets onDestroy cancel this request.
				request.setTag(this);
				request.setParams(params);
				requestQueue.add(request);
			} else {
				readLocal(); // 从本地数据库中读取用户的信息
			}
		} else {
			setUserInfo();
			if (contactBean != null) {
				// Caches the bean's values in contacts_detail_record so that readLocal can fill
				// the page later without a network.
				executeReplaceDB("contacts_detail_record", new String[] {
						"phone", "portraitUrl",
						"remark", "userId",
						"userName" }, new String[] { contactBean.getPhoneNum(),
						contactBean.getPortraitUrl(), contactBean.getRemark(), contactBean.getUserId(),
						contactBean.getUserName() });
			}
		}

		// 执行显示的行为
		if (isFriend) {
			settings_panel.setVisibility(View.VISIBLE);
			btn_action.setText("开始聊天");
			// A redirectType of 1 hides the pin-to-top row and its divider line.
			if (1 == redirectType) {
				newest_to_top_layout.setVisibility(View.GONE);
				newest_to_top_line.setVisibility(View.GONE);
			} else {
				newest_to_top_layout.setVisibility(View.VISIBLE);
				newest_to_top_line.setVisibility(View.VISIBLE);
			}
		} else {
			settings_panel.setVisibility(View.GONE);
			btn_action.setText("添加到通讯录");
		}
		// Hides the remark button for non-friends and for the signed-in user.
		if (!isFriend || (xmppInterface.getCurrentJID() != null && xmppInterface.getCurrentJID().equals(contactBean.getUserId()))) {
			ib_remark.setVisibility(View.GONE);
		}
	}

	// 请求网络返回监听
	private final Response.Listener<String> ResponseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			try {
				JSONObject resultObj = new JSONObject(response);
				// errno "0" is success. errno "2" shows the server's msg and then falls back to
				// the local table. Any other errno, and any parse error, also falls back.
				if ("0".equals(resultObj.optString("errno"))) {// 获取用户信息成功
					JSONObject dataObj = resultObj.optJSONObject("data");
					String username = dataObj.optString("username");
					String nickname = dataObj.optString("nickName");
					if (!TextUtils.isEmpty(username)) {
						tv_contactsName.setText(username);
						// For friends the bean's remark is kept. For other contacts a non-empty
						// nickname replaces the remark, and otherwise the earlier remark stays.
						if (isFriend) {
							remark = contactBean.getRemark();
						} else {
							if (!TextUtils.isEmpty(nickname))
								remark = nickname;
						}
						setRemark();
						showUserInfo();
						// 插入数据库中 (联系人-详情表)
						if (contactBean != null) {
							// Caches the fetched username and the remark chosen above, replacing
							// any earlier row for this contact.
							executeReplaceDB("contacts_detail_record", new String[] {
									"phone", "portraitUrl",
									"remark", "userId",
									"userName" }, new String[] { contactBean.getPhoneNum(),
									contactBean.getPortraitUrl(), remark, contactBean.getUserId(), username });
						}
					} else {
						// An empty username is treated like a failed fetch.
						readLocal();
					}
				} else if ("2".equals(resultObj.optString("errno"))) {
					MyUtil.toastShort(ContactsDetailActvity.this, resultObj.optString("msg"));
					readLocal(); // 从本地数据库中读取用户的信息
				} else {
					readLocal(); // 从本地数据库中读取用户的信息
				}
			} catch (Exception e) {
				e.printStackTrace();
				readLocal(); // 从本地数据库中读取用户的信息
			}
		}
	};
	private final Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			// A network error also falls back to the local table.
			readLocal(); // 从本地数据库中读取用户的信息
		}
	};

	private void setPortrait(String portraitUrl) {
		// The default icon is shown while the image loads and also when it fails to load.
		iv_portrait.setDefaultImageResId(R.drawable.im_default_icon);
		iv_portrait.setErrorImageResId(R.drawable.im_default_icon);
		iv_portrait.setImageUrl(portraitUrl, CBH21Application.getInstance().getImageLoader());
	}

	private void readLocal() {
		if (mReadDBTask != null && !mReadDBTask.isCancelled()) {
			mReadDBTask.cancel(true);
			mReadDBTask = null;
		}
		final String[] nameColumns = new String[] { "userName", "remark",
				"portraitUrl" };
		// Looks up the cached row by userId. The page is filled later in ReadDBTask.onPostExecute.
		String selection = "userId=?";
		String[] selectionArgs = new String[] { contactBean.getUserId() };
		mReadDBTask = new ReadDBTask();
		mAsyncTaskExecInterface.execute(mReadDBTask, "contacts_detail_record", nameColumns, selection, selectionArgs);
	}

	private void setRemark() {
		// An empty remark hides the label and leaves the bean unchanged. A non-empty remark is
		// also copied into the bean.
		if (TextUtils.isEmpty(remark)) {
			tv_remark.setVisibility(View.GONE);
		} else {
			tv_remark.setText(PREFIX + remark);
			tv_remark.setVisibility(View.VISIBLE);
			contactBean.setRemark(remark);
		}
	}

	private void showModifyRemarkDialog() {
		// The dialog is built once and reused. Each time it opens, the field is reset to the
		// current remark.
		if (alertDialog == null) {
			alertDialog = new Dialog(this);
			alertDialog.setTitle("修改备注名");
			LayoutInflater mInflater = LayoutInflater.from(this);
			View view = mInflater.inflate(R.layout.edittext_dialog, null);
			editText = (EditText) view.findViewById(R.id.edittext);
			Button confirm = (Button) view.findViewById(R.id.confirm);
			Button cancel = (Button) view.findViewById(R.id.cancel);
			confirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (editText != null) {
						final String text = editText.getText().toString();
						// An unchanged remark makes no server call. The dialog closes straight
						// away, so the label only updates when onSuccess arrives.
						if (!text.equals(remark)) {
							xmppInterface.updateFriends(contactBean.getUserId(), text, new RequestMessageListener() {

								@Override
								public void onError(String error) {
									// On failure the remark, the bean and isRemarkChanged all stay
									// as they were.
									Toast.makeText(ContactsDetailActvity.this, error, Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onSuccess(String result) {
									contactBean.setRemark(text);
									isRemarkChanged = true;
									remark = text;
									setRemark();
								}
							});

						}
					}
					if (alertDialog != null) {
						alertDialog.dismiss();
					}
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (alertDialog != null) {
						alertDialog.dismiss();
					}
				}
			});
			alertDialog.setContentView(view);
		}
		if (editText != null) {
			editText.setText(remark);
		}
		if (alertDialog != null && !alertDialog.isShowing()) {
			alertDialog.show();
		}
	}

	private void setUserInfo() {
		// The name always comes from the bean. The remark is replaced only when the bean's remark
		// is non-empty.
		tv_contactsName.setText(contactBean.getUserName());
		if (!TextUtils.isEmpty(contactBean.getRemark())) {
			remark = contactBean.getRemark();
			setRemark();
		}
	}

	class ReadDBTask extends AsyncTask<Object, Void, String[]> {

		@Override
		protected String[] doInBackground(Object... args) {
			Cursor c = null;

			// Always returns a three-element array. When no row exists or an error occurs, all
			// three entries stay null.
			String[] result = new String[3];
			try {
				String table = (String) args[0];
				String[] nameColumns = (String[]) args[1];
				String selection = (String) args[2];
				String[] selectionArgs = (String[]) args[3];
				c = xmppInterface.getDatabaseManager().query(table, nameColumns, selection, selectionArgs, null, null, null);
				// Only the first matching row is read.
				if (c.moveToNext()) {
					result[0] = c.getString(c.getColumnIndex("userName"));
					result[1] = c.getString(c.getColumnIndex("remark"));
					result[2] = c.getString(c.getColumnIndex("portraitUrl"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Falls back to the bean when the cached userName is empty. The portrait is replaced
			// only by a non-empty cached URL.
			if (result != null && result.length == 3) {
				String theUserName = result[0];
				String theRemark = result[1];
				String thePortraitUrl = result[2];

				if (!TextUtils.isEmpty(theUserName)) { // 此处要考虑一种情况 userName 根本没有或删除
					tv_contactsName.setText(theUserName);
					remark = theRemark;
					setRemark();
				} else {
					setUserInfo();
				}

				if (!TextUtils.isEmpty(thePortraitUrl)) {
					// 设置图像
					iv_portrait.setImageUrl(thePortraitUrl, CBH21Application.getInstance().getImageLoader());
				}
			}
			// Always runs, so the loading view is hidden even when nothing was found.
			showUserInfo();
		}
	}
}
