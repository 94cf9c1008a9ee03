// Host part, not app code: Robolectric stands in for the device the app runs on.
package com.prirenex.prirenex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.prirenex.prirenex.service.TransferService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Host part, not app code: the phone the app runs on, as users have it. StartApp starts the app on
 * it; the job tests set up the parts their jobs need.
 */
public final class Device {
	private Device() {
	}

	/** All of it: storage, Wi-Fi, the back camera, and the app's TransferService for screens that bind it. */
	public static void setUp() {
		storage();
		wifi(true);
		backCamera();
		transferService();
	}

	/** External storage mounted, with 4 GB of its 8 GB free. */
	public static void storage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000, 1000000);
	}

	/** Puts the device on Wi-Fi or on mobile data; Android tells the app by broadcast. */
	public static void wifi(boolean on) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		NetworkInfo active = on ? info : manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		shadowOf(manager).setActiveNetworkInfo(active);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, active));
	}

	/** The back camera, with the LOW (QCIF), HIGH and 720P (both 720p) profiles that the app reads. */
	public static void backCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(0,
				CamcorderProfile.QUALITY_LOW, 2, 2, 192000, 15, 176, 144, 3, 64000, 8000, 1));
		for (int quality : new int[] { CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_720P }) {
			ShadowCamcorderProfile.addProfile(0, quality,
					ShadowCamcorderProfile.createProfile(0, quality, 2, 2, 8000000, 30, 1280, 720, 3, 128000, 48000, 2));
		}
	}

	/**
	 * The app's TransferService, created now. Android hands its binder to the screens that bind
	 * it; Robolectric is told so.
	 */
	public static TransferService transferService() {
		Application app = RuntimeEnvironment.getApplication();
		TransferService service = Robolectric.setupService(TransferService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransferService.class), service.onBind(null));
		return service;
	}
}
