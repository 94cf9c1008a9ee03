// Host part, not app code: Robolectric stands in for the device the app runs on.
package com.prirenex.prirenex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import replacement.backend.Backend;

/**
 * Host part, not app code: starts the app as a launcher would, in Robolectric, with the
 * replacement servers running. It sends the manifest's MAIN/LAUNCHER intent, then follows every
 * screen the app opens, printing its activity name and the texts it shows and saving a PNG of it
 * to target/screens/. The system property steps stands for the user: a ";"-separated list of
 * view id names to tap on the front screen (or on the dialog it shows), and "id=text" to type into
 * a field, e.g. -Dsteps="intro_button;intro_button;intro_button;txt_login". After each tap it waits
 * up to 10 s for the screen or dialog that the tap opens.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dsteps=...]
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Backend backend = Backend.start();
		try {
			backCamera();
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity front = follow(launch);
			for (String step : System.getProperty("steps", "").split(";")) {
				if (step.isEmpty()) {
					continue;
				}
				String[] idText = step.split("=", 2);
				Dialog dialog = ShadowDialog.getLatestDialog();
				View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
						: front.getWindow().getDecorView();
				View view = window.findViewById(idOf(app, idText[0]));
				System.out.println("step: " + step);
				if (idText.length == 2) {
					((TextView) view).setText(idText[1]);
					continue;
				}
				view.performClick();
				Intent next = null;
				for (long end = System.currentTimeMillis() + 10000; next == null && !opened(dialog)
						&& System.currentTimeMillis() < end; Thread.sleep(50)) {
					shadowOf(Looper.getMainLooper()).idle();
					next = shadowOf(app).getNextStartedActivity();
				}
				if (next != null) {
					front = follow(next);
				} else if (opened(dialog)) {
					System.out.println("dialog: " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
				}
			}
		} finally {
			backend.stop();
		}
	}

	private int screen;

	/** The device's back camera, with the 720p profile that the home screen checks. */
	public static void backCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
				ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_720P, 2, 2, 8000000, 30, 1280, 720, 3, 128000, 48000, 2));
	}

	/** Opens the screen the intent names, and every screen it opens in turn; gives the last. */
	private Activity follow(Intent next) throws Exception {
		Activity activity = null;
		while (next != null && screen < 20) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, next).setup().get();
			// the screen's own background work (loading its data) gets 2 s before it is shown
			for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			report(++screen, activity);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return activity;
	}

	/** Whether a dialog other than the given one shows now; a progress dialog is only a wait. */
	private static boolean opened(Dialog before) {
		Dialog latest = ShadowDialog.getLatestDialog();
		return latest != before && latest.isShowing() && !(latest instanceof ProgressDialog);
	}

	/** The id of this name, the app's own or the platform's (e.g. button1 of an alert dialog). */
	private static int idOf(Application app, String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
	}

	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		return texts;
	}

	private static void report(int screen, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("screen " + screen + ": " + activity.getClass().getName()
				+ (activity.isFinishing() ? " (finished)" : "") + " " + texts(root));
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
			OutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("  screenshot: " + png.getPath());
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
