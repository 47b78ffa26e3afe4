package com.rennenia.applib.a4u;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

/**
 * One row of Translations: the title, description and app list of an app in one language.
 */
public class Translation {

    private final int appId;
    private final String lang;
    private final String title;
    private final String description;
    private final String appList;

    public Translation(int appId, String lang, String title, String description, String appList)
            throws UnsupportedEncodingException {
        this.appId = appId;
        this.lang = lang;
        // title and description must not be null, since getBytes on null throws. appList is stored
        // as read.
        this.title = fromServer(title);
        this.description = fromServer(description);
        this.appList = appList;
    }

    /**
     * The server sends UTF-8 text and JSONParser reads the body byte for byte as ISO-8859-1, so
     * the bytes are taken back and decoded as UTF-8.
     */
    private static String fromServer(String text) throws UnsupportedEncodingException {
        // For example, "é" arrives as bytes C3 A9 and reads as "Ã©". Encoding as ISO-8859-1 gives
        // back C3 A9, and UTF-8 decodes them to "é".
        return new String(text.getBytes("ISO-8859-1"), "UTF-8");
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(AppDescription.APP_ID_TAG, appId);
        cv.put(AppDescription.LANGUAGE_TAG, lang);
        cv.put(AppDescription.TITLE_TAG, title);
        cv.put(AppDescription.DESCRIPTION_TAG, description);
        cv.put(AppDescription.APPS_LIST_TAG, appList);
        return cv;
    }
}
