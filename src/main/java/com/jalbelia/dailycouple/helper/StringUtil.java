package com.jalbelia.dailycouple.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StringUtil {
	/**
	 * Quotes a value as an SQL string literal ('it''s'), as it is stored in the DB.
	 */
	public static String escape(String s) {
		if (s == null)
			return null;
		return "'" + s.replace("'", "''") + "'";
	}

	/**
	 * Reverses escape; null and values that were never escaped come back unchanged.
	 */
	public static String unescape(String s) {
		if (s == null || s.length() < 2 || !s.startsWith("'") || !s.endsWith("'"))
			return s;
		return s.substring(1, s.length() - 1).replace("''", "'");
	}

	/**
	 * The sized variant of an image URL: "_size" before the extension, replacing a numeric suffix.
	 */
	public static String fromSizeImage(String url, int size) {
		String base = fromSizeImage(url);
		int dot = base.lastIndexOf('.');
		if (dot <= base.lastIndexOf('/'))
			return url;
		return base.substring(0, dot) + "_" + size + base.substring(dot);
	}

	/**
	 * The original image URL of a sized one: drops the "_digits" before the extension.
	 */
	public static String fromSizeImage(String url) {
		if (url == null)
			return "";
		return url.replaceFirst("_\\d+(\\.[^./]*)$", "$1");
	}

	/**
	 * Parses a server reply, URL-decoding every string value (nested ones too).
	 */
	public static JSONObject parserJSONObject(String json) throws JSONException {
		if (json == null)
			throw new JSONException("null");
		return (JSONObject) decode(new JSONObject(json));
	}

	private static Object decode(Object val) throws JSONException {
		if (val instanceof String) {
			try {
				return URLDecoder.decode((String) val, "UTF-8");
			} catch (IllegalArgumentException e) {
				return val;
			} catch (UnsupportedEncodingException e) {
				return val;
			}
		}
		else if (val instanceof JSONObject) {
			JSONObject jo = (JSONObject) val;
			Iterator<String> keys = jo.keys();
			JSONObject res = new JSONObject();
			while (keys.hasNext()) {
				String key = keys.next();
				res.put(key, decode(jo.get(key)));
			}
			return res;
		}
		else if (val instanceof JSONArray) {
			JSONArray ja = (JSONArray) val;
			for (int i = 0; i < ja.length(); i++) {
				ja.put(i, decode(ja.get(i)));
			}
			return ja;
		}
		return val;
	}
}
