/*
 * Shows a list of messages, one row per message with a title, a checkbox, an icon and a background
 * that marks read messages. The adapter also keeps the ids of the checked messages. Each checkbox
 * change adds or removes an id and reports the new count to an optional action-mode listener.
 * updateContent and clearSelection empty that selection. Tapping a row marks its message read,
 * saves it through the content resolver and opens WebViewScreen with the message's url. The list
 * passed to the constructor is both `data` and the list handed to ArrayAdapter, so clearing and
 * refilling `data` changes what the list shows.
 */
package com.prirenex.prirenex.logic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.libraries.urlImageHelper.UrlImageViewHelper;
import com.prirenex.prirenex.view.WebViewScreen;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter<Message> {

	private ArrayList<Message> data;
	private LayoutInflater inflater;
	/**
	 * Ids of the checked messages, in the order they were checked.
	 */
	private ArrayList<Integer> selectedList = new ArrayList<Integer>();
	private MessageActionModeListener mActionModeListener = null;

	public MessageAdapter(Context context, int textViewResourceId,
			ArrayList<Message> messages, LayoutInflater inflater) {
		super(context, textViewResourceId, messages);
		this.data = messages;
		this.inflater = inflater;
	}

	public void setMessageActionModeListener(MessageActionModeListener listener) {
		this.mActionModeListener = listener;
	}

	/**
	 * Does a linear scan and returns the first message with the id, or null if no message has it.
	 */
	public Message getMessageById(int id) {
		Message result = null;
		for (Message msg : data) {
			if (msg.getId() == id) {
				result = msg;
				break;
			}
		}
		return result;
	}

	/**
	 * The selection is emptied because the old ids may not match any message in the new data.
	 * notifyDataSetChanged then rebinds every visible row.
	 */
	public void updateContent(ArrayList<Message> newData) {
		data.clear();
		this.selectedList.clear();
		data.addAll(newData);
		notifyDataSetChanged();
	}

	/**
	 * Returns the adapter's own list rather than a copy, so callers see later changes and can
	 * change it too.
	 */
	public ArrayList<Integer> getSelectedMessageIds() {
		return this.selectedList;
	}

	public void clearSelection() {
		this.selectedList.clear();
		notifyDataSetChanged();
	}

	private void addToSelection(int id) {
		this.selectedList.add(id);
		if (mActionModeListener != null) {
			// Reports the count after the add, so checking a third message passes 3.
			mActionModeListener.addedMsgToSelection(id,
					this.selectedList.size());
		}
	}

	private void removeFromSelection(int id) {
		// Integer.valueOf makes this call remove(Object) rather than remove(int index). Without
		// it, id 5 would remove the sixth element of the list.
		this.selectedList.remove(Integer.valueOf(id));
		if (mActionModeListener != null) {
			mActionModeListener.removedMsgFromSelection(id,
					this.selectedList.size());
		}
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		View view = row;
		ViewHolder holder = null;

		final Message msg = data.get(position);
		if (view == null) {
			// A new row is built only when there is no recycled view to reuse.
			view = inflater.inflate(R.layout.message_row, null);
			holder = new ViewHolder();
			holder.title = (TextView) view
					.findViewById(R.id.txt_title);
			holder.selectBox = (CheckBox) view
					.findViewById(R.id.message_row_checkbox);
			holder.iconView = (ImageView) view
					.findViewById(R.id.category_icon);
			holder.rootView = (RelativeLayout) view
					.findViewById(R.id.rootView);
			// The holder is kept in the tag so recycled rows skip findViewById and the click
			// listener can find the row's message.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		if (msg != null) {
			if (holder != null) {
				if (holder.title != null) {
					holder.title.setText(msg.getTitle());
				}
				// This is set again on each bind so the click handler acts on the message shown
				// now, not on the message the view first held.
				holder.msg = msg;
				// The old listener is removed before setChecked, so showing a recycled row's state
				// changes no selection; the new one then takes the user's taps for this message.
				holder.selectBox.setOnCheckedChangeListener(null);
				holder.selectBox.setChecked(selectedList.contains(msg
						.getId()));
				holder.selectBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									addToSelection(msg.getId());
								} else {
									removeFromSelection(msg.getId());
								}
							}
						});

				// Both a null reference and the text "null" fall back to the logo.
				if (msg.getIconUrl() != null
						&& !msg.getIconUrl().equals("null")) {
					UrlImageViewHelper.setUrlDrawable(holder.iconView,
							msg.getIconUrl(), R.drawable.partner_prirenex_logo);
				} else {
					holder.iconView
							.setImageResource(R.drawable.partner_prirenex_logo);
				}

				// read messages get a darkened background
				if (msg.getWorkflowState() == Message.MESSAGE_STATE_READ) {
					// Alpha 64 out of 255 gives a black overlay at about a quarter opacity. Unread
					// rows get alpha 0 so a recycled row does not keep the dark shade.
					holder.rootView.setBackgroundColor(Color.argb(64, 0, 0, 0));
				} else {
					holder.rootView.setBackgroundColor(Color.argb(0, 0, 0, 0));
				}

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View viewWithHolder) {
						ViewHolder clickedHolder = (ViewHolder) viewWithHolder.getTag();
						clickedHolder.msg
								.setWorkflowState(Message.MESSAGE_STATE_READ);
						clickedHolder.msg.saveToContentProvider(getContext()
								.getContentResolver());
						// open the according url in webviewscreen
						Intent intent = new Intent(getContext(),
								WebViewScreen.class);
						intent.putExtra("url",
								clickedHolder.msg.getUrl());
						getContext().startActivity(intent);
					}
				});

			}
		}

		return view;
	}

	class ViewHolder {
		TextView title;
		CheckBox selectBox;
		ImageView iconView;
		Message msg;
		RelativeLayout rootView;
	}

}
