/*
 * Shows a modal dialog carrying the text from the intent's "msg" extra. From creation to
 * destruction it stays in XMPPService's activity list, and it reports resume and pause to the
 * service's handler. Both buttons finish every tracked activity, stop XMPPService and clear the
 * stored user; the positive one also opens LoginActivity with redirectType 1.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.account.LoginActivity;
import com.galvirel.cbh21mobile.ui.base.FontChangeActivity;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.util.MyUtil;

public class DialogActivity extends FontChangeActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering lets XMPPService.finishAllActivity close this activity along with the
		// others.
		XMPPService.addActivity(this);
	}
	
	 @Override
	    protected void onResume() {
	        super.onResume();
	        // The handler may not exist, so resume and pause are only reported when it is set.
	        if (XMPPService.mActivityHandler != null) {
	        	XMPPService.mActivityHandler.activityOnResume();
	        }
	        // The dialog is built and shown again on every resume.
	        AlertDialog builder = new AlertDialog.Builder(this,R.style.my_dialog)
	                .setTitle(R.string.hint)
	                .setMessage(getIntent().getStringExtra("msg"))
	                .setPositiveButton(R.string.repeat_login, new DialogInterface.OnClickListener() {
	                    
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        // Tracked activities are finished before LoginActivity starts, so the
	                        // login screen is not among those closed.
	                        XMPPService.finishAllActivity();
	                        Intent intent = new Intent(DialogActivity.this,LoginActivity.class);
	                        intent.putExtra("redirectType", 1);
	                        startActivity(intent);
	                        Intent in = new Intent(DialogActivity.this, XMPPService.class);
	                        stopService(in);
	                        CBH21Application.getInstance().clearUser();
	                        MyUtil.setActivityAnimation(DialogActivity.this);
	                    }
	                })
	                .setNegativeButton(R.string.cancel,
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                            	XMPPService.finishAllActivity();
                                    Intent in = new Intent(DialogActivity.this, XMPPService.class);
                                    stopService(in);
                                    CBH21Application.getInstance().clearUser();
                                    MyUtil.setBackActivityAnimation(DialogActivity.this);
	                            }
	                        }).create();
	        // Neither outside touches nor back dismiss the dialog, so only its two buttons close
	        // it.
	        builder.setCanceledOnTouchOutside(false);
	        builder.setCancelable(false);
	        builder.show();
	    }
	    
	    @Override
	    protected void onPause() {
	        super.onPause();
	        if (XMPPService.mActivityHandler != null) {
	        	XMPPService.mActivityHandler.activityOnPause();
	        }
	    }
	    
	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Removing it keeps the service's list from holding a destroyed activity.
	        XMPPService.removeActivity(this);
	    }
}
