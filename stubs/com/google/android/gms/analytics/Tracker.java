package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker (its API classes are not served here): a hit given to
 * send() goes nowhere, so its settings have nothing to act on.
 */
public class Tracker {

    Tracker() {
    }

    public void setAppVersion(String appVersion) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
