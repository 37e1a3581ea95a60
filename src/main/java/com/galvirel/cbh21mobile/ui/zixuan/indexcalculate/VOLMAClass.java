/*
 * Computes 5 and 10 period moving averages of volume for a K-line list and writes them to each bar
 * through setVolMA5 and setVolMA10, using the same sliding-window sum as the close-price averages.
 */
package com.galvirel.cbh21mobile.ui.zixuan.indexcalculate;

import com.galvirel.cbh21mobile.ui.zixuan.entity.KLine;

import java.util.List;

/**
 * 5,10日量均线计算
 *
 */
public class VOLMAClass {
	// 参数
	private final int[] m_iParam = { 5, 10};//均量5日，均量10日

	// 日线K集合
	protected List<KLine> m_vData;

	// 5,10均线数据0,1
	public float[][] m_data;

	/**
	 * 构造函数
	 */
	public VOLMAClass(List<KLine> data) {
		m_vData = data;
	}

	/**
	 * 计算所有参数
	 */
	public void calculate() {
		m_data = new float[m_iParam.length][];
		if (m_vData == null || m_vData.size() == 0)
			return;
		for (int i = 0; i < m_iParam.length; i++) {
			m_data[i] = new float[m_vData.size()];
			averageClose(m_iParam[i], m_data[i]);
		}
	}

	// 均线算法
	protected void averageClose(int iParam, float[] data) {
		if (m_vData == null || m_vData.size() == 0)
			return;
		int n = iParam;

		// A period longer than the list is skipped, so 7 bars get MA5 from index 4 on but no MA10.
		if (n > m_vData.size() || n < 1) {
			return;
		}
		float preClose = 0;
		double sum = 0;
		int value;
		// 前n-1天不计算
		for (int i = 0; i < n - 1; ++i) {
			sum += m_vData.get(i).getVolume();
		}

		for (int i = n - 1; i < m_vData.size(); ++i) {
			sum -= preClose;
			sum += m_vData.get(i).getVolume();
			// The int cast truncates toward zero: volumes 100, 200, 300, 400 and 501 sum to 1501,
			// giving 300 rather than 300.2.
			value =  (int)( sum / n);
			
			switch (iParam) {
				case 5:
					m_vData.get(i).setVolMA5(value);
					break;
				case 10:
					m_vData.get(i).setVolMA10(value);
					break;
				default:
					break;
			}
			// preClose keeps the volume of bar i-n+1, which leaves the window on the next step.
			preClose = m_vData.get(i - n + 1).getVolume();
		}
	}

}
