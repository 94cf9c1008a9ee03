/*
 * Shows two swipeable tabs of video lists, each row playing its video in a web view. Callers push
 * fresh lists through updateVideoList, which hands them to one of two row adapters. Those adapters
 * outlive the page fragments and are bound again whenever the pager instantiates a page. Each row
 * caches its views in a holder and starts loading the video URL. It shows a progress bar until its
 * web view client reports that same URL finished.
 */
package com.prirenex.prirenex.logic;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirenex.prirenex.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Pager with two fixed pages. Position 0 shows the newest list and any other position the best
 * list. Both fragments are built once in the constructor, so getItem always returns the same two
 * instances. A recreated activity's pager reuses the restored fragments instead, so
 * instantiateItem hands each page its list.
 */
public class WatchViewFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * Tab titles indexed by page position; getPageTitle upper-cases them, so page 1 shows "BEST".
	 */
	protected static final String[] CONTENT = new String[] { "Newest", "Best", };

	/**
	 * Taken from the constructor's context and shared by both row adapters to inflate new rows.
	 */
	private LayoutInflater inflater;
	private WeakReference<Context> contextRef = null;

	/**
	 * The row adapters live as long as this pager adapter rather than the fragments, so new data
	 * still reaches a page whose fragment was recreated and bound again in instantiateItem.
	 */
	private WatchViewAdapter bestAdapter = new WatchViewAdapter();
	private WatchViewAdapter newestAdapter = new WatchViewAdapter();

	private ListFragment bestFragment;
	private ListFragment newestFragment;

	public WatchViewFragmentAdapter(FragmentManager fm, Context context) {
		super(fm);
		contextRef = new WeakReference<Context>(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		bestFragment = new ListFragment();
		newestFragment = new ListFragment();

		bestFragment.setListAdapter(bestAdapter);
		newestFragment.setListAdapter(newestAdapter);
	}

	/**
	 * Replaces the whole list of one tab; the adapter keeps the caller's list object itself, not a
	 * copy, and notifies its observers.
	 */
	public void updateVideoList(int category, ArrayList<YoutubeVideo> videoList) {
		// category 2 is the "Best" list, everything else goes to "Newest"
		if (category == 2)
			bestAdapter.updateVideoList(videoList);
		else
			newestAdapter.updateVideoList(videoList);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0)
			return newestFragment;
		else
			return bestFragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass returns either the fragment from getItem or one the fragment manager
		// restored for this position; both are ListFragments, hence the cast.
		ListFragment fragment = (ListFragment) super.instantiateItem(container, position);
		fragment.setListAdapter(position == 0 ? newestAdapter : bestAdapter);
		return fragment;
	}

	@Override
	public int getCount() {
		// Must stay in step with CONTENT and with getItem, which maps every position other than 0
		// to the best list.
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo keeps the index inside CONTENT, e.g. position 3 gives index 1 and "BEST".
		return CONTENT[position % CONTENT.length].toUpperCase();
	}

	/**
	 * Caches one row's views and the URL that row last asked its web view to load, so a finished
	 * page can be matched to the row's current video.
	 */
	private class WatchViewHolder {
		WebView videoWebView;
		TextView usernameTextView;
		TextView dateTextView;
		TextView titleTextView;
		TextView categoryTextView;
		ProgressBar loadingProgress;
		String url;
	}

	private class WatchViewAdapter extends BaseAdapter {

		private ArrayList<YoutubeVideo> mVideoList = null;

		public void updateVideoList(ArrayList<YoutubeVideo> videoList) {
			mVideoList = videoList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Returns 0 until the first updateVideoList call, so the list asks for no rows before
			// data arrives.
			return mVideoList == null ? 0 : mVideoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mVideoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			WatchViewHolder holder;

			// A recycled row already carries its holder, web view settings and client in its tag;
			// only a new row sets them up.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.watchview_row, null);

				holder = new WatchViewHolder();

				holder.usernameTextView = (TextView) convertView.findViewById(R.id.usernameTextView);
				holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
				holder.categoryTextView = (TextView) convertView.findViewById(R.id.categoryTextView);
				holder.videoWebView = (WebView) convertView.findViewById(R.id.videoWebView);
				holder.loadingProgress = (ProgressBar) convertView.findViewById(R.id.loadingProgress);

				WebSettings settings = holder.videoWebView.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

				holder.videoWebView.setWebChromeClient(new WebChromeClient() {

					@Override
					public void onShowCustomView(View view, CustomViewCallback callback) {
						super.onShowCustomView(view, callback);
					}
				});

				// The client holds the holder weakly and compares against its url, so one client
				// serves every video a recycled row shows.
				holder.videoWebView.setWebViewClient(new WatchWebViewClient(holder));

				convertView.setTag(holder);
			} else
				holder = (WatchViewHolder) convertView.getTag();

			YoutubeVideo video = (YoutubeVideo) getItem(position);

			// Stored before loading starts; a recycled row may still report its previous video
			// finishing, and this value lets that report be ignored.
			holder.url = video.getUrl();

			holder.usernameTextView.setText(video.getUsername());
			holder.dateTextView.setText(video.getDate());
			holder.titleTextView.setText(video.getTitle());
			holder.categoryTextView.setText(video.getCategory());
			// The web view stays hidden behind the spinner until onPageFinished sees this URL.
			holder.loadingProgress.setVisibility(View.VISIBLE);
			holder.videoWebView.setVisibility(View.INVISIBLE);

			holder.videoWebView.loadUrl(video.getUrl());

			return convertView;
		}
	}

	private class WatchWebViewClient extends WebViewClient {

		private WeakReference<WatchViewFragmentAdapter.WatchViewHolder> holderRef;

		public WatchWebViewClient(WatchViewHolder holder) {
			holderRef = new WeakReference<WatchViewFragmentAdapter.WatchViewHolder>(holder);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Example: a row reused from video A to video B holds url B, so a late finish for A
			// fails the equals test and leaves the spinner showing.
			if (holderRef != null && holderRef.get() != null && holderRef.get().url.equals(url)) {
				holderRef.get().loadingProgress.setVisibility(View.GONE);
				holderRef.get().videoWebView.setVisibility(View.VISIBLE);
			}
			super.onPageFinished(view, url);
		}
	}

}
