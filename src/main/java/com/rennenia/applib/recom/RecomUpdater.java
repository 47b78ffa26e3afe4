/*
 * Builds a list of recommended apps from concept phrases shared between a server-side app
 * catalogue and the apps installed on the device, then stores the list and reports on it. Each run
 * of onHandleIntent first syncs new catalogue concepts, lists the user's installed apps newest
 * first, and picks a profile subset by a method number persisted in preferences. It fetches
 * concepts for profile apps not yet stored and scores every catalogue app by the concepts it
 * shares with the profile. The positively ranked apps outside the profile go to putApps4UList and
 * RecomReport. Method 0 skips scoring and picks catalogue apps at random.
 */
package com.rennenia.applib.recom;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.a4u.JSONParser;
import com.rennenia.applib.logic.Settings;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecomUpdater extends IntentService {

	public static final String updateExaConcepstURL = "https://service.example/recom/update_exa_db.php";
	public static final String askForConceptsURL = "https://service.example/recom/get_concepts.php";
	/**
	 * The method numbers are ordered so getAppsForProfile can step down by 3 from a 15-app variant
	 * to the matching 10-app and 5-app variants.
	 */
	public static final int METHOD_RANDOM = 0;
	public static final int METHOD_FIRST_15 = 1;
	public static final int METHOD_RANDOM_15 = 2;
	public static final int METHOD_LASTEST_15 = 3;
	public static final int METHOD_FIRST_10 = 4;
	public static final int METHOD_RANDOM_10 = 5;
	public static final int METHOD_LASTEST_10 = 6;
	public static final int METHOD_FIRST_5 = 7;
	public static final int METHOD_RANDOM_5 = 8;
	public static final int METHOD_LASTEST_5 = 9;
	private static final String METHOD_TAG = "method";
	private SharedPreferences prefs;

	public RecomUpdater() {
		super("RecomUpdater Service");
	}

	@Override
	protected void onHandleIntent(Intent arg0) {
		long start = System.currentTimeMillis();
		updateExaConcepts();
		List<String> appList = getAppPackages();
		boolean succes;
		int method = 0;
		Random rand = new Random();
		// The first run draws a method from 0 to 9 and saves it, so every later run on the device
		// reuses that same method.
		method = getPrefs().contains(METHOD_TAG) ? getPrefs().getInt(
				METHOD_TAG, 0) : rand.nextInt(10);
		getPrefs().edit().putInt(METHOD_TAG, method).commit();
		if (method > 0) {
			List<String> profileApps = getAppsForProfile(appList, method);
			// getAppsForProfile returns null when the device has fewer than 5 user apps, which
			// ends the run without storing or reporting anything.
			if (profileApps != null)
				succes = updateUserConcepts(profileApps);
			else
				succes = false;
			if (succes) {
				HashMap<String, Float> userConcepts = RecomDB.getUserConcepts(
						this, profileApps);
				List<AppRank> appRanks = RecomDB.getAppList(this);
				for (AppRank ar : appRanks) {
					// retainAll on the key set removes from the map itself every concept the
					// user's profile lacks, so the size of contepts afterwards is the match count.
					ar.contepts.keySet().retainAll(userConcepts.keySet());
					if (ar.contepts.size() > 0) {
						for (String key : ar.contepts.keySet()) {
							// The rank is a dot product over shared phrases; for example app
							// relevances 0.5 and 0.2 against user relevances 0.4 and 1.0 give
							// 0.5*0.4 + 0.2*1.0 = 0.4.
							ar.rank += ar.contepts.get(key)
									* userConcepts.get(key);
						}
					}
				}
				// Sorting highest rank first makes the stored list and the report follow
				// recommendation order.
				Collections.sort(appRanks, new AppRankComparator());
				// duration covers syncing, fetching and scoring, but not the tally or the upload
				// that follow.
				long duration = System.currentTimeMillis() - start;
				LinkedList<AppRank> a4yList = new LinkedList<AppRank>();
				int found_to_rank = 0;
				int found_not_installed = 0;
				float sum_relev = 0;
				float max_relev = 0;
				float min_relev = 0;
				for (AppRank ar : appRanks) {
					// Only positively ranked apps count, and the relevance figures cover only the
					// apps recommended, not those already in the profile.
					if (ar.rank > 0) {
						String appPackage = RecomDB.getPackageById(this, ar.AppId);
						if(!profileApps.contains(appPackage)){
							sum_relev += ar.rank;
							a4yList.add(ar);
							found_to_rank++;
							// min_relev starts at 0 and is replaced by the first rank, which is
							// positive, so afterwards it holds the smallest recommended rank.
							if(min_relev == 0 || min_relev > ar.rank){
								min_relev = ar.rank;
							}
							if(max_relev < ar.rank){
								max_relev = ar.rank;
							}
						}
						// Unlike the figures above, this check also sees profile apps, but those
						// come from appList and so never add to the count.
						if(!appList.contains(appPackage)){
							found_not_installed++;
						}
					}
				}
				// With nothing to recommend the average is 0, and putApps4UList skips saving.
				float avg_relev = a4yList.isEmpty() ? 0 : sum_relev / a4yList.size();
				putApps4UList(method, a4yList);
				RecomReport report = new RecomReport(method, found_to_rank, found_not_installed, duration, max_relev, avg_relev, min_relev, a4yList);
				report.send();
			}
		} else {
			LinkedList<AppRank> a4yList = new LinkedList<AppRank>();
			List<AppRank> appRanks = RecomDB.getAppList(this);
			// Method 0 picks 10 distinct random catalogue apps, or all of them when there are
			// fewer.
			for (int i = 0; i < 10 && !appRanks.isEmpty(); i++) {
				a4yList.add(appRanks.remove(rand.nextInt(appRanks.size())));
			}
			long duration = System.currentTimeMillis() - start;
			int found_not_installed = 0;
			for (AppRank ar : a4yList) {
				String appPackage = RecomDB.getPackageById(this, ar.AppId);
				if(!appList.contains(appPackage)){
					found_not_installed++;
				}
			}
			putApps4UList(method, a4yList);
			// The random method reports no matches, no relevance figures and no app ranks.
			RecomReport report = new RecomReport(method, 0, found_not_installed, duration, 0, 0, 0, null);
			report.send();
		}
	}

	/**
	 * Asks the server for catalogue concepts added after the highest app id stored locally and
	 * saves them. Each row of the con array carries AppId, AppPackage, Phrase and Relevance.
	 * Packages are deduplicated by AppId before going to ExaAppPackages, while every row goes to
	 * ExaAppConcepts. Both inserts come after the loop, so a parse error on any row stores nothing
	 * from that reply.
	 */
	private void updateExaConcepts() {
		int lastId = RecomDB.getLastAppId(this);
		JSONParser jParser = new JSONParser();
		String[] params_name = { "last_id" };
		String[] params_val = { "" + lastId };
		JSONObject json = jParser.getJSONFromUrl(updateExaConcepstURL,
				params_name, params_val);
		if (json != null && json.has("con")) {
			try {
				JSONArray jArray = json.getJSONArray("con");
				ContentValues[] values_concepts = new ContentValues[jArray
						.length()];
				HashMap<String, ContentValues> apps_ids = new HashMap<String, ContentValues>();
				for (int i = 0; i < jArray.length(); i++) {
					json = jArray.getJSONObject(i);
					if (!apps_ids.containsKey(json.getString("AppId"))) {
						ContentValues values_app = new ContentValues(2);
						values_app.put("AppId", json.getString("AppId"));
						values_app.put("AppPackage",
								json.getString("AppPackage"));
						apps_ids.put(json.getString("AppId"), values_app);
					}
					values_concepts[i] = new ContentValues(2);
					values_concepts[i].put("AppId", json.getString("AppId"));
					values_concepts[i].put("Phrase", json.getString("Phrase"));
					values_concepts[i].put("Relevance",
							Float.parseFloat(json.getString("Relevance")));
				}
				ContentValues[] values_app_ids = new ContentValues[apps_ids
						.size()];
				apps_ids.values().toArray(values_app_ids);
				RecomDB.insert(this, "ExaAppPackages",
						values_app_ids);
				RecomDB
						.insert(this, "ExaAppConcepts", values_concepts);
			} catch (JSONException e) {

			}
		}
	}

	/**
	 * Fetches concepts only for profile packages that RecomDB does not yet list as user packages,
	 * so stored packages are not requested again. Returns false if any request was refused with
	 * no_req; a null list returns true.
	 */
	private boolean updateUserConcepts(List<String> appList) {
		boolean ret = true;
		if (appList != null) {
			List<String> finded = RecomDB.selectUserPackages(this);
			List<String> notfound = new LinkedList<String>(appList);
			if (finded.size() > 0) {
				notfound.removeAll(finded);
			}
			for (String app : notfound) {
				if (!askForConcepts(app))
					ret = false;
			}
		}
		return ret;
	}

	/**
	 * Returns false only when the reply holds no_req; a null reply, a reply without con, or a
	 * parse error all return true. Concept rows are stored in UserConcepts with the requested
	 * package as AppPackage.
	 */
	private boolean askForConcepts(String url_param) {
		JSONParser jParser = new JSONParser();
		String[] params_name = { "Package" };
		String[] params_val = { "" + url_param };
		JSONObject json = jParser.getJSONFromUrl(askForConceptsURL,
				params_name, params_val);
		if (json != null) {
			if (json.has("no_req")) {
				return false;
			} else if (json.has("con")) {
				try {
					JSONArray jArray = json.getJSONArray("con");
					ContentValues[] values_concepts = new ContentValues[jArray
							.length()];
					for (int i = 0; i < jArray.length(); i++) {
						json = jArray.getJSONObject(i);
						values_concepts[i] = new ContentValues(3);
						values_concepts[i]
								.put("AppPackage", url_param);
						values_concepts[i].put("Phrase",
								json.getString("Phrase"));
						values_concepts[i].put("Relevance",
								Float.parseFloat(json.getString("Relevance")));
					}
					RecomDB.insert(this, "UserConcepts",
							values_concepts);
				} catch (JSONException e) {
					Log.d("Exception ex", "exce: " + e.getMessage());
				}
			}
		}
		return true;
	}

	/**
	 * Shrinks the method to fit the number of apps. Under 5 apps it gives method 0 and so null.
	 * With 5 to 9 apps any 15-app or 10-app variant becomes its 5-app variant (1 becomes 7, 5
	 * becomes 8). With 10 to 14 apps a 15-app variant becomes its 10-app variant (3 becomes 6).
	 */
	private List<String> getAppsForProfile(List<String> appList, int method) {
		if (method > 0) {
			if (appList.size() < 5) {
				method = 0;
			} else if (appList.size() < 10) {
				if (method > 0) {
					if (method < 4)
						method += 6;
					else if (method < 7) {
						method += 3;
					}
				}
			} else if (appList.size() < 15) {
				if (method < 4) {
					method += 3;
				}
			}
		}
		return getSubList(appList, method);
	}

	/**
	 * appList is ordered newest install first, so the FIRST variants take the tail (earliest
	 * installed) and the LASTEST variants take the head (most recent). RANDOM variants remove each
	 * pick from a copy, so no package repeats. Any other method, including 0, returns null.
	 */
	private List<String> getSubList(List<String> appList, int method) {
		List<String> picked = new LinkedList<String>();
		LinkedList<String> apps = new LinkedList<String>(appList);
		Random rand = new Random();
		switch (method) {
		case METHOD_FIRST_5:
			return apps.subList(apps.size() - 5, apps.size()); // PIERWSZE 5
		case METHOD_FIRST_10:
			return apps.subList(apps.size() - 10, apps.size()); // PIERWSZE 10
		case METHOD_FIRST_15:
			return apps.subList(apps.size() - 15, apps.size()); // PIERWSZE 15
		case METHOD_RANDOM_5:
			for (int i = 0; i < 5; i++) { // RANDOM 5
				picked.add(apps.remove(rand.nextInt(apps.size())));
			}
			return picked;
		case METHOD_RANDOM_10:
			for (int i = 0; i < 10; i++) { // RANDOM 10
				picked.add(apps.remove(rand.nextInt(apps.size())));
			}
			return picked;
		case METHOD_RANDOM_15:
			for (int i = 0; i < 15; i++) { // RANDOM 15
				picked.add(apps.remove(rand.nextInt(apps.size())));
			}
			return picked;
		case METHOD_LASTEST_5:
			return apps.subList(0, 5); // OSTATNIE 5
		case METHOD_LASTEST_10:
			return apps.subList(0, 10); // OSTATNIE 10
		case METHOD_LASTEST_15:
			return apps.subList(0, 15); // OSTATNIE 15
		default:
			return null;
		}
	}

	/**
	 * Lists installed packages that are neither system apps nor updated system apps, sorted by
	 * first install time with the newest first. Above 30 packages the 11 oldest are dropped; e.g.
	 * 40 packages give the 29 newest.
	 */
	private List<String> getAppPackages() {
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> installedApplications = Settings
				.getInstalledPackages(this, PackageManager.GET_META_DATA);
		List<PackageDescription> packageDescriptions = new LinkedList<PackageDescription>();
		for (ApplicationInfo app : installedApplications) {
			if ((((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) && ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0))) {
				try {
					PackageInfo packageInfo = pm.getPackageInfo(
							app.packageName, 0);
					PackageDescription pd = new PackageDescription(
							app.packageName,
							packageInfo.firstInstallTime);
					packageDescriptions.add(pd);
				} catch (PackageManager.NameNotFoundException e) {

				}
			}
		}
		Collections.sort(packageDescriptions, new InstallTimeComparator());
		LinkedList<String> appPackage = new LinkedList<String>();
		for (PackageDescription pd : packageDescriptions) {
			appPackage.add(pd.packg);
		}
		if(appPackage.size()>30){
			return appPackage.subList(0, appPackage.size() - 11);
		}
		return appPackage;
	}

	/**
	 * Orders by first install time descending, so the newest install comes first.
	 */
	private class InstallTimeComparator implements Comparator<PackageDescription> {

		@Override
		public int compare(PackageDescription lhs, PackageDescription rhs) {
			if (rhs.firstInstallTime > lhs.firstInstallTime) {
				return 1;
			} else if (rhs.firstInstallTime < lhs.firstInstallTime) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Orders by rank descending.
	 */
	private class AppRankComparator implements Comparator<AppRank> {

		@Override
		public int compare(AppRank lhs, AppRank rhs) {
			if (rhs.rank > lhs.rank) {
				return 1;
			} else if (rhs.rank < lhs.rank) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	private class PackageDescription {
		String packg;
		long firstInstallTime;

		public PackageDescription(String appName, long firstInstallTime) {
			this.packg = appName;
			this.firstInstallTime = firstInstallTime;

		}
	}

	/**
	 * Stores the concatenated AppDescription ids of the apps, in list order, together with the
	 * method used, in two separate commits.
	 */
	private void putApps4UList(int method, List<AppRank> apps) {
		if (apps.size() > 0) {
			String loadstr = "";
			for (AppRank app : apps) {
				loadstr += AppDescription.getID(app.AppId);
			}
			getPrefs().edit().putString("APPSFORYOULIST", loadstr).commit();
			getPrefs().edit().putInt("APPSFORYOUMETHOD", method).commit();
		}
	}

	/**
	 * Loads the preferences lazily on first use and caches them for this service instance.
	 */
	private SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = Settings.getPrefs(this);
		}
		return prefs;
	}
}
