/*
 * A vertical LinearLayout that adds every adapter row as a child at once, in place of a scrolling
 * list. setAdapter rebuilds all rows. notifyDataSetChanged only appends rows for items beyond
 * those already shown, placing them before any footer views, so it suits a list that only grows.
 * mFooterCount separates row children from trailing footers. Row taps are turned into
 * AdapterView.OnItemClickListener calls.
 */
package com.galvirel.cbh21mobile.ui.zixuan.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.galvirel.cbh21mobile.R;

public class LinearLayoutForListView extends LinearLayout {

    private BaseAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;

    private int lightGreyColor;

    /**
     * The number of trailing children that are footers; every child before them is an adapter row.
     */
    private int mFooterCount = 0;

    public LinearLayoutForListView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        // Cached once for the divider lines built by addLine.
        lightGreyColor = getResources().getColor(R.color.lightgrey);
    }

    public LinearLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        lightGreyColor = getResources().getColor(R.color.lightgrey);
    }

    /**
     * Rebuilds every row and also removes footers, resetting mFooterCount. Requires a
     * non-null adapter.
     */
    public void bindLinearLayout() {
        int count = adapter.getCount();
        this.removeAllViews();
        mFooterCount = 0;
        for (int i = 0; i < count; i++) {
            // convertView and parent are null, so every row is built new with no recycling.
            View v = adapter.getView(i, null, null);
            // Only rows bound after setOnItemClickListener get a click listener; setting it later
            // leaves existing rows without one.
            setItemClickListener(v, i);
            this.addView(v, i);
        }
    }

    /**
     * Wraps the view and a divider line below it in a new vertical layout and returns that layout;
     * the caller must add it.
     */
    public View addLine(View view) {

        // 分割线
        View lineView = new View(view.getContext());
        // 0.5 dp is converted to pixels and rounded. At density 2.0 this gives 1 px, at 1.0 it
        // gives 0.5, which rounds to 1, and at 0.75 it gives 0.375, which rounds to 0.
        float fPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, view.getResources().getDisplayMetrics());
        int iPx = Math.round(fPx);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, iPx);
        lineView.setLayoutParams(layoutParams);
        lineView.setBackgroundColor(lightGreyColor);

        LinearLayout ly = new LinearLayout(view.getContext());
        ly.setOrientation(LinearLayout.VERTICAL);
        ly.addView(view);
        ly.addView(lineView);

        return ly;
    }

    public BaseAdapter getAdpater() {
        return this.adapter;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        bindLinearLayout();
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return this.onItemClickListener;
    }


    private void setItemClickListener(View view, int i) {
        if (null != adapter && null != onItemClickListener) {
            // The id is read from the adapter at bind time and is not refreshed later.
            view.setOnClickListener(new ItemClickListener(view, i, adapter.getItemId(i)));
        }
    }

    class ItemClickListener implements OnClickListener {
        View view;
        int position;
        long id;

        public ItemClickListener(View view, int position, long id) {
            this.view = view;
            this.position = position;
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            // null is passed as the AdapterView, so listeners must not use that argument.
            onItemClickListener.onItemClick(null, view, position, id);

        }

    }

    public void notifyDataSetChanged() {

        if (null != adapter) {
            int childCount = getChildCount();
            int newCount = adapter.getCount();
            // This is the number of adapter rows now shown. For example, 5 children with 1 footer
            // and an adapter count of 7 insert items 4, 5 and 6 at indices 4 to 6, and the footer
            // moves to index 7. If the count does not grow, nothing changes.
            int reserverCount = childCount - mFooterCount;
            if( newCount > reserverCount){
                // Append only the new items, in order, ahead of the footer views
                for (int i = reserverCount; i < newCount; i++) {

                    View v = adapter.getView(i, null, null);
                    setItemClickListener(v, i);
                    this.addView(v, i);
                }
            }
        }
    }

    public void clearOldView(){
        removeAllViews();
    }

    public int getFooterViewsCount() {
        return mFooterCount;
    }

    public void addFooterView(View view) {
        if (null != view) {
            addView(view);
            // The counter only counts footers added here, and notifyDataSetChanged relies on it to
            // keep inserted rows ahead of them.
            mFooterCount++;
        }
    }

    public void removeFooterView(View view) {
        if (null != view) {
            removeView(view);
            mFooterCount--;
        }
    }
}
