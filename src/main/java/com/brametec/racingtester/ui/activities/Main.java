/*
 * Acts as the hub screen that starts the acceleration, deceleration and circuit tests and opens
 * the stored records. onCreate sets the layout, loads an ad, and gives four buttons long-press
 * handlers that show description toasts. It then shows a disclaimer that repeats on every creation
 * until accepted. The GPS receiver from BaseActivity reacts to state codes: 0 offers a jump to the
 * location settings, and 1 to 3 show toasts. The test buttons start their activities through
 * View-taking handlers.
 */
package com.brametec.racingtester.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.brametec.racingtester.R;
import com.brametec.racingtester.e.Settings;
import com.brametec.racingtester.ui.activities.base.BaseActivity;
import com.brametec.racingtester.ui.activities.tests.AccelerationTest;
import com.brametec.racingtester.ui.activities.tests.CircuitTest;
import com.brametec.racingtester.ui.activities.tests.DecelerationTest;

/**
 * Main screen to start one of the tests and check the records. One interesting feature that this
 * screen provides is that whenever the gps is disabled, a dialog is shown, enabling the navigation
 * to the geolocation settings screen.
 * 
 */
public class Main extends BaseActivity {
	/**
	 * Runs only while Settings has no stored acceptance. The dialog can't be cancelled, so the
	 * user must choose. OK saves acceptance so the dialog isn't shown again, and No closes this
	 * screen, so the next start asks again.
	 */
	private void showDisclaimer() {
		if( !Settings.isDisclaimerAccepted( context ) ) {
			new AlertDialog.Builder( context ).setIcon( android.R.drawable.ic_dialog_info )
					.setTitle( R.string.disclaimer ).setMessage( R.string.disclaimer_content ).setCancelable( false )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							Settings.setDisclaimerAccepted( context );
						}
					} ).setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							finish();
						}
					} ).create().show();
		}
	}

	/**
	 * Shows a dialog informing the user that the gps is disabled.
	 */
	private void showGpsOffDialog() {
		// Yes opens the system location source settings, and No just dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( R.string.dlgGpsOff ).setMessage( R.string.dlgTurnOn )
				.setIcon( android.R.drawable.ic_dialog_alert )
				.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int whichButton ) {
						Intent intent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
						// NEW_TASK starts the settings screen in a task of its own rather than on
						// top of this activity's stack.
						intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
						startActivity( intent );
					}
				} ).setNegativeButton( android.R.string.no, null ).create().show();
	}

	@Override
	public void stopTracking() {
		// Stops the locationTracker inherited from BaseActivity.
		locationTracker.stop();
	}

	/**
	 * Listener for the button that leads to the records activity.
	 * 
	 * @param v
	 *        The button that was clicked.
	 */
	public void muestraRecords( View v ) {
		startActivity( new Intent( this, Records.class ) );
	}

	@Override
	public void onCreate( Bundle savedInstance ) {
		super.onCreate( savedInstance );
		setContentView( R.layout.main_activity );
		// Passes an ad unit identifier and the container view that loadAd fills.
		loadAd( "6217675305", R.id.adLayout );
		View bTestAccel = findViewById( R.id.bTestAccel );
		bTestAccel.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick( View v ) {
				Toast.makeText( Main.this, R.string.accelerationTestDescription, Toast.LENGTH_LONG ).show();
				// Returning true consumes the long press, so the button's normal click doesn't
				// also start a test.
				return true;
			}
		} );

		View bTestBrake = findViewById( R.id.bTestBrake );
		bTestBrake.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick( View v ) {
				v.performHapticFeedback( HapticFeedbackConstants.LONG_PRESS );
				Toast.makeText( Main.this, R.string.decelerationTestDescription, Toast.LENGTH_LONG ).show();
				return true;
			}
		} );
		View bTestLap = findViewById( R.id.bTestLap );
		bTestLap.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick( View v ) {
				v.performHapticFeedback( HapticFeedbackConstants.LONG_PRESS );
				Toast.makeText( Main.this, R.string.circuitDescription, Toast.LENGTH_LONG ).show();
				return true;
			}
		} );
		View bRecords = findViewById( R.id.bRecords );
		bRecords.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick( View v ) {
				v.performHapticFeedback( HapticFeedbackConstants.LONG_PRESS );
				Toast.makeText( Main.this, R.string.recordsDescription, Toast.LENGTH_LONG ).show();
				return true;
			}
		} );
		// Runs last, after the layout and listeners exist, so the screen is built behind the
		// dialog.
		showDisclaimer();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		super.onCreateOptionsMenu( menu );
		// Both menu resources are inflated into the same options menu, giving the GPS status items
		// and the main items together.
		getMenuInflater().inflate( R.menu.gps_status, menu );
		getMenuInflater().inflate( R.menu.main, menu );
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// gpsStatus may not be set yet, so it is refreshed only when present.
		if( gpsStatus != null ) gpsStatus.refresh();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected BroadcastReceiver createGpsReceiver() {
		return new BroadcastReceiver() {
			public void onReceive( Context context, Intent intent ) {
				// GPS state codes: 0 disabled, 1 turned on, 2 position fixed, 3 fix lost
				switch( intent.getIntExtra( "com.brametec.racingtester.gps state", -1 ) ) {

				case 0:
					// A dialog is shown each time a disabled broadcast arrives.
					showGpsOffDialog();
					break;

				case 1:
					Toast.makeText( Main.this, getResources().getString( R.string.toastGpsOn ), Toast.LENGTH_SHORT )
							.show();
					break;

				case 2:
					Toast.makeText( Main.this, getResources().getString( R.string.toastGpsFixed ), Toast.LENGTH_SHORT )
							.show();
					break;

				case 3:
					Toast.makeText( Main.this, getResources().getString( R.string.toastGpsLoosed ), Toast.LENGTH_SHORT )
							.show();
					break;
				}
			}
		};
	}

	/**
	 * Start the acceleration test.
	 * 
	 * @param v
	 *        The button that was clicked.
	 */
	public void startAccelerationTest( View v ) {
		startActivity( new Intent( this, AccelerationTest.class ) );
	}

	/**
	 * Start the circuit test.
	 * 
	 * @param v
	 *        The button that was clicked.
	 */
	public void startCircuitTest( View v ) {
		Intent intent = new Intent( this, CircuitTest.class );
		// Only the circuit test is launched with an extra; here "new circuit" is set to true.
		intent.putExtra( "new circuit", true );
		startActivity( intent );
	}

	/**
	 * Start the deceleration test.
	 * 
	 * @param v
	 *        The button that was clicked.
	 */
	public void startDecelerationTest( View v ) {
		startActivity( new Intent( this, DecelerationTest.class ) );
	}

}
