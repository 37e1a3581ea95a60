/*
 * Backs a global-markets list that flags rows whose latest value changed between two updates.
 * setInfos keeps the previous array, opens a three-second highlight window and refreshes the list.
 * During that window, getView paints the shade view white for rows where isChange finds a
 * different latest value under the same marketId, and records those shades. The delayed runnable
 * later makes every recorded shade transparent and closes the window. Each row also shows a flag
 * chosen from the item's state code through a drawable cache, and colours its value and rate by
 * the sign of the change rate.
 */
package com.galvirel.cbh21mobile.ui.hangqing.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.util.DisplayUtil;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class QuanqiuAdapter extends BaseAdapter {

	private Activity mContext;
	/**
	 * Holds the array that setInfos replaced; isChange compares current rows against it.
	 */
	private StockDetailsInfo[] mLastInfos;
	private StockDetailsInfo[] mCurrentInfos;
	/**
	 * Cache of flag drawables keyed by state code, including null or unknown codes, which map to a
	 * transparent placeholder.
	 */
	private Map<String, Drawable> mMap = new HashMap<String, Drawable>();
	private int mColorUp = 0;
	private int mColorDown = 0;
	/**
	 * Shade views painted white in the current highlight window; emptied by the runnable and by
	 * setInfos.
	 */
	private Set<View> mViews = new HashSet<View>();
	/**
	 * True from setInfos until the runnable runs; getView only adds highlights while it is set.
	 */
	private boolean isShade = false;
	/**
	 * Bound to the looper of the thread that constructs the adapter, which is where the delayed
	 * runnable will run.
	 */
	private Handler mHandler = new Handler();
	private Runnable mDelayedRunnable = new Runnable() {
		@Override
		public void run() {
			Iterator<View> it = mViews.iterator();
			while(it.hasNext()){
				View v = it.next();
				if(v != null){
					// Alpha 0 makes the shade fully transparent; the shade stays VISIBLE rather
					// than being hidden.
					v.setBackgroundColor(Color.argb(0x00, 0xff, 0xff, 0xff));
				}
			}
			isShade = false;
			mViews.clear();
		}
	};

	public QuanqiuAdapter(Activity context) {
		this.mContext = context;
		mColorUp = mContext.getResources().getColor(R.color.up_deep);
		mColorDown = mContext.getResources().getColor(R.color.down_deep);
	}

	/**
	 * Checks the cache first. On a miss, it maps the two-letter state code to a flag resource, and
	 * falls back to a transparent ColorDrawable when the code is empty or has no mapping.
	 */
	private Drawable getDrawble(String state) {
		Drawable drawable = mMap.get(state);
		if (drawable == null) {
			int id = 0;
			if (!TextUtils.isEmpty(state)) {
				//美国
				if ("us".equals(state)) {
					id = R.drawable.america;
				} else if ("au".equals(state)) {//澳大利亚
					id = R.drawable.australia;
				} else if ("be".equals(state)) {//比利时
					id = R.drawable.belgium;
				} else if ("br".equals(state)) {//巴西
					id = R.drawable.brazil;
				} else if ("ca".equals(state)) {//加拿大
					id = R.drawable.canada;
				} else if ("cn".equals(state) || "tw".equals(state)) {//中国内地和中国台湾
					id = R.drawable.china;
				} else if ("gb".equals(state)) {//英国
					id = R.drawable.england;
				} else if ("fr".equals(state)) {//法国
					id = R.drawable.france;
				} else if ("de".equals(state)) {//德国
					id = R.drawable.germany;
				} else if ("hk".equals(state)) {//中国香港
					id = R.drawable.hongkong;
				} else if ("id".equals(state)) {//印尼
					id = R.drawable.indonesia;
				} else if ("jp".equals(state)) {//日本
					id = R.drawable.japan;
				} else if ("kr".equals(state)) {//韩国
					id = R.drawable.korea;
				} else if ("my".equals(state)) {//马来西亚
					id = R.drawable.malaysia;
				} else if ("nl".equals(state)) {//荷兰
					id = R.drawable.netherlands;
				} else if ("sg".equals(state)) {//新加坡
					id = R.drawable.netherlands;
				} else if ("ch".equals(state)) {//瑞士
					id = R.drawable.switzerland;
				} else if ("ar".equals(state)) {//阿根廷
					id = R.drawable.argentina;
				} else if ("at".equals(state)) {//奥地利
					id = R.drawable.austria;
				} else if ("ru".equals(state)) {//俄罗斯
					id = R.drawable.russia;
				} else if ("ph".equals(state)) {//菲律宾
					id = R.drawable.philippines;
				} else if ("mx".equals(state)) {//墨西哥
					id = R.drawable.mexico;
				} else if ("no".equals(state)) {//挪威
					id = R.drawable.norway;
				} else if ("se".equals(state)) {//瑞典
					id = R.drawable.sweden;
				} else if ("es".equals(state)) {//西班牙
					id = R.drawable.spain;
				} else if ("nz".equals(state)) {//新西兰
					id = R.drawable.newzealand;
				} else if ("il".equals(state)) {//以色列
					id = R.drawable.israel;
				} else if ("in".equals(state)) {//印度
					id = R.drawable.india;
				}
			}
			if (id != 0) {
				drawable = mContext.getResources().getDrawable(id);
			}
		}
		if (drawable == null) {
			drawable = new ColorDrawable(Color.TRANSPARENT);
		}
		// Bounds are reset to 42 by 23 dp on every call, cached or not, because
		// setCompoundDrawables draws with the drawable's own bounds.
		drawable.setBounds(0, 0, DisplayUtil.dip2px(mContext, 42), DisplayUtil.dip2px(mContext, 23));
		// The same drawable instance is handed to every row with that state code.
		mMap.put(state, drawable);
		return drawable;
	}

	@Override
	public int getCount() {
		// Returns 0 for a null or empty array, otherwise its full length.
		return mCurrentInfos != null && mCurrentInfos.length >= 1 ? mCurrentInfos.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return mCurrentInfos != null && mCurrentInfos.length > position ? mCurrentInfos[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null || (viewHolder = (ViewHolder) convertView.getTag(R.id.tag_first)) == null) {
			convertView = mContext.getLayoutInflater().inflate(R.layout.hangqing_quanqiu_item_list, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.item1);
			viewHolder.newest = (TextView) convertView.findViewById(R.id.item2);
			viewHolder.change_rate = (TextView) convertView.findViewById(R.id.item3);
			viewHolder.shade = convertView.findViewById(R.id.shade);
			// Captures the layout's own text colours once, at inflate time, so later binds can
			// restore them.
			viewHolder.newestColors = viewHolder.newest.getTextColors();
			viewHolder.changeRateColors = viewHolder.change_rate.getTextColors();
			convertView.setTag(R.id.tag_first, viewHolder);
		}
		Typeface mTypeface = CBH21Application.getInstance().getTypeface();
		if (convertView != null && convertView.getTag(R.id.tag_second) != mTypeface) {
			FontManager.changeFonts(convertView, mTypeface);
			convertView.setTag(R.id.tag_second, mTypeface);
		}
		StockDetailsInfo info = (StockDetailsInfo) getItem(position);
		if (info != null) {
			int compare = 0;
			if (!TextUtils.isEmpty(info.changeRate)) {
				compare = MyUtil.compareDecimal(info.changeRate.replace("%", ""), "0");
			}
			// A zero or empty change rate restores the layout's original colours, so a recycled row
			// does not keep whatever colour it last had.
			if(compare > 0){
				viewHolder.newest.setTextColor(mColorUp);
				viewHolder.change_rate.setTextColor(mColorUp);
			}else if(compare < 0){
				viewHolder.newest.setTextColor(mColorDown);
				viewHolder.change_rate.setTextColor(mColorDown);
			}else{
				viewHolder.newest.setTextColor(viewHolder.newestColors);
				viewHolder.change_rate.setTextColor(viewHolder.changeRateColors);
			}
			// Highlights only inside the window opened by setInfos; a row bound after the runnable
			// has run is not highlighted even if its value changed.
			if(isChange(info) && isShade){
				viewHolder.shade.setVisibility(View.VISIBLE);
				viewHolder.shade.setBackgroundColor(Color.WHITE);
				mViews.add(viewHolder.shade);
			}
			// Rows with no matching flag get the transparent placeholder, which has the same
			// bounds as a flag and so keeps names aligned with flagged rows.
			viewHolder.name.setCompoundDrawables(getDrawble(info.state), null, null, null);
			if (TextUtils.isEmpty(info.marketName)) {
				viewHolder.name.setText("--");
			} else {
				viewHolder.name.setText(info.marketName);
			}

			if (TextUtils.isEmpty(info.newestValue)) {
				viewHolder.newest.setText("--");
			} else {
				viewHolder.newest.setText(info.newestValue);
			}

			if (TextUtils.isEmpty(info.changeRate)) {
				viewHolder.change_rate.setText("--");
			} else {
				viewHolder.change_rate.setText(info.changeRate);
			}
		}
		return convertView;
	}

	/**
	 * Order matters here. The previous array is saved before the new one replaces it, and the
	 * runnable runs at once to clear highlights left from the last update. Then the window is
	 * reopened, and any pending clear is replaced by one due 3000 ms from now before the list
	 * redraws.
	 */
	public void setInfos(StockDetailsInfo[] infos) {
		mLastInfos = mCurrentInfos;
		mCurrentInfos = infos;
		mDelayedRunnable.run();
		mViews.clear();
		isShade = true;
		mHandler.removeCallbacks(mDelayedRunnable);
		mHandler.postDelayed(mDelayedRunnable, 3000);
		this.notifyDataSetChanged();
	}

	/*
	 * 判断两个对象是否存在差异，true, 有差异。 false:没有差异。
	 */
	private boolean isChange(StockDetailsInfo currentInfo){
		// With no previous data or no current value there is nothing to compare, so the row counts
		// as unchanged.
		if(currentInfo == null || TextUtils.isEmpty(currentInfo.newestValue) || mLastInfos == null || mLastInfos.length < 1){
			return false;
		}
		StockDetailsInfo temp = null;
		// Linear scan of the previous array; entries without a value are skipped.
		for(int i = 0, leng = mLastInfos.length; i < leng; i++){
			temp = mLastInfos[i];
			if(temp == null || TextUtils.isEmpty(temp.newestValue)){
				continue;
			}
			if(currentInfo.marketId.equals(temp.marketId)){
				// Example: a previous newestValue of "3021.5" and a current one of "3025.0" under
				// the same marketId compare as nonzero, so the row is reported as changed at the
				// first such match.
				if(0 != MyUtil.compareDecimal(currentInfo.newestValue, temp.newestValue)){
					return true;
				}
			}
		}
		return false;
	}
	public final class ViewHolder {
		public TextView name;
		public TextView newest;
		public TextView change_rate;
		public View shade;
		public ColorStateList newestColors;
		public ColorStateList changeRateColors;
	}

}
