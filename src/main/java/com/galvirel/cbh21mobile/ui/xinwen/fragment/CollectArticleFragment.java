/*
 * Fills the shared favourites list with saved articles: it reads them through the inherited dao,
 * shows them with CollectArticleAdapter, opens NewsDetailActivity on tap and removes the favourite
 * by article id after a confirmed long press. CollectFragment owns the list, the reload on resume
 * and the dialog; this class supplies only the five hooks.
 */
package com.galvirel.cbh21mobile.ui.xinwen.fragment;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.CollectArticleAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.List;

/**
 * 收藏的文章列表：点击打开文章，长按删除收藏
 */
public class CollectArticleFragment extends CollectFragment<NewsEntity> {
	private static final String tag = "CollectArticleFragment-->";

	public static CollectArticleFragment newInstance() {
		CollectArticleFragment fragment = new CollectArticleFragment();
		return fragment;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.collect_article_frag;
	}

	@Override
	protected List<NewsEntity> queryList() {
		// dao is set by CollectFragment.onCreateView before the first onResume, so it is ready
		// here.
		return dao.queryNewsList();
	}

	@Override
	protected BaseAdapter createAdapter(List<NewsEntity> list) {
		// 适配器的构造方法要求Context为CollectionActivity
		return new CollectArticleAdapter(getActivity(), list);
	}

	@Override
	protected void openItem(NewsEntity entity) {
		Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
		// A fresh entity carrying only the article and program id is sent instead of the stored
		// row, so the detail page receives no other stored fields such as the title.
		NewsEntity news = new NewsEntity();
		news.setArticleId(entity.getArticleId());
		news.setProgramId(entity.getProgramId());
		intent.putExtra("NewsEntity", news);
		// 详情页返回时setResult(200)，列表在onResume中刷新
		getActivity().startActivityForResult(intent, 100);
	}

	@Override
	protected void deleteItem(NewsEntity entity) {
		// The favourite is removed by article id; CollectFragment then drops the row from the
		// shown list itself.
		dao.deleteCollectArticleInfo(entity.getArticleId());
		MyUtil.writeLog(tag + "delete: " + entity.getArticleId());
	}
}
