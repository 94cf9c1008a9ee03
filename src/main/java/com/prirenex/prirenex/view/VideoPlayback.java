/*
 * Plays the recorded scene clips of a video project, read from the content provider by id: either
 * one scene, when a scene id is passed, or all scenes in order. The completion listener and the
 * controller's previous/next buttons move the shared playing index and call playScene, which
 * finishes the activity once the index passes the last clip.
 */
package com.prirenex.prirenex.view;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.VideoProject;

import java.io.File;
import java.util.ArrayList;

public class VideoPlayback extends ActivityBase {

	private VideoView video;
	private MediaController ctlr;
	private boolean playSingleScene = false;
	/**
	 * Clip file paths in scene order; the index into this list is the scene id.
	 */
	ArrayList<String> videos;
	/**
	 * Index of the current clip, shared by the completion listener and the previous/next handlers.
	 */
	int playing = 0;
	public final static String INTENT_SCENE_ID = "intent_scene_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Both ids default to -1; a scene id of -1 selects play-all mode.
		int projectId = intent.getIntExtra(
				PrireNexConstants.INTENT_TOPIC_ITEM_ID, -1);
		int sceneId = intent.getIntExtra(INTENT_SCENE_ID, -1);
		playSingleScene = (sceneId != -1);

		VideoProject project = VideoProject.readFromProvider(
				getContentResolver(), projectId, false);

		videos = project.getScenes(this.getApplicationContext());

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		this.setContentView(R.layout.videoplayback);
		this.video = (VideoView) findViewById(R.id.video);
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(final MediaPlayer mp) {
				// E.g. with 3 clips, completing index 2 finishes the activity, since 2 >= 3 - 1.
				if (playSingleScene || playing >= videos.size() - 1) {
					finish();
				} else {
					playNext();
				}
			}

		});
		if (playSingleScene) {
			playing = sceneId;
			this.playScene(sceneId);
		} else {
			this.playAll();
		}

	}

	public void playScene(int sceneId) {
		// An index past the last clip finishes the activity, which also ends playNext at the end
		// of the list.
		if (sceneId >= this.videos.size()) {
			this.finish();
			return;
		}

		this.notifyPlaying(sceneId);
		File clip = new File(this.videos.get(sceneId));
		// Only an existing file is played; the toast is shown either way.
		if (clip.exists()) {
			this.video = (VideoView) findViewById(R.id.video);
			this.video.setVideoPath(clip.getAbsolutePath());
			this.ctlr = new MediaController(this);
			View.OnClickListener nextListener = null;
			View.OnClickListener prevListener = null;
			// Previous exists only after the first clip and next only before the last, so the
			// buttons never step outside the list.
			if (sceneId > 0) {
				prevListener = new View.OnClickListener() {
					public void onClick(View v) {
						video.stopPlayback();
						playPrevious();
					}
				};
			}
			if (sceneId < (videos.size() - 1)) {
				nextListener = new View.OnClickListener() {
					public void onClick(View v) {
						video.stopPlayback();
						playNext();
					}
				};
			}
			// MediaController takes the next listener first and the previous listener second.
			this.ctlr.setPrevNextListeners(nextListener, prevListener);
			this.ctlr.setMediaPlayer(this.video);
			this.video.setMediaController(this.ctlr);
			this.video.requestFocus();
			this.video.start();
		}
	}

	public void playAll() {
		this.playing = 0;
		this.playScene(this.playing);
	}

	private void notifyPlaying(int sceneId) {
		// Scene numbers are shown 1-based, e.g. sceneId 0 of 4 clips reads "Playing Scene: 1 of
		// 4".
		Toast toast = Toast.makeText(this.getApplicationContext(),
				"Playing Scene: " + String.valueOf((sceneId + 1)) + " of "
						+ String.valueOf(this.videos.size()), Toast.LENGTH_SHORT);
		toast.show();
	}

	public void playPrevious() {
		playing--;
		this.playScene(this.playing);
	}

	public void playNext() {
		playing++;
		this.playScene(this.playing);
	}

}
