/*
 * Draws a candlestick price chart with a switchable lower panel (volume, MACD or KDJ) and a touch
 * crosshair drawn on a separate overlay view. The constructor stores the label views and request
 * settings, builds showedChartData as a scaled window of chartData, finds its limits and lays out
 * the vertical bands. onDraw stores the canvas and calls refresh, which draws the candles and then
 * the panel picked by index_selecting. Touches on the FrameView from bindFrame show the crosshair
 * after a one-second hold or on any move, and block parent scrolling meanwhile. The top button
 * toggles isRestoration, fetches new data with Volley, swaps it in with setChartData and sends
 * message 1 to the supplied handler.
 */
package com.galvirel.cbh21mobile.ui.zixuan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.zixuan.component.DataTransferCallback;
import com.galvirel.cbh21mobile.ui.zixuan.entity.KLine;
import com.galvirel.cbh21mobile.ui.zixuan.entity.KLinesData;
import com.galvirel.cbh21mobile.ui.zixuan.indexcalculate.KDJClass;
import com.galvirel.cbh21mobile.ui.zixuan.indexcalculate.MACDClass;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles touches for the FrameView overlay that bindFrame returns, not for itself; the overlay
 * reads this view's layout fields and showedChartData.
 */
public class KLineChartView extends ChartView implements View.OnTouchListener {

	/**
	 * Width of the plot area, from xAxisStartPos to the inherited right edge; set in compute.
	 */
	protected float xAxisWidth;

	/**
	 * Horizontal plot bounds. The left 10% of the screen width is kept for price labels, which
	 * resetTextSize shrinks until they fit.
	 */
	protected float xAxisStartPos;
	protected float xAxisEndPos;

	/**
	 * Band heights as fractions of yLayoutHeight (0.08, 0.56, 0.08, 0.2, 0.05), stacked top to
	 * bottom by compute.
	 */
	protected float yTopLabelHeight;
	protected float yKLineAxisHeight;
	protected float yMiddleLabelHeight;
	protected float yIndexAxisHeight;
	protected float yBottomLabelHeight;
	protected float yLayoutEndPos;

	/**
	 * Vertical bounds of the candle panel and the indicator panel; the two convert methods clamp
	 * every y into these ranges.
	 */
	protected float yKLineStartPos;
	protected float yKLineEndPos;
	protected float yIndexStartPos;
	protected float yIndexEndPos;

	/**
	 * Price range of the last drawn window, kept with yPerPriceHeight so FrameView can place the
	 * cross at the same y as the candle.
	 */
	protected float regionHighestPrice;
	protected float regionLowestPrice;

	/**
	 * Pixels per price unit from generateKLines; zero when the window's highest and lowest prices
	 * are equal.
	 */
	protected float yPerPriceHeight;
	protected float yPerVolHeight;
	protected float xPerVolWidth;

	/**
	 * Shrink factors for resetTextSize: for each pixel a label overflows, its text size drops by
	 * this much.
	 */
	private static final float RATIO_LARGER = 0.3f;
	private static final float RATIO_SMALLER = 0.25f;

	/**
	 * The position in this array is the index_selecting value that refresh and drawTouchLine
	 * switch on: 0 volume, 1 MACD, 2 KDJ.
	 */
	private static String[] INDEX_ITEMS = { "VOL", "MACD", "KDJ" };

	private int index_selecting = 0;

	/**
	 * Canvas from the last onDraw; refresh draws onto it, so refresh relies on onDraw having
	 * stored one.
	 */
	private Canvas mCanvas;

	/**
	 * Full data series. The MACD and KDJ calculations run over it, while the drawing uses the
	 * smaller showedChartData window.
	 */
	private KLinesData chartData;

	private Button topButton;
	private TextView middle1Text;
	private TextView middle2Text;
	private TextView middle3Text;

	private TextView top1Text;

	private TextView top2Text;

	private TextView top3Text;

	private Activity activity;

	/**
	 * Panel texts for the newest entry, saved while drawing so removeIndicate can put them back
	 * once the crosshair goes away.
	 */
	private String middle1Str;
	private String middle2Str;
	private String middle3Str;

	private TextView middleBtn;
	private int scale;

	private DataTransferCallback mDtc;

	private Handler handler;

	/**
	 * Candle width in pixels; each entry takes xPerWidth plus the inherited xPerWidthSpacing, and
	 * FrameView uses the same slot width to find the touched entry.
	 */
	protected float xPerWidth;

	/**
	 * Moving averages of the newest entry, saved in generateKLines and shown again by
	 * removeIndicate.
	 */
	private float ma5;

	private float ma10;

	private float ma20;

	/**
	 * 1 or 0; the top button flips it and sends it in the request parameters.
	 */
	private int isRestoration;

	private String kLineType;

	private String kId;

	private int kLineCount;

	private int type;

	/**
	 * True from ACTION_DOWN until a move, up or cancel; the delayed runnable checks it, so holding
	 * still for one second is what shows the crosshair.
	 */
	private boolean isTouchDown = false;

	private FrameView mFrameView;

	/**
	 * Set by drawIndicate and cleared by removeIndicate; on ACTION_UP in the lower panel it
	 * decides between clearing the crosshair and switching the indicator.
	 */
	private boolean isCrossDrawn = false;

	/**
	 * Guard so enableScrollables and disableScrollables only call the parents when the state
	 * actually changes.
	 */
	private boolean isScrollsDisabled = false;

	private float labelTextSize_Smaller;

	/**
	 * Window of chartData actually drawn; rebuilt from chartData and kLineCount by the constructor
	 * and setChartData.
	 */
	private KLinesData showedChartData;

	public RequestQueue mRequestQueue;

	public KLineChartView(Activity activity, KLinesData chartData,
			DataTransferCallback dtc, int inLayoutHeight, TextView top1Text,
			TextView top2Text, TextView top3Text, Button topButton,
			TextView middle1Text, TextView middle2Text, TextView middle3Text,
			TextView middleBtn, CustomPullToRefreshScrollView scrollView,
			CustomViewPager viewPager, float xPerWidth, int isRestoration,
			String kLineType, String kId, int kLineCount, int type,
			Handler handler, RequestQueue mRequestQueue) {
		super(activity, inLayoutHeight);
		this.chartData = chartData;
		this.activity = activity;
		this.mDtc = dtc;

		this.top1Text = top1Text;
		this.top2Text = top2Text;
		this.top3Text = top3Text;

		this.topButton = topButton;
		this.middle1Text = middle1Text;
		this.middle2Text = middle2Text;
		this.middle3Text = middle3Text;

		this.middleBtn = middleBtn;

		this.scrollView = scrollView;
		this.viewPager = viewPager;

		this.xPerWidth = xPerWidth;
		this.isRestoration = isRestoration;

		this.kLineType = kLineType;
		this.kId = kId;
		this.kLineCount = kLineCount;
		this.type = type;

		this.handler = handler;
		this.mRequestQueue = mRequestQueue;

		labelTextSize_Smaller = getResources().getDimension(R.dimen.textsize_small_x);
		
		
		// The clone gets a scaled list of kLineCount entries and its own limits, so the price axis
		// fits only the entries on screen.
		showedChartData = chartData.clone();
		showedChartData.setData(MyUtil.getScaledKLinesData(chartData.getData() , kLineCount));
		MyUtil.findOutLimits(showedChartData);

		// Fills every layout position from the inherited screen and layout sizes; nothing can be
		// drawn in the right place before this runs.
		compute();

		setOnClicks();

	}

	/**
	 * Gives the top button its label for the current isRestoration, hooks its refetch, and makes
	 * middleBtn open a picker over INDEX_ITEMS.
	 */
	private void setOnClicks() {

		if (isRestoration == 1) {
			topButton.setText("\u4e0d\u590d\u6743");
		} else {
			topButton.setText("\u590d\u6743");
		}

		topButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The flag is flipped before the parameters are built, so the request asks for the
				// new mode.
				if (isRestoration == 1) {
					isRestoration = 0;
					((Button) v).setText("\u590d\u6743");
				} else {
					isRestoration = 1;
					((Button) v).setText("\u4e0d\u590d\u6743");
				}
				Map<String, String> params = RequestParamsUtil
						.getKLineRequestParams(kLineType, kId, kLineCount,
								isRestoration, type);

				// Posts the kline request with the current type, id, count and mode; the reply is
				// parsed on the listener callback.
				BasePostRequest pr = new BasePostRequest(
						KLineChartView.this.activity,
						"http://api.stockapp.example/api.php?m=kLineIndex/kLineIndex.smpauth",
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {

								KLinesData parseKLineData = JsonParser
										.parseKLineData(response);
								// An empty parse leaves the current data in place; only a
								// non-empty result replaces it and notifies the handler with what
								// = 1, and nothing here invalidates the view.
								if (parseKLineData.size() > 0) {
									setChartData(parseKLineData);

									Message msg = Message.obtain();
									msg.what = 1;
									handler.sendMessage(msg);

								}

							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								// On error the stack trace is printed; isRestoration and the
								// button label keep their new values.
								error.printStackTrace();
							}
						});
				pr.setParams(params);
				// Inside the anonymous listener, this is the click listener, not the view, so that
				// listener object is the Volley tag.
				pr.setTag(this);

				mRequestQueue.add(pr);

			}
		});

		middleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder b = new AlertDialog.Builder(activity);

				b.setTitle("\u6280\u672f\u6307\u6807");
				b.setItems(INDEX_ITEMS, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog's item position matches the INDEX_ITEMS index directly.
						index_selecting = which;
						performIndexChange(index_selecting);
					}
				});
				b.show();
			}
		});

		middleBtn.setText(INDEX_ITEMS[index_selecting]);
	}

	/**
	 * Relabels middleBtn and invalidates only the strip from yIndexStartPos to yLayoutEndPos, the
	 * lower panel and its time labels. The redraw then runs refresh with the new index.
	 */
	private void performIndexChange(int index_select) {
		String newIndexName = INDEX_ITEMS[index_select];
		middleBtn.setText(newIndexName);
		this.invalidate(0,
				MyUtil.getFloorIntOfDouble(yIndexStartPos),
				MyUtil.getCeilIntOfDouble(xAxisEndPos),
				MyUtil.getCeilIntOfDouble(yLayoutEndPos));
	}

	/**
	 * Worked example with yLayoutHeight 1000 and screenWidth 1080: the candle panel runs from 80
	 * to 640, the index panel from 720 to 920, the layout ends at 970, and the x axis starts at
	 * 108.
	 */
	private void compute() {
		xAxisStartPos = screenWidth * 0.1f;
		xAxisEndPos = xRightEdgePos;
		xAxisWidth = xRightEdgePos - xAxisStartPos;

		yTopLabelHeight = yLayoutHeight * 0.08f;
		yKLineAxisHeight = yLayoutHeight * 0.56f;
		yMiddleLabelHeight = yLayoutHeight * 0.08f;
		yIndexAxisHeight = yLayoutHeight * 0.2f;
		yBottomLabelHeight = yLayoutHeight * 0.05f;

		yKLineStartPos = yTopLabelHeight;
		yKLineEndPos = yKLineStartPos + yKLineAxisHeight;
		yIndexStartPos = yKLineEndPos + yMiddleLabelHeight;
		yIndexEndPos = yIndexStartPos + yIndexAxisHeight;
		yLayoutEndPos = yIndexEndPos + yBottomLabelHeight;
	}

	public float getxPerWidth() {
		return xPerWidth;
	}

	public void setxPerWidth(float xPerWidth) {
		this.xPerWidth = xPerWidth;
	}

	/**
	 * widthEach is 1% of screenWidth, so each scale step widens a candle by 1% of the screen. With
	 * 1080 px and scale 2: 54 + 2 × 10.8 = 75.6.
	 */
	private void computeXPerWidth() {
		float widthEach = screenWidth * 0.05f / 5;
		xPerWidth = screenWidth * 0.05f + scale * widthEach;

	}

	/**
	 * Keeps the canvas for refresh, which does the actual drawing.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		mCanvas = canvas;

		refresh();
	}

	public float getyKLineAxisHeight() {
		return yKLineAxisHeight;
	}

	public void setyKLineAxisHeight(float yKLineAxisHeight) {
		this.yKLineAxisHeight = yKLineAxisHeight;
	}

	public float getyIndexAxisHeight() {
		return yIndexAxisHeight;
	}

	public void setyIndexAxisHeight(float yIndexAxisHeight) {
		this.yIndexAxisHeight = yIndexAxisHeight;
	}

	public float getyTopLabelHeight() {
		return yTopLabelHeight;
	}

	public void setyTopLabelHeight(float yTopLabelHeight) {
		this.yTopLabelHeight = yTopLabelHeight;
	}

	public float getyMiddleLabelHeight() {
		return yMiddleLabelHeight;
	}

	public void setyMiddleLabelHeight(float yMiddleLabelHeight) {
		this.yMiddleLabelHeight = yMiddleLabelHeight;
	}

	public float getyBottomLabelHeight() {
		return yBottomLabelHeight;
	}

	public void setyBottomLabelHeight(float yBottomLabelHeight) {
		this.yBottomLabelHeight = yBottomLabelHeight;
	}

	/**
	 * Inverts price to screen y, where higher prices sit higher, and clamps into the candle panel.
	 * For example, highest 12, price 10, yAverage 50 and offset 80 give 180.
	 */
	private float convertPriceToYAxis(float highestPrice, float price,
			float yAverage, float yOffset) {
		float value = (highestPrice - price) * yAverage + yOffset;
		if (value < yKLineStartPos) {
			value = yKLineStartPos;
		} else if (value > yKLineEndPos) {
			value = yKLineEndPos;
		}
		return value;
	}

	/**
	 * Same mapping for indicator values, clamped into the index panel so values outside the scale
	 * sit on its edge.
	 */
	private float convertIndexDataToYAxis(float highestIndexData,
			float indexData, float yAverage, float yOffset) {
		float value = (highestIndexData - indexData) * yAverage + yOffset;
		if (value < yIndexStartPos) {
			value = yIndexStartPos;
		} else if (value > yIndexEndPos) {
			value = yIndexEndPos;
		}
		return value;
	}

	/**
	 * Draws the volume panel: a frame, the highest-volume label, one bar per entry rising from the
	 * panel bottom and coloured like its candle, plus MA5 and MA10 volume lines.
	 */
	public void generateVolumeLines(Canvas canvas, Paint p) {

		useEdgePaint(p);

		canvas.drawRect(xAxisStartPos, yIndexStartPos, xAxisEndPos,
				yIndexEndPos, p);

		float regionHighestVolume = showedChartData.getHighestVolume();

		// The top label is only passed when the highest volume is positive; a null label is
		// skipped by drawDownSectionCommons.
		drawDownSectionCommons(
				showedChartData,
				canvas,
				p,
				regionHighestVolume > 0 ? MyUtil
						.convertDigitYuanToUnitString(
								String.valueOf(regionHighestVolume), 0) : null,
				null);

		// Panel height per volume unit. With a 200 px panel and highest volume 10,000, a 5,000 bar
		// starts 100 px below yIndexStartPos.
		float yPerVolHeight = yIndexAxisHeight / regionHighestVolume;

		List<KLine> kLines = showedChartData.getData();

		int listSize = kLines.size();
		float xStartPos = xAxisStartPos;
		Path mA5Path = new Path();
		Path mA10Path = new Path();
		boolean hasMA5CoherentDraw = false;
		boolean hasMA10CoherentDraw = false;

		for (int i = 0; i < listSize; i++) {
			KLine kLine = kLines.get(i);
			int volume = kLine.getVolume();

			String sVolume = kLine.getsVolume();
			// Entries with no volume draw no bar but still take their slot, so later bars stay
			// under their candles.
			if (volume <= 0) {
				xStartPos += xPerWidth + xPerWidthSpacing;
				continue;
			}
			float xEndPos = xStartPos + xPerWidth;
			// For the newest entry, the panel labels are set and kept in middle1Str to middle3Str
			// for restoring later.
			if (i == listSize - 1) {
				middle1Str = sVolume;
				middle1Text.setText(middle1Str);

				middle2Str = "MA5:"
						+ MyUtil.convertDigitToUnitString(kLine.getVolMA5());
				middle2Text.setText(middle2Str);

				middle3Str = "MA10:"
						+ MyUtil.convertDigitToUnitString(kLine.getVolMA10());
				middle3Text.setText(middle3Str);

			}

			float yVol = convertIndexDataToYAxis(regionHighestVolume, volume,
					yPerVolHeight, yIndexStartPos);

			float open = kLine.getOpenPrice();
			float close = kLine.getClosePrice();

			// Equal open and close falls into the else branch, so flat entries use downColor.
			if (close > open) {
				p.setColor(upColor);
				p.setStyle(Paint.Style.FILL);
			} else {
				p.setColor(downColor);
				p.setStyle(Paint.Style.FILL);
			}

			canvas.drawRect(xStartPos, yVol, xEndPos, yIndexEndPos, p);

			float xhalf = (xStartPos + xEndPos) / 2;
			// A non-positive average ends the current segment; the next positive one starts a new
			// subpath with moveTo instead of joining across the gap.
			if (kLine.getVolMA5() > 0) {
				if (hasMA5CoherentDraw) {
					mA5Path.lineTo(
							xhalf,
							convertIndexDataToYAxis(regionHighestVolume,
									kLine.getVolMA5(), yPerVolHeight,
									yIndexStartPos));
				} else {
					mA5Path.moveTo(
							xhalf,
							convertIndexDataToYAxis(regionHighestVolume,
									kLine.getVolMA5(), yPerVolHeight,
									yIndexStartPos));
					hasMA5CoherentDraw = true;
				}
			} else {
				hasMA5CoherentDraw = false;
			}

			if (kLine.getVolMA10() > 0) {
				if (hasMA10CoherentDraw) {
					mA10Path.lineTo(
							xhalf,
							convertIndexDataToYAxis(regionHighestVolume,
									kLine.getVolMA10(), yPerVolHeight,
									yIndexStartPos));
				} else {
					mA10Path.moveTo(
							xhalf,
							convertIndexDataToYAxis(regionHighestVolume,
									kLine.getVolMA10(), yPerVolHeight,
									yIndexStartPos));
					hasMA10CoherentDraw = true;
				}
			} else {
				hasMA10CoherentDraw = false;
			}

			xStartPos += xPerWidth + xPerWidthSpacing;

		}

		// Reset clears the fill style and colour left over from the bars before the lines are
		// stroked.
		p.reset();
		p.setStyle(Paint.Style.STROKE);
		useMA10Paint(p);
		canvas.drawPath(mA5Path, p);

		useMA20Paint(p);
		canvas.drawPath(mA10Path, p);

	}

	/**
	 * Draws the MACD panel, with DIF and DEA lines and histogram bars around a zero line centred
	 * in the panel.
	 */
	public void generateMACDLines(Canvas canvas, Paint p) {
		List<KLine> kLines = showedChartData.getData();
		List<Float> closePrices = new ArrayList<Float>();
		Float totalAbs = 0f;
		Float totalMax = 0f;
		Float totalMin = Float.MAX_VALUE;

		// The closes come from the full chartData, not the window, so the calculation has the
		// history before the first shown entry.
		for (KLine kLine : chartData.getData()) {
			closePrices.add(kLine.getClosePrice());
		}


		// Walks the window from newest to oldest, dropping the last close after each step. The
		// newest shown entry gets MACD over all closes, the one before over all but the last, and
		// so on; this matches entries when the window is the tail of chartData.
		for (int i = kLines.size() - 1; i >= 0; i--) {
			KLine kLine = kLines.get(i);
			// From its use here, the map holds DIF, DEA and MACD for the series end plus abs, max
			// and min, which set the panel's scale and labels.
			HashMap<String, Float> macd = MACDClass.getMACD(closePrices, 12,
					26, 9);

			Float abs = macd.get("abs");
			Float max = macd.get("max");
			Float min = macd.get("min");
			if (totalAbs < abs) {
				totalAbs = abs;
			}
			if (totalMax < max) {
				totalMax = max;
			}
			if (min < totalMin) {
				totalMin = min;
			}
			kLine.setMacdData(macd);
			int listEnd = closePrices.size() - 1;
			if (listEnd >= 0) {
				closePrices.remove(listEnd);
			}
		}

		// The panel spans minus to plus f_totalAbs, so the unit height divides by twice that. With
		// abs 0.5 and a 200 px panel, that is 200 px per unit, the zero line sits 100 px down, and
		// DIF 0.25 lands 50 px down.
		float f_totalAbs = totalAbs;
		totalAbs = totalAbs * 2;


		drawDownSectionCommons(showedChartData, canvas, p, totalMax.toString(),
				totalMin.toString());

		
		float yPerMACDHeight = yIndexAxisHeight / totalAbs;

		p.reset();
		p.setColor(upColor);
		p.setStrokeWidth(1.5f);
		float yMiddleLinePos = f_totalAbs * yPerMACDHeight + yIndexStartPos;
		canvas.drawLine(xAxisStartPos, yMiddleLinePos, xAxisEndPos,
				yMiddleLinePos, p);

		
		float xStartPos = xAxisStartPos;

		Path difPath = new Path();
		Path deaPath = new Path();

		p.setStrokeWidth(2f);

		boolean hasDifCoherenDraw = false;
		boolean hasDeaCoherenDraw = false;
		for (int i = 0; i < showedChartData.size(); i++) {
			
			KLine kLine = kLines.get(i);
			float xEndPos = xStartPos + xPerWidth;
			float xDraw = (xStartPos + xEndPos) / 2;
			if (kLine.getMacdData() != null) {
				float dif = kLine.getMacdData().get("DIF");
				float dea = kLine.getMacdData().get("DEA");
				float macd = kLine.getMacdData().get("MACD");
				

				float yDif = convertIndexDataToYAxis(f_totalAbs, dif,
						yPerMACDHeight, yIndexStartPos);
				float yDea = convertIndexDataToYAxis(f_totalAbs, dea,
						yPerMACDHeight, yIndexStartPos);
				

				if (hasDifCoherenDraw) {
					difPath.lineTo(xDraw, yDif);
				} else {
					difPath.moveTo(xDraw, yDif);
					hasDifCoherenDraw = true;
				}

				if (hasDeaCoherenDraw) {
					deaPath.lineTo(xDraw, yDea);
				} else {
					deaPath.moveTo(xDraw, yDea);
					hasDeaCoherenDraw = true;
				}

				// For the newest entry, the panel labels are set and kept for restoring after the
				// crosshair.
				if (i == showedChartData.size() - 1) {
					middle1Str = "DIF:" + dif;
					middle1Text.setText(middle1Str);

					middle2Str = "DEA:" + dea;
					middle2Text.setText(middle2Str);

					middle3Str = "M:" + macd;
					middle3Text.setText(middle3Str);

				}

				float yMacd;
				// Positive bars rise from the zero line and are clamped at the panel top; negative
				// bars hang below it. A MACD of exactly 0 draws no bar.
				if (macd > 0) {

					float temp = (f_totalAbs - macd) * yPerMACDHeight
							+ yIndexStartPos;
					if (temp < yIndexStartPos) {
						yMacd = yIndexStartPos;
					} else {
						yMacd = temp;
					}
					p.setColor(upColor);
					canvas.drawLine(xDraw, yMacd, xDraw, yMiddleLinePos, p);

				} else if (macd < 0) {
					float temp = Math.abs(macd) * yPerMACDHeight
							+ yMiddleLinePos;
					if (temp < yMiddleLinePos) {
						yMacd = yMiddleLinePos;
					} else {
						yMacd = temp;
					}
					p.setColor(downColor);
					canvas.drawLine(xDraw, yMiddleLinePos, xDraw, yMacd, p);

				}

				xStartPos += xPerWidth + xPerWidthSpacing;
			}

		}
		p.reset();
		useMA5Paint(p);
		canvas.drawPath(difPath, p);

		useMA10Paint(p);
		canvas.drawPath(deaPath, p);

	}

	/**
	 * Draws the KDJ panel as K, D and J lines scaled between the overall KDJ max and min of
	 * chartData.
	 */
	public void generateKDJLines(Canvas canvas, Paint p) {
		KDJClass.calculate(chartData);
		float totalMax = chartData.getKdjMax();
		float totalMin = chartData.getKdjMin();
		
		// copy the KDJ values of the newest entries onto the shown entries, from the end backwards
		int dataSize = chartData.size();
		int j = showedChartData.size();
		// Pairs shown entries with data entries from the end. With 100 data entries and 60 shown,
		// shown index 59 gets entry 99 and index 0 gets entry 40; a negative pos is skipped.
		for (int i = j, k = 0; i > 0; i--, k++) {
			int pos = dataSize - 1 - k;
			if (pos < 0 || pos > dataSize - 1) {
				continue;
			}
			try {
				HashMap<String, Float> kdjLine = chartData.getData().get(pos).getKdjData();
				KLine kLine = showedChartData.getData().get(i - 1);
				kLine.setKdjData(kdjLine);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Maps totalMax to the panel top and totalMin to its bottom. With max 100, min 0 and 200
		// px, that is 2 px per unit, so K 75 sits 50 px below yIndexStartPos.
		float totalAbs = totalMax - totalMin;

		drawDownSectionCommons(showedChartData, canvas, p,
				String.valueOf(totalMax), String.valueOf(totalMin));

		float yPerMACDHeight = yIndexAxisHeight / totalAbs;

		
		float xStartPos = xAxisStartPos;



		Path kPath = new Path();
		Path dPath = new Path();
		Path jPath = new Path();
		p.setStrokeWidth(2f);
		boolean hasKCoherentDraw = false;
		boolean hasDCoherentDraw = false;
		boolean hasJCoherentDraw = false;
		for (int i = 0; i < showedChartData.size(); i++) {
			KLine kLine = showedChartData.getData().get(i);
			float xEndPos = xStartPos + xPerWidth;
			float xDraw = (xStartPos + xEndPos) / 2;
			// An entry without KDJ data keeps its slot so later points stay under their candles,
			// and the lines simply join across it.
			if (kLine.getKdjData() == null) {
				xStartPos += xPerWidth + xPerWidthSpacing;
				continue;
			}
			float k = kLine.getKdjData().get("kvalue");
			float d = kLine.getKdjData().get("dvalue");
			float jValue = kLine.getKdjData().get("jvalue");
			
			float yK = convertIndexDataToYAxis(totalMax, k, yPerMACDHeight,
					yIndexStartPos);
			float yD = convertIndexDataToYAxis(totalMax, d, yPerMACDHeight,
					yIndexStartPos);
			float yJ = convertIndexDataToYAxis(totalMax, jValue, yPerMACDHeight,
					yIndexStartPos);

			if (hasKCoherentDraw) {
				kPath.lineTo(xDraw, yK);
			} else {
				kPath.moveTo(xDraw, yK);
				hasKCoherentDraw = true;
			}

			if (hasDCoherentDraw) {
				dPath.lineTo(xDraw, yD);
			} else {
				dPath.moveTo(xDraw, yD);
				hasDCoherentDraw = true;
			}
			if (hasJCoherentDraw) {
				jPath.lineTo(xDraw, yJ);
			} else {
				jPath.moveTo(xDraw, yJ);
				hasJCoherentDraw = true;
			}

			// For the newest entry, the panel labels are set and kept for restoring later.
			if (i == showedChartData.size() - 1) {
				middle1Str = "K:" + k;
				middle1Text.setText(middle1Str);

				middle2Str = "D:" + d;
				middle2Text.setText(middle2Str);

				middle3Str = "J:" + jValue;
				middle3Text.setText(middle3Str);

			}

			xStartPos += xPerWidth + xPerWidthSpacing;

		}
		p.reset();
		useMA5Paint(p);
		canvas.drawPath(kPath, p);

		useMA10Paint(p);
		canvas.drawPath(dPath, p);

		useMA20Paint(p);
		canvas.drawPath(jPath, p);

	}

	/**
	 * Shared lower-panel frame: the border, a top label placed half a text height below the top
	 * edge, a bottom label on the bottom edge, and the times of the first and last shown entry
	 * under the panel. Null or empty labels are skipped.
	 */
	private void drawDownSectionCommons(KLinesData datas, Canvas canvas,
			Paint p, String yTopLabelText, String yBottomLabelText) {

		useEdgePaint(p);
		canvas.drawRect(xAxisStartPos, yIndexStartPos, xAxisEndPos,
				yIndexEndPos, p);

		p.reset();
		useLabelTextPaint(p);
		if (!TextUtils.isEmpty(yTopLabelText)) {
			resetTextSize(yTopLabelText, xAxisStartPos, p, RATIO_SMALLER);
			canvas.drawText(yTopLabelText, xAxisStartPos, yIndexStartPos
					+ MyUtil.getTextHalfHeight(p), p);
		}
		if (!TextUtils.isEmpty(yBottomLabelText)) {
			resetTextSize(yBottomLabelText, xAxisStartPos, p, RATIO_SMALLER);
			canvas.drawText(yBottomLabelText, xAxisStartPos, yIndexEndPos, p);
		}

		List<KLine> list = datas.getData();
		if (list != null && list.size() > 0) {
			p.reset();
			useLabelTextPaint(p);
			p.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(list.get(0).getTime(), xAxisStartPos,
					yIndexEndPos + MyUtil.getTextHeight(p), p);
			p.reset();
			useLabelTextPaint(p);
			p.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(list.get(datas.size() - 1).getTime(), xAxisEndPos,
					yIndexEndPos + MyUtil.getTextHeight(p), p);
		}
	}

	/**
	 * Draws the candle panel: a frame, the high, low and three mid price labels, the candles with
	 * wicks, and the MA5, MA10 and MA20 lines. It also records the price scale used by the
	 * crosshair.
	 */
	public void generateKLines(Canvas canvas, Paint p) {

		
		float highestPrice = showedChartData.getHighestPrice();
		float lowestPrice = showedChartData.getLowestPrice();


		
		regionHighestPrice = highestPrice;
		regionLowestPrice = lowestPrice;
		// If the highest and lowest price are equal, yAverage is zero and every price sits at the
		// top of the panel.
		float priceDifference = highestPrice - lowestPrice;
		float yAverage = highestPrice == lowestPrice ? 0f : yKLineAxisHeight / priceDifference;
		yPerPriceHeight = yAverage;

		List<KLine> kLines = showedChartData.getData();
		int listSize = kLines.size();
		float xStartPos = xAxisStartPos;
		useEdgePaint(p);
		canvas.drawRect(xAxisStartPos, yKLineStartPos, xAxisEndPos, yKLineEndPos, p);

		useLabelTextPaint(p);

		String highestPriceText;
		// Type 1 shows prices with two decimals; any other type shows the ceiling as an integer.
		if (1 == type) {
			highestPriceText = MyUtil.roundTwoDecimal(highestPrice);
		} else {
			highestPriceText = String
					.valueOf(MyUtil.getCeilIntOfDouble(highestPrice));
		}
		
		resetTextSize(highestPriceText,
				xAxisStartPos, p, RATIO_SMALLER);

		canvas.drawText(highestPriceText,
				xAxisStartPos, yKLineStartPos
						+ 1.2f * MyUtil.getTextWholeHalfHeight(p), p);

		String lowestPriceText;
		if (1 == type) {
			lowestPriceText = MyUtil.roundTwoDecimal(lowestPrice);
		} else {
			lowestPriceText = String
					.valueOf(MyUtil.getCeilIntOfDouble(lowestPrice));
		}
		resetTextSize(lowestPriceText, xAxisStartPos, p, RATIO_SMALLER);
		canvas.drawText(lowestPriceText, xAxisStartPos, yKLineEndPos, p);

		// Three gridlines at the quarter points. For a range of 12 to 8, they fall at 11, 10 and
		// 9.
		int divide = 4;
		float priceStep = priceDifference / divide;
		float price = highestPrice;
		for (int i = 0; i < 3; i++) {
			price -= priceStep;
			float yPrice = convertPriceToYAxis(highestPrice, price, yAverage,
					yKLineStartPos);
			canvas.drawLine(xAxisStartPos, yPrice,
					xAxisEndPos, yPrice, p);

			String s = "";
			if( 1 == type ) {
				s = MyUtil.roundTwoDecimal(price);
			} else {
				s = String
						.valueOf(MyUtil.getCeilIntOfDouble(price));
			}
			
			// resetTextSize changes the paint itself, and this loop never resets it, so each label
			// starts from the size the previous one left.
			resetTextSize(s, xAxisStartPos, p, RATIO_SMALLER);

			canvas.drawText(s, xAxisStartPos,
					MyUtil.getTextHalfHeight(p) + yPrice, p);

		}

		Path mA5Path = new Path();
		Path mA10Path = new Path();
		Path mA20Path = new Path();

		boolean hasMA5CoherentDraw = false;
		boolean hasMA10CoherentDraw = false;
		boolean hasMA20CoherentDraw = false;
		for (int i = 0; i < listSize; i++) {
			KLine kLine = kLines.get(i);
			// A non-positive close skips the entry without advancing xStartPos, so the next candle
			// takes this slot.
			if (kLine.getClosePrice() <= 0) {
				continue;
			}
			float xEndPos = xStartPos + xPerWidth;

			p.setAntiAlias(true);
			p.setStrokeWidth(1.5f);

			float xhalf = (xStartPos + xEndPos) / 2;


			float yClosePrice = convertPriceToYAxis(highestPrice,
					kLine.getClosePrice(), yAverage, yKLineStartPos);
			float yOpenPrice = convertPriceToYAxis(highestPrice,
					kLine.getOpenPrice(), yAverage, yKLineStartPos);
			float yLowPrice = convertPriceToYAxis(highestPrice,
					kLine.getLowPrice(), yAverage, yKLineStartPos);
			float yHeightPrice = convertPriceToYAxis(highestPrice,
					kLine.getHeightPrice(), yAverage, yKLineStartPos);

			// Up candles fill from close (top) to open; a wick is only drawn where the low or high
			// goes past the body.
			if (kLine.getClosePrice() > kLine.getOpenPrice()) {
				p.setColor(upColor);
				p.setStyle(Paint.Style.FILL);

				canvas.drawRect(xStartPos, yClosePrice, xEndPos, yOpenPrice, p);

				if (kLine.getLowPrice() < kLine.getOpenPrice()) {
					canvas.drawLine(xhalf, yOpenPrice, xhalf, yLowPrice, p);
				}
				if (kLine.getHeightPrice() > kLine.getClosePrice()) {
					canvas.drawLine(xhalf, yClosePrice, xhalf, yHeightPrice, p);
				}
			} else if (kLine.getClosePrice() == kLine.getOpenPrice()) {
				canvas.drawLine(xStartPos, yClosePrice, xEndPos, yClosePrice, p);
				if (kLine.getLowPrice() < kLine.getClosePrice()) {
					canvas.drawLine(xhalf, yClosePrice, xhalf, yLowPrice, p);
				}
				if (kLine.getHeightPrice() > kLine.getOpenPrice()) {
					canvas.drawLine(xhalf, yOpenPrice, xhalf, yHeightPrice, p);
				}
			} else {
				p.setColor(downColor);
				p.setStyle(Paint.Style.FILL);
				canvas.drawRect(xStartPos, yOpenPrice, xEndPos, yClosePrice, p);

				if (kLine.getLowPrice() < kLine.getClosePrice()) {
					canvas.drawLine(xhalf, yClosePrice, xhalf, yLowPrice, p);
				}
				if (kLine.getHeightPrice() > kLine.getOpenPrice()) {
					canvas.drawLine(xhalf, yOpenPrice, xhalf, yHeightPrice, p);
				}
			}


			if (kLine.getMA5() > 0) {

				if (hasMA5CoherentDraw) {
					mA5Path.lineTo(
							xhalf,
							convertPriceToYAxis(highestPrice,
									kLine.getMA5(), yAverage, yKLineStartPos));
				} else {
					mA5Path.moveTo(
							xhalf,
							convertPriceToYAxis(highestPrice,
									kLine.getMA5(), yAverage, yKLineStartPos));
					hasMA5CoherentDraw = true;
				}

			} else {
				hasMA5CoherentDraw = false;
			}

			if (kLine.getMA10() > 0) {

				if (hasMA10CoherentDraw) {
					mA10Path.lineTo(xhalf, convertPriceToYAxis(highestPrice,
							kLine.getMA10(), yAverage, yKLineStartPos));
				} else {
					mA10Path.moveTo(xhalf, convertPriceToYAxis(highestPrice,
							kLine.getMA10(), yAverage, yKLineStartPos));
					hasMA10CoherentDraw = true;
				}

			} else {
				hasMA10CoherentDraw = false;
			}

			if (kLine.getMA20() > 0) {

				if (hasMA20CoherentDraw) {
					mA20Path.lineTo(xhalf, convertPriceToYAxis(highestPrice,
							kLine.getMA20(), yAverage, yKLineStartPos));
				} else {
					mA20Path.moveTo(xhalf, convertPriceToYAxis(highestPrice,
							kLine.getMA20(), yAverage, yKLineStartPos));
					hasMA20CoherentDraw = true;
				}

			} else {
				hasMA20CoherentDraw = false;
			}

			xStartPos += xPerWidth + xPerWidthSpacing;

			// The newest entry's averages are saved for removeIndicate and shown in the top
			// labels.
			if (i == listSize - 1) {
				ma5 = kLine.getMA5();
				ma10 = kLine.getMA10();
				ma20 = kLine.getMA20();

				top1Text.setText("MA5:" + kLine.getMA5());
				top2Text.setText("10:" + kLine.getMA10());
				top3Text.setText("20:" + kLine.getMA20());
			}

		}

		p.reset();
		p.setStyle(Paint.Style.STROKE);
		useMA5Paint(p);
		canvas.drawPath(mA5Path, p);

		useMA10Paint(p);
		canvas.drawPath(mA10Path, p);

		useMA20Paint(p);
		canvas.drawPath(mA20Path, p);
	}

	/**
	 * Allocates a fresh Paint each draw, paints the background, then the candles, then the panel
	 * for index_selecting; an out-of-range index draws no panel.
	 */
	@Override
	public void refresh() {
		Paint mPaint = new Paint();
		drawBackgroundColor(mCanvas);

		generateKLines(mCanvas, mPaint);
		switch (index_selecting) {
		case 0:
			generateVolumeLines(mCanvas, mPaint);
			break;
		case 1:
			generateMACDLines(mCanvas, mPaint);
			break;
		case 2:
			generateKDJLines(mCanvas, mPaint);
			break;
		default:
			break;
		}
	}

	public KLinesData getChartData() {
		return chartData;
	}

	/**
	 * Rebuilds the scaled window and its limits from the new data; the caller has to trigger a
	 * redraw.
	 */
	public void setChartData(KLinesData inKLines) {
		this.chartData = inKLines;

		showedChartData = chartData.clone();
		showedChartData.setData(MyUtil.getScaledKLinesData(chartData.getData() , kLineCount));
		MyUtil.findOutLimits(showedChartData);
	}

	/**
	 * Creates the overlay that draws the crosshair and sends its touches to onTouch.
	 */
	@Override
	public View bindFrame() {
		mFrameView = new FrameView(context);
		mFrameView.setOnTouchListener(this);
		return mFrameView;
	}

	/**
	 * Consumes every event. A down schedules a one-second check, a move draws at once, and an up
	 * or cancel re-enables scrolling and clears or switches the panel.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xEventTouch = event.getX();
			isTouching = true;
			isTouchDown = true;
			// The check runs on the supplied handler 1000 ms later and only draws if no move, up
			// or cancel has cleared isTouchDown since.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (isTouchDown) {
						disableScrollables();
						mFrameView.drawIndicate(xEventTouch);

					}

				}
			}, 1000);
			break;
		case MotionEvent.ACTION_MOVE:
			xEventTouch = event.getX();
			isTouching = true;
			isTouchDown = false;

			if (isTouching) {
				disableScrollables();
				mFrameView.drawIndicate(xEventTouch);
			}

			break;
		case MotionEvent.ACTION_UP:
			isTouching = false;
			isTouchDown = false;
			enableScrollables();
			// event.getY() is in the overlay's coordinates, compared with this view's layout. A
			// tap below yIndexStartPos with no crosshair cycles the panel, for example 2 wraps to
			// 0.
			if (event.getY() > yIndexStartPos) {
				if (isCrossDrawn) {
					checkAndReleaseTouchings();
				} else {
					if (index_selecting >= INDEX_ITEMS.length - 1) {
						index_selecting = 0;
					} else {
						index_selecting += 1;
					}
					performIndexChange(index_selecting);
				}
			} else {
				checkAndReleaseTouchings();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			isTouching = false;
			isTouchDown = false;
			enableScrollables();
			checkAndReleaseTouchings();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Only clears when no touch is active; the up and cancel branches clear isTouching just before
	 * calling this.
	 */
	private void checkAndReleaseTouchings() {
		if (!isTouching) {
			mFrameView.removeIndicate();
		}
	}

	/**
	 * Gives touch handling back to the parent scroll view and pager that disableScrollables took
	 * it from.
	 */
	private void enableScrollables() {
		if (isScrollsDisabled) {
			if (scrollView != null) {
				scrollView.requestDisallowInterceptTouchEvent(false);
				scrollView.setCanScroll(true);
			}
			if (viewPager != null) {
				viewPager.requestDisallowInterceptTouchEvent(false);
				viewPager.setCanScroll(true);
			}

			isScrollsDisabled = false;
		}
	}

	/**
	 * Stops the parent scroll view and pager from stealing the gesture while the crosshair follows
	 * the finger.
	 */
	private void disableScrollables() {
		if (!isScrollsDisabled) {
			if (scrollView != null) {
				scrollView.requestDisallowInterceptTouchEvent(true);
				scrollView.setCanScroll(false);
			}
			if (viewPager != null) {
				viewPager.requestDisallowInterceptTouchEvent(true);
				viewPager.setCanScroll(false);
			}
			isScrollsDisabled = true;
		}
	}


	/**
	 * Shrinks the text only when it is wider than measureTo. For example, width 150, measureTo 108
	 * and ratio 0.25 cut a 30 size to 19.5; a result of zero or less leaves the size unchanged.
	 */
	private void resetTextSize(String text, float measureTo, Paint paint,
			float ratio) {
		float textWidth = paint.measureText(text);
		if (textWidth > measureTo) {
			float resetTextSize = paint.getTextSize()
					- (textWidth - measureTo) * ratio;
			if (resetTextSize > 0) {
				paint.setTextSize(resetTextSize);
			}
		}
	}

	/**
	 * Passes the entry to the callback, draws a horizontal line across the plot and a vertical one
	 * in the candle panel, puts a rounded close-price badge in the left margin, and shows this
	 * entry's averages at the top.
	 */
	protected void drawTouchCross(float xShow, float yShow, KLine kLine,
			Canvas canvas, Paint p) {
		if( mDtc != null ) {
			mDtc.resetPriceInfo(kLine);
		}
		
		p.setTypeface(typeface);
		p.setAntiAlias(true);

		p.setColor(crossColor);

		p.setStrokeWidth(1f);

		canvas.drawLine(xAxisStartPos, yShow, xAxisEndPos, yShow, p);
		canvas.drawLine(xShow, yKLineStartPos, xShow, yKLineEndPos, p);

		p.setTextSize(labelTextSize_Smaller);
		p.setTextAlign(Paint.Align.CENTER);

		float offset = MyUtil.getTextWholeHeight(p);
		float halfOffset = MyUtil.getTextWholeHalfHeight(p);
		// The badge top is clamped so a cross near the panel top keeps the badge inside it.
		float roundedTop = yShow - halfOffset < yKLineStartPos ? yKLineStartPos
				: yShow - halfOffset;
		float roundedBottom = roundedTop + offset;
		float halfRoundedBottom = roundedTop + 0.8f * offset;
		MyUtil.drawRoundedRect(
				canvas,
				p,
				0,
				roundedTop - 0.5f * halfOffset,
				xAxisStartPos,
				roundedBottom + 0.5f * halfOffset,
				15, 15);
		p.setColor(Color.WHITE);
		String priceShow;
		if (1 == type) {
			priceShow = MyUtil.roundTwoDecimal(kLine.getClosePrice());
		} else {
			priceShow =  String
					.valueOf(MyUtil.getCeilIntOfDouble(kLine.getClosePrice())) ;
		}
	
		resetTextSize(priceShow, xAxisStartPos, p, RATIO_LARGER);
		canvas.drawText(priceShow, xAxisStartPos / 2, halfRoundedBottom, p);

		top1Text.setText("MA5:" + kLine.getMA5());
		top2Text.setText("10:" + kLine.getMA10());
		top3Text.setText("20:" + kLine.getMA20());

	}

	/**
	 * Draws the vertical line through the index panel, a time badge under it, and the touched
	 * entry's values for the active panel, showing 0.0 where MACD or KDJ data is missing.
	 */
	protected void drawTouchLine(float xShow, KLine kLine, Canvas canvas,
			Paint p) {

		p.setTypeface(typeface);
		p.setAntiAlias(true);

		p.setColor(crossColor);
		p.setStrokeWidth(1f);

		canvas.drawLine(xShow, yIndexStartPos,
				xShow, yIndexEndPos, p);
		
		p.setTextSize(labelTextSize);

		float measuredLength = p.measureText(kLine.getTime());
		float xOffSet = 0.65f * measuredLength; 
		float yOffset = 0.72f * MyUtil.getTextHeight(p);
		float wholeHeight = MyUtil.getTextWholeHeight(p);

		float xRectStartPos;
		float xRectEndPos;
		// A badge that would pass the right edge is right-aligned against xAxisEndPos instead of
		// centred on the touch.
		if (xShow + xOffSet > xAxisEndPos) {
			xRectStartPos = xAxisEndPos - 1.2f * measuredLength;
			xRectEndPos = xAxisEndPos;

			p.setTextAlign(Paint.Align.RIGHT);

			xShow = xAxisEndPos - 0.1f * measuredLength;

		} else {
			xRectStartPos = xShow - xOffSet;
			xRectEndPos = xShow + xOffSet;

			p.setTextAlign(Paint.Align.CENTER);
		}

		MyUtil.drawRoundedRect(canvas, p, xRectStartPos, yIndexEndPos,
				xRectEndPos, yIndexEndPos + wholeHeight, 20, 20);
		p.setColor(Color.WHITE);

		canvas.drawText(kLine.getTime(), xShow, yIndexEndPos + yOffset, p);



		switch (index_selecting) {
		case 0:
			middle1Text.setText(kLine.getsVolume());
			middle2Text.setText("MA5:"
					+ MyUtil.convertDigitToUnitString(kLine.getVolMA5()));
			middle3Text.setText("MA10:"
					+ MyUtil.convertDigitToUnitString(kLine.getVolMA10()));

			break;

		case 1:
			middle1Text.setText("DIF:"
					+ (kLine.getMacdData() == null ? 0.0f : kLine
							.getMacdData().get("DIF")));
			middle2Text.setText("DEA:"
					+ (kLine.getMacdData() == null ? 0.0f : kLine
							.getMacdData().get("DEA")));
			middle3Text.setText("M:"
					+ (kLine.getMacdData() == null ? 0.0f : kLine
							.getMacdData().get("MACD")));

			break;

		case 2:
			middle1Text.setText("K:"
					+ (kLine.getKdjData() == null ? 0.0f : kLine.getKdjData()
							.get("kvalue")));
			middle2Text.setText("D:"
					+ (kLine.getKdjData() == null ? 0.0f : kLine.getKdjData()
							.get("dvalue")));
			middle3Text.setText("J:"
					+ (kLine.getKdjData() == null ? 0.0f : kLine.getKdjData()
							.get("jvalue")));

			break;

		}

	}

	public void destory() {

	}

	public float getxAxisStartPos() {
		return xAxisStartPos;
	}

	public void setxAxisStartPos(float xAxisStartPos) {
		this.xAxisStartPos = xAxisStartPos;
	}

	public float getyKLineStartPos() {
		return yKLineStartPos;
	}

	public void setyKLineStartPos(float yKLineStartPos) {
		this.yKLineStartPos = yKLineStartPos;
	}

	public float getyKLineEndPos() {
		return yKLineEndPos;
	}

	public void setyKLineEndPos(float yKLineEndPos) {
		this.yKLineEndPos = yKLineEndPos;
	}

	public float getyIndexStartPos() {
		return yIndexStartPos;
	}

	public void setyIndexStartPos(float yIndexStartPos) {
		this.yIndexStartPos = yIndexStartPos;
	}

	public float getyIndexEndPos() {
		return yIndexEndPos;
	}

	public void setyIndexEndPos(float yIndexEndPos) {
		this.yIndexEndPos = yIndexEndPos;
	}

	public int getkLineCount() {
		return kLineCount;
	}

	public void setkLineCount(int kLineCount) {
		this.kLineCount = kLineCount;
	}

	/**
	 * Transparent overlay that redraws only the crosshair for the x given to drawIndicate.
	 */
	class FrameView extends View {
		private Canvas fc;
		private float xTouch;

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			fc = canvas;

			// removeIndicate sets xTouch to -1, so a cleared overlay returns here and draws
			// nothing.
			if (xTouch <= xAxisStartPos) {
				return;
			}
			// Converts the touch x into a slot index, clamped to the window. With axis start 108,
			// slot width 24 and touch 300, the index is 8, and xShow is 108 + 24 × 8 + xPerWidth /
			// 2.
			int scaledX = (int) ((xTouch - xAxisStartPos) / (xPerWidth + xPerWidthSpacing));

			List<KLine> list = showedChartData.getData();
			int listSize = list.size();
			if (listSize > 0) {
				if (scaledX < 0) {
					scaledX = 0;
				} else if (scaledX > listSize - 1) {
					scaledX = listSize - 1;
				}
				KLine k = list.get(scaledX);

				float price = k.getClosePrice();
				float xShow = xAxisStartPos + (xPerWidth + xPerWidthSpacing)
						* scaledX + xPerWidth / 2;


				// Uses the price scale saved by generateKLines, so the cross sits exactly on this
				// candle's close.
				float yShow = convertPriceToYAxis(regionHighestPrice, price,
						yPerPriceHeight, yKLineStartPos);


				Paint p = new Paint();
				drawTouchCross(xShow, yShow, k, fc, p);
				drawTouchLine(xShow, k, fc, p);

			}
		}

		public FrameView(Context context) {
			super(context);
		}

		/**
		 * Stores the touch x and marks the crosshair shown before redrawing the overlay.
		 */
		public void drawIndicate(float xTouch) {
			this.xTouch = xTouch;
			isCrossDrawn = true;
			invalidate();

		}

		/**
		 * Restores the price info through the callback, hides the cross, and puts back the
		 * newest-entry texts saved during the last draw.
		 */
		public void removeIndicate() {
			if( mDtc != null ) {
				mDtc.resumePriceInfo();
			}
			this.xTouch = -1;
			isCrossDrawn = false;
			invalidate();
			top1Text.setText("MA5:" + ma5);
			top2Text.setText("10:" + ma10);
			top3Text.setText("20:" + ma20);
			
			middle1Text.setText(middle1Str);
			middle2Text.setText(middle2Str);
			middle3Text.setText(middle3Str);
			
		}
	}
}
