// Part of the stand-in for the Daily Couple API server: favourites, love matches, winks, jump-up spots.
package com.jalbelia.dailycouple.server;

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
}
