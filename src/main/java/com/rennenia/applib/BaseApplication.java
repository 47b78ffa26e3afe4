/*
 * Keeps a list of the activities that are created and not yet destroyed, filled by lifecycle
 * callbacks registered in onCreate. On a locale change it applies LocaleUtils's configuration and
 * then reloads each listed BaseActivity or BaseAppCompatActivity. Other activities in the list are
 * left as they are.
 */
package com.rennenia.applib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.applib.activity.BaseAppCompatActivity;
import com.rennenia.applib.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The application keeps the locale for all screens: when it changes, the locale LocaleUtils
 * holds is applied and the open screens are reloaded in it.
 */
public class BaseApplication extends Application {

    private final List<Activity> openActivities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate, before the first activity is created, so every activity reaches
        // the list.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                openActivities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removing destroyed activities keeps them from being reloaded and from being held
                // by the list.
                openActivities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public void notifyLocaleChanged() {
        // The configuration is updated before the loop, so the reloads happen after the new locale
        // is in place.
        LocaleUtils.updateConfig(this, getResources().getConfiguration());
        // A copy is iterated so the loop stays valid if a reload creates or destroys activities
        // and the callbacks change openActivities.
        for (Activity activity : new ArrayList<Activity>(openActivities)) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).reloadActivity();
            } else if (activity instanceof BaseAppCompatActivity) {
                ((BaseAppCompatActivity) activity).reloadActivity();
            }
        }
    }
}
