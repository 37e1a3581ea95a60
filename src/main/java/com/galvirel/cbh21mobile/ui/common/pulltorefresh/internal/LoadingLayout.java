/*
 * Builds, entirely in code, the indicator shown while pulling: an arrow and a spinner that share
 * one 32 dp slot, a main label, and an optional sub label. The mode given at construction fixes
 * which edge the content sticks to, the arrow's base rotation, and the pull and release labels.
 * The caller sizes the indicator with setHeight and uses getContentSize as the trigger distance.
 * It then calls onPull on each move, pullToRefresh or releaseToRefresh when the pull crosses that
 * distance, refreshing while work runs, and reset afterwards. ROTATE turns the arrow with the
 * pull, while FLIP animates it 180 degrees between the pull and release states.
 */
package com.galvirel.cbh21mobile.ui.common.pulltorefresh.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.ILoadingLayout;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase.AnimationStyle;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase.Mode;

/**
 * 下拉刷新的头部(上拉时的尾部)：箭头、进度圈、提示文字和最后更新时间，全部在代码里建。
 * 高度由PullToRefreshBase设为最大拉动距离，内容贴在靠近列表的一边。
 */
public class LoadingLayout extends FrameLayout implements ILoadingLayout {

	private final LinearLayout mInnerLayout;
	private final ImageView mHeaderImage;
	private final ProgressBar mHeaderProgress;
	private final TextView mHeaderText;
	private final TextView mSubHeaderText;

	private final AnimationStyle mAnimationStyle;
	/** 箭头的初始角度：头部朝下，尾部朝上 */
	private final float mBaseRotation;

	private CharSequence mPullLabel;
	private CharSequence mRefreshingLabel;
	private CharSequence mReleaseLabel;

	public LoadingLayout(Context context, Mode mode, AnimationStyle animStyle) {
		super(context);
		mAnimationStyle = animStyle;
		final float density = getResources().getDisplayMetrics().density;
		// 10 dp rounded to pixels, for example 20 px at density 2. It is used both as the inner
		// padding and as the text's left margin.
		final int padding = Math.round(10 * density);

		mInnerLayout = new LinearLayout(context);
		mInnerLayout.setOrientation(LinearLayout.HORIZONTAL);
		mInnerLayout.setGravity(Gravity.CENTER_VERTICAL);
		mInnerLayout.setPadding(padding, padding, padding, padding);

		FrameLayout imageFrame = new FrameLayout(context);
		mHeaderImage = new ImageView(context);
		mHeaderImage.setImageDrawable(new ArrowDrawable(density));
		imageFrame.addView(mHeaderImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// A small indeterminate spinner, hidden until refreshing(). It sits in the same frame as
		// the arrow so the two swap in place.
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgress.setIndeterminate(true);
		mHeaderProgress.setVisibility(View.GONE);
		imageFrame.addView(mHeaderProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// A fixed 32 dp square slot, so swapping the arrow for the spinner does not shift the text
		// beside it.
		mInnerLayout.addView(imageFrame, new LinearLayout.LayoutParams(Math.round(32 * density),
				Math.round(32 * density)));

		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mHeaderText = new TextView(context);
		mHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mHeaderText.setTextColor(0xFF666666);
		textLayout.addView(mHeaderText);
		mSubHeaderText = new TextView(context);
		mSubHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mSubHeaderText.setTextColor(0xFF999999);
		// Stays gone until setLastUpdatedLabel receives non-empty text.
		mSubHeaderText.setVisibility(View.GONE);
		textLayout.addView(mSubHeaderText);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = padding;
		mInnerLayout.addView(textLayout, textParams);

		if (mode == Mode.PULL_FROM_END) {
			// 尾部：内容贴在上边，箭头朝上
			addView(mInnerLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
			mBaseRotation = 180f;
			mPullLabel = context.getString(R.string.pull_to_refresh_pull_end_label);
			// The end-mode release label reuses the list footer's "ready" hint string.
			mReleaseLabel = context.getString(R.string.xlistview_footer_hint_ready);
		} else {
			// 头部：内容贴在下边，箭头朝下
			addView(mInnerLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			mBaseRotation = 0f;
			mPullLabel = context.getString(R.string.pull_to_refresh_pull_label);
			mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);
		}
		mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
		// Must run after the labels and base rotation are set. It shows the pull label, the arrow
		// at its base angle, and hides the spinner.
		reset();
	}

	/**
	 * 设置整个加载视图的高度
	 */
	public final void setHeight(int height) {
		// Does nothing until the view has layout params, that is, until it is added to a parent.
		// Skipping an unchanged height avoids a needless layout pass.
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null && lp.height != height) {
			lp.height = height;
			requestLayout();
		}
	}

	/**
	 * 内容(箭头和文字)的高度：拉过这个距离松手即刷新
	 */
	public final int getContentSize() {
		// This is the laid-out height, so it is 0 before the first layout.
		return mInnerLayout.getHeight();
	}

	/**
	 * 拉动中，scale为已拉距离与内容高度之比
	 */
	public final void onPull(float scale) {
		if (mAnimationStyle == AnimationStyle.ROTATE) {
			// The scale is clamped at 1, so the arrow turns at most 180 degrees. For example,
			// scale 0.5 gives 90 degrees on the header, and 180 + 90 = 270 degrees on the footer.
			mHeaderImage.setRotation(mBaseRotation + Math.min(scale, 1f) * 180f);
		}
	}

	public final void pullToRefresh() {
		mHeaderText.setText(mPullLabel);
		if (mAnimationStyle == AnimationStyle.FLIP) {
			// Under FLIP the arrow animates back to its base angle over 150 ms. Under ROTATE the
			// angle is left to onPull.
			mHeaderImage.animate().rotation(mBaseRotation).setDuration(150);
		}
	}

	public final void releaseToRefresh() {
		mHeaderText.setText(mReleaseLabel);
		if (mAnimationStyle == AnimationStyle.FLIP) {
			mHeaderImage.animate().rotation(mBaseRotation + 180f).setDuration(150);
		}
	}

	public final void refreshing() {
		mHeaderText.setText(mRefreshingLabel);
		// The arrow is hidden but keeps its current rotation until reset() restores it.
		mHeaderImage.setVisibility(View.INVISIBLE);
		mHeaderProgress.setVisibility(View.VISIBLE);
	}

	public final void reset() {
		mHeaderText.setText(mPullLabel);
		// Any running flip is cancelled first; otherwise it could finish later and overwrite the
		// base rotation set next.
		mHeaderImage.animate().cancel();
		mHeaderImage.setRotation(mBaseRotation);
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		// Null or empty text hides the sub label instead of showing a blank line.
		if (TextUtils.isEmpty(label)) {
			mSubHeaderText.setVisibility(View.GONE);
		} else {
			mSubHeaderText.setText(label);
			mSubHeaderText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		// Replaces the default arrow; the rotations and the refreshing swap still apply to the new
		// drawable.
		mHeaderImage.setImageDrawable(drawable);
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		// A new label only shows on the next state call (for example pullToRefresh or reset), not
		// immediately.
		mPullLabel = pullLabel;
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
	}

	@Override
	public void setTextTypeface(Typeface typeface) {
		mHeaderText.setTypeface(typeface);
		mSubHeaderText.setTypeface(typeface);
	}

	/**
	 * 默认图标：朝下的箭头
	 */
	private static class ArrowDrawable extends Drawable {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path mPath = new Path();
		private final int mWidth;
		private final int mHeight;

		ArrowDrawable(float density) {
			// The intrinsic size is 16 × 22 dp, but draw() scales the arrow to whatever bounds it
			// is given.
			mWidth = Math.round(16 * density);
			mHeight = Math.round(22 * density);
			mPaint.setColor(0xFF888888);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2 * density);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
		}

		@Override
		public void draw(Canvas canvas) {
			final float l = getBounds().left, t = getBounds().top;
			final float w = getBounds().width(), h = getBounds().height();
			// Inset by the full stroke width so the round-capped strokes stay inside the bounds.
			final float inset = mPaint.getStrokeWidth();
			mPath.reset();
			// 竖线
			mPath.moveTo(l + w / 2, t + inset);
			mPath.lineTo(l + w / 2, t + h - inset);
			// 箭头
			mPath.moveTo(l + inset, t + h - w / 2);
			mPath.lineTo(l + w / 2, t + h - inset);
			mPath.lineTo(l + w - inset, t + h - w / 2);
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public int getIntrinsicWidth() {
			return mWidth;
		}

		@Override
		public int getIntrinsicHeight() {
			return mHeight;
		}

		@Override
		public void setAlpha(int alpha) {
			mPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			mPaint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			// Translucent, because the anti-aliased stroke leaves most pixels transparent.
			return PixelFormat.TRANSLUCENT;
		}
	}
}
