/*
 * A ViewGroup that takes long clicks and data-change notices but positions no children.
 * notifyDataSetChanged only schedules a new layout and redraw. Because onLayout is empty, that
 * pass places nothing.
 */
package com.galvirel.cbh21mobile.ui.xinwen.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 分页的拖拽排序网格，只留SelectedTitleAdapter用到的部分：栏目长按交给它，数据变化时通知它。
 * 没有界面创建它（栏目编辑用的是DragGridView），所以它不摆放栏目，也不拖动。
 */
public class PagedDragDropGrid extends ViewGroup implements View.OnLongClickListener {

	public PagedDragDropGrid(Context context) {
		super(context);
	}

	/** 数据变化后重新布局 */
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning false leaves the long click unconsumed, so the view's other long-press
		// handling still runs.
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
