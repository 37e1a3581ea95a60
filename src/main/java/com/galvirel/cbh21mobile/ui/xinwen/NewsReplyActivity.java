/*
 * Shows the replies to one article as a two-group expandable list, hot replies first and latest
 * replies second, with pull-down reload and pull-up paging. requestData posts a Volley request
 * tagged with tag, and ResponseListener or ResponseErrorListener handles the answer. A parsed
 * answer reaches prepareListData through the REQUEST_DATA_FINISH message on handler, which also
 * clears isLoading. prepareListData appends each page of latest replies to tempLatestList and
 * moves cursor to that list's size, so cursor is the offset of the next page. The same handler
 * takes messages from the reply popups to open the reply editor, reload after a sent reply, or
 * redraw on DING_SUCCESS, and a rightward fling on the list closes the screen.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.ConstantStatic;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshExpandableListView;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.NewsReplyAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ReplyEntity;
import com.galvirel.cbh21mobile.ui.xinwen.view.NewsReplyEditPop;
import com.galvirel.cbh21mobile.ui.xinwen.view.NewsReplyPop;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsReplyActivity extends BaseActivity implements
		View.OnClickListener,View.OnTouchListener,GestureDetector.OnGestureListener {

	/**
	 * The two group titles, hot then latest, rebuilt on each parsed page; they are also the keys
	 * of listDataChild.
	 */
	List<String> listDataHeader;
	/**
	 * Children for each group title; the adapter reads the same map when a child is clicked.
	 */
	Map<String, List<ReplyEntity>> listDataChild;
	LinearLayout titleLayout;
	RelativeLayout news_reply_pinglun_layout;
	RelativeLayout news_reply_first_layout;
	EditText news_reply_edit;
	ImageView news_reply_send;
	ImageView news_reply_close;
	ImageView news_reply_send_fake;
	ImageView title_back;
	TextView title_reply_text;
	TextView title_text;
	TextView news_reply_empty;
	LinearLayout news_reply_group_layout;
	String token;
	NewsReplyAdapter expandableListAdapter;
	ExpandableListView expandableListView;
	/**
	 * The reply being answered, taken from the last REPLY_ACTION message.
	 */
	ReplyEntity replyOfReplyEntity;
	PullToRefreshExpandableListView mPullToRefreshExpandableListView;
	RequestQueue requestQueue;
	
	private PopupWindow pop;
	SharedPreferencesUtil spu;
	private ProgressBar progress;
	
	
	private static final String tag = "NewsReplyActivity-->";
	private String programId = "";
	private String articleId = "";
	private String picsId = "";
	private String url = "";
	private String followListId = "";
	private String title = "";
	private String sharePic = "";


	/**
	 * Offset sent as the next page's cursor parameter: 0 for a fresh load, otherwise the number of
	 * latest replies gathered so far.
	 */
	private int cursor = 0;
	/**
	 * True while a request is in flight; both pull directions end at once instead of sending a
	 * second request.
	 */
	private boolean isLoading = false;
	private PopupWindow newsReplyPop;
	

    
    InputMethodManager imm;
    /**
     * Becomes true on the first answer with errno "0" and never goes back; until then showEditText
     * refuses to open the editor and requestData keeps the progress bar shown.
     */
    private boolean isLoadFinish;
    
	private static final int REQUEST_DATA_FINISH = 400;
	private static final int DING_SUCCESS = 401;
	private static final int REPLY_ACTION = 402;
	private static final int SEND_REPLY_SUCCESED = 403;

	/**
	 * Every latest reply loaded since the last reset; its size becomes cursor and, on later pages,
	 * it is the latest group's content.
	 */
	List<ReplyEntity> tempLatestList;

	/**
	 * Runs on the thread that builds the activity, so list and view updates from these messages
	 * happen on the UI thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_DATA_FINISH:
				JSONObject repay = (JSONObject) msg.obj;
				
				// A null obj, sent for an empty answer, a failed parse, a non-zero errno or a
				// missing data object, skips parsing but still ends the refresh below.
				if (repay != null && !"".equals(repay.toString())) {
					prepareListData(repay);
				}
                if(mPullToRefreshExpandableListView != null)
				    mPullToRefreshExpandableListView.onRefreshComplete();
				progress.setVisibility(View.GONE);
				isLoading = false;
				break;

			case REPLY_ACTION:
				// A reply popup sends the reply to answer; a new edit popup is built for it before
				// showEditText tries to show it.
				replyOfReplyEntity = (ReplyEntity) msg.obj;
				String toName = replyOfReplyEntity.getFollowId();
				pop = new NewsReplyEditPop().getPop(
						NewsReplyActivity.this, replyOfReplyEntity, handler);
				showEditText();
				break;
			case SEND_REPLY_SUCCESED:

				// Only an existing list needs resetting; a null one is created by prepareListData
				// when the next page arrives.
				if (tempLatestList != null)
					tempLatestList = new ArrayList<ReplyEntity>();
				// Reloads from offset 0 so the latest group is rebuilt from the first page instead
				// of appended to.
				cursor = 0;
				requestData(cursor);

				break;
			
			case DING_SUCCESS:
				if(expandableListAdapter != null) {
					expandableListAdapter.refresh();
				}
				break;
			}
			return false;
		}
	});
	/**
	 * Expects pop to be assigned already; both callers build it just before calling. Without a
	 * finished first load or a network connection it only shows a toast and leaves the popup
	 * hidden.
	 */
	private void showEditText() {

		if (!isLoadFinish) {
			MyUtil.toastShort(this, "数据未加载完毕,请稍候再试");
			return;
		}
		
		if (!MyUtil.hasInternet(this)) {
			MyUtil.toastShort(this, getResources().getString(R.string.network_exception));
			return;
		}

		pop.showAtLocation(news_reply_pinglun_layout, Gravity.BOTTOM, 0, 0);
		// The soft keyboard is toggled 100 ms later on a Timer thread, after showAtLocation has
		// returned, rather than in the same step.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 100);
	}

	private PullToRefreshBase.OnRefreshListener2<ExpandableListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ExpandableListView> refreshView) {
			
			// A busy or offline pull still has to call onRefreshComplete, or the pull header would
			// stay in its refreshing state.
			if(isLoading) {
				mPullToRefreshExpandableListView.onRefreshComplete();
        		return;
			}
			if(!MyUtil.hasInternet(NewsReplyActivity.this)) {
				mPullToRefreshExpandableListView.onRefreshComplete();
        		return;
			}
			
		
			if (tempLatestList != null)
				tempLatestList = new ArrayList<ReplyEntity>();
			// Starting again at offset 0 makes prepareListData replace both groups instead of
			// appending.
			cursor = 0;
			requestData(cursor);

		}

		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ExpandableListView> refreshView) {

			if(isLoading) {
				mPullToRefreshExpandableListView.onRefreshComplete();
        		return;
			}
			
			if(!MyUtil.hasInternet(NewsReplyActivity.this)) {
				mPullToRefreshExpandableListView.onRefreshComplete();
        		return;
			}
			
			// No reset here: the current cursor asks for the page after the replies already shown.
			requestData(cursor);

		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_reply_activity);
		// Opens the "account_info" preferences store through spu.
		spu = new SharedPreferencesUtil(this, "account_info");
		rpu = new RequestParamsUtil(this);
		imm = (InputMethodManager) getSystemService("input_method");
		
		programId = getIntent().getStringExtra("programId");
		followListId = getIntent().getStringExtra("followListId");
		title = getIntent().getStringExtra("title");
		MyUtil.writeLog(tag+"programId: "+programId);
		MyUtil.writeLog(tag+"followListId: "+followListId);
		MyUtil.writeLog(tag+"title: "+title);
		// setView must run first, because setListener attaches listeners to the views it finds.
		setView();
		setListener();
		if(!MyUtil.hasInternet(this)) {
			MyUtil.toastLong(this, getResources().getString(R.string.network_exception));
			// When offline at start the list stays hidden and nothing is requested; a later
			// pull-down can load it.
			mPullToRefreshExpandableListView.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
		} else {
			mPullToRefreshExpandableListView.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			requestData(cursor);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pop != null)
			pop.dismiss();
		if (requestQueue != null) {
			// Cancels every request tagged with tag, so Volley delivers no answer to this activity
			// after it is destroyed.
			requestQueue.cancelAll(tag);
		}
	}

	/**
	 * Finds the views, configures the pull-to-refresh list for both directions, and routes the
	 * list's touches through the gesture detector.
	 */
	private void setView() {
		this.progress = (ProgressBar) findViewById(R.id.news_reply_progress);
		progress.setVisibility(View.VISIBLE);
		
		news_reply_empty = (TextView) findViewById(R.id.news_reply_empty);
		news_reply_group_layout = (LinearLayout) findViewById(R.id.news_reply_group_layout);
		titleLayout = (LinearLayout) findViewById(R.id.news_reply_title_layout);
		title_reply_text = (TextView) findViewById(R.id.title_reply_text);
		title_text = (TextView) findViewById(R.id.title_text);
		title_back = (ImageView) findViewById(R.id.title_back);

		title_reply_text.setVisibility(View.GONE);
		title_text.setVisibility(View.GONE);

		news_reply_pinglun_layout = (RelativeLayout) findViewById(R.id.news_reply_pinglun_layout);
		news_reply_first_layout =  (RelativeLayout) findViewById(R.id.news_reply_first_layout);
		news_reply_close = (ImageView) findViewById(R.id.news_reply_close);
		news_reply_send = (ImageView) findViewById(R.id.news_reply_send);
		news_reply_send_fake = (ImageView) findViewById(R.id.news_reply_send_fake);
		news_reply_edit = (EditText) findViewById(R.id.news_reply_edit);
		mPullToRefreshExpandableListView = (PullToRefreshExpandableListView) findViewById(R.id.news_reply_listview);
		//配置pullToRefresh
		mPullToRefreshExpandableListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshExpandableListView.setOnRefreshListener(mOnRefreshListener);
		mPullToRefreshExpandableListView.setShowIndicator(false);

		expandableListView = mPullToRefreshExpandableListView.getRefreshableView();
		expandableListView.setSelected(false);
		expandableListView.setGroupIndicator(null);
		expandableListView.setDividerHeight(0);
		expandableListView.requestFocus();

		//注册手势监听器

		mGestureDetector = new GestureDetector(this);
		// Every touch on the list goes to onTouch and from there to mGestureDetector, which is how
		// onFling sees swipes.
		expandableListView.setOnTouchListener(this);

	}

	@Override
	public void onBackPressed() {
		if (pop != null)
			pop.dismiss();
		super.onBackPressed();
		MyUtil.setBackActivityAnimation(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.title_back:
			finish();
			MyUtil.setBackActivityAnimation(this);
			break;
		// Tapping the comment bar starts a top-level reply: an empty follow id and the list id as
		// the article id.
		case R.id.news_reply_pinglun_layout:
			ReplyEntity entity = new ReplyEntity();
			entity.setProgramId(programId);
			entity.setArticleId(followListId);
			entity.setFollowId("");
			MyUtil.writeLog(entity.toString());
			pop = new NewsReplyEditPop().getPop(
					NewsReplyActivity.this, entity, handler);
			showEditText();

			break;

		}
	}

	@SuppressWarnings("deprecation")
	private void setListener() {
		title_back.setOnClickListener(this);
		news_reply_pinglun_layout.setOnClickListener(this);
		news_reply_close.setOnClickListener(this);
		news_reply_send.setOnClickListener(this);
		news_reply_send_fake.setOnClickListener(this);

		// Group clicks are consumed, so the groups expanded when the adapter is created stay open.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true; // 使分组点击不展开
			}
		});
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(final ExpandableListView parent, final View v,
					final int groupPosition, final int childPosition, long id) {

				// The reply popup is placed by screen position: x is 20 dp from the left and y is
				// 99 dp above the clicked row's centre. For a row centred at y 500 px, where 99 dp
				// converts to 198 px, the popup is shown at y 302.
				int[] location = new int[2];  
				v.getLocationOnScreen(location);//返回的是view在屏幕上的坐标  
				
				Rect vRect = new Rect(location[0],location[1],location[0]+ v.getWidth(),location[1]+ v.getHeight());
				int xPos = MyUtil.dip2px(getApplicationContext(), 20);
				int yPos = vRect.centerY()-MyUtil.dip2px(getApplicationContext(), 99);
				
				// Looks up the clicked reply through the adapter's map, by group title and then
				// child position.
				newsReplyPop = new NewsReplyPop().getPop(getApplicationContext(), expandableListAdapter.listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition), handler);
			    newsReplyPop.showAtLocation(v, Gravity.NO_GRAVITY, xPos, yPos);

				return false;
			}
		});

		
		news_reply_edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send icon switches to its pressed image only for text of at least two
				// characters that is not all blanks. For example " a" qualifies, while "  " or "a"
				// does not.
				if (news_reply_edit.getText().length() >= 2
						&& !news_reply_edit.getText().toString().trim().equals("")) {
					news_reply_send.setImageResource(R.drawable.gou_press);
					String content = news_reply_edit.getText().toString();
				} else {
					news_reply_send.setImageResource(R.drawable.gou);
				}
			}

		});
		news_reply_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides news_reply_first_layout; gaining focus leaves it as it is.
				if (hasFocus == false) {
					news_reply_first_layout.setVisibility(View.GONE);
				}
			}
		});

	}
	private BasePostRequest request;

	/**
	 * The parameter shadows the field of the same name, so this request uses the value passed in,
	 * while prepareListData later reads the field.
	 */
	private void requestData(final int cursor) {
		//只在数据首次加载完成前显示progress_bar
		if(isLoadFinish)
			progress.setVisibility(View.GONE);
		else
			progress.setVisibility(View.VISIBLE);
		isLoading = true;
		// The application-wide queue is fetched on first use and kept for later requests and for
		// cancelAll in onDestroy.
		if (requestQueue == null) {
			requestQueue = CBH21Application.getInstance().getRequestQueue();
		}

		request = new BasePostRequest(this,
				"http://api.example/api.php?m=followList/followList.smpauth", ResponseListener,
				ResponseErrorListener);
		// A 5 second timeout with one retry and a backoff multiplier of 1.0.
		request.setRetryPolicy(new DefaultRetryPolicy(
				5 * 1000, 1, 1.0f));
		// Asks for 10 replies starting at the given offset.
		Map<String, String> params = rpu.getFollowListParams(programId, followListId, cursor+"", "10");
		// The tag lets onDestroy and the error listener cancel every request from this screen at
		// once.
		request.setTag(tag);
		request.setParams(params);
		requestQueue.add(request);

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// GestureDetector can pass a null first event, so both events are checked before their
		// positions are read.
		if (e1 == null || e2 == null)
			return false;
		// Only horizontal travel over verticalMinDistance pixels at more than minVelocity counts.
		// A leftward swipe is ignored, and a rightward one, such as from x 50 to x 400, finishes
		// the activity with the back animation.
		if (e1.getX() - e2.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			return false;
		} else if (e2.getX() - e1.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			finish();
			MyUtil.setBackActivityAnimation(this);
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every callback in this class returns false, so the detector reports the touch as
		// unhandled and the list keeps its own scrolling.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	
	}
	
	/**
	 * On failure it cancels everything tagged with tag and resets the loading state, but leaves
	 * isLoadFinish and the current list unchanged.
	 */
	private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			MyUtil.writeLog(tag+error.getLocalizedMessage());
			requestQueue.cancelAll(tag);
			progress.setVisibility(View.GONE);
			isLoading = false;
            if(mPullToRefreshExpandableListView != null)
    			mPullToRefreshExpandableListView.onRefreshComplete();
		}
	};
	private RequestParamsUtil rpu;
	
	/**
	 * Minimum horizontal travel in pixels for onFling to treat a swipe as a gesture.
	 */
	private int verticalMinDistance = 300;// 判断滑动的最小距离，可修改
	/**
	 * Minimum horizontal speed for onFling to treat a swipe as a gesture.
	 */
	private int minVelocity = 5;// 判断滑动最小速度，可修改
	private GestureDetector mGestureDetector;
	
	private Response.Listener<String> ResponseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// Every branch, including errors, posts REQUEST_DATA_FINISH, so isLoading is always
			// cleared once an answer arrives.
			if (!"".equals(response) && response != null) {
				try {
					JSONObject obj = new JSONObject(response);
					// Only errno "0" counts as success. Any other errno still resets the loading
					// state through the handler, so later pulls are accepted.
					if (obj.optString("errno").equals("0")) {
						isLoadFinish = true;
						progress.setVisibility(View.GONE);
						JSONObject data = obj.optJSONObject("data");
						Message msg = handler.obtainMessage(
								REQUEST_DATA_FINISH, data);
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(REQUEST_DATA_FINISH);
					}

				} catch (Exception e) {
					MyUtil.writeLog(tag+"response: " + e.toString());
					handler.sendEmptyMessage(REQUEST_DATA_FINISH);
				}
			} else {
				MyUtil.writeLog(tag+"response is null or empty");
				handler.sendEmptyMessage(REQUEST_DATA_FINISH);
			}
		}
	};

	/**
	 * The "newFollows" array decides the outcome. If it is missing, nothing else is read: the
	 * empty notice replaces the list only when no latest replies have been gathered, otherwise the
	 * current list stays. If it is present, both groups are rebuilt, and the page is either the
	 * first (field cursor 0) or appended to tempLatestList.
	 */
	private void prepareListData(JSONObject data) {
		JSONArray la = data.optJSONArray("newFollows");
		if(la == null) {
			if(tempLatestList == null || tempLatestList.isEmpty()) {  //没有数据时展示空提示
			news_reply_empty.setVisibility(View.VISIBLE);
			news_reply_group_layout.setVisibility(View.VISIBLE);
			mPullToRefreshExpandableListView.setVisibility(View.GONE);
			}
			return;
		} else {
			news_reply_empty.setVisibility(View.GONE);
			news_reply_group_layout.setVisibility(View.GONE);
			mPullToRefreshExpandableListView.setVisibility(View.VISIBLE);
		}

		
		// These response values overwrite the intent extras, and every reply entity built below
		// carries them.
		programId = data.optString("programId");
		articleId = data.optString("articleId");
		picsId = data.optString("picsId");
		url = data.optString("url");
		sharePic = data.optString("sharePic");
		// An empty title in the response keeps the title passed in the intent.
		if(data.optString("title") != null && !data.optString("title").equals("")) {
			title = data.optString("title");
		}
		listDataHeader = new ArrayList<String>();
		listDataHeader.add(getResources().getString(R.string.hot_reply));
		listDataHeader.add(getResources().getString(R.string.latest_reply));
		listDataChild = new HashMap<String, List<ReplyEntity>>();
		JSONArray hotArray = data.optJSONArray("hotFollows");
		List<ReplyEntity> hotReply = new ArrayList<ReplyEntity>();
		if (hotArray != null) {
			for (int i = 0; i < hotArray.length(); i++) {
				JSONObject hotObj = hotArray.optJSONObject(i);
				ReplyEntity entity = new ReplyEntity();
				
				entity.setContent(hotObj.optString("content"));
				entity.setFollowers(hotObj.optString("followers"));
				entity.setFollowId(hotObj.optString("followId"));
				// Appending "000" multiplies the numeric value by 1000; "12" becomes "12000".
				entity.setAddTime(hotObj.optString("addtime")+"000");
				entity.setTopNum(hotObj.optString("topNum"));
				entity.setProgramId(programId);
				entity.setTitle(title);
				entity.setArticleId(followListId);
				entity.setUrl(url);
				entity.setSharePic(sharePic);
				String name = "";
				// The label is the nickname followed by the bracketed location, such as "nick
				// [loc]"; without a nickname it is " [loc]".
				if(hotObj.optString("userNickName") != null && !hotObj.optString("userNickName").equals("")) {
					name = hotObj.optString("userNickName")+" ["+hotObj.optString("userLocation")+"]";
				} else {
					name = " ["+hotObj.optString("userLocation")+"]";
				}
				entity.setUserNickName(name);
				entity.setUserLocation(hotObj.optString("userLocation"));
				String pic = hotObj.optString("userHeadPic");
				// A missing picture and the literal text "null" are both stored as an empty
				// string.
				if(pic == null || "".equals(pic) || "null".equals(pic)) {
					entity.setUserHeadPic("");
				} else {
					entity.setUserHeadPic(pic);
				}
				hotReply.add(entity);
			}
			ConstantStatic.hotList = hotReply;

		}

		JSONArray latestArray = data.optJSONArray("newFollows");
		List<ReplyEntity> latestReply = new ArrayList<ReplyEntity>();
		if (latestArray != null) {
			for (int i = 0; i < latestArray.length(); i++) {
				JSONObject latestObj = latestArray.optJSONObject(i);
				ReplyEntity entity = new ReplyEntity();
				
				entity.setContent(latestObj.optString("content"));
				entity.setFollowers(latestObj.optString("followers"));
				entity.setFollowId(latestObj.optString("followId"));
				entity.setAddTime(latestObj.optString("addtime")+"000");
				entity.setTopNum(latestObj.optString("topNum"));
				entity.setArticleId(followListId);
				entity.setProgramId(programId);
				entity.setTitle(title);
				entity.setUrl(url);
				entity.setSharePic(sharePic);
				String name = "";
				if(latestObj.optString("userNickName") != null && !latestObj.optString("userNickName").equals("")) {
					name = latestObj.optString("userNickName")+" ["+latestObj.optString("userLocation")+"]";
				} else {
					name = " ["+latestObj.optString("userLocation")+"]";
				}
				entity.setUserNickName(name);
				entity.setUserLocation(latestObj.optString("userLocation"));
				String pic = latestObj.optString("userHeadPic");
				if(pic == null || "".equals(pic) || "null".equals(pic)) {
					entity.setUserHeadPic("");
				} else {
					entity.setUserHeadPic(pic);
				}
				latestReply.add(entity);
			}
			// Each page is appended, so after a first page of 10 and a second of 10 the list holds
			// 20 entries.
			if (tempLatestList != null) {
				tempLatestList.addAll(latestReply);
			} else {
				tempLatestList = new ArrayList<ReplyEntity>();
				tempLatestList.addAll(latestReply);

			}

		}


		// Reads the field, which is 0 only for a first load or reload; the group lists here are
		// fresh for such a load and the accumulated lists otherwise.
		if (cursor == 0) {
			listDataChild.clear();
			listDataChild.put(listDataHeader.get(0), hotReply);
			listDataChild.put(listDataHeader.get(1), latestReply);
		} else {
			listDataChild.put(listDataHeader.get(0), ConstantStatic.hotList);//cursor!=0时，要保证hotList依然是原始hotList
			listDataChild.put(listDataHeader.get(1), tempLatestList);
		}
		// The first parsed page creates the adapter and expands both groups; later pages swap its
		// data and refresh it.
		if (expandableListAdapter != null) {
			expandableListAdapter.listDataHeader = listDataHeader;
			expandableListAdapter.listDataChild = listDataChild;
			expandableListAdapter.refresh();

		} else {
			expandableListAdapter = new NewsReplyAdapter(this,
					listDataHeader, listDataChild);
			expandableListView.setAdapter(expandableListAdapter);
			expandableListView.expandGroup(0); //默认展开列表
			expandableListView.expandGroup(1);
		}
		// With the 20 entries above, cursor becomes 20 and the next pull-up asks for offset 20; an
		// empty page leaves cursor unchanged.
		if (tempLatestList.size() > 0) {
			cursor = tempLatestList.size();
		}

		
	}
	

}
