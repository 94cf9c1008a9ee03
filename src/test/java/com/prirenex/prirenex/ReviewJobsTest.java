/*
 * Checks what a signed-up user sees for videos at each stage of review: the history page, a
 * rejection, an open offer and a published video. Each test first makes a video on the Backend
 * from Jobs.backend() under this instance's address. It then calls row(), which opens or resumes
 * the project list until the uploaded tab shows that title with the expected state text. The test
 * taps the row and checks the WebView, dialog, started intent, backend state or analytics lists
 * that result. The list controller is kept in a field between row() calls, and status() idles the
 * main looper before reading the stored project so that work posted by a tap has been done.
 */
package com.prirenex.prirenex;

import static com.prirenex.prirenex.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.prirenex.prirenex.host.AppRunner;
import com.prirenex.prirenex.infrastructure.api.VideoProjectHelper;
import com.prirenex.prirenex.logic.VideoProject;
import com.prirenex.prirenex.view.ProjectHistory;
import com.prirenex.prirenex.view.ProjectListNew;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import replacement.backend.Backend;
import replacement.backend.Backend.Video;

/** J35 project history, J36 rejected video, J37 accept or decline an offer, J38 published video. */
@RunWith(AppRunner.class)
public class ReviewJobsTest {
	/**
	 * One Backend per test instance; the helpers and the assertions on workflow state, earnings
	 * and invites all read it.
	 */
	private final Backend backend = Jobs.backend();
	/**
	 * System.nanoTime() gives each test instance its own address, so accounts made earlier in the
	 * same run don't collide.
	 */
	private final String email = "review" + System.nanoTime() + "@example.com";
	/**
	 * Null until the first row() call; row() then reuses it, so later calls resume this same
	 * activity instead of building a second one.
	 */
	private ActivityController<ProjectListNew> list;

	@Before
	public void signedUp() throws Exception {
		// Runs before every test, so each test begins with its own fresh account.
		Jobs.signUp(email, "secret1");
		Jobs.bindTransferService();
	}

	/**
	 * Opens the project list as the home screen does (or leaves and comes back to it, which syncs
	 * again); gives the clickable part of the uploaded tab's row with this title once it shows the state.
	 */
	private View row(String title, int state) {
		// The first call builds the activity with an explicit intent and runs setup(); every later
		// call only pauses and resumes it.
		if (list == null) {
			list = Robolectric.buildActivity(ProjectListNew.class, new Intent(RuntimeEnvironment.getApplication(), ProjectListNew.class)).setup();
		} else {
			list.pause().resume();
		}
		// One-slot array because the lambda cannot assign a local; the match is stored here and
		// read after the wait.
		View[] found = new View[1];
		Jobs.waitFor(() -> {
			// Child 1 of the pager is the uploaded tab; its list is looked up again on each check
			// because a sync can rebuild the rows.
			ViewGroup tab = (ViewGroup) ((ViewGroup) list.get().findViewById(R.id.pager)).getChildAt(1).findViewById(R.id.projectlist_list);
			for (int i = 0; i < tab.getChildCount(); i++) {
				View row = tab.getChildAt(i);
				// Title and localized state text must both match, so a row that still shows an
				// older state keeps the wait going.
				if (text(row, R.id.project_row_topic_description).equals(title)
						&& text(row, R.id.project_row_status_description).equals(list.get().getString(state))) {
					found[0] = row.findViewById(R.id.project_row_default_complete);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The stored status of the video's project, once the main looper has run what a tap left. */
	private static int status(Video video) {
		// idle() runs what is already queued on the main looper, so a status change posted by a
		// click is stored before the provider is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The local project is looked up by the backend's video id.
		return VideoProject.getProjectByProjectId(RuntimeEnvironment.getApplication().getContentResolver(), video.id).getStatus();
	}

	@Test
	public void j35OpensTheHistoryPageOfAnUploadedVideoWithTheSession() throws Exception {
		Video video = backend.submitted(email, 100);
		row(video.title, R.string.workflow_state_new).performClick();
		WebView page = (WebView) Jobs.openNext(ProjectHistory.class).findViewById(R.id.history_web_page);
		// The URL is set asynchronously, so wait until the shadow has recorded one before
		// comparing.
		Jobs.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("http://staging.videoservice.example/api/videos/" + video.id + "/history.html?language=en",
				shadowOf(page).getLastLoadedUrl());
		assertTrue(Jobs.page(page).contains("Uploaded, waiting for review"));
	}

	@Test
	public void j35LoadsTheHistoryPageAfterTheServerEndedTheSession() throws Exception {
		Video video = backend.submitted(email, 100);
		View row = row(video.title, R.string.workflow_state_new);
		((BasicCookieStore) ((PrireNexApplication) RuntimeEnvironment.getApplication()).getHttpContext()
				.getAttribute(ClientContext.COOKIE_STORE)).clear();
		row.performClick();
		WebView page = (WebView) Jobs.openNext(ProjectHistory.class).findViewById(R.id.history_web_page);
		Jobs.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("http://staging.videoservice.example/api/videos/" + video.id + "/history.html?language=en",
				shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void j36ShowsTheRatingsOfARejectedVideoAndMarksItSeenOnClosing() throws Exception {
		Video video = backend.submitted(email, 100);
		// The reason given here is what the ratings page must show.
		backend.reject(video.id, "The scenes are too dark.");
		row(video.title, R.string.workflow_state_rejected).performClick();
		Dialog box = ShadowDialog.getLatestDialog();
		WebView ratings = (WebView) box.findViewById(R.id.rating_web_rating);
		Jobs.waitFor(() -> shadowOf(ratings).getLastLoadedUrl() != null);
		assertTrue(Jobs.page(ratings).contains("The scenes are too dark."));

		// The link button starts a view activity but does not mark the rejection seen; only
		// closing the box moves it to REJECTED_WARNED.
		box.findViewById(R.id.rating_btn_to_facebook).performClick();
		assertEquals("https://www.facebook.com/examplepage", shadowOf(list.get()).getNextStartedActivity().getDataString());
		assertEquals(VideoProject.REJECTED_UNWARNED, status(video));
		box.findViewById(R.id.rating_close_button).performClick();
		assertEquals(VideoProject.REJECTED_WARNED, status(video));
		// the next sync (which saves this video before the newer one) leaves it seen
		Video next = backend.submitted(email, 101);
		row(next.title, R.string.workflow_state_new);
		assertEquals(VideoProject.REJECTED_WARNED, status(video));
	}

	/** Opens the offered row's box, checks the offer shown and taps accept or decline. */
	private void answer(Video video, String offer, int button) {
		row(video.title, R.string.workflow_state_offered).performClick();
		Dialog box = ShadowDialog.getLatestDialog();
		// The offer comes from the backend in cents and is shown with a decimal comma: 12345
		// becomes "123,45 Euro", 5000 becomes "50,00 Euro".
		assertEquals(offer, text(box.findViewById(R.id.rating_box_accept_decline_container), R.id.rating_box_offer_value));
		box.findViewById(button).performClick();
		// The progress dialog is captured right after the click, so the wait watches that dialog
		// and not a later one.
		Dialog progress = ShadowDialog.getLatestDialog();
		Jobs.waitFor(() -> !progress.isShowing());
	}

	@Test
	public void j37AcceptsOneOfferAndDeclinesAnotherAndTheNextSyncShowsBoth() {
		Video accepted = backend.submitted(email, 100);
		Video declined = backend.submitted(email, 101);
		backend.offer(accepted.id, 12345);
		backend.offer(declined.id, 5000);
		// Counts are taken before answering, so only the events added by these two answers are
		// checked.
		int events = GoogleAnalyticsTracker.getInstance().getTrackedEvents().size();
		int sent = AppsFlyerLib.getSentEvents().size();

		answer(accepted, "123,45 Euro", R.id.rating_button_accept);
		answer(declined, "50,00 Euro", R.id.rating_button_decline);
		assertEquals("accepted", backend.video(accepted.id).workflowState);
		assertEquals("declined", backend.video(declined.id).workflowState);
		// Only the accepted offer adds to earnings: 12345, with nothing from the declined 5000.
		assertEquals(12345, backend.findUser(email).earnings);
		// The two new analytics actions joined with spaces must follow the answer order: accept
		// first, then decline.
		assertEquals("Accepted Declined", GoogleAnalyticsTracker.getInstance().getTrackedEvents().subList(events, events + 2)
				.stream().map(e -> e.action).reduce((a, b) -> a + " " + b).get());
		// Accepting sends one conversion event and declining sends none, so the list grows by
		// exactly one.
		assertEquals("accepted_offer", AppsFlyerLib.getSentEvents().get(sent).eventName);
		assertEquals(sent + 1, AppsFlyerLib.getSentEvents().size());

		// Each row() call resumes the list and waits until the synced state text shows.
		row(accepted.title, R.string.workflow_state_accepted);
		row(declined.title, R.string.workflow_state_declined);
	}

	@Test
	public void anOfferAnsweredElsewhereShowsTheServersError() throws Exception {
		Video video = backend.submitted(email, 100);
		backend.offer(video.id, 2000);
		row(video.title, R.string.workflow_state_offered).performClick();
		// declined on another device meanwhile
		new VideoProjectHelper(list.get().getPrireNexApplication().getHttpContext(), list.get(), list.get().getContentResolver())
				.declineOffer(String.valueOf(video.id), "en");
		ShadowDialog.getLatestDialog().findViewById(R.id.rating_button_accept).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		Jobs.waitFor(() -> !progress.isShowing());
		// The server's message reaches the error dialog; trim drops the whitespace around it.
		assertEquals("There is no open offer for this video",
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_dialog_text).trim());
		// The failed accept changed nothing on the server: the video stays declined.
		assertEquals("declined", backend.video(video.id).workflowState);
	}

	@Test
	public void j38OpensThePublishedVideoOnYouTube() {
		Video video = backend.submitted(email, 100);
		backend.publish(video.id, "https://www.youtube.com/watch?v=abc123");
		row(video.title, R.string.workflow_state_published).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rating_to_youtube).performClick();
		Intent youtube = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, youtube.getAction());
		assertEquals("https://www.youtube.com/watch?v=abc123", youtube.getDataString());
		// Opening the video also marks the published state as seen.
		assertEquals(VideoProject.PUBLISHED_WARNED, status(video));
	}
}
