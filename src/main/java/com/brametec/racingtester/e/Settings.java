package com.brametec.racingtester.e;

import app.preferences.storage.PreferencesStore;

import android.content.Context;

public class Settings extends PreferencesStore{
	
	private static String disclaimerAcceptedKey = "DISCLAIMER_ACCEPTED";
	private static String privacyPolicyAcceptedKey = "PRIVACY_POLICY_ACCEPTED";

	/**
	 * Save disclaimer shown/accepted flag
	 * @param context
	 */
	public static boolean setDisclaimerAccepted(Context context){
		// Only ever stores true; nothing here clears the flag.
		return putBoolean(context, disclaimerAcceptedKey, true);
	}

	/**
	 * Save speed unit format preference
	 * @param context
	 * @param format
	 */
	public static boolean setSpeedUnits(Context context, String format){
		return putString(context, "speedUnits", format);
	}

	/**
	 * Store distance units format kept by user
	 * @param context
	 * @param format
	 */
	public static boolean setDistanceUnits(Context context, String format){
		return putString(context, "distanceUnits", format);
	}

	/**
	 * Check if disclaimer has been accepted by user before
	 * @param context
	 * @return
	 */
	public static boolean isDisclaimerAccepted(Context context){
		// Assigns the inherited preferences field before each read.
		preferences = getPreferences(context);

		return preferences.getBoolean(disclaimerAcceptedKey, false);
	}

	/**
	 * Get stored physical units preference for distance
	 * @param context
	 * @return
	 */
	public static String getDistanceUnits(Context context){
		preferences = getPreferences(context);

		// Unlike speed units, a missing value reads as an empty string, which loadUnitPreferences
		// treats as unset.
		return preferences.getString("distanceUnits", "");
	}

	/**
	 * Get stored physical unit preference for speed
	 * @param context
	 * @return
	 */
	public static String getSpeedUnits(Context context){
		preferences = getPreferences(context);

		return preferences.getString("speedUnits", "km/h");
	}

	/**
	 * Get stored tracking accuracy in meters as a float
	 * 
	 * @param context
	 * @return
	 */
	public static float getAccuracy(Context context){
		preferences = getPreferences(context);
		
		// Maps "5m" to 5.1 and "30m" to 30.1. Any other value, including the default "10m", gives
		// 10.1.
		String userPreference = preferences.getString("accuracy", "10m");
		
		if(userPreference.equals("5m"))
			return 5.1f;
		
		if(userPreference.equals("30m"))
			return 30.1f;

		return 10.1f;
	}
}
