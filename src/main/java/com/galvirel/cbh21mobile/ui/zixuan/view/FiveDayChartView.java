/*
 * Draws a five-day intraday chart: a framed grid with prices on the left, percentage change on the
 * right, a price line, an average line and volume bars below. The constructor fixes the plot
 * rectangle and the horizontal spacing per minute. onDraw stores the canvas and calls refresh,
 * which draws everything through generateFiveDayChart. That drawing pass also sets highestPrice,
 * yPriceEndPos and yPerPriceHeight, and the crosshair depends on those values. A separate
 * FrameView, created by bindFrame, receives touches and redraws a crosshair at the touched data
 * point while the parent scroll view and pager are locked. On release, a delayed task on the
 * handler unlocks them and clears the crosshair.
 */
package com.galvirel.cbh21mobile.ui.zixuan.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.RequestQueue;
import com.galvirel.cbh21mobile.ui.zixuan.component.DataTransferCallback;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TimeChartData;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TimePoint;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.List;
import java.util.Timer;

public class FiveDayChartView extends ChartView implements View.OnTouchListener {
	private String kId;
	private Handler handler;
	private float xPerWidth;
	private Canvas mCanvas;
	private FrameView mFrameView;
	private float yAxisStartPos;
	private float yAxisEndPos;
	private float xAxisStartPos;
	private float xAxisEndPos;
	private float yAxisHeight;
	private float xAxisWidth;
	private float highestPrice;
	private float yPerPriceHeight;
	private float yPriceEndPos;
	private TimeChartData timeChartData;
	private String[] timeFrames;
	private int timeChartType;
	private DataTransferCallback mDtc;
	private RequestQueue mRequestQueue;
	private Activity activity;
	private Timer timer;
	/**
	 * Total minutes shown across the five days. xPerWidth is derived from it, so point i sits at
	 * xAxisStartPos + i * xPerWidth.
	 */
	private float periodMinutes = HourChartView.PERIOD_MINUTES * 5L;
	
	public FiveDayChartView(Activity activity, TimeChartData tcd,
			DataTransferCallback dtc, int layoutHeight,
			CustomPullToRefreshScrollView scrollView,
			CustomViewPager viewPager, Handler handler, int timeChartType,
			String kId, RequestQueue rq) {
		super(activity, layoutHeight);
		this.activity = activity;
		this.timeChartData = tcd;
		this.mDtc = dtc;
		this.scrollView = scrollView;
		this.viewPager = viewPager;
		this.handler = handler;
		this.timeChartType = timeChartType;
		this.kId = kId;
		this.mRequestQueue = rq;

		// The bottom 8% of the layout is kept for the date labels. With a layout height of 500,
		// the axis runs from y 0 to 460.
		float yDiffFloat = yLayoutHeight * 0.08f;
		yAxisStartPos = 0;
		yAxisHeight = yLayoutHeight - yDiffFloat;
		yAxisEndPos = yAxisStartPos + yAxisHeight;
		// There is a 15% margin on each side for the labels. On a 1080 px screen the plot runs
		// from x 162 to 918, a width of 756.
		xAxisStartPos = screenWidth * 0.15f;
		xAxisEndPos = screenWidth - xAxisStartPos;
		xAxisWidth = xAxisEndPos - xAxisStartPos;
		yAxisHeight = yAxisEndPos - yAxisStartPos;
		xPerWidth = xAxisWidth / periodMinutes;

		// The time frame text is split on commas, and only exactly five parts are kept. Otherwise
		// timeFrames stays null and no date labels are drawn.
		String timeFrame = timeChartData.getTimeFrame();
		if (!TextUtils.isEmpty(timeFrame)) {
			String[] strs = timeFrame.split(",");
			if (strs.length == 5) {
				timeFrames = strs;
			}
		}
	}

	@Override
	public View bindFrame() {
		mFrameView = new FrameView(context);
		mFrameView.setOnTouchListener(this);
		return mFrameView;
	}

	/**
	 * Always returns true, so the listener keeps the whole gesture and receives the later move, up
	 * and cancel events.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			this.xEventTouch = event.getX();
			this.isTouching = true;
			// falls through so a press draws the indicator right away
		case MotionEvent.ACTION_MOVE:
			xEventTouch = event.getX();
			checkAndDrawIndicate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			this.isTouching = false;
			checkAndReleaseTouchings();
			break;
		}
		return true;
	}

	/**
	 * Runs after REMOVE_INDICATOR_DELAY. If a new touch has started by then, it posts itself
	 * again, so the parents are unlocked and the crosshair removed only once no finger is down at
	 * the time of a check.
	 */
	private void checkAndReleaseTouchings() {
		handler.postDelayed(new Runnable() {
			public void run() {
				if (!isTouching) {
					if (scrollView != null) {
						scrollView.requestDisallowInterceptTouchEvent(false);
						scrollView.setCanScroll(true);
					}
					if (viewPager != null) {
						viewPager.requestDisallowInterceptTouchEvent(false);
						viewPager.setCanScroll(true);
					}
					mFrameView.removeIndicate();
				} else {
					checkAndReleaseTouchings();
				}
			}
		}, REMOVE_INDICATOR_DELAY);
	}

	/**
	 * Disallowing intercept stops the parents from taking over the gesture, and
	 * setCanScroll(false) stops their scrollTo from moving. Together they make a sideways drag
	 * move the crosshair instead of the page or pager.
	 */
	private void checkAndDrawIndicate() {
		if (isTouching) {
			if (scrollView != null) {
				scrollView.requestDisallowInterceptTouchEvent(true);
				scrollView.setCanScroll(false);
			}
			if (viewPager != null) {
				viewPager.requestDisallowInterceptTouchEvent(true);
				viewPager.setCanScroll(false);
			}
			mFrameView.drawIndicate(xEventTouch);
		}
	}

	class FrameView extends View {
		/**
		 * A value of -1, set by removeIndicate, hides the crosshair because onDraw only draws when
		 * xTouch is past xAxisStartPos.
		 */
		private float xTouch;
		private Canvas fc;

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			fc = canvas;
			if (xTouch > xAxisStartPos) {
				// Maps touch x to a data index and clamps it to the last point, so a touch past
				// the data snaps to the final point. An empty data list draws nothing.
				int i = (int) ((xTouch - xAxisStartPos) / xPerWidth);
				List<TimePoint> tps = timeChartData.getData();
				int tpCount = tps.size();
				if (tpCount == 0) {
					return;
				}
				if (i < 0) {
					i = 0;
				} else if (i > tpCount - 1) {
					i = tpCount - 1;
				}
				TimePoint tp = tps.get(i);
				float price = tp.getNewestValue();
				// The crosshair snaps to the chosen point rather than following the finger. With
				// start 162, xPerWidth 0.63 and a touch at 200, i is 60 and xShow is 199.8.
				float xShow = (xAxisStartPos + xPerWidth * i);
				// Uses the scale values left by the last generateFiveDayChart, so the crosshair is
				// placed right only after the chart has been drawn once.
				float yShow = convertPriceToYAxis(highestPrice, price,
						yPerPriceHeight);
				Paint p = new Paint();
				drawTouchCross(xShow, yShow, tp, fc, p);
			}
		}

		public FrameView(Context context) {
			super(context);
		}

		/**
		 * Only stores the position and requests a redraw; the crosshair is painted in onDraw.
		 */
		public void drawIndicate(float xTouch) {
			this.xTouch = xTouch;
			invalidate();// 重新绘制
		}

		/**
		 * Also tells the callback to restore its price display, which drawTouchCross replaced with
		 * the touched point.
		 */
		public void removeIndicate() {
			this.xTouch = -1;
			if (mDtc != null) {
				mDtc.resumePriceInfo();
			}
			invalidate();// 重新绘制
		}

	}

	/**
	 * Sends the touched point to the callback, then draws a horizontal and a vertical line across
	 * the plot. It then draws two crossColor rounded boxes with white text: the price at the left
	 * plot edge and the time just below the plot.
	 */
	protected void drawTouchCross(float xShow, float yShow, TimePoint tp,
			Canvas c, Paint p) {
		if (mDtc != null) {
			mDtc.resetPriceInfo(tp);
		}
		String volumePrice = MyUtil.clipTwoDecimalFillZero(tp
				.getNewestValue());
		String time = tp.getTime();
		p.setTypeface(typeface);
		p.setAntiAlias(true);
		p.setColor(crossColor);
		p.setStrokeWidth(1);
		c.drawLine(xAxisStartPos, yShow, xAxisEndPos, yShow, p);
		c.drawLine(xShow, yAxisStartPos, xShow, yAxisEndPos, p);
		p.setTextSize(labelTextSize + 2);
		float yOffset = MyUtil.getTextWholeHeight(p) * 1.2f;
		float yLargerOffset = MyUtil.getTextWholeHeight(p) * 0.9f;
		float yHalfOffset = MyUtil.getTextHalfHeight(p);
		float yPStart = 0;
		// Keeps the price box from starting above the plot. With yShow 5 and a half text height of
		// 8, the box starts at yAxisStartPos instead of -3.
		if (yShow - yHalfOffset < yAxisStartPos) {
			yPStart = yAxisStartPos;
		} else {
			yPStart = yShow - yHalfOffset;
		}
		float yPriceEnd = yPStart + yOffset;
		float yPriceTextStart = yPStart + 0.7f * yOffset;
		// The price box extends right from the axis start by 1.4 times the price text width. The
		// time box is centred on xShow with a half width of 0.65 times the time text width.
		float xOffset = p.measureText(volumePrice) * 1.4f;
		float xTimeOffset = p.measureText(time) * 0.65f;
		// 绘制坐标轴上数字部分显示框
		MyUtil.drawRoundedRect(c, p, xAxisStartPos, yPStart, xAxisStartPos
				+ xOffset, yPriceEnd, 15, 15);
		MyUtil.drawRoundedRect(c, p, xShow - xTimeOffset, yAxisEndPos, xShow
				+ xTimeOffset, yAxisEndPos + yOffset, 15, 15);
		// 写坐标轴上的数字
		p.setColor(Color.WHITE);
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(volumePrice, xAxisStartPos, yPriceTextStart, p);
		p.setTextAlign(Paint.Align.CENTER);
		c.drawText(time, xShow, yAxisEndPos + yLargerOffset, p);
	}

	/**
	 * Draws onto mCanvas, the canvas kept by the last onDraw; onDraw calls this as its drawing
	 * body.
	 */
	public void refresh() {
		Paint p = new Paint();
		drawBackgroundColor(mCanvas);// 绘制背景色
		generateFiveDayChart(mCanvas, p);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mCanvas = canvas;
		refresh();
	}

	/**
	 * Gives the distance below the plot top as (highest - price) * scale. The highest price maps
	 * to 0, and the lowest maps to yPriceEndPos once the scale is set from it.
	 */
	private float convertPriceToYAxis(float highestPrice, float vloumePrice,
			float yPerPriceHeight) {
		float sub = highestPrice - vloumePrice;
		return sub * yPerPriceHeight;
	}

	public void generateFiveDayChart(Canvas c, Paint p) {
		useEdgePaint(p);
		p.setStrokeWidth(2);
		c.drawRect(xAxisStartPos, yAxisStartPos, xAxisEndPos, yAxisEndPos, p);
		highestPrice = this.timeChartData.getHighestPrice();
		float closePrice = this.timeChartData.getLastClosePrice();
		// Each midpoint lies halfway between the close and an extreme. With close 10, high 10.4
		// and low 9.6, they are 10.2 and 9.8, and the four rates are 4, 2, 2 and 4 percent. The
		// two down rates come out as positive numbers.
		float upMiddlePrice = (highestPrice - closePrice) / 2.0f
				+ closePrice;
		float lowestPrice = this.timeChartData.getLowestPrice();
		float downMiddlePrice = closePrice - (closePrice - lowestPrice) / 2.0f;
		float highestVolume = this.timeChartData.getHighestVolume();
		float upHighestChangeRate = closePrice == 0 ? 0f
				: (highestPrice - closePrice) / closePrice * 100f;
		float upMiddleChangeRate = closePrice == 0 ? 0f : (upMiddlePrice - closePrice) / closePrice
				* 100f;
		float downMiddleChangeRate = closePrice == 0 ? 0f : (closePrice - downMiddlePrice)
				/ closePrice * 100f;
		float downLowestChangeRate = closePrice == 0 ? 0f : (closePrice - lowestPrice)
				/ closePrice * 100f;
		int vParts = 6;
		float vStep = yAxisHeight / (float) vParts;
		p.setStrokeWidth(1);
		p.setTypeface(typeface);
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(labelTextSize);
		p.setColor(upColor);
		float yOffset = MyUtil.getTextHeight(p);
		p.setTextAlign(Paint.Align.RIGHT);
		c.drawText(MyUtil.clipTwoDecimalFillZero(highestPrice), xAxisStartPos,
				yAxisStartPos + yOffset, p);
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(
				MyUtil.clipTwoDecimal(upHighestChangeRate) + "%",
				xAxisEndPos, yAxisStartPos + yOffset, p);
		// 构造交易价格Y轴
		for (int i = 1; i < vParts; i++) {
			float yDraw = yAxisStartPos + (float) i * vStep;
			p.reset();
			p.setTypeface(typeface);
			p.setTextSize(labelTextSize);
			switch (i) {
			case 1:
				p.setColor(upColor);
				// 中间的较高价
				p.setTextAlign(Paint.Align.RIGHT);
				c.drawText(MyUtil.clipTwoDecimalFillZero(upMiddlePrice),
						xAxisStartPos, yDraw, p);
				p.setTextAlign(Paint.Align.LEFT);
				c.drawText(
						MyUtil.clipTwoDecimal(upMiddleChangeRate) + "%",
						xAxisEndPos, yDraw, p);
				break;
			case 2:
				p.setColor(Color.GRAY);
				// 价格基准线
				p.setTextAlign(Paint.Align.RIGHT);
				c.drawText(MyUtil.clipTwoDecimalFillZero(closePrice),
						xAxisStartPos, yDraw, p);
				p.setTextAlign(Paint.Align.LEFT);
				c.drawText("0.00%",
						xAxisEndPos, yDraw, p);
				break;
			case 3:
				p.setColor(downColor);
				// 中间的较低价
				p.setTextAlign(Paint.Align.RIGHT);
				c.drawText(MyUtil.clipTwoDecimalFillZero(downMiddlePrice),
						xAxisStartPos, yDraw, p);
				p.setTextAlign(Paint.Align.LEFT);
				c.drawText(
						MyUtil.clipTwoDecimal(downMiddleChangeRate)
								+ "%", xAxisEndPos, yDraw,
						p);
				break;
			case 4:
				// This is the only place yPriceEndPos is set, and the price and volume scales
				// computed after the loop depend on it.
				this.yPriceEndPos = yDraw;
				p.setColor(downColor);
				// 最底下的最低价
				p.setTextAlign(Paint.Align.RIGHT);
				c.drawText(MyUtil.clipTwoDecimalFillZero(lowestPrice),
						xAxisStartPos, yDraw, p);
				p.setTextAlign(Paint.Align.LEFT);
				c.drawText(
						MyUtil.clipTwoDecimal(downLowestChangeRate)
								+ "%", xAxisEndPos, yDraw,
						p);
				p.setColor(Color.GRAY);
				// 成交量
				p.setTextAlign(Paint.Align.RIGHT);
				c.drawText(String.valueOf(MyUtil.getCeilIntOfDouble(highestVolume)),
						xAxisStartPos, yDraw + yOffset, p);
				break;
			case 5:
				p.setColor(Color.GRAY);
				// 成交量
				p.setTextAlign(Paint.Align.RIGHT);
				c.drawText(String.valueOf(MyUtil.getCeilIntOfDouble(highestVolume / 2.0f)),
						xAxisStartPos, yDraw, p);
				break;
			default:
				break;
			}
			p.reset();
			useEdgePaint(p);
			// Odd lines are thin, while the close line (2) and the price/volume boundary (4) are
			// drawn thicker.
			if (i % 2 == 1) {
				p.setStrokeWidth(1);
				c.drawLine(xAxisStartPos, yDraw, xAxisEndPos, yDraw, p);
			} else {
				p.setStrokeWidth(2);
				c.drawLine(xAxisStartPos, yDraw, xAxisEndPos, yDraw, p);
			}
		}

		// 构造时间X轴
		int hParts = 5;
		float xDrawStart;
		float xDrawEnd;
		float xDrawMiddle;
		float hStep = xAxisWidth / (float) hParts;
		p.reset();
		useEdgePaint(p);
		p.setStrokeWidth(1);
		p.setStyle(Paint.Style.FILL);
		p.setTypeface(typeface);
		p.setTextSize(labelTextSize);
		for (int i = 0; i < hParts; i++) {
			xDrawStart = xAxisStartPos + (float) i * hStep;
			xDrawEnd = xDrawStart + hStep;
			// Each divider is drawn at a segment's right end, so the last one falls on the frame's
			// right edge, and each label is centred in its fifth of the width.
			c.drawLine(xDrawEnd, yAxisStartPos, xDrawEnd, yAxisEndPos, p);
			xDrawMiddle = (xDrawStart + xDrawEnd) / 2;
			p.setTextAlign(Paint.Align.CENTER);
			if (timeFrames != null && i < timeFrames.length) {
				// Labels are taken in reverse: the leftmost fifth gets the last entry and the
				// rightmost gets the first.
				c.drawText(timeFrames[timeFrames.length - 1 - i], xDrawMiddle,
						yAxisEndPos + yOffset, p);
			}
		}

		// If highest and lowest prices are equal, the price scale is zero and the lines sit at the
		// top; a zero highestVolume divides by zero for the volume scale.
		yPerPriceHeight = highestPrice == lowestPrice ? 0f : (yPriceEndPos - yAxisStartPos)
				/ (highestPrice - lowestPrice);
		// Bar tops are at yPriceEndPos + (highestVolume - volume) * scale. The highest volume
		// reaches the boundary line, and zero volume collapses onto the plot bottom.
		float yPerVolumeHeight = (yAxisEndPos - yPriceEndPos) / highestVolume;
		List<TimePoint> tps = this.timeChartData.getData();
		TimePoint tp;
		float xStartPos;
		float xEndPos;
		float yVolumnPrice;// 折线上价格的点
		float yMaN;// 均线上价格的点
		float yVolume;// 柱状图上的点
		Path vPPath = new Path();
		Path maPath = new Path();
		xStartPos = xAxisStartPos;
		p.reset();
		boolean hasMaNCoherentDraw = false;
		for (int i = 0; i < tps.size(); i++) {
			tp = tps.get(i);
			// A zero price is drawn at the close level, so the line stays on the baseline instead
			// of dropping to the bottom.
			float newestValue = (tp.getNewestValue() == 0 ? closePrice : tp
					.getNewestValue());
			yVolumnPrice = convertPriceToYAxis(highestPrice, newestValue,
					yPerPriceHeight);
			yVolume = (highestVolume - tp.getVolume()) * yPerVolumeHeight
					+ yPriceEndPos;// 柱状图上的点
			// draw volumn price path
			if (i == 0) {
				vPPath.moveTo(xStartPos, yVolumnPrice);
			} else {
				vPPath.lineTo(xStartPos, yVolumnPrice);
			}
			// 绘制均线
			if (tp.getMAn() > 0) {
				yMaN = MyUtil.clipTwoDecimal((highestPrice - tp.getMAn())
						* yPerPriceHeight);
				// draw MA(N) path
				if (hasMaNCoherentDraw) {
					maPath.lineTo(xStartPos, yMaN);
				} else {
					maPath.moveTo(xStartPos, yMaN);
					hasMaNCoherentDraw = true;
				}
			} else {
				hasMaNCoherentDraw = false;
			}
			// 绘制柱形图
			xEndPos = xStartPos + xPerWidth;
			// Price types -1, 1 and 0 choose the bar colour. Any other value keeps the paint's
			// current colour.
			if (tp.getPriceType() == -1) {
				p.setColor(downColor);
			} else if (tp.getPriceType() == 1) {
				p.setColor(upColor);
			} else if (tp.getPriceType() == 0) {
				p.setColor(neutralColor);
			}
			p.setStyle(Paint.Style.FILL);
			c.drawRect(xStartPos, yVolume, xEndPos, yAxisEndPos, p);
			// Bars sit side by side with the same xPerWidth step that FrameView uses to map a
			// touch to an index, so the crosshair lines up with the bars.
			xStartPos = xEndPos;

		}

		p.reset();
		// 绘制价格折线
		useMA5Paint(p);
		c.drawPath(vPPath, p);
		// 绘制均线
		useMA10Paint(p);
		c.drawPath(maPath, p);
	}

	/**
	 * Only swaps the data reference: timeFrames is not parsed again and no redraw is requested, so
	 * the new data appears on the next onDraw.
	 */
	public void setTimeChartData(TimeChartData timeChartData) {
		this.timeChartData = timeChartData;
	}

	public void destroy() {
	}
}
