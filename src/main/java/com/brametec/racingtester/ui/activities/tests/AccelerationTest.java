/*
 * Runs a standing-start acceleration run from the location updates that the receiver built in
 * createReceiver gets. Each update carries an accuracy, a speed in m/s and a distance step. While
 * idle, an update with a good enough fix and the car stopped arms the run, and startTest then
 * fires on the first update above 1 speed unit. During the run each update records when four speed
 * goals, three time goals and two distance goals are first passed, each kind in order. finishTest
 * runs from the stop button or once every goal is passed and hands the recorded arrays and the
 * route to TestResult; onResume clears all of it.
 */
package com.brametec.racingtester.ui.activities.tests;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.brametec.racingtester.R;
import com.brametec.racingtester.e.Settings;
import com.brametec.racingtester.f.Constants;
import com.brametec.racingtester.f.Utils;
import com.brametec.racingtester.ui.activities.Main;
import com.brametec.racingtester.ui.activities.TestResult;
import com.brametec.racingtester.ui.activities.base.BaseTestActivity;

import lib.permissions.util.PermissionUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AccelerationTest extends BaseTestActivity {

	private TextView errorText;
	private Button errorActionButton;
	private RelativeLayout contentLayout;
	private TextView speedText, distanceText, secondsText, statusText;
	private Button stopButton;
	
	/**
	 * Set by the first speed update, which swaps the progress bar for the speed readout; it is
	 * never cleared again in this class.
	 */
	protected boolean speedReceived = false;

	// Speed goals
	private TextView[] speedGoalTexts = new TextView[4];
	/**
	 * Replaced in onCreate by the metric or imperial constant array; only its first four entries
	 * are read.
	 */
	private int[] speedGoals = new int[4];
	/**
	 * Elapsed seconds at which each speed goal was passed; an entry stays 0 if that goal is never
	 * reached, and finishTest sends all four entries.
	 */
	private float[] speedGoalTimes = new float[4];
	/**
	 * Distance at which each speed goal was passed, in metres for metric runs and in yards for
	 * imperial ones.
	 */
	private float[] speedGoalDistances = new float[4];
	/**
	 * Goals of each kind are passed strictly in order: the index only moves forward, one step per
	 * update, so a single update marks at most one goal of each kind.
	 */
	private int nextSpeedGoal = 0;

	// Time goals
	private TextView[] timeGoalTexts = new TextView[3];
	/**
	 * Seconds after the start, set to 10, 20 and 30 in onCreate.
	 */
	private int[] timeGoals = new int[3];
	private float[] timeGoalDistances = new float[3];
	private float[] timeGoalSpeeds = new float[3];
	private int nextTimeGoal = 0;

	// Distance goals
	private TextView[] distanceGoalTexts = new TextView[2];
	/**
	 * Compared against the running total in metres, not against the shown value.
	 */
	private int[] distanceGoals = new int[2];
	private float[] distanceGoalSpeeds = new float[2];
	private float[] distanceGoalTimes = new float[2];
	private int nextDistanceGoal = 0;

	// Test variables
	private boolean readyToStart = false;
	/**
	 * Wall-clock milliseconds when the run began; every elapsed time is the current time minus
	 * this value.
	 */
	private long startTime = 0;
	private boolean useMetric = true;
	private float distanceTravelled = 0;
	/**
	 * Created in startTest and handed to TestResult; it stays null until the first run starts.
	 */
	private ArrayList<LatLng> route = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acceleration_test);
		loadAd("ACCELERATION_TEST_AD_UNIT_ID", R.id.adLayout);

		errorText = findViewById(R.id.tvError);
		errorActionButton = findViewById(R.id.bErrorAction);
		contentLayout = findViewById(R.id.content);

		speedText = findViewById(R.id.tvSpeed);
		distanceText = findViewById(R.id.tvDistance);
		secondsText = findViewById(R.id.tvSeconds);
		speedGoalTexts[0] = findViewById(R.id.tvSpeed1);
		speedGoalTexts[1] = findViewById(R.id.tvSpeed2);
		speedGoalTexts[2] = findViewById(R.id.tvSpeed3);
		speedGoalTexts[3] = findViewById(R.id.tvSpeed4);
		timeGoals[0] = 10;
		timeGoals[1] = 20;
		timeGoals[2] = 30;
		timeGoalTexts[0] = findViewById(R.id.tvSeconds1);
		timeGoalTexts[1] = findViewById(R.id.tvSeconds2);
		timeGoalTexts[2] = findViewById(R.id.tvSeconds3);
		distanceGoalTexts[0] = findViewById(R.id.tvDistance1);
		distanceGoalTexts[1] = findViewById(R.id.tvDistance2);
		statusText = findViewById(R.id.tvStatus);
		stopButton = findViewById(R.id.bStop);

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishTest();
			}
		});

		String units = Settings.getSpeedUnits(this);
		// Any unit string other than "km/h" is treated as imperial.
		useMetric = units.equals("km/h");
		final TextView tvSpeedUnits = findViewById(R.id.tvSpeedUnits);
		tvSpeedUnits.setText(units);

		// The distance goal labels are fixed text here, while the speed labels come from the
		// chosen array below.
		if (useMetric) {
			speedGoals = Constants.pacingBandsMetric;
			distanceGoals = Constants.distanceRangesMetric;
			distanceGoalTexts[0].setText("500 m");
			distanceGoalTexts[1].setText("1000 m");
		} else {
			speedGoals = Constants.pacingBandsImperial;
			distanceGoals = Constants.distanceRangesImperial;
			distanceGoalTexts[0].setText("1/4 mi");
			distanceGoalTexts[1].setText("1/2 mi");
		}

		// Requires each speed goal array to hold at least four entries.
		for (int i = 0; i < 4; i++)
			speedGoalTexts[i].setText(speedGoals[i] + "");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gps_status, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case android.R.id.home:
			// While a run is in progress, leaving needs confirmation; otherwise CLEAR_TOP brings
			// back an existing Main instead of stacking a new one.
			if (testRunning)
				confirmExit();
			else {
				// Return to Main.java
				Intent i = new Intent(this, Main.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}

			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request code 1 matches the code that the error button below sends again.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
				contentLayout.setVisibility(View.GONE);
				errorText.setVisibility(View.VISIBLE);
				errorActionButton.setVisibility(View.VISIBLE);

				// Permission denied. Try to ask for permission again and check
				// if has been permanently denied
				if (!shouldShowRequestPermissionRationale(permissions[0])) {
					permissionDeniedForever = true;
					
					// User checked "never ask again".
					errorText.setText(R.string.locationPermissionDenied);
					errorActionButton.setText(R.string.config);
					errorActionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Sending to the application settings
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", context.getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
						}
					});
				} else {
					// User has not checked "never ask again".
					errorText.setText(R.string.locationPermissionDenied);
					errorActionButton.setText(R.string.config);
					errorActionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
									1);
						}
					});
				}
			}

			return;
		}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The permission is checked again on every resume, so granting it in settings and coming
		// back shows the test content.
		if (PermissionUtils.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			contentLayout.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.GONE);
			errorActionButton.setVisibility(View.GONE);
		} else {
			contentLayout.setVisibility(View.GONE);
			errorText.setVisibility(View.VISIBLE);
			errorActionButton.setVisibility(View.VISIBLE);
		}

		// Each resume starts from a blank, unarmed state: labels, goal results and goal indices
		// are cleared, and the run has to be armed again.
		this.readyToStart = false;
		this.testRunning = false;

		speedText.setText("0");

		if (useMetric)
			distanceText.setText("0 m");
		else
			distanceText.setText("0 yd");

		secondsText.setText("0.0");

		for (int i = 0; i < 4; i++) {
			speedGoalTexts[i].setBackgroundColor(defaultColor);

			speedGoalTimes[i] = 0;
			speedGoalDistances[i] = 0;
		}

		for (int i = 0; i < 3; i++) {
			timeGoalTexts[i].setBackgroundColor(defaultColor);

			timeGoalDistances[i] = 0;
			timeGoalSpeeds[i] = 0;
		}

		for (int i = 0; i < 2; i++) {
			distanceGoalTexts[i].setBackgroundColor(defaultColor);

			distanceGoalSpeeds[i] = 0;
			distanceGoalTimes[i] = 0;
		}

		nextDistanceGoal = 0;
		nextTimeGoal = 0;
		nextSpeedGoal = 0;

		startTime = 0;
	}

	@Override
	protected BroadcastReceiver createReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Receive the data
				float values[] = intent.getFloatArrayExtra("com.brametec.racingtester.test data");
				// Index 0 holds the accuracy, 1 the speed in m/s and 2 the distance step, which is
				// summed as metres.
				float estimatedAccuracy = values[0];
				float metersPerSecondSpeed = values[1];
				float speed;

				// 1 m/s is 3.6 km/h or about 2.237 mph, so 27.78 m/s gives 100 km/h or 62.1 mph.
				if (useMetric)
					speed = (float) (metersPerSecondSpeed * 3.6);
				else // use MPH
					speed = (float) (metersPerSecondSpeed * 2.2369363);

				if (!speedReceived) {
					speedReceived = true;
					speedText.setVisibility(View.VISIBLE);
					findViewById(R.id.progressBar).setVisibility(View.GONE);
				}

				// The speed is truncated, so 99.9 shows as 99.
				speedText.setText((int) speed + "");

				// If the test is running...
				if (testRunning) {
					// Get the LatLng object
					LatLng point = intent.getParcelableExtra("LATLNG");
					// route is non-null here, because startTest creates it before it sets
					// testRunning.
					route.add(point);

					// Show the elapsed time
					DecimalFormat df = new DecimalFormat("0.0");
					// For example, 12 345 ms after the start shows as 12.3 s.
					float elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0f;
					secondsText.setText(df.format(elapsedTime) + " s");

					// Accumulate and show the travelled distance
					// The total stays in meters, as the distance goals are; results show in yards.
					distanceTravelled += values[2];
					// distanceShown is the value stored in the result arrays, so speed and time
					// goals record yards on imperial runs.
					float distanceShown = distanceTravelled;
					if (useMetric)
						distanceText.setText((int) distanceTravelled + " m");
					else {
						distanceShown = Utils.metersToYards(distanceTravelled);
						distanceText.setText((int) distanceShown + " yd");
					}

					// Check if we have reached a speed goal
					if (nextSpeedGoal < 4 && (speed > speedGoals[nextSpeedGoal] || speed + 3 > speedGoals[nextSpeedGoal])) {
						speedGoalTexts[nextSpeedGoal].setBackgroundColor(reachedColor);
						speedGoalTimes[nextSpeedGoal] = elapsedTime;
						speedGoalDistances[nextSpeedGoal] = distanceShown;
						Utils.playBeep();
						nextSpeedGoal++;
					}

					// Check if we have reached a time goal
					if (nextTimeGoal < 3 && (elapsedTime > timeGoals[nextTimeGoal])) {
						timeGoalTexts[nextTimeGoal].setBackgroundColor(reachedColor);
						timeGoalDistances[nextTimeGoal] = distanceShown;
						timeGoalSpeeds[nextTimeGoal] = speed;
						nextTimeGoal++;
					}

					// Check if we have reached a distance goal
					if (nextDistanceGoal < 2 && (distanceTravelled > distanceGoals[nextDistanceGoal])) {
						distanceGoalTexts[nextDistanceGoal].setBackgroundColor(reachedColor);
						distanceGoalSpeeds[nextDistanceGoal] = speed;
						distanceGoalTimes[nextDistanceGoal] = elapsedTime;
						Utils.playBeep();
						nextDistanceGoal++;
					}

					// Automatically stop the test if we've reached every goal
					if (nextSpeedGoal == 4 && nextTimeGoal == 3 && nextDistanceGoal == 2)
						finishTest();
				} else {
					// If we're ready to start, start the test
					if (readyToStart && speed > 1) {
						startTest();
					} else {
						// Arming needs an accuracy strictly between 0.1 and requiredAccuracy and a
						// speed of 1 or less; any update that fails either check disarms the run.
						if (estimatedAccuracy > 0.1 && estimatedAccuracy < requiredAccuracy) {
							if (speed > 1) {
								// Not stopped
								statusText.setText(R.string.dlgWaitingForStopped);
								readyToStart = false;
							} else {
								// Ready to start
								statusText.setText(R.string.ready_to_start);
								readyToStart = true;
							}
						} else {
							statusText.setText(R.string.dlgWaitingAccuracy);
							readyToStart = false;
						}
					}
				}

				// Runs for every update, whether or not a run is in progress.
				updateAccuracy(estimatedAccuracy);
			}
		};
	}

	private void startTest() {
		// A new list is made on each start, so points from an earlier run are dropped.
		route = new ArrayList<>();

		if (!testRunning) {
			preStartView.setVisibility(View.GONE);
			stopButton.setEnabled(true);
			distanceTravelled = 0;

			// Start the test!
			testRunning = true;
			startTime = System.currentTimeMillis();

			// testRunning is true at this point, so this turns on distance tracking in the
			// location service; finishTest turns it off.
			locationService.setTrackingDistance(testRunning);
			Utils.playTone(ToneGenerator.TONE_PROP_BEEP2);
		}
	}

	private void finishTest() {
		if (testRunning) {
			locationService.setTrackingDistance(false);
			Intent intent = new Intent(getApplicationContext(), TestResult.class);
			intent.putExtra("TEST_TYPE", 1);
			// Goal entries that were never reached stay 0 in the arrays sent.
			intent.putExtra("speedGoalsTime", speedGoalTimes);
			intent.putExtra("speedGoalsDistance", speedGoalDistances);
			intent.putExtra("timeGoalsDistance", timeGoalDistances);
			intent.putExtra("timeGoalsSpeed", timeGoalSpeeds);
			intent.putExtra("distanceGoalsSpeed", distanceGoalSpeeds);
			intent.putExtra("distanceGoalsTime", distanceGoalTimes);
			intent.putExtra("realTest", true);
			intent.putExtra("IN_METERS", useMetric);
			intent.putParcelableArrayListExtra("ROUTE", route);
			startActivity(intent);
			// Finishing removes this screen, so going back from the result does not return to a
			// spent run.
			finish();
		} else {
			// Stopping before the run starts only shows a toast and leaves the screen open.
			Toast.makeText(context, R.string.test_not_started, Toast.LENGTH_LONG).show();
		}
	}

}
