/*
 * Feeds an expandable list of reply comments: each group is a header string, and its children are
 * the ReplyEntity list mapped to that header. getChildView fills a reused row with a vote count or
 * post time, an avatar and the text. It then parses the reply's followers JSON and builds a nested
 * stack of quoted replies through the recursive add. The shared expand field is set for each row
 * before add runs, and it decides whether long stacks are folded; clicking the fold bar asks for a
 * redraw through refresh and the handler. Avatars come from a local cache file, or from Volley,
 * which writes them back to that cache.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ReplyEntity;
import com.galvirel.cbh21mobile.util.BitmapUtil;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评论适配器
 */
public class NewsReplyAdapter extends BaseExpandableListAdapter {

	private static final String tag = "MyExpandableListAdapter-->";
	private Context ctx;
	public List<String> listDataHeader;
	public Map<String, List<ReplyEntity>> listDataChild;

	/**
	 * Padding in pixels for the outermost quote box, converted from 6dp when the adapter is built.
	 */
	private int pad;
	/**
	 * Fold bar, inflated anew for each row that has followers; add puts it into folded stacks and
	 * sets its click listener.
	 */
	private LinearLayout hide_layout;

	// 处理刷新回复列表
	Handler handler;
	// 是否展开回复楼层
	private boolean expand = false;
	// 当前回复对象
	ReplyEntity entity;
	// 楼层弹出框
	PopupWindow pop;
	// 图片本地缓存路径
	private String cachePath;
	String time;
	long addtime;

	public NewsReplyAdapter(Context ctx, List<String> listDataHeader,
			Map<String, List<ReplyEntity>> listChildData) {
		this.ctx = ctx;
		this.listDataHeader = listDataHeader;
		this.listDataChild = listChildData;

		pad = MyUtil.dip2px(ctx, 6);

		// Handler built with no Looper argument, so it is bound to the thread that creates the
		// adapter, and notifyDataSetChanged runs there whenever refresh posts a message.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				notifyDataSetChanged();
				super.handleMessage(msg);
			}
		};

		// 判断sd卡是否已挂载并可用
		if (FileTools.checkSDcardMounted()) {
			cachePath = new StringBuilder(this.ctx.getExternalCacheDir()
					.getPath()).append("/cache").toString();
		} else {
			cachePath = this.ctx.getCacheDir().getPath();
		}

	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Throws if no list is mapped to the group's header; getChildrenCount returns 0 for that
		// case instead.
		return this.listDataChild.get(this.listDataHeader.get(groupPosition))
				.get(childPosititon);
	}

	/**
	 * The child position doubles as its id, which hasStableIds declares stable.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {

		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Kept in a field, so add and the fold bar listener built for this row act on this reply.
		entity = (ReplyEntity) getChild(groupPosition, childPosition);

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			final LayoutInflater layoutInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(
					R.layout.news_reply_expand_list_item, null);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.news_reply_main_linearLayout);

			holder.news_reply_photo_netiv = (ImageView) convertView
					.findViewById(R.id.news_reply_photo_netiv);
			holder.news_relpy_time_text = (TextView) convertView
					.findViewById(R.id.news_relpy_time_text);
			holder.news_reply_nickname_text = (TextView) convertView
					.findViewById(R.id.news_reply_nickname_text);
			holder.news_replay_text = (TextView) convertView
					.findViewById(R.id.news_replay_text);
			holder.news_replay_devide_line = convertView
					.findViewById(R.id.news_replay_devide_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The first group shows the reply's vote count. Every other group shows how long ago the
		// reply was posted, and switches to a yyyy-MM-dd date once the interval text equals the
		// more-than-seven-days string.
		if (groupPosition == 0) {
			if (entity.getTopNum() != null) {
				holder.news_relpy_time_text.setText(entity.getTopNum() + "顶");
			}
		} else {
			if (entity.getAddTime() != null) {
				addtime = Long.valueOf(entity.getAddTime());
				time = MyUtil.getInterval(ctx, addtime);
				MyUtil.writeLog(tag + "time: " + time);
				if (time.equals(ctx.getResources().getString(
						R.string.more_than_7day))) {
					time = MyUtil.getPaserTime(addtime, "yyyy-MM-dd");
				}
				holder.news_relpy_time_text.setText(time);
			}
		}

		// Null, empty or "1" means folded; any other value, such as the "0" set by a fold bar
		// click, shows the whole stack. This must run before add, which reads the field.
		if ((entity.getExpand() == null || entity.getExpand().equals(""))
				|| entity.getExpand().equals("1")) {
			expand = false;
		} else {
			expand = true;
		}

		holder.news_replay_text.setText(entity.getContent());
		holder.news_reply_nickname_text.setText(entity.getUserNickName());

		// 加载图片
		String url = entity.getUserHeadPic();
		// The url is stored as the tag so the Volley callbacks can check that this recycled view
		// still shows the same reply.
		holder.news_reply_photo_netiv.setTag(url);
		if (url == null || url.equals("")) {
			holder.news_reply_photo_netiv
					.setImageResource(R.drawable.news_reply_phont_bg);
		} else {
			File file = new File(cachePath, MyUtil.getFormatUrl(url));
			// A cache file of one byte or less counts as missing, and the image is fetched again.
			if (FileTools.checkSDcardMounted() && file.exists()
					&& file.length() > 1) {
				Bitmap bm = BitmapFactory.decodeFile(file.getPath());
				holder.news_reply_photo_netiv.setImageBitmap(bm);
			} else {
				getLoadImage(holder.news_reply_photo_netiv, url);
			}
		}

		// Clears quotes left over from a recycled row before new ones are added.
		holder.layout.removeAllViews();
		String followers = entity.getFollowers();
		if (followers != null && !followers.equals("")) {
			try {
				JSONArray followArray = new JSONArray(followers);
				ArrayList<ReplyEntity> followList = new ArrayList<ReplyEntity>();
				if (followArray != null && followArray.length() > 0) {
					
					hide_layout = (LinearLayout) LayoutInflater.from(ctx)
							.inflate(R.layout.news_reply_hide_item, null);

					// Each follower becomes a ReplyEntity holding only location, nickname and
					// content. The list is reversed and passed to add with its last index, so that
					// entry becomes the outermost box and index 0 the innermost.
					for (int i = 0; i < followArray.length(); i++) {
						JSONObject obj = followArray.optJSONObject(i);
						ReplyEntity re = new ReplyEntity();
						re.setFollowers(i + "1");
						re.setUserLocation(obj.optString("userLocation"));
						re.setUserNickName(obj.optString("userNickName"));
						re.setContent(obj.optString("content"));
						followList.add(re);
						MyUtil.writeLog(tag + obj.toString());
					}
					Collections.reverse(followList);

				}
				if (followList.size() > 0) {
					holder.layout.addView(add(ctx, followList.size() - 1, pad,
							followList, handler, entity));
				}
			} catch (Exception e) {
				MyUtil.writeLog(tag + e.toString());
			}
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.listDataChild.get(this.listDataHeader.get(groupPosition)) == null ? 0
				: this.listDataChild.get(this.listDataHeader.get(groupPosition))
						.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Only the header text is bound; isExpanded does not change the view.
		String groupText = (String) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(
					R.layout.news_reply_expand_list_group, null);
		}

		TextView groupTextView = (TextView) convertView
				.findViewById(R.id.ListHeader);
		groupTextView.setText(groupText);

		return convertView;
	}

	/**
	 * Indicates whether the child and group IDs are stable across changes to
	 * the underlying data.
	 * 
	 * @return whether or not the same ID always refers to the same object
	 * @see android.widget.Adapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Whether the child at the specified position is selectable.
	 * 
	 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	/**
	 * Holds the row's views in the tag of the inflated layout, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public LinearLayout layout;
		public ImageView news_reply_photo_netiv;
		public TextView news_relpy_time_text;
		public TextView news_reply_nickname_text;
		public TextView news_replay_text;
		public View news_replay_devide_line;
	}

	/**
	 * Builds the quote box for entry i; for i above 0 it first nests the box for i - 1 inside it,
	 * so recursion depth equals the list size and the floor number shown is i + 1. pad is this
	 * level's padding; the inner level gets pad2, which is 0 below index 5 and 6dp from 5 up. With
	 * more than 9 entries and expand false, only indices 0, 1 and the last stay visible, and the
	 * fold bar follows index 1; for 12 entries, indices 2 to 10 are GONE.
	 */
	private LinearLayout add(final Context context, final int i,
			final int pad, final ArrayList<ReplyEntity> entitylist,
			Handler handler, final ReplyEntity entity) {
		LinearLayout layout1 = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.news_reply_add, null);
		TextView nickname = (TextView) layout1.findViewById(R.id.add_textView01);
		TextView page = (TextView) layout1.findViewById(R.id.add_textView02);
		TextView comment = (TextView) layout1.findViewById(R.id.add_textView03);

		// Falls back to the poster's location when the nickname is missing or empty.
		if (entitylist.get(i).getUserNickName() != null
				&& !entitylist.get(i).getUserNickName().equals("")) {
			nickname.setText(entitylist.get(i).getUserNickName());
		} else {
			nickname.setText(entitylist.get(i).getUserLocation());
		}
		page.setText(i + 1 + "");
		comment.setText(entitylist.get(i).getContent());

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (i == entitylist.size() - 1) {
			layout.setBackgroundResource(R.drawable.day_news_reply_inner);
		} else {
			layout.setBackgroundResource(R.drawable.day_news_reply_inner);
		}
		layout.setPadding(pad, pad, pad, pad);

		if (i != 0) {
			int pad2;
			if (i < 5) {
				pad2 = 0;
			} else {
				pad2 = MyUtil.dip2px(ctx, 6);
			}

			if (entitylist.size() > 9) {
				if (!expand) {
					if (i > 1) {
						layout1.setVisibility(View.GONE);
						pad2 = 0;
					} else {
						layout1.setVisibility(View.VISIBLE);
						pad2 = MyUtil.dip2px(ctx, 6);
					}

					if (entitylist.size() > 9 && i == entitylist.size() - 1) {
						layout1.setVisibility(View.VISIBLE);
					}
				}
			}

			layout.addView(add(context, i - 1, pad2, entitylist, handler, entity));
			// True only at i == 2, so the fold bar is added once, right after the box for index 1.
			if (entitylist.size() > 9 && i - 1 == 1) {
				if (!expand) {
					layout.addView(hide_layout);
				}
			}
		}
		layout.addView(layout1);

		// Set again at every recursion level on the same shared fold bar. A click stores "0" in
		// the reply, which the next getChildView reads as expanded, and then asks for a redraw.
		hide_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				entity.setExpand("0");
				expand = false;
				refresh();
			}
		});

		return layout;
	}

	/**
	 * Posts an empty message so notifyDataSetChanged runs on the handler's thread.
	 */
	public void refresh() {
		handler.sendMessage(new Message());
	}

	/**
	 * Requests the avatar through the app's shared Volley ImageLoader. Each callback first checks
	 * that the view's tag still equals url, so a recycled row never gets another reply's picture.
	 * A loaded bitmap is also saved under cachePath with the formatted url as its name when the SD
	 * card is mounted; a null bitmap or an error shows the placeholder.
	 */
	private ImageLoader getLoadImage(final ImageView common_iv,
			final String url) {
		ImageLoader loader = CBH21Application.getInstance().getImageLoader();

		loader.get(url, new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (!url.equals(common_iv.getTag())) {
					return;
				}
				common_iv.setImageResource(R.drawable.news_reply_phont_bg);
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

				if (response.getBitmap() != null) {
					if (url.equals(common_iv.getTag())) {
						common_iv.setImageBitmap(response.getBitmap());
					}
					if (FileTools.checkSDcardMounted()) {
						BitmapUtil.saveImg(response.getBitmap(), cachePath,
								MyUtil.getFormatUrl(url));
					}
				} else if (url.equals(common_iv.getTag())) {
					common_iv
							.setImageResource(R.drawable.news_reply_phont_bg);
				}
			}
		});

		return loader;
	}
}
