package com.jalbelia.dailycouple;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbelia.google.billing.IabHelper;

import com.jalbelia.dailycouple.server.DailyCoupleServer;

/**
 * Starts the server stand-in on a free loopback port and points the app at it
 * (system property dailycouple.server). Use as a JUnit rule:
 * {@code @Rule public TestServer server = new TestServer();}
 * It also makes members over HTTP and logs the app in through Login, as the tests' setup,
 * and holds the small steps the tests share: the balance, the screens started, a view's text.
 */
public class TestServer extends ExternalResource {

	private DailyCoupleServer mServer;

	@Override
	protected void before() {
		mServer = DailyCoupleServer.start(0);
		System.setProperty("dailycouple.server", mServer.getAddress());
	}

	@Override
	protected void after() {
		mServer.stop();
		System.clearProperty("dailycouple.server");
	}

	public String getAddress() {
		return mServer.getAddress();
	}

	/** The server stand-in, for what it holds that no endpoint reads back. */
	public DailyCoupleServer getServer() {
		return mServer;
	}

	/** Posts a form to the server (key, value pairs) and returns its JSON reply. */
	public JSONObject post(String path, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(getAddress() + "/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	/** Posts as a member: their user_id and access_key go first. */
	public JSONObject post(JSONObject member, String path, String... kv) throws Exception {
		String[] all = new String[kv.length + 4];
		all[0] = "user_id";
		all[1] = member.getString("user_id");
		all[2] = "access_key";
		all[3] = member.getString("access_key");
		System.arraycopy(kv, 0, all, 4, kv.length);
		return post(path, all);
	}

	/** A member signed up on the server (password "secret"), with the sex and birthday that lists show. */
	public JSONObject member(String email, String name, String gender) throws Exception {
		JSONObject j = post("user/signup", "uid", email, "pwd", "secret", "first_name", name);
		post(j, "user/profile/setting", "gender", gender, "birthday", "1990-05-01");
		return j;
	}

	/** Logs the app in as a member through the Login screen, as a user does. */
	public static void logIn(String email) throws Exception {
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		WNUtility.deleteUserInfo(login);	// whoever was logged in before: the wait below is for this member
		((EditText) login.findViewById(R.id.edtID)).setText(email);
		((EditText) login.findViewById(R.id.edtPwd)).setText("secret");
		login.findViewById(R.id.btnOk).performClick();
		until(() -> WNUtility.getAccessKey(login) != null);
	}

	/** Buys a pack of coins (110, 330, ...) for the logged-in member through RechargeCoin, the billing stand-in letting it through. */
	public void buyCoins(JSONObject member, int coins) throws Exception {
		int before = balance(member);
		Activity recharge = Robolectric.buildActivity(RechargeCoin.class).setup().get();
		LinearLayout packs = (LinearLayout) recharge.findViewById(R.id.coin_layout);
		until(() -> packs.getChildCount() > 0);
		for (int i = 0; i < packs.getChildCount(); i++)
			if (((TextView) packs.getChildAt(i).findViewById(R.id.txtCoin)).getText().toString().replace(",", "").startsWith(coins + " "))
				packs.getChildAt(i).findViewById(R.id.btnPurchase).performClick();
		((CheckBox) recharge.findViewById(R.id.chkAgree)).setChecked(true);
		IabHelper.allowNextPurchase("coin_" + coins);
		TestServer.purchaseButton(recharge).performClick();
		until(() -> balance(member) > before);
	}

	/** A member's coin balance on the server. */
	public int balance(JSONObject member) throws Exception {
		return post(member, "user/coinbox/current").getInt("balance");
	}

	/** RechargeCoin's purchase button, beside the packs' radio buttons of the same id. */
	public static View purchaseButton(Activity recharge) {
		ViewGroup parent = (ViewGroup) recharge.findViewById(R.id.coin_layout).getParent();
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i).getId() == R.id.btnPurchase)
				return parent.getChildAt(i);
		return null;
	}

	/** The next screen started of that class, those before it passed over (the app keeps one queue of started screens); null if none. */
	public static Intent started(Class<?> cls) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& (i.getComponent() == null || !cls.getName().equals(i.getComponent().getClassName())))
			;
		return i;
	}

	/** That screen, built from its Intent and set up; the test fails when none was started. */
	public static <T extends Activity> T open(Class<T> cls) {
		Intent i = started(cls);
		assertNotNull(cls.getSimpleName() + " was not opened", i);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** A condition a test waits for; it may ask the server. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Lets the main looper run until the condition holds, for up to ten seconds. */
	public static void until(Condition condition) throws Exception {
		for (int t = 0; t < 100 && !condition.holds(); t++)
			Start.idle(100);
	}
}
