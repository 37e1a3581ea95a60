/*
 * Fills the rows of a live feed list, where each row shows an icon chosen by liveType, a time
 * derived from addtime and the description text. A row's views are looked up once when it is first
 * inflated, then kept in a ViewHolder stored as the row's tag and reused when the list hands back
 * a recycled row.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.xinwen.entity.LiveBroadcastItem;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.List;

/**
 * 直播适配器
 */
public class LiveBroadcastAdapter extends BaseAdapter {

    private List<LiveBroadcastItem> mItems;
    private Activity mActivity;

    private LayoutInflater mLayoutInflater;

    public LiveBroadcastAdapter(Activity activity, List<LiveBroadcastItem> items) {
        mActivity = activity;
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public LiveBroadcastItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        // Returns null when there are no items.
        if (getCount() == 0) {
            return view;
        }

        ViewHolder holder;

        // A new row is inflated only when there is no recycled view to reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.livebroadcast_list_item, null);
            holder.iv_liveType = (ImageView) convertView.findViewById(R.id.iv_liveType);
            holder.tv_addtime = (TextView) convertView.findViewById(R.id.tv_addtime);
            holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LiveBroadcastItem lbi = getItem(position);

        String liveType = lbi.liveType;
        // "2" gets the news icon and "3" the stock news icon; anything else gets the common icon,
        // including a null value, because equals is called on the literal.
        if ("2".equals(liveType)) {
            // 资讯
            holder.iv_liveType.setBackgroundResource(R.drawable.index_news);
        } else if ("3".equals(liveType)) {
            // 股票资讯
            holder.iv_liveType.setBackgroundResource(R.drawable.stock_news);
        } else {
            holder.iv_liveType.setBackgroundResource(R.drawable.common_news);
        }

        // Appends three zeros to turn the seconds in addtime into the milliseconds passed to the
        // formatter.
        holder.tv_addtime.setText(MyUtil.getPaserTime(MyUtil.parseLong(lbi.addtime + "000")));
        holder.tv_desc.setText(lbi.desc);

        return convertView;
    }

    class ViewHolder {
        ImageView iv_liveType;
        TextView tv_addtime;
        TextView tv_desc;
    }

}
