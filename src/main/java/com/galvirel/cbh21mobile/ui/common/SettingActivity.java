/*
 * Runs the settings screen: each menu row's tap is routed through one click handler to a sub-page,
 * the cache-clear confirmation or the version check, and a slide switch turns push delivery on or
 * off and stores that choice. Version checking posts a request through the application's shared
 * Volley queue and coordinates through the application-wide versionUpdateStatus field. Code here
 * sets it to 1 while a query or its result dialog is pending and to 2 once a download is enqueued,
 * and dialog buttons, cancels and onDestroy put it back to 0. All version dialogs go through
 * showAlertDialog, so at most one of those alerts is visible at a time.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.android.pushservice.PushManager;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.common.download.DownloadManager;
import com.galvirel.cbh21mobile.entity.UpdateVersion;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.account.sharesdk.AuthPageActivity;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.common.view.OnChangedListener;
import com.galvirel.cbh21mobile.ui.common.view.SlipButton;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.BaiduPushUtil;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.io.File;
import java.util.Map;

/**
 * Implements both listener interfaces so that row taps arrive in onClick and switch changes arrive
 * in onChanged.
 */
public class SettingActivity extends BaseActivity implements
		View.OnClickListener, OnChangedListener {

	private ImageView iv_back;
	private RelativeLayout rl_about;
	private RelativeLayout rl_cleanupCache;
	private RelativeLayout rl_commentFeedback;
	private RelativeLayout rl_messagePush;
	private RelativeLayout rl_moreApps;
	private RelativeLayout rl_shareSettings;
	private RelativeLayout rl_typefaceSize;
	private RelativeLayout rl_version;
	private TextView title_reply_text;
	private TextView title_text;
	private TextView tv_text_assist_2;
	private TextView tv_text_assist_5;
	private SlipButton sb_setPush;
	/**
	 * Holds the most recent alert from showAlertDialog so that the next call can dismiss it before
	 * showing a new one.
	 */
	private AlertDialog alertDialog;

	private RequestQueue mRequestQueue;
	private SharedPreferencesUtil spu;
	/**
	 * Read only in onCreate and setView to set the switch's starting position; onChanged saves to
	 * preferences but does not update this field.
	 */
	private boolean isPushMessage = true; // 推送消息开关是否打开
	private CBH21Application appInstance;
	private DownloadManager mDownloadManager;

	/**
	 * Pressed and normal row colors that setHover applies; both are resolved once in onCreate.
	 */
	private int hoverBgColor;
	private int itemBgColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		appInstance = CBH21Application.getInstance();
		mRequestQueue = appInstance.getRequestQueue();
		mDownloadManager = appInstance.getDownloadManager();
		// The same "common_sp" store supplies SETTING_PUSH here and PREFERENCE_FONT_SIZE in
		// setTypefaceSize.
		spu = new SharedPreferencesUtil(this, "common_sp");
		// 获取是否有消息推送，并设置其状态
		isPushMessage = spu.getBoolean("SETTING_PUSH", true);

		hoverBgColor = this.getResources().getColor(R.color.blue_hover);
		itemBgColor = this.getResources().getColor(R.color.white);

		// Order matters: setView reads spu and isPushMessage set above, and setListener
		// dereferences the views that setView looks up.
		setView();
		setListener();
	}

	/**
	 * 设置选单项的背景颜色
	 */
	private boolean setHover(RelativeLayout rl, int action) {
		// Returns true only for ACTION_DOWN and ACTION_UP; any other action, such as a move,
		// leaves the color as it is and returns false.
		boolean handle = false;
		if (MotionEvent.ACTION_DOWN == action) {
			rl.setBackgroundColor(hoverBgColor);
			handle = true;
		}
		if(MotionEvent.ACTION_UP == action) {
			rl.setBackgroundColor(itemBgColor);
			handle = true;
		}
		
		return handle;
	}
	
	/**
	 * 设置事件监听
	 */
	private void setListener() {
		iv_back.setOnClickListener(this);
		rl_version.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		rl_cleanupCache.setOnClickListener(this);
		rl_commentFeedback.setOnClickListener(this);
		rl_messagePush.setOnClickListener(this);
		rl_moreApps.setOnClickListener(this);
		rl_shareSettings.setOnClickListener(this);
		rl_typefaceSize.setOnClickListener(this);
		rl_version.setOnClickListener(this);
		sb_setPush.setOnChangedListener(this);
	}

	/**
	 * 设置显示内容
	 */
	private void setView() {
		iv_back = (ImageView) findViewById(R.id.title_back);
		title_reply_text = (TextView) findViewById(R.id.title_reply_text);
		title_text = (TextView) findViewById(R.id.title_text);
		title_reply_text.setVisibility(View.INVISIBLE);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		rl_cleanupCache = (RelativeLayout) findViewById(R.id.rl_cleanupCache);
		rl_commentFeedback = (RelativeLayout) findViewById(R.id.rl_commentFeedback);
		rl_messagePush = (RelativeLayout) findViewById(R.id.rl_messagePush);
		rl_moreApps = (RelativeLayout) findViewById(R.id.rl_moreApps);
		rl_shareSettings = (RelativeLayout) findViewById(R.id.rl_shareSettings);
		rl_typefaceSize = (RelativeLayout) findViewById(R.id.rl_typefaceSize);
		rl_version = (RelativeLayout) findViewById(R.id.rl_version);
		tv_text_assist_2 = (TextView) findViewById(R.id.tv_text_assist_2);
		tv_text_assist_5 = (TextView) findViewById(R.id.tv_text_assist_5);
		sb_setPush = (SlipButton) findViewById(R.id.sb_setPush);
		if (isPushMessage) {
			sb_setPush.setChecked(true);
		} else {
			sb_setPush.setChecked(false);
		}
		tv_text_assist_5.setText(MyUtil.getCurrentVersion(this));
		title_text.setText("设置");

		// 修改字体大小
		setTypefaceSize();
	}
	
	/**
	 * 设置字体标签
	 */
	private void setTypefaceSize() {
		// Defaults to 1 when the key is absent, so a fresh install shows "中"; a stored value
		// outside 0 to 2 matches no case and leaves the label's previous text.
		int size = spu.getInt("PREFERENCE_FONT_SIZE", 1);
		switch (size) {
		case 0:
			tv_text_assist_2.setText("小");
			break;
		case 1:
			tv_text_assist_2.setText("中");
			break;
		case 2:
			tv_text_assist_2.setText("大");
			break;
		}
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MyUtil.setBackActivityAnimation(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Uses the back animation here; the shared animation call after the switch still runs
		// afterwards.
		case R.id.title_back:
			finish();
			MyUtil.setBackActivityAnimation(this);
			break;
		case R.id.rl_shareSettings:
			Intent intent = new Intent(this, AuthPageActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_typefaceSize:
			openSettingTypeface();
			break;
		case R.id.rl_cleanupCache:
			showDialog();
			break;
		case R.id.rl_version:
			// When offline, no request is sent and the network dialog is shown; its button also
			// resets versionUpdateStatus to 0.
			if (MyUtil.hasInternet(this)) {
				queryVersion();
			} else {
				checkNetwork();
			}
			break;
		case R.id.rl_about:// 关于页面
			openAbout();
			break;
		case R.id.rl_commentFeedback:
			openCommentFeedback();
			break;
		case R.id.rl_moreApps:
			openMoreApps();
			break;
		}
		// Runs after every tap, including ids that match no case.
		MyUtil.setActivityAnimation(this);
	}

	/**
	 * 清除缓存
	 */
	private void clearCache() {
		// File deletion runs on a worker thread so the UI thread is not blocked; the caller shows
		// its completion toast right away, without waiting for this thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MyUtil.writeLog(getExternalCacheDir().getPath());
				File f = new File(getCacheDir().getPath());
				FileTools.clearCacheFolder(f, System.currentTimeMillis());
				File f1 = new File(getExternalCacheDir().getPath());
				FileTools.clearCacheFolder(f1, System.currentTimeMillis());
				File f2 = new File(getExternalCacheDir().getPath());
				FileTools.clearCacheFolder(
						getExternalFilesDir(getPackageName()),
						System.currentTimeMillis());
			}
		}).start();
	}

	private void openCommentFeedback() {
		Intent in = new Intent(this, CommentFeedbackActivity.class);
		startActivity(in);
	}

	private void openMoreApps() {
		Intent in = new Intent(this, MoreAppsActivity.class);
		startActivity(in);
	}

	private void openSettingTypeface() {
		Intent in = new Intent(this, SettingTypefaceActivity.class);
		// Request code 100 is shared with openAbout, so returning from either page makes
		// onActivityResult re-read the font size.
		startActivityForResult(in, 100);
	}

	private void openAbout() {
		Intent in = new Intent(this, AboutActivity.class);
		NewsEntity news = new NewsEntity();
		news.setAdUrl("http://m.portal.example/app3/app-about-w.html");
		in.putExtra("NewsEntity", news);
		startActivityForResult(in, 100);
	}

	private void queryVersionTest() {
		if (FileTools.createDirIfNotExists(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.getAbsolutePath())) {
			Uri srcUri = Uri.parse("http://gdown.baidu.com/data/wisegame/653346a13ab69081/yixin_146.apk");
			DownloadManager.Request request = new DownloadManager.Request(srcUri);
			request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS, "");
			request.setDescription("Just for test");
			mDownloadManager.enqueue(request, true);
		}
	}

	private void queryVersion() {
		// Only status 0 starts a query, and it is set to 1 at once. Repeated taps while the
		// request or its dialog is pending match neither branch and do nothing.
		if (appInstance.versionUpdateStatus == 0) {
			appInstance.versionUpdateStatus = 1;
			Map<String, String> params = RequestParamsUtil
					.getCommonRequestParams();
			BasePostRequest pr = new BasePostRequest(this, "https://api.portal.example/api.php?m=update/update.smpauth",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							final UpdateVersion uv = JsonParser
									.parseUpdateVersion(response);
							// A flag of 0 reports the app is current, and 1 or 2 offers the new
							// version. Any other value shows a dialog with no message or buttons,
							// and status stays 1 until that dialog is cancelled or the activity is
							// destroyed.
							int updateFlag = uv.getUpdateFlag();
							AlertDialog.Builder builder = new AlertDialog.Builder(
									SettingActivity.this);
							if (updateFlag == 0) {
								builder.setMessage("当前已经是最新版本，无需升级。");
								builder.setNegativeButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												appInstance.versionUpdateStatus = 0;
											}
										});
							} else if (updateFlag == 1 || updateFlag == 2) {
								String message = "发现新版本："
										+ uv.getVersion()
										+ "\n更新内容：\n"
										+ uv.getUpdateContent()
										+ "\n"
										+ "现在就下载新版本吗？";
								builder.setMessage(message);
								builder.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Uri uri = Uri.parse(uv
														.getAppUrl());
												// An update type of "0" opens the URL in a browser
												// and frees the status. Any other type enqueues a
												// download into the public Downloads folder.
												if ("0".equals(uv
														.getUpdateType())) {
													// 打开浏览器
													Intent intent = new Intent(
															Intent.ACTION_VIEW,
															uri);
													startActivity(intent);
													appInstance.versionUpdateStatus = 0;
												} else {
													if (FileTools
															.createDirIfNotExists(Environment
																	.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
																	.getAbsolutePath())) {
														DownloadManager.Request request = new DownloadManager.Request(
																uri);
														request.setDestinationInExternalPublicDir(
																Environment.DIRECTORY_DOWNLOADS,
																"");
														long id = mDownloadManager
																.enqueue(
																		request,
																		true);
														// The download id and status 2 are stored on the
														// application so they persist beyond this activity,
														// and later taps get the "updating" notice instead
														// of a new query.
														appInstance.versionDownloadId = id;
														appInstance.versionUpdateStatus = 2;
													} else {
														// The Downloads folder could not be ensured, so no
														// download starts and the status returns to 0 so the
														// user can retry.
														Toast toast = Toast
																.makeText(
																		SettingActivity.this,
																		"下载失败，请重试！",
																		Toast.LENGTH_SHORT);
														toast.show();
														appInstance.versionUpdateStatus = 0;
													}
												}
											}
										});
								builder.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												appInstance.versionUpdateStatus = 0;
											}
										});
							}
							showAlertDialog(builder);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
							// Any Volley error is handled like a missing connection; confirming
							// that dialog resets the status to 0.
							checkNetwork();
						}
					});
			pr.setParams(params);
			// Tagging with this activity lets onDestroy cancel the request through
			// cancelAll(this).
			pr.setTag(this);
			mRequestQueue.add(pr);
		} else if (appInstance.versionUpdateStatus == 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("版本正在更新中，请稍后");
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (appInstance.versionUpdateStatus != 2)
								appInstance.versionUpdateStatus = 0;
						}
					});
			showAlertDialog(builder);
		}
	}

	private void showAlertDialog(AlertDialog.Builder builder) {
		// Dismissing the previous alert first means an error dialog arriving on top of a result
		// dialog replaces it rather than stacking.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = builder.create();
		// A cancel (back key or outside touch) bypasses the buttons. Only status 1 is reset here,
		// so a running download's status 2 survives.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (appInstance.versionUpdateStatus == 1)
					appInstance.versionUpdateStatus = 0;
			}
		});
		alertDialog.show();
	}

	private void checkNetwork() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("请检查网络设置。");
		builder.setNegativeButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						appInstance.versionUpdateStatus = 0;
					}
				});
		showAlertDialog(builder);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(this);
		}
		// If the screen closes while a query is pending, its cancelled request never answers, so
		// status 1 is cleared here to let the next visit query again.
		if (appInstance.versionUpdateStatus == 1) {
			appInstance.versionUpdateStatus = 0;
		}
	}

	/* 更新SlipButton的状态时调用该事件 */
	@Override
	public void onChanged(boolean checkState) {
		// Turning on resumes push if it is already enabled, otherwise starts it with the "api_key"
		// metadata value. Turning off stops it. The stored choice drives the switch position the
		// next time the screen opens.
		if (checkState) {
			if (PushManager.isPushEnabled(this)) {
				PushManager.resumeWork(this);
			} else {
				PushManager.startWork(this.getApplicationContext(),
						0,
						BaiduPushUtil.getMetaValue(this, "api_key"));
			}
		} else {
			PushManager.stopWork(this);
		}
		spu.putBoolean("SETTING_PUSH", checkState);
	}

	protected void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hint);
		builder.setMessage(getResources().getString(
				R.string.confirm_clear_cache));
		builder.setPositiveButton(getResources().getString(R.string.confirm),
				yes);
		builder.setNegativeButton(getResources().getString(R.string.cancel), no);
		builder.create().show();
	}

	/**
	 * Confirm handler for the cache dialog built in showDialog.
	 */
	private DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Clearing runs only when FileTools reports the SD card mounted; otherwise nothing is
			// deleted and a notice is shown.
			if (FileTools.checkSDcardMounted()) {
				clearCache();
				MyUtil.toastShort(SettingActivity.this, "清理完成");
			} else {
				MyUtil.toastShort(SettingActivity.this, "未检测到SD卡");
			}
		}
	};

	private DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code and data are ignored. The label is simply re-read from preferences, and
		// any exception is swallowed, leaving the previous label.
		if(requestCode == 100) {
			try {
				setTypefaceSize();
			} catch (Exception e) {
			}
		}
	}
	
	
}
