/*
 * Walks the settings-related screens, each test first signing up an account with its own address.
 * settings() and fromSettings() reach screens the way a user does, through the home menu and a
 * settings button, and Jobs.openNext gives back the activity that was started. Each test then
 * checks what the screen shows, what the content provider holds and what the Backend from
 * Jobs.backend() recorded. Saves, Facebook calls and page loads are awaited with Jobs.waitFor
 * before anything is asserted.
 */
package com.prirenex.prirenex;

import static com.prirenex.prirenex.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.prirenex.prirenex.host.AppRunner;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.view.AccountDataScreen;
import com.prirenex.prirenex.view.FacebookSettingsScreen;
import com.prirenex.prirenex.view.PaypalScreen;
import com.prirenex.prirenex.view.SettingsScreen;
import com.prirenex.prirenex.view.StartScreenNew;
import com.prirenex.prirenex.view.WebViewScreen;

import java.util.stream.Collectors;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import replacement.backend.Backend;

/** J13 account data and password, J14 PayPal e-mail, J16-J19 Facebook, J20 rate the app. */
@RunWith(AppRunner.class)
public class SettingsJobsTest {
	private final PrireNexApplication app = (PrireNexApplication) RuntimeEnvironment.getApplication();

	/** Home, then its "settings" menu item. */
	private static SettingsScreen settings() {
		// Opens home and taps its menu item titled "settings"; the SettingsScreen it starts is
		// returned.
		Jobs.tapMenu(Jobs.home(), "settings");
		return Jobs.openNext(SettingsScreen.class);
	}

	/** Settings, then the button with this id: the screen it opens. */
	private static <T extends Activity> T fromSettings(int button, Class<T> screen) {
		// Every call goes through home and settings again, so each opening is a fresh instance of
		// the screen.
		settings().findViewById(button).performClick();
		return Jobs.openNext(screen);
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	@Test
	public void j13SavesNamesAndAddressAndChangesThePasswordOnlyWithTheRightCurrentOne() throws Exception {
		Jobs.signUp("j13@example.com", "secret1");
		Backend.User user = Jobs.backend().findUser("j13@example.com");
		// The backend hash is kept before any change, so a changed password can be detected at the
		// end.
		String oldPassword = user.passwordHash;
		AccountDataScreen account = fromSettings(R.id.btn_edit_profile, AccountDataScreen.class);
		// The screen fills the e-mail field after loading the account, so wait for it before
		// typing.
		Jobs.waitFor(() -> text(account, R.id.edt_mail).equals("j13@example.com"));
		type(account, R.id.edt_lastname, "Tester");
		type(account, R.id.edt_street, "Main St 1");
		type(account, R.id.edt_zipcode, "12345");
		type(account, R.id.edt_city, "Springfield");
		// A wrong current password with a matching new pair must make the save fail.
		type(account, R.id.edt_current_pw, "wrong1");
		type(account, R.id.edt_new_pw, "secret2");
		type(account, R.id.edt_confirm_pw, "secret2");
		Jobs.tapMenu(account, "Save");
		Jobs.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Current password is invalid", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_text)).getText().toString().trim());
		// The refused save left the backend's last name empty.
		assertEquals("", user.lastName);

		// Only the current password changes; the other fields keep the values typed above.
		type(account, R.id.edt_current_pw, "secret1");
		Jobs.tapMenu(account, "Save");
		// Wait until the local copy shows the new city, then check that the backend got the same
		// fields.
		Jobs.waitFor(() -> "Springfield".equals(User.readFromProvider(app.getContentResolver(), user.id).getCity()));
		assertEquals("Tester Main St 1 12345", user.lastName + " " + user.street + " " + user.zipcode);
		// The new password is stored as a different hash.
		assertNotEquals(oldPassword, user.passwordHash);
	}

	@Test
	public void j14SavesThePaypalAddressAndPrefillsItNextTime() throws Exception {
		User user = Jobs.signUp("j14@example.com", "secret1");
		PaypalScreen paypal = fromSettings(R.id.btn_paypal_settings, PaypalScreen.class);
		type(paypal, R.id.edt_mail, "pay@example.com");
		paypal.findViewById(R.id.btn_save).performClick();
		Jobs.waitFor(() -> "pay@example.com".equals(User.readFromProvider(app.getContentResolver(), user.getId()).getPaypalMail()));
		assertEquals("pay@example.com", Jobs.backend().findUser("j14@example.com").paypalEmail);
		// Opening the screen again shows the saved address already filled in.
		assertEquals("pay@example.com", text(fromSettings(R.id.btn_paypal_settings, PaypalScreen.class), R.id.edt_mail));
	}

	@Test
	public void j16ConnectsFacebookAndShowsItsAddress() throws Exception {
		Jobs.signUp("j16@example.com", "secret1");
		FacebookSettingsScreen facebook = fromSettings(R.id.btn_facebook_settings, FacebookSettingsScreen.class);
		// Wait until the connect button is visible before tapping it.
		Jobs.waitFor(() -> facebook.findViewById(R.id.btn_fbconnect).getVisibility() == View.VISIBLE);
		facebook.findViewById(R.id.btn_fbconnect).performClick();
		Jobs.waitFor(() -> facebook.findViewById(R.id.txt_mail).getVisibility() == View.VISIBLE);
		assertEquals("fan@example.com", text(facebook, R.id.txt_mail));
		assertEquals(View.VISIBLE, facebook.findViewById(R.id.btn_fbinvite).getVisibility());
		// The backend stores the linked account's id.
		assertEquals("100001", Jobs.backend().findUser("j16@example.com").facebookId);
	}

	@Test
	public void j17DisconnectsFacebook() throws Exception {
		Jobs.signUp("j17@example.com", "secret1");
		// Giving the backend user an id beforehand makes the screen treat the account as connected
		// and offer disconnect.
		Jobs.backend().findUser("j17@example.com").facebookId = "100001";
		FacebookSettingsScreen facebook = fromSettings(R.id.btn_facebook_settings, FacebookSettingsScreen.class);
		Jobs.waitFor(() -> facebook.findViewById(R.id.btn_fbdisconnect).getVisibility() == View.VISIBLE);
		facebook.findViewById(R.id.btn_fbdisconnect).performClick();
		Jobs.waitFor(() -> facebook.findViewById(R.id.txt_disconnected_facebook).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, facebook.findViewById(R.id.btn_fbinvite).getVisibility());
		// Disconnecting clears the id on the backend.
		assertEquals(null, Jobs.backend().findUser("j17@example.com").facebookId);
	}

	@Test
	public void j18OpensTheLikePage() throws Exception {
		Jobs.signUp("j18@example.com", "secret1");
		fromSettings(R.id.btn_facebook_settings, FacebookSettingsScreen.class).findViewById(R.id.btn_fblike).performClick();
		WebView page = (WebView) Jobs.openNext(WebViewScreen.class).findViewById(R.id.like_page);
		Jobs.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("http://staging.videoservice.example/api/facebook/like_page?language=en", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void j18LoadsTheLikePageAfterTheServerEndedTheSession() throws Exception {
		Jobs.signUp("j18-ended@example.com", "secret1");
		((BasicCookieStore) app.getHttpContext().getAttribute(ClientContext.COOKIE_STORE)).clear();
		// Started directly with the url extra, instead of through settings.
		Intent like = new Intent(app, WebViewScreen.class).putExtra("url", "http://staging.videoservice.example/api/facebook/like_page?language=en");
		WebView page = (WebView) Robolectric.buildActivity(WebViewScreen.class, like).setup().get().findViewById(R.id.like_page);
		Jobs.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertTrue(Jobs.page(page).contains("Our Facebook page"));
	}

	@Test
	public void j19InvitesTheChosenFriendsFromHomeAfterTheInfoAndFromSettings() throws Exception {
		Jobs.signUp("j19@example.com", "secret1");
		int id = Jobs.backend().findUser("j19@example.com").id;
		StartScreenNew home = Jobs.home();
		home.findViewById(R.id.btn_friends).performClick();
		// The friends button first shows an info dialog; closing it leads to the invite of the
		// chosen friends.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
		// Friend ids within one invite are joined with commas and invites with spaces, so after
		// the second invite it reads "100002,100003 100002,100003".
		Jobs.waitFor(() -> invites(id).equals("100002,100003"));
		settings().findViewById(R.id.btn_invite_friends).performClick();
		Jobs.waitFor(() -> invites(id).equals("100002,100003 100002,100003"));
	}

	private static String invites(int userId) {
		// Keeps only this user's invites, in the order the backend lists them.
		return Jobs.backend().invites().stream().filter(i -> i.userId == userId).map(i -> i.friends).collect(Collectors.joining(" "));
	}

	@Test
	public void j20OpensTheAppsStorePage() throws Exception {
		Jobs.signUp("j20@example.com", "secret1");
		SettingsScreen settings = settings();
		settings.findViewById(R.id.btn_rate_our_app).performClick();
		Intent store = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The rate button opens the store page for the app's package.
		assertEquals("market://details?id=com.prirenex.prirenex", store.getDataString());
	}
}
