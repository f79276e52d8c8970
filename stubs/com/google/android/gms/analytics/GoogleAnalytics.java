package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Plain stand-in for the analytics library's GoogleAnalytics (a Google service, not rebuilt): it
 * makes trackers from a tracker settings resource, and they send nothing.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker(configResId);
	}
}
