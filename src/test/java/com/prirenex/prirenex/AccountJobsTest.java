/*
 * Robolectric tests walk the app's account jobs end to end: each test starts screens, types into
 * their fields, clicks their buttons and follows the activities they start through Jobs, then
 * checks the app's stored state and the records that Jobs.backend() keeps. The app field is the
 * shared state between the helpers and the tests. The @Before method gives every test the same
 * device and push token. System properties that choose the Facebook account are set by j4 and j6
 * and cleared after each test. restart() builds a second PrireNexApplication on the same base
 * context, to show what outlasts a new process.
 */
package com.prirenex.prirenex;

import static com.prirenex.prirenex.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.host.AppRunner;
import com.prirenex.prirenex.host.Device;
import com.prirenex.prirenex.infrastructure.api.AuthenticationHelper;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.view.ChooseCategoryScreen;
import com.prirenex.prirenex.view.ChooseRegisterScreen;
import com.prirenex.prirenex.view.ChooseServerScreen;
import com.prirenex.prirenex.view.IntroductionScreen;
import com.prirenex.prirenex.view.Legend;
import com.prirenex.prirenex.view.LoginScreen;
import com.prirenex.prirenex.view.NoConnectionScreen;
import com.prirenex.prirenex.view.RegisterScreen;
import com.prirenex.prirenex.view.RegisterWithFacebook;
import com.prirenex.prirenex.view.ResetPasswordScreen;
import com.prirenex.prirenex.view.SettingsScreen;
import com.prirenex.prirenex.view.StartScreenNew;
import com.prirenex.prirenex.view.StartUpDispatch;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * J1 introduction, J3/J4 sign up by e-mail or Facebook, J5/J6 log in, J7 reset password, J21 log
 * out, J22 choose the server, J24 terms and category info pages, J39 offline notice.
 */
@RunWith(AppRunner.class)
public class AccountJobsTest {
	/**
	 * Tests read and change this application's stored state directly, for example the logged-in
	 * user id, the referrer and the tokens.
	 */
	private final PrireNexApplication app = (PrireNexApplication) RuntimeEnvironment.getApplication();

	/** The device: a 720p back camera, and registered for push already (J9 is the job that registers). */
	@Before
	public void device() {
		Device.backCamera();
		app.setC2DMToken("device-1");
	}

	@After
	public void standInAccount() {
		// System properties are global to the JVM, so without this the Facebook account of j4 or
		// j6 would still be set in every test that runs after it.
		System.clearProperty("facebook.account.id");
		System.clearProperty("facebook.account.email");
	}

	/** The screen as the app starts it, with a plain intent. */
	private <T extends Activity> T open(Class<T> screen) {
		// setup() drives the activity through create, start and resume, so its views exist and its
		// listeners are set before the test touches them.
		return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
	}

	/**
	 * Sets the text directly, with no key events, as if the user had typed it.
	 */
	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** The text of the app's message dialog once it shows, else null. */
	private static String message() {
		// Any dialog counts, but only one with the app's text view and still showing gives a
		// message; an AlertDialog without R.id.txt_dialog_text, or a closed dialog, gives null.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.txt_dialog_text);
		return text == null || !dialog.isShowing() ? null : text.getText().toString().trim();
	}

	private static String awaitMessage() {
		// Polls message() until a dialog with text shows, then reads it again for the return
		// value.
		Jobs.waitFor(() -> message() != null);
		return message();
	}

	/** An account on the server that this app has never logged in to. */
	private User account(String email) throws Exception {
		Jobs.backend();
		// A fresh BasicHttpContext keeps the cookies of this registration apart from
		// app.getHttpContext(), so the app has no session for the new account.
		return new AuthenticationHelper(new BasicHttpContext(), app).doRegister(email, "Lena", "secret1", "secret1", true, "", false, null);
	}

	/** The app's process started anew: a new PrireNexApplication on the same stored data. */
	private PrireNexApplication restart() {
		PrireNexApplication restarted = new PrireNexApplication();
		// attach is called by reflection with app's base context, as the system would do, so the
		// new instance reads the same preferences and database; onCreate then runs on that data.
		ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach", ClassParameter.from(Context.class, app.getBaseContext()));
		restarted.onCreate();
		return restarted;
	}

	private static String fetch(String url) throws Exception {
		// try-with-resources closes the stream even when reading fails; the bytes are decoded as
		// UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void j1ShowsTheIntroductionOnlyOnTheFirstStart() {
		// The intent the launcher icon sends, so StartUpDispatch decides as it does on a real
		// start.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<StartUpDispatch> dispatch = Robolectric.buildActivity(StartUpDispatch.class, launch).setup();
		// StartUpDispatch only forwards: it has finished by the end of setup.
		assertTrue(dispatch.get().isFinishing());
		// Jobs.nextStarted gives the intent of the activity just started, which is built here as
		// the next screen.
		ActivityController<IntroductionScreen> introduction = Robolectric.buildActivity(IntroductionScreen.class,
				Jobs.nextStarted(IntroductionScreen.class)).setup();
		dispatch.destroy();
		IntroductionScreen intro = introduction.get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
		// Each of the three pages has its own button; idling the main looper lets the pager's page
		// change run before the next page is checked.
		for (int page = 0; page < 3; page++) {
			assertEquals(page, pager.getCurrentItem());
			// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", which
			// finds the fragment of the current page.
			intro.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView()
					.findViewById(R.id.intro_button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The button on the last page starts the chooser and finishes the introduction.
		ActivityController<ChooseRegisterScreen> chooser = Robolectric.buildActivity(ChooseRegisterScreen.class,
				Jobs.nextStarted(ChooseRegisterScreen.class)).setup();
		assertTrue(intro.isFinishing());
		introduction.pause().stop().destroy();
		// the first run's screens still see it as the first run
		assertFalse(app.runBefore());

		// Back on its last screen, then the launcher icon again: a later run in the same process
		chooser.pause().stop().destroy();
		// Same process, no user logged in: the dispatch now skips the introduction and opens the
		// chooser.
		Robolectric.buildActivity(StartUpDispatch.class, launch).setup();
		Jobs.nextStarted(ChooseRegisterScreen.class);
		// With user 7 stored as logged in, the next start goes straight to the home screen.
		app.setLoggedInUserId(7);
		Robolectric.buildActivity(StartUpDispatch.class, launch).setup();
		Jobs.nextStarted(StartScreenNew.class);

		// RuntimeEnvironment.application is replaced so activities built from here on get the
		// restarted instance; its home screen shows that both the login and the end of the first
		// run were stored.
		RuntimeEnvironment.application = restart();
		Robolectric.buildActivity(StartUpDispatch.class, launch).setup();
		Jobs.nextStarted(StartScreenNew.class);
	}

	@Test
	public void j3RegistersByMailWithTheInstallReferrerAfterAServerError() {
		// The referrer broadcast is sent before sign-up; idling delivers it to the app's receiver.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=partner&utm_campaign=spring"));
		shadowOf(Looper.getMainLooper()).idle();
		Jobs.backend();
		ChooseRegisterScreen chooser = open(ChooseRegisterScreen.class);
		chooser.findViewById(R.id.btn_register).performClick();
		// The register button first shows an AlertDialog; its positive button goes on to
		// RegisterScreen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		RegisterScreen register = Jobs.openNext(RegisterScreen.class);
		type(register, R.id.reg_normal_firstname, "Rita");
		type(register, R.id.reg_normal_mail, "j3@example.com");
		type(register, R.id.reg_normal_password, "secret1");
		type(register, R.id.reg_normal_password_confirmation, "secret2");
		((CheckBox) register.findViewById(R.id.reg_normal_chk_agb)).setChecked(true);
		register.findViewById(R.id.btn_send_register).performClick();
		// Passwords secret1 and secret2 differ, so this message shows and the screen stays open
		// for a second try.
		assertEquals("Password doesn't match confirmation", awaitMessage());

		type(register, R.id.reg_normal_password_confirmation, "secret1");
		register.findViewById(R.id.btn_send_register).performClick();
		Jobs.waitFor(register::isFinishing);
		// Robolectric does not hand results back on its own, so the register screen's result code
		// is given to the chooser, which then finishes.
		shadowOf(chooser).receiveResult(register.getIntent(), shadowOf(register).getResultCode(), null);
		assertTrue(chooser.isFinishing());
		StartScreenNew home = Jobs.openNext(StartScreenNew.class);
		// The name text is compared exactly, trailing space included.
		Jobs.waitFor(() -> text(home, R.id.txt_user_name).equals("Rita "));
		assertEquals("utm_source=partner&utm_campaign=spring", Jobs.backend().findUser("j3@example.com").referrer);
		// The referrer has reached the server with the account and is then gone from the app.
		assertNull(app.getReferrer());
	}

	@Test
	public void j3AScreenThatAsksForTheRegistrationOpensIt() {
		ChooseRegisterScreen chooser = open(ChooseRegisterScreen.class);
		chooser.findViewById(R.id.txt_login).performClick();
		// LoginScreen answers with RESULT_CODE_REGISTER, and the chooser reacts by starting
		// RegisterScreen.
		shadowOf(chooser).receiveResult(Jobs.nextStarted(LoginScreen.class), ChooseRegisterScreen.RESULT_CODE_REGISTER, null);
		Jobs.nextStarted(RegisterScreen.class);
	}

	@Test
	public void j4RegistersWithTheFacebookAccountsMail() {
		// These properties choose the Facebook account id and mail that the sign-up sees;
		// standInAccount clears them.
		System.setProperty("facebook.account.id", "200004");
		System.setProperty("facebook.account.email", "fb4@example.com");
		Jobs.backend();
		open(ChooseRegisterScreen.class).findViewById(R.id.btn_register_facebook).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		RegisterWithFacebook register = Jobs.openNext(RegisterWithFacebook.class);
		// The mail field fills in only after the account is read, so the test waits for it before
		// sending.
		Jobs.waitFor(() -> text(register, R.id.reg_fb_mail).equals("fb4@example.com"));
		((CheckBox) register.findViewById(R.id.reg_fb_chk_agb)).setChecked(true);
		register.findViewById(R.id.reg_fb_btn_send_register).performClick();
		Jobs.waitFor(register::isFinishing);
		StartScreenNew home = Jobs.openNext(StartScreenNew.class);
		Jobs.waitFor(() -> text(home, R.id.txt_user_name).equals("Fan Example"));
		assertEquals("200004", Jobs.backend().findUser("fb4@example.com").facebookId);
	}

	@Test
	public void j5LogsInByMailAfterAWrongPassword() throws Exception {
		int id = account("j5@example.com").getId();
		open(ChooseRegisterScreen.class).findViewById(R.id.txt_login).performClick();
		LoginScreen login = Jobs.openNext(LoginScreen.class);
		type(login, R.id.login_mail, "j5@example.com");
		type(login, R.id.login_password, "wrong12");
		login.findViewById(R.id.btn_login).performClick();
		// The wrong password gets the server's error text in the app's dialog, and the login
		// screen stays open.
		assertEquals("Invalid email or password.", awaitMessage());

		type(login, R.id.login_password, "secret1");
		login.findViewById(R.id.btn_login).performClick();
		Jobs.waitFor(login::isFinishing);
		Jobs.nextStarted(StartScreenNew.class);
		assertEquals(id, app.getLoggedInUserId());
		// The logged-in user's row in the app's provider must hold the mail of the account.
		Cursor row = User.readFromProvider(app.getContentResolver(), id, "mail");
		assertTrue(row.moveToFirst());
		assertEquals("j5@example.com", row.getString(0));
		row.close();
	}

	@Test
	public void j6LogsInWithTheConnectedFacebookAccount() throws Exception {
		int id = account("j6@example.com").getId();
		// The server record is linked to Facebook id 200006, and the login below uses the same id.
		Jobs.backend().findUser("j6@example.com").facebookId = "200006";
		System.setProperty("facebook.account.id", "200006");
		LoginScreen login = open(LoginScreen.class);
		login.findViewById(R.id.btn_login_facebook).performClick();
		Jobs.waitFor(login::isFinishing);
		Jobs.nextStarted(StartScreenNew.class);
		assertEquals(id, app.getLoggedInUserId());
		// The token is "fb-token-" followed by the account id.
		assertEquals("fb-token-200006", app.getCurrentFacebookToken());
		Cursor row = User.readFromProvider(app.getContentResolver(), id, "fbConnected");
		assertTrue(row.moveToFirst());
		assertEquals("true", row.getString(0));
		row.close();
	}

	@Test
	public void j7AsksTheServerForANewPassword() throws Exception {
		account("j7@example.com");
		open(LoginScreen.class).findViewById(R.id.txt_reset_password).performClick();
		ResetPasswordScreen reset = Jobs.openNext(ResetPasswordScreen.class);
		type(reset, R.id.mail, "j7@example.com");
		reset.findViewById(R.id.btn_submit).performClick();
		assertTrue(awaitMessage().startsWith("You will receive an email"));
		assertTrue(Jobs.backend().passwordResets().contains("j7@example.com"));
	}

	@Test
	public void j21LogsOutAndReturnsToTheChooser() throws Exception {
		Jobs.signUp("j21@example.com", "secret1");
		ActivityController<StartScreenNew> home = Robolectric.buildActivity(StartScreenNew.class, new Intent(app, StartScreenNew.class)).setup();
		Jobs.tapMenu(home.get(), "settings");
		SettingsScreen settings = Jobs.openNext(SettingsScreen.class);
		// Home goes to the background while settings is in front, as it would on a device.
		home.pause().stop();
		Jobs.tapMenu(settings, "Log out");
		Jobs.waitFor(() -> app.getLoggedInUserId() == 0);
		Intent back = Jobs.nextStarted(StartScreenNew.class);
		// The flags equal FLAG_ACTIVITY_CLEAR_TOP exactly, so no other flag is set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
		// The intent reaches the existing home screen, which now finds no user and opens the
		// chooser.
		home.newIntent(back).restart().resume();
		Jobs.nextStarted(ChooseRegisterScreen.class);
		try {
			// The app's own HTTP context still holds the old cookies; the call must fail with "not
			// authorized", so the session ended on the server too.
			new AuthenticationHelper(app.getHttpContext(), app).getProfile();
			throw new AssertionError("the session still stands");
		} catch (ApiCallFailedException e) {
			assertTrue(e.getMessage().contains("You are not authorized"));
		}
	}

	@Test
	public void j22TheLiveServerTakesLaterCallsAndOutlastsARestart() throws Exception {
		account("j22@example.com");
		open(ChooseServerScreen.class).findViewById(R.id.btn_live).performClick();
		Jobs.openNext(ChooseRegisterScreen.class).findViewById(R.id.txt_login).performClick();
		LoginScreen login = Jobs.openNext(LoginScreen.class);
		type(login, R.id.login_mail, "j22@example.com");
		type(login, R.id.login_password, "secret1");
		login.findViewById(R.id.btn_login).performClick();
		Jobs.waitFor(login::isFinishing);
		// The first session cookie's domain shows which server answered the login.
		Cookie session = ((BasicCookieStore) app.getHttpContext().getAttribute(ClientContext.COOKIE_STORE)).getCookies().get(0);
		assertEquals("app.videoservice.example", session.getDomain());

		// a new process starts on the class's default server until the stored choice is read
		PrireNexConstants.setUseLiveserver(false);
		PrireNexApplication restarted = restart();
		assertEquals("https://app.videoservice.example", PrireNexConstants.getBaseUrl());
		// A profile call through the restarted instance's context works, so the session cookie was
		// stored as well.
		assertEquals("j22@example.com", new AuthenticationHelper(restarted.getHttpContext(), restarted).getProfile().getMail());

		// The staging button switches back at once and also opens the chooser.
		open(ChooseServerScreen.class).findViewById(R.id.btn_staging).performClick();
		Jobs.nextStarted(ChooseRegisterScreen.class);
		assertEquals("http://staging.videoservice.example", PrireNexConstants.getBaseUrl());
	}

	@Test
	public void j24LoadsTheTermsAndTheCategoryInfoPages() throws Exception {
		Jobs.signUp("j24@example.com", "secret1");
		open(RegisterScreen.class).findViewById(R.id.txt_agb).performClick();
		// The shadow WebView gives the URL the Legend screen asked it to load.
		String terms = shadowOf((WebView) Jobs.openNext(Legend.class).findViewById(R.id.legend_web_page)).getLastLoadedUrl();
		assertEquals("http://staging.videoservice.example/api/terms_and_conditions.html?language=en", terms);
		// The page is actually downloaded, to check that the server serves it.
		assertTrue(fetch(terms).contains("Terms and conditions"));

		Jobs.tapMenu(open(ChooseCategoryScreen.class), "Info");
		String info = shadowOf((WebView) Jobs.openNext(Legend.class).findViewById(R.id.legend_web_page)).getLastLoadedUrl();
		assertEquals("http://staging.videoservice.example/api/video_categories/info?language=en", info);
		assertTrue(fetch(info).contains("topics, paying"));
	}

	@Test
	public void j39OfflineSignUpAndLoginOpenTheNoticeAndSendNothing() {
		Jobs.backend();
		// A null active network makes the device look offline.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		RegisterScreen register = open(RegisterScreen.class);
		type(register, R.id.reg_normal_firstname, "Otto");
		type(register, R.id.reg_normal_mail, "j39@example.com");
		type(register, R.id.reg_normal_password, "secret1");
		type(register, R.id.reg_normal_password_confirmation, "secret1");
		((CheckBox) register.findViewById(R.id.reg_normal_chk_agb)).setChecked(true);
		register.findViewById(R.id.btn_send_register).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Jobs.openNext(NoConnectionScreen.class);
		// The server has no such user, so the offline sign-up sent no request.
		assertNull(Jobs.backend().findUser("j39@example.com"));

		LoginScreen login = open(LoginScreen.class);
		// Login is tapped with empty fields, and the notice still opens first.
		login.findViewById(R.id.btn_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Jobs.openNext(NoConnectionScreen.class);
	}
}
