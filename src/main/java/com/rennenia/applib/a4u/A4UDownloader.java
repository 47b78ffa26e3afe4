/*
 * Syncs the app catalogue shown in the A4U box with a remote server on a background thread. The
 * entry point update() first syncs this app's own record, which also refreshes the feature flags
 * and timeouts in shared preferences. It then syncs every recommended app and every front-A4U app,
 * downloading their pictures into private storage through ImageDownloader tasks. Finally it may
 * start the recommendation service, and it broadcasts A4U_CONFIG_UPDATED when this app's own
 * record changed. The static isLoading flag is shared by all instances and is true from
 * onPreExecute until onPostExecute.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.rennenia.applib.R;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.RecomUpdater;
import com.rennenia.applib.utils.WebUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs update() on an AsyncTask worker for the first Context passed to execute(), using the
 * platform type given to the constructor.
 */
public class A4UDownloader extends AsyncTask<Context, Void , Void>{
	
	public static final String A4U_CONFIG_UPDATED = "a4u_config_updated";
	private static final int FEATURE_AUTO_RECOM_ID = 1;
	static final String IMGS_STORAGE = "apps4u";
	
	private final static String url = "https://api.a4u.example/mobile/sync.php";
	private final static String imgMTime = "https://api.a4u.example/imgs/mtime.php";
	private final static String imgs = "https://api.a4u.example/imgs/pic";
	private final static String fa4upic = "https://api.a4u.example/fa4u/pic";
	private final static String fa4upicMTime = "https://api.a4u.example/fa4u/mtime.php";
	private byte appType;
	private static final String TYPE_TAG = "type";
	private static final String RESULT_TAG = "result";
	/**
	 * Static, so one running task makes isLoading() true for every caller; it is written only in
	 * the main-thread callbacks.
	 */
	private static boolean isLoading;
	
	private SharedPreferences prefs;
	
	
	public A4UDownloader(byte type) {
		appType = type;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		isLoading = true;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		isLoading = false;
	}
	
	public static boolean isLoading() {
		return isLoading;
	}

	@Override
	protected Void doInBackground(Context... params) {
		
		// A call to execute() with no Context does nothing and returns.
		if (params != null && params.length > 0) {
			update(params[0], appType);
		}
		return null;
	}
	
	/**
	 * Method synchronising data about apps displayed in A4U and this app. 
	 * @param context context
	 * @param type is going to be used to identify platform from which application is downloaded such as amazon, samsung, google play etc. 
	 */
	public void update(final Context context, byte type){
		try{
			//myself
			int me = AppDescription.getIdFromPackage(context);
			// This app is synced first because its response rewrites "Feat" and "AutoRecomTimeout"
			// in preferences, which the following auto-recommendation checks read.
			boolean myselfChanged = updateApp(context, me, type, true);
			
			updateOtherApps(context, me, type);
			// The front list is looked up with the own id offset by 4096, the same offset used for
			// front image ids below.
			updateFrontA4U(context, me + 4096, type);
			// The three checks are evaluated left to right, so the timeout is only consulted when
			// the feature bit is set and the device is online.
			if(isAutoRecomEnabled(context) && Settings.isOnline(context) && shouldGenerateRecom(context)){
				generateRecom(context);
			}
			
			
			if(myselfChanged)
				context.sendBroadcast(new Intent(A4U_CONFIG_UPDATED));
			
		}catch (Exception e) {
			AppLibTracker.getInstance(context).send("Exception", "A4UD_update", e.getMessage(), 1);
		}
		
	}
	
	/**
	 * Method sends the version of the app from appId stored in the base (DB) to the site to check whether some values of that app have changed.
	 * It depends on version number of that app in database and on site.<br>
	 * This method updates values in DB if it needs.<br>
	 * If some values changed then this method stores translations. 
	 * @param context context
	 * @param appId id of the app to check
	 * @param type 0 -  generic , 1 - samsung, 2 - amazon. See {@link AppDescription}
	 * @return true if app was changed and newer version is now set (values) in DB, otherwise false 
	 */
	private boolean updateApp(Context context, int appId, byte type, boolean myself){
		// The locally stored version is sent as "ver", and the server answers with result.type 1
		// only when it has newer data for this id.
		int version = A4UDatabase.getAppVersion(context, appId);
		final JSONParser jParser = new JSONParser();
		JSONObject json;
		// Types not matched by the switch fall back to "GP".
		String platform = "GP";
		switch (type) {
		case AppLibConfig.APP_TYPE_GOOGLE:
			platform = "GP";
			break;
		case AppLibConfig.APP_TYPE_SAMSUNG:
			platform = "SA";
			break;
		case AppLibConfig.APP_TYPE_AMAZON:
			platform = "AM";
			break;
		default:
			break;
		}
		// For this app the server also receives the library version and the installed versionCode
		// and versionName; other apps are identified only by appid.
		if(myself){
			String packageName = context.getPackageName();
			String applibVer = "" + context.getResources().getInteger(R.integer.applib_version);
			int versionCode = getAppVersionCode(context);
			String versionName = getAppVersionName(context);
			json = jParser.getJSONFromUrl(url,
					new String[] {"Package", "ver", "myself", "Platform", "ApplibVersion", "versionCode", "versionName"},
					new String[] {""+packageName, ""+version, "1", platform , applibVer, ""+versionCode, versionName});
		}else{
			json = jParser.getJSONFromUrl(url,
					new String[] {"appid", "ver", "myself", "Platform"},
					new String[] {""+appId, ""+version, "0", platform});
		}
		try {
			// A null response throws here and is caught below, so a failed request returns false.
			JSONObject result = json.getJSONObject(RESULT_TAG);
			int res = result.getInt(TYPE_TAG);
			if (res == 1) {
				//need to update data
				JSONObject resultApp = json.getJSONObject("app");
				AppDescription ad;
				if(myself)
					ad = AppDescription.myself(resultApp);
				else
					ad = AppDescription.otherApp(resultApp);
				// The old row is deleted before the insert so each app id keeps a single row in
				// Apps.
				A4UDatabase.execSQL(context, ad.getDeleteAppQuerry());
				A4UDatabase.insert(context, "Apps", ad.getContentValues());
				if(myself){
					if(resultApp != null){
						// AutoRecomTimeout is only written together with Feat; the server sends
						// seconds, stored as milliseconds, e.g. 3600 becomes 3600000, and the
						// fallback 86400000 is 24 hours.
						if(resultApp.has("Feat")){
							int feat = resultApp.getInt("Feat");
							getPrefs(context).edit().putInt("Feat",feat).commit();
							if(resultApp.has("AutoRecomTimeout")){
								long autoRecomTimeout = resultApp.getLong("AutoRecomTimeout")*1000;
								getPrefs(context).edit().putLong("AutoRecomTimeout",autoRecomTimeout).commit();
							}else{
								getPrefs(context).edit().putLong("AutoRecomTimeout",86400000).commit();
							}
						}
						
						if(resultApp.has("UpdateDelay")){
							long updateDelay = resultApp.getLong("UpdateDelay")*1000;
							getPrefs(context).edit().putLong("UpdateDelay",updateDelay).commit();
						}
					}
					
					if(json.has("ads")){
						// The whole Advertisments table is replaced whenever "ads" is present; an
						// entry that fails to parse is logged and skipped without stopping the
						// rest.
						A4UDatabase.execSQL(context, "DELETE FROM Advertisments");
						JSONArray ads = json.getJSONArray("ads");
						for (int i = 0; i < ads.length(); i++) {
							try {
								AdProvider provider = new AdProvider(ads.getJSONObject(i));
								A4UDatabase.insert(context, "Advertisments", provider.getContentValues());
							}catch (JSONException e) {
								Log.e("Ads", "Error encoding ads: "+e.getLocalizedMessage());
							}
						}
					}
					
				}
				JSONArray trans;
				// Translations are replaced only when the response carries "trans"; otherwise the
				// stored ones are kept.
				if(json.has("trans")){
					trans = json.getJSONArray("trans");
					for (int i = 0; i < trans.length(); i++) {
						ad.addTranslations(trans.getJSONObject(i));
					}
					A4UDatabase.execSQL(context, ad.getDeleteTranslationsQuerry());
					ContentValues[] translationValues = ad.getTranslationcContentValues();
					if(translationValues != null)
						A4UDatabase.insert(context, "Translations", translationValues);
				}
				return true;
			}else{
				//everything is up to date
				Log.d("Downloader ", "Nothing to update");
			}
		} catch (Exception e) {
			Log.w("Downloader err", "Error durning download: "+e.getLocalizedMessage());
		}
		
		return false;
	}
	
	private void updateOtherApps(Context context, int ownId, byte type){
		final Configuration conf = context.getResources().getConfiguration();
		// Uses the first two characters of the locale in upper case, e.g. "en_US" gives "EN".
		final String locale = conf.locale.toString().substring(0,2).toUpperCase();
		
		int[] apps4ulist = null;
		// The preference list is used only when auto recommendation is on; a string of two
		// characters or fewer, or one that yields no ids, falls back to the database list.
		if(isAutoRecomEnabled(context)){
			String apps4You = getPrefs(context).getString("APPSFORYOULIST","");
			if(apps4You.length() > 2){
				apps4ulist = AppDescription.getIDs(apps4You, ownId );
			}
		}
		if(apps4ulist == null || apps4ulist.length == 0){
			apps4ulist = A4UDatabase.getApps4Ulist(context, ownId, locale);
		}
		
		if(apps4ulist != null){
			JSONObject timeJson;
			for (int appID : apps4ulist) {
				updateApp(context, appID, type, false);
				//load image
				timeJson = new JSONParser().getJSONFromUrl(imgMTime, new String[]{"AppId"}, new String[]{""+appID});
				// Starting with server time at Long.MAX_VALUE and local time at 0 makes a missing
				// or unparsable mtime trigger a download.
				long serverMTime = Long.MAX_VALUE;
				long localMTime = 0;
				if(timeJson != null && timeJson.has("mtime")){
					try {
						serverMTime = timeJson.getLong("mtime");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					File dir = context.getDir(IMGS_STORAGE, Context.MODE_PRIVATE);
					File pic  = new File(dir, "pic"+appID);
					if(pic.exists()){
						localMTime = pic.lastModified();
					}
				}
				if(localMTime < serverMTime){
					Log.d("DownImg", "Downloadin");
					// Box pictures are requested from imgs plus the app id and saved as PNG under
					// "pic"+appID.
					new ImageDownloader(context, imgs , CompressFormat.PNG, appID).execute();
				}else{
					Log.d("DownImg", "NOT");
				}
				
			}
		}
	}
	
	private void updateFrontA4U(Context context, int ownId, byte type){
		final Configuration conf = context.getResources().getConfiguration();
		final String locale = conf.locale.toString().substring(0,2).toUpperCase();
		final int[] apps4ulist = A4UDatabase.getApps4Ulist(context, ownId, locale);
		
		if(apps4ulist != null){
			JSONObject timeJson;
			for (int appID : apps4ulist) {
				// The app record is synced with the plain id; only the image request and file name
				// use the id plus 4096, so front pictures live in the same directory under
				// different names.
				updateApp(context, appID, type, false);
				//load image
				appID = appID+4096;
				timeJson = new JSONParser().getJSONFromUrl(fa4upicMTime, new String[]{"AppId"}, new String[]{""+appID});
				long serverMTime = Long.MAX_VALUE;
				long localMTime = 0;
				if(timeJson != null && timeJson.has("mtime")){
					try {
						serverMTime = timeJson.getLong("mtime");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					File dir = context.getDir(IMGS_STORAGE, Context.MODE_PRIVATE);
					File pic  = new File(dir, "pic"+appID);
					if(pic.exists()){
						localMTime = pic.lastModified();
					}
				}
				if(localMTime < serverMTime){
					Log.d("DownImg", "FA4U Downloadin");
					// The five-argument constructor with true makes the task shrink the picture to
					// the screen height before saving it as JPEG.
					new ImageDownloader(context, fa4upic , CompressFormat.JPEG, appID, true).execute();
				}else{
					Log.d("DownImg", "NOT");
				}
				
			}
		}
	}
	
	/**
	 * Fetches one picture from dirURL followed by the app id and writes it to "pic"+appId in the
	 * IMGS_STORAGE directory; every failure is swallowed and the task always returns null.
	 */
	private static class ImageDownloader extends AsyncTask<Void, Void, Bitmap>{
		
		private String dirURL;
		private CompressFormat format;
		
		private Context mContext;
		private int appId;
		/**
		 * Only set for front-A4U pictures; when null the bitmap is saved at its downloaded size.
		 */
		DisplayMetrics metr = null;
		
		ImageDownloader(Context context, String url, CompressFormat format, int appId){
			this.mContext = context;
			this.appId = appId;
			this.dirURL = url;
			this.format = format;
		}
		
		ImageDownloader(Context context, String url, CompressFormat format, int appId, boolean fa4u){
			this.mContext = context;
			this.appId = appId;
			this.dirURL = url;
			this.format = format;
			if(fa4u){
				metr = mContext.getResources().getDisplayMetrics();
			}
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			
			Bitmap b = null;
			try{
				InputStream in = WebUtils.getGETStream(dirURL+appId);
				if(in != null){
					b = BitmapFactory.decodeStream(in);
					in.close();
					
					try{
						if(metr != null 
							&& b != null){
							// Keeps the aspect ratio, e.g. a 1000x2000 bitmap on a 1280-pixel-high
							// screen has ratio 0.5 and becomes 640x1280; smaller bitmaps are left
							// alone.
							if(b.getHeight() > metr.heightPixels){
								float ratio = (float) b.getWidth() / b.getHeight();
								b = Bitmap.createScaledBitmap(b, (int)(ratio*metr.heightPixels), metr.heightPixels, false);
							}
						}	
					}catch (Exception e) {
					}
				}
			}catch (Exception e) {
			}
			
			if(b != null){
				
				try{
					File dir = mContext.getDir(IMGS_STORAGE, Context.MODE_PRIVATE);
					File tmpDirFile = new File(dir, "pic"+appId);
					// Removes any existing file at that path before the new one is written, so an
					// image that failed to download never deletes the old picture.
					tmpDirFile.delete();
					File file = new File(dir, "pic"+appId);
					FileOutputStream out = new FileOutputStream(file);
					b.compress(format, 100, out);
					out.close();
				}catch (Exception e) {
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Decodes image's bitmap from the stream, sampled down when {@code w} and {@code h} are both positive
	 * so that it is not much bigger than {@code w} x {@code h}.
	 * @param in source stream
	 * @param w wanted width
	 * @param h wanted height
	 * @return decoded bitmap
	 */
	private static Bitmap createScaledBitmapFromStream(InputStream in, int w, int h) {
	    // The 32 KB buffer and mark let the bounds-only decode read the header and then reset to
	    // the start for the real decode.
	    BufferedInputStream stream = new BufferedInputStream(in, 32*1024);
	    try {
	        final BitmapFactory.Options out = new BitmapFactory.Options();
	        if (w>0 && h>0) {
	            BitmapFactory.Options o = new BitmapFactory.Options();
	            o.inJustDecodeBounds = true;

				stream.mark(32*1024);
	            BitmapFactory.decodeStream(stream, null, o);
	            stream.reset();

	            final int width = o.outWidth;
	            final int height = o.outHeight;
	            // Sample size is the smaller of the two shrink ratios, never below 1, e.g. a
	            // 1000x800 image with w=h=300 gives min(3.33, 2.67) truncated to 2.
	            out.inSampleSize = Math.max(1,
	                    (int) Math.min((float) width / w, (float) height / h));
	        }

	        return BitmapFactory.decodeStream(stream, null, out);
	    } catch (IOException e) {
	        throw new RuntimeException(e); // won't happen
	    } finally {
	        try {
	            stream.close();
	        } catch (IOException ignore) {
	        } // won't happen
	    }
	}
	
	/**
	 * Caches the preferences on first use so later lookups in this instance reuse the same object.
	 */
	private SharedPreferences getPrefs(Context context){
		if(prefs == null){
			prefs = Settings.getPrefs(context);
		}
		return prefs;
	}
	
	private boolean isAutoRecomEnabled(Context context){
		// With no stored "Feat" the default 14 has bit 1 clear, so auto recommendation stays off
		// until the server sends a value with that bit set.
		int feat = getPrefs(context).getInt("Feat", 14);
		feat = feat & FEATURE_AUTO_RECOM_ID;
		return (feat==FEATURE_AUTO_RECOM_ID);
	}
	
	private boolean shouldGenerateRecom(Context context){
		if(isAutoRecomEnabled(context)){
			long currentTime = System.currentTimeMillis();
			long lastTime = getPrefs(context).getLong("LAST_RECOM_GENERATION", 0);
			long timeout = getAutoRecomTimeut(context);
			// A missing last-run time reads as 0, so the first check after the feature is enabled
			// always passes.
			return (currentTime-lastTime)>timeout;
		}
		return false;
	}
	
	private long getAutoRecomTimeut(Context context){
		return getPrefs(context).getLong("AutoRecomTimeout",86400000);
	}
	
	private void generateRecom(Context context){
		// The timestamp is stored before the service starts, so syncs within the timeout skip
		// generation even if the service fails.
		getPrefs(context).edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
		Intent i = new Intent(context, RecomUpdater.class);
		context.startService(i);
	}
	
	private int getAppVersionCode(Context context){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {}
		return 0;
	}
	
	private String getAppVersionName(Context context){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {}
		return "0";
	}
	
}
