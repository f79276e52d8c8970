/*
 * Creates a Google Analytics tracker configured by the app's analytics XML resource; each call
 * asks for a new tracker.
 */
package com.brametec.racingtester.f;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.brametec.racingtester.R;

public class AnalyticsTracker {

	public static Tracker getTracker(Application application){
		
		return GoogleAnalytics.getInstance(application).newTracker(R.xml.analytics);
	}
}
