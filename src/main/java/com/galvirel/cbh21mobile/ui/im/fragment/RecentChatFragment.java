/*
 * Shows the user's recent conversations from the recent_chat table and lets them open, mark, pin,
 * block or delete each one. The hosting ContactsActivity hands over an XMPPInterface through
 * bindService; updateData then runs the query on a background thread and posts the cursor to
 * mHandler, which loads it into RecentChatAdapter. Each reload also registers the fragment for new
 * messages, and every incoming message triggers another reload. A tap opens ChatRoomActivity for
 * that row and passes along a pending NewsEntity once. A long press opens a four-entry menu whose
 * choices change the adapter at once and write the change to the local database. unBindService
 * stops listening and saves whether unread chats remain, so the flag outlives the service
 * connection.
 */
package com.galvirel.cbh21mobile.ui.im.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.FontFragment;
import com.galvirel.cbh21mobile.ui.common.view.dragview.CoverManager;
import com.galvirel.cbh21mobile.ui.im.ChatRoomActivity;
import com.galvirel.cbh21mobile.ui.im.ContactsActivity;
import com.galvirel.cbh21mobile.ui.im.adapter.RecentChatAdapter;
import com.galvirel.cbh21mobile.ui.im.dialog.MyDialog;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.ui.im.entity.RecentChatInfo;
import com.galvirel.cbh21mobile.ui.im.interfaces.MessageListener;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class RecentChatFragment extends FontFragment implements
        ContactsActivity.BindServiceListener, MessageListener {
    /**
     * Set by bindService, or fetched from the host activity inside updateData when still null;
     * unBindService clears it, so the menu actions check it for null before using the database.
     */
    private XMPPInterface xmppInterface;
    private ListView mListView;
    private RecentChatAdapter mAdapter;
    /**
     * Rows come back pinned first and then by recency. top is 0 for unpinned rows and a pin time
     * otherwise, so a chat pinned later outranks one pinned earlier, and unpinned rows (all top 0)
     * fall back to date desc.
     */
    public static final String SQL = "select jid, pid, direction, date, message, "
            + "status, type, top from recent_chat"
            + " order by top desc, date desc";
    /**
     * Bound to the looper of the thread that constructs the fragment; updateData uses it to hand
     * the background query result back to that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Static, so it is shared by every instance. onResume reads it and resets it, dropping the
     * pending NewsEntity once.
     */
    public static boolean setNewsEntityNull = false;

    /**
     * News item forwarded to the next chat the user opens; it is cleared after the first tap, so
     * later chats do not receive it.
     */
    private NewsEntity mNewsEntity;

    public static RecentChatFragment newInstance(NewsEntity newsEntity) {
        RecentChatFragment fragment = new RecentChatFragment();

        Bundle args = new Bundle();

        // The key "NewsEntity" must match the one onCreate reads back.
        args.putSerializable("NewsEntity", newsEntity);

        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recent_chat_fragment, null);
    }

    /**
     * When update is true, the database is queried again asynchronously; when false, only the rows
     * already held are redrawn. Before onViewCreated has created the adapter, the call does
     * nothing.
     */
    public void notifyDataSetChanged(boolean update) {
        if (this.mAdapter != null) {
            if (update) {
                updateData();
            } else {
                this.mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.mNewsEntity = ((NewsEntity) bundle
                    .getSerializable("NewsEntity"));
        }
        // Sets up the shared CoverManager singleton for this activity before any list row is
        // drawn.
        CoverManager.getInstance().init(getActivity());

        CoverManager.getInstance().setMaxDragDistance(150);
        CoverManager.getInstance().setExplosionTime(150);

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.mListView = ((ListView) view.findViewById(R.id.list));
        // The cast requires the host to be ContactsActivity; onActivityCreated, onDestroy and
        // updateData make the same cast.
        this.mAdapter = new RecentChatAdapter(
                (ContactsActivity) getActivity());

        // Shown in place of the list whenever the adapter reports no rows, for example before the
        // first query finishes.
        this.mListView.setEmptyView(view.findViewById(R.id.empty));
        this.mListView.setAdapter(this.mAdapter);

        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                Intent intent = new Intent(RecentChatFragment.this
                        .getActivity(), ChatRoomActivity.class);
                // jid, alias and type are read from the row at the tapped position;
                // ChatRoomActivity receives them under these keys.
                intent.putExtra("jid", RecentChatFragment.this.mAdapter
                        .getItem(position).jid);
                intent.putExtra("alias", RecentChatFragment.this.mAdapter
                        .getItem(position).alias);
                intent.putExtra("type", RecentChatFragment.this.mAdapter
                        .getItem(position).type);

                intent.putExtra("NewsEntity", mNewsEntity);

                RecentChatFragment.this.startActivity(intent);
                MyUtil.setActivityAnimation(RecentChatFragment.this
                        .getActivity());

                // Cleared after the first chat is opened, so only that chat gets the news item.
                mNewsEntity = null;
            }
        });

        this.mListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(
                            AdapterView<?> parent, View view,
                            int position, long id) {
                        // Returning true consumes the long press, so the item click listener does
                        // not also open the chat.
                        RecentChatFragment.this.showDialog(position);
                        return true;
                    }
                });
    }

    private SharedPreferencesUtil mSp;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here rather than earlier; until then mSp is null and unBindService skips saving
        // the unread flag.
        mSp = new SharedPreferencesUtil(getActivity(), "im_unread_msg");

        ((ContactsActivity) this.getActivity())
                .registerBindServiceListener(this);
    }

    public void onDestroy() {
        // Undoes the registration made in onActivityCreated so the activity stops calling this
        // fragment.
        super.onDestroy();
        ((ContactsActivity) this.getActivity())
                .unRegisterBindServiceListener(this);
    }

    public void onResume() {
        super.onResume();

        // Reloads on every resume so that changes made while another screen was in front, such as
        // messages read in the chat room, show up.
        updateData();

        if (setNewsEntityNull) {
            mNewsEntity = null;
            setNewsEntityNull = false;
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Called by ContactsActivity once the service is bound; it passes the interface to the adapter
     * and loads the list immediately.
     */
    public void bindService(XMPPInterface xmppInterface) {
        this.xmppInterface = xmppInterface;
        this.mAdapter.setXMPPInterface(xmppInterface);
        updateData();
        MyUtil.writeLog("RecentChatFragment-->bindService");
    }

    private void updateData() {
        CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {
            public void run() {
                // getActivity() can be null once the fragment is detached; the resulting exception
                // is caught here, and the null check below then ends the run.
                try {
                    if (RecentChatFragment.this.xmppInterface == null)
                        RecentChatFragment.this.xmppInterface = ((ContactsActivity) RecentChatFragment.this
                                .getActivity()).getXmppInterface();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if ((RecentChatFragment.this.xmppInterface == null)
                        || (RecentChatFragment.this.mAdapter == null))
                    return;
                Logger.d("查询消息", "");

                RecentChatFragment.this.mAdapter
                        .setXMPPInterface(RecentChatFragment.this.xmppInterface);
                // The listener is removed and then added again on every reload, so whichever path
                // first calls updateData, the fragment ends up listening for new messages.
                RecentChatFragment.this.xmppInterface
                        .removeNewMessageListener(RecentChatFragment.this);

                RecentChatFragment.this.xmppInterface
                        .registerNewMessage(RecentChatFragment.this);
                if (RecentChatFragment.this.xmppInterface.getDatabaseManager() != null) {
                    // The query runs on the background thread, and only the finished cursor
                    // crosses to the handler thread. If the cursor is null, nothing is posted and
                    // the list keeps its old rows.
                    final Cursor cursor = RecentChatFragment.this.xmppInterface
                            .getDatabaseManager().rawQuery(
                                    RecentChatFragment.SQL, null);
                    if (cursor != null)
                        RecentChatFragment.this.mHandler.post(new Runnable() {
                            public void run() {
                                Logger.d("updateData", "updateData");
                                RecentChatFragment.this.mAdapter
                                        .updateData(cursor);
                                // The cursor is closed right after the adapter consumes it, so the
                                // adapter must copy the rows out rather than keep the cursor.
                                cursor.close();
                            }
                        });
                }
            }
        });
    }

    /**
     * Does nothing when no interface is held, so a repeated call is harmless. The unread flag is
     * written under the user part of the current JID before the interface is dropped.
     */
    public void unBindService() {
        if (this.xmppInterface != null) {
            this.xmppInterface.removeNewMessageListener(this);

            if (mSp != null && mAdapter != null) {
                if (mAdapter.isHasUnread()) {
                    // Stores true when the user has unread chats (MainActivity then marks the chat
                    // tab) and false when there are none. The key is the user part of the current JID.
                    mSp.putBoolean(StringUtils.parseName(xmppInterface
                            .getCurrentJID()), true);
                } else {
                    mSp.putBoolean(StringUtils.parseName(xmppInterface
                            .getCurrentJID()), false);
                }
            }
            this.xmppInterface = null;
        }
    }

    /**
     * Any incoming message, from any sender, reloads the whole list from the database rather than
     * patching a single row.
     */
    public void newMessage(MessageInfo message, String jid,
            boolean silentNotification) {
        updateData();
    }

    public void messageError(MessageInfo error,
            String jid, boolean silentNotification) {
    }

    /**
     * 显示dialog
     */
    private void showDialog(final int index) {
        // Captured when the menu opens. The list may reload while the menu is showing, which
        // replaces the row objects.
        final RecentChatInfo chosen = mAdapter.getItem(index);
        MyDialog dialog = new MyDialog(getActivity());
        dialog.setTitle(getString(R.string.more_setting));
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The row is the chat that was long-pressed when the dialog opened, as the list
                // now holds it (a reload replaces the row objects).
                RecentChatInfo row = chosen;
                // Matching uses both jid and type, so a friend and a group that share a jid stay
                // distinct. If no row matches, for example because a reload removed it, the
                // captured object is used instead.
                for (int k = 0; k < mAdapter.getCount(); k++) {
                    RecentChatInfo r = mAdapter.getItem(k);
                    if (r.jid.equals(chosen.jid) && r.type == chosen.type) {
                        row = r;
                        break;
                    }
                }
                final RecentChatInfo recent = row;
                switch (position) {
                // status 0 is the state whose menu label offers marking as read. The choice flips
                // status, updates the adapter's unread set, and saves every field of the row
                // through updateRecent.
                case 0:
                    if (recent.status == 0) {
                        recent.status = 1;
                        mAdapter.removeUnread(recent.jid);
                    } else {
                        recent.status = 0;
                        mAdapter.addUnread(recent.jid);
                    }
                    if (xmppInterface != null
                            && xmppInterface.getDatabaseManager() != null) {
                        xmppInterface.getDatabaseManager().updateRecent(
                                recent.jid, recent.pid, recent.direction,
                                recent.message, recent.date, recent.status,
                                recent.top, recent.type);
                    }
                    break;
                // Unpinning sets top to 0, and the row keeps its place until the next reload.
                // Pinning stamps the current time and moves the row to the top at once, matching
                // the order SQL would give it, since the newest pin has the largest top.
                case 1:
                    if (recent.top > 0) {
                        recent.top = 0;
                    } else {
                        recent.top = System.currentTimeMillis();
                        mAdapter.remove(recent);
                        mAdapter.insertFirst(recent);
                    }
                    if (xmppInterface != null
                            && xmppInterface.getDatabaseManager() != null) {
                        xmppInterface.getDatabaseManager().updateTopRecent(
                                recent.jid, recent.type, recent.top);
                    }
                    break;
                // Block is toggled only when a database manager is available. Type 0 uses the
                // friends table and in-memory friend map, type 1 the group table and map, and any
                // other type returns without writing anything.
                case 2:
                    if (xmppInterface != null
                            && xmppInterface.getDatabaseManager() != null) {
                        if (recent.block == 0) {
                            recent.block = 1;
                        } else {
                            recent.block = 0;
                        }
                        final String table, block, jid;
                        if (recent.type == 0) { // 好友
                            table = "contact_friends";
                            block = "block";
                            jid = "userJid";
                            FriendsInfo friend = xmppInterface.getFriends()
                                    .get(recent.jid);
                            if (friend != null)
                                friend.block = recent.block;
                        } else if (recent.type == 1) { // 组
                            table = "contact_group";
                            block = "block";
                            jid = "roomJid";
                            GroupInfo group = xmppInterface.getGroups().get(
                                    recent.jid);
                            if (group != null)
                                group.block = recent.block;
                        } else {
                            return;
                        }
                        // The database write runs on a background thread. It captures the table
                        // and column names chosen above, plus the row's new block value.
                        CBH21Application.getInstance().runOnBackgroundThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // 更新本地数据库
                                        ContentValues values = new ContentValues();
                                        values.put(block, recent.block);
                                        xmppInterface.getDatabaseManager()
                                                .update(table, values,
                                                        jid + "=? ",
                                                        new String[] { recent.jid });
                                    }
                                });
                    }
                    break;
                case 3:
                    if (xmppInterface != null
                            && xmppInterface.getDatabaseManager() != null) {
                        // Builds the clause "jid= ? and type=?", so only the row matching both jid
                        // and type is deleted.
                        StringBuffer sb = new StringBuffer("jid");
                        sb.append("= ? and ").append("type")
                                .append("=?");
                        xmppInterface.getDatabaseManager().delete(
                                "recent_chat",
                                sb.toString(),
                                new String[] { recent.jid,
                                        String.valueOf(recent.type) });
                    }
                    // The row leaves the adapter and the unread set even when no database manager
                    // is available to delete it.
                    mAdapter.remove(recent);
                    mAdapter.removeUnread(recent.jid);
                    break;
                }
                // Redraws the list after any of the four choices.
                mAdapter.notifyDataSetChanged();
            }
        });
        // The labels reflect the row's state when the menu opens. Their order must stay read, pin,
        // block, delete to match cases 0 to 3 in the click handler above.
        RecentChatInfo recent = mAdapter.getItem(index);
        ArrayList<Map<String, String>> dialogList = new ArrayList<Map<String, String>>();
        Map<String, String> read = new HashMap<String, String>();
        if (recent.status == 0) {
            read.put("key", getString(R.string.marked_as_read));
        } else {
            read.put("key", getString(R.string.marked_as_unread));
        }
        dialogList.add(read);
        Map<String, String> top = new HashMap<String, String>();
        if (recent.top > 0) {
            top.put("key", getString(R.string.cancel_top));
        } else {
            top.put("key", getString(R.string.marked_as_top));
        }
        dialogList.add(top);
        Map<String, String> block = new HashMap<String, String>();
        if (recent.block == 0) {
            block.put("key", getString(R.string.block_tip));
        } else {
            block.put("key", getString(R.string.cancel_block_tip));
        }
        dialogList.add(block);
        Map<String, String> delete = new HashMap<String, String>();
        delete.put("key", getString(R.string.delete_msg));
        dialogList.add(delete);
        dialog.setAdapter(new SimpleAdapter(getActivity(), dialogList,
                R.layout.my_dialog_list_item, new String[] { "key" },
                new int[] { R.id.title }));
        dialog.setTitle(R.string.title_add);
        dialog.show();
    }

}
