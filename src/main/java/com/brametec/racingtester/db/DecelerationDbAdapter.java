package com.brametec.racingtester.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brametec.racingtester.e.Settings;

/**
 * Wraps the deceleration_test table in decel_recordsDB. Call open() before any other method and
 * close() when finished.
 */
public class DecelerationDbAdapter {
	  private static final String KEY_TIME200_150 = "time_200_150";
	  private static final String KEY_TIME150_100 = "time_150_100";
	  private static final String KEY_TIME100_50 = "time_100_50";
	  private static final String KEY_TIME50_0 = "time_50_0";

	  private static final String KEY_DISTANCE200_150 = "distance_200_150";
	  private static final String KEY_DISTANCE150_100 = "distance_150_100";
	  private static final String KEY_DISTANCE100_50 = "distance_100_50";
	  private static final String KEY_DISTANCE50_0 = "distance_50_0";
	  
	  private static final String KEY_ROUTE = "route";
	  private static final String KEY_COMMENT = "comment";
	  
	  /**
	   * Unit flag: 1 for km/h, 0 otherwise, as the upgrade path sets it.
	   */
	  private static final String KEY_IN_METERS = "IN_METERS";
	  
	  private static final String KEY_ROWID = "_id";
	  
	  private static final String TAG = "DecelerationDbAdapter";
	  private DatabaseHelper dbhelper;
	  /**
	   * Version 1 files get IN_METERS and route through onUpgrade; new files get them from
	   * DATABASE_CREATE, so keep both in step.
	   */
	  private static final int DATABASE_VERSION = 2;
	  private static final String DATABASE_CREATE =
			  "create table deceleration_test (_id integer primary key autoincrement, "  
	  + "time_200_150 real, time_150_100 real, time_100_50 real, time_50_0 real, " 
	  + "distance_200_150 real, distance_150_100 real, distance_100_50 real, distance_50_0 real, "
	  + "route text, " + "comment text, " + KEY_IN_METERS + " integer);";
	  
	  
	  private static final String DATABASE_NAME = "decel_recordsDB";
	  private static final String DATABASE_TABLE = "deceleration_test";
	  private final Context context; 
	  private SQLiteDatabase db;
	  
	  /**
	   * Constructor - takes the context to allow the database to be
	   * opened/created
	   * 
	   * @param c
	   *          The c context
	   */
	  public DecelerationDbAdapter(Context c)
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
	  public DecelerationDbAdapter open()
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
	   * @param time200to150 The 200-150 Time
	   * @param time150to100 The 150-100 Time 
	   * @param time100to50 The 100-50 Time
	   * @param time50to0 The 50-0 Time
	   * @param distance200to150 The distance it took to go 200-150
	   * @param distance150to100 The distance it took to go 150-100
	   * @param distance100to50 The distance it took to go 100-50
	   * @param distance50to0 The distance it took to go 50-0
	   * @param route Additional data, added by route each time it is recorded
	   * @param comment Additional data, added by user for easy identification later
	   * @param inMeters Which system of measurement is being used (Imperial/Metric)
	   * @return rowId or -1 if failed
	   */
	  public long insertRecord(float time200to150, float time150to100, float time100to50, float time50to0, 
	      float distance200to150, float distance150to100, float distance100to50, float distance50to0, 
	      String route, String comment, int inMeters)
	  {
	    ContentValues initialValues = new ContentValues();
	    initialValues.put(KEY_TIME200_150, time200to150);
	    initialValues.put(KEY_TIME150_100, time150to100);
	    initialValues.put(KEY_TIME100_50, time100to50);
	    initialValues.put(KEY_TIME50_0, time50to0);
	    
	    initialValues.put(KEY_DISTANCE200_150, distance200to150);
	    initialValues.put(KEY_DISTANCE150_100, distance150to100);
	    initialValues.put(KEY_DISTANCE100_50, distance100to50);
	    initialValues.put(KEY_DISTANCE50_0, distance50to0);
	    
	    initialValues.put(KEY_ROUTE, route);
	    initialValues.put(KEY_COMMENT, comment);
	    initialValues.put(KEY_IN_METERS, inMeters);
	    // Returns -1 instead of throwing when the row cannot be written. A null route or comment
	    // is stored as NULL.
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
	    // rowId is a long, so the clause is always digits, for example "_id=3".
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
	    // Cursor indices: _id is 0, the times are 1-4, the distances are 5-8, route is 9, comment
	    // is 10 and IN_METERS is 11. Route comes before comment here, unlike the acceleration
	    // adapter.
	    String[] columns = new String[] {KEY_ROWID, KEY_TIME200_150, KEY_TIME150_100, KEY_TIME100_50, KEY_TIME50_0, 
	                                     KEY_DISTANCE200_150, KEY_DISTANCE150_100, KEY_DISTANCE100_50, KEY_DISTANCE50_0,
	                                     KEY_ROUTE, KEY_COMMENT, KEY_IN_METERS};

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
	    String[] columns = new String[] {KEY_ROWID, KEY_TIME200_150, KEY_TIME150_100, KEY_TIME100_50, KEY_TIME50_0, 
	        							 KEY_DISTANCE200_150, KEY_DISTANCE150_100, KEY_DISTANCE100_50, KEY_DISTANCE50_0,
	        							 KEY_ROUTE, KEY_COMMENT, KEY_IN_METERS};
	    // There is no ORDER BY, so row order is whatever SQLite returns.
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
	      // Runs only when the database file does not exist yet.
	      db.execSQL(DATABASE_CREATE);
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	    {
	      Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
	          + newVersion);
	      
	      // The same steps run for any oldVersion. They assume a version-1 table without IN_METERS
	      // or route, since ALTER fails if a column already exists. Old rows take the current
	      // speed-unit setting.
	      db.execSQL("ALTER TABLE deceleration_test ADD COLUMN IN_METERS integer;");
	      //if units are km/h
	      if(Settings.getSpeedUnits(context).equals("km/h"))
	      {
	    	  db.execSQL("UPDATE deceleration_test SET IN_METERS=1;");
	      }
	      //must be mph
	      else
	      {
	    	  db.execSQL("UPDATE deceleration_test SET IN_METERS=0;");
	      }
	      
	      db.execSQL("ALTER TABLE deceleration_test ADD COLUMN route text;");
	      db.execSQL("UPDATE deceleration_test SET route=\"\";");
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
