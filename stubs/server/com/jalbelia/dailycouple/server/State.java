// Part of the stand-in for the Daily Couple API server: the in-memory state (members, files, photos, chats, notices).
package com.jalbelia.dailycouple.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import static com.jalbelia.dailycouple.server.DailyCoupleServer.enc;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.obj;

/** The server stand-in's memory: members, files, chats, notices and the records of each action. */
class State {

	/** Profile fields a member sets through user/profile/setting. */
	static final String[] PROFILE_FIELDS = { "gender", "tendency", "birthday", "bloodtype", "latit", "longit", "city",
			"country", "localcode", "intro", "wanna_do", "cond_do", "cond_gift", "music", "movie", "sports", "education",
			"religion" };

	static class Member {
		int id;
		String email, pwd, firstName, lastName, accessKey;
		String image;			// absolute URL of the profile photo, or null
		int voiceId;			// 0 = no voice greeting
		final Map<String, String> profile = new HashMap<String, String>();
		final Map<String, Boolean> agreements = new HashMap<String, Boolean>();
		String deviceId, deviceOs;
		boolean fivestar;
		long regDate, lastModify;
		final Set<Integer> blocked = new LinkedHashSet<Integer>();
		final Set<Integer> favorites = new LinkedHashSet<Integer>();
		final Set<Integer> loveMatches = new LinkedHashSet<Integer>();
		final Set<Integer> winks = new LinkedHashSet<Integer>();
		final Set<Integer> readNotices = new LinkedHashSet<Integer>();
		final List<int[]> reputes = new ArrayList<int[]>();	// {from, point}
		final Map<Integer, Long> visitors = new HashMap<Integer, Long>();	// who opened this member's page -> when, last
		int coins;				// a new member has none: coins come in only through a purchase
		final List<Coin> coinbox = new ArrayList<Coin>();	// the ledger, oldest first

		String p(String key) {
			String v = profile.get(key);
			return (v == null || v.length() == 0) ? null : v;
		}
	}

	static class Chat {
		int id, master;
		String title;
		boolean hotline;
		long regDate, lastModify;
		final List<Integer> members = new ArrayList<Integer>();
		final List<Msg> msgs = new ArrayList<Msg>();
		final Map<Integer, String> stamp = new HashMap<Integer, String>();		// exchange state per member
		final Map<Integer, Integer> cleared = new HashMap<Integer, Integer>();	// msg_id a member cleared up to
		final Map<Integer, Integer> read = new HashMap<Integer, Integer>();		// msg_id a member has read up to
		final Map<Integer, Msg> pending = new HashMap<Integer, Msg>();			// exchange photo/location not yet swapped
	}

	static class Msg {
		int id, from;
		String type, contents;
		List<String> images;
		String[] location;	// address, latit, longit
		long date;
	}

	/** One line of a member's coin ledger. */
	static class Coin {
		int id, input, output, balance;
		String desc;
		long date;
	}

	static class Notice {
		int id, kind;
		String subject, contents;
		long regDate;
	}

	/** A photo a member uploaded (the profile photo, a photo on their own timeline). */
	static class Photo {
		int id, owner;
		String image;
	}

	static class Jump {
		int memId, pmethod, by;	// by: the member who paid for it
		long expire;
	}

	final String address;
	final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<Integer, String> voices = new HashMap<Integer, String>();	// voice_id -> file name
	final Map<Integer, Chat> chats = new LinkedHashMap<Integer, Chat>();
	final List<Notice> notices = new ArrayList<Notice>();
	final List<Jump> jumps = new ArrayList<Jump>();
	final List<Photo> photos = new ArrayList<Photo>();	// oldest first
	final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
	final List<String[]> mails = new ArrayList<String[]>();		// {to, subject, body} the server would send
	final Map<String, int[]> parities = new HashMap<String, int[]>();	// parity code -> {mem_id, coins}, until used
	final List<Map<String, Object>> withdrawals = new ArrayList<Map<String, Object>>();	// cash-outs to be paid
	final List<String[]> checkouts = new ArrayList<String[]>();	// {mem_id, mdate} paid checkouts
	private int mNextId = 1000;

	State(String address) {
		this.address = address;
		addNotice(1, "Welcome to Daily Couple", "Find someone to share what you want to do today.");
		addNotice(2, "Safe chat", "Exchange photos and locations only when both of you say yes.");
	}

	int nextId() {
		return ++mNextId;
	}

	private void addNotice(int kind, String subject, String contents) {
		Notice n = new Notice();
		n.id = notices.size() + 1;
		n.kind = kind;
		n.subject = subject;
		n.contents = contents;
		n.regDate = System.currentTimeMillis();
		notices.add(n);
	}

	static String newKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	Member auth(String id, String key) {
		try {
			Member m = members.get(Integer.parseInt(id));
			return (m != null && m.accessKey.equals(key)) ? m : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	Member member(String id) {
		try {
			return members.get(Integer.parseInt(id == null ? "" : id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	Member byEmail(String email) {
		for (Member m : members.values())
			if (m.email.equalsIgnoreCase(email))
				return m;
		return null;
	}

	// ---- files ----

	/** Keeps an upload and returns the URL it is served at. */
	String saveFile(String prefix, String fileName, byte[] data) {
		String ext = fileName != null && fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".jpg";
		String name = prefix + nextId() + ext;	// no "_<digits>" before the extension: the app's sized names add that
		files.put(name, data);
		return address + "/files/" + name;
	}

	/** A stored file by its name, or by a sized name "name_N.ext" of it. */
	byte[] getFile(String name) {
		byte[] data = files.get(name);
		if (data == null)
			data = files.get(name.replaceAll("_\\d+(\\.[^./]*)$", "$1"));
		return data;
	}

	/** Keeps an uploaded photo among the member's photos; returns its URL. */
	String addPhoto(Member m, String url) {
		Photo p = new Photo();
		p.id = nextId();
		p.owner = m.id;
		p.image = url;
		photos.add(p);
		return url;
	}

	static String mimeOf(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png"))
			return "image/png";
		if (n.endsWith(".gif"))
			return "image/gif";
		if (n.endsWith(".mp3"))
			return "audio/mpeg";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
			return "image/jpeg";
		return "application/octet-stream";
	}

	// ---- coins ----

	/** Adds coins to a member's balance and writes the ledger line. */
	void credit(Member m, int coins, String desc) {
		m.coins += coins;
		ledger(m, coins, 0, desc);
	}

	/** Takes coins off a member's balance and writes the ledger line; false (and nothing taken) when the balance is short. */
	boolean charge(Member m, int coins, String desc) {
		if (coins < 0 || m.coins < coins)
			return false;
		m.coins -= coins;
		ledger(m, 0, coins, desc);
		return true;
	}

	private void ledger(Member m, int input, int output, String desc) {
		Coin c = new Coin();
		c.id = nextId();
		c.input = input;
		c.output = output;
		c.balance = m.coins;
		c.desc = desc;
		c.date = System.currentTimeMillis();
		m.coinbox.add(c);
	}

	/** The failure a paid endpoint answers when the balance is short. */
	static Map<String, Object> notEnoughCoins(Member m) {
		return DailyCoupleServer.fail(201, "You do not have enough coins. Your balance is " + m.coins + " coins.");
	}

	// ---- dates ----

	static String gmt(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}

	/** Full years since a "yyyy-MM-dd" birthday, or -1 when unknown. */
	static int age(String birthday) {
		try {
			String[] p = birthday.split("-");
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			int age = now.get(Calendar.YEAR) - Integer.parseInt(p[0]);
			int md = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
			if (md < Integer.parseInt(p[1]) * 100 + Integer.parseInt(p[2]))
				age--;
			return age;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** Distance in metres between two points. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---- JSON shapes shared by several endpoints ----

	Object geocode(Member m) {
		if (m.p("latit") == null || m.p("longit") == null)
			return null;
		return obj("latit", m.p("latit"), "longit", m.p("longit"));
	}

	/** The member object used in lists: mem_id, names (URL-encoded), image, birthday, gender. */
	Map<String, Object> user(Member m) {
		return obj("mem_id", m.id, "first_name", enc(m.firstName), "last_name", enc(m.lastName), "image", m.image,
				"birthday", m.p("birthday"), "gender", m.p("gender"));
	}

	/** The member object of member grids (user/seeking, jump/display): user() less gender, with wanna_do, dates, geocode. */
	Map<String, Object> listed(Member m) {
		Map<String, Object> u = user(m);
		u.remove("gender");
		u.put("wanna_do", enc(m.p("wanna_do")));
		u.put("reg_date", gmt(m.regDate));
		u.put("last_modify", gmt(m.lastModify));
		u.put("geocode", geocode(m));
		return u;
	}

	/** listed(m) with the status that lists of members show: coins and reputation. */
	Map<String, Object> ranked(Member m) {
		Map<String, Object> u = listed(m);
		u.put("status", obj("coins", m.coins, "reputes", m.reputes.size(), "repute_avg", reputeAvg(m)));
		return u;
	}

	static String fullName(Member m) {
		return (m.firstName + " " + m.lastName).trim();
	}

	boolean needFillProfile(Member m) {
		return m.image == null || m.p("gender") == null || m.p("birthday") == null || m.p("city") == null;
	}

	int reputeAvg(Member m) {
		int sum = 0;
		for (int[] r : m.reputes)
			sum += r[1];
		return m.reputes.isEmpty() ? 0 : sum / m.reputes.size();
	}
}
