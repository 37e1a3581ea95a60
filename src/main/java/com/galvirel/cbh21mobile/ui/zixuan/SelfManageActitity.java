/*
 * Edit screen for the user's stock list, held in mStockTables, a list the adapter also uses.
 * onResume reloads the list from SelfStockDBHelper. The pin-to-top button and
 * DragSortTouchListener change the list in memory. saveOrder then writes the new order back as
 * descending latestTime values, while delete removes rows from both memory and the database.
 * onPause hands the stored list to asySelfStock for syncing.
 */
package com.galvirel.cbh21mobile.ui.zixuan;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.zixuan.adapter.SelfManageAdapter;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 自选股管理：拖动排序、置顶、删除，提醒图标进入提醒设置。
 * 每次修改立即写入本地库（按 latest_time 倒序即为显示顺序），离开时同步到服务器。
 */
public class SelfManageActitity extends BaseActivity {

	private static final String tag = "SelfManageActitity-->";

	private TitleBarLayout mTitleBar;
	private ListView mListView;
	private SelfManageAdapter mAdapter;
	/**
	 * The adapter is built over this same list instance, so it is only ever changed in place,
	 * never replaced.
	 */
	private List<StockDetailsInfo> mStockTables = new ArrayList<StockDetailsInfo>();
	private SelfStockDBHelper mDbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.self_stock_manager);

		mDbHelper = SelfStockDBHelper.getInstance(this);

		mTitleBar = (TitleBarLayout) findViewById(R.id.title_bar);
		mTitleBar.setTitle(R.string.self_stock_manage);
		// Zero icon size for the left button, which here shows the "complete" text on a background
		// drawable.
		mTitleBar.setLeftIconSize(0, 0);
		mTitleBar.setLeftBtn(R.drawable.reply_count_bg, R.string.complete, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				MyUtil.setBackActivityAnimation(SelfManageActitity.this);
			}
		});
		mTitleBar.removeRightBtn();

		mListView = (ListView) findViewById(R.id.list);
		mAdapter = new SelfManageAdapter(this, R.layout.self_stock_manager_item, mStockTables);
		// 置顶
		mAdapter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tapped view's tag must be an Integer row position; any other tag is ignored.
				Object position = v.getTag();
				if (position instanceof Integer) {
					moveTo((Integer) position, 0);
					saveOrder();
				}
			}
		});
		mListView.setAdapter(mAdapter);
		mListView.setOnTouchListener(new DragSortTouchListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 提醒设置、登录回来后重新读取
		List<StockDetailsInfo> tables = mDbHelper.querySelf();
		// The list is cleared and refilled in place because the adapter holds a reference to this
		// list object.
		mStockTables.clear();
		if (tables != null) {
			mStockTables.addAll(tables);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 登录状态下把修改同步到服务器
		mDbHelper.asySelfStock();
	}

	/**
	 * 把 from 位置的股票移到 to 位置
	 */
	private void moveTo(int from, int to) {
		// Out-of-range or equal positions do nothing, so a stray drag event cannot throw.
		if (from < 0 || from >= mStockTables.size() || to < 0 || to >= mStockTables.size() || from == to) {
			return;
		}
		// Remove, then insert, at the target index. Example: [A,B,C,D] with moveTo(3,0) gives
		// [D,A,B,C]; moveTo(0,2) removes A to get [B,C,D], then inserts it to give [B,C,A,D].
		StockDetailsInfo info = mStockTables.remove(from);
		mStockTables.add(to, info);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 按当前顺序重写 latest_time：越靠前时间越新
	 */
	private void saveOrder() {
		// One timestamp minus the row index gives strictly decreasing values: row 0 gets now, row
		// 1 gets now−1 ms, and so on. Sorting by latest_time descending therefore reproduces the
		// list order. Every row is rewritten, not only the moved one.
		long time = System.currentTimeMillis();
		for (int i = 0; i < mStockTables.size(); i++) {
			StockDetailsInfo info = mStockTables.get(i);
			info.latestTime = time - i;
			mDbHelper.update(info);
		}
	}

	/**
	 * 删除
	 */
	private void delete(int position) {
		if (position < 0 || position >= mStockTables.size()) {
			return;
		}
		// Removed from memory and the screen first, then from the database.
		StockDetailsInfo info = mStockTables.remove(position);
		mAdapter.notifyDataSetChanged();
		mDbHelper.removeStockTable(info);
		Logger.d(tag, "delete " + info.marketId);
	}

	/**
	 * 列表的触摸处理：按住拖动图标(hand_id)上下拖动排序，松开后保存；点删除图标(delet)删除该行
	 */
	private class DragSortTouchListener implements View.OnTouchListener {

		/**
		 * Row positions of the drag or delete gesture in progress. INVALID_POSITION means none is
		 * active.
		 */
		private int mDragPosition = AdapterView.INVALID_POSITION;
		private int mRemovePosition = AdapterView.INVALID_POSITION;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The x and y are relative to the list, since this listener is attached to mListView.
			int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The drag handle is checked before the delete icon. Returning true claims the
				// gesture, so the list neither scrolls nor fires a click for it.
				if (isHit(position, R.id.hand_id, event)) {
					mDragPosition = position;
					return true;
				}
				if (isHit(position, R.id.delet, event)) {
					mRemovePosition = position;
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDragPosition != AdapterView.INVALID_POSITION) {
					// When the finger reaches a different row, the dragged item jumps straight
					// there and the drag position follows it.
					if (position != AdapterView.INVALID_POSITION && position != mDragPosition) {
						moveTo(mDragPosition, position);
						mDragPosition = position;
					}
					return true;
				}
				// A pressed delete icon keeps consuming moves, so the list does not scroll under
				// it.
				if (mRemovePosition != AdapterView.INVALID_POSITION) {
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mDragPosition != AdapterView.INVALID_POSITION) {
					mDragPosition = AdapterView.INVALID_POSITION;
					saveOrder();
					return true;
				}
				if (mRemovePosition != AdapterView.INVALID_POSITION) {
					// Deletion needs the finger to lift over the same row's delete icon that was
					// pressed. Sliding off cancels it.
					if (mRemovePosition == position && isHit(position, R.id.delet, event)) {
						delete(position);
					}
					mRemovePosition = AdapterView.INVALID_POSITION;
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mDragPosition != AdapterView.INVALID_POSITION) {
					// The list was already reordered in memory during the drag, so a cancel still
					// saves that order.
					saveOrder();
				}
				mDragPosition = AdapterView.INVALID_POSITION;
				mRemovePosition = AdapterView.INVALID_POSITION;
				break;
			}
			// Touches outside the handle and the delete icon fall through to the ListView's normal
			// handling.
			return false;
		}

		/**
		 * 触摸点是否落在 position 行中 id 对应的子View上
		 */
		private boolean isHit(int position, int id, MotionEvent event) {
			if (position == AdapterView.INVALID_POSITION) {
				return false;
			}
			// Child views cover only the visible rows. Example: with the first visible position at
			// 5, position 7 is child 2.
			View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
			View target = row == null ? null : row.findViewById(id);
			if (target == null || target.getVisibility() != View.VISIBLE) {
				return false;
			}
			int[] location = new int[2];
			target.getLocationOnScreen(location);
			// Raw screen coordinates are compared with getLocationOnScreen, so both are in screen
			// space whatever the scroll offset.
			float x = event.getRawX();
			float y = event.getRawY();
			// The bounds are half-open, so a touch exactly on the right or bottom edge belongs to
			// the next view.
			return x >= location[0] && x < location[0] + target.getWidth()
					&& y >= location[1] && y < location[1] + target.getHeight();
		}
	}
}
