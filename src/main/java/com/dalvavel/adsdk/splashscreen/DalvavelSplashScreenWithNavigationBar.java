/*
 * Builds the superclass's landing-page screen, then adds a bottom bar whose back and forward
 * buttons move the inherited webView through its history. Every URL is left to load in that
 * webView.
 */
package com.dalvavel.adsdk.splashscreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvavel.adsdk.DalvavelAd;

/**
 * The in-app browser for an ad's landing page: pages of any site stay inside it, and a bar at
 * the bottom goes back and forward.
 */
public class DalvavelSplashScreenWithNavigationBar extends DalvavelSplashScreen {

	public DalvavelSplashScreenWithNavigationBar(Context context, DalvavelAd dalvavelAd,
			DalvavelSplashScreenListener listener, boolean debugMode) {
		// The superclass constructor must leave mainLayout set, because the bar is added to it
		// right after.
		super(context, dalvavelAd, listener, debugMode);

		LinearLayout bar = new LinearLayout(context);
		bar.setBackgroundColor(0xEE000000);
		bar.addView(navigationButton(context, "<", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap does nothing while there is no webView or no page to go back to; the
				// forward button works the same way.
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
				}
			}
		}));
		bar.addView(navigationButton(context, ">", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView != null && webView.canGoForward()) {
					webView.goForward();
				}
			}
		}));
		RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, pxToDp(48));
		barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainLayout.addView(bar, barParams);
	}

	private Button navigationButton(Context context, String label, View.OnClickListener listener) {
		Button button = new Button(context);
		button.setText(label);
		button.setTextColor(Color.WHITE);
		setBackgroundToButton(button, new ColorDrawable(0xFF424242));
		button.setOnClickListener(listener);
		// Zero width with weight 1 splits the bar evenly between the two buttons.
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		return button;
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Answers false for any URL without checking it.
		return false;
	}
}
