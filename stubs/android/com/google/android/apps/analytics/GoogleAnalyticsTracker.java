/*
 * Stand-in for the outside Google Analytics SDK v1 (not app code): the page-view and event
 * tracker. The real one sends the hits to Google Analytics; the stand-in keeps them in memory,
 * in the order tracked, where a test can read them.
 */
package com.google.android.apps.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalyticsTracker {

	/** One event as the app tracked it. */
	public static class TrackedEvent {
		public final String category;
		public final String action;
		public final String label;
		public final int value;

		TrackedEvent(String category, String action, String label, int value) {
			this.category = category;
			this.action = action;
			this.label = label;
			this.value = value;
		}
	}

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private final List<String> pageViews = Collections.synchronizedList(new ArrayList<String>());
	private final List<TrackedEvent> events = Collections.synchronizedList(new ArrayList<TrackedEvent>());

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void trackPageView(String page) {
		pageViews.add(page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		events.add(new TrackedEvent(category, action, label, value));
	}

	/**
	 * @return a copy of the pages tracked so far
	 */
	public List<String> getTrackedPageViews() {
		synchronized (pageViews) {
			return new ArrayList<String>(pageViews);
		}
	}

	/**
	 * @return a copy of the events tracked so far
	 */
	public List<TrackedEvent> getTrackedEvents() {
		synchronized (events) {
			return new ArrayList<TrackedEvent>(events);
		}
	}
}
