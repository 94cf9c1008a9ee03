// Host part, not app code: Robolectric stands in for the device the app runs on.
package com.prirenex.prirenex.host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part, not app code: the device's media store hands back the picture a content address
 * holds, decoded from its stream (Robolectric's gives a blank 100×100 bitmap).
 */
@Implements(MediaStore.Images.Media.class)
public class DeviceMediaStore {
	@Implementation
	protected static Bitmap getBitmap(ContentResolver resolver, Uri picture) throws IOException {
		try (InputStream in = resolver.openInputStream(picture)) {
			return BitmapFactory.decodeStream(in);
		}
	}
}
