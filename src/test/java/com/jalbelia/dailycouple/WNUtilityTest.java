package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalbelia.dailycouple.helper.StringUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WNUtilityTest {
	private Context mContext;
	private TimeZone mZone;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	private static String enc(String s) {
		return KISALibrary.Encrypt(s);
	}

	@Test
	public void loginRecordIsKeptEncryptedUntilLogout() throws Exception {
		assertNull(WNUtility.getAccessKey(mContext));
		assertNull(WNUtility.getUserInfo(mContext));

		WNUtility.updateUserInfo(mContext, enc("123"), enc("secret"), enc("key-9"), "", enc(URLEncoder.encode("Min Kim", "UTF-8")));
		String[] key = WNUtility.getAccessKey(mContext).split(",");
		assertEquals("123", key[0]);
		assertEquals("key-9", key[1]);
		assertEquals("secret", KISALibrary.Decrypt(key[2]));

		String[] info = WNUtility.getUserInfo(mContext).split(",");
		assertEquals(5, info.length);
		assertEquals("123", KISALibrary.Decrypt(info[0]));
		assertEquals("key-9", KISALibrary.Decrypt(info[2]));
		assertEquals("Min Kim", WNUtility.getUserName(mContext));

		WNUtility.updateUserName(mContext, enc("999"), enc("Other"));
		assertEquals("Min Kim", WNUtility.getUserName(mContext));
		WNUtility.updateUserName(mContext, enc("123"), enc(URLEncoder.encode("김 민수", "UTF-8")));
		assertEquals("김 민수", WNUtility.getUserName(mContext));

		// logout clears the app prefs first, then the record
		mContext.getSharedPreferences("com.jalbelia.dailycouple", Context.MODE_PRIVATE).edit().clear().commit();
		assertEquals("123", WNUtility.getAccessKey(mContext).split(",")[0]);
		WNUtility.deleteUserInfo(mContext);
		assertNull(WNUtility.getAccessKey(mContext));
		assertNull(WNUtility.getUserInfo(mContext));
		assertEquals("", WNUtility.getUserName(mContext));
	}

	@Test
	public void gmtDatesAreShownInLocalTime() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(2015, Calendar.JANUARY, 1, 20, 4, 5);
		long milli = cal.getTimeInMillis();
		String gmt = WNUtility.getGMTFromMilli(mContext, milli);
		assertEquals("Thu, 01 Jan 2015 20:04:05 GMT", gmt);

		// 20:04 GMT is already the next day in Seoul (GMT+9)
		assertEquals("2015-01-02 05:04", WNUtility.getFormattedDateFromGMT(mContext, gmt, "yyyy-MM-dd HH:mm"));
		assertEquals("150102", WNUtility.getFormattedDateFromMilli(mContext, milli, "yyMMdd"));
		String date = WNUtility.getLocalDateFromGMT(mContext, gmt);
		assertEquals(date, WNUtility.getGMTFromFormattedDate(mContext, "2015-01-02"));
		String local = WNUtility.getLocalFromGMT(mContext, gmt);
		assertTrue(local, local.startsWith(date + " ") && local.contains("5:04"));

		String now = WNUtility.getGMTFromMilli(mContext, System.currentTimeMillis());
		assertEquals(WNUtility.getTodayWithLocalFormat(mContext), WNUtility.getLocalDateFromGMT(mContext, now));
		assertEquals("null", WNUtility.getLocalFromGMT(mContext, "null"));
		assertEquals("null", WNUtility.getFormattedDateFromGMT(mContext, "null", "hh:mm:ss"));
	}

	@Test
	public void ageCountsFullYears() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, -20);
		String today20 = String.format("%tF", cal);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		String tomorrow20 = String.format("%tF", cal);
		assertEquals("20", WNUtility.getAge(mContext, today20));
		assertEquals("19", WNUtility.getAge(mContext, tomorrow20));
		assertEquals("0", WNUtility.getAge(mContext, "null"));
		assertEquals("0", WNUtility.getAge(mContext, ""));
	}

	@Test
	public void picPathAgreesWithStringUtil() {
		assertEquals("http://img.example/u/7/p_200.jpg", WNUtility.convertPicPath("http://img.example/u/7/p_60.jpg", 200));
		assertEquals(StringUtil.fromSizeImage("http://img.example/u/7/p.jpg", 140), WNUtility.convertPicPath("http://img.example/u/7/p.jpg", 140));
	}

	private static ArrayList<String> list(String... s) {
		return new ArrayList<String>(Arrays.asList(s));
	}

	@Test
	public void chatDbHoldsWhatChatReads() {
		assertTrue(WNUtility.insertChat(mContext, "7", true, false, "41", "Min Kim", "http://img.example/p_100.jpg", "M",
				"Our chat", 2, 3, "1/2/15", "http://img.example/y_100.jpg", ""));
		WNUtility.resetNewMsgCount(mContext, "7");

		// Chat.java's own read of the table
		SQLiteDatabase db = mContext.openOrCreateDatabase("dailycouple_001.db", SQLiteDatabase.OPEN_READWRITE, null);
		Cursor c = db.rawQuery("select chat_id,b_hotline,b_exchange,id,nick,pic,sex,title,cnt,new_msg,date,you_thumb,lmsg from chat", null);
		assertTrue(c.moveToFirst());
		assertEquals("7", c.getString(0));
		assertEquals(1, c.getInt(1));
		assertEquals(0, c.getInt(2));
		assertEquals("Our chat", c.getString(7));
		assertEquals(2, c.getInt(8));
		assertEquals(0, c.getInt(9));
		c.close();
		db.close();

		HashMap<String, String> info = WNUtility.getChatInfo(mContext, "7");
		assertEquals("41", info.get("id"));
		assertEquals("1", info.get("b_hotline"));
		assertEquals("2", info.get("cnt"));
		assertNull(info.get("bg_img"));
		assertEquals("Our chat", WNUtility.getChatTitle(mContext, "7"));
		assertTrue(WNUtility.getChatInfo(mContext, "8").isEmpty());

		assertEquals("", WNUtility.getLastMsg(mContext, "7"));
		assertTrue(WNUtility.insertChatMsg(mContext, "0", "9", "41", "Min Kim", null, "hello", null, null, null, "5:04 AM", "7"));
		assertTrue(WNUtility.insertChatMsg(mContext, "1", "10", "41", "Min Kim", null, "", list("http://img.example/a.jpg"),
				list("http://img.example/a_100.jpg"), null, "5:05 AM", "7"));
		assertTrue(WNUtility.insertChatMsg(mContext, "2", "11", "41", "Min Kim", null, "", null, null,
				list("Seoul", "37.5", "127.0"), "5:06 AM", "7"));
		assertEquals(mContext.getString(R.string.global_picture), WNUtility.getLastMsg(mContext, "7"));
		WNUtility.deleteMsg(mContext, "7", "10");
		assertEquals("hello", WNUtility.getLastMsg(mContext, "7"));

		// a batch is stored only when the transaction is committed
		WNUtility.startTransaction(mContext);
		WNUtility.insertChatMsg(mContext, "0", "12", "41", "Min Kim", null, "dropped", null, null, null, "", "7");
		WNUtility.stopTransaction(false);
		assertEquals("hello", WNUtility.getLastMsg(mContext, "7"));
		WNUtility.startTransaction(mContext);
		WNUtility.insertChatMsg(mContext, "0", "12", "41", "Min Kim", null, "kept", null, null, null, "", "7");
		WNUtility.stopTransaction(true);
		assertEquals("kept", WNUtility.getLastMsg(mContext, "7"));

		WNUtility.deleteChat(mContext, "7");
		assertTrue(WNUtility.getChatInfo(mContext, "7").isEmpty());
		assertEquals("", WNUtility.getLastMsg(mContext, "7"));
	}

	@Test
	public void chatBackgroundsOutliveTheChatList() throws Exception {
		String bg = URLEncoder.encode(WNUtility.SHARE_DIR + "/p_bg.jpg", "UTF-8");
		assertNull(WNUtility.getChatBG(mContext, "7"));
		assertTrue(WNUtility.updateChatBG(mContext, "7", bg));
		assertTrue(WNUtility.updateChatBG(mContext, "8", bg));
		assertEquals(bg, WNUtility.getChatBG(mContext, "7"));
		assertEquals(2, WNUtility.getChatBGCount(mContext, bg));

		WNUtility.insertChat(mContext, "8", false, true, "41", "", "", "F", "t", 2, 0, "", "", "");
		assertEquals(bg, WNUtility.getChatInfo(mContext, "8").get("bg_img"));
		WNUtility.deleteChatAll(mContext);
		assertTrue(WNUtility.getChatInfo(mContext, "8").isEmpty());
		assertEquals(bg, WNUtility.getChatBG(mContext, "8"));

		assertTrue(WNUtility.removeChatBG(mContext, "7"));
		assertNull(WNUtility.getChatBG(mContext, "7"));
		assertEquals(1, WNUtility.getChatBGCount(mContext, bg));
		assertFalse(WNUtility.getChatBGCount(mContext, "other") > 0);
	}
}
