package com.prirenex.prirenex.libraries.urlImageHelper;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * For a callback when an image is loaded.
 */
public interface UrlImageViewCallback
{
	/**
	 * After the drawable is loaded, this function is called.
	 * Override to handle the end of this operation.
	 * 
	 * @param imageView: The imageView, passed as param in the calling function
	 * @param loadedDrawable: The result of the loading
	 * @param url: The url associated in the loading
	 * @param loadedFromCache: the image was loaded from the local cache
	 */
	public void onLoaded(ImageView imageView, Drawable loadedDrawable, String url, boolean loadedFromCache);
}
