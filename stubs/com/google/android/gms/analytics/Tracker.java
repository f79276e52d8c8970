package com.google.android.gms.analytics;

/**
 * Plain stand-in for the analytics library's Tracker: it keeps its settings resource and sends
 * nothing.
 */
public class Tracker {

	private final int configResId;

	Tracker(int configResId) {
		this.configResId = configResId;
	}
}
