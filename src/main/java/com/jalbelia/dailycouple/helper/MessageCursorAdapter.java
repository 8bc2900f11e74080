package com.jalbelia.dailycouple.helper;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * The chat room's message list; the views are bound by the caller's ViewBinder.
 */
public class MessageCursorAdapter extends SimpleCursorAdapter {
	public MessageCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
	}
}
