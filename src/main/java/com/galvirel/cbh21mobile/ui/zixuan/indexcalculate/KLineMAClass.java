/*
 * Computes 5, 10 and 20 period moving averages of closing prices for a K-line list and writes them
 * to each bar through setMA5, setMA10 and setMA20. calculate runs averageClose once per period,
 * each as a sliding-window sum over the list given to the constructor.
 */
package com.galvirel.cbh21mobile.ui.zixuan.indexcalculate;

import com.galvirel.cbh21mobile.ui.zixuan.entity.KLine;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.List;

/**
 * 5,10,20日均线计算
 *
 */
public class KLineMAClass {
	// 参数
	private final int[] m_iParam = { 5, 10, 20 };

	// 日线K集合
	protected List<KLine> m_kData;

	// 5,10,20均线数据0,1,2
	public float[][] m_data;

	/**
	 * 构造函数
	 */
	public KLineMAClass(List<KLine> data) {
		m_kData = data;
	}

	/**
	 * 计算所有参数
	 */
	public void calculate() {
		m_data = new float[m_iParam.length][];
		if (m_kData == null || m_kData.size() == 0)
			return;
		for (int i = 0; i < m_iParam.length; i++) {
			m_data[i] = new float[m_kData.size()];
			averageClose(m_iParam[i], m_data[i]);
		}
	}

	// 均线算法
	protected void averageClose(int iParam, float[] data) {
		if (m_kData == null || m_kData.size() == 0)
			return;
		int n = iParam;

		// A period longer than the list is skipped, so with 8 bars MA10 and MA20 are not set.
		if (n > m_kData.size() || n < 1) {
			return;
		}
		float preClose = 0;
		double sum = 0;
		float value;
		// 前n-1天不计算
		for (int i = 0; i < n - 1; ++i) {
			sum += m_kData.get(i).getClosePrice();
		}

		// Example with n = 5 and closes 1 to 6: the seed sum of 1 to 4 is 10. At i = 4 the sum is
		// 15, so MA5 is 3, and preClose becomes bar 0's close, 1. At i = 5 the sum is 15 - 1 + 6 =
		// 20, so MA5 is 4. Bars before index n-1 are not set.
		for (int i = n - 1; i < m_kData.size(); ++i) {
			sum -= preClose;
			sum += m_kData.get(i).getClosePrice();
			value = MyUtil.clipTwoDecimal((float) (sum / n));
			
			switch (iParam) {
				case 5:
					m_kData.get(i).setMA5(value);
					break;
				case 10:
					m_kData.get(i).setMA10(value);
					break;
				case 20:
					m_kData.get(i).setMA20(value);
					break;
				default:
					break;
			}
			preClose = m_kData.get(i - n + 1).getClosePrice();
			
		}
	}

}
