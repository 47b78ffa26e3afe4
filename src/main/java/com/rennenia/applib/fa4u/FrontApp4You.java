package com.rennenia.applib.fa4u;

import android.graphics.Bitmap;

/**
 * The app offered full screen at launch: its package, the link that opens it and its image,
 * which may be missing.
 */
public class FrontApp4You {

    private final String packageName;
    private final String link;
    private final Bitmap image;

    public FrontApp4You(String packageName, String link, Bitmap image) {
        this.packageName = packageName;
        this.link = link;
        this.image = image;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLink() {
        return link;
    }

    /**
     * May be null; the dialog then shows only its black background.
     */
    public Bitmap getImage() {
        return image;
    }
}
