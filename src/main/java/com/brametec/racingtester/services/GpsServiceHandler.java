/*
 * Bound service that turns GPS fixes into broadcasts. onBind starts a GpsTracker with this service
 * as listener, loads unit preferences and returns a LocalBinder. Through the binder, clients
 * switch logging and lap mode and capture a start point. Each update is broadcast as display text.
 * While logging, it also goes out as numeric test data and, in lap mode, as a lap event whenever
 * the fix is within 30 m of the start.
 */
package com.brametec.racingtester.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.google.android.gms.maps.model.LatLng;
import com.brametec.racingtester.gps.GpsTracker;
import com.brametec.racingtester.gps.exceptions.GpsDisabledException;
import com.brametec.racingtester.gps.exceptions.GpsUnavailableException;
import com.brametec.racingtester.gps.exceptions.PermissionDeniedException;
import com.brametec.racingtester.c.GpsData;
import com.brametec.racingtester.c.GpsData.DistanceUnit;
import com.brametec.racingtester.c.GpsData.SpeedUnit;
import com.brametec.racingtester.e.Settings;
import com.brametec.racingtester.f.Utils;

import java.text.DecimalFormat;
import java.util.Locale;

public class GpsServiceHandler extends Service implements GpsTracker.GpsListener{
	
	private final IBinder binder = new LocalBinder(); 
	
	/**
	 * Set by loadUnitPreferences; true means km/h speed and meter altitude in the display lines.
	 */
	private boolean useKmh = true, useMeters = true;
	/**
	 * Filled by captureStartPosition; both the lap check and isAtStartPoint measure from here.
	 */
	private double startLatitude, startLongitude;
	
	/**
	 * Index 0 satellites, 1 accuracy, 2 speed, 3 bearing, 4 latitude, 5 longitude, 6 altitude.
	 */
	private String[] displayLines = new String[7];
	/**
	 * Null until the first update; the step-distance calculation is skipped while it is.
	 */
	private GpsData lastPoint = null;
	/**
	 * GpsTracker hands on the same GpsData each time, so the previous point's position is kept
	 * apart.
	 */
	private double lastLatitude, lastLongitude;
	private Context context;
	private GpsTracker locationTracker;
	
	/**
	 * logging gates the test broadcasts, trackingDistance gates the step distance, and lapMode
	 * gates the start-area check.
	 */
	private boolean logging = false, trackingDistance = false, lapMode = false;
	
	/**
	 * Reused for every test broadcast: 0 accuracy in m, 1 speed in m/s, 2 step distance in m, 3
	 * elapsedRealtime in ms.
	 */
	private float[] broadcastValues = new float[4];
	
	/**
	 * Binder giving clients direct access to this service.
	 */
	public class LocalBinder extends Binder {
		public GpsServiceHandler getService() {
			return GpsServiceHandler.this;
		}
	}
	
	/**
	 * 
	 * @param state 0: disabled, 1: enabled
	 */
	private void broadcastState(int state){

		// The action and the extra key are the same string; the extra holds 0 or 1.
		Intent intent = new Intent("com.brametec.racingtester.gps state");
		intent.putExtra("com.brametec.racingtester.gps state", state);
		
		this.sendBroadcast(intent);
	}
	
	private void broadcastTestData(GpsData gps) {
		
		broadcastValues[0] = gps.getAccuracy(DistanceUnit.METERS);
		broadcastValues[1] = gps.getSpeed(SpeedUnit.MPS);
		
		// With no previous point, or with tracking off, index 2 keeps its last value because the
		// array is reused.
		if(trackingDistance && lastPoint != null){
			
			float[] distance = new float[3];
			
			// Only the distance in meters, written to the first slot, is used; the other slots
			// receive bearings.
			Location.distanceBetween(lastLatitude, lastLongitude, gps.getLatitude(), gps.getLongitude(),
					distance);
			
			broadcastValues[2] = distance[0];
		}
		
		// Time since boot in milliseconds, which wall-clock changes do not move.
		broadcastValues[3] = SystemClock.elapsedRealtime();
		
		Intent data = new Intent("com.brametec.racingtester.test data");
		data.putExtra("com.brametec.racingtester.test data", broadcastValues);
		// LatLng is parcelable, so it travels as an extra beside the float array.
		LatLng latLng = new LatLng(gps.getLatitude(), gps.getLongitude());
		data.putExtra("LATLNG", latLng);
		// The position goes to this app's own receivers alone.
		data.setPackage(getPackageName());
		
		this.sendBroadcast(data);
	}
	
	private boolean isNearStart(GpsData g){
		float[] distance = new float[3];
		
		Location.distanceBetween(startLatitude, startLongitude, g.getLatitude(), g.getLongitude(),
				distance);
		
		// The 30 m radius is inclusive, so a fix exactly 30 m away counts as near.
		return (distance[0] <= 30);
	}
	
	private void fillDisplayLines(GpsData gps){
		
		DecimalFormat df = new DecimalFormat("0.0");
		
		// Satellites used over satellites visible, e.g. "7/12".
		displayLines[0] = gps.getSatellitesUsed() + "/" + gps.getSatellitesInView();
		
		// Accuracy stays in meters whatever the unit preference; only altitude follows useMeters.
		displayLines[1] = df.format(gps.getAccuracy(DistanceUnit.METERS)) + " m";
		
		if(useKmh)
			displayLines[2] = df.format(gps.getSpeed(SpeedUnit.KMH)) + " km/h";
		else
			displayLines[2] = df.format(gps.getSpeed(SpeedUnit.MPH)) + " mph";
		
		if(gps.getBearing() != null){
			// The raw bearing in degrees followed by its compass label, e.g. 100.0 gives "100.0° "
			// plus the east label.
			displayLines[3] = gps.getBearing() + "° " + Utils.headingToCompass(context, gps.getBearing().floatValue());
		} else
			displayLines[3] = "-";
		
		displayLines[4] = gps.getLatitudeDms();
		displayLines[5] = gps.getLongitudeDms();
		
		if(useMeters)
			displayLines[6] = df.format(gps.getAltitude(DistanceUnit.METERS)) + " m";
		else
			displayLines[6] = df.format(gps.getAltitude(DistanceUnit.FEET)) + " ft";
	}
	
	private void broadcastFullData(){
		
		Intent intent = new Intent("com.brametec.racingtester.gps full data");
		intent.putExtra("com.brametec.racingtester.gps full data", displayLines);
		intent.setPackage(getPackageName());
		
		this.sendBroadcast(intent);
	}
	
	private void broadcastLapTestData(){ sendBroadcast(new Intent("com.brametec.racingtester.lap test data")); }
	
		
	private void chooseDefaultUnits(){
		
		//check for SIM country, to load default speed to kmh or mph
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// An empty or unknown SIM country falls to metric; only UK, US and GB choose mph and feet.
		boolean imperialCountry = tMgr.getSimCountryIso().toUpperCase(Locale.getDefault()).equals("UK") ||
				tMgr.getSimCountryIso().toUpperCase(Locale.getDefault()).equals("US") ||
				tMgr.getSimCountryIso().toUpperCase(Locale.getDefault()).equals("GB");
			
		if(!(imperialCountry)){
			
			Settings.setSpeedUnits(context, "km/h");
			Settings.setDistanceUnits(context, "meters");
		} else {
			
			Settings.setSpeedUnits(context, "mph");
			Settings.setDistanceUnits(context, "feet");
		}
	}
	
	@Override
	public void onGpsEnabled() { broadcastState(1); }
	
	@Override
	public void onGpsUpdate(GpsData gps) {
		
		// Satellites are refreshed before the first broadcast, so the count is current even though
		// the other lines still describe the previous fix.
		displayLines[0] = gps.getSatellitesUsed() + "/" + gps.getSatellitesInView();
		
		//previous value check
		if(!gps.isFix())
			displayLines[1] = "-";
		
		// This first broadcast carries the previous update's lines, with only the satellites and,
		// without a fix, the accuracy replaced.
		broadcastFullData();
		
		//so we only send data when we actually need it
		if(logging){
		
			// Runs before lastLatitude and lastLongitude move to this fix, so the step distance
			// spans from the previous fix to this one.
			broadcastTestData(gps);
			
			if(lapMode){
				
				if(isNearStart(gps)){
					
					broadcastLapTestData();
				}
			}
			
		}
		
		// Kept for captureStartPosition and isAtStartPoint, which read the most recent fix.
		lastPoint = gps;
		lastLatitude = gps.getLatitude();
		lastLongitude = gps.getLongitude();
		// Lines are rebuilt only after the test data has gone out, then sent again in full.
		fillDisplayLines(gps);
		
		broadcastFullData();
	}
	
	@Override
	public void onGpsDisabled() { broadcastState(0); }
	
	public void setTrackingDistance(boolean status){ trackingDistance = status; }
	
	public void setLogging(boolean status){ logging = status; }
	
	/**
	 * Load unit preferences, and set display units accordingly.
	 * Defaults are requested if non-existent 
	 */
	public void loadUnitPreferences(){
		
		String speedUnits = Settings.getSpeedUnits(context);
		
		String distanceUnits = Settings.getDistanceUnits(context);
		
		// Distance units default to an empty string, so on the first run defaults are written from
		// the SIM country and read back.
		if(speedUnits.equals("") || !(speedUnits.equals("km/h") || speedUnits.equals("mph")) ||
				distanceUnits.equals("") || !(distanceUnits.equals("meters") || distanceUnits.equals("feet"))){
			
			chooseDefaultUnits();
			
			//reload with defaults
			speedUnits = Settings.getSpeedUnits(context);
			distanceUnits = Settings.getDistanceUnits(context);
		}
		
		// Any value other than "km/h" here can only be "mph", since other values were replaced
		// above.
		if(speedUnits.equals("km/h"))
			useKmh = true;
		else
			useKmh = false;
		
		
		if(distanceUnits.equals("meters"))
			useMeters = true;
		else
			useMeters = false;
	}
	
	public void setLapMode(boolean status){
		// Lap mode needs step distances, so switching it also switches distance tracking.
		setTrackingDistance(status);
		lapMode = status;
	}
	
	public double[] captureStartPosition(){
		
		// Needs at least one update first, since it reads lastPoint.
		startLatitude = lastPoint.getLatitude();
		startLongitude = lastPoint.getLongitude();
			
		return new double[]{lastPoint.getLatitude(), lastPoint.getLongitude()};
	}
	
	public boolean isAtStartPoint(){
		
		float[] distance = new float[3];
		
		// The same 30 m test as the lap check, measured against the latest fix.
		Location.distanceBetween(startLatitude, startLongitude, lastPoint.getLatitude(), lastPoint.getLongitude(),
				distance);
		
		return (distance[0] <= 30);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		context = this;
		
		//start location listener
		locationTracker = new GpsTracker(context, this);
						
		try {
			// If the tracker cannot start, onBind returns null and the client gets no binder.
			locationTracker.start();
		} catch (PermissionDeniedException | GpsUnavailableException | GpsDisabledException e) {
			
			return null;
		}
		
		// Runs after context is set, because Settings reads preferences through it.
		loadUnitPreferences();
		
		return binder;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		context = this;
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// Stops the tracker created in onBind.
		locationTracker.stop();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		return super.onUnbind(intent);
	}
}
