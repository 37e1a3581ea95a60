/*
 * Shows the news items that ReadListDAO returns, in a list with pull-to-refresh and load-more
 * turned off, and lets the user pick one to hand back to the calling activity. onCreate loads the
 * list first, because setView passes it to the adapter and uses it to choose whether the empty
 * hint shows; setListener then wires the back button and the row clicks.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.db.ReadListDAO;
import com.galvirel.cbh21mobile.ui.common.xlistview.XListView;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.NewsListAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

public class RecentNewsActivity extends IMBaseActivity {

	ImageView back;
	TextView title;

	private TextView hint;
	private XListView listview;
	private NewsListAdapter adapter;
	private ArrayList<NewsEntity> list;
	/**
	 * Fixed at 1 and only passed to the NewsListAdapter constructor.
	 */
	private int redirect = 1;
	private ReadListDAO dao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_news);

		dao = new ReadListDAO(this);
		list = dao.queryReadNewsList2();

		setView();
		setListener();
	}

	private void setView() {
		title = (TextView) findViewById(R.id.title_text);
		back = (ImageView) findViewById(R.id.title_back);
		hint = (TextView) findViewById(R.id.news_activity_reload_text);

		findViewById(R.id.title_reply_text).setVisibility(View.INVISIBLE);
		title.setText(getResources().getString(R.string.recent_news));

		listview = (XListView) findViewById(R.id.news_headline_listview);
		// The list is loaded once in onCreate and never reloaded, so both pull gestures are
		// disabled.
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(false);
		adapter = new NewsListAdapter(this, list, redirect);
		listview.setAdapter(adapter);

		// A null result from the DAO is treated the same as an empty one and shows the no-record
		// hint.
		if (list == null || list.isEmpty()) {
			hint.setText(getResources().getString(R.string.no_record));
			hint.setVisibility(View.VISIBLE);
		} else {
			hint.setVisibility(View.GONE);
		}
	}

	private void setListener() {
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves the caller with RESULT_CANCELED and no data.
				finish();
				MyUtil.setActivityAnimation(RecentNewsActivity.this);
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the list view has a header row, so positions start at 1
				NewsEntity news = list.get(position - 1);
				Intent data = new Intent();
				data.putExtra("NewsEntity", news);
				// The result must be set before finish(), since Android delivers it to the caller
				// when the activity finishes.
				setResult(RESULT_OK, data);
				MyUtil.writeLog(news.toString());
				finish();
				MyUtil.setBackActivityAnimation(RecentNewsActivity.this);
			}
		});
	}

}
