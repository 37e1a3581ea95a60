/*
 * Lets the user tick contacts in a lettered, searchable list, then opens a one-to-one chat,
 * creates a group chat room, or adds members to an existing room. Contacts come from an XMPP
 * service that is bound in onResume and unbound in onPause. Once the binding connects, updateData
 * copies the friend list, marks existing room members and hands the list to the adapter. Each
 * ticked checkbox adds an avatar to a strip and an entry to selectedContactsMap, which the confirm
 * button reads to build JSON requests sent through the service. Creating a room is a chain: create
 * it, add members using the returned room id, join it, store a notice in the local database, and
 * open the chat screen.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.account.entity.UserInfo;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.im.adapter.ContactListAdapter;
import com.galvirel.cbh21mobile.ui.im.data.DatabaseManager;
import com.galvirel.cbh21mobile.ui.im.entity.BaseMessage;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.ui.im.interfaces.RequestMessageListener;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.ui.im.stickylistheaders.StickyListHeadersListView;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;
import com.galvirel.cbh21mobile.ui.im.view.CustomEditText;
import com.galvirel.cbh21mobile.ui.im.view.KeyboardLayout;
import com.galvirel.cbh21mobile.ui.im.view.Sidebar;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择联系人页面
 * 用于发起群聊，选择群成员
 */
public class ChooseContactsActivity extends IMBaseActivity {
    /**
     * List with sticky letter headers; its adapter is later cast to SectionIndexer to map a row
     * position to the section the sidebar highlights.
     */
    private StickyListHeadersListView stickyList;
    private Sidebar mSidebar;
    private View emptyView;
    /**
     * Null until onServiceConnected delivers the service interface, and set back to null by
     * unbindXMPPService; updateData and the create-room branch test it before use.
     */
    private XMPPInterface xmppInterface;
    private ContactListAdapter mAdapter;
    private CustomEditText mSearch;
    private Intent xmppServiceIntent;
    /**
     * Created with the activity, so it posts to the main thread; it runs the delayed sidebar
     * runnable and the adapter update from updateData.
     */
    private Handler handler = new Handler();

    private LinearLayout frame_selectedContacts;// 已经选择的用户区域
    private LinearLayout selectedContactsLayout;// 已经选择的用户列表
    /**
     * Each ticked contact maps to the avatar view added for it, so unticking can remove exactly
     * that view; the map's size is the number of chosen contacts that confirm checks.
     */
    private HashMap<FriendsInfo, ImageView> selectedContactsMap = new HashMap<FriendsInfo, ImageView>();// 存放已选择的用户列表以及头像的map
    /**
     * Avatar width and height in pixels for the selected-contacts strip, read from resources in
     * onCreate.
     */
    private int imListFaceSize;
    private KeyboardLayout keyboardLayout;// 用于监听软键盘显隐藏
    /**
     * Right margin in pixels added after each avatar in the strip.
     */
    private int MARGIN_SCROLLVIEW = 15;// 滚动区域子项目之间的间距

    private TitleBarLayout mTitleBar;      //标题栏

    private static final String CREATING_GROUP = "正在创建群";
    private static final String CREATE_GROUP_RESULT_FAIL = "创建群失败";
    private static final String ADD_MEMBER_RESULT_FAIL = "添加群成员失败";
    /**
     * Objects with "nickName" and "jid" for the room's members; updateData rebuilds it from
     * existing members, the create loop appends each chosen contact, and the result is stored as
     * the group's member text.
     */
    private JSONArray memberJSONArray;

    private ProgressDialog progressDialog = null;
    /**
     * Read from the "isAddMember" extra; it picks the confirm branch and the title.
     */
    private boolean isAddMember = false;// 是选择群成员还是选择联系人群建群,默认为群建群
    /**
     * Jids of the members a room already has, from the "memberJids" extra; when it is set, the
     * single-contact shortcut to a direct chat is skipped and these members go into the new room
     * too.
     */
    private List<String> memberJids = null;// 群成员
    /**
     * In add-member mode this comes from the intent; the create-room path overwrites it with the
     * roomJid the server returns.
     */
    private String roomJid;
    /**
     * Existing members' nicknames, each preceded by "、", for example "、Ann、Bob", appended right
     * after the user's own name in the room name.
     */
    private String memberAliasAppend = "";// 群成员姓名拼串
    /**
     * Room name text without the user's own name; it fills the invite notice stored after the room
     * is created.
     */
    private String mMemberName = "";// 群成员姓名拼串,用于显示与用户自身无关时

    /**
     * Returns the bound service interface, or null while the activity is not bound.
     */
    public XMPPInterface getXmppInterface() {
        return xmppInterface;
    }


    /**
     * Reads the mode from the intent, wires the views and listeners and creates the adapter;
     * contact data only arrives later, through updateData, once onResume has bound the service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_group_chat);
        Intent intent = getIntent();
        if (intent != null) {
            // With no intent, the defaults stay in place: create mode, no room jid and no existing
            // members.
            isAddMember = intent.getBooleanExtra("isAddMember", false);
            roomJid = intent.getStringExtra("roomJid");
            memberJids = intent.getStringArrayListExtra("memberJids");
        }

        // Kept as a field so that every bind in onResume uses the same intent.
        xmppServiceIntent = new Intent(this, XMPPService.class);

        // Starts empty, so only members added at confirm time, or existing members loaded by
        // updateData, end up in it.
        memberJSONArray = new JSONArray();

        // Read once in onCreate; every avatar added to the strip uses this size.
        imListFaceSize = getResources().getDimensionPixelSize(R.dimen.im_list_face_size);

        keyboardLayout = (KeyboardLayout) this.findViewById(R.id.keyboardLayout);
        // Keyboard visibility drives the sidebar: it hides at once when the keyboard shows and
        // comes back after a delay when it hides.
        keyboardLayout.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {
            @Override
            public void onKeyBoardStateChange(int state) {
                // Any pending re-show is cancelled first, so a quick hide, show, hide sequence
                // leaves at most one delayed runnable queued.
                handler.removeCallbacks(mRunnable);
                switch (state) {
                    // The sidebar is shown again after 1 s, but only if the list has rows and no
                    // search text is entered.
                    case KeyboardLayout.KEYBOARD_STATE_HIDE:
                        if (mSidebar != null && mAdapter != null && mAdapter.getCount() > 0
                                && mSearch != null && TextUtils.isEmpty(mSearch.getText())) {
                            handler.postDelayed(mRunnable, 1000);
                        }
                        break;
                    // The sidebar is hidden at once.
                    case KeyboardLayout.KEYBOARD_STATE_SHOW:
                        if (mSidebar != null) {
                            mSidebar.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // The text on the right of the title bar serves as the confirm button.
        final TextView confirm = (TextView) this.findViewById(R.id.title_reply_text);
        confirm.setText(this.getResources().getString(R.string.confirm));

        TextView title = (TextView) this.findViewById(R.id.title_text);
        // The same layout serves both modes; only the title text differs.
        title.setText(isAddMember ? R.string.add_group_member : R.string.create_group_chat);

        stickyList = (StickyListHeadersListView) this
                .findViewById(R.id.list);
        mSidebar = (Sidebar) this.findViewById(R.id.sidebar);
        emptyView = this.findViewById(R.id.empty);
        frame_selectedContacts = (LinearLayout) this.findViewById(R.id.frame_selectedContacts);
        selectedContactsLayout = (LinearLayout) this.findViewById(R.id.selectedContacts);
        // Back closes the screen with the back animation and sends no request.
        this.findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseContactsActivity.this.finish();
                MyUtil.setBackActivityAnimation(ChooseContactsActivity.this);
            }
        });
        // 确定按钮事件
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 经过判断，进入创建群页面或者单聊页面
                int contactsSize = selectedContactsMap.size();
                if (contactsSize == 0) {// 没有选择联系人
                    Toast.makeText(ChooseContactsActivity.this, "您尚未选择联系人", Toast.LENGTH_SHORT).show();
                } else {// 选择了联系人
                    // userNames collects uuids, the part of a jid before "@", and is sent as
                    // "uuids" in every room/addRoomUser request.
                    JSONObject json = null;
                    JSONArray userNames = new JSONArray();
                    Set<FriendsInfo> keys = selectedContactsMap.keySet();
                    Iterator<FriendsInfo> it = keys.iterator();
                    // Add-member mode sends one request, adding the chosen contacts to roomJid.
                    if (isAddMember) {
                        try {
                            while (it.hasNext()) {
                                // parseName keeps the part before "@", so "u1@host/res" becomes
                                // "u1".
                                userNames.put(StringUtils.parseName(it.next().userJid));
                            }
                            // JsonUtil supplies the base request for the method name
                            // "room/addRoomUser"; screenType, roomJid and the uuid array are added
                            // to it.
                            json = JsonUtil.getBaseIQParamJSON(ChooseContactsActivity.this, "room/addRoomUser");
                            json.put("screenType", MyUtil.getScreenType(ChooseContactsActivity.this));
                            json.put("roomJid", roomJid);
                            json.put("uuids", userNames);
                            // The reply comes through the listener; success means the response's
                            // "error" field is the string "0".
                            xmppInterface.requestMessage(json.toString(), new RequestMessageListener() {
                                @Override
                                public void onSuccess(String response) {
                                    try {
                                        JSONObject jsonResponse = new JSONObject(response);
                                        dismissProgressDialog();
                                        // On success, RESULT_OK is returned to the caller, the
                                        // selection is cleared and the screen closes.
                                        if ("0".equals(jsonResponse.optString("error"))) {
                                            ChooseContactsActivity.this.setResult(RESULT_OK);
                                            selectedContactsMap.clear();
                                            ChooseContactsActivity.this.finish();
                                            MyUtil.setBackActivityAnimation(ChooseContactsActivity.this);
                                        } else {
                                            dismissProgressDialog();
                                            toastRequestResult(ADD_MEMBER_RESULT_FAIL);
                                        }
                                    } catch (JSONException e) {
                                        dismissProgressDialog();
                                        toastRequestResult(ADD_MEMBER_RESULT_FAIL);
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onError(String error) {
                                    try {
                                        // The error payload is JSON whose "data" string is itself
                                        // JSON; its "status" text is shown as is, otherwise a
                                        // generic message. If parsing fails only the stack trace
                                        // is logged, and the finally block still hides the dialog.
                                        String dataStr = new JSONObject(error).optString("data");
                                        if (!TextUtils.isEmpty(dataStr)) {
                                            String status = new JSONObject(dataStr).optString("status");
                                            toastRequestResult(status);
                                        } else {
                                            toastRequestResult(ADD_MEMBER_RESULT_FAIL);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } finally {
                                        dismissProgressDialog();
                                    }
                                }
                            });
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        // One contact and no existing members means a direct chat: the chat screen
                        // opens for that jid and nickname, and no room is created.
                        if (contactsSize == 1 && memberJids == null) {
                            if (it.hasNext()) {
                                FriendsInfo fi = it.next();
                                // The alias extra carries the contact's nickname to the chat
                                // screen.
                                Intent intent = new Intent(ChooseContactsActivity.this, ChatRoomActivity.class);
                                intent.putExtra("jid", fi.userJid);
                                intent.putExtra("alias", fi.nickName);
                                ChooseContactsActivity.this.startActivity(intent);
                                MyUtil.setActivityAnimation(ChooseContactsActivity.this);
                                selectedContactsMap.clear();
                                ChooseContactsActivity.this.finish();
                            }
                        } else if (contactsSize >= 1 && xmppInterface != null) {
                            // Reached with several contacts, or with one contact plus existing
                            // members; it needs the bound service, and when none is bound nothing
                            // happens.
                            showProgressDialog(CREATING_GROUP);
                            // Final copy for the callbacks, which keep this reference even if
                            // unbindXMPPService later clears the field.
                            final XMPPInterface xmpp = xmppInterface;
                            //获取当前账号uuid
                            String myUUID = StringUtils.parseName(xmppInterface.getCurrentJID());
                            //以顿号拼接自己和各成员的昵称组成群名称
                            json = JsonUtil.getBaseIQParamJSON(ChooseContactsActivity.this, "room/createRoom");
                            String myNickName = "";
                            // The user's own display name is the nickname, or the user name if the
                            // nickname is empty; it stays empty when there is no user info.
                            UserInfo userInfo = CBH21Application.getInstance().getUserInfo();
                            if (userInfo != null) {
                                if (!TextUtils.isEmpty(userInfo.nickName)) {
                                    myNickName = userInfo.nickName;
                                } else {
                                    myNickName = userInfo.userName;
                                }
                            }
                            //用于群成员信息添加和通知
                            final StringBuilder roomName = new StringBuilder(myNickName);
                            // count starts at 1 for the current user; membersCount holds the
                            // existing members.
                            int count = 1;
                            int membersCount = 0;
                            //已有群成员时，加入其名称和uuid
                            if (memberJids != null) {
                                // Existing members' names go into the room name, and their uuids
                                // go into userNames so the new room gets them as well.
                                membersCount = memberJids.size();
                                roomName.append(memberAliasAppend);
                                for (String memberJid : memberJids) {
                                    final String memberUuid = getUuid(memberJid);
                                    userNames.put(memberUuid);
                                }
                            }
                            // Each chosen contact adds "、" and its nickname to the room name, one
                            // to count, an entry to memberJSONArray and its uuid to userNames.
                            while (it.hasNext()) {
                                roomName.append("、");//顿号
                                count++;
                                FriendsInfo friendsInfo = it.next();
                                roomName.append(friendsInfo.nickName);
                                String jId = friendsInfo.userJid;
                                String uuid = getUuid(jId);
                                try {
                                    final JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("nickName", friendsInfo.nickName);
                                    jsonObj.put("jid", jId);
                                    memberJSONArray.put(jsonObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                //去除自己的昵称，创建群时通知用来显示
                                mMemberName = roomName.toString();
                                // Drops everything up to the first "、", which is the user's own
                                // name; "Me、Ann、Bob" becomes "Ann、Bob".
                                mMemberName = mMemberName.substring(mMemberName.indexOf("、") + 1);
                                userNames.put(uuid);
                            }
                            // Total head count for the name suffix. With 2 existing members and 2
                            // chosen contacts, count goes 1 → 3 → 5, giving a name like
                            // "Me、A、B、C、D(5人)".
                            count += membersCount;
                            if (count > 0) {
                                roomName.append("(");
                                roomName.append(count);
                                roomName.append("人)");
                            }
                            // The JSON exceptions below are only logged, so the request is still
                            // sent with whatever fields were set.
                            if (json != null) {
                                try {
                                    json.put("screenType", MyUtil.getScreenType(ChooseContactsActivity.this));
                                    json.put("uuid", myUUID);
                                    json.put("roomName", roomName.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // First request creates the room; its "data" string carries the
                                // roomJid that the second request needs.
                                xmppInterface.requestMessage(json.toString(), new RequestMessageListener() {
                                    public void onSuccess(String response) {
                                        try {
                                            JSONObject resultObj = new JSONObject(response);
                                            // Success needs "error" equal to "0" and a non-empty
                                            // "data"; any other reply hides the dialog and shows
                                            // the create-failure toast.
                                            if ("0".equals(resultObj.optString("error"))) {
                                                String dataStr = resultObj.optString("data");
                                                if (!TextUtils.isEmpty(dataStr)) {
                                                    JSONObject dataObj = new JSONObject(dataStr);
                                                    // The field now names the new room for the rest of
                                                    // the chain.
                                                    roomJid = dataObj.optString("roomJid");
                                                    JSONObject json = JsonUtil.getBaseIQParamJSON(ChooseContactsActivity.this, "room/addRoomUser");
                                                    json.put("screenType", MyUtil.getScreenType(ChooseContactsActivity.this));
                                                    json.put("roomJid", roomJid);
                                                    json.put("uuids", userNames);
                                                    // Second request adds every collected uuid, existing
                                                    // members and chosen contacts alike, to the new
                                                    // room.
                                                    xmpp.requestMessage(json.toString(), new RequestMessageListener() {
                                                        @Override
                                                        public void onSuccess(String response) {
                                                            try {
                                                                JSONObject jsonResponse = new JSONObject(response);
                                                                dismissProgressDialog();
                                                                if ("0".equals(jsonResponse.optString("error"))) {
                                                                    // The new group is put in the service's in-memory
                                                                    // group map under its roomJid, with the member JSON
                                                                    // and the room name.
                                                                    final Map<String, GroupInfo> groups = xmpp.getGroups();
                                                                    final GroupInfo gi = new GroupInfo();
                                                                    gi.roomJid = roomJid;
                                                                    gi.member = memberJSONArray.toString();
                                                                    gi.roomName = roomName.toString();
                                                                    if (groups != null) {
                                                                        groups.put(roomJid, gi);
                                                                    }
                                                                    // Joins the room using the current JID as nickname.
                                                                    // If join throws, the database write is skipped, but
                                                                    // the chat screen still opens.
                                                                    MultiUserChat muc = new MultiUserChat(xmpp.getConnection(), roomJid);
                                                                    try {
                                                                        muc.join(xmpp.getCurrentJID());
                                                                        final DatabaseManager databaseManager = xmpp.getDatabaseManager();
                                                                        // The group row and the invite notice are written on
                                                                        // a background thread, so the UI can go on to the
                                                                        // chat screen.
                                                                        CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {
                                                                            public void run() {
                                                                                //创建群通知消息
                                                                                final MessageInfo info = new MessageInfo();
                                                                                info.jid = StringUtils.parseBareAddress(roomJid);
                                                                                info.pid = UUID.randomUUID().toString();
                                                                                // These are fixed codes; type 1 matches the "type"
                                                                                // extra passed to the chat screen below.
                                                                                info.direction = 1;
                                                                                info.date = System.currentTimeMillis();
                                                                                info.status = 1;
                                                                                BaseMessage message = new BaseMessage();
                                                                                message.messageType = 99;
                                                                                message.isSys = 1;
                                                                                // The notice text is the invite_add_group resource
                                                                                // filled with the member names from mMemberName.
                                                                                message.content = String.format(getString(R.string.invite_add_group), mMemberName);
                                                                                info.message = message.buildJson().toString();
                                                                                info.type = 1;
                                                                                ContentValues values = new ContentValues();
                                                                                values.put("roomJid", roomJid);
                                                                                values.put("member", memberJSONArray.toString());
                                                                                values.put("roomName", roomName.toString());
                                                                                // Stores the group row, then the notice as a chat
                                                                                // message, then the recent-conversation entry for
                                                                                // the room.
                                                                                databaseManager.updateGroups(values, roomJid);
                                                                                databaseManager.insertChat(info.jid, info);
                                                                                databaseManager.updateRecent(info.jid, info.pid, info.direction, info.message, info.date, info.status, 0, info.type);
                                                                                Logger.d("info.message创建群", info.message);
                                                                            }
                                                                        });
                                                                    } catch (XMPPException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    // Opens the room chat with type 1 and the room name
                                                                    // as its title alias, then clears the selection and
                                                                    // closes this screen.
                                                                    Intent intent = new Intent(ChooseContactsActivity.this, ChatRoomActivity.class);
                                                                    intent.putExtra("jid", roomJid);
                                                                    intent.putExtra("type", 1);
                                                                    intent.putExtra("alias", roomName.toString());
                                                                    ChooseContactsActivity.this.startActivity(intent);
                                                                    MyUtil.setActivityAnimation(ChooseContactsActivity.this);
                                                                    selectedContactsMap.clear();
                                                                    ChooseContactsActivity.this.finish();
                                                                } else {
                                                                    dismissProgressDialog();
                                                                    toastRequestResult(CREATE_GROUP_RESULT_FAIL);
                                                                }
                                                            } catch (JSONException e) {
                                                                dismissProgressDialog();
                                                                toastRequestResult(CREATE_GROUP_RESULT_FAIL);
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(String error) {
                                                            try {
                                                                // Parsed the same way as the add-member error: the
                                                                // nested "status" text, or a generic message, and
                                                                // the dialog is always hidden.
                                                                String dataStr = new JSONObject(error).optString("data");
                                                                if (!TextUtils.isEmpty(dataStr)) {
                                                                    String status = new JSONObject(dataStr).optString("status");
                                                                    toastRequestResult(status);
                                                                } else {
                                                                    toastRequestResult(CREATE_GROUP_RESULT_FAIL);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            } finally {
                                                                dismissProgressDialog();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    dismissProgressDialog();
                                                    toastRequestResult(CREATE_GROUP_RESULT_FAIL);
                                                }
                                            } else {
                                                dismissProgressDialog();
                                                toastRequestResult(CREATE_GROUP_RESULT_FAIL);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            dismissProgressDialog();
                                            toastRequestResult(CREATE_GROUP_RESULT_FAIL);
                                        }
                                    }

                                    // Errors in the first request always show the generic
                                    // create-failure text, whatever the payload says.
                                    public void onError(String error) {
                                        dismissProgressDialog();
                                        toastRequestResult(CREATE_GROUP_RESULT_FAIL);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        // Each edit filters the adapter by the typed text.
        mSearch = (CustomEditText) this.findViewById(R.id.custom);
        mSearch.setHit(R.string.im_search_username);
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the text is cleared, the empty view comes back and the sidebar reappears
                // after 1 s; while text is present, no empty view is set.
                if (TextUtils.isEmpty(s)) {
                    stickyList.setEmptyView(emptyView);

                    //延迟显示SideBar
                    handler.removeCallbacks(mRunnable);
                    handler.postDelayed(mRunnable, 1000);
                } else {
                    stickyList.setEmptyView(null);
                }

                // Focus is put back in the search box after every edit.
                mSearch.requestFocus();
            }
        });
        stickyList.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                Logger.d("onHeaderClick itemPosition-->" + itemPosition + ", headerId-->" + headerId, currentlySticky);
            }
        });
        // When the top header changes, the sidebar highlight moves to the section of the first
        // visible row.
        stickyList.setOnStickyHeaderChangedListener(new StickyListHeadersListView.OnStickyHeaderChangedListener() {
            @Override
            public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
                // Assumes the list's adapter implements SectionIndexer; any other adapter would
                // throw a ClassCastException here.
                SectionIndexer indexer = (SectionIndexer) stickyList.getAdapter();
                mSidebar.setPosition(indexer.getSectionForPosition(itemPosition));
            }
        });
        // 随偏移量调整headers透明度
        stickyList.setOnStickyHeaderOffsetChangedListener(new StickyListHeadersListView.OnStickyHeaderOffsetChangedListener() {
            @Override
            public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
                if (Build.VERSION.SDK_INT >= 11) {
                    // View.setAlpha exists from API 11 on. Alpha is 1 minus offset over header
                    // height, so an offset of 10 on a 40 px header gives 0.75.
                    header.setAlpha(1 - (float) offset / header.getMeasuredHeight());
                }
            }
        });
        stickyList.setEmptyView(emptyView);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        stickyList.setFastScrollEnabled(false);
        stickyList.setFastScrollAlwaysVisible(false);

        // The adapter receives the sidebar so it can drive the letter index.
        mAdapter = new ContactListAdapter(ChooseContactsActivity.this, mSidebar, (short) 1);
        // Each row's checkbox carries its FriendsInfo as a tag; this listener keeps the avatar
        // strip and selectedContactsMap in step with the ticks.
        mAdapter.setCheckBoxOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final CheckBox cb = (CheckBox) view;
                    final FriendsInfo fi = (FriendsInfo) cb.getTag();
                    if (fi != null) {
                        if (cb.isChecked()) {// 选中联系人
                            // 动态添加一个联系人头像操作
                            NetworkImageView iv = new NetworkImageView(ChooseContactsActivity.this);
                            // The default icon shows while the avatar URL loads through the
                            // application's ImageLoader, and also if loading fails.
                            iv.setDefaultImageResId(R.drawable.im_default_icon); // Set a default image, first.
                            iv.setErrorImageResId(R.drawable.im_default_icon);
                            iv.setImageUrl(MyUtil.getAvatarURL(ChooseContactsActivity.this, fi.userJid), CBH21Application.getInstance().getImageLoader());
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imListFaceSize, imListFaceSize);
                            lp.rightMargin = MARGIN_SCROLLVIEW;
                            selectedContactsLayout.addView(iv, lp);
                            selectedContactsMap.put(fi, iv);
                        } else { // 选中后又去掉选中
                            // 删除手动添加的联系人头像操作
                            ImageView iv = selectedContactsMap.get(fi);
                            // Unticking removes the exact view stored for that contact, then its
                            // map entry.
                            selectedContactsLayout.removeView(iv);
                            selectedContactsMap.remove(fi);
                        }
                        // The strip is shown only while at least one contact is selected.
                        if (selectedContactsMap.size() > 0) {
                            frame_selectedContacts.setVisibility(View.VISIBLE);
                        } else {
                            frame_selectedContacts.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, such as a view that is not a CheckBox, is logged and the
                    // click is ignored.
                    e.printStackTrace();
                }
            }
        });
        // Attaching the adapter and then linking the sidebar to the list and to the floating
        // letter view completes the index setup.
        stickyList.setAdapter(mAdapter);
        mSidebar.setListView(stickyList);
        mSidebar.setTextView((TextView) findViewById(R.id.floating_header));

    }

    /**
     * 获取uuid。当uuid传过来的参数是jid时
     *
     * @param jid
     * @return
     */
    private String getUuid(String jid) {
        // A jid with "@" becomes its local part, so "u1@host" gives "u1"; anything else, including
        // null, is returned unchanged.
        String uuid = jid;
        if (jid != null && jid.contains("@")) {
            uuid = StringUtils.parseName(jid);
        }
        return uuid;
    }

    /**
     * toast请求结果
     *
     * @param msg
     */
    private void toastRequestResult(String msg) {
        // Shows the text as a short toast; the server's status text is passed straight through.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 绑定xmpp服务
     */
    private void bindXMPPService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the interface arrives later in
        // onServiceConnected.
        bindService(xmppServiceIntent, xmppServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * 取消绑定xmpp服务
     */
    private void unbindXMPPService() {
        // If the service is not bound, unbindService throws IllegalArgumentException, which is
        // swallowed, and xmppInterface is then left as it was.
        try {
            this.unbindService(xmppServiceConnection);
            xmppInterface = null;
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * onServiceDisconnected does nothing, so xmppInterface keeps its value until unbindXMPPService
     * runs.
     */
    private ServiceConnection xmppServiceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to XMPPService.XMPPBider, so binding only works with that
            // service.
            xmppInterface = ((XMPPService.XMPPBider) service).getImpl();

            // A connect is started unless the service is already online or connecting.
            ConnectionState type = xmppInterface.getConnectionStatus();
            if (type != ConnectionState.ONLINE && type != ConnectionState.CONNECTING) {
                xmppInterface.connect();
            }
            // Contacts load as soon as the interface exists, even while the connection is still
            // being made.
            updateData();// 绑定service后，更新联系人

        }

    };

    /**
     * Each pause unbinds, and the matching onResume binds again, which reloads the contacts
     * through onServiceConnected.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unbindXMPPService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindXMPPService();
    }

    // 复制全部数据
    private List<FriendsInfo> getDataCopy(Collection<FriendsInfo> input) {
        // Each item is replaced by its clone() result, null clones are dropped, and the list is
        // returned read-only.
        List<FriendsInfo> output = new ArrayList<FriendsInfo>();
        FriendsInfo friendsInfo;
        FriendsInfo friendsInfoCopy;
        Iterator<FriendsInfo> iterator = input.iterator();
        while (iterator.hasNext()) {
            friendsInfo = iterator.next();
            friendsInfoCopy = (FriendsInfo) friendsInfo.clone();
            if (friendsInfoCopy != null) {
                output.add(friendsInfoCopy);
            }
        }
        return Collections.unmodifiableList(output);
    }

    /**
     * Runs only when both the service interface and the adapter exist; it builds the
     * existing-member data and posts the list to the adapter.
     */
    public void updateData() {
        if (xmppInterface != null && mAdapter != null) {
            final List<FriendsInfo> friends;
            friends = getDataCopy(xmppInterface.getFriends().values());

            //初始化群成员以及群成员名称拼串
            if (memberJids != null) {
                // Both are reset first because every resume rebinds and calls this again;
                // appending without a reset would repeat entries.
                memberJSONArray = new JSONArray();
                memberAliasAppend = "";
                for (FriendsInfo friendsInfo : friends) {
                    // A friend whose jid is among the existing members is added to memberJSONArray
                    // and the name string, and is flagged for the adapter.
                    if (memberJids.contains(friendsInfo.userJid)) {
                        try {
                            final JSONObject jsonObj = new JSONObject();
                            jsonObj.put("nickName", friendsInfo.nickName);
                            jsonObj.put("jid", friendsInfo.userJid);
                            memberJSONArray.put(jsonObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // With existing members Ann and Bob, the string becomes "、Ann、Bob".
                        memberAliasAppend = memberAliasAppend + "、" + friendsInfo.nickName;
                        //标记该成员已是群成员
                        friendsInfo.isGroupMember = true;
                    } else {
                        //该成员不是群成员
                        friendsInfo.isGroupMember = false;
                    }
                }
            }

            // The adapter is updated through the handler, on the main thread, with the prepared
            // list.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.updateData(friends);
                }
            });
        }
    }

    /**
     * 显示等待进度框
     *
     * @param message 提示文本信息
     */
    private void showProgressDialog(String message) {
        // One dialog is created on first use and reused; a new message replaces the old one even
        // while it is showing.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(ChooseContactsActivity.this);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 隐藏等待进度框
     */
    private void dismissProgressDialog() {
        // Does nothing if the dialog was never created or is already hidden, so a second call has
        // no further effect.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the sidebar; it is posted with a 1 s delay and cancelled with removeCallbacks before
     * each new post.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mSidebar.setVisibility(View.VISIBLE);
        }
    };

}
