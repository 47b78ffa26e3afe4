package com.exatools.samsungbillinglib.utils;

import android.content.Context;

/**
 * Part of the stand-in for the Samsung billing library (it can't be had here): keeps the
 * library's own ad-block flag.
 */
public class Settings {

    private static final String PREFS = "samsungbillinglib";

    public static void setAdBlocked(Context context, boolean adBlocked) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("adBlocked", adBlocked).apply();
    }
}
