/*
 * Shows a searchable list of topics, with an optional header row that opens subcategory browsing.
 * Three collections work together: items holds every topic, allTopics indexes the same topics by
 * subcategory, and filtered holds what is shown. Changing the query or the subcategory goes
 * through the shared Filter. It rebuilds filtered from items or from one allTopics bucket by a
 * case-insensitive name match, then copies the result into the ArrayAdapter's own list. When no
 * subcategory is selected, position 0 is the header and topic rows are shifted down by one.
 */
package com.prirenex.prirenex.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.libraries.urlImageHelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class TopicAdapter extends ArrayAdapter<Topic> {
    /**
     * Query and subcategory of the most recent filter; an empty category means all subcategories.
     * Both are reused when topics are added or the subcategory changes.
     */
    CharSequence lastFilter = "";
    String lastCategory = "";

    /**
     * Complete, unfiltered topic list, kept as a separate copy so that clearing the adapter's
     * displayed list never touches it.
     */
    private ArrayList<Topic> items;
    private ArrayList<Topic> filtered;
    /**
     * Maps each subcategory name to its topics; built in the constructor and extended in addItems.
     * A topic with a null subcategory goes under the null key.
     */
    private HashMap<String, ArrayList<Topic>> allTopics;

    private TopicScreenCallback callback;
    private android.widget.Filter filter;

    /**
     * With a query or a subcategory active, the filter is re-run so new topics must also match
     * them; otherwise they are appended to the visible list directly. Synchronized with
     * getFilteredResults, so a filter pass sees the lists before or after the new topics, never
     * in between.
     */
    public synchronized void addItems(Collection<Topic> newItems) {
        items.addAll(newItems);
        if (lastFilter.length() == 0 && lastCategory.equals("")) {
            filtered.addAll(newItems);
            this.notifyDataSetChanged();
        } else {
            this.getFilter().filter(lastFilter);
        }
        // New topics also join their subcategory bucket, which is created on first use, so a later
        // subcategory filter finds them.
        if (allTopics != null) {
            for (Topic t : newItems) {
                if (allTopics.containsKey(t.getSubcategory())) {
                    allTopics.get(t.getSubcategory()).add(t);
                } else {
                    allTopics.put(t.getSubcategory(), new ArrayList<Topic>(Arrays.asList(t)));
                }
            }
        }
    }

    class ViewHolder {
        public TextView name;
        public TextView duration;
        public TextView payout;
        public ImageView icon;
        public Topic topic;
    }

    public TopicAdapter(Context context, int textViewResourceId, ArrayList<Topic> items, TopicScreenCallback callback) {
        super(context, textViewResourceId, items);
        // filtered starts as the caller's list, which the superclass also holds, and items starts
        // as a clone of it.
        this.filtered = items;
        this.items = (ArrayList<Topic>) this.filtered.clone();
        this.callback = callback;

        allTopics = new HashMap<String, ArrayList<Topic>>();
        for (Topic t : items) {
            if (allTopics.containsKey(t.getSubcategory())) {
                allTopics.get(t.getSubcategory()).add(t);
            } else {
                allTopics.put(t.getSubcategory(), new ArrayList<Topic>(Arrays.asList(t)));
            }
        }

    }

    /**
     * Keeps the current query and re-runs it against one subcategory's topics; the header row
     * disappears because lastCategory is no longer empty.
     */
    public void showTopicsFromSingleSubcategory(String subcategory) {
        this.lastCategory = subcategory;
        this.getFilter().filter(this.lastFilter);
    }

    public void showTopicsFromAllSubcategories() {
        this.lastCategory = "";
        this.getFilter().filter(this.lastFilter);
    }

    /**
     * With null text, returns a copy of the full list or of the selected subcategory's list.
     * Otherwise it keeps the topics whose lowercased name contains the lowercased text: "cake"
     * matches "Cake Recipes". With non-null text, an unknown subcategory yields an empty list.
     * Copies or new lists are returned, so the published result never aliases items or a bucket.
     */
    private synchronized ArrayList<Topic> getFilteredResults(CharSequence text) {
        if (text == null) {
            if (lastCategory.equals("")) {
                return (ArrayList<Topic>) items.clone();
            }

            if (allTopics != null && allTopics.containsKey(lastCategory)) {
                return (ArrayList<Topic>) allTopics.get(lastCategory).clone();
            }
        }

        ArrayList<Topic> filteredList = new ArrayList<Topic>();
        if (lastCategory.equals("")) {
            for (Topic topic : items) {
                if (topic.getName().toLowerCase().contains(text.toString().toLowerCase())) {
                    filteredList.add(topic);
                }
            }
        } else if (allTopics != null && allTopics.containsKey(lastCategory)) {
            for (Topic topic : allTopics.get(lastCategory)) {
                if (topic.getName().toLowerCase().contains(text.toString().toLowerCase())) {
                    filteredList.add(topic);
                }
            }
        }
        return filteredList;
    }

    @Override
    public android.widget.Filter getFilter() {

        // One Filter serves every call, so a new request replaces one still waiting and results
        // are published in the order requested. The state lives in lastFilter and lastCategory.
        if (filter != null) {
            return filter;
        }
        filter = new android.widget.Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence text, android.widget.Filter.FilterResults results) {
                // Runs on the UI thread. filtered takes the new result, then the superclass's list
                // is cleared and refilled from it so that both agree, and the final invalidation
                // makes the list rebuild its rows.
                TopicAdapter.this.filtered = (ArrayList<Topic>) results.values;

                // redraw the views
                TopicAdapter.this.notifyDataSetChanged();
                TopicAdapter.this.clear();

                // add the filtered values to the adapter
                int l = TopicAdapter.this.filtered.size();
                for (int i = 0; i < l; i++)
                    TopicAdapter.this.add(TopicAdapter.this.filtered.get(i));
                TopicAdapter.this.notifyDataSetInvalidated();
            }

            @Override
            protected android.widget.Filter.FilterResults performFiltering(CharSequence text) {
                // Runs on the Filter's worker thread; storing the text here lets later refilters
                // reuse it.
                lastFilter = text;
                // query results to search for
                ArrayList<Topic> filteredList = getFilteredResults(text);

                FilterResults results = new FilterResults();
                results.values = filteredList;

                return results;
            }
        };

        return filter;
    }

    @Override
    public int getCount() {
        // An extra row is counted for the header only when no subcategory is selected: 5 filtered
        // topics give 6 rows without a category and 5 rows with one.
        if (filtered == null) return 0;

        if (lastCategory.equals("")) {
            return filtered.size() + 1;
        }
        return filtered.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 a topic row, so the list never hands a header view to
        // the topic branch for recycling, or the reverse.
        return (lastCategory.equals("") && position == 0) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0 && lastCategory.equals("")) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.list_header_view, null);
                TextView title = (TextView) convertView.findViewById(R.id.txt_title);
                title.setText(this.getContext().getResources().getString(R.string.btn_browse_subcategories));
                // The header's click listener is attached only when the header is inflated, since
                // a header view is recycled only as a header.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        callback.browseSubcategories();
                    }
                });
            }
        } else {
            // Subtracts the header row when it is present: with no category, position 3 shows
            // filtered element 2.
            int offset = 0;
            if (lastCategory.equals("")) {
                offset = 1;
            }
            final Topic o = filtered.get(position - offset);
            ViewHolder holder = null;
            if (convertView == null) {

                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.choosetopicrow, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.topic_row_name);
                holder.icon = (ImageView) convertView.findViewById(R.id.topic_icon);
                holder.payout = (TextView) convertView.findViewById(R.id.topic_row_payout);
                holder.duration = (TextView) convertView.findViewById(R.id.topic_row_time);
                convertView.setTag(holder);

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ViewHolder tmpHolder = (ViewHolder) v.getTag();
                        callback.topicSelected(tmpHolder.topic);
                    }
                });

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (o != null && holder != null) {
                if (holder.name != null) {
                    holder.name.setText(o.getName());
                }
                if (holder.payout != null) {
                    // Both payout values are integer-divided by 100 before display: 1550 and 2000
                    // show as 15-20 followed by the euro sign.
                    holder.payout.setText("" + o.getPayoutMin() / 100 + "-" + o.getPayoutMax() / 100 + " \u20ac");
                }

                if (holder.duration != null) {
                    holder.duration.setText(PrireNexUtils.getDurationString(o.getDuration(), getContext()));
                }
                if (holder.icon != null) {
                    // Loads the partner icon from the stored URL over https, passing the bundled
                    // logo resource as the default.
                    UrlImageViewHelper.setUrlDrawable(holder.icon, "https://" + o.getPartnerIconURL(),
                            R.drawable.partner_prirenex_logo);
                }
                // The topic is stored on the holder for the click listener, which reads it at
                // click time.
                holder.topic = o;
            }
        }

        return convertView;
    }

}
