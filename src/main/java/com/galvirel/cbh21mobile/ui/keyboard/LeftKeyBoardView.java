/*
 * Keyboard that types into one EditText at the cursor. Single-character keys insert their code as
 * a char, and text keys insert their whole output. Both paths go through insert, which drops any
 * input that would exceed the optional length limit. The target field is set by the caller and
 * dropped on detach.
 */
package com.galvirel.cbh21mobile.ui.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.widget.EditText;

import com.galvirel.cbh21mobile.R;

/**
 * 数字键盘左侧的快捷键盘（600、000、300 等代码前缀），随数字键盘一起显示隐藏
 *
 */
public class LeftKeyBoardView extends KeyboardView {
    /**
     * When null, key presses are ignored.
     */
    private EditText mEditText;
    /**
     * 小于0表示无限长度
     */
    private int mMaxLength = -1;

    private void init() {
        // Keys and their codes or texts come from the left_keyboard XML.
        setKeyboard(new Keyboard(getContext(), R.xml.left_keyboard));
        setPreviewEnabled(false);
        setOnKeyboardActionListener(new OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // 单个字符的按键
                if (primaryCode > 0) {
                    // Keys with a zero or negative code do nothing.
                    insert("" + (char) primaryCode);
                }
            }

            @Override
            public void onPress(int primaryCode) {

            }

            @Override
            public void onRelease(int primaryCode) {

            }

            @Override
            public void onText(CharSequence text) {
                //代码前缀
                insert(text);
            }

            @Override
            public void swipeDown() {

            }

            @Override
            public void swipeLeft() {

            }

            @Override
            public void swipeRight() {

            }

            @Override
            public void swipeUp() {

            }
        });
    }

    public LeftKeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 在光标处插入，超过最大长度的输入丢弃
     */
    private void insert(CharSequence text) {
        // The check covers the whole insertion: with a limit of 6 and 4 characters present, the
        // 3-character prefix "600" is dropped entirely, not truncated.
        if (mEditText != null && (mMaxLength < 0 || mEditText.length() + text.length() <= mMaxLength)) {
            int start = mEditText.getSelectionStart();
            // A negative selection start means there is no cursor, so the text goes at the
            // beginning; a selected range is not replaced.
            mEditText.getText().insert(start < 0 ? 0 : start, text);
        }
    }

    public void setEditText(EditText edittext) {
        mEditText = edittext;
    }

    /**
     * 设置最大可输入长度小于0表示无限长度
     */
    public void setMaxLength(int maxlength) {
        mMaxLength = maxlength;
    }

    @Override
    public void onDetachedFromWindow() {
        // After detaching, key events no longer reach the old field until setEditText is called
        // again.
        mEditText = null;
        super.onDetachedFromWindow();
    }
}
