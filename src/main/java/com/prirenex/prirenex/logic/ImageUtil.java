package com.prirenex.prirenex.logic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers.
 */
public class ImageUtil {

	/**
	 * Draws the input scaled to w x h with corners of the given radius. A square flag keeps that
	 * corner (top left, top right, bottom left, bottom right) square.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap input, float radius, int w, int h, boolean squareTL,
			boolean squareTR, boolean squareBL, boolean squareBR) {
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, w, h);

		// The mask: a rounded rectangle, with a plain quarter drawn over each corner kept square.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		if (squareTL) {
			canvas.drawRect(0, 0, w / 2, h / 2, paint);
		}
		if (squareTR) {
			canvas.drawRect(w / 2, 0, w, h / 2, paint);
		}
		if (squareBL) {
			canvas.drawRect(0, h / 2, w / 2, h, paint);
		}
		if (squareBR) {
			canvas.drawRect(w / 2, h / 2, w, h, paint);
		}

		// The bitmap is drawn only where the mask is.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(input, null, rect, paint);
		return output;
	}
}
