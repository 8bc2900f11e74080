/*
 * Opens the single dailycouple.db database and creates its tables from CREATE statements
 * registered by table name. The registry is static, so statements added by any constructor are
 * shared by all instances, and onCreate and onUpgrade run each one.
 */
package com.jalbelia.dailycouple.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "dailycouple.db";
	/**
	 * Static, so it persists across instances and keeps the first statement registered for each
	 * table name.
	 */
	private static final Map<String, String> schemes = new HashMap<String, String>();
	private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    
    public DatabaseHelper(Context ctx, CursorFactory factory, String tbname, String scheme) {
        super(ctx, DATABASE_NAME, factory, DATABASE_VERSION);
        addScheme(tbname, scheme);
    }
    
    /**
     * Registers each entry of s; a table name that is already present keeps its earlier statement.
     */
    public DatabaseHelper(Context ctx, CursorFactory factory, Map<String, String> s) {
        super(ctx, DATABASE_NAME, factory, DATABASE_VERSION);
        
        Iterator<String> keys = s.keySet().iterator();
        while (keys.hasNext()) {
        	String key = keys.next();
			addScheme(key, s.get(key));
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// HashMap order is unspecified, so each statement must stand on its own; the IF NOT EXISTS
    	// statements from AbstractDbAdapter can safely run again.
    	for(String scheme : schemes.values()) {
    		Log.i(DATABASE_NAME, "onCreate :: " + scheme);
    		db.execSQL(scheme);
    	}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Drops every registered table, which loses all cached data, and then recreates them
    	// through onCreate.
    	Iterator<String> iter = schemes.keySet().iterator();
    	while (iter.hasNext()) {
    		String name = iter.next();
    		db.execSQL("DROP TABLE IF EXISTS " + name);
    	}
        onCreate(db);
    }
    
    public void addScheme(String tbname, String scheme) {
    	if(!schemes.containsKey(tbname)) {
    		schemes.put(tbname, scheme);
    	}
    }
}
