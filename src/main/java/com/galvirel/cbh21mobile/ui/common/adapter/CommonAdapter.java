/*
 * Adapts a list of maps to rows of a layout, building on SimpleAdapter. getView inflates a row
 * once, looks up the child views named by the `to` ids and keeps them as the row's tag. bindView
 * then fills each child from the map entry under the matching `from` key, choosing what to do from
 * the view's class and the value's type. Marker strings set visibility, listener values attach
 * clicks, and images can be rounded by choosing the matching constructor. Failures are logged
 * rather than thrown, so one bad row or view does not stop the list.
 */
package com.galvirel.cbh21mobile.ui.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.List;
import java.util.Map;

public class CommonAdapter extends SimpleAdapter {


	/**
	 * A value whose string form equals one of these markers sets that view's visibility instead of
	 * being shown as text.
	 */
	private static final String VISIBILITY_GONE = "[visibility:]gone";
	private static final String VISIBILITY_VISIBLE = "[visibility:]visible";
	private static final String VISIBILITY_INVISIBLE = "[visibility:]invisible";
	/**
	 * This is the caller's own list, not a copy, so removeItem and clearCache change it for the
	 * caller too.
	 */
	private List<? extends Map<String, ?>> mData;

	private String[] mFrom;
	private int[] mTo;
	public LayoutInflater mInflater;
	private ViewBinder mViewBinder;
	public Context mContext;
	/**
	 * When true, each newly inflated row is forced to be mDevide pixels wide and high.
	 */
	private boolean isSquar = false;
	private int mDevide;
	/**
	 * The container that clearCache searches for image views by tag; only the last constructor
	 * sets it.
	 */
	private View view;
	private int mLayoutId;
	/**
	 * Zero, the default when no constructor sets it, means no default image is given to network
	 * image views.
	 */
	private int mDefaultImageResId;
	private boolean mIsImageRounded = false;
	private int mRoundedPixels;

	public List<? extends Map<String, ?>> getmData() {
		return mData;
	}

	/**
	 * The from and to arrays are parallel: from[i] is the map key whose value is bound to the view
	 * with id to[i].
	 */
	public CommonAdapter(Context context,
			List<? extends Map<String, ?>> data, int layout, String[] from,
			int[] to) {
		super(context, data, layout, from, to);
		mLayoutId = layout;
		mContext = context;
		mData = data;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CommonAdapter(Context context,
			List<? extends Map<String, ?>> data, int layout, String[] from,
			int[] to, int defaultImageResId) {
		this(context, data, layout, from, to);
		mDefaultImageResId = defaultImageResId;
	}

	/**
	 * This is the only constructor that turns on rounded corners for resource, bitmap and drawable
	 * images.
	 */
	public CommonAdapter(Context context,
			List<? extends Map<String, ?>> data, int layout, String[] from,
			int[] to, int defaultImageResId, int roundedPixels) {
		this(context, data, layout, from, to, defaultImageResId);
		mIsImageRounded = true;
		mRoundedPixels = roundedPixels;
	}

	// 头像 or 评星图 专用
	public CommonAdapter(Context context,
			List<? extends Map<String, ?>> data, int layout, String[] from,
			int[] to, boolean squar, int devide, int defaultImageResId) {
		this(context, data, layout, from, to);
		this.isSquar = squar;
		this.mDevide = devide;
		mDefaultImageResId = defaultImageResId;
	}

	// 广告头像焦点图
	public CommonAdapter(Context context, View view,
			List<? extends Map<String, ?>> data, String[] from, int[] to,
			int layout, boolean squar, int devide, int defaultImageResId) {
		this(context, data, layout, from, to);
		this.view = view;
		this.isSquar = squar;
		this.mDevide = devide;
		mDefaultImageResId = defaultImageResId;
	}


	public void adapterSetViewImage(NetworkImageView v, String value) {
		
		// Only a positive resource id counts, so the unset value zero leaves the view's default
		// image as it is.
		if (mDefaultImageResId > 0) {
			v.setDefaultImageResId(mDefaultImageResId);
		}
		if (mIsImageRounded) {
			// The URL is handed to the shared image loader from CBH21Application, which loads it
			// into the view.
			v.setImageUrl(value, CBH21Application.getInstance().getImageLoader());
		} else {
			v.setImageUrl(value, CBH21Application.getInstance().getImageLoader());
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		try {
			// Only a new row is inflated and has its children looked up; a recycled convertView
			// reuses the holder array already in its tag.
			if (convertView == null) {
				v = mInflater.inflate(mLayoutId, parent, false);
				if (this.isSquar) {
					// The row is measured before its layout params are read and replaced with a
					// square of mDevide pixels.
					v.measure(0, 0);
					ViewGroup.LayoutParams param = v.getLayoutParams();
					param.height = this.mDevide;
					param.width = this.mDevide;
					v.setLayoutParams(param);
				}
				final int[] to = mTo;
				final int count = to.length;
				final View[] holder = new View[count];

				// A to id missing from the layout leaves a null slot, and bindView skips that
				// slot.
				for (int i = 0; i < count; i++) {
					holder[i] = v.findViewById(to[i]);
				}
				v.setTag(holder);
			} else {
				v = convertView;
			}
			bindView(position, v);
		} catch (OutOfMemoryError e) {
			Logger.d(getClass().getName(), e);
			v = new TextView(mContext);
			((TextView) v).setText("error");
		} catch (Exception e) {
			Logger.d(getClass().getName(), e);
			v = new TextView(mContext);
			((TextView) v).setText("error");
		}
		return v;
	}

	public void bindView(int position, View view) {
		@SuppressWarnings("unchecked")
		final Map<String, ?> dataSet = (Map<String, ?>) mData.get(position);
		if (dataSet == null) {
			return;
		}

		final ViewBinder binder = mViewBinder;
		final View[] holder = (View[]) view.getTag();
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;

		// This guard returns without binding when the view has no holder (for example the fallback
		// TextView) or a holder shorter than to.
		if ((holder == null) || (count > holder.length)) {
			return;
		}

		for (int i = 0; i < count; i++) {
			final View v = holder[i];
			try {
				if (v != null) {
					final Object data = dataSet.get(from[i]);
					// A missing or null value becomes the empty string for the text and marker
					// checks.
					String text = (data == null) ? "" : data.toString();
					boolean bound = false;
					if (VISIBILITY_GONE.equals(text)) {
						v.setVisibility(View.GONE);
						bound = true;
					} else if (VISIBILITY_VISIBLE.equals(text)) {
						v.setVisibility(View.VISIBLE);
						bound = true;
					} else if (VISIBILITY_INVISIBLE.equals(text)) {
						v.setVisibility(View.INVISIBLE);
						bound = true;
					}
					if (binder != null) {
						// The binder's result replaces bound, so a false return lets the
						// type-based binding below run even after a visibility marker matched.
						bound = binder.setViewValue(v, data, text);
					}

					// Any listener value attaches a click handler and forces the view visible,
					// whatever the view's type, and skips the type-based binding.
					if (data instanceof View.OnClickListener) {
						v.setClickable(true);
						v.setOnClickListener((View.OnClickListener) data);
						v.setVisibility(View.VISIBLE);
						bound = true;
					}
					if (!bound) {

						// Order matters here: CheckBox is both a Button and Checkable, and Button
						// and CheckBox both extend TextView. So a Checkable given a Boolean skips
						// the Button branch, and each earlier branch takes its views before the
						// TextView branch can.
						if (v instanceof ImageButton) {
							if (data instanceof Integer) {
								Integer rid = (Integer) data;
								((ImageButton) v).setImageResource(rid);
							} else if (data instanceof Drawable) {
								Drawable draw = (Drawable) data;
								v.setBackgroundDrawable(draw);
							} else {
								v.setTag(data);
							}
						} else if (v instanceof Button
								&& !(v instanceof Checkable && data instanceof Boolean)) {
							try {
								if (data instanceof String) {
									((Button) v).setText((String) data);
								}
							} catch (Exception e) {
								Logger.d(getClass().getName(), e);
							}
							v.setTag(data);
						} else if (v instanceof Checkable) {
							if (!(data instanceof Boolean)) {
								// A null value here reaches data.getClass() and throws too; either
								// exception is caught and logged below, leaving this view unbound.
								throw new IllegalStateException(
										v.getClass().getName()
												+ " should be bound to a Boolean, not a "
												+ data.getClass());
							}
							((Checkable) v).setChecked((Boolean) data);
						} else if (v instanceof TextView) {
							if (data instanceof Message) {
								v.setTag(data);
							} else if (data instanceof View.OnClickListener) {
								v.setClickable(true);
								v.setOnClickListener((View.OnClickListener) data);
								v.setVisibility(View.VISIBLE);
							} else {
								setViewText((TextView) v, text);
								
								Typeface typeface = CBH21Application.getInstance().getTypeface();
								// The typeface last applied is kept under tag_second and compared
								// by reference. Recycled rows skip changing fonts again unless the
								// application's typeface object has changed.
								if (v.getTag(R.id.tag_second)!=typeface) {
								    FontManager.changeFonts(v, typeface);
								    v.setTag(R.id.tag_second, typeface);
                                }
								
								v.setVisibility(View.VISIBLE);
								// Text containing "@" gets LinkMovementMethod so that links in it
								// respond to taps.
								if (text.contains("@")) {
									((TextView) v).setMovementMethod(LinkMovementMethod
											.getInstance());
								}
							}
						} else if (v instanceof ImageView) {
							if (data instanceof Integer) {
								adapterSetViewImage((ImageView) v, (Integer) data);
								v.setVisibility(View.VISIBLE);
							} else if (data instanceof View.OnClickListener) {
								v.setClickable(true);
								v.setOnClickListener((View.OnClickListener) data);
								v.setVisibility(View.VISIBLE);
							} else if (data instanceof View.OnLongClickListener) {
								v.setClickable(true);
								v.setOnLongClickListener((View.OnLongClickListener) data);
								v.setVisibility(View.VISIBLE);
							} else if (data instanceof Bitmap) {
								adapterSetViewImage((ImageView) v, (Bitmap) data);
							} else if (data instanceof String) {
								final String str = (String) data;
								// A URL loads only into a NetworkImageView; a plain ImageView just
								// keeps the string as its tag.
								if (v instanceof NetworkImageView) {
									adapterSetViewImage((NetworkImageView) v,
											str);
								}
								v.setTag(data);
							} else if (data instanceof Drawable) {
								adapterSetViewImage((ImageView) v,
										(Drawable) data);
								v.setVisibility(View.VISIBLE);
							}
							// Every ImageView value ends up as the view's tag, which lets
							// clearCache find the view by that value.
							v.setTag(data);
						} else if (v instanceof LinearLayout) {
							v.setTag(data);
						} else if (v instanceof RelativeLayout) {
							if (data instanceof Integer) {
								// A RelativeLayout treats an Integer as a color, not a resource
								// id.
								v.setBackgroundColor((Integer) data);
							} else {
								v.setTag(data);
							}
						} else if (v instanceof ProgressBar) {
							// The cast expects a String; any other type, or a string that parseInt
							// rejects, throws and is logged below.
							if (MyUtil.isNumeric((String) data)) {
								((ProgressBar) v).setProgress(Integer.parseInt((String) data));
							}
						} else {
							// Any other view type throws; the catch below logs it and goes on to
							// the row's next view.
							throw new IllegalStateException(
									v.getClass().getName()
											+ " is not a "
											+ " view that can be bounds by this SimpleAdapter");
						}
					}
				}
			} catch (Exception e) {
				Logger.d(getClass().getName(), e);
			}
		}
	}

	private void setRoundedImageBitmap(ImageView iv, Bitmap bm, int roundedPixels) {
		Bitmap roundedBitmap = MyUtil.getRoundedCornerBitmap(bm, roundedPixels);
		iv.setImageBitmap(roundedBitmap);
	}

	private void setRoundedImageResource(ImageView iv, int resId, int roundedPixels) {
		setRoundedImageBitmap(iv, BitmapFactory.decodeResource(mContext.getResources(), resId), roundedPixels);
	}

	/**
	 * The drawable must be a BitmapDrawable; any other kind fails the cast.
	 */
	private void setRoundedImageResource(ImageView iv, Drawable drawable, int roundedPixels) {
		BitmapDrawable bd = ((BitmapDrawable) drawable);
		setRoundedImageBitmap(iv, bd.getBitmap(), roundedPixels);
	}
	
	public void adapterSetViewImage(ImageView v, int resId) {
		if (mIsImageRounded) {
			setRoundedImageResource(v, resId, mRoundedPixels);
		} else {
			// Without rounding, SimpleAdapter's own setViewImage handles the resource id.
			setViewImage(v, resId);
		}
	}

	public void adapterSetViewImage(ImageView v, Bitmap bm) {
		if (mIsImageRounded) {
			setRoundedImageBitmap(v, bm, mRoundedPixels);
		} else {
			v.setImageBitmap(bm);
		}
	}

	public void adapterSetViewImage(ImageView v, Drawable drawable) {
		if (mIsImageRounded) {
			setRoundedImageResource(v, drawable, mRoundedPixels);
		} else {
			v.setImageDrawable(drawable);
		}
	}

	public void setTextViewCharSequence(TextView v, CharSequence cs) {
		v.setText(cs);
	}

	/**
	 * An out-of-range position, or a list that cannot be changed, is logged and the adapter is not
	 * refreshed.
	 */
	public void removeItem(int position) {
		try {
			mData.remove(position);
			this.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e(getClass().getName(), String.valueOf(e.getMessage()));
		}
	}

	// 完全清除imageveiw 的绘制cache
	public void clearCache() {
		try {
			for (int i = 0; i < mData.size(); i++) {
				for (int j = 0; j < mFrom.length; j++) {
					// findViewWithTag compares with equals, so it finds the image views whose tag
					// bindView set to this same value. A null container throws, and the catch then
					// skips clearing the list.
					View v = view.findViewWithTag(mData.get(i).get(mFrom[j]));
					if (v instanceof ImageView) {
						Drawable d = ((ImageView) v).getDrawable();
						if (d != null) {
							v.setBackgroundDrawable(null);
							// Detaching the callback and the background releases the view's hold
							// on the drawable before the data list is emptied.
							d.setCallback(null);
						}

					}

				}
			}
			mData.clear();
		} catch (Exception e) {
			Logger.d(getClass().getName(), e);
		}
	}
}
