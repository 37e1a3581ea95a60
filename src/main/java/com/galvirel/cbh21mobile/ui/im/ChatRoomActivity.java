/*
 * Shows one conversation, picked by the jid and type extras, and sends text, image, stock and news
 * messages through a bound XMPPService. Binding drives startup: onServiceConnected gives the
 * interface to ChatAdapter, registers this activity as the message listener, connects if needed,
 * loads the newest page from the database and marks the chat read. Database work runs on the
 * application's background thread, and results are posted back to the main thread through
 * mHandler. Outgoing messages are added to the adapter and written to recent chats. Incoming ones
 * arrive on the connection thread and are filtered by jid and type before reaching the list.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.account.entity.UserInfo;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.im.adapter.ChatAdapter;
import com.galvirel.cbh21mobile.ui.im.entity.BaseMessage;
import com.galvirel.cbh21mobile.ui.im.entity.ImageMessage;
import com.galvirel.cbh21mobile.ui.im.entity.MarketMessage;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.ui.im.entity.NewsMessage;
import com.galvirel.cbh21mobile.ui.im.entity.TextMessage;
import com.galvirel.cbh21mobile.ui.im.fragment.ContactListFragment;
import com.galvirel.cbh21mobile.ui.im.fragment.RecentChatFragment;
import com.galvirel.cbh21mobile.ui.im.interfaces.MessageListener;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;
import com.galvirel.cbh21mobile.ui.im.util.XMPPHelper;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalActivity;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 聊天界面（单聊type 0，群聊type 1）。传入jid、alias、type，可带NewsEntity（分享的新闻，先预览再发送）。
 * 可发文字（带表情）、图片（相册或拍照）、股票（自选股里选）和新闻（最近阅读里选）。
 * 消息先加到列表，由ChatAdapter在显示时交给服务发送；历史消息每次从库里取15条，滚到顶部时再取更早的。
 */
public class ChatRoomActivity extends IMBaseActivity implements MessageListener, View.OnClickListener {
	private static final String tag = "ChatRoomActivity-->";

	/**
	 * Request codes used with startActivityForResult; onActivityResult switches on them.
	 */
	private static final int REQUEST_SETTING = 1;
	private static final int REQUEST_ALBUM = 2;
	private static final int REQUEST_CAMERA = 3;
	private static final int REQUEST_STOCK = 4;
	private static final int REQUEST_NEWS = 5;
	/** 每页消息数，与DatabaseManager.queryChatMessages一致 */
	private static final int PAGE_SIZE = 15;

	private String mJid;
	private String mAlias;
	private int mType;
	private NewsEntity mNewsEntity;

	private TitleBarLayout mTitleBar;
	private ListView mListView;
	private ChatAdapter mAdapter;
	private EditText mInput;
	private View mFaceLayout;
	private ViewPager mFacePager;
	private View mAddMoreLayout;
	private View mNewsLayout;

	private Intent xmppServiceIntent;
	private XMPPInterface xmppInterface;
	/**
	 * Created on the main thread, so runnables posted from the background and connection threads
	 * update views there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * mHasMore turns false when a page returns fewer than PAGE_SIZE rows or the history is
	 * cleared, and is reset on every bind. mLoading keeps at most one query in flight and is only
	 * touched on the main thread.
	 */
	private boolean mHasMore = true;
	private boolean mLoading = false;
	/** 拍照保存的文件 */
	private File mCameraFile;
	/** 界面重建后服务还没绑上时选好的图片，第一页显示后再发 */
	private String mPendingImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_room);
		Intent intent = getIntent();
		mJid = intent.getStringExtra("jid");
		mAlias = intent.getStringExtra("alias");
		mType = intent.getIntExtra("type", 0);
		mNewsEntity = (NewsEntity) intent.getSerializableExtra("NewsEntity");
		// The photo path is restored so that a REQUEST_CAMERA result can still find the file if
		// the activity was recreated while the camera app was in front.
		if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) {
			mCameraFile = new File(savedInstanceState.getString("cameraFile"));
		}
		// With no jid there is nothing to show, so the activity closes before any view or binding
		// is set up. onDestroy then sees xmppServiceIntent as null and skips unbinding.
		if (TextUtils.isEmpty(mJid)) {
			finish();
			return;
		}
		// parseName keeps the part before the '@', so "user1@server/res" is titled "user1".
		if (TextUtils.isEmpty(mAlias)) {
			mAlias = StringUtils.parseName(mJid);
		}
		initView();
		// This must run after initView because showNews looks up the preview views. A null entity
		// just hides the preview.
		showNews(mNewsEntity);

		xmppServiceIntent = new Intent(this, XMPPService.class);
		// The service is started as well as bound, so it keeps running after this activity
		// unbinds.
		startService(xmppServiceIntent);
		// 整个聊天期间保持绑定，选图片、选股票时也能收到消息
		bindService(xmppServiceIntent, xmppServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initView() {
		mTitleBar = (TitleBarLayout) findViewById(R.id.title_bar);
		mTitleBar.setTitleRight(0);
		mTitleBar.setTitle(mAlias);
		mTitleBar.setLeftIv(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				MyUtil.setBackActivityAnimation(ChatRoomActivity.this);
			}
		});
		mTitleBar.setRightBtn(0, R.string.message_setting, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatRoomActivity.this, MessageSettingActivity.class);
				intent.putExtra("jid", mJid);
				intent.putExtra("alias", mAlias);
				intent.putExtra("type", mType);
				startActivityForResult(intent, REQUEST_SETTING);
				MyUtil.setActivityAnimation(ChatRoomActivity.this);
			}
		});

		mListView = (ListView) findViewById(R.id.msg_listView);
		mAdapter = new ChatAdapter(this, mJid, mType);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 停在最顶上时加载更早的消息
				if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && mAdapter.getCount() > 0) {
					// loadMessages ignores this while a load is running or when no earlier page
					// exists, so repeated idle events at the top do not stack queries.
					loadMessages(true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {
				// Touching the list closes both panels and the keyboard. Returning false lets the
				// list still scroll and handle the touch.
				hidePanels();
				hideKeyboard();
				return false;
			}
		});

		mInput = (EditText) findViewById(R.id.input);
		mInput.setOnClickListener(this);
		mFaceLayout = findViewById(R.id.face_ll);
		mFacePager = (ViewPager) findViewById(R.id.face_pager);
		mFacePager.setAdapter(new FacePagerAdapter());
		mAddMoreLayout = findViewById(R.id.chat_room_add_more_layout);
		mNewsLayout = findViewById(R.id.chat_room_news_layout);

		findViewById(R.id.send).setOnClickListener(this);
		findViewById(R.id.face_switch_btn).setOnClickListener(this);
		findViewById(R.id.more_action_btn).setOnClickListener(this);
		findViewById(R.id.add_more_zhao_pian_layout).setOnClickListener(this);
		findViewById(R.id.add_more_pai_zhao_layout).setOnClickListener(this);
		findViewById(R.id.add_more_gu_piao_layout).setOnClickListener(this);
		findViewById(R.id.add_more_zi_xun_layout).setOnClickListener(this);
		findViewById(R.id.chat_room_news_send).setOnClickListener(this);
		findViewById(R.id.chat_room_news_cancle).setOnClickListener(this);
	}

	private ServiceConnection xmppServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The listener is removed and the adapter is given null as well, so nothing keeps
			// handing messages to a disconnected service.
			if (xmppInterface != null) {
				xmppInterface.removeNewMessageListener(ChatRoomActivity.this);
			}
			xmppInterface = null;
			mAdapter.setXMPPInterface(null);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			xmppInterface = ((XMPPService.XMPPBider) service).getImpl();
			mAdapter.setXMPPInterface(xmppInterface);
			xmppInterface.registerNewMessage(ChatRoomActivity.this);
			ConnectionState state = xmppInterface.getConnectionStatus();
			// connect is skipped when already online or connecting, so a rebind does not start a
			// second connection attempt.
			if (state != ConnectionState.ONLINE && state != ConnectionState.CONNECTING) {
				xmppInterface.connect();
			}
			// Each bind reloads the first page and replaces the list, so earlier pages count as
			// available again.
			mHasMore = true;
			loadMessages(false);
			markRead();
		}
	};

	/**
	 * 在后台线程取消息。more为false时取最新一页并替换列表，为true时取列表第一条之前的一页加在前面
	 */
	private void loadMessages(final boolean more) {
		// Stops when there is no service or database, when a load is already running, or when
		// older messages are asked for after a short page.
		if (xmppInterface == null || xmppInterface.getDatabaseManager() == null || mLoading || (more && !mHasMore)) {
			return;
		}
		mLoading = true;
		// For an older page the cutoff is the date of the first message shown. The first page uses
		// Long.MAX_VALUE, which is above any timestamp.
		final long before = more && mAdapter.getCount() > 0 ? mAdapter.getItem(0).date : Long.MAX_VALUE;
		// The interface is copied to a local so the background runnable keeps it even if
		// onServiceDisconnected or onDestroy clears the field meanwhile.
		final XMPPInterface xmpp = xmppInterface;
		CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				final Cursor cursor = xmpp.getDatabaseManager().queryChatMessages(mJid, mType, before);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The cursor is closed right after updateMessage, so the adapter has to
						// read everything it needs during that call.
						mLoading = false;
						int count = cursor == null ? 0 : cursor.getCount();
						Logger.d(tag + "loadMessages", count);
						// A full page of 15 rows keeps mHasMore true. A page of 9 means the oldest
						// message has been reached, and scrolling to the top stops querying.
						mHasMore = count >= PAGE_SIZE;
						// An empty older page leaves the list untouched. The first page is passed
						// on even when it is empty or null, so it still replaces the list.
						if (more && count == 0) {
							if (cursor != null) {
								cursor.close();
							}
							return;
						}
						mAdapter.updateMessage(cursor, more);
						if (cursor != null) {
							cursor.close();
						}
						// Older rows are prepended, so index count is the message that was on top
						// before. With 15 new rows, the previous first item sits at index 15.
						if (more) {
							// 保持原来看的那条消息在原位置
							mListView.setSelection(count);
						} else {
							mListView.setSelection(mAdapter.getCount() - 1);
							// 第一页会替换列表，所以等它显示后再发，免得新消息被替换掉
							if (mPendingImage != null) {
								sendImage(mPendingImage);
								mPendingImage = null;
							}
						}
					}
				});
			}
		});
	}

	/**
	 * 把这个会话在最近聊天里标为已读
	 */
	private void markRead() {
		if (xmppInterface == null || xmppInterface.getDatabaseManager() == null) {
			return;
		}
		final XMPPInterface xmpp = xmppInterface;
		CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				// The row is matched on both jid and type, so a single chat and a group chat with
				// the same jid are kept apart.
				ContentValues values = new ContentValues();
				values.put("status", 1);
				xmpp.getDatabaseManager().update("recent_chat", values, "jid=? and type=?",
						new String[] { mJid, String.valueOf(mType) });
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			sendText();
			break;
		case R.id.input:
			hidePanels();
			break;
		case R.id.face_switch_btn:
			// Only one panel or the keyboard occupies the area below the input. Closing the face
			// panel brings the keyboard back, and opening it hides the keyboard and the more
			// panel.
			if (mFaceLayout.getVisibility() == View.VISIBLE) {
				mFaceLayout.setVisibility(View.GONE);
				showKeyboard();
			} else {
				hideKeyboard();
				mAddMoreLayout.setVisibility(View.GONE);
				mFaceLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.more_action_btn:
			if (mAddMoreLayout.getVisibility() == View.VISIBLE) {
				mAddMoreLayout.setVisibility(View.GONE);
			} else {
				hideKeyboard();
				mFaceLayout.setVisibility(View.GONE);
				mAddMoreLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.add_more_zhao_pian_layout: {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_ALBUM);
			hidePanels();
			break;
		}
		case R.id.add_more_pai_zhao_layout: {
			// getExternalFilesDir returns null when external storage is unavailable, and the
			// internal files directory is used instead.
			File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (dir == null) {
				dir = getFilesDir();
			}
			// The millisecond timestamp gives each shot its own file name.
			mCameraFile = new File(dir, "chat_" + System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
			// startActivityForResult throws when no app handles the capture intent. The exception
			// is caught so the user gets a toast instead of a crash.
			try {
				startActivityForResult(intent, REQUEST_CAMERA);
			} catch (Exception e) {
				MyUtil.toastShort(this, "无法打开相机");
			}
			hidePanels();
			break;
		}
		case R.id.add_more_gu_piao_layout: {
			// 自选股列表的选择模式，点一只股票即返回
			Intent intent = new Intent(this, OptionalActivity.class);
			intent.putExtra("handle", 1);
			startActivityForResult(intent, REQUEST_STOCK);
			MyUtil.setActivityAnimation(this);
			hidePanels();
			break;
		}
		case R.id.add_more_zi_xun_layout: {
			Intent intent = new Intent(this, RecentNewsActivity.class);
			startActivityForResult(intent, REQUEST_NEWS);
			MyUtil.setActivityAnimation(this);
			hidePanels();
			break;
		}
		case R.id.chat_room_news_send:
			// The preview is cleared only if sendMessage actually queued the message. While the
			// service is unbound, the preview stays so the user can tap send again.
			if (mNewsEntity != null && sendMessage(buildNewsMessage(mNewsEntity))) {
				clearNews();
			}
			break;
		case R.id.chat_room_news_cancle:
			clearNews();
			break;
		default:
			break;
		}
	}

	private void sendText() {
		Editable text = mInput.getText();
		// Input made only of whitespace is not sent, but other text is sent untrimmed.
		if (text == null || TextUtils.isEmpty(text.toString().trim())) {
			return;
		}
		TextMessage body = new TextMessage();
		body.content = text.toString();
		// The input is kept when sending fails, so nothing the user typed is lost.
		if (sendMessage(body)) {
			mInput.setText("");
		}
	}

	/**
	 * 新消息加到列表末尾，ChatAdapter显示它时交给服务发送；同时更新最近聊天
	 *
	 * @return 服务未绑定时返回false，消息不发
	 */
	private boolean sendMessage(BaseMessage body) {
		// Unlike sendImage, nothing is queued here. The message is dropped and the caller keeps
		// its own state.
		if (xmppInterface == null) {
			MyUtil.toastShort(this, "正在连接聊天服务器，请稍候");
			return false;
		}
		// 发送方显示名，对方不是好友时显示它
		body.invite = getMyName();
		final MessageInfo info = new MessageInfo();
		info.jid = mJid;
		// A random UUID gives each outgoing message its own pid, which is also what the
		// recent-chat entry records.
		info.pid = UUID.randomUUID().toString();
		info.direction = 1;
		info.status = 0;
		info.type = mType;
		info.date = System.currentTimeMillis();
		if (body instanceof ImageMessage) {
			// 本地路径也存下来，发送方显示本地图片
			info.message = ((ImageMessage) body).buildJson(true).toString();
		} else {
			info.message = body.buildJson().toString();
		}
		mAdapter.newMessage(info);
		mListView.setSelection(mAdapter.getCount() - 1);
		// The interface is copied to a local for the same reason as in loadMessages.
		final XMPPInterface xmpp = xmppInterface;
		CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				if (xmpp.getDatabaseManager() != null) {
					xmpp.getDatabaseManager().updateRecent(mJid, info.pid, info.direction, info.message, info.date, 1, 0L,
							mType);
				}
			}
		});
		return true;
	}

	/**
	 * The name is the nickname, then the user name, then the local part of the current XMPP jid,
	 * and an empty string when the service is unbound.
	 */
	private String getMyName() {
		UserInfo userInfo = CBH21Application.getInstance().getUserInfo();
		if (userInfo != null) {
			if (!TextUtils.isEmpty(userInfo.nickName)) {
				return userInfo.nickName;
			}
			if (!TextUtils.isEmpty(userInfo.userName)) {
				return userInfo.userName;
			}
		}
		return xmppInterface == null ? "" : StringUtils.parseName(xmppInterface.getCurrentJID());
	}

	/**
	 * 新闻类型"2"为专题，"3"为图集，其余为文章，分别对应消息类型5、6、4
	 */
	private NewsMessage buildNewsMessage(NewsEntity news) {
		NewsMessage body = new NewsMessage();
		String type = news.getType();
		String id = news.getArticleId();
		// Specials and picture sets fall back to their own id when the article id is empty.
		// Ordinary articles keep the article id even when it is empty.
		if ("2".equals(type)) {
			body.messageType = 5;
			if (TextUtils.isEmpty(id)) {
				id = news.getSpecialId();
			}
		} else if ("3".equals(type)) {
			body.messageType = 6;
			if (TextUtils.isEmpty(id)) {
				id = news.getPicsId();
			}
		} else {
			body.messageType = 4;
		}
		body.content = news.getTitle();
		body.articleId = id;
		body.programId = news.getProgramId();
		body.picUrl = getNewsPic(news);
		// The brief is preferred, and desc is used only when the brief is empty.
		body.description = TextUtils.isEmpty(news.getBreif()) ? news.getDesc() : news.getBreif();
		return body;
	}

	/**
	 * 新闻封面：分享图，没有时取缩略图列表(JSON数组)的第一张
	 */
	private String getNewsPic(NewsEntity news) {
		if (!TextUtils.isEmpty(news.getSharePic())) {
			return news.getSharePic();
		}
		try {
			// Missing or malformed picture-list text throws here and ends in the empty string, as
			// does an empty array.
			JSONArray array = new JSONArray(news.getPicUrls());
			if (array.length() > 0) {
				return array.getString(0);
			}
		} catch (Exception e) {
			// 没有缩略图
		}
		return "";
	}

	/**
	 * 在输入栏上方预览要分享的新闻
	 */
	private void showNews(NewsEntity news) {
		// The send button uses this field, so clearing the preview with null also drops the
		// pending news.
		mNewsEntity = news;
		if (news == null) {
			mNewsLayout.setVisibility(View.GONE);
			return;
		}
		NewsMessage body = buildNewsMessage(news);
		NetworkImageView pic = (NetworkImageView) findViewById(R.id.chat_room_news_pic);
		pic.setDefaultImageResId(R.drawable.newslist_item__common_defautl);
		// An empty URL is passed as null, so the view shows the default image instead of loading.
		pic.setImageUrl(TextUtils.isEmpty(body.picUrl) ? null : body.picUrl,
				CBH21Application.getInstance().getImageLoader());
		((TextView) findViewById(R.id.chat_room_news_title)).setText(body.content);
		((TextView) findViewById(R.id.chat_room_news_desc)).setText(body.description);
		String typeName;
		// The label follows the messageType that buildNewsMessage chose from the news type.
		switch (body.messageType) {
		case 5:
			typeName = "专题";
			break;
		case 6:
			typeName = "图集";
			break;
		default:
			typeName = "文章";
			break;
		}
		((TextView) findViewById(R.id.chat_room_news_type)).setText(typeName);
		mNewsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 新闻发出或取消后，联系人页也不再带着这条新闻进聊天
	 */
	private void clearNews() {
		showNews(null);
		RecentChatFragment.setNewsEntityNull = true;
		ContactListFragment.setNewsEntityNull = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored. After a cancelled photo, mCameraFile still points at a
		// path that may not exist.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_SETTING:
			// 退出群时带回data，结束聊天；清空聊天记录时没有data，清空列表
			if (data != null) {
				finish();
			} else {
				mAdapter.clearData();
				// The history was cleared, so there are no older pages to fetch.
				mHasMore = false;
			}
			break;
		case REQUEST_ALBUM:
			if (data != null && data.getData() != null) {
				// getImagePath may return null, and sendImage then shows the error toast.
				sendImage(getImagePath(data.getData()));
			}
			break;
		case REQUEST_CAMERA:
			// The camera writes to the EXTRA_OUTPUT file, so its existence confirms a photo was
			// saved.
			if (mCameraFile != null && mCameraFile.exists()) {
				sendImage(mCameraFile.getAbsolutePath());
			}
			break;
		case REQUEST_STOCK:
			if (data != null) {
				StockDetailsInfo stock = (StockDetailsInfo) data.getSerializableExtra("stock");
				if (stock != null) {
					MarketMessage body = new MarketMessage();
					// The stock's type is sent as a string. sendMessage's return value is ignored,
					// so the pick is lost if the service is unbound.
					body.KId = stock.marketId;
					body.KType = String.valueOf(stock.type);
					body.KName = stock.marketName;
					sendMessage(body);
				}
			}
			break;
		case REQUEST_NEWS:
			if (data != null) {
				// This replaces any current preview. Nothing is sent until the user taps the
				// preview's send button.
				showNews((NewsEntity) data.getSerializableExtra("NewsEntity"));
			}
			break;
		default:
			break;
		}
	}

	private void sendImage(String path) {
		// The path is checked before the service, so a bad pick reports an error even while
		// unbound.
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			MyUtil.toastShort(this, "无法读取图片");
			return;
		}
		// While the service is unbound, for example after the activity was recreated behind the
		// picker, the path is held until loadMessages shows the first page. Only the latest
		// pending image is kept.
		if (xmppInterface == null) {
			mPendingImage = path;
			return;
		}
		ImageMessage body = new ImageMessage();
		body.localUrl = path;
		sendMessage(body);
	}

	/**
	 * 相册返回的content://或file://地址转成文件路径
	 */
	private String getImagePath(Uri uri) {
		// File URIs carry the path directly, while content URIs are resolved through the DATA
		// column. The result is null when nothing matches or the query fails.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			Logger.d(tag + "getImagePath", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	// *************************************************************************************
	// 服务的消息回调（在连接线程上调用）

	@Override
	public void newMessage(final MessageInfo messageInfo, String from, boolean isDirector) {
		// Only messages from this conversation's jid (compared ignoring case) and of the same
		// single or group type reach the list. Everything else is ignored here.
		if (from == null || !from.equalsIgnoreCase(mJid) || messageInfo.type != mType) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.newMessage(messageInfo);
				mListView.setSelection(mAdapter.getCount() - 1);
				// The user is looking at the chat, so every incoming message marks it read again.
				markRead();
			}
		});
	}

	@Override
	public void messageError(final MessageInfo messageInfo, String fromJId, boolean squelchErrorList) {
		// Errors are filtered by jid only, not by type.
		if (fromJId == null || !fromJId.equalsIgnoreCase(mJid)) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.messageError(messageInfo);
			}
		});
	}

	// *************************************************************************************
	// 表情、面板和软键盘

	private void hidePanels() {
		mFaceLayout.setVisibility(View.GONE);
		mAddMoreLayout.setVisibility(View.GONE);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
	}

	private void showKeyboard() {
		mInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mInput, 0);
	}

	/**
	 * 在光标处插入表情
	 */
	private void insertFace(String key) {
		// getSelectionStart gives -1 when there is no cursor, so the face is inserted at the start
		// instead.
		int start = Math.max(mInput.getSelectionStart(), 0);
		mInput.getText().insert(start, XMPPHelper.convertNormalStringToSpannableString(this, key, false));
	}

	/**
	 * 删除光标前的一个表情或一个字
	 */
	private void deleteBeforeCursor() {
		Editable text = mInput.getText();
		int end = mInput.getSelectionStart();
		if (end <= 0) {
			return;
		}
		String before = text.subSequence(0, end).toString();
		int start = end - 1;
		// Example with cursor after "hi[abc]": if "[abc]" is a face-map key, all five characters
		// from '[' are deleted; otherwise only the "]".
		if (before.endsWith("]")) {
			int open = before.lastIndexOf('[');
			Map<String, Integer> faces = CBH21Application.getInstance().getFaceMap();
			// lastIndexOf takes the nearest '[', and the key compared runs from that bracket to
			// the cursor.
			if (open >= 0 && faces != null && faces.containsKey(before.substring(open))) {
				start = open;
			}
		}
		text.delete(start, end);
	}

	/**
	 * 表情分页：每页CBH21Application.NUM个表情加一个删除键，每行NUM_COLUMNS个
	 */
	private class FacePagerAdapter extends PagerAdapter {
		/**
		 * Page contents follow the face map's key iteration order.
		 */
		private List<String> mKeys = new ArrayList<String>();

		FacePagerAdapter() {
			Map<String, Integer> faces = CBH21Application.getInstance().getFaceMap();
			if (faces != null) {
				mKeys.addAll(faces.keySet());
			}
		}

		@Override
		public int getCount() {
			// This is ceiling division: if NUM were 20, 45 faces would give 3 pages, the last
			// holding 5.
			return (mKeys.size() + CBH21Application.NUM - 1) / CBH21Application.NUM;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int page) {
			int from = page * CBH21Application.NUM;
			int to = Math.min(from + CBH21Application.NUM, mKeys.size());
			// The sublist is copied so each grid keeps its own list, independent of mKeys.
			final List<String> keys = new ArrayList<String>(mKeys.subList(from, to));
			GridView grid = new GridView(ChatRoomActivity.this);
			grid.setNumColumns(CBH21Application.NUM_COLUMNS);
			grid.setAdapter(new FaceAdapter(keys));
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A position past the keys is the delete cell that FaceAdapter appends after
					// the faces.
					if (position < keys.size()) {
						insertFace(keys.get(position));
					} else {
						deleteBeforeCursor();
					}
				}
			});
			container.addView(grid);
			return grid;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// This works because instantiateItem returns the grid itself, which isViewFromObject
			// compares by identity.
			container.removeView((View) object);
		}
	}

	private class FaceAdapter extends BaseAdapter {
		private List<String> mKeys;

		FaceAdapter(List<String> keys) {
			mKeys = keys;
		}

		@Override
		public int getCount() {
			// 最后一格是删除键
			return mKeys.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position < mKeys.size() ? mKeys.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Cells are inflated without a parent, and recycled cells are reused as they are.
				convertView = LayoutInflater.from(ChatRoomActivity.this).inflate(R.layout.face, null);
			}
			ImageView face = (ImageView) convertView.findViewById(R.id.face_iv);
			if (position < mKeys.size()) {
				// The key came from the same face map, so the lookup finds the drawable id.
				face.setImageResource(CBH21Application.getInstance().getFaceMap().get(mKeys.get(position)));
			} else {
				face.setImageResource(android.R.drawable.ic_input_delete);
			}
			return convertView;
		}
	}

	/**
	 * The photo path is saved here and restored in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCameraFile != null) {
			outState.putString("cameraFile", mCameraFile.getAbsolutePath());
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes whichever panel is open. Only a press with no panel open leaves the
		// chat.
		if (mFaceLayout.getVisibility() == View.VISIBLE || mAddMoreLayout.getVisibility() == View.VISIBLE) {
			hidePanels();
			return;
		}
		super.onBackPressed();
		MyUtil.setBackActivityAnimation(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// On leaving, the listener is removed and the chat is marked read once more. markRead
		// captures the interface before the field is cleared.
		if (xmppInterface != null) {
			xmppInterface.removeNewMessageListener(this);
			markRead();
			xmppInterface = null;
		}
		// A non-null intent means bindService was attempted. Unbinding a connection that never
		// bound throws, and the exception is caught.
		if (xmppServiceIntent != null) {
			try {
				unbindService(xmppServiceConnection);
			} catch (Exception e) {
				// 没有绑定成功
			}
		}
	}
}
