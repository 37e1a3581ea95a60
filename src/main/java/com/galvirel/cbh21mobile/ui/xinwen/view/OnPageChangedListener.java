/*
 * Callback for a PagedDragDropGrid reporting the page number it has moved to.
 */
package com.galvirel.cbh21mobile.ui.xinwen.view;

public interface OnPageChangedListener {

	public void onPageChanged(PagedDragDropGrid pagedDragDropGrid,
			int pageNumber);
}
