package com.galvirel.cbh21mobile.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 字体管理类：把应用字体（CBH21Application.getTypeface）设置到整棵 View 树上
 */
public class FontManager {

    /**
     * 递归遍历 root 下的所有 View，凡是 TextView（包括 Button、EditText 等子类）都换成字体 tf。
     * root 为 null 时什么也不做；tf 为 null 时恢复系统默认字体。
     */
    public static void changeFonts(View root, Typeface tf) {
        if (root == null) {
            return;
        }
        // A TextView has no children, so the walk stops there; other leaf views are left alone.
        // Recursion depth equals the tree depth.
        if (root instanceof TextView) {
            ((TextView) root).setTypeface(tf);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                changeFonts(group.getChildAt(i), tf);
            }
        }
    }
}
