/*
 * Shows one remote image in a pager page, with pinch and pan handled by a PhotoViewAttacher
 * wrapped around the image view. The URL travels through the fragment arguments from newInstance
 * to onCreate. onCreateView builds the views and load callbacks, and onActivityCreated starts the
 * load, so the views exist before any callback fires. A finished or failed load hides the spinner
 * and writes a canCollect flag into the picture_sp preferences. A failure also reveals a reload
 * text that retries when the network is available. A tap on the photo posts TRANSLATE_LAYOUT to
 * the hosting ImagePagerActivity's handler.
 */
package com.galvirel.cbh21mobile.ui.tupian.imagepager.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.FontFragment;
import com.galvirel.cbh21mobile.ui.common.view.NetworkImageView2;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.photoView.PhotoViewAttacher;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

/**
 * 图片浏览界面
 */
public class ImageDetailFragment extends FontFragment {
	/**
	 * Message code the photo tap sends to the hosting activity's handler.
	 */
	public final static int TRANSLATE_LAYOUT = 2000;
	private String mImageUrl;
	private Activity activity;
	private NetworkImageView2 mImageView;
	private ProgressBar progressBar;
	private PhotoViewAttacher mAttacher;
	private TextView news_activity_reload_text;
	private SharedPreferencesUtil spu;

	@Override
	public void onAttach(Activity activity) {
		// Stored so onCreate can build the preferences helper with it, since onAttach runs before
		// onCreate.
		this.activity = activity;
		super.onAttach(activity);
	}

	public static ImageDetailFragment newInstance(String imageUrl) {
		final ImageDetailFragment f = new ImageDetailFragment();
		Bundle args = new Bundle();
		// Stored under "url" so it survives re-creation; onCreate reads it back with the same key.
		args.putString("url", imageUrl);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null only when no arguments were set, which newInstance never leaves out.
		mImageUrl = getArguments() != null ? getArguments().getString("url")
				: null;
		
		// Both load callbacks write into this store, so it must exist before onCreateView
		// registers them.
		spu = new SharedPreferencesUtil(activity, "picture_sp");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_detail_fragment, container,
				false);
		mImageView = (NetworkImageView2) v.findViewById(R.id.image);
		// The placeholder is set both now and as the default, with a transparent drawable for the
		// error case.
		mImageView.setImageResource(R.drawable.pic_recommend_default1);
		mImageView.setDefaultImageResId(R.drawable.pic_recommend_default1);
		mImageView.setErrorImageResId(R.drawable.transparent);
		news_activity_reload_text = (TextView) v
				.findViewById(R.id.news_detail_reload_text);
		progressBar = (ProgressBar) v.findViewById(R.id.loading);
		// Created before the load starts so setUpdate can call update on it once the bitmap
		// arrives.
		mAttacher = new PhotoViewAttacher(mImageView);
		mImageView
				.setLoadListener(new NetworkImageView2.LoadListener() {

					@Override
					public void imageFailure() {
						news_activity_reload_text
								.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						// Marks the current image as not collectable in the shared picture_sp
						// store; the next load result overwrites the flag.
						spu.putBoolean("canCollect", false);
					}

					@Override
					public void imageComplete() {
						progressBar.setVisibility(View.GONE);
						spu.putBoolean("canCollect", true);
						// Refreshes the attacher now that the view holds the loaded image instead
						// of the placeholder.
						setUpdate();
					}
				});
		
		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {


			// The cast assumes the host is ImagePagerActivity; any other host throws
			// ClassCastException on tap.
			@Override
			public void onPhotoTap(View view, float x, float y) {
				((ImagePagerActivity) getActivity()).getHandler()
						.sendEmptyMessage(TRANSLATE_LAYOUT);
			}
		});
		setListener();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The load starts only here, after onCreateView has set up the views and listeners.
		loadImg();
	}

	private void loadImg() {
		mImageView.setImageUrl(mImageUrl, CBH21Application.getInstance()
				.getImageLoader());
		// The spinner is shown on every load, including retries, and one of the two load callbacks
		// hides it.
		progressBar.setVisibility(View.VISIBLE);
	}

	public void setUpdate() {
		// Guards calls made before onCreateView has built the attacher.
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	private void setListener() {
		news_activity_reload_text
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Retries only with a connection; otherwise the reload text stays visible
						// and a toast reports the network error.
						if (MyUtil.hasInternet(getActivity())) {
							news_activity_reload_text
									.setVisibility(View.GONE);
							loadImg();
						} else {
							MyUtil.toastShort(getActivity(),
									getResources()
											.getString(
													R.string.network_exception));
						}
					}
				});

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
