package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

@RunWith(RobolectricTestRunner.class)
public class CoinsTest {
	@Rule
	public TestServer server = new TestServer();

	@Test
	public void aPurchaseInRechargeCoinCreditsThePack() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		TestServer.logIn("ann@mail.example");

		server.buyCoins(ann, 330);
		assertEquals(330, server.post(ann, "user/coinbox/current").getInt("balance"));
	}

	@Test
	public void aPurchaseTheStoreCancelsCreditsNothing() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		TestServer.logIn("ann@mail.example");

		Activity recharge = Robolectric.buildActivity(RechargeCoin.class).setup().get();
		LinearLayout packs = (LinearLayout) recharge.findViewById(R.id.coin_layout);
		TestServer.until(() -> packs.getChildCount() > 0);
		packs.getChildAt(0).findViewById(R.id.btnPurchase).performClick();
		((CheckBox) recharge.findViewById(R.id.chkAgree)).setChecked(true);
		TestServer.purchaseButton(recharge).performClick();
		Start.idle(1500);
		assertEquals(0, server.post(ann, "user/coinbox/current").getInt("balance"));
		assertEquals(0, server.post(ann, "user/coinbox").getJSONArray("cb_list").length());
	}
}
