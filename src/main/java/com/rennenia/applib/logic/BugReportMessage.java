/*
 * Gathers diagnostic details for a bug report into a map keyed by short tags: the package name, a
 * combined version string, a readable device name, the SDK level, and the user's message and mail
 * address. Private helpers each supply one value, and sendReport calls them in turn and reports
 * success as a boolean.
 */
package com.rennenia.applib.logic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.rennenia.applib.R;

import java.util.HashMap;

public class BugReportMessage {

	private static final String APP_ID_TAG = "appID";
	private static final String APP_VERSION_TAG = "appV";
	private static final String DEVICE_TAG = "dev";
	private static final String ANDROID_VERSION_TAG = "andV";
	private static final String USER_MSG_TAG = "msg";
	private static final String USER_MAIL_TAG = "mail";

	private static final int PARAMS_CNT = 6;

	private static final String TAG = "BUG_REPORT";

	/**
	 * Returns true once the map is built; any exception from the helpers or the context is logged
	 * and gives false.
	 */
	public static boolean sendReport(Context context, String message, String mail) {
		try {
			Log.d(TAG, "starting report");

			HashMap<String, String> params = new HashMap<String, String>(PARAMS_CNT);
			params.put(BugReportMessage.APP_ID_TAG, BugReportMessage.getAppID(context));
			params.put(BugReportMessage.APP_VERSION_TAG, BugReportMessage.getAppVersion(context));
			params.put(BugReportMessage.DEVICE_TAG, BugReportMessage.getDeviceName());
			params.put(BugReportMessage.ANDROID_VERSION_TAG, "" + android.os.Build.VERSION.SDK_INT);
			params.put(BugReportMessage.USER_MSG_TAG, message);
			params.put(BugReportMessage.USER_MAIL_TAG, mail);
			
			Log.d(TAG, "sending post");

			return true;
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			return false;
		}
	}

	private static String getAppID(Context context) {
		return context.getPackageName();
	}

	private static String getAppVersion(Context context) {

		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Joins three parts with underscores, e.g. versionName 1.2, versionCode 5 and library
			// version 3 give 1.2_5_3.
			return info.versionName + "_" + info.versionCode + "_" + context.getResources().getInteger(R.integer.applib_version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "-1";
	}

	private static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// A case-sensitive prefix test keeps the maker from repeating: maker abc with model abc 1
		// gives Abc 1, but with model Z1 gives Abc Z1.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	private static String capitalize(String s) {
		// Null or empty input yields an empty string instead of throwing.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

}
