package com.rennenia.applib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.recom.RecomDB;

/**
 * The A4U database: apps, their translations, the ad providers, the action reports and the
 * recommendation data. It is a cache of what the apps server sends, so an upgrade drops the
 * tables and the next sync fills them again.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "applib_a4u.db";
    /**
     * Raising this runs onUpgrade, which drops every table, so all cached rows are lost until the
     * next sync.
     */
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate in one transaction, so a failing statement leaves none of
        // the tables behind.
        db.execSQL(AppDescription.CREATE_APPS_QUERRY);
        db.execSQL(AppDescription.CREATE_TRANSLATIONS_QUERRY);
        db.execSQL(AppDescription.CREATE_ADS_QUERRY);
        db.execSQL(A4UDatabase.CREATE_REPORTS_TABLE);
        db.execSQL(RecomDB.CREATE_PACKAGES_TABLE);
        db.execSQL(RecomDB.CREATE_CONCEPTS_TABLE);
        db.execSQL(RecomDB.CREATE_USER_CONCEPTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped before onCreate builds them again. A lower version on disk is
        // refused by SQLiteOpenHelper instead.
        db.execSQL(AppDescription.DROP_APPS_TABLE);
        db.execSQL(AppDescription.DROP_TRANSLATIONS_TABLE);
        db.execSQL(AppDescription.DROP_ADS_TABLE);
        db.execSQL(A4UDatabase.DROP_REPORTS_TABLE);
        for (String drop : RecomDB.DROP_TABLES) {
            db.execSQL(drop);
        }
        onCreate(db);
    }
}
