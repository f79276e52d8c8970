package com.brametec.racingtester;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.brametec.racingtester.f.AnalyticsTracker;

import io.fabric.sdk.android.Fabric;

/**
 * Startup order is fixed: AppBootstrap.init runs first, then the tracker is fetched, then crash
 * reporting is started.
 */
public class MyApplication extends Application {
	
	private Tracker tracker;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs before anything else in onCreate, so later startup steps can rely on it.
		AppBootstrap.init(this);
		
		tracker = AnalyticsTracker.getTracker(this);
		
		Fabric.with(this, new Crashlytics());
	}
}
