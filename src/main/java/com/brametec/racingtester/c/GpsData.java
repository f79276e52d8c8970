package com.brametec.racingtester.c;

import android.location.Location;

/**
 * Speed is held in meters per second, and the fix's accuracy and altitude in meters; the getters
 * convert on request.
 */
public class GpsData {
	
	public enum DistanceUnit {
		METERS,
		FEET
	};
	
	public enum SpeedUnit {
		KMH,
		MPH,
		MPS	//meters per second
	};
	
	/**
	 * Coordinates are floats, so about seven significant digits survive even though the getters
	 * return double.
	 */
	private float speed, altitude, latitude, longitude;
	private float bearing;
	private float accuracy;
	private int satellitesUsed, satellitesInView;
	private boolean fix;
	
	public float getAccuracy(DistanceUnit unit){
		float accuracyResult = accuracy;
		
		switch(unit){
		
			// Meters to feet: 100 m gives 328.08 ft.
			case FEET:
				
				//m = ft/3.2808
				accuracyResult = (float) (accuracyResult*3.2808);
				break;
				
			case METERS:
				//keep as is
				break;
		}
		
		return accuracyResult;
	}
	
	public float getSpeed(SpeedUnit unit){
		float speedResult = speed;
		
		switch(unit){
		
			case MPS:
				//keep as is
				break;
			
			// 10 m/s gives 36 km/h here, and about 22.37 mph under MPH.
			case KMH:
				//m/s = km/h*0.27778
				speedResult = (float) (speedResult*3.6);
				break;
				
			case MPH:
				//m/s = mph / 2.23693629205
				speedResult = (float) (speedResult*2.23693629205);
				break;
		}
		
		return speedResult;
	}
	
	public int getSatellitesUsed() {
		return satellitesUsed;
	}

	public double getLatitude() {
		
		return latitude;
	}
	
	public String getLatitudeDms(){
		
		return toDms(latitude);
	}

	public double getLongitude() {
		
		return longitude;
	}

	public String getLongitudeDms(){
		
		return toDms(longitude);
	}
	
	public double getAltitude(DistanceUnit unit) {
		double altitudeResult = altitude;

		switch(unit){
			
			case METERS:
				//keep as is
				break;
			case FEET:
				//m = ft/3.2808
				altitudeResult = altitudeResult * 3.2808;
				break;
		}
		
		return altitudeResult;
	}

	public int getSatellitesInView() {
		return satellitesInView;
	}

	/**
	 * Location.convert gives degrees:minutes:seconds. The colons become degree and minute marks,
	 * the decimal point or comma becomes a double quote, and the cut drops fractional seconds.
	 * Whole seconds come without a decimal mark, so they get their double quote appended instead.
	 */
	private String toDms(double coord){
		String result = Location.convert(coord, Location.FORMAT_SECONDS).replaceFirst(":", "°").replaceFirst(":",
				"'").replaceFirst("\\.", "''").replaceFirst(",", "''");
		
		//return everything up to the last quote mark (included), or whole seconds with their mark
		result = result.contains("''") ? result.substring(0, result.lastIndexOf('\'')+1) : result + "''";
		return result;
	}
	
	public void setSatellitesUsed(int satellitesUsed) {
		this.satellitesUsed = satellitesUsed;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	/**
	 * Autoboxes the primitive field, so the result is never null.
	 */
	public Float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setSatellitesInView(int satellitesInView) {
		this.satellitesInView = satellitesInView;
	}

	public boolean isFix() {
		return fix;
	}
	
	public void setFix(boolean fix){
		this.fix = fix;
	}
}
