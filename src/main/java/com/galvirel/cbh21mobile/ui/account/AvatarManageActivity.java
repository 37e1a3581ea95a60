/*
 * Lets the user replace their avatar with an album image or a camera photo. onClick starts the
 * picker or camera for a result, and onActivityResult turns the returned data into a bitmap, crops
 * it to an AVATAR_SIZE square and calls upload. upload JPEG-compresses the bitmap and hands the
 * bytes to UploadUtil on a background thread. The reply comes back through mHandler on the main
 * thread, which closes the progress dialog and, on success, passes the response to uploadSucc.
 * mNewIcon carries the cropped bitmap from the result step to uploadSucc, where it becomes the
 * application's user icon and the shown image.
 */
package com.galvirel.cbh21mobile.ui.account;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.entity.BaseResult;
import com.galvirel.cbh21mobile.network.UploadUtil;
import com.galvirel.cbh21mobile.ui.account.entity.UserInfo;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.ScalingUtilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 设置头像：从相册选择或拍照，上传到服务器后保存并显示新头像
 */
public class AvatarManageActivity extends BaseActivity implements View.OnClickListener {

	private static final String tag = "AvatarManageActivity-->";
	private static final int REQUEST_ALBUM = 1;// 相册
	private static final int REQUEST_CAMERA = 2;// 拍照
	/**
	 * Both the sampling target in decodeUri and the side of the square the result is cropped to;
	 * the camera thumbnail skips sampling and is only cropped.
	 */
	private static final int AVATAR_SIZE = 200;// 上传头像的边长(像素)

	private ImageView mAvatar;
	private ProgressDialog mDialog;
	/**
	 * Set in onActivityResult and read in uploadSucc when the reply arrives, so it holds the
	 * bitmap of the most recently chosen image.
	 */
	private Bitmap mNewIcon;// 正在上传的头像
	/**
	 * Only upload reads this flag, before it shows the dialog; onDestroy clears it.
	 */
	private boolean isActivityRunning = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_avatar_manage);
		initView();
		// Built once and reused by every upload; it is not cancelable, so it stays until mHandler
		// dismisses it on either outcome.
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setCancelable(false);
		mDialog.setMessage(getString(R.string.upload_ing));
	}

	private void initView() {
		TitleBarLayout titleBarLayout = (TitleBarLayout) findViewById(R.id.title_bar);
		titleBarLayout.setTitle(R.string.set_head);
		titleBarLayout.setLeftIv(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				MyUtil.setBackActivityAnimation(AvatarManageActivity.this);
			}
		});
		mAvatar = (ImageView) findViewById(R.id.imge);
		// 当前头像(菜单中已加载的，未加载时为默认头像)
		mAvatar.setImageBitmap(CBH21Application.getInstance().getUserIcon());
		findViewById(R.id.photo).setOnClickListener(this);
		findViewById(R.id.camera).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		try {
			switch (v.getId()) {
			case R.id.photo:// 从相册选择
				intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_ALBUM);
				break;
			case R.id.camera:// 拍照
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, REQUEST_CAMERA);
				break;
			default:
				break;
			}
		} catch (ActivityNotFoundException e) {
			// Reached when no installed app handles the pick or capture intent; the user sees the
			// same failure toast as for a failed upload.
			MyUtil.writeLog(tag + "onClick: " + e.toString());
			MyUtil.toastShort(this, getString(R.string.upload_fail));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or camera, or a missing result intent, ends here without any message.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Bitmap bitmap = null;
		if (requestCode == REQUEST_ALBUM) {
			bitmap = decodeUri(data.getData());
		} else if (requestCode == REQUEST_CAMERA) {
			// 未指定输出文件时，相机把照片的缩略图放在"data"中
			Bundle extras = data.getExtras();
			// The type check guards the cast: no thumbnail, or something other than a Bitmap under
			// data, leaves bitmap null and leads to the failure toast.
			if (extras != null && extras.get("data") instanceof Bitmap) {
				bitmap = (Bitmap) extras.get("data");
			}
		}
		if (bitmap == null) {
			MyUtil.toastShort(this, getString(R.string.upload_fail));
			return;
		}
		// 裁成正方形
		mNewIcon = ScalingUtilities.createScaledBitmap(bitmap, AVATAR_SIZE,
				AVATAR_SIZE, ScalingUtilities.ScalingLogic.CROP);
		// mNewIcon is set before upload so uploadSucc shows the same bitmap that was compressed
		// and sent.
		upload(mNewIcon);
	}

	/**
	 * 读取相册中的图片，按头像大小缩小采样
	 */
	private Bitmap decodeUri(Uri uri) {
		if (uri == null) {
			return null;
		}
		InputStream is = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size and returns no bitmap, so a second stream
			// is opened for the real decode.
			options.inJustDecodeBounds = true;
			is = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();
			// Doubles the sample while both halved sides stay at least AVATAR_SIZE, so the decoded
			// image is never smaller than the crop. Example: 1600x1200 gives 2, then 4; at 8,
			// 1200/8 = 150 < 200, so 4 is kept and about 400x300 is decoded. A side under 400
			// keeps 1.
			int sample = 1;
			while (options.outWidth / (sample * 2) >= AVATAR_SIZE
					&& options.outHeight / (sample * 2) >= AVATAR_SIZE) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			is = getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(is, null, options);
		} catch (Exception e) {
			MyUtil.writeLog(tag + "decodeUri: " + e.toString());
			// Any exception returns null, which onActivityResult turns into the failure toast.
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 在后台线程上传，结果由mHandler处理
	 */
	private void upload(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The bytes are captured in a final array so the background Runnable can use them.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		final byte[] iconBytes = baos.toByteArray();
		if (isActivityRunning && !mDialog.isShowing()) {
			mDialog.show();
		}
		CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {

			@Override
			public void run() {
				UploadUtil.uploadIcon(getApplicationContext(), iconBytes,
						Constant.USER_FIGURE, mHandler);
			}
		});
	}

	/**
	 * Built with the no-argument constructor while the activity is constructed, so its messages
	 * run on the main looper and handleMessage may touch views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			switch (msg.what) {
			case Constant.UPLOAD_SUCCESS:
				uploadSucc((String) msg.obj);
				break;
			case Constant.UPLOAD_FAILURE:
			// Any code other than UPLOAD_SUCCESS is treated as a failure.
			default:
				MyUtil.toastShort(AvatarManageActivity.this,
						getString(R.string.upload_fail));
				break;
			}
		}
	};

	/**
	 * 上传成功：保存服务器返回的头像地址，显示新头像
	 */
	private void uploadSucc(String response) {
		Logger.d(tag, response);
		BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);
		// Success is errno "0". A reply that doesn't parse, or any other errno, shows the server's
		// msg when present (else the generic text) and keeps the old avatar.
		if (baseResult == null || !"0".equals(baseResult.errno)) {
			String msg = baseResult == null || TextUtils.isEmpty(baseResult.msg) ? getString(R.string.upload_fail)
					: baseResult.msg;
			MyUtil.toastShort(this, msg);
			return;
		}
		CBH21Application application = CBH21Application.getInstance();
		try {
			// A missing picUrl key gives an empty string, and then the stored user info is left
			// unchanged.
			String picUrl = new JSONObject(baseResult.data).optString("picUrl");
			UserInfo userInfo = application.getUserInfo();
			if (userInfo != null && !TextUtils.isEmpty(picUrl)) {
				userInfo.picUrl = picUrl;
				// 保存并广播用户信息的变化，菜单据此重新加载头像
				application.setUserInfo(userInfo);
			}
		} catch (Exception e) {
			// A data field that isn't JSON is only logged; the new icon is still shown below.
			MyUtil.writeLog(tag + "uploadSucc: " + e.toString());
		}
		application.setUserIcon(mNewIcon);
		mAvatar.setImageBitmap(mNewIcon);
		MyUtil.toastShort(this, getString(R.string.upload_succeed));
		// Tells a screen that started this one for a result that the avatar changed.
		setResult(RESULT_OK);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivityRunning = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MyUtil.setBackActivityAnimation(this);
	}
}
