/*
 * Runs a braking test. Location broadcasts feed the receiver, which converts speed to the chosen
 * unit. Once a sample arrives whose accuracy lies inside the required window, the receiver starts
 * the test and then tracks which of four speed bands the car is in while slowing down. For each
 * band entered from the band above it, the time and distance spent there are recorded, and rising
 * back into the band above discards that timing. onResume resets all band state and picks labels
 * and thresholds for the unit setting, and the stop button hands the recorded times, distances and
 * route to the result screen.
 */
package com.brametec.racingtester.ui.activities.tests;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import com.brametec.racingtester.f.Constants;
import com.brametec.racingtester.e.Settings;
import com.brametec.racingtester.f.Utils;
import com.brametec.racingtester.ui.activities.Main;
import com.brametec.racingtester.ui.activities.TestResult;
import com.brametec.racingtester.ui.activities.base.BaseTestActivity;

import java.util.ArrayList;

import lib.permissions.util.PermissionUtils;

public class DecelerationTest extends BaseTestActivity {

    private RelativeLayout contentLayout;
    private TextView errorText;
    private Button errorActionButton;

    private TextView statusText;
    private TextView speedText;
    private Button stopButton;

    /**
     * Set once any band holds a recorded result; showResults will not open the results until it is
     * true.
     */
    private boolean hasRecorded;

    private final int indexZero = 0;
    private final int indexOne= 1;
    private final int indexTwo= 2;
    private final int indexThree= 3;
    private final int indexFour= 4;
    /**
     * Flips on the first broadcast, so the progress bar is swapped for the live speed text only
     * once.
     */
    protected boolean dataReceived = false;

    private TextView speedLabels[] = new TextView[4];
    /**
     * Band limits in the display unit, replaced in onResume, and the band checks in the receiver
     * need them in ascending order. Band 3 spans threshold 2 up to threshold 3, band 2 spans 1 to
     * 2, band 1 spans 0 to 1, band 0 covers everything below threshold 0, and zone 4 means above
     * threshold 3.
     */
    private int speedThresholds[] = new int[4];
    /**
     * Per-band seconds and meters, filled by updateZones. recorded marks which entries hold a real
     * result, and zonePassed marks the bands the speed has been above during the run.
     */
    private float[] goalTimes = new float[4];
    private float[] goalDistances = new float[4];
    private boolean[] recorded = new boolean[4];
    private boolean[] zonePassed = new boolean[4];
    /**
     * lastZone is the band of the previous running sample and currentZone is the band now being
     * timed, or -1 when none is. startTime and startDistance mark where that timing began.
     */
    private int lastZone = -1;
    private int currentZone = -1;
    private long startTime = 0;
    private float startDistance = 0;

    private boolean useKmh = true;
    private float distanceTravelled = 0;

    private ArrayList<LatLng> route = null;

    @Override
    protected BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                // Layout of the extra: index 0 holds accuracy, 1 holds speed in m/s and 2 holds
                // the distance moved since the previous sample.
                float[] data = intent.getFloatArrayExtra("com.brametec.racingtester.test data");
                float estimatedAccuracy = data[0];
                float speedMetersPerSecond = data[1];
                float speed;
                if (useKmh) {
                    // 3.6 converts m/s to km/h, so 25 m/s shows as 90.
                    speed = (float) (speedMetersPerSecond * 3.6);
                } else {
                    // m/s to mph
                    speed = (float) (speedMetersPerSecond * 2.2369363);
                }

                if (!dataReceived) {
                    dataReceived = true;
                    speedText.setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }

                // The cast truncates, so 89.9 displays as 89.
                speedText.setText("" + (int)speed);

                if (testRunning) {
                    final LatLng latLng = intent.getParcelableExtra("LATLNG");
                    // route is created only in startTest, so points are collected only while the
                    // test runs.
                    route.add(latLng);
                    distanceTravelled += data[2];

                    // Above the top threshold all timing is dropped and lastZone becomes 4. The
                    // next drop into band 3 then counts as entering from above and starts timing
                    // it.
                    if (speed > speedThresholds[indexThree]) {
                        zonePassed[0] = zonePassed[1] = zonePassed[2] = zonePassed[3] = true;
                        startTime = 0;
                        startDistance = 0;
                        currentZone = -1;
                        lastZone = 4;
                    } else if (speed < speedThresholds[indexThree] && speed >= speedThresholds[indexTwo]) {
                        zonePassed[0] = zonePassed[1] = zonePassed[2] = true;
                        updateZones(3, 2, 4, speed, distanceTravelled);
                    } else if (speed < speedThresholds[indexTwo] && speed >= speedThresholds[indexOne]) {
                        zonePassed[0] = zonePassed[1] = true;
                        updateZones(2, 1, 3, speed, distanceTravelled);
                    } else if (speed < speedThresholds[indexOne] && speed >= speedThresholds[indexZero]) {
                        zonePassed[0] = true;
                        updateZones(1, 0, 2, speed, distanceTravelled);
                    } else if (speed < speedThresholds[indexZero]) {
                        updateZones(0, -1, 1, speed, distanceTravelled);
                    }

                    // Later calls override earlier ones. A band shows blue while it is being
                    // timed, otherwise the completed colour once recorded, otherwise the reached
                    // colour once passed.
                    for (int i = 0; i < 4; i++) {
                        if (zonePassed[i]) {
                            speedLabels[i].setBackgroundColor(reachedColor);
                        }
                        if (recorded[i]) {
                            speedLabels[i].setBackgroundColor(completedColor);
                            hasRecorded = true;
                        }
                        if (currentZone == i) {
                            speedLabels[i].setBackgroundColor(Color.BLUE);
                        }
                    }
                } else if (estimatedAccuracy > 0.1 && estimatedAccuracy < requiredAccuracy) {
                    // The test only starts once the accuracy value lies strictly between 0.1 and
                    // requiredAccuracy.
                    statusText.setVisibility(View.GONE);
                    stopButton.setEnabled(true);
                    // The sample that starts the test is not itself sorted into a band, so band
                    // tracking begins with the next broadcast.
                    startTest();
                }
                updateAccuracy(estimatedAccuracy);
            }

            // Records the time and distance spent decelerating through each speed range.
            private void updateZones(int zoneNumber, int previousZone, int nextZone, float speed, float distance) {
                // Arriving from the band above means the car is slowing down. The band being timed
                // is closed, storing its elapsed seconds and meters, and timing starts for this
                // band. With thresholds of 20/40/60/80, a speed of 70 after 85 starts band 3, and
                // a later 55 stores band 3's result and starts band 2.
                if (lastZone == nextZone) {
                    if (currentZone != -1) {
                        long time = System.currentTimeMillis() - startTime;
                        goalTimes[currentZone] = (float) (time / 1000.0);
                        goalDistances[currentZone] = distance - startDistance;
                        recorded[currentZone] = true;
                    }

                    currentZone = zoneNumber;
                    startTime = System.currentTimeMillis();
                    startDistance = distance;
                } else if (lastZone == previousZone) {
                    currentZone = -1;
                    startTime = 0;
                    startDistance = 0;
                }

                // Band 0 has no band below it to end its timing, so it closes once speed falls
                // under 1 in the display unit.
                if (currentZone == 0 && speed < 1) {
                    long time = System.currentTimeMillis() - startTime;
                    goalTimes[indexZero] = (float) (time / 1000.0);
                    goalDistances[indexZero] = distance - startDistance;
                    recorded[indexZero] = true;

                    speedLabels[indexZero].setBackgroundColor(completedColor);

                    currentZone = -1;
                    startTime = 0;
                    startDistance = 0;
                }

                // Stored for the next sample's direction check.
                lastZone = zoneNumber;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.braking_test);
        loadAd("YOUR_AD_UNIT_ID", R.id.adLayout);

        errorText = (TextView) findViewById(R.id.tvError);
        errorActionButton = (Button) findViewById(R.id.bErrorAction);
        contentLayout = (RelativeLayout) findViewById(R.id.content);

        speedText = (TextView) findViewById(R.id.tvSpeed);
        statusText = (TextView) findViewById(R.id.tvStatus);
        speedLabels[0] = (TextView) findViewById(R.id.tvSpeed1);
        speedLabels[1] = (TextView) findViewById(R.id.tvSpeed2);
        speedLabels[2] = (TextView) findViewById(R.id.tvSpeed3);
        speedLabels[3] = (TextView) findViewById(R.id.tvSpeed4);
        stopButton = (Button) findViewById(R.id.bStop);
        // Enabled only when the receiver starts the test.
        stopButton.setEnabled(false);

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResults();
            }
        });
    }

    /**
     * Begins a run with a fresh route and distance, and switches on distance tracking in the
     * location service; showResults switches it off again.
     */
    private void startTest() {
        route = new ArrayList<>();
        testRunning = true;
        distanceTravelled = 0;
        locationService.setTrackingDistance(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gps_status, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled;

        switch (item.getItemId()){
            case android.R.id.home:
                // Leaving mid-test goes through confirmExit; otherwise the app returns to Main,
                // clearing the activities above it.
                if (testRunning) {
                    confirmExit();
                }else {
                    Intent intent = new Intent(this, Main.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Make sure it's our original permission.

        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // A denied location request hides the test and shows the error text with an action
            // button.
            contentLayout.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            errorActionButton.setVisibility(View.VISIBLE);

            // No rationale after a denial means the user chose not to be asked again, so the
            // button opens the app's settings page instead of requesting again.
            if (!shouldShowRequestPermissionRationale(permissions[0])) {
                permissionDeniedForever = true;
                errorText.setText(R.string.locationPermissionDenied);
                errorActionButton.setText(R.string.config);
                errorActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
            }else {
                errorText.setText(R.string.locationPermissionDenied);
                errorActionButton.setText(R.string.config);
                errorActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same request code 1, so the answer comes back through this
                        // method.
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}
                                , 1);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Permission is rechecked on each resume, so returning from the settings page with it
        // granted shows the test again.
        if (PermissionUtils.hasPermissions(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            contentLayout.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
            errorActionButton.setVisibility(View.GONE);
        }else{
            contentLayout.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            errorActionButton.setVisibility(View.VISIBLE);
        }

        String speedUnits = Settings.getSpeedUnits(this);
        // Any units value other than exactly "km/h" is treated as mph.
        useKmh = speedUnits.equals("km/h");

        ((TextView) findViewById(R.id.tvSpeedUnits)).setText(speedUnits);
        String[] labels;
        if (useKmh) {
            labels = Constants.speedRangeLabelsKmh;
            speedThresholds = Constants.speedRangeTargetsKmh;
        } else {
            labels = Constants.speedRangeLabelsMph;
            speedThresholds = Constants.speedRangeTargetsMph;
        }

        // Each label array needs at least four entries.
        for (int i=0; i<4; i++){
            speedLabels[i].setText(labels[i]);
        }

        // The lines from here reset the run. After resuming, the screen waits again for good
        // accuracy and starts a fresh test.
        testRunning = false;
        speedText.setText("0");

        for (int i=0 ; i<4; i++) {
            speedLabels[i].setBackgroundColor(defaultColor);
            goalTimes[i] = 0;
            goalDistances[i] = 0;
            recorded[i] = zonePassed[i] = false;
        }
        startTime = 0;
        startDistance = 0;
        currentZone = -1;
        lastZone = -1;
        hasRecorded = false;
    }

    private void showResults() {
        // The results open only after a running test with at least one recorded band; otherwise a
        // toast is shown.
        if (testRunning && hasRecorded) {
            locationService.setTrackingDistance(false);

            Intent intent = new Intent(getApplicationContext(), TestResult.class);
            intent.putExtra("TEST_TYPE", 2);
            // Band distances are measured in meters; mph results show them in yards.
            if (!useKmh) {
                // Converted in place, just before this activity finishes.
                for (int i = 0; i < 4; i++) {
                    goalDistances[i] = Utils.metersToYards(goalDistances[i]);
                }
            }
            intent.putExtra("speedGoalsTime", goalTimes);
            intent.putExtra("speedGoalsDistance", goalDistances);
            intent.putExtra("realTest", true);
            // IN_METERS tells the result screen which unit the distances are in.
            intent.putExtra("IN_METERS", useKmh);
            intent.putParcelableArrayListExtra("ROUTE", route);
            startActivity(intent);
            // Finishing here means going back from the results does not return to the completed
            // test.
            finish();
        } else {
            Toast.makeText(context,
                    R.string.test_not_started,
                    Toast.LENGTH_LONG).show();
        }
    }
}
