/*
 * A custom on-screen keyboard that types into one EditText in place of the system input method. It
 * switches between a figure layout, which is the default, and an English layout. Key presses
 * arrive through the listener installed in init, which edits text at the cursor, toggles shift,
 * switches layouts or hides the keyboard. The companion LeftKeyBoardView is shown only alongside
 * the figure layout, and show and hide slide the optional container in and out. Call setEditText
 * and setMaxLength before setLeftKeyBoardView, since that call copies the current field and limit
 * across. mLeftKeyBoardView is used without a null check when switching layouts and in show and
 * hide.
 */
package com.galvirel.cbh21mobile.ui.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.galvirel.cbh21mobile.R;

/**
 * 软键盘,负责显示软键盘等功能
 *
 */
public class MainKeyBoardView extends KeyboardView {
    private EditText mEditText;
    private LeftKeyBoardView mLeftKeyBoardView;
    /**
     * Builds both layouts, starts on the figure layout and installs the key listener; both
     * constructors call it.
     */
    private void init() {
        mEnglishKeyboard = new Keyboard(getContext(), R.xml.english_keyboard);
        mFigureKeyboard = new Keyboard(getContext(), R.xml.figure_keyboard);
        setKeyboard(mFigureKeyboard);
        setOnKeyboardActionListener(new OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // Until setEditText is called, or after onDetachedFromWindow clears the field,
                // every key press is ignored.
                if(mEditText==null) return;
                // Only the selection start is used, so with a range selected, typing inserts
                // before it and delete removes the single character before it rather than the
                // range.
                int start = mEditText.getSelectionStart();
                switch (primaryCode) {
                    case -1: //大小写
                        if (isShifted()) {
                            setShifted(false);
                        } else {
                            setShifted(true);
                        }
                        break;
                    case -2://切换键盘
                        // The side keyboard is visible only with the figure layout: leaving
                        // English shows it, and entering English hides it.
                        if (getKeyboard() == mEnglishKeyboard) {
                            mLeftKeyBoardView.setVisibility(View.VISIBLE);
                            setKeyboard(mFigureKeyboard);
                        } else {
                            mLeftKeyBoardView.setVisibility(View.GONE);
                            setKeyboard(mEnglishKeyboard);
                        }
                        break;
                    // Hides without calling the confirm listener, unlike -7.
                    case -3:
                        hide();
                        break;
                    case -5://删除
                        // Removes one character before the cursor, so "abcd" with the cursor at 3
                        // becomes "abd"; at position 0 nothing happens.
                        if (start > 0) {
                            mEditText.getText().delete(start - 1, start);
                        }
                        break;
                    case -6: //清空
                        mEditText.setText("");
                        break;
                    case -7:
                        // onConfirm runs before hide, so isShowing still returns true inside the
                        // callback.
                        if (mListener != null) {
                            mListener.onConfirm();
                        }
                        //完成
                        hide();
                        break;
                    default:
                        //正常键盘输入
                        if (isShifted()) {
                            // Character.toUpperCase leaves non-letters unchanged, so shift affects
                            // only letters.
                            primaryCode = Character.toUpperCase(primaryCode);
                        }
                        // 最大长度只对数字键盘生效
                        if (getKeyboard() == mEnglishKeyboard || mMaxLength < 0 || (mEditText.length() + 1 <= mMaxLength)) {
                            mEditText.getText().insert(start, "" + (char) primaryCode);
                        }
                        break;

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
                // Text from multi-character keys is checked against the limit on both layouts and
                // is inserted whole or not at all: with limit 6, length 5 and text "00", 5 + 2 > 6
                // rejects both characters.
                if(mEditText!=null && (mMaxLength<0 || mEditText.length() + text.length()<=mMaxLength)) {
                    int start = mEditText.getSelectionStart();
                    mEditText.getText().insert(start, text);
                }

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

    public MainKeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainKeyBoardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * TYPE_NULL stops the field from requesting the system soft keyboard while focus and cursor
     * stay. Long-press is disabled, and a click reopens the container and this keyboard, replacing
     * any click listener the field already had.
     */
    public void setEditText(EditText edittext) {
        mEditText = edittext;
        mEditText.setCursorVisible(true);
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
        mEditText.setInputType(InputType.TYPE_NULL);
        mEditText.setLongClickable(false);
        mEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContainer != null) {
                    mContainer.setVisibility(View.VISIBLE);
                }
                show();
            }
        });
    }

    public void setContainer(View container) {
        mContainer = container;
    }

    /**
     * The field and limit are copied at call time; later setEditText or setMaxLength calls are not
     * passed on to the side keyboard.
     */
    public void setLeftKeyBoardView(LeftKeyBoardView leftkeyboard) {
        mLeftKeyBoardView = leftkeyboard;
        mLeftKeyBoardView.setEditText(mEditText);
        mLeftKeyBoardView.setMaxLength(mMaxLength);
    }
    
    /**
     * 设置最大可输入长度小于0表示无限长度
     */
    public void setMaxLength(int maxlength) {
        mMaxLength = maxlength;
    }
    
    /**
     * Drops the field, listener and container references but keeps mLeftKeyBoardView; any later
     * key press is ignored because mEditText is null.
     */
    @Override
    public void onDetachedFromWindow() {
        mEditText = null;
        mListener = null;
        mContainer = null;
        super.onDetachedFromWindow();
    }
    private int mMaxLength;
    private View mContainer;
    private ConfirmListener mListener;
    /**
     * Records the requested state at once, while real visibility changes only when an animation
     * starts or ends.
     */
    private boolean isShow = false;

    public boolean isShowing() {
        return isShow;
    }

    /**
     * Acts only when this view is not already VISIBLE, so repeated calls just set isShow. With a
     * container, this view becomes INVISIBLE and the side keyboard GONE. The container then slides
     * up from one of its own heights below (Y 1 to 0, 100 ms), and both keyboards are revealed
     * when the animation starts, the side one only for the figure layout. Without a container both
     * appear at once.
     */
    public void show() {
        isShow = true;
        if (MainKeyBoardView.this.getVisibility() != View.VISIBLE) {
            TranslateAnimation animaion = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            animaion.setDuration(100);
            animaion.setInterpolator(new DecelerateInterpolator());
            animaion.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {


                }

                @Override
                public void onAnimationRepeat(Animation animation) {


                }

                @Override
                public void onAnimationStart(Animation animation) {
                    MainKeyBoardView.this.setVisibility(View.VISIBLE);
                    if (getKeyboard() != mEnglishKeyboard) {
                        mLeftKeyBoardView.setVisibility(View.VISIBLE);
                    }
                }
            });
            MainKeyBoardView.this.setVisibility(View.INVISIBLE);
            if (getKeyboard() != mEnglishKeyboard) {
                mLeftKeyBoardView.setVisibility(View.GONE);
            } else {
                mLeftKeyBoardView.setVisibility(View.GONE);
            }
            if (mContainer != null) {
                mContainer.setVisibility(View.VISIBLE);
                mContainer.startAnimation(animaion);
            } else if (getKeyboard() == mEnglishKeyboard) {
                mLeftKeyBoardView.setVisibility(View.GONE);
                MainKeyBoardView.this.setVisibility(View.VISIBLE);
            } else {
                mLeftKeyBoardView.setVisibility(View.VISIBLE);
                MainKeyBoardView.this.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Acts if either keyboard is visible. With a container, it slides down one of its own heights
     * (Y 0 to 1, 100 ms), and all three views become GONE only when that ends. Without a container
     * they are hidden at once.
     */
    public void hide() {
        isShow = false;
        if (MainKeyBoardView.this.getVisibility() == View.VISIBLE || mLeftKeyBoardView.getVisibility() == View.VISIBLE) {
            TranslateAnimation animaion = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            animaion.setDuration(100);
            animaion.setInterpolator(new DecelerateInterpolator());
            animaion.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    MainKeyBoardView.this.setVisibility(View.GONE);
                    mLeftKeyBoardView.setVisibility(View.GONE);
                    if (mContainer != null) {
                        mContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {


                }

                @Override
                public void onAnimationStart(Animation animation) {


                }
            });
            if (mContainer != null) {
                mContainer.startAnimation(animaion);
            } else {
                MainKeyBoardView.this.setVisibility(View.GONE);
                mLeftKeyBoardView.setVisibility(View.GONE);
            }
        }
    }
    public void setConfirmListener(ConfirmListener listener) {
        mListener = listener;
    }
    private Keyboard mEnglishKeyboard, mFigureKeyboard;

    /**
     * Called when the -7 key is pressed, just before the keyboard hides.
     */
    public interface ConfirmListener {
        public void onConfirm();
    }
}
