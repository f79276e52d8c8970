package com.brametec.racingtester.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brametec.racingtester.e.Settings;

/**
 * Wraps the circuits table in circuit_recordsDB. Call open() before any other method and close()
 * when finished.
 */
public class CircuitDbAdapter {
	  private static final String KEY_LATITUDE = "latitude";
	  private static final String KEY_LONGITUDE = "longitude";
	  private static final String KEY_MAX_SPEED = "max_speed";
	  private static final String KEY_LENGTH = "length";
	  private static final String KEY_BEST_LAP = "best_lap";
	  
	  private static final String KEY_ROUTE_JSON = "route_json";
	  
	  private static final String KEY_COMMENT = "comment";
	  
	  /**
	   * Unit flag: 1 for km/h, 0 otherwise, as the upgrade path sets it.
	   */
	  private static final String KEY_IN_METERS = "IN_METERS";
	  private static final String KEY_ROWID = "_id";
	  private static final String TAG = "CircuitDbAdapter";
	  
	  private DatabaseHelper dbhelper;
	  
	  /**
	   * Version 1 files get IN_METERS and route_json through onUpgrade; new files get them from
	   * DATABASE_CREATE.
	   */
	  private static final int DATABASE_VERSION = 2;
	  
	  private static final String DATABASE_CREATE =
			  "create table circuits (_id integer primary key autoincrement, "  
	  + "latitude real, longitude real, length real, max_speed integer, best_lap integer, route_json text, comment text, " + KEY_IN_METERS + " integer);";
	  
	  
	  private static final String DATABASE_NAME = "circuit_recordsDB";
	  private static final String DATABASE_TABLE = "circuits";
	  private final Context context; 
	  private SQLiteDatabase db;
	  
	  /**
	   * Constructor - takes the context to allow the database to be
	   * opened/created
	   * 
	   * @param c
	   *          The c context
	   */
	  public CircuitDbAdapter(Context c)
	  {
	    context = c;
	  }

	  /**
	   * open the db
	   * 
	   * @return this
	   * @throws SQLException
	   *           if the database couldn't be opened or created
	   */
	  public CircuitDbAdapter open()
	  {
	    // Each call builds a new helper, so pair every open() with one close().
	    dbhelper = new DatabaseHelper(context);
	    db = dbhelper.getWritableDatabase();
	    return this;
	  }

	  /**
	   * close the db
	   */
	  public void close()
	  {
	    // This requires a prior open(), since dbhelper is only set there.
	    dbhelper.close();
	  }

	  /**
	   * Creates a record
	   * 
	   * @param latitude The latitude of the center of the circuit
	   * @param longitude The longitude of the center of the circuit
	   * @param lengthMeters The lengthMeters of the circuit
	   * @param maxSpeed The max speed reached in the circuit
	   * @param bestLap The best lap completed in the circuit
	   * @param routeJSON The route of the circuit as JSON
	   * @param comment Additional data, added by user for easy identification later
	   * @param inMeters Which system of measurement is being used (Imperial/Metric)
	   * @return rowId or -1 if failed
	   */
	  public long insertCircuit(float latitude, float longitude, int lengthMeters, int maxSpeed, long bestLap,
	      String routeJSON, String comment, int inMeters)
	  {
	    ContentValues initialValues = new ContentValues();
	    initialValues.put(KEY_LATITUDE, latitude);
	    initialValues.put(KEY_LONGITUDE, longitude);
	    initialValues.put(KEY_MAX_SPEED, maxSpeed);
	    // The int length goes into a real column. max_speed and best_lap go into integer columns.
	    initialValues.put(KEY_LENGTH, lengthMeters);
	    initialValues.put(KEY_BEST_LAP, bestLap);
	    initialValues.put(KEY_ROUTE_JSON, routeJSON);
	    initialValues.put(KEY_COMMENT, comment);
	    initialValues.put(KEY_IN_METERS, inMeters);
	    // Returns -1 instead of throwing when the row cannot be written.
	    return db.insert(DATABASE_TABLE, null, initialValues);
	  }

	  /**
	   * delete a record
	   * 
	   * @param rowId
	   *          id of record to delete
	   * @return true if deleted, false otherwise
	   */
	  public boolean delete(long rowId)
	  {
	    // rowId is a long, so the clause is always digits, for example "_id=7".
	    String where = KEY_ROWID + "=" + rowId;
	    return db.delete(DATABASE_TABLE, where, null) > 0;
	  }

	  /**
	   * return a Cursor positioned at the given record
	   * 
	   * @param rowId
	   *          id of record to retrieve
	   * @return Cursor over the matching record
	   */
	  public Cursor fetch(long rowId) 
	  {
	    // Cursor indices: _id is 0, latitude 1, longitude 2, max_speed 3, length 4, best_lap 5,
	    // route_json 6, comment 7 and IN_METERS 8. max_speed comes before length, unlike the table
	    // order.
	    String[] columns = new String[] {KEY_ROWID, KEY_LATITUDE, KEY_LONGITUDE, 
				 KEY_MAX_SPEED, KEY_LENGTH, KEY_BEST_LAP, KEY_ROUTE_JSON, 
				 KEY_COMMENT, KEY_IN_METERS};

	  	String where = KEY_ROWID + "=" + rowId;
	    Cursor c = 
	    	db.query(true, DATABASE_TABLE, columns, where, 
	                    null, null, null, null, null);
	    
	    // For an unknown id the cursor is empty, so check getCount() before reading. The caller
	    // must close the cursor.
	    if (c != null) {
	      c.moveToFirst();
	    }
	    
	    return c;
	  }

	  /**
	   * return a Cursor over all records in the db
	   * 
	   * @return Cursor over all records
	   */
	  public Cursor fetchAll()
	  {
	    String[] columns = new String[] {KEY_ROWID, KEY_LATITUDE, KEY_LONGITUDE, 
				 KEY_MAX_SPEED, KEY_LENGTH, KEY_BEST_LAP, KEY_ROUTE_JSON,
				 KEY_COMMENT, KEY_IN_METERS};

	    return db.query(DATABASE_TABLE, columns, null, null, null, null, null);
	  }
	  
	  private class DatabaseHelper extends SQLiteOpenHelper 
	  {


	    DatabaseHelper(Context context)
	    {
	      super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }
	    

		@Override
	    public void onCreate(SQLiteDatabase db)
	    {
	      db.execSQL(DATABASE_CREATE);
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	    {
	      Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
	          + newVersion);
	      
	      // The same steps run for any oldVersion. They assume a version-1 table without IN_METERS
	      // or route_json, since ALTER fails if a column already exists.
	      db.execSQL("ALTER TABLE circuits ADD COLUMN IN_METERS integer;");
	      //if units are km/h
	      if(Settings.getSpeedUnits(context).equals("km/h"))
	      {
	    	  db.execSQL("UPDATE circuits SET IN_METERS=1;");
	      }
	      //must be mph
	      else
	      {
	    	  db.execSQL("UPDATE circuits SET IN_METERS=0;");
	      }
	      
	      db.execSQL("ALTER TABLE circuits ADD COLUMN route_json text;");
	      db.execSQL("UPDATE circuits SET route_json=\"\";");
	      
	      Log.w(TAG, "Upgraded!!");
	    }
	  }
	  
	  /**
	   * Counts rows by fetching all of them, so this requires open() first.
	   */
	  public int getCount()
	  {
	    Cursor c = fetchAll();
	    int count = c.getCount();
	    c.close();
	    return count;
	  }
}
