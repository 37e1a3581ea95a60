/*
 * Shows a swipeable full-screen gallery of images whose URLs, captions and starting index arrive
 * in the launching Intent. A FragmentStatePagerAdapter builds one PicsDetailFragment per URL, and
 * the page-change listener keeps the "n/total" indicator, the caption and pagerPosition in step
 * with the visible page. The download button saves the current image on a background thread and
 * slides a hint banner in and back out. Leaving by the back icon or the back key returns result
 * code 100 with the last page index.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.ui.base.BaseFragmentActivity;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.HackyViewPager;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.PicsDetailFragment;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

public class NewsPicsActivity extends BaseFragmentActivity implements View.OnClickListener{
	private static final String STATE_POSITION = "STATE_POSITION";
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	public static final String DESCLIST = "descList";
	private static final String tag="NewsPicsActivity-->";
	
	private int redirectType;//从哪里进入此activity
	/**
	 * Current page index, shared by the page listener, the download thread and the result Intent
	 * sent back on exit.
	 */
	private int pagerPosition=0;//页面位置
	private ImageView pics_back,pic_load_iv,pic_hint_iv;//返回、下载、提示图片
	private TextView indicator,news_pics_desc,pic_hint_text;//页面指示器,描述信息，提示语
	private HackyViewPager mPager;//图片滑动框
	private String[] urls;//图片地址列表
	private RelativeLayout pic_hint_layout;//提示菜单
	
	private ArrayList<String> descList;//描述信息列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_pics_activity);
		setView();
		setListener();
		// The starting page comes from the "redirectID" extra and falls back to page 0 when it is
		// absent.
		pagerPosition = getIntent().getIntExtra("redirectID", 0);
		redirectType = getIntent().getIntExtra("redirectType", 0);
		urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
		descList = getIntent().getStringArrayListExtra(DESCLIST);
		ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls);
		
		//设置图片适配器
		mPager.setAdapter(mAdapter);
		// After recreation, the saved page wins over the index from the Intent.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		mPager.setCurrentItem(pagerPosition);
		
		//viewpager指示器
		CharSequence text = getString(R.string.viewpager_indicator, pagerPosition + 1, mPager.getAdapter().getCount());
		indicator.setText(text);
		
		//显示当前图片的描述信息
		if(descList!=null && pagerPosition < descList.size()){
			news_pics_desc.setText(descList.get(pagerPosition));
		}
		//redirectType 为 1 时隐藏下载按钮
		if(redirectType==1){
			pic_load_iv.setVisibility(View.GONE);
		}else{
			pic_load_iv.setVisibility(View.VISIBLE);
		}
	}
	
	private void setView(){
		mPager = (HackyViewPager) findViewById(R.id.news_pics_pager);
		pic_hint_layout = (RelativeLayout)findViewById(R.id.news_pics_hint_layout);
		pic_hint_text = (TextView)findViewById(R.id.news_pics_hint_text);
		pic_hint_iv = (ImageView)findViewById(R.id.news_pics_hint_iv);
		pics_back = (ImageView)findViewById(R.id.news_pics_title_back);
		pic_load_iv = (ImageView)findViewById(R.id.news_pics_load_iv);
		indicator = (TextView) findViewById(R.id.news_pics_indicator);
		news_pics_desc = (TextView)findViewById(R.id.news_pics_desc);
	}
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		public String[] fileList;
		public ImagePagerAdapter(FragmentManager fm, String[] fileList) {
			super(fm);
			this.fileList = fileList;
		}
		@Override
		public int getCount() {
			// A null URL array gives an empty pager rather than a NullPointerException.
			return fileList == null ? 0 : fileList.length;
		}
		@Override
		public Fragment getItem(int position) {
			String url = fileList[position];
			return PicsDetailFragment.newInstance(url,position);
		} 
		/**
		 * Returning null means no fragment states are kept, and restoreState ignores its input, so
		 * pages are rebuilt from their URLs after recreation.
		 */
		@Override
        public Parcelable saveState() {
            return null;
        }
		@Override
        public void restoreState(Parcelable state, ClassLoader loader) {}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.news_pics_title_back:
			Intent data = new Intent();
			// The extra key is the same string as STATE_POSITION, so the caller reads the last
			// viewed index under that name.
			data.putExtra("STATE_POSITION", pagerPosition);
			setResult(100, data);
			finish();
			MyUtil.setBackActivityAnimation(NewsPicsActivity.this);
			break;
		case R.id.news_pics_load_iv:
			if(MyUtil.hasInternet(NewsPicsActivity.this)){
				if(FileTools.checkSDcardMounted()){
					pic_hint_text.setText("下载成功");
					// The file work runs off the UI thread. urls[pagerPosition] is read when the
					// thread runs, not when the button is pressed.
					new Thread(new Runnable(){
						@Override
						public void run() {
							// The file name is the current time formatted down to milliseconds
							// plus ".jpg", so two downloads in the same second still get different
							// names.
							FileTools.updateFile(urls[pagerPosition], MyUtil.getPaserTime(System.currentTimeMillis(), "yyyyMMddHHmmssSSS")+".jpg", Constant.PATH_PIC_DOWNLOAD+"/", null);
						}
					}).start();
				}else{
					pic_hint_text.setText("未检测到SD卡");
				}
			}else{
				pic_hint_text.setText(getResources().getString(R.string.network_exception));
			}
			// The network, storage and success branches all end by showing the same banner and
			// animating it.
			pic_hint_iv.setImageResource(R.drawable.pic_hint_load_finish);
			pic_hint_layout.setVisibility(View.VISIBLE);
			TranslateView(pic_hint_layout);
			break;
		}
	}
	
	//按返回键后返回上一个activity
	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra("STATE_POSITION", pagerPosition);
		setResult(100, data);
		super.onBackPressed();
		MyUtil.setBackActivityAnimation(NewsPicsActivity.this);
	}
	
	private void setListener(){
		pics_back.setOnClickListener(this);
		pic_load_iv.setOnClickListener(this);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int arg0) {
				CharSequence text = getString(R.string.viewpager_indicator, arg0+1, mPager.getAdapter().getCount());
				indicator.setText(text);
				pagerPosition=arg0;
				// The try/catch stops a caption list shorter than the image list from crashing
				// when a later page is selected. A null entry leaves the previous caption in
				// place.
				if(descList!=null && !descList.isEmpty()){
					try{
						String desc = descList .get(arg0);
						if(desc!=null){
							news_pics_desc.setText(desc);
						}
					}catch (Exception e) {
					}
				}
			}
		});
	}
	
	private void TranslateView(final View view){
		// The banner starts 800 px to the right of its layout position and slides into place over
		// 600 ms. With the 800 ms pause and the 600 ms slide-out, it stays on screen for about 2
		// seconds.
		TranslateAnimation ani = new TranslateAnimation(800.0f,0.0f,0.0f,0.0f);
		ani.setRepeatCount(0);
		ani.setDuration(600);
		view.startAnimation(ani);
		ani.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Waits 800 ms between the slide-in and the slide-out without holding the UI thread.
				view.postDelayed(new Runnable(){
					@Override
					public void run() {
						TranslateView2(view);
					}
				}, 800);
			}
		});
	}
	
	private void TranslateView2(final View view){
		// This reverses the slide-in, and the view is set to GONE only after the animation ends so
		// it does not vanish in mid-slide.
		TranslateAnimation ani = new TranslateAnimation(0.0f,800.0f,0.0f,0.0f);
		ani.setRepeatCount(0);
		ani.setDuration(600);
		view.startAnimation(ani);
		ani.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				pic_hint_layout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Progress display is not used on this screen, so both base-class hooks are left empty.
	 */
	@Override
	public void showProgress() {
		
	}

	@Override
	public void hideProgress() {
		
	}

}
