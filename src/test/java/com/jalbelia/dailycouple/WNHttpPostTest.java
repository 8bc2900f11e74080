package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WNHttpPostTest {
	private HttpServer mServer;
	private String mOldSetting;
	private volatile String mUri;
	private volatile String mBody;
	private String mResult;
	private boolean mOk;

	@Before
	public void setUp() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				mUri = ex.getRequestURI().toString();
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0)
					bos.write(buf, 0, n);
				mBody = new String(bos.toByteArray(), StandardCharsets.UTF_8);
				byte[] out = "{\"code\":0,\n\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		mServer.start();
		mOldSetting = System.getProperty("dailycouple.server");
		System.setProperty("dailycouple.server", "http://127.0.0.1:" + mServer.getAddress().getPort());
	}

	@After
	public void tearDown() {
		mServer.stop(0);
		if (mOldSetting == null)
			System.clearProperty("dailycouple.server");
		else
			System.setProperty("dailycouple.server", mOldSetting);
	}

	@Test
	public void postReachesTheServerWithLogin() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		final CountDownLatch done = new CountDownLatch(1);
		WNHttpPost post = new WNHttpPost(ctx);
		post.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
			public void onResult(boolean ret, String result) {
				mOk = ret;
				mResult = result;
				done.countDown();
			}
		});
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("title", "우리 chat");
		post.connect("123", "key-9", "https://api.chatservice.example/chat/list?page=2", param);
		assertTrue(done.await(15, TimeUnit.SECONDS));

		assertTrue(mResult, mOk);
		assertEquals("{\"code\":0,\"msg\":\"ok\"}", mResult);
		assertEquals("/chat/list?page=2", mUri);
		assertEquals("user_id=123&access_key=key-9&title=우리 chat", URLDecoder.decode(mBody, "UTF-8"));
	}

	@Test
	public void sendFileReachesTheServerWithLogin() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		final CountDownLatch done = new CountDownLatch(1);
		final HashMap<String, String> user = new HashMap<String, String>();
		user.put("cid", "7");
		WNHttpPost post = new WNHttpPost(ctx);
		post.setOnLoadFileCompleteListener(new WNHttpPost.OnLoadFileCompleted() {
			public void onResult(boolean ret, String result, HashMap<String, String> userMap) {
				mOk = ret && userMap == user;
				done.countDown();
			}
		});
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("msg", "안녕");
		post.sendFile("123", "key-9", "wn0054", param, new HashMap<String, String>(), user);
		assertTrue(done.await(15, TimeUnit.SECONDS));

		assertTrue(mOk);
		assertEquals("/wn0054", mUri);
		assertTrue(mBody, mBody.contains("name=\"user_id\"") && mBody.contains("123"));
		assertTrue(mBody, mBody.contains("name=\"access_key\"") && mBody.contains("key-9"));
		assertTrue(mBody, mBody.contains("안녕"));
	}
}
