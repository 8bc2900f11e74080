/*
 * Converts GMT date strings to epoch milliseconds and formats epoch milliseconds as text in the
 * default locale.
 */
package com.jalbelia.dailycouple.helper;

import java.text.DateFormat;
import java.util.Date;

/**
 * Static helpers for converting GMT date strings and Unix timestamps.
 */
public final class DateUtil {
	/**
	 * Strips " GMT" and parses the rest with the Date(String) constructor. Any parse failure
	 * returns 1, which ChannelsDbAdapter checks for to fall back to another date.
	 */
	public static Long GMT2UnixTimeMillis(String GMTString) {
		Long ms = (long) 1;
		try {
			Date date = new Date(GMTString.replace(" GMT", ""));
			ms = date.getTime();
		} catch (Exception ex) {
			return 1L;
		}
		return ms;
	}
	
	public static String UnixTimeMillis2DateFormat(Long unixTimeStamp) {
		Date date = new Date(unixTimeStamp);
		// Date only, in the default locale's medium style; the overload below also includes the
		// time.
		return (DateFormat.getDateInstance().format(date));
	}
	
	public static String UnixTimeMillis2DateTimeFormat(Long unixTimeStamp) {
		Date date = new Date(unixTimeStamp);
		return (DateFormat.getDateTimeInstance().format(date));
	}
}
