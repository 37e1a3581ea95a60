/*
 * Wraps one named SharedPreferences file, opened in private mode, with typed getters and setters
 * that commit each write synchronously. It also stores a list of path/description pairs as two
 * "#"-joined strings. setSharedPreferenceMap writes both strings together, and
 * getSharedPreferenceMap splits them back into maps keyed by KEY_PATH and KEY_DISCRIBE.
 */
package com.galvirel.cbh21mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SharedPreferencesUtil {

    private final String PREFERENCE_NAME = "cbh21mobile";
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private static final String KEY_PATH = "KEY_PATH";
    private static final String KEY_DISCRIBE = "KEY_DISCRIBE";

    public SharedPreferencesUtil(Context context, String preferencesName) {
        this.mContext = context;
        this.mSharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public void clear() {
        // Removes every key in this file and commits at once.
        mSharedPreferences.edit().clear().commit();
    }

    // get String
    public String getString(String key, String... defValue) {
        // Only the first default is used; with none, a missing key gives the empty string.
        return defValue.length > 0 ? mSharedPreferences.getString(key, defValue[0]) : mSharedPreferences.getString(key,
                "");
    }

    public void putBoolean(String key, Boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).commit();
    }

    // get Boolean
    public Boolean getBoolean(String key, Boolean... defValue) {
        // Same rule as getString, with false as the fallback.
        return defValue.length > 0 ? mSharedPreferences.getBoolean(key, defValue[0]) : mSharedPreferences.getBoolean(
                key, false);
    }

    public JSONObject getJSON(String key) {
        JSONObject object = null;
        try {
            // A missing or empty value gives null; text that is not a JSON object is logged and
            // also gives null.
            String trmp = mSharedPreferences.getString(key, "");
            object = "".equals(trmp) ? null : new JSONObject(trmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public void putJSONObject(String key, String preferences) {

        // Stores the text as given without parsing it, so getJSON may later fail on it.
        mSharedPreferences.edit().putString(key, preferences).commit();

    }

    public ArrayList<HashMap<String, String>> getSharedPreferenceMap() {
        ArrayList<HashMap<String, String>> list = null;
        String regularEx = "#";
        String path = mSharedPreferences.getString(KEY_PATH, "");
        String discribe = mSharedPreferences.getString(KEY_DISCRIBE, "");
        // Example: stored "a#b#" and "x#y#" give paths ["a","b"] (trailing empty dropped) and
        // describes ["x","y",""]. With nothing stored, "".split gives one empty string, so the
        // result is one map with two empty values. Only a path made of "#" alone yields an empty
        // array and a null result.
        String[] pathes = path.split(regularEx);
        String[] discribes = discribe.split(regularEx, -1);
        if (pathes == null || pathes.length <= 0) {
            return list;
        }
        list = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < pathes.length; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(KEY_PATH, pathes[i]);
            // The describe list keeps its trailing empty entries, so it holds one for each path
            // written by setSharedPreferenceMap.
            map.put(KEY_DISCRIBE, discribes[i]);
            list.add(map);
        }
        return list;
    }

    public void setSharedPreferenceMap(ArrayList<HashMap<String, String>> imagelist) {
        String path = "";
        String discribe = "";
        String regularEx = "#";
        // A null or empty list leaves the stored values untouched.
        if (imagelist == null || imagelist.size() <= 0) {
            return;
        }
        for (int i = 0; i < imagelist.size(); i++) {
            HashMap<String, String> map = imagelist.get(i);
            // Every entry is followed by "#", and a null value is written as the text "null"; e.g.
            // two pairs (a,x),(b,y) give "a#b#" and "x#y#".
            path = path + map.get(KEY_PATH) + regularEx;
            discribe = discribe + map.get(KEY_DISCRIBE) + regularEx;
        }

        // Both strings go in one commit, so the path and description lists change together.
        SharedPreferences.Editor et = mSharedPreferences.edit();
        et.putString(KEY_PATH, path);
        et.putString(KEY_DISCRIBE, discribe);
        et.commit();
    }

    public boolean putString(String key, String value) {
        // Unlike the other setters, returns whether the commit succeeded.
        return mSharedPreferences.edit().putString(key, value).commit();
    }

    public void putInt(String key, int value) {
        mSharedPreferences.edit().putInt(key, value).commit();
    }

    public void putFloat(String key, float value) {
        mSharedPreferences.edit().putFloat(key, value).commit();
    }

    public void putLong(String key, long value) {
        mSharedPreferences.edit().putLong(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return mSharedPreferences.getInt(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return mSharedPreferences.getFloat(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return mSharedPreferences.getLong(key, defaultValue);
    }
}
