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
import com.galvirel.cbh21mobile.ui.xinwen.NewsReplyActivity;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.CollectReplyAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ReplyEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

/**
 * 收藏的跟贴列表：点击打开该文章的跟贴页，长按删除收藏
 */
public class CollectReplyFragment extends FontFragment {
	private static final String tag = "CollectReplyFragment-->";

	private View view;
	private ListView listView;
	private CollectReplyAdapter adapter;
	private ArrayList<ReplyEntity> list = new ArrayList<ReplyEntity>();
	private CollectDAO dao;

	public static CollectReplyFragment newInstance() {
		CollectReplyFragment fragment = new CollectReplyFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 跟贴列表与文章列表共用同一个列表布局
		view = inflater.inflate(R.layout.collect_article_frag, null);
		dao = CollectDAO.getInstance(getActivity());
		listView = (ListView) view.findViewById(R.id.collect_pics_listview);
		adapter = new CollectReplyAdapter(getActivity(), list);
		listView.setAdapter(adapter);
		setListener();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 跟贴页里可能取消了收藏，每次回到本页都重新读取
		loadData();
	}

	/** 从数据库读取收藏的跟贴 */
	private void loadData() {
		ArrayList<ReplyEntity> collects = dao.queryReplyList();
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
				ReplyEntity entity = list.get(position);
				Intent intent = new Intent(getActivity(), NewsReplyActivity.class);
				intent.putExtra("programId", entity.getProgramId());
				intent.putExtra("followListId", entity.getArticleId());
				intent.putExtra("title", entity.getTitle());
				startActivity(intent);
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
								ReplyEntity entity = list.get(position);
								dao.deleteCollectReplyInfo(entity.getFollowId());
								MyUtil.writeLog(tag + "delete: " + entity.getFollowId());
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
