/*
 * Sends Google Analytics events and screen views for the host app. One shared instance holds
 * tracker IDs read from string resources and an app version string built at construction.
 * getTracker lazily creates one Tracker per TrackerName and caches it; each send method looks up
 * its trackers through it and skips any that come back null. Ordinary events and screens go to
 * both the app tracker and the global tracker, while sendRecom uses only the recommendation
 * tracker.
 */
package com.rennenia.applib.logic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.rennenia.applib.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class AppLibTracker {
	
	private static final String TAG = "Analytics Tracker";
	private static final boolean debug = false;
	
	/**
	 * ECOMMERCE_TRACKER gets no Tracker in getTracker, so it always resolves to null.
	 */
	public enum TrackerName {
		APP_TRACKER,
	    GLOBAL_TRACKER,
	    ECOMMERCE_TRACKER,
	    RECOM_TRACKER
    }
	
	/**
	 * Filled by getTracker; a null entry is stored for ECOMMERCE_TRACKER too, so it is not rebuilt
	 * on each call.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	private static AppLibTracker INSTANCE;
	
	private String appVersion="unknown";
	private String appTrackingID;
	private String globalTrackerID;
	private String recom_tracker_id = "UA-00000000-00";
	private Context mContext;
	
	public AppLibTracker(Context context){
		// Only a missing app tracking ID is logged; both lookups return an empty string on
		// failure.
		appTrackingID = loadString(context, "ga_trackingId", "analytics tracking identificator", true);
		globalTrackerID = loadString(context, "applib_global_tracker", "global tracker not overwriten - using default", false);
		// An ID shorter than two characters, such as the empty string from a missing resource, is
		// replaced by the bundled global_tracker string.
		if (globalTrackerID.length() < 2) globalTrackerID = context.getString(R.string.global_tracker);
		mContext = context;
		try{
			appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		// Appends the library version integer: versionName "1.2" and 15 give "1.2.15", or
		// "unknown.15" when the package lookup failed.
		appVersion +="."+mContext.getResources().getInteger(R.integer.applib_version);
	}
	
	public static AppLibTracker getInstance(Context context){
		if(INSTANCE == null){
			INSTANCE = new AppLibTracker(context);
		}
		return INSTANCE;
	}
	
	/**
	 * Sends the same map as one event to the app tracker and one event to the global tracker.
	 */
	public void send(Map<String, String> eventData){
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		Tracker t2 = getTracker(TrackerName.GLOBAL_TRACKER);
		if(t!=null) t.send(new HitBuilders.EventBuilder().setAll(eventData).build());
		if(t2!= null) t2.send(new HitBuilders.EventBuilder().setAll(eventData).build());
	}
	
	public void send(final String eventCategory, final String eventAction, final String eventInfo, final long value){
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		Tracker t2 = getTracker(TrackerName.GLOBAL_TRACKER);
		if(t!=null) t.send(new HitBuilders.EventBuilder()
		    .setCategory(eventCategory)
		    .setAction(eventAction)
		    .setLabel(eventInfo)
		    .setValue(value)
		    .build());
		if(t2!= null) t2.send(new HitBuilders.EventBuilder()
		    .setCategory(eventCategory)
		    .setAction(eventAction)
		    .setLabel(eventInfo)
		    .setValue(value)
		    .build());
	}
    
	public void sendRecom(final int recomMethod, final String eventAction, final String eventInfo, final long value){
		Tracker t = getTracker(TrackerName.RECOM_TRACKER);
		// The category is built from the number, so recomMethod 3 gives "Method 3".
		String eventCategory = "Method "+String.valueOf(recomMethod);
		if(t!=null) t.send(new HitBuilders.EventBuilder()
		    .setCategory(eventCategory)
		    .setAction(eventAction)
		    .setLabel(eventInfo)
		    .setValue(value)
		    .build());
	}
	
	public void activityStart(Activity act){
		sendScreen(act.getClass().getSimpleName());
	}
	
	public void sendScreen(final String screen){
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		Tracker t2 = getTracker(TrackerName.GLOBAL_TRACKER);
		if(t!=null){
			t.setScreenName(screen);
			t.send(new HitBuilders.AppViewBuilder().build());
			// The screen name is cleared after the view hit, because a Tracker keeps it and would
			// otherwise attach it to later hits.
			t.setScreenName(null);
		}
		if(t2!= null){
			t2.setScreenName(screen);
			t2.send(new HitBuilders.AppViewBuilder().build());
			t2.setScreenName(null);
		}
	}
	
	private String loadString(Context context, String tag, String name, boolean isRequired) {
    	try{
    		return context.getString(context.getResources().getIdentifier(tag, "string", context.getPackageName()));
    	} catch(Resources.NotFoundException e){
    		// isRequired only decides whether a miss is logged; the result is the empty string
    		// either way.
    		if(isRequired){
    			logStringNotFound(tag, name);
    		}
    		return "";
    	}
    }
    
    public static void logStringNotFound(String tag, String name){
    	logError(name+" not found. Please add <string name=\""+tag+"\">YOUR VALUE<string> into \"analytics.xml\" in your resources or override method");
    }
    
    public static void logError(String s){
		Log.e(TAG, "AppLib Error: "+s);
	}
    
    /**
     * Synchronized so that concurrent first calls create a single Tracker per name. The app and
     * global trackers also turn on advertising ID collection; the recommendation tracker does not.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
    	if(mContext == null){
    		return null;
    	}
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
            Tracker t = null; 
            switch(trackerId){
            case APP_TRACKER:
            	t = analytics.newTracker(appTrackingID);
            	t.setAppVersion(appVersion);
            	t.enableAdvertisingIdCollection(true);
            	break;
            case GLOBAL_TRACKER:
            	t = analytics.newTracker(globalTrackerID);
            	t.setAppVersion(appVersion);
            	t.enableAdvertisingIdCollection(true);
            	break;
            case RECOM_TRACKER:
            	t = analytics.newTracker(recom_tracker_id);
            	t.setAppVersion(appVersion);
            	break;
            case ECOMMERCE_TRACKER:
            	break;
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }
    
}
