/*
 * Stock search screen driven by a custom stock keyboard. Each edit of the input runs a background
 * query against the local stock database, and the results fill a list. A tapped result is either
 * returned to the caller (handle == 1) or opened in OptionalDetailActivity together with the whole
 * result list. Only one query task is kept: a new keystroke cancels the previous one, and
 * onDestroy cancels whatever remains. Pausing syncs the self-selected stock list through
 * SelfStockDBHelper.
 */
package com.galvirel.cbh21mobile.ui.zixuan;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.common.db.StockDBHelper;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.keyboard.LeftKeyBoardView;
import com.galvirel.cbh21mobile.ui.keyboard.MainKeyBoardView;
import com.galvirel.cbh21mobile.ui.zixuan.adapter.StockQueryAdapter;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 股票查询：用自带的股票键盘输入代码或拼音首字母，在本地股票库中查找，可加入/删除自选；
 * handle==1 时为选股模式，点击结果返回 extra "stock"
 */
public class OptionalSearchActivity extends BaseActivity {

	private static final String tag = "OptionalSearchActivity-->";

	/**
	 * 数字键盘最多输入6位代码
	 */
	private static final int MAX_CODE_LENGTH = 6;

	private TitleBarLayout mTitleBar;
	private EditText mInputStock;
	private MainKeyBoardView mKeyBoardView;
	private ListView mListView;
	private StockQueryAdapter mAdapter;
	/**
	 * Read from the "handle" intent extra; it defaults to 0 when the extra is missing, which means
	 * browse mode.
	 */
	private int mHandle;

	/**
	 * The single in-flight query, replaced on every keystroke.
	 */
	private QueryTask mQueryTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.optional_search_activity);

		mHandle = getIntent().getIntExtra("handle", 0);
		initView();
	}

	private void initView() {
		mTitleBar = (TitleBarLayout) findViewById(R.id.title_bar);
		mTitleBar.setTitle(R.string.stock_search);
		// Icon id 0 with an empty string label; the button finishes with the back animation.
		mTitleBar.setLeftBtn(0, R.string.empty, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				MyUtil.setBackActivityAnimation(OptionalSearchActivity.this);
			}
		});
		mTitleBar.removeRightBtn();

		mInputStock = (EditText) findViewById(R.id.et_inputStock);
		mInputStock.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every change, including keyboard inserts and deletes, starts a new query with
				// the trimmed text.
				query(s.toString().trim());
			}
		});

		// 键盘：先设输入框和最大长度，再设左侧键盘（左侧键盘取这两个值）
		mKeyBoardView = (MainKeyBoardView) findViewById(R.id.keyboard);
		mKeyBoardView.setEditText(mInputStock);
		mKeyBoardView.setMaxLength(MAX_CODE_LENGTH);
		// The container is passed so the keyboard can show and hide its own panel.
		mKeyBoardView.setContainer(findViewById(R.id.keyboard_container));
		mKeyBoardView.setLeftKeyBoardView((LeftKeyBoardView) findViewById(R.id.left_keyboard));
		mKeyBoardView.show();

		mListView = (ListView) findViewById(R.id.list);
		mAdapter = new StockQueryAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against the adapter giving back no item for the tapped position.
				StockDetailsInfo info = (StockDetailsInfo) mAdapter.getItem(position);
				if (info == null) {
					return;
				}
				if (mHandle == 1) {
					// 选股模式：把选中的股票返回给调用者
					Intent data = new Intent();
					data.putExtra("stock", info);
					setResult(Activity.RESULT_OK, data);
					finish();
					MyUtil.setBackActivityAnimation(OptionalSearchActivity.this);
				} else {
					// The current results are copied in display order, so "position" indexes the
					// same stock inside the "market" list on the detail screen.
					ArrayList<StockDetailsInfo> tables = new ArrayList<StockDetailsInfo>();
					for (int i = 0; i < mAdapter.getCount(); i++) {
						tables.add((StockDetailsInfo) mAdapter.getItem(i));
					}
					Intent in = new Intent(OptionalSearchActivity.this, OptionalDetailActivity.class);
					in.putExtra("market", tables);
					in.putExtra("position", position);
					startActivity(in);
				}
			}
		});
	}

	/**
	 * 在本地股票库中查询，输入为空时清空列表
	 */
	private void query(String text) {
		if (mQueryTask != null) {
			// cancel(true) stops the older task's onPostExecute from running, so a slow earlier
			// query cannot overwrite newer results.
			mQueryTask.cancel(true);
			mQueryTask = null;
		}
		if (TextUtils.isEmpty(text)) {
			// A null list clears the results when the input is empty or only spaces.
			mAdapter.setStockTables(null);
			return;
		}
		mQueryTask = new QueryTask();
		mQueryTask.execute(text);
	}

	@Override
	public void onBackPressed() {
		// 键盘显示时先收起键盘
		if (mKeyBoardView != null && mKeyBoardView.isShowing()) {
			mKeyBoardView.hide();
			return;
		}
		super.onBackPressed();
		// The back animation plays only when the activity really finishes, not when the back key
		// merely closes the keyboard.
		MyUtil.setBackActivityAnimation(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 登录状态下把自选股的修改同步到服务器
		SelfStockDBHelper.getInstance(this).asySelfStock();
	}

	@Override
	protected void onDestroy() {
		// Cancelling here keeps a late result from touching the adapter of a destroyed activity.
		if (mQueryTask != null) {
			mQueryTask.cancel(true);
			mQueryTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Runs on the background thread from doInBackground and delivers the result in onPostExecute
	 * on the main thread. Being an inner class, it holds a reference to the activity.
	 */
	class QueryTask extends AsyncTask<String, Void, List<StockDetailsInfo>> {

		@Override
		protected List<StockDetailsInfo> doInBackground(String... params) {
			// params[0] is the trimmed, non-empty text passed by query.
			return StockDBHelper.getInstance(getApplicationContext()).query(params[0]);
		}

		@Override
		protected void onPostExecute(List<StockDetailsInfo> result) {
			// Logs the result count, with a null result counted as 0.
			Logger.d(tag, result == null ? 0 : result.size());
			mAdapter.setStockTables(result);
		}
	}
}
