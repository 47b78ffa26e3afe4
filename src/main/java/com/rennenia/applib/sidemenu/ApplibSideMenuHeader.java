/*
 * Holds the look of a custom side-menu header: background and text colors, text, icon and an
 * optional text size. Every constructor is private, so instances come only from the nested
 * Builder. The Builder defaults to a black background and white text, and to -1 as the text size
 * when none is given; getTextSize returns that -1 unchanged, so readers must treat it as "no size
 * set".
 */
package com.rennenia.applib.sidemenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * The Class ApplibSideMenuHeader data for custom header
 *
 */
public class ApplibSideMenuHeader {
    CharSequence itemText;
    int itemTextColor, textSize, backgroundColor;
    Drawable itemIcon;

    private ApplibSideMenuHeader () {
    }

    private ApplibSideMenuHeader (int itemBackgroundColor, int itemTextColor, CharSequence itemText, Drawable drawable) {
        this.backgroundColor = itemBackgroundColor;
        this.itemTextColor = itemTextColor;
        this.itemText = itemText;
        this.itemIcon = drawable;
        this.textSize = -1;
    }

    private ApplibSideMenuHeader (int itemBackgroundColor, int itemTextColor, CharSequence itemText, Drawable drawable,
                                  int textSize) {
        this.backgroundColor = itemBackgroundColor;
        this.itemTextColor = itemTextColor;
        this.itemText = itemText;
        this.itemIcon = drawable;
        this.textSize = textSize;
    }

    public int getBackgroundColor () {
        return backgroundColor;
    }

    public int getItemTextColor () {
        return itemTextColor;
    }

    public CharSequence getItemText () {
        return itemText;
    }

    public Drawable getItemIcon () {
        return itemIcon;
    }

    public int getTextSize () {
        return textSize;
    }

    public static class Builder {
        private CharSequence text;
        private Drawable icon;
        private int bgColor = Color.BLACK, textColor = Color.WHITE, textSize;

        public Builder (Context context, int iconId, int textId) {
            // Icon and text are loaded from resource ids at once, so the ids must be valid when
            // the builder is made.
            this.icon = context.getResources().getDrawable(iconId);
            this.text = context.getResources().getString(textId);
            this.textSize = -1;
        }

        /**
         * This is the only constructor that sets a text size; the other two leave -1.
         */
        public Builder (Context context, int iconId, int textId,int textSize) {
            this.icon = context.getResources().getDrawable(iconId);
            this.text = context.getResources().getString(textId);
            this.textSize = textSize;
        }

        public Builder (Drawable icon, CharSequence text) {
            this.icon = icon;
            this.text = text;
            this.textSize = -1;
        }

        public Builder setBackgroundColor (int backgroundColor) {
            bgColor = backgroundColor;
            return this;
        }

        public Builder setIconColorFilter (int color) {
            // The filter is applied to the Drawable the builder holds, which build hands to the
            // header as is, so the tint shows on the header's icon.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return this;
        }

        public Builder setTextColor (int color) {
            textColor = color;
            return this;
        }


        public ApplibSideMenuHeader build () {
            // A size of -1 picks the constructor that stores -1 itself; any other value, including
            // 0, goes to the one that keeps the given size.
            if(textSize == -1){
                return new ApplibSideMenuHeader(bgColor, textColor, text, icon);
            }else{
                return new ApplibSideMenuHeader(bgColor, textColor, text, icon, textSize);
            }
        }
    }
}
