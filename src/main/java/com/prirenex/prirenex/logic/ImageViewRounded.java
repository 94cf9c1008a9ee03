package com.prirenex.prirenex.logic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prirenex.prirenex.R;

/**
 * ImageView that redraws its bitmap with rounded corners; the radius is given in view pixels.
 */
public class ImageViewRounded extends ImageView {

	private float cornerRadius;
	private float bitmapCornerRadius;
	// the bitmap this view last rounded, so that a newly set image is rounded too
	private Bitmap roundedBitmap;

	public ImageViewRounded(Context context) {
		super(context);
	}

	public ImageViewRounded(Context context, AttributeSet attrs) {
		super(context, attrs);
		getXMLAttribute(context, attrs);
	}

	public ImageViewRounded(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getXMLAttribute(context, attrs);
	}

	/**
	 * Parse XML attributes relevant for the ImageViewRounded class
	 */
	private void getXMLAttribute(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ImageViewRounded);
		// 10 px applies when the cornerRadius attribute is unset.
		cornerRadius = a.getDimension(R.styleable.ImageViewRounded_cornerRadius, 10);
		a.recycle();
	}

	/**
	 * Does not invalidate, so the new radius shows on the next draw.
	 */
	public void setCornerRadius(int radius) {
		cornerRadius = radius;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		boolean skipDraw = false;

		if (drawable != null) {
			// The drawable must be a BitmapDrawable.
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			int width = getWidth();
			if (width != 0) {
				// Scales the radius to bitmap pixels: a radius of 10 on a 200 px bitmap shown 100
				// px wide gives 20.
				float roundPix = cornerRadius * b.getWidth() / width;

				// only round the bitmap if it is new or the radius has changed. Avoid
				// unneccessary calculations.
				if (b != roundedBitmap || bitmapCornerRadius != roundPix) {
					// setImageBitmap below triggers another draw with the rounded bitmap, so this
					// pass skips drawing; on that pass roundPix is unchanged and super draws it.
					skipDraw = true;
					int dstWidth = b.getWidth();
					int dstHeight = b.getHeight();
					bitmapCornerRadius = roundPix;
					roundedBitmap = ImageUtil.getRoundedCornerBitmap(b,
							bitmapCornerRadius, dstWidth, dstHeight, false,
							false, false, false);

					// show the rounded bitmap
					setImageBitmap(roundedBitmap);
				}
			}
		}

		if (!skipDraw) {
			super.onDraw(canvas);
		}

	}

}
