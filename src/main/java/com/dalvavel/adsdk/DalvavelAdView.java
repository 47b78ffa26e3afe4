package com.dalvavel.adsdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A Dalvavel image banner: the portrait or the landscape creative, by the screen's orientation.
 * It is built on a worker thread, which downloads the creatives, and the pre-landing image too
 * when the landing page opens inside the app (landing mode 1).
 */
public class DalvavelAdView extends View {

	private static final String TAG = "DalvavelAdView";

	private final Bitmap portrait;
	private final Bitmap landscape;
	private final Bitmap preloading;
	private final Rect target = new Rect();

	/**
	 * Runs up to three blocking downloads, each limited to 10 s to connect and 15 s to read, so
	 * keep it off the main thread.
	 */
	public DalvavelAdView(Context context, String portraitUrl, String landscapeUrl, String prelandingLandscapeUrl,
			String prelandingPortraitUrl, int landingHtml, boolean debugMode) {
		super(context);
		portrait = download(portraitUrl, debugMode);
		landscape = download(landscapeUrl, debugMode);
		// The pre-landing image is picked by the orientation at build time and only in landing
		// mode 1. A later rotation doesn't fetch the other one.
		preloading = landingHtml != DalvavelLandingHtml.SHOW_INSIDE_APP.getValue() ? null
				: download(isLandscape() ? prelandingLandscapeUrl : prelandingPortraitUrl, debugMode);
	}

	/**
	 * A null url, a bad url, a failed connection or data that isn't an image all give null.
	 */
	private static Bitmap download(String url, boolean debugMode) {
		if (url == null) {
			return null;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			// HttpURLConnection throws here on an error status, so such a response ends in null
			// too.
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			if (debugMode) {
				Log.w(TAG, "No creative at " + url + ": " + e);
			}
			return null;
		}
	}

	private boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Chosen again on every measure and draw, so a rotation shows the other creative without
	 * rebuilding the view.
	 */
	private Bitmap creative() {
		return isLandscape() ? landscape : portrait;
	}

	/**
	 * The image shown while the landing page loads inside the app, or null.
	 */
	public Bitmap getPreloadingBitmap() {
		return preloading;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Bitmap creative = creative();
		// With no creative the view takes the default View measure.
		if (creative == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// Asks for the bitmap's own size, held to the parent's limits. For example, a 320 wide
			// creative under an at-most 300 spec measures 300.
			setMeasuredDimension(resolveSize(creative.getWidth(), widthMeasureSpec),
					resolveSize(creative.getHeight(), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap creative = creative();
		if (creative != null) {
			target.set(0, 0, getWidth(), getHeight());
			// Stretched to fill the whole view; the aspect ratio is not kept.
			canvas.drawBitmap(creative, null, target, null);
		}
	}
}
