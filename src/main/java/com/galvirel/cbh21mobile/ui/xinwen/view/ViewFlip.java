/*
 * A ViewFlipper that cycles news flash headlines, one inflated item per entity, every five seconds
 * by default. The constructor starts auto-flipping and sets the animations through the class's own
 * overrides. These overrides pin auto-start to true and both animations to fixed slide resources,
 * so callers cannot change them. Tapping an item opens the news detail screen for that flash's
 * article and program ids.
 */
package com.galvirel.cbh21mobile.ui.xinwen.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsFlashEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.List;

public class ViewFlip extends ViewFlipper {

	/** Context对象 */
	private Context mContext;
	/** 切换时间 */
	private int interval = 5000;

	public ViewFlip(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		mContext = context;
		setAutoStart(true);
		setFlipInterval(interval);
		setInAnimation(mContext, R.anim.slide_in_from_bottom);
		setOutAnimation(mContext, R.anim.slide_out_to_top);
	}

	/**
	 * 添加FLipper listItem
	 * 
	 * @param newsFlashList
	 *            List<NewsFlashEntity> newsFlashList
	 */
	public void addFlip(List<NewsFlashEntity> newsFlashList) {
		// Appends to the existing children; items added earlier are not removed.
		int count = newsFlashList.size();
		for (int i = 0; i < count; i++) {
			addView(addFlippView(newsFlashList.get(i)));
		}

	}

	/**
	 * 始终启用自动启动,忽略参数
	 * 
	 * @param autoStart
	 *            boolean autoStart
	 */
	@Override
	public void setAutoStart(boolean autoStart) {
		// The argument is ignored, so flipping starts whenever the view is attached.
		super.setAutoStart(true);
	}

	/**
	 * 设置切换时间
	 * 
	 * @param milliseconds
	 *            milliseconds
	 */
	@Override
	public void setFlipInterval(int milliseconds) {
		super.setFlipInterval(milliseconds);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * 设置切换动画,始终使用固定的进入动画
	 * 
	 * @param context
	 *            Context
	 * @param resourceID
	 *            忽略
	 */
	@Override
	public void setInAnimation(Context context, int resourceID) {
		super.setInAnimation(context, R.anim.slide_in_from_bottom);
	}

	/**
	 * 设置切换动画,始终使用固定的退出动画
	 * 
	 * @param context
	 *            Context
	 * @param resourceID
	 *            忽略
	 */
	@Override
	public void setOutAnimation(Context context, int resourceID) {
		super.setOutAnimation(context, R.anim.slide_out_to_top);
	}

	/**
	 * 获得自定义的切换内容
	 * 
	 * @param newsFlash
	 *            NewsFlashEntity newsFlash
	 * @return view
	 */
	public View addFlippView(final NewsFlashEntity newsFlash) {
		// Inflated without a parent, so the item's root layout params come from the flipper when
		// it is added.
		LayoutInflater inflater = LayoutInflater.from(mContext);
		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.news_flash_item, null);

		TextView newsFlashTitle = (TextView) view
				.findViewById(R.id.main_page_news_flash_text);
		newsFlashTitle.setText(newsFlash.getTitle());
		
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, NewsDetailActivity.class);
				// Only the article and program ids are copied into the entity passed as the
				// "NewsEntity" extra.
				NewsEntity entity = new NewsEntity();
				entity.setArticleId(newsFlash.getArticleId());
				entity.setProgramId(newsFlash.getProgramId());
				intent.putExtra("NewsEntity", entity);
				mContext.startActivity(intent);
				// Called right after startActivity, while the new activity's transition is
				// pending.
				MyUtil.setActivityAnimation(mContext);
			}
		});
		return view;
	}
}
