/*
 * Static helpers for unit conversion, screen density scaling, compass labels, address lookup,
 * route JSON parsing, beeps and a network check. The methods stand alone, except that
 * reverseGeocode calls isNetworkAvailable first and playBeep goes through playTone's shared
 * generator.
 */
package com.brametec.racingtester.f;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.model.LatLng;
import com.brametec.racingtester.R;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	
	public static DecimalFormat NUMBER_FORMAT = new DecimalFormat("0.0");
	public static DecimalFormat TIME_FORMAT = new DecimalFormat("0.00");
	
    public static float metersToYards(float distanceMeters){
    	
    	// One meter is about 1.0936 yards, so 100 m gives 109.36.
    	return (float)(distanceMeters*1.093613298);
    }
    
    public static float mpsToKmh(float speed){
    	
    	return speed * 3.6f;
    }
    
    public static float mpsToMph(float speed){
    	
    	// One meter per second is about 2.2369 mph, so 10 m/s gives about 22.4 mph.
    	return speed * 2.2369363f;
    }
    
	public static int dpToPx(Context c, int dp){
		
		final float scale = c.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5.
		return (int) (dp * scale + 0.5f);
	}
	
	public static String headingToCompass(Context context, double heading){
		
		String result = "";
		
		// Each direction covers a 45-degree sector centred on it, and north wraps across 0. Edges
		// such as 22.5 and 67.5 go to the sector before them, while 337.5 already counts as north.
		// A negative heading matches nothing and returns an empty string.
		if((heading >= 0 && heading <= 22.5)||(heading >= 337.5))
			result = result + context.getResources().getString(R.string.N);
		else if(heading > 22.5 && heading <= 67.5)
			result = result + context.getResources().getString(R.string.NE);
		else if(heading > 67.5 && heading <= 112.5)
			result = result + context.getResources().getString(R.string.E);
		else if(heading > 112.5 && heading <= 157.5)
			result = result + context.getResources().getString(R.string.SE);
		else if(heading > 157.5 && heading <= 202.5)
			result = result + context.getResources().getString(R.string.S);
		else if(heading > 202.5 && heading <= 247.5)
			result = result + context.getResources().getString(R.string.SW);
		else if(heading > 247.5 && heading <= 292.5)
			result = result + context.getResources().getString(R.string.W);
		else if(heading > 292.5 && heading <= 337.5)
			result = result + context.getResources().getString(R.string.NW);
		
		return result;
	}
	
	public static String reverseGeocode(Context c, double[] latLng){
		
		Geocoder geocoder = null;
		String result = "";
		
		// Without a network no lookup is tried, and the date-time fallback below is used.
		if(isNetworkAvailable(c)){
			
			geocoder = new Geocoder(c, Locale.getDefault());
			
			List<Address> addresses = null;
			
			try {
				// Index 0 is read as the latitude and index 1 as the longitude.
				addresses = geocoder.getFromLocation(
					latLng[0], 
					latLng[1], 
					// get just a single address
					1);
				
			} catch (IOException ioException) {
			
			}
			
			if (addresses != null && addresses.size() > 0) {
	
				result = addresses.get(0).getFeatureName();
				
				// A feature name shorter than three characters falls back to the street, and a
				// missing street falls back to the locality.
				if(result == null || result.length() < 3){
					result = addresses.get(0).getThoroughfare();
					
					if(result == null)
						result = addresses.get(0).getLocality();
				}
			}
		}
		
		// With no usable name, the current local date and time in short format label the place
		// instead.
		if(result == null || result.equals("")){
			Date now = new Date(System.currentTimeMillis());
			
			result = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(now);
			
			result = result + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(now);
		}
		
		return result;
	}
	
	/**
	 * JSON route parser
	 * @param jsonData
	 */
	public static ArrayList<LatLng> parseRoute(String jsonData){
		
		JSONArray routeArray = null;
		ArrayList<LatLng> route = null;
		
		// Expects an object whose "route" array holds objects with "lat" and "long" numbers. A
		// parse error before the list exists returns null, while one inside the loop returns the
		// points read so far.
		try {
			//get array for 'route'
			routeArray = (new JSONObject(jsonData))
			.getJSONArray("route");
			
			route = new ArrayList<LatLng>();
			
			for(int i=0; i<routeArray.length(); i++){
				
				JSONObject currentCoordinates = routeArray.getJSONObject(i);
				
				route.add(new LatLng(currentCoordinates.getDouble("lat"),
						currentCoordinates.getDouble("long")));
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return route;
	}
	
	public static void playBeep(){
		
		playTone(ToneGenerator.TONE_PROP_BEEP);
	}
	
	/** One generator serves every tone, so its native audio resources are taken once. */
	private static ToneGenerator toneG;
	
	public static void playTone(int tone){
		// Built lazily on first use, on the system stream at full volume.
		if(toneG == null)
			toneG = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		toneG.startTone(tone);
	}
	
	public static boolean isNetworkAvailable(Context c) {
		
		// Reports true only when a connectivity manager exists and its active network is present,
		// connected and available.
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
		
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
			if (activeNetwork == null) {
			
				return false;
			} else if (!activeNetwork.isConnected()) {
			
				return false;
			} else {
			
				if (!activeNetwork.isAvailable())
				    return false;
			}
		} else {
		
			return false;
		}
		
		return true;
	}
}
