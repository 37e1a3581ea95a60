/*
 * Base for news fragments: subclasses implement loadData, and onDestroy cancels queued requests
 * tagged with this instance's object once requestQueue has been set.
 */
package com.galvirel.cbh21mobile.ui.xinwen.fragment;

import com.android.volley.RequestQueue;
import com.galvirel.cbh21mobile.ui.base.FontFragment;

public abstract class NewsBaseFragment extends FontFragment{
	protected RequestQueue requestQueue;
	protected Object object = new Object();
	public boolean isFirst = true;
	
	/*
	 * 加载数据
	 */
	public abstract void loadData();
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(requestQueue!=null){
			requestQueue.cancelAll(object);
		}
	}
}
