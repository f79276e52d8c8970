/*
 * Base for the test screens, on top of BaseActivity. onCreate reads the required accuracy and the
 * three goal colours once and asks for fine location when it is not yet granted; onContentChanged
 * then finds the views the subclass's layout provides. While the screen is in front, the
 * subclass's "test data" receiver is registered and the service logs from the moment it binds
 * until the screen pauses. GPS state broadcasts become short toasts.
 */
package com.brametec.racingtester.ui.activities.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brametec.racingtester.R;
import com.brametec.racingtester.e.Settings;

import lib.permissions.util.PermissionUtils;

/**
 * The three tests: their state, goal colours, accuracy readout and the service's test data, which
 * the service sends while a test screen is bound.
 */
public abstract class BaseTestActivity extends BaseActivity {

	protected boolean testRunning = false;
	protected boolean permissionDeniedForever = false;
	protected float requiredAccuracy;
	/**
	 * Resolved once in onCreate, so the subclasses paint goals with plain ints.
	 */
	protected int defaultColor, reachedColor, completedColor;
	protected View preStartView;

	private TextView accuracyText;
	private BroadcastReceiver testReceiver;

	/** Receives the service's "test data" broadcasts while the screen is in front. */
	protected abstract BroadcastReceiver createReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read only at creation, so a changed setting reaches the next test screen, not this one.
		requiredAccuracy = Settings.getAccuracy(this);
		defaultColor = getResources().getColor(R.color.goalDefault);
		reachedColor = getResources().getColor(R.color.goalReached);
		completedColor = getResources().getColor(R.color.goalCompleted);

		// The answer arrives in the tests' onRequestPermissionsResult, request code 1.
		if (!PermissionUtils.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
	}

	/**
	 * Runs each time the subclass sets its layout, so these views exist from then on; before that
	 * accuracyText is null and updateAccuracy would throw a NullPointerException.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		preStartView = findViewById(R.id.preStart);
		accuracyText = findViewById(R.id.tvAccuracy);
	}

	@Override
	protected void onResume() {
		super.onResume();
		testReceiver = createReceiver();
		registerReceiver(testReceiver, new IntentFilter("com.brametec.racingtester.test data"));
	}

	@Override
	protected void onPause() {
		// Logging is turned off before super.onPause, because BaseActivity's onPause unbinds and
		// sets locationService to null.
		unregisterReceiver(testReceiver);
		if (locationService != null)
			locationService.setLogging(false);
		super.onPause();
	}

	@Override
	protected void onServiceBound() {
		// Called from BaseActivity's connection callback once the bind yields a service, so
		// logging is on only between binding and pausing.
		locationService.setLogging(true);
	}

	protected void updateAccuracy(float accuracy) {
		// The float is put into the R.string.accuracy format.
		accuracyText.setText(getString(R.string.accuracy, accuracy));
	}

	/** Asks before leaving the running test. */
	protected void confirmExit() {
		// Yes finishes the screen; No only closes the dialog and the test goes on.
		new AlertDialog.Builder(this).setMessage(R.string.exitTest)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(android.R.string.no, null).create().show();
	}

	@Override
	protected BroadcastReceiver createGpsReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// GPS state codes: 1 turned on, 2 position fixed, 3 fix lost
				switch (intent.getIntExtra("com.brametec.racingtester.gps state", -1)) {
				case 1:
					Toast.makeText(context, R.string.toastGpsOn, Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(context, R.string.toastGpsFixed, Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(context, R.string.toastGpsLoosed, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}
}
