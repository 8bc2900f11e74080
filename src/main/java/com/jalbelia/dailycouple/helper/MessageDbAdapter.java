/*
 * Stores chat messages in the SQLite table "messages" and reads them back per chat. open must run
 * before any other call, since every query uses the mDb handle it sets; it also creates the table
 * when table_exists reports it missing. insert(ContentValues) updates a row that has the same
 * chat_id and msg_id instead of adding a second one. insert(JSONObject) turns each entry of a
 * msg_list payload into such a call.
 */
package com.jalbelia.dailycouple.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDbAdapter extends AbstractDbAdapter<MessageDbAdapter> {
	private static final String TAG = "MessageDbAdapter";
	private DatabaseHelper mDbHelper;
	public static final String SQLITE_TABLE = "messages";
	/**
	 * This order fixes the cursor column indexes from fetchAllMessage, and the list also limits
	 * which String values insert escapes.
	 */
	private static final String[] columns = {
			"_id", "chat_id", "msg_id", "timeStamp", "type", "contents", "image_list", "location", "reg_date", "mem_id", "first_name", "last_name", "photo", "birthday"
			};
	
	public MessageDbAdapter(Context ctx) {
		this.context = ctx;
	}

	public MessageDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(context, null, this.schemes);
        mDb = mDbHelper.getWritableDatabase();
        if (mDb != null && !table_exists(SQLITE_TABLE)){
        	mDbHelper.onCreate(mDb);
        }
        return this;
    }
	
	@Override
	public void close() {
		// Both handles exist only after open, so calling close earlier does nothing.
		if(mDbHelper != null){
			mDb.close();
			mDbHelper.close();
		}
	}

	public void clear(int chat_id){
		mDb.delete(SQLITE_TABLE, "chat_id" + "=" + chat_id, null);
	}
	
	public void leave(int chat_id){
		clear(chat_id);
		// 채널에서 나감.
		mDb.delete("channels", "chat_id" + "=" + chat_id, null);
	}
	
	public Cursor fetchAllMessage(String chat_id) {
		Cursor cursor = mDb.query(SQLITE_TABLE, columns, "chat_id=?", new String[] {chat_id}, null, null, "msg_id ASC");
	    if (cursor != null) {
	        // Positions on the first row so callers can read it at once; with no rows, moveToFirst
	        // returns false and the cursor stays before the start.
	        cursor.moveToFirst();
	    }
	    
	    return cursor;
	}
	
	public Cursor fetchAllMessage(int chat_id) {
		return fetchAllMessage(chat_id + "");
	}
	
	/**
	 * 가장 마지막 메시지 가져오기.
	 */
	public int getLastMessageId(int chat_id){
		int last_message_id = -1;
		// IFNULL turns an empty chat's NULL maximum into 0, so a chat with no messages yields 0;
		// -1 remains only when no row comes back.
		Cursor c = mDb.rawQuery("SELECT IFNULL(MAX(msg_id),0) msg_id FROM " + SQLITE_TABLE + " WHERE chat_id=" + chat_id, null);
		if(c != null && c.moveToFirst()) last_message_id = c.getInt(0);
		c.close();
		
		return last_message_id;
	}
	
	public Boolean insert(ContentValues values) {
		// valueSet exposes the ContentValues' own entries, so setValue changes what is later
		// written. Only String values under names in columns are escaped; other keys pass
		// unchanged.
		Iterator<Map.Entry<String, Object>> iter = values.valueSet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, Object> item = iter.next();
			for(int x=0; x < columns.length; x++){
				if(item.getKey().equals(columns[x])){
					if(item.getValue() instanceof String){
						item.setValue(String.format("%s", StringUtil.escape(item.getValue().toString())));
					}
					break;
				}
			}
		}
		
		String where = null;
		// With a msg_id, a row matching both chat_id and msg_id is updated; without one, a new row
		// is always inserted. Example: msg_id 42 arriving twice for chat 7 updates the first row.
		if(values.containsKey("msg_id")){
			where = String.format("chat_id=%d AND msg_id=%d", values.getAsInteger("chat_id"), values.getAsInteger("msg_id"));
			
			Cursor c = mDb.rawQuery("SELECT _id FROM " + SQLITE_TABLE + " WHERE " + where, null);
			if(c != null && c.getCount() > 0){
				c.close();
				return mDb.update(SQLITE_TABLE, values, where, null) > 0 ? true : false;
			}
			c.close();
		}
		// insertOrThrow raises an SQLException on failure instead of returning -1, so false here
		// needs a non-positive row id.
		return mDb.insertOrThrow(SQLITE_TABLE, null, values) > 0 ? true : false;
	}
	
	public void deleteMessage(int id) {
		mDb.delete(SQLITE_TABLE, "_id" + "=" + id, null);
	}
	
	public Boolean insert(JSONObject json) throws JSONException {
		// A payload without msg_list is rejected before any chat_id lookup.
		if(!json.has("msg_list"))
			return false;
		int chat_id;
		// chat_id comes from the top level when present, otherwise from the nested summary object;
		// a missing summary throws JSONException.
		if(json.has("chat_id")){
			chat_id = json.getInt("chat_id");
		}else{
			JSONObject summary = json.getJSONObject("summary");
			chat_id = summary.getInt("chat_id");
		}
		JSONArray msg_list = json.getJSONArray("msg_list");
		if(msg_list != null && msg_list.length() > 0){
			ContentValues values = new ContentValues();
			for(int x=0; x< msg_list.length(); x++){
				// One ContentValues is reused, so clearing it stops optional fields such as
				// contents, image_list or location from carrying over from the previous message.
				values.clear();
				JSONObject item = msg_list.getJSONObject(x);
				values.put("chat_id", chat_id);
				values.put("msg_id", item.getInt("msg_id"));
				values.put("type", item.getString("type"));
				if(item.has("contents"))
					values.put("contents", item.getString("contents"));
				values.put("reg_date", item.getString("reg_date"));
				values.put("timeStamp", DateUtil.GMT2UnixTimeMillis(item.getString("reg_date")));
				JSONObject user = item.getJSONObject("user");
				values.put("mem_id", user.getInt("mem_id"));
				values.put("first_name", user.getString("first_name"));
				values.put("last_name", user.getString("last_name"));
				values.put("birthday", user.getString("birthday"));
				values.put("photo", StringUtil.fromSizeImage(user.getString("image"), 60));
				if(item.has("image_list"))
					values.put("image_list", item.getString("image_list"));
				if(item.has("location"))
					values.put("location", item.getString("location"));
				
				// Each row goes through the escaping and chat_id/msg_id upsert above. The result
				// is ignored, so returning true means only that msg_list was non-empty.
				this.insert(values);
			}
			return true;
		}
		return false;
	}

}
