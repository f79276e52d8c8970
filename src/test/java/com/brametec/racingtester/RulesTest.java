/*
 * Checks the conversions and settings the screens format with: heading to compass point,
 * coordinates to degrees-minutes-seconds, speed and distance units, default units from the SIM
 * country and the accuracy preference. setUp keeps the service that Host.start returns, so the
 * unit test can call loadUnitPreferences directly after each SIM change.
 */
package com.brametec.racingtester;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.brametec.racingtester.c.GpsData;
import com.brametec.racingtester.c.GpsData.DistanceUnit;
import com.brametec.racingtester.c.GpsData.SpeedUnit;
import com.brametec.racingtester.e.Settings;
import com.brametec.racingtester.f.Utils;
import com.brametec.racingtester.services.GpsServiceHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The rules the screens rest on: compass points, degrees-minutes-seconds, units and accuracy. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private Application app;
	private GpsServiceHandler service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = Host.start();
	}

	@Test
	public void compassPointsAtSectorBoundaries() {
		// Boundaries 22.5, 67.5, 112.5, 157.5, 202.5, 247.5 and 292.5 stay in the lower sector
		// while 337.5 already reads N; a heading of -1 gives an empty string.
		double[] headings = { -1, 0, 22.5, 22.6, 67.5, 67.6, 112.5, 157.5, 202.5, 247.5, 292.5, 292.6, 337.4, 337.5, 359.9 };
		String[] points = { "", "N", "N", "NE", "NE", "E", "E", "SE", "S", "SW", "W", "NW", "NW", "N", "N" };
		for (int i = 0; i < headings.length; i++)
			assertEquals("heading " + headings[i], points[i], Utils.headingToCompass(app, headings[i]));
	}

	@Test
	public void degreesMinutesSecondsKeepWholeSeconds() {
		GpsData data = new GpsData();
		data.setLatitude(40.5f); // whole seconds: 40:30:0
		data.setLongitude(-3.7038f); // -3:42:13.67987
		assertEquals("40°30'0''", data.getLatitudeDms());
		assertEquals("-3°42'13''", data.getLongitudeDms());
		data.setLatitude(40.4168f); // seconds under one: 40:25:.48523
		assertEquals("40°25'0''", data.getLatitudeDms());
		// The default locale is swapped for Spanish to show the seconds still cut to a whole
		// number where the decimal separator is a comma, and finally puts it back so later tests
		// keep theirs.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("es", "ES")); // decimal comma: -3:42:13,67987
			assertEquals("-3°42'13''", data.getLongitudeDms());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void unitConversions() {
		GpsData data = new GpsData();
		data.setSpeed(10);
		data.setAccuracy(100);
		data.setAltitude(100);
		assertEquals(10, data.getSpeed(SpeedUnit.MPS), 1e-4);
		assertEquals(36, data.getSpeed(SpeedUnit.KMH), 1e-4);
		// 1 m/s is 2.23694 mph, so 10 m/s gives 22.3694; 100 m is 328.08 ft at 3.2808 ft per metre
		// and 109.3613 yd at 1.09361 yd per metre.
		assertEquals(22.3694, data.getSpeed(SpeedUnit.MPH), 1e-4);
		assertEquals(100, data.getAccuracy(DistanceUnit.METERS), 1e-4);
		assertEquals(328.08, data.getAccuracy(DistanceUnit.FEET), 1e-3);
		assertEquals(328.08, data.getAltitude(DistanceUnit.FEET), 1e-3);
		assertEquals(100, data.getAltitude(DistanceUnit.METERS), 1e-4);
		assertEquals(36, Utils.mpsToKmh(10), 1e-4);
		assertEquals(22.3694, Utils.mpsToMph(10), 1e-4);
		assertEquals(109.3613, Utils.metersToYards(100), 1e-3);
	}

	/** With no units stored the SIM country picks them, and stores them; stored units stay. */
	@Test
	public void unitDefaultsFollowTheSimCountry() {
		// Codes match regardless of case, "GB" as "gb", and "uk" also gives imperial units; an
		// empty or other code gives km/h and meters.
		String[] countries = { "", "es", "us", "GB", "uk" };
		String[] speeds = { "km/h", "km/h", "mph", "mph", "mph" };
		String[] distances = { "meters", "meters", "feet", "feet", "feet" };
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		for (int i = 0; i < countries.length; i++) {
			// Clearing the preferences each round makes the service choose again instead of
			// keeping the previous round's units.
			PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
			shadowOf(telephony).setSimCountryIso(countries[i]);
			service.loadUnitPreferences();
			assertEquals(countries[i], speeds[i], Settings.getSpeedUnits(app));
			assertEquals(countries[i], distances[i], Settings.getDistanceUnits(app));
		}
		// Stored units survive loadUnitPreferences even though the last SIM, "uk", would pick mph.
		Settings.setSpeedUnits(app, "km/h");
		Settings.setDistanceUnits(app, "meters");
		service.loadUnitPreferences();
		assertEquals("km/h", Settings.getSpeedUnits(app));
	}

	@Test
	public void accuracySetting() {
		// With nothing stored the accuracy is 10.1 m; each listed value maps to its metres plus
		// 0.1, and an unlisted one such as "15m" falls back to 10.1.
		assertEquals(10.1f, Settings.getAccuracy(app), 0);
		String[] stored = { "5m", "30m", "10m", "15m" };
		float[] meters = { 5.1f, 30.1f, 10.1f, 10.1f };
		for (int i = 0; i < stored.length; i++) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("accuracy", stored[i]).commit();
			assertEquals(stored[i], meters[i], Settings.getAccuracy(app), 0);
		}
	}
}
