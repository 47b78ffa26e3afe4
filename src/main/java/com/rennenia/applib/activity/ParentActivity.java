package com.rennenia.applib.activity;

/**
 * A screen below the main menu: the library's base with the ad banner.
 */
public class ParentActivity extends BaseActivity {
}
