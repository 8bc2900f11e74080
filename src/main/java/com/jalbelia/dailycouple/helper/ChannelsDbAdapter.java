/*
 * Stores chat channel lists in the channels table. open() builds a DatabaseHelper from the
 * inherited schemes and creates the tables if channels is missing. insert(JSONObject) flattens
 * each entry of the response's ch_list into column values, and insert(ContentValues) escapes the
 * text and then updates the row with the same chat_id or inserts a new one. fetchAllChannels and
 * count filter on the b_hotline flag.
 */
package com.jalbelia.dailycouple.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsDbAdapter extends AbstractDbAdapter<ChannelsDbAdapter> {
	public static final String SQLITE_TABLE = "channels";
	protected static final String TAG = "ChannelsDbAdapter";
	
	/**
	 * Column order used by fetchAllChannels, and the set of keys whose string values insert()
	 * escapes.
	 */
	private static final String[] columns = new String[]{"_id", "chat_id", "timeStamp", "title", "badge", "chatters", "b_hotline", "xable", "last_msg", "reg_date", "last_modify", "b_popup", "user_mem_id", "user_first_name", "user_last_name", "user_photo", "user_birthday", "user_language", "master_mem_id", "master_first_name", "master_last_name", "master_photo", "master_birthday", "master_language", "background"};
	
	protected DatabaseHelper mDbHelper;
	
	public ChannelsDbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * getWritableDatabase creates the file and runs onCreate on first use; the explicit onCreate
	 * covers a database that exists but lacks the channels table, and every statement is IF NOT
	 * EXISTS.
	 */
	public ChannelsDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(context, null, this.schemes);
        mDb = mDbHelper.getWritableDatabase();
        if(!super.table_exists(SQLITE_TABLE)) {
    		mDbHelper.onCreate(mDb);
    	}
        return this;
    }

    public void close() {
    	// mDbHelper is only set by open(), so calling close() without open() does nothing.
    	if(mDbHelper!=null) {
    		mDb.close();
    		mDbHelper.close();
    	}
    }
     
    public int clear() {
    	return mDb.delete(SQLITE_TABLE, null, null);
    }
    
    public int count(Boolean isHotline) {
    	int numrows = 0;
    	
    	String type = "0";
    	if(isHotline) {
    		type = "1";
    	}
    	
    	// type is only ever "0" or "1", so the concatenated filter stays a fixed literal.
    	Cursor c = mDb.rawQuery("SELECT COUNT(*) AS numrows FROM " + SQLITE_TABLE + " WHERE b_hotline=" + type, null);
		if (c!=null){
			if(c.moveToFirst()){
				numrows = c.getInt(0);
			}
		}
		c.close();

    	return numrows;
    }

    /**
     * Returns the cursor already moved to its first row, newest timeStamp first; the caller owns
     * it and must close it.
     */
    public Cursor fetchAllChannels(Boolean isHotline) {
    	final String[] whereArgs = new String[] {"0"};
    	
    	if(isHotline) {
    		whereArgs[0] = "1";
    	}
    	
		Cursor c = mDb.query(SQLITE_TABLE, ChannelsDbAdapter.columns, "b_hotline=" + whereArgs[0], null, null, null, "timeStamp DESC");
		if (c!=null){
			c.moveToFirst();
		}
		return c;
    }
    
    // Escapes string values of known columns, then updates the existing channel or inserts a new one
    public long insert(ContentValues values) {
    	long l = -1;
    	Set<Map.Entry<String, Object>> s = values.valueSet();
    	Iterator<Map.Entry<String, Object>> entry = s.iterator();
    	Map.Entry<String, Object> item;
    	while(entry.hasNext()) {
    		item = entry.next();
        	for(int x = 0; x < ChannelsDbAdapter.columns.length; x++)
        	{
        		if(item.getKey().equals(ChannelsDbAdapter.columns[x])) {
        			if(item.getValue() instanceof String) {
        				// Relies on valueSet exposing the live entries, so setValue rewrites the
        				// value inside values itself; keys not in columns are left as they are.
        				item.setValue(String.format("%s", StringUtil.escape(item.getValue().toString())));
        			}
        			break;
        		}
        	}
    	}
    	
    	final String[] whereArgs = new String[] {String.valueOf(values.getAsString("chat_id"))};
    	Cursor c = mDb.rawQuery("SELECT _id FROM " + SQLITE_TABLE + " WHERE chat_id=?", whereArgs);
		// Existing chat: chat_id becomes the WHERE argument and b_popup is dropped, so an update
		// never changes a stored popup flag. values is modified in place, which the caller will
		// see.
		if (c!=null && c.getCount() > 0 ){
			c.close();
			
			values.remove("chat_id");
			
			if(values.containsKey("b_popup")) {
				values.remove("b_popup");
			}
			
			// The update branch returns the number of rows changed, while the insert branch
			// returns the new row id, so the result means different things.
			l = mDb.update(SQLITE_TABLE, values,  "chat_id=?", whereArgs);
		}
		else {
			c.close();
			l = mDb.insertOrThrow(SQLITE_TABLE, null, values);
		}
    	
        return l;
    }
    
    /**
     * Returns false when ch_list is absent or empty, otherwise true after every entry is saved;
     * each entry goes through insert(ContentValues).
     */
    public Boolean insert(JSONObject jo) throws JSONException {
    	if(!jo.has("ch_list")) return false;
    	
    	ContentValues cv = new ContentValues();
    	JSONArray channels = jo.getJSONArray("ch_list");
    	
    	if(channels == null || channels.length()==0) return false;
    	
    	String tmp;
    	// Sub-fields read from each nested object; they become columns named parentKey_field, as
    	// in user_first_name.
    	final String[] img_sub_items = (String[])new String[]{"mem_id", "first_name", "last_name", "birthday", "image", "language"};
    	for(int i = 0; i < channels.length(); i ++){
    		cv.clear();
    		
    		JSONObject j = channels.getJSONObject(i);
    		
    		cv = new ContentValues();
    		Iterator<String> keys = j.keys(); 
    		while(keys.hasNext()) {
    			String key = keys.next().trim();
    			Object val = j.get(key);
    			if(val instanceof Integer) {
    				cv.put(key, (Integer)val);
    			}
    			else if(val instanceof Boolean) {
    				cv.put(key, (Boolean)val ? 1 : 0 );
    			}
    			else if(val instanceof JSONObject) {
    				// Example: key "master" with {"mem_id":7,"image":"a"} gives master_mem_id=7,
    				// master_photo=fromSizeImage("a",60), and "" for master_first_name,
    				// master_last_name, master_birthday and master_language.
    				JSONObject jo2 = (JSONObject)val;
    				
    				for(int x = 0; x < img_sub_items.length; x ++) {
    					if(jo2.opt(img_sub_items[x]) instanceof Integer) {
    						cv.put(key+"_"+img_sub_items[x], (Integer)jo2.get(img_sub_items[x]));
    					}
    					else {
    						tmp = (jo2.has(img_sub_items[x])) ? jo2.getString(img_sub_items[x])  : "";
    						if(img_sub_items[x].compareToIgnoreCase("image") == 0) {
    							cv.put(key+"_photo", StringUtil.fromSizeImage(tmp, 60));
    						}
    						else {
    							cv.put(key+"_"+img_sub_items[x], tmp);
    						}
    					}
    				}
    			}
    			else {
    				tmp = val.toString();
    				if(key.compareToIgnoreCase("image") == 0) {
    					tmp = StringUtil.fromSizeImage(tmp, 60);
	        			cv.put(key, tmp);
    				}
    				else {
    					cv.put(key, tmp);
    				}
    				
    				// last_modify also sets timeStamp, the sort key used by fetchAllChannels.
    				if(key.compareToIgnoreCase("last_modify") == 0) {
    					Long ltime = DateUtil.GMT2UnixTimeMillis(tmp);
    					
    					// 1 means the date could not be parsed; fall back to reg_date
    					if(ltime == 1 && j.has("reg_date")) {
    						tmp = j.getString("reg_date");
    						ltime = DateUtil.GMT2UnixTimeMillis(tmp);
    					}
	    					
    					cv.put("timeStamp", ltime);
    				}
    			}
    		}
    		// Each entry gets an empty background and b_popup 1, but insert() drops b_popup on
    		// update, so only new channels start with 1.
    		cv.put("background", "");
    		cv.put("b_popup", 1);
    		
    		insert(cv);
    	}
    	return true;
    }
    
}
