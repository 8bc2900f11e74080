// Part of the stand-in for the Daily Couple API server: voice messages (send, the inbox and sentbox, delete, likes).
package com.jalbelia.dailycouple.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.jalbelia.dailycouple.server.DailyCoupleServer.Auth;
import com.jalbelia.dailycouple.server.DailyCoupleServer.Request;
import com.jalbelia.dailycouple.server.State.Member;

import static com.jalbelia.dailycouple.server.DailyCoupleServer.enc;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.fail;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.obj;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.ok;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.page;

/** Voice messages between members: one-way (50 coins) or two-way (70, the receiver answers once for free). */
class VoiceHandlers {

	static final int ONE_WAY = 50, TWO_WAY = 70;
	static final int PAGE_SIZE = 20;

	/** One voice message; its file is State.voices' entry under the same id (voice/play serves it). */
	static class Voice {
		int id, from, to, target, size;
		boolean interactive, consume, delFrom, delTo;
		String fileName;
		long date;
	}

	private final State s;
	private final Map<Integer, Voice> voices = new LinkedHashMap<Integer, Voice>();	// oldest first
	private final Map<Integer, Set<Integer>> likes = new HashMap<Integer, Set<Integer>>();	// voice_id -> members who like it

	private VoiceHandlers(State s) {
		this.s = s;
	}

	static void register(DailyCoupleServer srv) {
		VoiceHandlers h = new VoiceHandlers(srv.mState);
		srv.on("voice/send", Auth.MEMBER, h::send);
		srv.on("voice/listing/recv", Auth.MEMBER, r -> h.listing(r, true));
		srv.on("voice/listing/send", Auth.MEMBER, r -> h.listing(r, false));
		srv.on("voice/delete", Auth.MEMBER, h::delete);
		srv.on("voice/like", Auth.MEMBER, h::like);
		srv.on("voice/voice_likes_check", Auth.MEMBER, r -> ok("voice_likes_check", h.likers(r).contains(r.me.id)));
	}

	/** Sends the uploaded mp3 to mem_id: free when it answers a two-way message of theirs not yet answered, else paid. */
	private Object send(Request r) {
		Member to = s.member(r.get("mem_id"));
		if (to == null || to == r.me)
			return fail(101, "This member does not exist.");
		if (!r.files.containsKey("voice"))
			return fail(101, "Please record a voice message.");
		Voice answered = voices.get(r.getInt("voice_id", 0));
		boolean free = answered != null && answered.interactive && !answered.consume && answered.to == r.me.id && answered.from == to.id;
		boolean twoWay = !free && "1".equals(r.get("interactive"));
		if (free)
			answered.consume = true;
		else if (!s.charge(r.me, twoWay ? TWO_WAY : ONE_WAY, (twoWay ? "Two-way" : "One-way") + " voice message to " + State.fullName(to)))
			return State.notEnoughCoins(r.me);
		Voice v = new Voice();
		String url = s.saveFile("vm", r.fileNames.get("voice"), r.files.get("voice"));
		v.id = s.nextId();
		v.from = r.me.id;
		v.to = to.id;
		v.target = answered == null ? 0 : answered.id;
		v.interactive = twoWay;
		v.fileName = url.substring(url.lastIndexOf('/') + 1);
		v.size = r.files.get("voice").length;
		v.date = System.currentTimeMillis();
		voices.put(v.id, v);
		s.voices.put(v.id, v.fileName);
		return ok("voice_id", v.id);
	}

	/** The member's received (recv) or sent messages, newest first, paged; user is the other member. */
	private Object listing(Request r, boolean recv) {
		List<Voice> mine = new ArrayList<Voice>();
		for (Voice v : voices.values())
			if (recv ? (v.to == r.me.id && !v.delTo) : (v.from == r.me.id && !v.delFrom))
				mine.add(0, v);
		return page(r, "msg_list", mine, PAGE_SIZE, v -> {
			return obj("voice_id", v.id, "usage", "1", "target_voice_id", v.target == 0 ? null : v.target, "interactive", v.interactive,
					"consume", v.consume, "file_name", enc(v.fileName), "file_type", enc("audio/mpeg"), "file_size", v.size,
					"reg_date", State.gmt(v.date), "user", s.ranked(s.members.get(recv ? v.from : v.to)));
		});
	}

	/** Takes a message out of the caller's box (the other member's box keeps it). */
	private Object delete(Request r) {
		Voice v = voices.get(r.getInt("voice_id", 0));
		if (v == null || (v.to != r.me.id && v.from != r.me.id))
			return fail(101, "This voice message does not exist.");
		if (v.to == r.me.id)
			v.delTo = true;
		if (v.from == r.me.id)
			v.delFrom = true;
		return ok();
	}

	/** The caller likes a voice (a message or a profile's greeting); answers how many like it. */
	private Object like(Request r) {
		if (!s.voices.containsKey(r.getInt("voice_id", 0)))
			return fail(101, "This voice does not exist.");
		Set<Integer> who = likers(r);
		who.add(r.me.id);
		return ok("voice_likes", who.size());
	}

	private Set<Integer> likers(Request r) {
		return likes.computeIfAbsent(r.getInt("voice_id", 0), k -> new HashSet<Integer>());
	}
}
