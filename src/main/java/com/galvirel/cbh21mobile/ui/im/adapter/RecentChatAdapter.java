/*
 * Backs the recent-chat list. updateData copies each cursor row that has a non-empty jid into
 * mList, takes each row's display name and block flag from the service's friend or group cache,
 * and collects the jids whose status is 0 into mUnread. mUnread drives both the per-row unread
 * badge and the tips on the owning ContactsActivity, so every change to it goes through
 * updateTips. setXMPPInterface has to be called before updateData for cache names to be used;
 * without it, names fall back to the message or the jid.
 */
package com.galvirel.cbh21mobile.ui.im.adapter;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.im.ContactsActivity;
import com.galvirel.cbh21mobile.ui.im.data.DbUtil;
import com.galvirel.cbh21mobile.ui.im.entity.BaseMessage;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupInfo;
import com.galvirel.cbh21mobile.ui.im.entity.RecentChatInfo;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.im.util.XMPPHelper;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 最近聊天列表。行的名字和屏蔽状态取自服务里的好友/群缓存；
 * 记录有未读消息的jid，并据此显示或隐藏ContactsActivity"消息"标签上的提示。
 */
public class RecentChatAdapter extends BaseAdapter {
	/**
	 * Used as the inflater context and as the target of showTips and hideTips.
	 */
	private ContactsActivity mContext;
	private XMPPInterface xmppInterface;
	/**
	 * Rows keep the cursor's order, apart from rows put at the front by insertFirst.
	 */
	private ArrayList<RecentChatInfo> mList = new ArrayList<RecentChatInfo>();
	/** 有未读消息的jid */
	private Set<String> mUnread = new HashSet<String>();

	public RecentChatAdapter(ContactsActivity context) {
		mContext = context;
	}

	public void setXMPPInterface(XMPPInterface xmppInterface) {
		this.xmppInterface = xmppInterface;
	}

	/**
	 * 从游标（列见RecentChatFragment.SQL）复制全部行，调用方随后会关闭游标
	 */
	public void updateData(Cursor cursor) {
		// Both collections are rebuilt from scratch, so a null or empty cursor leaves an empty
		// list with no unread jids and hides the tips.
		mList.clear();
		mUnread.clear();
		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				RecentChatInfo info = DbUtil.buildEntityFromCursor(cursor, RecentChatInfo.class);
				// Rows that fail to map or have an empty jid are dropped, so getCount can be lower
				// than the cursor's row count.
				if (info != null && !TextUtils.isEmpty(info.jid)) {
					fillAliasAndBlock(info);
					// Status 0 marks the row as unread; several rows with the same jid still count
					// once in the set.
					if (info.status == 0) {
						mUnread.add(info.jid);
					}
					mList.add(info);
				}
				cursor.moveToNext();
			}
		}
		updateTips();
		notifyDataSetChanged();
	}

	/**
	 * 好友取昵称，群取群名；缓存里没有时，群用消息中的邀请名，其余用jid的用户名部分
	 */
	private void fillAliasAndBlock(RecentChatInfo info) {
		String alias = null;
		if (xmppInterface != null) {
			// Type 1 rows are group chats looked up by room jid, and every other type is looked up
			// in the friend map; the block flag is only overwritten when the cache has an entry.
			if (info.type == 1) {
				GroupInfo group = xmppInterface.getGroups().get(info.jid);
				if (group != null) {
					alias = group.roomName;
					info.block = group.block;
				}
			} else {
				FriendsInfo friend = xmppInterface.getFriends().get(info.jid);
				if (friend != null) {
					alias = friend.nickName;
					info.block = friend.block;
				}
			}
		}
		// Only group rows try the invite name; friend rows go straight to the jid fallback.
		if (TextUtils.isEmpty(alias) && info.type == 1) {
			// If the stored message parses as a system message (isSys 1), its invite field becomes
			// the group's name.
			BaseMessage body = JsonUtil.parseJSonObject(BaseMessage.class, info.message);
			if (body != null && body.isSys == 1) {
				alias = body.invite;
			}
		}
		if (TextUtils.isEmpty(alias)) {
			// Last resort: for a jid like u1@host/res this yields u1, the part before the @.
			alias = StringUtils.parseName(info.jid);
		}
		info.alias = alias;
	}

	public boolean isHasUnread() {
		return !mUnread.isEmpty();
	}

	/**
	 * Only the tips are refreshed here; the row badge changes on the next redraw.
	 */
	public void removeUnread(String jid) {
		mUnread.remove(jid);
		updateTips();
	}

	/**
	 * The row's badge appears only if that row's status is still 0, because getView checks both
	 * conditions.
	 */
	public void addUnread(String jid) {
		mUnread.add(jid);
		updateTips();
	}

	private void updateTips() {
		if (isHasUnread()) {
			mContext.showTips();
		} else {
			mContext.hideTips();
		}
	}

	/**
	 * Matches by RecentChatInfo equality. Neither this nor insertFirst touches mUnread or calls
	 * notifyDataSetChanged, so the caller has to refresh the list.
	 */
	public void remove(RecentChatInfo info) {
		mList.remove(info);
	}

	public void insertFirst(RecentChatInfo info) {
		mList.add(0, info);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public RecentChatInfo getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view without a ViewHolder tag is treated like no view and inflated anew.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.recent_chat_list_item, null);
			holder = new ViewHolder();
			holder.icon = (NetworkImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.unread = convertView.findViewById(R.id.msg_unread_count);
			holder.top = convertView.findViewById(R.id.to_top);
			holder.block = convertView.findViewById(R.id.block);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RecentChatInfo info = mList.get(position);
		holder.name.setText(info.alias);
		holder.icon.setDefaultImageResId(R.drawable.im_default_icon);
		holder.icon.setErrorImageResId(R.drawable.im_default_icon);
		if (info.type == 1) {
			// 群没有头像，显示默认图
			holder.icon.setImageUrl(null, CBH21Application.getInstance().getImageLoader());
		} else {
			holder.icon.setImageUrl(MyUtil.getAvatarURL(mContext, info.jid),
					CBH21Application.getInstance().getImageLoader());
		}
		// Stored messages are JSON; when parsing fails, the raw text is shown as it is.
		BaseMessage body = JsonUtil.parseJSonObject(BaseMessage.class, info.message);
		String content = body != null ? body.content : info.message;
		holder.content.setText(XMPPHelper.convertNormalStringToSpannableString(mContext, content, true));
		// A date of 0 or less leaves the time empty.
		holder.time.setText(info.date > 0 ? MyUtil.getDateDetail(new Date(info.date)) : "");
		// Example: after removeUnread(jid), the badge hides even though the row's status is still
		// 0.
		holder.unread.setVisibility(mUnread.contains(info.jid) && info.status == 0 ? View.VISIBLE : View.GONE);
		holder.top.setVisibility(info.top > 0 ? View.VISIBLE : View.GONE);
		holder.block.setVisibility(info.block == 1 ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ViewHolder {
		NetworkImageView icon;
		TextView name;
		TextView content;
		TextView time;
		View unread;
		View top;
		View block;
	}
}
