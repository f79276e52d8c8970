package com.crashlytics.android;

/**
 * Plain stand-in for the crash reporting library's kit that the app hands to Fabric.with.
 */
public class Crashlytics {
}
