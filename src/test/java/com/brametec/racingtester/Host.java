package com.brametec.racingtester;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.SystemClock;

import com.brametec.racingtester.services.GpsServiceHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The host's part that Robolectric leaves out: location permission granted, GPS on, and the bound
 * GpsServiceHandler served to bindService. Also the GPS itself, delivering fixes.
 */
public final class Host {

	/** The tone generators made so far: each holds one of the device's few audio tracks. */
	static int toneGenerators;

	@Implements(ToneGenerator.class)
	public static class CountedToneGenerator extends ShadowToneGenerator {
		@Implementation
		protected void __constructor__(int streamType, int volume) {
			toneGenerators++;
		}
	}

	public static GpsServiceHandler start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Intent intent = new Intent(app, GpsServiceHandler.class);
		GpsServiceHandler service = Robolectric.buildService(GpsServiceHandler.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsServiceHandler.class),
				service.onBind(intent));
		return service;
	}

	public static ShadowGpsLocationManager gps() {
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
	}

	/** A fix from the GPS: position, speed in m/s and accuracy in m; then the broadcasts arrive. */
	public static void fix(double latitude, double longitude, float speed, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setSpeed(speed);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps().simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
