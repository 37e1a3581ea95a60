package com.galvirel.cbh21mobile.ui.xinwen.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.FontFragment;
import com.galvirel.cbh21mobile.ui.common.db.CollectDAO;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.CollectArticleAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

/**
 * 收藏的文章列表：点击打开文章，长按删除收藏
 */
public class CollectArticleFragment extends FontFragment {
	private static final String tag = "CollectArticleFragment-->";

	private View view;
	private ListView listView;
	private CollectArticleAdapter adapter;
	private ArrayList<NewsEntity> list = new ArrayList<NewsEntity>();
	private CollectDAO dao;

	public static CollectArticleFragment newInstance() {
		CollectArticleFragment fragment = new CollectArticleFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.collect_article_frag, null);
		dao = CollectDAO.getInstance(getActivity());
		listView = (ListView) view.findViewById(R.id.collect_pics_listview);
		// 适配器的构造方法要求Context为CollectionActivity
		adapter = new CollectArticleAdapter(getActivity(), list);
		listView.setAdapter(adapter);
		setListener();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 文章详情页里可能取消了收藏，每次回到本页都重新读取
		loadData();
	}

	/** 从数据库读取收藏的文章 */
	private void loadData() {
		ArrayList<NewsEntity> collects = dao.queryNewsList();
		list.clear();
		if (collects != null) {
			list.addAll(collects);
		}
		adapter.notifyDataSetChanged();
	}

	private void setListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				NewsEntity entity = list.get(position);
				Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
				NewsEntity news = new NewsEntity();
				news.setArticleId(entity.getArticleId());
				news.setProgramId(entity.getProgramId());
				intent.putExtra("NewsEntity", news);
				// 详情页返回时setResult(200)，列表在onResume中刷新
				getActivity().startActivityForResult(intent, 100);
				MyUtil.setActivityAnimation(getActivity());
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position,
					long id) {
				new AlertDialog.Builder(getActivity())
						.setMessage(R.string.confirm_delete_collection)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NewsEntity entity = list.get(position);
								dao.deleteCollectArticleInfo(entity.getArticleId());
								MyUtil.writeLog(tag + "delete: " + entity.getArticleId());
								list.remove(position);
								adapter.notifyDataSetChanged();
								MyUtil.toastShort(getActivity(),
										getResources().getString(R.string.collect_cancel));
							}
						}).setNegativeButton(R.string.cancel, null).show();
				return true;
			}
		});
	}
}
