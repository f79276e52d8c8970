package com.brametec.racingtester.gps;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.brametec.racingtester.c.GpsData;
import com.brametec.racingtester.gps.exceptions.GpsDisabledException;
import com.brametec.racingtester.gps.exceptions.GpsUnavailableException;
import com.brametec.racingtester.gps.exceptions.PermissionDeniedException;

import lib.permissions.util.PermissionUtils;

/**
 * Monitor the device's GPS.
 */
public class GpsTracker implements GpsStatus.Listener, LocationListener {
	/**
	 * Receives the GPS data
	 */
	public interface GpsListener {
		public void onGpsUpdate(GpsData data);

		public void onGpsDisabled();

		public void onGpsEnabled();
	}

	private Location lastLocation;
	private Context context;
	private LocationManager locationManager;
	private boolean hasFix = false;
	private boolean hadFirstFix = false;
	private long lastFixTime = 0;
	private GpsListener listener;

	/**
	 * One GpsData instance is reused and changed in place, so every listener call receives the
	 * same object.
	 */
	private GpsData gpsData;

	/**
	 * Creates a new GPS tracker with a listener to receive updates.
	 * 
	 * @param context
	 *            context
	 * @param listener
	 *            listener
	 */
	public GpsTracker(Context context, GpsListener listener) {
		this.context = context;
		this.listener = listener;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		gpsData = new GpsData();
	}

	private boolean hasGpsProvider() {
		return locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
	}

	private boolean isGpsEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Starts requesting GPS update events.
	 * 
	 * @throws GpsDisabledException
	 * @throws GpsUnavailableException
	 * @throws PermissionDeniedException 
	 */
	public void start() throws GpsDisabledException, GpsUnavailableException, PermissionDeniedException {
		// The permission is checked before the provider, so a missing permission is reported even
		// when GPS is also absent or off.
		if(!PermissionUtils.hasPermissions(context, android.Manifest.permission.ACCESS_FINE_LOCATION))
		{
			throw new PermissionDeniedException();
		}
		
		// No GPS provider at all means unavailable; a provider that is present but switched off
		// means disabled.
		if (!hasGpsProvider()) {
			throw new GpsUnavailableException();
		} else if (!isGpsEnabled()) {
			throw new GpsDisabledException();
		}
		
		// request both types of updates to the primary Listener
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		// The location request above uses 0 ms and 0 m, so every fix is delivered. stop() removes
		// both listeners, so add and remove them as a pair.
		locationManager.addGpsStatusListener(this);
	}

	/**
	 * Stops requesting GPS updates
	 */
	public void stop() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.removeGpsStatusListener(this);
		}
	}

	@Override
	public void onGpsStatusChanged(int event) {
		// Both counts start at zero on every event, so they never carry over from an earlier
		// satellite report.
		int numSatellitesUsed = 0;
		int satellitesInView = 0;

		switch (event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			hadFirstFix = true;
			hasFix = true;
			gpsData.setFix(true);
			break;
		
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			if (lastLocation != null) {
				// The fix counts as lost once the last location is 3000 ms old or older. For
				// example, a last fix at 10000 ms and now at 13500 ms gives 3500, so there is no
				// fix. Before any location arrives, hasFix keeps its earlier value.
				hasFix = (SystemClock.elapsedRealtime() - lastFixTime) < 3000;
			}
			// The fix follows hasFix, so it comes back once locations arrive again after a loss.
			gpsData.setFix(hasFix);

			// Count the satellites in view and those used in the fix
			GpsStatus status = locationManager.getGpsStatus(null);
			Iterable<GpsSatellite> satellites = status.getSatellites();
			for (GpsSatellite sv : satellites) {
				if (sv.usedInFix()){
					numSatellitesUsed++; 
				}
				
				satellitesInView++;
			}
			
			gpsData.setSatellitesUsed(numSatellitesUsed);
			gpsData.setSatellitesInView(satellitesInView);
			
			break;
		}
		
		// This runs for every status event, including types the switch ignores, so the listener
		// then gets unchanged data.
		listener.onGpsUpdate(gpsData);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null locations are dropped without touching the stored fix time.
		if (location != null) {
			// Uses elapsedRealtime so the 3000 ms test in onGpsStatusChanged measures the same
			// clock.
			lastFixTime = SystemClock.elapsedRealtime();
			lastLocation = location;
						
			// fill in the object to pass
			gpsData.setAccuracy(location.getAccuracy());
			// Coordinates are narrowed from double to float, which keeps about 7 significant
			// digits.
			gpsData.setLatitude((float) location.getLatitude());
			gpsData.setLongitude((float) location.getLongitude());
			gpsData.setAltitude((float) location.getAltitude());
			gpsData.setBearing(location.getBearing());
			gpsData.setSpeed(location.getSpeed());
			
			listener.onGpsUpdate(gpsData);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only the GPS provider is registered in start(), so only GPS changes reach these
		// callbacks.
		listener.onGpsDisabled();
	}

	@Override
	public void onProviderEnabled(String provider) {
			listener.onGpsEnabled();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Don't need to implement
	}
}
