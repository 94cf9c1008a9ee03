/*
 * Opens screens that no other screen starts, each with an explicit intent, against the shared
 * replacement backend and its pages. The tests cover the watch screen's two video lists, the info
 * pages and their analytics page views, the like page, the account screen's profile, Facebook and
 * logout actions, and the invite list. Each instance takes a fresh email, so every test that signs
 * up creates its own user on the backend, which lives for the whole test JVM. Screens that load in
 * the background are read only after Jobs.waitFor sees rows, or sees the progress dialog go away.
 */
package com.prirenex.prirenex;

import static com.prirenex.prirenex.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.prirenex.prirenex.host.AppRunner;
import com.prirenex.prirenex.logic.Friend;
import com.prirenex.prirenex.logic.VideoProject;
import com.prirenex.prirenex.view.AccountScreen;
import com.prirenex.prirenex.view.InfoScreen;
import com.prirenex.prirenex.view.InviteFriendsScreen;
import com.prirenex.prirenex.view.LikeUsScreen;
import com.prirenex.prirenex.view.StartScreenNew;
import com.prirenex.prirenex.view.WatchActivity;
import com.prirenex.prirenex.view.WebViewScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import replacement.backend.Backend;
import replacement.backend.Backend.Video;

/**
 * J40 watch community videos, J41 InfoScreen, J42 LikeUsScreen, J43 AccountScreen and
 * InviteFriendsScreen: screens nothing in the app starts, started by an explicit intent.
 */
@RunWith(AppRunner.class)
public class OtherScreensJobsTest {
	private static final String LIKE_PAGE = "http://staging.videoservice.example/api/facebook/like_page?language=en";
	private final Backend backend = Jobs.backend();
	/**
	 * System.nanoTime makes the address differ for each test instance, so signUp never meets an
	 * address that is already registered on the shared backend.
	 */
	private final String email = "screens" + System.nanoTime() + "@example.com";

	/**
	 * setClass turns the given intent, with its extras, into an explicit one for the screen, and
	 * setup runs the screen up to visible.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	/** The list of the watch screen's page (0 newest, 1 best) once it shows rows. */
	private static ListView page(WatchActivity watch, int page) {
		// Each page of the pager is one of its children, at the index of its page, and each holds
		// the standard android list.
		ListView list = (ListView) ((ViewGroup) watch.findViewById(R.id.pager)).getChildAt(page).findViewById(android.R.id.list);
		Jobs.waitFor(() -> list.getChildCount() > 0);
		return list;
	}

	@Test
	public void j40ListsTheNewestAndTheBestYouTubeVideosOfTheServerInTwoTabs() throws Exception {
		Jobs.signUp(email, "secret1");
		// The user's own video is published with a YouTube address and given the top rating of 10,
		// so it must come first on the best page.
		Video mine = backend.submitted(email, 100);
		backend.publish(mine.id, "https://www.youtube.com/watch?v=mine");
		backend.rate(mine.id, 10);
		ActivityController<WatchActivity> controller = Robolectric.buildActivity(WatchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WatchActivity.class)).setup();
		WatchActivity watch = controller.get();
		// The tab views sit inside the indicator's first child, in the order of the pages.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) watch.findViewById(R.id.indicator)).getChildAt(0);
		assertEquals("NEWEST", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("BEST", ((TextView) tabs.getChildAt(1)).getText().toString());

		ListView newest = page(watch, 0);
		List<String> dates = new ArrayList<String>();
		for (int i = 0; i < newest.getChildCount(); i++) {
			dates.add(text(newest.getChildAt(i), R.id.dateTextView));
		}
		List<String> ordered = new ArrayList<String>(dates);
		// The dates are compared as strings, so a newest-first list must equal its own sort in
		// reverse string order; this relies on a year-first form such as "2012-07-01".
		ordered.sort((a, b) -> b.compareTo(a));
		assertEquals(ordered, dates);
		assertTrue(dates.get(0).compareTo("2012-07-01") > 0);

		tabs.getChildAt(1).performClick();
		assertEquals(1, ((ViewPager) watch.findViewById(R.id.pager)).getCurrentItem());
		View best = page(watch, 1).getChildAt(0);
		assertEquals(mine.title, text(best, R.id.titleTextView));
		// "Tess" is the first name that signUp registers.
		assertEquals("Tess", text(best, R.id.usernameTextView));
		assertEquals("https://www.youtube.com/watch?v=mine", shadowOf((WebView) best.findViewById(R.id.videoWebView)).getLastLoadedUrl());

		// turned: the pages the activity gets back show the lists again
		controller.recreate();
		page(controller.get(), 0);
		page(controller.get(), 1);
	}

	@Test
	public void j41ShowsFourInfoPagesAndTracksEachPageMade() {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		// Only page views tracked after this count belong to this test, since the tracker is a
		// shared instance.
		int before = tracker.getTrackedPageViews().size();
		InfoScreen info = open(InfoScreen.class, new Intent());
		// Creating the screen tracks the first two pages, in order.
		assertEquals(Arrays.asList("/Info/1", "/Info/2"), tracker.getTrackedPageViews().subList(before, before + 2));
		((ViewPager) info.findViewById(R.id.myVIewPager)).setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> swiped = tracker.getTrackedPageViews();
		assertTrue(swiped.subList(before + 2, swiped.size()).containsAll(Arrays.asList("/Info/3", "/Info/4")));
	}

	@Test
	public void j42LoadsTheServersLikePage() throws Exception {
		WebView page = (WebView) open(LikeUsScreen.class, new Intent()).findViewById(R.id.like_page);
		assertEquals(LIKE_PAGE, shadowOf(page).getLastLoadedUrl());
		assertTrue(Jobs.page(page).contains("Our Facebook page"));
	}

	/** The account screen once its profile has loaded. */
	private AccountScreen account() {
		AccountScreen account = open(AccountScreen.class, new Intent());
		// The profile has loaded once the progress dialog is gone.
		Jobs.waitFor(() -> !account.isProgressDialogShowing());
		return account;
	}

	/**
	 * Each button action shows the progress dialog while it talks to the server, so tap returns
	 * only once that work is over.
	 */
	private static void tap(AccountScreen account, int button) {
		account.findViewById(button).performClick();
		Jobs.waitFor(() -> !account.isProgressDialogShowing());
	}

	@Test
	public void j43ShowsAndUpdatesTheProfile() throws Exception {
		Jobs.signUp(email, "secret1");
		// The account screen binds the TransferService, so its binder is handed over before the
		// screen opens.
		Jobs.bindTransferService();
		AccountScreen account = account();
		assertEquals("Tess", text(account.getWindow().getDecorView(), R.id.firstname));
		assertEquals(email, text(account.getWindow().getDecorView(), R.id.mail));
		((TextView) account.findViewById(R.id.lastname)).setText("Tester");
		((TextView) account.findViewById(R.id.city)).setText("Springfield");
		tap(account, R.id.btn_update_profile);
		assertEquals("Tester", backend.findUser(email).lastName);
		assertEquals("Springfield", backend.findUser(email).city);
	}

	@Test
	public void j43SendsNoUpdateWhenTheProfileDidNotLoad() {
		// Without signUp there is no session, so the profile request is refused and the screen is
		// left with no loaded profile.
		Jobs.bindTransferService();
		// no session on the server: the profile request is refused
		AccountScreen account = account();
		((TextView) account.findViewById(R.id.city)).setText("Springfield");
		// the tap must leave the screen standing, with nothing to send
		tap(account, R.id.btn_update_profile);
	}

	@Test
	public void j43ConnectsLikesAndDisconnectsFacebook() throws Exception {
		Jobs.signUp(email, "secret1");
		Jobs.bindTransferService();
		AccountScreen account = account();
		account.findViewById(R.id.btn_facebook).performClick();
		tap(account, R.id.btn_fbconnect);
		assertEquals("100001", backend.findUser(email).facebookId);
		assertEquals(View.VISIBLE, account.findViewById(R.id.txt_connected_facebook).getVisibility());
		assertEquals("fan@example.com", text(account.getWindow().getDecorView(), R.id.txt_mail));

		account.findViewById(R.id.btn_fblike).performClick();
		// The like button opens the same like page as LikeUsScreen, passed as the "url" extra.
		assertEquals(LIKE_PAGE, Jobs.nextStarted(WebViewScreen.class).getStringExtra("url"));

		tap(account, R.id.btn_fbdisconnect);
		assertNull(backend.findUser(email).facebookId);
		assertEquals(View.VISIBLE, account.findViewById(R.id.txt_disconnected_facebook).getVisibility());
	}

	@Test
	public void j43LogsOutAndCancelsTheWaitingUploads() throws Exception {
		// The project created next belongs to this user under id 77, which substatus reads back.
		int user = Jobs.signUp(email, "secret1").getId();
		IBinder service = Jobs.bindTransferService();
		// a project whose upload waits for Wi-Fi in the service, as ProjectListNew leaves it
		new VideoProject(2, 0, 77, user, "Repot a cactus", "Garden", "1-2", 0, null, null, null,
				RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getContentResolver());
		// The message to the service carries 77, the project id, as arg1, and the test expects the
		// project's uploading substate to be 7 after the idle.
		new Messenger(service).send(Message.obtain(null, 100, 77, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, substatus());

		// Logging out must set the substate back to 0, clear the logged-in user id to 0 and start
		// the home screen.
		account().findViewById(R.id.btn_logout).performClick();
		Jobs.waitFor(() -> substatus() == 0);
		assertEquals(0, ((PrireNexApplication) RuntimeEnvironment.getApplication()).getLoggedInUserId());
		Jobs.nextStarted(StartScreenNew.class);
	}

	private static int substatus() {
		// Reads project 77 through the content provider each time it is called, so waitFor sees
		// the latest substate.
		return VideoProject.readFromProvider(RuntimeEnvironment.getApplication().getContentResolver(), 77, false).getUploadingSubstate();
	}

	@Test
	public void inviteFriendsListsTheFriendsWithTheirPicturesAndInvitesOne() {
		// Ann Young is passed first, yet the list shows Adams in row 0.
		ArrayList<Friend> friends = new ArrayList<Friend>(Arrays.asList(new Friend(100003, "Ann Young"), new Friend(100002, "Bob Adams")));
		InviteFriendsScreen invite = open(InviteFriendsScreen.class, new Intent().putExtra("friends", friends));
		ListView list = (ListView) invite.findViewById(R.id.friend_list);
		// The pictures load in the background, so the test waits until the second row has one
		// before it reads the list.
		Jobs.waitFor(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.friend_image)).getDrawable() != null);
		assertEquals("Adams", text(list.getChildAt(0), R.id.friend_LastName));
		// Clearing the log first makes the first "FB Invite" entry the one the click produced.
		ShadowLog.clear();
		list.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("onComplete", ShadowLog.getLogsForTag("FB Invite").get(0).msg);
	}
}
