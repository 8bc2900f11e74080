package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalbelia.dailycouple.TestServer.text;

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
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

		Activity again = Robolectric.buildActivity(RechargeCoin.class).setup().get();	// a later visit prices the packs alike
		LinearLayout packs = (LinearLayout) again.findViewById(R.id.coin_layout);
		TestServer.until(() -> packs.getChildCount() > 0);
		assertEquals("$0.99", ((TextView) packs.getChildAt(0).findViewById(R.id.txtPrice)).getText().toString());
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

	@Test
	public void theWebPurchaseOpensTheShopWithTheServersCode() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		TestServer.logIn("ann@mail.example");

		Activity purchase = Robolectric.buildActivity(CoinPurchase.class, new Intent()).setup().get();
		LinearLayout packs = (LinearLayout) purchase.findViewById(R.id.coin_layout);
		((EditText) packs.getChildAt(0).findViewById(R.id.edtQty)).setText("2");
		((EditText) packs.getChildAt(5).findViewById(R.id.edtQty)).setText("1");
		assertEquals("6,720 " + purchase.getString(R.string.global_coin), text(purchase, R.id.txtTotalCoin));
		((CheckBox) purchase.findViewById(R.id.chkAgree)).setChecked(true);
		purchase.findViewById(R.id.btnPurchase).performClick();
		TestServer.until(purchase::isFinishing);
		Intent browser = shadowOf(purchase).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String code = browser.getData().getQueryParameter("codeParity");
		// the server knows the code as this member's: a receipt for it is read, not refused as unknown
		assertEquals(203, server.post(ann, "user/coinbox/recharge", "codeParity", code).getInt("code"));
	}

	@Test
	public void theSafeBoxShowsTheBalanceAndPagesTheLedger() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject bob = server.member("bob@mail.example", "Bob", "M");
		TestServer.logIn("ann@mail.example");
		server.buyCoins(ann, 1200);
		for (int i = 0; i < 20; i++)
			server.post(ann, "user/gift/send", "mem_id", bob.getString("user_id"), "giftbox", "[{\"gift_id\":1,\"qty\":1}]");

		Activity box = Robolectric.buildActivity(MySafeBox.class).setup().get();
		ListView ledger = (ListView) box.findViewById(R.id.lstBalance);
		TestServer.until(() -> ledger.getCount() == 20);
		assertEquals("220 " + box.getString(R.string.global_coin), text(box, R.id.txtCBalance));
		ledger.setSelection(ledger.getCount() - 1);
		Start.idle(200);
		shadowOf(ledger).getOnScrollListener().onScrollStateChanged(ledger, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestServer.until(() -> ledger.getCount() == 21);
		MySafeBox.Article first = (MySafeBox.Article) ledger.getItemAtPosition(20);
		assertEquals("1200", first.Coins);
		assertEquals("Purchase of 1200 coins", first.Comment);
		assertEquals("-49", ((MySafeBox.Article) ledger.getItemAtPosition(0)).Coins);
	}

	@Test
	public void aCashOutTakesTheCoinsToPaypal() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		TestServer.logIn("ann@mail.example");
		Activity cash = cashOut(ann, 6500);
		assertEquals("6,500 " + cash.getString(R.string.global_coin), text(cash, R.id.txtBalance));
		assertEquals("U$ 19.50", text(cash, R.id.txtCash));
		withdraw(cash, "5000", "ann@paypal.example");
		assertEquals("U$ 15.00", text(cash, R.id.txtExchange));
		TestServer.until(() -> text(cash, R.id.txtBalance).startsWith("1,500"));
		assertEquals(1500, server.balance(ann));
		JSONObject line = server.post(ann, "user/coinbox").getJSONArray("cb_list").getJSONObject(0);
		assertEquals(5000, line.getInt("output"));
	}

	@Test
	public void aCashOutUnder5000OrOverTheBalanceOrWithABadEmailIsRefused() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		TestServer.logIn("ann@mail.example");
		Activity cash = cashOut(ann, 330);
		withdraw(cash, "300", "ann@paypal.example");
		assertEquals(cash.getString(R.string.err_cash_min_coin), dialogMessage());
		withdraw(cash, "6000", "ann@paypal.example");
		assertEquals(cash.getString(R.string.err_cash_exceed_coin), dialogMessage());
		withdraw(cash, "300", "ann.paypal.example");
		assertEquals(cash.getString(R.string.err_email_invalid), dialogMessage());
		Start.idle(500);
		assertEquals(330, server.balance(ann));
	}

	@Test
	public void aGiftPickedInTheProfileIsShown() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		server.post(ann, "user/profile/setting", "latit", "37.5665", "longit", "126.9780");
		TestServer.logIn("ann@mail.example");

		Activity profile = Robolectric.buildActivity(Profile.class, new Intent().putExtra("menu", true)).setup().get();
		profile.findViewById(R.id.btnBuyme).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		Activity gifts = Robolectric.buildActivity(GiftList.class, pick).setup().get();
		((GridView) gifts.findViewById(R.id.grdGift)).performItemClick(null, 2, 2);
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, shadowOf(gifts).getResultIntent());
		assertEquals(profile.getString(R.string.gift_clip), text(profile, R.id.btnBuyme));
	}

	@Test
	public void giftsSentFromAMembersPageArePaidAtTheirPrices() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject bob = server.member("bob@mail.example", "Bob", "M");
		TestServer.logIn("ann@mail.example");
		server.buyCoins(ann, 330);

		Intent page = new Intent().putExtra("fid", bob.getString("user_id")).putExtra("nick", "Bob");
		Activity member = Robolectric.buildActivity(ProfileView.class, page).setup().get();
		member.findViewById(R.id.btnGift).performClick();
		Activity send = Robolectric.buildActivity(SendGift.class, shadowOf(member).getNextStartedActivity()).setup().get();
		TestServer.until(() -> text(send, R.id.txtBalance).endsWith("330"));
		addGift(send, 1, "2");
		addGift(send, 0, "1");
		send.findViewById(R.id.btnNext).performClick();
		Intent next = shadowOf(send).getNextStartedActivityForResult().intent;
		Activity confirm = Robolectric.buildActivity(SendGiftConfirm.class, next).setup().get();
		((EditText) confirm.findViewById(R.id.edtMessage)).setText("For you");
		((CheckBox) confirm.findViewById(R.id.chkAgree)).setChecked(true);
		confirm.findViewById(R.id.btnSend).performClick();
		TestServer.until(confirm::isFinishing);
		assertEquals(330 - 2 * 99 - 49, server.balance(ann));
		shadowOf(send).receiveResult(next, Activity.RESULT_OK, null);
		assertTrue(send.isFinishing());
	}

	@Test
	public void aChatsMemberListOpensTheGiftsForThatMember() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject bob = server.member("bob@mail.example", "Bob", "M");
		TestServer.logIn("ann@mail.example");
		int chat = server.post(ann, "chat/create", "id_list", bob.getString("user_id")).getInt("chat_id");

		Intent attenders = new Intent().putExtra("mode", 5).putExtra("chat_id", String.valueOf(chat));
		Activity friends = Robolectric.buildActivity(ChatFriend.class, attenders).setup().get();
		ListView list = (ListView) friends.findViewById(R.id.list);
		TestServer.until(() -> list.getCount() == 2);
		int row = list.getItemAtPosition(0).equals(bob.getString("user_id")) ? 0 : 1;
		list.getAdapter().getView(row, null, list).findViewById(R.id.imgGift).performClick();
		Intent gift = shadowOf(friends).getNextStartedActivity();
		assertEquals(SendGift.class.getName(), gift.getComponent().getClassName());
		assertEquals(bob.getString("user_id"), gift.getStringExtra("fid"));
		assertEquals("Bob", gift.getStringExtra("name"));
	}

	@Test
	public void aGiftWithTooFewCoinsIsRefusedWithARechargeOffer() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		JSONObject bob = server.member("bob@mail.example", "Bob", "M");
		TestServer.logIn("ann@mail.example");

		Intent gift = new Intent().putExtra("name", "Bob").putExtra("profile", "").putExtra("fid", bob.getString("user_id"));
		ActivityController<SendGift> send = Robolectric.buildActivity(SendGift.class, gift).setup();
		addGift(send.get(), 0, "");
		send.get().findViewById(R.id.btnNext).performClick();	// no quantity yet: the field asks for one
		EditText qty = (EditText) ((LinearLayout) send.get().findViewById(R.id.gift_layout)).getChildAt(0).findViewById(R.id.edtQty);
		assertTrue(qty.hasFocus());
		qty.setText("1");
		send.get().findViewById(R.id.btnNext).performClick();
		assertEquals(send.get().getString(R.string.gift_not_enough_coin), dialogMessage());
		assertEquals(RechargeCoin.class.getName(), started(send.get(), AlertDialog.BUTTON_NEUTRAL));
		server.buyCoins(ann, 110);
		send.pause().resume();
		TestServer.until(() -> text(send.get(), R.id.txtBalance).endsWith("110"));
		send.get().findViewById(R.id.btnNext).performClick();
		Intent next = shadowOf(send.get()).getNextStartedActivityForResult().intent;
		assertEquals(SendGiftConfirm.class.getName(), next.getComponent().getClassName());

		// coins spent meanwhile: the server refuses the gift with its message
		server.post(ann, "user/gift/send", "mem_id", bob.getString("user_id"), "giftbox", "[{\"gift_id\":2,\"qty\":1}]");
		Activity confirm = Robolectric.buildActivity(SendGiftConfirm.class, next).setup().get();
		((CheckBox) confirm.findViewById(R.id.chkAgree)).setChecked(true);
		confirm.findViewById(R.id.btnSend).performClick();
		TestServer.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("You do not have enough coins. Your balance is 11 coins.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCheckoutTakes49CoinsOrOffersARecharge() throws Exception {
		JSONObject ann = server.member("ann@mail.example", "Ann", "W");
		TestServer.logIn("ann@mail.example");
		Intent checkout = new Intent().putExtra("name", "Check-out").putExtra("total", 49).putExtra("date", "2024-05-01").putExtra("mode", 2);

		Activity refused = Robolectric.buildActivity(SendGiftConfirm.class, checkout).setup().get();
		((CheckBox) refused.findViewById(R.id.chkAgree)).setChecked(true);
		refused.findViewById(R.id.btnSend).performClick();
		TestServer.until(() -> dialogMessage().startsWith("You do not"));
		assertEquals("You do not have enough coins. Your balance is 0 coins.", dialogMessage());
		assertEquals(RechargeCoin.class.getName(), started(refused, AlertDialog.BUTTON_NEGATIVE));

		server.buyCoins(ann, 110);
		Activity paid = Robolectric.buildActivity(SendGiftConfirm.class, checkout).setup().get();
		((CheckBox) paid.findViewById(R.id.chkAgree)).setChecked(true);
		paid.findViewById(R.id.btnSend).performClick();
		TestServer.until(paid::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
		assertEquals(61, server.balance(ann));
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	/** Clicks a dialog's button and returns the class of the Activity that the click started. */
	private static String started(Activity a, int button) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Start.idle(100);
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** A member with a pack of coins, in CoinToCash once it shows the balance. */
	private Activity cashOut(JSONObject member, int pack) throws Exception {
		server.buyCoins(member, pack);
		Activity cash = Robolectric.buildActivity(CoinToCash.class).setup().get();
		TestServer.until(() -> text(cash, R.id.txtBalance).startsWith(String.format("%,d ", pack)));
		return cash;
	}

	private static void withdraw(Activity cash, String coins, String paypal) {
		((EditText) cash.findViewById(R.id.edtCoin)).setText(coins);
		((EditText) cash.findViewById(R.id.edtEmail)).setText(paypal);
		((EditText) cash.findViewById(R.id.edtFName)).setText("Ann");
		((EditText) cash.findViewById(R.id.edtLName)).setText("Lee");
		cash.findViewById(R.id.btnWithdraw).performClick();
	}

	/** Adds a gift (GiftList's position) to SendGift's basket through GiftList, with a quantity. */
	private static void addGift(Activity send, int gift, String qty) {
		send.findViewById(R.id.btnAdd).performClick();
		Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
		Activity gifts = Robolectric.buildActivity(GiftList.class, pick).setup().get();
		((GridView) gifts.findViewById(R.id.grdGift)).performItemClick(null, gift, gift);
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK, shadowOf(gifts).getResultIntent());
		LinearLayout basket = (LinearLayout) send.findViewById(R.id.gift_layout);
		((EditText) basket.getChildAt(basket.getChildCount() - 1).findViewById(R.id.edtQty)).setText(qty);
	}
}
