package com.prirenex.prirenex.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the camera's preview, centred in its FrameLayout and as large as fits with the preview's
 * aspect ratio. The preview runs while both a camera is set and the surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";
	private Camera camera;
	private Camera.Size previewSize;
	private boolean surfaceReady;

	@SuppressWarnings("deprecation")
	public CameraPreview(Context context) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		getHolder().addCallback(this);
		// needed below API 11
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * @return the width the preview is shown with, in pixels
	 */
	public int getSurfaceWidth() {
		return getWidth();
	}

	/**
	 * Shows the preview of the given camera, or stops the preview with null. The camera's preview
	 * size must be set before.
	 */
	public void setCamera(Camera camera) {
		if (this.camera == camera) {
			return;
		}
		if (this.camera != null) {
			this.camera.stopPreview();
		}
		this.camera = camera;
		if (camera != null) {
			previewSize = camera.getParameters().getPreviewSize();
			requestLayout();
			if (surfaceReady) {
				startPreview();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		if (previewSize != null && previewSize.width > 0 && previewSize.height > 0) {
			// e.g. 640x480 in 1280x720 gives 960x720
			if (width * previewSize.height > height * previewSize.width) {
				width = height * previewSize.width / previewSize.height;
			} else {
				height = width * previewSize.height / previewSize.width;
			}
		}
		setMeasuredDimension(width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is restarted for the new surface.
		if (camera != null) {
			camera.stopPreview();
			startPreview();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Error setting camera preview: " + e.getMessage());
		}
	}
}
