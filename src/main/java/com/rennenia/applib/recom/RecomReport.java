/*
 * Sends one summary of a recommendation run to the report service in the background. The
 * constructor takes the figures RecomUpdater computes: the chosen method, counts of matching and
 * not installed apps, timing, the relevance range and the ranked apps. send starts the task.
 * doInBackground turns these figures into a JSON body, posts it as the form field report and reads
 * the reply without using it.
 */
package com.rennenia.applib.recom;

import android.os.AsyncTask;

import com.rennenia.applib.utils.WebUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecomReport extends AsyncTask<Void, Void, Void>{
	private int method;
	private int found_to_rank;
	private int found_not_installed;
	private float avgRelev;
	private float minRelev;
	private float maxRelev;
	private long duration;
	private LinkedList<AppRank> appRank = new LinkedList<AppRank>();
	private final String report_link = "https://service.example/mobile/recom_report.php";
	private static String USER_AGENT = "APPLIB/APPS 4 YOU";
	/**
	 * found is sent as Matching and notInstalled as NotInstalled; appRank may be null, as
	 * RecomUpdater passes for method 0.
	 */
	public RecomReport(int method, int found, int notInstalled, long duration, float maxRelev, float avgRelev, float minRelev, LinkedList<AppRank> appRank){
		this.method = method;
		this.found_to_rank = found;
		this.found_not_installed = notInstalled;
		this.duration = duration;
		this.maxRelev = maxRelev;
		this.avgRelev = avgRelev;
		this.minRelev = minRelev;
		this.appRank = appRank;
	}
	/**
	 * Like any AsyncTask, an instance can be executed only once.
	 */
	public void send(){
		this.execute(new Void[0]);
	}
	@Override
	protected Void doInBackground(Void... params) {
		StringBuilder builder;
		try {
			JSONObject wrap_json = new JSONObject();
			JSONObject json = new JSONObject();
			JSONArray apps_ranks_json = new JSONArray();
			JSONObject app_rank;
			json.put("Method", method);
			json.put("Matching", found_to_rank);
			json.put("NotInstalled", found_not_installed);
			json.put("MinRelev", minRelev);
			json.put("AvgRelev", avgRelev);
			json.put("MaxRelev", maxRelev);
			json.put("Duration", duration);
			// AppsRanks is left out entirely when there are no ranked apps, rather than sent as an
			// empty array.
			if(appRank != null && appRank.size()>0){
				for(AppRank app:appRank){
					app_rank = new JSONObject();
					app_rank.put("AppId", app.AppId);
					app_rank.put("Rank", app.rank);
					// MatchCnt is the number of concepts the app kept after RecomUpdater filtered
					// them down to the user's concepts, e.g. 3 if three of its phrases also occur
					// in the profile.
					app_rank.put("MatchCnt", app.contepts.size());
					apps_ranks_json.put(app_rank);
				}
				json.put("AppsRanks", apps_ranks_json);
			}
			wrap_json.put("report", json);
			HashMap<String, String> params_map = new HashMap<String, String>();
			params_map.put("report", wrap_json.toString());
			InputStream result = WebUtils.getPOSTStream(report_link, USER_AGENT, params_map);
			if (result != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						result, "iso-8859-1"), 8);
				builder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}
				result.close();
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

}
