/*
 * Fills the shared favourites list with saved picture sets: it reads them through the inherited
 * dao, shows them with CollectPicsAdapter, opens ImagePagerActivity on tap and removes the
 * favourite by title after a confirmed long press. Everything else comes from CollectFragment.
 */
package com.galvirel.cbh21mobile.ui.xinwen.fragment;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.tupian.entity.PicsDetailEntity;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.CollectPicsAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.List;

/**
 * 收藏的图集列表：点击打开图集，长按删除收藏
 */
public class CollectPicsFragment extends CollectFragment<PicsDetailEntity> {
	private static final String tag = "CollectPicsFragment-->";

	public static CollectPicsFragment newInstance() {
		CollectPicsFragment fragment = new CollectPicsFragment();
		return fragment;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.collect_pics_frag;
	}

	@Override
	protected List<PicsDetailEntity> queryList() {
		return dao.queryPicsList();
	}

	@Override
	protected BaseAdapter createAdapter(List<PicsDetailEntity> list) {
		return new CollectPicsAdapter(getActivity(), list);
	}

	@Override
	protected void openItem(PicsDetailEntity picsEntity) {
		Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
		// Only picsId, programId and title are copied into a fresh NewsEntity; other fields of the
		// favourite are not passed on.
		NewsEntity news = new NewsEntity();
		news.setPicsId(picsEntity.getPicsId());
		news.setProgramId(picsEntity.getProgramId());
		// 图集页按标题查询收藏状态
		news.setTitle(picsEntity.getTitle());
		intent.putExtra("NewsEntity", news);
		// Request code 101 differs from the article tab's 100, so the host activity can tell which
		// tab started the page; the list reloads in onResume either way.
		getActivity().startActivityForResult(intent, 101);
	}

	@Override
	protected void deleteItem(PicsDetailEntity picsEntity) {
		// 图集收藏以标题为键
		dao.deleteCollectPicInfo(picsEntity.getTitle());
		// The title is logged because it, not picsId, is the key that was deleted.
		MyUtil.writeLog(tag + "delete: " + picsEntity.getTitle());
	}
}
