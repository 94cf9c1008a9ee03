package com.prirenex.prirenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import com.prirenex.prirenex.host.Device;
import com.prirenex.prirenex.host.StartApp;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.service.TransferService;
import com.prirenex.prirenex.view.StartScreenNew;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import replacement.backend.Backend;

/** What the job tests share: waiting for the app's background work, and following its screens. */
public final class Jobs {
	private Jobs() {
	}

	/** Runs the main looper until the condition holds (tasks run on real threads), at most 20 s. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The text of the TextView with this id in the screen. */
	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The text of the TextView with this id under the view. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The next activity the app started; it must be of the given class. */
	public static Intent nextStarted(Class<? extends Activity> expected) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts (create, start, resume, visible) the activity the app started next. */
	public static <T extends Activity> T openNext(Class<T> expected) {
		return Robolectric.buildActivity(expected, nextStarted(expected)).setup().get();
	}

	/** The replacement servers, started once for the whole test JVM. */
	public static Backend backend() {
		try {
			return Backend.shared();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A new user registered on the backend and logged in to the app, as LoginScreen leaves it. */
	public static User signUp(String email, String password) throws Exception {
		backend();
		PrireNexApplication app = (PrireNexApplication) RuntimeEnvironment.getApplication();
		AuthenticationHelper auth = new AuthenticationHelper(app.getHttpContext(), app);
		auth.doRegister(email, "Tess", password, password, true, "", false, null);
		User user = auth.doLogin(email, password, "");
		app.setLoggedInUserId(user.getId());
		user.saveToContentProvider(app.getContentResolver());
		return user;
	}

	/** Hands Robolectric the binder of the app's TransferService, as Android does for bindService; gives it. */
	public static IBinder bindTransferService() {
		return transferService().onBind(null);
	}

	/** The page a WebView was last told to load, fetched as the WebView does, with its cookies. */
	public static String page(WebView view) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		assertNotNull("no page was loaded", url);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The home screen as StartUpDispatch opens it for the logged-in user, on a device whose back
	 * camera has the 720p profile the home screen checks.
	 */
	public static StartScreenNew home() {
		Device.backCamera();
		Application app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(StartScreenNew.class, new Intent(app, StartScreenNew.class)).setup().get();
	}

	/** Taps the item with this title in the screen's options menu (its action bar), as the user of StartApp does. */
	public static void tapMenu(Activity activity, String title) {
		StartApp.tapMenu(activity, title);
	}

	/**
	 * As waitFor, for longer work (an upload waits 8 s before it asks for its state): at most the
	 * given seconds.
	 */
	public static void waitFor(int seconds, Callable<Boolean> condition) {
		for (int waited = 20;; waited += 20) {
			try {
				waitFor(condition);
				return;
			} catch (AssertionError e) {
				if (waited >= seconds) {
					throw e;
				}
			}
		}
	}

	/** The app's TransferService, created now and handed to the screens that bind it, as on the Device. */
	public static TransferService transferService() {
		return Device.transferService();
	}
}
