/*
 * Computes the KDJ stochastic indicator with fixed parameters 9, 3, 3 over a K-line series. It
 * stores each bar's K, D and J values in a map on that bar and writes the overall maximum and
 * minimum of all three into the KLinesData for chart scaling. Each bar's raw value (RSV) is where
 * its close sits within the high-low range of the last 9 bars. K and then D are smoothed with
 * weight one third, and J is 3K minus 2D.
 */
package com.galvirel.cbh21mobile.ui.zixuan.indexcalculate;

import com.galvirel.cbh21mobile.ui.zixuan.entity.KLine;
import com.galvirel.cbh21mobile.ui.zixuan.entity.KLinesData;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 计算KDJ指标
 *
 */
public class KDJClass {
	public static void calculate(KLinesData kLinesData){
		List<KLine> m_kData = kLinesData.getData();
		int[] m_iParam = new int[] { 9, 3, 3 };
		float[][] m_data = new float[3][m_kData.size()];
		int kPeriod = m_iParam[0];
		int kSmooth = m_iParam[1];
		int dSmooth = m_iParam[2];
		// A series shorter than 9 bars gets no KDJ data, and its max and min are left as they
		// were.
		if (m_kData == null || kPeriod > m_kData.size() || kPeriod < 1)
			return;

		float[] kvalue = m_data[0];
		float[] dvalue = m_data[1];
		float[] jvalue = m_data[2];
		int i;
		float maxhigh, minlow;
		
		if (kSmooth <= 0)
			kSmooth = 3;
		if (dSmooth <= 0)   
			dSmooth = 3;
		maxhigh = m_kData.get(kPeriod - 1).getHeightPrice();
		minlow = m_kData.get(kPeriod - 1).getLowPrice();
		// Scans the first window, bars 0 to 8, for its highest high and lowest low.
		for (int k = kPeriod - 1; k >= 0; --k) { // 最初一个周期的摆动,以最高价,最低价为分母求出RSV
			if (maxhigh < m_kData.get(k).getHeightPrice())
				maxhigh = m_kData.get(k).getHeightPrice();
			if (minlow > m_kData.get(k).getLowPrice())
				minlow = m_kData.get(k).getLowPrice();
		}
		
		float rsv;
		// A flat window (high equal to low) has no range, so RSV is set to 50 instead of dividing
		// by zero.
		if (maxhigh <= minlow) {
			rsv = 50;
		} else {
			rsv = (m_kData.get(kPeriod - 1).getClosePrice() - minlow) / (maxhigh - minlow) * 100; // 以最低价为基数,算出每日收盘价在最高价,最低价之间的比例
		}
		float prersv = rsv;

		jvalue[kPeriod - 1] = dvalue[kPeriod - 1] = kvalue[kPeriod - 1] = rsv;
		// Zeroes indices 0 to 8, so the recurrence at index 9 starts from a previous K and D of
		// zero; these bars get no KDJ map.
		for (i = 0; i < kPeriod; ++i) {
			kvalue[i] = 0;
			dvalue[i] = 0;
			jvalue[i] = 0;
		}
		float max=0;
		float min=Float.MAX_VALUE;
		for (i = kPeriod; i < m_kData.size(); ++i) {
			maxhigh = m_kData.get(i).getHeightPrice();
			minlow = m_kData.get(i).getLowPrice();
			// The window covers nine bars, i-8 through i.
			for (int j = i - 1; j > i - kPeriod; --j) { // 找出独立周期中的最高价和最低价
				if (maxhigh < m_kData.get(j).getHeightPrice()) 
					maxhigh = m_kData.get(j).getHeightPrice();
				if (minlow > m_kData.get(j).getLowPrice())
					minlow = m_kData.get(j).getLowPrice();
			}

			// For a flat window, RSV falls back to prersv instead of dividing by zero.
			if (maxhigh <= minlow) {
				rsv = prersv;
			} else {
				prersv = rsv;
				rsv = (m_kData.get(i).getClosePrice() - minlow) / (maxhigh - minlow) * 100; // 算出每日收盘价在最高价,最低价之间的比例
			}

			// Example: previous K 60 and RSV 90 give K = 2*60/3 + 90/3 = 70. With previous D 50, D
			// = 70/3 + 2*50/3 = 56.67, and J = 3*70 - 2*56.67 = 96.67, before clipping to two
			// decimals.
			kvalue[i] = MyUtil.clipTwoDecimal(((kSmooth - 1) * kvalue[i - 1] / kSmooth) + (rsv / kSmooth));
			dvalue[i] = MyUtil.clipTwoDecimal((kvalue[i] / dSmooth) + (dSmooth - 1) * dvalue[i - 1] / dSmooth);
			jvalue[i] = MyUtil.clipTwoDecimal(3 * kvalue[i] - 2 * dvalue[i]);
			
			// max starts at 0 and min at Float.MAX_VALUE, and both are tracked only over bars 9
			// onward.
			if (kvalue[i]>max) {
				max=kvalue[i];
			}
			if (dvalue[i]>max) {
				max=dvalue[i];
			}
			if (jvalue[i]>max) {
				max=jvalue[i];
			}
			if (kvalue[i]<min) {
				min=kvalue[i];
			}
			if (dvalue[i]<min) {
				min=dvalue[i];
			}
			if (jvalue[i]<min) {
				min=jvalue[i];
			}
			
			HashMap<String, Float> map = new HashMap<String, Float>();
			map.put("kvalue", kvalue[i]);
			map.put("dvalue", dvalue[i]);
			map.put("jvalue", jvalue[i]);
			m_kData.get(i).setKdjData(map);
		}
		
		kLinesData.setKdjMax(max);
		kLinesData.setKdjMin(min);
	}
}
