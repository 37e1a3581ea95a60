/*
 * Android screen for finding and inviting friends through an XMPP-backed chat service. onCreate
 * binds XMPPService, and the connection callback keeps the binder's interface in xmppInterface and
 * starts a connect unless one is already online or under way. A search from the button or the
 * keyboard's search action sends a "user/search" request through that interface; the shared
 * requestMessageListener parses the reply, opens the contact detail screen for the first match or
 * reports the failure, and closes the progress dialog. The other rows open contact matching, an
 * SMS composer or a WeChat text share, whose errors come back through mHandler.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.im.entity.ContactBean;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.interfaces.RequestMessageListener;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;
import com.galvirel.cbh21mobile.ui.im.view.CustomEditText;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加朋友
 */
public class AddFriendActivity extends IMBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener,
    PlatformActionListener {
  private TitleBarLayout mTitleBar;

  Button btn_search;

  RelativeLayout contacts_layout;

  RelativeLayout sms_layout;

  RelativeLayout wechat_layout;

  CustomEditText searchEdit;

  /**
   * Created lazily by showProgressDialog and then reused for every later search; stays null until
   * the first search.
   */
  private ProgressDialog progressDialog = null;

  private static final String MESSAGE_PROGRESSDIALOG = "正在搜索...";
  private static final String SEARCH_NO_RESULT = "没有找到该用户";
  private static final String SEARCH_INTERFACE_FAIL = "搜索失败";

  private Intent xmppServiceIntent;
  /**
   * Null until onServiceConnected runs and again after unbindXMPPService, so code that reads it
   * must expect null while the bind is pending.
   */
  private XMPPInterface xmppInterface;

  private ServiceConnection xmppServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder servicebinder) {
      xmppInterface = ((XMPPService.XMPPBider) servicebinder).getImpl();

      // Connects only when the state is neither ONLINE nor CONNECTING, so binding while an attempt
      // is in progress does not start a second one.
      ConnectionState state = xmppInterface.getConnectionStatus();
      if (state != ConnectionState.ONLINE && state != ConnectionState.CONNECTING) {
        xmppInterface.connect();
      }
    }
  };

  /**
   * The reply carries an "error" code string and a "data" field holding JSON text, for example
   * {"error":"0","data":"{\"list\":[...]}"}; "0" is success, "1" means no such user, anything else
   * is a generic failure.
   */
  private RequestMessageListener requestMessageListener = new RequestMessageListener() {

    @Override
    public void onSuccess(String result) {
      try {
        JSONObject resultObj = new JSONObject(result);
        if ("0".equals(resultObj.optString("error"))) {
          // "data" is a string, so it is parsed a second time; a missing field gives "", which
          // makes the JSONObject constructor throw and ends in the catch below.
          String dataStr = resultObj.optString("data");
          JSONObject dataObj = new JSONObject(dataStr);
          JSONArray list = dataObj.optJSONArray("list");
          if (list != null && list.length() > 0) {
            // Only the first entry of the list is shown, even when the search matches several
            // users.
            JSONObject obj = list.optJSONObject(0);
            String uuid = obj.optString("uuid");
            String userJid = obj.optString("userJid");
            String userName = obj.optString("userName");
            String picurl = obj.optString("picurl");
            String remark = obj.optString("nickName");
            // optString returns "" rather than null for a missing key, so the empty check is what
            // sends an absent nickName to the userName fallback.
            if (remark == null || "".equals(remark)) {
              remark = userName;
            }

            ContactBean cb = new ContactBean();
            cb.setUuid(uuid);
            cb.setUserId(userJid);
            cb.setUserName(userName);
            cb.setPortraitUrl(picurl);
            cb.setDisplayName(userName);
            cb.setRemark(remark);
            // If the service was unbound before the reply arrived, the status is left at
            // ContactBean's default; otherwise a roster entry keyed by userJid marks the user as
            // already a friend.
            if (xmppInterface != null) {
              Map<String, FriendsInfo> friends = xmppInterface.getFriends();
              if (null != friends && friends.get(userJid) != null) {
                cb.setStatus(0);// 是我的好友
              } else {
                cb.setStatus(1);// 不是我的好友
              }
            }

            Intent intent = new Intent(AddFriendActivity.this, ContactsDetailActvity.class);
            intent.putExtra("ContactBean", cb);
            startActivity(intent);
          } else {
            // 无对应记录
            toastFail(SEARCH_NO_RESULT);
          }
        } else if ("1".equals(resultObj.optString("error"))) {
          // 该用户不存在
          AlertDialog.Builder builder = new AlertDialog.Builder(AddFriendActivity.this);
          builder.setTitle("该用户不存在");
          builder.setMessage("无法找到该用户，请检查你查找的账号是否正确。");
          builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.show();
        } else {
          toastFail(SEARCH_INTERFACE_FAIL);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        toastFail(SEARCH_INTERFACE_FAIL);
      } finally {
        dismissProgressDialog();
      }
    }

    @Override
    public void onError(String error) {
      toastFail(SEARCH_INTERFACE_FAIL);
      dismissProgressDialog();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_friend);

    xmppServiceIntent = new Intent(this, XMPPService.class);

    // Share SDK callbacks (onError below) can arrive off the main thread, so they are forwarded
    // here with arg1 INT_SHARE_ERROR and the thrown object in obj, and the toast is shown from this handler.
    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // Messages are told apart by arg1, not what; only INT_SHARE_ERROR is handled.
        switch (msg.arg1) {
        case INT_SHARE_ERROR:
          if (msg.obj != null) {
            String ExpName = msg.obj.getClass().getSimpleName();
            // The exception is matched by simple class name, so only a missing WeChat client
            // produces a toast; other share errors are dropped.
            if ("WechatClientNotExistException".equals(ExpName)) {
              Toast.makeText(AddFriendActivity.this, R.string.wechat_client_inavailable, Toast.LENGTH_SHORT).show();
            }
          }
          break;
        }
      }
    };

    setView();
    setListener();
    
    // The service connects asynchronously, so a search made before onServiceConnected runs does
    // nothing.
    bindXMPPService();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // unbindXMPPService swallows the IllegalArgumentException that unbindService throws when this
    // connection is not bound.
    unbindXMPPService();
    
    // A dialog still showing when its activity is destroyed leaks its window, so it is closed
    // here.
    dismissProgressDialog();
  }

  private void setView() {
    mTitleBar = (TitleBarLayout) this.findViewById(R.id.title_bar);
    mTitleBar.setTitleRight(0);
    mTitleBar.setTitle(R.string.add_friend);
    mTitleBar.setLeftIv(0, new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
        MyUtil.setBackActivityAnimation(AddFriendActivity.this);
      }
    });

    btn_search = (Button) findViewById(R.id.btn_search);
    contacts_layout = (RelativeLayout) findViewById(R.id.add_friend_contacts_layout);
    sms_layout = (RelativeLayout) findViewById(R.id.add_friend_sms_layout);
    wechat_layout = (RelativeLayout) findViewById(R.id.add_friend_wechat_layout);
    searchEdit = (CustomEditText) findViewById(R.id.add_friend_search_edit);

    searchEdit.setHit(R.string.search_friend);
    searchEdit.enableActionSearch();
  }

  private void bindXMPPService() {
    bindService(xmppServiceIntent, xmppServiceConnection, BIND_AUTO_CREATE);
  }

  private void unbindXMPPService() {
    try {
      unbindService(xmppServiceConnection);
      if (xmppInterface != null)
        xmppInterface = null;
    } catch (IllegalArgumentException e) {
    }
  }

  /**
   * Rejects null or whitespace-only input with a toast, but sends the keyword untrimmed.
   */
  private void performSearch(String keyword) {
    if (keyword == null || TextUtils.isEmpty(keyword.trim())) {
      Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
      return;
    }
    
    // While the interface is null, no dialog is shown and no request is sent, so nothing needs
    // dismissing.
    if (xmppInterface != null) {
      showProgressDialog(MESSAGE_PROGRESSDIALOG);

      JSONObject json = JsonUtil.getBaseIQParamJSON(this, "user/search");
      // If a put fails, the exception is only logged and the request still goes out without that
      // field.
      try {
        json.put("screenType", MyUtil.getScreenType(this)); // 客户端屏幕类型
        json.put("keyword", keyword); // 关键词
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // The reply comes back through requestMessageListener, which is responsible for closing the
      // dialog.
      xmppInterface.requestMessage(json.toString(), requestMessageListener);
    }
  }

  private void toastFail(String error) {
    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
  }

  @Override
  public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
    // Returns true only for the search action, so other editor actions keep their default
    // handling.
    boolean isEnter = false;
    switch (actionId) {
    case EditorInfo.IME_ACTION_SEARCH:
      performSearch(tv.getText().toString());
      isEnter = true;
      break;
    }

    return isEnter;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btn_search:
      performSearch(searchEdit.getText().toString());
      break;
    case R.id.add_friend_contacts_layout: {
      Intent intent = new Intent(this, MatchContactsActivity.class);
      startActivity(intent);
      MyUtil.setActivityAnimation(this);
      break;
    }
    case R.id.add_friend_sms_layout:
      try {
        // The invite names the user's own phone number or, without one, the local part of the
        // current JID; for example, "user01@host/res" gives "user01".
        String myPhone = CBH21Application.getInstance().getPhoneNum();
        String searchKey;
        if (TextUtils.isEmpty(myPhone)) {
          searchKey = StringUtils.parseName(xmppInterface.getCurrentJID());
        } else {
          searchKey = myPhone;
        }

        String content = getString(R.string.invite_content, searchKey); // 邀请好友

        // An "smsto:" URI with no recipient opens the composer so the user picks the contact;
        // "sms_body" pre-fills the message.
        Uri uri = Uri.parse("smsto:");
        Intent in = new Intent(Intent.ACTION_SENDTO, uri);
        in.putExtra("sms_body", content);
        startActivity(in);
        MyUtil.setActivityAnimation(this);
      } catch (Exception e) {
        e.printStackTrace();
      }
      break;
    case R.id.add_friend_wechat_layout:
      try {
        String myPhone = CBH21Application.getInstance().getPhoneNum();
        String content = getString(R.string.invite_content, TextUtils.isEmpty(myPhone) ? StringUtils
            .parseName(xmppInterface.getCurrentJID()) : myPhone);

        // Shares as plain text; the outcome is reported through this activity's onComplete,
        // onCancel or onError.
        Platform plat = ShareSDK.getPlatform(this, Wechat.NAME);
        Wechat.ShareParams sp = new Wechat.ShareParams();
        sp.setTitle(getString(R.string.wechat_invite_title));
        sp.setText(content);
        sp.setShareType(Platform.SHARE_TEXT);

        plat.setPlatformActionListener(this);
        plat.share(sp);
      } catch (Exception e) {
        e.printStackTrace();
      }
      break;
    default:
      break;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // back() runs after the default handling to apply the back transition animation.
    back();
  }

  private void back() {
    this.finish();
    MyUtil.setBackActivityAnimation(this);
  }

  private void setListener() {
    contacts_layout.setOnClickListener(this);
    sms_layout.setOnClickListener(this);
    wechat_layout.setOnClickListener(this);
    btn_search.setOnClickListener(this);
    searchEdit.setOnEditorActionListener(this);
  }

  @Override
  public void onCancel(Platform plat, int action) {
  }

  @Override
  public void onComplete(Platform plat, int action, HashMap<String, Object> res) {

  }

  @Override
  public void onError(Platform plat, int action, Throwable t) {
    // Only arg1 and obj are set, matching exactly what handleMessage reads.
    Message m = mHandler.obtainMessage();
    m.arg1 = INT_SHARE_ERROR;
    m.obj = t;
    mHandler.sendMessage(m);
  }

  /**
   * The value only has to match between onError and the handler's switch.
   */
  private static final int INT_SHARE_ERROR = 1;
  private Handler mHandler;

  /**
   * Creates the dialog once, updates its message, and calls show only when it is hidden, so
   * repeated searches reuse one dialog.
   */
  private void showProgressDialog(String message) {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
    }
    progressDialog.setMessage(message);
    if (!progressDialog.isShowing()) {
      progressDialog.show();
    }
  }

  /**
   * Does nothing when the dialog was never created or is already hidden, so both listener
   * callbacks and onDestroy can call it.
   */
  private void dismissProgressDialog() {
    if (progressDialog != null) {
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }
  }
}
