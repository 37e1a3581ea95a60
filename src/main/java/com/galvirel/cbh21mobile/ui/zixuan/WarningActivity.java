/*
 * Lets a logged-in user set price and daily-change alerts for one stock and submit them to the
 * server. start opens the screen only when a token exists and otherwise offers login. onCreate
 * reads the StockDetailsInfo extra and loadData posts for the latest quote. After a good quote,
 * MyAsyncTask reads the saved alert settings from the local database and fills the form. The
 * complete button runs execute, which validates each checked field against newestValue, writes it
 * into mInfo and posts it as JSON. Every request is tagged with the activity, so closing its
 * progress dialog cancels whatever is still queued.
 */
package com.galvirel.cbh21mobile.ui.zixuan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.android.pushservice.PushManager;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.common.executor.AsyncTaskExecInterface;
import com.galvirel.cbh21mobile.common.executor.AsyncTaskExecManager;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.entity.BaseResult;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.account.LoginActivity;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.zixuan.entity.StockBets;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both listener interfaces link each of the three input fields to its checkbox: focusing a field
 * checks its box, and checking a box focuses its field.
 */
public class WarningActivity extends BaseActivity implements View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener {

    private EditText goUp;
    private EditText goDown;
    private EditText dayChange;

    private TextView name;
    private TextView newest;
    private TextView code;
    private TextView changerate;
    /**
     * Latest price from the quote response, 0 until it loads; checkInput requires the go-up price
     * to be at least this value and the go-down price at most this value.
     */
    private float newestValue;

    /**
     * Boxes 1 to 3 pair with goUp, goDown and dayChange; boxes 4 and 5 are written into
     * mInfo.isNotice and mInfo.isNews as "1" or "0".
     */
    private CheckBox checkBox1;
    private CheckBox checkBox2;
    private CheckBox checkBox3;
    private CheckBox checkBox4;
    private CheckBox checkBox5;

    private RequestQueue mRequestQueue;

    /**
     * The stock passed in the intent, also used as the outgoing model: checkInput and execute
     * overwrite its alert fields before they are posted and saved.
     */
    private StockDetailsInfo mInfo;
    
    /**
     * Assigned only after a successful quote; while it is null, MyAsyncTask returns null and the
     * activity shows a toast and finishes.
     */
    private SelfStockDBHelper mDbHelper;
    
    private TitleBarLayout mTitleBar;
    
    private ProgressDialog mDialog;


    private AsyncTaskExecInterface mAsyncTaskExecInterface;

    /**
     * With an empty token the login prompt is shown instead; otherwise the info goes into the
     * "info" extra that onCreate reads back.
     */
    public static void start(Activity context, StockDetailsInfo info) {
        String token = ((CBH21Application) context.getApplicationContext()).getToken();
        if (TextUtils.isEmpty(token)) {
            showDialog(context);
            return;
        }

        Intent intent = new Intent(context, WarningActivity.class);
        intent.putExtra("info", info);
        context.startActivity(intent);
    }

    /**
     * The sign-in button starts LoginActivity for a result on the calling activity, using
     * Constant.SET_WARNING_REQUEST_CODE, so the caller receives that result; cancel only dismisses
     * the prompt.
     */
    protected static void showDialog(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.stock_hint_desc);
        builder.setTitle(R.string.hint);
        builder.setPositiveButton(R.string.sign_in, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivityForResult(intent, Constant.SET_WARNING_REQUEST_CODE);
            }
        });

        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stock_warining);
        // initView must run before initListener, because the listeners attach to the views it
        // looks up.
        initView();
        
        initListener();

        
        // loadData dereferences mInfo, so it runs only when the extra is present; a missing extra
        // shows the failure dialog instead.
        mInfo = (StockDetailsInfo) getIntent().getSerializableExtra("info");
        Logger.d("onCreate", mInfo);
        if (mInfo != null) {
            name.setText(mInfo.marketName);
            code.setText(mInfo.marketId);
            loadData();
        } else {
            showDialogMsg();
        }
    }

    /**
     * Posts for the stock's latest quote behind a progress dialog. Every failure path ends in
     * showDialogMsg, whose cancel closes the activity.
     */
    private void loadData() {

        mDialog =
                new ProgressDialog(this);
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.setIndeterminate(false);
        // Touches outside the dialog are ignored, so only the back key cancels it; that cancels
        // the tagged requests so their callbacks are not delivered.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (mRequestQueue != null) {
                    mRequestQueue.cancelAll(WarningActivity.this);
                }
                Logger.d("onCancel", "");
                showDialogMsg();
            }
        });
        mDialog.show();
        String urlString = "http://api.stocknews.example/api.php?m=stockBets/stockBets.smpauth";
        BasePostRequest mRequest =
                new BasePostRequest(this, urlString,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                Logger.d("response", response);
                                // The response is used only while the progress dialog is still
                                // showing; if the dialog is gone, the reply is treated as a
                                // failure.
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                    BaseResult baseResult =
                                            JsonUtil.parseJson(response,
                                                    BaseResult.class);
                                    if (baseResult == null) {
                                        showDialogMsg();
                                        return;
                                    }
                                    // An empty errno is accepted; only a non-empty value other
                                    // than "0" fails. For example, "" passes and "2" fails.
                                    if (!TextUtils.isEmpty(baseResult.errno)
                                            && !baseResult.errno.equals("0")) {
                                        showDialogMsg();
                                        return;
                                    }
                                    if (TextUtils.isEmpty(baseResult.data)) {
                                        showDialogMsg();
                                        return;
                                    }

                                    // The same raw response is parsed a second time, here into
                                    // StockBets for the price fields.
                                    StockBets soBets =
                                            JsonParser.parseStockBets(response);
                                    if (soBets == null) {
                                        showDialogMsg();
                                        return;
                                    }
                                    Logger.d("soBets", soBets.getChangeRate());

                                    // The executor and database helper are created only here, so
                                    // the saved settings are read only after a good quote.
                                    AsyncTaskExecManager taskExecManager = new AsyncTaskExecManager();
                                    mAsyncTaskExecInterface = taskExecManager.build();

                                    mDbHelper = SelfStockDBHelper.getInstance(getApplicationContext());

                                    // queryInfo runs off the main thread with mInfo; onPostExecute
                                    // then fills the form on the main thread.
                                    mAsyncTaskExecInterface.execute(new MyAsyncTask(), mInfo);

                                    newestValue = soBets.getNewestValue();
                                    newest.setText(String.valueOf(newestValue));
                                    changerate.setText(soBets
                                            .getsChangeRate());
                                    Logger.d("mInfo", mInfo);
                                } else {
                                    showDialogMsg();
                                }

                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                                showDialogMsg();
                            }
                        });

        // The quote request is keyed by the stock's type and marketId.
        Map<String, String> params =
                RequestParamsUtil.getStockBetsRequestParams(
                        mInfo.type,
                        mInfo.marketId);
        mRequest.setParams(params);
        // The tag lets cancelAll(this) in the dialog listeners reach this request.
        mRequest.setTag(this);

        // The queue comes from the application and is kept in the field, so execute reuses it.
        if (mRequestQueue == null) {
            mRequestQueue =
                    CBH21Application.getInstance().getRequestQueue();
        }
        mRequestQueue.add(mRequest);
    }

    private void initView() {
    	mTitleBar = (TitleBarLayout) findViewById(R.id.title_bar);
    	mTitleBar.setTitle(R.string.warning_settings);
    	mTitleBar.setLeftIconSize(0, 0);
    	// The left title button, labelled complete, is the only trigger for submitting the alerts.
    	mTitleBar.setLeftBtn(R.drawable.reply_count_bg, R.string.complete, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				execute();	
			}
		});
        goUp = (EditText) findViewById(R.id.go_up);
        goDown = (EditText) findViewById(R.id.go_down);
        dayChange = (EditText) findViewById(R.id.day_change);

        name = (TextView) findViewById(R.id.name);
        newest = (TextView) findViewById(R.id.newest);
        code = (TextView) findViewById(R.id.code);
        changerate = (TextView) findViewById(R.id.changerate);

        checkBox1 = (CheckBox) findViewById(R.id.checkbox1);
        checkBox2 = (CheckBox) findViewById(R.id.checkbox2);
        checkBox3 = (CheckBox) findViewById(R.id.checkbox3);
        checkBox4 = (CheckBox) findViewById(R.id.checkbox4);
        checkBox5 = (CheckBox) findViewById(R.id.checkbox5);
    }

    private void initListener() {
        // Price fields allow up to 6 integer digits and 3 decimals, and the day-change field 2 and
        // 2. For example, typing a seventh integer digit in goUp removes the digit just typed.
        goUp.addTextChangedListener(new MyTextWatcher(6, 3, null));
        goUp.setOnFocusChangeListener(this);
        goDown.addTextChangedListener(new MyTextWatcher(6, 3, null));
        goDown.setOnFocusChangeListener(this);
        dayChange.addTextChangedListener(new MyTextWatcher(2, 2, null));
        dayChange.setOnFocusChangeListener(this);

        // Only the three boxes paired with input fields get this listener.
        checkBox1.setOnCheckedChangeListener(this);
        checkBox2.setOnCheckedChangeListener(this);
        checkBox3.setOnCheckedChangeListener(this);
    }

    class MyAsyncTask extends AsyncTask<StockDetailsInfo, Void, StockDetailsInfo> {
        
        @Override
        protected StockDetailsInfo doInBackground(StockDetailsInfo... params) {
            // Looks up the stored row matching the passed info; a null helper gives a null result.
            return mDbHelper == null ? null : mDbHelper.queryInfo(params[0]);
        }

        @Override
        protected void onPostExecute(StockDetailsInfo result) {

            // A null result means nothing could be read, so the activity shows a toast and
            // finishes.
            if (result != null) {
                parseState(result.heightPrice, goUp, checkBox1);
                parseState(result.lowPrice, goDown, checkBox2);
                parseState(result.todayChangeRate, dayChange, checkBox3);

                // Only the exact string "1" checks the box; null, empty or any other value
                // unchecks it.
                if (!TextUtils.isEmpty(result.isNotice) && "1".equals(result.isNotice)) {
                    checkBox4.setChecked(true);
                } else {
                    checkBox4.setChecked(false);
                }

                if (!TextUtils.isEmpty(result.isNews) && "1".equals(result.isNews)) {
                    checkBox5.setChecked(true);
                } else {
                    checkBox5.setChecked(false);
                }
                
                // Copies the stored latestTime into mInfo, so the object that execute later posts
                // and passes to update carries it.
                mInfo.latestTime = result.latestTime;
            } else {
            	MyUtil.toastShort(WarningActivity.this, "连接服务器失败");
                finish();
            }
        }

        /**
         * Fills a field and checks its box only for a numeric value above zero. For example, "0"
         * or "" leaves the field empty and the box unchanged. Checking the box also fires
         * onCheckedChanged, which focuses the field.
         */
        private void parseState(String value, EditText editText, CheckBox checkBox) {
            if (!TextUtils.isEmpty(value) && MyUtil.isNumeric(value) && Float.parseFloat(value) > 0) {
                editText.setText(value);
                checkBox.setChecked(true);
            }
        }

    };

    /**
     * The three checks short-circuit in order: the first failing field stops the submit, and later
     * fields are not validated or written into mInfo.
     */
    private void execute() {
        if (!checkInput(goUp, checkBox1) 
                || !checkInput(goDown, checkBox2)
                || !checkInput(dayChange, checkBox3)) {
            return;
        }
        if (checkBox4.isChecked()) {
            mInfo.isNotice = "1";
        } else {
            mInfo.isNotice = "0";
        }

        if (checkBox5.isChecked()) {
            mInfo.isNews = "1";
        } else {
            mInfo.isNews = "0";
        }
        
        // A new progress dialog replaces the field's earlier one. Dismissing it for any reason
        // cancels every request tagged with this activity.
        mDialog = new ProgressDialog(this);
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.setIndeterminate(false);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mRequestQueue != null) {
                    mRequestQueue.cancelAll(WarningActivity.this);
                }
            }
        });
        mDialog.show();
        
        if (mRequestQueue == null) {
	        mRequestQueue =
	                CBH21Application.getInstance().getRequestQueue();
        }
        
        BasePostRequest request = new BasePostRequest(WarningActivity.this,
                "https://api.stocknews.example/api.php?m=selfStockRemind/selfStockRemind.smpauth",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.d("response", response);
                        // The result is handled only while the dialog still shows. In every case
                        // the activity finishes at the end of the callback.
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                            
                            BaseResult baseResult = JsonUtil.parseJson(
                                    response, BaseResult.class);
                            if (baseResult != null
                                    && !TextUtils.isEmpty(baseResult.errno)) {
                                String errorno = baseResult.errno;
                                // A non-zero errno shows the server message; errno "3" also clears
                                // the stored user in the application.
                                if (!errorno.equals("0")) {
                                    Toast.makeText(WarningActivity.this,
                                    		baseResult.msg,
                                            Toast.LENGTH_SHORT).show();
                                    
                                    if ("3".equals(errorno)) {
                                    	CBH21Application.getInstance().clearUser();
                                    }
                                } else {
                                    // errno is non-empty on this branch, so the toast shows
                                    // baseResult.msg.
                                    Toast.makeText(
                                            WarningActivity.this,
                                            TextUtils
                                                    .isEmpty(baseResult.errno) ? "提交成功"
                                                    : baseResult.msg,
                                            Toast.LENGTH_SHORT).show();
                                    // The push tag joins marketId and type. For example, marketId
                                    // 600000 and type 1 give "stock_600000_1".
                                    List<String> tags = new ArrayList<String>();
                                    tags.add("stock_"+ mInfo.marketId + "_" + mInfo.type);
                                    PushManager.setTags(getApplicationContext(), tags);
                                    
                                    if (mDbHelper != null) {
                                    	mDbHelper.update(mInfo, true);
                                    }
                                    ((CBH21Application)WarningActivity.this.getApplication()).isUserChange = true;
                                }
                            } else {
                                // A null result or an empty errno is reported as a failed submit.
                                Toast.makeText(WarningActivity.this, "提交失败",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(WarningActivity.this, "提交失败",
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });

        // The form posts the login token under "_tk" and the alert settings under "list".
        Map<String, String> map = new HashMap<String, String>();
        map.put("_tk", ((CBH21Application) getApplication()).getToken());
        map.put("list", getListVale());
        request.setParams(map);
        request.setTag(WarningActivity.this);
        mRequestQueue.add(request);
    }
    
    /**
     * Builds a one-element JSON array from mInfo's alert fields, with type sent as a string. If a
     * put throws, the object is never added and "[]" is returned.
     */
    private String getListVale() {
        JSONArray ja = new JSONArray();
        JSONObject json = new JSONObject();
        try {
            json.put("marketId", mInfo.marketId);
            json.put("type", String.valueOf(mInfo.type));
            json.put("heightPrice", mInfo.heightPrice);
            json.put("lowPrice", mInfo.lowPrice);
            json.put("todayChangeRate", mInfo.todayChangeRate);
            json.put("isNotice", mInfo.isNotice);
            json.put("isNews", mInfo.isNews);
            ja.put(json);
        } catch (JSONException e) {
        }
        Logger.d("getListVale", ja.toString());
        return ja.toString();
    }

    /**
     * An unchecked box, or a checked box with an empty field, stores "" for that setting and
     * passes. Otherwise the text is parsed and range-checked. For example, with newestValue 10.5,
     * a go-up of 10 is rejected because 10.5 - 10 > 0, and a go-down of 11 is rejected because
     * 10.5 - 11 < 0.
     */
    private boolean checkInput(EditText editText ,CheckBox checkBox) {
        if (checkBox.isChecked()) {
            Editable editable = editText.getText();
            if (TextUtils.isEmpty(editable)) {
                switch (editText.getId()) {
                case R.id.go_up:
                    mInfo.heightPrice = "";
                    break;
                case R.id.go_down:
                    mInfo.lowPrice = "";
                    break;
                case R.id.day_change:
                    mInfo.todayChangeRate = "";
                    break;
                }
                return true;
            }
            // Focus moves to the field being checked, so a rejection leaves the cursor on the
            // field that failed.
            editText.requestFocus();
            float value = Float.parseFloat(editable.toString());
            switch (editText.getId()) {
            case R.id.go_up: 
                if (value == 0) {
                    showDialogMessageId(R.string.go_up_price_invalid);
                    return false;
                }
                if (newestValue - value > 0) {
                    Toast.makeText(this, R.string.go_up_price_above, Toast.LENGTH_SHORT).show();
                    return false;
                }
                
                mInfo.heightPrice = editable.toString();
                break;
                
           
            case R.id.go_down:
                if (value == 0) {
                    showDialogMessageId(R.string.go_down_price_invalid);

                    return false;
                }
                if (newestValue - value < 0) {
                    Toast.makeText(this, R.string.go_down_price_below, Toast.LENGTH_SHORT).show();
                    return false;
                }
                mInfo.lowPrice = editable.toString();
                break;
            // The day-change value is stored as typed, with no zero or price check.
            case R.id.day_change:
                mInfo.todayChangeRate = editable.toString();
            }
         
        } else {
            switch (editText.getId()) {
            case R.id.go_up:
                mInfo.heightPrice = "";
                break;
            case R.id.go_down:
                mInfo.lowPrice = "";
                break;
            case R.id.day_change:
                mInfo.todayChangeRate = "";
                break;
            }
        }

        return true;
    }
    /**
     * The failure dialog has no buttons; only cancelling it, for example with the back key,
     * finishes the activity.
     */
    private void showDialogMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("加载数据失败");

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        builder.create().show();
    }

    /**
     * Shows a titled message with one button that only dismisses it, so the user stays on the form
     * to correct the input.
     */
    private void showDialogMessageId(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(messageId);
        builder.setTitle(R.string.hint);
        builder.setNegativeButton(R.string.input_again, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();

    }

    /**
     * Caps integer digits at position and decimal digits at position1 by removing the character at
     * the recorded edit start. textView is cleared when the text empties; every watcher here
     * passes null.
     */
    class MyTextWatcher implements TextWatcher {
        private int start = 0;
        private int position;
        private int position1;
        private TextView textView;
        public MyTextWatcher(int position, int position1, TextView textView) {
            super();
            this.position = position;
            this.position1 = position1;
            this.textView = textView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            // Records where the edit began, so afterTextChanged can delete the character inserted
            // there.
            this.start = start;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s)) {
                // A lone "." is cleared entirely, so the field never holds just a decimal point.
                if (".".equals(s.toString().trim())) {
                    s.delete(0, s.length());
                    if (textView != null) {
                        textView.setText("");
                    }
                } else {
                    // limit digits before the decimal point to position and after it to position1
                    String[] parts = s.toString().split("\\.");
                    // split drops trailing empty strings, so "5." yields only ["5"] and the
                    // decimal check is skipped. "1234.5678" has 4 integer digits and 4 decimals,
                    // which is more than 3, so the character at start is deleted.
                    String temp = parts[0];
                    int leng = temp.length();
                    Logger.d("leng", leng);
                    if (leng > position) {
                        s.delete(start, start + 1);
                    } else if (parts.length == 2 && parts[1].length() > position1) {
                        s.delete(start, start + 1);
                    }
                }

            } else {
                if (textView != null) {
                    textView.setText("");
                }
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus checks the paired box; losing focus unchecks it only when the field is
        // empty.
        switch (v.getId()) {
        case R.id.go_up:
            setCheckBox(goUp, checkBox1, hasFocus);
            break;
            
        case R.id.go_down:
            setCheckBox(goDown, checkBox2, hasFocus);
            break;
        
        case R.id.day_change:
            setCheckBox(dayChange, checkBox3, hasFocus);
            break;
        }
    }

    private void setCheckBox(EditText editText, CheckBox checkBox, boolean hasFocus) {
        if (hasFocus) {
            checkBox.setChecked(true);
        } else {
            if (TextUtils.isEmpty(editText.getText())) {
                checkBox.setChecked(false);
            }
        }
    }

    /**
     * Unchecking does nothing here and keeps the field text; checkInput later ignores that text
     * and stores "" for the unchecked setting.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            return;
        }
        switch (buttonView.getId()) {
        case R.id.checkbox1:
            goUp.requestFocus();
            break;
            
        case R.id.checkbox2:
            goDown.requestFocus();
            break;
            
        case R.id.checkbox3:
            dayChange.requestFocus();
            break;
        }
    }

}
