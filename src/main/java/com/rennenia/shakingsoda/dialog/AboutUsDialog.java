/*
 * Dialog that shows the app version and a contact link. The constructor builds a transparent
 * window with no title, fills in the version line from the package info, and wires an email button
 * and a close button.
 */
package com.rennenia.shakingsoda.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rennenia.shakingsoda.R;

public class AboutUsDialog extends Dialog {

    public AboutUsDialog(Context context) {
        super(context);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature must come before setContentView, because Android throws once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_us);
        setCancelable(true);
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The text is the version label, versionName, a dot and the applib_version integer; if
            // the package lookup fails, the view keeps its layout text.
            String text = context.getString(R.string.applib_version_nr) + " " + pInfo.versionName + "." + context.getResources().getInteger(R.integer.applib_version);
            TextView version = (TextView) findViewById(R.id.about_version);
            version.setText(text);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Email
        TextView email_exa = (TextView) findViewById(R.id.about_email_exa);
        email_exa.setOnClickListener(new View.OnClickListener() {
           


			@Override
            public void onClick(View v) {
                // If the lookup fails, the version falls back to an empty string, so the email
                // still opens with "v." and nothing after it.
                PackageInfo pInfo;
                String version = "";
                try {
                    pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent it = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email.
                it.setType("message/rfc822");
                it.putExtra(Intent.EXTRA_EMAIL, new String[] {getContext().getString(R.string.mail_addr)});
                // The body starts with blank lines and a divider, then the app name and version,
                // the Android release and the device model.
                it.putExtra(Intent.EXTRA_TEXT, "\n\n--------------------------------------------------"
                                + "\n" + "APP: "
                                + getContext().getString(R.string.app_name) + " v."
                                + version + "\n" + "Version: "
                                + android.os.Build.VERSION.RELEASE + "\n"
                                + "Model: "
                                + android.os.Build.MODEL);
                // The chooser title is empty, so only the list of apps is shown.
                getContext().startActivity(Intent.createChooser(it, "")); 
            }
        });

        // Close
        findViewById(R.id.about_us_close)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
    }

}
