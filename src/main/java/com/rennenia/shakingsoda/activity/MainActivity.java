/*
 * Main menu screen: it sets the layout, sizes the ad banner, wires the start, about and high-score
 * buttons, and counts launches in shared preferences for a one-time rate prompt. Button IDs and ad
 * settings go to the EasyMainActivity base class through overridden hooks.
 */
package com.rennenia.shakingsoda.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.rennenia.applib.activity.EasyMainActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.shakingsoda.R;
import com.rennenia.shakingsoda.dialog.AboutUsDialog;
import com.rennenia.shakingsoda.dialog.HiScoresDialog;
import com.google.android.gms.ads.AdRequest;

import java.util.concurrent.TimeUnit;

public class MainActivity extends EasyMainActivity {
	
	/**
	 * Preference key for the number of launches, which goes up by one on every onCreate.
	 */
	public static final String APP_OPEN_TIME = "APP_OPEN_TIME";
	/**
	 * Preference key for the first-launch time in epoch milliseconds; zero means it has not been
	 * stored yet.
	 */
	public static final String APP_FIRST_ENTER_TIME = "APP_FIRST_ENTER_TIME";
	/**
	 * Preference key set to true once the rate prompt has been shown, so the prompt is not shown
	 * again.
	 */
	public static final String RATE_US_SHOWN = "RATE_US_SHOWN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 885, 0, 0);
		
		setContentView(R.layout.activity_main);
        
        if (!isAdBlocked()) {
            findViewById(R.id.advert).setMinimumHeight(getBannerHeight());
        }
        
        initViews();
        // The launch count must be updated and the first-launch time stored before showRateUs
        // reads them.
        Settings.getPrefs(this).edit().putInt(APP_OPEN_TIME, Settings.getPrefs(this).getInt(APP_OPEN_TIME, 0) + 1).apply();
        if (Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0) == 0) {
            Settings.getPrefs(this).edit().putLong(APP_FIRST_ENTER_TIME, System.currentTimeMillis()).apply();
        }
        showRateUs();
	}
	
    /**
     * All five checks must hold: the first-launch time is stored, more than 20 hours have passed,
     * at least one launch is counted, the base class allows the alert, and it has not been shown
     * before.
     */
    private void showRateUs() {
        if (Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0) != 0
                && System.currentTimeMillis() - Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0) > TimeUnit.HOURS.toMillis(20)
                && Settings.getPrefs(this).getInt(APP_OPEN_TIME, 0) > 0
                && isRateUsAlertEnabled()
                && !Settings.getPrefs(this).getBoolean(RATE_US_SHOWN, false)) {

            rateUs();

            // The flag is written after rateUs, so later launches skip the prompt.
            Settings.getPrefs(this).edit().putBoolean(RATE_US_SHOWN, true).apply();
        }
    }

	@Override
	protected void onPostSetContentView() {
		View advert = findViewById(R.id.advert);
		// Sets the banner height on its layout params; this is skipped if the layout has no advert
		// view or if ads are blocked.
		if (advert != null && !Settings.isAdBlocked(this)) {
			advert.getLayoutParams().height = getBannerHeight();
		}
		super.onPostSetContentView();
	}

	@Override
	protected AdRequest createAdMobBannerRequest() {
		return super.createAdMobBannerRequest();
	}

	@Override
	protected AdRequest createAdMobInterstitialRequest() {
		return super.createAdMobInterstitialRequest();
	}

	@Override
	protected void adBlockBought() {
		super.adBlockBought();

		findViewById(R.id.shop).setVisibility(View.GONE);
	}
	
	private void initViews() {

		findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, GameActivity.class));
			}
		});

	  findViewById(R.id.about_us).setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {
	            new AboutUsDialog(MainActivity.this).show();
	        }
	    });  

	  findViewById(R.id.high_score).setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {
	            new HiScoresDialog(MainActivity.this).show();
	        }
	    });  
	}

    @Override
    protected boolean showBackPressAgainMessage() {
        return true;
    }

    private int getBannerHeight() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Screen height in dp picks the banner size: above 720 gives 90, below 400 gives 32,
		// otherwise 50. Example: 1920 px at density 3 is 640 dp, so the banner is 50 dp, or 150
		// px.
		int dp = Math.round(metrics.heightPixels / metrics.density);
		int bannerDp = dp > 720 ? 90 : dp < 400 ? 32 : 50;

		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bannerDp, metrics));
	}

	
	@Override
	protected int getShareButtonID() {
		return R.id.share;
	}
	
	@Override
	protected int getOtherAppsButtonID() {
		return -1;
	}
	
	@Override
	protected int getFacebookLikeButtonID() {
		return R.id.like;
	}

	@Override
	protected int getShopButtonID() {
		return R.id.shop;
	}
	
	@Override
	protected boolean hideBannerOffline() {
		return true;
	}

}
