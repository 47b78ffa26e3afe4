package com.dalvavel.adsdk.splashscreen;

/**
 * Told when an interstitial is loaded and ready to show, or why it could not be.
 */
public interface DalvavelSplashScreenListener {

	/**
	 * The argument is the screen whose load finished, so one listener can serve several screens.
	 */
	void onLoadRequestComplete(DalvavelSplashScreen dalvavelSplashScreen);

	void onLoadRequestError(DalvavelSplashScreen dalvavelSplashScreen, DalvavelError dalvavelError);
}
