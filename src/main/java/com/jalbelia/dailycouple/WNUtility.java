package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import com.jalbelia.dailycouple.helper.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WNUtility {
	private static final String TAG = "DailyCouple";
	private static final String DB_NAME = "dailycouple_001.db";
	// the login record lives in its own prefs file: logout clears "com.jalbelia.dailycouple" separately
	private static final String PREF_USER = "com.jalbelia.dailycouple.user";
	private static final String GMT_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
	private static final byte[] AES_KEY = "DailyCoupleChat!".getBytes();

	// chat goes over HTTP (ChatRoom's socket thread stays, unused)
	public static final boolean USE_CHAT_SOCKET = false;

	public static final String FOOKUP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DailyCouple";
	public static final String SHARE_DIR = FOOKUP_DIR + "/share";
	public static final String CACHE_DIR = FOOKUP_DIR + "/cache";
	public static final String THUMBNAIL_DIR = FOOKUP_DIR + "/thumbnail";

	public static ArrayList<Activity> LIST_ACTIVITY = new ArrayList<Activity>();
	public static Context CHAT_CONTEXT = null;
	public static Context CHAT_ROOM_CONTEXT = null;
	public static Context PICKONE_CONTEXT = null;

	private static SQLiteDatabase mTransactionDB = null;

	static {
		new File(SHARE_DIR).mkdirs();
		new File(CACHE_DIR).mkdirs();
		new File(THUMBNAIL_DIR).mkdirs();
	}

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	/*********************************************************************** server setting ***********************************************************************/

	/** With -Ddailycouple.server=http://host:port set, the URL keeps its path and query and goes to that server. */
	public static String serverUrl(String url) {
		String server = System.getProperty("dailycouple.server");
		if (server == null || server.length() == 0 || url == null)
			return url;
		int host = url.indexOf("://");
		if (host < 0)
			return url;
		int path = host + 3;
		while (path < url.length() && "/?#".indexOf(url.charAt(path)) < 0)
			path++;
		if (server.endsWith("/"))
			server = server.substring(0, server.length() - 1);
		return server + url.substring(path);
	}

	/*********************************************************************** login record ***********************************************************************/

	public static void updateUserInfo(Context ctx, String id, String pw, String accessKey, String imsi, String name) {
		ctx.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE).edit()
			.putString("id", nonEmpty(id)).putString("pw", nonEmpty(pw)).putString("key", nonEmpty(accessKey))
			.putString("imsi", nonEmpty(imsi)).putString("name", nonEmpty(name)).commit();
	}

	/** An empty field is stored as Encrypt(""), so that getUserInfo always splits into 5 fields. */
	private static String nonEmpty(String enc) {
		return enc == null || enc.length() == 0 ? KISALibrary.Encrypt("") : enc;
	}

	public static void updateUserName(Context ctx, String id, String name) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
		if (id != null && id.equals(pref.getString("id", null)))
			pref.edit().putString("name", name).commit();
	}

	public static void deleteUserInfo(Context ctx) {
		ctx.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** "encId,encPw,encKey,encImsi,encName", or null when nobody is logged in. */
	public static String getUserInfo(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
		if (!pref.contains("id"))
			return null;
		return pref.getString("id", "") + "," + pref.getString("pw", "") + "," + pref.getString("key", "")
				+ "," + pref.getString("imsi", "") + "," + pref.getString("name", "");
	}

	/** "id,accessKey,encPw" (id and key decrypted), or null when nobody is logged in. */
	public static String getAccessKey(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
		String id = KISALibrary.Decrypt(pref.getString("id", ""));
		String key = KISALibrary.Decrypt(pref.getString("key", ""));
		if (id.length() < 1 || key.length() < 1)
			return null;
		return id + "," + key + "," + pref.getString("pw", "");
	}

	public static String getUserName(Context ctx) {
		String name = KISALibrary.Decrypt(ctx.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE).getString("name", ""));
		try {
			return URLDecoder.decode(name, "UTF-8");
		} catch (Exception e) {
			return name;
		}
	}

	public static void getToken_2(Context ctx) {
		// the push token is registered with GCM by Signup.requestRegID(), right after this call
		log("getToken_2 : push registration left to GCM");
	}

	/*********************************************************************** dates ***********************************************************************/

	private static Date parseGMT(String gmt) {
		SimpleDateFormat format = new SimpleDateFormat(GMT_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return format.parse(gmt);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getLocalFromGMT(Context ctx, String gmt) {
		Date date = parseGMT(gmt);
		if (date == null)
			return gmt;
		return DateFormat.getDateFormat(ctx).format(date) + " " + DateFormat.getTimeFormat(ctx).format(date);
	}

	public static String getLocalDateFromGMT(Context ctx, String gmt) {
		Date date = parseGMT(gmt);
		if (date == null)
			return gmt;
		return DateFormat.getDateFormat(ctx).format(date);
	}

	public static String getTodayWithLocalFormat(Context ctx) {
		return DateFormat.getDateFormat(ctx).format(new Date());
	}

	public static String getFormattedDateFromGMT(Context ctx, String gmt, String pattern) {
		Date date = parseGMT(gmt);
		if (date == null)
			return gmt;
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	public static String getFormattedDateFromMilli(Context ctx, long milli, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(milli));
	}

	public static String getGMTFromMilli(Context ctx, long milli) {
		SimpleDateFormat format = new SimpleDateFormat(GMT_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(milli));
	}

	/** "yyyy-MM-dd" shown in the local date format (the title of DailyBestMatch). */
	public static String getGMTFromFormattedDate(Context ctx, String date) {
		try {
			return DateFormat.getDateFormat(ctx).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
		} catch (Exception e) {
			return date;
		}
	}

	/** Full years since a "yyyy-MM-dd" birthday; "0" when it can't be read. */
	public static String getAge(Context ctx, String birthday) {
		Calendar birth = Calendar.getInstance();
		try {
			birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday));
		} catch (Exception e) {
			return "0";
		}
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)))
			age--;
		return String.valueOf(Math.max(age, 0));
	}

	/*********************************************************************** images / files ***********************************************************************/

	/** ".../name.jpg" -> ".../name_<size>.jpg" (an existing "_<N>" is replaced). */
	public static String convertPicPath(String url, int size) {
		return StringUtil.fromSizeImage(url, size);
	}

	public static String getDefaultFolder() {
		new File(FOOKUP_DIR).mkdirs();
		return FOOKUP_DIR;
	}

	public static int PixelFromDP(Context ctx, int dp) {
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	public static boolean isCameraCompatible() {
		// no known device needs the thumbnail fallback: the camera writes EXTRA_OUTPUT
		return true;
	}

	public static Bitmap resizeBitmapImage(Bitmap src, int max) {
		if (src == null)
			return null;
		int w = src.getWidth();
		int h = src.getHeight();
		if (w <= max && h <= max)
			return src;
		if (w >= h) {
			h = Math.max(1, h * max / w);
			w = max;
		} else {
			w = Math.max(1, w * max / h);
			h = max;
		}
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	/** A JPEG copy of the photo in SHARE_DIR, at most 1024 px ("bg" adds "_bg" to the name); null on failure. */
	public static File changePicSize(String source, String suffix) {
		File file = new File(source);
		int pos = source.lastIndexOf("/");
		if (file.length() < 1 || pos == -1)
			return null;

		String name = source.substring(pos + 1);
		if ("bg".equals(suffix) && name.lastIndexOf(".") > 0)
			name = name.substring(0, name.lastIndexOf(".")) + "_bg" + name.substring(name.lastIndexOf("."));

		new File(SHARE_DIR).mkdirs();
		File converted = new File(SHARE_DIR, name);
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (file.length() > 100 * 1024) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(source, options);
			int w = Math.max(options.outWidth, options.outHeight);
			if (w > 1024)
				options.inSampleSize = w / 1024;
			options.inJustDecodeBounds = false;
		}
		Bitmap bmp = resizeBitmapImage(BitmapFactory.decodeFile(source, options), 1024);
		if (bmp == null)
			return null;
		converted.delete();
		return saveBitmap(converted.getAbsolutePath(), bmp, Bitmap.CompressFormat.JPEG, 80) ? converted : null;
	}

	private static boolean saveBitmap(String path, Bitmap bmp, Bitmap.CompressFormat format, int quality) {
		FileOutputStream fos = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			fos = new FileOutputStream(file);
			return bmp.compress(format, quality, fos);
		} catch (Exception e) {
			log(e.toString());
			return false;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}
	}

	public static boolean saveCropFile(String path, Bitmap bmp) {
		return saveBitmap(path, bmp, Bitmap.CompressFormat.JPEG, 100);
	}

	public static boolean saveBitmapToJPG(String path, Bitmap bmp, boolean overwrite) {
		if (!overwrite && new File(path).exists())
			return false;
		return saveBitmap(path, bmp, Bitmap.CompressFormat.JPEG, 100);
	}

	public static boolean saveBitmapToPNG(String path, Bitmap bmp, boolean overwrite) {
		if (!overwrite && new File(path).exists())
			return false;
		return saveBitmap(path, bmp, Bitmap.CompressFormat.PNG, 100);
	}

	public static String getRealImagePathFromURI(Context ctx, Uri uri) {
		if (uri == null)
			return null;
		if (uri.getScheme() == null || "file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} catch (Exception e) {
			log(e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/*********************************************************************** activities ***********************************************************************/

	public static void removeAllActivity() {
		for (Activity act : LIST_ACTIVITY) {
			if (!act.isFinishing())
				act.finish();
		}
		LIST_ACTIVITY.clear();
	}

	public static String getTopClassName(Context ctx) {
		return ctx.getClass().getName();
	}

	/*********************************************************************** chat DB (dailycouple_001.db) ***********************************************************************/

	private static SQLiteDatabase openDB(Context ctx) {
		if (mTransactionDB != null)
			return mTransactionDB;
		SQLiteDatabase db = ctx.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("create table if not exists chat (chat_id text primary key, b_hotline integer, b_exchange integer, id text, nick text, pic text, sex text, title text, cnt integer, new_msg integer, date text, you_thumb text, lmsg text)");
		db.execSQL("create table if not exists chat_room (chat_id text, msg_id text, type text, id text, nick text, pic text, msg text, photo text, thumb text, location text, date text, primary key (chat_id, msg_id))");
		// backgrounds are kept apart from "chat", whose rows are replaced on every list refresh
		db.execSQL("create table if not exists chat_bg (chat_id text primary key, bg_img text)");
		return db;
	}

	private static void closeDB(SQLiteDatabase db) {
		if (db != mTransactionDB)
			db.close();
	}

	private static String join(ArrayList<String> list) {
		if (list == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			if (sb.length() > 0)
				sb.append('\t');
			sb.append(s);
		}
		return sb.toString();
	}

	/** The reverse of join: a tab-separated column back to its list (empty for null or ""). */
	public static ArrayList<String> splitTab(String s) {
		ArrayList<String> list = new ArrayList<String>();
		if (s != null && s.length() > 0) {
			for (String item : s.split("\t"))
				list.add(item);
		}
		return list;
	}

	public static void startTransaction(Context ctx) {
		SQLiteDatabase db = openDB(ctx);
		db.beginTransaction();
		mTransactionDB = db;
	}

	public static void stopTransaction(boolean commit) {
		SQLiteDatabase db = mTransactionDB;
		if (db == null)
			return;
		mTransactionDB = null;
		if (commit)
			db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	public static boolean insertChat(Context ctx, String chatId, boolean bHotline, boolean bExchange, String id, String nick, String pic,
			String sex, String title, int cnt, int newMsg, String date, String youThumb, String lmsg) {
		ContentValues values = new ContentValues();
		values.put("chat_id", chatId);
		values.put("b_hotline", bHotline ? 1 : 0);
		values.put("b_exchange", bExchange ? 1 : 0);
		values.put("id", id);
		values.put("nick", nick);
		values.put("pic", pic);
		values.put("sex", sex);
		values.put("title", title);
		values.put("cnt", cnt);
		values.put("new_msg", newMsg);
		values.put("date", date);
		values.put("you_thumb", youThumb);
		values.put("lmsg", lmsg);
		SQLiteDatabase db = openDB(ctx);
		try {
			return db.insertOrThrow("chat", null, values) != -1;
		} finally {
			closeDB(db);
		}
	}

	public static void deleteChatAll(Context ctx) {
		SQLiteDatabase db = openDB(ctx);
		db.delete("chat", null, null);
		closeDB(db);
	}

	public static void deleteChat(Context ctx, String chatId) {
		SQLiteDatabase db = openDB(ctx);
		db.delete("chat", "chat_id = ?", new String[] { chatId });
		closeDB(db);
		deleteChatMsgs(ctx, chatId);
	}

	/** Deletes the chat's messages; the chat's row stays. */
	public static void deleteChatMsgs(Context ctx, String chatId) {
		SQLiteDatabase db = openDB(ctx);
		db.delete("chat_room", "chat_id = ?", new String[] { chatId });
		closeDB(db);
	}

	/** Photo and thumb URLs are stored tab-separated, the location as "address\tlatit\tlongit". */
	public static boolean insertChatMsg(Context ctx, String type, String msgId, String id, String nick, String pic, String msg,
			ArrayList<String> photo, ArrayList<String> thumb, ArrayList<String> location, String date, String chatId) {
		ContentValues values = new ContentValues();
		values.put("chat_id", chatId);
		values.put("msg_id", msgId);
		values.put("type", type);
		values.put("id", id);
		values.put("nick", nick);
		values.put("pic", pic);
		values.put("msg", msg);
		values.put("photo", join(photo));
		values.put("thumb", join(thumb));
		values.put("location", join(location));
		values.put("date", date);
		SQLiteDatabase db = openDB(ctx);
		try {
			return db.replaceOrThrow("chat_room", null, values) != -1;
		} finally {
			closeDB(db);
		}
	}

	/** The chat's messages in msg_id order, each as { type, msg_id, id, nick, pic, msg, photo, thumb, location, date }. */
	public static ArrayList<String[]> getChatMsgs(Context ctx, String chatId) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		SQLiteDatabase db = openDB(ctx);
		Cursor cursor = db.rawQuery("select type,msg_id,id,nick,pic,msg,photo,thumb,location,date from chat_room where chat_id = ? order by CAST(msg_id as INTEGER)",
				new String[] { chatId });
		while (cursor.moveToNext()) {
			String[] row = new String[cursor.getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = cursor.getString(i);
			list.add(row);
		}
		cursor.close();
		closeDB(db);
		return list;
	}

	public static void deleteMsg(Context ctx, String chatId, String msgId) {
		SQLiteDatabase db = openDB(ctx);
		db.delete("chat_room", "chat_id = ? and msg_id = ?", new String[] { chatId, msgId });
		closeDB(db);
	}

	/** The chat's row as strings plus "bg_img"; empty when the chat is unknown. */
	public static HashMap<String, String> getChatInfo(Context ctx, String chatId) {
		HashMap<String, String> map = new HashMap<String, String>();
		SQLiteDatabase db = openDB(ctx);
		Cursor cursor = db.rawQuery("select chat.*, chat_bg.bg_img from chat left join chat_bg on chat.chat_id = chat_bg.chat_id where chat.chat_id = ?",
				new String[] { chatId });
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getColumnCount(); i++)
				map.put(cursor.getColumnName(i), cursor.getString(i));
		}
		cursor.close();
		closeDB(db);
		return map;
	}

	public static String getChatTitle(Context ctx, String chatId) {
		String title = getChatInfo(ctx, chatId).get("title");
		return title == null ? "null" : title;
	}

	/** The last text of the chat (a photo gives the "picture" label); "" if none. */
	public static String getLastMsg(Context ctx, String chatId) {
		String msg = "";
		SQLiteDatabase db = openDB(ctx);
		Cursor cursor = db.rawQuery("select type, msg from chat_room where chat_id = ? and (type='0' or type='1') order by CAST(msg_id as INTEGER) desc limit 1",
				new String[] { chatId });
		if (cursor.moveToFirst())
			msg = "1".equals(cursor.getString(0)) ? ctx.getString(R.string.global_picture) : cursor.getString(1);
		cursor.close();
		closeDB(db);
		return msg;
	}

	public static void resetNewMsgCount(Context ctx, String chatId) {
		ContentValues values = new ContentValues();
		values.put("new_msg", 0);
		SQLiteDatabase db = openDB(ctx);
		db.update("chat", values, "chat_id = ?", new String[] { chatId });
		closeDB(db);
	}

	/** The URL-encoded background path of the chat, or null. */
	public static String getChatBG(Context ctx, String chatId) {
		String bg = null;
		SQLiteDatabase db = openDB(ctx);
		Cursor cursor = db.rawQuery("select bg_img from chat_bg where chat_id = ?", new String[] { chatId });
		if (cursor.moveToFirst())
			bg = cursor.getString(0);
		cursor.close();
		closeDB(db);
		return bg;
	}

	public static boolean updateChatBG(Context ctx, String chatId, String bg) {
		ContentValues values = new ContentValues();
		values.put("chat_id", chatId);
		values.put("bg_img", bg);
		SQLiteDatabase db = openDB(ctx);
		boolean ret = db.replace("chat_bg", null, values) != -1;
		closeDB(db);
		return ret;
	}

	public static int getChatBGCount(Context ctx, String bg) {
		SQLiteDatabase db = openDB(ctx);
		Cursor cursor = db.rawQuery("select count(*) from chat_bg where bg_img = ?", new String[] { bg });
		cursor.moveToFirst();
		int cnt = cursor.getInt(0);
		cursor.close();
		closeDB(db);
		return cnt;
	}

	public static boolean removeChatBG(Context ctx, String chatId) {
		SQLiteDatabase db = openDB(ctx);
		db.delete("chat_bg", "chat_id = ?", new String[] { chatId });
		closeDB(db);
		return true;
	}

	/*********************************************************************** location ***********************************************************************/

	/** "address\tlatitude\tlongitude", or null. */
	public static String getAddressFromLocation(Context ctx, Location loc) {
		try {
			List<Address> list = new Geocoder(ctx).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			if (list == null || list.size() < 1)
				return null;
			return list.get(0).getAddressLine(0) + "\t" + loc.getLatitude() + "\t" + loc.getLongitude();
		} catch (Exception e) {
			log(e.toString());
			return null;
		}
	}

	/** The address of the best last known location, or null. */
	public static String getAddress(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location loc = lm.getLastKnownLocation(provider);
				if (loc != null && isBetterLocation(loc, best))
					best = loc;
			}
		} catch (SecurityException e) {
			log(e.toString());
		}
		return best == null ? null : getAddressFromLocation(ctx, best);
	}

	/** The Android developers' "isBetterLocation". */
	public static boolean isBetterLocation(Location location, Location current) {
		if (current == null)
			return true;
		final long TWO_MINUTES = 1000 * 60 * 2;
		long timeDelta = location.getTime() - current.getTime();
		if (timeDelta > TWO_MINUTES)
			return true;
		if (timeDelta < -TWO_MINUTES)
			return false;
		int accuracyDelta = (int) (location.getAccuracy() - current.getAccuracy());
		boolean sameProvider = location.getProvider() == null ? current.getProvider() == null : location.getProvider().equals(current.getProvider());
		if (accuracyDelta < 0)
			return true;
		if (timeDelta > 0 && accuracyDelta == 0)
			return true;
		return timeDelta > 0 && accuracyDelta <= 200 && sameProvider;
	}

	/*********************************************************************** crypto ***********************************************************************/

	/** AES-128/CBC/PKCS5 with the app key, the body of a chat socket request. */
	public static byte[] encryptAES(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(plain.getBytes("UTF-8"));
	}

	/*********************************************************************** device / locale / UI ***********************************************************************/

	public static String getAppVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "0.0.0";
		}
	}

	public static String getSystemLang(Context ctx) {
		return Locale.getDefault().getLanguage();
	}

	public static String getLocalLang(Context ctx) {
		return ctx.getResources().getConfiguration().locale.getLanguage();
	}

	public static String getSystemCountry(Context ctx) {
		return Locale.getDefault().getCountry();
	}

	public static boolean isConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showConfirm1(Context ctx, String msg, String button) {
		new AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton(button, null).show();
	}

	public static String makeFullName(String first, String last) {
		return (first + " " + last).trim();
	}
}
