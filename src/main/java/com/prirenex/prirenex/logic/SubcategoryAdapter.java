/*
 * Shows subcategory names as list rows and reports the tapped name through
 * TopicScreenCallback.subcategorySelected. The adapter shares its items list with the ArrayAdapter
 * superclass, so addItems appends into that list without duplicates and then notifies the view.
 * The string "null" is displayed as the default subcategory text, while the callback still
 * receives "null".
 */
package com.prirenex.prirenex.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirenex.prirenex.R;

import java.util.ArrayList;
import java.util.Collection;

public class SubcategoryAdapter extends ArrayAdapter<String> {
    private ArrayList<String> items;
    private TopicScreenCallback callback;

    /**
     * Duplicates are skipped by equals, both against existing items and within newItems itself,
     * because each name is checked against the list as it grows.
     */
    public void addItems(Collection<String> newItems) {
        for (String t : newItems) {
            if (!items.contains(t))
                items.add(t);
        }
        this.notifyDataSetChanged();
    }

    class ViewHolder {
        public TextView nameView;
        public String name;
    }

    public SubcategoryAdapter(Context context, int textViewResourceId, ArrayList<String> items, TopicScreenCallback callback) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.callback = callback;
    }

    public ArrayList<String> getItems() {
        // Returns a shallow copy, so callers cannot change the list the adapter shows.
        return (ArrayList<String>) items.clone();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder = null;
        final String o = items.get(position);
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.subcategoryrow, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) v.findViewById(R.id.subcategory_name);
            v.setTag(holder);

            // The listener is set only on a freshly inflated row and reads the name from the
            // holder, which each bind updates.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolder tmpHolder = (ViewHolder) v.getTag();
                    callback.subcategorySelected(tmpHolder.name);
                }
            });
        } else {
            holder = (ViewHolder) v.getTag();
        }
        if (o != null && holder != null) {
            if (holder.nameView != null) {
                // A subcategory stored as the literal string "null" gets the localized default
                // label.
                if (o.equals("null")) {
                    holder.nameView.setText(getContext().getResources().getString(R.string.default_subcategory));
                } else {
                    holder.nameView.setText(o);
                }
            }
            holder.name = o;
        }

        return v;
    }

}
