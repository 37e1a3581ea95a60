package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.view.View;

/**
 * PagedDragDropGrid 的数据源：按页提供栏目View，并接收拖动排序、翻页和删除的结果
 */
public interface PagedDragDropGridAdapter {

	/** 页数 */
	public int pageCount();

	/** 某页的栏目数 */
	public int itemCountInPage(int page);

	/** 某页某位置的栏目View */
	public View view(int page, int index);

	/** 每页行数，-1为自动计算 */
	public int rowCount();

	/** 每页列数，-1为自动计算 */
	public int columnCount();

	/** 同一页内交换两个栏目 */
	public void swapItems(int pageIndex, int itemIndexA, int itemIndexB);

	/** 把栏目移到上一页 */
	public void moveItemToPreviousPage(int pageIndex, int itemIndex);

	/** 把栏目移到下一页 */
	public void moveItemToNextPage(int pageIndex, int itemIndex);

	/** 删除栏目 */
	public void deleteItem(int pageIndex, int itemIndex);

	/** 删除区位置：1为顶部，2为底部 */
	public int deleteDropZoneLocation();

	/** 拖动时是否显示删除区 */
	public boolean showRemoveDropZone();
}
