/*
 * Maps JSON to and from entity objects by reflection on public fields. parseJson and parseJsonMap
 * build a JSONObject, and the private parseJsonObject creates a new instance and hands each
 * matching non-null value to setFieldValue, which coerces it to the field type. buildJson goes the
 * other way over public non-static fields. The IM helpers instead call the entity's own parseJson
 * or build the base object for an IQ request. Entities need an accessible no-argument constructor
 * because newInstance is used.
 */
package com.galvirel.cbh21mobile.util;

import android.content.Context;
import android.text.TextUtils;

import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInterfaces;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON 工具类：按字段名把 JSON 映射到实体类的 public 字段上（以及反向打包）。
 * 实体的 String 字段可接收任何 JSON 值，其中对象和数组以 JSON 文本保存（如 BaseResult.data）；
 * int、long、float、double、boolean 字段接收数字或数字字符串，无法转换时保留字段默认值。
 */
public class JsonUtil {

    private static final String tag = "JsonUtil-->";

    /**
     * 把 JSON 对象字符串解析成 clazz 的实例。json 为空、不是 JSON 对象或实例化失败时返回 null。
     */
    public static <T> T parseJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json) || clazz == null) {
            return null;
        }
        try {
            // new JSONObject fails for arrays or plain text, and newInstance fails without a
            // usable no-arg constructor; both cases end here as null.
            return parseJsonObject(new JSONObject(json), clazz);
        } catch (Exception e) {
            Logger.d(tag, "parseJson: " + e.toString());
            return null;
        }
    }

    /**
     * 按 keyToClass 解析 JSON 对象中指定的 key：数组类（如 StockDetailsInfo[].class）得到该类型的数组，
     * 其它类得到一个实例。只有 keyToClass 中登记且 JSON 中存在的 key 才会放入结果。
     * 返回的 Map 不为 null，JSON 无效时为空 Map。
     */
    public static Map<String, Object> parseJsonMap(String json, Map<String, Class<?>> keyToClass) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (TextUtils.isEmpty(json) || keyToClass == null) {
            return result;
        }
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            Logger.d(tag, "parseJsonMap: " + e.toString());
            return result;
        }
        for (Map.Entry<String, Class<?>> entry : keyToClass.entrySet()) {
            String key = entry.getKey();
            Class<?> clz = entry.getValue();
            // isNull is true both for a missing key and for an explicit JSON null, so neither
            // produces an entry.
            if (key == null || clz == null || obj.isNull(key)) {
                continue;
            }
            try {
                if (clz.isArray()) {
                    // optJSONArray returns null when the value is not an array, so a key declared
                    // as an array type but sent as an object is skipped.
                    JSONArray array = obj.optJSONArray(key);
                    if (array == null) {
                        continue;
                    }
                    Class<?> componentType = clz.getComponentType();
                    // The array keeps the JSON length, and an element that is not an object stays
                    // null at its index. For example, [{"a":1}, 5] gives a two-slot array with
                    // slot 1 null.
                    Object values = Array.newInstance(componentType, array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            Array.set(values, i, parseJsonObject(item, componentType));
                        }
                    }
                    result.put(key, values);
                } else {
                    JSONObject item = obj.optJSONObject(key);
                    if (item != null) {
                        result.put(key, parseJsonObject(item, clz));
                    }
                }
            } catch (Exception e) {
                // Errors are caught per key, so one bad entry drops only that key while the others
                // are still parsed.
                Logger.d(tag, "parseJsonMap: " + key + " " + e.toString());
            }
        }
        return result;
    }

    /**
     * 解析 IM 消息体：新建 clazz 的实例并调用其 parseJson(JSONObject)。json 为空或解析失败时返回 null。
     */
    public static <T extends MessageInterfaces> T parseJSonObject(Class<T> clazz, String json) {
        if (TextUtils.isEmpty(json) || clazz == null) {
            return null;
        }
        try {
            T t = clazz.newInstance();
            t.parseJson(new JSONObject(json));
            return t;
        } catch (Exception e) {
            Logger.d(tag, "parseJSonObject: " + e.toString());
            return null;
        }
    }

    /**
     * 把对象的 public 字段打包成 JSONObject（值为 null 的字段不写入）。obj 为 null 或打包失败时返回 null。
     */
    public static JSONObject buildJson(Object obj) {
        if (obj == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            // getFields returns public fields only, inherited ones included, so private fields are
            // never written out.
            for (Field field : obj.getClass().getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers)) {
                    continue;
                }
                Object value = field.get(obj);
                if (value != null) {
                    // Values are stored as they are, without recursing into nested objects.
                    json.put(field.getName(), value);
                }
            }
        } catch (Exception e) {
            Logger.d(tag, "buildJson: " + e.toString());
            return null;
        }
        return json;
    }

    /**
     * IM 自定义 IQ（jabber:iq:chbapi）请求的基础参数：接口名 method，以及客户端类型 clientType 和版本 version。
     * 调用方再往里放各接口自己的参数。
     */
    public static JSONObject getBaseIQParamJSON(Context context, String method) {
        JSONObject json = new JSONObject();
        // A put failure is logged, and the object is returned with whatever keys were set before
        // it.
        try {
            json.put("method", method);
            json.put(Constant.I_INFO_CLIENT_TYPE, Constant.CLIENT_TYPE);
            json.put(Constant.I_INFO_VERSION, MyUtil.getCurrentVersion(context));
        } catch (JSONException e) {
            Logger.d(tag, "getBaseIQParamJSON: " + e.toString());
        }
        return json;
    }

    /**
     * 取 key 对应的值的字符串形式：字符串原样返回，数字等转为文本，对象和数组返回 JSON 文本；没有该 key 时返回 ""
     */
    public static String getString(JSONObject json, String key) {
        if (json == null || key == null) {
            return "";
        }
        Object value = json.opt(key);
        // opt returns null for a missing key and JSONObject.NULL for an explicit null; both map to
        // the empty string.
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return value.toString();
    }

    /**
     * 把 JSON 对象的值按同名 public 字段写入 clazz 的新实例
     */
    private static <T> T parseJsonObject(JSONObject obj, Class<T> clazz) throws Exception {
        T t = clazz.newInstance();
        // Unknown keys and keys whose public field is static or final are skipped silently; an
        // exception from newInstance propagates to the caller.
        Iterator<?> keys = obj.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (obj.isNull(key)) {
                continue;
            }
            Field field;
            try {
                // getField finds only public fields, inherited ones included, so private entity
                // fields are never filled.
                field = clazz.getField(key);
            } catch (NoSuchFieldException e) {
                continue;
            }
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            setFieldValue(t, field, obj.get(key));
        }
        return t;
    }

    private static void setFieldValue(Object target, Field field, Object value) {
        Class<?> type = field.getType();
        // The text is computed before the type branches because the numeric and boolean branches
        // parse it when the value is not already a Number or Boolean.
        String text = value.toString().trim();
        try {
            if (type == String.class) {
                field.set(target, value.toString());
            } else if (type == int.class || type == Integer.class) {
                // Example: the string "12.7" parses as 12.7 and then truncates to 12, and a JSON
                // number 12.7 also gives 12 through intValue.
                field.set(target, value instanceof Number ? ((Number) value).intValue()
                        : (int) Double.parseDouble(text));
            } else if (type == long.class || type == Long.class) {
                field.set(target, value instanceof Number ? ((Number) value).longValue()
                        : (long) Double.parseDouble(text));
            } else if (type == float.class || type == Float.class) {
                field.set(target, value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(text));
            } else if (type == double.class || type == Double.class) {
                field.set(target, value instanceof Number ? ((Number) value).doubleValue()
                        : Double.parseDouble(text));
            } else if (type == boolean.class || type == Boolean.class) {
                // A non-Boolean value counts as true only for "true" in any case or exactly "1".
                // Numeric 1 gives text "1" and is true, while 2 or "yes" is false.
                field.set(target, value instanceof Boolean ? (Boolean) value
                        : ("true".equalsIgnoreCase(text) || "1".equals(text)));
            } else if (type == Object.class) {
                // Object fields receive the raw value, such as a JSONObject, JSONArray, Number,
                // String or Boolean. Fields of any other type, such as nested entities or lists,
                // match no branch and keep their default.
                field.set(target, value);
            }
        } catch (Exception e) {
            // 无法转换时保留字段默认值
            Logger.d(tag, "setFieldValue: " + field.getName() + " " + e.toString());
        }
    }
}
