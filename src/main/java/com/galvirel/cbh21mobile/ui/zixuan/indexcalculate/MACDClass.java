/*
 * Computes MACD from a price list. For each prefix of the list, getEXPMA gives the short and long
 * exponential averages, and their difference is DIF. The DIF series is averaged again into DEA,
 * and MACD is twice DIF minus DEA. Only the values for the last price are returned, together with
 * their max, min and largest magnitude, each cut to two decimals.
 */
package com.galvirel.cbh21mobile.ui.zixuan.indexcalculate;

import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 计算MACD指标
 *
 */
public class MACDClass {
	/**
	 * 求指数平均
	 * 
	 * @param list
	 * @param number
	 * @return
	 */
	public static final Float getEXPMA(List<Float> list, int number) {	
		// The smoothing factor is k = 2/(number+1), and each step blends in the next value with
		// weight k. Example: number 2 and list 10, 13 give k = 2/3 and ema = 2/3*13 + 1/3*10 = 12.
		// The first element seeds the average, so an empty list makes list.get(0) throw.
		Float k = 2F / (number + 1F);
		Float ema = list.get(0);
		for (int i = 1; i < list.size(); i++) {
			ema = k * list.get(i) + (1 - k) * ema;
		}
		return ema;
	}
	
	/**
	 * 计算MACD
	 * MACD参数说明:DIF,短EMA和长EMA之间的离差.
	 * DEA(DIF的DMA均线),代表市场的趋势. 
	 * MACD是DIF与DEA的离差,代表买卖信号,在中文投资软件中用柱形图表示.
	 * 
	 * @param list 该list存放所有价格参数(必须要包含开始时间到结束时间全部的数据,否则不能保证计算质量!)
	 * @param shorPeriod MACD指标的短线移动周期
	 * @param longPeriod MACD指标的长线移动周期
	 * @param shortPartition DEA的移动周期
	 * @return DIF DEA MACD
	 */
	public static final HashMap<String, Float> getMACD(
			List<Float> list,int shorPeriod,int longPeriod ,int shortPartition) {
		
		HashMap<String, Float> macdData = new HashMap<String, Float>();
		
		List<Float> diffList = new ArrayList<Float>();
		Float shortEMA = 0F ,longEMA = 0F , dif = 0F , dea = 0F , macd = 0F;
		// i counts down, so the sublist covers the first 1, 2, and so on up to all elements. Each
		// prefix is averaged again from its start, and diffList ends up in price order.
		for(int i=list.size()-1;i>=0;i--){	
			List<Float> sublist = list.subList(0, list.size()-i);
			//短期的均线
			shortEMA = getEXPMA(sublist, shorPeriod);
			//长期的均线
			longEMA = getEXPMA(sublist, longPeriod);
			//差离值(diff)=短期均线-长期均线
			dif = (shortEMA - longEMA);		
			diffList.add(dif);
		}
		
		//DEA = 差离值的指数平均
		dea = getEXPMA(diffList, shortPartition);
		// After the loop, dif holds the value for the full list, so macd is for the latest price
		// only.
		macd = (dif-dea)*2;
		
		float abs;
		float max;
		float min;
		// Example: DIF -1.2, DEA 0.5 and MACD -3.4 give abs 3.4, max 0.5 and min -3.4.
		abs = Math.abs(dif);
		max = dif;
		min = dif;
		if(abs < Math.abs(dea)){
			abs = Math.abs(dea);
		}
		if(abs < Math.abs(macd)){
			abs = Math.abs(macd);
		}
		if(dea>max){
			max = dea;
		}
		if(macd > max){
			max = macd;
		}
		if(dea<min){
			min=dea;
		}
		if(macd<min){
			min = macd;
		}
		
		macdData.put("DIF", MyUtil.clipTwoDecimal(dif));	//差离值diff
		macdData.put("DEA", MyUtil.clipTwoDecimal(dea));	//DIF的均值
		macdData.put("MACD", MyUtil.clipTwoDecimal(macd));	//(DIF-DEA)*2，即为MACD柱状图
		
		macdData.put("abs", MyUtil.clipTwoDecimal(abs));	//最大值的绝对值，之所以用绝对值：是因为,最大值的正负要能适应该区间(考虑到负数的情况)
		macdData.put("max", MyUtil.clipTwoDecimal(max));	//DIF、DEA、MACD中的最大值
		macdData.put("min", MyUtil.clipTwoDecimal(min));	//DIF、DEA、MACD中的最小值
		return macdData;
	}
}
