/*
 * Lazily created singleton over the application's private SharedPreferences file "UserDefault",
 * reading strings and booleans and writing booleans. The preferences object is fetched from the
 * application context on first use and cached in a static field that every caller shares.
 */
package com.telrovik.talent.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrovik.talent.RecordApplication;

public class UserDefault {

    private static UserDefault _instance;
    private static SharedPreferences _preferences;

    public static UserDefault getInstance() {

        if (_instance == null) {
            _instance = new UserDefault();
        }
        return _instance;
    }

    private UserDefault() {}

    private SharedPreferences getSharedPreferences() {

        if (_preferences == null) {
            _preferences = RecordApplication.getContext().getSharedPreferences("UserDefault", Context.MODE_PRIVATE);
        }
        return _preferences;
    }

    public String getByKey(String key) {

        // A missing key reads as an empty string.
        return getSharedPreferences().getString(key, "");
    }

    public boolean getBoolByKey(String key) {

        // A missing key reads as false.
        return getSharedPreferences().getBoolean(key, false);
    }

    public void setBool(String key, boolean value) {

        // commit writes synchronously and blocks the caller until the value is stored.
        getSharedPreferences().edit().putBoolean(key, value).commit();
    }
}
