// Part of the stand-in for the Daily Couple API server: a member's page (photos, their likes and comments, reputation, timeline posts, questions, replies).
package com.jalbelia.dailycouple.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.jalbelia.dailycouple.server.DailyCoupleServer.Auth;
import com.jalbelia.dailycouple.server.DailyCoupleServer.Request;
import com.jalbelia.dailycouple.server.State.Member;
import com.jalbelia.dailycouple.server.State.Photo;

import static com.jalbelia.dailycouple.server.DailyCoupleServer.enc;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.fail;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.list;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.obj;
import static com.jalbelia.dailycouple.server.DailyCoupleServer.ok;

/** A member's page: photos with their views, likes and comments; reputation scores; timeline posts, questions and replies to them. */
class PhotoHandlers {

	static final int PHOTO_PAGE = 10, REPLY_PAGE = 20;

	/** A comment on a photo or on a post (news), or a reply to such a comment. */
	static class Reply {
		int id, from, photo, news, parent;	// what it is on; 0 where it does not apply
		String contents;
		long date;
	}

	/** A timeline post on a member's page (to) or a question (to = 0). */
	static class Post {
		int id, from, to;
		final Map<String, String> fields = new HashMap<String, String>();	// contents, link, address, latit, longit, tags
		final List<String> images = new ArrayList<String>();
		long date;
	}

	private final State s;
	private final Map<Integer, Set<Integer>> mLikes = new HashMap<Integer, Set<Integer>>();	// photo_id -> members who like it
	private final Map<Integer, Integer> mHits = new HashMap<Integer, Integer>();			// photo_id -> views by others
	private final Map<Integer, Reply> mReplies = new LinkedHashMap<Integer, Reply>();		// oldest first
	private final Map<Integer, Post> mPosts = new LinkedHashMap<Integer, Post>();

	private PhotoHandlers(State s) {
		this.s = s;
	}

	static void register(DailyCoupleServer srv) {
		PhotoHandlers h = new PhotoHandlers(srv.mState);
		srv.on("photo", Auth.MEMBER, h::photos);
		srv.on("photo/view", Auth.MEMBER, h::view);
		srv.on("photo/like", Auth.MEMBER, r -> h.like(r, true));
		srv.on("photo/unlike", Auth.MEMBER, r -> h.like(r, false));
		srv.on("photo/reply/regist", Auth.MEMBER, h::photoReply);
		srv.on("photo/reply/unregist", Auth.MEMBER, h::photoReplyDelete);
		srv.on("user/repute", Auth.MEMBER, h::repute);
		srv.on("timeline/regist", Auth.MEMBER, r -> h.post(r, "timeline"));
		srv.on("user/question/regist", Auth.MEMBER, r -> h.post(r, "question"));
		srv.on("reply/regist", Auth.MEMBER, h::reply);
	}

	private static Object noMember() {
		return fail(101, "This member does not exist.");
	}

	private static Object noPhoto() {
		return fail(101, "This photo does not exist.");
	}

	/** A member's photos, newest first. */
	private List<Photo> photosOf(Member m) {
		List<Photo> l = new ArrayList<Photo>();
		for (Photo p : s.photos)
			if (p.owner == m.id)
				l.add(0, p);
		return l;
	}

	private Photo photo(int id) {
		for (Photo p : s.photos)
			if (p.id == id)
				return p;
		return null;
	}

	private Set<Integer> likes(Photo p) {
		return mLikes.computeIfAbsent(p.id, k -> new LinkedHashSet<Integer>());
	}

	/** mem_id's photos, newest first; start_id: the last one already listed ("0" from the start). */
	private Object photos(Request r) {
		Member m = s.member(r.get("mem_id"));
		if (m == null)
			return noMember();
		int start = r.getInt("start_id", 0);
		List<Object> l = list();
		boolean end = true;
		for (Photo p : photosOf(m)) {
			if (start > 0 && p.id >= start)
				continue;
			if (l.size() == PHOTO_PAGE) {
				end = false;
				break;
			}
			l.add(obj("photo_id", p.id, "image", p.image));
		}
		return ok("image_list", l, "b_end", end);
	}

	/**
	 * One photo of member id (photo_id 0: the newest) with its counts and comments, newest first:
	 * start_id the last one listed, or with refresh=true the first one listed (then the newer ones, oldest first).
	 */
	private Object view(Request r) {
		Member m = s.member(r.get("id"));
		if (m == null)
			return noMember();
		List<Photo> own = photosOf(m);
		Photo p = r.getInt("photo_id", 0) == 0 ? (own.isEmpty() ? null : own.get(0)) : photo(r.getInt("photo_id", 0));
		if (p == null || p.owner != m.id)
			return noPhoto();
		int start = r.getInt("start_id", 0);
		boolean refresh = "true".equals(r.get("refresh"));
		if (start == 0 && p.owner != r.me.id)
			mHits.merge(p.id, 1, Integer::sum);
		List<Reply> comments = new ArrayList<Reply>();
		for (Reply c : mReplies.values())
			if (c.photo == p.id)
				comments.add(refresh ? comments.size() : 0, c);
		List<Object> l = list();
		boolean end = true;
		for (Reply c : comments) {
			if (start > 0 && (refresh ? c.id <= start : c.id >= start))
				continue;
			if (l.size() == REPLY_PAGE) {
				end = false;
				break;
			}
			l.add(obj("reply_id", c.id, "contents", enc(c.contents), "reg_date", State.gmt(c.date), "user", s.user(s.members.get(c.from))));
		}
		return ok("user", obj("mem_id", p.owner), "image", p.image, "comments", comments.size(), "likes", likes(p).size(),
				"determine", likes(p).contains(r.me.id), "hits", mHits.getOrDefault(p.id, 0), "reply_list", l, "page", 1, "b_end", end);
	}

	private Object like(Request r, boolean like) {
		Photo p = photo(r.getInt("photo_id", 0));
		if (p == null)
			return noPhoto();
		if (like)
			likes(p).add(r.me.id);
		else
			likes(p).remove(r.me.id);
		return ok("likes", likes(p).size());
	}

	/** A new reply by the caller; null when contents is empty. */
	private Reply newReply(Request r) {
		if (r.get("contents", "").trim().length() == 0)
			return null;
		Reply c = new Reply();
		c.id = s.nextId();
		c.from = r.me.id;
		c.contents = r.get("contents").trim();
		c.date = System.currentTimeMillis();
		return c;
	}

	private static Object noContents() {
		return fail(101, "Please write something.");
	}

	private Object photoReply(Request r) {
		Photo p = photo(r.getInt("photo_id", 0));
		if (p == null)
			return noPhoto();
		Reply c = newReply(r);
		if (c == null)
			return noContents();
		c.photo = p.id;
		mReplies.put(c.id, c);
		return ok();
	}

	private Object photoReplyDelete(Request r) {
		Reply c = mReplies.get(r.getInt("reply_id", 0));
		if (c == null || c.photo == 0 || c.from != r.me.id)
			return fail(101, "You can delete only your own comment.");
		mReplies.remove(c.id);
		return ok();
	}

	/** The caller's score (0-100) for mem_id, replacing an earlier one; answers the member's count and average. */
	private Object repute(Request r) {
		Member m = s.member(r.get("mem_id"));
		if (m == null || m == r.me)
			return noMember();
		int point = r.getInt("point", -1);
		if (point < 0 || point > 100)
			return fail(101, "The score must be from 0 to 100.");
		m.reputes.removeIf(x -> x[0] == r.me.id);
		m.reputes.add(new int[] { r.me.id, point });
		return ok("reputes", m.reputes.size(), "repute_avg", s.reputeAvg(m));
	}

	/**
	 * A timeline post (on mem_id's page, or on the caller's own with link, address, latit, longit and a photo,
	 * which joins the caller's photos) or a question (link, addr, latit, longit, tag1..n, photos pic1..n).
	 */
	private Object post(Request r, String kind) {
		Member to = r.me;
		if (kind.equals("question"))
			to = null;
		else if (r.get("mem_id", "").length() > 0 && (to = s.member(r.get("mem_id"))) == null)
			return noMember();
		if (r.get("contents", "").trim().length() == 0)
			return noContents();
		Post p = new Post();
		p.id = s.nextId();
		p.from = r.me.id;
		p.to = to == null ? 0 : to.id;
		p.fields.putAll(r.params);
		p.fields.remove("user_id");
		p.fields.remove("access_key");
		for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
			String url = s.saveFile("photo", r.fileNames.get(f.getKey()), f.getValue());
			p.images.add(to == r.me ? s.addPhoto(r.me, url) : url);
		}
		p.date = System.currentTimeMillis();
		mPosts.put(p.id, p);
		return ok();
	}

	/** A comment on a post (news_id) or a reply to a comment on one (reply_id). */
	private Object reply(Request r) {
		Reply parent = mReplies.get(r.getInt("reply_id", 0));
		int news = parent != null && parent.news != 0 ? parent.news : r.getInt("news_id", 0);
		if (!mPosts.containsKey(news))
			return fail(101, "This post does not exist.");
		Reply c = newReply(r);
		if (c == null)
			return noContents();
		c.news = news;
		c.parent = parent == null ? 0 : parent.id;
		mReplies.put(c.id, c);
		return ok();
	}
}
