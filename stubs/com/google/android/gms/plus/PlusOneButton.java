package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google+ +1 button (play-services-plus is not served here and the service is
 * gone): an empty view that is never clicked.
 */
public class PlusOneButton extends FrameLayout {

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }

    public PlusOneButton(Context context) {
        super(context);
    }

    public void initialize(String url, OnPlusOneClickListener listener) {
    }
}
