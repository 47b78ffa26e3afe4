package com.dalvavel.adsdk.splashscreen;

/**
 * Why an interstitial could not be loaded.
 */
public enum DalvavelError {
	/**
	 * Handed to onLoadRequestError as the reason a load failed.
	 */
	NO_INTERNET_CONNECTION,
	SERVER_ANSWER_IS_INCORRECT,
	RECEIVED_DATA_IS_INCORRECT,
	ERROR_CREATING_VISUAL_AD
}
