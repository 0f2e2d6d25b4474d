/*
 * Typed get and put over one private preferences file, picking the SharedPreferences method from
 * the runtime type of the default or value.
 */
package com.qihoo.appstore.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 基于应用Context的SharedPreferences读写，读出的值与默认值同类型
 */
public class PrefUtils {
    private static final String PREF_NAME = "update_sdk_pref";

    private static SharedPreferences getPref() {
        return AppContextHolder.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static Object get(String key, Object defValue) {
        SharedPreferences sp = getPref();
        // The default's type picks the getter, so a key stored as another type throws
        // ClassCastException; pass 0L, not 0, for a long.
        if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        }
        // Any other default is read as a string with its toString as fallback; a null default
        // stays null.
        return sp.getString(key, defValue == null ? null : defValue.toString());
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = getPref().edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Other types are stored as their toString text; a null value goes to putString(null),
            // which removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply writes to disk asynchronously, but a get right after already sees the new value in
        // memory.
        editor.apply();
    }
}
