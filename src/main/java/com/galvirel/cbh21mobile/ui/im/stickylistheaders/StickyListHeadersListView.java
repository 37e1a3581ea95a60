/*
 * Shows grouped rows by wrapping a ListView inside a FrameLayout. WrapperAdapter places a group
 * header above each row whose header id differs from the row before it. Another header view floats
 * over the top of the list for the group of the first visible row. updateHeader drives that
 * floating header; it runs on each scroll callback, after the sticky settings change, and posted
 * after the adapter reports a change. The floating header's view, id, position and offset live in
 * the mHeader fields, and clearHeader resets them together.
 */
package com.galvirel.cbh21mobile.ui.im.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * 带分组头的列表。每组第一行的上方显示该组的头（StickyListHeadersAdapter.getHeaderView），
 * 列表顶部悬停当前组的头，下一组的头顶上来时把它推上去。
 * 行的position与适配器一致，点击回调中的parent.getItemAtPosition返回适配器的对象。
 */
public class StickyListHeadersListView extends FrameLayout {

	public interface OnHeaderClickListener {
		public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
				boolean currentlySticky);
	}

	public interface OnStickyHeaderChangedListener {
		public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId);
	}

	public interface OnStickyHeaderOffsetChangedListener {
		/**
		 * @param offset 悬停头被推上去的像素数，0表示完全显示
		 */
		public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset);
	}

	private ListView mList;
	private StickyListHeadersAdapter mAdapter;
	private WrapperAdapter mWrapper;

	private View mHeader;
	private Long mHeaderId;
	private int mHeaderPosition = -1;
	private int mHeaderOffset = 0;

	private boolean mAreHeadersSticky = true;
	private boolean mDrawingListUnderStickyHeader = true;

	private OnHeaderClickListener mOnHeaderClickListener;
	private OnStickyHeaderChangedListener mOnStickyHeaderChangedListener;
	private OnStickyHeaderOffsetChangedListener mOnStickyHeaderOffsetChangedListener;

	/**
	 * A data change is forwarded to the wrapper so the ListView re-reads rows, and the floating
	 * header is cleared because its id and position may be stale. The update is posted so the list
	 * can lay out the new rows first, since updateHeader reads its child views.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mWrapper.notifyDataSetChanged();
			clearHeader();
			post(mUpdateHeader);
		}

		@Override
		public void onInvalidated() {
			mWrapper.notifyDataSetInvalidated();
			clearHeader();
			post(mUpdateHeader);
		}
	};

	private Runnable mUpdateHeader = new Runnable() {
		@Override
		public void run() {
			updateHeader();
		}
	};

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mList = new ListView(context);
		// Each scroll recomputes which header floats and how far it is pushed up.
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				updateHeader();
			}
		});
		addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(StickyListHeadersAdapter adapter) {
		// Unregistering means changes to the old adapter no longer reach this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		clearHeader();
		if (adapter == null) {
			mWrapper = null;
			mList.setAdapter(null);
			return;
		}
		// From here on, the adapter's changes flow through mDataSetObserver to the wrapper.
		mWrapper = new WrapperAdapter();
		adapter.registerDataSetObserver(mDataSetObserver);
		mList.setAdapter(mWrapper);
	}

	/**
	 * 返回setAdapter传入的适配器
	 */
	public StickyListHeadersAdapter getAdapter() {
		return mAdapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mList.setOnItemClickListener(listener);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		mList.setOnItemLongClickListener(listener);
	}

	public void setOnHeaderClickListener(OnHeaderClickListener listener) {
		mOnHeaderClickListener = listener;
	}

	public void setOnStickyHeaderChangedListener(OnStickyHeaderChangedListener listener) {
		mOnStickyHeaderChangedListener = listener;
	}

	public void setOnStickyHeaderOffsetChangedListener(OnStickyHeaderOffsetChangedListener listener) {
		mOnStickyHeaderOffsetChangedListener = listener;
	}

	public void setEmptyView(View emptyView) {
		mList.setEmptyView(emptyView);
	}

	/**
	 * false时列表从悬停头下方开始画
	 */
	public void setDrawingListUnderStickyHeader(boolean drawingListUnderStickyHeader) {
		mDrawingListUnderStickyHeader = drawingListUnderStickyHeader;
		updateHeader();
	}

	public void setAreHeadersSticky(boolean areHeadersSticky) {
		mAreHeadersSticky = areHeadersSticky;
		if (!areHeadersSticky) {
			clearHeader();
		} else {
			updateHeader();
		}
	}

	public void setFastScrollEnabled(boolean enabled) {
		mList.setFastScrollEnabled(enabled);
	}

	public void setFastScrollAlwaysVisible(boolean alwaysVisible) {
		mList.setFastScrollAlwaysVisible(alwaysVisible);
	}

	/**
	 * 滚动到适配器中的第position行
	 */
	public void setSelection(int position) {
		mList.setSelection(position);
	}

	/**
	 * A row starts a group when it is position 0 or its header id differs from the row above. For
	 * ids [5,5,7], positions 0 and 2 start groups. The position must be within the adapter's
	 * count.
	 */
	private boolean isFirstOfSection(int position) {
		return position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
	}

	/**
	 * Setting mHeaderId to null forces the next updateHeader to fetch a header view again. The top
	 * padding that updateHeader may add is also removed.
	 */
	private void clearHeader() {
		if (mHeader != null) {
			removeView(mHeader);
		}
		mHeaderId = null;
		mHeaderPosition = -1;
		mHeaderOffset = 0;
		if (mList.getPaddingTop() != 0) {
			mList.setPadding(mList.getPaddingLeft(), 0, mList.getPaddingRight(), mList.getPaddingBottom());
		}
	}

	/**
	 * 按列表的第一个可见行更新悬停头及其上推距离
	 */
	private void updateHeader() {
		// With no children there is no laid-out row to measure the push-up against, so no header
		// is shown.
		if (mAdapter == null || !mAreHeadersSticky || mAdapter.getCount() == 0 || mList.getChildCount() == 0) {
			clearHeader();
			return;
		}
		int first = mList.getFirstVisiblePosition();
		if (first >= mAdapter.getCount()) {
			clearHeader();
			return;
		}
		long headerId = mAdapter.getHeaderId(first);
		// A header view is fetched only when the group changed or the view is not attached here,
		// for example after clearHeader. Otherwise only the offset is recomputed.
		if (mHeaderId == null || mHeaderId != headerId || mHeader == null || mHeader.getParent() != this) {
			View header = mAdapter.getHeaderView(first, mHeader, this);
			// A view can have only one parent, so a new view is detached first. Adding it after
			// the list puts it on top in drawing order.
			if (header != mHeader || header.getParent() != this) {
				if (mHeader != null) {
					removeView(mHeader);
				}
				if (header.getParent() instanceof ViewGroup) {
					((ViewGroup) header.getParent()).removeView(header);
				}
				mHeader = header;
				addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				mHeader.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Fields are read at click time, so a reused view reports the current
						// group.
						if (mOnHeaderClickListener != null && mHeaderId != null) {
							mOnHeaderClickListener.onHeaderClick(StickyListHeadersListView.this, mHeader,
									mHeaderPosition, mHeaderId, true);
						}
					}
				});
			}
			mHeaderId = headerId;
			mHeaderPosition = first;
			// Measuring here makes getMeasuredHeight valid right away, even before the next layout
			// pass.
			measureHeader();
			if (mOnStickyHeaderChangedListener != null) {
				mOnStickyHeaderChangedListener.onStickyHeaderChanged(this, mHeader, first, headerId);
			}
		}
		int headerHeight = mHeader.getMeasuredHeight();
		// Padding the list by the header height starts the first row below the floating header.
		if (!mDrawingListUnderStickyHeader && mList.getPaddingTop() != headerHeight) {
			mList.setPadding(mList.getPaddingLeft(), headerHeight, mList.getPaddingRight(), mList.getPaddingBottom());
		}
		// 下一组的第一行顶到悬停头时，把悬停头推上去
		int offset = 0;
		// Child i is at adapter position first+i, and the first group start found is the next
		// header. For a 48 px header, a next-group row at top 30 gives offset 18. A top of -5 is
		// clamped to 0 and gives 48, which fully hides the header.
		for (int i = 1; i < mList.getChildCount(); i++) {
			int position = first + i;
			if (position >= mAdapter.getCount()) {
				break;
			}
			if (isFirstOfSection(position)) {
				int top = mList.getChildAt(i).getTop();
				if (top < headerHeight) {
					offset = headerHeight - Math.max(top, 0);
				}
				break;
			}
		}
		mHeader.setTranslationY(-offset);
		// Listeners hear only real changes; clearHeader resets the stored offset to 0.
		if (offset != mHeaderOffset) {
			mHeaderOffset = offset;
			if (mOnStickyHeaderOffsetChangedListener != null) {
				mOnStickyHeaderOffsetChangedListener.onStickyHeaderOffsetChanged(this, mHeader, offset);
			}
		}
	}

	private void measureHeader() {
		// Before the first layout getWidth() is 0, so the screen width is used instead. The
		// unspecified height lets the header take its natural height.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		mHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	/**
	 * 行的外层：需要时在行的上方放该组的头
	 */
	private static class WrapperView extends LinearLayout {
		/**
		 * The last views are kept so they can be passed back to the adapter as convert views.
		 */
		View item;
		View header;

		WrapperView(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}

		void update(View newItem, View newHeader) {
			// Rebuilding the children keeps the header above the item. When newHeader is null, the
			// old header field is kept for a later group-start row to reuse.
			removeAllViews();
			if (newHeader != null) {
				header = newHeader;
				detach(newHeader);
				addView(newHeader);
			}
			item = newItem;
			detach(newItem);
			addView(newItem);
		}

		private void detach(View v) {
			if (v.getParent() instanceof ViewGroup) {
				((ViewGroup) v.getParent()).removeView(v);
			}
		}
	}

	/**
	 * 把StickyListHeadersAdapter包成ListView的适配器，position、getItem与原适配器一致
	 */
	private class WrapperAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Every call delegates position for position, so ListView positions and getItem match
			// the wrapped adapter.
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			WrapperView wrapper;
			if (convertView instanceof WrapperView) {
				wrapper = (WrapperView) convertView;
			} else {
				wrapper = new WrapperView(getContext());
			}
			// Passing wrapper.item lets the adapter recycle the previous row view.
			View item = mAdapter.getView(position, wrapper.item, wrapper);
			View header = null;
			if (isFirstOfSection(position)) {
				header = mAdapter.getHeaderView(position, wrapper.header, wrapper);
				final View clickedHeader = header;
				// In-row headers report currentlySticky as false and the position captured for
				// this row.
				header.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnHeaderClickListener != null) {
							mOnHeaderClickListener.onHeaderClick(StickyListHeadersListView.this, clickedHeader,
									position, mAdapter.getHeaderId(position), false);
						}
					}
				});
			}
			wrapper.update(item, header);
			return wrapper;
		}
	}
}
