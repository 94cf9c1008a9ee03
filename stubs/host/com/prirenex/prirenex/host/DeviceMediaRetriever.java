// Host part, not app code: Robolectric stands in for the device the app runs on.
package com.prirenex.prirenex.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Host part, not app code: the device's media retriever also hands back a frame scaled to fit a
 * size, keeping its aspect (Robolectric's gives only frames registered for that size).
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceMediaRetriever extends ShadowMediaMetadataRetriever {
	@Implementation
	protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height, MediaMetadataRetriever.BitmapParams params) {
		Bitmap frame = getFrameAtTime(timeUs, option);
		if (frame == null) {
			return null;
		}
		float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
		return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
	}
}
