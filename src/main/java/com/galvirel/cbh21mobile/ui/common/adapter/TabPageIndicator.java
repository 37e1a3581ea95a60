/*
 * Builds one text tab per page of a bound ViewPager inside a horizontally scrolling row, and keeps
 * tab and page in step both ways. A tab click sets the pager's item. The pager's page-selected
 * callback, which arrives because this view installs itself as the pager's listener, selects the
 * tab and scrolls it to the centre. This view takes the pager's listener slot, so other code must
 * register through setOnPageChangeListener here, which forwards every callback. setViewPager must
 * come before setCurrentItem, which throws while no pager is bound.
 */
package com.galvirel.cbh21mobile.ui.common.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 横向滚动的标签栏：每页一个标题标签，和ViewPager绑定，点击标签翻到对应页，翻页时选中对应标签并滚到中间。
 * 标题取自适配器的getPageTitle，适配器实现IconPagerAdapter时标题左边带图标。
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	private static final CharSequence EMPTY_TITLE = "";
	/** 选中和未选中标签的文字颜色 */
	private static final int COLOR_SELECTED = 0xFFD8262C;
	private static final int COLOR_NORMAL = 0xFF333333;

	/**
	 * The pending centring task. It is kept so that a newer selection cancels an older one, and so
	 * it can be removed on detach and posted again on attach.
	 */
	private Runnable mTabSelector;

	private final OnClickListener mTabClickListener = new OnClickListener() {
		public void onClick(View view) {
			TabView tabView = (TabView) view;
			// Tab index equals page index, as assigned in notifyDataSetChanged.
			mViewPager.setCurrentItem(tabView.getIndex());
		}
	};

	private final LinearLayout mTabLayout;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	/**
	 * Survives rebuilding the tabs; notifyDataSetChanged clamps it to the new tab count.
	 */
	private int mSelectedTabIndex;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// 标签少时平分宽度，多时可横向滚动
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 把选中的标签滚到中间
	 */
	private void animateToTab(final int position) {
		final View tabView = mTabLayout.getChildAt(position);
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
		// Deferred with post, so the tab's left and width are read later rather than during this
		// call, when freshly added tabs may not be laid out yet. Example: strip width 400, tab
		// left 300, tab width 100 gives scrollPos 300 - 150 = 150, which puts the tab's centre at
		// x 200. Negative results for the first tabs are clamped by smoothScrollTo.
		mTabSelector = new Runnable() {
			public void run() {
				final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				// Cleared once run, so onAttachedToWindow does not post a finished task again.
				mTabSelector = null;
			}
		};
		post(mTabSelector);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mTabSelector != null) {
			// Re-post the selector we saved
			post(mTabSelector);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mTabSelector != null) {
			// The field is kept on detach, so a task that has not run yet is posted again when the
			// view is reattached.
			removeCallbacks(mTabSelector);
		}
	}

	private void addTab(int index, CharSequence text, int iconResId) {
		final TabView tabView = new TabView(getContext(), index);
		tabView.setFocusable(true);
		tabView.setOnClickListener(mTabClickListener);
		tabView.setText(text);
		// 0 means no icon; the icon is drawn to the left of the text.
		if (iconResId != 0) {
			tabView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		}
		// Weight 1 lets fillViewport share spare width equally among tabs when they fit; otherwise
		// each keeps its own width and the row scrolls.
		mTabLayout.addView(tabView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(arg0);
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		if (mListener != null) {
			mListener.onPageScrolled(arg0, arg1, arg2);
		}
	}

	@Override
	public void onPageSelected(int arg0) {
		// The tab is updated first, then the call is forwarded to the caller's listener.
		setCurrentItem(arg0);
		if (mListener != null) {
			mListener.onPageSelected(arg0);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Rebinding the same pager does nothing and does not rebuild the tabs.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			// The old pager stops calling this view.
			mViewPager.setOnPageChangeListener(null);
		}
		// The adapter is checked before mViewPager is replaced, so a pager without one leaves the
		// previous pager field in place.
		final PagerAdapter adapter = view.getAdapter();
		if (adapter == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Every call rebuilds all tabs from the adapter.
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		IconPagerAdapter iconAdapter = null;
		if (adapter instanceof IconPagerAdapter) {
			iconAdapter = (IconPagerAdapter) adapter;
		}
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			if (title == null) {
				title = EMPTY_TITLE;
			}
			int iconResId = 0;
			if (iconAdapter != null) {
				iconResId = iconAdapter.getIconResId(i);
			}
			addTab(i, title, iconResId);
		}
		// Example: tab 5 was selected and the adapter now has 3 pages, so the index becomes 2.
		// With 0 pages it becomes -1 and no selection is applied.
		if (mSelectedTabIndex >= count) {
			mSelectedTabIndex = count - 1;
		}
		if (mSelectedTabIndex >= 0) {
			setCurrentItem(mSelectedTabIndex);
		}
		requestLayout();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		// Must follow setViewPager, because setCurrentItem throws until a pager is bound.
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mSelectedTabIndex = item;
		// Moves the pager as well. When called from onPageSelected, the pager is already on this
		// item.
		mViewPager.setCurrentItem(item);

		final int tabCount = mTabLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			final View child = mTabLayout.getChildAt(i);
			final boolean isSelected = (i == item);
			child.setSelected(isSelected);
			if (isSelected) {
				// Only the selected tab is scrolled to the centre.
				animateToTab(item);
			}
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// A single forwarded listener; a new call replaces the previous one.
		mListener = listener;
	}

	/**
	 * 一个标题标签：选中时文字变色，底部画一条横线
	 */
	private class TabView extends TextView {
		private final int mIndex;
		private final Paint mLinePaint = new Paint();
		private final float mLineHeight;

		public TabView(Context context, int index) {
			super(context);
			mIndex = index;
			final float density = getResources().getDisplayMetrics().density;
			// A 2 dp underline in pixels; at density 3 it is 6 px.
			mLineHeight = 2 * density;
			mLinePaint.setColor(COLOR_SELECTED);
			setGravity(Gravity.CENTER);
			setSingleLine(true);
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// The first matching state set wins and the empty set is the fallback. So setSelected,
			// called from setCurrentItem, switches the text between the two colours as well as the
			// underline.
			setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected }, new int[0] },
					new int[] { COLOR_SELECTED, COLOR_NORMAL }));
			int padding = Math.round(12 * density);
			setPadding(padding, 0, padding, 0);
		}

		public int getIndex() {
			return mIndex;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (isSelected()) {
				// A full-width strip of height mLineHeight along the bottom edge, drawn over the
				// text only while selected.
				canvas.drawRect(0, getHeight() - mLineHeight, getWidth(), getHeight(), mLinePaint);
			}
		}
	}
}
