/*
 * Describes one side-menu row: icon, text, text color and whether a divider follows it, which the
 * adapter reads when binding the row. Items are made through the nested Builder, which defaults to
 * no separator and an opaque dark text color; unlike the header, the fields stay changeable
 * through setters after build. Two factory methods return preset builders for premium and rate-us
 * rows, each with a separator below, so callers can still adjust them before calling build.
 */
package com.rennenia.applib.sidemenu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import androidx.core.content.ContextCompat;

import com.rennenia.applib.utils.CustomTypefaceSpan;

/**
 * The Class ApplibSideMenuItem data for ListView item
 *
 */
public class ApplibSideMenuItem {
    boolean itemHasSeparatorBelow;
    int itemTextColor;
    CharSequence itemText;
    Drawable itemIcon;

    private ApplibSideMenuItem () {
    }

    private ApplibSideMenuItem (Drawable icon, CharSequence text, int textColor, boolean hasSeparatorBelow) {
        this.itemIcon = icon;
        this.itemText = text;
        this.itemHasSeparatorBelow = hasSeparatorBelow;
        itemTextColor = textColor;
    }

    public boolean isItemHasSeparatorBelow () {
        return itemHasSeparatorBelow;
    }

    public void setItemHasSeparatorBelow (boolean itemHasSeparatorBelow) {
        this.itemHasSeparatorBelow = itemHasSeparatorBelow;
    }

    public int getItemTextColor () {
        return itemTextColor;
    }

    public void setItemTextColor (int itemTextColor) {
        this.itemTextColor = itemTextColor;
    }

    public CharSequence getItemText () {
        return itemText;
    }

    public void setItemText (CharSequence itemText) {
        this.itemText = itemText;
    }

    public Drawable getItemIcon () {
        return itemIcon;
    }

    public void setItemIcon (Drawable itemIcon) {
        this.itemIcon = itemIcon;
    }

    public static class Builder {
        private CharSequence text;
        private Drawable icon;
        private boolean hasSeparator;
        /**
         * ARGB value with full alpha, used unless setTextColor is called.
         */
        private int textColor = 0xff212121;

        public Builder (Context context, int iconId, int textId) {
            this.icon = ContextCompat.getDrawable(context, iconId);
            this.text = context.getResources().getString(textId);
        }

        public Builder (Drawable icon, CharSequence text) {
            this.icon = icon;
            this.text = text;
        }

        public Builder setHasSeparatorBelow (boolean hasSeparator) {
            this.hasSeparator = hasSeparator;
            return this;
        }

        public Builder setIconColorFilter (int color) {
            // Tints the Drawable the builder holds, which build passes to the item as is, so
            // calling this on a builder from createPremiumItem or createRateUsItem still tints
            // that row's icon.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return this;
        }

        public Builder setTextColor (int color) {
            textColor = color;
            return this;
        }

        public ApplibSideMenuItem build () {
            return new ApplibSideMenuItem(icon, text, textColor, hasSeparator);
        }

        public static Builder createPremiumItem (Context context) {
            return new Builder(context, com.rennenia.applib.R.drawable.applib_ic_premium, com.rennenia.applib.R.string.applib_sidemenu_premium_button).setHasSeparatorBelow(true);
        }

        public static Builder createRateUsItem (Context context) {
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(context.getString(com.rennenia.applib.R.string.applib_sidemenu_rateus_button));
            // spanStart is read before the append, so all three spans cover only the appended
            // text; with a 7-character label, spanStart is 7 and the spans run from 7 to 13, the
            // space plus five letters.
            int spanStart = spannableBuilder.length();
            spannableBuilder.append(" OOOOO");
            Typeface font = Typeface.createFromAsset(context.getAssets(), "Blackstar-normal.otf");
            spannableBuilder.setSpan(new CustomTypefaceSpan("", font), spanStart, spannableBuilder.length(), 0);
            spannableBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, com.rennenia.applib.R.color.stars_color)), spanStart, spannableBuilder.length(), 0);
            spannableBuilder.setSpan(new RelativeSizeSpan(1.3f), spanStart, spannableBuilder.length(), 0);
            Drawable itemIcon = ContextCompat.getDrawable(context, com.rennenia.applib.R.drawable.applib_ic_rate_us);
            // The styled spannable is passed as the text, and since the item stores a CharSequence
            // that the adapter sets on the TextView, the font, color and size spans reach the row.
            return new Builder(itemIcon, spannableBuilder).setHasSeparatorBelow(true);
        }
    }
}
