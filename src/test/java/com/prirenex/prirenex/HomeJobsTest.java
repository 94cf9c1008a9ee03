/*
 * Drives the home screen and the screens it opens under Robolectric against the replacement
 * backend. Each test first registers and logs in a user through Jobs.signUp and then reads views
 * or backend records. The app does its network work on real threads, so checks on later results go
 * through Jobs.waitFor, which idles the main looper between tries. Push messages are imitated by
 * the broadcasts that push sends, and tapNotification replays the intent held by the posted
 * notification. The messages tests open MessagesScreen through messages(rows) and reach its edit
 * mode through the private mActionMode field.
 */
package com.prirenex.prirenex;

import static com.prirenex.prirenex.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.prirenex.prirenex.host.AppRunner;
import com.prirenex.prirenex.infrastructure.api.PrireNexApiHelper;
import com.prirenex.prirenex.logic.MessageAdapter;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.view.CropImageScreen;
import com.prirenex.prirenex.view.GuideScreen;
import com.prirenex.prirenex.view.LoginScreen;
import com.prirenex.prirenex.view.MessagesScreen;
import com.prirenex.prirenex.view.ProjectListNew;
import com.prirenex.prirenex.view.StartScreenNew;
import com.prirenex.prirenex.view.WebViewScreen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import replacement.backend.Backend;

/** J8 home dashboard, J9 push messages, J10 profile picture, J11/J12 read and delete messages, J2 guide. */
@RunWith(AppRunner.class)
public class HomeJobsTest {
	/**
	 * Shared by push, tapNotification and the tests that read the HTTP context, the content
	 * resolver or the package manager.
	 */
	private final PrireNexApplication app = (PrireNexApplication) RuntimeEnvironment.getApplication();

	@Test
	public void j8ShowsTheProfileAfterRenewingAnExpiredSession() throws Exception {
		// signUp registers the first name Tess, so only the last name set below can prove that the
		// profile came from the server.
		Jobs.signUp("j8@example.com", "secret1");
		Backend.User user = Jobs.backend().findUser("j8@example.com");
		user.lastName = "Tester";
		// On screen the test expects state 2 as "Advanced" and earnings of 1250 as "12,50 €", so
		// earnings are kept in hundredths.
		user.state = 2;
		user.earnings = 1250;
		// a video of his that the operators rated 7 of 10
		Jobs.backend().rate(Jobs.backend().submitted("j8@example.com", 110).id, 7);
		((BasicCookieStore) app.getHttpContext().getAttribute(ClientContext.COOKIE_STORE)).clear();

		// Clearing the cookie store in the step above drops the session that signUp left, so the
		// home screen has to log in again before it can load the profile.
		StartScreenNew home = Jobs.home();
		// only the server knows the last name: the session was renewed
		Jobs.waitFor(() -> text(home, R.id.txt_user_name).equals("Tess Tester"));
		assertEquals("Advanced", text(home, R.id.txt_user_state));
		assertEquals("12,50 \u20ac", text(home, R.id.txt_earnings));
		// A rating of 7 out of 10 is 3.5 of five stars, which is why the third star is expected
		// full and the fourth half.
		assertEquals(R.drawable.star_full, shadowOf(((ImageView) home.findViewById(R.id.star3)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.star_half, shadowOf(((ImageView) home.findViewById(R.id.star4)).getDrawable()).getCreatedFromResId());
	}

	/** A denial with an empty body, or none, fails the call with the reason phrase, as other statuses do. */
	@Test
	public void aDenialWithoutABodyFailsTheCallWithItsReason() throws Exception {
		// The anonymous subclass reaches handleResponse and returns the "error" string of the JSON
		// object it gives back for a response.
		var helper = new PrireNexApiHelper(app.getHttpContext(), app) {
			String reason(HttpResponse denied) {
				return handleResponse(denied).optString("error");
			}
		};
		// The response is tried first with no entity at all and then with an empty one, and both
		// must yield the status line's reason phrase.
		BasicHttpResponse denied = new BasicHttpResponse(HttpVersion.HTTP_1_1, 401, "Unauthorized");
		assertEquals("Unauthorized", helper.reason(denied));
		denied.setEntity(new StringEntity(""));
		assertEquals("Unauthorized", helper.reason(denied));
	}

	/**
	 * The broadcast carries the app's package as its category, as a push delivery does, and the
	 * idle runs the receivers before push returns. A null gotoScreen still puts a "goto" extra,
	 * but with a null value.
	 */
	private void push(String action, String key, String value, String gotoScreen) {
		app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()).putExtra(key, value).putExtra("goto", gotoScreen));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the push notification: the screen its PendingIntent starts. */
	private ActivityController<StartScreenNew> tapNotification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// getSavedIntent unwraps the PendingIntent of notification 0, so the home screen is
		// started with the very intent a tap would send.
		Intent intent = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
		return Robolectric.buildActivity(StartScreenNew.class, intent).setup();
	}

	@Test
	public void j9RegistersForPushAndShowsOrFollowsAPushedMessage() throws Exception {
		Jobs.signUp("j9@example.com", "secret1");
		Jobs.home();
		// Opening the home screen as a logged-in user starts the push registration service, and
		// the test checks its action and sender.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("push-sender@app.example", register.getStringExtra("sender"));
		// The registration reply is what stores the device token in the application.
		push("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "device-9", null);
		assertEquals("device-9", app.getC2DMToken());

		// The login that follows must send the stored token to the server, as the backend's
		// c2dmToken shows.
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		((EditText) login.findViewById(R.id.login_mail)).setText("j9@example.com");
		((EditText) login.findViewById(R.id.login_password)).setText("secret1");
		login.findViewById(R.id.btn_login).performClick();
		Jobs.waitFor(login::isFinishing);
		assertEquals("device-9", Jobs.backend().findUser("j9@example.com").c2dmToken);

		// A message with no goto is shown in a dialog on the home screen that the tap opens.
		push("com.google.android.c2dm.intent.RECEIVE", "message", "Your video is online", null);
		tapNotification();
		assertEquals("Your video is online", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_text)).getText().toString());
		push("com.google.android.c2dm.intent.RECEIVE", "message", "New offer", "my_videos");
		// The queue is cleared so that nextStarted sees only the activity this second tap starts.
		shadowOf(app).clearNextStartedActivities();
		tapNotification();
		assertEquals("New offer", Jobs.nextStarted(ProjectListNew.class).getStringExtra("message"));
	}

	@Test
	public void aPushedMessageIsShownOnlyOnceThoughItsIntentComesAgain() throws Exception {
		Jobs.signUp("push-once@example.com", "secret1");
		Jobs.home();
		push("com.google.android.c2dm.intent.RECEIVE", "message", "Hello", null);
		ActivityController<StartScreenNew> home = tapNotification();
		Dialog shown = ShadowDialog.getLatestDialog();
		shown.dismiss();
		// Delivering the same intent again must not show the message a second time: the latest
		// dialog stays the dismissed one.
		home.newIntent(home.getIntent());
		assertSame(shown, ShadowDialog.getLatestDialog());
		assertFalse(shown.isShowing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void j10UploadsAPictureFromTheGalleryAsTheNewAvatar() throws Exception {
		User user = Jobs.signUp("j10@example.com", "secret1");
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "com.example.gallery.Pick";
		gallery.activityInfo.applicationInfo = new ApplicationInfo();
		gallery.nonLocalizedLabel = "Gallery";
		// Registering a handler for image GET_CONTENT gives the chooser that a tap on the avatar
		// shows an entry at row 0.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
		StartScreenNew home = Jobs.home();
		ImageView avatar = (ImageView) home.findViewById(R.id.avatar);
		assertEquals(R.drawable.avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
		avatar.performClick();
		ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Clicking the row's view stands in for the user's choice, and the home screen then starts
		// the gallery for a result.
		apps.getAdapter().getView(0, null, apps).performClick();
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals("com.example.gallery.Pick", pick.getComponent().getClassName());

		Uri picture = Uri.parse("content://media/external/images/media/5");
		// 800×600: red side bands outside the centre square, which is green with a blue top-left quarter
		Bitmap made = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		made.eraseColor(Color.RED);
		Canvas canvas = new Canvas(made);
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		canvas.drawRect(100, 0, 700, 600, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(100, 0, 400, 300, paint);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		made.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The content resolver now serves the PNG bytes for the picture URI, which the crop screen
		// reads once the result reaches home.
		shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		CropImageScreen crop = Jobs.openNext(CropImageScreen.class);
		View use = crop.findViewById(R.id.btn_upload_picture);
		// The upload button is enabled only once the picture has loaded, so the test waits before
		// it clicks.
		Jobs.waitFor(use::isEnabled);
		use.performClick();
		Jobs.waitFor(() -> !User.readFromProvider(app.getContentResolver(), user.getId()).getProfilePicture().isEmpty());
		assertEquals("http://staging.videoservice.example/avatars/" + user.getId() + "_1.jpg",
				User.readFromProvider(app.getContentResolver(), user.getId()).getProfilePicture());
		// the centre square, scaled to 300×300
		BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(Jobs.backend().findUser("j10@example.com").avatar));
		// Cropping to the centre takes the 600×600 square from x 100 to 700, and halving it gives
		// 300×300. The blue quarter at 100–400 × 0–300 becomes 0–150 × 0–150, with its middle at
		// (75,75). Point (1,225) maps back to about x 102 and (298,75) to about x 696 and y 150,
		// both green, which shows that the red bands were cut away.
		assertEquals(300, uploaded.getWidth());
		assertEquals(300, uploaded.getHeight());
		assertEquals(0x0000FF, rounded(uploaded.getRGB(75, 75)));
		assertEquals(0x00FF00, rounded(uploaded.getRGB(225, 225)));
		assertEquals(0x00FF00, rounded(uploaded.getRGB(1, 225)));
		assertEquals(0x00FF00, rounded(uploaded.getRGB(298, 75)));
		// the picture from that address in place of the default avatar
		Jobs.waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.avatar);
	}

	/** A JPEG pixel's colour with each channel rounded to 0 or 255. */
	private static int rounded(int rgb) {
		// JPEG compression shifts colours slightly, so each of the three low bytes is snapped to 0
		// or 0xFF and alpha is dropped. For example, 0xFF03FE02 becomes 0x00FF00.
		int colour = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			colour |= ((rgb >> shift & 0xFF) > 127 ? 0xFF : 0) << shift;
		}
		return colour;
	}

	/** Home (which syncs the server's messages), then its messages button: the list once it shows n rows. */
	private MessagesScreen messages(int rows) {
		// A new home screen is opened each time because it is the home screen that syncs the
		// server's messages before the list is shown.
		Jobs.home().findViewById(R.id.btn_messages).performClick();
		MessagesScreen screen = Jobs.openNext(MessagesScreen.class);
		ListView list = (ListView) screen.findViewById(R.id.messages_list);
		// The list fills after a background load, so the test waits for the expected number of
		// rows rather than checking at once.
		Jobs.waitFor(() -> list.getChildCount() == rows);
		return screen;
	}

	@Test
	public void j11OpensAMessagePageWithTheSessionAndMarksItRead() throws Exception {
		Jobs.signUp("j11@example.com", "secret1");
		Backend.Message message = Jobs.backend().postMessage("j11@example.com", "Welcome", "Glad you are here");
		ListView list = (ListView) messages(1).findViewById(R.id.messages_list);
		View row = list.getChildAt(0);
		assertEquals("Welcome", ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
		row.performClick();
		WebViewScreen page = Jobs.openNext(WebViewScreen.class);
		WebView web = (WebView) page.findViewById(R.id.like_page);
		Jobs.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The page is the server's address for this message id, and the WebView must hold the
		// session cookie so that the server accepts the request.
		assertEquals("http://staging.videoservice.example/api/messages/" + message.id, shadowOf(web).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie("http://staging.videoservice.example").startsWith("_videoservice_session="));
		// The test takes the row background's alpha reaching 64 as the sign that the message is
		// now marked read.
		Jobs.waitFor(() -> ((ColorDrawable) list.getChildAt(0).findViewById(R.id.rootView).getBackground()).getAlpha() == 64);
	}

	@Test
	public void j12DeletesTheCheckedMessagesOnTheServer() throws Exception {
		Jobs.signUp("j12@example.com", "secret1");
		Jobs.backend().postMessage("j12@example.com", "Old news", "");
		Jobs.backend().postMessage("j12@example.com", "Keep me", "");
		MessagesScreen screen = messages(2);
		ListView list = (ListView) screen.findViewById(R.id.messages_list);
		((CheckBox) list.getChildAt(0).findViewById(R.id.message_row_checkbox)).setChecked(true);
		// Checking a box opens the action mode, and the test takes the first item of its menu as
		// the delete action.
		ActionMode mode = ReflectionHelpers.getField(screen, "mActionMode");
		mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);
		Jobs.waitFor(() -> list.getChildCount() == 1);
		assertEquals("Keep me", ((TextView) list.getChildAt(0).findViewById(R.id.txt_title)).getText().toString());
		// The backend keeps a deleted message and only changes its workflowState, so the test
		// checks the user's first message on the server.
		Jobs.waitFor(() -> Jobs.backend().messages("j12@example.com").get(0).workflowState.equals("deleted"));
	}

	/** The check box of the messages list's row. */
	private static CheckBox box(View row) {
		return (CheckBox) row.findViewById(R.id.message_row_checkbox);
	}

	@Test
	public void j12ACheckedMessageThatScrollingShowsInAnotherRowIsUncheckedThere() throws Exception {
		Jobs.signUp("j12-scroll@example.com", "secret1");
		Jobs.backend().postMessage("j12-scroll@example.com", "First", "");
		Jobs.backend().postMessage("j12-scroll@example.com", "Second", "");
		MessagesScreen screen = messages(2);
		ListView list = (ListView) screen.findViewById(R.id.messages_list);
		MessageAdapter adapter = (MessageAdapter) list.getAdapter();
		box(list.getChildAt(1)).setChecked(true);
		// scrolling hands the first, unchecked row to the checked message
		View row = adapter.getView(1, list.getChildAt(0), list);
		// The check box follows the message and not the reused view.
		assertTrue(box(row).isChecked());
		box(row).setChecked(false);
		// Unchecking the only checked message leaves no selection, and the edit mode closes, so
		// the field goes back to null.
		assertTrue(adapter.getSelectedMessageIds().isEmpty());
		assertNull(ReflectionHelpers.getField(screen, "mActionMode"));
	}

	@Test
	public void j12DeletesAMessageCheckedAfterTheEditModeWasClosed() throws Exception {
		Jobs.signUp("j12-again@example.com", "secret1");
		Jobs.backend().postMessage("j12-again@example.com", "Old news", "");
		Jobs.backend().postMessage("j12-again@example.com", "Keep me", "");
		MessagesScreen screen = messages(2);
		ListView list = (ListView) screen.findViewById(R.id.messages_list);
		box(list.getChildAt(1)).setChecked(true);
		ActionMode closed = ReflectionHelpers.getField(screen, "mActionMode");
		// Finishing the mode and idling the looper lets its closing work run before another box is
		// checked.
		closed.finish();
		shadowOf(Looper.getMainLooper()).idle();
		box(list.getChildAt(0)).setChecked(true);
		ActionMode mode = ReflectionHelpers.getField(screen, "mActionMode");
		// Checking a box after the close opens a new action mode, not the finished one.
		assertNotSame(closed, mode);
		mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);
		Jobs.waitFor(() -> list.getChildCount() == 1);
		// Only "Keep me" remains, the row that was checked before the mode closed, so only the
		// message checked after the close was deleted.
		assertEquals("Keep me", ((TextView) list.getChildAt(0).findViewById(R.id.txt_title)).getText().toString());
	}

	@Test
	public void j2LoadsTheGuidesThreePagesAndShowsTheChosenTab() throws Exception {
		Jobs.signUp("j2@example.com", "secret1");
		Jobs.home().findViewById(R.id.btn_guide).performClick();
		GuideScreen guide = Jobs.openNext(GuideScreen.class);
		// The three arrays line up by index: page file, heading and WebView id of each guide tab.
		String[] pages = { "expectations", "examples", "tips" };
		String[] headings = { "What a brief expects", "Example videos", "Tips for recording" };
		int[] views = { R.id.view1, R.id.view2, R.id.view3 };
		for (int i = 0; i < 3; i++) {
			WebView view = (WebView) guide.findViewById(views[i]);
			assertEquals("https://www.app-maker.example/app/en/guide/" + pages[i] + ".html", shadowOf(view).getLastLoadedUrl());
			assertTrue(Jobs.page(view).contains("<h1>" + headings[i] + "</h1>"));
		}
		// Selecting the third tab must show only its view, and the test checks the first view as
		// one that becomes hidden.
		guide.getSupportActionBar().selectTab(guide.getSupportActionBar().getTabAt(2));
		assertEquals(View.VISIBLE, guide.findViewById(R.id.view3).getVisibility());
		assertEquals(View.GONE, guide.findViewById(R.id.view1).getVisibility());
	}
}
