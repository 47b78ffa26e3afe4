/*
 * Holds the library's per-app configuration, read by name from the host app's resources and, for
 * ads, from A4UDatabase. One shared instance, created on the first getInstance call, keeps the
 * first context, a cached country code and the store type chosen once in the constructor; that
 * type then decides which links, banners and market pages are returned. The ad provider getters
 * prefer database entries and fall back to resource IDs. getNextDefaultFrontApp4You rotates
 * through three parallel resource arrays, using an index stored in shared preferences. Missing
 * resources are logged and replaced by empty strings, defaults or null.
 */
package com.rennenia.applib.logic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.a4u.JSONParser;
import com.rennenia.applib.fa4u.FrontApp4You;

import org.json.JSONObject;

public class AppLibConfig {
	
	private static final String TAG = "AppLib Config Loader";
	private Context mContext;
	/**
	 * Gates logDebug only; it starts on and is changed by setDebug.
	 */
	private boolean debug=true;
	private static AppLibConfig instance;
	
	/**
	 * Matches "ca-app-pub-", sixteen digits, a slash and ten digits; banner and interstitial IDs
	 * from the database must match it to be used.
	 */
	private final String ADMOB_UNIT_PATTERN = "ca\\-app\\-pub\\-\\d{16}\\/\\d{10}";
	private final String ADMOB_RES_TAG = "applib_admob_unit_id";
	private final String INTERSTITIAL_RES_TAG = "applib_interstitial_id";
	private final String GOOGLE_PLAY_LINK_TAG = "applib_google_play_link";
	private final String DEVELOPER_EMAIL_TAG = "applib_developer_email";
	private final String SAMSUNG_APPS_LINK_TAG = "applib_samsung_apps_link";
	private final String APPSTORE_LINK_TAG = "applib_appstore_link";
	private final String WINDOWS_PHONE_LINK_TAG = "applib_winphone_link";
	private final String MARKET_LINK_RES_TAG = "applib_app_market_link";
	private final String PUBLIC_KEY_TAG = "applib_app_rsa";
	private final String ADBLOCK_TAG = "applib_app_adblock";
	private final String PREMIUM_TAG = "applib_app_premium";
	private final String PREMIUM_PROMO_TAG = "applib_app_premium_promo";
	private final String ISSAMSUNG = "applib_is_samsung_app";
	private final String SAMSUNG_ADBLOCK_GROUP_ID_TAG = "applib_samsung_adblock_group_id";
	private final String SAMSUNG_ADBLOCK_ITEM_ID_TAG = "applib_samsung_adblock_item_id";
	private final String ISAMAZON = "applib_is_amazon_app";
	private final String A4U_APPS_NAMES_TAG = "applib_app4u_names";
	private final String A4U_APPS_DESCS_TAG = "applib_app4u_descs";
	private final String A4U_APPS_LINKS_TAG = "applib_app4u_links";
	private final String A4U_APPS_ICONS_TAG = "applib_app4u_icons";
	private final String FA4U_AD_ID_TAG = "applib_frontapp4u_ids";
	private final String FA4U_AD_LINK_TAG = "applib_frontapp4u_links";
	private final String FA4U_AD_IMGS_TAG = "applib_frontapp4u_imgs";
	private final String FA4U_AD_ROTATOR_TAG = "ad_rotatror_index";
	
	public static final byte APP_TYPE_GOOGLE = 0;
	public static final byte APP_TYPE_SAMSUNG = 1;
	public static final byte APP_TYPE_AMAZON = 2;
	
	/**
	 * Set by initAppType to one of the APP_TYPE_ constants; it holds -1 only until the constructor
	 * finishes.
	 */
	private byte appType = -1;
	/**
	 * Filled by getCountry; it stays null when the device was offline at construction and
	 * getCountry has not been called since.
	 */
	private String countryCode;
	
	private AppLibConfig(Context context){
		mContext = context;
		// The country lookup runs only when Settings.isOnline reports a connection, so the
		// provider getters may see a null code.
		if(Settings.isOnline(context)){
			getCountry();
		}
		initAppType();
	}
	
	/**
	 * The first caller's context is kept, and later calls get the same object whatever context
	 * they pass.
	 */
	public static AppLibConfig getInstance(Context context){
		if(instance == null){
			instance = new AppLibConfig(context);
		}
		return instance;
	}
	
	/**
	 * Set debug mode. ON - debug logs will be displayed, OFF - debug logs from AppLib will not be displayed<br>
	 * Default value: ON
	 * @param turnOn boolean
	 */
	public void setDebug(boolean turnOn){
		debug = turnOn;
	}
	
	public byte getAppType(){
		return appType;
	}
	
	public String appName(){
		return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
	}
	public AdProvider getBannerProvider(){
		try{
			AdProvider[] providers = A4UDatabase.getBannerProviders(mContext);
			if(providers != null){
				// When the cached country code contains "pl" in any case, the first "VM" provider
				// wins. Otherwise, or if there is no "VM" entry, the first "AM" provider whose
				// pubid matches ADMOB_UNIT_PATTERN is used.
				if(countryCode != null && countryCode.toLowerCase().contains("pl")){
					for(AdProvider prov: providers){
						if(prov.prov.equals("VM")){
							return prov;
						}
					}
				}
				for(AdProvider prov: providers){
					if(prov.prov.equals("AM") && prov.pubid.matches(ADMOB_UNIT_PATTERN)){
						return prov;
					}
				}
			}
		} catch(Exception e){
			//do nothing, move along citizen
		}
		// Reached when the list is null, no entry qualifies or reading it threw. For example, a
		// single "AM" entry with pubid "abc" and a country of "us" ends here, giving an "AM"/"BA"
		// provider that carries the resource ID.
		String id = loadString(ADMOB_RES_TAG, "Admob banner Id");
		return new AdProvider("AM", "BA", id, 10000);
	}
	
	/**
	 * Makes the same choice as getBannerProvider over the interstitial list, with the fallback
	 * built as an "AM"/"IN" provider.
	 */
	public AdProvider getInterstitialProvider(){
		try{
			AdProvider[] providers = A4UDatabase.getInterstitialProviders(mContext);
			if(providers != null){
				if(countryCode != null && countryCode.toLowerCase().contains("pl")){
					for(AdProvider prov: providers){
						if(prov.prov.equals("VM")){
							return prov;
						}
					}
				}
				for(AdProvider prov: providers){
					if(prov.prov.equals("AM") && prov.pubid.matches(ADMOB_UNIT_PATTERN)){
						return prov;
					}
				}
			}
		} catch(Exception e){
			//do nothing, move along citizen
		}
		String id = loadString(INTERSTITIAL_RES_TAG, "Admob banner Id");
		return new AdProvider("AM", "IN", id, 10000);
	}
	
	public String getGooglePlayLink(){
		return loadString(GOOGLE_PLAY_LINK_TAG, "Google Play link", "nolink");
	}
	
	public String getDeveloperEmail(){
		return loadString(DEVELOPER_EMAIL_TAG, "Developer email", "support@appmaker.example");
	}
	
	public String getSamsungAppsLink(){
		return loadString(SAMSUNG_APPS_LINK_TAG, "Samsung Apps link", "nolink");
	}
	
	public String getAppStoreLink(){
		return loadString(APPSTORE_LINK_TAG, "AppStore link", "nolink");
	}
	
	public String getWindowsPhoneLink(){
		return loadString(WINDOWS_PHONE_LINK_TAG, "Windows Phone link", "nolink");
	}
	
	public String getMarketLink(){
		return loadString(MARKET_LINK_RES_TAG, "Market link");
	}
	
	/**
	 * Only APP_TYPE_GOOGLE builds a store details link from the package name; the other types use
	 * the bundled default_google_plus_link string.
	 */
	public String getGooglePlusLink(){
		String link = "";
		if(appType == APP_TYPE_GOOGLE){
			link = "https://market.android.com/details?id=" + mContext.getPackageName();
		} else{
			link = mContext.getString(R.string.default_google_plus_link);
		}
		return link;
	}
	
	public String getSamsungAdblockGroupID(){
		return loadString(SAMSUNG_ADBLOCK_GROUP_ID_TAG, "Samsung IAP Adblock group ID");
	}
	
	public String getSamsungAdblockItemID(){
		return loadString(SAMSUNG_ADBLOCK_ITEM_ID_TAG, "Samsung IAP Adblock item ID");
	}
	
	/**
	 * Returns -1 when the package manager cannot find this app's own package.
	 */
	public int getAppIconID(){
		int iconID = -1;
		try {
			iconID = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0).icon;
		} catch (PackageManager.NameNotFoundException e) {
			logError("App Icon not found exception. Please add icon to your app or/and overide method com.rennenia.applib.activity.BaseActivity.getAppIconID");
		}
		return iconID;
	}
	
	/**
	 * Chooses the store page by appType; APP_TYPE_GOOGLE and any other value fall through to
	 * applib_exa_marketlink.
	 */
	public String getMarketUri(){
		return mContext.getString(
				appType == APP_TYPE_SAMSUNG ? R.string.samsung_exa_apps :
					appType == APP_TYPE_AMAZON ? R.string.other_amazon_apps :
						R.string.applib_exa_marketlink);
	}
	
	public int getBannerResID(){
		return (appType == APP_TYPE_SAMSUNG)?R.drawable.samsung_exa : (appType == APP_TYPE_AMAZON)? R.drawable.amazon_exa_banner:R.drawable.banner;
	}
	
	/**
	 * Each call builds a new object, so the billing strings are read from resources again.
	 */
	public BillingConfig getBillingConfig(){
		return new BillingConfiguration();
	}
	
	public AppsForYouConfig getAppsForYouConfig(){
		return new App4UInitConf();
	}

	public FrontApp4You getNextDefaultFrontApp4You(Context context) {
		String[] adsIDs = loadStringArray(FA4U_AD_ID_TAG, "IDs for FrontApps4You");
		String[] adDestinations = loadStringArray(FA4U_AD_LINK_TAG, "Links for FrontApps4You");
		String[] adDrawables = loadStringArray(FA4U_AD_IMGS_TAG, "Icons for FrontApps4You");
		// The ID, link and icon arrays are parallel: all three must exist, be non-empty and have
		// equal length, or no default app is offered.
		if(adDestinations == null || adDrawables == null ||
				adsIDs == null || adDestinations.length != adDrawables.length ||
				adDestinations.length != adsIDs.length || adDestinations.length == 0) {
			AppLibConfig.logWarn("WRONG FrontApps4You Config");
			return null;
		}
		// The rotator is read from the passed context's preferences. The saved value may equal the
		// array length, because wrapping happens here, on read.
		int lasti = Settings.getPrefs(context).getInt(FA4U_AD_ROTATOR_TAG, 0);
		if(lasti >= adDestinations.length){
			lasti=0;
		}
		int resID = loadDrawableID(adDrawables[lasti], "Icon "+adDrawables[lasti]+" from FrontApps4You config");
		Bitmap b = BitmapFactory.decodeResource(context.getResources(), resID);
		// A null bitmap is only logged; the FrontApp4You is still returned with it.
		if(b == null){
			AppLibConfig.logWarn("Failed to load Icon "+adDrawables[lasti]+" from FrontApps4You config");
		}
		// Stores the next position. For example, with three entries a stored 2 gives entry 2 and
		// saves 3, which the next call resets to 0.
		Settings.getPrefs(context).edit().putInt(FA4U_AD_ROTATOR_TAG, lasti + 1).commit();
		return new FrontApp4You(adsIDs[lasti], adDestinations[lasti], b);
	}
	
	/**
	 * Only the presence of a string resource with this name counts, and its value is ignored;
	 * isAmazonApp works the same way.
	 */
	public boolean isSamsungApp(){
		int id = mContext.getResources().getIdentifier(ISSAMSUNG, "string", mContext.getPackageName());
		return id != 0;
	}
	
	public boolean isAmazonApp(){
		int id = mContext.getResources().getIdentifier(ISAMAZON, "string", mContext.getPackageName());
		return id != 0;
	}
	
	public void logDebug(String s){
		if(debug){
			Log.d(TAG, s);
		}
	}
	
	public static void logError(String s){
		Log.e(TAG, "AppLib Error: "+s);
	}
	
	public static void logStringNotFound(String tag, String name){
    	logError(name+" not found. Please add <string name=\""+tag+"\">YOUR VALUE<string> into \"applib.xml\" in your resources or override method");
    }
	
	public static void logStringArrayNotFound(String tag, String name){
    	logError(name+" not found. Please add <string-array name=\""+tag+"\"><item>YOUR VALUE</item><string> into \"applib.xml\" in your resources or override method");
    }
    
    public static void logDrawableIDNotFound(String tag, String name){
    	logError(name+" not found. Please add drawable named \""+tag+"\" into your resources or override method");
    }

	public static void logWarn(String msg) {
		Log.w(TAG, "AppLib Warning: "+msg);
	}
	
	/**
	 * Returns 0 when the name is unknown, as getIdentifier does.
	 */
	private int loadDrawableID(String drawableName, String usedName){
    	try{
    		return mContext.getResources().getIdentifier(drawableName, "drawable", mContext.getPackageName());
    	} catch(Resources.NotFoundException e){
    		logDrawableIDNotFound(drawableName, usedName);
    		return 0;
    	}
    }
    
    /**
     * A missing tag gives identifier 0, and getString(0) throws Resources.NotFoundException, which
     * is logged and turned into an empty string.
     */
    private String loadString(String tag, String name) {
    	try{
    		return mContext.getString(mContext.getResources().getIdentifier(tag, "string", mContext.getPackageName()));
    	} catch(Resources.NotFoundException e){
    		logStringNotFound(tag, name);
    		return "";
    	}
    }
    
    /**
     * Does the same lookup as the two-argument form but returns the caller's default instead of an
     * empty string.
     */
    private String loadString(String tag, String name, String defaultValue) {
    	try{
    		return mContext.getString(mContext.getResources().getIdentifier(tag, "string", mContext.getPackageName()));
    	} catch(Resources.NotFoundException e){
    		logStringNotFound(tag, name);
    		return defaultValue;
    	}
    }
    
    /**
     * Returns null after logging when the array resource is missing, so callers must check for
     * null.
     */
    private String[] loadStringArray(String tag, String name){
    	try{
    		return mContext.getResources().getStringArray(mContext.getResources().getIdentifier(tag, "array", mContext.getPackageName()));
    	} catch(Resources.NotFoundException e){
    		logStringArrayNotFound(tag, name);
    		return null;
    	}
    }
    
	/**
	 * The ISSAMSUNG marker takes precedence over ISAMAZON; with neither present, the type is
	 * APP_TYPE_GOOGLE.
	 */
	private void initAppType(){
		if(isSamsungApp())
			appType = APP_TYPE_SAMSUNG;
		else if(isAmazonApp())
			appType = APP_TYPE_AMAZON;
		else appType = APP_TYPE_GOOGLE;
	}
	
	/**
	 * Reads all four billing strings once, at construction; any missing one is logged and held as
	 * an empty string.
	 */
	private class BillingConfiguration implements BillingConfig{
		
		private String rsa = "";
		private String adblock = "";
		private String premium = "";
		private String premiumPromo;
		
		public BillingConfiguration(){
			rsa = loadString(PUBLIC_KEY_TAG, "App Public Key for Billing");
			adblock = loadString(ADBLOCK_TAG, "Adblock id for Billing");
			premium = loadString(PREMIUM_TAG, "Premium id for Billing");
			premiumPromo = loadString(PREMIUM_PROMO_TAG, "Premium Promo id for Billing");
		}
		
		@Override
		public String getPublicKey() {
			return rsa;
		}

		@Override
		public String getAdBlockSKU() {
			return adblock;
		}

		@Override
		public String getPremiumVersionSKU() {
			return premium;
		}

		@Override
		public String getPremiumVersionPromoSKU() {
			return premiumPromo;
		}
		
	}
	
	/**
	 * Loads the apps-for-you arrays once; each may be null when its resource is missing, and their
	 * lengths are not compared with each other.
	 */
	private class App4UInitConf implements AppsForYouConfig{

		private String[] appNames;
		private String[] appDescrs;
		private String[] appLinks;
		private int[] iconIDs;
		
		public App4UInitConf() {
			appNames = loadStringArray(A4U_APPS_NAMES_TAG, "App4You Apps Names");
			appDescrs = loadStringArray(A4U_APPS_DESCS_TAG, "App4You Apps Descriptions");
			appLinks = loadStringArray(A4U_APPS_LINKS_TAG, "App4You Apps Links");
			String[] iconFiles = loadStringArray(A4U_APPS_ICONS_TAG, "App4You Apps Icons files names");
			// Turns icon file names into drawable IDs one by one. An unknown name gives 0 in that
			// slot, and a missing array leaves iconIDs null.
			if(iconFiles != null){
				iconIDs = new int[iconFiles.length];
				for(int i = 0; i < iconIDs.length; i++){
					iconIDs[i] = loadDrawableID(iconFiles[i], "Apps4You App icon drawables");
				}
			}
		}

		@Override
		public String[] getAppsNames() {
			return appNames;
		}

		@Override
		public String[] getAppsDescriptions() {
			return appDescrs;
		}

		@Override
		public String[] getAppsLinks() {
			return appLinks;
		}

		@Override
		public int[] getAppsIconIDs() {
			return iconIDs;
		}
		
	}
	
	/**
	 * The code is cached once it holds two or more characters. Otherwise the network country ISO
	 * is tried, with "EN" used when there is no telephony service or the value is shorter than two
	 * characters.
	 */
	public String getCountry(){
		if(countryCode == null || countryCode.length() < 2){
			TelephonyManager teleMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			String countryNetwork = "";
			
			if(teleMgr != null){
				countryNetwork = teleMgr.getNetworkCountryIso();
			}
			if(countryNetwork == null || countryNetwork.length() < 2) {
				countryCode = "EN";
			} else {
				countryCode = countryNetwork;
			}
		}
		return countryCode;
	}
	
	/**
	 * Fetches a JSON country lookup and, if its countryCode has at least two characters,
	 * overwrites the cached code; any failure leaves the code unchanged.
	 */
	private class CountryFromIP extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			try{
				JSONParser parser = new JSONParser();
				JSONObject json = parser.getJSONFromUrl("         http://ip-api.com/json");
				String cc = json.getString("countryCode");
				if(cc != null && cc.length() > 1){
					countryCode = cc;
				}
			} catch(Exception e){
				//do nothing
			}
			return null;
		}
		
	}
	
	
}
