/*
 * Shows a sign-up form, checks its fields in a fixed order and stops at the first failure with a
 * toast. When every check passes, it posts the fields along with any third-party platform
 * identifiers taken from the launching intent. A progress dialog stays up while the request is
 * queued. Closing that dialog cancels every request tagged with this activity, and a reply is
 * handled only while the dialog is still showing. On success it stores the token and chosen user
 * fields in "account_info" preferences, keeps the raw user-info JSON on the application and sets
 * RESULT_OK. It then either offers phone verification or starts the messaging service and closes.
 */
package com.galvirel.cbh21mobile.ui.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.entity.BaseResult;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.account.entity.UserInfo;
import com.galvirel.cbh21mobile.ui.account.entity.UserResult;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.im.GetAuthCodeActivity;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity implements OnClickListener {
    /**
     * Prefix for lines written through MyUtil.writeLog, so they can be traced to this screen.
     */
    private static final String tag = "RegisterActivity-->";

    private EditText mUserName, mNickname, mPassword, mPassword2, mEmail;

    private RequestQueue mRequestQueue;

    private ProgressDialog mDialog;

    // 是否是通过第三方登录
    private String mPlatformId = "0";// 表示非第三方登录 ，第三方的话要把要把第三方的platformId传过来
    /**
     * Stays empty unless a non-zero platformId came with a nickname; initView copies it into the
     * nickname field.
     */
    private String mPlatformNickname = "";
    /**
     * "0" means no third-party user id; it is sent as platformUserId either way.
     */
    private String mPlatformUserNameId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register);
        // initData must run before initView, because initView prefills the nickname field from
        // mPlatformNickname.
        initData();
        initView();

        // The queue is shared from the application object; requests are cancelled by their tag,
        // which is this activity, not by clearing the queue.
        mRequestQueue = CBH21Application.getInstance().getRequestQueue();

        mDialog = new ProgressDialog(this);
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.setIndeterminate(false);
        mDialog.setMessage(getString(R.string.register_ing));
        // Cancelling by this activity's tag matches setTag(this) in executeRequest, so closing the
        // dialog, for example with the back key, abandons the pending registration.
        mDialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mRequestQueue != null) {
                    mRequestQueue.cancelAll(RegisterActivity.this);
                }
            }
        });

    }

    /**
     * A missing or empty platformId becomes "0", meaning a normal sign-up. The nickname and userId
     * extras are read only for other platform ids, with empty values falling back to "" and "0".
     * For example, platformId "3" with no userId extra sends platformUserId "0".
     */
    private void initData() {
        Intent intent = getIntent();
        mPlatformId = intent.getStringExtra("platformId");
        if (TextUtils.isEmpty(mPlatformId)) {
            mPlatformId = "0";
        }
        if (!mPlatformId.equals("0")) {
            mPlatformNickname = intent.getStringExtra("nickname");
            if (TextUtils.isEmpty(mPlatformNickname)) {
                mPlatformNickname = "";
            }
            mPlatformUserNameId = intent.getStringExtra("userId");
            if (TextUtils.isEmpty(mPlatformUserNameId)) {
                mPlatformUserNameId = "0";
            }
        }

        Logger.d("mPlatformId", mPlatformId);
        Logger.d("mPlatformNickname", mPlatformNickname);
        Logger.d("mPlatformUserNameId", mPlatformUserNameId);
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(getResources().getString(R.string.sign_up));
        findViewById(R.id.title_reply_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.title_back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without setting a result, so the caller keeps the default cancelled
                // result.
                finish();

                // 动画
                MyUtil.setActivityAnimation(RegisterActivity.this);
            }
        });
        mUserName = (EditText) findViewById(R.id.user_name);
        mNickname = (EditText) findViewById(R.id.nickname);
        mNickname.setText(mPlatformNickname);
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mPassword2 = (EditText) findViewById(R.id.password2);
        findViewById(R.id.register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.register:
            // Each check returns on the first failure, so the user sees one error at a time.
            // Values are trimmed both for checking and for sending, so " bob " is checked and sent
            // as "bob".
            Editable username = mUserName.getText();
            if (TextUtils.isEmpty(username)
                    || !MyUtil.checkUserName(username.toString().trim())) {
                MyUtil.toastShort(this, "用户名不正确");
                return;
            }

            Editable nickname = mNickname.getText();
            // The nickname is held to the same rule as the user name, through checkUserName.
            if (TextUtils.isEmpty(nickname)
                    || !MyUtil.checkUserName(nickname.toString().trim())) {
                MyUtil.toastShort(this, "昵称不正确");
                return;
            }

            Editable email = mEmail.getText();
            if (TextUtils.isEmpty(email)
                    || !MyUtil.isEmail(email.toString().trim())) {
                MyUtil.toastShort(this, "注册邮箱不正确");
                return;
            }

            Editable password = mPassword.getText();
            if (TextUtils.isEmpty(password)
                    || !MyUtil.checkPassword(password.toString().trim())) {
                MyUtil.toastShort(this, "密码不正解");
                return;
            }

            Editable password2 = mPassword2.getText();
            if (TextUtils.isEmpty(username)
                    || !password2.toString().trim().equals(password.toString().trim())) {
                MyUtil.toastShort(this, "两次密码不一样");
                return;
            }
            // These key names are the request fields the register endpoint receives; the platform
            // values come from initData.
            Map<String, String> params = new HashMap<String, String>();
            params.put("userName", username.toString().trim());
            params.put("passWord", password.toString().trim());
            params.put("platformId", mPlatformId);
            params.put("nickName", nickname.toString().trim());
            params.put("email", email.toString().trim());
            params.put("platformUserId", mPlatformUserNameId);
            executeRequest(params);
            break;

        default:
            break;
        }
    }

    /**
     * Shows the progress dialog on the UI thread, first dismissing any dialog already showing. The
     * request is then queued with this activity as its tag, so the dismiss listener and onDestroy
     * can cancel it.
     */
    public void executeRequest(final Map<String, String> params) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                mDialog.show();
            }
        });

        BasePostRequest request = new BasePostRequest(getApplication(),
                "https://api.news-portal.example/api.php?m=register/register.smpauth",
                mResponseListener, mResponseErrorListener);
        request.setParams(params);
        request.setTag(this);
        mRequestQueue.add(request);

    }

    /**
     * A reply that arrives after the dialog was closed is dropped without parsing. executeSucc
     * runs before the dismiss, so it can still open the verification dialog or finish the
     * activity.
     */
    private Response.Listener<String> mResponseListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
            if (mDialog != null && mDialog.isShowing()) {
                executeSucc(response);
                mDialog.dismiss();
            }
        }
    };

    /**
     * The error toast and log line appear even when the dialog was already gone.
     */
    private Response.ErrorListener mResponseErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            Toast.makeText(RegisterActivity.this,
                    getResources().getString(R.string.register_error),
                    Toast.LENGTH_SHORT).show();
            MyUtil.writeLog(tag + error.getLocalizedMessage());
        }
    };

    /**
     * Parsing happens in three layers. The outer BaseResult succeeds only with errno "0". Its data
     * string is parsed into UserResult, and that object's userInfo string is parsed again into
     * UserInfo. A null parse, or an empty token or userInfo, gives an error toast and saves
     * nothing.
     */
    private void executeSucc(String response) {
        // 响应中含有token，不输出内容
        Logger.d("executeSucc", "received");
        BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);

        if (null == baseResult) {
            Toast.makeText(RegisterActivity.this,
                    getResources().getString(R.string.register_error),
                    Toast.LENGTH_SHORT).show();

        } else {
            Logger.d("baseResult.msg", baseResult.msg);
            if (baseResult.errno.equals("0")) {// 表示成功
                UserResult result = JsonUtil.parseJson(baseResult.data,
                        UserResult.class);
                if (result == null || TextUtils.isEmpty(result._tk)
                        || TextUtils.isEmpty(result.userInfo)) {

                    Toast.makeText(RegisterActivity.this,
                            getResources().getString(R.string.register_error),
                            Toast.LENGTH_SHORT).show();

                } else {
                    // 保存个人信息到SharedPreferences
                    SharedPreferencesUtil util = new SharedPreferencesUtil(
                            this, "account_info");
                    // The token is saved before any user field is checked, so it is kept even if
                    // the UserInfo parse fails.
                    util.putString("user_token", result._tk);
                    // 用户信息保存到application里
                    CBH21Application application = (CBH21Application) getApplication();
                    // The application keeps the unparsed JSON string, not the UserInfo object.
                    application.setUserInfo(result.userInfo);
                    UserInfo userInfo = JsonUtil.parseJson(result.userInfo,
                            UserInfo.class);
                    // Each field is stored only when it is non-empty, and it is trimmed first;
                    // empty fields leave any earlier preference value as it was.
                    if (userInfo != null
                            && !TextUtils.isEmpty(userInfo.userId)) {
                        Logger.d("info.userId", userInfo.userId);
                        util.putString("user_id", userInfo.userId.trim());
                    }
                    if (userInfo != null
                            && !TextUtils.isEmpty(userInfo.userName)) {
                        Logger.d("info.userName", userInfo.userName);
                        util.putString("user_name", userInfo.userName.trim());
                    }
                    if (userInfo != null && !TextUtils.isEmpty(userInfo.uuid)) {
                        Logger.d("info.uuid", userInfo.uuid);
                        util.putString("uuid", userInfo.uuid.trim());
                    }

                    // Set before either branch, so the caller sees success whether the user goes
                    // on to verification, cancels it, or the screen closes directly.
                    setResult(RESULT_OK);

                    // A failed UserInfo parse also takes this branch, because userInfo is null.
                    if (userInfo == null
                            || TextUtils.isEmpty(userInfo.phoneNum)
                            || TextUtils.isEmpty(userInfo.userId)) {
                        // 验证手机
                        showVerifyDialog();
                        MyUtil.writeLog(tag + "showVerifydialog");
                    } else {
                        Logger.d("info.phoneNum", userInfo.phoneNum);
                        // The phone number is stored under a key supplied by the application
                        // object, not a fixed name.
                        util.putString(
                                CBH21Application.getInstance().getUserId_2(),
                                userInfo.phoneNum.trim());
                        // startIMService
                        startService(new Intent(RegisterActivity.this,
                                XMPPService.class));

                        finish();
                    }
                }

            } else {
                MyUtil.toastShort(this,
                        getResources().getString(R.string.register_error));
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled Volley requests deliver no callback, so no listener runs against the destroyed
        // activity.
        mRequestQueue.cancelAll(this);
    }

    // 验证
    private void showVerifyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(
                R.string.confirm_verify_phone_num));
        builder.setPositiveButton(
                getResources().getString(R.string.confirm), yes);
        builder.setNegativeButton(getResources().getString(R.string.cancel), no);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // 注册to 短信验证
    private DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent it = new Intent(RegisterActivity.this,
                    GetAuthCodeActivity.class);
            startActivity(it);
            finish();
        }
    };

    // 取消
    private DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            RegisterActivity.this.finish();
        }
    };
}
