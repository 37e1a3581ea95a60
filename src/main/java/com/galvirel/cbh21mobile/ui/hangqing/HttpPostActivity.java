/*
 * Base for screens that load data by POST through the application's Volley queue. onResume clears
 * mToRefresh and calls loadData. onPause and onDestroy call finishLoad, then cancelRequest.
 * isRefreshing marks a load in progress. object is the tag subclasses put on their requests so
 * cancelAll removes them. Subclasses call super.loadData before adding requests and call
 * finishLoad when a load ends.
 */
package com.galvirel.cbh21mobile.ui.hangqing;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.android.volley.RequestQueue;
import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalSearchActivity;

public abstract class HttpPostActivity extends BaseActivity {

    public RequestQueue mRequestQueue;

    public int mToRefresh = 0;
    public Object object = new Object();
    public boolean isRefreshing = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //百度统计
        StatService.setSessionTimeOut(60 * 5);
        // Called before subclasses run setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (mRequestQueue == null)
            mRequestQueue = CBH21Application.getInstance().getRequestQueue();
    }
    

    @Override
    protected void onResume() {
        super.onResume();
        //百度统计
        StatService.onPageStart(this, this.getClass().getName());
        StatService.onResume(this);
        // A fresh resume has no pending page step, so a failure here changes no page.
        mToRefresh = 0;
        loadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //百度统计
        StatService.onPageEnd(this, this.getClass().getName());
        StatService.onPause(this);

        finishLoad();
        cancelRequest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finishLoad();
        cancelRequest();
    }

    protected void loadData() {
        // cancelRequest itself sets isRefreshing to false, so the flag must be set to true after
        // it. When a load is already running, nothing is cancelled and the flag stays true.
        if (!isRefreshing) {
            cancelRequest();
            isRefreshing = true;
        }
    }

    protected void finishLoad() {
        // Also clears mToRefresh, so a later failure cannot undo the same page step twice.
        hideProgress();
        isRefreshing = false;
        mToRefresh = 0;
    }

    protected void cancelRequest() {
        // Cancelling also clears the in-progress flag, so a new load or a sort tap can start.
        isRefreshing = false;
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(object);
        }
    }

    protected void searchClick() {
        Intent intent = new Intent(this, OptionalSearchActivity.class);
        startActivity(intent);
    }

    public abstract void showProgress();

    public abstract void hideProgress();
}
