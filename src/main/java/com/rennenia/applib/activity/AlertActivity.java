/*
 * Shows one of several modal alerts, chosen by a byte extra in the launching intent: rate-us,
 * thanks-for-rating, remove-ads, a Play services update prompt, an offline notice, a standard or
 * custom share picker, and a list of recommended apps that fills asynchronously. onCreate reads
 * the type once and initAlert inflates the matching content into the shared alert layout and wires
 * its buttons. Button handlers report back to the host mostly through broadcasts, not activity
 * results. The stop_sound flag, set by each exit path, decides whether pause, stop, focus loss and
 * destroy stop background sound through Settings, and the free-apps type also sends analytics for
 * how the user left.
 */
package com.rennenia.applib.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.a4u.App4You;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.billing.BillingHelper;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AlertActivity extends Activity
{
	/**
	 * Analytics strings used only by the free-apps alert; onPostExecute passes the category value
	 * as a literal instead of this constant.
	 */
	private final String ANALITICS_A4U_DISPLAY_ACTION = "display";
	private final String ANALITICS_A4U_CLICK_APP_ONLINE_ACTION = "click_app_online";
	private final String ANALITICS_A4U_CLICK_APP_OFFLINE_ACTION = "click_app_offline";
	private final String ANALITICS_A4U_CATHEGORY = "Apps4You";
	private final String ANALITICS_A4U_CLICK_OTHER_ACTION = "click_other";
	
	/**
	 * Intent extra read by the rate-us and thanks alerts; getBooleanExtra defaults it to true when
	 * absent.
	 */
	public static String FINISH_AFTER = "finish_after";
	/**
	 * When true, the "later" and thanks buttons broadcast FINISH_ACTIVITY and leave stop_sound
	 * true, so sound stops as this alert closes.
	 */
	private boolean fininsh_after;
	
	public static String RATE_US_APP_ICON = "rate_us_app_icon";
	public static String RATE_US_APP_LINK = "rate_us_app_link";
	
	/**
	 * Key of the byte extra that initAlert switches on; any byte not listed below, including 2 and
	 * 3, reaches the default branch and finishes the activity at once.
	 */
	public static final String ALERT_TYPE = "TYPE";
	public static final byte ALERT_TYPE_RATE_US = 0;
	public static final byte ALERT_TYPE_REMOVE_ADS = 1;
	public static final byte ALERT_TYPE_UPDATE_PLAY = 4;
	public static final byte ALERT_TYPE_UPDATE_PLAY_ON_ACTION = 5;
	public static final byte ALERT_TYPE_SHARE_STANDARD = 6;
	public static final byte ALERT_TYPE_SHARE_CUSTOM = 7;
	public static final byte ALERT_TYPE_OFFLINE = 8;
	public static final byte ALERT_TYPE_THANKS_FOR_RATING = 9;
	public static final byte ALERT_TYPE_FREE_APPS_ASYNC = 10;
	
	/**
	 * Stored through Settings.setAlertType as the "no alert pending" value (127); onDestroy stores
	 * it for every type except offline and update-on-action.
	 */
	public static final byte ALERT_TYPE_NO_ALERT = Byte.MAX_VALUE;
	
	/**
	 * Broadcast action strings sent to the host; FOCUS_LOST goes out only when the window loses
	 * focus while stop_sound is true.
	 */
	public static final String FINISH_ACTIVITY = "com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST";
	public static final String A4U_CLOSING = "com.rennenia.applib.activity.AlertActivity.A4UCLOSING";
	public static final String BUY_ADBLOCK = "com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK";
	public static final String RATE_US_CLICKED = "RATE_US_CLICKED";
	public static final String FOCUS_LOST = "you_should_stop_sound";
	
	//kind of free apps: standard AppLib is [0], Samsung Apps mode is [1]
	public static final String FREE_APPS_APP_TYPE = "free_apps_app_type";
	
	/**
	 * Keys of parallel fallback arrays (icon resource ids, titles, descriptions, links) used by
	 * the free-apps loader when the database cannot supply two apps.
	 */
	public static final String FREE_APPS_DESCR = "free_apps_descr";
	public static final String FREE_APPS_ICONS = "free_apps_icns";
	public static final String FREE_APPS_NAMES = "free_apps_titls";
	public static final String FREE_APPS_LINKS = "free_apps_links";
	public static final String FREE_APPS4U_ID = "free_apps4u_id";
	
	/**
	 * Four slots for the custom share: [0] empty fallback subject, [1] default message, [2] mail
	 * subject, [3] mail message; [2] and [3] may be null.
	 */
	private String[] texts;
	private int[] free_apps_icns;
	private String[] free_apps_titls;
	private String[] free_apps_descr;
	private String[] free_apps_links;
	/**
	 * Copied from the extras; compared with AppLibConfig.APP_TYPE_SAMSUNG for the "other apps"
	 * link and passed to A4UDatabase.getApp.
	 */
	private byte free_apps_app_type = 0;
	private int apps4you_appID;
	private AppLibTracker tracker;
	private RelativeLayout contentLayout;
	/**
	 * True once an exit or click has been recorded since the last onResume; onStop sends the
	 * "button home" event only while it is false.
	 */
	private boolean keyClicked;
	
	private byte type;
	
	public static final String SHARE_APP_SELECTED = "SHARE_SELECTED";
	/**
	 * Starts true; exit paths that set it false leave background sound running through pause, stop
	 * and destroy, while paths that keep it true stop the sound.
	 */
	private boolean stop_sound;
	
	public static final String SHARE_ALERT_TITLE = "share_title";
	
	public static final String SHARE_ALERT_APP_NAME = "share_app_name";
	/**
	 * Share defaults; initShare overwrites each from the extras and replaces a null link with the
	 * "nolink" sentinel that the message builders test to leave that store out. app_name gets no
	 * such replacement.
	 */
	private String app_name = "App by Northwind Studio";
	
	public static final String SHARE_ALERT_GOOGLE_PLAY_APP_LINK = "share_google_app_link";
	private String app_google_link = "https://play.google.com/store/apps/developer?id=Northwind+Studio";
	
	public static final String SHARE_ALERT_SAMSUNG_APPS_APP_LINK = "share_samsung_app_link";
	private String app_samsung_link = "";
	
	public static final String SHARE_ALERT_WINDOWSPHONE_LINK = "share_windowsphone_link";
	private String app_windowsphone_link = "";
	
	public static final String SHARE_ALERT_APP_APPSTORE_LINK = "share_appstore_app_link";
	private String app_appstore_link = "";
	
	private String title;
	public static final String SHARE_DEF_TITLE = "def_title";
	public static final String SHARE_DEF_MESSAGE = "def_msg";
	public static final String SHARE_GMAIL_TITLE = "mail_title";
	public static final String SHARE_GMAIL_MESSAGE = "mail_msg";

	/**
	 * Written by the background loader: true while the shown ids came from the stored
	 * recommendation list, which makes report send the stored method instead of 11.
	 */
	private boolean data_from_auto_recom;
	/**
	 * Bit tested in the "Feat" preference by isAutoRecomEnabled.
	 */
	private int FEATURE_AUTO_RECOM_ID = 1;
	/**
	 * -5 marks "not read yet" for the getRecomMethod cache; the preference default -1 makes report
	 * skip reporting because it requires a value of at least 0.
	 */
	private int recomendation_method = -5;
	private SharedPreferences prefs;

	/**
	 * Builds the whole alert in one pass; nothing here is restored from savedInstanceState.
	 */
	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );
		
		// The layout must be set before initAlert, because every init method looks up views inside
		// it.
		setContentView ( R.layout.applib_alert_activity );
		// getExtras returns null for an intent without extras, so callers must always pass extras;
		// a bundle without TYPE yields getByte's default 0, which is ALERT_TYPE_RATE_US.
		type = getIntent().getExtras().getByte( ALERT_TYPE );
		stop_sound = true;
		initAlert(type);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The tracker is fetched only with analytics on; otherwise it stays null and every send in
		// this class is guarded by a null check.
		if (Settings.isAnalyticsOn(this, true)) tracker = AppLibTracker.getInstance(this);
	}

	@Override
	protected void onPause()
	{
		Log.i("Parrent","onPause");
		if (stop_sound)Settings.stopSoundBG();
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		if (stop_sound)Settings.stopSoundBG();
		// A free-apps alert stopping with no recorded button, key or click is counted as leaving
		// through the home button.
		if (type == ALERT_TYPE_FREE_APPS_ASYNC && !keyClicked)
			if (tracker != null) tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "button home", 1);
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		// Only the power key is recorded; other keys pass straight to the default handling.
		if (type == ALERT_TYPE_FREE_APPS_ASYNC) {
			if (keyCode == KeyEvent.KEYCODE_POWER) {
				if (tracker != null) tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "button power", 1);
				keyClicked = true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		Log.i("Parrent","onDestroy");
		// Offline and update-on-action alerts leave the stored alert type untouched; every other
		// type resets it to no-alert on destroy.
		if(type != ALERT_TYPE_OFFLINE && type != ALERT_TYPE_UPDATE_PLAY_ON_ACTION)
			Settings.setAlertType(ALERT_TYPE_NO_ALERT);
		if (stop_sound) Settings.stopSoundBG();
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		// Cleared on each resume so a later onStop without a recorded exit is reported as "button
		// home".
		keyClicked = false;
		// Restarts background sound when not muted; the pause, stop and focus paths stop it again
		// only while stop_sound is true.
		if (!Settings.isMute(this))  Settings.startSoundBGifIsSet(this);
		super.onResume();	
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		if(!hasFocus){
			if(stop_sound){
				Settings.stopSoundBG();
				sendBroadcast(new Intent(FOCUS_LOST));
			}	
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onBackPressed() {
		// keyClicked is set only when a tracker exists; without one nothing is recorded, and
		// onStop's own send is skipped by its null check anyway.
		if (type == ALERT_TYPE_FREE_APPS_ASYNC) {
			if (tracker != null) {
				keyClicked = true;
				tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "button back", 1);
			}
			
		}
		// Back always keeps the background sound running, whatever the alert type.
		this.stop_sound = false;
		finish();
	}
	/**
	 * Dispatches on the type read in onCreate; each init method fills the shared content area and
	 * hides title parts it does not use.
	 */
	private void initAlert(byte type)
	{
		switch (type)
		{
			case ALERT_TYPE_RATE_US:
				initRateUs();
			break;
			
			case ALERT_TYPE_REMOVE_ADS:
				
				initRemoveAds();
			break;
			
			case ALERT_TYPE_UPDATE_PLAY	:
				initUpdatePlay(false);
			break;
			
			case ALERT_TYPE_UPDATE_PLAY_ON_ACTION	:
				initUpdatePlay(true);
			break;
			
			case ALERT_TYPE_SHARE_STANDARD:
				initShare();
			break;
			
			
			case ALERT_TYPE_SHARE_CUSTOM:
				initShareCustom();
			break;
			
			case ALERT_TYPE_OFFLINE:
				initOffline();
			break;
			
			case ALERT_TYPE_THANKS_FOR_RATING:
				thanksForRating();
			break;
			
			case ALERT_TYPE_FREE_APPS_ASYNC:
				initAsyncFreeApps();
				break;
			default:
				finish();
			break;
		}
	}
	

	/**
	 * Offline notice: the positive button opens wireless settings, while the close and negative
	 * buttons just close.
	 */
	private void initOffline()
	{
		
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		findViewById(R.id.applib_alert_close_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				stop_sound = false;
				finish();
				
			}
		});
		((TextView)findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_alert_offline_title);
		
		RelativeLayout content = (RelativeLayout)findViewById(R.id.applib_alert_content);
		LayoutInflater inflater = getLayoutInflater();
		View contentOffline = inflater.inflate(R.layout.applib_content_you_are_offline, content,true);
		contentOffline.findViewById(R.id.applib_alert_offline_positive_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing settings screen is ignored and the alert closes either way; stop_sound
				// stays true here, so sound stops.
				try{ startActivityForResult(new Intent("android.settings.WIRELESS_SETTINGS"),0);}catch (ActivityNotFoundException e){}
				finish();
			}
		});
		contentOffline.findViewById(R.id.applib_alert_offline_negative_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stop_sound = false;
				finish();
				
			}
		});
	}

	/**
	 * Reuses the rate-us layout with the title hidden; on_start only picks the firmer or the
	 * softer message text.
	 */
	private void initUpdatePlay(boolean on_start)
	{
		ImageView icon = (ImageView)findViewById(R.id.alert_applib_title_icon);
		icon.setImageResource(R.drawable.google_play_logo);

		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		
		String msg;
		
		if(on_start){
			msg = getString(R.string.applib_alert_update_google_play);
		}else{
			msg = getString(R.string.applib_alert_update_google_play_soft);
		}

		findViewById(R.id.alert_applib_title_label).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);
		RelativeLayout content = (RelativeLayout)findViewById(R.id.applib_alert_content);
		LayoutInflater inflater = getLayoutInflater();
		View contentRateUs = inflater.inflate(R.layout.applib_content_rate_us, content,true);
		((TextView)contentRateUs.findViewById(R.id.applib_rateus_message)).setText(msg);
		
		final Button positive = (Button) contentRateUs.findViewById(R.id.applib_rateus_button);

		// Online, opens the Play services store page and closes with stop_sound still true;
		// offline, shows the offline alert and keeps this one open.
		positive.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				if (Settings.isOnline(AlertActivity.this))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
					startActivity(intent);
					finish();
				}
				else Settings.showAlertOffline( AlertActivity.this );
			}
		});
		positive.setText(R.string.applib_positive_button );
		
		final Button neutral = (Button) contentRateUs.findViewById(R.id.applib_rateus_later);

		neutral.setOnClickListener( new OnClickListener()
		{
			public void onClick(View v)
			{
				stop_sound = false;
				finish();
			}
		});
		
		neutral.setText(R.string.applib_neutral_button );
		
		
		final Button negative = (Button) contentRateUs.findViewById(R.id.applib_rateus_no);

		negative.setOnClickListener( new OnClickListener()
		{
			public void onClick(View v)
			{
				// Turns off the counting trigger keyed by
				// BillingHelper.BILLING_NOT_SUPPORTED_TRIGGER before closing.
				Settings. setCountingTriggerOn (AlertActivity.this, BillingHelper.BILLING_NOT_SUPPORTED_TRIGGER , false);

				stop_sound = false;
				finish();
			}
		});
		
		negative.setText(R.string.applib_negative_button );
	}

	/**
	 * Rate-us prompt: the icon resource id and store link come from extras, and an icon id of -1
	 * (the default) hides the icon.
	 */
	private void initRateUs()
	{
		Bundle extras = getIntent().getExtras();
		int app_id = extras.getInt(RATE_US_APP_ICON,-1);
		fininsh_after = getIntent().getBooleanExtra(FINISH_AFTER, true);
		
		final String link = getIntent().getExtras().getString(RATE_US_APP_LINK);

		if(app_id != -1)
			((ImageView)findViewById(R.id.alert_applib_title_icon)).setImageResource(app_id);
		else findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);

		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_rate_us_title);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);
		RelativeLayout content = (RelativeLayout)findViewById(R.id.applib_alert_content);
		LayoutInflater inflater = getLayoutInflater();
		View contentRateUs = inflater.inflate(R.layout.applib_content_rate_us, content,true);
		// Rate button: only when online it stores rate state 1, broadcasts RATE_US_CLICKED and
		// opens the given link; sound stops because stop_sound stays true.
		contentRateUs.findViewById(R.id.applib_rateus_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (Settings.isOnline(AlertActivity.this))
				{
					Settings.setRateAlertState(AlertActivity.this,1);
					sendBroadcast(new Intent(RATE_US_CLICKED));

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(link));
					startActivity(intent);
					finish();
				}
				else Settings.showAlertOffline( AlertActivity.this );
			}
		});
		contentRateUs.findViewById(R.id.applib_rateus_later).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// "Later" stores rate state 0 and needs no connection.
				Settings.setRateAlertState(AlertActivity.this,0);
				if(fininsh_after)sendBroadcast(new Intent(FINISH_ACTIVITY));
				AlertActivity.this.stop_sound = fininsh_after;
				finish();
			}
		});
		// "No" also stores state 1 and broadcasts RATE_US_CLICKED, then starts a thanks alert
		// carrying FINISH_AFTER forward; stop_sound is cleared so the sound keeps playing into the
		// next alert.
		contentRateUs.findViewById(R.id.applib_rateus_no).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (Settings.isOnline(AlertActivity.this))
				{
					Settings.setRateAlertState(AlertActivity.this,1);
					sendBroadcast(new Intent(RATE_US_CLICKED));
					AlertActivity.this.stop_sound = false;
					startActivity(new Intent(AlertActivity.this, AlertActivity.class).putExtra(ALERT_TYPE, ALERT_TYPE_THANKS_FOR_RATING).putExtra(AlertActivity.FINISH_AFTER, fininsh_after));
					finish();
				}
				else Settings.showAlertOffline( AlertActivity.this );
			}
		});
	}
	
	/**
	 * Thanks alert: reuses the offline layout with a new message; both buttons broadcast
	 * FINISH_ACTIVITY only when FINISH_AFTER is true, and the positive one also opens a feedback
	 * form in a browser.
	 */
	private void thanksForRating()
	{
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.VISIBLE);
		
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.GONE);
		
		fininsh_after = getIntent().getBooleanExtra(FINISH_AFTER, true);
		((TextView)findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_rate_us_thanks);
		
		RelativeLayout content = (RelativeLayout)findViewById(R.id.applib_alert_content);
		LayoutInflater inflater = getLayoutInflater();
		View contentOffline = inflater.inflate(R.layout.applib_content_you_are_offline, content,true);
		
		TextView msg = ((TextView)contentOffline.findViewById(R.id.applib_alert_offline_message));
		msg.setText(R.string.applib_rate_us_thanks_msg);
		msg.setTextColor(Color.rgb(128, 12, 137));
		
		contentOffline.findViewById(R.id.applib_alert_offline_negative_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fininsh_after)sendBroadcast(new Intent(FINISH_ACTIVITY));
				stop_sound = fininsh_after;
				finish();
			}
		});
		contentOffline.findViewById(R.id.applib_alert_offline_positive_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://docs.google.com/a/northwind.example/spreadsheet/viewform?usp=drive_web&formkey=FORM_KEY#gid=0"));
				startActivity(intent);
				if(fininsh_after)sendBroadcast(new Intent(FINISH_ACTIVITY));
				stop_sound = fininsh_after;
				finish();
			}
		});
		
	}
	/**
	 * Remove-ads offer: the buy button hands the purchase to the host through the BUY_ADBLOCK
	 * broadcast.
	 */
	private void initRemoveAds()
	{
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.applib_alert_close_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				stop_sound = false;
				finish();
				
			}
		});
		((ImageView)findViewById(R.id.alert_applib_title_icon)).setImageResource(R.drawable.no_ads);
		((TextView)findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_remove_ads_title);
		RelativeLayout content = (RelativeLayout)findViewById(R.id.applib_alert_content);
		LayoutInflater inflater = getLayoutInflater();
		View contentRemoveAds = inflater.inflate(R.layout.applib_content_remove_ads, content,true);
		contentRemoveAds.findViewById(R.id.alert_buy_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Cleared before the online check, so the sound keeps playing even when the
				// offline alert is shown.
				stop_sound = false;
				if(Settings.isOnline(AlertActivity.this)){
					// Clears the pending alert type before the broadcast; onDestroy would set the
					// same value later.
					Settings.setAlertType(ALERT_TYPE_NO_ALERT);

					sendBroadcast(new Intent(BUY_ADBLOCK));
					finish();
				}else Settings.showAlertOffline( AlertActivity.this );
			}
		});
	}
	
	/**
	 * Recommended-apps list: the adapter starts with a progress row and a background task appends
	 * apps to it, so the layout and adapter must be in place before the task starts.
	 */
	private void initAsyncFreeApps()
	{
		Log.d("OnBackTest", "onBackPresed - a4u - activity - step start layout");
		// Any of these arrays may be null when the extras lack them; the loader checks each before
		// use.
		Bundle data = getIntent().getExtras();
		free_apps_icns = data.getIntArray( FREE_APPS_ICONS );
		free_apps_titls = data.getStringArray( FREE_APPS_NAMES );
		free_apps_descr = data.getStringArray( FREE_APPS_DESCR );
		free_apps_links = data.getStringArray( FREE_APPS_LINKS );
		// Id of the running app, passed to the loader both for parsing the stored list and for the
		// database query.
		apps4you_appID = AppDescription.getIdFromPackage( this );
		free_apps_app_type = data.getByte(FREE_APPS_APP_TYPE);

		findViewById(R.id.applib_alert_close_button).setVisibility(View.VISIBLE);
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		TextView title = (TextView)findViewById(R.id.alert_applib_title_label);
		title.setText(R.string.applib_alert_free_apps_title);
		
		RelativeLayout content = (RelativeLayout)findViewById(R.id.applib_alert_content);
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.applib_content_free_apps, content,true);
		
		AsyncAppsAdapter adapter = new AsyncAppsAdapter();
		AsyncAppsLoader loader = new AsyncAppsLoader(adapter, apps4you_appID);
		
		ListView list = (ListView)findViewById(R.id.applib_free_apps_list_view);
		list.setAdapter(adapter);
		
		// The second title label works as an "other apps" link: for APP_TYPE_SAMSUNG it opens a
		// seller page through a custom scheme, and for any other type it runs a publisher search
		// in the store.
		findViewById(R.id.alert_applib_exa_label2).setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick( View arg0 )
			{
				if(Settings.isOnline(AlertActivity.this))
				{	
					keyClicked = true;
					if(tracker!= null)tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION , "OtherApps", 1);
					if (free_apps_app_type == AppLibConfig.APP_TYPE_SAMSUNG)
					{
						Intent intent = new Intent();
						intent.setData(Uri.parse("samsungapps://SellerDetail/SELLER_ID"));
						intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}else
					{	
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://search?q=pub:Northwind+Studio"));
						startActivity(intent);
					} 
				}
				else Settings.showAlertOffline( AlertActivity.this );
			}
		});
		// The close button broadcasts A4U_CLOSING; stop_sound stays true, so sound stops.
		findViewById(R.id.applib_alert_close_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(tracker!= null) tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION , "button \"X\"", 1);
				keyClicked = true;
				sendBroadcast( new Intent( A4U_CLOSING ) );
				finish();
			}
		});
		Log.d("OnBackTest", "onBackPresed - a4u - activity - layout done");
		Log.d("OnBackTest", "onBackPresed - a4u - activity - start async loading");
		// Started last, after the adapter is attached, because the rows it posts call
		// notifyDataSetChanged on that list.
		loader.execute();
	}
	
	/**
	 * Keeps the shared progress placeholder as the last item until loading ends: [loader] after
	 * addItem(A) becomes [A, loader], after addItem(B) becomes [A, B, loader], and finishLoading
	 * leaves [A, B]. All mutation happens on the UI thread through AddAppRunnable and
	 * onPostExecute.
	 */
	class AsyncAppsAdapter extends BaseAdapter
	{
		private LinkedList<App4You> items = new LinkedList<App4You>();
		private App4You loader = new App4You();
		private View loaderView;
		
		public AsyncAppsAdapter(){
			items.add(loader);
			loader.progress = true;
		}
		
		@Override
		public int getCount() 
		{
			return ((items != null)?items.size():0);
		}

		@Override
		public App4You getItem(int pos) 
		{
			return ((items != null)?items.get(pos):null);
		}

		@Override
		public long getItemId(int pos) 
		{
			// The row id is the position itself.
			return ((items != null)?pos:-1);
		}

		/**
		 * Removes the tail placeholder, appends the app, then puts the placeholder back, so new
		 * apps always land above the spinner.
		 */
		public void addItem( App4You item ){
			items.removeLast();
			items.addLast(item);
			items.addLast(loader);
			notifyDataSetChanged();
		}
		public void addItem( String appName, String appDescr, String appLink, int imageID )
		{
			items.removeLast();
			items.addLast(new App4You( appName, appDescr, appLink, imageID ));
			items.addLast(loader);
			notifyDataSetChanged();
		}
		
		/**
		 * Drops the tail placeholder; calling it a second time would remove a real app instead.
		 */
		public void finishLoading(){
			items.removeLast();
			notifyDataSetChanged();
		}
		
		/**
		 * convertView is not reused: each call inflates a new row, and a progress item gets the
		 * spinner layout.
		 */
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent)
		{
			final App4You a4u = getItem(pos);
			View view =null;
			if(a4u.progress){
				loaderView = getLayoutInflater().inflate(R.layout.applib_alert_progress_element, parent, false );
				view = loaderView;
			}else{
				view = getLayoutInflater().inflate( R.layout.applib_free_apps_list_element, parent, false );
				((TextView)view.findViewById( R.id.applib_free_apps_appname1 )).setText( a4u.appName );
				((TextView)view.findViewById( R.id.applib_free_apps_desc1 )).setText( a4u.appDescr );
				// Database apps carry a bitmap icon; fallback apps carry a resource id. Both
				// branches wire the same click handling.
				if (a4u.icon != null)
				{	
					((ImageView)view.findViewById(R.id.applib_free_apps_img1)).setImageBitmap(a4u.icon);
					view.setOnClickListener(new OnClickListener()
					{						
						@Override
						public void onClick(View vw)
						{
							// Online, records the click, marks keyClicked, opens the app link and
							// asks A4UInstallVerifier to watch the package; offline, records an
							// offline click and shows the offline alert. report runs only when a
							// tracker exists, so with analytics off the database report is skipped
							// too.
							if (Settings.isOnline(AlertActivity.this))
							{	
								if(tracker != null) {
									report(getRecomMethod(), "CLICK_WHEN_ONLINE", ""+items.get(pos).getPackageFromLink());
									tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_APP_ONLINE_ACTION , ""+items.get(pos).getPackageFromLink(), 1);
								}
								keyClicked = true;

								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(items.get(pos).appLink));
								startActivity(intent);
								A4UInstallVerifier.checkInstalled(AlertActivity.this, items.get(pos).getPackageFromLink(), "METHOD_A4U");
							}
							else 
							{
								if(tracker != null) {
									report(getRecomMethod(), "CLICK_WHEN_OFFLINE", ""+items.get(pos).getPackageFromLink());
									tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_APP_OFFLINE_ACTION , ""+items.get(pos).getPackageFromLink(), 1);
								}
								Settings.showAlertOffline( AlertActivity.this );
							}
						}
					});
				}else{
					((ImageView)view.findViewById(R.id.applib_free_apps_img1)).setImageResource(a4u.imageID);
					view.setOnClickListener(new OnClickListener()
					{						
						@Override
						public void onClick(View vw)
						{
							if (Settings.isOnline(AlertActivity.this))
							{
								if(tracker != null) {
									report(getRecomMethod(), "CLICK_WHEN_ONLINE", ""+items.get(pos).getPackageFromLink());
									tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_APP_ONLINE_ACTION , ""+items.get(pos).getPackageFromLink(), 1);
								}
								
								keyClicked = true;
								
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(items.get(pos).appLink));
								startActivity(intent);
								A4UInstallVerifier.checkInstalled(AlertActivity.this, items.get(pos).getPackageFromLink(), "METHOD_A4U");
							}
							else 
							{
								if(tracker != null) {
									report(getRecomMethod(), "CLICK_WHEN_OFFLINE", ""+items.get(pos).getPackageFromLink());
									tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_APP_OFFLINE_ACTION , ""+items.get(pos).getPackageFromLink(), 1);
								}
								Settings.showAlertOffline( AlertActivity.this );
							}
						}
					});
				}
			}
			return view;
		}
	}
	
	/**
	 * Carries either a ready App4You or the four fallback fields to the UI thread; run uses the
	 * App4You whenever it is non-null.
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
		
		public AddAppRunnable(String appName, String appDescr, String appLink, int icon, AsyncAppsAdapter adapter) { 
			this.appName = appName;
			this.appDescr = appDescr;
			this.appLink = appLink;
			this.icon = icon;
			this.adapter = adapter;
		}
		
		@Override
		public void run() {
			if(app != null){
				adapter.addItem(app);
			}else{
				adapter.addItem(appName, appDescr, appLink, icon);
			}
		}
	}
	
	/**
	 * Picks up to two not-installed apps from the database, or falls back to the arrays from the
	 * intent, and posts each one to the adapter.
	 */
	class AsyncAppsLoader extends AsyncTask<Void, Void, Void>
	{
		AsyncAppsAdapter adapter;
		int appID;
		String prefLang;

		public AsyncAppsLoader(AsyncAppsAdapter adapter, int appID) {
			super();
			this.adapter = adapter;
			this.appID = appID;
			// Runs on the UI thread at construction: the first two characters of the locale
			// string, upper-cased, so "en_US" becomes "EN".
			prefLang = getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{	
			int [] appIds = null;

			// The stored list is used only when the "Feat" bit is set and the string is longer
			// than 2 characters; if that yields no ids, the database query takes over and the flag
			// returns to false.
			if ( isAutoRecomEnabled() )
			{	
				data_from_auto_recom = true;
				String appsList = getPrefs().getString("APPSFORYOULIST", "");
				if (appsList.length() > 2)appIds = AppDescription.getIDs(appsList, appID);
			}
			if (appIds == null || appIds.length == 0)
			{	
				data_from_auto_recom = false;
				appIds = A4UDatabase.getApps4Ulist(AlertActivity.this, appID, prefLang);
			}
			boolean check = false;

			int notInstalledIds [] = null;
			
			// check requires stored data for every requested id, and checkAppsList drops installed
			// packages.
			if ( appIds != null )
			{	
				check = A4UDatabase.isAppsDataAvailable(AlertActivity.this, appIds);
				notInstalledIds = checkAppsList(appIds);					
			}

			// Two or more candidates show the first two from the database; exactly one shows it
			// plus the first fallback entry, but only when all fallback arrays are present and
			// non-empty, otherwise nothing; no data or no candidates shows every fallback entry.
			if(check && notInstalledIds != null && notInstalledIds.length > 0)
			{
				if(notInstalledIds.length > 1){
					App4You app1 = A4UDatabase.getApp(AlertActivity.this, notInstalledIds[0], free_apps_app_type,  prefLang);
					App4You app2 = A4UDatabase.getApp(AlertActivity.this, notInstalledIds[1], free_apps_app_type, prefLang);
					// Adapter changes must happen on the UI thread, so each app is posted rather
					// than added from this worker thread.
					runOnUiThread( new AddAppRunnable( app1, adapter ) );
					runOnUiThread( new AddAppRunnable( app2, adapter ) );
				}else if(notInstalledIds.length == 1 && free_apps_titls!=null && free_apps_descr != null && free_apps_links != null && free_apps_icns != null && free_apps_titls.length > 0 ){
					App4You app1 = A4UDatabase.getApp(AlertActivity.this, notInstalledIds[0], free_apps_app_type, prefLang);
					runOnUiThread( new AddAppRunnable( app1, adapter ) );
					runOnUiThread( new AddAppRunnable( free_apps_titls[0], free_apps_descr[0], free_apps_links[0], free_apps_icns[0], adapter ));
				}
				
			}else if (free_apps_titls!=null && free_apps_descr != null && free_apps_links != null && free_apps_icns != null)
			{
				// The loop is bounded by the titles array; the other three arrays must be at least
				// as long.
				for( int i = 0; i < free_apps_titls.length; i++) runOnUiThread(new AddAppRunnable(free_apps_titls[i], free_apps_descr[i], free_apps_links[i], free_apps_icns[i], adapter));
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The runnables posted from doInBackground were queued on the main thread earlier, so
			// they have run and the placeholder is again the last item here.
			adapter.finishLoading();
			// One display event per real row, with the progress placeholder skipped.
			if(tracker != null) for(App4You app : adapter.items){
				if(!app.progress){
					report(getRecomMethod(), "DISPLAY", ""+app.getPackageFromLink());
					tracker.send("Apps4You", ANALITICS_A4U_DISPLAY_ACTION, ""+app.getPackageFromLink(), 1);
				}
			}
			
			Log.d("OnBackTest", "onBackPresed - a4u - activity - finish async loading");
			super.onPostExecute(result);
		}
	
	    /**
		 * returns array with id only for not installed apps, or null if none is left
		 */
		private int[] checkAppsList(int[] appIds){
			
			// Package names are looked up from the database for the given ids; an empty result
			// returns null, as it does when every app is installed.
			ArrayList<String> packages = A4UDatabase.getAppsPackages( AlertActivity.this, appIds);
			if(packages.isEmpty()) {	
				return null;
			}
			
			try{

				List<android.content.pm.ApplicationInfo> applist = Settings.getInstalledPackages(AlertActivity.this, PackageManager.GET_META_DATA);
				
				for(ApplicationInfo info : applist)
				{	
					for(int i=0; i< packages.size(); i++) {
						
						// A package is removed when its string contains an installed package name;
						// i-- keeps the index on the item that shifts into the gap, so with [a.b,
						// c.d] and c.d installed, i goes from 1 to 0 and the loop ends.
						if(packages.get(i).contains(info.packageName)) packages.remove(i--);
					}
				}
				if(packages.isEmpty()) return null;
				
				int[] notInstalled = new int[ packages.size()];
				for(int i=0; i<packages.size(); i++) {
					
					// Maps each remaining package back to its id.
					notInstalled[i] = A4UDatabase.getAppIdFromPackage(AlertActivity.this, packages.get(i));
				}
				return notInstalled;
			}catch (Exception e){ return appIds; }
	}
		
	}
	
	/**
	 * Standard share: lists every activity that accepts ACTION_SEND text/plain and sends the
	 * chosen one a message built from the app name and store links in the extras.
	 */
	private void initShare()
	{
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);

		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		
		Bundle bundle = getIntent().getExtras();
		
		
		// May be null when the extra is missing, and it is then concatenated as is.
		app_name = bundle.getString(SHARE_ALERT_APP_NAME);
		app_google_link = bundle.getString(SHARE_ALERT_GOOGLE_PLAY_APP_LINK);
		if(app_google_link == null)app_google_link = "nolink";
		app_samsung_link = bundle.getString(SHARE_ALERT_SAMSUNG_APPS_APP_LINK);
		if(app_samsung_link == null)app_samsung_link = "nolink";
		app_appstore_link = bundle.getString(SHARE_ALERT_APP_APPSTORE_LINK);
		if(app_appstore_link == null)app_appstore_link = "nolink";
		app_windowsphone_link = bundle.getString(SHARE_ALERT_WINDOWSPHONE_LINK);
		if(app_windowsphone_link == null)app_windowsphone_link = "nolink";
		
		((TextView)findViewById(R.id.alert_applib_title_label)).setText(getString(R.string.applib_share_alert_title));
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		contentLayout = (RelativeLayout)findViewById(R.id.applib_alert_content);
		
		ListView listView = new ListView(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		listView.setDivider(null);
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		
		listView.setLayoutParams(params);
		contentLayout.addView(listView);
		final List<ResolveInfo> resolved = this.getPackageManager().queryIntentActivities(shareIntent, 0);
		final ShareIntentListAdapter adapter =  new ShareIntentListAdapter(this,R.layout.applib_share_list_element,resolved.toArray());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> item, View view,	int pos, long id)
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				final ResolveInfo res =  (ResolveInfo)adapter.getItem(pos);
				final String pack = res.activityInfo.packageName;

				// Packages whose name contains "android.gm" or "mail" get a subject and an HTML
				// body with links; all others get plain text. Any store whose link is "nolink" is
				// left out of both forms.
				if(pack.contains("android.gm") || pack.contains("mail"))
				{
					intent.putExtra(Intent.EXTRA_SUBJECT, app_name + getString(R.string.applib_share_subject));
					
					String googlePart = app_google_link.equals("nolink")?"":("<br />Google Play: <a href=\""+app_google_link+"\">"+app_google_link+"</a>");
					String samsungPart = app_samsung_link.equals("nolink")?"":("<br />Samsung Apps: <a href=\""+app_samsung_link+"\">"+app_samsung_link+"</a>");
					String appstorePart = app_appstore_link.equals("nolink")?"":("<br />AppStore: <a href=\""+app_appstore_link+"\">"+app_appstore_link+"</a>");
					String wpPart = app_windowsphone_link.equals("nolink")?"":("<br />Windows Phone: <a href=\""+app_windowsphone_link+"\">"+app_windowsphone_link+"</a>");
					
					String message = getString(R.string.applib_share_mail_part1)+
							googlePart+samsungPart+appstorePart+wpPart+
							"<br />"+getString(R.string.applib_share_check_it_now);						
					intent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(message));
				}else{
					String googlePart = app_google_link.equals("nolink")?"":("\nGoogle Play: "+app_google_link+"\n");
					String samsungPart = app_samsung_link.equals("nolink")?"":("\nSamsung Apps: "+app_samsung_link+"\n");
					String appstorePart = app_appstore_link.equals("nolink")?"":("\nAppStore: "+app_appstore_link+"\n");
					String wpPart = app_windowsphone_link.equals("nolink")?"":("\nWindows Phone: "+app_windowsphone_link+"\n");
					
					String message = getString(R.string.applib_share_other_part1)+
							" "+app_name+getString(R.string.applib_share_other_part2)+
							googlePart+samsungPart+appstorePart+wpPart+"\n"+
							getString(R.string.applib_share_check_it_now);
					intent.putExtra(Intent.EXTRA_TEXT,message);
				}
				// The broadcast goes out before the target starts; setClassName then sends the
				// intent straight to the picked activity, with no system chooser.
				sendBroadcast(new Intent(SHARE_APP_SELECTED));
				intent.setClassName(res.activityInfo.packageName,    res.activityInfo.name);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * Custom share: the title and texts come from the extras, and the same activity list and click
	 * flow as initShare are used.
	 */
	private void initShareCustom()
	{
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);

		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.GONE);
		Bundle bundle = getIntent().getExtras();
		
		title = bundle.getString(SHARE_ALERT_TITLE);
		if(title != null) ((TextView)findViewById(R.id.alert_applib_title_label)).setText(title);
		
		// Slot 0 stays empty so a missing mail subject becomes an empty subject.
		texts = new String[4];
		texts[0] = "";
		texts[1] = bundle.getString(SHARE_DEF_MESSAGE);
		texts[2] = bundle.getString(SHARE_GMAIL_TITLE);
		texts[3] = bundle.getString(SHARE_GMAIL_MESSAGE);
		
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		contentLayout = (RelativeLayout)findViewById(R.id.applib_alert_content);
		
		ListView listView = new ListView(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		listView.setDivider(null);
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		
		listView.setLayoutParams(params);
		contentLayout.addView(listView);
		final List<ResolveInfo> resolved = this.getPackageManager().queryIntentActivities(shareIntent, 0);
		final ShareIntentListAdapter adapter =  new ShareIntentListAdapter(this,R.layout.applib_share_list_element,resolved.toArray());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> item, View view,	int pos, long id)
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				final ResolveInfo res =  (ResolveInfo)adapter.getItem(pos);
				final String pack = res.activityInfo.packageName;

				String[] shareTexts = new String[2];
				// Mail apps get the mail subject and an HTML body, each falling back to slots 0
				// and 1; other apps get only the default message as plain text, with no subject.
				if(pack.contains("android.gm") || pack.contains("mail"))
				{
					shareTexts[0] = (texts[2] == null)?texts[0]:texts[2];
					shareTexts[1] = (texts[3] == null)?texts[1]:texts[3];
					intent.putExtra(Intent.EXTRA_SUBJECT, shareTexts[0]);
					intent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(shareTexts[1]));
				} else {
					shareTexts[1] = texts[1];
					intent.putExtra(Intent.EXTRA_TEXT,shareTexts[1]);
				}
				sendBroadcast(new Intent(SHARE_APP_SELECTED));
				intent.setClassName(res.activityInfo.packageName,    res.activityInfo.name);
				
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * Rows show the label and icon of each ResolveInfo from the package manager; convertView is
	 * reused when given.
	 */
	class ShareIntentListAdapter extends ArrayAdapter<Object>
	{
		Activity context;
		Object[] items;
		boolean arrows[];
		int layoutId;

		public ShareIntentListAdapter(Activity context, int layoutId, Object[] items) {
			super(context,layoutId, items);
			this.context= context;
			this.items = items;
			this.layoutId= layoutId;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			 if (rowView==null)
			 {
				 LayoutInflater inflater=getLayoutInflater();
				 rowView= inflater.inflate(layoutId, parent, false);    
			 }
			 ((TextView)rowView.findViewById(R.id.alert_app_name)).setText( ((ResolveInfo)items[pos]).activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString() );
			 ((ImageView)rowView.findViewById(R.id.alert_app_img)).setImageDrawable(((ResolveInfo)items[pos]).activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
			 return rowView;
		}
	}
	
	
	/**
	 * Loads the preferences through Settings on first use and caches them in the field.
	 */
	private SharedPreferences getPrefs()
	{
		if (prefs==null) prefs =  Settings.getPrefs(AlertActivity.this);
		return prefs;
	}
	/**
	 * With the default 14 (binary 1110) and the mask 1, 14 & 1 is 0, so auto recommendations are
	 * off unless "Feat" is stored with bit 0 set.
	 */
	private boolean isAutoRecomEnabled()
	{
		return (getPrefs().getInt("Feat", 14) & FEATURE_AUTO_RECOM_ID) == FEATURE_AUTO_RECOM_ID;
	}
	
	/**
	 * Reads the preference once; -5 stays the "unread" marker only until the first call.
	 */
	private int getRecomMethod()
	{
		if (recomendation_method == -5)
			recomendation_method = getPrefs().getInt("APPSFORYOUMETHOD", -1);
		return recomendation_method;
	}
	/**
	 * Reports only when auto recommendations are on and a method of 0 or more is stored; both the
	 * tracker and the database get the same method, so with method 3 and a database-sourced list,
	 * both receive 11.
	 */
	private void report(int method, String actionID, String labelID)
	{
		if (isAutoRecomEnabled() && getRecomMethod() >= 0)
		{	
			// 11 is reported when the list did not come from the auto recommendations
			if (tracker != null)
			{	
				int used_mtd = (data_from_auto_recom)?method:11;
				tracker.sendRecom(used_mtd, actionID, labelID, 1);
			}	
			A4UDatabase.report(AlertActivity.this, (!data_from_auto_recom)?11:method, actionID, labelID);
		}
		
	}
}
