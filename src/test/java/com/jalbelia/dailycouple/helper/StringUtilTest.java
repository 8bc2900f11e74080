package com.jalbelia.dailycouple.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class StringUtilTest {
	@Test
	public void escapeQuotesAnSqlLiteralAndUnescapeReversesIt() {
		assertEquals("'it''s'", StringUtil.escape("it's"));
		assertEquals("it's", StringUtil.unescape(StringUtil.escape("it's")));
		assertEquals("", StringUtil.unescape(StringUtil.escape("")));
		// NULL columns and values written raw come back as they are
		assertNull(StringUtil.unescape(null));
		assertEquals("bg/sky.jpg", StringUtil.unescape("bg/sky.jpg"));
	}

	@Test
	public void fromSizeImageSwitchesBetweenSizedAndOriginalUrls() {
		assertEquals("http://h:80/p/a_60.jpg", StringUtil.fromSizeImage("http://h:80/p/a.jpg", 60));
		assertEquals("http://h:80/p/a_200.jpg", StringUtil.fromSizeImage("http://h:80/p/a_60.jpg", 200));
		assertEquals("http://h:80/p/a.jpg", StringUtil.fromSizeImage("http://h:80/p/a_60.jpg"));
		assertEquals("null", StringUtil.fromSizeImage("null", 60));
	}

	@Test
	public void parserJSONObjectUrlDecodesEveryStringAndKeepsTypes() throws JSONException {
		JSONObject jo = StringUtil.parserJSONObject("{\"code\":0,\"ok\":true,\"msg\":\"%EC%95%88%EB%85%95+hi\","
				+ "\"user\":{\"name\":\"Kim%20Su\"},\"list\":[\"a%2Fb\",{\"x\":\"y%21\"}],\"none\":null}");
		assertTrue(jo.get("code") instanceof Integer);
		assertTrue(jo.get("ok") instanceof Boolean);
		assertEquals("안녕 hi", jo.getString("msg"));
		assertEquals("Kim Su", jo.getJSONObject("user").getString("name"));
		assertEquals("a/b", jo.getJSONArray("list").getString(0));
		assertEquals("y!", jo.getJSONArray("list").getJSONObject(1).getString("x"));
		assertTrue(jo.isNull("none"));
	}

	@Test
	public void parserJSONObjectRejectsWhatIsNotJson() {
		for (String bad : new String[] { null, "Internal Server Error" }) {
			try {
				StringUtil.parserJSONObject(bad);
				fail(bad);
			} catch (JSONException expected) {
			}
		}
	}
}
