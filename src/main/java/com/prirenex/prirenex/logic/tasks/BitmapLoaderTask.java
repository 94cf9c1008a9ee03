package com.prirenex.prirenex.logic.tasks;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads a thumbnail of an image file (or of a video file's first frame) into an ImageView,
 * cropped to the given size. Loaded thumbnails stay in a memory cache.
 */
public class BitmapLoaderTask extends MultithreadedAsyncTask<Void, Void, Bitmap> {
	private static LruCache<String, Bitmap> memoryCache;

	/**
	 * The path last requested for each view. Rows are recycled, so a load that finishes after a
	 * newer one was started for the same view is not shown. Touched on the UI thread only.
	 */
	private static final Map<ImageView, String> requestedPaths = new WeakHashMap<ImageView, String>();

	private final WeakReference<ImageView> imageViewReference;
	private final int width;
	private final int height;
	private final String path;

	/**
	 * @param width the thumbnail width in dp
	 * @param height the thumbnail height in dp
	 * @param density the screen density the sizes are multiplied with
	 */
	public BitmapLoaderTask(ImageView imageView, int width, int height, float density, String path) {
		this.imageViewReference = new WeakReference<ImageView>(imageView);
		this.width = Math.max(1, (int) (width * density));
		this.height = Math.max(1, (int) (height * density));
		this.path = path;
		requestedPaths.put(imageView, path);
	}

	/**
	 * Sets up the cache with an eighth of the memory the app may use. Later calls keep the
	 * existing cache.
	 */
	public static void initializeMemoryCache(Context context) {
		if (memoryCache != null) {
			return;
		}
		int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		memoryCache = new LruCache<String, Bitmap>(1024 * 1024 * memoryClass / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		String key = path + ":" + width + "x" + height;
		Bitmap thumbnail = memoryCache != null ? memoryCache.get(key) : null;
		if (thumbnail != null) {
			return thumbnail;
		}

		Bitmap source = decodeImage();
		if (source == null) {
			source = decodeVideoFrame();
		}
		if (source != null) {
			thumbnail = ThumbnailUtils.extractThumbnail(source, width, height);
			if (memoryCache != null && thumbnail != null) {
				memoryCache.put(key, thumbnail);
			}
		}
		return thumbnail;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		ImageView imageView = imageViewReference.get();
		if (result != null && imageView != null && path.equals(requestedPaths.get(imageView))) {
			imageView.setImageBitmap(result);
		}
	}

	/**
	 * Decodes an image file, skipping every other row and column as long as the result stays
	 * larger than the thumbnail. Null if the file is missing or no image.
	 */
	private Bitmap decodeImage() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	private Bitmap decodeVideoFrame() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap frame = null;
		try {
			retriever.setDataSource(path);
			frame = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			Log.d("BitmapLoaderTask", "No image or video at " + path);
		}
		try {
			retriever.release();
		} catch (Exception e) {
			// newer SDKs declare an IOException here; nothing is left to free then
		}
		return frame;
	}
}
