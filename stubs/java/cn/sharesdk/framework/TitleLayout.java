// Stand-in for ShareSDK's TitleLayout (not served by any registry): the title bar of ShareSDK's
// pages, here just a title TextView built in code.
package cn.sharesdk.framework;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleLayout extends LinearLayout {

	private final TextView tvTitle;

	public TitleLayout(Context context) {
		super(context);
		tvTitle = new TextView(context);
		tvTitle.setGravity(Gravity.CENTER);
		addView(tvTitle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public TextView getTvTitle() {
		return tvTitle;
	}
}
