package com.dalvavel.adsdk;

/**
 * Where a clicked ad's landing page opens. The values are the server's landing modes; the
 * default leaves the choice to the server.
 */
public enum DalvavelLandingHtml {
	SHOW_DEFAULT(0),
	SHOW_INSIDE_APP(1),
	/**
	 * The values are the server's codes, so don't renumber them. No mode is 2.
	 */
	SHOW_INSIDE_APP_BROWSER(3);

	private final int value;

	DalvavelLandingHtml(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
