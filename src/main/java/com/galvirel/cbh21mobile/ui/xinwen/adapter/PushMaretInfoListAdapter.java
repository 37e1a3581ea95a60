/*
 * Shows push messages in a list split by header rows: mContents holds both title strings and
 * MessageEntity items, and any position found in mSeperators is a header. Two view types keep
 * recycled rows from mixing the header and item layouts. Tapping an item opens a screen chosen by
 * its message type and then turns both of its text lines gray.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.AboutActivity;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.MessageEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.PushNewsEnity;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalDetailActivity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.TreeSet;

public class PushMaretInfoListAdapter extends BaseAdapter {

	/**
	 * View types must run consecutively from 0, because getViewTypeCount returns TYPE_MAX_COUNT
	 * and the list keeps a separate recycle pool for each type.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

	/**
	 * Raw list whose elements are Strings at separator positions and MessageEntity objects
	 * elsewhere; getView casts each one by its view type, so the list and the separator set must
	 * agree.
	 */
	private ArrayList mContents;
	private TreeSet<Integer> mSeperators;
	private LayoutInflater mLayoutInflater;
	private Activity mActivity;

	public PushMaretInfoListAdapter(Activity activity, PushNewsEnity pne) {
		mActivity = activity;
		mLayoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContents = pne.getContents();
		mSeperators = pne.getSeperators();
	}

	@Override
	public int getItemViewType(int position) {
		return mSeperators.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return mContents.size();
	}

	@Override
	public Object getItem(int positon) {
		return mContents.get(positon);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Returns null when there are no contents.
		if (getCount() != 0) {

			int type = getItemViewType(position);

			ViewHolder holder;
			// Holder fields depend on the type: separator rows only have commonTxt_1, so
			// commonTxt_2 stays null for them.
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				case TYPE_ITEM:
					convertView = mLayoutInflater.inflate(
							R.layout.common_list_item_2, null);
					holder.commonTxt_1 = (TextView) convertView
							.findViewById(R.id.line1_txt);
					holder.commonTxt_2 = (TextView) convertView
							.findViewById(R.id.line2_txt);
					break;
				case TYPE_SEPARATOR:
					convertView = mLayoutInflater.inflate(
							R.layout.list_item_seperator, null);
					holder.commonTxt_1 = (TextView) convertView
							.findViewById(R.id.listHeader);
					break;

				default:
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Object obj = mContents.get(position);

			switch (type) {
			case TYPE_ITEM:
				MessageEntity me = (MessageEntity) obj;
				holder.commonTxt_1.setText(me.getMarketName());
				holder.commonTxt_2.setText(me.getTitle());
				// The listener is set again on every bind, so a recycled row opens the message it
				// now shows.
				setListener(convertView, me, holder);
				break;
			case TYPE_SEPARATOR:
				String title = (String) obj;
				holder.commonTxt_1.setText(title);

				break;

			default:
				break;
			}
			view = convertView;
		}
		return view;
	}

	private void setListener(View convertView, final MessageEntity me,
			final ViewHolder holder) {
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 0 opens the stock detail screen with a one-entry market list at position 0.
				// Type 1 opens the article by its news and program ids. Type 2 builds a query URL
				// from market type, market id, article id and app version and opens it in
				// AboutActivity. Any other type opens nothing but still grays the text.
				int type = me.getMessageType();
				switch (type) {
				case 0:
					ArrayList<StockDetailsInfo> list = new ArrayList<StockDetailsInfo>();
					StockDetailsInfo sdi = new StockDetailsInfo();
					sdi.marketId = me.getMarketId();
					sdi.marketName = me.getMarketName();
					sdi.type = MyUtil.parseInt(me.getMarketType());
					list.add(sdi);
					Intent intent = new Intent(mActivity,
							OptionalDetailActivity.class);
					intent.putExtra("market", list);
					intent.putExtra("position", 0);
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
					break;
				case 1:
					NewsEntity ne = new NewsEntity();
					ne.setArticleId(me.getNewsId());
					ne.setProgramId(me.getProgramId());
					Intent intent2 = new Intent(mActivity,
							NewsDetailActivity.class);
					intent2.putExtra("NewsEntity", ne);
					mActivity.startActivity(intent2);
					mActivity.overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
					break;
				case 2:
					String typeParam = "&type=" + me.getMarketType();
					String kIdParam = "&kId=" + me.getMarketId();
					String articleParam = "&articleId=" + me.getNewsId();
					String clientTypeParam = "&clientType="
							+ MyUtil.getCurrentVersion(mActivity);
					NewsEntity ne2 = new NewsEntity();
					ne2.setAdUrl("http://api.newsportal.example/api.php?m=kNewsDetail/kNewsDetail.smpauth"
							+ typeParam
							+ kIdParam
							+ "&column=2"
							+ articleParam
							+ clientTypeParam + "&version=3");
					Intent intent1 = new Intent(mActivity, AboutActivity.class);
					intent1.putExtra("NewsEntity", ne2);
					mActivity.startActivity(intent1);
					mActivity.overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
					break;
				}
				// The gray color lives only in the row's views, not in the message, and getView
				// never resets it.
				holder.commonTxt_1.setTextColor(mActivity.getResources()
						.getColor(R.color.gray));
				holder.commonTxt_2.setTextColor(mActivity.getResources()
						.getColor(R.color.gray));
			}

		});
	}

	/**
	 * Caches the row's text views in the tag of the inflated layout for reuse.
	 */
	class ViewHolder {
		TextView commonTxt_1;
		TextView commonTxt_2;
	}

}
