package com.dalvavel.adsdk;

/**
 * What an ad is asked for with: the ad size and the request's flags.
 */
public class DalvavelAdRequest {

	private final SetAdSize adSize;
	private final boolean debugMode;
	private final boolean adMobTestMode;

	/**
	 * The request is fixed once built: its fields are final and it has no setters.
	 */
	public DalvavelAdRequest(String hash, SetAdSize adSize, boolean sendNumber, boolean sendCellId,
			boolean isDebugMode, boolean isAdMobTestMode) {
		this.adSize = adSize;
		this.debugMode = isDebugMode;
		this.adMobTestMode = isAdMobTestMode;
	}

	public SetAdSize getAdSize() {
		return adSize;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public boolean isAdMobTestMode() {
		return adMobTestMode;
	}
}
