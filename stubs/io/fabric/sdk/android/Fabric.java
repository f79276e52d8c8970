package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Plain stand-in for the crash reporting library's entry point (a remote service, not rebuilt):
 * with(context, kit) starts it, which here only logs that it started; no report is sent.
 */
public class Fabric {

	public static void with(Context context, Crashlytics kit) {
		Log.i("CrashReporting", "started for " + context.getPackageName());
	}
}
