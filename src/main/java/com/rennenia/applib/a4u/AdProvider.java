package com.rennenia.applib.a4u;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad source: prov "AM" (AdMob) or "VM" (Dalvavel), type "BA" (banner) or "IN"
 * (interstitial), the publisher id and the load timeout in ms.
 */
public class AdProvider {

    public String prov;
    public String type;
    public String pubid;
    public long timeout;

    public AdProvider(String prov, String type, String pubid, long timeout) {
        this.prov = prov;
        this.type = type;
        this.pubid = pubid;
        this.timeout = timeout;
    }

    /**
     * Every key is required: a missing one throws JSONException. getLong also takes a numeric
     * string such as "5000".
     */
    public AdProvider(JSONObject json) throws JSONException {
        this(json.getString(AppDescription.ADS_PROVIDER), json.getString(AppDescription.ADS_AD_TYPE),
                json.getString(AppDescription.ADS_PUB_ID), json.getLong(AppDescription.ADS_PUB_TIMEOUT));
    }

    /**
     * The columns have the same names as the JSON keys, so a provider goes from JSON to a row
     * unchanged.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(AppDescription.ADS_PROVIDER, prov);
        cv.put(AppDescription.ADS_AD_TYPE, type);
        cv.put(AppDescription.ADS_PUB_ID, pubid);
        cv.put(AppDescription.ADS_PUB_TIMEOUT, timeout);
        return cv;
    }
}
