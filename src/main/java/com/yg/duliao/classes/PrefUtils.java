package com.yg.duliao.classes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored values of the app, in the SharedPreferences file Constants.SP_NAME. setContext must be
 * called before getString or putString.
 */
public class PrefUtils {
    private static SharedPreferences sp;

    public static void setContext(Context context) {
        sp = context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" for a key that was never stored.
     */
    public static String getString(String key) {
        return sp.getString(key, "");
    }

    /**
     * commit() writes synchronously: the value is stored when this returns.
     */
    public static void putString(String key, String value) {
        sp.edit().putString(key, value).commit();
    }
}
