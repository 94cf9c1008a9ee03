/*
 * Records one video scene into a file of a video project, using the back camera and a
 * MediaRecorder. onResume opens and configures the camera and hands it to the preview; a tap on
 * the record button checks storage, takes a wake lock and runs a three-second countdown, after
 * which startRecording prepares the recorder and starts it. A second tap, back or a pause stops
 * recording, returns the camera to preview and offers to keep or discard the scene. Keeping
 * finishes with RESULT_OK, a failure anywhere sets RESULT_CRASHED, and onPause releases recorder
 * and camera in that order. The flags isRecording, countDownTimer, failed and actionAllowed tell
 * each handler which phase it is in.
 */
package com.prirenex.prirenex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.VideoProject;
import com.prirenex.prirenex.view.apihelper.CamcorderProfileFactory;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CaptureInApp extends ActivityBase {
	private Camera 						mCamera;
	private Camera.Parameters 			camParams;
	private CameraPreview 				mPreview;
	private MediaRecorder 				mMediaRecorder;
	/**
	 * True only between a successful MediaRecorder.start and the next stopRecording.
	 */
	private boolean 					isRecording = false;
	private static final String 		TAG = "Capture In App";
	private TextView 					countDownText;
	/**
	 * Next number the countdown will show; reset to 3 whenever a countdown ends or is cancelled.
	 */
	private int 						count = 3;
	/**
	 * Non-null exactly while a countdown runs; the close button and back use it to detect that
	 * phase.
	 */
	private CountDownTimer 				countDownTimer =  null;
	private FrameLayout 				preview;
	private TextView 					recordTime;
	/**
	 * Set when the recorder fails to prepare, start or stop; onPause then deletes the scene file.
	 */
	private boolean 					failed = false;
	/**
	 * Makes the low-space warning appear once per activity instance; the next tap records anyway.
	 */
	private boolean 					warned = false;
	private Boolean						actionAllowed = true;
	private final Logger 				log = Logger.getLogger(CaptureInApp.class);
	private Dialog 						options;
	private Button 						captureButton;
	private Handler 					handler;
	private long 						recordingStartTime = 0;
	/**
	 * Output path of the current scene; kept across attempts and cleared only when the file is
	 * deleted.
	 */
	private String 						scenePath;
	private VideoProject 				vidProject;
	PowerManager.WakeLock 				wakeLock;
	private boolean 					isFlashlightOn = false;
	
	/**
	 * Result code sent back to the caller whenever camera or recorder setup, start or stop fails.
	 */
	public static final int RESULT_CRASHED = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "PrireNex");

		// A missing extra yields 0, which is treated as no project.
		int vidProjId = getIntent().getIntExtra(PrireNexConstants.INTENT_VIDEOPROJECT_ID, 0);
		if (vidProjId==0) {
			finish();
		}else {
			vidProject = VideoProject.readFromProvider(getContentResolver(), vidProjId, false);
		}

		log.debug("Camera profile low: " + createProfileString(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW)));
		log.debug("Camera profile high: " + createProfileString(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH)));

		handler = new Handler();

		recordTime = (TextView)findViewById(R.id.record_time);
		recordTime.setText("0:00");

		captureButton = (Button)findViewById(R.id.capture_btn_start_stop_record);
		captureButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (actionAllowed) {
							// Blocks further taps until the start or stop in progress has
							// finished. Storage dialogs, stopRecording, startRecording, onPause and back during a
							// countdown set it true again.
							actionAllowed = false;
							if (mCamera != null && Camera.Parameters.FOCUS_MODE_AUTO.equals(mCamera.getParameters().getFocusMode())) {
								Log.d("CameraPreview", "Starting auto focus" );
								mCamera.autoFocus(new Camera.AutoFocusCallback() {
									@Override
								    public void onAutoFocus(boolean success, Camera camera) {
								    	
									}
								});
							}
							Resources res = getResources();
							if (getPrireNexApplication().isSdPresent()) {
								// 500*1024*1024 is 524,288,000 bytes passed as the space
								// threshold.
								if (getPrireNexApplication().isSdSpaceWarningRequired(500*1024*1024) && !warned) {
									prepareDialog(res.getString(R.string.txt_sd_card_warning_title), res.getString(R.string.txt_sd_card_space_warning));
									showMessageDialog();
									warned = true;
									actionAllowed = true;
								} else {
									if (isRecording) {
										stopRecording();
									} else {
										// The wake lock taken here is released when recording
										// stops, when the countdown is cancelled, or when setup
										// or start fails.
										wakeLock.acquire();
										signalRecordingStartsIn(3);
									}
								}
							} else {
								prepareDialog(res.getString(R.string.txt_sd_card_warning_title), res.getString(R.string.txt_sd_card_not_available));
								showMessageDialog();
								actionAllowed = true;
							}
						}
					}
				}
		);

		countDownText = (TextView)findViewById(R.id.record_countdown_text);

		//Flashlight
		final TextView txtFlashlight = (TextView)findViewById(R.id.txt_flashlight);
		// The label names the action the next tap performs, so it reads On while the torch is off.
		txtFlashlight.setText("On");
		final ImageButton btnFlashlight = (ImageButton)findViewById(R.id.capture_btn_flashlight);
		btnFlashlight.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isFlashlightOn) {
							// The torch state only changes when both parameters and camera exist;
							// otherwise the tap has no effect.
							if (camParams != null) {
								camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
								if (mCamera != null) {
									mCamera.setParameters(camParams);
									isFlashlightOn = true;
									btnFlashlight.setBackgroundResource(R.drawable.btn_torch_on);
									txtFlashlight.setText("Off");
								}

							}
						} else {
							if (camParams != null) {
								camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
								if (mCamera != null) {
									mCamera.setParameters(camParams);
									isFlashlightOn = false;
									btnFlashlight.setBackgroundResource(R.drawable.btn_torch_off);
									txtFlashlight.setText("On");
								}
							}

						}
					}
				}
				);

		Button btnClose = (Button)findViewById(R.id.capture_btn_close);
		btnClose.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closing is ignored during a countdown, so the activity never finishes
						// with a recording about to start.
						if (countDownTimer == null) {
							finish();
						}
					}
				}
				);


		mPreview = new CameraPreview(this);

		preview = (FrameLayout)findViewById(R.id.camera_preview);
		preview.addView(mPreview, 0);


	}

	private void stopRecording() {
		if (isRecording) {
			try {
				// MediaRecorder.stop throws a RuntimeException when it cannot produce a valid
				// file; the scene is then marked failed.
				mMediaRecorder.stop();
			} catch (IllegalStateException e) {
				Log.e(TAG, "Error: MediaRecorder is in IllegalState: " + e.getMessage());
				setResult(RESULT_CRASHED);
				failed = true;
			} catch (RuntimeException e) {
				Log.e(TAG, "Error: MediaRecorder is in IllegalState: " + e.getMessage());
				setResult(RESULT_CRASHED);
				failed = true;
			}
			// The recorder must be released before the camera is locked and its preview restarted.
			releaseMediaRecorder();       // if you are using MediaRecorder, release it first
			mCamera.lock();           // take camera access back from MediaRecorder

			// inform the user that recording has stopped
			mCamera.startPreview();
			captureButton.setBackgroundResource(R.drawable.button_rec_stopped);
			isRecording = false;
			
			// Releases the wake lock taken in the record button handler.
			wakeLock.release();

			// Whatever the outcome of stop, the user decides in this dialog whether to keep the
			// scene.
			showOptionsDialog();
		}
		actionAllowed = true;
	}

	private void showOptionsDialog() {
		// The dialog cannot be cancelled, so one of its two buttons must be used.
		options = new Dialog(this, R.style.recordOptionsDialog);
		options.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.recordoptionsdialog, null);

		TextView title = (TextView)layout.findViewById(R.id.txt_dialog_title);
		title.setText(getResources().getString(R.string.txt_record_options_title));

		Button acceptButton = (Button)layout.findViewById(R.id.btn_scene_accept);
		acceptButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(RESULT_OK);
						options.cancel();
						finish();
					}
				}
				);

		Button declineButton = (Button)layout.findViewById(R.id.btn_scene_decline);
		declineButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Declining deletes the file and clears scenePath, so the next recording
						// asks the project for a fresh output file.
						removeSceneFile();
						failed = false;
						options.cancel();
						recordTime.setText("0:00");
						recordTime.invalidate();
						recordTime.setVisibility(View.GONE);			
					}
				}
				);

		options.setContentView(layout);
		options.setCancelable(false);

		if (options != null) {
			options.show();
		}	
	}

	private void startRecording() {

		// On failure the activity finishes with RESULT_CRASHED and the wake lock is released,
		// because no stop will follow.
		if (!prepareVideoRecorder()) {
			// Release MediaRecorder and let the user know that you were not successful
			releaseMediaRecorder();
			wakeLock.release();
			actionAllowed = true;
			failed = true;
			setResult(RESULT_CRASHED);
			finish();
			return;
		}
		// Camera is available and unlocked, MediaRecorder is prepared,
		// now you can start recording
		try {
			mMediaRecorder.start();
		} catch (RuntimeException e) {
			Log.e(TAG, "Error in startRecording(): " + e.getMessage());
			wakeLock.release();
			failed = true;
			setResult(RESULT_CRASHED);
			finish();
		}
		// Only a successful start switches the button and flag to recording; after a failure
		// finish has already been called.
		if (!failed) {
			// inform the user that recording has started
			captureButton.setBackgroundResource(R.drawable.btn_rec_running);
			isRecording = true;
			startRecordTimer();
		}
		actionAllowed = true;
	}

	private void startRecordTimer() {
		// Calculate right margin for text view
		int parentWidth = preview.getWidth();
		int camPreviewWidth = mPreview.getSurfaceWidth();

		FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT); 
		// Aligns the time label with the right edge of the preview surface: a 1280 px parent and
		// 960 px surface give (1280-960)/2+5 = 165 px.
		llp.setMargins(0, 0, (parentWidth - camPreviewWidth)/2 + 5, 0);
		recordTime.setLayoutParams(llp);
		recordTime.setVisibility(View.VISIBLE);

		recordingStartTime = System.currentTimeMillis();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Elapsed time as m:ss, e.g. 65,400 ms gives 65 s, 1 minute and 5 seconds, shown
				// as 1:05.
				int recordingTime = (int)(System.currentTimeMillis() - recordingStartTime);
				int secondsCount = recordingTime/1000;
				int minutesCount = secondsCount/60;
				int seconds = secondsCount%60;
				recordTime.setText(minutesCount + ":" + ((seconds < 10 ? "0" + seconds :  seconds )));
				// The runnable reposts itself every second only while recording, so stopping ends
				// the updates.
				if (isRecording) {
					handler.postDelayed(this, 1000);
				}
			}
		}, 0);
	}


	protected void signalRecordingStartsIn(int seconds) {
		// Ticks every 100 ms over 3000 ms; a number is shown once the remaining time drops below
		// count seconds, giving 3 below 3000, 2 below 2000 and 1 below 1000.
		countDownTimer = new CountDownTimer(3000, 100) {


			@Override
			public void onTick(long millisUntilFinished) {
				if (millisUntilFinished < count * 1000) {
					countDownText.setText(String.valueOf(count));
					countDownText.setVisibility(View.VISIBLE);
					--count;
				}
			}

			@Override
			public void onFinish() {
				countDownText.setText("");
				countDownText.setVisibility(View.GONE);
				// Cleared before starting so that back and close treat the activity as no longer
				// counting down.
				countDownTimer = null;
				startRecording();
				count = 3;
			}
		};

		countDownTimer.start();

		captureButton.setBackgroundResource(R.drawable.button_rec_countdown);
	}


	/**
	 * Builds one log line with the profile's audio, video and format fields.
	 */
	private String createProfileString(CamcorderProfile prof) {
		String audioBitrate = "audioBitRate " + prof.audioBitRate;
		String audioChannels = " - audioChannels " + prof.audioChannels;
		String audioCodec = " - audioCodec " + prof.audioCodec;
		String audioSampleRate = " - audioCodec " + prof.audioSampleRate;
		String duration = " - duration " + prof.duration;
		String fileFormat = " - fileFormat " + prof.fileFormat;
		String quality = " - quality " + prof.quality;
		String vidBitrate = " - videoBitRate " + prof.videoBitRate;
		String vidCodec = " - videoCodec " + prof.videoCodec;
		String vidFrameHeight = " - videoFrameHeight " + prof.videoFrameHeight;
		String vidFrameRate = " - videoFrameRate " + prof.videoFrameRate;
		String videoFrameWidth = " - videoFrameWidth " + prof.videoFrameWidth;
		return audioBitrate + audioChannels + audioCodec + audioSampleRate +
				duration + fileFormat + quality + vidBitrate + vidCodec + vidFrameHeight +
				vidFrameRate + videoFrameWidth;
	}

	private boolean prepareVideoRecorder() {

		mMediaRecorder = new MediaRecorder();


		// Step 1: Unlock and set camera to MediaRecorder
		try {
			// The preview is stopped and the camera unlocked so that MediaRecorder can take it
			// over; order matters for setCamera.
			mCamera.stopPreview();

			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);
		} catch (RuntimeException e) {
			failed = true;
			setResult(RESULT_CRASHED);
			finish();
			return false;
		}
		// Step 2: Set sources
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Step 3: Set a CamcorderProfile
		CamcorderProfile profile = CamcorderProfileFactory.getCamcorderProfile();

		// The profile sets format, codecs, bit rates and frame size, so it is set after the
		// sources and before the output file.
		mMediaRecorder.setProfile(profile);
		
		if (scenePath == null) {
			// Reuses the path of an earlier attempt when scenePath is still set.
			scenePath = vidProject.getOutputFileForNextScene(getApplicationContext()).toString();
		}
		
		mMediaRecorder.setOutputFile(scenePath);

		// Step 5: Set the preview output
		mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

		mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				// Runtime recorder errors end the activity with RESULT_CRASHED, just like setup
				// failures.
				Log.d(TAG, "Error in media recorder! " + what + " " + extra);
				// Release MediaRecorder and let the user know that you were not successful
				releaseMediaRecorder();
				wakeLock.release();
				failed = true;
				setResult(RESULT_CRASHED);
				finish();
			}
		});

		// Step 6: Prepare configured MediaRecorder
		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance() {
		Camera c = null;
		// Stays -1 when no camera faces back; when several do, the highest index wins.
		int defaultCameraId = -1;
		// Find the total number of cameras available
		int numberOfCameras = Camera.getNumberOfCameras();
		// Find the ID of the back-facing ("default") camera
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				defaultCameraId = i;
			}
		}

		try {
			c = Camera.open(defaultCameraId); // attempt to get a Camera instance
			CamcorderProfile profile = CamcorderProfileFactory.getCamcorderProfile();
			Camera.Parameters cParams = c.getParameters();
			cParams.set("cam_mode", 1);
			// The preview size matches the recording profile's frame size, so preview and
			// recording use the same dimensions.
			cParams.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
			if (cParams.getSupportedFlashModes() != null && cParams.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
				cParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}

			// Continuous video focus is used where supported; otherwise the record button triggers
			// a single autofocus.
			if (cParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				cParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			c.setParameters(cParams);
			c.setDisplayOrientation(0);
		}
		catch (Exception e){
			// Camera is not available (in use or does not exist)
		}
		// Any exception while opening or configuring leaves c null, or holding a camera whose
		// parameters were not applied.
		return c; // returns null if camera is unavailable
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera is released in every onPause, so a fresh instance is opened on each resume.
		mCamera = getCameraInstance();
		if (mCamera != null) {
			camParams = mCamera.getParameters();
			// A torch that was on before the pause is switched on again on the new camera.
			if (isFlashlightOn) {
				camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(camParams);
			}
		}
		// The preview receives the camera even when it is null, so it never keeps a released
		// instance.
		mPreview.setCamera(mCamera);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A failed scene is deleted; otherwise a recording in progress is stopped and offered for
		// keeping.
		if (failed) {
			removeSceneFile();
		} else if (isRecording) {
			stopRecording();
		}
		// A running countdown is cancelled so it cannot start recording while paused; the wake
		// lock taken for it is released.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownText.setText("");
			countDownText.setVisibility(View.GONE);
			count = 3;
			countDownTimer = null;
			wakeLock.release();
		}
		releaseMediaRecorder();       // if you are using MediaRecorder, release it first
		mPreview.setCamera(null);
		// Released last, after the recorder has returned it and the preview has dropped it.
		releaseCamera();              // release the camera immediately on pause event
		actionAllowed = true;
	}

	private void removeSceneFile() {
		if (scenePath != null) {
			File sceneFile = new File(scenePath);
			// new File never yields null, so the delete is always attempted; a missing file is
			// simply not deleted.
			if (sceneFile != null) {
				sceneFile.delete();
			}
			scenePath = null;	
		}		
	}

	@Override
	public void onBackPressed() {
		// Back first stops a recording, then cancels a countdown, and only when neither runs
		// leaves with RESULT_CANCELED.
		if (isRecording) {
			stopRecording();
		} else if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownText.setText("");
			countDownText.setVisibility(View.GONE);
			count = 3;
			countDownTimer = null;
			releaseMediaRecorder();
			wakeLock.release();
			actionAllowed = true;
			
			removeSceneFile();
			captureButton.setBackgroundResource(R.drawable.btn_rec_stopped);
		} else {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}

	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			// reset then release frees the native recorder; the camera is locked again so that
			// this activity can reuse or release it.
			mMediaRecorder.reset();   // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			if (mCamera != null) {
				mCamera.lock();           // lock camera for later use
			}
		}
	}

	private void releaseCamera() {
		if (mCamera != null){
			mCamera.release();        // release the camera for other applications
			mCamera = null;
		}
	}

}
