package com.rennenia.applib.activity;

import android.view.View;

/**
 * A main menu screen: the subclass names its share, other-apps, like and shop buttons (-1 for
 * none) and they do the library's actions. The shop is hidden once ads are bought.
 */
public class EasyMainActivity extends BaseActivity {

    /**
     * -1 means this screen has no such button; findViewById is then not called.
     */
    protected int getShareButtonID() {
        return -1;
    }

    protected int getOtherAppsButtonID() {
        return -1;
    }

    protected int getFacebookLikeButtonID() {
        return -1;
    }

    protected int getShopButtonID() {
        return -1;
    }

    /**
     * The buttons live in the subclass layout, so they are wired after each setContentView.
     */
    @Override
    protected void onPostSetContentView() {
        super.onPostSetContentView();
        onButton(getShareButtonID(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        onButton(getOtherAppsButtonID(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otherApps();
            }
        });
        onButton(getFacebookLikeButtonID(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fblike();
            }
        });
        View shop = onButton(getShopButtonID(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyAdblock();
            }
        });
        // Checked only when the layout is set. If ads are bought later, the shop stays visible
        // until the next setContentView.
        if (shop != null && isAdBlocked()) {
            shop.setVisibility(View.GONE);
        }
    }

    private View onButton(int id, View.OnClickListener listener) {
        // An id missing from the current layout also gives null, and that button is left unwired.
        View button = id == -1 ? null : findViewById(id);
        if (button != null) {
            button.setOnClickListener(listener);
        }
        return button;
    }
}
