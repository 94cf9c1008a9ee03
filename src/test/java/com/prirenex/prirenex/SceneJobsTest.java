/*
 * Exercises recording, reviewing and saving scenes through SceneEditor and CaptureInApp under
 * Robolectric. device() mounts storage with little free space and sets up a back camera before
 * each test, and claimedProject() starts the editor with the extras of a claimed item and waits
 * for its loading dialog to close. A take needs openCamera, startRecording and returnTo in that
 * order. The editor starts CaptureInApp, recording gets past the low-space dialog and a countdown,
 * and the camera's result is handed to the editor by hand. The nested shadows make the camera
 * open, the recorder start or an early stop throw, so tests can check RESULT_CRASHED, the released
 * wake lock and the fallback to the system camera app.
 */
package com.prirenex.prirenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.prirenex.prirenex.contentprovider.VideoContentProvider;
import com.prirenex.prirenex.host.AppRunner;
import com.prirenex.prirenex.host.Device;
import com.prirenex.prirenex.host.DeviceMediaRecorder;
import com.prirenex.prirenex.logic.Item;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.view.CaptureInApp;
import com.prirenex.prirenex.view.HorizontalListView;
import com.prirenex.prirenex.view.ProjectListNew;
import com.prirenex.prirenex.view.SceneEditor;
import com.prirenex.prirenex.view.VideoPlayback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** J27 record a scene, J28 review and trim scenes, J31 save a project and continue later. */
@RunWith(AppRunner.class)
public class SceneJobsTest {
	private static final long HOUR = 3600000;
	/** A deadline in the noon hour, three days on: deadline_at as the claim returns it. */
	private final long deadline = (System.currentTimeMillis() / (24 * HOUR) + 3) * 24 * HOUR + 12 * HOUR + 1800000;

	/** The device: storage mounted with 40 kB free, its back camera. */
	@Before
	public void device() {
		// Without mounted storage the record tap shows the missing-card dialog instead, as
		// recordingStartsOnceTheMissingStorageIsBack checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Few enough free blocks that startRecording meets the low-space warning on its first tap.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		Device.backCamera();
		((PrireNexApplication) RuntimeEnvironment.getApplication()).setLoggedInUserId(1);
	}

	/** The editor as TopicDetailScreen.openSceneManager starts it after claiming item 42. */
	private SceneEditor claimedProject() {
		// The deadline is written as UTC with a literal Z, the string form the Item constructor is
		// given here.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneEditor.class);
		intent.putExtra(PrireNexConstants.INTENT_CATEGORY_NAME, "Garden");
		// Item id 42 is passed both as the topic item id and inside the Item.
		intent.putExtra(PrireNexConstants.INTENT_TOPIC_ITEM_ID, 42);
		intent.putExtra(PrireNexConstants.INTENT_TOPIC_NAME, "Repot a cactus");
		// This value shows again on the saved row in j31, as "10-50 €".
		intent.putExtra("topicValue", "10-50");
		intent.putExtra(PrireNexConstants.INTENT_ITEM, new Item(42, 0, iso.format(new Date(deadline)), null, null, null, 1, 7, "taken", 0, false));
		intent.putExtra("partnerId", "3");
		intent.putExtra("partnerName", "Garden Co");
		// setup() takes the activity through create, start and resume; settled() then waits until
		// the editor's progress dialog is gone.
		return settled(Robolectric.buildActivity(SceneEditor.class, intent).setup().get());
	}

	private static SceneEditor settled(SceneEditor editor) {
		// Waits for the progress dialog, so the strip and other views are read only after loading
		// or handling a result.
		Jobs.waitFor(() -> !editor.isProgressDialogShowing());
		return editor;
	}

	private static HorizontalListView strip(SceneEditor editor) {
		return (HorizontalListView) editor.findViewById(R.id.scenes);
	}

	/** Taps "add scene" and opens the CaptureInApp the editor started. */
	private static ActivityController<CaptureInApp> openCamera(SceneEditor editor) {
		editor.findViewById(R.id.scene_editor_add_scene).performClick();
		// CaptureInApp is built from the intent the editor actually fired, so it gets the same
		// extras.
		return Robolectric.buildActivity(CaptureInApp.class, Jobs.nextStarted(CaptureInApp.class)).setup();
	}

	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_text)).getText().toString();
	}

	/** Taps record (past the low-space warning) and waits out the countdown; gives the recorder. */
	private static MediaRecorder startRecording(CaptureInApp camera) {
		// The first tap is stopped by the low-space dialog; the second tap on the same button
		// starts the countdown.
		View record = camera.findViewById(R.id.capture_btn_start_stop_record);
		record.performClick();
		assertEquals("Less than 500 MB free on the SD card.", dialogText());
		record.performClick();
		// 1.5 s into the countdown it reads 2; after another 2 s it has run out, and only then is
		// the recorder read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("2", ((TextView) camera.findViewById(R.id.record_countdown_text)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Reads the activity's private recorder field by reflection.
		return ReflectionHelpers.getField(camera, "mMediaRecorder");
	}

	/** Leaves the camera screen as the system does and hands its result to the editor. */
	private static void returnTo(SceneEditor editor, ActivityController<CaptureInApp> camera) {
		// The camera screen must already have called finish before its result is passed on.
		assertTrue(camera.get().isFinishing());
		// Ends the camera activity's lifecycle as the system would after finish, before the result
		// reaches the editor.
		camera.pause().stop().destroy();
		// The editor gets the intent that started the camera and the result code the camera set,
		// with no data intent.
		shadowOf(editor).receiveResult(camera.getIntent(), shadowOf(camera.get()).getResultCode(), null);
		settled(editor);
	}

	/** Records one scene, keeps it and gives its path. */
	private static String recordScene(SceneEditor editor, ActivityController<CaptureInApp> camera) {
		MediaRecorder recorder = startRecording(camera.get());
		// The output path is taken while recording, before stop, from the recorder's shadow.
		String path = shadowOf(recorder).getOutputPath();
		// 65 s of recording on the device's clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		// The second tap on the same button stops the take and brings up the accept or decline
		// dialog.
		camera.get().findViewById(R.id.capture_btn_start_stop_record).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_scene_accept).performClick();
		returnTo(editor, camera);
		return path;
	}

	@Test
	public void j27RecordsASceneInTheAppAndShowsItWithItsThumbnail() {
		SceneEditor editor = claimedProject();
		ActivityController<CaptureInApp> camera = openCamera(editor);
		// Robolectric makes no surface: the preview is told its surface exists, as on a device
		ViewGroup frame = (ViewGroup) camera.get().findViewById(R.id.camera_preview);
		FakeSurfaceHolder surface = shadowOf((SurfaceView) frame.getChildAt(0)).getFakeSurfaceHolder();
		// Each registered callback gets surfaceCreated, which is what starts the preview checked
		// next.
		for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
			callback.surfaceCreated(surface);
		}
		Camera device = ReflectionHelpers.getField(camera.get(), "mCamera");
		assertTrue(shadowOf(device).isPreviewing());
		// A single tap on the flash button switches the camera parameters to torch mode.
		camera.get().findViewById(R.id.capture_btn_flashlight).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
		assertEquals("Off", ((TextView) camera.get().findViewById(R.id.txt_flashlight)).getText().toString());

		String path = recordScene(editor, camera);
		File project = new File(path).getParentFile();
		// Scenes are named data_ plus digits with .mp4, inside the project folder.
		assertTrue(path, new File(path).getName().matches("data_\\d+\\.mp4"));
		// The thumbnail sits in a sibling folder named after the project folder plus _thumb, with
		// the .mp4 swapped for .jpeg: p/data_7.mp4 gives p_thumb/data_7.jpeg.
		assertTrue(new File(project.getPath() + "_thumb", new File(path).getName().replace(".mp4", ".jpeg")).isFile());
		View scene = strip(editor).getChildAt(0);
		assertEquals(1, strip(editor).getAdapter().getCount());
		// 65 s on the looper clock is shown as minutes and seconds, "1:05".
		assertEquals("1:05", ((TextView) scene.findViewById(R.id.scene_duration)).getText().toString());
		// The thumbnail is set later than the row, so wait for its drawable.
		Jobs.waitFor(() -> ((ImageView) scene.findViewById(R.id.video_thumbnail)).getDrawable() != null);
	}

	@Test
	public void j27TurnsToTheCameraAppWhenInAppRecordingFails() throws Exception {
		SceneEditor editor = claimedProject();
		ActivityController<CaptureInApp> camera = openCamera(editor);
		MediaRecorder recorder = startRecording(camera.get());
		File take = new File(shadowOf(recorder).getOutputPath());
		// The error listener is called directly, as a device reports a recorder failure mid-take.
		shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		assertEquals(CaptureInApp.RESULT_CRASHED, shadowOf(camera.get()).getResultCode());
		returnTo(editor, camera);
		// The partial take is gone once the editor has handled the crashed result.
		assertFalse(take.exists());
		assertTrue(dialogText().startsWith("In-app recording failed"));

		// After the failure the same add-scene button starts the system video capture intent
		// instead of CaptureInApp.
		editor.findViewById(R.id.scene_editor_add_scene).performClick();
		Intent cameraApp = shadowOf(editor).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, cameraApp.getAction());
		Uri video = Uri.parse("content://media/external/video/media/9");
		// The resolver shadow will serve these bytes for the returned content URI.
		shadowOf(editor.getContentResolver()).registerInputStream(video, new ByteArrayInputStream("take one".getBytes()));
		shadowOf(editor).receiveResult(cameraApp, SceneEditor.RESULT_OK, new Intent().setData(video));
		// the camera app's video is deleted once it is copied
		Jobs.waitFor(() -> shadowOf(editor.getContentResolver()).getDeletedUris().contains(video));
		Jobs.waitFor(() -> strip(editor).getAdapter().getCount() == 1);
		// The copy is written into the folder the failed take used.
		File scene = take.getParentFile().listFiles()[0];
		assertEquals("take one", new String(Files.readAllBytes(scene.toPath())));
	}

	@Test
	public void aCameraAppVideoThatCannotBeCopiedIsReportedAndLeavesNoScene() {
		((PrireNexApplication) RuntimeEnvironment.getApplication()).setIsPrirenexRecordingModeAvailable(false);
		SceneEditor editor = claimedProject();
		editor.findViewById(R.id.scene_editor_add_scene).performClick();
		Intent cameraApp = shadowOf(editor).getNextStartedActivity();
		Uri video = Uri.parse("content://media/external/video/media/9");
		// the camera app's video breaks off after its first bytes
		shadowOf(editor.getContentResolver()).registerInputStream(video, new SequenceInputStream(new ByteArrayInputStream("take".getBytes()), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("read failed");
			}
		}));
		shadowOf(editor).receiveResult(cameraApp, SceneEditor.RESULT_OK, new Intent().setData(video));
		settled(editor);
		assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
		assertEquals(0, strip(editor).getAdapter().getCount());
		// The camera app's video is kept, since only a finished copy leads to its deletion.
		assertFalse(shadowOf(editor.getContentResolver()).getDeletedUris().contains(video));
	}

	/** A back camera that another app holds: it does not open. */
	@Implements(Camera.class)
	public static class CameraInUse extends ShadowCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			// Every open(int) throws, so CaptureInApp never gets a camera.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = CameraInUse.class)
	public void aCameraThatDoesNotOpenEndsTheTakeAsFailedAndLetsTheScreenSleep() {
		SceneEditor editor = claimedProject();
		ActivityController<CaptureInApp> camera = openCamera(editor);
		// The warning and countdown still run; the failure comes when recording should begin.
		startRecording(camera.get());
		assertEquals(CaptureInApp.RESULT_CRASHED, shadowOf(camera.get()).getResultCode());
		// The wake lock must be released after the failure, so the screen can sleep.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		returnTo(editor, camera);
		assertTrue(dialogText().startsWith("In-app recording failed"));
	}

	/** The device's recorder, on a device where it does not start. */
	@Implements(MediaRecorder.class)
	public static class RecorderThatDoesNotStart extends DeviceMediaRecorder {
		@Implementation
		@Override
		protected void start() {
			// Only start() is replaced; the rest of the recorder behaves as DeviceMediaRecorder.
			throw new RuntimeException("start failed.");
		}
	}

	@Test
	@Config(shadows = RecorderThatDoesNotStart.class)
	public void aRecorderThatDoesNotStartEndsTheTakeAsFailedAndLetsTheScreenSleep() {
		CaptureInApp camera = openCamera(claimedProject()).get();
		startRecording(camera);
		assertEquals(CaptureInApp.RESULT_CRASHED, shadowOf(camera).getResultCode());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** The device's recorder, whose stop fails on a take of less than a second: it has no valid data yet. */
	@Implements(MediaRecorder.class)
	public static class RecorderThatNeedsASecond extends DeviceMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			// startedAt comes from DeviceMediaRecorder; a stop 300 ms after it throws, while one 8
			// s after it reaches super.stop().
			if (SystemClock.uptimeMillis() - startedAt < 1000) {
				throw new RuntimeException("stop failed.");
			}
			super.stop();
		}
	}

	@Test
	@Config(shadows = RecorderThatNeedsASecond.class)
	public void aTakeWhoseStopFailedIsDeclinedAndTheNextTakeIsKept() {
		SceneEditor editor = claimedProject();
		ActivityController<CaptureInApp> camera = openCamera(editor);
		View record = camera.get().findViewById(R.id.capture_btn_start_stop_record);
		startRecording(camera.get());
		// stopped right after the countdown
		record.performClick();
		// Declining the failed take closes the dialog and adds no scene.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_scene_decline).performClick();
		// Record again and let 8 s pass, so this stop clears the one-second limit.
		record.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		record.performClick();
		// A stop that succeeds shows the accept dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_scene_accept).performClick();
		returnTo(editor, camera);
		assertEquals(1, strip(editor).getAdapter().getCount());
	}

	@Test
	public void recordingStartsOnceTheMissingStorageIsBack() {
		CaptureInApp camera = openCamera(claimedProject()).get();
		// Storage goes missing after the camera screen is already open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		camera.findViewById(R.id.capture_btn_start_stop_record).performClick();
		assertEquals("No SD card available.", dialogText());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Once storage is mounted again, the same screen passes the warning and countdown and gets
		// a recorder.
		assertTrue(startRecording(camera) != null);
	}

	@Test
	public void j28PlaysOneSceneOrAllInOrderAndDeletesOneAfterConfirming() {
		SceneEditor editor = claimedProject();
		String first = recordScene(editor, openCamera(editor));
		String second = recordScene(editor, openCamera(editor));
		View row = strip(editor).getChildAt(1);
		// Clicking position 1 selects the second scene, which shows its play button.
		strip(editor).performItemClick(row, 1, 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.video_thumbnail_playbutton).getVisibility());

		row.findViewById(R.id.video_thumbnail_playbutton).performClick();
		VideoPlayback single = Jobs.openNext(VideoPlayback.class);
		ShadowVideoView video = shadowOf((VideoView) single.findViewById(R.id.video));
		assertEquals(second, video.getVideoPath());
		// Completing the only scene finishes the single-scene playback screen.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(single.isFinishing());

		// Play-all starts at the first scene, each completion moves to the next with a toast, and
		// the last completion finishes the screen.
		editor.findViewById(R.id.scene_editor_play).performClick();
		VideoPlayback all = Jobs.openNext(VideoPlayback.class);
		video = shadowOf((VideoView) all.findViewById(R.id.video));
		assertEquals(first, video.getVideoPath());
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(second, video.getVideoPath());
		assertEquals("Playing Scene: 2 of 2", ShadowToast.getTextOfLatestToast());
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(all.isFinishing());

		row.findViewById(R.id.video_thumbnail_close_button).performClick();
		// Deleting needs the confirmation tap; only the second scene's file is removed.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_scene_delete_yes).performClick();
		assertFalse(new File(second).exists());
		assertEquals(1, strip(editor).getAdapter().getCount());
		assertTrue(new File(first).exists());
	}

	@Test
	public void j31SavesTheProjectLocallyAndReopensItFromTheList() {
		SceneEditor editor = claimedProject();
		recordScene(editor, openCamera(editor));
		editor.findViewById(R.id.scene_editor_finish).performClick();
		// Saving from the finish dialog stores the project locally, and the list opened next shows
		// it.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_project_save).performClick();

		Jobs.transferService();
		ProjectListNew list = Jobs.openNext(ProjectListNew.class);
		ListView local = (ListView) list.findViewById(R.id.projectlist_list);
		// Robolectric idles between onStart and the first layout, so the loaders' first rows come
		// before the ViewPager has made its pages (on a device that layout comes first): the store
		// tells its observers once more, as after any change, once the pages are there.
		list.getContentResolver().notifyChange(VideoContentProvider.VIDEO_URI, null);
		// Wait both for the adapter and for exactly one local row.
		Jobs.waitFor(() -> local.getAdapter() != null && local.getChildCount() == 1);
		View row = local.getChildAt(0);
		// Whole hours left, split into days and hours: 59 hours shows as "2 d 11 h".
		long hours = (deadline - System.currentTimeMillis()) / HOUR;
		assertEquals(hours / 24 + " d " + hours % 24 + " h", ((TextView) row.findViewById(R.id.project_local_deadline)).getText().toString());
		assertEquals("10-50 \u20AC", ((TextView) row.findViewById(R.id.project_local_topic_value)).getText().toString());

		row.performClick();
		// Tapping the saved row reopens the editor; the title and the one scene come back from
		// local storage.
		SceneEditor reopened = settled(Jobs.openNext(SceneEditor.class));
		assertEquals("Repot a cactus", ((TextView) reopened.findViewById(R.id.scene_editor_titel)).getText().toString());
		assertEquals(1, strip(reopened).getAdapter().getCount());
	}
}
