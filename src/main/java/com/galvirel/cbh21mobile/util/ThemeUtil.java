/*
 * Returns the style resource for the theme saved under "preferences_theme", with white as the
 * fallback.
 */
package com.galvirel.cbh21mobile.util;

import android.content.Context;

import com.galvirel.cbh21mobile.R;

public class ThemeUtil {
    public static int getAppTheme(Context context) {
        int theme = R.style.AppTheme_white;
        String theme_value = new SharedPreferencesUtil(context, "common_sp").getString("preferences_theme","0");

        // Only "1" picks dark, other numbers keep white, and non-numeric text makes
        // Integer.valueOf throw NumberFormatException.
        switch (Integer.valueOf(theme_value)) {
            case 1:
                theme = R.style.AppTheme_dark;
                break;
            default:
                break;
        }

        return theme;
    }
}
