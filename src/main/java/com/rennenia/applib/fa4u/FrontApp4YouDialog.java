package com.rennenia.applib.fa4u;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.rennenia.applib.a4u.A4UInstallVerifier;

/**
 * The front A4U offer: the app's image over the whole screen. A tap opens its link, schedules
 * the install check and closes the offer; back closes it too.
 */
public class FrontApp4YouDialog extends Dialog {

    public FrontApp4YouDialog(final Context context, final FrontApp4You app) {
        // A full-screen theme with no title bar, so the image covers the whole screen.
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(context);
        image.setBackgroundColor(Color.BLACK);
        // FIT_CENTER keeps the image's aspect ratio, with black bars around it.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(app.getImage());
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no app can open the link, the tap is otherwise ignored.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getLink())));
                } catch (ActivityNotFoundException e) {
                }
                // The install check is scheduled whether or not the link opened.
                A4UInstallVerifier.checkInstalled(context, app.getPackageName(), A4UInstallVerifier.METHOD_FA4U);
                dismiss();
            }
        });
        setContentView(image);
    }
}
