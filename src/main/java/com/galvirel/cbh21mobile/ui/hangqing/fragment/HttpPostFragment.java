/*
 * Ties loading to lifecycle and visibility. isRefreshing marks a load in flight, mToRefresh
 * records which gesture started it, and finishLoad clears both. Requests tagged with object are
 * cancelled together. A load runs on the first resume, on a resume after a pause while shown, and
 * each time the fragment becomes visible after that first resume.
 */
package com.galvirel.cbh21mobile.ui.hangqing.fragment;

import android.app.Activity;

import com.android.volley.RequestQueue;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.ui.base.BaseFragmentActivity;

public class HttpPostFragment extends BaseFragment {

	public RequestQueue mRequestQueue = null;
	/**
	 * Shared tag for every request, used by cancelAll.
	 */
	public Object object = new Object();
	
	private boolean isFirst = true;
	private boolean isShow = false;
	private boolean isOnPause = false;
	public int mToRefresh = 0;
	public boolean isRefreshing = false;
	@Override
	public void loadData() {
		// 设置刷新状态
		if (!isRefreshing) {
			// The pending request is cancelled only when idle, so a load already in flight is not
			// cancelled here.
			cancelRequest();
			isRefreshing = true;
		}
	}
	

	@Override
	public void finishLoad() {
		isRefreshing = false;
		mToRefresh = 0;
		Activity act = getActivity();
		if (act instanceof BaseFragmentActivity) {
			((BaseFragmentActivity)act).hideProgress();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (mRequestQueue == null) {
			mRequestQueue = CBH21Application.getInstance().getRequestQueue();
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		isOnPause = true;
		finishLoad();
		cancelRequest();
	}

	@Override
	public void onResume() {
		super.onResume();
		// && binds tighter, so this reads (isShow && isOnPause) || isFirst; the first resume loads
		// even when not shown.
		if (isShow && isOnPause || isFirst) {
			mToRefresh = 0;
			loadData();
			isFirst = false;
			isOnPause = false;
		}
	}
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		this.isShow = menuVisible;
		// Clearing the flags first means the loadData below always cancels any pending request.
		finishLoad();
		if (!isShow) {
			cancelRequest();
		} else if (!isFirst) {
			mToRefresh = 0;
			loadData();
		}
	}

	/**
	 * 取消当前的请求
	 */
	public void cancelRequest() {
		// 标记正在刷新为false
		isRefreshing = false;

		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(object);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelRequest();
	}
	
}
