/*
 * Shows the private-message screen: a two-page ViewPager with recent chats on page 0 and the
 * contact list on page 1, switched by swiping or by tapping the msg and contacts views. The title
 * bar's right button changes its icon and width with the page, and the title bar's tag records the
 * page so that one shared click listener opens either the chat picker or the add-friend screen.
 * XMPPService is started, bound in onCreate and onResume, and unbound in onPause. On connecting,
 * the activity registers as a status callback, shows the state under the title, connects if needed
 * and passes the interface to registered BindServiceListeners. An intent whose data string holds a
 * jid opens ChatRoomActivity at once.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.FontFragment;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.im.fragment.ContactListFragment;
import com.galvirel.cbh21mobile.ui.im.fragment.RecentChatFragment;
import com.galvirel.cbh21mobile.ui.im.interfaces.IConnectionStatusCallback;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.DisplayUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactsActivity extends IMBaseFragmentActivity implements RadioGroup.OnCheckedChangeListener,IConnectionStatusCallback{
    public TitleBarLayout mTitleBar;
    
    private ViewPager mViewPager;
    private View mContacts;
    private View mMsgView;
    private View mTips;
    private PopupWindow mPopupWindow;
    private Intent xmppServiceIntent;
    private RecentChatFragment mRecentChatFragment;
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Listeners that are told when the service interface becomes available or goes away; an
     * ArrayList, so adding the same listener twice makes it run twice.
     */
    private List<BindServiceListener> mBindServiceListeners = new ArrayList<BindServiceListener>();
    
    public interface BindServiceListener {
        public void bindService(XMPPInterface xmppInterface);
        public void unBindService();
    }
    
    /**
     * Null is ignored; listeners added after the service is already connected get no bindService
     * call until the next connection, so they should read getXmppInterface themselves.
     */
    public void registerBindServiceListener(BindServiceListener listener) {
        if (listener != null) {
        	mBindServiceListeners.add(listener);
        }
    }
    
    /**
     * 是否将最近联系人删除
     */
    private boolean isDele = false;
    /**
     * Makes the next switch to page 0 pass true to RecentChatFragment.notifyDataSetChanged; the
     * flag is cleared right after that call and also in onResume.
     */
    public void initDele(){
    	this.isDele = true;
    }
    /**
     * Removes only the first matching entry; null is ignored.
     */
    public void unRegisterBindServiceListener(BindServiceListener listener) {
        if (listener != null) {
        	mBindServiceListeners.remove(listener);
        }
    }
    
    private XMPPInterface xmppInterface;
    
    /**
     * Null until onServiceConnected runs, and null again after unbindXMPPService, so callers must
     * check.
     */
    public XMPPInterface getXmppInterface() {
        return xmppInterface;
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_activity);
        // Runs before initView so newsEntity is set before the pager adapter creates its
        // fragments, which receive it.
        parseIntentData(getIntent());
        xmppServiceIntent = new Intent(ContactsActivity.this,
                XMPPService.class);
        // Starting the service as well as binding keeps it running after onPause unbinds.
        startService(xmppServiceIntent);
        initView();
        bindXMPPService();
    }
    
    private NewsEntity newsEntity;
    private int width = 0;
    private int mComeFrom;
    
    /**
     * Reads the optional NewsEntity and come_from (default 0); a non-empty data string is treated
     * as a jid and opens ChatRoomActivity with alias and type (default 0) copied from the intent.
     */
    private void parseIntentData(Intent intent){
    	newsEntity = (NewsEntity)getIntent().getSerializableExtra("NewsEntity");
    	Logger.d("intent.getDataString()", intent.getDataString());
    	// Any value above zero makes finish() also open MainActivity.
    	mComeFrom = intent.getIntExtra("come_from", 0);
    	String jid = intent.getDataString();
    	if(!TextUtils.isEmpty(jid)){
    		Intent it = new Intent(this,ChatRoomActivity.class);
    		it.putExtra("jid", jid);
    		it.putExtra("alias", intent.getStringExtra("alias"));
    		it.putExtra("type", intent.getIntExtra("type", 0));
    		startActivity(it);
    		MyUtil.setActivityAnimation(this);
    	}
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntentData(intent);
    }
    private void initView() {
        mTitleBar = (TitleBarLayout) findViewById(R.id.title_bar);
        mTitleBar.setTitleRight(0);
        mTitleBar.setTitle(R.string.my_private_message);
        mTitleBar.setLeftIv(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
               MyUtil.setBackActivityAnimation(ContactsActivity.this);
            }
        });
        //获得RightBtn的布局参数
        layoutParams = mTitleBar.getmBtnRight().getLayoutParams();
        // Keeps the right button's layout width so the contacts page can restore it, while the
        // message page switches it to WRAP_CONTENT.
        width = layoutParams.width;
        //实例化pager
        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        mViewPager.setAdapter(adapter);
        mContacts = findViewById(R.id.contacts);
        mContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contacts view selects page 1 and the msg view selects page 0, matching the
                // adapter's order.
                mViewPager.setCurrentItem(1);
            }
        });
        
        mMsgView = findViewById(R.id.msg);
        mMsgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });
        mTips = findViewById(R.id.tips);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int state) {
            	Logger.d("onPageSelected", state);
            	switch (state) {
                case 0:
                    mMsgView.setSelected(true);
                    mContacts.setSelected(false);
	                // onClickListener reads this tag to decide which screen the right button
	                // opens.
	                mTitleBar.setTag(R.id.msg);
	                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
	                mTitleBar.getmBtnRight().setLayoutParams(layoutParams);
	                mTitleBar.setRightBtn(R.drawable.launch_chat, R.string.empty, onClickListener);
	                // mRecentChatFragment is null until the adapter has created page 0; the
	                // pending delete flag is passed once and then cleared.
	                if(mRecentChatFragment != null){
	                	mRecentChatFragment.notifyDataSetChanged(isDele);
	                	isDele = false;
	                }
                    break;
                default:
                	mMsgView.setSelected(false);
                    mContacts.setSelected(true);
                    mTitleBar.setTag(R.id.contacts);
                    layoutParams.width = width;
	                mTitleBar.getmBtnRight().setLayoutParams(layoutParams);
                    mTitleBar.setRightBtn(R.drawable.add_friends, R.string.empty, onClickListener);
                    break;
                }
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            	Logger.d("onPageScrollStateChanged", state);
            }
        });
        // Applies the page-0 state directly so the title bar is correct without depending on
        // onPageSelected firing for the initial page.
        mMsgView.setSelected(true);
        mContacts.setSelected(false);
        mTitleBar.setTag(R.id.msg);
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mTitleBar.getmBtnRight().setLayoutParams(layoutParams);
        mTitleBar.setRightBtn(R.drawable.launch_chat, R.string.empty, onClickListener);
        mViewPager.setCurrentItem(0);
    }
    
    /**
     * Dispatches on the tag set for the current page: contacts opens AddFriendActivity and msg
     * opens ChooseContactsActivity; the tag must already be set, which initView does before any
     * click can occur.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int index = (Integer)mTitleBar.getTag();
            if(R.id.contacts == index){
            	Intent intent = new Intent(ContactsActivity.this,AddFriendActivity.class);
            	startActivity(intent);
            } else if(R.id.msg == index){//发起聊天
                Intent intent = new Intent(ContactsActivity.this,ChooseContactsActivity.class);
                startActivity(intent);
            }
            MyUtil.setActivityAnimation(ContactsActivity.this);
        }
    };
    
    /**
     * Public so other components holding this activity can show or hide the tips view.
     */
    public void showTips(){
        mTips.setVisibility(View.VISIBLE);
    }
    
    public void hideTips(){
        mTips.setVisibility(View.GONE);
    }
    
    private ServiceConnection xmppServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Listeners are told before the status callback is removed.
            for (BindServiceListener listener : mBindServiceListeners) {
                listener.unBindService();
            }
            xmppInterface.unregisterConnectionStatusCallback(ContactsActivity.this);
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only works with the binder returned by XMPPService, which exposes its implementation
            // through getImpl.
            xmppInterface = ((XMPPService.XMPPBider)service)
                    .getImpl();
            xmppInterface.registerConnectionStatusCallback(ContactsActivity.this);
            ConnectionState state = xmppInterface.getConnectionStatus();
            Logger.d("onServiceConnected", state);
            // Calling the callback directly shows the current state at once instead of waiting for
            // the next change.
            connectionStateChanged(state);
            // A connect is started for any state other than ONLINE or CONNECTING, e.g.
            // DISCONNECTED or RECONNECT_DELAYED.
            if (state != ConnectionState.ONLINE && state != ConnectionState.CONNECTING) {
                xmppInterface.connect();
            }
            // Listeners receive the interface only after the connection attempt has been started.
            for (BindServiceListener listener : mBindServiceListeners) {
                listener.bindService(xmppInterface);
            }
        }
    };
    
    private void bindXMPPService() {
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(xmppServiceIntent, xmppServiceConnection,
                Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Clears any delete request left over from before the activity was paused.
        isDele = false;
        bindXMPPService();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding here is paired with binding in onResume, so the service is bound only while
        // the activity is in the foreground.
        unbindXMPPService();
    }
    
    private void unbindXMPPService() {
        try {
        	// Listeners are told even if the service never connected; the unbind itself only
        	// happens once onServiceConnected has set xmppInterface.
        	for (BindServiceListener listener : mBindServiceListeners) {
                listener.unBindService();
            }
        	if (xmppInterface != null) {
            	xmppInterface.unregisterConnectionStatusCallback(this);
                unbindService(xmppServiceConnection);
                xmppInterface = null;
            }
        } catch (Exception e) {
            // 如果bound本来就是false， 再次unbind时，则引发一个IllegalArgumentException异常
        }
    }
    
    /**
     * Page 0 creates a RecentChatFragment and keeps it in mRecentChatFragment for later refreshes;
     * any other position creates a ContactListFragment; both receive newsEntity.
     */
    FragmentPagerAdapter adapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {
        
        @Override
        public int getCount() {
            return 2;
        }
        
        @Override
        public Fragment getItem(int pos) {
        	FontFragment fragment = null;
            switch (pos) {
            case 0:
            	fragment = (mRecentChatFragment = RecentChatFragment.newInstance(newsEntity));
            	break;

            default:
            	fragment = ContactListFragment.newInstance(newsEntity);
            	break;
            }
            return fragment;
        }
        
    };
    
    public void showProgress() {
    }
    
    public void hideProgress() {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	Logger.d("onCheckedChanged", "onCheckedChanged");
        switch (checkedId) {
            
            case R.id.msg:
                mTitleBar.setTag(R.id.msg);
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mTitleBar.getmBtnRight().setLayoutParams(layoutParams);
                mTitleBar.setRightBtn(R.drawable.launch_chat, R.string.empty, onClickListener);
           
                break;
            default:
                mTitleBar.setTag(R.id.contacts);
                layoutParams.width = width;
                mTitleBar.getmBtnRight().setLayoutParams(layoutParams);
                mTitleBar.setRightBtn(R.drawable.add_friends, R.string.empty, onClickListener);
                break;
        }
    }
    
    /**
     * Computed once when the popup is first built and reused on every later show.
     */
    int xOffset = 0;
    int yOffset = 0;
    
    @SuppressWarnings("deprecation")
    private void showPopupWindow() {
        if (mPopupWindow == null) {
            // 获得view中的内容，
            View view = LayoutInflater.from(ContactsActivity.this).inflate(
                    R.layout.launch_chat_menu, null);
            
            // 声明popupwindow,设置popupwindow的大小
            mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // 设置popupwindow中的视图可点击，这行代码一定要添加它获得焦点，否则按钮点击事件不能响应
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.update();
            // A background drawable lets touches outside the popup dismiss it.
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            int[] location = new int[2];
            
            View v = mTitleBar.getmBtnRight();
            v.getLocationOnScreen(location);
            view.measure(0, 0);
            // Distance from the screen's right edge to the button's right edge, used with
            // Gravity.RIGHT; e.g. screen 1080, button at x 960 and width 100 gives 20.
            xOffset = getResources().getDisplayMetrics().widthPixels -
                    location[0] - v.getWidth();
            // Places the popup 5dp below the button's bottom edge.
            yOffset = location[1] + v.getHeight() + DisplayUtil.dip2px(
                    ContactsActivity.this, 5);
            TextView group_chat = (TextView)view.findViewById(R.id.group_chat);
            group_chat.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ContactsActivity.this,
                            ChooseContactsActivity.class);
                    startActivity(intent);
                    // Closes the menu after starting the chat picker.
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                }
            });
        }
        mPopupWindow.showAtLocation(mTitleBar.getmBtnRight(), Gravity.RIGHT
                | Gravity.TOP, xOffset, yOffset);
    }

	@Override
	public void finish() {
		super.finish();
		// When the screen was opened with come_from above zero, closing it goes to MainActivity
		// rather than to whatever was underneath.
		if(mComeFrom > 0){
			Intent it = new Intent(this,MainActivity.class);
			startActivity(it);
			 MyUtil.setBackActivityAnimation(ContactsActivity.this);
		}
	}
	
	@Override
    public void onBackPressed() {
		// super.onBackPressed finishes the activity, which runs the MainActivity redirect once.
		super.onBackPressed();
		MyUtil.setBackActivityAnimation(ContactsActivity.this);
    }

    /**
     * 连接状态回调
     */
    @Override
    public void connectionStateChanged(final ConnectionState connectedState) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (connectedState) {
                    case RECONNECT_NETWORK:
                        mTitleBar.setTitleSmall(R.string.conn_no_network);
                        break;
                    case RECONNECT_DELAYED:
                        mTitleBar.setTitleSmall(R.string.conn_reconnect);
                        break;
                    case DISCONNECTED:
                        mTitleBar.setTitleSmall(R.string.conn_disconnected);
                        break;
                    case CONNECTING:
                        mTitleBar.setTitleSmall(R.string.conn_connecting);
                        break;
                    case ONLINE:
                        // 连接成功
                        mTitleBar.setTitleSmall(null);
                        mTitleBar.getmTitleSmall().setVisibility(View.GONE);
                        break;
                    default:
                        mTitleBar.setTitleSmall(R.string.conn_disconnected);
                        break;
                }
            }
        });
    }
}
