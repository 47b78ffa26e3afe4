package com.rennenia.applib.logic;

/**
 * The bundled A4U list of an app: parallel arrays of names, descriptions, store links and icon
 * drawable ids; any of them may be null when the app has none.
 */
public interface AppsForYouConfig {

    /**
     * The arrays match by index: entry i of each describes the same app.
     */
    String[] getAppsNames();

    String[] getAppsDescriptions();

    String[] getAppsLinks();

    int[] getAppsIconIDs();
}
