package com.prirenex.prirenex.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.logic.tasks.BitmapLoadWithCallbackTask;
import com.prirenex.prirenex.logic.tasks.profile.UploadProfilePictureTask;

/**
 * Shows the picture chosen as the new avatar, cut to its centre square, and uploads it when the
 * user confirms. The picture comes as a content URI in "image-path" (gallery) or as the camera's
 * result extras in "image-data"; with "scale" it is scaled down to AVATAR_SIZE.
 */
public class CropImageScreen extends ActivityBase {
	/** Edge length in pixels of a scaled avatar. */
	private static final int AVATAR_SIZE = 300;

	private ImageView imageView;
	private Button saveButton;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cropimagescreen);
		imageView = (ImageView) findViewById(R.id.crop_image);
		saveButton = (Button) findViewById(R.id.btn_upload_picture);
		// enabled once the picture is there
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new UploadProfilePictureTask(getPrireNexApplication(), bitmap).executeMultithreaded();
				finish();
			}
		});

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("image-path") != null) {
			showProgressDialog();
			new BitmapLoadWithCallbackTask(this).executeMultithreaded(extras.getString("image-path"));
		} else if (extras != null && extras.getBundle("image-data") != null) {
			setBitmap((Bitmap) extras.getBundle("image-data").getParcelable("data"));
		} else {
			setBitmap(null);
		}
	}

	/**
	 * Receives the loaded picture; null when it could not be read, which shows an error.
	 */
	public void setBitmap(Bitmap picture) {
		if (isFinishing()) {
			return;
		}
		if (picture == null) {
			prepareDialog(getString(R.string.txt_dialog_title_error), getString(R.string.txt_error_occured));
			showMessageDialog();
			return;
		}
		closeDialog();

		int size = Math.min(picture.getWidth(), picture.getHeight());
		bitmap = Bitmap.createBitmap(picture, (picture.getWidth() - size) / 2, (picture.getHeight() - size) / 2,
				size, size);
		if (getIntent().getBooleanExtra("scale", false) && size > AVATAR_SIZE) {
			bitmap = Bitmap.createScaledBitmap(bitmap, AVATAR_SIZE, AVATAR_SIZE, true);
		}
		imageView.setImageBitmap(bitmap);
		saveButton.setEnabled(true);
	}
}
