package com.galvirel.cbh21mobile.ui.xinwen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galvirel.cbh21mobile.ui.xinwen.adapter.PagedDragDropGridAdapter;

/**
 * 分页的拖拽排序网格：各页横向排开，每页按行列摆放适配器给出的栏目。
 * 栏目长按后（由栏目的OnLongClickListener调用onLongClick）跟随手指拖动，经过同页其他栏目时交换，
 * 拖到左右边缘时移到上一页/下一页，显示删除区时拖入删除区松手即删除。
 */
public class PagedDragDropGrid extends ViewGroup implements View.OnLongClickListener {
	private static final String tag = "PagedDragDropGrid-->";

	/** 左右翻页边缘宽度和删除区高度(px) */
	private static final int EDGE_SIZE = 40;

	private PagedDragDropGridAdapter adapter;
	private int currentPage = 0;
	private int columns = 1;
	private int rows = 1;
	private int cellWidth;
	private int cellHeight;

	/** 正在拖动的子View序号，-1为没有拖动 */
	private int dragged = -1;
	private int lastTouchX;
	private int lastTouchY;

	public PagedDragDropGrid(Context context) {
		super(context);
		setChildrenDrawingOrderEnabled(true);
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChildrenDrawingOrderEnabled(true);
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		this.adapter = adapter;
		notifyDataSetChanged();
	}

	/** 按适配器重建全部栏目 */
	public void notifyDataSetChanged() {
		dragged = -1;
		removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int page = 0; page < adapter.pageCount(); page++) {
			for (int index = 0; index < adapter.itemCountInPage(page); index++) {
				addView(adapter.view(page, index));
			}
		}
		if (currentPage >= adapter.pageCount()) {
			currentPage = Math.max(0, adapter.pageCount() - 1);
		}
		requestLayout();
		invalidate();
	}

	@Override
	public boolean onLongClick(View v) {
		int position = indexOfChild(v);
		if (position < 0) {
			return false;
		}
		dragged = position;
		v.setScaleX(1.2f);
		v.setScaleY(1.2f);
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
		return true;
	}

	/** 子View序号所在的页 */
	private int pageOfChild(int position) {
		int count = 0;
		for (int page = 0; page < adapter.pageCount(); page++) {
			count += adapter.itemCountInPage(page);
			if (position < count) {
				return page;
			}
		}
		return adapter.pageCount() - 1;
	}

	/** 子View序号在本页内的位置 */
	private int indexInPage(int position) {
		int page = pageOfChild(position);
		int before = 0;
		for (int p = 0; p < page; p++) {
			before += adapter.itemCountInPage(p);
		}
		return position - before;
	}

	private int maxItemsInPage() {
		int max = 0;
		for (int page = 0; page < adapter.pageCount(); page++) {
			max = Math.max(max, adapter.itemCountInPage(page));
		}
		return max;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidth = 0;
		int childHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			childWidth = Math.max(childWidth, child.getMeasuredWidth());
			childHeight = Math.max(childHeight, child.getMeasuredHeight());
		}
		if (adapter != null && getChildCount() > 0) {
			if (adapter.columnCount() != PagedDragDropGridAdapter.AUTOMATIC) {
				columns = Math.max(1, adapter.columnCount());
			} else {
				columns = Math.max(1, childWidth == 0 ? 1 : width / childWidth);
			}
			if (adapter.rowCount() != PagedDragDropGridAdapter.AUTOMATIC) {
				rows = Math.max(1, adapter.rowCount());
			} else {
				rows = Math.max(1, (maxItemsInPage() + columns - 1) / columns);
			}
		}
		cellWidth = width / columns;
		cellHeight = childHeight;
		int height = rows * cellHeight;
		if (adapter != null && adapter.showRemoveDropZone()) {
			height += EDGE_SIZE;
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (adapter == null) {
			return;
		}
		int pageWidth = r - l;
		int top = 0;
		if (adapter.showRemoveDropZone()
				&& adapter.deleteDropZoneLocation() == PagedDragDropGridAdapter.TOP) {
			top = EDGE_SIZE;
		}
		for (int i = 0; i < getChildCount(); i++) {
			// 拖动中的栏目位置由手指决定
			if (i == dragged) {
				continue;
			}
			View child = getChildAt(i);
			int page = pageOfChild(i);
			int index = indexInPage(i);
			int left = page * pageWidth + (index % columns) * cellWidth
					+ (cellWidth - child.getMeasuredWidth()) / 2;
			int childTop = top + (index / columns) * cellHeight;
			child.layout(left, childTop, left + child.getMeasuredWidth(),
					childTop + child.getMeasuredHeight());
		}
		scrollTo(currentPage * pageWidth, 0);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// 拖动中的栏目最后绘制，显示在最上层
		if (dragged == -1 || dragged >= childCount) {
			return i;
		}
		if (i == childCount - 1) {
			return dragged;
		}
		return i >= dragged ? i + 1 : i;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		lastTouchX = (int) ev.getX();
		lastTouchY = (int) ev.getY();
		return dragged != -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		lastTouchX = (int) ev.getX();
		lastTouchY = (int) ev.getY();
		if (dragged == -1) {
			return false;
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			moveDraggedView(lastTouchX, lastTouchY);
			if (!moveToOtherPage(lastTouchX)) {
				swapWithTarget(lastTouchX, lastTouchY);
			}
			break;
		case MotionEvent.ACTION_UP:
			drop(lastTouchY);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	private void moveDraggedView(int x, int y) {
		View v = getChildAt(dragged);
		int left = x + getScrollX() - v.getMeasuredWidth() / 2;
		int top = y - v.getMeasuredHeight() / 2;
		v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
		invalidate();
	}

	/** 手指下方同一页的栏目序号，没有则为-1 */
	private int targetAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			if (i == dragged || pageOfChild(i) != currentPage) {
				continue;
			}
			View child = getChildAt(i);
			int sx = x + getScrollX();
			if (sx >= child.getLeft() && sx < child.getRight() && y >= child.getTop()
					&& y < child.getBottom()) {
				return i;
			}
		}
		return -1;
	}

	private void swapWithTarget(int x, int y) {
		int target = targetAt(x, y);
		if (target == -1 || pageOfChild(dragged) != pageOfChild(target)) {
			return;
		}
		int page = pageOfChild(dragged);
		adapter.swapItems(page, indexInPage(dragged), indexInPage(target));
		// 子View跟着交换，拖动的栏目留在手指下
		View draggedView = getChildAt(dragged);
		View targetView = getChildAt(target);
		int low = Math.min(dragged, target);
		int high = Math.max(dragged, target);
		View lowView = low == dragged ? draggedView : targetView;
		View highView = high == dragged ? draggedView : targetView;
		removeViewAt(high);
		removeViewAt(low);
		addView(highView, low);
		addView(lowView, high);
		dragged = target;
		requestLayout();
	}

	/** 拖到左右边缘时把栏目移到相邻页，并结束拖动 */
	private boolean moveToOtherPage(int x) {
		int page = pageOfChild(dragged);
		int index = indexInPage(dragged);
		if (x < EDGE_SIZE && page > 0) {
			adapter.moveItemToPreviousPage(page, index);
			currentPage = page - 1;
			notifyDataSetChanged();
			return true;
		}
		if (x > getWidth() - EDGE_SIZE && page < adapter.pageCount() - 1) {
			adapter.moveItemToNextPage(page, index);
			currentPage = page + 1;
			notifyDataSetChanged();
			return true;
		}
		return false;
	}

	/** 松手：落在删除区则删除，否则放回原位 */
	private void drop(int y) {
		if (adapter.showRemoveDropZone()) {
			boolean inZone;
			if (adapter.deleteDropZoneLocation() == PagedDragDropGridAdapter.TOP) {
				inZone = y < EDGE_SIZE;
			} else {
				inZone = y > getHeight() - EDGE_SIZE;
			}
			if (inZone) {
				int page = pageOfChild(dragged);
				int index = indexInPage(dragged);
				dragged = -1;
				adapter.deleteItem(page, index);
				adapter.printLayout();
				return;
			}
		}
		stopDrag();
		adapter.printLayout();
	}

	private void stopDrag() {
		if (dragged != -1) {
			View v = getChildAt(dragged);
			if (v != null) {
				v.setScaleX(1f);
				v.setScaleY(1f);
			}
		}
		dragged = -1;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		requestLayout();
		invalidate();
	}
}
