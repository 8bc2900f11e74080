// Part of the stand-in for the Daily Couple API server: guaranteed matching and its Select 7 picks.
package com.jalbelia.dailycouple.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.jalbelia.dailycouple.server.DailyCoupleServer.Auth;
import com.jalbelia.dailycouple.server.DailyCoupleServer.Request;
import com.jalbelia.dailycouple.server.State.Member;

import static com.jalbelia.dailycouple.server.DailyCoupleServer.enc;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.fail;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.list;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.obj;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.ok;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.page;

/**
 * Guaranteed matching: a member picks seven members (Select 7), pays to start the service, and each pick
 * gets a request (Main asks gm/main_requested for those waiting) to answer yes or no; the sender follows the answers.
 * Once the service runs, seven more picks can be sent at a time.
 */
class GmHandlers {

	static final int PRICE = 567;	// GuaranteedMatchingConfirm's fee
	static final int PICKS = 7;
	static final int PAGE_SIZE = 20;
	// requested_active of a sent pick, as MyGuaranteedMatchingStatus reads it
	static final int WAITING = 1, DECLINED = 2, ACCEPTED = 3;

	/** A member picked by another: waiting to be sent while group is 0, then a request. */
	static class Pick {
		int gmId, group, from, to, state;
		long requested;
	}

	private final State s;
	private final List<Pick> mPicks = new ArrayList<Pick>();
	private final Map<Integer, Long> mStarted = new HashMap<Integer, Long>();		// mem_id -> service start
	private final Map<Integer, String[]> mEmails = new HashMap<Integer, String[]>();	// mem_id -> {message, photo URL}
	private final Map<Integer, String> mVoices = new HashMap<Integer, String>();		// mem_id -> voice URL

	private GmHandlers(State s) {
		this.s = s;
	}

	static void register(DailyCoupleServer srv) {
		GmHandlers h = new GmHandlers(srv.mState);
		srv.on("gm/main_requested", Auth.OPTIONAL, h::mainRequested);
		srv.on("gm/status", Auth.MEMBER, r -> ok("service_active", h.mStarted.containsKey(r.me.id) ? 1 : 0));
		srv.on("gm/service_start", Auth.MEMBER, h::serviceStart);
		srv.on("gm/user_add", Auth.MEMBER, h::userAdd);
		srv.on("gm/user_delete", Auth.MEMBER, h::userDelete);
		srv.on("gm/select_userlist", Auth.MEMBER, h::selectList);
		srv.on("gm/select_userlist_add", Auth.MEMBER, h::selectList);
		srv.on("gm/regist", Auth.MEMBER, h::regist);
		srv.on("gm/user_add_add", Auth.MEMBER, h::userAddAdd);
		srv.on("gm/status_userlist", Auth.MEMBER, h::statusList);
		srv.on("gm/email_regist", Auth.MEMBER, h::emailRegist);
		srv.on("gm/vm_regist", Auth.MEMBER, h::vmRegist);
		srv.on("gm/requested", Auth.MEMBER, h::requested);
		srv.on("gm/requested/yes", Auth.MEMBER, r -> h.answer(r, ACCEPTED));
		srv.on("gm/requested/no", Auth.MEMBER, r -> h.answer(r, DECLINED));
	}

	/** The caller's picks not yet sent. */
	private List<Pick> pending(Member me) {
		List<Pick> l = new ArrayList<Pick>();
		for (Pick p : mPicks)
			if (p.from == me.id && p.group == 0)
				l.add(p);
		return l;
	}

	private Map<String, Object> row(Pick p) {
		Member m = s.members.get(p.to);
		return obj("gm_id", p.gmId, "gm_group_id", p.group, "user", obj("mem_id", m.id, "first_name", enc(m.firstName),
				"last_name", enc(m.lastName), "image", m.image));
	}

	private Object serviceStart(Request r) {
		Long start = mStarted.get(r.me.id);
		if (start == null)
			return fail(101, "Your guaranteed matching has not started.");
		return ok("start_date", State.gmt(start), "service_active", true);
	}

	// ---- Select 7 ----

	private Object userAdd(Request r) {
		Member m = s.member(r.get("mem_id"));
		if (m == null || m == r.me)
			return fail(101, "This member does not exist.");
		for (Pick p : mPicks)
			if (p.from == r.me.id && p.to == m.id)
				return fail(101, "You have already picked this member.");
		if (pending(r.me).size() >= PICKS)
			return fail(101, "You have already picked " + PICKS + " members.");
		Pick p = new Pick();
		p.gmId = s.nextId();
		p.from = r.me.id;
		p.to = m.id;
		mPicks.add(p);
		return ok();
	}

	private Object userDelete(Request r) {
		for (Pick p : pending(r.me))
			if (p.gmId == r.getInt("gm_id", 0)) {
				mPicks.remove(p);
				return ok();
			}
		return fail(101, "This member is not among your picks.");
	}

	private Object selectList(Request r) {
		List<Object> l = list();
		for (Pick p : pending(r.me))
			l.add(row(p));
		return ok("msg_list", l);
	}

	/** Pays the fee and starts the service: the seven picks are sent. */
	private Object regist(Request r) {
		if (mStarted.containsKey(r.me.id))
			return fail(101, "Your guaranteed matching has already started.");
		if (pending(r.me).size() < PICKS)
			return fail(101, "Please pick " + PICKS + " members first.");
		if (!s.charge(r.me, PRICE, "Guaranteed matching"))
			return State.notEnoughCoins(r.me);
		mStarted.put(r.me.id, System.currentTimeMillis());
		return send(r.me);
	}

	/** Sends seven more picks while the service runs. */
	private Object userAddAdd(Request r) {
		if (!mStarted.containsKey(r.me.id))
			return fail(101, "Your guaranteed matching has not started.");
		if (pending(r.me).size() < PICKS)
			return fail(101, "Please pick " + PICKS + " members first.");
		return send(r.me);
	}

	/** The pending picks become one group of requests, each waiting for its member's answer. */
	private Object send(Member me) {
		int group = s.nextId();
		List<Object> l = list();
		for (Pick p : pending(me)) {
			p.group = group;
			p.state = WAITING;
			p.requested = System.currentTimeMillis();
			l.add(row(p));
		}
		return ok("msg_list", l);
	}

	/** The caller's sent picks and their answers, paged. */
	private Object statusList(Request r) {
		List<Pick> sent = new ArrayList<Pick>();
		for (Pick p : mPicks)
			if (p.from == r.me.id && p.group != 0)
				sent.add(p);
		return page(r, "msg_list", sent, PAGE_SIZE, p -> {
			Map<String, Object> o = row(p);
			o.put("requested_active", String.valueOf(p.state));
			o.put("requested_date", State.gmt(p.requested));
			return o;
		});
	}

	// ---- what goes with the application ----

	private Object emailRegist(Request r) {
		String message = r.get("message", "").trim();
		if (message.length() == 0)
			return fail(101, "Please write a message.");
		String photo = r.files.containsKey("photo") ? s.saveFile("gm", r.fileNames.get("photo"), r.files.get("photo")) : null;
		mEmails.put(r.me.id, new String[] { message, photo });
		return ok();
	}

	private Object vmRegist(Request r) {
		if (!r.files.containsKey("voice"))
			return fail(101, "Please record a voice message.");
		mVoices.put(r.me.id, s.saveFile("gmvoice", r.fileNames.get("voice"), r.files.get("voice")));
		return ok();
	}

	// ---- the member asked ----

	/** The requests waiting for the caller's answer (none for visitors): Main opens GuaranteedMatchingPopup for each. */
	private Object mainRequested(Request r) {
		List<Object> l = list();
		if (r.me != null)
			for (Pick p : mPicks)
				if (p.to == r.me.id && p.state == WAITING)
					l.add(obj("gm_id", p.gmId, "user", obj("mem_id", p.from)));
		return ok("msg_list", l);
	}

	/** The request mem_id sent to the caller and not yet answered. */
	private Pick waiting(Request r, String key, boolean byGm) {
		for (Pick p : mPicks)
			if (p.to == r.me.id && p.state == WAITING && r.getInt(key, 0) == (byGm ? p.gmId : p.from))
				return p;
		return null;
	}

	private Object requested(Request r) {
		Pick p = waiting(r, "mem_id", false);
		if (p == null)
			return fail(101, "There is no request from this member.");
		Member m = s.members.get(p.from);
		Map<String, Object> u = s.user(m);
		u.put("city", enc(m.p("city")));
		u.put("country", enc(m.p("country")));
		return ok("gm_id", p.gmId, "point", s.reputeAvg(m), "user", u);	// the sender's reputation stands for the point
	}

	private Object answer(Request r, int state) {
		Pick p = waiting(r, "gid", true);
		if (p == null)
			return fail(101, "There is no such request.");
		p.state = state;
		if (state != ACCEPTED)
			return ok();
		Member m = s.members.get(p.from);	// a yes makes the two friends: they share a hotline chat
		ChatHandlers.open(s, r.me, Collections.singletonList(m), State.fullName(m) + ", " + State.fullName(r.me), true);
		return ok("list", obj("first_name", m.firstName, "last_name", m.lastName));
	}
}
