/*
 * Base for message bodies that convert themselves to and from a JSONObject. Subclasses set the
 * shared json field, either to a new object in buildJson or to the given one in parseJson, and
 * then use the put and get helpers, which all act on that field. Calling a helper before json is
 * set fails. Empty strings are written as a default, and missing or null keys read back as "" or
 * 0.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

import android.text.TextUtils;

import com.galvirel.cbh21mobile.util.JsonUtil;

import org.json.JSONObject;

/**
 * 上层协议接口类
 */
public abstract class MessageInterfaces {
    /**
     * Package-private so that subclasses and helpers share one object during a build or a parse.
     */
    JSONObject json;

    /**
     * 打包JSONObject，
     * @return JSONObject
     */
    abstract public JSONObject buildJson();

    /**
     * 解析JSONObject 到本对象
     * @param json 解析JSONObject
     */
    abstract public void parseJson(JSONObject json) throws Exception;

    /**
     * put到json
     * @param key 关键字
     * */
    public void putString(String key, String value, String defalutValue) throws Exception {
        // An empty or null key is rejected before json is touched.
        if(TextUtils.isEmpty(key)) {
            throw new Exception();
        }

        // A null or empty value is replaced by the default, so a null field is written as ""
        // rather than left out.
        if(TextUtils.isEmpty(value)) {
            json.put(key, defalutValue);
        } else {
            json.put(key, value);
        }
    }

    public void putString(String key, String value) throws Exception {
        putString(key, value, "");
    }

    /**
     * 从json里面取
     * */
    public String getString(String key, String defalutValue) throws Exception {
        String stringValue = defalutValue;
        // isNull is true both for a missing key and for a JSON null, and either case yields the
        // default.
        if (!json.isNull(key)) {
            stringValue = JsonUtil.getString(json, key);
        }
        return stringValue;
    }

    public String getString(String key) throws Exception {
        return getString(key, "");
    }

    public void putInt(String key, int value) throws Exception {
        if(TextUtils.isEmpty(key)) {
            throw new Exception();
        }
        json.put(key, value);
    }

    public int getInt(String key, int defalutValue) throws Exception {
        int value = defalutValue;
        if (!json.isNull(key)) {
            // getInt converts numeric strings such as "3". A non-numeric value throws a
            // JSONException to the caller.
            value = json.getInt(key);
        }
        return value;
    }

    public int getInt(String key) throws Exception {
        return getInt(key, 0);
    }
}
