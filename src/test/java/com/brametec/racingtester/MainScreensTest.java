/*
 * Drives the Main and About activities under Robolectric, feeding GPS changes through the location
 * manager that Host exposes and reading dialogs, toasts and started intents back from
 * Robolectric's shadows. Every test but the disclaimer one builds Main through main(), which marks
 * the disclaimer accepted first, so dialog() only returns dialogs the test itself causes. The
 * helpers gps, press and click each end by idling the main looper, so callbacks, dismissals and
 * toasts have run before the next assertion. Dialog and toast checks read the latest one shown, so
 * a later dialog changes what message() reports.
 */
package com.brametec.racingtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brametec.racingtester.e.Settings;
import com.brametec.racingtester.ui.activities.AboutActivity;
import com.brametec.racingtester.ui.activities.Main;
import com.brametec.racingtester.ui.activities.Records;
import com.brametec.racingtester.ui.activities.tests.AccelerationTest;
import com.brametec.racingtester.ui.activities.tests.CircuitTest;
import com.brametec.racingtester.ui.activities.tests.DecelerationTest;
import com.brametec.racingtester.ui.fragments.AboutFragment;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Main, the GPS indicator and state, About, the ad and the purchase, through the app as it runs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

	/**
	 * The running application, read again in each setUp; the tests read and write its preferences
	 * through Settings.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A British SIM: with no units stored the service picks mph and feet (RulesTest: the others).
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
		// The SIM country is set before Host.start, so the service it starts already sees the
		// British country when units are first needed.
		Host.start();
	}

	@Test
	public void disclaimerOnFirstStartAcceptedOnceOrDeclined() {
		// Checks that the runner built the app's own Application subclass rather than a plain
		// Application.
		assertTrue(app instanceof MyApplication);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The ad view is already the first child of adLayout on a first start, while the
		// disclaimer is still open.
		assertTrue(((ViewGroup) main.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);
		// With no acceptance stored, the first Main shows the disclaimer as the latest dialog.
		AlertDialog disclaimer = dialog();
		assertEquals(main.getString(R.string.disclaimer_content), message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(disclaimer.isShowing());
		assertTrue(Settings.isDisclaimerAccepted(app));
		// A second Main after accepting must show nothing new, so the latest dialog is still the
		// accepted one; assertSame proves that where a message check could not.
		Robolectric.buildActivity(Main.class).setup();
		assertSame(disclaimer, dialog());

		// Clearing the default shared preferences forgets the acceptance, so this Main asks again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		main = Robolectric.buildActivity(Main.class).setup().get();
		// Declining finishes Main and leaves the acceptance unset.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		assertFalse(Settings.isDisclaimerAccepted(app));
	}

	@Test
	public void buttonsOpenTheirScreensAndLongPressesDescribeThem() {
		Main main = main().get();
		// The three arrays are parallel: index i pairs a button with the activity its click starts
		// and the text its long press toasts.
		int[] buttons = { R.id.bTestAccel, R.id.bTestBrake, R.id.bTestLap, R.id.bRecords };
		Class<?>[] screens = { AccelerationTest.class, DecelerationTest.class, CircuitTest.class, Records.class };
		int[] descriptions = { R.string.accelerationTestDescription, R.string.decelerationTestDescription,
				R.string.circuitDescription, R.string.recordsDescription };
		for (int i = 0; i < buttons.length; i++) {
			View button = main.findViewById(buttons[i]);
			button.performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Only the circuit screen gets "new circuit" set true; for the other three the extra
			// is either absent or false, both read here as false.
			assertEquals(screens[i] == CircuitTest.class, next.getBooleanExtra("new circuit", false));
			// A true return shows a long-click listener consumed the press rather than the default
			// handling.
			assertTrue(button.performLongClick());
			assertEquals(main.getString(descriptions[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void gpsOffOffersLocationSettingsOnMainAndGpsOnIsToldOnEveryScreen() {
		ActivityController<Main> controller = main();
		Main main = controller.get();
		// Switching the provider off while Main is in front shows the turn-on dialog; gps idles so
		// that dialog exists before it is read.
		gps(false);
		AlertDialog gpsOff = dialog();
		assertEquals(main.getString(R.string.dlgTurnOn), message());
		// The positive button sends the user to the system location source settings.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(main).getNextStartedActivity().getAction());
		gps(true);
		assertEquals(main.getString(R.string.toastGpsOn), ShadowToast.getTextOfLatestToast());

		// Main goes to the background and About comes to the front, so the rest checks what
		// happens while another screen is shown.
		controller.pause().stop();
		Robolectric.buildActivity(AboutActivity.class).setup();
		// Resetting the toast record lets the count below prove exactly one toast came from
		// switching the provider back on.
		ShadowToast.reset();
		gps(false);
		// No new dialog appears away from Main: the latest dialog is still the one shown earlier.
		assertSame(gpsOff, dialog());
		gps(true);
		// One toast only, even though both a stopped Main and a running About exist.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.toastGpsOn), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gpsIndicatorShowsStateAndListsTheStatusLines() {
		ActivityController<Main> controller = main();
		Main main = controller.get();
		MenuItem indicator = shadowOf(main).getOptionsMenu().findItem(R.id.gpsStatus);
		// With the provider on and no location yet, the indicator starts at gps_on.
		assertEquals(R.drawable.gps_on, icon(indicator));
		gps(false);
		assertEquals(R.drawable.gps_off, icon(indicator));
		gps(true);
		assertEquals(R.drawable.gps_on, icon(indicator));

		// Seven GPS satellites, each at 30 dB-Hz, elevation 45 and azimuth 90; the usedInFix flag
		// is true only for svid 1 to 5, which gives the "5/7" line.
		GnssStatus.Builder satellites = new GnssStatus.Builder();
		for (int svid = 1; svid <= 7; svid++)
			satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid <= 5, false, 0, false, 0);
		// The satellite event comes first so getGpsStatus reports these satellites, then a
		// location, then GPS_EVENT_FIRST_FIX; idling lets the menu take the gps_fixed icon.
		Host.gps().sendGpsStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS, satellites.build());
		Host.fix(40.4168, -3.7038, 10, 4.5f);
		Host.gps().sendGpsStatus(GpsStatus.GPS_EVENT_FIRST_FIX, satellites.build());
		idle();
		assertEquals(R.drawable.gps_fixed, icon(indicator));

		main.onOptionsItemSelected(indicator);
		ListView list = dialog().getListView();
		String[] titles = main.getResources().getStringArray(R.array.gpsStatusTitles);
		// Expected rows in gpsStatusTitles order. The speed follows from the location's 10 read as
		// metres per second: 10 × 2.23694 = 22.37, shown as 22.4 mph. Latitude 40.4168 cuts to
		// 40°25'0'' and longitude -3.7038 to -3°42'13'', whole seconds as RulesTest checks.
		String[] lines = { "5/7", "4.5 m", "22.4 mph", "0.0° N", "40°25'0''", "-3°42'13''", "0.0 ft" };
		assertEquals(7, list.getAdapter().getCount());
		for (int i = 0; i < lines.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.lGpsItemTitle)).getText().toString());
			assertEquals(titles[i], lines[i], ((TextView) row.findViewById(R.id.lGpsItemContent)).getText().toString());
		}
		// The rows used the stored units, mph and feet, which come from the British SIM set in
		// setUp.
		assertEquals("mph", Settings.getSpeedUnits(app));
		assertEquals("feet", Settings.getDistanceUnits(app));

		// No location for 3 s loses the fix; the next location brings it back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		// After 3.5 s with no location, the next satellite event shows gps_on rather than
		// gps_fixed.
		Host.gps().sendGpsStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS, satellites.build());
		assertEquals(R.drawable.gps_on, icon(indicator));
		Host.fix(40.4168, -3.7038, 10, 4.5f);
		Host.gps().sendGpsStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS, satellites.build());
		assertEquals(R.drawable.gps_fixed, icon(indicator));

		// The provider goes off between pause and resume; the indicator must still show gps_off
		// once Main is back in front.
		controller.pause();
		gps(false);
		controller.resume();
		assertEquals(R.drawable.gps_off, icon(indicator));
	}

	@Test
	public void aboutFromTheMainMenu() {
		Main main = main().get();
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.about));
		// Robolectric records the started intent without launching it, so the test builds
		// AboutActivity from that intent itself.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		// The About preferences live in a framework fragment under the fragment_settings id.
		AboutFragment fragment = (AboutFragment) about.getFragmentManager().findFragmentById(R.id.fragment_settings);
		assertEquals("1.0", preference(fragment, R.string.appVersion).getSummary());
		// With no purchase recorded, the premium entry's summary offers ad removal.
		assertEquals(about.getString(R.string.removeAds), preference(fragment, R.string.premiumUser).getSummary());

		click(fragment, R.string.appVersion);
		// The version dialog's message names the package and a build date.
		assertTrue(message().contains("com.brametec.racingtester") && message().contains("13/07/2017"));
		click(fragment, R.string.developer);
		assertEquals(about.getString(R.string.aboutText), message());
		click(fragment, R.string.rateApp);
		// Rating opens the app's store page, addressed by its package name.
		assertEquals("https://play.google.com/store/apps/details?id=com.brametec.racingtester",
				shadowOf(about).getNextStartedActivity().getDataString());
		click(fragment, R.string.moreApps);
		assertEquals("https://play.google.com/store/apps/developer?id=Example%20Developer",
				shadowOf(about).getNextStartedActivity().getDataString());
		click(fragment, R.string.support);
		// Support goes through a chooser that wraps a mailto intent whose address is the contact
		// string.
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getDataString().contains("to=" + about.getString(R.string.contact)));
		click(fragment, R.string.premiumUser);
		// Without a purchase, tapping the premium entry only toasts purchaseNotMade.
		assertEquals(about.getString(R.string.purchaseNotMade), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Stores the acceptance before building, so Main starts with no disclaimer open; setup runs
	 * create, start, resume and visible.
	 */
	private ActivityController<Main> main() {
		Settings.setDisclaimerAccepted(app);
		return Robolectric.buildActivity(Main.class).setup();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Switches the GPS provider on the location manager Host exposes, then idles so the app's
	 * reactions have run.
	 */
	private static void gps(boolean on) {
		Host.gps().setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		idle();
	}

	/**
	 * The latest dialog Robolectric recorded, which may already be dismissed.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/**
	 * Clicks a button on the latest dialog and idles, so its dismissal and any activity it starts
	 * are recorded.
	 */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Compares drawables by the resource id they were created from, since each icon is a fresh
	 * drawable object.
	 */
	private static int icon(MenuItem item) {
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	/**
	 * Preference keys are string resources, resolved through the fragment before the lookup.
	 */
	private static Preference preference(AboutFragment fragment, int key) {
		return fragment.findPreference(fragment.getString(key));
	}

	private static void click(AboutFragment fragment, int key) {
		// The framework preference API takes the screen that holds the preference; the idle lets
		// any dialog, activity or toast from the click appear.
		preference(fragment, key).performClick(fragment.getPreferenceScreen());
		idle();
	}
}
