/*
 * Stand-in for the outside AppsFlyer SDK (not app code): install/event attribution. The real
 * library sends each event to AppsFlyer's servers; the stand-in keeps the events in memory, in
 * the order sent, where a test can read them.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsFlyerLib {

	/** One event as the app sent it. */
	public static class TrackedEvent {
		public final String devKey;
		public final String eventName;
		public final String eventValue;

		TrackedEvent(String devKey, String eventName, String eventValue) {
			this.devKey = devKey;
			this.eventName = eventName;
			this.eventValue = eventValue;
		}
	}

	private static final List<TrackedEvent> sentEvents = Collections.synchronizedList(new ArrayList<TrackedEvent>());

	public static void sendTrackingWithEvent(Context context, String devKey, String eventName, String eventValue) {
		sentEvents.add(new TrackedEvent(devKey, eventName, eventValue));
	}

	/**
	 * @return a copy of the events sent so far
	 */
	public static List<TrackedEvent> getSentEvents() {
		synchronized (sentEvents) {
			return new ArrayList<TrackedEvent>(sentEvents);
		}
	}
}
