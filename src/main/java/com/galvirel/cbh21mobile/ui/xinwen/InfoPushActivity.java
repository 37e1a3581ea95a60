/*
 * Shows two push lists, NewsPushFragment and MarketPushFragment, in a ViewPager paired with a
 * RadioGroup as tabs. The starting page comes from the launching intent's "pos" extra. onCreate
 * reads it before setView, so the right button is checked and the pager opens there. After that,
 * currentPage is the shared state, kept in step from both sides: checking a button moves the
 * pager, and swiping checks the matching button. The header's reply text is hidden, and its back
 * icon finishes the activity with the back animation.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.BaseFragmentActivity;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.MarketPushFragment;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.NewsPushFragment;
import com.galvirel.cbh21mobile.util.MyUtil;

public class InfoPushActivity extends BaseFragmentActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	public Fragment mFragment;
	public RadioGroup mRadioGroup;
	private ViewPager viewpager;
	private ImageView iv_back;
	private TextView title_text, title_reply_text;
	private int currentPage = 0;
	/**
	 * Any position other than 1 yields NewsPushFragment; getCount limits positions to 0 and 1.
	 */
	public final FragmentPagerAdapter mFragmentPagerAdapter = new FragmentPagerAdapter(
			getSupportFragmentManager()) {

		@Override
		public Fragment getItem(int position) {
			mFragment = null;
			switch (position) {
			case 0:
				mFragment = NewsPushFragment.newInstance();
				break;
			case 1:
				mFragment = MarketPushFragment.newInstance();
				break;
			default:
				mFragment = NewsPushFragment.newInstance();
				break;
			}
			return mFragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public int getCount() {
			// Two pages, matching the push_activity_news and push_activity_market buttons.
			return 2;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, as requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.push_activity);
		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent; it must be read before setView, which uses it to
		// pick the checked button and the first page.
		if(intent != null) currentPage = intent.getIntExtra("pos",0);
		setView();
		setListener();
	}

	@Override
	public void showProgress() {

	}

	@Override
	public void hideProgress() {

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Unknown ids fall back to the news page.
		switch (checkedId) {
		case R.id.push_activity_news:
			currentPage = 0;
			break;
		case R.id.push_activity_market:
			currentPage = 1;
			break;

		default:
			currentPage = 0;
			break;
		}
		viewpager.setCurrentItem(currentPage);
	}

	private void setView() {
		iv_back = (ImageView) findViewById(R.id.title_back);
		title_reply_text = (TextView) findViewById(R.id.title_reply_text);
		title_text = (TextView) findViewById(R.id.title_text);
		title_reply_text.setVisibility(View.INVISIBLE);
		title_text.setText(getResources().getString(R.string.push_center));
		viewpager = (ViewPager) findViewById(R.id.push_activity_view_pager);
		mRadioGroup = (RadioGroup) findViewById(R.id.push_activity_indicators);
		// Registered before the initial check, so checking a button below can already run
		// onCheckedChanged and set currentPage from that button.
		mRadioGroup.setOnCheckedChangeListener(this);
		
		// For example, pos 1 checks market, while pos 0 or any other value checks news.
		if(currentPage == 1){
			( (RadioButton)mRadioGroup.findViewById(R.id.push_activity_market) ).setChecked(true);
		}else{
			( (RadioButton)mRadioGroup.findViewById(R.id.push_activity_news) ).setChecked(true);
		}
		
		viewpager.setAdapter(mFragmentPagerAdapter);
		// The adapter must be attached before this call for the pager to move to currentPage.
		viewpager.setCurrentItem(currentPage);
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
				// The button check re-enters onCheckedChanged, which maps back to the same index,
				// so the two listeners settle after one round.
				currentPage = arg0;
				switch (currentPage) {
				case 0:
					( (RadioButton)mRadioGroup.findViewById(R.id.push_activity_news) ).setChecked(true);
					break;
				case 1:
					( (RadioButton)mRadioGroup.findViewById(R.id.push_activity_market) ).setChecked(true);
					break;
				default:
					( (RadioButton)mRadioGroup.findViewById(R.id.push_activity_news) ).setChecked(true);
					break;
				}
				viewpager.setCurrentItem(currentPage);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the back animation after the default back handling.
		MyUtil.setBackActivityAnimation(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			// finish comes first, then the exit animation, as in onBackPressed.
			MyUtil.setBackActivityAnimation(this);
			break;
		default:
			break;
		}
	}
}
