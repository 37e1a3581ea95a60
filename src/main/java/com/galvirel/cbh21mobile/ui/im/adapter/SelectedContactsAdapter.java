/*
 * Shows chat members as a grid of avatar and name, reading straight from the list passed to the
 * constructor, so changes the caller makes to that list appear after notifyDataSetChanged. Member
 * avatars load picurl through the app image loader, and names come from getName, which prefers the
 * local friend nickname once setXMPPInterface has been called.
 */
package com.galvirel.cbh21mobile.ui.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupMemberInfo;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 聊天成员宫格：头像加名字。picurl为"+"的一项是添加成员的按钮。
 */
public class SelectedContactsAdapter extends BaseAdapter {

	private Context mContext;
	private XMPPInterface xmppInterface;
	/**
	 * 就是构造时传入的列表对象，调用方直接清空它
	 */
	public List<GroupMemberInfo> mList;

	public SelectedContactsAdapter(Context context, ArrayList<GroupMemberInfo> list) {
		mContext = context;
		mList = list;
	}

	/**
	 * 设置后，好友的名字显示为自己给的昵称
	 */
	public void setXMPPInterface(XMPPInterface xmppInterface) {
		this.xmppInterface = xmppInterface;
	}

	@Override
	public int getCount() {
		// A null list is shown as empty instead of throwing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public GroupMemberInfo getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.selected_contacts_item, null);
			holder = new ViewHolder();
			holder.photo = (NetworkImageView) convertView.findViewById(R.id.selected_contacts_photo);
			holder.name = (TextView) convertView.findViewById(R.id.selected_contacts_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupMemberInfo info = mList.get(position);
		if ("+".equals(info.picurl)) {
			// The add item gets no error image; with a null URL the view shows its default, which
			// here is the add icon.
			holder.photo.setDefaultImageResId(android.R.drawable.ic_input_add);
			holder.photo.setImageUrl(null, CBH21Application.getInstance().getImageLoader());
			holder.name.setText("");
		} else {
			holder.photo.setDefaultImageResId(R.drawable.im_default_icon);
			holder.photo.setErrorImageResId(R.drawable.im_default_icon);
			// An empty picurl is passed as null, so the default avatar shows and no request is
			// made.
			holder.photo.setImageUrl(TextUtils.isEmpty(info.picurl) ? null : info.picurl,
					CBH21Application.getInstance().getImageLoader());
			holder.name.setText(getName(info));
		}
		return convertView;
	}

	/**
	 * 好友用自己给的昵称，其余依次用成员昵称、用户名、jid的用户名部分
	 */
	private String getName(GroupMemberInfo info) {
		// Without the interface, or without a userJid, the friend cache is skipped and the
		// member's own fields are used.
		if (xmppInterface != null && !TextUtils.isEmpty(info.userJid)) {
			FriendsInfo friend = xmppInterface.getFriends().get(info.userJid);
			if (friend != null && !TextUtils.isEmpty(friend.nickName)) {
				return friend.nickName;
			}
		}
		if (!TextUtils.isEmpty(info.nickname)) {
			return info.nickname;
		}
		if (!TextUtils.isEmpty(info.username)) {
			return info.username;
		}
		// Example: userJid u1@host with no nickname or username gives u1; an empty jid gives an
		// empty name.
		return TextUtils.isEmpty(info.userJid) ? "" : StringUtils.parseName(info.userJid);
	}

	class ViewHolder {
		NetworkImageView photo;
		TextView name;
	}
}
