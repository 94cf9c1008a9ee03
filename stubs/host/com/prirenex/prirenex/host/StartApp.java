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
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import replacement.backend.Backend;

/**
 * Host part, not app code: starts the app as a launcher would, in Robolectric, on the Device
 * (storage, Wi-Fi, camera, the app's TransferService), with the replacement servers running. It
 * sends the manifest's MAIN/LAUNCHER intent, then keeps the app's back stack as Android does: a
 * screen the app starts comes to the front, a screen that finishes hands its result to the screen
 * that started it for one, and the screen below comes to the front again. Each screen and dialog
 * that comes up is printed (activity name and the texts it shows) and saved as a PNG in
 * target/screens/. Device time passes with real time.
 * The system property steps stands for the user, ";"-separated: a view id name to tap on the
 * front screen (or on the dialog it shows), "id=text" to type into a field, "menu:title" to tap
 * the front screen's options-menu (action-bar) item with that title, and "row:text" to tap the
 * list row that shows that text. After each tap it waits up to 10 s for the screen or dialog the
 * tap opens, or for the screen to close.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dsteps=...]
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** A screen of the back stack, and the request code it was started with (negative: no result wanted). */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		int requestCode;

		Activity activity() {
			return controller.get();
		}
	}

	/** The back stack, front screen last. */
	private final List<Screen> stack = new ArrayList<Screen>();
	private int shots;

	@Test
	public void start() throws Exception {
		Backend backend = Backend.start();
		try {
			Device.setUp();
			Application app = RuntimeEnvironment.getApplication();
			open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
			settle();
			for (String step : System.getProperty("steps", "").split(";")) {
				if (step.isEmpty() || stack.isEmpty()) {
					continue;
				}
				System.out.println("step: " + step);
				Dialog latest = ShadowDialog.getLatestDialog();
				Dialog before = latest != null && latest.isShowing() ? latest : null;
				if (!perform(app, step, before)) {
					continue;
				}
				for (long end = System.currentTimeMillis() + 10000; !changed(before) && System.currentTimeMillis() < end;) {
					pass(50);
				}
				if (opened(before)) {
					pass(200);
					report("dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());
				} else if (!changed(before)) {
					// the tap opened nothing: what the front screen, or its dialog, shows now
					Dialog shown = ShadowDialog.getLatestDialog();
					if (shown != null && shown.isShowing() && !(shown instanceof ProgressDialog)) {
						report("dialog", shown.getWindow().getDecorView());
					} else {
						report(front().activity().getClass().getSimpleName(), front().activity().getWindow().getDecorView());
					}
				}
				settle();
			}
			if (stack.isEmpty()) {
				System.out.println("no screen of the app is open");
			}
		} finally {
			backend.stop();
		}
	}

	/** Carries out one step; false for typing, which opens nothing. */
	private boolean perform(Application app, String step, Dialog dialog) {
		Activity front = front().activity();
		if (step.startsWith("menu:")) {
			tapMenu(front, step.substring(5));
			return true;
		}
		View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : front.getWindow().getDecorView();
		if (step.startsWith("row:")) {
			View row = row(window, step.substring(4));
			if (row == null) {
				throw new AssertionError("no row shows " + step.substring(4));
			}
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int position = list.getPositionForView(row);
			if (list.getOnItemClickListener() != null) {
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			} else {
				row.performClick();
			}
			return true;
		}
		String[] idText = step.split("=", 2);
		View view = window.findViewById(idOf(app, idText[0]));
		if (view == null) {
			throw new AssertionError("no view " + idText[0]);
		}
		if (idText.length == 2) {
			((TextView) view).setText(idText[1]);
			return false;
		}
		view.performClick();
		return true;
	}

	/** Taps the item with this title in the screen's options menu (its action bar). */
	public static void tapMenu(Activity activity, String title) {
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		Menu menu = ReflectionHelpers.getField(panel, "menu");
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The shown row of a list under this view that has a text equal to the given one, or null. */
	private static View row(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view.getParent() instanceof AdapterView && texts(view).contains(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View row = row(((ViewGroup) view).getChildAt(i), text);
				if (row != null) {
					return row;
				}
			}
		}
		return null;
	}

	private Screen front() {
		return stack.get(stack.size() - 1);
	}

	/** Whether a step changed something: a screen was started, the front one closes, or a dialog opened. */
	private boolean changed(Dialog before) {
		return peekStarted() != null || front().activity().isFinishing() || opened(before);
	}

	private static IntentForResult peekStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivityForResult();
	}

	/** Follows what the app did: opens every screen it started, closes every screen that finished. */
	private void settle() throws Exception {
		for (int turns = 0; turns < 40 && !stack.isEmpty(); turns++) {
			IntentForResult next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
			if (next != null) {
				open(next.intent, next.requestCode);
			} else if (front().activity().isFinishing()) {
				close();
			} else {
				return;
			}
		}
	}

	/** Starts the screen the intent names on top of the front one, which is paused, then stopped. */
	private void open(Intent intent, int requestCode) throws Exception {
		Screen below = stack.isEmpty() ? null : front();
		Dialog before = ShadowDialog.getLatestDialog();
		if (below != null && !below.activity().isFinishing()) {
			below.controller.pause();
		}
		Screen screen = new Screen();
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		screen.controller = Robolectric.buildActivity(cls, intent).setup();
		screen.requestCode = requestCode;
		stack.add(screen);
		// the screen's own background work (loading its data) gets 2 s before it is shown
		pass(2000);
		report(screen.activity().getClass().getSimpleName() + (screen.activity().isFinishing() ? " (finished)" : ""),
				screen.activity().getWindow().getDecorView());
		if (opened(before)) {
			report("dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());
		}
		// finished screens below it are gone now
		for (int i = stack.size() - 2; i >= 0; i--) {
			Screen old = stack.get(i);
			if (old.activity().isFinishing()) {
				old.controller.pause().stop().destroy();
				stack.remove(i);
			} else if (old == below) {
				old.controller.stop();
			}
		}
	}

	/** Closes the finished front screen: its result goes to the screen below, which comes to the front again. */
	private void close() throws Exception {
		Screen closed = stack.remove(stack.size() - 1);
		closed.controller.pause();
		if (!stack.isEmpty()) {
			Screen below = front();
			if (closed.requestCode >= 0) {
				shadowOf(below.activity()).callOnActivityResult(closed.requestCode, shadowOf(closed.activity()).getResultCode(),
						shadowOf(closed.activity()).getResultIntent());
			}
			if (!below.activity().isFinishing() && peekStarted() == null) {
				below.controller.restart().resume().topActivityResumed(true);
				pass(2000);
				report(below.activity().getClass().getSimpleName(), below.activity().getWindow().getDecorView());
			}
		}
		closed.controller.stop().destroy();
	}

	/** Lets this much device time pass, in real time, running what the main thread has due. */
	private static void pass(long millis) throws InterruptedException {
		for (long passed = 0; passed < millis; passed += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Whether a dialog other than the given one shows now; a progress dialog is only a wait. */
	private static boolean opened(Dialog before) {
		Dialog latest = ShadowDialog.getLatestDialog();
		return latest != null && latest != before && latest.isShowing() && !(latest instanceof ProgressDialog);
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

	/** Prints what the screen or dialog shows and saves a PNG of it. */
	private void report(String name, View root) throws Exception {
		shots++;
		System.out.println("screen " + shots + ": " + name + " " + texts(root));
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			File png = new File(dir, shots + "-" + name.replace(" (finished)", "") + ".png");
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
