/*
 * Shows the result of an acceleration, deceleration or circuit test (testType 1, 2 or 3) passed in
 * through the launching intent, as a list of rows and, when a route is given, as a map of that
 * route. onCreate copies the extras into fields, builds Goal rows through addGoalRows or
 * addSpeedGoalRows (or plain strings for circuits), and requests the map; onMapReady then posts
 * drawRouteOnMap. For a fresh run (realTest) the menu offers saving, and back or home open
 * showSaveDialog, which writes a row through the database adapter matching testType. A stored
 * entry instead offers deletion by entryId. The name field is shared: read from the intent,
 * overwritten by AddressLookupTask, shown as the dialog's default text and saved.
 */
package com.brametec.racingtester.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brametec.racingtester.R;
import com.brametec.racingtester.c.Goal;
import com.brametec.racingtester.db.AccelerationDbAdapter;
import com.brametec.racingtester.db.CircuitDbAdapter;
import com.brametec.racingtester.db.DecelerationDbAdapter;
import com.brametec.racingtester.ui.activities.base.BaseActivity;
import com.brametec.racingtester.ui.adapters.GoalAdapter;
import com.brametec.racingtester.f.Utils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TestResult extends BaseActivity implements OnMapReadyCallback{
	//From intent
	private int testType;
	/**
	 * Times for the four speed bands; index i pairs with the label in speedGoals[i]. Type 1 bands
	 * rise from index 0; type 2 bands fall, with index 3 as the highest.
	 */
	private float[] speedGoalsTime;
	/**
	 * Distances covered in each speed band, indexed like speedGoalsTime.
	 */
	private float[] speedGoalsDistance;
	/**
	 * Only set for type 1: indices 0..2 belong to the 10, 20 and 30 s goals, like timeGoalsSpeed.
	 */
	private float[] timeGoalsDistance;
	private float[] timeGoalsSpeed;
	/**
	 * Only set for type 1: indices 0 and 1 belong to the two distance labels, like
	 * distanceGoalsTime.
	 */
	private float[] distanceGoalsSpeed;
	private float[] distanceGoalsTime;

	/**
	 * Database row id used by the delete action; 0 when the extra is missing.
	 */
	private int entryId;
	/**
	 * True for a run that has just finished rather than one loaded from the database; it selects
	 * the save or delete menu, the back behaviour and the address lookup.
	 */
	private boolean realTest;
	/**
	 * Selects metric or imperial labels and is saved as 1 or 0; defaults to true when the extra is
	 * missing.
	 */
	private boolean inMeters;
	private String name;
	/**
	 * Stays null when the intent has no route, which hides the map; element 0 is taken as the
	 * start point.
	 */
	private ArrayList<LatLng> route;

	//For circuit test
	private int maxSpeed;
	/**
	 * Passed to Date, so it is read as milliseconds.
	 */
	private long bestLapTime;
	private int lapDistance;
	private int totalDistance;
	private int laps;
	/**
	 * Doubles from the intent are narrowed to float here; for circuits they feed the address
	 * lookup and the saved record.
	 */
	private float longitude;
	private float latitude;

	/**
	 * Null until onMapReady runs; the map-mode action does nothing before then.
	 */
	private GoogleMap map;
	/**
	 * Flipped by the map-mode menu item; false matches the normal type set in onMapReady.
	 */
	private boolean satelliteMode;

	/**
	 * These defaults remain when the intent carries no extras, since onCreate then reads nothing.
	 */
	public TestResult(){
		bestLapTime = 0;
		laps = 0;
		maxSpeed = 0;
		lapDistance = 0;
		totalDistance = 0;
		realTest = false;
		name = "";
		route = null;
		satelliteMode = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The two label arrays are filled by addGoalRows or addSpeedGoalRows, which pick metric or
		// imperial text.
		ArrayList<Goal> values;
		String[] speedGoals = new String[4];
		String[] distanceGoals = new String[2];

		ListView resultList;

		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		setContentView(R.layout.test_result);
		
		loadAd("AD_UNIT_ID", R.id.adLayout);
		
		Bundle extras = getIntent().getExtras();

		// Without extras only the layout and ad are shown; the list stays empty and the map is
		// never requested.
		if(extras != null){
			testType = extras.getInt("TEST_TYPE");
			
			// Types 1 and 2 share the speed-band arrays; the time and distance arrays stay null
			// for type 2, so only addGoalRows may read them.
			if (testType == 1 || testType == 2){
				speedGoalsTime = extras.getFloatArray("speedGoalsTime");
				speedGoalsDistance = extras.getFloatArray("speedGoalsDistance");
				
				if (testType == 1){
					timeGoalsDistance = extras.getFloatArray("timeGoalsDistance");
					timeGoalsSpeed = extras.getFloatArray("timeGoalsSpeed");
					distanceGoalsSpeed = extras.getFloatArray("distanceGoalsSpeed");
					distanceGoalsTime = extras.getFloatArray("distanceGoalsTime");
				}
			}
			else if (testType == 3){
				laps = extras.getInt("laps");
				bestLapTime = extras.getLong("bestLapTime");
				maxSpeed = extras.getInt("maxSpeed");
				lapDistance = extras.getInt("lapDistance");
				totalDistance = extras.getInt("totalDistance");
				longitude= (float) extras.getDouble("longitude");
				latitude= (float) extras.getDouble("latitude");
			}
			
			// These extras are read for every type, after the type-specific values.
			realTest = extras.getBoolean("realTest", false);
			inMeters = extras.getBoolean("IN_METERS", true);			
			route = extras.getParcelableArrayList("ROUTE");
			entryId = extras.getInt("ENTRY_ID", 0);

			name = extras.getString("NAME");
			
			// The title is replaced only by a non-empty name; otherwise the activity keeps its
			// default title.
			if(name != null && !name.equals("")){
				this.setTitle(name);
			}

			// The lookup runs in the background and overwrites name, so a later save dialog shows
			// the looked-up text instead of the intent's name.
			if(realTest){
				new AddressLookupTask().execute();
            }

			values = new ArrayList<Goal>();

			resultList = (ListView) findViewById(R.id.listGoals);

			if (testType == 1){		
				addGoalRows(values, speedGoals, distanceGoals);			
				resultList.setAdapter(new GoalAdapter(context, values));
				
			}
			else if (testType == 2){
				addSpeedGoalRows(values, speedGoals);				
				resultList.setAdapter(new GoalAdapter(context, values));

			}
			else if (testType == 3){
				ArrayList<String> dataList = new ArrayList<String>();
				
				// A zero lap count leaves out the laps row entirely.
				if(laps > 0){
					dataList.add(laps + " " + context.getResources().getString(R.string.lLaps));
				}
				
				if(inMeters){
					dataList.add(context.getResources().getString(R.string.lMaxSpeed) + ": " + maxSpeed + " km/h");
				}
				else{
					dataList.add(context.getResources().getString(R.string.lMaxSpeed) + ": " + maxSpeed + " mph");
				}
				
				// Formats bestLapTime as minutes and seconds, e.g. 83000 ms becomes "01:23".
				SimpleDateFormat timeFormat = new SimpleDateFormat("mm':'ss", Locale.getDefault());
				// The lap time is a duration, so it must not be shifted by the local time zone
				timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			
				dataList.add(context.getResources().getString(R.string.lBestTime) + " " + timeFormat.format(new Date(bestLapTime)));

				dataList.add(context.getResources().getString(R.string.lcircuitLength) + " " + lapDistance + (inMeters ? " m" : " yd"));
				
				// Extra distance row only when it adds information, e.g. lap 1200 m and total 3600
				// m shows both, while equal values or a zero total show only the lap length.
				if(lapDistance != totalDistance && totalDistance > 0){
					dataList.add(context.getResources().getString(R.string.ldistanceCovered) + " " + totalDistance + (inMeters ? " m" : " yd"));
				}

				resultList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, dataList));
			}

			if(map == null){
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

				if(route != null){					
					// onMapReady draws the route once map is assigned.
					mapFragment.getMapAsync(this);
				}
				else{
					// With no route the map area is removed and the list drops its background.
					findViewById(R.id.mapLayout).setVisibility(View.GONE);					
					resultList.setBackgroundResource(android.R.color.transparent);
				}
			}
		}
	}

	/**
	 * Builds three sections, speed, time and distance, each opened by a header Goal with empty
	 * values. The first row of each section is always added; the rest go through addRowIfPositive.
	 * Column order differs per section: speed rows show time then distance, time rows show
	 * distance then speed, distance rows show speed then time.
	 */
	private void addGoalRows(ArrayList<Goal> values, String[] speedGoals, String[] distanceGoals) {
		String distanceUnit;
		String speedUnit;
		
		// Metric bands are 0-50/75/100/125 km/h with 500 and 1000 m goals; imperial bands are
		// 0-30/45/60/75 mph with quarter- and half-mile goals, while distance values still get "
		// yd".
		if (inMeters){
			distanceUnit = " m";
			speedUnit = " km/h";
			speedGoals[0] = "0 - 50" + speedUnit;
			speedGoals[1] = "0 - 75" + speedUnit;
			speedGoals[2] = "0 - 100" + speedUnit;
			speedGoals[3] = "0 - 125" + speedUnit;
			distanceGoals[0] = "500" + distanceUnit;
			distanceGoals[1] = "1000" + distanceUnit;
		}
		else{
			distanceUnit = " yd";
			speedUnit = " mph";
			speedGoals[0] = "0 - 30" + speedUnit;
			speedGoals[1] = "0 - 45" + speedUnit;
			speedGoals[2] = "0 - 60" + speedUnit;
			speedGoals[3] = "0 - 75" + speedUnit;
			distanceGoals[0] = "1/4 mi";
			distanceGoals[1] = "1/2 mi";
		}
		
		values.add(new Goal(getResources().getString(R.string.speed), "", ""));
		
		values.add(new Goal(speedGoals[0], 
				Utils.TIME_FORMAT.format(speedGoalsTime[0]) + " s",
				Utils.NUMBER_FORMAT.format(speedGoalsDistance[0]) + distanceUnit));
		
		// addRowIfPositive tests its first number, here the band time, so a band never reached
		// (time 0) gets no row.
		addRowIfPositive(values, 
				speedGoals[1], speedGoalsTime[1], " s", Utils.TIME_FORMAT,
				speedGoalsDistance[1], distanceUnit, Utils.NUMBER_FORMAT);
		
		addRowIfPositive(values, 
				speedGoals[2], speedGoalsTime[2], " s", Utils.TIME_FORMAT,
				speedGoalsDistance[2], distanceUnit, Utils.NUMBER_FORMAT);

		addRowIfPositive(values, 
				speedGoals[3], speedGoalsTime[3], " s", Utils.TIME_FORMAT,
				speedGoalsDistance[3], distanceUnit, Utils.NUMBER_FORMAT);		
		
		values.add(new Goal(getResources().getString(R.string.time), "", ""));

		values.add(new Goal("10 s", 
				Utils.NUMBER_FORMAT.format(timeGoalsDistance[0]) + distanceUnit,
				Utils.NUMBER_FORMAT.format(timeGoalsSpeed[0]) + speedUnit));
		
		// Here the first number is the distance, so the row is skipped when nothing was covered by
		// 20 s.
		addRowIfPositive(values, 
				"20 s", timeGoalsDistance[1], distanceUnit, Utils.NUMBER_FORMAT,
				timeGoalsSpeed[1], speedUnit, Utils.NUMBER_FORMAT);
		
		addRowIfPositive(values, 
				"30 s", timeGoalsDistance[2], distanceUnit, Utils.NUMBER_FORMAT,
				timeGoalsSpeed[2], speedUnit, Utils.NUMBER_FORMAT);

		values.add(new Goal(getResources().getString(R.string.distance), "", ""));

		values.add(new Goal(distanceGoals[0],
				Utils.NUMBER_FORMAT.format(distanceGoalsSpeed[0]) + speedUnit,
				Utils.TIME_FORMAT.format(distanceGoalsTime[0]) + " s"));

		// The check falls on the speed at the second distance goal.
		addRowIfPositive(values, 
				distanceGoals[1], distanceGoalsSpeed[1], speedUnit, Utils.NUMBER_FORMAT,
				distanceGoalsTime[1], " s", Utils.TIME_FORMAT);
	}

	/**
	 * Fills deceleration rows from the highest band (index 3) down to the lowest, then appends a
	 * combined row for the two lowest bands. Metric bands are 200-150, 150-100, 100-50 and 50-0
	 * km/h; imperial bands are 120-90, 90-60, 60-30 and 30-0 mph.
	 */
	private void addSpeedGoalRows(ArrayList<Goal> values, String[] speedGoals) {
		String distanceUnit;
		String speedUnit;

		String headerText = null;
		
		if(inMeters){
			distanceUnit = " m";
			speedUnit = " km/h";
			speedGoals[3] = "200 - 150"  + speedUnit;
			speedGoals[2] = "150 - 100" + speedUnit;
			speedGoals[1] = "100 - 50" + speedUnit;
			speedGoals[0] = "50 - 0" + speedUnit;
			headerText = "100 - 0" + speedUnit;
		}
		else{
			distanceUnit = " yd";
			speedUnit = " mph";
			speedGoals[3] = "120 - 90"  + speedUnit;
			speedGoals[2] = "90 - 60" + speedUnit;
			speedGoals[1] = "60 - 30" + speedUnit;
			speedGoals[0] = "30 - 0" + speedUnit;
			headerText = "60 - 0" + speedUnit;
		}
		
		// Only rows with more than one second are shown
		if(speedGoalsTime[3] > 1){
			values.add(new Goal(speedGoals[3],
					Utils.TIME_FORMAT.format(speedGoalsTime[3]) + " s",
					Utils.NUMBER_FORMAT.format(speedGoalsDistance[3]) + distanceUnit));
		}
		
		if(speedGoalsTime[2] > 1){
			values.add(new Goal(speedGoals[2],
					Utils.TIME_FORMAT.format(speedGoalsTime[2]) + " s",
					Utils.NUMBER_FORMAT.format(speedGoalsDistance[2]) + distanceUnit));
		}

		if(speedGoalsTime[1] > 1){
			values.add(new Goal(speedGoals[1],
					Utils.TIME_FORMAT.format(speedGoalsTime[1]) + " s",
					Utils.NUMBER_FORMAT.format(speedGoalsDistance[1]) + distanceUnit));
		}
		
		if(speedGoalsTime[0] > 1){
			values.add(new Goal(speedGoals[0],
					Utils.TIME_FORMAT.format(speedGoalsTime[0]) + " s",
					Utils.NUMBER_FORMAT.format(speedGoalsDistance[0]) + distanceUnit));
		}
			
		// Sums the two lowest bands under headerText, e.g. 100-50 km/h in 1.8 s over 30 m plus
		// 50-0 km/h in 2.1 s over 15 m gives "100 - 0 km/h" with 3.9 s and 45 m. Both times
		// already exceed 1 s, so the helper's positivity check always passes here.
		if(speedGoalsTime[1] > 1 && speedGoalsTime[0] > 1){
			addRowIfPositive(values, headerText, 
				speedGoalsTime[0] + speedGoalsTime[1], " s", Utils.TIME_FORMAT,
				speedGoalsDistance[0] + speedGoalsDistance[1], distanceUnit, Utils.NUMBER_FORMAT);
		}
		
	}

	/**
	 * Appends a row only when time is above zero; distance is formatted whatever its value.
	 * Callers pass any pair of values, so "time" is simply the value that is checked.
	 */
	private void addRowIfPositive(ArrayList<Goal> values, String goal, float time, String timeUnit, DecimalFormat timeFormat, float distance, String distanceUnit, DecimalFormat distanceFormat){	
		if(time > 0){
			values.add(new Goal(goal, timeFormat.format(time) + timeUnit, 
					distanceFormat.format(distance) + distanceUnit));
		}
	}

	/**
	 * Save is offered for a fresh run and delete for a stored one; the map menu appears only for a
	 * non-empty route.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if(realTest){
			getMenuInflater().inflate(R.menu.save, menu);
		}
		else{
			getMenuInflater().inflate(R.menu.delete_record, menu);
		}
		
		if(route != null && route.size() > 0){
			getMenuInflater().inflate(R.menu.map, menu);
		}
		
		return true;
	}
	
	/**
	 * For a fresh run, back opens the save dialog with finishOnCancel true, so choosing no still
	 * leaves the screen.
	 */
	@Override
	public void onBackPressed(){
		if (realTest){
			showSaveDialog(true);
		}
		else{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for handled items; unknown ones fall to the base class.
		boolean processed = true;

		switch (item.getItemId()) {			
		case android.R.id.home:
			if (realTest){
				showSaveDialog(true);
			}
			else{
				finish();
			}
			break;

		// finishOnCancel is false here, so cancelling from the menu keeps the screen open.
		case R.id.save:
			showSaveDialog(false);
			break;
			
		// After confirmation the entry is removed through the adapter for the current type and the
		// screen closes; any other type just closes.
		case R.id.del_record:
			new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.mDelete)
			.setMessage(R.string.are_you_sure)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					if (testType == 1){
						AccelerationDbAdapter dbhelper = new AccelerationDbAdapter(TestResult.this);
						
						dbhelper.open();
						dbhelper.delete(entryId);
						dbhelper.close();
					}
					else if (testType == 2){
						DecelerationDbAdapter dbhelper = new DecelerationDbAdapter(TestResult.this);

						dbhelper.open();
						dbhelper.delete(entryId);

						dbhelper.close();
					}
					else if (testType == 3){
						CircuitDbAdapter dbhelper = new CircuitDbAdapter(context);

						dbhelper.open();
						dbhelper.delete(entryId);
						dbhelper.close();
					}
					finish();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create()
			.show();
			break;

		case R.id.mapMode:
			// Ignored until the map is ready, which keeps satelliteMode in step with the shown
			// type.
			if(map != null){
				satelliteMode = !satelliteMode;
				
				if(satelliteMode){
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				else{
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
			break;

		default:
			processed = super.onOptionsItemSelected(item);
			break;
		}
		return processed;
	}

	/**
	 * Asks for a name, prefilled with the current one, then stores the result; finishOnCancel
	 * decides whether "no" also closes the screen.
	 */
	private void showSaveDialog(final boolean finishOnCancel) {
		
		final EditText editText = new EditText(TestResult.this);
			
		if(name != null){
			editText.setText(name);
		}
		
		new AlertDialog.Builder(this)
	    .setTitle(R.string.dlgSaveTitle)
	    .setMessage(R.string.dlgComment)
	    .setView(editText)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        
			public void onClick(DialogInterface dialog, int whichButton) {
	        	
	        	// Trimmed input; an empty result falls back to a date-time name below.
	        	name = editText.getText().toString().trim();
	        	
	        	// Serialises the route, e.g. two points give
	        	// {"route":[{"lat":1.0,"long":2.0},{"lat":3.0,"long":4.0}]}; the replace below
	        	// swaps the trailing comma for the closing "]}".
	        	StringBuilder text = new StringBuilder("{\"route\":[");
	        	
	        	for(LatLng position: route){
	        		text.append("{\"lat\":" + position.latitude + ",\"long\":" + position.longitude + "},");
	        	}
	        	
        		text.replace(text.length() - 1, text.length(), "]}");
        		
	        	// Empty names become the current short date and time in the default locale.
	        	if(name.equals("")){
	        		Date date = new Date(System.currentTimeMillis());
					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,Locale.getDefault());
					DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT,Locale.getDefault());
					
	        		name = dateFormat.format(date) + " " + timeFormat.format(date);
	        	}
	        			
				// The unit flag is stored as an int: 1 for metric, 0 for imperial.
				int inMetersInt = 0;
				
				if (inMeters){
					inMetersInt = 1;
				}

				if (testType == 1){
					AccelerationDbAdapter dbhelper = new AccelerationDbAdapter(TestResult.this);

					dbhelper.open();

					dbhelper.insertRecord(speedGoalsTime[0], speedGoalsTime[1], speedGoalsTime[2], speedGoalsTime[3],
							speedGoalsDistance[0], speedGoalsDistance[1], speedGoalsDistance[2], speedGoalsDistance[3],
							timeGoalsDistance[0], timeGoalsDistance[1], timeGoalsDistance[2],
							timeGoalsSpeed[0], timeGoalsSpeed[1], timeGoalsSpeed[2],
							distanceGoalsSpeed[0], distanceGoalsSpeed[1],
							distanceGoalsTime[0], distanceGoalsTime[1],
							text.toString(), name, inMetersInt);
					dbhelper.close();			
				}
				else if (testType == 2){
					DecelerationDbAdapter dbhelper = new DecelerationDbAdapter(TestResult.this);

					dbhelper.open();

					// Arrays are passed reversed, so the highest band (index 3, e.g. 200-150 km/h)
					// comes first.
					dbhelper.insertRecord(speedGoalsTime[3], speedGoalsTime[2], speedGoalsTime[1], speedGoalsTime[0],
							speedGoalsDistance[3], speedGoalsDistance[2], speedGoalsDistance[1], speedGoalsDistance[0],
							text.toString(), name, inMetersInt);
					dbhelper.close();

				}
				else if (testType == 3){
					CircuitDbAdapter dbhelper = new CircuitDbAdapter(TestResult.this);

					dbhelper.open();
					// Stores the circuit location, lap length, top speed, best lap and route.
					dbhelper.insertCircuit(latitude, longitude, lapDistance, maxSpeed, bestLapTime, text.toString(), name, inMetersInt);
					dbhelper.close();

				}

				// Saving always closes the screen, whichever type was written.
				finish();
			}
		})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

				// "No" closes only when the dialog came from back or home.
				public void onClick(DialogInterface dialog, int which) {
					if (finishOnCancel){
						finish();
					}
				}
			})
			.create()
			.show();					
	}

	/**
	 * Runs the reverse geocoding off the main thread and stores its result in name; it writes no
	 * UI.
	 */
	class AddressLookupTask extends AsyncTask<Void,Void,Void>{
		@Override
		protected Void doInBackground(Void... params) {
			double[] latLong = new double[2];

			// Circuits use the passed location; other types use the first route point, so they
			// need a non-empty route.
			if (testType == 3){
				latLong[0] = latitude;
				latLong[1] = longitude;
			}
			else{	
				latLong[0] = route.get(0).latitude;
				latLong[1] = route.get(0).longitude;				
			}
			name = Utils.reverseGeocode(context, latLong);
			return null;
		}
	}
	
	/**
	 * Turns the GPS state extra into toasts: 1, 2 and 3 each show a message, and any other value,
	 * including the -1 for a missing extra, is ignored.
	 */
	@Override
	protected BroadcastReceiver createGpsReceiver(){
		return new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				switch(intent.getIntExtra("com.brametec.racingtester.gps state", -1)) {
				case 1:
					Toast.makeText(context, getResources().getString(R.string.toastGpsOn), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(context, getResources().getString(R.string.toastGpsFixed), Toast.LENGTH_SHORT).show();       
					break;					
				case 3:
					Toast.makeText(context, getResources().getString(R.string.toastGpsLoosed), Toast.LENGTH_SHORT).show();					
					break;
				default:
					break;
				}
			} 
		};
	}

	/**
	 * Draws one red segment per pair of consecutive points and collects every point into bounds
	 * padded by 20 dp. The first pass joins the start point to itself; after the loop, from holds
	 * the last point.
	 */
	private void drawRouteOnMap(){
		LatLng from;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		LatLng startPoint = route.get(0);

		from = startPoint;

		for (LatLng point : route){
			builder = builder.include(point);
			map.addPolyline(new PolylineOptions().add(from, point).width(5.0f).color(Color.RED));
			from = point;
		}

		final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPx(context, 20));
		
		// Routes with laps just fit the bounds; others get a three-step camera flight.
		if(laps != 0){
			map.moveCamera(cu);
			map.animateCamera(cu);
		}
		else{
			// Bearing from the start point towards the last point of the route
			double alfa = Math.toDegrees(Math.asin((route.get(0).longitude - from.longitude) 
					/ Math.hypot((route.get(0).longitude - from.longitude), (route.get(0).latitude - from.latitude))));
			
			// First view: the start point at zoom 15.5 with the bearing above; asin keeps it
			// within -90..90, e.g. an end level with the start and 0.001° east gives asin(-1) =
			// -90.
			CameraPosition startPos = CameraPosition.builder()
					.target(route.get(0))
					.zoom(15.5f).bearing((float) alfa)
					.build();

			LatLng endPoint = route.get(route.size() - 1);
			
			// This bearing divides the latitude change instead, e.g. an end due north of the start
			// gives asin(1) = 90.
			alfa = Math.toDegrees(Math.asin((endPoint.latitude - startPoint.latitude)
					/ Math.hypot((endPoint.longitude - startPoint.longitude), (endPoint.latitude - startPoint.latitude))));

			// Final close-up on the last point, at zoom 17 and tilted 45 degrees.
			final CameraPosition endPos = CameraPosition.builder()
					.target(endPoint)
					.zoom(17.0f).bearing((float) alfa)
					.tilt(45.0f)
					.build();

			// Chain: 2000 ms to the start view, a 500 ms pause, 2800 ms to the end view, another
			// pause, then the bounds view. The empty onCancel handlers stop the chain if a step is
			// interrupted.
			map.animateCamera(CameraUpdateFactory.newCameraPosition(startPos), 2000, new GoogleMap.CancelableCallback() {

				public void onFinish() {
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}

					map.animateCamera(CameraUpdateFactory.newCameraPosition(endPos), 2800, new GoogleMap.CancelableCallback() {

						public void onFinish() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {												}

							map.animateCamera(cu);
						}

						public void onCancel() {}
					});
				}

				public void onCancel() {}
			});
		}
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Assigned before drawing, because drawRouteOnMap and the map-mode action both use this
		// field.
		this.map = googleMap;
		googleMap.getUiSettings().b(true);
		googleMap.getUiSettings().c(false);
		googleMap.getUiSettings().g(true);
		googleMap.getUiSettings().d(true);
		googleMap.getUiSettings().f(true);
		googleMap.getUiSettings().a(true);
		googleMap.getUiSettings().e(true);
		// The normal type matches satelliteMode starting as false.
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// Drawing is deferred to the fragment view's message queue, after its layout.
		getSupportFragmentManager().findFragmentById(R.id.map).getView().post(new Runnable(){
			public void run(){
				drawRouteOnMap();
			}
		});
	}		
}
