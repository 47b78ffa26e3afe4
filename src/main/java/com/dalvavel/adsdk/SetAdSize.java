package com.dalvavel.adsdk;

import com.google.android.gms.ads.AdSize;

/**
 * The size of a banner in pixels: its width and height in the current orientation. The named
 * sizes are the common mobile banner sizes; the _HIGH ones are twice as high.
 */
public class SetAdSize {

	/**
	 * Sizes are in pixels, width first; toString gives "320x50" for this one.
	 */
	public static final SetAdSize XX_LARGE = new SetAdSize(320, 50);
	public static final SetAdSize XX_LARGE_HIGH = new SetAdSize(320, 100);
	public static final SetAdSize X_LARGE = new SetAdSize(300, 50);
	public static final SetAdSize LARGE = new SetAdSize(216, 36);
	public static final SetAdSize LARGE_HIGH = new SetAdSize(216, 72);
	public static final SetAdSize MEDIUM = new SetAdSize(168, 28);
	public static final SetAdSize MEDIUM_HIGH = new SetAdSize(168, 56);
	public static final SetAdSize SMALL = new SetAdSize(120, 20);
	public static final SetAdSize SMALL_HIGH = new SetAdSize(120, 40);
	public static final SetAdSize HANDLE = new SetAdSize(60, 60);
	public static final SetAdSize TOWER = new SetAdSize(120, 600);
	public static final SetAdSize TOWER_LARGE = new SetAdSize(160, 600);

	private final int width;
	private final int height;

	public SetAdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * An AdMob banner in place of a Dalvavel one fills the width, whatever its size.
	 */
	public AdSize getAdmobSize() {
		// Every SetAdSize answers the same AdMob size, so its width and height play no part here.
		return AdSize.SMART_BANNER;
	}

	@Override
	public String toString() {
		// WIDTHxHEIGHT with no spaces, as in "168x28" for MEDIUM.
		return width + "x" + height;
	}
}
