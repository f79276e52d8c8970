/*
 * Exercises the Records activity over databases filled directly through the three adapters, with
 * tab 0 for acceleration, 1 for braking and 2 for circuits. Helpers save rows before start()
 * builds Records, then drive tabs, taps, long presses and back keys, each followed by idling the
 * main looper. Results are read from the list adapters, from the texts visible in the decor view
 * and from the next started intent. The last test writes version 1 database files by hand so that
 * opening them through the adapters must add the unit and route columns.
 */
package com.brametec.racingtester;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brametec.racingtester.db.AccelerationDbAdapter;
import com.brametec.racingtester.db.CircuitDbAdapter;
import com.brametec.racingtester.db.DecelerationDbAdapter;
import com.brametec.racingtester.e.Settings;
import com.brametec.racingtester.ui.activities.Records;
import com.brametec.racingtester.ui.activities.TestResult;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Issue 4: Records lists, reopens, selects and deletes the saved results of its three tabs. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	/**
	 * A two-point route in the JSON form the adapters store; route() expects it back from the
	 * ROUTE extra as "40.1,-3.2 40.2,-3.3".
	 */
	static final String ROUTE = "{\"route\":[{\"lat\":40.1,\"long\":-3.2},{\"lat\":40.2,\"long\":-3.3}]}";
	/**
	 * Set by start(); tests that pause and restart Records keep using this controller, so the same
	 * activity comes back rather than a new one.
	 */
	ActivityController<Records> controller;
	Records records;

	@Before
	public void setUp() {
		Host.start();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * n floats counting up by one, e.g. seq(101, 4) is 101, 102, 103, 104; used both to save
	 * values and to check them.
	 */
	static float[] seq(float from, int n) {
		float[] a = new float[n];
		for (int i = 0; i < n; i++)
			a[i] = from + i;
		return a;
	}

	/** Saved as TestResult saves an acceleration result: the six goal arrays from k+1, k+11 ... k+51. */
	static void accel(String name, int inMeters, float k) {
		AccelerationDbAdapter db = new AccelerationDbAdapter(app()).open();
		// Argument groups: four speed-goal times, four speed-goal distances, three time-goal
		// distances, three time-goal speeds, two distance-goal speeds, two distance-goal times.
		// With k = 100 these start at 101, 111, 121, 131, 141 and 151, as
		// aTapReopensTheSavedValues expects.
		db.insertRecord(k + 1, k + 2, k + 3, k + 4, k + 11, k + 12, k + 13, k + 14, k + 21, k + 22, k + 23, k + 31,
				k + 32, k + 33, k + 41, k + 42, k + 51, k + 52, ROUTE, name, inMeters);
		db.close();
	}

	/** Saved as TestResult saves a braking result: its bands from the highest down. */
	static void brake(String name, int inMeters, float k) {
		// Values go in reversed, so with k = 0 the insert gets times 4, 3, 2, 1 and distances 14
		// to 11, while reopening Stop A expects seq(1, 4) and seq(11, 4) in ascending order.
		float[] t = seq(k + 1, 4), d = seq(k + 11, 4);
		DecelerationDbAdapter db = new DecelerationDbAdapter(app()).open();
		db.insertRecord(t[3], t[2], t[1], t[0], d[3], d[2], d[1], d[0], ROUTE, name, inMeters);
		db.close();
	}

	static void circuit(String name, int inMeters, int length) {
		CircuitDbAdapter db = new CircuitDbAdapter(app()).open();
		// Max speed is length / 10 and best lap length × 100, so Ring B at 3400 gives 340 and
		// 340000, the values checked after a tap.
		db.insertCircuit(40.1f, -3.2f, length, length / 10, length * 100L, ROUTE, name, inMeters);
		db.close();
	}

	/** Sprint k, Stop k and Ring k for k from 0 to count - 1. */
	static void saveOfEachKind(int count) {
		// Lengths 1000 + k keep the circuit rows distinct; every row is saved with inMeters 1.
		for (int k = 0; k < count; k++) {
			accel("Sprint " + k, 1, k);
			brake("Stop " + k, 1, k);
			circuit("Ring " + k, 1, 1000 + k);
		}
	}

	void start() {
		// setup runs create, start, resume and visible; the idle after it lets work posted during
		// startup finish before any list is read.
		controller = Robolectric.buildActivity(Records.class).setup();
		records = controller.get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tab(int position) {
		// Tabs are selected through the action bar's navigation, positions 0 to 2.
		records.getActionBar().setSelectedNavigationItem(position);
		idle();
	}

	ListView list(int tab) {
		return records.getFragmentAt(tab).getView().findViewById(R.id.listView);
	}

	/**
	 * An adapter's items are the saved names; once a tab's last row is deleted it holds the single
	 * item "No saved results", as the context menu test expects.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			names.add((String) list.getItemAtPosition(i));
		return names;
	}

	void tap(int tab, int row) {
		// Goes through the list's item-click listener: outside selection mode that opens a result,
		// inside it toggles the row.
		shadowOf(list(tab)).performItemClick(row);
		idle();
	}

	void press(int tab, int row) {
		ListView list = list(tab);
		// getChildAt counts visible children only, so the row position is offset by the first
		// visible position; the row must be on screen.
		list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
		idle();
	}

	void back() {
		// Sends the full press and release, since the back action is taken on the key's release;
		// with an action mode running it ends the mode.
		records.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		records.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/**
	 * Depth-first over visible views only; a hidden or GONE view cuts off its whole subtree, so
	 * rows of a GONE list never show up.
	 */
	static void texts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** The texts the screen shows: rows, tabs, the action bar or the action mode's title and items. */
	List<String> screen() {
		List<String> out = new ArrayList<>();
		texts(records.getWindow().getDecorView(), out);
		return out;
	}

	/** The action mode's title, or null when no mode runs. */
	String selected() {
		// Picks the mode's title by its " selected" suffix, e.g. "2 selected"; a row name ending
		// that way would be taken for it.
		for (String text : screen())
			if (text.endsWith(" selected"))
				return text;
		return null;
	}

	Intent opened() {
		// Each call takes the next intent off Robolectric's queue, so it returns null when nothing
		// new was started since the last call.
		return shadowOf(records).getNextStartedActivity();
	}

	/**
	 * Rebuilds the route extra as lat,long pairs joined by spaces; null when the intent has none.
	 */
	static String route(Intent intent) {
		ArrayList<LatLng> route = intent.getParcelableArrayListExtra("ROUTE");
		if (route == null)
			return null;
		StringBuilder text = new StringBuilder();
		for (LatLng point : route)
			text.append(point.latitude).append(',').append(point.longitude).append(' ');
		return text.toString().trim();
	}

	@Test
	public void eachTabListsItsResultsByName() {
		accel("Sprint A", 1, 0);
		accel("Sprint B", 1, 100);
		brake("Stop A", 1, 0);
		brake("Stop B", 1, 50);
		start();

		assertEquals(asList("Sprint A", "Sprint B"), names(list(0)));
		assertTrue(screen().containsAll(asList("Sprint A", "Sprint B")));

		tab(1);
		assertEquals(asList("Stop A", "Stop B"), names(list(1)));
		assertTrue(screen().containsAll(asList("Stop A", "Stop B")));
		assertFalse(screen().contains("Sprint A"));

		tab(2);
		// No circuits were saved, so the circuit tab hides its list entirely.
		assertEquals(View.GONE, list(2).getVisibility());
		assertFalse(screen().contains("Stop A") || screen().contains("Sprint A"));
	}

	@Test
	public void anEmptyTabShowsItsListOnceAResultIsSaved() {
		start();
		Runnable[] saves = { () -> accel("Sprint A", 1, 0), () -> brake("Stop A", 1, 0), () -> circuit("Ring A", 1, 1000) };
		for (int tab = 0; tab < 3; tab++) {
			tab(tab);
			assertEquals(View.GONE, list(tab).getVisibility());
			// Saving while Records is stopped and then restarting checks that the tab reloads on
			// return: the list turns visible with the one new row.
			controller.pause().stop();
			saves[tab].run();
			controller.restart().resume();
			idle();
			assertEquals(View.VISIBLE, list(tab).getVisibility());
			assertEquals(1, list(tab).getCount());
		}
	}

	@Test
	public void aTapReopensTheSavedValues() {
		accel("Sprint A", 1, 0);
		accel("Sprint B", 0, 100);
		brake("Stop A", 1, 0);
		brake("Stop B", 0, 50);
		circuit("Ring A", 0, 1200);
		circuit("Ring B", 1, 3400);
		start();

		// Row 1 is Sprint B, saved with k = 100 and inMeters 0.
		tap(0, 1);
		Intent intent = opened();
		assertEquals(TestResult.class.getName(), intent.getComponent().getClassName());
		// TEST_TYPE is 1 for acceleration, 2 for braking and 3 for circuits, as the three taps
		// show.
		assertEquals(1, intent.getIntExtra("TEST_TYPE", 0));
		assertEquals("Sprint B", intent.getStringExtra("NAME"));
		assertArrayEquals(seq(101, 4), intent.getFloatArrayExtra("speedGoalsTime"), 0);
		assertArrayEquals(seq(111, 4), intent.getFloatArrayExtra("speedGoalsDistance"), 0);
		assertArrayEquals(seq(121, 3), intent.getFloatArrayExtra("timeGoalsDistance"), 0);
		assertArrayEquals(seq(131, 3), intent.getFloatArrayExtra("timeGoalsSpeed"), 0);
		assertArrayEquals(seq(141, 2), intent.getFloatArrayExtra("distanceGoalsSpeed"), 0);
		assertArrayEquals(seq(151, 2), intent.getFloatArrayExtra("distanceGoalsTime"), 0);
		// Each default is the opposite of the expected value, so a missing extra fails the check.
		assertFalse(intent.getBooleanExtra("IN_METERS", true));
		assertFalse(intent.getBooleanExtra("realTest", true));
		assertEquals("40.1,-3.2 40.2,-3.3", route(intent));

		tab(1);
		tap(1, 0);
		intent = opened();
		assertEquals(2, intent.getIntExtra("TEST_TYPE", 0));
		assertEquals("Stop A", intent.getStringExtra("NAME"));
		assertArrayEquals(seq(1, 4), intent.getFloatArrayExtra("speedGoalsTime"), 0);
		assertArrayEquals(seq(11, 4), intent.getFloatArrayExtra("speedGoalsDistance"), 0);
		assertTrue(intent.getBooleanExtra("IN_METERS", false));
		assertEquals("40.1,-3.2 40.2,-3.3", route(intent));

		tab(2);
		tap(2, 1);
		intent = opened();
		assertEquals(3, intent.getIntExtra("TEST_TYPE", 0));
		assertEquals("Ring B", intent.getStringExtra("NAME"));
		assertEquals(3400, intent.getIntExtra("lapDistance", 0));
		assertEquals(340, intent.getIntExtra("maxSpeed", 0));
		assertEquals(340000L, intent.getLongExtra("bestLapTime", 0));
		assertTrue(intent.getBooleanExtra("IN_METERS", false));
		assertEquals("40.1,-3.2 40.2,-3.3", route(intent));
	}

	@Test
	public void aReopenedResultIsDeletedAfterConfirming() {
		accel("Sprint A", 1, 0);
		accel("Sprint B", 1, 100);
		start();
		tap(0, 0);
		Intent intent = opened();
		// Records goes to the background while TestResult runs, and its reload on restart is what
		// leaves Sprint B alone.
		controller.pause().stop();

		TestResult result = Robolectric.buildActivity(TestResult.class, intent).setup().get();
		result.onOptionsItemSelected(shadowOf(result).getOptionsMenu().findItem(R.id.del_record));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Nothing is deleted before confirming: the result screen stays open until the positive
		// button.
		assertFalse(result.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(result.isFinishing());

		controller.restart().resume();
		idle();
		assertEquals(asList("Sprint B"), names(list(0)));
	}

	@Test
	public void selectionModeSelectsTogglesAndDeletes() {
		saveOfEachKind(3);
		start();
		for (int tab = 0; tab < 3; tab++) {
			tab(tab);
			ListView list = list(tab);
			List<String> rows = names(list);
			// A long press starts the mode with the pressed row checked; taps then toggle rows
			// instead of opening them.
			press(tab, 0);
			assertEquals("1 selected", selected());
			assertTrue(list.isItemChecked(0));
			tap(tab, 1);
			assertEquals("2 selected", selected());
			tap(tab, 0);
			assertEquals("1 selected", selected());
			assertFalse(list.isItemChecked(0));
			// No tap in the mode started TestResult.
			assertNull(opened());

			// leaving the mode (back) drops the selection
			back();
			assertNull(selected());
			assertEquals(0, list.getCheckedItemCount());

			press(tab, 0);
			assertEquals("1 selected", selected());
			tap(tab, 2);
			assertEquals("2 selected", selected());
			// The Delete action is found by its shown text among the touchable views, as a user
			// would press it.
			for (View view : records.getWindow().getDecorView().getTouchables())
				if (view instanceof TextView && ((TextView) view).getText().toString().equals("Delete"))
					view.performClick();
			idle();
			assertNull(selected());
			// Rows 0 and 2 were deleted, leaving the middle one.
			assertEquals(asList(rows.get(1)), names(list));

			// changing tab drops the selection too, on the tab that held it
			press(tab, 0);
			assertEquals("1 selected", selected());
			// (tab + 1) % 3 moves to the next tab, wrapping from circuits back to acceleration.
			tab((tab + 1) % 3);
			assertNull(selected());
			assertEquals(0, list.getCheckedItemCount());
			tab(tab);
			assertEquals(0, list(tab).getCheckedItemCount());
			// A plain tap opens a result again, so the mode really ended.
			tap(tab, 0);
			assertNotNull(opened());
		}
	}

	@Test
	public void theContextMenuDeletesARowOnEachTab() {
		saveOfEachKind(2);
		start();
		for (int tab = 0; tab < 3; tab++) {
			tab(tab);
			List<String> rows = names(list(tab));
			// Two rounds per tab: deleting row 0 first leaves the second name, then leaves only
			// the placeholder.
			for (List<String> left : asList(rows.subList(1, 2), asList("No saved results"))) {
				press(tab, 0); // starts the selection mode
				press(tab, 0); // in it, the long press opens the context menu
				AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
				assertTrue(menu.isShowing());
				assertEquals("Delete", menu.getListView().getAdapter().getItem(0).toString());
				shadowOf(menu).clickOnItem(0);
				idle();
				back(); // leaves the selection mode
				assertEquals(left, names(list(tab)));
			}
			// On the placeholder row neither a tap nor a long press opens a result or starts the
			// selection mode.
			tap(tab, 0);
			press(tab, 0);
			assertNull(opened());
			assertNull(selected());
		}
		AccelerationDbAdapter accel = new AccelerationDbAdapter(app()).open();
		DecelerationDbAdapter brake = new DecelerationDbAdapter(app()).open();
		CircuitDbAdapter circuits = new CircuitDbAdapter(app()).open();
		// All six rows are gone from the databases, not only from the lists.
		assertEquals(asList(0, 0, 0), asList(accel.getCount(), brake.getCount(), circuits.getCount()));
		accel.close();
		brake.close();
		circuits.close();
	}

	/**
	 * Writes a version 1 file with only the old columns plus comment and one row whose comment is
	 * the given name; the adapters then open it at their own version and upgrade it.
	 */
	static void version1(String name, String table, String columns, String row) {
		File file = app().getDatabasePath(name);
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table " + table + " (_id integer primary key autoincrement, " + columns + ", comment text)");
		db.execSQL("insert into " + table + " (comment) values ('" + row + "')");
		db.setVersion(1);
		db.close();
	}

	/**
	 * Old rows get an empty string in the new route column and the unit chosen at upgrade time in
	 * IN_METERS.
	 */
	static void assertUpgraded(Cursor cursor, String routeColumn, int inMeters) {
		assertTrue(cursor.moveToFirst());
		assertEquals(inMeters, cursor.getInt(cursor.getColumnIndexOrThrow("IN_METERS")));
		assertEquals("", cursor.getString(cursor.getColumnIndexOrThrow(routeColumn)));
	}

	@Test
	public void version1DatabasesGainTheUnitAndRouteColumns() {
		version1("accel_recordsDB", "acceleration_test", "time_50 real, time_75 real, time_100 real, time_125 real, "
				+ "distance_50 real, distance_75 real, distance_100 real, distance_125 real, speed_10s real, "
				+ "speed_20s real, speed_30s real, distance_10s real, distance_20s real, distance_30s real, "
				+ "speed_500m real, speed_1000m real, time_500m real, time_1000m real", "Old sprint");
		version1("decel_recordsDB", "deceleration_test", "time_200_150 real, time_150_100 real, time_100_50 real, "
				+ "time_50_0 real, distance_200_150 real, distance_150_100 real, distance_100_50 real, "
				+ "distance_50_0 real", "Old stop");
		version1("circuit_recordsDB", "circuits",
				"latitude real, longitude real, length real, max_speed integer, best_lap integer", "Old ring");

		// Under km/h the acceleration database upgrades with IN_METERS 1; the other two upgrade
		// later under mph and get 0, so the column takes the speed unit stored when each database
		// is opened.
		Settings.setSpeedUnits(app(), "km/h");
		AccelerationDbAdapter accel = new AccelerationDbAdapter(app()).open();
		assertUpgraded(accel.fetchAll(), "route", 1);
		accel.close();

		Settings.setSpeedUnits(app(), "mph");
		start(); // the other two are opened through their tabs
		assertEquals(asList("Old sprint"), names(list(0)));
		tab(1);
		assertEquals(asList("Old stop"), names(list(1)));
		tab(2);
		assertEquals(asList("Old ring"), names(list(2)));
		DecelerationDbAdapter decel = new DecelerationDbAdapter(app()).open();
		assertUpgraded(decel.fetchAll(), "route", 0);
		decel.close();
		CircuitDbAdapter circuits = new CircuitDbAdapter(app()).open();
		// The circuits table names its route column route_json, unlike the other two.
		assertUpgraded(circuits.fetchAll(), "route_json", 0);
		circuits.close();
	}
}
