/*
 * Draws the section labels of the attached list's SectionIndexer adapter, one per equal vertical
 * slot. It maps a touch's y position to a section and scrolls the list to that section's first
 * item. While a finger is down it shows the label in the optional hint TextView and darkens the
 * background. Labels are read fresh from the adapter on every draw and touch. A data-set observer
 * triggers a redraw when the adapter's data changes. With no SectionIndexer adapter, nothing is
 * drawn and touches get default View handling.
 */
package com.galvirel.cbh21mobile.ui.im.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galvirel.cbh21mobile.ui.im.stickylistheaders.StickyListHeadersListView;

/**
 * 联系人列表右侧的字母索引条。字母取自列表适配器(SectionIndexer)的分组，
 * 按住滑动时在浮动提示中显示当前字母，并把列表滚到该分组。
 */
public class Sidebar extends View {

	private StickyListHeadersListView mListView;
	private TextView mHeader;
	private Paint mPaint;
	/** 高亮的分组（列表当前悬停的分组） */
	private int mPosition = -1;

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// 12 scaled pixels, so the labels follow the user's font size setting.
		mPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(StickyListHeadersListView listView) {
		mListView = listView;
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null) {
			// 分组随数据变化，数据变化时重画字母
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					invalidate();
				}

				@Override
				public void onInvalidated() {
					invalidate();
				}
			});
		}
	}

	/**
	 * 按住索引条时显示当前字母的浮动提示
	 */
	public void setTextView(TextView header) {
		mHeader = header;
		if (mHeader != null) {
			// Kept hidden until the bar is pressed.
			mHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * 高亮第sectionIndex个分组
	 */
	public void setPosition(int sectionIndex) {
		// Redraws only when the highlighted section actually changes.
		if (mPosition != sectionIndex) {
			mPosition = sectionIndex;
			invalidate();
		}
	}

	private SectionIndexer getIndexer() {
		if (mListView == null) {
			return null;
		}
		ListAdapter adapter = mListView.getAdapter();
		if (adapter instanceof SectionIndexer) {
			return (SectionIndexer) adapter;
		}
		return null;
	}

	private Object[] getSections() {
		SectionIndexer indexer = getIndexer();
		if (indexer == null) {
			return null;
		}
		Object[] sections = indexer.getSections();
		if (sections == null || sections.length == 0) {
			return null;
		}
		return sections;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Object[] sections = getSections();
		if (sections == null) {
			return;
		}
		// The bar's height is split evenly, so 26 sections in 520 pixels give 20-pixel slots.
		float itemHeight = (float) getHeight() / sections.length;
		float x = getWidth() / 2f;
		for (int i = 0; i < sections.length; i++) {
			mPaint.setColor(i == mPosition ? Color.rgb(0xf5, 0x82, 0x20) : Color.DKGRAY);
			// Ascent is negative, so subtracting half of ascent plus descent moves the baseline
			// down enough to centre the glyph in its slot.
			float y = itemHeight * i + itemHeight / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
			canvas.drawText(String.valueOf(sections[i]), x, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Object[] sections = getSections();
		if (sections == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Maps the finger position to a slot: with a height of 520 and 26 sections, y=130
			// gives 6.5, which truncates to index 6. The clamp keeps drags above or below the bar
			// on the first or last label.
			int index = (int) (event.getY() / getHeight() * sections.length);
			if (index < 0) {
				index = 0;
			} else if (index >= sections.length) {
				index = sections.length - 1;
			}
			if (mHeader != null) {
				mHeader.setText(String.valueOf(sections[index]));
				mHeader.setVisibility(View.VISIBLE);
			}
			setBackgroundColor(0x33000000);
			// Jumps the list to the first item of that section and highlights the label; the
			// highlight stays after release.
			int position = getIndexer().getPositionForSection(index);
			mListView.setSelection(position);
			setPosition(index);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mHeader != null) {
				mHeader.setVisibility(View.GONE);
			}
			setBackgroundColor(Color.TRANSPARENT);
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
