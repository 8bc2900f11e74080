// Part of the stand-in for the Daily Couple API server: favourites, love matches, winks, jump-up spots.
package com.jalbelia.dailycouple.server;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.jalbelia.dailycouple.server.DailyCoupleServer.Auth;
import com.jalbelia.dailycouple.server.DailyCoupleServer.Request;
import com.jalbelia.dailycouple.server.State.Jump;
import com.jalbelia.dailycouple.server.State.Member;

import static com.jalbelia.dailycouple.server.DailyCoupleServer.fail;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.list;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.obj;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.ok;

/** What one member does to another from a profile (favourite, love match, wink) and the jump-up spots. */
class MatchHandlers {

	/** By pmethod (1, 2: oneself; 3: someone else): the coins of a jump and the days it lasts (as JumpUp's buttons say). */
	static final int[] JUMP_COINS = { 0, 50, 190, 190 };
	static final int[] JUMP_DAYS = { 0, 7, 3, 3 };

	private final State s;

	private MatchHandlers(State s) {
		this.s = s;
	}

	static void register(DailyCoupleServer srv) {
		MatchHandlers h = new MatchHandlers(srv.mState);
		srv.on("favorite/regist", Auth.MEMBER, r -> h.mark(r, r.me.favorites));
		srv.on("user/love_match", Auth.MEMBER, r -> h.mark(r, r.me.loveMatches));
		srv.on("user/wink", Auth.MEMBER, r -> h.mark(r, r.me.winks));
		srv.on("jump/status", Auth.MEMBER, h::jumpStatus);
		// jump-up: paid spots at the top of the jump list (jump/seeking, JumpupCase3's search, is in AccountHandlers)
		srv.on("jump/newly", Auth.MEMBER, h::jumpNewly);
		srv.on("jump/someone", Auth.MEMBER, h::jumpSomeone);
		srv.on("jump/display", Auth.OPTIONAL, h::jumpDisplay);
	}

	/** Records mem_id in one of the caller's sets. */
	private Object mark(Request r, Set<Integer> set) {
		Member m = s.member(r.get("mem_id"));
		if (m == null || m == r.me)
			return fail(101, "This member does not exist.");
		set.add(m.id);
		return ok();
	}

	/** world/country: how many members the caller's profile is shown to; jump_list: the spots not yet expired. */
	private Object jumpStatus(Request r) {
		int world = 0, country = 0;
		for (Member m : s.members.values()) {
			if (m == r.me)
				continue;
			world++;
			if (r.me.p("country") != null && r.me.p("country").equalsIgnoreCase(m.p("country")))
				country++;
		}
		long now = System.currentTimeMillis();
		List<Object> l = list();
		for (Jump j : s.jumps) {
			Member m = s.members.get(j.memId);
			if (j.expire <= now || m == null)
				continue;
			long secs = (j.expire - now) / 1000;
			Map<String, Object> o = s.user(m);
			o.put("pmethod", j.pmethod);
			o.put("expire_date", State.gmt(j.expire));
			o.put("remine", obj("day", (int) (secs / 86400), "hour", (int) (secs / 3600 % 24), "mins", (int) (secs / 60 % 60),
					"secs", (int) (secs % 60)));
			l.add(o);
		}
		return ok("world", world, "country", country, "jump_list", l);
	}

	/** Case 1 or 2 (pmethod): the caller at the top of the list. */
	private Object jumpNewly(Request r) {
		int pmethod = r.getInt("pmethod", 0);
		if (pmethod != 1 && pmethod != 2)
			return fail(101, "Please choose a Jump Up.");
		return jump(r.me, r.me, pmethod, 0);
	}

	/** Case 3: another member (mem_id) put in the list at the spot d_order, paid by the caller. */
	private Object jumpSomeone(Request r) {
		Member m = s.member(r.get("mem_id"));
		if (m == null)
			return fail(101, "This member does not exist.");
		return jump(r.me, m, 3, r.getInt("d_order", 0));
	}

	private Object jump(Member payer, Member m, int pmethod, int spot) {
		if (!s.charge(payer, JUMP_COINS[pmethod], "Jump Up " + pmethod + ": " + State.fullName(m)))
			return State.notEnoughCoins(payer);
		long now = System.currentTimeMillis();
		s.jumps.removeIf(old -> old.expire <= now);
		Jump j = new Jump();
		j.memId = m.id;
		j.by = payer.id;
		j.pmethod = pmethod;
		j.expire = now + JUMP_DAYS[pmethod] * 86400000L;
		s.jumps.add(Math.max(0, Math.min(spot, s.jumps.size())), j);
		return ok("balance", payer.coins);
	}

	/** The members tied to mem_id's jumps: who put mem_id in the list. */
	private Object jumpDisplay(Request r) {
		int id = r.getInt("mem_id", -1);
		long now = System.currentTimeMillis();
		Set<Integer> by = new LinkedHashSet<Integer>();
		for (Jump j : s.jumps)
			if (j.memId == id && j.expire > now)
				by.add(j.by);
		List<Object> l = list();
		for (int m : by)
			l.add(s.listed(s.members.get(m)));
		return ok("mem_list", l, "page", 1, "b_end", true);
	}
}
