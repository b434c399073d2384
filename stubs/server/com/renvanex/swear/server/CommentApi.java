// Part of the replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Comment- methods (comments and replies on a swear) and the Gift- methods (gifts sent to a swear). */
public class CommentApi {
	/** Free gifts (catalogue score 0) a user may send a day. */
	static final int FREE_GIFTS_A_DAY = 5;

	static class Comment {
		String id, weiboId, sender, content;
		/** A reply: the comment replied to and its sender; null on a top-level comment. */
		String parentId, parentSender;
		long ctime;
	}

	static final List<Comment> comments = new ArrayList<Comment>();
	private static long nextComment = 1;

	/** Clears the comments (called by SwearApi.reset). */
	public static void reset() {
		synchronized (Store.class) {
			comments.clear();
			nextComment = 1;
		}
	}

	public static void register(Map<String, Api> m) {
		SwearApi.put(m, "Comment-getPC", CommentApi::getPC);
		SwearApi.put(m, "Comment-addPC", c -> add(c, c.p(2), null));
		SwearApi.put(m, "Comment-relPC", c -> add(c, c.p(3), c.p(2)));
		SwearApi.put(m, "Comment-delPC", CommentApi::delPC);
		SwearApi.put(m, "Gift-get", CommentApi::getGift);
		SwearApi.put(m, "Gift-add", CommentApi::addGift);
		SwearApi.put(m, "Gift-getGifts", c -> {
			c.me();
			JSONArray r = new JSONArray();
			JSONArray s = Seed.get("gifts");
			for (int i = 0; i < s.length(); i++) {
				JSONObject g = s.optJSONObject(i);
				r.put(Store.obj("id", g.optInt("id"), "name", g.optString("name"), "image", g.optString("image"),
						"thumb", g.optString("thumb"), "score", g.optInt("score")));
			}
			return r;
		});
	}

	/** Comments on the swear id. */
	static int count(String weiboId) {
		int n = 0;
		for (Comment x : comments) {
			if (x.weiboId.equals(weiboId)) {
				n++;
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- comments

	/** P1 owner, P2 swear, P3 page, P4 page size: {total_rows, rows} newest first. */
	static Object getPC(Call c) throws Fail {
		Store.User me = c.me();
		SwearApi.Weibo w = SwearApi.visibleSwear(c.p(1), me);
		List<Comment> l = new ArrayList<Comment>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			if (comments.get(i).weiboId.equals(w.id)) {
				l.add(comments.get(i));
			}
		}
		int page = Math.max(1, c.pInt(2, 1)), size = c.pInt(3, SwearApi.PAGE);
		size = size < 1 ? SwearApi.PAGE : Math.min(size, 100);
		JSONArray rows = new JSONArray();
		for (int i = (page - 1) * size; i < l.size() && i < page * size; i++) {
			rows.put(commentJson(l.get(i), me));
		}
		return Store.obj("total_rows", l.size(), "rows", rows);
	}

	/** Comment-addPC (P1 owner, P2 swear, P3 text) and Comment-relPC (P3 the comment replied to, P4 text). */
	static Object add(Call c, String content, String replyTo) throws Fail {
		Store.User me = c.me();
		SwearApi.Weibo w = SwearApi.visibleSwear(c.p(1), me);
		content = content.trim();
		if (content.equals("")) {
			throw new Fail(1, "Please write a comment");
		}
		Comment parent = null;
		if (replyTo != null) {
			parent = find(replyTo);
			if (parent == null || !parent.weiboId.equals(w.id)) {
				throw new Fail(1, "This comment has been deleted");
			}
		}
		Comment x = new Comment();
		x.id = String.valueOf(nextComment++);
		x.weiboId = w.id;
		x.sender = me.id;
		x.content = content;
		x.ctime = Store.now();
		if (parent != null) {
			x.parentId = parent.id;
			x.parentSender = parent.sender;
		}
		comments.add(x);
		JSONObject comment = Store.obj("comment_id", x.id, "content", x.content);
		// the owner hears of every comment of others (type 3; "reply" names whom it answers), the one replied to of the reply (type 7)
		if (!w.owner.equals(me.id) && (parent == null || !w.owner.equals(parent.sender))) {
			JSONObject f = SwearApi.msgFields(w, null);
			Store.put(f, "comment", comment);
			Store.User to = parent == null ? null : Store.user(parent.sender);
			if (to != null && !to.id.equals(me.id)) {
				Store.put(f, "reply", userObj(to));
			}
			Store.message(w.owner, me.id, 3, f);
		}
		if (parent != null && !parent.sender.equals(me.id)) {
			JSONObject f = SwearApi.msgFields(w, null);
			Store.put(f, "comment", comment);
			Store.message(parent.sender, me.id, 7, f);
		}
		return "Sent";
	}

	/** P1 swear, P2 the comment's sender, P3 the comment: by its sender or the swear's owner. */
	static Object delPC(Call c) throws Fail {
		Store.User me = c.me();
		Comment x = find(c.p(2));
		if (x == null || (!c.p(0).equals("") && !x.weiboId.equals(c.p(0).trim()))) {
			throw new Fail(1, "This comment has already been deleted");
		}
		SwearApi.Weibo w = SwearApi.swear(x.weiboId);
		if (!x.sender.equals(me.id) && (w == null || !w.owner.equals(me.id))) {
			throw new Fail(1, "You can only delete your own comments or comments on your swears");
		}
		comments.remove(x);
		return "Deleted";
	}

	static Comment find(String id) {
		for (Comment x : comments) {
			if (x.id.equals(id.trim())) {
				return x;
			}
		}
		return null;
	}

	/** A row of Comment-getPC: parent_id and parent only on a reply. */
	static JSONObject commentJson(Comment x, Store.User viewer) {
		Store.User s = Store.user(x.sender);
		JSONObject o = Store.obj("comment_id", x.id, "content", x.content, "ctime", x.ctime, "sender",
				s != null ? userObj(s) : Store.obj("sdid", x.sender, "nickname", "", "avatar_50", "", "sex", "", "banner", ""));
		if (x.parentId != null) {
			Store.User p = Store.user(x.parentSender);
			Store.put(o, "parent_id", x.parentId);
			Store.put(o, "parent", p != null ? userObj(p)
					: Store.obj("sdid", x.parentSender, "nickname", "", "avatar_50", "", "sex", "", "banner", ""));
		}
		return o;
	}

	static JSONObject userObj(Store.User u) {
		return Store.obj("sdid", u.id, "nickname", u.nickname, "avatar_50", u.avatar, "sex", u.sex, "banner", u.banner);
	}

	// ---------------------------------------------------------------- gifts

	/** P1 swear, P2 page, P3 page size: {total, rows} newest first. */
	static Object getGift(Call c) throws Fail {
		Store.User me = c.me();
		SwearApi.Weibo w = SwearApi.visibleSwear(c.p(0), me);
		List<SwearApi.Given> l = new ArrayList<SwearApi.Given>();
		for (int i = SwearApi.gifts.size() - 1; i >= 0; i--) {
			if (SwearApi.gifts.get(i).weiboId.equals(w.id)) {
				l.add(SwearApi.gifts.get(i));
			}
		}
		int page = Math.max(1, c.pInt(1, 1)), size = c.pInt(2, SwearApi.PAGE);
		size = size < 1 ? SwearApi.PAGE : Math.min(size, 100);
		JSONArray rows = new JSONArray();
		for (int i = (page - 1) * size; i < l.size() && i < page * size; i++) {
			SwearApi.Given g = l.get(i);
			Store.User s = Store.user(g.sender);
			rows.put(Store.obj("gift_id", g.giftId, "gift_name", g.name, "gift_thumb", g.thumb, "sender", g.sender,
					"sender_nickname", s != null ? s.nickname : "", "sender_avatar", s != null ? s.avatar : "", "ctime",
					g.ctime));
		}
		return Store.obj("total", l.size(), "rows", rows);
	}

	/**
	 * P1 swear, P2 its owner, P3 gift id. A gift costs its catalogue score: a free one (score 0) is limited to
	 * FREE_GIFTS_A_DAY a day (3001101), a paid one needs the score (4001101).
	 */
	static Object addGift(Call c) throws Fail {
		Store.User me = c.me();
		SwearApi.Weibo w = SwearApi.visibleSwear(c.p(0), me);
		JSONObject gift = null;
		JSONArray cat = Seed.get("gifts");
		for (int i = 0; i < cat.length(); i++) {
			if (String.valueOf(cat.optJSONObject(i).optInt("id")).equals(c.p(2).trim())) {
				gift = cat.optJSONObject(i);
			}
		}
		if (gift == null) {
			throw new Fail(1, "Unknown gift: " + c.p(2));
		}
		int cost = gift.optInt("score");
		long now = Store.now();
		if (cost == 0) {
			int today = 0;
			for (SwearApi.Given g : SwearApi.gifts) {
				if (g.sender.equals(me.id) && free(g.giftId) && SwearApi.sameDay(g.ctime, now)) {
					today++;
				}
			}
			if (today >= FREE_GIFTS_A_DAY) {
				throw new Fail(3001101, "Today's free gifts are used up");
			}
		} else if (me.score < cost) {
			throw new Fail(c.p(3).equals("1") ? 4001102 : 4001101, "Not enough score: " + gift.optString("name")
					+ " costs " + cost + ", you have " + me.score + ". Keep your swears to earn more.");
		}
		SwearApi.Given g = new SwearApi.Given();
		g.weiboId = w.id;
		g.sender = me.id;
		g.giftId = gift.optInt("id");
		g.name = gift.optString("name");
		g.thumb = gift.optString("thumb");
		g.ctime = now;
		SwearApi.gifts.add(g);
		Store.score(me, -cost, "Gift: " + g.name);
		if (!w.owner.equals(me.id)) {
			JSONObject f = SwearApi.msgFields(w, null);
			Store.put(f, "gift", Store.obj("msg_text", gift.optString("msg_text", g.name)));
			Store.message(w.owner, me.id, 8, f);
		}
		return Store.obj("score_earn", -cost, "score", me.score);
	}

	/** A catalogue gift that costs nothing. */
	static boolean free(int giftId) {
		JSONArray cat = Seed.get("gifts");
		for (int i = 0; i < cat.length(); i++) {
			if (cat.optJSONObject(i).optInt("id") == giftId) {
				return cat.optJSONObject(i).optInt("score") == 0;
			}
		}
		return false;
	}
}
