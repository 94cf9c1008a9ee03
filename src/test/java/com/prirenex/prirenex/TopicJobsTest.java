/*
 * Robolectric tests walk a user through the topic screens against the replacement backend:
 * browsing categories and topics, opening and claiming a topic, suggesting a topic, reopening the
 * brief from the editor, and abandoning the project. The browse helper must run first in each
 * test, because it signs the user up, passes the category info box, opens a category and stores
 * that screen, the topics screen, its intent and its list in fields. The details, claim and
 * returnTo helpers and later rebuilds of the topics screen all read those fields. Results are
 * checked on three levels: view texts, the backend's records through Jobs.backend(), and the local
 * project row in the content provider. The SlowPage log appender blocks the app's paging request
 * so a test can act while that page is still outstanding.
 */
package com.prirenex.prirenex;

import static com.prirenex.prirenex.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.MenuItem;
import com.prirenex.prirenex.contentprovider.VideoContentProvider;
import com.prirenex.prirenex.host.AppRunner;
import com.prirenex.prirenex.infrastructure.api.PrireNexApiHelper;
import com.prirenex.prirenex.infrastructure.api.ProjectHelper;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.Topic;
import com.prirenex.prirenex.logic.User;
import com.prirenex.prirenex.view.ChooseCategoryScreen;
import com.prirenex.prirenex.view.ChooseTopicScreen;
import com.prirenex.prirenex.view.ProjectListNew;
import com.prirenex.prirenex.view.SceneEditor;
import com.prirenex.prirenex.view.TopicDetailScreen;
import com.prirenex.prirenex.view.TopicSuggestionScreen;

import java.io.File;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import replacement.backend.Backend;
import replacement.backend.Catalogue;

/**
 * J23 browse categories and topics, J25 view and claim a topic, J26 suggest a topic, J29 the brief
 * again from the editor, J30 abandon a project.
 */
@RunWith(AppRunner.class)
public class TopicJobsTest {
	/**
	 * Set by browse and null before it; the tests and the details helper read them afterwards, so
	 * browse comes first in every test that uses them.
	 */
	private ChooseCategoryScreen categories;
	private ChooseTopicScreen topics;
	/**
	 * Kept so a test can build a second topics screen for the same category, or hand a result back
	 * to the categories screen.
	 */
	private Intent topicsIntent;
	private ListView topicRows;

	@Before
	public void device() {
		// Runs before each test; j30 later checks a project folder under getExternalFilesDir, so
		// storage is reported as mounted from the start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Jobs.bindTransferService();
	}

	/** Taps the action bar item the screen keeps in this field. */
	private static void tap(Activity screen, String item) {
		// The MenuItem is read from the screen's field of that name by reflection and passed to
		// onMenuItemSelected with feature id 0, so the field must already hold the item when this
		// is called.
		ReflectionHelpers.callInstanceMethod(screen, "onMenuItemSelected", ClassParameter.from(int.class, 0),
				ClassParameter.from(MenuItem.class, ReflectionHelpers.getField(screen, item)));
	}

	/** Hands the caller the result of the screen it started and that has finished. */
	private static void returnTo(Activity caller, Intent started, Activity finished) {
		// A result is only valid once the screen has finished; receiveResult then delivers it to
		// the caller under the started intent, which identifies the request being answered.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/**
	 * A new user on the project list taps "+", pages through the info box and opens the category in
	 * this row (1 = the first); the topics list once all pages are loaded.
	 */
	private ListView browse(String email, int row) throws Exception {
		Jobs.signUp(email, "secret1");
		// setup runs create, start and resume, so the menu field that tap reads exists before the
		// tap.
		tap(Robolectric.buildActivity(ProjectListNew.class).setup().get(), "newProject");
		categories = Jobs.openNext(ChooseCategoryScreen.class);
		Dialog box = ShadowDialog.getLatestDialog();
		// The box starts on page 1 of 3: each of these two clicks moves one page on, and the title
		// confirms the page reached.
		for (String page : new String[] { "How it works (2/3)", "How it works (3/3)" }) {
			box.findViewById(R.id.btn_more).performClick();
			assertEquals(page, text(box.getWindow().getDecorView(), R.id.txt_title));
		}
		// A third click on the last page closes the box instead of paging.
		box.findViewById(R.id.btn_more).performClick();
		assertFalse(box.isShowing());
		ListView list = (ListView) categories.findViewById(R.id.category_list);
		// Five rows means the "Suggest a topic" row at index 0 plus four categories, which is why
		// row 1 is the first category.
		Jobs.waitFor(() -> list.getChildCount() == 5);
		list.getChildAt(row).performClick();
		topicsIntent = Jobs.nextStarted(ChooseTopicScreen.class);
		// The started intent is replayed by hand, and building the screen from it starts the task
		// that pages in all topics.
		topics = Robolectric.buildActivity(ChooseTopicScreen.class, topicsIntent).setup().get();
		topicRows = (ListView) topics.findViewById(R.id.all_topic_list);
		AsyncTask<?, ?, ?> pages = ReflectionHelpers.getField(topics, "getAllTopicsTask");
		// Child 0 is the header row, so more than one child plus a finished task means every page
		// has been loaded and shown.
		Jobs.waitFor(() -> pages.getStatus() == AsyncTask.Status.FINISHED && topicRows.getChildCount() > 1);
		return topicRows;
	}

	@Test
	public void j23ListsCategoriesAndTopicsToSearchAndBrowseBySubcategory() throws Exception {
		ListView rows = browse("j23@example.com", 1);
		ListView list = (ListView) categories.findViewById(R.id.category_list);
		assertEquals("Suggest a topic", text(list.getChildAt(0), R.id.txt_title));
		assertEquals("Sports & Fitness", text(list.getChildAt(4), R.id.category_name));
		// 45 topics in pages of 40, and the header row
		assertEquals(46, rows.getAdapter().getCount());
		View first = rows.getChildAt(1);
		assertEquals("How to cook: Pasta carbonara", text(first, R.id.topic_row_name));
		assertEquals("2-6 \u20ac", text(first, R.id.topic_row_payout));
		assertEquals("1 d 0 h", text(first, R.id.topic_row_time));
		// the partner's logo from the server (64 px) replaces the app's own (48 px)
		Jobs.waitFor(() -> ((ImageView) first.findViewById(R.id.topic_icon)).getDrawable().getIntrinsicWidth() == 64);

		((EditText) topics.findViewById(R.id.search_box)).setText("PIE");
		// The search ignores case: "PIE" leaves the header and the single match, 2 rows in the
		// adapter.
		Jobs.waitFor(() -> rows.getAdapter().getCount() == 2);
		assertEquals("How to cook: Apple pie", text(rows.getChildAt(1), R.id.topic_row_name));
		((EditText) topics.findViewById(R.id.search_box)).setText("");
		Jobs.waitFor(() -> rows.getAdapter().getCount() == 46);

		// The header row opens the subcategory list on the same screen.
		rows.getChildAt(0).performClick();
		ListView subcategories = (ListView) topics.findViewById(R.id.subcategory_list);
		Jobs.waitFor(() -> subcategories.getChildCount() == 3);
		assertEquals("Drinks", text(subcategories.getChildAt(1), R.id.subcategory_name));
		subcategories.getChildAt(1).performClick();
		ListView drinks = (ListView) topics.findViewById(R.id.categorized_topic_list);
		Jobs.waitFor(() -> drinks.getChildCount() > 0);
		// The number of children only covers laid-out rows, so the 11 drink topics are counted
		// through the adapter.
		assertEquals(11, drinks.getAdapter().getCount());
		assertEquals("Make it at home: Lemonade", text(drinks.getChildAt(0), R.id.topic_row_name));
		ViewFlipper flipper = (ViewFlipper) topics.findViewById(R.id.TopicScreenFlipper);
		// Back first returns from the drinks list to the subcategories (child 1), then to the full
		// list (child 0), before the screen itself would close.
		topics.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, flipper.getDisplayedChild());
		topics.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(0, flipper.getDisplayedChild());
		// Returning to the full list restores all 46 rows, not just the last subcategory's topics.
		Jobs.waitFor(() -> rows.getAdapter().getCount() == 46);

		// the info box came once: the next visit has none
		Activity again = Robolectric.buildActivity(ChooseCategoryScreen.class, categories.getIntent()).setup().get();
		assertEquals(null, ReflectionHelpers.getField(again, "infobox"));
	}

	/** Holds the app's request for the page after this topic id, as a slow network would, while hold is set. */
	private static class SlowPage extends AppenderSkeleton {
		/**
		 * The request text to match: new SlowPage(139) matches any message containing "last=139&".
		 */
		private final String page;
		/**
		 * Volatile because append runs on the app's request thread while the test thread sets hold
		 * and polls held.
		 */
		volatile boolean hold = true, held;

		SlowPage(int after) {
			page = "last=" + after + "&";
		}

		@Override
		protected void append(LoggingEvent event) {
			// Log4j calls appenders on the logging thread, so parking here in 10 ms steps stalls
			// that request until hold is cleared; messages without the page text pass straight
			// through.
			while (hold && event.getRenderedMessage().contains(page)) {
				held = true;
				LockSupport.parkNanos(10000000);
			}
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			// Only the rendered message is read, so no layout is needed.
			return false;
		}
	}

	@Test
	public void aPageThatArrivesWhileOneSubcategoryIsShownAddsOnlyItsTopicsThere() throws Exception {
		browse("j23-late@example.com", 1);
		// The appender is attached only after browse, so the first visit loads all pages and only
		// the rebuilt screen below is held.
		SlowPage second = new SlowPage(139);
		Logger.getLogger(PrireNexApiHelper.class).addAppender(second);
		ListView drinks;
		try {
			// A second topics screen from the same intent starts paging again, this time with the
			// second request held.
			ChooseTopicScreen again = Robolectric.buildActivity(ChooseTopicScreen.class, topicsIntent).setup().get();
			ListView all = (ListView) again.findViewById(R.id.all_topic_list);
			// Waiting for both the held request and the first page's rows places the test between
			// the two pages.
			Jobs.waitFor(() -> second.held && all.getChildCount() > 1);
			all.getChildAt(0).performClick();
			ListView subcategories = (ListView) again.findViewById(R.id.subcategory_list);
			Jobs.waitFor(() -> subcategories.getChildCount() == 3);
			subcategories.getChildAt(1).performClick();
			drinks = (ListView) again.findViewById(R.id.categorized_topic_list);
			// With the second page still outstanding, the drinks list already shows its 11 topics.
			Jobs.waitFor(() -> drinks.getAdapter().getCount() == 11);
			second.hold = false;
			AsyncTask<?, ?, ?> pages = ReflectionHelpers.getField(again, "getAllTopicsTask");
			// After release the task finishes, so any rows of the late page have been handed out
			// by the time of the final check.
			Jobs.waitFor(() -> pages.getStatus() == AsyncTask.Status.FINISHED);
		} finally {
			// Clears the hold and removes the appender even when a wait fails, so no request
			// thread stays parked and later tests see no matches.
			second.hold = false;
			Logger.getLogger(PrireNexApiHelper.class).removeAppender(second);
		}
		// the second page holds five kitchen tips and no drink
		assertEquals(11, drinks.getAdapter().getCount());
	}

	@Test
	public void aTopicPageTheServerRefusesShowsItsError() throws Exception {
		browse("j23-expired@example.com", 1);
		// the session expires before the next visit
		((BasicCookieStore) topics.getPrireNexApplication().getHttpContext().getAttribute(ClientContext.COOKIE_STORE)).clear();
		// The rebuilt screen asks for its pages without the session cookies, and the server
		// refuses them.
		ChooseTopicScreen again = Robolectric.buildActivity(ChooseTopicScreen.class, topicsIntent).setup().get();
		AsyncTask<?, ?, ?> pages = ReflectionHelpers.getField(again, "getAllTopicsTask");
		Jobs.waitFor(() -> pages.getStatus() == AsyncTask.Status.FINISHED);
		// Trimmed because the dialog text can carry surrounding whitespace.
		assertEquals("You are not authorized for this action.",
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_dialog_text).trim());
	}

	/** Taps the topic in this row and opens its details as the app does; shows the loaded topic. */
	private TopicDetailScreen details(int row) {
		// Row 0 is the header, so row 1 is the first topic.
		topicRows.getChildAt(row).performClick();
		TopicDetailScreen details = Jobs.openNext(TopicDetailScreen.class);
		// The progress dialog stays up while the topic loads; once it is gone, the fields are
		// filled.
		Jobs.waitFor(() -> !details.isProgressDialogShowing());
		return details;
	}

	/** Claims on the details screen, past the claim-info box; the editor the app opens. */
	private SceneEditor claim(TopicDetailScreen details) {
		details.findViewById(R.id.btn_claim).performClick();
		// The claim-info box comes up before the claim goes on; closing it lets the claim proceed.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
		// The details screen finishes once the claim succeeds, and then the editor it started is
		// opened.
		Jobs.waitFor(() -> details.isFinishing());
		SceneEditor editor = Jobs.openNext(SceneEditor.class);
		Jobs.waitFor(() -> !editor.isProgressDialogShowing());
		return editor;
	}

	/** A column of the local project row of this claimed item, null when there is none. */
	private static String project(int itemId, String column) {
		// Looks the project up by its _id, which is the claimed item's id, and the cursor is
		// closed on every path; an empty result gives null, which j30 uses to prove the row was
		// deleted.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VideoContentProvider.VIDEO_URI,
				new String[] { column }, "_id = ?", new String[] { String.valueOf(itemId) }, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void j25ShowsATopicAndClaimsItForANewProjectInTheEditor() throws Exception {
		browse("j25@example.com", 2);
		TopicDetailScreen details = details(1);
		View screen = details.findViewById(android.R.id.content);
		assertEquals("Your city in 60 seconds", text(screen, R.id.txt_topic_name));
		assertEquals("Show the three places you would take a visitor to, one scene each.", text(screen, R.id.txt_topic_description));
		assertEquals("3-9 \u20ac", text(screen, R.id.txt_payout));
		assertEquals("3 d 0 h", text(screen, R.id.txt_duration));

		SceneEditor editor = claim(details);
		// Exactly one claim proves the tap claimed once and that no other claim exists for this
		// user.
		List<Backend.Item> claims = Jobs.backend().claims("j25@example.com");
		assertEquals(1, claims.size());
		assertEquals(145, claims.get(0).topicId);
		int item = claims.get(0).id;
		assertEquals("Your city in 60 seconds", text(editor.findViewById(android.R.id.content), R.id.scene_editor_titel));
		assertEquals("3-9", project(item, "topicValue"));
		// expiresAt keeps whole seconds, so the deadline is truncated before comparing: a deadline
		// of 1234567 ms is expected as "1234000".
		assertEquals(String.valueOf(claims.get(0).deadlineAt / 1000 * 1000), project(item, "expiresAt"));
		// Results are passed back down the chain (details to topics, then topics to categories);
		// the categories screen finishing afterwards shows the claim reaches the start of the
		// chain.
		returnTo(topics, details.getIntent(), details);
		returnTo(categories, topicsIntent, topics);
		assertTrue(categories.isFinishing());
	}

	@Test
	public void aTopicThatArrivesWithItsDescriptionShowsAllItsDetails() throws Exception {
		Jobs.signUp("j25-described@example.com", "secret1");
		PrireNexApplication app = (PrireNexApplication) RuntimeEnvironment.getApplication();
		// The topic is loaded through the app's own helper and put in the intent, so the screen
		// starts from that object rather than from a row tap.
		Topic described = new ProjectHelper(app.getHttpContext(), app).getTopic(145);
		Intent intent = new Intent(app, TopicDetailScreen.class).putExtra(PrireNexConstants.INTENT_CATEGORY_NAME, "Travel & Places")
				.putExtra(PrireNexConstants.INTENT_TOPIC, described);
		TopicDetailScreen details = Robolectric.buildActivity(TopicDetailScreen.class, intent).setup().get();
		assertEquals("Your city in 60 seconds", text(details, R.id.txt_topic_name));
		assertEquals("Show the three places you would take a visitor to, one scene each.", text(details, R.id.txt_topic_description));
		assertEquals("3-9 \u20ac", text(details, R.id.txt_payout));
		assertEquals("3 d 0 h", text(details, R.id.txt_duration));
	}

	@Test
	public void aClaimTheServerRefusesShowsItsErrorAndNoInfoBoxAfterThreeClaims() throws Exception {
		browse("j25-full@example.com", 2);
		ContentValues three = new ContentValues();
		three.put("claimedTopics", 3);
		// Three claimed topics are stored for the logged-in user, so no claim-info box should come
		// up before the claim this time.
		User.saveToContentProvider(topics.getContentResolver(), topics.getPrireNexApplication().getLoggedInUserId(), three);
		((EditText) topics.findViewById(R.id.search_box)).setText("ferry");
		// The search narrows the list to the header and the ferry topic, making row 1 that topic.
		Jobs.waitFor(() -> topicRows.getAdapter().getCount() == 2);
		TopicDetailScreen details = details(1);
		// Remembering the current dialog lets the wait tell a newly shown dialog from an old one.
		Dialog before = ShadowDialog.getLatestDialog();
		Catalogue.Topic ferry = Jobs.backend().catalogue().topics.get(150);
		// its last seat is gone
		ferry.items = 0;
		try {
			details.findViewById(R.id.btn_claim).performClick();
			Jobs.waitFor(() -> ShadowDialog.getLatestDialog() != before && !details.isProgressDialogShowing());
		} finally {
			// Restores the seat even when the wait fails, so the catalogue entry keeps its count
			// for later use.
			ferry.items = 1;
		}
		assertEquals("No videos of this topic are left", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_dialog_text).trim());
		// A refused claim leaves the details screen open and creates no claim on the server.
		assertFalse(details.isFinishing());
		assertTrue(Jobs.backend().claims("j25-full@example.com").isEmpty());
	}

	@Test
	public void j26SuggestsATopicOnceTheUserIsAboveLevelZero() throws Exception {
		browse("j26@example.com", 2);
		((ListView) categories.findViewById(R.id.category_list)).getChildAt(0).performClick();
		TopicSuggestionScreen refused = Jobs.openNext(TopicSuggestionScreen.class);
		assertEquals(View.VISIBLE, refused.findViewById(R.id.layout_error).getVisibility());
		assertEquals(View.GONE, refused.findViewById(R.id.layout_suggest).getVisibility());

		// level 1, as the profile sync brings it once a video is published
		Jobs.backend().findUser("j26@example.com").state = 1;
		ContentValues level = new ContentValues();
		level.put("state", 1);
		// The level is set both on the backend and in the local user row, so the app sees it
		// without a sync.
		User.saveToContentProvider(topics.getContentResolver(), topics.getPrireNexApplication().getLoggedInUserId(), level);
		tap(topics, "suggestItem");
		Intent started = Jobs.nextStarted(TopicSuggestionScreen.class);
		TopicSuggestionScreen form = Robolectric.buildActivity(TopicSuggestionScreen.class, started).setup().get();
		// The form preselects the category of the topics screen it came from.
		assertEquals("Travel & Places", ((Spinner) form.findViewById(R.id.spinner_category)).getSelectedItem());
		((EditText) form.findViewById(R.id.edt_title)).setText("Sunrise at the harbour");
		((EditText) form.findViewById(R.id.edt_description)).setText("The harbour waking up, from the pier.");
		((EditText) form.findViewById(R.id.edt_tags)).setText("harbour,morning");
		tap(form, "suggestItem");
		Jobs.waitFor(() -> form.isFinishing());
		List<Backend.Suggestion> all = Jobs.backend().suggestions();
		// The newest suggestion is the last in the list, which is the one this form sent.
		Backend.Suggestion sent = all.get(all.size() - 1);
		assertEquals("Sunrise at the harbour", sent.name);
		assertEquals("The harbour waking up, from the pier.", sent.description);
		assertEquals(2, sent.categoryId);
		assertEquals("harbour,morning", sent.tags);
		// Handing the form's result back to the topics screen is what brings up the thank-you
		// dialog.
		returnTo(topics, started, form);
		assertEquals("Thank you! Your suggestion was sent.",
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_dialog_text));
	}

	@Test
	public void j29ShowsTheClaimedBriefReadOnlyFromTheEditor() throws Exception {
		browse("j29@example.com", 2);
		SceneEditor editor = claim(details(2));
		editor.findViewById(R.id.scene_editor_details).performClick();
		TopicDetailScreen brief = Jobs.openNext(TopicDetailScreen.class);
		Jobs.waitFor(() -> !brief.isProgressDialogShowing());
		View screen = brief.findViewById(android.R.id.content);
		assertEquals("Best view in town", text(screen, R.id.txt_topic_name));
		assertEquals("2-7 \u20ac", text(screen, R.id.txt_payout));
		// Opened from the editor, the details screen is read-only: the claim button shows "Close"
		// and only finishes the screen.
		assertEquals("Close", text(screen, R.id.btn_claim));
		screen.findViewById(R.id.btn_claim).performClick();
		assertTrue(brief.isFinishing());
		// Still one claim: closing the brief did not claim the topic again.
		assertEquals(1, Jobs.backend().claims("j29@example.com").size());
	}

	@Test
	public void j30ReleasesTheClaimAndDeletesTheProjectAndItsFiles() throws Exception {
		browse("j30@example.com", 2);
		SceneEditor editor = claim(details(3));
		Backend.Item item = Jobs.backend().claims("j30@example.com").get(0);
		// The project's files live under the external files dir, in a folder named after the row's
		// uniqueID.
		File folder = new File(editor.getExternalFilesDir(null), project(item.id, "uniqueID"));
		// a scene the user recorded
		assertTrue(new File(folder, "data_1.mp4").createNewFile());
		editor.findViewById(R.id.scene_editor_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_project_delete_yes).performClick();
		Jobs.waitFor(() -> editor.isFinishing());
		// Deleting the project releases the claim on the server, which moves the item to this
		// workflow state.
		assertEquals("postproned", item.workflowState);
		assertFalse(folder.exists());
		// The null from the project helper proves the local row is gone.
		assertEquals(null, project(item.id, "_id"));
		// ProjectListNew is given to Jobs.nextStarted as the screen the editor starts after the
		// delete.
		Jobs.nextStarted(ProjectListNew.class);
	}
}
