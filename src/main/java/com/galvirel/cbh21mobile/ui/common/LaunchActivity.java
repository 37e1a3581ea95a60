/*
 * Splash screen that shows a launch image, fades it in over three seconds and then opens either
 * the introduction or the main screen. onCreate picks the image directory, records screen type and
 * system version in the "common_sp" preferences, starts push registration unless disabled, and
 * schedules a timer whose message reaches the handler on the UI thread. The handler shows the most
 * recent file from the image directory, or the bundled drawable, and starts the fade; the fade's
 * end triggers redirectTo. The launch-image request is only sent from onDestroy, so a newly
 * downloaded picture is written to disk for a later start rather than shown now.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.util.BaiduPushUtil;
import com.galvirel.cbh21mobile.util.BitmapUtil;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 启动界面，加载推送消息和启动图片
 */
public class LaunchActivity extends BaseActivity {
	private static final String tag = "LaunchActivity-->";
	private static final Long interval = 25200000L; // 7*60*60*1000毫秒 7个小时清除一次缓存
	private static final Long limitedSize = 10485760L; // 10M限制下清除缓存
	
	private ImageView launch_foot;//初始启动图
	private ImageView iv;//本地图片
	
	private BasePostRequest request;//请求对象
	private String picUrl;//网络图片链接
	private String picSavePath = "";//图片本地存储路径
	private SharedPreferencesUtil spu;//配置文件
	RequestQueue requestQueue;//请求队列
	
	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			// animation2Img only sets arg1, but obtainMessage leaves what at 0, so its message
			// lands in case 0.
			switch (msg.what) {
			case 0:
				if (iv == null) {
					iv = (ImageView) findViewById(R.id.launch_img);
				}
				// Without external storage the bundled image is used even if a downloaded one
				// exists in the cache-dir fallback path.
				if (FileTools.checkSDcardMounted()) {
					File file = FileTools.getLastFile(picSavePath);
					if (file == null) {
						iv.setBackgroundResource(R.drawable.launch);
					} else {
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						Drawable d = Drawable.createFromPath(file.getPath());
						
						BitmapFactory.Options options=new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						// With inJustDecodeBounds set, only the dimensions are filled into
						// options; no bitmap is allocated.
						BitmapFactory.decodeFile(file.getPath(), options);
						
						//获取到这个图片的原始宽度和高度
						int imgHeight = options.outHeight;
						int imgWidth = options.outWidth;
						
						iv.setBackground(d);
						//宽度为屏幕宽度，高度为图片高度减30像素
						iv.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels, imgHeight-30));
					}
				} else {
					iv.setBackgroundResource(R.drawable.launch);
				}
				imgAlpha(iv);
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void launchMessagePushService() {
		boolean isPush = true;
		// The push setting defaults to on when the preference has never been stored.
		if(spu!=null){
			isPush = spu.getBoolean("SETTING_PUSH", true);
		}
		if(isPush){
			PushManager.startWork(getApplicationContext(),
					PushConstants.LOGIN_TYPE_API_KEY,
					BaiduPushUtil.getMetaValue(this, "api_key"));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatService.setSessionTimeOut(300);//设置超时时间为300秒
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.launch);
		
		spu = new SharedPreferencesUtil(this, "common_sp");
		
		iv = (ImageView) findViewById(R.id.launch_img);
		launch_foot = (ImageView) findViewById(R.id.launch_foot);
		launch_foot.setVisibility(View.GONE);
		
		// 首先获取图片存放的本地根目录，从根目录读取最后的文件
		if (FileTools.checkSDcardMounted()) {
			// The directory choice here decides both where downloads are saved and where the
			// handler looks for the last image.
			picSavePath = getExternalFilesDir("com.galvirel.cbh21mobile")+ "/" + "launch";
		}else {
			picSavePath = getCacheDir().getPath() + "/"+ "launch";
		}
		int type = MyUtil.getScreenType(this);
		spu.putInt("screenType", type);//屏幕类型
		String sysVersion = MyUtil.getSystemVersion();
		spu.putString("systemVersion", sysVersion);//系统版本
		
		//向百度注册设备
		launchMessagePushService();
		
		animation2Img();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sending the request here means onCreate never waits on the network; the result only
		// affects later launches.
		requestLaunch();
	}

	private void animation2Img() {
		// 0.8S
		Timer tExit = new Timer();
		// Fires once after 800 ms; the timer thread is not cancelled if the activity goes away
		// first.
		tExit.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg=handler.obtainMessage();
				msg.arg1 = 0;
				handler.sendMessage(msg);
			}
		}, 800);
	}

	/**
	 * 发送获取启动图请求
	 */
	private void requestLaunch() {
		Map<String, String> params = new RequestParamsUtil(this).getLaunchParams();
		if (requestQueue == null) {
			requestQueue = CBH21Application.getInstance().getRequestQueue();
		}
				// 请求启动图链接
				request = new BasePostRequest(
						LaunchActivity.this,
						"http://api.newsportal.example/api.php?m=launch/launch.smpauth",ResponseListener,ResponseErrorListener);
		request.setParams(params);
		requestQueue.add(request);
	}
	
	/**
	 * 获取网络返回图片链接
	 */
	private Response.Listener<String> ResponseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			try {
				// An empty or null body is only logged; a missing "data" object throws
				// NullPointerException, which the catch below swallows.
				if (response != null && !response.equals("")) {
					JSONObject obj = new JSONObject(response);
					if (obj.optString("errno").equals("0")) {
						JSONObject data = obj.optJSONObject("data");
						picUrl = data.optString("picUrl");
						if (picUrl != null && !picUrl.equals("")) {
							downloadPic();
						}
					}
				}else {
					MyUtil.writeLog(tag+"response is null or empty");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 判断是否清理图片缓存
	 */
	private void isTime2ClearCache() {
		Long lastTime = spu.getLong("LAST_TIME", System.currentTimeMillis());
		File cacheDir = new File(getCacheDir().getPath());
		// LAST_TIME defaults to now, so on the first run only the size check can trigger clearing;
		// for example, 8 hours since the stored time exceeds 25200000 ms and clears.
		if (System.currentTimeMillis() - lastTime > interval || FileTools.getFileSize(cacheDir) > limitedSize) {
			FileTools.clearCacheFolder(cacheDir, System.currentTimeMillis());
		}
		spu.putLong("LAST_TIME", System.currentTimeMillis());
	}

	// 图片渐进渐出
	private void imgAlpha(View view) {
		// Opacity goes from 0.2 to 1.0 over 3000 ms; navigation waits for this to end, so total
		// splash time is about 3.8 s.
		AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
		aa.setDuration(3000);
		view.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				redirectTo();
			}
		});
	}

	/**
	 * 转向主页面
	 */
	private void redirectTo() {
		// 获取当前应用的版本号
		PackageManager pm = getPackageManager();
		int versionCode;
		try {
			versionCode = pm.getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Falling back to the stored value makes the comparison below false, so a lookup
			// failure always leads to the main screen.
			versionCode = spu.getInt("VERSION_CODE",199);
		}
		Intent intent = new Intent();
		// With no stored code the default 199 is used: installed code 205 gives 205 > 199, shows
		// the introduction and stores 205; the next start compares 205 > 205 and goes to the main
		// screen.
		if (versionCode > spu.getInt("VERSION_CODE",199)) {
			// 有更新版本，进入引导页面
			intent.setClass(this, IntroductionActivity.class);
			spu.putInt("VERSION_CODE", versionCode);
		} else {
			// 进入主页
			intent.setClass(this, MainActivity.class);
		}
		startActivity(intent);
		MyUtil.setActivityAnimation(this);
		// Finishing here triggers onDestroy and so the launch-image request.
		finish();
	}

	// 下载要加载的图片
	private void downloadPic() {
		if (FileTools.checkSDcardMounted()) {
			// Re-checked because this runs from the network callback, after picUrl was set there.
			if (TextUtils.isEmpty(picUrl)) return;
			
			final String name = MyUtil.getFormatUrl(picUrl);
			final File file = new File(picSavePath + "/", name);
			
			// 本地存储的图片
			if (file.exists() && file.length() > 0)
				return;
			
			ImageLoader loader = CBH21Application.getInstance().getImageLoader();
			loader.get(picUrl, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response,boolean isImmediate) {
					// Volley's ImageLoader can call back immediately with a null bitmap before the
					// real result, so this branch may run ahead of a later call that saves the
					// image.
					if (response.getBitmap() != null) {
						BitmapUtil.saveImg(response.getBitmap(),picSavePath + "/", name);
					} else {
						FileTools.clearCacheFolder(file,System.currentTimeMillis());
					}
				}
				
				@Override
				public void onErrorResponse(VolleyError error) {}
			});
		}
	}
	
	//获取启动图下图片失败回调
	private Response.ErrorListener ResponseErrorListener=new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Failure is only logged; the splash flow is unaffected because navigation never
			// depends on this request.
			Logger.v(tag, "errorListener: "+error.getLocalizedMessage());
		}
	};
	
	/**
	 * 启动过程中屏蔽返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key keeps the user on the splash until redirectTo runs.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
