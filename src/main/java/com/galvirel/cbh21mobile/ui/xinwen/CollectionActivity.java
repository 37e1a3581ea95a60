/*
 * Hosts three collection fragments (CollectArticleFragment, CollectPicsFragment,
 * CollectReplyFragment) in a ViewPager, with a RadioGroup acting as tab bar. The radio buttons and
 * the pager keep each other in step through currentPage: a checked button moves the pager, and a
 * page swipe checks the matching button. Page 0 maps to wen_zhang, 1 to tu_ji and 2 to gen_tie in
 * both directions. The shared title bar hides its reply text, and its back icon finishes the
 * activity with the back animation.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.BaseFragmentActivity;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.CollectArticleFragment;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.CollectPicsFragment;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.CollectReplyFragment;
import com.galvirel.cbh21mobile.util.MyUtil;

public class CollectionActivity extends BaseFragmentActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private final static String tag = "CollectionActivity-->";
	private ImageView iv_back;
	private TextView title_text, title_reply_text;
	public RadioGroup mRadioGroup;
	public Fragment mFragment;
	/**
	 * Shared by the radio listener and the page listener; it starts at 0, the article page.
	 */
	private int currentPage = 0;
	private ViewPager viewpager;
	/**
	 * Builds a fresh fragment for each position the pager requests, and any position other than 1
	 * or 2 gets the article fragment. mFragment holds only the most recently built one, which may
	 * be a prefetched neighbour rather than the visible page.
	 */
	public final FragmentPagerAdapter mFragmentPagerAdapter = new FragmentPagerAdapter(
			getSupportFragmentManager()) {

		@Override
		public Fragment getItem(int position) {
			mFragment = null;
			switch (position) {
			case 1:
				mFragment = CollectPicsFragment.newInstance();
				break;
			case 2:
				mFragment = CollectReplyFragment.newInstance();
				break;
			default:
				mFragment = CollectArticleFragment.newInstance();
				break;
			}
			return mFragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Empty titles, because the RadioGroup labels the pages.
			return "";
		}

		@Override
		public int getCount() {
			// Must match the three radio buttons and the getItem cases.
			return 3;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_activity);
		setView();
		setListener();
	}

	private void setView() {
		iv_back = (ImageView) findViewById(R.id.title_back);
		title_reply_text = (TextView) findViewById(R.id.title_reply_text);
		title_text = (TextView) findViewById(R.id.title_text);
		title_reply_text.setVisibility(View.INVISIBLE);
		title_text.setText(getResources().getString(R.string.my_collection));
		viewpager = (ViewPager) findViewById(R.id.collect_view_pager);
		mRadioGroup = (RadioGroup) findViewById(R.id.indicators);
		mRadioGroup.setOnCheckedChangeListener(this);
		( (RadioButton)mRadioGroup.findViewById(R.id.wen_zhang) ).setChecked(true);
		viewpager.setAdapter(mFragmentPagerAdapter);
		viewpager.setCurrentItem(currentPage);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the back animation after the default back handling.
		MyUtil.setBackActivityAnimation(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps the checked button to a page; an unknown id goes to page 0.
		switch (checkedId) {
		case R.id.wen_zhang:
			currentPage = 0;
			break;
		case R.id.tu_ji:
			currentPage = 1;
			break;
		case R.id.gen_tie:
			currentPage = 2;
			break;

		default:
			currentPage = 0;
			break;
		}
		viewpager.setCurrentItem(currentPage);
	}

	@Override
	public void showProgress() {

	}

	@Override
	public void hideProgress() {

	}

	private void setListener() {
		iv_back.setOnClickListener(this);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// Checking the matching button re-enters onCheckedChanged, which computes the same
				// index, so the exchange settles after one pass. For example, swiping to page 2
				// checks gen_tie, onCheckedChanged sets currentPage to 2 again, and the pager is
				// already there.
				currentPage = arg0;
				switch (currentPage) {
				case 1:
					( (RadioButton)mRadioGroup.findViewById(R.id.tu_ji) ).setChecked(true);
					break;
				case 2:
					( (RadioButton)mRadioGroup.findViewById(R.id.gen_tie) ).setChecked(true);
					break;
				default:
					( (RadioButton)mRadioGroup.findViewById(R.id.wen_zhang) ).setChecked(true);
					break;
				}
				viewpager.setCurrentItem(currentPage);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			// finish comes first, then the exit animation, as in onBackPressed.
			finish();
			MyUtil.setBackActivityAnimation(this);
			break;
		default:
			break;
		}
	}
}
