/*
 * Plain holder pairing a logo bitmap and label with the click listener to run.
 */
package com.galvirel.cbh21mobile.ui.account.sharesdk;

import android.graphics.Bitmap;
import android.view.View;

public class CustomerLogo {
	public View.OnClickListener listener;
	public Bitmap logo;
	public String label;
}
