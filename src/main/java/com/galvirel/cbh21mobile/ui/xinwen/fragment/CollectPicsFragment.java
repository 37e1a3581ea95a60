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
import com.galvirel.cbh21mobile.ui.tupian.entity.PicsDetailEntity;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.CollectPicsAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

/**
 * 收藏的图集列表：点击打开图集，长按删除收藏
 */
public class CollectPicsFragment extends FontFragment {
	private static final String tag = "CollectPicsFragment-->";

	private View view;
	private ListView listView;
	private CollectPicsAdapter adapter;
	private ArrayList<PicsDetailEntity> list = new ArrayList<PicsDetailEntity>();
	private CollectDAO dao;

	public static CollectPicsFragment newInstance() {
		CollectPicsFragment fragment = new CollectPicsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.collect_pics_frag, null);
		dao = CollectDAO.getInstance(getActivity());
		listView = (ListView) view.findViewById(R.id.collect_pics_listview);
		adapter = new CollectPicsAdapter(getActivity(), list);
		listView.setAdapter(adapter);
		setListener();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 图集页里可能取消了收藏，每次回到本页都重新读取
		loadData();
	}

	/** 从数据库读取收藏的图集 */
	private void loadData() {
		ArrayList<PicsDetailEntity> collects = dao.queryPicsList();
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
				PicsDetailEntity picsEntity = list.get(position);
				Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
				NewsEntity news = new NewsEntity();
				news.setPicsId(picsEntity.getPicsId());
				news.setProgramId(picsEntity.getProgramId());
				// 图集页按标题查询收藏状态
				news.setTitle(picsEntity.getTitle());
				intent.putExtra("NewsEntity", news);
				getActivity().startActivityForResult(intent, 101);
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
								PicsDetailEntity picsEntity = list.get(position);
								// 图集收藏以标题为键
								dao.deleteCollectPicInfo(picsEntity.getTitle());
								MyUtil.writeLog(tag + "delete: " + picsEntity.getTitle());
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
