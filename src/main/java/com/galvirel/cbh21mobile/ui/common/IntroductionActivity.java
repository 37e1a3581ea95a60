/*
 * Shows a swipeable run of full-screen introduction images with a row of page dots. Each page
 * change recolours the dots, and only on the last page an enter button appears that opens the main
 * screen and closes this one. onCreate builds one dot per image, so the dot count always equals
 * the page count. It then wires the pager and the button, and calls showPage(0) so the first
 * page's dots and button are set before any swipe.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.util.MyUtil;

/**
 * 引导界面，新版本第一次启动时显示，翻到最后一页点击进入主页
 */
public class IntroductionActivity extends BaseActivity {
	/**
	 * 引导图片
	 */
	private static final int[] pics = new int[] { R.drawable.introduction0, R.drawable.introduction1,
			R.drawable.introduction2, R.drawable.introduction3 };

	private ViewPager introduction_pager;
	/**
	 * 页码圆点
	 */
	private LinearLayout introduction_nv;
	/**
	 * 进入按钮
	 */
	private ImageView iv_enter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduction_activity);
		introduction_pager = (ViewPager) findViewById(R.id.introduction_pager);
		introduction_nv = (LinearLayout) findViewById(R.id.introduction_nv);
		iv_enter = (ImageView) findViewById(R.id.iv_enter);

		// One dot per image; showPage relies on dot child i standing for page i.
		for (int i = 0; i < pics.length; i++) {
			ImageView dot = new ImageView(this);
			// The padding is in raw pixels, not dp.
			dot.setPadding(8, 0, 8, 0);
			introduction_nv.addView(dot);
		}
		introduction_pager.setAdapter(new IntroductionAdapter());
		introduction_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		iv_enter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enterMain();
			}
		});
		// Sets the state for page 0 directly, since only later page changes reach onPageSelected.
		showPage(0);
	}

	/**
	 * 更新圆点，最后一页显示进入按钮
	 */
	private void showPage(int position) {
		for (int i = 0; i < introduction_nv.getChildCount(); i++) {
			((ImageView) introduction_nv.getChildAt(i)).setImageResource(i == position ? R.drawable.circle_selected
					: R.drawable.circle_unselected);
		}
		// With the four images here the button is visible only at position 3; GONE also removes it
		// from layout on the other pages.
		iv_enter.setVisibility(position == pics.length - 1 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 进入主页
	 */
	private void enterMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Called after startActivity, with the new screen already requested.
		MyUtil.setActivityAnimation(this);
		// Finishing removes this screen, so Back from the main screen does not return to the
		// introduction.
		finish();
	}

	/**
	 * Builds a new ImageView for a page when the pager asks for it and removes it when the pager
	 * drops it. The view itself is returned as the page key, which is why isViewFromObject
	 * compares by identity.
	 */
	class IntroductionAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pics.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(IntroductionActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// position stays within 0..pics.length-1 because getCount returns pics.length.
			iv.setImageResource(pics[position]);
			container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
