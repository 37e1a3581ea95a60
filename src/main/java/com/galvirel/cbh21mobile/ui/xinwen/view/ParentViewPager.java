/*
 * An outer ViewPager that gives horizontal drags to an inner DiscoverMViewPager when that pager
 * has more than one page. In every other case it falls back to ViewPager's normal child-scroll
 * check.
 */
package com.galvirel.cbh21mobile.ui.xinwen.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 新闻频道的外层ViewPager：手指落在还能翻页的头图轮播上时，横滑留给头图，不切换频道
 */
public class ParentViewPager extends ViewPager {

	public ParentViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// ViewPager asks canScroll before stealing a drag; true means the child can scroll, so the
		// outer pager does not intercept. The test ignores dx, so both swipe directions are given
		// to the child.
		if (v instanceof DiscoverMViewPager) {
			PagerAdapter adapter = ((DiscoverMViewPager) v).getAdapter();
			// 头图只有一页时仍由外层切换频道
			return adapter != null && adapter.getCount() > 1;
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
