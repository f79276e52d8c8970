/*
 * Robolectric tests that open each driving test from Main's buttons, feed it GPS fixes through
 * Host, then check the TestResult screen's intent extras, goal rows, map and saved database rows.
 * The helpers share state: lat and lon hold the last fix, and shown holds the open test screen's
 * controller so result() can pause and stop it. Time moves only by explicit looper idles, so the
 * gaps between fixes are exact. The default time zone is kept and restored because one test
 * changes it.
 */
package com.brametec.racingtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brametec.racingtester.c.Goal;
import com.brametec.racingtester.db.AccelerationDbAdapter;
import com.brametec.racingtester.db.CircuitDbAdapter;
import com.brametec.racingtester.db.DecelerationDbAdapter;
import com.brametec.racingtester.e.Settings;
import com.brametec.racingtester.f.Utils;
import com.brametec.racingtester.ui.activities.Main;
import com.brametec.racingtester.ui.activities.TestResult;
import com.brametec.racingtester.ui.activities.tests.AccelerationTest;
import com.brametec.racingtester.ui.activities.tests.CircuitTest;
import com.brametec.racingtester.ui.activities.tests.DecelerationTest;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.TimeZone;

/** The three tests, run from Main on the location data the service sends, to their results. */
@RunWith(RobolectricTestRunner.class)
public class DrivingTestsTest {

	/**
	 * 111195 m per degree of latitude turns meters north into degrees: 40 m is 40 / 111195, about
	 * 0.00036 degrees.
	 */
	private static final double START_LAT = 40.0, START_LON = -3.0, METERS_PER_DEGREE = 111195;

	/**
	 * Position of the last fix; drive() steps north from it and fixAt() replaces it.
	 */
	private double lat = START_LAT, lon = START_LON;

	/** The screen that open() started, which leaves for its result as the system would leave it. */
	private ActivityController<? extends Activity> shown;

	/**
	 * Taken when the test instance is made, before any test changes it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		// Host.start grants location, enables the GPS provider and answers bindService with a real
		// service; the executor override runs each AsyncTask on the calling thread, so its result
		// is there when the call returns.
		Host.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Main's button opens the screen, which the host then starts with its service bound. */
	private <T extends Activity> T open(int button, Class<T> screen) {
		// A fresh Main is built each time; the started intent must name the expected screen, and
		// the screen is built from that intent so it gets its extras.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		shown = Robolectric.buildActivity(screen, intent).setup();
		// Runs what setup posted, such as the service connection callback that turns logging on.
		idle(Duration.ZERO);
		return screen.cast(shown.get());
	}

	private static void idle(Duration duration) {
		// Moves the paused main looper's clock forward and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Some milliseconds later, a fix at this position. */
	private void fixAt(long millis, double latitude, double longitude, double speed, float accuracy) {
		idle(Duration.ofMillis(millis));
		lat = latitude;
		lon = longitude;
		Host.fix(lat, lon, (float) speed, accuracy);
	}

	/** One second later, a fix moved north by speed x 1 s; returns the step the service measures. */
	private double drive(double speed, float accuracy) {
		// The step is measured between the old and new positions rather than taken as speed, so
		// sums of steps follow the fixes actually sent; at 40 m/s it comes out close to 40 m.
		double before = lat;
		fixAt(1000, lat + speed / METERS_PER_DEGREE, lon, speed, accuracy);
		float[] step = new float[1];
		Location.distanceBetween((float) before, (float) lon, (float) lat, (float) lon, step);
		return step[0];
	}

	private <T extends Activity> T result(Activity test) {
		// The test screen must have started TestResult and be finishing; shown is paused and
		// stopped as leaving would, and 10 s of looper time let the result screen's delayed work
		// run.
		Intent intent = shadowOf(test).getNextStartedActivity();
		assertEquals(TestResult.class.getName(), intent.getComponent().getClassName());
		assertTrue(test.isFinishing());
		shown.pause().stop();
		@SuppressWarnings("unchecked")
		T result = (T) Robolectric.buildActivity(TestResult.class, intent).setup().get();
		idle(Duration.ofSeconds(10));
		return result;
	}

	private static void click(AlertDialog dialog, int button) {
		// Runs whatever the click posted before returning.
		dialog.getButton(button).performClick();
		idle(Duration.ZERO);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void accelerationInMphReachesEveryGoalAndIsSaved() {
		// With mph and feet, IN_METERS comes out false and distance results are in yards.
		Settings.setSpeedUnits(RuntimeEnvironment.getApplication(), "mph");
		Settings.setDistanceUnits(RuntimeEnvironment.getApplication(), "feet");
		AccelerationTest test = open(R.id.bTestAccel, AccelerationTest.class);

		test.findViewById(R.id.bStop).performClick();
		assertEquals(test.getString(R.string.test_not_started), ShadowToast.getTextOfLatestToast());

		// A run past the 1/4 mi, then the screen is left and comes back: its marks are cleared.
		drive(0, 4);
		// Twelve seconds at 40 m/s is about 480 m, past the 402 m mark.
		for (int i = 0; i < 12; i++)
			drive(40, 4);
		View quarterMile = test.findViewById(R.id.tvDistance1);
		assertEquals(test.getResources().getColor(R.color.goalReached), ((ColorDrawable) quarterMile.getBackground()).getColor());
		shown.pause().resume();
		idle(Duration.ZERO);
		assertEquals(test.getResources().getColor(R.color.goalDefault), ((ColorDrawable) quarterMile.getBackground()).getColor());
		// Kept so the run below can be checked for new tone generators.
		int generators = Host.toneGenerators;

		// A still fix at 30 m accuracy leaves the screen waiting for accuracy, a moving one at 4 m
		// waiting for a stop, and a still one at 4 m ready.
		drive(0, 30);
		assertEquals(test.getString(R.string.dlgWaitingAccuracy), text(test, R.id.tvStatus));
		drive(3, 4);
		assertEquals(test.getString(R.string.dlgWaitingForStopped), text(test, R.id.tvStatus));
		drive(0, 4);
		assertEquals(test.getString(R.string.ready_to_start), text(test, R.id.tvStatus));

		// Starts on the first moving fix; from then on 4 m/s more each second, up to 40 m/s.
		drive(4, 4);
		double meters = 0, quarterMileTime = 0, metersAt10s = 0;
		// Speeds run 8, 12, ... up to 40 m/s at elapsed 9, so the sum is 216 m there, 256 m at 10
		// s and 416 m at 14 s, which makes quarterMileTime 14. The loop ends when the screen
		// finishes itself or after 60 s.
		for (int elapsed = 1; !test.isFinishing() && elapsed < 60; elapsed++) {
			meters += drive(Math.min(4 * (elapsed + 1), 40), 4);
			if (quarterMileTime == 0 && meters > 402)
				quarterMileTime = elapsed;
			if (metersAt10s == 0 && elapsed >= 10)
				metersAt10s = meters;
		}
		TestResult result = result(test);
		// Every beep of the run comes from one tone generator.
		assertTrue(Host.toneGenerators - generators <= 1);

		// The position and speed go to this app's own receivers alone.
		int located = 0;
		// Every broadcast carrying a position must name this package, and at least one must have
		// been sent.
		for (Intent sent : shadowOf(result.getApplication()).getBroadcastIntents())
			if (sent.hasExtra("LATLNG") || sent.hasExtra("com.brametec.racingtester.gps full data")) {
				assertEquals(result.getPackageName(), sent.getPackage());
				located++;
			}
		assertTrue(located > 0);

		Intent intent = result.getIntent();
		// 1 is the acceleration test here; the braking test expects 2 and the circuit 3.
		assertEquals(1, intent.getIntExtra("TEST_TYPE", 0));
		assertFalse(intent.getBooleanExtra("IN_METERS", true));
		float[] speedTimes = intent.getFloatArrayExtra("speedGoalsTime");
		// The four speed goals are met in order, each later than the one before.
		for (int i = 1; i < 4; i++)
			assertTrue(speedTimes[i] > speedTimes[i - 1]);
		// The distance goals are in meters (1/4 mi = 402 m), the results in yards.
		assertEquals(quarterMileTime, intent.getFloatArrayExtra("distanceGoalsTime")[0], 0.5);
		assertEquals(Utils.metersToYards((float) metersAt10s), intent.getFloatArrayExtra("timeGoalsDistance")[0], 0.5);

		ListView rows = result.findViewById(R.id.listGoals);
		// Row 1 holds the first speed goal and row 10 the 1/4 mi goal.
		Goal first = (Goal) rows.getAdapter().getItem(1);
		assertEquals("0 - 30 mph", first.getGoalText());
		assertEquals(Utils.TIME_FORMAT.format(speedTimes[0]) + " s", first.getFirstResult());
		assertTrue(((Goal) rows.getAdapter().getItem(10)).getSecondResult().endsWith(" s"));
		assertEquals("1/4 mi", ((Goal) rows.getAdapter().getItem(10)).getGoalText());
		// The two results of a row keep a gap between them.
		View row = rows.getChildAt(1);
		// Needs the list laid out, which setup and the 10 s idle in result() provide.
		assertTrue(row.findViewById(R.id.tvResult2).getLeft() > row.findViewById(R.id.tvResult1).getRight());
		ArrayList<LatLng> route = intent.getParcelableArrayListExtra("ROUTE");
		GoogleMap map = MapProbe.map((SupportMapFragment) result.getFragmentManager().findFragmentById(R.id.map));
		assertEquals(route.size(), MapProbe.lines(map));
		// The map mode menu item switches the map to satellite.
		result.onOptionsItemSelected(new RoboMenuItem(R.id.mapMode));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

		// The address lookup finds nothing offline, so the date and time name the result.
		result.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(dialog).getView();
		// The name field comes prefilled; it is replaced, and the positive button saves and
		// finishes the screen.
		assertFalse(name.getText().toString().isEmpty());
		name.setText("Quarter mile");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(result.isFinishing());

		AccelerationDbAdapter db = new AccelerationDbAdapter(result).open();
		Cursor saved = db.fetchAll();
		assertTrue(saved.moveToFirst());
		assertEquals("Quarter mile", saved.getString(saved.getColumnIndex("comment")));
		// time_125 holds the last speed goal's time, and the route string parses back to as many
		// points, the sixth one matching.
		assertEquals(speedTimes[3], saved.getFloat(saved.getColumnIndex("time_125")), 0.001);
		assertEquals(0, saved.getInt(saved.getColumnIndex("IN_METERS")));
		ArrayList<LatLng> stored = Utils.parseRoute(saved.getString(saved.getColumnIndex("route")));
		assertEquals(route.size(), stored.size());
		assertEquals(route.get(5).latitude, stored.get(5).latitude, 1e-9);
		saved.close();
		db.close();
	}

	@Test
	public void brakingTimesEachBandPassedFromAboveInEitherUnit() {
		// Both passes share one app, so the settings and the braking table carry over from the
		// first pass to the second.
		for (String unit : new String[] { "km/h", "mph" }) {
			boolean kmh = unit.equals("km/h");
			Settings.setSpeedUnits(RuntimeEnvironment.getApplication(), unit);
			DecelerationTest test = open(R.id.bTestBrake, DecelerationTest.class);
			drive(0, 4);
			test.findViewById(R.id.bStop).performClick();
			assertEquals(test.getString(R.string.test_not_started), ShadowToast.getTextOfLatestToast());

			// Home during the test asks first; No keeps the screen open.
			test.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
			assertFalse(test.isFinishing());

			// 2 s apart, in km/h: 216, 180 (200-150), 120 (150-100), back up to 180, 120 again, 70, 30, 0;
			// in mph the same bands: 134, 112 (120-90), 75 (90-60), 112, 75, 43, 19, 0.
			double[] speeds = { 60, 50, 33.3, 50, 33.3, 19.4, 8.3, 0 };
			double[] steps = new double[speeds.length];
			for (int i = 0; i < speeds.length; i++) {
				// This idle plus drive's own second puts the fixes 2 s apart; the speeds are in
				// m/s, times 3.6 for km/h.
				idle(Duration.ofSeconds(1));
				steps[i] = drive(speeds[i], 4);
			}
			test.findViewById(R.id.bStop).performClick();
			TestResult result = result(test);

			Intent intent = result.getIntent();
			assertEquals(2, intent.getIntExtra("TEST_TYPE", 0));
			assertEquals(kmh, intent.getBooleanExtra("IN_METERS", !kmh));
			float[] times = intent.getFloatArrayExtra("speedGoalsTime");
			float[] distances = intent.getFloatArrayExtra("speedGoalsDistance");
			// Speeding back up abandons the band being timed: the second band counts from its second entry.
			for (int band = 0; band < 4; band++)
				assertEquals(2, times[band], 0.1);
			// Converts measured meters to the result unit, 1 for km/h and yards otherwise; index 3
			// is the band listed first.
			double perMeter = kmh ? 1 : Utils.metersToYards(1);
			assertEquals(steps[2] * perMeter, distances[3], 0.01);
			assertEquals(steps[5] * perMeter, distances[2], 0.01);

			ListView rows = result.findViewById(R.id.listGoals);
			// Five rows: the four bands from the top one down, then 100 - 0 or 60 - 0.
			assertEquals(5, rows.getAdapter().getCount());
			Goal first = (Goal) rows.getAdapter().getItem(0);
			assertEquals((kmh ? "200 - 150 " : "120 - 90 ") + unit, first.getGoalText());
			assertEquals(Utils.NUMBER_FORMAT.format(distances[3]) + (kmh ? " m" : " yd"), first.getSecondResult());
			assertEquals((kmh ? "100 - 0 " : "60 - 0 ") + unit, ((Goal) rows.getAdapter().getItem(4)).getGoalText());

			// Home on a fresh result asks to save; no leaves it unsaved.
			result.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
			assertTrue(result.isFinishing());
		}
		DecelerationDbAdapter db = new DecelerationDbAdapter(RuntimeEnvironment.getApplication()).open();
		// Neither pass saved, so the table is still empty.
		assertEquals(0, db.getCount());
		db.close();
	}

	@Test
	public void circuitCountsLapsFromTheStartPointAndSavesItInEitherUnit() {
		// Lap times are durations, whatever the device's time zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		for (String unit : new String[] { "km/h", "mph" }) {
			boolean kmh = unit.equals("km/h");
			Settings.setSpeedUnits(RuntimeEnvironment.getApplication(), unit);
			CircuitTest test = open(R.id.bTestLap, CircuitTest.class);
			Button button = test.findViewById(R.id.bStartStop);
			// Start stays disabled until the first fix arrives; that fix is at the start point,
			// which the saved circuit keeps.
			assertFalse(button.isEnabled());
			fixAt(1000, START_LAT, START_LON, 0, 4);
			assertTrue(button.isEnabled());
			button.performClick();
			assertEquals(test.getString(R.string.bStop), button.getText().toString());

			// Two laps out 400 m north and back, the first in 42 s, the second in 32 s.
			fixAt(1000, START_LAT + 5 / METERS_PER_DEGREE, START_LON, 10, 4);
			for (int lap = 0; lap < 2; lap++) {
				// Each lap is 20 fixes, 10 steps of 40 m out to 400 m and 10 back, so 800 m; 20 x
				// 2.1 s gives 42 s and 20 x 1.6 s gives 32 s.
				int millis = lap == 0 ? 2100 : 1600;
				for (int i = 1; i <= 10; i++)
					fixAt(millis, START_LAT + 40 * i / METERS_PER_DEGREE, START_LON, 20, 4);
				for (int i = 9; i >= 0; i--)
					fixAt(millis, START_LAT + 40 * i / METERS_PER_DEGREE, START_LON, 20, 4);
			}
			assertEquals("2", text(test, R.id.tvLaps));
			// The best lap, 32 s, is shown as minutes and seconds.
			assertEquals("00:32", text(test, R.id.tvBestTime));
			button.performClick();
			TestResult result = result(test);

			Intent intent = result.getIntent();
			assertEquals(3, intent.getIntExtra("TEST_TYPE", 0));
			assertEquals(2, intent.getIntExtra("laps", 0));
			// 20 m/s is 72 km/h, about 44.7 mph, read back as 44.
			assertEquals(kmh ? 72 : 44, intent.getIntExtra("maxSpeed", 0));
			int length = intent.getIntExtra("lapDistance", 0);
			// The lap length is 800 m, or its yards in mph, within 25.
			assertEquals(kmh ? 800 : Utils.metersToYards(800), length, 25);
			assertEquals(32, intent.getLongExtra("bestLapTime", 0) / 1000);
			ListView rows = result.findViewById(R.id.listGoals);
			String lengthRow = result.getString(R.string.lcircuitLength) + " " + length + (kmh ? " m" : " yd");
			assertTrue(RecordsTest.names(rows).contains(lengthRow));

			// Saved with no name: the date and time name it, at the start point.
			result.onOptionsItemSelected(new RoboMenuItem(R.id.save));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(" ");
			click(dialog, DialogInterface.BUTTON_POSITIVE);
		}
		CircuitDbAdapter db = new CircuitDbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor saved = db.fetchAll();
		// The rows are expected in the order the passes saved them: km/h first with IN_METERS 1,
		// then mph with 0.
		for (int inMeters = 1; inMeters >= 0; inMeters--) {
			assertTrue(saved.moveToNext());
			assertEquals(START_LAT, saved.getDouble(saved.getColumnIndex("latitude")), 1e-5);
			assertEquals(START_LON, saved.getDouble(saved.getColumnIndex("longitude")), 1e-5);
			assertTrue(saved.getString(saved.getColumnIndex("comment")).matches(".*\\d.*\\d+:\\d\\d.*"));
			assertEquals(inMeters, saved.getInt(saved.getColumnIndex("IN_METERS")));
		}
		saved.close();
		db.close();
	}

	@Test
	public void refusedLocationPermissionOffersToAskAgainOrTheSettings() {
		Application app = RuntimeEnvironment.getApplication();
		// Denied before the screen opens, so its onCreate asks with request code 1 and the content
		// stays hidden.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AccelerationTest test = open(R.id.bTestAccel, AccelerationTest.class);
		assertEquals(1, shadowOf(test).getLastRequestedPermission().requestCode);
		assertEquals(View.GONE, test.findViewById(R.id.content).getVisibility());

		String[] permission = { Manifest.permission.ACCESS_FINE_LOCATION };
		int[] denied = { PackageManager.PERMISSION_DENIED };
		// While a rationale should show, the error text appears and its button asks again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission[0], true);
		test.onRequestPermissionsResult(1, permission, denied);
		assertEquals(test.getString(R.string.locationPermissionDenied), text(test, R.id.tvError));
		shadowOf(test).getLastRequestedPermission();
		test.findViewById(R.id.bErrorAction).performClick();
		assertEquals(permission[0], shadowOf(test).getLastRequestedPermission().requestedPermissions[0]);

		// Once no rationale should show, the button opens this app's details in the system
		// settings instead.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission[0], false);
		test.onRequestPermissionsResult(1, permission, denied);
		test.findViewById(R.id.bErrorAction).performClick();
		Intent settings = shadowOf(test).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
	}
}
