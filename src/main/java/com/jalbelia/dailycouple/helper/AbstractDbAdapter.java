/*
 * Caches server data in SQLite through a shared base class: subclasses open mDb, and every other
 * method here then reads or writes through it, so open() must run first. The schemes map holds one
 * CREATE TABLE statement for each cached table, and subclasses pass it to DatabaseHelper.
 * setProfile flattens a JSON response into name/value rows of the profile table, and clears the
 * other cached tables when a different user id arrives. The remaining helpers copy cursor rows
 * into Bundles or Maps, unescaping text with StringUtil, or wrap plain update, exec and row-id
 * calls.
 */
package com.jalbelia.dailycouple.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.jalbelia.dailycouple.KISALibrary;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is the concrete subclass type, so open() can return the subclass itself for chained calls.
 */
public abstract class AbstractDbAdapter <T> {
	public static final String KEY_ROWID = "_id";
	
	/**
	 * Null until a subclass's open() assigns it; every query method below dereferences it.
	 */
	protected SQLiteDatabase mDb;
	protected Context context;
	/**
	 * Maps table name to its CREATE TABLE IF NOT EXISTS statement; setProfile also uses its keys
	 * as the list of tables to clear.
	 */
	protected Map<String, String> schemes;
	
	/**
     * Open the database.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException
     *             if the database could not be opened
     */
    public abstract T open() throws SQLException;
 
    public abstract void close();
    
    AbstractDbAdapter() {
    	this.schemes = new HashMap<String, String>();
    	this.schemes.put("profile", "CREATE TABLE if not exists profile (_id integer PRIMARY KEY autoincrement, pname text, pvalue, UNIQUE(pname));");
    	this.schemes.put("users", "CREATE TABLE if not exists users (_id integer PRIMARY KEY autoincrement, user_id integer, email text, first_name text, last_name text, photo text, cond_gift text, cond_do text, wanna_do text, birthday text, bloodtype text, gender text, tendency text, localcode text, country text, location text, city text, intro text, music text, movie text, sports text, education text, religion text, timeStamp integer, reg_date text, last_modify text, UNIQUE(user_id));");
    	this.schemes.put("channels", "CREATE TABLE if not exists channels (_id integer PRIMARY KEY autoincrement, chat_id integer, timeStamp integer, title text, badge integer, chatters integer, b_hotline integer, xable integer, last_msg text, reg_date text, last_modify text, b_popup integer, user_mem_id integer, user_first_name text, user_last_name text, user_photo text, user_birthday text, user_language text, master_mem_id integer, master_first_name text, master_last_name text, master_photo text, master_birthday text, master_language text, background text, UNIQUE(chat_id));");
    	this.schemes.put("messages", "CREATE TABLE if not exists messages (_id integer PRIMARY KEY autoincrement, chat_id integer, msg_id integer, timeStamp integer, type text, contents text, image_list text, location text, reg_date text, mem_id integer, first_name text, last_name text, photo text, birthday text);");
    }
    
    /**
     * Looks the name up in sqlite_master, which lists each table SQLite knows; any matching row
     * means the table exists.
     */
    public Boolean table_exists(String table_name) {
		Boolean b = false;
		String query="SELECT name FROM sqlite_master WHERE type='table' AND name=? ";
		Cursor c = mDb.rawQuery(query, new String[]{String.valueOf(table_name)});
		b = c.getCount() > 0;
		c.close();
		
		return b;
    }
    
    /**
     * Returns "" when no row has this pname; a stored NULL pvalue comes back as the text "null",
     * because String.valueOf turns a null reference into that word.
     */
    public String getProfile(String name) {
    	String res = "";
    	Cursor c = mDb.query("profile", new String[]{String.valueOf("pvalue")}, "pname=?", new String[]{String.valueOf(name)}, null, null, null);
    	if (c!=null){
    		if(c.moveToFirst()){
    			res = String.valueOf(c.getString(0));
    		}
    	}
    	c.close();
    	return res;
    }
    
    /**
     * replace inserts or overwrites; profile's UNIQUE(pname) means a value with an existing pname
     * replaces the old row.
     */
    public void setProfile(ContentValues values) {
    	mDb.replace("profile", null, values);
    }
    
    /**
     * Compares id with the stored "user_id" profile value. With no such row res stays 0, so
     * checkProfile(0) is true on an empty profile, while any other id is false.
     */
    public Boolean checkProfile(int id) {
    	int res = 0;
    	Cursor c = mDb.query("profile", new String[]{String.valueOf("pvalue")}, "pname=?", new String[] {"user_id"}, null, null, null);
    	if (c!=null){
    		if(c.moveToFirst()){
    			res = c.getInt(0);
    		}
    	}
    	c.close();
    	return (id == res) ? true : false;
    }
    
    /**
     * r is a pname prefix: with r = "opt" and key "lang" the row is named "opt+lang"; with a null
     * or empty r it is just "lang".
     */
    public void setProfile(JSONObject jo, String r) throws JSONException{
    	String result = r;

		if(result == null) {
			result = "";
		}
		
		ContentValues vals = new ContentValues();
		
		// A different user logged in: drop every cached table except users
		if(jo.has("user_id") && !checkProfile(jo.getInt("user_id"))) {
        	// Deletes rows from profile, channels and messages but keeps users. This runs before
        	// the loop, so the new user's values land in an emptied profile table.
        	Iterator<String> iter = this.schemes.keySet().iterator();
        	while (iter.hasNext()) {
        		String name = iter.next();
        		if(!name.equals("users")) {
        			mDb.delete(name, null, null);
        		}
        	}
        }

		String tmp;
		Object val;
    	Iterator<String> keys = jo.keys();
    	while(keys.hasNext()) {
    		String key = keys.next().trim();
    		
    		// Full-match regex: exactly "code" or "msg" is skipped, so a key like "msg_id" is
    		// still stored.
    		if(key.matches("^(code|msg)$")) {
    			continue;
    		}
    		
    		// One ContentValues is reused for each key, so it is emptied before each row is built.
    		vals.clear();
    		
    		if("".equals(result)) {
    			vals.put("pname", key);
    		}
    		else {
    			vals.put("pname", result + "+" + key);
    		}
    		
    		val = jo.get(key);
    		if(val instanceof Integer) {
    			// Integers stay numeric; booleans below are stored as 1 or 0, which fetch() and
    			// getChannelInfor read back as booleans.
    			vals.put("pvalue", (Integer)val);
    		}
    		else if(val instanceof Boolean) {
    			vals.put("pvalue", (Boolean)val ? 1 : 0 );
    		}
    		else if(val instanceof JSONObject) {
    			// Nested objects recurse with the same prefix, not the nested key. Their fields
    			// are written as rows of their own, while this key's row still gets replaced with
    			// only its pname set.
    			setProfile((JSONObject)val, result);
    		}
    		else {
    			tmp = val.toString();
    			// An "image" key in any letter case is stored after
    			// StringUtil.fromSizeImage(value, 60).
    			if(key.compareToIgnoreCase("image") == 0) {
    				tmp = StringUtil.fromSizeImage(tmp, 60);
	        			vals.put("pvalue", tmp);
    			}
    			else if(key.matches("(access_key|email)")) {
    				tmp = KISALibrary.Encrypt(tmp);
    				vals.put("pvalue", tmp);
    			}
    			else {
    				tmp = StringUtil.escape(tmp);
    				vals.put("pvalue", tmp);
    			}
    		}
    		mDb.replace("profile", null, vals);
    	}
    }
    
/**
 * types must be parallel to the cursor's columns and at least as long. Unknown type names fall
 * through to an unescaped string. Reads the row the cursor is already on; the caller positions and
 * closes it.
 */
public void fetch(Cursor c, Bundle b, String[] types) {
    	if (c!=null){
    		for(int x=0; x < c.getColumnCount(); x++){
    			if(types[x].equals("Integer")) {
    				b.putInt(c.getColumnName(x), Integer.valueOf(c.getInt(x)));
    			}
    			else if(types[x].equals("Float")) {
    				b.putFloat(c.getColumnName(x), Float.valueOf(c.getFloat(x)));
    			}
    			else if(types[x].equals("Long")) {
    				b.putLong(c.getColumnName(x), Long.valueOf(c.getLong(x)));
    			}
    			else if(types[x].equals("Double")) {
    				b.putDouble(c.getColumnName(x), Double.valueOf(c.getDouble(x)));
    			}
    			else if(types[x].equals("Boolean")) {
    				// A stored 1 becomes true and any other value false.
    				b.putBoolean(c.getColumnName(x), Integer.valueOf(c.getInt(x)) == 1 ? true : false );
    			}
    			else if(types[x].equals("Blob")) {
    				b.putByteArray(c.getColumnName(x), c.getBlob(x));
    			}
    			else {
    				b.putString(c.getColumnName(x), StringUtil.unescape(c.getString(x)));
    			}
    		}
    	}
    }
    
    /**
     * Column types are chosen by name: ids and counters as int, b_hotline/xable/b_popup as boolean
     * (1 means true), timeStamp as long, everything else as unescaped text. With no matching
     * channel the Bundle is empty.
     */
    public Bundle getChannelInfor(String id) {
    	Bundle b = new Bundle();
    	String[] args = new String[]{String.valueOf(id)};
    	String query = "SELECT * FROM channels WHERE chat_id=?";
    	Cursor c = mDb.rawQuery(query, args);
    	if (c!=null){
    		if(c.moveToFirst()){
    			String[] columns = c.getColumnNames();
    			for(int x=0; x < c.getColumnCount(); x++){
	    			if(columns[x].matches("(_id|chat_id|user_mem_id|master_mem_id|chatters|badge)")) {
	    				b.putInt(columns[x], c.getInt(x));
	    			}
	    			else if(columns[x].matches("(b_hotline|xable|b_popup)")) {
	    				b.putBoolean(columns[x], Integer.valueOf(c.getInt(x)) == 1 ? true : false );
	    			}
	    			else if(columns[x].equals("timeStamp")) {
	    				b.putLong(columns[x], c.getLong(x));
	    			}
	    			else {
	    				b.putString(columns[x], StringUtil.unescape(c.getString(x)));
	    			}
	    		}
    		}
    	}
    	c.close();
    	
    	// Only a found channel gets last_msg_id, the highest msg_id stored in messages for the
    	// same chat_id.
    	if(b.containsKey("_id")) {
	    	query = "SELECT MAX(msg_id) last_id FROM messages WHERE chat_id=?";
	    	c = mDb.rawQuery(query, args);
	    	if (c!=null){
	    		c.moveToFirst();
	    		b.putInt("last_msg_id", c.getInt(0));
	    	}
	    	c.close();
    	}
    	
    	return b;
    }
    
    public Bundle getChannelInfor(int id) {
    	return getChannelInfor(String.valueOf(id));
    }
    
    /**
     * Every row is written into one map keyed by column name, so each row overwrites the one
     * before. With two rows the map holds the second row's values; with none it is empty.
     */
    public Map<String,String> select(String tbname, String[] columns, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) {
    	Map<String,String> m = new HashMap<String, String>();
    	Cursor c = mDb.query(tbname, columns, whereClause, whereArgs, groupBy, having, orderBy);
    	if (c != null){
    		if(c.moveToFirst()){
    			int count = c.getColumnCount();
    			do{
    				for(int x=0; x < count; x++){
	    				m.put(c.getColumnName(x), StringUtil.unescape(c.getString(x)));
    				}
    			}while(c.moveToNext());
    		}
    	}
    	c.close();
    	return m;
    }

    /**
     * Runs raw SQL through execSQL after logging it. The SQL runs as given, and nothing is
     * returned.
     */
    public void query(String query) {
    	Log.i("", "query :: " + query);
    	mDb.execSQL(query);
    }
    
    /**
     * Returns the number of rows changed.
     */
    public int update(String tbname, ContentValues values, String whereClause, String[] whereArgs) {
    	return mDb.update(tbname, values, whereClause, whereArgs);
    }
    
    public int update(String tbname, ContentValues values, String whereClause) {
    	return mDb.update(tbname, values, whereClause, null);
    }
    
    public int insert_id(String tbname){
		int insert_id=-1;
		// last_insert_rowid() is the same for the whole connection, so this yields one identical
		// row per row in tbname. An empty table yields no row and the method returns -1.
		String query="SELECT last_insert_rowid() FROM "+tbname;
		Cursor c = mDb.rawQuery(query, null);
		if (c!=null){
			if(c.moveToFirst()){
				insert_id = c.getInt(0);
			}
		}
		c.close();
		return insert_id;
	}
}
