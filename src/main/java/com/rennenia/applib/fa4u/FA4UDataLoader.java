/*
 * Background task that picks one promoted app not yet installed on the device and, back on the UI
 * thread, builds a FrontApp4YouDialog for it and passes it to the subclass through onDialogLoaded.
 * Candidates come first from A4UDatabase, tried from a rotating index kept in shared preferences,
 * and then from AppLibConfig's default rotation. verifyApp filters both sources, and a null result
 * builds no dialog.
 */
package com.rennenia.applib.fa4u;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.Settings;

import java.util.List;

public abstract class FA4UDataLoader extends AsyncTask<Void, Void, FrontApp4You> {
	
	private Context context;
	private boolean display;
	
	public FA4UDataLoader(Context context, boolean displayFA4U){
		this.context = context;
		this.display = displayFA4U;
	}
	
	public static final String LAST_FA4U_INDEX = "last_fa4u_index";

	private SharedPreferences prefs;
	
	@Override
	protected FrontApp4You doInBackground(Void... arg) {
		// The same 4096 offset is added to each stored front-app ID below, so both IDs are
		// looked up in one shifted range.
		int appID = AppDescription.getIdFromPackage(context)+4096;
		// Keeps the first two characters of the locale string, upper-cased, so "en_US" becomes
		// "EN".
		String locale = context.getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
		int lasti = getPrefs().getInt(LAST_FA4U_INDEX, 0);
		int[] fa4usIDs = A4UDatabase.getApps4Ulist(context, appID, locale);
		List<ApplicationInfo> installedApps = Settings.getInstalledPackages(context, PackageManager.GET_META_DATA);
		if(fa4usIDs != null && fa4usIDs.length > 0)
		for(int i = 0; i < fa4usIDs.length; i++) {
			// Wraps the index, so with three IDs and a stored index of 2 the loop tries positions
			// 2, 0 and 1, each once.
			if(lasti >= fa4usIDs.length){
				lasti = 0;
			}
			int ad4uAppID = fa4usIDs[lasti] + 4096;
			FrontApp4You newFA4U = A4UDatabase.getFrontApp4You(context, ad4uAppID);
			lasti++;
			// Saved after every attempt, not only on success, so an app rejected here is also
			// skipped first on the next run.
			getPrefs().edit().putInt(LAST_FA4U_INDEX, lasti).commit();
			if(verifyApp(installedApps, newFA4U)){
				return newFA4U;
			}
		}
		FrontApp4You newFA4U = AppLibConfig.getInstance(context).getNextDefaultFrontApp4You(context);
		if(verifyApp(installedApps, newFA4U)){
			return newFA4U;
		}
		return null;
	}

	private SharedPreferences getPrefs(){
		if(prefs == null){
			prefs = Settings.getPrefs(context);
		}
		return prefs;
	}
	
	/**
	 * Accepts only a non-null app whose package name matches no installed package.
	 */
	private boolean verifyApp(List<ApplicationInfo> installedApps, FrontApp4You newFA4U) {
		if(newFA4U == null){
			return false;
		}
		for(ApplicationInfo appInfo : installedApps){
			if(appInfo.packageName.equals(newFA4U.getPackageName())){
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(FrontApp4You result) {
		if(result != null){
			FrontApp4YouDialog fa4uDialog = new FrontApp4YouDialog(context, result);
			onDialogLoaded(fa4uDialog, display);
		}
		super.onPostExecute(result);
	}
	
	public abstract void onDialogLoaded(FrontApp4YouDialog fa4uDialog, boolean display);

}
