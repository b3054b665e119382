/*
 * Static wrappers over the "prefs" SharedPreferences file of the context
 * Cocos2dxActivity.getContext() returns, so an activity must have been created first. Missing keys
 * read as false or 0. apply() updates the in-memory values at once and saves to disk in the
 * background.
 */
package com.shared.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.cocos2dx.lib.Cocos2dxActivity;

public final class Prefs {
    private static SharedPreferences preferences() {
        return Cocos2dxActivity.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    public static int getInt(String key) {
        return preferences().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
