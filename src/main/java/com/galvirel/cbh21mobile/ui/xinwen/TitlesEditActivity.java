/*
 * Lets the user arrange news channel titles in two grids: a draggable grid of selected titles and
 * a plain grid of unselected ones, both loaded from TitleDAO by type string. Dragging swaps
 * entries in selectedTitles, and tapping moves an entry from one list to the other and changes its
 * type; each of these sets isChange. Leaving through the back key or the title bar's back button
 * goes through finishActivity. If anything changed, finishActivity renumbers both lists and writes
 * every entry back, and in all cases it then returns to MainActivity.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.ui.common.db.TitleDAO;
import com.galvirel.cbh21mobile.ui.common.view.NoScrollGridView;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.DragAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.UnselectedAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.TitleEntity;
import com.galvirel.cbh21mobile.ui.xinwen.view.DragGridView;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.Collections;

/** 新闻标题编辑界面 */
public class TitlesEditActivity extends BaseActivity implements View.OnClickListener {
	DragAdapter selectedAdapter;
	DragGridView dgvColumn;
	ArrayList<TitleEntity> selectedTitles;
	ArrayList<TitleEntity> unselectedTitles;
	TitleDAO dao;
	UnselectedAdapter unSelectedAdapter;
	NoScrollGridView gridView;
	/**
	 * Set by every drag swap and every move between lists; only when true does finishActivity
	 * write the lists back through the DAO.
	 */
	private boolean isChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_title_edit_layout);
		dao = TitleDAO.getInstance(this);
		initView();
	}

	public void initView() {
		selectedTitles = new ArrayList<TitleEntity>();
		unselectedTitles = new ArrayList<TitleEntity>();
		// Each list keeps the order the DAO returns, and that order becomes the saved index order
		// on exit.
		selectedTitles.addAll(dao.getSelectedTitle("TYPE_SELECTED"));
		unselectedTitles.addAll(dao.getSelectedTitle("TYPE_UNSELECTED"));
		dgvColumn = (DragGridView) findViewById(R.id.column_edit_grid_gv);
		dgvColumn.setScrollView((ScrollView) findViewById(R.id.scrollview));
		gridView = (NoScrollGridView) findViewById(R.id.column_edit_gv_gvcolumn);
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.title_reply_text).setVisibility(View.INVISIBLE);
		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setText(getResources().getString(R.string.title_edit2));
		initUnselectedTitle();
		initSelectedTitle();
	}

	private void initSelectedTitle() {
		selectedAdapter = new DragAdapter(this, selectedTitles);
		dgvColumn.setAdapter(selectedAdapter);
		dgvColumn.setOnItemClickListener(selectedOnItemClickListener);
		dgvColumn.setOnChangeListener(onChanageListener);
	}

	private void initUnselectedTitle() {
		unSelectedAdapter = new UnselectedAdapter(this, this, unselectedTitles);
		gridView.setAdapter(unSelectedAdapter);
		gridView.setOnItemClickListener(unSelectedOnItemClickListener);
	}

	/** 拖动监听 */
	private DragGridView.OnChanageListener onChanageListener = new DragGridView.OnChanageListener() {
		@Override
		public void onChange(int from, int to) {
			// The swap changes the same list object the DragAdapter reads from, so the grid shows
			// the new order on its next refresh.
			Collections.swap(selectedTitles, from, to);
			// Hides the cell now at the drop target, so the dragged item is not shown twice while
			// the drag is in progress.
			selectedAdapter.setItemHide(to);
			isChange = true;
		}

		@Override
		public void stopChange() {
			// A value of -1 clears the hidden position, but setItemHide only calls
			// notifyDataSetChanged for values of 0 or more, so this call alone does not redraw the
			// grid.
			selectedAdapter.setItemHide(-1);
		}
	};

	/** 点击已选择栏目监听 */
	private AdapterView.OnItemClickListener selectedOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions 0 and 1 are fixed and cannot be removed, which matches DragAdapter drawing
			// those two cells with no background.
			if (position >= 2) {
				isChange = true;
				TitleEntity title = selectedTitles.get(position);
				title.setTitleType("TYPE_UNSELECTED");
				// The new index is the unselected list's size before the add, so it points at the
				// end of that list; with three unselected titles the moved one gets "3".
				title.setTitleIndex(unselectedTitles.size() + "");
				unselectedTitles.add(title);
				selectedTitles.remove(position);
				unSelectedAdapter.notifyDataSetChanged();
				selectedAdapter.notifyDataSetChanged();
			}
		}
	};

	/** 点击未选择栏目监听 */
	private AdapterView.OnItemClickListener unSelectedOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Any unselected title can be added, and it is appended at the end of the selected
			// grid with an index equal to the old selected count.
			TitleEntity title = unselectedTitles.get(position);
			title.setTitleType("TYPE_SELECTED");
			title.setTitleIndex(selectedTitles.size() + "");
			selectedTitles.add(title);
			unselectedTitles.remove(position);
			unSelectedAdapter.notifyDataSetChanged();
			selectedAdapter.notifyDataSetChanged();
			isChange = true;
		}
	};

	@Override
	public void onBackPressed() {
		// Sends the back key through the same save path as the title bar button, so edits are kept
		// whichever way the user leaves.
		finishActivity();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:// 返回Button事件
			finishActivity();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void finishActivity() {
		// Indices are rebuilt from list position rather than trusted from the click handlers, so
		// gaps left by removals are closed; after removing position 2 of five titles, the
		// remaining four are saved as 0 to 3.
		if (isChange) {
			int count = selectedTitles.size();
			for (int i = 0; i < count; i++) {
				TitleEntity t = selectedTitles.get(i);
				t.setTitleIndex(String.valueOf(i));
				dao.updateSelectedTitle(t);
			}
			count = unselectedTitles.size();
			for (int i = 0; i < count; i++) {
				TitleEntity t = unselectedTitles.get(i);
				t.setTitleIndex(String.valueOf(i));
				dao.updateSelectedTitle(t);
			}
		}
		// MainActivity is started before this screen finishes, so the user always lands on the
		// main screen after editing.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		MyUtil.setBackActivityAnimation(this);
		finish();
	}
}
