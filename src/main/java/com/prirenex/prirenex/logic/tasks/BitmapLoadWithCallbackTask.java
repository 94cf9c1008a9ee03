/*
 * Decodes an image from a content URI string off the main thread and hands the bitmap, or null
 * when decoding fails, to the crop screen that started the task.
 */
package com.prirenex.prirenex.logic.tasks;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.view.CropImageScreen;

import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapLoadWithCallbackTask extends MultithreadedAsyncTask<String, Void, Bitmap> {

	/**
	 * The callback object against which the AsyncTask will work on.
	 */
	private CropImageScreen callback;

	public BitmapLoadWithCallbackTask(CropImageScreen callback) {
		this.callback = callback;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Only the first parameter is read, so execute must be given at least one URI string.
		String data = params[0];
		Log.d("Decoding bitmap:", "data");
		Bitmap thumb = null;
		try {
			// Uses the crop screen's content resolver, so the screen is reached from the
			// background thread.
			thumb = MediaStore.Images.Media.getBitmap(callback.getContentResolver(), Uri.parse(data));
		} catch (OutOfMemoryError o) {
			Log.e("OutOfMemoryError: ", o.getMessage());
		} catch (FileNotFoundException f) {
			Log.e("FileNotFoundException: ", f.getMessage());
		} catch (IOException i) {
			Log.e("IOException: ", i.getMessage());
		}
		return thumb;

	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// Runs on the main thread; setBitmap receives null whenever decoding failed.
		callback.setBitmap(result);
	}

}
