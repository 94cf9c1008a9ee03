/*
 * Lists IntentHolder entries, each an app name, an icon and an Intent, as rows of a dialog;
 * tapping a row hands that entry's Intent to StartScreenNew.callIntentForResult. Rows are recycled
 * through a ViewHolder kept in the view tag. getView refreshes the holder's item on every bind, so
 * a reused row fires the Intent of the entry it currently shows.
 */
package com.prirenex.prirenex.logic;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.view.StartScreenNew;

import java.util.ArrayList;

/**
 * Instance of this class displays all apps that can provide a media file.
 */
public class SelectImageDialogAdapter extends ArrayAdapter<SelectImageDialogAdapter.IntentHolder> {
    private LayoutInflater inflater;
    /**
     * The same list handed to the ArrayAdapter superclass, so getView reads the entries the
     * adapter counts.
     */
    private ArrayList<IntentHolder> data;
    private StartScreenNew callback;

    public SelectImageDialogAdapter(int textViewResourceId, ArrayList<IntentHolder> objects, StartScreenNew callback) {
        super(callback, textViewResourceId, objects);
        this.data = objects;
        this.callback = callback;
        // The inflater comes from the callback activity, which also serves as the adapter's
        // context.
        inflater = (LayoutInflater) callback.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Plain data for one row: name and icon are displayed, and intent is launched on tap.
     */
    static public class IntentHolder {
        public String name;
        public Drawable icon;
        public Intent intent;
    }

    class ViewHolder {
        public TextView name;
        public ImageView icon;
        public IntentHolder item;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder = null;
        final IntentHolder o = data.get(position);
        if (v == null) {
            v = inflater.inflate(R.layout.select_image_dialog_row, null);
            holder = new ViewHolder();
            holder.name = (TextView) v.findViewById(R.id.appName);
            holder.icon = (ImageView) v.findViewById(R.id.icon);
            v.setTag(holder);

            // Attached once per inflated row. It reads the item from the tag at click time instead
            // of capturing o, which would go stale once the row is recycled for another position.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolder tmpHolder = (ViewHolder) v.getTag();
                    callback.callIntentForResult(tmpHolder.item.intent);
                }
            });
        } else {
            holder = (ViewHolder) v.getTag();
        }
        if (o != null && holder != null) {
            if (holder.name != null) {
                holder.name.setText(o.name);
            }
            if (holder.icon != null) {
                holder.icon.setImageDrawable(o.icon);
            }
            holder.item = o;
        }

        return v;
    }
}
