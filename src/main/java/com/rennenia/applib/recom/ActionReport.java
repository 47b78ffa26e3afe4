/*
 * Uploads the locally stored action records and clears them once the server confirms receipt. The
 * constructor loads the pending records from A4UDatabase, and send starts the background task only
 * when there are records. doInBackground then builds the JSON body, posts it and reads the reply.
 * Records stay stored whenever posting, reading or parsing fails, so a later report sends them
 * again.
 */
package com.rennenia.applib.recom;

import android.content.Context;
import android.os.AsyncTask;

import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.utils.WebUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionReport extends AsyncTask<Void, Void, Void> {
	private Action[] actions;
	private Context mContext;
	private static String USER_AGENT = "APPLIB/APPS 4 YOU";
	private final String report_link = "https://service.example/mobile/action_report.php";
	public ActionReport(Context context) {
		this.mContext = context;
		actions = A4UDatabase.getActionReport(mContext);
	}
	/**
	 * An AsyncTask instance can be executed only once, so each upload needs a new ActionReport.
	 */
	public void send(){
		if(actions != null && actions.length>0){
			execute(new Void[0]);
		}
	}
	@Override
	protected Void doInBackground(Void... params) {
		try{
			JSONObject wrap_json = new JSONObject();
			JSONObject json = new JSONObject();
			JSONArray actions_json = new JSONArray();
			JSONObject action;
			if(actions != null && actions.length>0){
				for(Action act:actions){
					action = new JSONObject();
					action.put("Method", act.method);
					action.put("Action", act.action);
					action.put("Package", act.packa);
					actions_json.put(action);
				}
				json.put("actions", actions_json);
			}
			// The body has the shape {"report":{"actions":[{"Method","Action","Package"}, ...]}}
			// and is sent as the single form field named report.
			wrap_json.put("report", json);
			HashMap<String, String> params_map = new HashMap<String, String>();
			params_map.put("report", wrap_json.toString());
			StringBuilder builder;
			InputStream result = WebUtils.getPOSTStream(report_link, USER_AGENT, params_map);
			if(result != null){
				BufferedReader reader = new BufferedReader(new InputStreamReader(result,"iso-8859-1"),8);
				builder = new StringBuilder();
				String line = null;
				while((line = reader.readLine()) != null){
					builder.append(line+"\n");
				}
				result.close();
				String res = builder.toString();
				wrap_json = new JSONObject(res);
				// Only a reply whose result is exactly 1 clears the stored reports; any other
				// value, or a missing key, keeps them for the next upload.
				if(wrap_json.has("result")){
					if(wrap_json.getInt("result") == 1){
						A4UDatabase.clearReports(mContext);
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return null;
	}

}
