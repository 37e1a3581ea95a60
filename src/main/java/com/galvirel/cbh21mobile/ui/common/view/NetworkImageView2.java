package com.galvirel.cbh21mobile.ui.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

/**
 * 照Volley的NetworkImageView写的网络图片控件，多了加载完成/失败的回调(LoadListener)和默认位图(setDefaultBitmap)。
 * 图片在布局时按控件大小向ImageLoader请求，控件离开窗口时取消请求。
 */
public class NetworkImageView2 extends ImageView {

	/** 要显示的图片地址 */
	private String mUrl;

	/** 加载中(或没有地址时)显示的图片 */
	private int mDefaultImageId;
	private Bitmap mDefaultBitmap;

	/** 加载失败时显示的图片 */
	private int mErrorImageId;

	private ImageLoader mImageLoader;

	/** 当前的请求 */
	private ImageContainer mImageContainer;

	private LoadListener mLoadListener;

	public NetworkImageView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetworkImageView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置图片地址，图片在下次布局时加载。地址为空时显示默认图片
	 */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		// imageLoader must be non-null whenever the url is non-empty, since a sized view calls get
		// on it.
		mUrl = url;
		mImageLoader = imageLoader;
		// The URL has potentially changed. See if we need to load it.
		loadImageIfNecessary(false);
	}

	/**
	 * Zero means no default image. The same holds for the error image id.
	 */
	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	/**
	 * 设置默认位图并马上显示(本地图片不走网络时用)
	 */
	public void setDefaultBitmap(Bitmap bitmap) {
		mDefaultBitmap = bitmap;
		setImageBitmap(bitmap);
	}

	public void setErrorImageResId(int errorImage) {
		mErrorImageId = errorImage;
	}

	public void setLoadListener(LoadListener listener) {
		mLoadListener = listener;
	}

	/**
	 * Loads the image for the view if it isn't already loaded.
	 * 
	 * @param isInLayoutPass
	 *            True if this was invoked from a layout pass, false otherwise.
	 */
	void loadImageIfNecessary(final boolean isInLayoutPass) {
		int width = getWidth();
		int height = getHeight();

		boolean wrapWidth = false, wrapHeight = false;
		if (getLayoutParams() != null) {
			wrapWidth = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
			wrapHeight = getLayoutParams().height == LayoutParams.WRAP_CONTENT;
		}

		// if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
		// view, hold off on loading the image.
		boolean isFullyWrapContent = wrapWidth && wrapHeight;
		// Before the first layout both sizes are 0. The load waits for onLayout unless both
		// dimensions wrap content.
		if (width == 0 && height == 0 && !isFullyWrapContent) {
			return;
		}

		// if the URL to be loaded in this view is empty, cancel any old requests and clear the
		// currently loaded image.
		if (TextUtils.isEmpty(mUrl)) {
			if (mImageContainer != null) {
				mImageContainer.cancelRequest();
				mImageContainer = null;
			}
			setDefaultImageOrNull();
			return;
		}

		// if there was an old request in this view, check if it needs to be canceled.
		if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
			// Same URL: the request is already made or done, so repeated layout passes do not
			// request it again.
			if (mImageContainer.getRequestUrl().equals(mUrl)) {
				// if the request is from the same URL, return.
				return;
			} else {
				// if there is a pre-existing request, cancel it if it's fetching a different URL.
				mImageContainer.cancelRequest();
				setDefaultImageOrNull();
			}
		}

		// Calculate the max image width / height to use while ignoring WRAP_CONTENT dimens.
		int maxWidth = wrapWidth ? 0 : width;
		// 0 tells Volley not to limit that side. With width wrap_content and height 200px, the
		// request is for (0, 200).
		int maxHeight = wrapHeight ? 0 : height;

		// The pre-existing content of this view didn't match the current URL. Load the new image
		// from the network.
		ImageContainer newContainer = mImageLoader.get(mUrl, new ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Without an error image, whatever was shown before stays.
				if (mErrorImageId != 0) {
					setImageResource(mErrorImageId);
				}
				if (mLoadListener != null) {
					mLoadListener.imageFailure();
				}
			}

			@Override
			public void onResponse(final ImageContainer response, boolean isImmediate) {
				// If this was an immediate response that was delivered inside of a layout
				// pass do not set the image immediately as it will trigger a requestLayout
				// inside of a layout. Instead, defer setting the image by posting back to
				// the main thread.
				if (isImmediate && isInLayoutPass) {
					post(new Runnable() {
						@Override
						public void run() {
							// Re-run as non-immediate on a later pass of the main loop. The bitmap
							// check below then applies.
							onResponse(response, false);
						}
					});
					return;
				}

				// imageComplete fires only when a bitmap arrives, not for the pending callback.
				if (response.getBitmap() != null) {
					setImageBitmap(response.getBitmap());
					if (mLoadListener != null) {
						mLoadListener.imageComplete();
					}
				} else if (mDefaultImageId != 0) {
					// 请求还在进行，先显示默认图片
					setImageResource(mDefaultImageId);
				}
			}
		}, maxWidth, maxHeight, getScaleType());

		// update the ImageContainer to be the new bitmap container.
		mImageContainer = newContainer;
	}

	private void setDefaultImageOrNull() {
		// Precedence: default bitmap, then the resource id, then no image.
		if (mDefaultBitmap != null) {
			setImageBitmap(mDefaultBitmap);
		} else if (mDefaultImageId != 0) {
			setImageResource(mDefaultImageId);
		} else {
			setImageBitmap(null);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		loadImageIfNecessary(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mImageContainer != null) {
			// If the view was bound to an image request, cancel it and clear
			// out the image from the view.
			mImageContainer.cancelRequest();
			setImageBitmap(null);
			// also clear out the container so we can reload the image if necessary.
			mImageContainer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	/**
	 * 图片加载结果的回调
	 */
	public static interface LoadListener {
		/** 网络图片已显示 */
		public void imageComplete();

		/** 加载失败 */
		public void imageFailure();
	}
}
