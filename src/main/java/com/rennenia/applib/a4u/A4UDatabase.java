/*
 * Static helpers that read and write the library's SQLite data through DBHelper, plus app images
 * stored as files. Lookups join rows from the Apps and Translations tables with a decoded
 * "pic<appId>" bitmap from the private apps4u directory to build App4You and FrontApp4You objects.
 * Advertisments rows become AdProvider arrays. ActionsReports collects Action records that can be
 * read back and cleared. No fields hold state: each database-touching method opens a new DBHelper
 * and closes it before returning on its main path, so calls can come in any order.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rennenia.applib.db.DBHelper;
import com.rennenia.applib.fa4u.FrontApp4You;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.recom.Action;

import java.io.File;
import java.util.ArrayList;

public class A4UDatabase {

    public static final String GET_VERSION_QUERRY = "SELECT Version FROM Apps WHERE AppId=";
    public static final String GET_APPLIST_QUERRY = "SELECT AppList, Lang FROM Translations WHERE AppId=";
    private static final String GET_A4UAPP_QUERRY = "SELECT Lang, Title, Description FROM Translations WHERE AppId=";
    private static final String GET_FA4ULINK_QUERRY = "SELECT Description FROM Translations WHERE AppId=";
    private static final String GET_PACKAGE_QUERRY = "SELECT Package FROM Apps WHERE AppId=";

    public static final String REPORTS_TABLE = "ActionsReports";
    /**
     * The column names here must match METHOD_TAG, ACTION_TAG and PACKAGE_TAG, since report builds
     * its ContentValues from those keys.
     */
    public static final String CREATE_REPORTS_TABLE = "CREATE TABLE " + REPORTS_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, Method INTEGER, Action TEXT, Package TEXT );";
    public static final String DROP_REPORTS_TABLE = "DROP TABLE IF EXISTS " + REPORTS_TABLE;

    public A4UDatabase() {

    }

    public static App4You getApp(Context context, int appId, byte store, String defaultLang) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String querry = "SELECT Package FROM Apps WHERE AppId=\"" + appId + "\";";
        Cursor c = db.rawQuery(querry, null);
        // The cursor must sit on the first row before getString; getCount guards the empty case.
        c.moveToFirst();

        String link = "";

        if (c.getCount() > 0) {
            if (store == AppLibConfig.APP_TYPE_SAMSUNG) {
                link = "samsungapps://ProductDetail/" + c.getString(0);
            } else {
                link = "market://details?id=" + c.getString(0);
            }
        } else {
            c.close();
            dbHelper.close();
            return null;
        }
        c.close();

        querry = "SELECT Lang, Title, Description FROM Translations WHERE AppId=\"" + appId + "\";";
        c = db.rawQuery(querry, null);
        c.moveToFirst();


        String title = "", description = "";

        if (c.getCount() > 0) {
            // defaultLang must be non-null and at least two characters long, or these calls throw.
            // For example, "en_us" becomes "EN".
            defaultLang = defaultLang.toUpperCase();
            defaultLang = defaultLang.substring(0, 2);
            do { //first we check for default lang
                // This is a substring match, so a Lang value such as "EN,DE" also matches "EN".
                if (c.getString(0).contains(defaultLang)) {
                    title = c.getString(1);
                    description = c.getString(2);
                    break;
                }
            } while (c.moveToNext());
            // An empty title is the "not found" marker, so a matching row whose title is empty
            // also falls through to the next search.
            if (title.equals("")) {
                c.moveToFirst();
                do {//after we check for EN lang
                    if (c.getString(0).contains("EN")) {
                        title = c.getString(1);
                        description = c.getString(2);
                        break;
                    }
                } while (c.moveToNext());
            }
            // The last fallback takes whatever row the cursor returns first.
            if (title.equals("")) {//then for first exist one
                c.moveToFirst();
                title = c.getString(1);
                description = c.getString(2);
            }
            c.close();
            dbHelper.close();
        } else {
            c.close();
            dbHelper.close();
            return null;
        }

        // Images live in the app-private directory named "apps4u" (Android stores it as
        // "app_apps4u"), one file per app, such as "pic42" for appId 42.
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("apps4u", Context.MODE_PRIVATE);
        File f = new File(directory, "pic" + appId);
        if (!f.exists()) {
            dbHelper.close();
            return null;
        }
        Bitmap image;
        try {
            // decodeFile returns null for a file it cannot decode instead of throwing, so the null
            // check below handles that case.
            image = BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Exception e) {
            Log.d("FACTORY ERR", "" + e.getMessage());
            e.printStackTrace();
            dbHelper.close();
            return null;
        }
        if (image == null) return null;
        App4You app = new App4You(title, description, link, image);

        dbHelper.close();
        return app;
    }

    /**
     * The package is read from the Apps row at appId - 4096, but the description and image use
     * appId itself. For appId 4100, the package comes from Apps row 4, the description from
     * Translations row 4100, and the image from "pic4100".
     */
    public static FrontApp4You getFrontApp4You(Context context, int appId) {

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // front app ids are offset from the app ids in the Apps table
        String querry = "SELECT Package FROM Apps WHERE AppId=\"" + (appId - 4096) + "\";";
        Cursor c = db.rawQuery(querry, null);
        c.moveToFirst();

        String packageApp = "";

        if (c.getCount() > 0) {
            packageApp = c.getString(0);
        } else {
            c.close();
            dbHelper.close();
            return null;
        }
        c.close();

        querry = "SELECT Description FROM Translations WHERE AppId=\"" + (appId) + "\";";
        c = db.rawQuery(querry, null);
        c.moveToFirst();


        String description = "";

        if (c.getCount() > 0) {
            // This takes the first Description row whatever its language, unlike getApp's language
            // preference.
            description = c.getString(0);
            c.close();
            dbHelper.close();
        } else {
            c.close();
            dbHelper.close();
            return null;
        }

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("apps4u", Context.MODE_PRIVATE);
        File f = new File(directory, "pic" + appId);
        if (!f.exists()) {
            return null;
        }
        Bitmap image;
        try {
            image = BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Exception e) {
            Log.d("FACTORY ERR", "" + e.getMessage());
            e.printStackTrace();
            dbHelper.close();
            return null;
        }
        return new FrontApp4You(packageApp, description, image);
    }

    /**
     * Looks up the calling app's own package name. It returns 0 when the package is not in Apps,
     * so callers treat 0 as "not found".
     */
    public static int getAppIdFromPackage(Context context) {
        String myPackage = context.getPackageName();
        int appId = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String querry = "SELECT AppId FROM Apps WHERE Package=\"" + myPackage + "\";";
        Cursor c = db.rawQuery(querry, null);
        c.moveToFirst();

        if (c.getCount() > 0) {
            appId = c.getInt(0);
        }
        c.close();
        dbHelper.close();
        return appId;
    }

    /**
     * Same lookup for any package, with the name passed as a bound argument. String.valueOf turns
     * a null name into the text "null", which is then searched for literally.
     */
    public static int getAppIdFromPackage(Context context, String packageName) {
        int appId = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String querry = "SELECT AppId FROM Apps WHERE Package=?;";
        Cursor c = db.rawQuery(querry, new String[]{String.valueOf(packageName)});
        c.moveToFirst();

        if (c.getCount() > 0) {
            appId = c.getInt(0);
        }
        c.close();
        dbHelper.close();
        return appId;
    }

    /**
     * Ids with no Apps row are skipped, so the result can be shorter than appsId and positions may
     * not line up. A repeated id yields its package again. The whole loop runs on a single
     * connection.
     */
    public static ArrayList<String> getAppsPackages(Context context, int[] appsId) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ArrayList<String> result = new ArrayList<String>();

        for (int id : appsId) {
            String querry = "SELECT Package FROM Apps WHERE AppId=\"" + id + "\";";
            Cursor c = db.rawQuery(querry, null);
            c.moveToFirst();
            if (c.getCount() > 0) {
                result.add(c.getString(0));
            }
            c.close();
        }

        dbHelper.close();
        return result;
    }

    /**
     * Returns null rather than an empty array when no banner rows exist. Each provider is tagged
     * "BA" and gets its PubId and timeout, with the timeout read as a long.
     */
    public static AdProvider[] getBannerProviders(Context context) {
        AdProvider[] result = null;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String querry = "SELECT AdProvider, PubId, timeout FROM Advertisments WHERE AdType=\"BA\";";
        Cursor c = db.rawQuery(querry, null);
        c.moveToFirst();

        if (c.getCount() > 0) {
            result = new AdProvider[c.getCount()];
            int i = 0;
            while (!c.isAfterLast()) {
                result[i] = new AdProvider(c.getString(0), "BA", c.getString(1), c.getLong(2));
                c.moveToNext();
                i++;
            }
        }
        c.close();
        dbHelper.close();
        return result;
    }

    /**
     * Same as getBannerProviders, for rows with type "IN".
     */
    public static AdProvider[] getInterstitialProviders(Context context) {
        AdProvider[] result = null;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String querry = "SELECT AdProvider, PubId, timeout FROM Advertisments WHERE AdType=\"IN\";";
        Cursor c = db.rawQuery(querry, null);
        c.moveToFirst();

        if (c.getCount() > 0) {
            result = new AdProvider[c.getCount()];
            int i = 0;
            while (!c.isAfterLast()) {
                result[i] = new AdProvider(c.getString(0), "IN", c.getString(1), c.getLong(2));
                c.moveToNext();
                i++;
            }
        }
        c.close();
        dbHelper.close();
        return result;
    }

    /**
     * True only when every id has a nonzero Version in Apps and its pic file exists; the first
     * failure stops the loop. A null or empty array gives false. Because 0 doubles as "missing",
     * an app stored with Version 0 counts as absent. Each id opens the database once, through
     * getAppVersion.
     */
    public static boolean isAppsDataAvailable(Context context, int[] appsId) {
        if (appsId == null || appsId.length == 0) return false;
        for (int id : appsId) {
            int version = getAppVersion(context, id);
            if (version == 0) return false; //app not exist in DB
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir("apps4u", Context.MODE_PRIVATE);
            File f = new File(directory, "pic" + id);

            if (!f.exists()) return false; //pic not exists
        }
        return true;
    }

    /**
     * Tries the Translations row whose Lang equals defaultLang exactly (no trimming or case
     * change, unlike getApp), then "EN", then any row. It parses the first row's AppList with
     * AppDescription.getIDs. The fallback only happens when a query returns no rows: if a row is
     * found but its AppList is null, the result stays null.
     */
    public static int[] getApps4Ulist(Context context, int appId, String defaultLang) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int[] result = null;

        Cursor c = db.rawQuery(getAppListQuerry(appId, defaultLang), null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            String list = c.getString(0);
            if (list != null) result = AppDescription.getIDs(list, appId);

        } else {
            c.close();
            c = db.rawQuery(getAppListQuerry(appId, "EN"), null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                String list = c.getString(0);
                if (list != null) result = AppDescription.getIDs(list, appId);
            } else {
                c.close();
                c = db.rawQuery(getAppListQuerry(appId), null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    String list = c.getString(0);
                    if (list != null) result = AppDescription.getIDs(list, appId);
                }
            }
        }
        c.close();
        dbHelper.close();
        return result;
    }

    /**
     * Returns the Version column of the Apps row, or 0 when the row is absent.
     */
    public static int getAppVersion(Context context, int appId) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = 0;

        Cursor c = db.rawQuery(getVersionQuerry(appId), null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getInt(0);
        }
        c.close();
        dbHelper.close();
        return result;
    }

    /**
     * The row id, or -1 on failure, returned by SQLiteDatabase.insert is discarded, so callers
     * cannot tell whether the insert worked.
     */
    public static void insert(Context context, String table, ContentValues contentValues) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.insert(table, null, contentValues);
        dbHelper.close();
    }

    /**
     * Inserts all rows over one connection instead of reopening per row; a null array does
     * nothing.
     */
    public static void insert(Context context, String table, ContentValues[] contentValues) {
        if (contentValues == null) return;


        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        for (ContentValues content : contentValues) {
            db.insert(table, null, content);
        }
        dbHelper.close();
    }

    /**
     * These keys double as the column names of REPORTS_TABLE.
     */
    public final static String METHOD_TAG = "Method";
    public final static String ACTION_TAG = "Action";
    public final static String PACKAGE_TAG = "Package";

    /**
     * Appends one report row per call; rows build up until clearReports removes them.
     */
    public static void report(Context context, int packageMethod, String actionPackage, String myPackage) {
        ContentValues cv = new ContentValues();
        cv.put(METHOD_TAG, packageMethod);
        cv.put(ACTION_TAG, actionPackage);
        cv.put(PACKAGE_TAG, myPackage);

        insert(context, REPORTS_TABLE, cv);
    }

    /**
     * Turns every stored report into an Action, in whatever order SQLite returns them since there
     * is no ORDER BY. Returns null, not an empty array, when the table is empty.
     */
    public static Action[] getActionReport(Context context) {
        Action[] actions = null;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT Method, Action, Package FROM " + REPORTS_TABLE, null);
        c.moveToFirst();

        if (c.getCount() > 0) {
            actions = new Action[c.getCount()];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = new Action(c.getInt(0), c.getString(1), c.getString(2));
                c.moveToNext();
            }
        }

        c.close();
        dbHelper.close();

        return actions;
    }

    /**
     * Deletes every row but keeps the table. Under AUTOINCREMENT the id counter is not reset, so
     * new ids continue from the highest one used.
     */
    public static void clearReports(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from " + REPORTS_TABLE);
        dbHelper.close();
    }

    /**
     * Runs any single non-query statement on a writable connection. execSQL returns no rows, so
     * SELECT results are not available here.
     */
    public static void execSQL(Context context, String command) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.execSQL(command);
        dbHelper.close();
    }

    public static String getVersionQuerry(int appId) {
        // The id is written as a quoted literal; for appId 7 this gives AppId="7".
        return "SELECT Version FROM Apps WHERE AppId=\"" + appId + "\";";
    }

    /**
     * Matches every language row for the app; getApps4Ulist uses it as the last fallback.
     */
    public static String getAppListQuerry(int appId) {
        return "SELECT AppList, Lang FROM Translations WHERE AppId=\"" + appId + "\";";
    }

    /**
     * Lang must match exactly. For appId 7 and "EN", this adds AND Lang="EN".
     */
    public static String getAppListQuerry(int appId, String lang) {
        return "SELECT AppList, Lang FROM Translations WHERE AppId=\"" + appId + "\" AND Lang=\"" + lang + "\";";
    }

    /**
     * Logs Translations as one text block under the tag "A4UDatabase". Rows are read as an int
     * followed by four strings, so the table needs at least five columns. An empty table logs only
     * the header.
     */
    public static void PrintTranslationsTable(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM Translations", null);
        c.moveToFirst();

        int columns = c.getColumnCount();

        String text = new String("=================TRANSLATIONS========================\n");

        for (int i = 0; i < columns; i++) {
            text += "|\t" + c.getColumnName(i) + "\t" + "|";
        }
        if (!c.isAfterLast()) {
            do {
                text += "\n|\t" + c.getInt(0) + "\t" +
                        "||" + "\t" + c.getString(1) + "\t" +
                        "||" + "\t" + c.getString(2) + "\t" + "||" +
                        "\t" + c.getString(3) + "\t" + "|" + c.getString(4) + "\t" + "|";
            } while (c.moveToNext());
        }
        Log.d("A4UDatabase", text);
        c.close();
        dbHelper.close();
    }

    /**
     * Logs column names, then the first three columns of each Apps row (the first as an int).
     */
    public static void PrintAppsTable(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM Apps", null);
        c.moveToFirst();

        int columns = c.getColumnCount();

        String text = new String("==========================APPS===============================\n");

        for (int i = 0; i < columns; i++) {
            text += "|\t" + c.getColumnName(i) + "\t" + "|";
        }
        if (!c.isAfterLast()) {
            do {
                text += "\n|\t" + c.getInt(0) + "\t" +
                    "||" + "\t" + c.getString(1) + "\t" +
                    "||" + "\t" + c.getString(2) + "\t" + "|";
            } while (c.moveToNext());
        }
        Log.d("A4UDatabase", text);

        c.close();
        dbHelper.close();
    }

    /**
     * Logs column names, then the first three Advertisments columns as strings.
     */
    public static void PrintAdsTable(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM Advertisments", null);
        c.moveToFirst();

        int columns = c.getColumnCount();

        String text = new String("==========================ADS===============================\n");

        for (int i = 0; i < columns; i++) {
            text += "|\t" + c.getColumnName(i) + "\t" + "|";
        }
        if (!c.isAfterLast()) {
            do {
                text += "\n" +
                    "|\t" + c.getString(0) + "\t" +
                    "||\t" + c.getString(1) + "\t" +
                    "||\t" + c.getString(2) + "\t" + "|";
            } while (c.moveToNext());
        }
        Log.d("A4UDatabase", text);
        c.close();
        dbHelper.close();
    }

    /**
     * Dumps translations, apps and ads in that order, each opening its own connection.
     */
    public static void PrintDatabase(Context context) {
        A4UDatabase.PrintTranslationsTable(context);
        A4UDatabase.PrintAppsTable(context);
        A4UDatabase.PrintAdsTable(context);
    }

}
