/*
 * Shows one image in a pager page, with a spinner while it loads and a tap that closes the host
 * screen. newInstance stores the image URL and position as arguments. onCreate reads the URL.
 * onCreateView inflates the layout, wraps the image view in a PhotoViewAttacher and wires the tap
 * and load listeners. onActivityCreated then starts loading, so it depends on mImageView and
 * progressBar already being set by onCreateView.
 */
package com.galvirel.cbh21mobile.ui.xinwen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.FontFragment;
import com.galvirel.cbh21mobile.ui.common.view.NetworkImageView2;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.photoView.PhotoViewAttacher;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.ScalingUtilities;

/**
 * 图片详情
 * 
 */
public class PicsDetailFragment extends FontFragment {

	private static final String STATE_POSITION = "STATE_POSITION";

	private static final String tag = "PicsDetailFragment-->";

	private String mImageUrl;
	
	private NetworkImageView2 mImageView;
	
	private ProgressBar progressBar;
	
	/**
	 * Captured in onAttach so the tap handler, which runs later, can set the result on the host
	 * and finish it.
	 */
	private Activity activity;

	private PhotoViewAttacher mAttacher;

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	/**
	 * The "url" and "position" keys written here are read back in onCreate and in the tap handler.
	 */
	public static PicsDetailFragment newInstance(String imageUrl, int position) {
		final PicsDetailFragment f = new PicsDetailFragment();
		final Bundle args = new Bundle();
		args.putString("url", imageUrl);
		args.putInt("position", position);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments() != null ? getArguments().getString("url")
				: null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment,
				container, false);
		mImageView = (NetworkImageView2) v.findViewById(R.id.image);
		mAttacher = new PhotoViewAttacher(mImageView);
		mAttacher
				.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					@Override
					public void onPhotoTap(View view, float x, float y) {
						Intent data = new Intent();
						// The result carries this fragment's position minus one; with position 3 the
						// caller receives 2.
						data.putExtra(STATE_POSITION, getArguments().getInt("position") - 1);
						// Result code 100 carries the STATE_POSITION extra, so the caller can tell
						// this close apart from other results.
						activity.setResult(100, data);
						activity.finish();
						// The back animation is applied right after finish so it plays for this
						// exit.
						MyUtil.setBackActivityAnimation(activity);
					}
				});

		progressBar = (ProgressBar) v.findViewById(R.id.loading);
		// Both outcomes hide the spinner, but only success calls update(), because only a loaded
		// image changes what the attacher works on.
		mImageView.setLoadListener(new NetworkImageView2.LoadListener() {
			
			@Override
			public void imageFailure() {
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void imageComplete() {
				if(mAttacher != null){
					mAttacher.update();
				}
				progressBar.setVisibility(View.GONE);
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (mImageUrl.startsWith("http://") || mImageUrl.startsWith("https://")) {
			mImageView.setImageUrl(mImageUrl, CBH21Application.getInstance()
					.getImageLoader());
			progressBar.setVisibility(View.VISIBLE);
		}else{
			 DisplayMetrics dst = getActivity().getResources()  
                     .getDisplayMetrics();
			try {
				// The local file is decoded scaled with FIT to the screen's pixel width and
				// height; on any exception the trace is printed and no bitmap is set.
				Bitmap bitmap = CBH21Application.getInstance().getBitmapCache().getBitmapForSDCard(mImageUrl, dst.widthPixels, dst.heightPixels, ScalingUtilities.ScalingLogic.FIT,false);
				mImageView.setDefaultBitmap(bitmap);
				progressBar.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
				
			}           
		}

	}

}
