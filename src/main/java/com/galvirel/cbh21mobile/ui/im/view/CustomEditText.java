/*
 * Inflates custom_edittext into this layout and wires its EditText to a delete view. The delete
 * view is visible only while there is text, and tapping it clears the text. The remaining methods
 * forward hint, IME settings, listeners and text access to the inner EditText, so callers never
 * need to reach it.
 */
package com.galvirel.cbh21mobile.ui.im.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;

/**
 * 带清除按钮的搜索输入框（布局custom_edittext）：有文字时显示清除按钮，点击清空
 */
public class CustomEditText extends LinearLayout {

	private EditText mEditText;
	private View mDelete;

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.custom_edittext, this, true);
		mEditText = (EditText) findViewById(R.id.et_input);
		mDelete = findViewById(R.id.delete);
		// The field starts empty, and afterTextChanged fires only on a change, so the delete view
		// is hidden up front.
		mDelete.setVisibility(View.GONE);
		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text triggers afterTextChanged, which hides the delete view again.
				mEditText.setText("");
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mDelete.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
			}
		});
	}

	/**
	 * 设置提示文字
	 */
	public void setHit(int resId) {
		mEditText.setHint(resId);
	}

	/**
	 * 单行输入，软键盘回车键显示为"搜索"
	 */
	public void enableActionSearch() {
		mEditText.setSingleLine(true);
		mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	}

	public void addTextChangedListener(TextWatcher watcher) {
		// The caller's watcher runs alongside the internal one that toggles the delete view.
		mEditText.addTextChangedListener(watcher);
	}

	public Editable getText() {
		// The returned Editable is the field's live text, so edits to it change the field.
		return mEditText.getText();
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		mEditText.setOnEditorActionListener(listener);
	}
}
