package com.galvirel.cbh21mobile.ui.hangqing.fragment;

import com.galvirel.cbh21mobile.ui.base.FontFragment;

/**
 * 行情页面fragment的基类：加载数据和结束加载由子类实现
 */
public abstract class BaseFragment extends FontFragment {

	/**
	 * 加载数据
	 */
	public abstract void loadData();

	/**
	 * 加载结束，隐藏进度
	 */
	public abstract void finishLoad();
}
