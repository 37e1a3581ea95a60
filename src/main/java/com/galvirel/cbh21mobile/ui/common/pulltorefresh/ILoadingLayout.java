/*
 * Setters for a pull-to-refresh loading view: the pull, release and refreshing labels, the
 * last-updated label, the loading drawable and the text typeface.
 */
package com.galvirel.cbh21mobile.ui.common.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public abstract interface ILoadingLayout
{
	public abstract void setLastUpdatedLabel(CharSequence label);

	public abstract void setLoadingDrawable(Drawable drawable);

	public abstract void setPullLabel(CharSequence pullLabel);

	public abstract void setRefreshingLabel(CharSequence refreshingLabel);

	public abstract void setReleaseLabel(CharSequence releaseLabel);

	public abstract void setTextTypeface(Typeface typeface);
}
