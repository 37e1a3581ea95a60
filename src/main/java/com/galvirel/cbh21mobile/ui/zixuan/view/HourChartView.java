/*
 * Draws an intraday chart: a price line, a moving-average line and per-minute volume bars on a
 * seven-row grid. The grid is labelled with the high, the low, the last close, percentage changes
 * and the session times, and type 1 adds a right-hand panel with two labelled sections. The
 * constructor fixes the layout once. Each draw recomputes the scales into fields that the
 * FrameView overlay reads to place a touch crosshair and report the touched point to the callback.
 * Parent scrolling is disabled while a finger drags, and 500 ms polling after the lift restores
 * it.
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

/**
 * Layout fields are set once in the constructor. xPerWidth, highestPrice, yPerPriceHeight,
 * yPriceEndPos and yVolumeEndPos are rewritten on every chart draw and read later by the touch
 * overlay.
 */
public class HourChartView extends ChartView implements View.OnTouchListener {

	private static final String tag = "HourChartView";

	// 分时图，单位分钟，default:240
	public static long PERIOD_MINUTES = 240L;

	/**
	 * Canvas passed to the last onDraw; refresh draws onto it, so refresh relies on onDraw having
	 * run at least once.
	 */
	private Canvas mCanvas;

	private float xAxisStartPos;
	private int xAxisEndPos;
	private float xAxisWidth;
	private int xMiddleLinePos;
	private float xHourLayoutWidth;
	private int xRightSectionWidth;

	private float yLayoutStartPos;
	private float yLayoutEndPos;
	private float yAxisHeight;
	private float yAxisEndPos;

	private float yRightTabHeight;
	private float yRightSectionHeight;

	private float yRightTabEndPos;
	private float yRightSection1EndPos;

	private float xRightSectionMiddlePos;
	private float yRightSection1MiddlePos;
	private float yRightSection2MiddlePos;

	/**
	 * Pixels per minute of the period, set in generateHourChart; it stays 0 until the chart has
	 * been drawn.
	 */
	private float xPerWidth;
	private float highestPrice;
	private float yPriceEndPos;
	private float yVolumeEndPos;
	/**
	 * Pixels per price unit, mapping the high to row 0 and the low to row 4; it is 0 when high
	 * equals low, which puts every price on the top line.
	 */
	private float yPerPriceHeight;

	/**
	 * Session labels taken from the four comma-separated parts of the time frame; they stay empty
	 * unless it splits into exactly four parts.
	 */
	private String openTime = "";
	private String middleCloseTime = "";
	private String middleOpenTime = "";
	private String closeTime = "";

	private TimeChartData timeChartData;

	private Activity activity;

	private FrameView mFrameView;

	private DataTransferCallback mDtc;

	private Handler handler;

	private int timeChartType;

	private String kId;

	private RequestQueue mRequestQueue;

	public HourChartView(Activity activity, TimeChartData timeChartData,
			int height, DataTransferCallback mDtc,
			CustomPullToRefreshScrollView scrollView, CustomViewPager viewPager,
			Handler handler,int timeChartType,String kId,RequestQueue mRequestQueue) {
		super(activity, height);
		this.activity = activity;
		this.timeChartData = timeChartData;
		this.mDtc = mDtc;
		this.scrollView = scrollView;
		this.viewPager = viewPager;
		this.handler = handler;
		this.timeChartType = timeChartType;
		this.kId=kId;
		this.mRequestQueue=mRequestQueue;

		// The horizontal extent comes from ChartView's xRightPadding and xRightEdgePos. The plot
		// is 90% of yLayoutHeight: a yLayoutHeight of 500 gives a yAxisHeight of 450 and leaves 50
		// below the grid for the time labels.
		xAxisStartPos = this.xRightPadding;
		xAxisEndPos = xRightEdgePos;

		yLayoutStartPos = 0;
		yLayoutEndPos = yLayoutStartPos + yLayoutHeight;
		yAxisHeight = yLayoutEndPos - yLayoutStartPos - yLayoutHeight * 0.1f;
		yAxisEndPos = yLayoutStartPos + yAxisHeight;

		xHourLayoutWidth = xAxisEndPos - xAxisStartPos;
		// Type 1 reserves the right 35% of the width, rounded up: a width of 1000 reserves 350, so
		// the middle line sits 350 before the end and the price area is 650 wide. The panel has a
		// tab of 10% of the height and two equal halves of the rest, whose midpoints center the
		// labels.
		if (1 == timeChartType) {
			xRightSectionWidth = MyUtil
					.getCeilIntOfDouble(xHourLayoutWidth * 0.35);

			xMiddleLinePos = xAxisEndPos - xRightSectionWidth;

			xAxisWidth = xMiddleLinePos - xAxisStartPos;

			yRightTabHeight = yLayoutHeight * 0.1f;
			yRightSectionHeight = (yLayoutHeight - yRightTabHeight) / 2f;

			yRightTabEndPos = yLayoutStartPos + yRightTabHeight;
			yRightSection1EndPos = yLayoutStartPos + yRightTabHeight
					+ yRightSectionHeight;
			xRightSectionMiddlePos = (xAxisEndPos - xMiddleLinePos) / 2
					+ xMiddleLinePos;
			yRightSection1MiddlePos = (yRightSection1EndPos - yRightTabEndPos)
					/ 2f + yRightTabEndPos;
			yRightSection2MiddlePos = (yRightSection1EndPos - yRightTabEndPos)
					/ 2f + yRightSection1EndPos;
		} else {
			xAxisWidth = xHourLayoutWidth;
		}

		// PERIOD_MINUTES is static, so parsing a time frame here changes the period used by every
		// instance of this class; MyUtil turns the four times into minutes.
		String timeFrame = timeChartData.getTimeFrame();
		if (!TextUtils.isEmpty(timeFrame)) {
			String[] strs = timeFrame.split(",");
			if (strs.length == 4) {
				PERIOD_MINUTES = MyUtil.getTimeFrameMinutes(strs[0].toString(),
						strs[1].toString(), strs[2].toString(), strs[3]
								.toString());

				openTime = strs[0];
				middleCloseTime = strs[1];
				middleOpenTime = strs[2];
				closeTime = strs[3];
			}
		}

	}

	/**
	 * Keeps the canvas for refresh, so each onDraw repaints the whole chart.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		mCanvas = canvas;
		refresh();

	}

	/**
	 * Reports the touched point to the callback, then draws crosshair lines across the price area
	 * and down to the bottom of the volume bars, a price tag at the left edge and a time tag under
	 * the bars. A newest value of 0 is shown as the last close. The paint is left white with
	 * centered alignment.
	 */
	protected void drawTouchCross(float xShow, float yShow, TimePoint tp,
			Canvas canvas, Paint p, float lastClosePrice) {

		if (this.mDtc != null) {
			this.mDtc.resetPriceInfo(tp);
		}

		float xEnd;
		if (1 == timeChartType) {
			xEnd = xMiddleLinePos;
		} else {
			xEnd = xAxisEndPos;
		}
		String volumeNewestPrice = MyUtil
				.clipTwoDecimalFillZero(tp.getNewestValue() == 0 ? lastClosePrice
						: tp.getNewestValue());
		String volumeNewestTime = tp.getTime();

		p.setTypeface(this.typeface);
		p.setAntiAlias(true);
		p.setColor(crossColor);
		p.setStrokeWidth(1);

		canvas.drawLine(xAxisStartPos, yShow, xEnd, yShow, p);
		canvas.drawLine(xShow, yLayoutStartPos, xShow, yVolumeEndPos, p);

		p.setTypeface(this.typeface);
		p.setTextSize(labelTextSize + 2);

		float roundRectHeight = MyUtil.getTextWholeHeight(p) * 1.2f;

		float ypriceTextErrorOffset = MyUtil.getTextWholeHeight(p) * 0.9f;
		float ypriceTextOffset = MyUtil.getTextHalfHeight(p);

		float yPriceRectStartPos;
		// Pins the price tag to the layout top when half a text height above yShow would cross it.
		if (yShow - ypriceTextOffset < yLayoutStartPos) {
			yPriceRectStartPos = yLayoutStartPos;
		} else {
			yPriceRectStartPos = yShow - ypriceTextOffset;
		}
		float yPriceRectEndPos = yPriceRectStartPos + roundRectHeight;
		float yPriceTextShow = yPriceRectStartPos + roundRectHeight * 0.7f;

		float xPriceRectWidth = p.measureText(volumeNewestPrice) * 1.4f;
		float xTimeRectWidth = p.measureText(volumeNewestTime) * 0.65f;

		float xPriceRectStartPos = xAxisStartPos;
		float xPriceRectEndPos = xAxisStartPos + xPriceRectWidth;

		MyUtil.drawRoundedRect(canvas, p, xPriceRectStartPos,
				yPriceRectStartPos, xPriceRectEndPos, yPriceRectEndPos, 15f,
				15f);

		// The time tag is 1.3 text widths wide (2 × 0.65), centered on xShow but shifted to stay
		// inside xAxisStartPos..xEnd. For example, a start of 10, an xShow of 20 and a half-width
		// of 30 give 10..70 instead of -10..50.
		float xTimeRectStartPos;
		float xTimeRectEndPos;
		if (xShow - xTimeRectWidth < xAxisStartPos) {
			xTimeRectStartPos = xAxisStartPos;
			xTimeRectEndPos = xAxisStartPos + 2 * xTimeRectWidth;
		} else if (xShow + xTimeRectWidth > xEnd) {
			xTimeRectStartPos = xEnd - 2 * xTimeRectWidth;
			xTimeRectEndPos = xEnd;
		} else {
			xTimeRectStartPos = xShow - xTimeRectWidth;
			xTimeRectEndPos = xShow + xTimeRectWidth;
		}

		float xTimeTextShow = (xTimeRectStartPos + xTimeRectEndPos) / 2f;

		MyUtil.drawRoundedRect(canvas, p, xTimeRectStartPos, yVolumeEndPos,
				xTimeRectEndPos, yVolumeEndPos + roundRectHeight, 15f, 15f);

		p.setColor(Color.WHITE);
		p.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(volumeNewestPrice,
				(xAxisStartPos + xPriceRectWidth) / 2f, yPriceTextShow, p);

		p.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(volumeNewestTime, xTimeTextShow, yVolumeEndPos
				+ ypriceTextErrorOffset, p);

	}

	@Override
	public View bindFrame() {

		// Each call creates a new FrameView and replaces mFrameView, which the touch handlers
		// redraw.
		this.mFrameView = new FrameView(context);
		mFrameView.setOnTouchListener(this);
		return mFrameView;

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// DOWN only records the position, so the cross first appears on MOVE; UP and CANCEL start
		// the release polling. Returning true consumes every event, so this view keeps the whole
		// gesture.
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			xEventTouch = event.getX();
			this.isTouching = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isTouching = false;
			checkAndReleaseTouchings();
			break;
		case MotionEvent.ACTION_MOVE:
			xEventTouch = event.getX();
			checkAndDrawIndicate();
			break;
		}
		return true;
	}

	/**
	 * A new touch before the check keeps the polling going, so scrolling and the crosshair are
	 * released only once a check 500 ms or more after the last lift finds no touch. removeIndicate
	 * also restores the callback's price info.
	 */
	private void checkAndReleaseTouchings() {
		// Poll until the finger is lifted, then give scrolling back to the parents
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isTouching) {
					checkAndReleaseTouchings();
				} else {
					if(scrollView!=null){
						scrollView.requestDisallowInterceptTouchEvent(false);
						scrollView.setCanScroll(true);
					}
					if (viewPager != null) {
						viewPager.requestDisallowInterceptTouchEvent(false);
						viewPager.setCanScroll(true);
					}
					mFrameView.removeIndicate();
				}
			}
		}, 500);

	}

	/**
	 * While touching, stops each scrolling parent that is present from intercepting or scrolling,
	 * so drags move the crosshair instead of scrolling or paging.
	 */
	private void checkAndDrawIndicate() {

		if (isTouching) {
			if(scrollView!=null){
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

	/**
	 * Draws only the crosshair for xTouch, using the scale fields that generateHourChart last
	 * stored.
	 */
	class FrameView extends View {

		private float xTouch;
		private Canvas fc;

		public FrameView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(android.graphics.Canvas canvas) {
			super.onDraw(canvas);
			fc = canvas;

			// A touch at or left of the axis start draws nothing; this includes the -1 set by
			// removeIndicate.
			if (xTouch <= xAxisStartPos) {
				return;
			}

			// The point index counts whole minutes from the axis start: 26 px at 2.5 px per minute
			// gives 10. Before the chart has drawn, xPerWidth is 0, the quotient is infinite and
			// the cast yields Integer.MAX_VALUE, which the clamp turns into the last point.
			int indicate = (int) ((xTouch - xAxisStartPos) / xPerWidth);

			List<TimePoint> list = timeChartData.getData();
			int tpCount = list.size();
			if (tpCount <= 0) {
				return;
			}

			if (indicate < 0) {
				indicate = 0;
			} else if (indicate > tpCount - 1) {
				indicate = tpCount - 1;
			}

			TimePoint tp = list.get(indicate);
			// Uses the same zero-means-last-close rule as the chart line, so the cross sits on the
			// plotted line.
			float volumePrice = tp.getNewestValue() == 0 ? timeChartData
					.getLastClosePrice() : tp.getNewestValue();
			float xShow = xAxisStartPos + xPerWidth * indicate;
			float yShow = convertPriceToYAxis(highestPrice, volumePrice,
					yPerPriceHeight);

			Paint p = new Paint();
			drawTouchCross(xShow, yShow, tp, fc, p,
					timeChartData.getLastClosePrice());

		}

		/**
		 * Stores x and redraws only the overlay; the main chart is not redrawn.
		 */
		public void drawIndicate(float x) {
			this.xTouch = x;
			invalidate();
		}

		public void removeIndicate() {
			
			if (mDtc != null) {
				mDtc.resumePriceInfo();
			}
			this.xTouch = -1;
			invalidate();
		}
	}

	/**
	 * Gives the distance down from y = 0, which is the layout top because the constructor sets
	 * yLayoutStartPos to 0. For example, a high of 10.5, a price of 10.0 and 40 px per unit give
	 * 20.
	 */
	private float convertPriceToYAxis(float highestPrice, float vloumePrice,
			float yPerPriceHeight) {

		return (highestPrice - vloumePrice) * yPerPriceHeight;
	}

	/**
	 * Paints the background, then the whole chart with a fresh paint onto the canvas from the last
	 * onDraw.
	 */
	@Override
	public void refresh() {

		drawBackgroundColor(mCanvas);

		Paint p = new Paint();

		generateHourChart(mCanvas, p);

	}

	/**
	 * Draws the frame, the optional right panel, the grid with its price, percentage and session
	 * labels, then the volume bars and both paths. It stores the scales the crosshair uses, so the
	 * overlay only places points correctly after this has run.
	 */
	public void generateHourChart(Canvas c, Paint p) {

		useEdgePaint(p);
		// draw hour layout
		c.drawRect(xAxisStartPos, yLayoutStartPos, xAxisEndPos, yLayoutEndPos,
				p);

		float xEnd;
		// draw right section if hour type equals 1
		if (1 == timeChartType) {

			// Middle vertical line
			c.drawLine(xMiddleLinePos, yLayoutStartPos, xMiddleLinePos,
					yLayoutEndPos, p);
			// Horizontal lines
			c.drawLine(xMiddleLinePos, yRightTabEndPos, xAxisEndPos,
					yRightTabEndPos, p);
			c.drawLine(xMiddleLinePos, yRightSection1EndPos, xAxisEndPos,
					yRightSection1EndPos, p);

			useRightSectionBgTextPaint(p);

			float yrightSectionTextOffset = MyUtil.getTextHalfHeight(p) * 0.5f;

			c.drawText("卖", xRightSectionMiddlePos, yRightSection1MiddlePos
					+ yrightSectionTextOffset, p);
			c.drawText("买", xRightSectionMiddlePos, yRightSection2MiddlePos
					+ yrightSectionTextOffset, p);

			xEnd = xMiddleLinePos;
		} else {
			xEnd = xAxisEndPos;
		}

		// vertical lines
		int xHourVerticalPortion = 4;
		// One x step per minute: 650 px over 240 minutes is about 2.71 px per point.
		xPerWidth = xAxisWidth / PERIOD_MINUTES;
		float yPerPriceInterval = yAxisHeight / 6f;

		highestPrice = timeChartData.getHighestPrice();
		float lastClosePrice = timeChartData.getLastClosePrice();
		// Example with a close of 10, a high of 10.5 and a low of 9.6: the upper midpoint is 10.25
		// (2.5%), the high 5%, the lower midpoint 9.8 (2%) and the low 4%. The downward rates are
		// positive numbers drawn in downColor, and every rate is 0 when the last close is 0.
		float upMiddlePrice = (highestPrice - lastClosePrice) / 2f
				+ lastClosePrice;

		float currentLowestPrice = timeChartData.getLowestPrice();
		float centerDownPrice = lastClosePrice
				- (lastClosePrice - currentLowestPrice) / 2f;

		float currentHighestChange = lastClosePrice == 0 ? 0f
				: (highestPrice - lastClosePrice) / lastClosePrice * 100f;
		float middleUpPriceChangeRate = lastClosePrice == 0 ? 0f
				: (upMiddlePrice - lastClosePrice) / lastClosePrice * 100f;
		float middleDownPriceChangeRate = lastClosePrice == 0 ? 0f
				: (lastClosePrice - centerDownPrice) / lastClosePrice * 100f;
		float currentLowestChange = lastClosePrice == 0 ? 0f
				: (lastClosePrice - currentLowestPrice) / lastClosePrice * 100f;

		// Rows are yAxisHeight/6 apart: rows 0 to 4 hold prices, rows 4 to 6 hold volume, and row
		// 6 equals yAxisEndPos. Odd rows get 1 px lines and even rows 2 px lines.
		for (int i = 0; i <= 6; i++) {
			float yPrice = yLayoutStartPos + i * yPerPriceInterval;

			p.reset();
			p.setTypeface(this.typeface);
			p.setTextSize(labelTextSize);

			switch (i) {
			case 0:
				p.setColor(upColor);
				p.setTextAlign(Paint.Align.LEFT);
				c.drawText(MyUtil.clipTwoDecimalFillZero(highestPrice),
						xAxisStartPos, yPrice + MyUtil.getTextHeight(p), p);

				p.setTextAlign(Paint.Align.RIGHT);
				c.drawText(MyUtil.clipTwoDecimal(currentHighestChange) + "%",
						xEnd, yPrice + MyUtil.getTextHeight(p), p);
				break;
			case 1:
				p.setColor(upColor);
				p.setTextAlign(Paint.Align.LEFT);
				c.drawText(MyUtil.clipTwoDecimalFillZero(upMiddlePrice),
						xAxisStartPos, yPrice, p);

				p.setTextAlign(Paint.Align.RIGHT);
				c.drawText(MyUtil.clipTwoDecimal(middleUpPriceChangeRate) + "%",
						xEnd, yPrice, p);
				break;
			case 2:
				p.setColor(Color.GRAY);
				p.setTextAlign(Paint.Align.LEFT);
				c.drawText(MyUtil.clipTwoDecimalFillZero(lastClosePrice),
						xAxisStartPos, yPrice, p);

				p.setTextAlign(Paint.Align.RIGHT);
				c.drawText("0.00%", xEnd, yPrice, p);
				break;
			case 3:
				p.setColor(downColor);
				p.setTextAlign(Paint.Align.LEFT);
				c.drawText(MyUtil.clipTwoDecimalFillZero(centerDownPrice),
						xAxisStartPos, yPrice, p);

				p.setTextAlign(Paint.Align.RIGHT);
				c.drawText(
						MyUtil.clipTwoDecimal(middleDownPriceChangeRate) + "%",
						xEnd, yPrice, p);
				break;
			case 4:
				this.yPriceEndPos = yPrice;
				p.setColor(downColor);
				p.setTextAlign(Paint.Align.LEFT);
				c.drawText(MyUtil.clipTwoDecimalFillZero(currentLowestPrice),
						xAxisStartPos, yPrice, p);

				p.setTextAlign(Paint.Align.RIGHT);
				c.drawText(MyUtil.clipTwoDecimal(currentLowestChange) + "%",
						xEnd, yPrice, p);
				break;
			case 5:
				// do nothing
				break;
			case 6:
				this.yVolumeEndPos = yPrice;
				// Places the session times below the last grid line, in the bottom 10% of the
				// layout.
				float yTimeFrame = yPrice + MyUtil.getTextWholeHeight(p);
				p.setColor(Color.GRAY);
				p.setTextAlign(Paint.Align.LEFT);
				c.drawText(openTime, xAxisStartPos, yTimeFrame, p);

				p.setTextAlign(Paint.Align.CENTER);
				c.drawText(middleCloseTime + "/" + middleOpenTime,
						(xAxisStartPos + xEnd) / 2f, yTimeFrame, p);

				p.setTextAlign(Paint.Align.RIGHT);
				c.drawText(closeTime, xEnd, yTimeFrame, p);

				break;
			}

			p.reset();
			useEdgePaint(p);
			if (i % 2 == 1) {
				p.setStrokeWidth(1f);
				c.drawLine(xAxisStartPos, yPrice, xEnd, yPrice, p);
			} else {
				p.setStrokeWidth(2f);
				c.drawLine(xAxisStartPos, yPrice, xEnd, yPrice, p);
			}

		}

		// Three inner vertical lines split the axis into four equal columns; the stroke is reset
		// to 1 because the last row left it at 2.
		float xPerInterval = xAxisWidth / xHourVerticalPortion;
		for (int i = 1; i < xHourVerticalPortion; i++) {
			float xTime = xAxisStartPos + i * xPerInterval;
			p.setStrokeWidth(1f);
			c.drawLine(xTime, yLayoutStartPos, xTime, yAxisEndPos, p);
		}

		float highestVolume = timeChartData.getHighestVolume();

		// The price range from low to high fills rows 0 to 4. If high equals low, the price scale
		// is 0; a zero highestVolume divides by zero for the volume scale.
		yPerPriceHeight = highestPrice == currentLowestPrice ? 0f : (yPriceEndPos - yLayoutStartPos)
				/ (highestPrice - currentLowestPrice);
		// With a yAxisHeight of 450, prices end at 300 and volume at 450. A highestVolume of 3000
		// gives 0.05 px per unit, so a volume of 1200 has its top at 390 and is 60 px tall.
		float yPerVolumeHeight = (yVolumeEndPos - yPriceEndPos)
				/ highestVolume;
		List<TimePoint> tps = timeChartData.getData();

		Path vPPath = new Path();
		Path maPath = new Path();
		float xStartPos = xAxisStartPos;

		p.reset();
		boolean hasMaNCoherentDraw = false;
		// Each point takes one xPerWidth column starting at the axis, and its path vertex sits on
		// the column's left edge.
		for (int i = 0; i < tps.size(); i++) {
			TimePoint tp = tps.get(i);
			float volumeNewestPrice = tp.getNewestValue() == 0 ? lastClosePrice
					: tp.getNewestValue();
			float yMultiPrice = convertPriceToYAxis(highestPrice,
					volumeNewestPrice, yPerPriceHeight);
			float yVolume = (highestVolume - (float) tp.getVolume())
					* yPerVolumeHeight + yPriceEndPos;

			if (0 == i) {
				vPPath.moveTo(xStartPos, yMultiPrice);
			} else {
				vPPath.lineTo(xStartPos, yMultiPrice);
			}
			// process MA line
			if (tp.getMAn() > 0) {
				float yMaPrice = MyUtil.clipTwoDecimal((highestPrice - tp
						.getMAn()) * yPerPriceHeight);

				if (hasMaNCoherentDraw) {
					maPath.lineTo(xStartPos, yMaPrice);
				} else {
					maPath.moveTo(xStartPos, yMaPrice);
					hasMaNCoherentDraw = true;
				}
			} else {
				hasMaNCoherentDraw = false;
			}

			float xEndPos = xStartPos + xPerWidth;

			// A priceType of -1, 1 or 0 picks the color; any other value keeps the previous bar's
			// color, or the default paint color for the first bar.
			if (tp.getPriceType() == -1) {
				p.setColor(downColor);
			} else if (tp.getPriceType() == 1) {
				p.setColor(upColor);
			} else if (tp.getPriceType() == 0) {
				p.setColor(neutralColor);
			}

			p.setStyle(Paint.Style.FILL);
			c.drawRect(xStartPos, yVolume, xEndPos, yVolumeEndPos, p);
			xStartPos = xEndPos;

		}

		// The paths are drawn after the bars so the lines lie on top; the price line uses the MA5
		// paint and the average line the MA10 paint.
		p.reset();
		useMA5Paint(p);
		c.drawPath(vPPath, p);

		useMA10Paint(p);
		c.drawPath(maPath, p);

	}

	public void destroy() {

	}

	/**
	 * The setters below only store a value and recompute nothing the constructor derived from it:
	 * setyLayoutStartPos does not move yLayoutEndPos, while a new xAxisWidth changes xPerWidth at
	 * the next draw.
	 */
	public float getxAxisWidth() {
		return xAxisWidth;
	}

	public void setxAxisWidth(float xAxisWidth) {
		this.xAxisWidth = xAxisWidth;
	}

	public float getxMiddleLinePos() {
		return xMiddleLinePos;
	}

	public void setxMiddleLinePos(int xMiddleLinePos) {
		this.xMiddleLinePos = xMiddleLinePos;
	}

	public float getxHourLayoutWidth() {
		return xHourLayoutWidth;
	}

	public void setxHourLayoutWidth(float xHourLayoutWidth) {
		this.xHourLayoutWidth = xHourLayoutWidth;
	}

	public float getyLayoutStartPos() {
		return yLayoutStartPos;
	}

	public void setyLayoutStartPos(float yHourStartPos) {
		this.yLayoutStartPos = yHourStartPos;
	}

	public float getyLayoutEndPos() {
		return yLayoutEndPos;
	}

	public void setyLayoutEndPos(float yHourEndPos) {
		this.yLayoutEndPos = yHourEndPos;
	}

	public float getyRightTabHeight() {
		return yRightTabHeight;
	}

	public void setyRightTabHeight(int yRightTabHeight) {
		this.yRightTabHeight = yRightTabHeight;
	}

	public float getyRightSectionHeight() {
		return yRightSectionHeight;
	}

	public void setyRightSectionHeight(float yRightSectionHeight) {
		this.yRightSectionHeight = yRightSectionHeight;
	}

	public float getxRightSectionWidth() {
		return xRightSectionWidth;
	}

	public void setxRightSectionWidth(int xRightSectionWidth) {
		this.xRightSectionWidth = xRightSectionWidth;
	}

	/**
	 * Replaces the data for the next draw without invalidating; the time-frame labels and
	 * PERIOD_MINUTES keep the values parsed in the constructor.
	 */
	public void setTimeChartData(TimeChartData timeChartData) {
		this.timeChartData = timeChartData;
	}
}
