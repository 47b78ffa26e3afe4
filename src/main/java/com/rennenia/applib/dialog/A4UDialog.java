/*
 * Shows a full-screen transparent dialog listing recommended apps and reports what the user does
 * with it to analytics. show() starts AsyncAppsLoader, which in the background picks app IDs from
 * the stored auto-recommendation list or from A4UDatabase, drops apps already installed, and posts
 * AddAppRunnable tasks to the handler so the adapter is filled on the handler's thread.
 * onPostExecute then reports each displayed app, hides the progress view, attaches the adapter and
 * lets the dialog be cancelled. The adapter, config, app type and auto-recommendation flag are
 * static and shared between instances; onStop clears adapter and config so the next show() loads
 * again.
 */
package com.rennenia.applib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.a4u.App4You;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.AppsForYouConfig;
import com.rennenia.applib.logic.Settings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class A4UDialog extends Dialog{

	private AppLibTracker tracker;
	private final String ANALITICS_A4U_CATHEGORY = "Apps4You";
	private final String ANALITICS_A4U_CLICK_OTHER_ACTION = "click_other";
	private final String ANALITICS_A4U_CLICK_APP_OFFLINE_ACTION = "click_app_offline";
	private final String ANALITICS_A4U_CLICK_APP_ONLINE_ACTION = "click_app_online";
	private final String ANALITICS_A4U_DISPLAY_ACTION = "display";

	/**
	 * Static, so it outlives a dialog instance until clear() runs.
	 */
	private static A4UDialog.AsyncAppsAdapter adapter ; 
	private Activity mActivity;
	private Handler handler;

	private static AppLibConfig config = null;
	private static byte free_apps_app_type;
	
	private int FEATURE_AUTO_RECOM_ID = 1;
	/**
	 * -5 marks the method as not yet read from preferences.
	 */
	private int recomendation_method = -5;
	/**
	 * True only when the shown IDs came from the stored auto-recommendation list; report() then
	 * sends the stored method instead of 11.
	 */
	private static boolean data_from_auto_recom;
	private SharedPreferences prefs;
	/**
	 * Set by any tracked action and by the close button, so onStop reports "button home" only
	 * when the dialog was left some other way.
	 */
	private boolean keyClicked;

	public A4UDialog(Activity activity) {
		super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		
		mActivity = activity;
		Window w = getWindow();
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touches outside the dialog pass to the windows behind it, and the background is not
		// dimmed.
		w.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_a4u);

		// Not cancellable until the loader has filled the list; onPostExecute turns this back on.
		this.setCancelable(false);

		handler = new Handler();

		findViewById(R.id.applib_alert_close_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyClicked = true;
				A4UDialog.this.dismiss();
				onCloseButton();
			}
		});

		findViewById(R.id.alert_applib_exa_label2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Settings.isOnline(getContext()))
				{
					keyClicked = true; 
					if(tracker != null) tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "OtherApps", 1);
					// Samsung app types open the seller page in the Samsung store; every other
					// type opens a market search.
					if(free_apps_app_type == AppLibConfig.APP_TYPE_SAMSUNG)
					{
						Intent i = new Intent();
						i.setData(Uri.parse("samsungapps://SellerDetail/SELLER_ID"));
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(i);
					}
					else
					{
						Intent browser = new Intent(Intent.ACTION_VIEW);
						browser.setData(Uri.parse("market://search?q=pub:Sample+Developer"));
						getContext().startActivity(browser);
					}
				}
				else {
					Settings.showAlertOffline(mActivity);
				}
			}
		});
	}
	
	/**
	 * The loader only loads when config is null, so resetting both here makes the next show()
	 * rebuild the list.
	 */
	private static void clear()
	{
		adapter = null;
		config = null;
	}

	@Override
	public void show() {
		super.show();
		new AsyncAppsLoader().execute();
		// The tracker is set after the loader starts; later callbacks such as onPostExecute check
		// it for null.
		if(Settings.isAnalyticsOn(getContext(), true))
			tracker = AppLibTracker.getInstance(getContext());
	}

	@Override
	protected void onStop() {
		// A dismissal not flagged by a button or tracked action is logged as the home button.
		if(!keyClicked && tracker != null) tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "button home", 1);
		clear();
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode==KeyEvent.KEYCODE_POWER)
		{
			if(tracker != null) tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "button power", 1);
			keyClicked = true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// keyClicked is set only when a tracker exists, which is the only case in which onStop
		// would report.
		if(tracker != null) {
			keyClicked = true;
			tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "button back", 1);
		}
		super.onBackPressed();
	}
	
	/**
	 * Hook for subclasses, called after the close button has dismissed the dialog.
	 */
	public void onCloseButton() {}

	private class ItemClick implements View.OnClickListener{

		private App4You app;

		ItemClick(App4You _app)
		{
			app = _app;
		}

		@Override
		public void onClick(View v) {
			keyClicked = true;
			if(Settings.isOnline(getContext()))
			{
				if(tracker != null)
				{
					// The click is logged to the recommendation report and to the event tracker
					// before the link opens.
					report(getRecomMethod(), "CLICK_WHEN_ONLINE", (app.getPackageFromLink() + ""));
					tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_APP_ONLINE_ACTION, (app.getPackageFromLink() + ""), 1);
				}
				Intent browser = new Intent(Intent.ACTION_VIEW);
				browser.setData(Uri.parse(app.appLink));
				A4UDialog.this.getContext().startActivity(browser);
				A4UInstallVerifier.checkInstalled(getContext(), app.getPackageFromLink(), "METHOD_A4U");
			}
			else
			{
				if(tracker != null) 
				{
					report(getRecomMethod(), "CLICK_WHEN_OFFLINE", (app.getPackageFromLink() + ""));
					tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_APP_OFFLINE_ACTION, (app.getPackageFromLink() + ""), 1);
				}
				Settings.showAlertOffline(mActivity);
			}
		}
	}

	private class AsyncAppsAdapter extends BaseAdapter{

		private LinkedList<App4You> items = new LinkedList<App4You>();

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public App4You getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return items != null ? position : -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			A4UDialog.ViewHolder v = null;
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.applib_free_apps_list_element, parent, false);
				v = new A4UDialog.ViewHolder();
				v.title = (TextView)convertView.findViewById(R.id.applib_free_apps_appname1);
				v.desc = (TextView)convertView.findViewById(R.id.applib_free_apps_desc1);
				v.img = (ImageView)convertView.findViewById(R.id.applib_free_apps_img1);
			}
			else
			{
				// A recycled row already carries its holder in its tag, set below.
				v = (A4UDialog.ViewHolder)convertView.getTag();
			}

			App4You item=getItem(position);

			// A downloaded bitmap takes precedence over the bundled resource ID.
			if(item.icon != null)
				v.img.setImageBitmap(item.icon);
			else
				v.img.setImageResource(item.imageID);
			
			v.title.setText(item.appName);
			v.desc.setText(item.appDescr);

			convertView.setTag(v);

			// The listener is replaced on every bind so a recycled row opens the item it now
			// shows.
			convertView.setOnClickListener(new A4UDialog.ItemClick(item));

			return convertView;
		}

		void addItem(App4You _app)
		{
			items.add(_app);
			this.notifyDataSetChanged();
		}

		void addItem(String appName, String appDescr, String appLink, int imageID)
		{
			items.add(new App4You(appName, appDescr, appLink, imageID));
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Carries either a ready App4You or the four fields of a built-in app; run() uses the App4You
	 * when one was given.
	 */
	class AddAppRunnable implements Runnable
	{
		App4You app;
		AsyncAppsAdapter adapter;
		String appName;
		String appDescr;
		String appLink;
		int icon;

		public AddAppRunnable(App4You app, AsyncAppsAdapter adapter) {
			this.app = app;
			this.adapter = adapter;
		}

		public AddAppRunnable( String appName, String appDescr, String appLink, int icon, AsyncAppsAdapter adapter)
		{
			this.appName = appName;
			this.appDescr = appDescr;
			this.appLink = appLink;
			this.icon = icon;
			this.adapter = adapter;
		}

		@Override
		public void run() {
			if(adapter != null)
			{
				if(app != null)
					adapter.addItem(app);
				else
					adapter.addItem(appName, appDescr, appLink, icon);
			}
		}
	}

	private static class ViewHolder{
		TextView desc;
		TextView title;
		ImageView img;
	}

	private class AsyncAppsLoader extends AsyncTask<Void, Void, Void>{

		String prefLang;
		private int appID;
		private String[] free_apps_titls;
		private String[] free_apps_descr;
		private String[] free_apps_links;
		private int[] free_apps_icns;
		
		@Override
		protected Void doInBackground(Void... arg0) {

			if(adapter == null)
				adapter = new AsyncAppsAdapter();

			// Loading happens only on the first show after clear(); otherwise the static adapter
			// keeps its items and nothing is reloaded.
			if(config == null)
			{
				config = AppLibConfig.getInstance(getContext());
				appID = AppDescription.getIdFromPackage(getContext());
				if(config != null)
				{
					AppsForYouConfig afy = config.getAppsForYouConfig();
					free_apps_app_type = config.getAppType();
					free_apps_icns = afy.getAppsIconIDs();
					free_apps_titls = afy.getAppsNames();
					free_apps_descr = afy.getAppsDescriptions();
					free_apps_links = afy.getAppsLinks();
				}

				// Two-letter upper-case language code, for example locale en_US gives EN.
				prefLang = getContext().getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();

				int[] ids = null;

				if(isAutoRecomEnabled())
				{
					data_from_auto_recom = true;
					// A stored list of two characters or fewer is treated as absent.
					String A4U_list = getPrefs().getString("APPSFORYOULIST", ""); 
					if(A4U_list.length() > 2)
						ids = AppDescription.getIDs(A4U_list, appID);
				}

				// Falls back to the database list for this app and language when the feature is
				// off or the stored list yields no IDs.
				if(ids == null || ids.length == 0)
				{
					data_from_auto_recom = false;
					ids = A4UDatabase.getApps4Ulist(getContext(), appID, prefLang);
				}

				boolean areAviable = false;

				if(ids != null)
				{
					// Availability is checked on the unfiltered IDs, before installed apps are
					// removed.
					areAviable = A4UDatabase.isAppsDataAvailable(getContext(), ids);
					ids = checkAppsList(ids);
				}

				if(areAviable && ids != null && ids.length > 0) 
				{
					// Two or more IDs show only the first two apps; a single ID is paired with the
					// first built-in app, and only when the built-in arrays exist; otherwise every
					// built-in app is listed.
					if(ids.length > 1)
					{
						App4You app_tab_1 = A4UDatabase.getApp(getContext(), ids[0], free_apps_app_type, prefLang);
						App4You app_tab_2 = A4UDatabase.getApp(getContext(), ids[1], free_apps_app_type, prefLang);

						handler.post(new AddAppRunnable(app_tab_1, adapter));
						handler.post(new AddAppRunnable(app_tab_2, adapter));
					}
					else if(ids.length == 1)
					{
						if(free_apps_titls != null && free_apps_descr != null && free_apps_links != null && free_apps_icns != null && free_apps_titls.length > 0)
						{
							App4You app_tab_1 = A4UDatabase.getApp(getContext(), ids[0], free_apps_app_type, prefLang);
							handler.post(new AddAppRunnable(app_tab_1, adapter));
							handler.post(new AddAppRunnable(free_apps_titls[0], free_apps_descr[0], free_apps_links[0], free_apps_icns[0], adapter));
						}
					}
				}
				else if(free_apps_titls != null && free_apps_descr != null && free_apps_links != null && free_apps_icns != null)
				{
					for(int i = 0; i < free_apps_titls.length; i++)
						handler.post(new AddAppRunnable(free_apps_titls[i], free_apps_descr[i], free_apps_links[i], free_apps_icns[i], adapter));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(tracker != null && adapter != null)
				for(App4You app : adapter.items)
				{
					// Items whose progress flag is set are not reported as displayed.
					if(!app.progress)
					{
						report(getRecomMethod(), "DISPLAY", app.getPackageFromLink() + "");
						tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_DISPLAY_ACTION, app.getPackageFromLink() + "", 1);
					}
				}
			A4UDialog.this.findViewById(R.id.applib_free_apps_progres).setVisibility(View.GONE);
			super.onPostExecute(result);
			((ListView)A4UDialog.this.findViewById(R.id.applib_free_apps_list_view)).setAdapter(adapter);
			A4UDialog.this.setCancelable(true);
		}

		private int[] checkAppsList(int[] ids)
		{
			ArrayList<String> known_packages = A4UDatabase.getAppsPackages(getContext(), ids);

			// Returns null when no package is known or all are installed, so the caller falls back
			// to the built-in apps.
			if(known_packages.isEmpty()) return null;

			try {
				List<ApplicationInfo> installed = Settings.getInstalledPackages(getContext(), PackageManager.GET_META_DATA);

				//drop the apps that are already installed
				for(ApplicationInfo info : installed)
				{
					for(int i = 0; i < known_packages.size(); i++)
						if(known_packages.get(i).equals(info.packageName))
							known_packages.remove(i);
				}

				if(known_packages.isEmpty()) return null;

				// IDs are looked up again by package, so the result follows the order of the
				// remaining packages.
				int[] filtered_ids = new int[known_packages.size()];
				for(int i = 0; i < known_packages.size(); i++)
					filtered_ids[i] = A4UDatabase.getAppIdFromPackage(getContext(), known_packages.get(i));
				return filtered_ids;

			} catch (Exception e) {
				// Any failure during filtering keeps the IDs unfiltered.
				return ids;
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		if(prefs == null)
			prefs = Settings.getPrefs(getContext());
		return prefs;
	}
	
	private boolean isAutoRecomEnabled()
	{
		// Tests the lowest bit of the Feat preference; the default 14 has that bit clear, so the
		// feature is off unless the stored value sets it.
		return (getPrefs().getInt("Feat", 14) & FEATURE_AUTO_RECOM_ID) == FEATURE_AUTO_RECOM_ID;
	}
	
	private int getRecomMethod()
	{
		// Read once and cached; a missing preference gives -1.
		if(recomendation_method == -5) 
			recomendation_method = getPrefs().getInt("APPSFORYOUMETHOD", -1);
		return recomendation_method;
	}
	
	private void report(int method, String event, String app)
	{
		// Reports only when the feature is on and a method of 0 or more is stored; both the
		// tracker and A4UDatabase get the stored method for auto-recommended data and 11
		// otherwise.
		if(isAutoRecomEnabled())
			if(getRecomMethod() >= 0)
			{
				if(tracker != null) tracker.sendRecom(data_from_auto_recom ? method : 11, event, app, 1);
				A4UDatabase.report(getContext(), data_from_auto_recom ? method : 11, event, app);
			}
	}
}
