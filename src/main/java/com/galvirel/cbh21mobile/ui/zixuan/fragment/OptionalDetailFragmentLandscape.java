/*
 * Shows one stock's charts in landscape and lets the user pick among five chart child fragments
 * (hour, five-day, day, week, month) with a radio group. The chart is picked through a
 * FragmentPagerAdapter whose item positions are the radio button ids. Zoom buttons appear only for
 * the day, week and month charts and are forwarded to whichever chart is current. Page turning and
 * the orientation switch go to the host activity through DataTransferCallback. checkedButtonId is
 * shared state: setInitData seeds it before the view is built, each radio change updates it, and
 * switchScreen hands it back to the host.
 */
package com.galvirel.cbh21mobile.ui.zixuan.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.FontFragment;
import com.galvirel.cbh21mobile.ui.zixuan.component.DataTransferCallback;
import com.galvirel.cbh21mobile.ui.zixuan.entity.StockBets;
import com.galvirel.cbh21mobile.ui.zixuan.view.CustomViewPager;

/**
 * Use the {@link OptionalDetailFragmentLandscape#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class OptionalDetailFragmentLandscape extends FontFragment {

	/**
	 * market info
	 */
	private LinearLayout ll_marketInfoContent;
	private RadioGroup rg_marketInfo;

	/**
	 * type and kId come from the arguments and are copied into every chart fragment that getItem
	 * creates.
	 */
	private int type;
	private String kId = "";
	/**
	 * pagePosition and stockTablesSize decide whether prev and next start enabled and which page
	 * indexes they request.
	 */
	private int pagePosition;
	private int stockTablesSize;
	private int selectingPagePos;

	/**
	 * menu
	 */
	private TextView prev, next;
	private Button ib_switchScreen;
	private ImageButton ib_zoomDown, ib_zoomUp;

	private FragmentActivity activity;

	/**
	 * Holds the chart that the radio listener last attached; the zoom handlers dispatch on its
	 * runtime type.
	 */
	private StockChartFragment currentFragment;

	private RequestQueue mRequestQueue = null;

	/**
	 * 选中的按钮id
	 */
	private int checkedButtonId = 0;

	private StockBets sb;

	private CustomViewPager viewPager;
	/**
	 * Set in onAttach; it stays null when the host does not implement DataTransferCallback, so
	 * every use checks for null first.
	 */
	protected DataTransferCallback mDtc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = getActivity();

		// Without arguments the fields keep their defaults, so position 0 and size 0 disable both
		// page buttons.
		if (getArguments() != null) {
			kId = getArguments().getString("kId");
			type = getArguments().getInt("type");
			pagePosition = getArguments().getInt("position");
			stockTablesSize = getArguments().getInt("stockTablesSize");
		}

		// Kept so that onDestroy can cancel the requests tagged with this fragment.
		mRequestQueue = CBH21Application.getInstance().getRequestQueue();

		View view = inflater.inflate(R.layout.optional_detail_content_fragment_land,
				null);
		initView(view);

		return view;
	}

	/**
	 * The bundle keys here must match the ones onCreateView reads back.
	 */
	public static OptionalDetailFragmentLandscape newInstance(String kId, int type,
			int position, int stockTablesSize) {
		OptionalDetailFragmentLandscape fragment = new OptionalDetailFragmentLandscape();
		Bundle args = new Bundle();
		args.putString("kId", kId);
		args.putInt("type", type);
		args.putInt("position", position);
		args.putInt("stockTablesSize", stockTablesSize);
		fragment.setArguments(args);
		return fragment;
	}

	private void initView(View view) {
		ll_marketInfoContent = (LinearLayout) view
				.findViewById(R.id.ll_marketInfoContent);
		rg_marketInfo = (RadioGroup) view.findViewById(R.id.rg_marketInfo);
		prev = (TextView) view.findViewById(R.id.prev);
		next = (TextView) view.findViewById(R.id.next);
		ib_switchScreen = (Button) view.findViewById(R.id.ib_switchScreen);
		ib_zoomDown = (ImageButton) view.findViewById(R.id.ib_zoomDown);
		ib_zoomUp = (ImageButton) view.findViewById(R.id.ib_zoomUp);

		// Only the day, week and month charts can zoom; on the hour or five-day chart a click does
		// nothing. Both buttons are passed so the chart can update their state.
		ib_zoomDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentFragment instanceof DayChartFragment) {
					DayChartFragment dcf = (DayChartFragment) currentFragment;
					dcf.zoomDown(ib_zoomUp, ib_zoomDown);
				} else if (currentFragment instanceof WeekChartFragment) {
					WeekChartFragment wcf = (WeekChartFragment) currentFragment;
					wcf.zoomDown(ib_zoomUp, ib_zoomDown);
				} else if (currentFragment instanceof MonthChartFragment) {
					MonthChartFragment mcf = (MonthChartFragment) currentFragment;
					mcf.zoomDown(ib_zoomUp, ib_zoomDown);
				}
			}
		});

		ib_zoomUp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentFragment instanceof DayChartFragment) {
					DayChartFragment dcf = (DayChartFragment) currentFragment;
					dcf.zoomUp(ib_zoomUp, ib_zoomDown);
				} else if (currentFragment instanceof WeekChartFragment) {
					WeekChartFragment wcf = (WeekChartFragment) currentFragment;
					wcf.zoomUp(ib_zoomUp, ib_zoomDown);
				} else if (currentFragment instanceof MonthChartFragment) {
					MonthChartFragment mcf = (MonthChartFragment) currentFragment;
					mcf.zoomUp(ib_zoomUp, ib_zoomDown);
				}
			}
		});

		ChartFragmentPagerAdapter mChartFragmentPagerAdapter = new ChartFragmentPagerAdapter(
				getChildFragmentManager());
		// A value of 0 means setInitData was not called, so the hour tab is the default.
		if (checkedButtonId <= 0) {
			checkedButtonId = R.id.rb_hour;
		}
		// The listener is set before setChecked so that the first check already runs
		// onCheckedChanged, which attaches the first chart and sets zoom visibility.
		rg_marketInfo
				.setOnCheckedChangeListener(new FragmentCheckedChangeLister(
						mChartFragmentPagerAdapter, ll_marketInfoContent));
		RadioButton checkedBtn = (RadioButton) rg_marketInfo
				.findViewById(checkedButtonId);
		checkedBtn.setChecked(true);

		// For example, position 0 of 3 pages disables prev and enables next, and position 2
		// disables next.
		if (pagePosition > 0) {
			prev.setEnabled(true);
		} else {
			prev.setEnabled(false);
		}
		if (pagePosition < (stockTablesSize - 1)) {
			next.setEnabled(true);
		} else {
			next.setEnabled(false);
		}

		// Targets are fixed when the view is built; they can be -1 or stockTablesSize, but in
		// those cases the matching button is disabled.
		int i = pagePosition - 1;
		prev.setOnClickListener(new TurnPageOnClick(i));
		int j = pagePosition + 1;
		next.setOnClickListener(new TurnPageOnClick(j));

		// Passes the current tab id so the other orientation can reopen the same chart.
		ib_switchScreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDtc != null) {
					mDtc.switchScreen(checkedButtonId);
				}
			}
		});

	}
	
	/**
	 * Each instance carries one fixed target page index and hands it to the host on click.
	 */
	class TurnPageOnClick implements OnClickListener {
		private int position;

		public TurnPageOnClick(int pos) {
			this.position = pos;
		}

		@Override
		public void onClick(View v) {
			if (mDtc != null) {
				mDtc.turnPage(position);
			}
		}

	}

	private void showZoomButtons() {
		ib_zoomUp.setVisibility(View.VISIBLE);
		ib_zoomDown.setVisibility(View.VISIBLE);
	}

	private void hideZoomButtons() {
		ib_zoomUp.setVisibility(View.INVISIBLE);
		ib_zoomDown.setVisibility(View.INVISIBLE);
	}

	/**
	 * getItem receives radio button ids rather than 0 to 4, and any unknown id falls back to the
	 * hour chart.
	 */
	private class ChartFragmentPagerAdapter extends FragmentPagerAdapter {

		public ChartFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			StockChartFragment fragment = null;
			switch (position) {
			case R.id.rb_hour:
				fragment = HourChartFragment.getInstance();
				break;
			case R.id.rb_fiveday:
				fragment = FiveDayChartFragment.getInstance();
				break;
			case R.id.rb_dayK:
				fragment = DayChartFragment.getInstance();
				break;
			case R.id.rb_weekK:
				fragment = WeekChartFragment.getInstance();
				break;
			case R.id.rb_monthK:
				fragment = MonthChartFragment.getInstance();
				break;
			default:
				fragment = HourChartFragment.getInstance();
				break;
			}
			// Each new chart gets the same stock, type, pager and callback as this fragment.
			fragment.setType(type);
			fragment.setkId(kId);
			fragment.setStockBets(sb);
			fragment.setViewPager(viewPager);
			fragment.setDataTransferCallback(mDtc);
			return fragment;
		}

		@Override
		public int getCount() {
			return 5;
		}

	}

	private class FragmentCheckedChangeLister implements OnCheckedChangeListener {

		private FragmentPagerAdapter pagerAdapter;
		private ViewGroup container;

		public FragmentCheckedChangeLister(FragmentPagerAdapter pagerAdapter,
				ViewGroup container) {
			this.pagerAdapter = pagerAdapter;
			this.container = container;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Stored so that switchScreen and a later rebuild of the view reopen this tab.
			checkedButtonId = checkedId;
			switch (checkedId) {
			case R.id.rb_hour:
				hideZoomButtons();
				break;
			case R.id.rb_fiveday:
				hideZoomButtons();
				break;
			case R.id.rb_dayK:
				showZoomButtons();
				break;
			case R.id.rb_weekK:
				showZoomButtons();
				break;
			case R.id.rb_monthK:
				showZoomButtons();
				break;
			default:
				hideZoomButtons();
				break;
			}

			// The radio id is used as the adapter position, so FragmentPagerAdapter reuses a child
			// already tagged with that id and only calls getItem when none exists. setPrimaryItem
			// marks the chart as the visible one, and finishUpdate commits the pending fragment
			// transaction into the container.
			currentFragment = (StockChartFragment) pagerAdapter
					.instantiateItem(container, checkedId);
			pagerAdapter.setPrimaryItem(container, 0, currentFragment);
			pagerAdapter.finishUpdate(container);
		}

	}

	@Override
	public void onAttach(Activity activity) {
        // If the activity does not implement DataTransferCallback, the cast throws, the stack
        // trace is printed and mDtc stays null.
        try{  
           mDtc = (DataTransferCallback)activity;
        }catch(Exception e){  
            e.printStackTrace();
        }
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mRequestQueue != null) {
			// Cancels every queued Volley request whose tag is this fragment.
			mRequestQueue.cancelAll(this);
		}
	}

	/**
	 * Takes effect only if called before onCreateView, because initView reads checkedButtonId once
	 * to pick the initial tab.
	 */
	public void setInitData(int checkedId) {
		this.checkedButtonId = checkedId;
	}

	public void setSelectingPagePos(int selectingPagePos) {
		this.selectingPagePos = selectingPagePos;
	}

	/**
	 * Only charts created after this call receive the pager, since getItem copies the field when
	 * it builds each chart.
	 */
	public void setViewPager(CustomViewPager vg) {
		this.viewPager = vg;
	}

}
