package com.rennenia.applib.activity;

/**
 * A screen with background music: the raw sound it loops while it is in front.
 */
public interface IBackgroundSoundActivity {

    /**
     * A raw resource id. 0 means no music, since Settings.startSoundBGIfIsON skips 0.
     */
    int getBackgroundSoundID();
}
