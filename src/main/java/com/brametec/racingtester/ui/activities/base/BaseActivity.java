package com.brametec.racingtester.ui.activities.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.billingclient.BillingClient;
import com.google.android.gms.ads.AdView;
import com.brametec.racingtester.R;
import com.brametec.racingtester.c.GpsData;
import com.brametec.racingtester.c.StringPair;
import com.brametec.racingtester.d.PremiumChecker;
import com.brametec.racingtester.gps.GpsTracker;
import com.brametec.racingtester.gps.exceptions.GpsDisabledException;
import com.brametec.racingtester.gps.exceptions.GpsUnavailableException;
import com.brametec.racingtester.gps.exceptions.PermissionDeniedException;
import com.brametec.racingtester.services.GpsServiceHandler;
import com.brametec.racingtester.ui.activities.AboutActivity;
import com.brametec.racingtester.ui.adapters.GpsStatusAdapter;

/**
 * Every screen: the ad, the premium purchase, the GPS state broadcasts, the bound location service
 * and the GPS indicator in the action bar, all while the screen is in front.
 */
public abstract class BaseActivity extends AppCompatActivity implements GpsTracker.GpsListener {

	private static final int[] GPS_ICONS = { R.drawable.gps_off, R.drawable.gps_on, R.drawable.gps_fixed };
	private static final int GPS_OFF = 0, GPS_ON = 1, GPS_FIXED = 2;

	protected Context context;
	protected GpsTracker locationTracker;
	protected GpsServiceHandler locationService;
	protected GpsStatusItem gpsStatus;

	private int gpsState = GPS_OFF;
	private String[] gpsLines = new String[7];
	private BroadcastReceiver gpsReceiver;

	private final BroadcastReceiver fullDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			gpsLines = intent.getStringArrayExtra("com.brametec.racingtester.gps full data");
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service refuses the bind (null) when its GPS can't start.
			if (binder != null) {
				locationService = ((GpsServiceHandler.LocalBinder) binder).getService();
				onServiceBound();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			locationService = null;
		}
	};

	/**
	 * The GPS indicator: the gps_status menu item, whose icon shows whether the GPS is off, on or
	 * fixed.
	 */
	public class GpsStatusItem {
		private final MenuItem item;

		GpsStatusItem(MenuItem item) {
			this.item = item;
		}

		public void refresh() {
			item.setIcon(GPS_ICONS[gpsState]);
		}
	}

	/** Receives the service's "gps state" broadcasts while the screen is in front. */
	protected abstract BroadcastReceiver createGpsReceiver();

	/** Called once the location service is bound. */
	protected void onServiceBound() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		locationTracker = new GpsTracker(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		gpsReceiver = createGpsReceiver();
		registerReceiver(gpsReceiver, new IntentFilter("com.brametec.racingtester.gps state"));
		registerReceiver(fullDataReceiver, new IntentFilter("com.brametec.racingtester.gps full data"));
		bindService(new Intent(this, GpsServiceHandler.class), serviceConnection, BIND_AUTO_CREATE);
		try {
			locationTracker.start();
			setGpsState(GPS_ON);
		} catch (GpsDisabledException | GpsUnavailableException | PermissionDeniedException e) {
			setGpsState(GPS_OFF);
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(gpsReceiver);
		unregisterReceiver(fullDataReceiver);
		unbindService(serviceConnection);
		locationService = null;
		stopTracking();
		super.onPause();
	}

	public void stopTracking() {
		locationTracker.stop();
	}

	private void setGpsState(int state) {
		gpsState = state;
		if (gpsStatus != null)
			gpsStatus.refresh();
	}

	@Override
	public void onGpsUpdate(GpsData data) {
		setGpsState(data.isFix() ? GPS_FIXED : GPS_ON);
	}

	@Override
	public void onGpsDisabled() {
		setGpsState(GPS_OFF);
	}

	@Override
	public void onGpsEnabled() {
		setGpsState(GPS_ON);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The screens inflate gps_status after calling super, so the item is looked up here.
		MenuItem item = menu.findItem(R.id.gpsStatus);
		gpsStatus = item == null ? null : new GpsStatusItem(item);
		setGpsState(gpsState);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.gpsStatus:
			showGpsStatus();
			return true;
		case R.id.about:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** Lists the seven lines of the latest "gps full data" broadcast. */
	private void showGpsStatus() {
		String[] titles = getResources().getStringArray(R.array.gpsStatusTitles);
		StringPair[] items = new StringPair[titles.length];
		for (int i = 0; i < titles.length; i++)
			items[i] = new StringPair(titles[i], gpsLines[i] == null ? "-" : gpsLines[i]);
		new AlertDialog.Builder(this).setTitle(R.string.gpsStatusTitle).setAdapter(new GpsStatusAdapter(this, items), null)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}

	/** Puts an ad banner into the given layout, unless the user is premium. */
	protected void loadAd(String adUnitId, int layoutId) {
		if (!isPremium()) {
			AdView adView = new AdView(this);
			adView.setAdUnitId(adUnitId);
			((ViewGroup) findViewById(layoutId)).addView(adView);
		}
	}

	protected boolean isPremium() {
		return new PremiumChecker(this, null).isPremium();
	}

	/** Buys the premium version (no ads) from the store. */
	protected void startPurchase() {
		if (!BillingClient.purchase(this, "premium"))
			Toast.makeText(this, R.string.purchaseNotMade, Toast.LENGTH_LONG).show();
	}
}
