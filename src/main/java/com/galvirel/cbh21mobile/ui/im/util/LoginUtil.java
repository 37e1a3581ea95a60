package com.galvirel.cbh21mobile.ui.im.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.im.GetAuthCodeActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

/**
 * Asks the user to confirm phone verification in a dialog. Confirming opens GetAuthCodeActivity
 * with redirectType 1 and the held NewsEntity, plays the transition animation and closes the
 * dialog. Cancelling only closes it.
 */
public class LoginUtil {
	private Context context;
	private NewsEntity newsEntity;

	public LoginUtil(Context context) {
		this.context = context;
	}

	/**
	 * Use this constructor when the verification screen needs the article. With the other one, the
	 * extra is sent as null.
	 */
	public LoginUtil(Context context,NewsEntity newsEntity) {
		this.context = context;
		this.newsEntity = newsEntity;
	}

	public void showVerifyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The Context must be able to host a dialog, such as an Activity, for show() to display
		// it.
		builder.setMessage(context.getResources().getString(R.string.confirm_verify_phone_num));
		builder.setPositiveButton(context.getResources().getString(R.string.confirm), yes);
		builder.setNegativeButton(context.getResources().getString(R.string.cancel), no);
		builder.create().show();
	}

	/**
	 * This public listener is created with the instance, so it uses whatever context and
	 * newsEntity the constructor set.
	 */
	public DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent it = new Intent(context, GetAuthCodeActivity.class);
			it.putExtra("redirectType", 1);
			it.putExtra("NewsEntity", newsEntity);
			context.startActivity(it);
			MyUtil.setActivityAnimation(context);
			dialog.dismiss();
		}
	};
	public DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

}
