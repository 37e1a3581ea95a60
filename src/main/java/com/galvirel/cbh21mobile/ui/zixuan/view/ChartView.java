/*
 * Abstract base for the stock chart views: the constructor reads the display size from the
 * Activity's window manager, keeps the layout height it is given, and loads colours, text sizes
 * and the application's shared typeface. It also derives a right padding of one percent of the
 * screen width and a right edge position from it. Subclasses supply refresh and bindFrame and draw
 * with the cached values, usually after setting up a Paint with one of the use*Paint helpers. The
 * touch fields and the scroll view and pager references are left for subclasses to fill and use.
 */
package com.galvirel.cbh21mobile.ui.zixuan.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.util.MyUtil;

public abstract class ChartView extends View {
	
	protected static final long DRAW_INDICATOR_DELAY = 1000l;
	
	/**
	 * Milliseconds. FiveDayChartView waits this long after a release before clearing its
	 * crosshair, and it checks again at the same interval while a new touch is still down.
	 */
	protected static final long REMOVE_INDICATOR_DELAY = 500l;
	
	protected Activity context;
	protected int screenWidth;
	protected int screenHeight;
	protected int xRightPadding;
	protected int xRightEdgePos;
	protected int yLayoutHeight;
	protected int upColor;
	protected int downColor;
	protected int neutralColor;
	protected int ma5Color;
	protected int ma10Color;
	protected int ma20Color;
	protected int lightGreyColor;
	protected int crossColor;
	protected int backgroundColor;
	protected float xPerWidthSpacing = 1;
	protected float zoomButtonSize;
	protected float sectionBgTextSize;
	protected float labelTextSize;
	protected Typeface typeface;
	protected float xEventTouch;
	protected boolean isMinuteChart;
	protected boolean isTouching = false;
	protected boolean isPauseAutoUpdate = false;
	protected CustomPullToRefreshScrollView scrollView;
	protected CustomViewPager viewPager;
	/**
	 * Needs an Activity, not just a Context, because the screen size is read through its window
	 * manager. The size is taken once here, and later changes to the display do not update these
	 * fields.
	 */
	public ChartView(Activity activity, int layoutHeight) {
		super(activity);
		this.context = activity;
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
		// On a 1080 px wide screen, one percent is 10.8, and the helper turns that into the int
		// padding. The right edge position is then the width minus that padding.
		this.xRightPadding = MyUtil.getCeilIntOfDouble(this.screenWidth * 0.01);
		this.xRightEdgePos = this.screenWidth - this.xRightPadding;
		this.yLayoutHeight = layoutHeight;
		this.xPerWidthSpacing = 1;
		// Colours and sizes are resolved once from resources here, so every draw reuses these
		// cached values.
		this.upColor = getResources().getColor(R.color.up_deep);
		this.downColor = getResources().getColor(R.color.down_deep2);
		this.neutralColor = getResources().getColor(R.color.neutralColor);
		this.ma5Color = getResources().getColor(R.color.ma5Color);
		this.ma10Color = getResources().getColor(R.color.ma10Color);
		this.ma20Color = getResources().getColor(R.color.ma20Color);
		this.lightGreyColor = getResources().getColor(R.color.lightgrey);
		this.crossColor = getResources().getColor(R.color.dark_grey);
		this.backgroundColor = getResources().getColor(R.color.white2);
		this.sectionBgTextSize = getResources().getDimension(R.dimen.chartSectionBgTextSize);
		this.labelTextSize = getResources().getDimension(R.dimen.textsize_medium_x);
		this.typeface = CBH21Application.getInstance().getTypeface();
	}
	
	public abstract void refresh();
	
	public abstract View bindFrame();

	/**
	 * Returns the int layout height widened to a float.
	 */
	public float getLayoutHeight() {
		return yLayoutHeight;
	}

	public void setLayoutHeight(int layoutHeight) {
		this.yLayoutHeight = layoutHeight;
	}

	public float getZoomButtonSize() {
		return zoomButtonSize;
	}

	public void setZoomButtonSize(float zoomButtonSize) {
		this.zoomButtonSize = zoomButtonSize;
	}

	protected void drawBackgroundColor(Canvas c) {
		c.drawColor(backgroundColor);
	}

	/**
	 * Sets stroke style and gray but leaves the stroke width alone, so callers set the width after
	 * calling this.
	 */
	protected void useEdgePaint(Paint p) {
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.GRAY);
	}

	/**
	 * Right alignment makes text drawn at an x end at that x, so labels drawn at the plot's left
	 * edge sit just outside it.
	 */
	protected void useLabelTextPaint(Paint p) {
		p.setTypeface(typeface);
		p.setAntiAlias(true);
		p.setColor(Color.GRAY);
		p.setTextSize(labelTextSize);
		p.setTextAlign(Paint.Align.RIGHT);
	}

	protected void useRightSectionBgTextPaint(Paint p) {
		p.setTypeface(typeface);
		p.setAntiAlias(true);
		p.setTextSize(sectionBgTextSize);
		p.setColor(lightGreyColor);
		p.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * The three moving average helpers differ only in colour. FiveDayChartView draws its price
	 * line with this paint and its average line with the MA10 paint.
	 */
	protected void useMA5Paint(Paint p) {
		p.setColor(ma5Color);
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		p.setStrokeWidth(2.0f);
	}

	protected void useMA10Paint(Paint p) {
		p.setColor(ma10Color);
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		p.setStrokeWidth(2.0f);
	}

	protected void useMA20Paint(Paint p) {
		p.setColor(ma20Color);
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		p.setStrokeWidth(2.0f);
	}
	
	public float getRightPadding() {
		return xRightPadding;
	}

	/**
	 * Changing the padding does not recompute xRightEdgePos, which keeps the value set in the
	 * constructor.
	 */
	public void setRightPadding(int rightPadding) {
		this.xRightPadding = rightPadding;
	}

	public boolean isPauseAutoUpdate() {
		return isPauseAutoUpdate;
	}

	public void setPauseAutoUpdate(boolean isPauseAutoUpdate) {
		this.isPauseAutoUpdate = isPauseAutoUpdate;
	}
}
