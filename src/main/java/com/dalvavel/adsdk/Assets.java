/*
 * Draws the close button in code as an anonymous Drawable that uses one Paint for both the circle
 * and the cross, so alpha and colour filter set on it reach both.
 */
package com.dalvavel.adsdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The SDK carries no resources: its images are drawn in code.
 */
public class Assets {

	/**
	 * A white cross on a dark round button.
	 */
	public static Drawable closeButtonDrawable() {
		return new Drawable() {
			private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			@Override
			public void draw(Canvas canvas) {
				Rect b = getBounds();
				// Half the smaller side keeps the circle inside bounds that are not square. For
				// 40x30 bounds r is 15, the stroke is 3.75 and each arm ends 7.5 from the centre.
				float r = Math.min(b.width(), b.height()) / 2f;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.DKGRAY);
				canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, paint);
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(r / 4);
				float d = r / 2;
				canvas.drawLine(b.exactCenterX() - d, b.exactCenterY() - d, b.exactCenterX() + d, b.exactCenterY() + d, paint);
				canvas.drawLine(b.exactCenterX() - d, b.exactCenterY() + d, b.exactCenterX() + d, b.exactCenterY() - d, paint);
			}

			@Override
			public void setAlpha(int alpha) {
				paint.setAlpha(alpha);
			}

			@Override
			public void setColorFilter(ColorFilter colorFilter) {
				paint.setColorFilter(colorFilter);
			}

			@Override
			public int getOpacity() {
				// Translucent because the corners outside the circle stay clear.
				return PixelFormat.TRANSLUCENT;
			}
		};
	}
}
