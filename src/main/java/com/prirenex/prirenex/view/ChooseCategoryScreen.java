/*
 * Shows the list of categories loaded from the API by a background task, and lets the user open a
 * category's topics or suggest a new topic. On the logged-in user's first visit, which is read
 * from a flag in the User content provider, a three-page info dialog appears and the flag is saved
 * as false. While that dialog is showing, the task's onPreExecute skips the loading spinner, and
 * closing the dialog shows the spinner if the task is still running. On success, showAllCategories
 * fills the adapter and builds comma-joined name and id strings, which the suggest menu item, the
 * list header and each row pass on to the next screen. Results from those screens come back
 * through onActivityResult, keyed by the two request codes.
 */
package com.prirenex.prirenex.view;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.exception.ApiCallFailedException;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.ProjectHelper;
import com.prirenex.prirenex.libraries.urlImageHelper.UrlImageViewHelper;
import com.prirenex.prirenex.logic.Category;
import com.prirenex.prirenex.logic.PrireNexConstants;
import com.prirenex.prirenex.logic.User;

import java.util.ArrayList;
import java.util.Collection;

public class ChooseCategoryScreen extends ActivityBase
{

	private ListView list;
	private ArrayList<Category> categories;
	private CategoryAdapter categoriesAdapter = null;
	private GetAllCategoriesTask getAllCategoriesTask = null;
	/**
	 * Comma-joined category names, empty until showAllCategories runs. While this or categoryIds
	 * is empty, the suggest actions do nothing.
	 */
	private String categoryNames = "";
	private String categoryIds = "";
	private Dialog infobox;
	/**
	 * Page of the info dialog now showing. It is set to 1 when the dialog opens and raised by one
	 * on each button press; 3 means the last page.
	 */
	private int infoboxState = 0;
	private MenuItem infoItem, suggestItem;
	/**
	 * Request codes that onActivityResult uses to tell apart the results of the topic screen and
	 * the suggestion screen.
	 */
	public static final int CLAIM_TOPIC_REQUEST = 111;
	public static final int SUGGEST_TOPIC_REQUEST = 112;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Identified later by reference in onMenuItemSelected. Pressing it opens the topic
		// suggestion screen.
		suggestItem = menu.add("Save");
		suggestItem.setIcon(R.drawable.cf_icon_editor_add);
		suggestItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		infoItem = menu.add("Info");
		infoItem.setIcon(android.R.drawable.ic_dialog_info);
		infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		if (item == suggestItem)
		{
			// The tap is ignored until the categories have loaded.
			if ((categoryNames.length() != 0) && (categoryIds.length() != 0))
			{
				Intent i = new Intent(this, TopicSuggestionScreen.class);
				i.putExtra(PrireNexConstants.INTENT_CATEGORY_NAME, categoryNames);
				i.putExtra(PrireNexConstants.INTENT_CATEGORY, categoryIds);

				this.startActivityForResult(i, SUGGEST_TOPIC_REQUEST);
			}
		}
		else if (item == infoItem)
		{
			Intent intent = new Intent(getApplicationContext(), Legend.class);
			// The extra is the string resource id, an int, not the text itself.
			intent.putExtra(PrireNexConstants.INTENT_TITLE, R.string.txt_category_info_title);
			startActivity(intent);
		}
		else if (item.getItemId() == android.R.id.home)
		{
			Intent i = new Intent(this, StartScreenNew.class);
			// If StartScreenNew is already in the task, the activities above it, this one
			// included, are finished instead of a new copy being stacked.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
		}

		// Returns true for every item, so every selection counts as handled.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// set the pages contentview
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosecategoryscreen);

		// set the screen title
		getSupportActionBar().setTitle(R.string.txt_category_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		boolean firstCategoriesCall = true;

		// The flag defaults to true when there is no stored row, so a new user sees the dialog.
		// Boolean.valueOf yields false for any string other than "true" (ignoring case), null
		// included.
		Cursor cur = User.readFromProvider(getContentResolver(), getPrireNexApplication().getLoggedInUserId(),
				"firstCategoriesCall");

		if (cur.moveToFirst() == true && (cur.isAfterLast() == false))
		{
			firstCategoriesCall = Boolean.valueOf(cur.getString(0));
		}
		cur.close();

		if (firstCategoriesCall)
		{
			// Create custom dialog
			infobox = new Dialog(ChooseCategoryScreen.this, R.style.projectlistRatingDialog);

			// Set up infobox
			infobox.requestWindowFeature(Window.FEATURE_NO_TITLE);
			infobox.setContentView(R.layout.categorie_info_dialog);
			// Back cannot dismiss the dialog; only the button steps through its pages.
			infobox.setCancelable(false);

			// Set title text
			final TextView infoboxTitle = (TextView) infobox.findViewById(R.id.txt_title);
			infoboxTitle.setText(R.string.categorie_info_popup_page1_title);

			// Set main text
			final TextView infoboxContent = (TextView) infobox.findViewById(R.id.txt_content);
			infoboxContent.setText(R.string.categorie_info_popup_text1);

			// Button with more text
			final Button btnMore = (Button) infobox.findViewById(R.id.btn_more);
			btnMore.setText(R.string.categorie_info_popup_next);

			btnMore.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Update texts
					switch (infoboxState)
					{
					case 1:
						infoboxTitle.setText(R.string.categorie_info_popup_page2_title);
						infoboxContent.setText(R.string.categorie_info_popup_text2);
						break;

					case 2:
						infoboxTitle.setText(R.string.categorie_info_popup_page3_title);
						infoboxContent.setText(R.string.categorie_info_popup_text3);
						btnMore.setText(R.string.categorie_info_popup_close);
						break;

					case 3:
						infobox.dismiss();

						// onPreExecute skipped the spinner while the dialog was up, so it is shown
						// here if the fetch is still running. Cancelling the spinner cancels the
						// task.
						if ((getAllCategoriesTask != null)
								&& (getAllCategoriesTask.getStatus() == AsyncTask.Status.RUNNING))
						{
							showProgressDialog(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									getAllCategoriesTask.cancel(true);
								}
							});
						}
						break;
					}

					infoboxState++;
				}
			});

			// Closes any progress dialog already open so it does not sit over the info dialog.
			if (isProgressDialogShowing())
			{
				closeDialog();
			}

			// Show dialog
			infoboxState = 1;
			infobox.show();

			// The flag is saved as soon as the dialog is shown, so it will not appear again even
			// if the user leaves before the last page.
			ContentValues data = new ContentValues();
			data.put("firstCategoriesCall", String.valueOf(false));
			User.saveToContentProvider(getContentResolver(), getPrireNexApplication().getLoggedInUserId(), data);
		}

		// get a reference to the ui list
		this.list = (ListView) this.findViewById(R.id.category_list);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_header_view, null);

		// set the header title
		TextView title = (TextView) view.findViewById(R.id.txt_title);
		title.setText(R.string.txt_suggest_topic);

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ((categoryNames.length() != 0) && (categoryIds.length() != 0))
				{
					Intent i = new Intent(ChooseCategoryScreen.this, TopicSuggestionScreen.class);
					i.putExtra(PrireNexConstants.INTENT_CATEGORY_NAME, categoryNames);
					i.putExtra(PrireNexConstants.INTENT_CATEGORY, categoryIds);

					startActivityForResult(i, SUGGEST_TOPIC_REQUEST);
				}
			}
		});

		// The header is added before any adapter is set; older Android versions require this.
		// setAdapter is called later, in showAllCategories.
		this.list.addHeaderView(view);

		// retrieve the categories when starting the screen
		getAllCategoriesTask = new GetAllCategoriesTask();
		// Kept in the field so the info dialog's close step can check whether the task is still
		// running.
		getAllCategoriesTask.executeMultithreaded();
	}

	@Override
	protected void onResume()
	{
		// Records a page view on every resume, not only on first creation.
		getPrireNexApplication().getTracker().trackPageView("/Categories");
		super.onResume();
	}

	/**
	 * Copies the collection into the adapter's list, then appends each name and id with a trailing
	 * comma and strips the final one. Example: names A and B with ids 3 and 7 give "A,B" and
	 * "3,7". An empty collection leaves both strings empty, so the suggest actions stay inactive.
	 */
	public void showAllCategories(Collection<Category> c)
	{
		// save a reference to the collection
		this.categories = new ArrayList<Category>(c);

		// specify the arrayAdapter
		this.categoriesAdapter = new CategoryAdapter(this, R.layout.choosecategoryrow, this.categories);
		this.list.setAdapter(this.categoriesAdapter);

		for (Category cat : c)
		{
			this.categoryNames += cat.getName() + ",";
			this.categoryIds += cat.getId() + ",";
		}

		// strip the trailing separators
		if (this.categoryNames.length() > 0)
		{
			this.categoryNames = this.categoryNames.substring(0, (this.categoryNames.length() - 1));
		}
		if (this.categoryIds.length() > 0)
		{
			this.categoryIds = this.categoryIds.substring(0, (this.categoryIds.length() - 1));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A successful topic claim finishes this screen as well. Other result codes, and a
		// cancelled claim, leave it open.
		if (requestCode == CLAIM_TOPIC_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				finish();
			}
		}
		else if (requestCode == SUGGEST_TOPIC_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				// A successful suggestion only shows a confirmation message; the list is not
				// reloaded.
				Resources res = getResources();
				prepareDialog(res.getString(R.string.txt_dialog_title_success),
						res.getString(R.string.txt_dialog_suggestion_success));
				showMessageDialog();
			}
		}
	}

	/**
	 * Binds each Category to a recycled row. The row's ViewHolder tag keeps the views and the
	 * category currently shown in it.
	 */
	private class CategoryAdapter extends ArrayAdapter<Category>
	{
		private ArrayList<Category> items;

		public CategoryAdapter(Context context, int textViewResourceId, ArrayList<Category> items)
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			Category o = items.get(position);

			if (convertView == null)
			{
				LayoutInflater vi = (LayoutInflater) ChooseCategoryScreen.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.choosecategoryrow, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.category_name);
				holder.icon = (ImageView) convertView.findViewById(R.id.category_icon);
				convertView.setTag(holder);

				// The listener is attached only when a row is first inflated. It reads the
				// category from the tag at click time, so a recycled row opens whichever category
				// it shows now.
				convertView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						ViewHolder tmpHolder = (ViewHolder) v.getTag();

						Intent i = new Intent(getApplicationContext(), ChooseTopicScreen.class);
						i.putExtra(PrireNexConstants.INTENT_CATEGORY, tmpHolder.category);
						// Passes the joined names and ids under the "categories" and "ids" keys
						// along with the chosen category.
						i.putExtra("categories", ChooseCategoryScreen.this.categoryNames);
						i.putExtra("ids", ChooseCategoryScreen.this.categoryIds);

						startActivityForResult(i, CLAIM_TOPIC_REQUEST);
					}
				});
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			if (o != null)
			{
				if (holder != null)
				{
					if (holder.name != null)
					{
						holder.name.setText(o.getName());
					}

					if (holder.icon != null)
					{
						UrlImageViewHelper.setUrlDrawable(holder.icon, "https://" + o.getIconURL(),
								R.drawable.homegarden);
					}

					// Updated on every bind so that the row's click handler opens the category now
					// shown.
					holder.category = o;
				}
			}

			return convertView;
		}

		class ViewHolder
		{
			public TextView name;
			public ImageView icon;
			public Category category;
		}
	}

	/**
	 * Loads all categories off the main thread. A null result stands for failure, and the error
	 * text is prepared in doInBackground.
	 */
	private class GetAllCategoriesTask extends MultithreadedAsyncTask<Void, Void, Collection<Category>>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Only show spinner when infobox is done
			if (!ChooseCategoryScreen.this.isFinishing()
					&& ((infobox == null) || (infobox.isShowing() == false)))
			{
				// Cancelling the spinner cancels this task.
				showProgressDialog(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						GetAllCategoriesTask.this.cancel(true);
					}
				});
			}

			// When offline, the task cancels itself, closes any spinner and sends the user to the
			// no-connection screen.
			if (!ChooseCategoryScreen.this.getPrireNexApplication().isOnline())
			{
				cancel(true);

				if (!ChooseCategoryScreen.this.isFinishing())
				{
					ChooseCategoryScreen.this.closeDialog();
				}

				ChooseCategoryScreen.this.proceedToNoConnectionScreen();
			}
		}

		@Override
		protected Collection<Category> doInBackground(Void... arg0)
		{
			ProjectHelper ph = new ProjectHelper(ChooseCategoryScreen.this.getPrireNexApplication().getHttpContext(),
					ChooseCategoryScreen.this);
			Collection<Category> result = null;

			try
			{
				// Runs on the worker thread. An ApiCallFailedException leaves result null.
				result = ph.getAllCategories();
			}
			catch (ApiCallFailedException e)
			{
				Resources res = getResources();
				// The message is prepared here and shown from onPostExecute when the result is
				// null.
				prepareDialog(res.getString(R.string.txt_dialog_title_categoryfail), e.getMessage());
			}

			return result;
		}

		@Override
		protected void onPostExecute(Collection<Category> c)
		{
			super.onPostExecute(c);

			// Skips all dialog and list updates once the activity is finishing.
			if (!ChooseCategoryScreen.this.isFinishing())
			{
				closeDialog();

				if (c != null)
				{
					// when everything is ok, show the categories
					showAllCategories(c);
				}
				else
				{
					showMessageDialog();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();

			// Closes the spinner on cancel so it does not stay on screen.
			if (!ChooseCategoryScreen.this.isFinishing())
			{
				closeDialog();
			}
		}
	}
}
