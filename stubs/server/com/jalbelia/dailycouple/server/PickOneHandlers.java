// Part of the stand-in for the Daily Couple API server: PickOne, the 8-player knockout game (lobby, games, rounds, messages, ranking).
package com.jalbelia.dailycouple.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.jalbelia.dailycouple.server.DailyCoupleServer.Auth;
import com.jalbelia.dailycouple.server.DailyCoupleServer.Request;
import com.jalbelia.dailycouple.server.State.Member;
import com.jalbelia.dailycouple.server.State.Msg;

import static com.jalbelia.dailycouple.server.DailyCoupleServer.enc;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.fail;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.list;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.obj;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.ok;

/**
 * PickOne: a master opens a game with an entry fee (a gift of GiftList's catalogue times a quantity);
 * eight players pay the fee to join; the master starts it, and picks one player of each pair, round by
 * round (quarter-finals, semi-finals, final), as mem_id on pickone/versus. Of the eight fees the winner
 * gets six (prizes.winner) and the master two (prizes.commission, the prize PickOneCreate shows);
 * a player who leaves before the start, and every player of a cancelled game, gets the fee back.
 */
class PickOneHandlers {

	static final int PLAYERS = 8;
	static final int PAGE_SIZE = 20;
	/** Of the eight fees, what the winner and the master get, in fees. */
	static final int WINNER_SHARE = 6, MASTER_SHARE = 2;
	/** GiftList's gift names, gift_id = index + 1 (prices: CoinHandlers.GIFT_PRICES). */
	static final String[] GIFT_NAMES = { "Coffee", "Flowers", "Hair clip", "Perfume", "Tie", "Wallet", "Necklace",
			"Women's shoes", "Men's shoes", "Dress", "Suit", "Bag", "Watch", "Diamond", "Car" };

	static class Game {
		int id, giftId, qty, restrict;
		Member master, winner;
		String message, image;
		boolean start, end, cancel;
		long regDate, endDate;
		final List<Member> players = new ArrayList<Member>();
		final List<Member[]> versus = new ArrayList<Member[]>();	// {player1, player2, winner}: 4 + 2 + 1 as the rounds come
		final List<Msg> msgs = new ArrayList<Msg>();

		int fee() {
			return CoinHandlers.GIFT_PRICES[giftId - 1] * qty;
		}
	}

	private final State s;
	private final Map<Integer, Game> mGames = new LinkedHashMap<Integer, Game>();

	private PickOneHandlers(State s) {
		this.s = s;
	}

	static void register(DailyCoupleServer srv) {
		PickOneHandlers h = new PickOneHandlers(srv.mState);
		srv.on("pickone", Auth.MEMBER, r -> h.games(r, false));
		srv.on("pickone/joined", Auth.MEMBER, r -> h.games(r, true));
		srv.on("pickone/ranking", Auth.MEMBER, h::ranking);
		srv.on("pickone/create", Auth.MEMBER, h::create);
		srv.on("pickone/game", Auth.MEMBER, r -> h.withGame(r, g -> ok("message", enc(g.message), "image", g.image, "master",
				h.master(g), "fee", obj("quantity", g.qty, "name", enc(GIFT_NAMES[g.giftId - 1]), "coins", g.fee()), "prizes", prizes(g),
				"status", obj("start", g.start, "end", g.end, "cancel", g.cancel), "player_list", h.players(g))));
		srv.on("pickone/players", Auth.MEMBER, r -> h.withGame(r, g -> ok("player_list", h.players(g))));
		srv.on("pickone/game/enter", Auth.MEMBER, r -> h.withGame(r, g -> h.join(r, g)));
		srv.on("pickone/game/cancel", Auth.MEMBER, r -> h.withGame(r, g -> h.exit(r, g)));
		srv.on("pickone/cancel", Auth.MEMBER, r -> h.withGame(r, g -> h.cancel(r, g)));
		srv.on("pickone/start", Auth.MEMBER, r -> h.withGame(r, g -> h.start(r, g)));
		srv.on("pickone/versus", Auth.MEMBER, r -> h.withGame(r, g -> h.versus(r, g)));
		srv.on("pickone/message/send", Auth.MEMBER, r -> h.withGame(r, g -> h.send(r, g)));
		srv.on("pickone/message", Auth.MEMBER, r -> h.withGame(r, g -> h.messages(r, g)));
	}

	interface GameHandler {
		Object handle(Game g) throws Exception;
	}

	/** Runs a handler on the game named by pick1_id. */
	private Object withGame(Request r, GameHandler h) throws Exception {
		Game g = mGames.get(r.getInt("pick1_id", 0));
		return g == null ? fail(101, "This game does not exist.") : h.handle(g);
	}

	/** A game restricted to the master's country is for members of that country. */
	private static boolean mayJoin(Game g, Member m) {
		return g.restrict == 0 || m == g.master || (g.master.p("country") != null && g.master.p("country").equalsIgnoreCase(m.p("country")));
	}

	private static boolean open(Game g) {
		return !g.start && !g.end && !g.cancel;
	}

	// ---- the lobby ----

	/** The games the caller may join (not cancelled), or those the caller made or plays in; newest first, paged by start_id. */
	private Object games(Request r, boolean joined) {
		List<Object> l = list();
		List<Game> all = new ArrayList<Game>(mGames.values());
		Collections.reverse(all);
		for (Game g : all)
			if (joined ? (g.master == r.me || g.players.contains(r.me)) : (!g.cancel && mayJoin(g, r.me)))
				l.add(obj("pick1_id", g.id, "message", enc(g.message), "image", g.image, "restrict", g.restrict,
						"master", master(g), "winner", g.winner == null ? obj("mem_id", 0, "first_name", null, "last_name", null, "image", null)
								: s.user(g.winner), "prizes", prizes(g), "status",
						obj("start", g.start, "end", g.end, "cancel", g.cancel, "players", g.players.size()),
						"reg_date", State.gmt(g.regDate), "end_date", g.end ? State.gmt(g.endDate) : null));
		return page(l, "pick1_id", r, "game_list");
	}

	/** The winners of ended games: games won and prize coins, most first; sex 1 men, 2 women; within 0 a month, 1 three months, else all time. */
	private Object ranking(Request r) {
		String sex = new String[] { null, "M", "W" }[r.getInt("sex", 0)];
		int within = r.getInt("within", 2);
		long since = within < 2 ? System.currentTimeMillis() - (within == 0 ? 30 : 90) * 86400000L : 0;
		Map<Member, int[]> wins = new LinkedHashMap<Member, int[]>();
		for (Game g : mGames.values())
			if (g.end && g.endDate >= since && (sex == null || sex.equals(g.winner.p("gender")))) {
				int[] w = wins.computeIfAbsent(g.winner, k -> new int[2]);
				w[0]++;
				w[1] += g.fee() * WINNER_SHARE;
			}
		List<Member> ranked = new ArrayList<Member>(wins.keySet());
		ranked.sort((a, b) -> wins.get(a)[0] != wins.get(b)[0] ? wins.get(b)[0] - wins.get(a)[0] : wins.get(b)[1] - wins.get(a)[1]);
		List<Object> l = list();
		for (Member m : ranked) {
			Map<String, Object> o = s.user(m);
			o.put("wins", wins.get(m)[0]);
			o.put("coins", wins.get(m)[1]);
			l.add(o);
		}
		return page(l, "mem_id", r, "rank_list");
	}

	/** The items after the one whose idKey is start_id (from the first when absent), PAGE_SIZE at most. */
	@SuppressWarnings("unchecked")
	private static Object page(List<Object> items, String idKey, Request r, String key) {
		int from = 0, startId = r.getInt("start_id", 0);
		for (int i = 0; i < items.size(); i++)
			if (((Map<String, Object>) items.get(i)).get(idKey).equals(startId))
				from = i + 1;
		int to = Math.min(items.size(), from + PAGE_SIZE);
		return ok(key, new ArrayList<Object>(items.subList(from, to)), "b_end", to >= items.size());
	}

	private Map<String, Object> master(Game g) {
		Map<String, Object> o = s.user(g.master);
		o.put("country", enc(g.master.p("country")));
		return o;
	}

	/** The fee of one player (coins), what the master gets (commission) and what the winner gets. */
	private static Map<String, Object> prizes(Game g) {
		return obj("gift_id", g.giftId, "name", enc(GIFT_NAMES[g.giftId - 1]), "quantity", g.qty, "coins", g.fee(),
				"commission", g.fee() * MASTER_SHARE, "winner", g.fee() * WINNER_SHARE);
	}

	private List<Object> players(Game g) {
		List<Object> l = list();
		for (Member m : g.players)
			l.add(player(g, m));
		return l;
	}

	/** A player: the member, where they live, what they want to do, and the picks won in this game. */
	private Map<String, Object> player(Game g, Member m) {
		int picks = 0;
		for (Member[] v : g.versus)
			if (v[2] == m)
				picks++;
		Map<String, Object> o = s.user(m);
		o.putAll(obj("country", enc(m.p("country")), "city", enc(m.p("city")), "wanna_do", enc(m.p("wanna_do")), "leaved", false,
				"mpoint", picks));
		return o;
	}

	// ---- a game ----

	/** A new game by the caller: gift_id and qty make the fee; restrict 0 world, 1 the master's country; message and photo optional. */
	private Object create(Request r) {
		int giftId = r.getInt("gift_id", 0), qty = r.getInt("qty", 0);
		if (giftId < 1 || giftId > CoinHandlers.GIFT_PRICES.length)
			return fail(101, "Please choose a gift.");
		if (qty < 1)
			return fail(101, "Please enter a quantity.");
		Game g = new Game();
		g.id = s.nextId();
		g.giftId = giftId;
		g.qty = qty;
		g.restrict = r.getInt("restrict", 0) == 1 ? 1 : 0;
		g.master = r.me;
		g.message = r.get("message", null);
		if (r.files.containsKey("photo"))
			g.image = s.saveFile("pickone", r.fileNames.get("photo"), r.files.get("photo"));
		g.regDate = System.currentTimeMillis();
		mGames.put(g.id, g);
		return ok("pick1_id", g.id);
	}

	/** Takes a seat: the fee is paid on joining an open game that has a free seat. */
	private Object join(Request r, Game g) {
		if (!open(g) || !mayJoin(g, r.me))
			return fail(102, "This game is not open to you.");
		if (g.master == r.me || g.players.contains(r.me))
			return fail(102, "You are already in this game.");
		if (g.players.size() >= PLAYERS)
			return fail(103, "This game already has " + PLAYERS + " players.");
		if (!s.charge(r.me, g.fee(), "PickOne " + g.id + " fee"))
			return State.notEnoughCoins(r.me);
		g.players.add(r.me);
		return ok("balance", r.me.coins);
	}

	/** Leaves a game before its start: the fee comes back (balance: the coins returned). */
	private Object exit(Request r, Game g) {
		if (!g.players.contains(r.me) || !open(g))
			return fail(102, "You can leave only a game you joined that has not started.");
		g.players.remove(r.me);
		s.credit(r.me, g.fee(), "PickOne " + g.id + " fee returned");
		return ok("balance", g.fee());
	}

	/** The master calls off a game before its start: every player gets the fee back. */
	private Object cancel(Request r, Game g) {
		if (g.master != r.me || !open(g))
			return fail(102, "Only the master can cancel a game, before it starts.");
		g.cancel = true;
		for (Member m : g.players)
			s.credit(m, g.fee(), "PickOne " + g.id + " cancelled, fee returned");
		return ok();
	}

	/** The master starts a full game: the players are shuffled into the four quarter-final pairs. */
	private Object start(Request r, Game g) {
		if (g.master != r.me || !open(g))
			return fail(102, "Only the master can start this game.");
		if (g.players.size() < PLAYERS)
			return fail(103, PLAYERS + " players are needed to start.");
		g.start = true;
		List<Member> shuffled = new ArrayList<Member>(g.players);
		Collections.shuffle(shuffled);
		for (int i = 0; i < PLAYERS; i += 2)
			g.versus.add(new Member[] { shuffled.get(i), shuffled.get(i + 1), null });
		return ok();
	}

	/** The pairs so far; with mem_id, the master's pick of that player in an open pair of the round. */
	private Object versus(Request r, Game g) {
		if (r.get("mem_id", "").length() > 0) {
			Member picked = s.member(r.get("mem_id"));
			Member[] pair = null;
			for (Member[] v : g.versus)
				if (v[2] == null && picked != null && (v[0] == picked || v[1] == picked))
					pair = v;
			if (g.master != r.me || !g.start || g.end || pair == null)
				return fail(102, "The master picks one player of an open pair.");
			pair[2] = picked;
			nextRound(g);
		}
		List<Object> l = list();
		for (int i = 0; i < g.versus.size(); i++) {
			Member[] v = g.versus.get(i);
			l.add(obj("tornament", round(i), "entry", i - (PLAYERS - 2 * round(i)) + 1, "is_complete", v[2] != null,
					"player1", player(g, v[0]), "player2", player(g, v[1])));
		}
		return ok("versus", l);
	}

	/** The round of the i-th pair, as its number of pairs: 4 quarter-finals, 2 semi-finals, 1 final. */
	private static int round(int i) {
		return i < 4 ? 4 : i < 6 ? 2 : 1;
	}

	/** When every pair of the round is picked: the winners pair up for the next round, or the last one wins the game. */
	private void nextRound(Game g) {
		List<Member> winners = new ArrayList<Member>();
		int n = g.versus.size();
		for (Member[] v : g.versus.subList(n - round(n - 1), n)) {
			if (v[2] == null)
				return;
			winners.add(v[2]);
		}
		if (winners.size() == 1) {
			g.end = true;
			g.endDate = System.currentTimeMillis();
			g.winner = winners.get(0);
			s.credit(g.winner, g.fee() * WINNER_SHARE, "PickOne " + g.id + " prize");
			s.credit(g.master, g.fee() * MASTER_SHARE, "PickOne " + g.id + " commission");
			return;
		}
		for (int i = 0; i < winners.size(); i += 2)
			g.versus.add(new Member[] { winners.get(i), winners.get(i + 1), null });
	}

	// ---- the game's messages ----

	private Object send(Request r, Game g) {
		String text = r.get("msg", "").trim();
		if (text.length() == 0)
			return fail(101, "Please enter a message.");
		Msg m = new Msg();
		m.id = s.nextId();
		m.from = r.me.id;
		m.contents = text;
		m.date = System.currentTimeMillis();
		g.msgs.add(m);
		return ok();
	}

	/** The messages after start_id, oldest first. */
	private Object messages(Request r, Game g) {
		int after = r.getInt("start_id", 0);
		List<Object> l = list();
		for (Msg m : g.msgs)
			if (m.id > after)
				l.add(obj("msg_id", m.id, "msg", enc(m.contents), "reg_date", State.gmt(m.date), "user", s.user(s.members.get(m.from))));
		return ok("msg_list", l);
	}
}
