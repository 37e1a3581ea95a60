/*
 * Shows the phone's contacts that have mobile numbers, matched against a server, in a sectioned
 * list with a letter sidebar and a search box. onCreate wires the views, binds the XMPP service
 * and starts an AsyncQueryHandler query of phone rows sorted by sort_key. onQueryComplete turns
 * the cursor into a map keyed by cleaned number, cached on the application, and hands the
 * comma-joined numbers to MatchDataTask. On a good reply the list is shown and WriteDBAsyncTask
 * stores it in the match_contacts table; when no list comes back, ReadDBAsyncTask rebuilds one
 * from that table joined with the cached map. A content observer on the contacts provider
 * requeries, at most once per ten seconds.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.common.executor.AsyncTaskExecInterface;
import com.galvirel.cbh21mobile.common.executor.AsyncTaskExecManager;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.im.adapter.MatchContactListAdapter;
import com.galvirel.cbh21mobile.ui.im.data.DatabaseManager;
import com.galvirel.cbh21mobile.ui.im.entity.ContactBean;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.ui.im.stickylistheaders.StickyListHeadersListView;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;
import com.galvirel.cbh21mobile.ui.im.view.CustomEditText;
import com.galvirel.cbh21mobile.ui.im.view.KeyboardLayout;
import com.galvirel.cbh21mobile.ui.im.view.Sidebar;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 联系人列表
 * 
 */
public class MatchContactsActivity extends IMBaseActivity {

	/**
	 * Query tokens: the initial query shows the progress dialog, and a requery forces the cached
	 * contacts map to be rebuilt from the new cursor.
	 */
	private static final int INIT_QUERY_TOKEN = 0;
	private static final int INIT_REQUERY_TOKEN = 1;

	/**
	 * Minimum gap in milliseconds between observer-driven requeries: 10 * 1000 = 10000.
	 */
	private static final long THRESHOLD_TIME = 10 * 1000;

	/**
	 * Used as both the connect timeout and the socket read timeout of the match request, in
	 * milliseconds.
	 */
	private static final int INT_CONNECTION_TIMEOUT = 8000;

	private final static String EMPTY_TEXT="没有匹配的联系人";
	/**
	 * Starts at 0, so the first contacts change always passes the threshold check.
	 */
	private long lastTimeOfCall = 0;
	private TitleBarLayout mTitleBar;
	private Sidebar mSidebar;

	private StickyListHeadersListView stickyList;// 联系人列表
	private CustomEditText mSearch;// 搜索框
	private TextView emptyView;

	private MatchContactListAdapter mAdapter;// 联系人列表的适配器

	/**
	 * Besides running queries, this handler also posts and cancels mRunnable, because
	 * AsyncQueryHandler is a Handler on the thread that created it.
	 */
	private AsyncQueryHandler asyncQueryHandler; // 异步查询数据库类对象

	private AsyncTaskExecInterface mAsyncTaskExecInterface;

	private MatchDataTask mMatchTask;// 匹配联系人任务
	private ReadDBAsyncTask mReadTask;// 读取数据库任务
	private WriteDBAsyncTask mWriteTask;// 写入数据库任务

	private static final String MESSAGE_PROGRESSDIALOG = "正在获取好友信息";
	private ProgressDialog progressDialog = null;

	private KeyboardLayout keyboardLayout;

	private static final int REQUESTCODE_ADD_TO_COTACTS = 100;

	private Intent xmppServiceIntent;
	/**
	 * Set when the service connects and cleared on unbind; the background tasks read it and treat
	 * null as unavailable.
	 */
	private XMPPInterface xmppInterface;
	private static final String MESSAGE_TOAST_FAIL = "获取好友信息失败";

	private void bindXMPPService() {
		bindService(xmppServiceIntent, xmppServiceConnection, BIND_AUTO_CREATE);
	}

	private ServiceConnection xmppServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Connects only when neither online nor already connecting, so a bind during a connect
			// attempt does not start a second one.
			xmppInterface = ((XMPPService.XMPPBider) service).getImpl();
			ConnectionState cs = xmppInterface.getConnectionStatus();
			if (cs != ConnectionState.ONLINE && cs != ConnectionState.CONNECTING) {
				xmppInterface.connect();
			}
		}

	};

	/**
	 * Posted with a delay to bring the sidebar back after the keyboard hides or the search box is
	 * cleared.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			mSidebar.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * The Handler is created during field initialisation, so onChange is delivered on the
	 * activity's main thread.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			long thisTimeOfCall = System.currentTimeMillis();
			// Example: with the last requery at t=0 s, a change at t=4 s is dropped and one at
			// t=12 s requeries; a dropped change is not retried later.
			if (thisTimeOfCall - lastTimeOfCall >= THRESHOLD_TIME) {
				lastTimeOfCall = System.currentTimeMillis();
				init(INIT_REQUERY_TOKEN);
			}
		}
	};

	private void unbindXMPPService() {
		// unbindService throws IllegalArgumentException when the connection is not bound; it is
		// swallowed so onDestroy can go on.
		try {
			unbindService(xmppServiceConnection);
			xmppInterface = null;
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.match_contacts_activity);
		xmppServiceIntent = new Intent(this, XMPPService.class);

		AsyncTaskExecManager taskExecManager = new AsyncTaskExecManager();
		mAsyncTaskExecInterface = taskExecManager.build();

		keyboardLayout = (KeyboardLayout) findViewById(R.id.keyboardLayout);
		keyboardLayout.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {

			@Override
			public void onKeyBoardStateChange(int state) {
				// A pending sidebar show is cancelled first, so a delayed show from an earlier
				// state cannot undo hiding it.
				asyncQueryHandler.removeCallbacks(mRunnable);
				switch (state) {
				case KeyboardLayout.KEYBOARD_STATE_SHOW:
					if (mSidebar != null) {
						mSidebar.setVisibility(View.GONE);
					}
					break;
				// The sidebar shows again after 1000 ms, only when the list has rows and the search
				// box is empty.
				case KeyboardLayout.KEYBOARD_STATE_HIDE:
					if (mSidebar != null && mAdapter != null && mAdapter.getCount() > 0 && mSearch != null
							&& TextUtils.isEmpty(mSearch.getText())) {
						asyncQueryHandler.postDelayed(mRunnable, 1000);
					}
					break;

				default:
					break;
				}
			}
		});
		mTitleBar = (TitleBarLayout) findViewById(R.id.title_bar);
		stickyList = (StickyListHeadersListView) findViewById(R.id.list);
		mSidebar = (Sidebar) findViewById(R.id.sidebar);
		emptyView = (TextView) findViewById(R.id.empty);

		mTitleBar.setTitleRight(0);
		mTitleBar.setTitle(R.string.match_contacts);
		mTitleBar.setLeftIv(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				MyUtil.setBackActivityAnimation(MatchContactsActivity.this);
			}
		});

		mSearch = (CustomEditText) findViewById(R.id.custom);
		mSearch.setHit(R.string.im_search_username);
		mSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mAdapter != null) {
					// Filtering runs on each keystroke through the adapter's Filter.
					mAdapter.getFilter().filter(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty query restores the empty view and shows the sidebar after 1000 ms;
				// while a query is typed no empty view is set.
				if (TextUtils.isEmpty(s)) {
					stickyList.setEmptyView(emptyView);
					asyncQueryHandler.removeCallbacks(mRunnable);
					asyncQueryHandler.postDelayed(mRunnable, 1000);
				} else {
					stickyList.setEmptyView(null);
				}
				mSearch.requestFocus();
			}
		});

		stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					ContactBean cb = (ContactBean) parent.getItemAtPosition(position);
					// The status value picks the action: 2 opens an SMS invite, 1 opens the detail
					// screen for a result only when a user id exists, 0 opens it without expecting
					// a result. Any exception here is caught so one bad row cannot crash the
					// click.
					switch (cb.getStatus()) {
					case 2:
						sendSms(cb.getPhoneNum());
						break;
					case 1:
						if (TextUtils.isEmpty(cb.getUserId())) {
							Toast.makeText(MatchContactsActivity.this, "获取用户信息失败，无法完成操作", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(MatchContactsActivity.this, ContactsDetailActvity.class);
							intent.putExtra("ContactBean", cb);
							startActivityForResult(intent, REQUESTCODE_ADD_TO_COTACTS);
						}
						break;
					case 0:
						Intent in = new Intent(MatchContactsActivity.this, ContactsDetailActvity.class);
						in.putExtra("ContactBean", cb);
						startActivity(in);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		stickyList.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {

			@Override
			public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
					boolean currentlySticky) {
				Logger.d("onHeaderClick itemPosition-->" + itemPosition + ", headerId-->" + headerId, currentlySticky);
			}
		});

		stickyList.setOnStickyHeaderChangedListener(new StickyListHeadersListView.OnStickyHeaderChangedListener() {

			@Override
			public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
				// The adapter is expected to be a SectionIndexer; the sidebar highlights the
				// section of the item under the sticky header.
				SectionIndexer adapter = (SectionIndexer) stickyList.getAdapter();
				mSidebar.setPosition(adapter.getSectionForPosition(itemPosition));
			}
		});
		stickyList.setOnStickyHeaderOffsetChangedListener(new StickyListHeadersListView.OnStickyHeaderOffsetChangedListener() {

			@Override
			public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
				// setAlpha needs API 11; the header fades as it is pushed up, e.g. offset 20 on a
				// 40 px header gives alpha 1 - 20/40 = 0.5.
				if (Build.VERSION.SDK_INT >= 11) {
					header.setAlpha(1 - (float) offset / header.getMeasuredHeight());
				}
			}
		});

		stickyList.setEmptyView(emptyView);
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		stickyList.setFastScrollEnabled(false);
		stickyList.setFastScrollAlwaysVisible(false);
		// Left blank until loading ends, when dismissProgressDialog sets the no-match text, so an
		// empty list does not show that message while loading.
		emptyView.setText("");
		mAdapter = new MatchContactListAdapter(this, mSidebar);
		stickyList.setAdapter(mAdapter);
		mSidebar.setListView(stickyList);
		mSidebar.setTextView((TextView) findViewById(R.id.floating_header));

		bindXMPPService();

		// Must be created before init, which calls startQuery on it.
		asyncQueryHandler = new MyAsyncQueryHandler(getContentResolver());
		init(INIT_QUERY_TOKEN);

		// With notifyForDescendants true, changes under any contacts URI trigger onChange.
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
	}

	private void sendSMS(String dest, String text) {
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(dest, null, text, null, null);
	}

	/**
	 * 异步查询手机联系人
	 * */
	private void init(int token) {
		// Only the first query shows the dialog; observer requeries refresh quietly.
		if (token == INIT_QUERY_TOKEN) {
			showProgressDialog(MESSAGE_PROGRESSDIALOG);
		}
		Uri uri = Phone.CONTENT_URI;
		// sort_key is fetched so getAlpha can derive the section letter; sorting by it with
		// localized collation keeps rows of one letter together.
		String[] projection = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, "sort_key", Phone.CONTACT_ID,
				Phone.PHOTO_ID, Phone.LOOKUP_KEY };

		asyncQueryHandler.startQuery(token, null, uri, projection, null, null, "sort_key COLLATE LOCALIZED asc");
	}

	private void handleGetDataError() {
		// An outstanding read is cancelled before a new one starts, so only the latest read can
		// update the adapter.
		if (mReadTask != null && !mReadTask.isCancelled()) {
			mReadTask.cancel(true);
			mReadTask = null;
		}
		mReadTask = new ReadDBAsyncTask();
		mAsyncTaskExecInterface.execute(mReadTask, new Void[0]);
	}

	/**
	 * 将联系人号码组装为逗号分隔的字符串
	 * */
	private String toContactsJson(LinkedHashMap<String, ContactBean> map) {
		// Joins the map keys with commas; keys {A, B, C} give "A,B,C" and an empty map gives "".
		// Keys are unique because they are map keys.
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, ContactBean>> iterator = map.entrySet().iterator();
		int index = 0;
		int size = map.size();
		while (iterator.hasNext()) {
			Map.Entry<String, ContactBean> entry = iterator.next();
			String number = entry.getKey();
			sb.append(number);
			if (index != size - 1) {
				sb.append(",");
			}
			index++;
		}
		return sb.toString();
	}

	/**
	 * 查询手机联系人
	 * */
	private LinkedHashMap<String, ContactBean> transferCursor2Map(Cursor cursor) {
		// Insertion order follows the sorted cursor; a later row with the same number replaces the
		// value but keeps the first row's position in the LinkedHashMap.
		LinkedHashMap<String, ContactBean> ret = new LinkedHashMap<String, ContactBean>();
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
				String sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));
				int contactId = cursor.getInt(cursor.getColumnIndex(Phone.CONTACT_ID));
				Long photoId = cursor.getLong(cursor.getColumnIndex(Phone.PHOTO_ID));
				String lookUpKey = cursor.getString(cursor.getColumnIndex(Phone.LOOKUP_KEY));

				if (!TextUtils.isEmpty(number)) {
					// Strips whitespace, hyphens and every "+86", e.g. "+86 123-4567" becomes
					// "1234567", so numbers compare equally with the user's own number and with
					// server rows.
					number = number.replaceAll("\\s+|-|\\+86", "");
				}
				String myPhoneNum = CBH21Application.getInstance().getPhoneNum();
				// Keeps only numbers MyUtil.isMobileNumber accepts, and leaves out the user's own
				// number.
				if (MyUtil.isMobileNumber(number) && !number.equals(myPhoneNum)) {
					String alpha = getAlpha(sortKey);
					ContactBean contact = new ContactBean();
					contact.setContactId(contactId);
					contact.setDisplayName(name);
					contact.setPhoneNum(number);
					contact.setSortKey(sortKey);
					contact.setAlpha(alpha);
					contact.setPhotoId(photoId);
					contact.setLookUpKey(lookUpKey);
					ret.put(number, contact);
				}
				cursor.moveToNext();
			}
		} else {
			return ret;
		}
		return ret;
	}

	/**
	 * 获取排序用的首字母，非英文字母返回"#"
	 * */
	private String getAlpha(String str) {
		// Null or blank input gives "#"; otherwise the first non-blank character is tested, e.g.
		// "zhang" gives "Z" and "1abc" gives "#".
		String sortKey;
		if (str == null) {
			sortKey = "#";
		} else if (str.trim().length() == 0) {
			sortKey = "#";
		} else {
			char c = str.trim().substring(0, 1).charAt(0);
			// 正则表达式，判断首字母是否是英文字母
			Pattern pattern = Pattern.compile("^[A-Za-z]+$");
			if (pattern.matcher(c + "").matches()) {
				sortKey = (c + "").toUpperCase();
			} else {
				sortKey = "#";
			}
		}
		return sortKey;
	}

	/**
	 * 获取联系人异步查询数据库类
	 * */
	private class MyAsyncQueryHandler extends AsyncQueryHandler {

		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// With no rows no match request is sent; only the dialog is closed and the no-match
			// text set.
			if (cursor == null || cursor.getCount() == 0) {
				dismissProgressDialog();
				return;
			}
			// The parsed contacts map is cached on the application and built from the cursor when
			// no cache exists yet or when a requery follows a contacts change, so the cache then
			// reflects the new cursor.
			LinkedHashMap<String, ContactBean> contacts = CBH21Application.getInstance().getContactsRestore();
			// The cache is reused on the initial query when present, so reopening the screen skips
			// parsing the cursor.
			if (contacts == null || token == INIT_REQUERY_TOKEN) {
				contacts = transferCursor2Map(cursor);
				CBH21Application.getInstance().setContactsRestore(contacts);
			}

			String strContacts = toContactsJson(contacts);

			// A running match is cancelled; a cancelled AsyncTask does not run onPostExecute, so
			// only the newest result reaches the list.
			if (mMatchTask != null && !mMatchTask.isCancelled()) {
				mMatchTask.cancel(true);
				mMatchTask = null;
			}
			mMatchTask = new MatchDataTask();
			mAsyncTaskExecInterface.execute(mMatchTask, new String[] { strContacts });
			super.onQueryComplete(token, cookie, cursor);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}

	/**
	 * 向服务器提交联系人号码，获取匹配结果
	 */
	class MatchDataTask extends AsyncTask<String, Void, List<ContactBean>> {

		@Override
		protected List<ContactBean> doInBackground(String... args) {
			List<ContactBean> list = null;
			try {
				String strContacts = args[0];
				String url = "https://api.news.example/api.php?m=matchContacts/matchContacts.smpauth";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("deviceId", MyUtil.getDeviceId(MatchContactsActivity.this)));
				params.add(new BasicNameValuePair("version", MyUtil.getCurrentVersion(MatchContactsActivity.this)));
				params.add(new BasicNameValuePair("clientType", "3"));
				params.add(new BasicNameValuePair("_tk", CBH21Application.getInstance().getToken()));

				params.add(new BasicNameValuePair("phone", strContacts));
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpClient client = new DefaultHttpClient();
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, INT_CONNECTION_TIMEOUT);
				client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, INT_CONNECTION_TIMEOUT);

				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response.getEntity());
					// The suffix "@" plus the XMPP service name is passed to the parser; if the
					// service is not bound yet, the exception is caught and null is returned,
					// which leads to the database read.
					String suffix = "@" + xmppInterface.getConnection().getServiceName();
					list = JsonParser.parseMatchContacts(MatchContactsActivity.this, strResult, suffix);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<ContactBean> list) {
			try {
				if (list == null) {
					handleGetDataError();
				} else {
					mAdapter.updateData(list);
					mWriteTask = new WriteDBAsyncTask();
					mAsyncTaskExecInterface.execute(mWriteTask, new List[] { list });
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dismissProgressDialog();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the reference is cleared, then the service is unbound and
		// the observer removed, undoing the set-up from onCreate.
		super.onDestroy();

		dismissProgressDialog();
		progressDialog = null;
		unbindXMPPService();
		getContentResolver().unregisterContentObserver(mObserver);
	}

	private void showProgressDialog(String message) {
		// One dialog is reused across calls; only its message is updated when it is already
		// showing.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		emptyView.setText(EMPTY_TEXT);
	}

	private void sendSms(String toPhoneNumber) {
		// The invite names the user's own phone number, or when that is empty the local part of
		// the current JID from Smack's StringUtils.parseName. The SMS app opens with the text
		// filled in through ACTION_SENDTO and sms_body, and nothing is sent without the user.
		String myPhone = CBH21Application.getInstance().getPhoneNum();
		String content = getString(
				R.string.invite_content,
				TextUtils.isEmpty(myPhone) ? StringUtils.parseName(xmppInterface.getCurrentJID()) : myPhone);
		Uri uri = Uri.parse("smsto://" + toPhoneNumber);
		Intent in = new Intent(Intent.ACTION_SENDTO, uri);
		in.putExtra("sms_body", content);
		startActivity(in);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen returns the row position and an updated bean; a missing position
		// defaults to -1 and is ignored.
		if (REQUESTCODE_ADD_TO_COTACTS == requestCode && RESULT_OK == resultCode && data != null) {
			int pos = data.getIntExtra("Position", -1);
			if (pos >= 0) {
				ContactBean cb = (ContactBean) data.getSerializableExtra("ContactBean");
				if (mAdapter != null) {
					mAdapter.updateData(pos, cb);
				}
			}
		}
	}

	class ReadDBAsyncTask extends AsyncTask<Void, Void, List<ContactBean>> {

		@Override
		protected List<ContactBean> doInBackground(Void... params) {
			List<ContactBean> list = null;
			// Returns null when the service, the adapter or its database manager is missing, which
			// onPostExecute reports with the failure toast.
			if (xmppInterface == null || mAdapter == null || xmppInterface.getDatabaseManager() == null) {
				return null;
			}
			Cursor cursor = xmppInterface.getDatabaseManager().query("match_contacts", null, null, null, null, null,
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					list = new ArrayList<ContactBean>();
					// Saved rows are joined with the cached contacts by phone number; rows whose
					// number is not in the cache are dropped, and with no cache at all the list
					// stays empty. Order follows the table, not the address book.
					Map<String, ContactBean> contacts = CBH21Application.getInstance().getContactsRestore();
					boolean noRestore = false;
					if (contacts == null) {
						noRestore = true;

					}
					while (!cursor.isAfterLast()) {
						String phone = cursor.getString(cursor.getColumnIndex("phone"));
						String portraitUrl = cursor.getString(cursor.getColumnIndex("portraitUrl"));
						int status = cursor.getInt(cursor.getColumnIndex("status"));
						String userId = cursor.getString(cursor.getColumnIndex("userId"));
						String userName = cursor.getString(cursor.getColumnIndex("userName"));
						if (!noRestore) {
							ContactBean cb = contacts.get(phone);
							if (cb != null) {
								cb.setStatus(status);
								cb.setPortraitUrl(portraitUrl);
								cb.setUserId(userId);
								cb.setUserName(userName);
								list.add(cb);
							}
						}

						cursor.moveToNext();
					}
				}
				cursor.close();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<ContactBean> result) {
			// A null or empty result shows the failure toast and leaves the list as it was.
			if (result != null && result.size() > 0) {
				mAdapter.updateData(result);
			} else {
				Toast.makeText(MatchContactsActivity.this, MESSAGE_TOAST_FAIL, Toast.LENGTH_SHORT).show();
			}
		}
	}

	class WriteDBAsyncTask extends AsyncTask<List<ContactBean>, Void, Boolean> {

		@Override
		protected Boolean doInBackground(List<ContactBean>... param) {
			// Returns false when the service or adapter is missing or the database manager is
			// null.
			List<ContactBean> list = param[0];
			boolean effect = false;
			if (xmppInterface == null || mAdapter == null) {
				return effect;
			}
			DatabaseManager dbManager = xmppInterface.getDatabaseManager();
			if (dbManager != null) {
				// Rows are written only into an empty table; when it already has rows, nothing is
				// written and false is returned.
				boolean empty = dbManager.checkTableEmpty("match_contacts");
				if (empty) {
					List<Object[]> values = new ArrayList<Object[]>();
					for (ContactBean cb : list) {
						// Value order must match the column names passed to batchInsert below.
						Object[] objects = { cb.getPhoneNum(), cb.getPortraitUrl(), cb.getStatus(), cb.getUserId(),
								cb.getDisplayName(), cb.getUserName() };
						values.add(objects);
					}
					effect = dbManager.batchInsert("match_contacts", new String[] { "phone", "portraitUrl", "status",
							"userId", "displayName", "userName" }, values);
				}
			}
			return effect;
		}
	}

}
