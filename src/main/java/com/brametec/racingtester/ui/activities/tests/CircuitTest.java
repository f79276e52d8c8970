/*
 * Times laps around a circuit from a start point that the user captures. The first tap of the
 * single button stores the position from the location service and turns the button into a stop
 * button. The per-update receiver then starts the run once the car moves above 1 speed unit at
 * that point with a good fix. While running, each update adds a route point and distance,
 * refreshes the current lap time and tracks the top speed. A second receiver, registered in
 * onResume and removed in onStop, closes each lap on a lap broadcast. finishTest converts the
 * distances for imperial units and sends the totals, best lap and route to TestResult.
 */
package com.brametec.racingtester.ui.activities.tests;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.brametec.racingtester.f.Utils;
import com.brametec.racingtester.ui.activities.TestResult;
import com.brametec.racingtester.ui.activities.base.BaseTestActivity;

import lib.permissions.util.PermissionUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CircuitTest extends BaseTestActivity {
    /**
     * Set by the first speed update, which swaps the progress bar for the speed readout.
     */
    protected boolean speedReceived = false;
    /**
     * The first tap of the button sets this; from then on the button stops the run instead.
     */
    boolean initialPointSet = false;
    private TextView errorText;
    private Button errorActionButton;
    private RelativeLayout contentLayout;
    private TextView speedText, lapTimeText, bestTimeText, lapsText, maxSpeedText, statusText;
    private Button startStopButton;
    /**
     * Holds the latitude at index 0 and the longitude at index 1, as finishTest reads them.
     */
    private double[] startPoint;
    /**
     * Long.MAX_VALUE marks that no lap has been counted yet; finishTest replaces it with the time
     * of the running lap.
     */
    private long lapStartTime = 0, bestLapTime = Long.MAX_VALUE;
    private int laps = 0;
    /**
     * Handles the lap-test broadcast that onResume registers.
     */
    private final BroadcastReceiver lapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calculate lap time
            long lapElapsedTime = System.currentTimeMillis() - lapStartTime;

            // Format time into mm:ss
            DateFormat formatter = new SimpleDateFormat("mm':'ss", Locale.getDefault());
            // A duration: the local time zone must not shift it.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Formats the elapsed milliseconds as minutes and seconds of a UTC date, so 83 000 ms
            // shows as 01:23.
            lapTimeText.setText(formatter.format(new Date(lapElapsedTime)));

            // Count a lap only if more than 20 seconds have passed
            if (lapElapsedTime > 20 * 1000) {
                lapsText.setText((++laps) + "");
                // The next lap is timed from this broadcast.
                lapStartTime = System.currentTimeMillis();
                lapTimeText.setText(formatter.format(new Date(0))); // Reset view
                Utils.playTone(ToneGenerator.TONE_PROP_BEEP2);

                // Check if it's the best time
                if (bestLapTime > lapElapsedTime) {
                    bestLapTime = lapElapsedTime;
                    bestTimeText.setText(formatter.format(new Date(lapElapsedTime)));
                }
            }
        }
    };
    /**
     * Distances sum in meters while running; finishTest converts them once to yards for imperial
     * and hands on whole units.
     */
    private int maxSpeed = 0;
    /**
     * lapDistance grows only while laps is 0, so it ends up as the distance of the first lap.
     */
    private float lapDistance = 0, totalDistance = 0;
    /**
     * Any unit string other than "km/h" selects mph and yards.
     */
    private boolean useMetric = true;
    /**
     * Created in startTest and sent with the result.
     */
    private ArrayList<LatLng> route = null;

    private void startTest() {
        if (!testRunning) {
            route = new ArrayList<>();
            testRunning = true;
            lapStartTime = System.currentTimeMillis();
            // Lap mode in the location service stays on from startTest until finishTest.
            locationService.setLapMode(true);
            Utils.playBeep();
        } else {
            Toast.makeText(context, R.string.test_not_started, Toast.LENGTH_LONG).show();
        }
    }

    private void finishTest() {
        if (testRunning) {
            locationService.setLapMode(false);

            // For example, 1000 m becomes 1093 yd, with the fraction dropped before the int extras
            // are written.
            if (!useMetric) {
                totalDistance = (int) Utils.metersToYards(totalDistance);
                lapDistance = (int) Utils.metersToYards(lapDistance);
            }

            // If no lap has been completed, the best lap time is the current lap's elapsed time
            if (bestLapTime == Long.MAX_VALUE)
                bestLapTime = System.currentTimeMillis() - lapStartTime;

            Intent intent = new Intent(getApplicationContext(), TestResult.class);
            intent.putExtra("TEST_TYPE", 3);
            // startPoint is set by the first tap, which must come before startTest can run, so it
            // is set by the time a run exists.
            intent.putExtra("latitude", startPoint[0]);
            intent.putExtra("longitude", startPoint[1]);
            intent.putExtra("lapDistance", (int) lapDistance);
            intent.putExtra("totalDistance", (int) totalDistance);
            intent.putExtra("bestLapTime", bestLapTime);
            intent.putExtra("laps", laps);
            intent.putExtra("maxSpeed", maxSpeed);
            intent.putExtra("realTest", true);
            intent.putExtra("IN_METERS", useMetric);
            intent.putParcelableArrayListExtra("ROUTE", route);
            startActivity(intent);
            // Finishing ends this screen, so going back from the result does not return to the
            // run.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lap_time_test);
        loadAd("CIRCUIT_TEST_AD_UNIT_ID", R.id.adLayout);

        String units = Settings.getSpeedUnits(this);
        useMetric = units.equals("km/h");
        final TextView tvSpeedUnits = findViewById(R.id.tvSpeedUnits);
        tvSpeedUnits.setText(units);

        errorText = findViewById(R.id.tvError);
        errorActionButton = findViewById(R.id.bErrorAction);
        contentLayout = findViewById(R.id.content);

        speedText = findViewById(R.id.tvSpeed);
        lapTimeText = findViewById(R.id.tvLapTime);
        bestTimeText = findViewById(R.id.tvBestTime);
        lapsText = findViewById(R.id.tvLaps);
        maxSpeedText = findViewById(R.id.tvMaxSpeed);
        statusText = findViewById(R.id.tvStatus);
        startStopButton = findViewById(R.id.bStartStop);
        // The button stays disabled until an update shows a good fix with the car stopped.
        startStopButton.setEnabled(false);
        startStopButton.setText(R.string.bSetInitialPoint);
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button has two roles: the first tap captures the start point and relabels it
                // Stop, and later taps call finishTest, which does nothing until the run has
                // started.
                if (initialPointSet) {
                    finishTest();
                } else {
                    ((Button) v).setText(R.string.bStop);
                    initialPointSet = true;
                    startPoint = locationService.captureStartPosition();
                }
            }
        });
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
			// Leaving during a run asks for confirmation; otherwise the screen just closes.
			if (testRunning)
				confirmExit();
			else
				finish();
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
		// Request code 1 matches the code that the error button sends again.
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
		
		// The permission is checked on each resume, so granting it in settings and coming back
		// shows the test content.
		if (PermissionUtils.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			contentLayout.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.GONE);
			errorActionButton.setVisibility(View.GONE);
		} else {
			contentLayout.setVisibility(View.GONE);
			errorText.setVisibility(View.VISIBLE);
			errorActionButton.setVisibility(View.VISIBLE);
		}
		
        // This registration pairs with unregisterReceiver in onStop.
        IntentFilter intentFilter = new IntentFilter("com.brametec.racingtester.lap test data");
        registerReceiver(lapReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(lapReceiver);
        super.onStop();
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

                if (useMetric)
                    speed = Utils.mpsToKmh(metersPerSecondSpeed);
                else // use MPH
                    speed = Utils.mpsToMph(metersPerSecondSpeed);

                if (!speedReceived) {
                    speedReceived = true;
                    findViewById(R.id.tvSpeed).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }

                // The speed is truncated to whole units.
                speedText.setText((int) speed + "");

                // If the test is running...
                if (testRunning) {
                    // Get the LatLng object
                    LatLng point = intent.getParcelableExtra("LATLNG");
                    // route exists whenever testRunning is true, since startTest creates it first.
                    route.add(point);

                    // Accumulate the travelled distance
                    totalDistance += values[2];

                    // Lap distance stops growing once the first lap is counted.
                    if (laps == 0)
                        lapDistance += values[2];

                    // Calculate lap time
                    long lapElapsedTime = System.currentTimeMillis() - lapStartTime;

                    // Format time into mm:ss
                    DateFormat formatter = new SimpleDateFormat("mm':'ss", Locale.getDefault());
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Uses the same UTC mm:ss format as the lap receiver, so both writes to this
                    // view agree.
                    lapTimeText.setText(formatter.format(new Date(lapElapsedTime)));

                    // Save maximum speed
                    if (speed > maxSpeed) {
                        maxSpeed = (int) speed;
                        if (useMetric)
                            maxSpeedText.setText(maxSpeed + " km/h");
                        else
                            maxSpeedText.setText(maxSpeed + " mph");
                    }
                } else {
                    // Updates with accuracy outside 0.1 to requiredAccuracy change nothing, so the
                    // status and the button stay as they were.
                    if (estimatedAccuracy > 0.1 && estimatedAccuracy < requiredAccuracy) {
                        // If we're ready to start, start the test
                        if (initialPointSet && speed > 1) {
                            // Moving with the start point set is not enough: the service must also
                            // report the car at the start point, or the update is ignored.
                            if (locationService.isAtStartPoint())
                                startTest();
                        } else if (speed > 1) {
                            // Not stopped
                            statusText.setText(R.string.dlgWaitingForStopped);
                            statusText.setVisibility(View.VISIBLE);
                            startStopButton.setEnabled(false);
                        } else {
                            // Ready to start
                            statusText.setVisibility(View.INVISIBLE);
                            // A good fix with the car stopped enables the button, whether its next
                            // tap sets the start point or stops the run.
                            startStopButton.setEnabled(true);
                        }
                    }
                }

                // Called for every update, whether or not a run is in progress.
                updateAccuracy(estimatedAccuracy);
            }
        };
    }

}
