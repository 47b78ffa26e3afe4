package com.rennenia.applib.recom;

import java.util.HashMap;
import java.util.Map;

/**
 * A catalogue app being ranked: its id, its concepts with their relevance, and the rank summed
 * from the concepts it shares with the user.
 */
class AppRank {

    int AppId;
    /**
     * Starts at 0 and only grows as concepts shared with the user are added.
     */
    float rank;
    /**
     * Phrase to relevance. It stays empty for an app with no stored concepts.
     */
    Map<String, Float> contepts = new HashMap<String, Float>();

    AppRank(int appId) {
        this.AppId = appId;
    }
}
