package com.jalbelia.dailycouple.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;

import com.jalbelia.dailycouple.KISALibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdaptersTest {
	private static final String USER = "{\"first_name\":\"Lee\",\"last_name\":\"Min\",\"birthday\":\"1990-01-01\",\"image\":\"http://h/p/b.jpg\"";
	private static final String CHANNELS = "{\"code\":0,\"ch_list\":[{\"chat_id\":5,\"title\":\"it%27s+us\",\"badge\":2,"
			+ "\"chatters\":2,\"b_hotline\":false,\"xable\":true,\"last_msg\":\"hi\",\"reg_date\":\"Mon, 01 Jul 2013 10:00:00 GMT\","
			+ "\"last_modify\":\"bad date\",\"user\":" + USER + ",\"mem_id\":8},\"master\":" + USER + ",\"mem_id\":7}}]}";
	private ChannelsDbAdapter mChannels;
	private MessageDbAdapter mMessages;

	@Before
	public void open() throws Exception {
		mChannels = new ChannelsDbAdapter(RuntimeEnvironment.getApplication()).open();
		mMessages = new MessageDbAdapter(RuntimeEnvironment.getApplication()).open();
		login(7);
		mChannels.insert(StringUtil.parserJSONObject(CHANNELS));
		String msg = "{\"code\":0,\"chat_id\":5,\"msg_list\":[{\"msg_id\":%d,\"type\":\"0\",\"contents\":\"%s\","
				+ "\"reg_date\":\"Mon, 01 Jul 2013 10:00:00 GMT\",\"user\":" + USER + ",\"mem_id\":8}}]}";
		mMessages.insert(StringUtil.parserJSONObject(String.format(msg, 2, "second")));
		mMessages.insert(StringUtil.parserJSONObject(String.format(msg, 1, "I%27m+here")));
		mMessages.insert(StringUtil.parserJSONObject(String.format(msg, 2, "second")));
	}

	@After
	public void close() {
		mChannels.close();
		mMessages.close();
	}

	private void login(int id) throws Exception {
		mChannels.setProfile(StringUtil.parserJSONObject("{\"code\":0,\"msg\":\"ok\",\"user_id\":" + id
				+ ",\"access_key\":\"key%21\",\"email\":\"a@b.example\",\"b_pay\":true,\"image\":\"http://h/p/a.jpg\",\"nick\":\"O%27Neil\"}"), "");
	}

	@Test
	public void profileKeepsTheLoginReply() {
		assertTrue(mChannels.checkProfile(7));
		assertEquals("1", mChannels.getProfile("b_pay"));
		assertEquals("key!", KISALibrary.Decrypt(mChannels.getProfile("access_key")));
		assertEquals("a@b.example", KISALibrary.Decrypt(mChannels.getProfile("email")));
		assertEquals("http://h/p/a_60.jpg", mChannels.getProfile("image"));
		assertEquals("O'Neil", StringUtil.unescape(mChannels.getProfile("nick")));
		assertEquals("", mChannels.getProfile("msg"));
	}

	@Test
	public void channelsAndMessagesReadBack() throws Exception {
		Bundle b = mChannels.getChannelInfor(5);
		assertEquals("it's us", b.getString("title"));
		assertEquals(2, b.getInt("badge"));
		assertFalse(b.getBoolean("b_hotline"));
		assertTrue(b.getBoolean("xable"));
		assertEquals(8, b.getInt("user_mem_id"));
		assertEquals("http://h/p/b_60.jpg", b.getString("master_photo"));
		assertTrue(b.getLong("timeStamp") > 1); // last_modify unparseable: reg_date used
		assertEquals(2, b.getInt("last_msg_id"));
		assertEquals(1, mChannels.count(false));
		assertEquals(0, mChannels.count(true));

		Cursor c = mMessages.fetchAllMessage(5);
		assertEquals(2, c.getCount()); // msg_id 2 sent twice is stored once
		assertEquals("I'm here", StringUtil.unescape(c.getString(c.getColumnIndex("contents"))));
		c.close();
	}

	@Test
	public void anotherUserWipesTheCache() throws Exception {
		login(9);
		assertTrue(mChannels.checkProfile(9));
		assertEquals(0, mChannels.count(false));
		assertEquals(0, mMessages.getLastMessageId(5));
	}
}
