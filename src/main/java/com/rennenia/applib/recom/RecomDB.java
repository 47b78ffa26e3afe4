/*
 * Reads the recommendation tables for the ranking code: the summed concepts of a set of user apps,
 * the whole catalogue grouped into AppRank objects, a catalogue package by id, the top catalogue
 * id and the distinct user packages. Every reader opens its own DBHelper, runs one raw query and
 * closes the cursor and the helper before returning, so no connection outlives a call. Writes go
 * through A4UDatabase.insert, into the same database the readers open.
 */
package com.rennenia.applib.recom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.db.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The recommendation data, kept in the A4U database: the catalogue apps (ExaAppPackages), their
 * concepts (ExaAppConcepts) and the concepts of the user's apps (UserConcepts).
 */
public class RecomDB {

    /**
     * Schema and drop statements for the three tables; none of them declares a key or a uniqueness
     * rule.
     */
    public static final String CREATE_PACKAGES_TABLE = "CREATE TABLE ExaAppPackages (AppId INTEGER, AppPackage TEXT);";
    public static final String CREATE_CONCEPTS_TABLE = "CREATE TABLE ExaAppConcepts (AppId INTEGER, Phrase TEXT, Relevance REAL);";
    public static final String CREATE_USER_CONCEPTS_TABLE = "CREATE TABLE UserConcepts (AppPackage TEXT, Phrase TEXT, Relevance REAL);";
    public static final String[] DROP_TABLES = {"DROP TABLE IF EXISTS ExaAppPackages", "DROP TABLE IF EXISTS ExaAppConcepts",
            "DROP TABLE IF EXISTS UserConcepts"};

    /**
     * Each phrase of the given apps with its relevance summed over them.
     */
    public static HashMap<String, Float> getUserConcepts(Context context, List<String> packages) {
        // One ? per package, so each name is bound as an argument rather than pasted into the SQL:
        // three packages give "?,?,?".
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < packages.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        HashMap<String, Float> concepts = new HashMap<String, Float>();
        DBHelper dbHelper = new DBHelper(context);
        // GROUP BY folds a phrase held by several of the given apps into one row, so a phrase with
        // 0.5 in one app and 0.25 in another comes back once as 0.75.
        Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT Phrase, SUM(Relevance) FROM UserConcepts WHERE AppPackage IN ("
                + in + ") GROUP BY Phrase", packages.toArray(new String[0]));
        while (c.moveToNext()) {
            concepts.put(c.getString(0), c.getFloat(1));
        }
        c.close();
        dbHelper.close();
        return concepts;
    }

    /**
     * Every catalogue app, unranked, with its concepts.
     */
    public static List<AppRank> getAppList(Context context) {
        List<AppRank> apps = new ArrayList<AppRank>();
        DBHelper dbHelper = new DBHelper(context);
        // The LEFT JOIN keeps a catalogue app with no concepts as one row with a NULL phrase.
        // ORDER BY AppId puts all rows of an app next to each other, and the loop below relies on
        // that.
        Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT p.AppId, c.Phrase, c.Relevance FROM ExaAppPackages p"
                + " LEFT JOIN ExaAppConcepts c ON c.AppId = p.AppId ORDER BY p.AppId", null);
        AppRank app = null;
        while (c.moveToNext()) {
            // A new AppRank starts whenever the id changes: rows (5,a), (5,b), (7,NULL) give app 5
            // with two concepts and app 7 with an empty map.
            if (app == null || app.AppId != c.getInt(0)) {
                app = new AppRank(c.getInt(0));
                apps.add(app);
            }
            if (!c.isNull(1)) {
                app.contepts.put(c.getString(1), c.getFloat(2));
            }
        }
        c.close();
        dbHelper.close();
        return apps;
    }

    public static String getPackageById(Context context, int appId) {
        DBHelper dbHelper = new DBHelper(context);
        Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT AppPackage FROM ExaAppPackages WHERE AppId=?",
                new String[]{String.valueOf(appId)});
        // Null when no catalogue row has that id.
        String packageName = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        dbHelper.close();
        return packageName;
    }

    /**
     * The highest catalogue id stored, 0 when there is none.
     */
    public static int getLastAppId(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT MAX(AppId) FROM ExaAppPackages", null);
        // MAX over an empty table still returns one row holding NULL, and getInt reads that as 0.
        int lastId = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        dbHelper.close();
        return lastId;
    }

    public static void insert(Context context, String table, ContentValues[] values) {
        A4UDatabase.insert(context, table, values);
    }

    public static List<String> selectUserPackages(Context context) {
        List<String> packages = new LinkedList<String>();
        DBHelper dbHelper = new DBHelper(context);
        Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT DISTINCT AppPackage FROM UserConcepts", null);
        while (c.moveToNext()) {
            packages.add(c.getString(0));
        }
        c.close();
        dbHelper.close();
        return packages;
    }
}
