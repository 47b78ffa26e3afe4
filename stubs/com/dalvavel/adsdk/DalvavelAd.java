package com.dalvavel.adsdk;

import android.content.Context;

/**
 * Stand-in for the Dalvavel ad server's answer: that ad service can't be had and its address and
 * answer format appear nowhere, so every request is answered "no ad". The constructor never
 * throws; the getters give neutral values and the request's debug flag.
 */
public class DalvavelAd {

	public static final int DALVAVEL_AD_TYPE = 1;
	public static final int DALVAVEL_SPLASHSCREEN_TYPE = 2;
	public static final int ADMOB_AD_TYPE = 3;
	public static final int ADMOB_INTERSTITIAL_TYPE = 4;

	/** No ad is parsed, since the server gives none. */
	public boolean isParseCompletedSuccessfully = false;
	public boolean isJsonEqualsNullOrEmpty = true;

	private final boolean debugMode;

	public DalvavelAd(Context context, DalvavelAdRequest request) {
		debugMode = request != null && request.isDebugMode();
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public int getAdType() {
		return 0;
	}

	public int getDelay() {
		return 0;
	}

	public int getShow() {
		return 0;
	}

	public int getInterval() {
		return 0;
	}

	public int getRepeat() {
		return 0;
	}

	public int getClose() {
		return 0;
	}

	public int getLandingHtml() {
		return 0;
	}

	public int getInCaseErrorStandbyTimeInMin() {
		return -1;
	}

	public boolean isShowCloseButton() {
		return true;
	}

	public String getPublisherId() {
		return null;
	}

	public String getLandingUrl() {
		return null;
	}

	public String getPortraitUrl() {
		return null;
	}

	public String getLandscapeUrl() {
		return null;
	}

	public String getPrelandinglandscapeUrl() {
		return null;
	}

	public String getPrelandingportraitUrl() {
		return null;
	}

	public String getJavascriptSource() {
		return null;
	}

	public String getClick() {
		return null;
	}

	public String getHit() {
		return null;
	}

	public String getHash() {
		return null;
	}
}
