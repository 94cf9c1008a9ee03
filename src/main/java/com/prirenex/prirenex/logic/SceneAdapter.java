/*
 * Fills a list of scene rows for a SceneEditor from a VideoProject. Each row shows a thumbnail
 * loaded in the background, a "scene N" label, a minutes:seconds duration read from the scene
 * file, and close and play buttons that call back into the editor by position. The editor is held
 * only through a WeakReference, and the screen density read once in the constructor scales the
 * thumbnails. setSelectedIndex toggles the overlay icons on the previously and newly selected row
 * views, using the SceneHolder that getView stores in each row's tag.
 */
package com.prirenex.prirenex.logic;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.logic.tasks.BitmapLoaderTask;
import com.prirenex.prirenex.view.SceneEditor;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

public class SceneAdapter extends BaseAdapter {
    /**
     * Index passed to the most recent setSelectedIndex call; -1 until the first call.
     */
    private int selectedIndex = -1;
    int itemBackground;
    int background;
    /**
     * Held weakly so the adapter does not keep the editor alive; get() returns null once the
     * editor has been collected.
     */
    WeakReference<SceneEditor> editorReference;
    VideoProject vidProject;
    DisplayMetrics metrics = new DisplayMetrics();
    private final Logger log = Logger.getLogger(SceneAdapter.class);

    /**
     * The context must be an Activity, because its default display metrics are read into metrics,
     * whose density later scales the 230 by 180 thumbnail request.
     */
    public SceneAdapter(Context c, VideoProject vidProject, SceneEditor sceneEditor) {
        Log.d("SceneAdapter", "createSceneAdapter");
        this.vidProject = vidProject;
        this.editorReference = new WeakReference<SceneEditor>(sceneEditor);
        ((Activity) c).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Shows the play, close and selection icons on target and hides them on the view in oldTarget,
     * if that view still exists. Only views whose tag holds a SceneHolder from getView are
     * changed. Each icon is checked separately because findViewById leaves a holder field null
     * when the layout has no such view.
     */
    public void setSelectedIndex(int ind, View target, WeakReference<View> oldTarget) {
        selectedIndex = ind;
        if (oldTarget != null && oldTarget.get() != null) {
            SceneHolder holder = (SceneHolder) oldTarget.get().getTag();
            if (holder != null) {
                if (holder.play != null) holder.play.setVisibility(View.INVISIBLE);
                if (holder.close != null) holder.close.setVisibility(View.INVISIBLE);
                if (holder.selected != null) holder.selected.setVisibility(View.INVISIBLE);
            }
        }
        SceneHolder holder = (SceneHolder) target.getTag();
        if (holder != null) {
            if (holder.play != null) holder.play.setVisibility(View.VISIBLE);
            if (holder.close != null) holder.close.setVisibility(View.VISIBLE);
            if (holder.selected != null) holder.selected.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getCount() {
        // The scene count is fetched from the project on every call, so the list follows scene
        // additions and removals after notifyDataSetChanged.
        if (editorReference != null) {
            return vidProject.getScenes(editorReference.get()).size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Items are identified by their position alone; the scene data itself is looked up from
        // the project inside getView.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SceneHolder holderScene;
        // A new row is inflated and its child views are cached in a SceneHolder stored as the tag.
        // A recycled row reuses that holder, so every binding below must be redone for each
        // position.
        if (convertView == null) {
            holderScene = new SceneHolder();
            convertView = LayoutInflater.from(editorReference.get()).inflate(R.layout.sceneeditoritem, parent, false);
            holderScene.thumbnail = (ImageView) convertView.findViewById(R.id.video_thumbnail);
            holderScene.close = (ImageView) convertView.findViewById(R.id.video_thumbnail_close_button);
            holderScene.name = (TextView) convertView.findViewById(R.id.scene_name);
            holderScene.duration = (TextView) convertView.findViewById(R.id.scene_duration);
            holderScene.selected = (ImageView) convertView.findViewById(R.id.video_thumbnailSelected);
            holderScene.play = (ImageView) convertView.findViewById(R.id.video_thumbnail_playbutton);
            convertView.setTag(holderScene);
        } else {
            holderScene = (SceneHolder) convertView.getTag();
        }
        Log.d("SceneAdapter", "getView " + position);
        if (holderScene != null) {
            if (holderScene.thumbnail != null) {
                // Each bind starts a new loader for this position's thumbnail path, asking for 230
                // by 180 scaled by the display density.
                BitmapLoaderTask loader = new BitmapLoaderTask(holderScene.thumbnail, 230, 180, metrics.density, vidProject.getSceneThumbPath(position, editorReference.get()));
                loader.executeMultithreaded();
            }
            if (holderScene.close != null) {
                // The listener is replaced on every bind, so its captured position always matches
                // the scene now shown in this row.
                holderScene.close.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (SceneAdapter.this.editorReference != null)
                            editorReference.get().showSceneDeletionDialog(position);
                    }
                });
            }
            if (holderScene.play != null) {
                // The position is stored on the button and read back from the tag in the click
                // handler below.
                holderScene.play.setTag(Integer.valueOf(position));
            }
            holderScene.play.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = ((Integer) v.getTag()).intValue();
                    if (editorReference != null && editorReference.get() != null) {
                        editorReference.get().playSingleScene(id);
                    }
                }
            });
            if (holderScene.name != null) {
                // Labels are one-based: position 0 shows the scene text followed by 1.
                String name = editorReference.get().getResources().getString(R.string.txt_scene);
                holderScene.name.setText(name + " " + String.valueOf(position + 1));
            }
            if (holderScene.duration != null) {
                String path = vidProject.getScenePath(position, editorReference.get());
                // The duration is read from the scene file's metadata synchronously, on every
                // bind.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                try {
                    // A failure is only logged. If no duration comes back, the duration text is
                    // cleared.
                    retriever.setDataSource(path);
                } catch (Exception ex) {
                    log.error("Error in MediaMetadataRetriever.setDataSource for path " + path);
                }
                String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    // Released whether or not setDataSource succeeded; an IOException from release
                    // is ignored.
                    retriever.release();
                } catch (IOException e) {
                }
                if (length != null) {
                    // Milliseconds are truncated to whole seconds, then split into minutes and
                    // two-digit seconds: 75500 gives 75 seconds, shown as 1:15, and 65000 shows as
                    // 1:05.
                    int lengthMs = Integer.valueOf(length);
                    int sec = lengthMs / 1000;
                    int minutes = sec / 60;
                    sec = sec % 60;
                    holderScene.duration.setText(minutes + ":" + (sec < 10 ? "0" + sec : sec));
                } else {
                    holderScene.duration.setText("");
                }
            }
        }

        return convertView;
    }

    /**
     * Cache of one row's child views, kept in the row's tag so that recycled rows and
     * setSelectedIndex can reach them without calling findViewById again.
     */
    private class SceneHolder {
        ImageView thumbnail;
        ImageView close;
        TextView name;
        TextView duration;
        ImageView selected;
        ImageView play;
    }
}
