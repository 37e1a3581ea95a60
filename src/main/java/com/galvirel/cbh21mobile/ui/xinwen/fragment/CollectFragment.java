/*
 * Runs the shared behaviour of every favourites tab. onCreateView inflates the subclass layout,
 * takes the CollectDAO and binds the subclass adapter to one list owned here; each onResume then
 * refills that list from queryList. A tap hands the row to openItem and then applies the page
 * animation; a long press asks for confirmation and, on confirm, calls deleteItem, drops the row
 * and refreshes the adapter.
 */
package com.galvirel.cbh21mobile.ui.xinwen.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.FontFragment;
import com.galvirel.cbh21mobile.ui.common.db.CollectDAO;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏列表的公共部分：列表与适配器、每次回到本页重新读取、点击打开、长按确认后删除收藏。
 * 子类只提供各自的布局、查询、适配器、打开方式和删除方式。
 */
public abstract class CollectFragment<T> extends FontFragment {
	protected CollectDAO dao;
	private ListView listView;
	private BaseAdapter adapter;
	/**
	 * The adapter is given this same list object, so loadData refills it in place with clear and
	 * addAll; assigning a new list would leave the adapter showing the old rows.
	 */
	private final ArrayList<T> list = new ArrayList<T>();

	/** 列表布局，布局里的ListView的id须为collect_pics_listview */
	protected abstract int getLayoutId();

	/** 从数据库读取收藏，可能返回null */
	protected abstract List<T> queryList();

	/** 创建列表适配器，适配器直接使用传入的list */
	protected abstract BaseAdapter createAdapter(List<T> list);

	/** 点击条目时打开对应页面（页面动画由本类设置） */
	protected abstract void openItem(T item);

	/** 确认删除后从数据库删除该收藏 */
	protected abstract void deleteItem(T item);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), null);
		// Must be set before the first onResume, because loadData calls queryList, which reads
		// dao.
		dao = CollectDAO.getInstance(getActivity());
		listView = (ListView) view.findViewById(R.id.collect_pics_listview);
		// The adapter is created before any data exists and stays empty until onResume calls
		// loadData.
		adapter = createAdapter(list);
		listView.setAdapter(adapter);
		setListener();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 详情页里可能取消了收藏，每次回到本页都重新读取
		loadData();
	}

	/** 从数据库读取收藏 */
	private void loadData() {
		List<T> collects = queryList();
		list.clear();
		// A null result leaves the list empty rather than failing, so the tab just shows no rows.
		if (collects != null) {
			list.addAll(collects);
		}
		adapter.notifyDataSetChanged();
	}

	private void setListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes list directly; a header view added to listView would shift
				// positions by the header count.
				openItem(list.get(position));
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
								// deleteItem reads the row before list.remove; swapping the two
								// lines would delete the favourite of the row that slid into this
								// position.
								deleteItem(list.get(position));
								list.remove(position);
								adapter.notifyDataSetChanged();
								MyUtil.toastShort(getActivity(),
										getResources().getString(R.string.collect_cancel));
							}
						}).setNegativeButton(R.string.cancel, null).show();
				// Returning true consumes the long press, so the click listener does not also open
				// the item.
				return true;
			}
		});
	}
}
