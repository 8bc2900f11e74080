// Part of the stand-in for the Daily Couple API server: favourites, love matches, winks, jump-up spots, the daily best match,
// the paid e-mail, who favourited or viewed a member, the rankings.
package com.jalbelia.dailycouple.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import com.jalbelia.dailycouple.server.DailyCoupleServer.Auth;
import com.jalbelia.dailycouple.server.DailyCoupleServer.Request;
import com.jalbelia.dailycouple.server.State.Jump;
import com.jalbelia.dailycouple.server.State.Member;

import static com.jalbelia.dailycouple.server.DailyCoupleServer.fail;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.list;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.obj;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.ok;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.page;

/** What one member does to another from a profile (favourite, love match, wink, paid e-mail) and the jump-up spots. */
class MatchHandlers {

	/** Profile fields whose equal values raise a daily match's point. */
	static final String[] POINT_FIELDS = { "country", "city", "wanna_do", "music", "movie", "sports", "education", "religion" };
	static final int MATCH_PAGE = 10;
	static final int LIST_PAGE = 20;	// favourites, who favourited or viewed me, the rankings

	/** One day's suggestion: two members shown to each other, and each one's answer (0 none, 1 no, 2 maybe, 3 yes). */
	static class Daily {
		int id, point;
		String day;	// yyyy-MM-dd (GMT)
		long noon;	// noon GMT of the day: it reads as the same day in the app's zone
		final Map<Integer, Integer> decide = new HashMap<Integer, Integer>();

		int other(int me) {
			for (int id : decide.keySet())
				if (id != me)
					return id;
			return me;
		}
	}

	/** By pmethod (1, 2: oneself; 3: someone else): the coins of a jump and the days it lasts (case 2 shows jump7, case 3 jump3). */
	static final int[] JUMP_COINS = { 0, 50, 190, 190 };
	static final int[] JUMP_DAYS = { 0, 1, 7, 3 };
	static final int EMAIL_COINS = 50;

	private final State s;
	private final List<Daily> daily = new ArrayList<Daily>();	// oldest first
	private final Map<String, Long> mFavDates = new HashMap<String, Long>();	// "from>to" -> when the favourite was added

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
		srv.on("user/matching", Auth.MEMBER, h::matching);
		srv.on("user/matching/daily", Auth.MEMBER, h::matchingDaily);
		srv.on("user/matching/no", Auth.MEMBER, r -> h.decide(r, 1));
		srv.on("user/matching/maybe", Auth.MEMBER, r -> h.decide(r, 2));
		srv.on("user/matching/yes", Auth.MEMBER, r -> h.decide(r, 3));
		// a paid e-mail to a member (EmailWrite): mailed to the member's address
		srv.on("user/p2email", Auth.MEMBER, h::p2email);
		// favourites (added by favorite/regist above), who favourited or viewed me, the rankings
		srv.on("favorite", Auth.MEMBER, h::favorites);
		srv.on("favorite/unregist", Auth.MEMBER, h::unfavorite);
		srv.on("favorite/others", Auth.MEMBER, h::favoritedMe);
		srv.on("user/visitors", Auth.MEMBER, h::visitors);
		srv.on("user/ranking", Auth.MEMBER, h::ranking);
	}

	/** Records mem_id in one of the caller's sets. */
	private Object mark(Request r, Set<Integer> set) {
		Member m = s.member(r.get("mem_id"));
		if (m == null || m == r.me)
			return fail(101, "This member does not exist.");
		if (set.add(m.id) && set == r.me.favorites)
			mFavDates.put(r.me.id + ">" + m.id, System.currentTimeMillis());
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

	// ---- the daily best match ----

	static String today() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date());
	}

	/** Whether a member seeking by tendency (M, W, B or unset) would take m. */
	private static boolean seeks(Member who, Member m) {
		String t = who.p("tendency");
		return t == null || t.equals("B") || t.equals(m.p("gender"));
	}

	private Daily find(Member me, String day) {
		for (Daily d : daily)
			if (d.day.equals(day) && d.decide.containsKey(me.id))
				return d;
		return null;
	}

	/**
	 * The member's suggestion for a day; today's is made on first asking: the best-pointed member each seeks the other,
	 * neither blocked, without a suggestion today, not suggested to this member before if another fits.
	 */
	private Daily dailyOf(Member me, String day) {
		Daily d = find(me, day);
		if (d != null || !day.equals(today()))
			return d;
		Member best = null;
		int bestScore = -1;
		for (Member m : s.members.values()) {
			if (m == me || !seeks(me, m) || !seeks(m, me) || me.blocked.contains(m.id) || m.blocked.contains(me.id) || find(m, day) != null)
				continue;
			boolean seen = false;
			for (Daily o : daily)
				seen |= o.decide.containsKey(me.id) && o.decide.containsKey(m.id);
			int score = point(me, m) + (seen ? 0 : 100);
			if (score > bestScore) {
				best = m;
				bestScore = score;
			}
		}
		if (best == null)
			return null;
		d = new Daily();
		d.id = s.nextId();
		d.day = day;
		d.noon = System.currentTimeMillis() / 86400000L * 86400000L + 43200000L;
		d.point = point(me, best);
		d.decide.put(me.id, 0);
		d.decide.put(best.id, 0);
		daily.add(d);
		return d;
	}

	private static int point(Member a, Member b) {
		int p = 60;
		for (String f : POINT_FIELDS)
			if (a.p(f) != null && a.p(f).equalsIgnoreCase(b.p(f)))
				p += 5;
		return p;
	}

	/** A suggestion as the screen reads it; consume: the caller paid the checkout of its day. */
	private Map<String, Object> reply(Daily d, Member me) {
		boolean paid = false;
		for (String[] c : s.checkouts)
			paid |= c[0].equals(String.valueOf(me.id)) && c[1].equals(d.day);
		Map<String, Object> u = s.user(s.members.get(d.other(me.id)));
		u.remove("birthday");
		return obj("match_id", d.id, "point", d.point, "consume", paid, "decide", d.decide.get(me.id),
				"relate_decide", d.decide.get(d.other(me.id)), "reg_date", State.gmt(d.noon), "user", u);
	}

	/** All days' suggestions, newest first; start_id: those older than that match. */
	private Object matching(Request r) {
		dailyOf(r.me, today());
		int start = r.getInt("start_id", Integer.MAX_VALUE);
		List<Object> l = list();
		boolean end = true;
		for (int i = daily.size() - 1; i >= 0; i--) {
			Daily d = daily.get(i);
			if (d.id >= start || !d.decide.containsKey(r.me.id))
				continue;
			if (l.size() == MATCH_PAGE) {
				end = false;
				break;
			}
			l.add(reply(d, r.me));
		}
		return ok("mt_list", l, "b_end", end);
	}

	private Object matchingDaily(Request r) {
		Daily d = dailyOf(r.me, r.get("mdate", ""));
		if (d == null)
			return fail(101, "There is no match on this day.");
		Map<String, Object> o = ok();
		o.putAll(reply(d, r.me));
		o.remove("match_id");
		return o;
	}

	/** The caller's answer (1 no, 2 maybe, 3 yes) to the suggestion of mdate. */
	private Object decide(Request r, int answer) {
		Daily d = find(r.me, r.get("mdate", ""));
		if (d == null)
			return fail(101, "There is no match on this day.");
		d.decide.put(r.me.id, answer);
		return ok("decide", answer, "relate_decide", d.decide.get(d.other(r.me.id)));
	}

	// ---- the paid e-mail ----

	/** EMAIL_COINS taken, then message (and the photo's URL, when one came) mailed to mem_id. */
	private Object p2email(Request r) {
		Member m = s.member(r.get("mem_id"));
		if (m == null || m == r.me)
			return fail(101, "This member does not exist.");
		String message = r.get("message", "").trim();
		if (message.length() == 0)
			return fail(101, "Please write a message.");
		if (!s.charge(r.me, EMAIL_COINS, "E-mail to " + State.fullName(m)))
			return State.notEnoughCoins(r.me);
		if (r.files.containsKey("photo"))
			message += "\n" + s.saveFile("email", r.fileNames.get("photo"), r.files.get("photo"));
		s.mails.add(new String[] { m.email, "A message from " + State.fullName(r.me), message });
		return ok("balance", r.me.coins);
	}

	// ---- favourites, who favourited or viewed me, the rankings ----

	/** Members with the date tied to each (in the order they came), newest first, as {reg_date, user}. */
	private List<Object> dated(Map<Member, Long> dates) {
		List<Map.Entry<Member, Long>> l = new ArrayList<Map.Entry<Member, Long>>(dates.entrySet());
		Collections.reverse(l);	// of two in the same millisecond, the later one first
		l.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
		List<Object> out = list();
		for (Map.Entry<Member, Long> e : l)
			out.add(obj("reg_date", State.gmt(e.getValue()), "user", s.ranked(e.getKey())));
		return out;
	}

	/** The members the caller has favourited. */
	private Object favorites(Request r) {
		Map<Member, Long> dates = new LinkedHashMap<Member, Long>();
		for (int id : r.me.favorites)
			if (s.members.containsKey(id))
				dates.put(s.members.get(id), mFavDates.get(r.me.id + ">" + id));
		return page(r, "fav_list", dated(dates), LIST_PAGE, o -> o);
	}

	private Object unfavorite(Request r) {
		Member m = s.member(r.get("mem_id"));
		if (m == null || !r.me.favorites.remove(m.id))
			return fail(101, "This member is not in your favourites.");
		mFavDates.remove(r.me.id + ">" + m.id);
		return ok();
	}

	/** The members who have favourited the caller. */
	private Object favoritedMe(Request r) {
		Map<Member, Long> dates = new LinkedHashMap<Member, Long>();
		for (Member m : s.members.values())
			if (m.favorites.contains(r.me.id))
				dates.put(m, mFavDates.get(m.id + ">" + r.me.id));
		return page(r, "fav_list", dated(dates), LIST_PAGE, o -> o);
	}

	/** The members who have opened the caller's page (user/profile with mem_id), last visit first. */
	private Object visitors(Request r) {
		Map<Member, Long> dates = new LinkedHashMap<Member, Long>();
		for (Map.Entry<Integer, Long> v : r.me.visitors.entrySet())
			if (s.members.containsKey(v.getKey()))
				dates.put(s.members.get(v.getKey()), v.getValue());
		return page(r, "mem_list", dated(dates), LIST_PAGE, o -> o);
	}

	/** Whether m is in the region asked for (1 world, 2 the caller's country, 3 the caller's city, 4 near latit/longit). */
	private static boolean inRegion(Request r, Member m) {
		switch (r.getInt("region", 1)) {
		case 2:
			return r.me.p("country") == null || r.me.p("country").equalsIgnoreCase(m.p("country"));
		case 3:
			return r.me.p("city") == null || r.me.p("city").equalsIgnoreCase(m.p("city"));
		case 4:
			return m.p("latit") != null && m.p("longit") != null && State.distance(Double.parseDouble(r.get("latit", "0")),
					Double.parseDouble(r.get("longit", "0")), Double.parseDouble(m.p("latit")), Double.parseDouble(m.p("longit")))
					<= r.getInt("distance", 20000);
		default:
			return true;
		}
	}

	/**
	 * orderBy 1: the members with coins, the richest first; orderBy 2: the members with at least repute (10, 50, 100)
	 * evaluations, the best average first. gender (M, W) and region narrow both.
	 */
	private Object ranking(Request r) {
		boolean rich = r.getInt("orderBy", 1) == 1;
		int least = r.getInt("repute", 10);
		String gender = r.get("gender", "");
		List<Member> found = new ArrayList<Member>();
		for (Member m : s.members.values())
			if ((rich ? m.coins > 0 : m.reputes.size() >= least) && (gender.length() == 0 || gender.equals(m.p("gender"))) && inRegion(r, m))
				found.add(m);
		if (rich)
			found.sort((a, b) -> Integer.compare(b.coins, a.coins));
		else
			found.sort((a, b) -> s.reputeAvg(a) != s.reputeAvg(b) ? Integer.compare(s.reputeAvg(b), s.reputeAvg(a))
					: Integer.compare(b.reputes.size(), a.reputes.size()));
		List<Object> l = list();
		for (Member m : found)
			l.add(s.ranked(m));
		return page(r, "mem_list", l, LIST_PAGE, o -> o);
	}
}
