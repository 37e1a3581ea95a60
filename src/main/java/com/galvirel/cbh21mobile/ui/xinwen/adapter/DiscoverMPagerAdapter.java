/*
 * Pages are keyed by the View itself: isViewFromObject compares identity, and destroyItem removes
 * that same View from the container.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * DiscoverMViewPager 的适配器基类：每页是一个View，子类在instantiateItem中创建并加入容器
 */
public abstract class DiscoverMPagerAdapter extends PagerAdapter {

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
