package com.brametec.racingtester.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brametec.racingtester.e.Settings;

/**
 * Wraps the acceleration_test table in its own database file. Call open() before any other method
 * and close() when finished.
 */
public class AccelerationDbAdapter {
	  private static final String KEY_TIME50 = "time_50";
	  private static final String KEY_TIME75 = "time_75";
	  private static final String KEY_TIME100 = "time_100";
	  private static final String KEY_TIME125 = "time_125";

	  private static final String KEY_DISTANCE_50 = "distance_50";
	  private static final String KEY_DISTANCE_75 = "distance_75";
	  private static final String KEY_DISTANCE_100 = "distance_100";
	  private static final String KEY_DISTANCE_125 = "distance_125";
	  
	  private static final String KEY_DISTANCE_10S = "distance_10s";
	  private static final String KEY_DISTANCE_20S = "distance_20s";
	  private static final String KEY_DISTANCE_30S = "distance_30s";
	  
	  private static final String KEY_SPEED_10S = "speed_10s";
	  private static final String KEY_SPEED_20S = "speed_20s";
	  private static final String KEY_SPEED_30S = "speed_30s";
	  
	  private static final String KEY_SPEED_500M = "speed_500m";
	  private static final String KEY_SPEED_1000M = "speed_1000m";
	  
	  private static final String KEY_TIME_500M = "time_500m";
	  private static final String KEY_TIME_1000M = "time_1000m";
	  
	  private static final String KEY_ROUTE = "route";
	  private static final String KEY_COMMENT = "comment";
	  
	  /**
	   * Unit flag: 1 when the record was stored in km/h, 0 otherwise, as the upgrade path sets it.
	   */
	  private static final String KEY_IN_METERS = "IN_METERS";
	  
	  private static final String KEY_ROWID = "_id";
	  
	  private static final String TAG = "AccelerationDbAdapter";
	  private DatabaseHelper dbhelper;
	  /**
	   * Fresh installs get DATABASE_CREATE. Version 1 files go through onUpgrade instead. Raising
	   * this number needs both paths kept in step.
	   */
	  private static final int DATABASE_VERSION = 2;
	  /**
	   * These column names must match the KEY_ constants and the columns that onUpgrade adds.
	   */
	  private static final String DATABASE_CREATE =
			  "create table acceleration_test (_id integer primary key autoincrement, "  
	  + "time_50 real, time_75 real, time_100 real, time_125 real, " 
	  + "distance_50 real, distance_75 real, distance_100 real, distance_125 real, "
	  + "speed_10s real, speed_20s real, speed_30s real, " 
	  + "distance_10s real, distance_20s real, distance_30s real, "
	  + "speed_500m real, speed_1000m real, " 
	  + "time_500m real, time_1000m real, "
	  + "route text, " + "comment text, IN_METERS integer);";
	  
	  
	  private static final String DATABASE_NAME = "accel_recordsDB";
	  private static final String DATABASE_TABLE = "acceleration_test";
	  private final Context context; 
	  private SQLiteDatabase db;
	  
	  /**
	   * 
	   * @param c
	   *          The c context
	   */
	  public AccelerationDbAdapter(Context c)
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
	  public AccelerationDbAdapter open()
	  {
	    // Each call builds a new helper, so pair every open() with one close().
	    dbhelper = new DatabaseHelper(context);
	    // The first open creates or upgrades the file through onCreate or onUpgrade. Failures
	    // surface here as SQLiteException.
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
	   * @param time50 The 0-50 in Time
	   * @param time75 The 0-75 in Time 
	   * @param time100 The 0-100 in Time
	   * @param time125 The 0-125 Time
	   * @param distance50 The distance it took to go 0-50
	   * @param distance75 The distance it took to go 0-75
	   * @param distance100 The distance it took to go 0-100
	   * @param distance125 The distance it took to go 0-125
	   * @param distance10s The distance traveled for 10 sec.
	   * @param distance20s The distance traveled for 20 sec.
	   * @param distance30s The distance traveled for 30 sec.
	   * @param speed10s The max speed reacher in 10 secs
	   * @param speed20s The max speed reacher in 20 secs
	   * @param speed30s The max speed reacher in 30 secs
	   * @param speed500m The max speed reached in 500m
	   * @param speed1000m The max speed reached in 1km
	   * @param time500m The time it took to travel 500m
	   * @param time1000m The time it took to travel 1km
	   * @param route Additional data, added by route each time it is recorded
	   * @param comment Additional data, added by user for easy identification later
	   * @param inMeters Which system of measurement is being used (Imperial/Metric)
	   * @return rowId or -1 if failed
	   */
	  public long insertRecord(float time50, float time75, float time100, float time125, 
	      float distance50, float distance75, float distance100, float distance125, float distance10s, float distance20s, float distance30s,
	      float speed10s, float speed20s, float speed30s, float speed500m, float speed1000m, float time500m, float time1000m,
	      String route, String comment, int inMeters)
	  {
	    ContentValues initialValues = new ContentValues();
	    initialValues.put(KEY_TIME50, time50);
	    initialValues.put(KEY_TIME75, time75);
	    initialValues.put(KEY_TIME100, time100);
	    initialValues.put(KEY_TIME125, time125);
	    
	    initialValues.put(KEY_DISTANCE_50, distance50);
	    initialValues.put(KEY_DISTANCE_75, distance75);
	    initialValues.put(KEY_DISTANCE_100, distance100);
	    initialValues.put(KEY_DISTANCE_125, distance125);
	    
	    initialValues.put(KEY_DISTANCE_10S, distance10s);
	    initialValues.put(KEY_DISTANCE_20S, distance20s);
	    initialValues.put(KEY_DISTANCE_30S, distance30s);
	    
	    initialValues.put(KEY_SPEED_10S, speed10s);
	    initialValues.put(KEY_SPEED_20S, speed20s);
	    initialValues.put(KEY_SPEED_30S, speed30s);
	    
	    initialValues.put(KEY_SPEED_500M, speed500m);
	    initialValues.put(KEY_SPEED_1000M, speed1000m);
	    
	    initialValues.put(KEY_TIME_500M, time500m);
	    initialValues.put(KEY_TIME_1000M, time1000m);
	    
	    initialValues.put(KEY_ROUTE, route);
	    initialValues.put(KEY_COMMENT, comment);
	    initialValues.put(KEY_IN_METERS, inMeters);
	    // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written. A
	    // null route or comment is stored as NULL.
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
	    // rowId is a long, so the clause is always digits, for example "_id=42".
	    String where = KEY_ROWID + "=" + rowId;
	    // This counts the affected rows; an id with no row gives 0 and therefore false.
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
	    // This order sets the cursor indices: _id is 0, the four times are 1-4, the distances are
	    // 5-11, the speeds are 12-16, the times are 17-18, comment is 19, route is 20 and
	    // IN_METERS is 21. Comment comes before route here, unlike the table order.
	    String[] columns = new String[] {KEY_ROWID, KEY_TIME50, KEY_TIME75, KEY_TIME100, KEY_TIME125, 
	                                     KEY_DISTANCE_50, KEY_DISTANCE_75, KEY_DISTANCE_100, KEY_DISTANCE_125,
	                                     KEY_DISTANCE_10S, KEY_DISTANCE_20S, KEY_DISTANCE_30S,
	                                     KEY_SPEED_10S, KEY_SPEED_20S, KEY_SPEED_30S,
	                                     KEY_SPEED_500M, KEY_SPEED_1000M,
	                                     KEY_TIME_500M, KEY_TIME_1000M,
	                                     KEY_COMMENT, KEY_ROUTE, KEY_IN_METERS};

	    String where = KEY_ROWID + "=" + rowId;
	    Cursor c = 
	    	db.query(true, DATABASE_TABLE, columns, where, 
	                    null, null, null, null, null);
	    // For an unknown id, moveToFirst returns false and the cursor has no row to read, so check
	    // getCount() first.
	    if (c != null) {
	      c.moveToFirst();
	    }
	    
	    // The caller owns the returned cursor and must close it.
	    return c;
	  }

	  /**
	   * return a Cursor over all records in the db
	   * 
	   * @return Cursor over all records
	   */
	  public Cursor fetchAll()
	  {
	    String[] columns = new String[] {KEY_ROWID, KEY_TIME50, KEY_TIME75, KEY_TIME100, KEY_TIME125, 
	        							 KEY_DISTANCE_50, KEY_DISTANCE_75, KEY_DISTANCE_100, KEY_DISTANCE_125,
	        							 KEY_DISTANCE_10S, KEY_DISTANCE_20S, KEY_DISTANCE_30S,
	        							 KEY_SPEED_10S, KEY_SPEED_20S, KEY_SPEED_30S,
	        							 KEY_SPEED_500M, KEY_SPEED_1000M,
	        							 KEY_TIME_500M, KEY_TIME_1000M,
	        							 KEY_COMMENT, KEY_ROUTE, KEY_IN_METERS};
	    // There is no ORDER BY, so rows come back in whatever order SQLite scans them.
	    return db.query(DATABASE_TABLE, columns, null, null, null, null, null);
	  }
	  
	  /**
	   * An inner class, so onUpgrade can read the adapter's context for the unit setting.
	   */
	  private class DatabaseHelper extends SQLiteOpenHelper 
	  {


	    DatabaseHelper(Context context)
	    {
	      super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }
	    

		@Override
	    public void onCreate(SQLiteDatabase db)
	    {
	      // Runs only when the database file does not exist yet.
	      db.execSQL(DATABASE_CREATE);
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	    {
	      // The same steps run for any oldVersion. They assume a version-1 table without IN_METERS
	      // or route, since ALTER fails if a column already exists.
	      Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
	          + newVersion);
	      
	      // Old rows have no unit, so they take the current speed-unit setting: exactly "km/h"
	      // gives 1, and any other value gives 0.
	      db.execSQL("ALTER TABLE acceleration_test ADD COLUMN IN_METERS integer;");
	      //if units are km/h
	      if(Settings.getSpeedUnits(context).equals("km/h"))
	      {
	    	  db.execSQL("UPDATE acceleration_test SET IN_METERS=1;");
	      }
	      //must be mph
	      else
	      {
	    	  db.execSQL("UPDATE acceleration_test SET IN_METERS=0;");
	      }
	      
	      db.execSQL("ALTER TABLE acceleration_test ADD COLUMN route text;");
	      db.execSQL("UPDATE acceleration_test SET route=\"\";");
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
