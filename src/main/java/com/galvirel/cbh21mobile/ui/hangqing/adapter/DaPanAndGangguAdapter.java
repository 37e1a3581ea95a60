/*
 * Feeds a list of index rows whose data columns sit in a per-row horizontal scroll view kept in
 * step with a header scroll view. setInfos keeps the previous array, opens a highlight window and
 * refreshes the list. getView then fills each row, colours the price columns by the sign of the
 * change, and gives a white shade to rows whose newest value differs from the previous snapshot. A
 * delayed runnable turns those shades transparent again after three seconds. The shared state
 * mViews and isShade is written by setInfos, getView and that runnable.
 */
package com.galvirel.cbh21mobile.ui.hangqing.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.view.CHScrollView;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.HashSet;
import java.util.Set;

public class DaPanAndGangguAdapter extends BaseAdapter {

    private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局

    private StockDetailsInfo[] mCurrentInfos;
    /**
     * Array passed to the previous setInfos call; isChange compares current rows against it.
     */
    private StockDetailsInfo[] mLastInfos;
    private CHScrollView mHeadScrollView;
    private int mColorUp = 0;
    private int mColorDown = 0;
    /**
     * Shade views highlighted since the last setInfos call, collected so the runnable can clear
     * exactly those.
     */
    private Set<View> mViews = new HashSet<View>();
    /**
     * True from setInfos until the runnable runs; getView highlights changed rows only inside this
     * window.
     */
    private boolean isShade = false;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * adapter.
     */
    private Handler mHandler = new Handler();
    /**
     * Ends a highlight window: it makes every collected shade transparent, closes the window and
     * forgets the views. setInfos also calls it directly so that old highlights clear at once.
     */
    private Runnable mDelayedRunnable = new Runnable() {
        public void run() {
            for (View view : mViews) {
                if (view != null) {
                    // 透明
                    view.setBackgroundColor(0x00FFFFFF);
                }
            }
            isShade = false;
            mViews.clear();
        }
    };

    public DaPanAndGangguAdapter(LayoutInflater inflater, CHScrollView headScrollView) {
        this.mHeadScrollView = headScrollView;
        this.mInflater = inflater;
        Context context = mInflater.getContext();
        mColorUp = context.getResources().getColor(R.color.up_deep);
        mColorDown = context.getResources().getColor(R.color.down_deep);

    }

    public StockDetailsInfo[] getCurrentInfos() {
        return mCurrentInfos;
    }

    @Override
    public int getCount() {
        // Null and empty arrays both give zero rows.
        if (mCurrentInfos != null && mCurrentInfos.length >= 1) {
            return mCurrentInfos.length;
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (mCurrentInfos != null && mCurrentInfos.length > position) {
            return mCurrentInfos[position];
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A view without a holder under tag_first is treated like no view at all, and a fresh row
        // is inflated.
        if (convertView == null || ((holder = (ViewHolder) convertView.getTag(R.id.tag_first)) == null)) {
            convertView = mInflater.inflate(R.layout.hangqing_dapan_list_item, parent, false);

            holder = new ViewHolder();

            HorizontalScrollView scrollView = ((HorizontalScrollView) convertView.findViewById(R.id.item_scroll));
            holder.shade = convertView.findViewById(R.id.shade);

            // 注册listener, 当表头 HScrollView 发生scroll时，该行的 ScrollView 作出对应滚动
            mHeadScrollView.setOnScrollChangedListener(new OnScrollChangedListenerImp(scrollView));

            holder.name = ((TextView) convertView.findViewById(R.id.item_title));
            holder.nameId = ((TextView) convertView.findViewById(R.id.item_title2));
            holder.newest = ((TextView) convertView.findViewById(R.id.item_data1));
            holder.change_rate = ((TextView) convertView.findViewById(R.id.item_data2));
            holder.change_value = ((TextView) convertView.findViewById(R.id.item_data3));
            holder.total = ((TextView) convertView.findViewById(R.id.item_data4));
            holder.amount = ((TextView) convertView.findViewById(R.id.item_data5));
            holder.highest = ((TextView) convertView.findViewById(R.id.item_data6));
            holder.lowest = ((TextView) convertView.findViewById(R.id.item_data7));
            holder.handoff = ((TextView) convertView.findViewById(R.id.item_data8));
            holder.price_earning = ((TextView) convertView.findViewById(R.id.item_data9));
            holder.total_value = ((TextView) convertView.findViewById(R.id.item_data10));
            holder.circulated_stock_value = ((TextView) convertView.findViewById(R.id.item_data11));
            // Captured right after inflation, before any setTextColor call, so these hold the
            // layout's own colours for restoring on rows with no change.
            holder.newestColor = holder.newest.getTextColors();
            holder.changeRateColor = holder.change_rate.getTextColors();
            holder.changeValueColor = holder.change_value.getTextColors();
            holder.highestColor = holder.highest.getTextColors();
            holder.lowestColor = holder.lowest.getTextColors();

            convertView.setTag(R.id.tag_first, holder);
        }
        Typeface tf = CBH21Application.getInstance().getTypeface();
        // Fonts are reapplied only when the application's typeface differs from the one stored
        // under tag_second. This avoids walking the row's views on every bind.
        if ((convertView.getTag(R.id.tag_second) != tf)) {
            FontManager.changeFonts(convertView, tf);
            convertView.setTag(R.id.tag_second, tf);
        }

        StockDetailsInfo info = (StockDetailsInfo) getItem(position);
        if (info != null) {
            holder.name.setText(info.marketName);
            holder.nameId.setText(info.marketId);

            // Colour follows the sign of changeValue; at zero the layout's original colours are
            // restored.
            int res = MyUtil.compareDecimal(info.changeValue,"0");
            if (res > 0) { // 上涨
                holder.newest.setTextColor(mColorUp);
                holder.change_rate.setTextColor(mColorUp);
                holder.change_value.setTextColor(mColorUp);
                holder.highest.setTextColor(mColorUp);
                holder.lowest.setTextColor(mColorUp);
            } else if (res < 0) { // 下跌
                holder.newest.setTextColor(mColorDown);
                holder.change_rate.setTextColor(mColorDown);
                holder.change_value.setTextColor(mColorDown);
                holder.highest.setTextColor(mColorDown);
                holder.lowest.setTextColor(mColorDown);
            } else {
                holder.newest.setTextColor(holder.newestColor);
                holder.change_rate.setTextColor(holder.changeRateColor);
                holder.change_value.setTextColor(holder.changeValueColor);
                holder.highest.setTextColor(holder.highestColor);
                holder.lowest.setTextColor(holder.lowestColor);
            }

            // Rows are highlighted only during the window opened by setInfos. For example, a row
            // whose newest value goes from 10.50 to 10.52 gets a white shade until the runnable
            // fires 3000 ms later.
            if (isChange(info) && isShade) {
                holder.shade.setVisibility(View.VISIBLE);
                holder.shade.setBackgroundColor(Color.WHITE);
                mViews.add(holder.shade);
            }

            // Every empty or null text field below is shown as "--" instead of blank.
            if (TextUtils.isEmpty(info.newestValue)) {
                holder.newest.setText("--");
            } else {
                holder.newest.setText(info.newestValue);
            }
            if (TextUtils.isEmpty(info.changeRate)) {
                holder.change_rate.setText("--");
            } else {
                holder.change_rate.setText(info.changeRate);
            }
            if (TextUtils.isEmpty(info.total)) {
                holder.total.setText("--");
            } else {
                holder.total.setText(info.total);
            }
            if (TextUtils.isEmpty(info.changeValue)) {
                holder.change_value.setText("--");
            } else {
                holder.change_value.setText(info.changeValue);
            }
            if (TextUtils.isEmpty(info.highest)) {
                holder.highest.setText("--");
            } else {
                holder.highest.setText(info.highest);
            }
            if (TextUtils.isEmpty(info.amount)) {
                holder.amount.setText("--");
            } else {
                holder.amount.setText(info.amount);
            }
            if (TextUtils.isEmpty(info.lowest)) {
                holder.lowest.setText("--");
            } else {
                holder.lowest.setText(info.lowest);
            }
            if (TextUtils.isEmpty(info.handoff)) {
                holder.handoff.setText("--");
            } else {
                holder.handoff.setText(info.handoff);
            }
            if (TextUtils.isEmpty(info.priceEarning)) {
                holder.price_earning.setText("--");
            } else {
                holder.price_earning.setText(info.priceEarning);
            }
            if (TextUtils.isEmpty(info.totalValue)) {
                holder.total_value.setText("--");
            } else {
                holder.total_value.setText(info.totalValue);
            }
            if (TextUtils.isEmpty(info.circulatedStockValue)) {
                holder.circulated_stock_value.setText("--");
            } else {
                holder.circulated_stock_value.setText(info.circulatedStockValue);
            }

        }

        return convertView;
    }

    public void setInfos(StockDetailsInfo[] infos) {
        // The old current array becomes the baseline for isChange before the new one is stored.
        this.mLastInfos = mCurrentInfos;
        this.mCurrentInfos = infos;

        // Runs the clear step synchronously, so highlights from the previous update vanish now
        // rather than when their timer fires.
        mDelayedRunnable.run();
        mViews.clear();
        isShade = true;
        // Dropping the pending runnable and posting it again restarts the three-second window. The
        // newest batch's highlights therefore last three seconds from the latest update.
        mHandler.removeCallbacks(mDelayedRunnable);
        mHandler.postDelayed(mDelayedRunnable, 3000);
        // Triggers getView for the visible rows, which is where changed rows are added to mViews.
        this.notifyDataSetChanged();
    }

    /**
     * Scans the whole previous array for an entry with the same marketId and a non-empty newest
     * value. It reports a change when the decimal comparison of the two newest values is non-zero.
     * With no previous array, an empty current newest value or no matching id, it returns false.
     * currentInfo.marketId must be non-null, since equals is called on it.
     */
    private boolean isChange(StockDetailsInfo currentInfo) {
        if (currentInfo != null && !TextUtils.isEmpty(currentInfo.newestValue)
                && mLastInfos != null && mLastInfos.length>=1) {
            for (StockDetailsInfo lastInfo : mLastInfos) {
                if (lastInfo != null && !TextUtils.isEmpty(lastInfo.newestValue)) {
                    if (currentInfo.marketId.equals(lastInfo.marketId)) {
                        if (MyUtil.compareDecimal(currentInfo.newestValue,lastInfo.newestValue)!=0){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Caches a row's views plus the text colours they had when inflated.
     */
    public final class ViewHolder {
        public TextView name;
        public TextView nameId;
        public TextView newest;
        public TextView change_rate;
        public TextView change_value;
        public TextView total;
        public TextView amount;
        public TextView highest;
        public TextView lowest;
        public TextView handoff;
        public TextView price_earning;
        public TextView total_value;
        public TextView circulated_stock_value;
        public View shade;
        public ColorStateList newestColor;
        public ColorStateList changeRateColor;
        public ColorStateList changeValueColor;
        public ColorStateList highestColor;
        public ColorStateList lowestColor;
    }

    /**
     * Scrolls one row's horizontal scroll view to the header's offset whenever the header scrolls.
     */
    class OnScrollChangedListenerImp implements CHScrollView.OnScrollChangedListener {
        HorizontalScrollView mScrollViewArg;

        public OnScrollChangedListenerImp(HorizontalScrollView scrollViewar) {
            mScrollViewArg = scrollViewar;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            mScrollViewArg.smoothScrollTo(l, t);
        }
    }

}
