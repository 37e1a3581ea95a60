/*
 * Shows a K-line chart of type "d" that the user can zoom with two buttons. onCreate builds a
 * Handler that turns message codes into chart redraws or into switches between the chart and the
 * tips panel. onCreateView binds the views and passes that handler and the chart container to
 * initKLinesData for the first load, and to refreshScaledKLines on each zoom step. The shared
 * scale field chooses the bar width and bar count through getXPerWidthAndXKLineCount. onCreate
 * must run before onCreateView so that the handler exists.
 */
package com.galvirel.cbh21mobile.ui.zixuan.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.zixuan.entity.DataHolder;
import com.galvirel.cbh21mobile.util.MyUtil;

public class MinuteChartFragment extends StockChartFragment {
	/**
	 * One shared instance, created on the first getInstance call and returned to every later
	 * caller.
	 */
	private static MinuteChartFragment instance;

	public static MinuteChartFragment getInstance() {
		if (instance == null) {
			instance = new MinuteChartFragment();
		}
		return instance;
	}

	private Handler handler;
	private LinearLayout part_tips;
	private RelativeLayout part_chart;
	private TextView text_tips;
	private int scale = 2;
	private int defaultKLineCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Message codes: 1 redraws the chart, 2 hides the chart and shows the load-failed
				// text, 3 shows the chart and hides the tips, and 4 hides the chart and shows the
				// loading text.
				switch (msg.what){
					case 1:
						mKLineChart.invalidate();
						break;
					case 2:
						part_chart.setVisibility(View.GONE);
						part_tips.setVisibility(View.VISIBLE);
						text_tips.setText("载入失败");
						break;
					case 3:
						part_chart.setVisibility(View.VISIBLE);
						part_tips.setVisibility(View.GONE);
						break;
					case 4:
						part_chart.setVisibility(View.GONE);
						part_tips.setVisibility(View.VISIBLE);
						text_tips.setText("正在载入，请稍候...");
						break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		};
		scale = 2;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stock_chart_fragment, null);

		Activity context = getActivity();
		final FrameLayout chartView = (FrameLayout) view.findViewById(R.id.chartView);
		part_tips = (LinearLayout) view.findViewById(R.id.part_tips);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, MyUtil.getCeilIntOfDouble(yLayoutHeight));
        part_tips.setLayoutParams(lp);
		part_chart = (RelativeLayout) view.findViewById(R.id.part_chart);
		text_tips = (TextView) view.findViewById(R.id.text_tips);
		final ImageButton ib_zoomUp = (ImageButton) view.findViewById(R.id.ib_zoomUp);
		final ImageButton ib_zoomDown = (ImageButton) view.findViewById(R.id.ib_zoomDown);
        ib_zoomUp.setVisibility(View.VISIBLE);
        ib_zoomDown.setVisibility(View.VISIBLE);
		ib_zoomUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // scale stays in 0..4 from these buttons. Zoom-in turns off at 4 and zoom-out
                // turns off at 0.
                if (scale < 5) {
                    // From the default scale of 2, two clicks go from 2 to 3 to 4, and at 4
                    // zoom-in is disabled.
                    scale++;
                    if (scale >= 4) {
                        ib_zoomUp.setEnabled(false);
                    }
                    if (scale > 0) {
                        ib_zoomDown.setEnabled(true);
                    }
                    refreshScaledKLines(getActivity(), "d", scale, chartView, handler);
                }
            }
        });
		ib_zoomDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (scale > 0) {
                    // From 4, one click goes to 3 and re-enables zoom-in, and reaching 0 disables
                    // zoom-out.
                    scale--;
                    if (scale <= 0) {
                        ib_zoomDown.setEnabled(false);
                    }
                    if (scale < 4) {
                        ib_zoomUp.setEnabled(true);
                    }
                    refreshScaledKLines(getActivity(), "d", scale, chartView, handler);
                }
            }
        });

		// The first load uses the width and count for the current scale, which is 2 unless the
		// buttons have changed it.
		DataHolder dh = getXPerWidthAndXKLineCount(scale);
		float defaultXPerWidth = dh.getxPerWidth();
		defaultKLineCount = dh.getkLinesCount();

		// The bar count for scale 5, one step past the highest scale the buttons reach, is passed
		// to initKLinesData as mostKLineCount.
		int mostKLineCount = getXPerWidthAndXKLineCount(5).getkLinesCount();

		initKLinesData(context,"d",defaultKLineCount,defaultXPerWidth,
				mostKLineCount,scale, chartView, handler);
		return view;
	}
}
