/*
 * Base fragment for the stock detail page's switchable tabs. On attach it takes the hosting
 * activity as its DataTransferCallback, and finishDownPartRefresh reports to that callback when
 * loading is done.
 */
package com.galvirel.cbh21mobile.ui.zixuan.fragment;

import android.app.Activity;

import com.galvirel.cbh21mobile.ui.base.FontFragment;
import com.galvirel.cbh21mobile.ui.zixuan.component.DataTransferCallback;
import com.galvirel.cbh21mobile.ui.zixuan.entity.StockBets;

/**
 * 股票详情页各切换fragment的父类
 * 
 *
 */
public class StockInfoFragment extends FontFragment {
	
	protected static final String STRING_LOAD_MORE = "加载更多";
	
	protected DataTransferCallback mDtc;
	protected DataTransferCallback mFragmentDtc; // 在对应Fragment里使用
	protected long mHuge, mBig, mMiddle, mSmall;

	protected boolean isRefreshing = false;
	protected boolean isPauseAutoUpdate = false;
	protected StockBets mSb;
	
	protected boolean isDataRefreshed = false;
	
	@Override
	public void onAttach(Activity activity) {
		// If the activity does not implement DataTransferCallback, the ClassCastException is
		// printed and mDtc stays null, so finishDownPartRefresh then does nothing.
		try {
			mDtc = (DataTransferCallback)activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onAttach(activity);  
	}
	
	public void reloadData(){
		
	}
	
	public void setStockBets(StockBets sb) {
		mSb = sb;
	}
	
	public StockBets getStockBets() {
		return mSb;
	}
	
	public void setFragmentDtc(DataTransferCallback dtc) {
		mFragmentDtc = dtc;
	}
	
	/**
	 * 通知activity，加载已经完成
	 */
	protected void finishDownPartRefresh() {
		if (mDtc != null) {
			mDtc.finishDownPartRefresh();
		}
	}
	
}
