/*
 * Builds a reusable title bar by inflating the titlebar layout into this LinearLayout and caching
 * each child view in a field during construction, so every getter and setter works on those cached
 * views. Callers configure slots after construction: setters make a slot visible, optionally
 * replace its background, set its text and attach a click listener, while the remove methods hide
 * buttons with GONE. The refresh button and the title progress bar are driven as a pair so that
 * showing one hides the other. On the left, setLeftBtn and setLeftIv each hide the other's view.
 */
package com.galvirel.cbh21mobile.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.util.DisplayUtil;

/**
 * 头布局UI
 */

public class TitleBarLayout extends LinearLayout {
	private TextView mTitle;
	private TextView mTitleSmall;
	private Button mBtnLeft;
	private Button mBtnRight;
	private ImageButton mRefresh;
	private ProgressBar mTitleProgressBar;
	private FrameLayout mTitleRight;
	private View mLeftViewGap;
	private View mRightViewGap;
	
	private Button mSecondBtnLeft;
	private Button mSecondBtnRight;
	private ImageView mIvLeft;


	public TitleBarLayout(Context context) {
		super(context);
		init(context);
	}
	
	public TitleBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	/**
	 * Both constructors call this, so the children exist before any setter runs. The layout is
	 * inflated with a null parent, so layout_ attributes on its XML root are not applied, and
	 * addView gives it this LinearLayout's default layout params instead.
	 */
	private void init(Context context){
		LayoutInflater mLayoutInflater = LayoutInflater.from(context);
		View mView = mLayoutInflater.inflate(R.layout.titlebar, null);
		mTitle = (TextView) mView.findViewById(R.id.title);
		mTitleSmall = (TextView) mView.findViewById(R.id.title_small);
		mBtnLeft = (Button) mView.findViewById(R.id.left_btn);
		mBtnRight = (Button) mView.findViewById(R.id.right_btn);
		mRefresh = (ImageButton) mView.findViewById(R.id.refresh);
		mTitleProgressBar = (ProgressBar) mView.findViewById(R.id.title_progress);
		mTitleRight = (FrameLayout) mView.findViewById(R.id.title_right_layout);
		mLeftViewGap = mView.findViewById(R.id.left_title_gap);
		mRightViewGap = mView.findViewById(R.id.right_title_gap);
		mSecondBtnLeft = (Button) mView.findViewById(R.id.left_second_btn);
		mSecondBtnRight = (Button) mView.findViewById(R.id.right_second_btn);
		mIvLeft = (ImageView) mView.findViewById(R.id.left_iv);
		addView(mView);
	}
	public TextView getmTitle() {
		return mTitle;
	}
	public TextView getmTitleSmall() {
		return mTitleSmall;
	}
	public Button getmBtnLeft() {
		return mBtnLeft;
	}
	public Button getmBtnRight() {
		return mBtnRight;
	}
	public ImageButton getmRefresh() {
		return mRefresh;
	}
	public ProgressBar getTitleProgressBar() {
		return mTitleProgressBar;
	}
	public Button getLeftSecondBtn(){
		return mSecondBtnLeft;
	}
	public Button getRightSecondBtn(){
		return mSecondBtnRight;
	}
	public void removeLeftBtn(){
		mBtnLeft.setVisibility(View.GONE);
	}
	public void removeRightBtn(){
		mBtnRight.setVisibility(View.GONE);
	}
	public void removeLeftSecondBtn(){
		mSecondBtnLeft.setVisibility(View.GONE);
	}
	public void removeRightSecondBtn(){
		mSecondBtnRight.setVisibility(View.GONE);
	}
	//刷新圆圈和刷新进度之间的转折
	public void setRefresh(int showRefresh){
		// The refresh button takes the given visibility and the progress bar the opposite: GONE
		// shows the spinner, while VISIBLE or INVISIBLE hides it.
		mRefresh.setVisibility(showRefresh);
		if (showRefresh == GONE) {
			mTitleProgressBar.setVisibility(VISIBLE);
		}else {
			mTitleProgressBar.setVisibility(GONE);
		}
	}
	/**
	 * 只是设置圆圈的时候Progress效果，刷新按钮设置为GONE;
	 * @param showProgress
	 */
	public void setProgressBar(int showProgress){
		// This mirrors setRefresh. GONE hides the spinner and brings back the refresh button; any
		// other value shows the spinner and hides the button. BankuaiActivity calls it around its
		// loads.
		mTitleProgressBar.setVisibility(showProgress);
		if (showProgress == GONE) {
			mRefresh.setVisibility(VISIBLE);
		}else {
			mRefresh.setVisibility(GONE);
		}
	}
	//设置最右面圆盘的显示和隐藏
	public void setTitleRight(int showSchedule){
		mTitleRight.setVisibility(showSchedule);
	}
	//设置左边间隔的显示和隐藏
	public void setLeftViewGap(int gap){
		mLeftViewGap.setVisibility(gap);
	}
	//设置右边间隔的显示和隐藏
	public void setRightViewGap(int gap){
		mRightViewGap.setVisibility(gap);
	}
	public void setLeftSecondBtn(int leftButtonBg, int leftTitle,
			 OnClickListener leftLisener){
		// A background id of 0 keeps the current background, while the text id and listener are
		// always applied. The other button setters follow the same rule.
		mSecondBtnLeft.setVisibility(VISIBLE);
		mSecondBtnLeft.setClickable(true);
		if (leftButtonBg != 0 ) {
			mSecondBtnLeft.setBackgroundResource(leftButtonBg);
		}
		mSecondBtnLeft.setText(leftTitle);
		mSecondBtnLeft.setOnClickListener(leftLisener);
	}
	public void setRightSecondBtn(int rightButtonBg, int rightTitle,
			 OnClickListener rightLisener) {
		mSecondBtnRight.setVisibility(VISIBLE);
		mSecondBtnRight.setClickable(true);
		if (rightButtonBg != 0 ) {
			mSecondBtnRight.setBackgroundResource(rightButtonBg);
		}
		mSecondBtnRight.setText(rightTitle);
		mSecondBtnRight.setOnClickListener(rightLisener);	
	}
	public void setLeftBtn(int leftButtonBg, int leftTitle,
			OnClickListener leftLisener) {
		mBtnLeft.setVisibility(VISIBLE);
		mBtnLeft.setClickable(true);
		// The left slot shows this button or the image view, not both; setLeftIv does the reverse.
		mIvLeft.setVisibility(GONE);
		if (leftButtonBg != 0) {
			mBtnLeft.setBackgroundResource(leftButtonBg);
		}
		mBtnLeft.setText(leftTitle);
		mBtnLeft.setOnClickListener(leftLisener);
	}
	public void setLeftIv(int leftButtonBg, OnClickListener leftLisener) {
		mIvLeft.setVisibility(VISIBLE);
		mIvLeft.setClickable(true);
		mBtnLeft.setVisibility(GONE);
		if (leftButtonBg != 0) {
			mIvLeft.setBackgroundResource(leftButtonBg);
		}
		mIvLeft.setOnClickListener(leftLisener);
	}
	public void setRightBtn(int rightButtonBg, int rightTitle,
			OnClickListener rightLisener) {
		mBtnRight.setVisibility(VISIBLE);
		mBtnRight.setClickable(true);
		if (rightButtonBg != 0) {
			mBtnRight.setBackgroundResource(rightButtonBg);
		}
		mBtnRight.setText(rightTitle);
		mBtnRight.setOnClickListener(rightLisener);
	}
	/**
	 * 必须是dp制
	 * @param width
	 * @param height
	 */
	public void setLeftIconSize(int width,int height){
		// Sizes are in dp and are converted to pixels with DisplayUtil.dip2px. If either argument
		// is 0, both dimensions fall back to WRAP_CONTENT, so setLeftIconSize(0, 20) ignores the
		// 20. setRightIconSize below applies the same rule to the right button.
		ViewGroup.LayoutParams lp = mBtnLeft.getLayoutParams();
		if (width != 0 && height != 0) {
			lp.height = DisplayUtil.dip2px(getContext(), height);
			lp.width = DisplayUtil.dip2px(getContext(), width);
		}else {
			lp.height = LayoutParams.WRAP_CONTENT;
			lp.width = LayoutParams.WRAP_CONTENT;
		}
		mBtnLeft.setLayoutParams(lp);
		mBtnLeft.invalidate();
	}
	
	public void setRightIconSize(int width,int height){
		ViewGroup.LayoutParams lp = mBtnRight.getLayoutParams();
		if (width != 0 && height != 0) {
			lp.height = DisplayUtil.dip2px(getContext(), height);
			lp.width = DisplayUtil.dip2px(getContext(), width);
		}else {
			lp.height = LayoutParams.WRAP_CONTENT;
			lp.width = LayoutParams.WRAP_CONTENT;
		}
		mBtnRight.setLayoutParams(lp);
		mBtnRight.invalidate();
	}
	public void setRefresh(int rightButtonBg, OnClickListener rightLisener) {
		// This goes through setRefresh(VISIBLE), so the spinner is hidden whenever the refresh
		// button is configured.
		setRefresh(VISIBLE);
		if (rightButtonBg != 0) {
			mRefresh.setBackgroundResource(rightButtonBg);
		}
		mRefresh.setOnClickListener(rightLisener);
	}

	public void setTitle(int title) {
		// The title is made visible each time its text is set, so a title hidden earlier shows
		// again.
		mTitle.setVisibility(VISIBLE);
		mTitle.setText(title);
	}

	public void setTitle(String title) {
		mTitle.setVisibility(VISIBLE);
		mTitle.setText(title);
	}
	public void setTitleSmall(int title) {
		mTitleSmall.setVisibility(VISIBLE);
		mTitleSmall.setText(title);
	}

	public void setTitleSmall(String title) {
		mTitleSmall.setVisibility(VISIBLE);
		mTitleSmall.setText(title);
	}
	

	public void setTitleColor(int color) {
		// This takes a resolved color value, not a resource id; BankuaiActivity resolves it with
		// getColor first.
		mTitle.setTextColor(color);
	}
}
