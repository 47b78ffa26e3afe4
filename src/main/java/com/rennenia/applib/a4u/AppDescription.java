/*
 * Holds one app's id, package and version parsed from JSON, along with its translations, and turns
 * them into SQLite rows and delete statements for the Apps and Translations tables. The table
 * schemas are built from the same tag constants. JSON keys and column names are shared, so
 * renaming a tag changes both the parsed field and the table column. Ids travel as fixed-width
 * three-digit hexadecimal strings, and getID and getIDs convert between that form and ints. A
 * caller parses with myself or otherApp, adds translations, then reads the ContentValues and
 * delete statements to write rows.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDescription {

	public static final String APPS_LIST_TAG = "AppList";
	public static final String APP_ID_TAG = "AppId";
	public static final String ADS_TAG = "ads";
	public static final String ADS_AD_TYPE = "AdType";
	public static final String ADS_PROVIDER = "AdProvider";
	public static final String ADS_PUB_ID = "PubId";
	public static final String ADS_PUB_TIMEOUT = "timeout";
	public static final String APP_TAG = "app";
	public static final String PACKAGE_TAG = "Package";
	public static final String VERSION_TAG = "Version";
	public static final String APP_FEATURES = "Feat";
	public static final String TRANSLATIONS_TAG = "trans";
	public static final String LANGUAGE_TAG = "Lang";
	public static final String TITLE_TAG = "Title";
	public static final String DESCRIPTION_TAG = "Description";
	public static final String APP_A4U_UPDATE_DELAY = "UpdateDelay";
	public static final String APP_AUTO_RECOM_TIMEOUT = "AutoRecomTimeout";

	public static final String ADS_TABLE_NAME = "Advertisments";
	public static final String APPS_TABLE_NAME = "Apps";
	public static final String TRANSLATIONS_TABLE_NAME = "Translations";

	public static final String CREATE_ADS_QUERRY = "CREATE TABLE "
			+ ADS_TABLE_NAME + " (" + ADS_PROVIDER + " TEXT, " + ADS_AD_TYPE
			+ " TEXT, " + ADS_PUB_ID + " TEXT," + ADS_PUB_TIMEOUT + " INT)"
			+ ";";
	public static final String CREATE_APPS_QUERRY = "CREATE TABLE "
			+ APPS_TABLE_NAME + " (" + APP_ID_TAG + " int," + PACKAGE_TAG
			+ " TEXT," + VERSION_TAG + " TEXT);";

	public static final String DROP_ADS_TABLE = "DROP TABLE IF EXISTS "
			+ ADS_TABLE_NAME;
	public static final String DROP_APPS_TABLE = "DROP TABLE IF EXISTS "
			+ APPS_TABLE_NAME;

	public static final String CREATE_TRANSLATIONS_QUERRY = "CREATE TABLE "
			+ TRANSLATIONS_TABLE_NAME + " (" + APP_ID_TAG + " int,"
			+ LANGUAGE_TAG + " TEXT, " + TITLE_TAG + " TEXT, "
			+ DESCRIPTION_TAG + " TEXT, " + APPS_LIST_TAG + " TEXT);";
	public static final String DROP_TRANSLATIONS_TABLE = "DROP TABLE IF EXISTS "
			+ TRANSLATIONS_TABLE_NAME;

	/**
	 * Width of one hex id; three hex digits cover the values 0 to 4095.
	 */
	public static final int APP4U_ID_LENGTH = 3;

	private int appID;
	private String packagename;
	private String version;

	private final String DELETE_TRANSLATIONS_QUERRY = "DELETE FROM "
			+ TRANSLATIONS_TABLE_NAME + " WHERE " + APP_ID_TAG + "=";

	/**
	 * The id is concatenated directly as a number, while the package is escaped with
	 * sqlEscapeString; String.valueOf turns a null package name into the text null before
	 * escaping.
	 */
	private String DELETE_APP_QUERRY(int id, String packagename) {
		return "DELETE FROM " + APPS_TABLE_NAME + " WHERE " + APP_ID_TAG
				+ "=\"" + id + "\" OR " + PACKAGE_TAG + "="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(packagename))
				+ ";";
	}

	private ArrayList<Translation> translations;

	/**
	 * Splits a string of back-to-back three-digit hex ids and drops every occurrence of myID.
	 * Example: "00a0ff" with myID 10 gives MAX 2, parses 10 and 255, skips 10 and returns {255}.
	 * Characters beyond the last full group of three are ignored. A string shorter than three
	 * characters returns null, and so does one holding only myID. A non-hex chunk throws
	 * NumberFormatException.
	 */
	public static int[] getIDs(String appsIDSList, int myID) {
		int MAX = appsIDSList.length() / APP4U_ID_LENGTH;
		if (MAX == 0)
			return null;
		ArrayList<Integer> apps = new ArrayList<Integer>();
		int from = 0;
		int to = APP4U_ID_LENGTH;
		for (int i = 0; i < MAX; i++) {

			int value = Integer.parseInt(appsIDSList.substring(from, to), 16);
			if (value != myID)
				apps.add(value);

			from += APP4U_ID_LENGTH;
			to += APP4U_ID_LENGTH;

		}

		if (apps.size() > 0) {
			int ID[] = new int[apps.size()];
			for (int i = 0; i < ID.length; i++) {
				ID[i] = apps.get(i);
			}
			return ID;
		} else
			return null;
	}

	/**
	 * Reads only the first three characters as hex, so "0ffxyz" gives 255; input shorter than
	 * three characters gives 0.
	 */
	public static int getID(String app4uID) {
		if (app4uID.length() < APP4U_ID_LENGTH)
			return 0;
		String id = app4uID.substring(0, APP4U_ID_LENGTH);
		return Integer.parseInt(id, 16);
	}

	/**
	 * Left-pads the hex form to three digits: 10 becomes "a" and then "00a", and 255 becomes
	 * "0ff". Values above 4095 keep their longer form, and getID(String) would read back only
	 * their first three digits.
	 */
	public static String getID(int ID) {
		StringBuilder idString = new StringBuilder();
		idString.append(Integer.toHexString(ID));
		if (idString.length() < (APP4U_ID_LENGTH - 1))
			idString.insert(0, "00");
		else if (idString.length() < APP4U_ID_LENGTH) {
			idString.insert(0, '0');
		}
		return idString.toString();
	}
	
	public static int getIdFromPackage(Context context) {
		return A4UDatabase.getAppIdFromPackage(context);
	}

	public static AppDescription myself(JSONObject app) throws JSONException {
		return new AppDescription(app);
	}

	public static AppDescription otherApp(JSONObject recommended_app)
			throws JSONException {
		return new AppDescription(recommended_app);
	}

	/**
	 * A missing AppId, Package or Version key throws JSONException, so a partial object never
	 * yields an instance.
	 */
	private AppDescription(JSONObject app) throws JSONException {
		appID = app.getInt(APP_ID_TAG);
		packagename = app.getString(PACKAGE_TAG);
		version = app.getString(VERSION_TAG);
	}

	/**
	 * The list is created on the first call. A JSONException propagates to the caller, while an
	 * UnsupportedEncodingException from Translation is only logged and that translation is
	 * dropped.
	 */
	public void addTranslations(JSONObject trans) throws JSONException {

		if (this.translations == null)
			this.translations = new ArrayList<Translation>();

		try {
			Translation t = new Translation(trans.getInt(APP_ID_TAG),
					trans.getString(AppDescription.LANGUAGE_TAG),
					trans.getString(AppDescription.TITLE_TAG),
					trans.getString(AppDescription.DESCRIPTION_TAG),
					trans.getString(AppDescription.APPS_LIST_TAG));
			this.translations.add(t);
		} catch (UnsupportedEncodingException e) {
			Log.e("Translation",
					"Error encoding translation: " + e.getLocalizedMessage());
		}
	}

	public String getDeleteAppQuerry() {
		return DELETE_APP_QUERRY(appID, packagename);
	}

	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(APP_ID_TAG, appID);
		cv.put(PACKAGE_TAG, packagename);
		cv.put(VERSION_TAG, version);
		return cv;
	}

	/**
	 * Removes translations stored under appID and under appID plus 4096, which is 0x1000, the
	 * first value past the three-digit hex range; for id 10 this matches 10 and 4106.
	 */
	public String getDeleteTranslationsQuerry() {
		return "DELETE FROM " + TRANSLATIONS_TABLE_NAME + " WHERE "
				+ APP_ID_TAG + "=\"" + appID + "\" OR " + APP_ID_TAG + "=\""
				+ (appID + 4096) + "\";";
	}

	/**
	 * Returns null rather than an empty array when no translations were added, so callers must
	 * check before inserting.
	 */
	public ContentValues[] getTranslationcContentValues() {

		if (this.translations == null || this.translations.size() <= 0)
			return null;

		ContentValues[] translationsCV = new ContentValues[this.translations
				.size()];

		for (int i = 0; i < this.translations.size(); i++) {
			Translation translation = this.translations.get(i);
			translationsCV[i] = translation.getContentValues();
		}

		return translationsCV;

	}

	public int getAppID() {
		return appID;
	}
}
