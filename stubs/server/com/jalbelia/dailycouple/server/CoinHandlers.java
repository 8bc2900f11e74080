// Part of the stand-in for the Daily Couple API server: coins (Play purchases, the web parity code, the ledger, cash-out) and gifts.
package com.jalbelia.dailycouple.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalbelia.dailycouple.server.DailyCoupleServer.Auth;
import com.jalbelia.dailycouple.server.DailyCoupleServer.Request;
import com.jalbelia.dailycouple.server.State.Coin;
import com.jalbelia.dailycouple.server.State.Member;

import static com.jalbelia.dailycouple.server.DailyCoupleServer.enc;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.fail;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.list;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.obj;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.ok;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.page;

/** The coin box: what members buy, hold, spend and cash out. */
class CoinHandlers {

	/** The Play products: SKU and the coins of its pack, in RechargeCoin's order. */
	static final String[] SKUS = { "coin_110", "coin_330", "coin_580", "coin_1200", "coin_2500", "coin_6500", "coin_13500" };
	static final int[] PACKS = { 110, 330, 580, 1200, 2500, 6500, 13500 };
	static final int MIN_WITHDRAWAL = 5000;
	static final int PAGE_SIZE = 20;
	/** The gifts' prices in coins, by gift_id - 1 (GiftList's catalogue). */
	static final int[] GIFT_PRICES = { 49, 99, 99, 199, 199, 499, 499, 999, 999, 1999, 1999, 4999, 4999, 9999, 9999 };

	private final State s;
	/** The gifts members received: from, to, gift_id, qty, message. */
	private final List<Map<String, Object>> mGifts = new ArrayList<Map<String, Object>>();

	private CoinHandlers(State s) {
		this.s = s;
	}

	static void register(DailyCoupleServer srv) {
		CoinHandlers h = new CoinHandlers(srv.mState);
		srv.on("sys/inAppInventory", Auth.MEMBER, h::inventory);
		srv.on("user/coinbox/parity", Auth.MEMBER, h::parity);
		srv.on("user/coinbox/recharge", Auth.MEMBER, h::recharge);
		srv.on("user/coinbox/current", Auth.MEMBER, r -> ok("balance", r.me.coins));
		srv.on("user/coinbox", Auth.MEMBER, h::coinbox);
		srv.on("user/coinbox/withdrawal", Auth.MEMBER, h::withdrawal);
		srv.on("user/coinbox/consume", Auth.MEMBER, h::consume);
		srv.on("user/gift/send", Auth.MEMBER, h::sendGift);
	}

	/** The SKUs on sale and the key purchases are signed with (the stand-in's purchases carry no signature). */
	private Object inventory(Request r) {
		List<Object> l = list();
		for (String sku : SKUS)
			l.add(obj("Sku", enc(sku)));
		return ok("productKey", enc("c3RhbmQtaW4gYmlsbGluZyBrZXk="), "Inventory", DailyCoupleServer.toJson(l));
	}

	/** A one-time code for a purchase of the given coins; the purchase's receipt brings it back. */
	private Object parity(Request r) {
		int coins = r.getInt("coins", 0);
		if (coins <= 0)
			return fail(101, "Please choose the coins to buy.");
		String code = State.newKey().substring(0, 12);
		s.parities.put(code, new int[] { r.me.id, coins });
		return ok("codeParity", enc(code));
	}

	/** Credits a Play purchase: the parity code issued to this member, and a receipt for the SKU of that pack. */
	private Object recharge(Request r) throws Exception {
		int[] parity = s.parities.get(r.get("codeParity", ""));
		if (parity == null || parity[0] != r.me.id)
			return fail(202, "This purchase was not started here.");
		String sku;
		try {
			JSONObject receipt = new JSONObject(new String(Base64.getMimeDecoder().decode(r.get("receipt_data", "")), StandardCharsets.UTF_8));
			sku = receipt.getString("productId");
			if (!receipt.getString("orderId").equals(r.get("receipt_code")))
				return fail(203, "The receipt does not match the order.");
		} catch (Exception e) {
			return fail(203, "The receipt could not be read.");
		}
		int pack = -1;
		for (int i = 0; i < SKUS.length; i++)
			if (SKUS[i].equals(sku) && PACKS[i] == parity[1])
				pack = i;
		if (pack < 0)
			return fail(203, "The receipt is not for this pack of coins.");
		s.parities.remove(r.get("codeParity"));
		s.credit(r.me, PACKS[pack], "Purchase of " + PACKS[pack] + " coins");
		return ok("balance", r.me.coins);
	}

	/** The ledger, newest first, paged. */
	private Object coinbox(Request r) {
		List<Coin> box = new ArrayList<Coin>(r.me.coinbox);
		Collections.reverse(box);
		Map<String, Object> reply = page(r, "cb_list", box, PAGE_SIZE, c -> obj("coin_id", c.id,
				"reg_date", State.gmt(c.date), "input", c.input, "output", c.output, "balance", c.balance, "desc", enc(c.desc)));
		reply.put("balance", r.me.coins);
		return reply;
	}

	/** Cash-out to PayPal: at least MIN_WITHDRAWAL coins, no more than the balance. */
	private Object withdrawal(Request r) {
		int coins = r.getInt("coins", 0);
		String paypal = r.get("paypal", "");
		if (!paypal.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return fail(101, "Please enter your PayPal e-mail.");
		if (coins < MIN_WITHDRAWAL)
			return fail(101, "At least " + MIN_WITHDRAWAL + " coins can be withdrawn.");
		if (!s.charge(r.me, coins, "Withdrawal to PayPal " + paypal))
			return State.notEnoughCoins(r.me);
		Map<String, Object> w = obj("mem_id", r.me.id, "coins", coins, "paypal", paypal, "first_name", r.get("firstName"),
				"last_name", r.get("lastName"));
		s.withdrawals.add(w);
		return ok("balance", r.me.coins);
	}

	/** A paid checkout (the daily match's 49 coins): coins taken for mdate's match. */
	private Object consume(Request r) {
		int coins = r.getInt("coins", 0);
		if (coins <= 0)
			return fail(101, "Nothing to pay.");
		if (!s.charge(r.me, coins, "Checkout " + r.get("mdate", "")))
			return State.notEnoughCoins(r.me);
		s.checkouts.add(new String[] { String.valueOf(r.me.id), r.get("mdate", "") });
		return ok("balance", r.me.coins);
	}

	/** Gifts to a member: giftbox [{gift_id (1-based), qty}], paid at the catalogue's prices; the receiver keeps them. */
	private Object sendGift(Request r) {
		Member to = s.member(r.get("mem_id"));
		if (to == null || to == r.me)
			return fail(404, "This member cannot receive gifts.");
		List<Map<String, Object>> gifts = new ArrayList<Map<String, Object>>();
		int total = 0;
		try {
			JSONArray box = new JSONArray(r.get("giftbox", ""));
			for (int i = 0; i < box.length(); i++) {
				int id = box.getJSONObject(i).getInt("gift_id"), qty = box.getJSONObject(i).getInt("qty");
				if (id < 1 || id > GIFT_PRICES.length || qty < 1)
					return fail(101, "Please choose the gifts to send.");
				gifts.add(obj("from", r.me.id, "to", to.id, "gift_id", id, "qty", qty, "message", r.get("message", "")));
				total += GIFT_PRICES[id - 1] * qty;
			}
		} catch (Exception e) {
			return fail(101, "Please choose the gifts to send.");
		}
		if (gifts.isEmpty())
			return fail(101, "Please choose the gifts to send.");
		if (!s.charge(r.me, total, "Gifts to " + State.fullName(to)))
			return State.notEnoughCoins(r.me);
		mGifts.addAll(gifts);
		return ok("balance", r.me.coins);
	}
}
