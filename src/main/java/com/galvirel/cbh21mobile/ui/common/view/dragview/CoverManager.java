/*
 * A process-wide singleton that holds an activity, a maximum drag distance and an explosion
 * duration. The setters only store the values.
 */
package com.galvirel.cbh21mobile.ui.common.view.dragview;

import android.app.Activity;

/**
 * 未读数气泡拖动消除的设置：所在页面、最大拖动距离和爆炸动画时长。
 * 没有气泡用到拖动消除，这里只保存RecentChatFragment给出的设置。
 */
public class CoverManager {

	private static CoverManager mCoverManager;

	private Activity mActivity;
	/** 最大拖动距离(像素)，超过后粘连断开，松手即消除 */
	private int mMaxDragDistance = 100;
	/** 爆炸动画的时长(毫秒) */
	private int mExplosionTime = 200;

	private CoverManager() {
	}

	/**
	 * Synchronized lazy creation, so concurrent first calls get the same instance.
	 */
	public static synchronized CoverManager getInstance() {
		if (mCoverManager == null) {
			mCoverManager = new CoverManager();
		}
		return mCoverManager;
	}

	/**
	 * 绑定气泡所在的页面，拖动时盖在它的窗口上
	 */
	public void init(Activity activity) {
		mActivity = activity;
	}

	public void setMaxDragDistance(int maxDragDistance) {
		mMaxDragDistance = maxDragDistance;
	}

	public void setExplosionTime(int explosionTime) {
		mExplosionTime = explosionTime;
	}
}
