package com.rennenia.applib.scaling;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Holds the window size captured by getDisplaySize; fitView and getScreenHeight read zero until
 * that method has run.
 */
public class ScaleUIElement {
	private int screenWidth, screenHeight;

	/**
	 * Metoda sprawdza rozmiar okna urządzenia.
	 * 
	 * @param activ-
	 *            obiekt akrywności, z któej ściana miała by się zostać
	 *            wykonana.
	 * @return tablica z rozmiarem ekranu.
	 */
	public int[] getDisplaySize(Activity activ, int row, int col) {
		// The row and col arguments are not used; only the default display metrics of the activity
		// window decide the result.
		final DisplayMetrics actualDisplayMetrics = new DisplayMetrics();
		activ.getWindowManager().getDefaultDisplay()
				.getMetrics(actualDisplayMetrics);
		int device_height;
		int device_width;
		device_width = actualDisplayMetrics.widthPixels;
		device_height = actualDisplayMetrics.heightPixels;

		this.screenWidth = actualDisplayMetrics.widthPixels;
		this.screenHeight = actualDisplayMetrics.heightPixels;
		Log.d("SLEEP_SHEEP", "width: " + device_width);
		Log.d("SLEEP_SHEEP", "height: " + device_height);
		// Index 0 is the width and index 1 the height, both in pixels.
		return new int[] { device_width, device_height };

	}

	/**
	 * Metoda ma za zadneie dostosowanie rozmiaru obrazka do szerokośc ekranu z
	 * zachowaniem proporcji jego boków.
	 * 
	 * @param resources
	 *            zasoby aplikacji, z której następuje uruchomienie metody.
	 * @param view
	 *            djaka UI, któej rozmiar ma zostać zmieniony.
	 * @param imageID
	 *            obrazek, który ma zostać umiesczony w widoku do którego
	 *            dopasowano rozmiart.
	 */
	public int fitView(Resources resources, View view, double wRatio, int imageID,
			boolean fit, boolean wholeWidth, boolean isHeightSpecified) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bitmap bounds are decoded, so outWidth and outHeight are filled without
		// allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, imageID, options);
		// Scale that makes the image width equal wRatio of the screen width, e.g. 1080 * 0.5 / 360
		// = 1.5.
		double scale = (double) screenWidth * wRatio / (double) options.outWidth;
		// With isHeightSpecified the raw image height is kept and the aspect ratio is not
		// preserved.
		int scaledDrawableHeight = isHeightSpecified ? options.outHeight
				: (int) ((double) options.outHeight * scale);
		int scaledDrawableWidth;
		if (!fit) {
			// Without fit the target width follows wRatio; with fit it is always the full screen
			// width.
			scaledDrawableWidth = (int) ((double) screenWidth * wRatio);
		} else {
			scaledDrawableWidth = screenWidth;
		}

		int bestWidth = scaledDrawableWidth;

		// The view is scaled when the image is wider than the target or wholeWidth is set;
		// otherwise it keeps the image's own size.
		if (options.outWidth > bestWidth || wholeWidth) {
			layoutParams.height =scaledDrawableHeight;
			layoutParams.width = bestWidth;
			view.setLayoutParams(layoutParams);

		} else {
			layoutParams.height =options.outHeight;
			layoutParams.width = options.outWidth;
			view.setLayoutParams(layoutParams);
		}
		return bestWidth;
	}

	/**
	 * Metoda ustawia odległość widoku od krawędzi ekranu.
	 * 
	 * @param el
	 *            widok, którego odległości mają zostać zmienione.
	 * @param left
	 *            odległość od lewej krawędzi ektanu.
	 * @param top
	 *            odległość od górnej krawędzi ekranu.
	 * @param right
	 *            odległość od prawej ekranu.
	 * @param bottom
	 *            odległość od dolnej krawędzi ekranu.
	 */
	public void addMargins(View el, int left, int top, int right, int bottom) {
		// The view must sit in a RelativeLayout, or this cast throws ClassCastException.
		RelativeLayout.LayoutParams paramsEl = (RelativeLayout.LayoutParams) el
				.getLayoutParams();
		// A value of -1 leaves that margin as it was, so -1 cannot be set as a margin.
		if (bottom != -1)
			paramsEl.bottomMargin = bottom;

		if (top != -1)
			paramsEl.topMargin = top;

		if (left != -1)
			paramsEl.leftMargin = left;

		if (right != -1)
			paramsEl.rightMargin = right;
		el.setLayoutParams(paramsEl);

	}

	public int getScreenHeight() {
		return screenHeight;
	}
}
