// Part of the stand-in for the Daily Couple API server: chats, reports, blocking, friends (hotlines), invitations.
package com.jalbelia.dailycouple.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.jalbelia.dailycouple.server.DailyCoupleServer.Auth;
import com.jalbelia.dailycouple.server.DailyCoupleServer.Request;
import com.jalbelia.dailycouple.server.State.Chat;
import com.jalbelia.dailycouple.server.State.Member;
import com.jalbelia.dailycouple.server.State.Msg;

import static com.jalbelia.dailycouple.server.DailyCoupleServer.enc;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.fail;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.list;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.obj;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.ok;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.page;

/**
 * Chats (hotline = friends' chat, safe chat = matchmaking chat with the photo and location exchange),
 * reports and blocking. Message types: 0 text, 1 photo, 2 location, 5 joined, 6 left; the exchange
 * stamps x11/x12 (photo yes/no), x3 (photo sent), x4 (photos swapped), x51/x52 (location yes/no),
 * x6 (location sent), x7 (locations swapped).
 * A member's friends are the members they share a hotline chat with (a chat made with b_friend Y,
 * and whom its members invite into it), less those they took off the list.
 */
class ChatHandlers {

	static final int PAGE_SIZE = 20;	// BlockedUser's and the friend list's page

	private final State s;
	private final Map<String, Long> mBlockDates = new HashMap<String, Long>();	// "me,other" -> when blocked
	private final Map<Integer, Set<Integer>> mUnfriended = new HashMap<Integer, Set<Integer>>();	// mem_id -> friends taken off
	private final Map<String, String> mGroupNicks = new HashMap<String, String>();	// "chat_id/mem_id" -> nick in that chat
	private final Map<String, String> mGroupPhotos = new HashMap<String, String>();	// "chat_id/mem_id" -> photo URL in that chat
	private final Map<String, Integer> mInvites = new HashMap<String, Integer>();	// invitation code -> inviting member

	private ChatHandlers(State s) {
		this.s = s;
	}

	static void register(DailyCoupleServer srv) {
		ChatHandlers h = new ChatHandlers(srv.mState);
		srv.on("chat/create", Auth.MEMBER, h::create);
		srv.on("chat/channels", Auth.MEMBER, h::channels);
		srv.on("chat/enter", Auth.MEMBER, h::recv);
		srv.on("chat/recv", Auth.MEMBER, h::recv);
		srv.on("chat/send", Auth.MEMBER, h::send);
		srv.on("chat/clear", Auth.MEMBER, h::clear);
		srv.on("chat/leave", Auth.MEMBER, h::leave);
		srv.on("chat/rename", Auth.MEMBER, h::rename);
		srv.on("chat/x_stamp", Auth.MEMBER, h::xStamp);
		srv.on("chat/members", Auth.MEMBER, h::members);
		srv.on("chat/add", Auth.MEMBER, h::add);
		srv.on("user/report", Auth.MEMBER, h::report);
		srv.on("blocking/regist", Auth.MEMBER, h::block);
		srv.on("blocking", Auth.MEMBER, h::blocking);
		srv.on("blocking/unregist", Auth.MEMBER, h::unblock);
		srv.on("hotline", Auth.MEMBER, h::hotline);
		srv.on("hotline/unregist", Auth.MEMBER, h::unregist);
		srv.on("wn0055", Auth.MEMBER, h::groupNick);
		srv.on("wn0054", Auth.MEMBER, h::groupPhoto);
		srv.on("invite/publish", Auth.MEMBER, h::invite);
	}

	/** The chat named by chat_id if the caller is in it, else null. */
	private Chat chat(Request r) {
		Chat c = s.chats.get(r.getInt("chat_id", 0));
		return (c != null && c.members.contains(r.me.id)) ? c : null;
	}

	private static Map<String, Object> noChat() {
		return fail(101, "This chat does not exist or you are not in it.");
	}

	/** Members from a comma-separated id list, or null if one is unknown or me. */
	private List<Member> memberList(Request r, String key) {
		List<Member> l = new ArrayList<Member>();
		for (String id : r.get(key, "").split(",")) {
			if (id.trim().length() == 0)
				continue;
			Member m = s.member(id);
			if (m == null || m == r.me)
				return null;
			l.add(m);
		}
		return l;
	}

	/** As memberList, but also null if one of them blocks me. */
	private List<Member> idList(Request r, String key) {
		List<Member> l = memberList(r, key);
		if (l != null)
			for (Member m : l)
				if (m.blocked.contains(r.me.id))
					return null;
		return l;
	}

	private Object create(Request r) {
		List<Member> others = idList(r, "id_list");
		if (others == null || others.isEmpty())
			return fail(101, "You cannot chat with this member.");
		Chat c = open(s, r.me, others, r.get("title", ""), "Y".equals(r.get("b_friend")));
		return ok("chat_id", c.id, "master_id", c.master, "b_hotline", c.hotline, "title", enc(c.title));
	}

	/** The chat of that kind that me and a single other already share, else a new one that me masters. */
	static Chat open(State s, Member me, List<Member> others, String title, boolean hotline) {
		if (others.size() == 1) {
			for (Chat c : s.chats.values())
				if (c.hotline == hotline && c.members.size() == 2 && c.members.contains(me.id) && c.members.contains(others.get(0).id))
					return c;
		}
		Chat c = new Chat();
		c.id = s.nextId();
		c.master = me.id;
		c.title = title;
		c.hotline = hotline;
		c.regDate = c.lastModify = System.currentTimeMillis();
		c.members.add(me.id);
		for (Member m : others)
			c.members.add(m.id);
		s.chats.put(c.id, c);
		return c;
	}

	private List<Msg> visible(Chat c, int memId, int after) {
		int from = Math.max(after, c.cleared.containsKey(memId) ? c.cleared.get(memId) : 0);
		List<Msg> l = new ArrayList<Msg>();
		for (Msg m : c.msgs)
			if (m.id > from)
				l.add(m);
		return l;
	}

	private Member other(Chat c, int memId) {
		for (int id : c.members)
			if (id != memId)
				return s.members.get(id);
		return null;
	}

	private Object xStampOf(Chat c, int memId) {
		Member o = other(c, memId);
		String mine = c.stamp.get(memId), theirs = o == null ? null : c.stamp.get(o.id);
		return obj("me", mine == null ? "x0" : mine, "other", theirs == null ? "x0" : theirs);
	}

	private Object channels(Request r) {
		String type = r.get("ch_type", "");
		int only = r.getInt("chat_id", 0);
		List<Chat> mine = new ArrayList<Chat>();
		for (Chat c : s.chats.values())
			if (c.members.contains(r.me.id) && (only == 0 || c.id == only)
					&& (type.length() == 0 || c.hotline == type.equals("2")))
				mine.add(c);
		mine.sort((a, b) -> Long.compare(b.lastModify, a.lastModify));
		List<Object> l = list();
		for (Chat c : mine) {
			int read = c.read.containsKey(r.me.id) ? c.read.get(r.me.id) : 0;
			int badge = 0;
			String last = null;
			for (Msg m : visible(c, r.me.id, 0)) {
				if (m.id > read && m.from != r.me.id)
					badge++;
				last = "0".equals(m.type) ? m.contents : null;
			}
			Member o = other(c, r.me.id);
			l.add(obj("chat_id", c.id, "title", enc(c.title), "chatters", c.members.size(), "badge", badge, "b_hotline", c.hotline,
					"xable", !c.hotline, "last_msg", enc(last), "reg_date", State.gmt(c.regDate), "last_modify", State.gmt(c.lastModify),
					"user", s.user(o == null ? r.me : o), "master", s.user(s.members.get(c.master))));
		}
		return ok("ch_list", l, "page", 1, "b_end", true);
	}

	private Map<String, Object> msgJson(Msg m) {
		Map<String, Object> o = obj("msg_id", m.id, "type", m.type);
		if (m.contents != null)
			o.put("contents", enc(m.contents));
		o.put("reg_date", State.gmt(m.date));
		o.put("user", s.user(s.members.get(m.from)));
		if (m.images != null) {
			List<Object> l = list();
			l.addAll(m.images);
			o.put("image_list", l);
		}
		if (m.location != null)
			o.put("location", obj("address", enc(m.location[0]), "latit", m.location[1], "longit", m.location[2]));
		return o;
	}

	/** chat/enter and chat/recv: the messages after start_id (all when absent). */
	private Object recv(Request r) {
		Chat c = chat(r);
		if (c == null)
			return noChat();
		List<Object> l = list();
		for (Msg m : visible(c, r.me.id, r.getInt("start_id", 0))) {
			l.add(msgJson(m));
			c.read.put(r.me.id, Math.max(m.id, c.read.containsKey(r.me.id) ? c.read.get(r.me.id) : 0));
		}
		return ok("chat_id", c.id, "title", enc(c.title), "b_hotline", c.hotline, "x_stamp", xStampOf(c, r.me.id), "msg_list", l);
	}

	private Msg addMsg(Chat c, int from, String type, String contents) {
		Msg m = new Msg();
		m.id = s.nextId();
		m.from = from;
		m.type = type;
		m.contents = contents;
		m.date = c.lastModify = System.currentTimeMillis();
		c.msgs.add(m);
		c.read.put(from, m.id);
		return m;
	}

	private String[] location(Request r) {
		if (r.get("latit", "").length() == 0 || r.get("longit", "").length() == 0)
			return null;
		return new String[] { r.get("address", ""), r.get("latit"), r.get("longit") };
	}

	private Object send(Request r) {
		Chat c = chat(r);
		if (c == null)
			return noChat();
		String type = r.get("m_type", "0");
		if (type.startsWith("x") && c.hotline)
			return fail(101, "Photos and locations are exchanged in safe chats only.");
		Msg m;
		switch (type) {
		case "0":
			if (r.get("msg", "").length() == 0)
				return fail(101, "Please enter a message.");
			m = addMsg(c, r.me.id, type, r.get("msg"));
			break;
		case "1":
		case "x3":
			if (r.files.isEmpty())
				return fail(101, "Please attach a photo.");
			List<String> photos = new ArrayList<String>();
			for (String key : r.files.keySet())
				photos.add(s.saveFile("chat", r.fileNames.get(key), r.files.get(key)));
			m = addMsg(c, r.me.id, type, null);
			if (type.equals("1"))
				m.images = photos;
			else
				exchange(c, r.me.id, m, "x4").images = photos;
			break;
		case "2":
		case "x6":
			if (location(r) == null)
				return fail(101, "Please choose a location.");
			m = addMsg(c, r.me.id, type, null);
			if (type.equals("2"))
				m.location = location(r);
			else
				exchange(c, r.me.id, m, "x7").location = location(r);
			break;
		case "x11":
		case "x12":
		case "x51":
		case "x52":
			m = addMsg(c, r.me.id, type, null);
			c.stamp.put(r.me.id, type);
			break;
		default:
			return fail(101, "Unknown message type " + type + ".");
		}
		if (c.pending.size() == c.members.size() && c.members.size() > 1)
			swap(c);
		return ok("msg_id", m.id);
	}

	/** Records a sent exchange photo/location; returns the message that will carry it once both sides sent theirs. */
	private Msg exchange(Chat c, int memId, Msg notice, String doneType) {
		c.stamp.put(memId, notice.type);
		Msg carrier = new Msg();
		carrier.from = memId;
		carrier.type = doneType;
		c.pending.put(memId, carrier);
		return carrier;
	}

	/** Everybody sent a photo (or location): publish them all and move every stamp on (x3 -> x4, x6 -> x7). */
	private void swap(Chat c) {
		for (Msg p : c.pending.values())
			if (!p.type.equals(c.pending.get(c.members.get(0)).type))
				return;	// one side is still on the other exchange
		for (Msg p : c.pending.values()) {
			Msg m = addMsg(c, p.from, p.type, null);
			m.images = p.images;
			m.location = p.location;
			c.stamp.put(p.from, p.type);
		}
		c.pending.clear();
	}

	private Object clear(Request r) {
		Chat c = chat(r);
		if (c == null)
			return noChat();
		c.cleared.put(r.me.id, c.msgs.isEmpty() ? 0 : c.msgs.get(c.msgs.size() - 1).id);
		return ok("x_stamp", xStampOf(c, r.me.id));
	}

	private Object leave(Request r) {
		Chat c = chat(r);
		if (c == null)
			return noChat();
		c.members.remove((Integer) r.me.id);
		c.pending.remove(r.me.id);
		if (c.members.isEmpty())
			s.chats.remove(c.id);
		else
			addMsg(c, r.me.id, "6", State.fullName(r.me));
		return ok();
	}

	private Object rename(Request r) {
		Chat c = chat(r);
		if (c == null)
			return noChat();
		if (r.get("title", "").trim().length() == 0)
			return fail(101, "Please enter a title.");
		c.title = r.get("title").trim();
		c.lastModify = System.currentTimeMillis();
		return ok();
	}

	private Object xStamp(Request r) {
		Chat c = chat(r);
		return c == null ? noChat() : ok("x_stamp", xStampOf(c, r.me.id));
	}

	private Object members(Request r) {
		Chat c = chat(r);
		if (c == null)
			return noChat();
		List<Object> l = list();
		for (int id : c.members) {
			Member m = s.members.get(id);
			String nick = mGroupNicks.get(c.id + "/" + id), photo = mGroupPhotos.get(c.id + "/" + id);
			l.add(obj("mem_id", m.id, "image", photo != null ? photo : m.image, "first_name", enc(nick != null ? nick : m.firstName),
					"last_name", enc(nick != null ? "" : m.lastName), "reg_date", State.gmt(m.regDate)));
		}
		return ok("mem_list", l, "page", 1, "b_end", true);
	}

	private Object add(Request r) {
		Chat c = chat(r);
		if (c == null)
			return noChat();
		List<Member> add = idList(r, "mem_id");
		if (add == null || add.isEmpty())
			return fail(101, "You cannot invite this member.");
		for (Member m : add)
			if (!c.members.contains(m.id)) {
				c.members.add(m.id);
				addMsg(c, m.id, "5", State.fullName(m));
			}
		return ok();
	}

	/** mem_id: one id or a comma-separated list (ChatFriend, ChatRoom). */
	private Object report(Request r) {
		List<Member> l = memberList(r, "mem_id");
		if (l == null || l.isEmpty())
			return fail(101, "This member does not exist.");
		for (Member m : l)
			s.reports.add(obj("from", r.me.id, "mem_id", m.id, "kind", r.getInt("kind", 0), "photo_id", r.get("photo_id")));
		return ok();
	}

	private Object block(Request r) {
		List<Member> l = memberList(r, "mem_id");
		if (l == null || l.isEmpty())
			return fail(101, "This member does not exist.");
		for (Member m : l)
			if (r.me.blocked.add(m.id))
				mBlockDates.put(r.me.id + "," + m.id, System.currentTimeMillis());
		return ok();
	}

	/** The members I blocked, newest first, paged (BlockedUser). */
	private Object blocking(Request r) {
		List<Integer> ids = new ArrayList<Integer>(r.me.blocked);
		Collections.reverse(ids);
		return page(r, "block_list", ids, PAGE_SIZE, id -> {
			Long date = mBlockDates.get(r.me.id + "," + id);
			return obj("user", s.user(s.members.get(id)), "reg_date", State.gmt(date == null ? 0 : date));
		});
	}

	private Object unblock(Request r) {
		Member m = s.member(r.get("mem_id"));
		if (m == null || !r.me.blocked.remove(m.id))
			return fail(101, "You have not blocked this member.");
		mBlockDates.remove(r.me.id + "," + m.id);
		return ok();
	}

	/** The members I share a hotline chat with, each with the date of the first such chat, less those I took off. */
	private Map<Member, Long> friends(Member me) {
		Map<Member, Long> l = new LinkedHashMap<Member, Long>();
		Set<Integer> off = mUnfriended.getOrDefault(me.id, new LinkedHashSet<Integer>());
		for (Chat c : s.chats.values())
			if (c.hotline && c.members.contains(me.id))
				for (int id : c.members)
					if (id != me.id && !off.contains(id) && !l.containsKey(s.members.get(id)))
						l.put(s.members.get(id), c.regDate);
		return l;
	}

	/** hotline: my friends, page by page. */
	private Object hotline(Request r) {
		return page(r, "friend_list", new ArrayList<Map.Entry<Member, Long>>(friends(r.me).entrySet()), PAGE_SIZE,
				f -> obj("user", s.user(f.getKey()), "reg_date", State.gmt(f.getValue())));
	}

	/** hotline/unregist: takes a friend off my list (their list and the chats stay). */
	private Object unregist(Request r) {
		Member m = s.member(r.get("mem_id"));
		if (m == null || !friends(r.me).containsKey(m))
			return fail(101, "This member is not on your friend list.");
		mUnfriended.computeIfAbsent(r.me.id, k -> new LinkedHashSet<Integer>()).add(m.id);
		return ok();
	}

	/** The group chat named by g_id (its chat_id) if the caller is in it, else null. */
	private Chat group(Request r) {
		Chat c = s.chats.get(r.getInt("g_id", 0));
		return (c != null && c.members.contains(r.me.id)) ? c : null;
	}

	/** wn0055: my nick in a group chat. */
	private Object groupNick(Request r) {
		Chat c = group(r);
		if (c == null)
			return noChat();
		if (r.get("nick", "").trim().length() < 2)
			return fail(101, "A nick has at least 2 characters.");
		mGroupNicks.put(c.id + "/" + r.me.id, r.get("nick").trim());
		return ok();
	}

	/** wn0054: my photo in a group chat (file part pic). */
	private Object groupPhoto(Request r) {
		Chat c = group(r);
		if (c == null)
			return noChat();
		if (!r.files.containsKey("pic"))
			return fail(101, "Please attach a photo.");
		mGroupPhotos.put(c.id + "/" + r.me.id, s.saveFile("group", r.fileNames.get("pic"), r.files.get("pic")));
		return ok();
	}

	/** invite/publish: a link that invites to the app on behalf of the caller. */
	private Object invite(Request r) {
		String code = State.newKey().substring(0, 10);
		mInvites.put(code, r.me.id);
		return ok("shorturl", enc(s.address + "/invite/" + code));
	}
}
