package com.rennenia.applib.sidemenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of the side menu's header.
 */
public class ApplibSideMenuHeaderViewHolder {

    /**
     * Nothing here fills these fields; they stay null until whoever inflates the header sets them.
     */
    public View headerContainer;
    public TextView headerLabel;
    public ImageView headerImage;
}
