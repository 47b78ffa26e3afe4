package com.rennenia.applib.a4u;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One app shown in the A4U lists: from the database with a downloaded icon, or from the bundled
 * config with a drawable id. progress marks the list's loading row.
 */
public class App4You {

    public String appName;
    public String appDescr;
    public String appLink;
    public Bitmap icon;
    public int imageID;
    public boolean progress;

    public App4You() {
    }

    public App4You(String appName, String appDescr, String appLink, Bitmap icon) {
        this.appName = appName;
        this.appDescr = appDescr;
        this.appLink = appLink;
        this.icon = icon;
    }

    public App4You(String appName, String appDescr, String appLink, int imageID) {
        this.appName = appName;
        this.appDescr = appDescr;
        this.appLink = appLink;
        this.imageID = imageID;
    }

    /**
     * The package the store link points at: its id parameter (market://details?id=PKG), else its
     * last path segment (samsungapps://ProductDetail/PKG). Never null; "" for no link.
     */
    public String getPackageFromLink() {
        if (appLink == null) {
            return "";
        }
        Uri uri = Uri.parse(appLink);
        // The isHierarchical check is needed because getQueryParameter throws on an opaque URI
        // such as "market:abc".
        String id = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
        if (id != null) {
            return id;
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : appLink;
    }
}
