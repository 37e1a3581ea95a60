/*
 * Builds a bottom popup for an ad page with share, reload, open-in-browser and close actions.
 * Either getPop overload stores the context, handler and URL in fields. It then inflates the
 * layout, applies the app typeface and configures the PopupWindow. Finally it looks up the four
 * buttons and attaches listeners that read those fields. Each call therefore replaces the state
 * behind the previous popup from the same instance. Reload is not performed here: the popup only
 * sends a message to the caller's handler, which must act on it.
 */
package com.galvirel.cbh21mobile.ui.common.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.ui.account.sharesdk.OnekeyShare;
import com.galvirel.cbh21mobile.ui.xinwen.entity.AdvEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ShareInfo;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

public class AdvPop {
	private final String tag = "AdvPop-->";
	private Context context;
	private TextView share,refersh,webBroswer,close;
	private View view;
	String url; 
	AdvEntity advEntity;
	/**
	 * Message code the caller's Handler receives when reload is tapped; the handler must check for
	 * this value to reload the page.
	 */
	private static final int RELOAD = 100;
	Handler handler;
	/**
	 * Kept in a field so every listener can dismiss the popup it belongs to; reassigned on each
	 * getPop call.
	 */
	private PopupWindow pop = null;

	/**
	 * With this overload advEntity stays unset: reload and browser act on the given URL, and share,
	 * which needs the ad's name and picture, shows the no-data toast.
	 */
	public PopupWindow getPop(Context context, Handler handler,String url) {
		this.context = context;
		this.url = url;
		this.handler = handler;
		SharedPreferencesUtil spu = new SharedPreferencesUtil(context, "common_sp");
		view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adv_pop, null);
		Typeface mTypeface = CBH21Application.getInstance().getTypeface();
		// The typeface is stored as the view's tag so fonts are only reapplied when it changes. A
		// freshly inflated view has no tag, so this runs unless the typeface itself is null.
		if (view != null && view.getTag() != mTypeface) {
			FontManager.changeFonts(view, mTypeface);
			view.setTag(mTypeface);
		}
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		// A background drawable is set, even one that draws nothing, because on older platform
		// versions a PopupWindow only closes on an outside touch or the back key when it has a
		// background.
		pop.setBackgroundDrawable(new BitmapDrawable(context.getResources(),
				(Bitmap) null));
		pop.setAnimationStyle(R.style.anim_menu_bottombar);
		// setView must run before setListener, which dereferences the four TextViews that setView
		// fills.
		setView();
		setListener();
		return pop;
	}
	
	/**
	 * The URL is taken from the entity, so a null advEntity throws NullPointerException here
	 * before any view is built.
	 */
	public PopupWindow getPop(Context context, AdvEntity advEntity,Handler handler) {
		this.context = context;
		this.advEntity = advEntity;
		this.url = advEntity.getAdvUrl();
		this.handler = handler;
		SharedPreferencesUtil spu = new SharedPreferencesUtil(context, "common_sp");
		view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adv_pop, null);
		Typeface mTypeface = CBH21Application.getInstance().getTypeface();
		if (view != null && view.getTag() != mTypeface) {
			FontManager.changeFonts(view, mTypeface);
			view.setTag(mTypeface);
		}
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable(context.getResources(),
				(Bitmap) null));
		pop.setAnimationStyle(R.style.anim_menu_bottombar);
		setView();
		setListener();
		return pop;
	}

	private void setView() {
		share = (TextView)view.findViewById(R.id.adv_pop_share);
		refersh = (TextView)view.findViewById(R.id.adv_pop_refersh);
		webBroswer = (TextView)view.findViewById(R.id.adv_pop_web);
		close = (TextView)view.findViewById(R.id.adv_pop_close);
	}

	private void setListener() {
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sharing needs the entity for its name and picture; a null entity or a null ad
				// URL leads to the no-data toast instead.
				if (advEntity!=null&&advEntity.getAdvUrl()!=null) {
					ShareInfo shareInfo = new ShareInfo();
					
					String articUrl = advEntity.getAdvUrl();
					if (articUrl.equals("")||articUrl==null) {
						// An empty ad URL is replaced by a fixed site address, so the shared
						// content still carries a link.
						articUrl = "http://www.newsportal.example";
					}
					
					// 分享内容
					shareInfo.setShareUrl(articUrl);
					shareInfo.setShareTitle(advEntity.getAdvName());
					shareInfo.setShareContent(advEntity.getAdvName());
					// Both a local logo file in the download directory and the entity's remote
					// share picture are passed along with the text.
					shareInfo
							.setShareLocPic(Constant.PATH_PIC_DOWNLOAD + "/logo.png");
					shareInfo.setShareNetPic(advEntity.getSharePic());
					MyUtil.writeLog(shareInfo.toString());
					// The popup is dismissed before the share screen is created, so it does not
					// remain over it.
					pop.dismiss();
					new OnekeyShare(context, shareInfo);
				}else{
					MyUtil.toastShort(context, context.getResources().getString(R.string.no_data));
				}

			}
		});

		refersh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reload request is only sent when a URL exists; the page itself is reloaded
				// by whoever owns the handler.
				if (!TextUtils.isEmpty(url)) {
					handler.sendEmptyMessage(RELOAD);
					pop.dismiss();
				}else{
					MyUtil.toastShort(context, context.getResources().getString(R.string.no_data));
				}

			}
		});

		webBroswer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(url)) {
					Intent intent = new Intent();
					// ACTION_VIEW with the URL as data lets the system choose an app to open it;
					// startActivity throws ActivityNotFoundException if no installed app can
					// handle the URI.
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					context.startActivity(intent);
					pop.dismiss();
				}else{
					MyUtil.toastShort(context, context.getResources().getString(R.string.no_data));
				}

			}
		});

		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
	}
}
