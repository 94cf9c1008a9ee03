package com.prirenex.prirenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirenex.prirenex.host.AppRunner;
import com.prirenex.prirenex.host.Device;
import com.prirenex.prirenex.infrastructure.api.ProjectHelper;
import com.prirenex.prirenex.infrastructure.api.VideoProjectHelper;
import com.prirenex.prirenex.logic.Item;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.VideoProject;
import com.prirenex.prirenex.logic.tasks.VideoProjectUploadTask;
import com.prirenex.prirenex.service.TransferService;
import com.prirenex.prirenex.view.CompleteProfileScreen;
import com.prirenex.prirenex.view.ProjectListNew;
import com.prirenex.prirenex.view.SceneEditor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import replacement.backend.Backend;
import replacement.backend.Catalogue;

/**
 * J15 complete the profile before the first upload, J32 upload a project over SFTP, J33 pause,
 * resume, cancel it and wait for Wi-Fi, J34 sync the projects and their review states, J44 drive
 * uploads with TransferService messages.
 */
@RunWith(AppRunner.class)
public class UploadJobsTest {
	private final PrireNexApplication app = (PrireNexApplication) RuntimeEnvironment.getApplication();
	private final Backend backend = Jobs.backend();
	private final UploadLog log = new UploadLog();
	private String email;
	/** The claim (the id of the project) under test. */
	private int item;

	/**
	 * Keeps what the app's upload task logs. While hold is set, the task (a real thread, as on a
	 * device) waits at its next progress report, so the test acts between two chunks it writes.
	 */
	private static class UploadLog extends AppenderSkeleton {
		volatile boolean hold, held;
		/** Scenes the task has closed. */
		volatile int scenes;

		@Override
		protected void append(LoggingEvent event) {
			String line = event.getRenderedMessage();
			scenes += line.startsWith("Uploading scene") ? 1 : 0;
			while (hold && line.startsWith(" Progress")) {
				held = true;
				LockSupport.parkNanos(10000000);
			}
			held = false;
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	}

	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Logger.getLogger(VideoProjectUploadTask.class).addAppender(log);
	}

	@After
	public void letGo() {
		log.hold = false;
		Logger.getLogger(VideoProjectUploadTask.class).removeAppender(log);
	}

	/** Signs a new user up and in; with an address, the profile is complete. */
	private void signUp(boolean withAddress) throws Exception {
		email = "upload" + System.nanoTime() + "@example.com";
		Jobs.signUp(email, "secret12");
		if (withAddress) {
			Backend.User user = backend.findUser(email);
			user.lastName = "Tester";
			user.street = "Main Street 1";
			user.zipcode = "10115";
			user.city = "Berlin";
		}
	}

	/** Claims the topic on the backend, through the app's ProjectHelper. */
	private Item claim(int topic) throws Exception {
		return new ProjectHelper(app.getHttpContext(), app).claimTopic(topic);
	}

	private VideoProject project() {
		return VideoProject.readFromProvider(app.getContentResolver(), item, false);
	}

	/** Two scenes of 4 kB in the project's folder, named as CaptureInApp names them. */
	private void scenes() throws Exception {
		File dir = new File(app.getExternalFilesDir(null), project().getUUID().toString());
		Random random = new Random(item);
		for (long at = System.currentTimeMillis(), i = 0; i < 2; i++) {
			byte[] video = new byte[4096];
			random.nextBytes(video);
			Files.write(new File(dir, "data_" + (at + i) + ".mp4").toPath(), video);
		}
	}

	/** Claims the topic, opens the editor as TopicDetailScreen does after a claim and adds two scenes. */
	private SceneEditor editorWithScenes(int topicId) throws Exception {
		Item claimed = claim(topicId);
		item = claimed.getId();
		Catalogue.Topic topic = backend.catalogue().topics.get(topicId);
		Intent intent = new Intent(app, SceneEditor.class)
				.putExtra(PrireNexConstants.INTENT_CATEGORY_NAME, backend.catalogue().categories.get(topic.categoryId).name)
				.putExtra(PrireNexConstants.INTENT_TOPIC_ITEM_ID, item)
				.putExtra(PrireNexConstants.INTENT_TOPIC_NAME, topic.name)
				.putExtra("topicValue", topic.payoutMin / 100 + "-" + topic.payoutMax / 100)
				.putExtra(PrireNexConstants.INTENT_ITEM, claimed);
		SceneEditor editor = Robolectric.buildActivity(SceneEditor.class, intent).setup().get();
		Jobs.waitFor(() -> !editor.isProgressDialogShowing());
		scenes();
		return editor;
	}

	/** Taps finish and then upload in the editor; gives the project list the editor opens. */
	private static ActivityController<ProjectListNew> upload(SceneEditor editor) {
		editor.findViewById(R.id.scene_editor_finish).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_project_upload).performClick();
		return Robolectric.buildActivity(ProjectListNew.class, Jobs.nextStarted(ProjectListNew.class)).setup();
	}

	/** The list of a tab: 0 in progress, 1 uploaded. */
	private static ListView tab(ProjectListNew list, int page) {
		return (ListView) ((ViewGroup) list.findViewById(R.id.pager)).getChildAt(page).findViewById(R.id.projectlist_list);
	}

	/** The view of the first in-progress row, null while there is none. */
	@SuppressWarnings("unchecked")
	private static <T extends View> T inRow(ProjectListNew list, int id) {
		ListView local = tab(list, 0);
		return local.getChildCount() > 0 ? (T) local.getChildAt(0).findViewById(id) : null;
	}

	private static String status(View row) {
		return ((TextView) row.findViewById(R.id.project_row_status_description)).getText().toString();
	}

	private static int progress(ProjectListNew list) {
		ProgressBar bar = inRow(list, R.id.project_row_upload_progress);
		return bar != null && bar.isShown() ? bar.getProgress() : -1;
	}

	/** Taps a button of the first in-progress row once the row shows it. */
	private static void tap(ProjectListNew list, int id) {
		Jobs.waitFor(() -> inRow(list, id) != null && inRow(list, id).isShown());
		inRow(list, id).performClick();
	}

	/** Lets the app act on what the test did, then the held task go on; waits until it has closed its scene. */
	private void release() {
		shadowOf(Looper.getMainLooper()).idle();
		int closed = log.scenes;
		log.hold = false;
		Jobs.waitFor(() -> log.scenes > closed);
	}

	@Test
	public void j15AsksForTheMissingAddressFirstThenTheUploadStartsAndWaitsForWifi() throws Exception {
		signUp(false);
		// Robolectric's device is on mobile data
		Jobs.transferService();
		ActivityController<ProjectListNew> list = upload(editorWithScenes(109));
		Jobs.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent asked = Jobs.nextStarted(CompleteProfileScreen.class);
		list.pause();
		CompleteProfileScreen profile = Robolectric.buildActivity(CompleteProfileScreen.class, asked).setup().get();
		profile.findViewById(R.id.btn_upload_video).performClick();
		Jobs.waitFor(() -> !profile.isProgressDialogShowing());
		TextView refusal = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_text);
		assertEquals(app.getString(R.string.txt_dialog_complete_data), refusal.getText().toString());
		assertFalse(profile.isFinishing());

		((EditText) profile.findViewById(R.id.lastname)).setText("Tester");
		((EditText) profile.findViewById(R.id.street)).setText("Main Street 1");
		((EditText) profile.findViewById(R.id.zip)).setText("10115");
		((EditText) profile.findViewById(R.id.city)).setText("Berlin");
		profile.findViewById(R.id.btn_upload_video).performClick();
		Jobs.waitFor(profile::isFinishing);
		Backend.User user = backend.findUser(email);
		assertEquals("Tester, Main Street 1, 10115 Berlin", user.lastName + ", " + user.street + ", " + user.zipcode + " " + user.city);

		shadowOf(list.get()).receiveResult(asked, Activity.RESULT_OK, null);
		list.resume();
		Jobs.waitFor(() -> inRow(list.get(), R.id.project_row_status_description) != null
				&& "WAITING".equals(status(tab(list.get(), 0).getChildAt(0))));
		assertEquals(VideoProject.UPLOADING, project().getStatus());
	}

	@Test
	public void j32UploadsScenesAndManifestOverSftpAndTheProjectMovesToUploadedOnce() throws Exception {
		signUp(true);
		Device.wifi(true);
		Jobs.transferService();
		ActivityController<ProjectListNew> controller = upload(editorWithScenes(119));
		ProjectListNew list = controller.get();
		Jobs.waitFor(40, () -> project().getStatus() == VideoProject.UNDEFINED_REMOTE && tab(list, 1).getChildCount() == 1);
		assertEquals(app.getString(R.string.workflow_state_new), status(tab(list, 1).getChildAt(0)));
		Backend.Video video = backend.video(project().getProjectID());
		assertEquals("new", video.workflowState);
		Path folder = backend.uploadFolder(video.id);
		for (String scene : project().getScenes(app)) {
			assertArrayEquals(Files.readAllBytes(Paths.get(scene)), Files.readAllBytes(folder.resolve(new File(scene).getName())));
		}

		// the list the editor opened to upload is recreated (the phone is turned): it syncs, and
		// starts no upload again
		controller.recreate();
		Jobs.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && project().getStatus() == VideoProject.NEW);
		assertEquals(1, backend.videos(email).size());
	}

	@Test
	public void j33PausesResumesFromTheServersSizeWaitsWithoutWifiAndCancels() throws Exception {
		signUp(true);
		Device.wifi(true);
		Jobs.transferService();
		log.hold = true;
		ProjectListNew list = upload(editorWithScenes(118)).get();
		Jobs.waitFor(() -> log.held);
		tap(list, R.id.pause_upload);
		release();
		Path folder = backend.uploadFolder(project().getProjectID());
		List<String> scenes = project().getScenes(app);
		assertEquals(2048, Files.size(folder.resolve(new File(scenes.get(0)).getName())));
		assertFalse(Files.exists(folder.resolve(new File(scenes.get(1)).getName())));

		// 2048 of the 8192 bytes are on the server: the bar starts at 25 %
		log.hold = true;
		tap(list, R.id.restart_upload);
		Jobs.waitFor(() -> log.held && progress(list) == 25);
		Device.wifi(false);
		Jobs.waitFor(() -> "WAITING".equals(status(tab(list, 0).getChildAt(0))));
		release();

		// Wi-Fi is back: on from the 3072 bytes there
		log.hold = true;
		Device.wifi(true);
		Jobs.waitFor(() -> log.held && progress(list) == 37);
		int video = project().getProjectID();
		tap(list, R.id.stop_upload);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_cancelation).performClick();
		release();
		Jobs.waitFor(() -> project().getStatus() == VideoProject.LOCAL && inRow(list, R.id.project_local_deadline) != null);
		assertNull(backend.video(video));
		assertFalse(Files.exists(folder));
	}

	/** A claim made elsewhere, synced to a local project through the service, with Wi-Fi or without; gives the service. */
	private Messenger synced(boolean wifi) throws Exception {
		signUp(false);
		Device.wifi(wifi);
		item = claim(117).getId();
		Messenger service = new Messenger(Jobs.transferService().onBind(null));
		send(service, TransferService.MSG_SYNCHRONIZE_REMOTE_VIDEOPROJECTS, null);
		Jobs.waitFor(() -> project() != null);
		return service;
	}

	/** A client registered with the service; gives what it hears, as what:arg2. */
	private List<String> listen(Messenger service) throws RemoteException {
		List<String> heard = new ArrayList<>();
		send(service, TransferService.MSG_REGISTER_RECEIVER, new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				heard.add(msg.what + ":" + msg.arg2);
			}
		}));
		return heard;
	}

	/** Starts the upload on the server as the app does (the server keeps its folder for the app's start); gives the manifest's name. */
	private String initialized() {
		return new VideoProjectHelper(app.getHttpContext(), app, app.getContentResolver()).initializeUpload(project(), null, null).getProjectFile();
	}

	@Test
	public void j32AnUploadWhoseFolderTheServerCannotOpenOrMakeFailsWithoutBeingFinalized() throws Exception {
		Messenger service = synced(true);
		List<String> heard = listen(service);
		scenes();
		initialized();
		// a file where the upload's folder goes
		Files.write(backend.uploadFolder(project().getProjectID()), new byte[0]);
		send(service, TransferService.MSG_START_UPLOAD, null);
		Jobs.waitFor(() -> heard.contains("400:0"));
		assertEquals(Arrays.asList("300:0", "400:2", "400:3", "400:6", "400:0"), heard);
	}

	@Test
	public void j32AnUploadWhoseManifestTheServerRefusesIsRetriedAndWaitsWithoutBeingFinalized() throws Exception {
		Messenger service = synced(true);
		List<String> heard = listen(service);
		scenes();
		String manifest = initialized();
		// a folder where the manifest goes
		Files.createDirectories(backend.uploadFolder(project().getProjectID()).resolve(manifest));
		send(service, TransferService.MSG_START_UPLOAD, null);
		Jobs.waitFor(40, () -> heard.contains("400:7") || heard.contains("400:0"));
		assertEquals(Arrays.asList("300:0", "400:2", "400:3", "400:7"), heard);
	}

	/** An upload as the app leaves it on the server: init and done through the app's helper, the files where SFTP puts them. */
	private int uploaded(Item claimed) throws Exception {
		VideoProjectHelper helper = new VideoProjectHelper(app.getHttpContext(), app, app.getContentResolver());
		VideoProject project = new VideoProject(0, claimed.getId(), claimed.getUserId(), "Hummus", "Food & Drink", null, null,
				VideoProject.LOCAL, "1-5", 0, null, null, null);
		String manifest = helper.initializeUpload(project, null, null).getProjectFile();
		Path folder = Files.createDirectories(backend.uploadFolder(project.getProjectID()));
		Files.write(folder.resolve("data_1.mp4"), new byte[] { 1 });
		Files.write(folder.resolve(manifest), "\"data_1.mp4\"\n\"55a54008ad1ba589aa210d2629c1df41\"\n".getBytes());
		helper.notifyUploadDone(project);
		return project.getProjectID();
	}

	private Backend.Item onServer(Item claimed) {
		return backend.claims(email).stream().filter(i -> i.id == claimed.getId()).findFirst().get();
	}

	@Test
	public void j34SyncBringsClaimsAndReviewStatesAndDropsExpiredAndPostponedClaims() throws Exception {
		signUp(false);
		int video = uploaded(claim(108));
		Item expiring = claim(118), postponed = claim(107);
		Jobs.transferService();
		ActivityController<ProjectListNew> controller = Robolectric.buildActivity(ProjectListNew.class, new Intent(app, ProjectListNew.class)).setup();
		ProjectListNew list = controller.get();
		Jobs.waitFor(() -> tab(list, 0).getChildCount() == 2 && tab(list, 1).getChildCount() == 1);
		assertEquals(app.getString(R.string.workflow_state_new), status(tab(list, 1).getChildAt(0)));

		backend.offer(video, 2500);
		onServer(expiring).deadlineAt = System.currentTimeMillis() - 1000;
		onServer(postponed).workflowState = "postproned";
		controller.pause().resume();
		Jobs.waitFor(() -> tab(list, 0).getVisibility() == View.GONE
				&& app.getString(R.string.workflow_state_offered).equals(status(tab(list, 1).getChildAt(0))));
		assertNull(VideoProject.readFromProvider(app.getContentResolver(), expiring.getId(), false));
		assertNull(VideoProject.readFromProvider(app.getContentResolver(), postponed.getId(), false));
		// the synced review state keeps what only the app stores of the project
		assertEquals("1-5", VideoProject.getProjectByProjectId(app.getContentResolver(), video).getTopicValue());
	}

	private void send(Messenger service, int what, Messenger replyTo) throws RemoteException {
		Message msg = Message.obtain(null, what, item, 0);
		msg.replyTo = replyTo;
		service.send(msg);
	}

	@Test
	public void j44TwoRegisteredClientsEachHearThatAnUploadWaitsForWifi() throws Exception {
		Messenger service = synced(false);
		List<String> first = listen(service), second = listen(service);
		send(service, TransferService.MSG_START_UPLOAD, null);
		Jobs.waitFor(() -> first.size() == 2 && second.size() == 2);
		assertEquals(Arrays.asList("300:0", "400:7"), first);
		assertEquals(first, second);
	}

	@Test
	public void j44ARegisteredClientDrivesUploadsByMessagesAndHearsTheirStateAndProgress() throws Exception {
		signUp(false);
		Device.wifi(true);
		item = claim(117).getId();
		Messenger service = new Messenger(Jobs.transferService().onBind(null));
		List<String> heard = new ArrayList<>();
		Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				heard.add(msg.what + ":" + msg.arg2);
			}
		});
		send(service, TransferService.MSG_REGISTER_RECEIVER, client);
		// the claim made elsewhere becomes a local project
		send(service, TransferService.MSG_SYNCHRONIZE_REMOTE_VIDEOPROJECTS, null);
		Jobs.waitFor(() -> project() != null);
		scenes();
		log.hold = true;
		send(service, TransferService.MSG_START_UPLOAD, null);
		Jobs.waitFor(() -> log.held);
		int video = project().getProjectID();
		send(service, TransferService.MSG_PAUSE_UPLOAD, null);
		release();
		// a paused upload is not resumed with the stalled ones
		send(service, TransferService.MSG_CHECK_FOR_STALLED_UPLOADS, null);
		send(service, TransferService.MSG_CANCEL_ALL_UPLOADS, null);
		Jobs.waitFor(() -> heard.contains("400:0"));
		assertEquals(Arrays.asList("300:0", "400:2", "400:3", "410:13", "400:1", "400:6", "400:0"), heard);
		assertNull(backend.video(video));
		assertEquals(VideoProject.LOCAL, project().getStatus());
	}
}
