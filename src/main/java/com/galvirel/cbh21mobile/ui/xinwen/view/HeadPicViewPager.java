/*
 * Pauses and resumes the head-picture carousel's auto-advance around a touch. setInfinateAdapter
 * must be called first to supply the handler and adapter. After that, dispatchTouchEvent posts the
 * adapter's HEAD_ACTION_DOWN to the handler on press, and HEAD_ACTION_UP on release or cancel.
 * Normal paging then proceeds as usual.
 */
package com.galvirel.cbh21mobile.ui.xinwen.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galvirel.cbh21mobile.ui.xinwen.adapter.HeadPicPagerAdatper;

/**
 * 头图轮播ViewPager：手指按住时通知页面暂停自动切换，松开后恢复
 */
public class HeadPicViewPager extends DiscoverMViewPager {

	private Handler handler;
	private HeadPicPagerAdatper adapter;

	public HeadPicViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置循环适配器（页数由适配器给出，可为极大值），handler接收暂停/恢复自动切换的消息
	 */
	public void setInfinateAdapter(Handler handler, HeadPicPagerAdatper adapter) {
		this.handler = handler;
		this.adapter = adapter;
		setAdapter(adapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (handler != null && adapter != null) {
			// Masking drops the pointer-index bits, so extra-finger presses arrive as
			// ACTION_POINTER_DOWN/UP and send nothing.
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// 停止自动切换
				handler.sendEmptyMessage(adapter.HEAD_ACTION_DOWN);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// 开启自动切换
				handler.sendEmptyMessage(adapter.HEAD_ACTION_UP);
				break;
			}
		}
		// The event always goes on to the pager, so swiping still works while the carousel is
		// paused.
		return super.dispatchTouchEvent(ev);
	}
}
