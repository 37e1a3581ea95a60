/*
 * Supplies one row per platform in the array, and getView inflates share_item and fills its logo
 * and name views. The icon and name are both found by resource name derived from the platform's
 * name, so platforms without matching resources show an empty icon or name.
 */
package com.galvirel.cbh21mobile.ui.account.sharesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;

import com.galvirel.cbh21mobile.R;

/**分享界面界面布局适配器 */
public class ShareAdapter extends BaseAdapter {
	private final Context context;
	private final Platform[] platformList;

	public ShareAdapter(Context context, Platform[] platformList) {
		this.context = context;
		this.platformList = platformList;
	}

	public int getCount() {
		return platformList.length;
	}

	public Object getItem(int position) {
		return platformList[position];
	}

	public long getItemId(int position) {
		// Each row reports id 0, so ids cannot tell platforms apart.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A recycled view is reused only if it carries a ViewHolder tag; otherwise a fresh row is
		// inflated and its holder built.
		if (convertView == null || ((viewHolder = (ViewHolder)convertView.getTag()) == null)) {
			convertView = LayoutInflater.from(context).inflate(R.layout.share_item, null);
			viewHolder = new ViewHolder();
			
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.logo);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name) ;
		}
		Platform plat = (Platform) getItem(position);
		viewHolder.imageView.setImageBitmap(getIcon(plat));
		viewHolder.name.setText(getName(plat));

		return convertView;
	}

	/** 获取要显示到界面的平台图标 */
	private Bitmap getIcon(Platform plat) {
		// A null platform or name gives a null bitmap, which leaves the ImageView empty.
		Bitmap bitmap = null;
		if (plat == null) {
			return bitmap;
		}
		String platName = plat.getName();
		if (platName == null) {
			return bitmap;
		}
		
		// The icon's resource name is "logo_" followed by the platform name, e.g. a platform named
		// X looks for drawable "logo_X".
		String key = "logo_" + plat.getName();
		int resId = cn.sharesdk.framework.utils.R.getBitmapRes(context, key);
		bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		return bitmap;
	}

	/** 获取要显示到界面的平台名称 */
	private String getName(Platform plat) {
		if (plat == null) {
			return "";
		}

		String platname = plat.getName();
		if (platname == null) {
			return "";
		}
		
		String plateName = null;
		int resid = cn.sharesdk.framework.utils.R.getStringRes(context, plat.getName());
		// Without a matching string resource the method returns null, unlike the empty string
		// returned for a missing platform or name.
		if (resid > 0) {
			plateName = context.getString(resid);
		}
		return plateName;
	}
	
	/**
	 * Caches the row's icon and name views so a reused row need not search for them again.
	 */
	public final class ViewHolder{
		public ImageView imageView;
		public TextView name;
	}
}
