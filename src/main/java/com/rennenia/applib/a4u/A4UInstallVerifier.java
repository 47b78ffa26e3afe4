/*
 * Checks some minutes after an A4U or front-A4U ad is opened whether the advertised package was
 * installed, and reports the outcome to the analytics tracker. checkInstalled() either logs an
 * already installed package at once or sets an alarm that broadcasts back to this receiver after
 * CHECK_DELAY. onReceive() then reports an install, or reschedules one more check after
 * SECOND_DELAY before logging "not installed". When auto recommendation is on and a recommendation
 * method is stored, installs are also saved as actions and posted to the report endpoint, and the
 * stored actions are cleared once the server accepts them.
 */
package com.rennenia.applib.a4u;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.Action;
import com.rennenia.applib.recom.ActionReport;
import com.rennenia.applib.utils.WebUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver checking whether a package advertised in A4U box got installed.
 * <br><br>
 * Static method {@link #checkInstalled(Context, String, String)} must be called to schedule the installation check.
 *
 */
public class A4UInstallVerifier extends BroadcastReceiver{
	
	private final static boolean debug = false;
	
	private static final String TAG = "A4UInstallVerifier";
	private static final String METHOD_TAG = "AD_METHOD";
	private static final String APP_PACKAGE = "APP_PACKAGE";
	private static final String FIRST_TIME = "FIRST_TIME";
	private static final String SENDING_PKG = "SND_PKG";
	/** parameter indicating that the request came from the A4U box*/
	public static final String METHOD_A4U = "METHOD_A4U";
	/** parameter indicating that the request came from the front A4U*/
	public static final String METHOD_FA4U = "METHOD_FA4U";
	/**
	 * CHECK_DELAY is 3 minutes and SECOND_DELAY 7 minutes, both in milliseconds as AlarmManager
	 * expects.
	 */
	private static final int CHECK_DELAY = 180000;
	private static final int SECOND_DELAY = 420000;
	
	private static final String ANALITICS_FA4U_CATHEGORY = "FrontApps4You";
	private static final String ANALITICS_A4U_CATHEGORY = "Apps4You";
	private static final String ANALITICS_A4U_INSTALLED_ACTION = "installed";
	private static final String ANALITICS_A4U_NOT_INSTALLED_ACTION = "not installed";
	private static final String ANALITICS_A4U_ALREADY_INSTALLED_ACTION = "already installed";
	
	private SharedPreferences prefs;
	private final String report_link = "https://api.a4u.example/mobile/action_report.php";
	private static String USER_AGENT = "APPLIB/APPS 4 YOU";
	private int FEATURE_AUTO_RECOM_ID = 1;
	/**
	 * -5 marks the method as not yet read from preferences; see getRecomMethod().
	 */
	private int recomendation_method = -5;
	
	public A4UInstallVerifier() {}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String packa = intent.getStringExtra(APP_PACKAGE);
		String method = intent.getStringExtra(METHOD_TAG);
		String sender = intent.getStringExtra(SENDING_PKG);
		String pkg = context.getPackageName();
		
		// Only broadcasts whose SND_PKG equals this app's package and that name a package longer
		// than one character are handled; anything else is ignored silently.
		if(packa != null && method != null && sender != null && sender.equals(pkg)  && packa.length() > 1){
			String cathegory = ANALITICS_A4U_CATHEGORY;
			if(method.equals(METHOD_FA4U))
				cathegory = ANALITICS_FA4U_CATHEGORY;
			final AppLibTracker tracker = AppLibTracker.getInstance(context);
			if(hasPackage(context, packa)){
                report(context, tracker, getRecomMethod(context), "INSTALLED", ""+packa);
                logD(ANALITICS_A4U_INSTALLED_ACTION+packa);
				tracker.send(cathegory, ANALITICS_A4U_INSTALLED_ACTION, packa, 1);

                if(isAutoRecomEnabled(context) && Settings.isOnline(context)) {
                    // execute() runs one task at a time, so the actions are read after report()'s send has finished
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void result) {
                            new ActionReport(context).send();
                        }
                    }.execute();
                }
			}else{
                String firstTime = intent.getStringExtra(FIRST_TIME);
				// FIRST_TIME holds its own name on the first check and "NOT" on the rescheduled
				// one, which limits the install check to two attempts.
				if(firstTime != null && firstTime.equals(FIRST_TIME)){
					// not installed yet, check once more later
					AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					Intent checkIntent = new Intent(context, A4UInstallVerifier.class);
					checkIntent.putExtra(APP_PACKAGE, packa);
					checkIntent.putExtra(METHOD_TAG, method);
					checkIntent.putExtra(SENDING_PKG, sender);
					checkIntent.putExtra(FIRST_TIME, "NOT");
					// FLAG_ONE_SHOT means the pending intent can be fired only once.
					PendingIntent pIntId = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis()/1000 , checkIntent, PendingIntent.FLAG_ONE_SHOT);
					alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SECOND_DELAY, pIntId);
				}else{
					logD(ANALITICS_A4U_NOT_INSTALLED_ACTION+packa);
                    tracker.send(cathegory, ANALITICS_A4U_NOT_INSTALLED_ACTION, packa, 1);
				}
				
			}
		}
	}
	
	/**
	 * If target package [packaName] is not installed yet, schedules install checking for it.
	 * Request Method need to be either {@link #METHOD_A4U} or {@link #METHOD_FA4U} based on type of ad displayed
	 * @param context current context
	 * @param packaName target package name
	 * @param requestMethod request method
	 */
	public static void checkInstalled(Context context, String packaName, String requestMethod){
		// A package already installed when the ad is used is logged as "already installed" and no
		// alarm is set.
		if(hasPackage(context, packaName)){
			String cathegory = ANALITICS_A4U_CATHEGORY;
			if(requestMethod.equals(METHOD_FA4U))
				cathegory = ANALITICS_FA4U_CATHEGORY;
			logD(ANALITICS_A4U_INSTALLED_ACTION+packaName);
            AppLibTracker.getInstance(context).send(cathegory, ANALITICS_A4U_ALREADY_INSTALLED_ACTION, packaName, 1);
		}else{
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent checkIntent = new Intent(context, A4UInstallVerifier.class);
			checkIntent.putExtra(APP_PACKAGE, packaName);
			checkIntent.putExtra(METHOD_TAG, requestMethod);
			checkIntent.putExtra(SENDING_PKG, context.getPackageName());
			checkIntent.putExtra(FIRST_TIME, FIRST_TIME);
			// The alarm intent carries the same extras that onReceive() validates, with this app's
			// package as sender.
			PendingIntent pIntId = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis()/1000 , checkIntent, PendingIntent.FLAG_ONE_SHOT);
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_DELAY, pIntId);
		}
	}

    private SharedPreferences getPrefs(Context context){
        if(prefs == null){
            prefs = Settings.getPrefs(context);
        }
        return prefs;
    }

    private boolean isAutoRecomEnabled(Context context){
        int feat = getPrefs(context).getInt("Feat", 14);
        feat = feat & FEATURE_AUTO_RECOM_ID;
        return (feat==FEATURE_AUTO_RECOM_ID);
    }


    private int getRecomMethod(Context context){
        if(recomendation_method == -5)
            recomendation_method = getPrefs(context).getInt("APPSFORYOUMETHOD",-1);
        return recomendation_method;
    }

    private void report(final Context context, AppLibTracker tracker, int method,  String actn, String packa){
        // Actions are recorded only when the Feat bit is set and a method of 0 or more is stored;
        // the tracker send and the database insert happen before any network work.
        if(isAutoRecomEnabled(context)){
            if(getRecomMethod(context) >=0){
                if(tracker != null)
                    tracker.sendRecom(method, actn, packa, 1);
                A4UDatabase.report(context, method, actn, packa);

                if(Settings.isOnline(context)){
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            sendReports(context);
                            return null;
                        }
                    }.execute();
                }
            }
        }
    }

    /**
     * Posts every stored action as {"report":{"actions":[...]}}, or an empty report object when
     * there are none, and clears the stored actions only when the server answers with result 1, so
     * failed sends keep them for the next attempt.
     */
    private void sendReports(Context context){
        Action[] actions = A4UDatabase.getActionReport(context);
        try {
            JSONObject obj = new JSONObject();
            JSONObject report = new JSONObject();
            JSONArray act = new JSONArray();
            if(actions != null && actions.length > 0){
                JSONObject actn;
                for(Action a : actions){
                    actn = new JSONObject();
                    actn.put("Method", a.method);
                    actn.put("Action", a.action);
                    actn.put("Package", a.packa);
                    act.put(actn);
                }
                report.put("actions", act);
            }
            obj.put("report", report);

            HashMap<String, String> nvp = new HashMap<String, String>();
            nvp.put("report", obj.toString());
            InputStream in = WebUtils.getPOSTStream(report_link, USER_AGENT, nvp);

            if (in != null) {
                // The reply is read line by line and rejoined with newlines before JSON parsing; a
                // non-JSON reply throws JSONException and leaves the reports stored.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"),8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                in.close();
                String result = sb.toString();
                JSONObject jObj = new JSONObject(result);
                if(jObj.has("result")){
                    int resultCode = jObj.getInt("result");
                    if(resultCode == 1){
                        A4UDatabase.clearReports(context);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	private static void logD(String line){
	}
	
	private static boolean hasPackage(Context context, String packa){
		boolean installed = false;
		// System apps and updated system apps never count as installed, even if their package name
		// matches.
		for (ApplicationInfo appInfo : Settings.getInstalledPackages(context, PackageManager.GET_META_DATA)) {
			// only user installed apps are taken into account
			if(((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) 
					&& ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)){
                if(appInfo.packageName.equals(packa)) {
                    installed = true;
                }
			}
		}
		return installed;
	}
	
}
