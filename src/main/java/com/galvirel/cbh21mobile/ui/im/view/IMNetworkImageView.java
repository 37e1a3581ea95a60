/*
 * Shows one chat image in one of two ways. setDefaultPath decodes a local file down to a bounded
 * size. setImageUrl instead asks a Volley ImageLoader for a network image and reports progress,
 * success or failure to the MessageCallBack. loadImage is the shared path for setImageUrl,
 * reloadImage and re-attaching: it cancels the previous request, shows the placeholder and
 * captures the url so that late responses for an older url are ignored. mStatus is shared by all
 * these paths, and detaching mid-load resets it to NORMAL so that attaching again restarts the
 * request.
 */
package com.galvirel.cbh21mobile.ui.im.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.galvirel.cbh21mobile.ui.im.interfaces.MessageCallBack;
import com.galvirel.cbh21mobile.util.ScalingUtilities;

/**
 * 聊天图片：可显示本地图片（发送方），或用Volley加载网络图片（接收方），
 * 记录加载状态，并把加载过程报告给MessageCallBack；加载失败后可用reloadImage重试。
 */
public class IMNetworkImageView extends ImageView {

	/**
	 * NORMAL means no load has run yet, or a pending load was cancelled by detaching; ERROR is set
	 * only through showError.
	 */
	public enum Status {
		NORMAL, LOADING, SUCCESS, ERROR
	}

	/**
	 * The url currently wanted; listener callbacks compare against it, and setDefaultPath clears
	 * it so stale network results are dropped.
	 */
	private String mUrl;
	private int mDefaultImageId;
	private int mErrorImageId;
	private Bitmap mDefaultBitmap;
	private ImageLoader mImageLoader;
	/**
	 * Handle of the pending Volley request, kept only so that it can be cancelled.
	 */
	private ImageContainer mImageContainer;
	private MessageCallBack mCallBack;
	private Status mStatus = Status.NORMAL;

	public IMNetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IMNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 显示本地图片，按maxWidth x maxHeight缩放
	 */
	public void setDefaultPath(String localPath, int maxWidth, int maxHeight, ScalingUtilities.ScalingLogic logic) {
		// Cancels any network load first so that a late response cannot replace the local image.
		cancelRequest();
		mUrl = null;
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(localPath)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(localPath, options);
			int sample = 1;
			// Doubles the sample size while a further halving still covers both limits. For
			// example, a 4000x3000 file with 800x600 limits gives 2, then 4 (1000x750), and stops
			// before 8 (500 is less than 800).
			while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			// A missing or undecodable file gives null here and ends in showError.
			Bitmap decoded = BitmapFactory.decodeFile(localPath, options);
			if (decoded != null) {
				bitmap = ScalingUtilities.createScaledBitmap(decoded, maxWidth, maxHeight, logic);
			}
		}
		if (bitmap != null) {
			setImageBitmap(bitmap);
			mStatus = Status.SUCCESS;
		} else {
			showError();
		}
	}

	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	public void setErrorImageResId(int errorImage) {
		mErrorImageId = errorImage;
	}

	/**
	 * 加载前占位用的width x height浅灰图，使气泡大小不随图片到达而跳动
	 */
	public void setDefaultBitmap(int width, int height) {
		// A non-positive size clears the placeholder, so showDefault falls back to the resource id
		// or to an empty image.
		if (width <= 0 || height <= 0) {
			mDefaultBitmap = null;
			return;
		}
		mDefaultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mDefaultBitmap.eraseColor(Color.LTGRAY);
	}

	/**
	 * 加载网络图片，url为空时显示失败图
	 */
	public void setImageUrl(String url, ImageLoader imageLoader, MessageCallBack callBack) {
		mImageLoader = imageLoader;
		mCallBack = callBack;
		// Skips reloading a url that is already shown, for example when a list row is rebound; the
		// loader and callback are still replaced.
		if (url != null && url.equals(mUrl) && mStatus == Status.SUCCESS) {
			return;
		}
		mUrl = url;
		loadImage();
	}

	public Status getStatus() {
		return mStatus;
	}

	/**
	 * 重新加载当前url
	 */
	public void reloadImage() {
		loadImage();
	}

	private void loadImage() {
		cancelRequest();
		// With no url or no loader, no request is made and the error state is reported at once.
		if (TextUtils.isEmpty(mUrl) || mImageLoader == null) {
			showError();
			if (mCallBack != null) {
				mCallBack.onError();
			}
			return;
		}
		mStatus = Status.LOADING;
		showDefault();
		if (mCallBack != null) {
			mCallBack.onProgress(0);
		}
		// Captured so that callbacks for a url the view no longer shows, such as in a recycled
		// list row, are ignored.
		final String requestUrl = mUrl;
		mImageContainer = mImageLoader.get(requestUrl, new ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (!requestUrl.equals(mUrl)) {
					return;
				}
				showError();
				if (mCallBack != null) {
					mCallBack.onError();
				}
			}

			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				if (!requestUrl.equals(mUrl)) {
					return;
				}
				if (response.getBitmap() != null) {
					setImageBitmap(response.getBitmap());
					mStatus = Status.SUCCESS;
					if (mCallBack != null) {
						mCallBack.onSuccess();
					}
				} else if (!isImmediate) {
					showError();
					if (mCallBack != null) {
						mCallBack.onError();
					}
				}
			}
		});
	}

	private void cancelRequest() {
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			// Cleared so that a second cancel does nothing.
			mImageContainer = null;
		}
	}

	private void showDefault() {
		if (mDefaultBitmap != null) {
			setImageBitmap(mDefaultBitmap);
		} else if (mDefaultImageId != 0) {
			setImageResource(mDefaultImageId);
		} else {
			setImageBitmap(null);
		}
	}

	private void showError() {
		mStatus = Status.ERROR;
		if (mErrorImageId != 0) {
			setImageResource(mErrorImageId);
		} else {
			showDefault();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 离开窗口时被取消的加载，回到窗口后重新开始
		if (mStatus == Status.NORMAL && !TextUtils.isEmpty(mUrl) && mImageLoader != null) {
			loadImage();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Only a load still in flight is cancelled and reset to NORMAL; SUCCESS and ERROR survive
		// detaching, so attaching again does not reload them.
		if (mImageContainer != null) {
			cancelRequest();
			if (mStatus == Status.LOADING) {
				mStatus = Status.NORMAL;
			}
		}
		super.onDetachedFromWindow();
	}
}
