package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalbelia.dailycouple.TestServer.started;
import static com.jalbelia.dailycouple.TestServer.text;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

@RunWith(RobolectricTestRunner.class)
public class DailyMatchTest {
	@Rule
	public TestServer server = new TestServer();

	// a member of one sex who seeks the other (tendency)
	private JSONObject member(String name, String gender, String seeks) throws Exception {
		JSONObject m = server.member(name.toLowerCase() + "@mail.example", name, gender);
		server.post(m, "user/profile/setting", "tendency", seeks);
		return m;
	}

	// logs in and opens DailyBestMatch from MainMenu's "best" entry, once its list (or a toast) has come
	private ActivityController<DailyBestMatch> open(String name) throws Exception {
		TestServer.logIn(name.toLowerCase() + "@mail.example");
		ShadowToast.reset();
		Activity menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.best_layout).performClick();
		ActivityController<DailyBestMatch> c = Robolectric.buildActivity(DailyBestMatch.class, started(DailyBestMatch.class)).setup();
		TestServer.until(() -> text(c.get(), R.id.txtName).length() > 0 || ShadowToast.getTextOfLatestToast() != null);
		return c;
	}

	// the member's answer yes to today's match, over HTTP
	private void yes(JSONObject m) throws Exception {
		String date = URLDecoder.decode(server.post(m, "user/matching").getJSONArray("mt_list").getJSONObject(0).getString("reg_date"), "UTF-8");
		server.post(m, "user/matching/yes", "mdate", WNUtility.getFormattedDateFromGMT(null, date, "yyyy-MM-dd"));
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	// taps the checkout, agrees and pays in SendGiftConfirm
	private SendGiftConfirm checkout(Activity match) throws Exception {
		match.findViewById(R.id.checkout_layout).performClick();
		Intent i = started(SendGiftConfirm.class);
		assertEquals(49, i.getIntExtra("total", 0));
		SendGiftConfirm pay = Robolectric.buildActivity(SendGiftConfirm.class, i).setup().get();
		((CheckBox) pay.findViewById(R.id.chkAgree)).setChecked(true);
		pay.findViewById(R.id.btnSend).performClick();
		return pay;
	}

	@Test
	public void eachSeesTheOtherAsTodaysMatchAndBothYesIsSeenByBoth() throws Exception {
		JSONObject ann = member("Ann", "W", "M");
		member("Bob", "M", "W");

		Activity a = open("Ann").get();
		assertEquals("Bob", text(a, R.id.txtName));
		assertEquals(WNUtility.getTodayWithLocalFormat(a), text(a, R.id.txtDate));
		assertEquals("Match point 60", text(a, R.id.txtPoint));
		a.findViewById(R.id.yes_layout).performClick();
		TestServer.until(() -> text(a, R.id.txtQuestion).equals("Bob has not answered yet."));
		assertEquals("Bob has not answered yet.", text(a, R.id.txtQuestion));

		Activity b = open("Bob").get();
		assertEquals("Ann", text(b, R.id.txtName));
		assertEquals("Do you like her?", text(b, R.id.txtQuestion));
		b.findViewById(R.id.yes_layout).performClick();
		TestServer.until(() -> shown(b, R.id.checkout_layout));
		assertTrue(shown(b, R.id.checkout_layout) && !shown(b, R.id.button_layout));

		a.findViewById(R.id.btnRefresh).performClick();
		TestServer.until(() -> shown(a, R.id.checkout_layout));
		assertTrue(shown(a, R.id.checkout_layout));
		JSONObject mine = server.post(ann, "user/matching").getJSONArray("mt_list").getJSONObject(0);
		assertEquals(3, mine.getInt("decide"));
		assertEquals(3, mine.getInt("relate_decide"));
	}

	@Test
	public void theCheckoutIsRefusedWithTooFewCoinsAndTakes49ThenOffersTheChat() throws Exception {
		JSONObject ann = member("Ann", "W", "M");
		JSONObject bob = member("Bob", "M", "W");
		yes(ann);
		yes(bob);
		ActivityController<DailyBestMatch> c = open("Bob");
		DailyBestMatch b = c.get();

		SendGiftConfirm pay = checkout(b);
		TestServer.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You do not have enough coins. Your balance is 0 coins.", shadowOf(popup).getMessage().toString());
		popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Start.idle(100);
		assertNotNull(started(RechargeCoin.class));
		assertEquals(0, server.post(bob, "user/coinbox/current").getInt("balance"));

		server.buyCoins(bob, 110);
		SendGiftConfirm paid = checkout(b);
		TestServer.until(paid::isFinishing);
		assertEquals(61, server.post(bob, "user/coinbox/current").getInt("balance"));

		c.pause().resume();
		TestServer.until(() -> shown(b, R.id.select_layout));
		assertEquals("You and Ann both said yes!", text(b, R.id.txtQuestion));
		b.findViewById(R.id.chat_layout).performClick();
		TestServer.until(() -> started(ChatRoom.class) != null);
		assertEquals(1, server.post(ann, "chat/channels").getJSONArray("ch_list").length());
	}

	@Test
	public void withNoOneOfTheSoughtSexTheScreenSaysThereIsNothing() throws Exception {
		member("Ann", "W", "M");
		member("Cat", "W", "M");

		Activity a = open("Ann").get();
		assertEquals("Nothing to show.", ShadowToast.getTextOfLatestToast());
		assertTrue(!shown(a, R.id.button_layout));
	}
}
