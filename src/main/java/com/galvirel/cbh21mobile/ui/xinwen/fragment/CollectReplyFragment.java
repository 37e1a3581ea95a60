/*
 * Fills the shared favourites list with saved replies: rows come from the dao, CollectReplyAdapter
 * shows them, a tap opens NewsReplyActivity for the reply's article and a confirmed long press
 * removes the favourite by reply id.
 */
package com.galvirel.cbh21mobile.ui.xinwen.fragment;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.xinwen.NewsReplyActivity;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.CollectReplyAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ReplyEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.List;

/**
 * 收藏的跟贴列表：点击打开该文章的跟贴页，长按删除收藏
 */
public class CollectReplyFragment extends CollectFragment<ReplyEntity> {
	private static final String tag = "CollectReplyFragment-->";

	public static CollectReplyFragment newInstance() {
		CollectReplyFragment fragment = new CollectReplyFragment();
		return fragment;
	}

	@Override
	protected int getLayoutId() {
		// 跟贴列表与文章列表共用同一个列表布局
		return R.layout.collect_article_frag;
	}

	@Override
	protected List<ReplyEntity> queryList() {
		return dao.queryReplyList();
	}

	@Override
	protected BaseAdapter createAdapter(List<ReplyEntity> list) {
		return new CollectReplyAdapter(getActivity(), list);
	}

	@Override
	protected void openItem(ReplyEntity entity) {
		Intent intent = new Intent(getActivity(), NewsReplyActivity.class);
		intent.putExtra("programId", entity.getProgramId());
		// The reply page is keyed by the article id under "followListId", not by this reply's
		// followId.
		intent.putExtra("followListId", entity.getArticleId());
		intent.putExtra("title", entity.getTitle());
		// Started without a request code, unlike the article and picture tabs; the list still
		// reloads in onResume when the user returns.
		startActivity(intent);
	}

	@Override
	protected void deleteItem(ReplyEntity entity) {
		// Removal uses followId, while opening uses articleId, so each saved reply is deleted on
		// its own.
		dao.deleteCollectReplyInfo(entity.getFollowId());
		MyUtil.writeLog(tag + "delete: " + entity.getFollowId());
	}
}
