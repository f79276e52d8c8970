package com.brametec.racingtester;

import android.app.Application;

import b.a.a.a.c;

import com.google.android.gms.analytics.Tracker;
import com.brametec.racingtester.f.AnalyticsTracker;

/**
 * Startup order is fixed: AppBootstrap.init runs first, then the tracker is fetched, then c.a is
 * called.
 */
public class MyApplication extends Application {
	
	private Tracker locationClient;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs before anything else in onCreate, so later startup steps can rely on it.
		AppBootstrap.init(this);
		
		locationClient = AnalyticsTracker.getTracker(this);
		
		c.a(this, new com.b.a.a_2());
	}
}
