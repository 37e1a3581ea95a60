/*
 * Declares the callbacks a chart or quote component uses to reach its host. They cover finishing
 * the part and price-info refreshes, resetting or resuming price info, paging, exchanging
 * TimeChartData order data, toggling progress and switching screens.
 */
package com.galvirel.cbh21mobile.ui.zixuan.component;

import com.galvirel.cbh21mobile.ui.zixuan.entity.ChartDataElement;
import com.galvirel.cbh21mobile.ui.zixuan.entity.StockBets;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TimeChartData;

public interface DataTransferCallback {

	public void finishUpPartRefresh();
	
	public void finishDownPartRefresh();
	
	public void finishPriceInfoRefresh();
	
	public void resetPriceInfo(ChartDataElement chartDataElement);
	
	public void resumePriceInfo();
	
	public void turnPage(int rank);
	
	public void updateOrdersData(TimeChartData orderData);
	
	public TimeChartData getOrdersData();
	
	public void showProgress();
	
	public void hideProgress();
	
	public void switchScreen(int screenType);
	
	public void notifyTx(boolean moveFoward, long gotoTx);
	
	/**
	 * Overload of switchScreen that takes a StockBets item and a rank instead of a screen type.
	 */
	public void switchScreen(StockBets stockBets, int rank);
}
