package com.brametec.racingtester;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: a device accepts GpsStatus listeners from an app that targets API 30 or less,
 * as this one does, where Robolectric refuses them above API 30 whatever the target.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

	private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
	private GnssStatus gnssStatus = new GnssStatus.Builder().build();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return gpsListeners.add(listener);
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(gnssStatus, 0);
	}

	/** Sends a GpsStatus event, with the satellites that getGpsStatus then reports. */
	public void sendGpsStatus(int event, GnssStatus satellites) {
		gnssStatus = satellites;
		for (GpsStatus.Listener listener : new ArrayList<>(gpsListeners))
			listener.onGpsStatusChanged(event);
	}
}
