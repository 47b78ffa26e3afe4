package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (its API classes are not served here): hands out trackers that
 * send nothing anywhere.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
