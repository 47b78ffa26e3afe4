/*
 * Keeps one shared locale, makes it the JVM default, and applies it either to a themed context or
 * to the application's base resources.
 */
package com.rennenia.applib.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;

import java.util.Locale;

public class LocaleUtils {
	private static Locale sLocale;
	public static void setLocale(Locale locale){
		sLocale = locale;
        if (sLocale != null) {
            Locale.setDefault(sLocale);
        }
	}
	
	/**
	 * Skipped below API 17 or when no locale is set; it must run before the wrapper first loads
	 * its resources.
	 */
	public static void updateConfig(ContextThemeWrapper wrapper){
        if (sLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            Configuration configuration = new Configuration();
            configuration.setLocale(sLocale);
            wrapper.applyOverrideConfiguration(configuration);
        }
		
	}
	
	
	public static void updateConfig(Application wrapper, Configuration configuration){
        // Copies the given configuration so that only its locale changes; the locale is null if
        // none was set.
        Configuration config = new Configuration(configuration);
        config.locale = sLocale;
        Context context = wrapper.getBaseContext();
        Resources resources = context.getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        
	}
	
}
