package com.prirenex.prirenex.libraries.urlImageHelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Shows an image from the web in an ImageView. The default image is shown until the download
 * has finished, and stays if it fails. Downloaded images are kept in a small memory cache.
 */
public final class UrlImageViewHelper {
	private static final String TAG = "UrlImageViewHelper";

	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	/**
	 * The URL last asked for each view. List rows are recycled, so an image that arrives after the
	 * view was given another URL is not shown. Touched on the UI thread only.
	 */
	private static final Map<ImageView, String> requestedUrls = new WeakHashMap<ImageView, String>();

	private UrlImageViewHelper() {
	}

	/**
	 * Must be called on the UI thread.
	 * 
	 * @param defaultResource shown while loading, and for an empty URL or a failed download
	 */
	public static void setUrlDrawable(final ImageView imageView, final String url, int defaultResource) {
		requestedUrls.put(imageView, url);
		Bitmap cached = url != null ? cache.get(url) : null;
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(defaultResource);
		if (url == null || url.length() == 0) {
			return;
		}

		new MultithreadedAsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
					if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
						Log.d(TAG, url + ": " + response.getStatusLine());
						return null;
					}
					byte[] data = EntityUtils.toByteArray(response.getEntity());
					return BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (IOException e) {
					Log.d(TAG, url + ": " + e.getMessage());
				} catch (IllegalArgumentException e) {
					// not a URL HttpGet can request
					Log.d(TAG, url + ": " + e.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					return;
				}
				cache.put(url, bitmap);
				if (url.equals(requestedUrls.get(imageView))) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.executeMultithreaded();
	}
}
