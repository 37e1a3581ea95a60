/*
 * Lists search results, each with an add/remove button for the stocks kept through
 * SelfStockDBHelper. On each bind the button state comes from the database, unless the item sits
 * in mPendingWrites; then the in-memory isChoose flag decides. A click flips isChoose and the icon
 * at once, marks the item pending, and schedules the database write 500 ms later on a Timer
 * thread. Further clicks on the same listener cancel the earlier timer, so only the last state is
 * written. The pending set is identity-based and synchronized because both the UI thread and the
 * timer threads touch it.
 */
package com.galvirel.cbh21mobile.ui.zixuan.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class StockQueryAdapter extends BaseAdapter {

    private SelfStockDBHelper mSelfStockDBHelper;
    private Context context;
    private List<StockDetailsInfo> mStockTables;
    private Drawable mDrawableAdd;
    private Drawable mDrawableDele;
    // Items whose toggle has not yet been written to the database.
    private final Set<StockDetailsInfo> mPendingWrites = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<StockDetailsInfo, Boolean>()));

    public StockQueryAdapter(Context context) {
        this.context = context;
        mDrawableAdd = context.getResources().getDrawable(R.drawable.stock_query_add);
        mDrawableDele = context.getResources().getDrawable(R.drawable.stock_query_dele);
        // The helper is fetched through getInstance with the application context rather than the
        // context passed in.
        mSelfStockDBHelper = SelfStockDBHelper.getInstance(context.getApplicationContext());
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return (null == mStockTables || mStockTables.isEmpty()) ? 0
                : mStockTables.size();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        // Returns null when the list is null or empty, and getView's null check then skips
        // binding.
        return (null == mStockTables || mStockTables.isEmpty()) ? null
                : ((position > mStockTables.size()) ? mStockTables
                .get(mStockTables.size()) : mStockTables.get(position));
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list is replaced.
        return position;
    }

    public void setStockTables(List<StockDetailsInfo> stockTables) {
        // The list is kept by reference rather than copied, and the views are redrawn at once.
        this.mStockTables = stockTables;
        notifyDataSetChanged();
    }

    /**
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null || (viewHolder = (ViewHolder) convertView.getTag(R.id.tag_first)) == null) {
            // Inflating with the parent and attachToRoot false keeps the root layout params from
            // the XML without adding the row to the parent.
            convertView = LayoutInflater.from(context).inflate(R.layout.stock_search_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.add_dele = (ImageButton) convertView.findViewById(R.id.add_dele);
            viewHolder.code = (TextView) convertView.findViewById(R.id.code);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(R.id.tag_first, viewHolder);
        }

        //设置字体
        Typeface typeface = CBH21Application.getInstance().getTypeface();
        if(convertView != null && convertView.getTag(R.id.tag_second)!=typeface){
            FontManager.changeFonts(convertView, typeface);
            convertView.setTag(R.id.tag_second, typeface);
        }


        final StockDetailsInfo table = (StockDetailsInfo) getItem(position);
        if (null != table) {

            // The database is queried on every bind unless a write is pending, and isChoose is
            // refreshed from it so the click toggle starts from the stored state.
            if (mPendingWrites.contains(table) ? table.isChoose == 1
                    : mSelfStockDBHelper.stockTableIsExists(table)) {
                viewHolder.add_dele.setImageDrawable(mDrawableDele);
                // isChoose is synced to the icon shown, so the next click flips from what the user
                // sees. For example, an item added 200 ms ago is still pending, so it keeps the
                // delete icon even though the database may not hold it yet.
                table.isChoose = 1;
            } else {
                viewHolder.add_dele.setImageDrawable(mDrawableAdd);
                table.isChoose = 0;
            }

            // Each bind makes a new listener with its own timer, so clicks only cancel one another
            // when they reach the same listener instance.
            viewHolder.add_dele.setOnClickListener(new MyClickListener(table));

            viewHolder.code.setText(table.marketId);
            viewHolder.name.setText(table.marketName);
        }

        return convertView;
    }

    public final class ViewHolder {
        public ImageButton add_dele;
        public TextView code;
        public TextView name;
    }

    private final class MyClickListener implements View.OnClickListener {

        private StockDetailsInfo table;
        /**
         * Holds this listener's pending delayed write; it is null when nothing is scheduled from
         * here.
         */
        private Timer mTimer;

        public MyClickListener(StockDetailsInfo table) {
            this.table = table;
        }

        @Override
        public void onClick(View v) {

            // Cancelling drops a write that has not yet run. For example, an add then a remove
            // within 500 ms leaves only the remove to be written.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (table.isChoose == 0) {
                table.isChoose = 1;
                ((ImageButton) v).setImageDrawable(mDrawableDele);

                MyUtil.toastShort(context, table.marketName + "已加入自选");
            } else {
                table.isChoose = 0;
                ((ImageButton) v).setImageDrawable(mDrawableAdd);

                MyUtil.toastShort(context, table.marketName + "已从自选删除");
            }

            // The item is marked pending before scheduling, so a rebind during the 500 ms wait
            // shows the clicked state instead of the stale database state.
            mPendingWrites.add(table);
            mTimer = new Timer();
            // The task runs on the Timer's own background thread after 500 ms, keeping the
            // database call off the UI thread.
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // isChoose is read when the task runs, not when it was scheduled, so the write
                    // matches the latest toggle.
                    if (table.isChoose == 0) {
                        mSelfStockDBHelper.removeStockTable(table);
                    } else {
                        mSelfStockDBHelper.update(table);
                    }
                    // Once this entry is removed, later binds go back to asking the database.
                    mPendingWrites.remove(table);
                }
            }, 500);

        }
    }
}
