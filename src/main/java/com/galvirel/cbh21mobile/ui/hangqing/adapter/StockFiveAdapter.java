/*
 * Binds an array of stock quotes to list rows and briefly shades the rows whose newest value moved
 * since the previous update. setInfos keeps the previous array as a baseline, stores the new one,
 * opens a shading window and schedules a runnable three seconds later. getView colors each row by
 * the sign of its change value and, while the window is open, paints a dark background on rows
 * that isChange finds different from the baseline, recording those shade views in a set. The
 * delayed runnable closes the window and clears the recorded backgrounds, running on the looper of
 * the thread that built the adapter.
 */
package com.galvirel.cbh21mobile.ui.hangqing.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.HashSet;
import java.util.Set;

public class StockFiveAdapter extends BaseAdapter {

    /**
     * Array from the update before the current one, which isChange compares against; after the
     * first setInfos it still holds the earlier null current array.
     */
    private StockDetailsInfo[] mLastInfos;
    private StockDetailsInfo[] mCurrentInfos;
    private Context mContext;

    /**
     * Resolved once in the constructor from the up_deep and down_deep color resources and used for
     * rows with positive or negative change.
     */
    private int mColorUp = 0;
    private int mColorDown = 0;

    /**
     * Shade views painted during the current shading window, so the runnable can reset exactly
     * those; being a set, a recycled view painted twice is held once.
     */
    private Set<View> mViews = new HashSet<View>();

    public StockFiveAdapter(Context ctx) {
        mContext = ctx;
        mColorUp = ctx.getResources().getColor(R.color.up_deep);
        mColorDown = ctx.getResources().getColor(R.color.down_deep);
    }

    public StockDetailsInfo[] getCurrentInfos() {
        return mCurrentInfos;
    }

    @Override
    public int getCount() {
        // Null and empty arrays both give zero, so the list shows no rows before the first
        // setInfos.
        return (mCurrentInfos != null && mCurrentInfos.length >= 1) ? mCurrentInfos.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing, and getView skips binding
        // when it gets null.
        if (mCurrentInfos == null || position >= mCurrentInfos.length) {
            return null;
        }
        return mCurrentInfos[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled view is reused only if it carries a holder under tag_first; the assignment
        // inside the condition fetches that holder, and any view without it is replaced by a
        // freshly inflated row.
        if (convertView == null || (holder = (ViewHolder) convertView.getTag(R.id.tag_first)) == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.stock_five_list_item, parent, false);
            holder.shade = convertView.findViewById(R.id.shade);
            holder.name = (TextView) convertView.findViewById(R.id.item_title);
            holder.nameId = (TextView) convertView.findViewById(R.id.item_title2);
            holder.newest = (TextView) convertView.findViewById(R.id.item_data1);
            holder.change_rate = (TextView) convertView.findViewById(R.id.item_data2);
            holder.change_value = (TextView) convertView.findViewById(R.id.item_data3);
            // Captures the layout's own color state lists before any row color is applied, so the
            // zero-change branch below can restore them.
            holder.newestColors = holder.newest.getTextColors();
            holder.changeRateColors = holder.change_rate.getTextColors();
            holder.changeValueColors = holder.change_value.getTextColors();
            convertView.setTag(R.id.tag_first, holder);
        }

        Typeface tf = CBH21Application.getInstance().getTypeface();
        if (convertView != null) {
            // The applied typeface is remembered under tag_second and compared by reference, so
            // FontManager walks the row again only when the application returns a different
            // typeface object.
            if (convertView.getTag(R.id.tag_second) != tf) {
                FontManager.changeFonts(convertView, tf);
                convertView.setTag(R.id.tag_second, tf);
            }
        }

        StockDetailsInfo info = (StockDetailsInfo) getItem(position);
        if (info != null) {
            holder.name.setText(info.marketName);
            holder.nameId.setText(info.marketId);

            // When the result is zero, the layout's original text colors are restored, so a
            // recycled view does not keep the color of whatever row it showed before.
            int res = MyUtil.compareDecimal(info.changeValue, "0");
            // All three figure columns take one color from the change value's comparison with
            // zero, so price, rate and amount always agree.
            if (res > 0) {
                holder.newest.setTextColor(mColorUp);
                holder.change_rate.setTextColor(mColorUp);
                holder.change_value.setTextColor(mColorUp);
            }
            else if (res < 0) {
                holder.newest.setTextColor(mColorDown);
                holder.change_rate.setTextColor(mColorDown);
                holder.change_value.setTextColor(mColorDown);
            }
            else {
                holder.newest.setTextColor(holder.newestColors);
                holder.change_rate.setTextColor(holder.changeRateColors);
                holder.change_value.setTextColor(holder.changeValueColors);
            }

            // Shading needs both a moved newest value and an open window; once the runnable has
            // cleared isShade, rebinds take the else branch and the background stays transparent.
            if (isChange(info) && isShade) {
                holder.shade.setVisibility(View.VISIBLE);
                holder.shade.setBackgroundColor(0xff262626);
                // Recorded so the delayed runnable can reset this background even if the row is
                // never rebound.
                mViews.add(holder.shade);
            }
            else {
                holder.shade.setBackgroundColor(0x00ffffff);
            }

            // Null or empty strings show "--", the same placeholder the entity uses as its
            // default, so an unset field and an empty one display alike.
            if (TextUtils.isEmpty(info.newestValue))
                holder.newest.setText("--");
            else
                holder.newest.setText(info.newestValue);

            if (TextUtils.isEmpty(info.changeRate))
                holder.change_rate.setText("--");
            else
                holder.change_rate.setText(info.changeRate);

            if (TextUtils.isEmpty(info.changeValue))
                holder.change_value.setText("--");
            else
                holder.change_value.setText(info.changeValue);
        }

        return convertView;
    }

    /**
     * Looks up the baseline entry with the same marketId and reports a change when the newest
     * values compare unequal, returning at the first such match. For example, baseline 10.50 and
     * current 10.52 for one id gives true; an id absent from the baseline, an empty current value,
     * or a missing baseline gives false, and baseline entries with empty values are skipped.
     */
    private boolean isChange(StockDetailsInfo info) {
        if (info == null || TextUtils.isEmpty(info.newestValue)) {
            return false;
        }
        if (mLastInfos == null || mLastInfos.length < 1) {
            return false;
        }

        int leng = mLastInfos.length;
        for (int i = 0; i < leng; i++) {
            StockDetailsInfo info1 = mLastInfos[i];
            if (info1 == null || TextUtils.isEmpty(info1.newestValue)) {
                continue;
            }
            if (info.marketId.equals(info1.marketId)) {
                if (MyUtil.compareDecimal(info.newestValue, info1.newestValue) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Order matters: the old current array becomes the baseline before the new one is stored,
     * recorded shades are forgotten and the window opened before notifyDataSetChanged triggers
     * rebinding. Removing the pending runnable first restarts the window, so rapid updates keep
     * shading on until 3000 ms after the last call.
     */
    public void setInfos(StockDetailsInfo[] infos) {
        mLastInfos = mCurrentInfos;
        mCurrentInfos = infos;
        mViews.clear();
        isShade = true;
        mHandler.removeCallbacks(mDelayedRunnable);
        mHandler.postDelayed(mDelayedRunnable, 3000);
        notifyDataSetChanged();
    }

    /**
     * True from each setInfos until the delayed runnable runs; getView reads it to decide whether
     * changed rows get shaded.
     */
    private boolean isShade = false;
    /**
     * Built without a looper argument, so it binds to the constructing thread's looper and the
     * runnable runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Closes the shading window: later binds stop shading, and each shade painted since the last
     * setInfos is made transparent directly, without a rebind, then forgotten.
     */
    private Runnable mDelayedRunnable = new Runnable() {

        @Override
        public void run() {
            isShade = false;
            for (View view : mViews) {
                if (view != null) {
                    view.setBackgroundColor(0x00ffffff);
                }
            }
            mViews.clear();
        }

    };

    /**
     * Cached per row under tag_first; the three ColorStateList fields keep the layout's original
     * text colors for the zero-change case.
     */
    public final class ViewHolder {
        public View    shade;
        public TextView name;
        public TextView nameId;
        public TextView newest;
        public TextView change_rate;
        public TextView change_value;
        public ColorStateList newestColors;
        public ColorStateList changeRateColors;
        public ColorStateList changeValueColors;
    }
}
