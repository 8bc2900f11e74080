// Part of the stand-in for the Daily Couple API server: accounts, profiles, member search, notices, policy pages, countries, geocoding.
package com.jalbelia.dailycouple.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.jalbelia.dailycouple.server.DailyCoupleServer.Auth;
import com.jalbelia.dailycouple.server.DailyCoupleServer.Raw;
import com.jalbelia.dailycouple.server.DailyCoupleServer.Request;
import com.jalbelia.dailycouple.server.State.Member;

import static com.jalbelia.dailycouple.server.DailyCoupleServer.enc;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.fail;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.list;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.obj;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.ok;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.page;

/** Accounts, profiles, the member search, settings, notices, the policy pages, the country list and the geocoding path. */
class AccountHandlers {

	static final String APP_VERSION = "1.0.0";
	static final int PAGE_SIZE = 21;	// Main's grid has 3 columns

	private static final String[] WANNA_DO = { "Coffee", "Movie", "Dinner", "Walk", "Drive", "Concert", "Shopping", "Travel" };

	/** Reverse-geocoding table: city, region, country, country code, latitude, longitude. */
	private static final String[][] PLACES = {
		{ "Seoul", "Seoul", "South Korea", "KR", "37.5665", "126.9780" },
		{ "Busan", "Busan", "South Korea", "KR", "35.1796", "129.0756" },
		{ "Tokyo", "Tokyo", "Japan", "JP", "35.6762", "139.6503" },
		{ "Osaka", "Osaka", "Japan", "JP", "34.6937", "135.5023" },
		{ "Beijing", "Beijing", "China", "CN", "39.9042", "116.4074" },
		{ "New York", "New York", "United States", "US", "40.7128", "-74.0060" },
		{ "San Francisco", "California", "United States", "US", "37.7749", "-122.4194" },
		{ "Los Angeles", "California", "United States", "US", "34.0522", "-118.2437" },
		{ "London", "England", "United Kingdom", "GB", "51.5074", "-0.1278" },
		{ "Paris", "Ile-de-France", "France", "FR", "48.8566", "2.3522" },
		{ "Sydney", "New South Wales", "Australia", "AU", "-33.8688", "151.2093" },
	};

	/** The policy pages SignupAgree shows: path, title, text. */
	private static final String[][] POLICIES = {
		{ "term", "Terms of Service", "By using Daily Couple you agree to treat other members with respect." },
		{ "privacy", "Privacy Policy", "Daily Couple keeps your profile, photos and messages to run the service and shares them with no one else." },
		{ "lbs", "Location Terms", "Daily Couple uses your location only to show members near you." },
	};

	private final State s;

	private AccountHandlers(State s) {
		this.s = s;
	}

	static void register(DailyCoupleServer srv) {
		AccountHandlers h = new AccountHandlers(srv.mState);
		srv.on("user/signup", Auth.NONE, h::signup);
		srv.on("user/login", Auth.NONE, h::login);
		srv.on("user/device", Auth.MEMBER, h::device);
		srv.on("user/logout", Auth.MEMBER, h::logout);
		srv.on("user/profile", Auth.MEMBER, h::profile);
		srv.on("user/profile/setting", Auth.MEMBER, h::profileSetting);
		srv.on("voice/play", Auth.MEMBER, h::voicePlay);
		srv.on("user/seeking", Auth.OPTIONAL, h::seeking);
		srv.on("jump/seeking", Auth.OPTIONAL, h::seeking);	// JumpupCase3's search: Main's, by name as well
		srv.on("sys/wanna_do", Auth.OPTIONAL, h::wannaDo);
		srv.on("user/setting/fivestar", Auth.MEMBER, h::fivestar);
		srv.on("user/setting/version/update", Auth.MEMBER, h::versionUpdate);
		srv.on("user/passwd/forget", Auth.OPTIONAL, h::passwdForget);
		srv.on("user/passwd/change", Auth.MEMBER, h::passwdChange);
		srv.on("user/email_change", Auth.MEMBER, h::emailChange);
		srv.on("notice", Auth.OPTIONAL, h::notice);
		srv.on("notice/contents", Auth.OPTIONAL, h::noticeContents);
		srv.on("maps/api/geocode/json", Auth.NONE, h::geocode);
		srv.on("jump/android_seeking", Auth.OPTIONAL, h::seeking);	// Select7Matches' grid: the same search, and by name
		srv.on("user/select_country", Auth.OPTIONAL, h::selectCountry);
		for (String[] page : POLICIES)
			srv.on("sys/policy/" + page[0], Auth.NONE, r -> new Raw(200, "text/html; charset=UTF-8",
					("<html><body><h1>" + page[1] + "</h1><p>" + page[2] + "</p></body></html>").getBytes("UTF-8")));
	}

	// ---- account ----

	private Object signup(Request r) {
		String email = r.get("uid", "").trim(), pwd = r.get("pwd", "");
		if (!email.contains("@") || pwd.length() < 4)
			return fail(101, "Please enter a valid email and a password of at least 4 characters.");
		if (s.byEmail(email) != null)
			return fail(102, "This email is already registered.");
		Member m = new Member();
		m.id = s.nextId();
		m.email = email;
		m.pwd = pwd;
		m.firstName = r.get("first_name", "");
		m.lastName = r.get("last_name", "");
		m.accessKey = State.newKey();
		m.regDate = m.lastModify = System.currentTimeMillis();
		for (String a : new String[] { "terms", "privacy", "lbs" })
			m.agreements.put(a, true);
		s.members.put(m.id, m);
		return loginReply(m);
	}

	private Object login(Request r) {
		Member m = s.byEmail(r.get("uid", "").trim());
		if (m == null)
			return fail(103, "This email is not registered.");
		if (!m.pwd.equals(r.get("pwd", "")))
			return fail(104, "The password is incorrect.");
		return loginReply(m);
	}

	private Object loginReply(Member m) {
		return ok("version", APP_VERSION,
				"agreements", obj("terms", m.agreements.get("terms"), "privacy", m.agreements.get("privacy"), "lbs", m.agreements.get("lbs")),
				"user_id", m.id, "access_key", m.accessKey, "first_name", enc(m.firstName), "last_name", enc(m.lastName),
				"email", enc(m.email));
	}

	private Object device(Request r) {
		r.me.deviceId = r.get("m_did");
		r.me.deviceOs = r.get("m_os");
		return ok();
	}

	private Object logout(Request r) {
		r.me.accessKey = State.newKey();	// the old key no longer works
		r.me.deviceId = null;
		return ok();
	}

	private Object passwdForget(Request r) {
		Member m = s.byEmail(r.get("email", "").trim());
		if (m == null)
			return fail(103, "This email is not registered.");
		m.pwd = State.newKey().substring(0, 8);
		s.mails.add(new String[] { m.email, "Your temporary password", m.pwd });
		return ok();
	}

	private Object passwdChange(Request r) {
		if (!r.me.pwd.equals(r.get("old_pwd", "")))
			return fail(104, "The current password is incorrect.");
		if (r.get("new_pwd", "").length() < 4)
			return fail(101, "The new password must have at least 4 characters.");
		r.me.pwd = r.get("new_pwd");
		return ok();
	}

	private Object emailChange(Request r) {
		String email = r.get("email", "").trim();
		if (!email.contains("@"))
			return fail(101, "Please enter a valid email.");
		Member other = s.byEmail(email);
		if (other != null && other != r.me)
			return fail(102, "This email is already registered.");
		r.me.email = email;
		r.me.accessKey = State.newKey();
		return ok("access_key", r.me.accessKey);
	}

	private Object fivestar(Request r) {
		r.me.fivestar = true;
		return ok();
	}

	private Object versionUpdate(Request r) {
		for (String a : new String[] { "terms", "privacy", "lbs" })
			if ("true".equals(r.get(a)))
				r.me.agreements.put(a, true);
		return ok();
	}

	// ---- profile ----

	private Object profile(Request r) {
		Member m = r.me;
		if (r.get("mem_id", "").length() > 0) {
			m = s.member(r.get("mem_id"));
			if (m == null)
				return fail(101, "This member does not exist.");
			if (m != r.me)
				m.visitors.put(r.me.id, System.currentTimeMillis());	// read back by user/visitors
		}
		Map<String, Object> p = obj("image", m.image, "voice_id", m.voiceId, "gender", m.p("gender"), "tendency", m.p("tendency"),
				"birthday", m.p("birthday"), "bloodtype", m.p("bloodtype"), "city", enc(m.p("city")), "country", enc(m.p("country")),
				"localcode", m.p("localcode"), "geocode", s.geocode(m), "intro", enc(m.p("intro")), "wanna_do", enc(m.p("wanna_do")),
				"cond_do", enc(m.p("cond_do")), "cond_gift", enc(m.p("cond_gift")),
				"interest", obj("music", enc(m.p("music")), "movie", enc(m.p("movie")), "sports", enc(m.p("sports")),
						"education", enc(m.p("education")), "religion", enc(m.p("religion"))),
				"mem_id", m.id, "first_name", enc(m.firstName), "last_name", enc(m.lastName),
				"reputation", obj("cnt", m.reputes.size(), "score", s.reputeAvg(m)));
		return ok("need_fill_profile", s.needFillProfile(m), "profile", p);
	}

	private Object profileSetting(Request r) {
		Member m = r.me;
		if (r.get("gender") != null && !r.get("gender").matches("[MW]"))
			return fail(101, "Gender must be M or W.");
		if (r.get("tendency") != null && !r.get("tendency").matches("[MWB]"))
			return fail(101, "Seeking must be M, W or B.");
		for (String f : State.PROFILE_FIELDS)
			if (r.get(f) != null)
				m.profile.put(f, r.get(f));
		if (r.get("name") != null) {
			m.firstName = r.get("name").trim();
			m.lastName = "";
		}
		if (r.files.containsKey("photo"))
			m.image = s.addPhoto(m, s.saveFile("photo", r.fileNames.get("photo"), r.files.get("photo")));
		if (r.files.containsKey("voice")) {
			String url = s.saveFile("voice", r.fileNames.get("voice"), r.files.get("voice"));
			m.voiceId = s.nextId();
			s.voices.put(m.voiceId, url.substring(url.lastIndexOf('/') + 1));
		}
		m.lastModify = System.currentTimeMillis();
		return ok();
	}

	/** The raw voice file (WNHttpPost.connect2 saves the body as an mp3). */
	private Object voicePlay(Request r) {
		String name = s.voices.get(r.getInt("voice_id", 0));
		if (name == null)
			return new Raw(404, "text/plain", "no such voice".getBytes());
		return new Raw(200, "audio/mpeg", s.files.get(name));
	}

	// ---- members search ----

	private Object seeking(Request r) {
		Member me = r.me;
		String seek = r.get("tendency", "B");
		int region = r.getInt("region", 1);
		String country = r.get("country_name", "");
		String want = r.get("wanna_do", "").toLowerCase();
		int ageMin = r.getInt("age_min", -1), ageMax = r.getInt("age_max", -1);
		String name = r.get("name", "").toLowerCase();
		List<Member> found = new ArrayList<Member>();
		for (Member m : s.members.values()) {
			if (me != null && (m == me || me.blocked.contains(m.id) || m.blocked.contains(me.id)))
				continue;
			if (!seek.equals("B") && !seek.equals(m.p("gender")))
				continue;
			if (region == 2 && country.length() > 0 && !country.equalsIgnoreCase(m.p("country")))
				continue;
			if (region == 3 && me != null && me.p("city") != null && !me.p("city").equalsIgnoreCase(m.p("city")))
				continue;
			if (region == 4 && r.get("latit") != null && r.get("longit") != null) {
				if (s.geocode(m) == null || State.distance(Double.parseDouble(r.get("latit")), Double.parseDouble(r.get("longit")),
						Double.parseDouble(m.p("latit")), Double.parseDouble(m.p("longit"))) > r.getInt("distance", 20000))
					continue;
			}
			if (want.length() > 0 && (m.p("wanna_do") == null || !m.p("wanna_do").toLowerCase().contains(want)))
				continue;
			if (!State.fullName(m).toLowerCase().contains(name))
				continue;
			int age = State.age(m.p("birthday"));
			if ((ageMin >= 0 && age < ageMin) || (ageMax >= 0 && (age < 0 || age > ageMax)))
				continue;
			found.add(m);
		}
		found.sort((a, b) -> Long.compare(b.lastModify, a.lastModify));	// recently active first,
		found.sort((a, b) -> Integer.compare(jumpRank(a), jumpRank(b)));	// after those who jumped up, in the jump list's order
		Map<String, Object> reply = page(r, "mem_list", found, PAGE_SIZE, s::listed);
		reply.put("need_fill_profile", me != null && s.needFillProfile(me));
		return reply;
	}

	/** A member's place in the jump list (their first unexpired jump), MAX_VALUE if they have none. */
	private int jumpRank(Member m) {
		long now = System.currentTimeMillis();
		for (int i = 0; i < s.jumps.size(); i++)
			if (s.jumps.get(i).memId == m.id && s.jumps.get(i).expire > now)
				return i;
		return Integer.MAX_VALUE;
	}

	/** Suggested words: a few common ones and what members wrote. */
	private Object wannaDo(Request r) {
		Set<String> words = new LinkedHashSet<String>();
		for (String w : WANNA_DO)
			words.add(w);
		for (Member m : s.members.values())
			if (m.p("wanna_do") != null)
				words.add(m.p("wanna_do"));
		List<Object> l = list();
		for (String w : words)
			l.add(obj("word", enc(w)));
		return ok("word_list", l);
	}

	/** The countries the server knows: those of its places and those members gave (MainSearch's picker). */
	private Object selectCountry(Request r) {
		Set<String> names = new LinkedHashSet<String>();
		for (String[] p : PLACES)
			names.add(p[2]);
		for (Member m : s.members.values())
			if (m.p("country") != null)
				names.add(m.p("country"));
		List<Object> l = list();
		for (String c : names)
			l.add(obj("idx", l.size() + 1, "country", enc(c)));
		return ok("msg_list", l);
	}

	// ---- notices ----

	private Map<String, Object> notice(Request r, State.Notice n) {
		return obj("noti_id", n.id, "kind", n.kind, "subject", enc(n.subject), "is_personal", false,
				"confirm", r.me != null && r.me.readNotices.contains(n.id), "reg_date", State.gmt(n.regDate),
				"last_modify", State.gmt(n.regDate));
	}

	private Object notice(Request r) {
		List<Object> l = list();
		for (int i = s.notices.size() - 1; i >= 0; i--)
			l.add(notice(r, s.notices.get(i)));
		return ok("noti_list", l);
	}

	private Object noticeContents(Request r) {
		int id = r.getInt("noti_id", 0);
		if (id < 1 || id > s.notices.size())
			return fail(101, "This notice does not exist.");
		State.Notice n = s.notices.get(id - 1);
		if (r.me != null)
			r.me.readNotices.add(id);
		Map<String, Object> o = notice(r, n);
		o.put("contents", enc(n.contents));
		return ok("notice", o);
	}

	// ---- geocoding (Google's shape: status, results[].address_components[]) ----

	private Object geocode(Request r) {
		String[] ll = r.get("latlng", "").split(",");
		double lat, lng;
		try {
			lat = Double.parseDouble(ll[0].trim());
			lng = Double.parseDouble(ll[1].trim());
		} catch (RuntimeException e) {
			return obj("status", "INVALID_REQUEST", "results", list());
		}
		String[] best = null;
		double bestDist = Double.MAX_VALUE;
		for (String[] p : PLACES) {
			double d = State.distance(lat, lng, Double.parseDouble(p[4]), Double.parseDouble(p[5]));
			if (d < bestDist) {
				bestDist = d;
				best = p;
			}
		}
		List<Object> comps = list();
		comps.add(obj("long_name", best[0], "short_name", best[0], "types", types("locality", "political")));
		comps.add(obj("long_name", best[1], "short_name", best[1], "types", types("administrative_area_level_1", "political")));
		comps.add(obj("long_name", best[2], "short_name", best[3], "types", types("country", "political")));
		List<Object> results = list();
		results.add(obj("address_components", comps, "formatted_address", best[0] + ", " + best[2],
				"geometry", obj("location", obj("lat", Double.parseDouble(best[4]), "lng", Double.parseDouble(best[5]))),
				"types", types("locality", "political")));
		return obj("results", results, "status", "OK");
	}

	private static List<Object> types(String... t) {
		List<Object> l = list();
		for (String x : t)
			l.add(x);
		return l;
	}
}
