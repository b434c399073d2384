// Part of the replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Weibo- methods: swears ("weibo"), their proof images, alarms, supervisors, the swear lists,
 * counters and rankings. Data in memory, guarded by Store.class (SwearServer runs every call under it).
 */
public class SwearApi {
	/** End time stored for "0" (forever) and "100" (lifetime): 2100-01-01. */
	static final long FOREVER = 4102444800L;
	static final int PAGE = 20;
	static final int SCORE_CREATE = 5, SCORE_PROOF = 2, SCORE_KEPT = 10, SCORE_BROKEN = -5;
	/** How many users each ranking of Weibo-getTalent lists; they also wear the badge. */
	static final int RANK_SIZE = 20;

	/** A swear (parent == null) or a proof image posted under the swear parent. */
	static class Weibo {
		String id, owner, parent;
		String content = "", punish = "", privacy = "0", img;
		long ctime, etime, utime;
		/** Swear: 1 = daily check-in mode. */
		int punchMode;
		/** Proof: the time of the day it proves (0 = none). */
		long punchTime;
		/** 0 running, 1 kept, -1 broken. */
		int status;
		int isDelete;
		boolean share;
		/** Alarm: time (s) and repeat type; type null = never set, "0" = off. */
		String alarmTime = "", alarmType;
		/** Invited supervisors: sdid -> "0" invited, "1" accepted. */
		final LinkedHashMap<String, String> invite = new LinkedHashMap<String, String>();
		/** Set once the end of a running swear has been told to its owner and supervisors. */
		boolean endTold;
	}

	/** An entry of Feed-get: a new swear (weibo/0), a proof (weibo/1) or an announced result. */
	static class Feed {
		long id;
		String actor, module, retransmit, weiboId, proofId, content;
		long ctime;
	}

	/** A gift given to a swear. */
	static class Given {
		String weiboId, sender, name, thumb;
		int giftId;
		long ctime;
	}

	static final LinkedHashMap<String, Weibo> weibos = new LinkedHashMap<String, Weibo>();
	static final List<Feed> feeds = new ArrayList<Feed>();
	static final List<Given> gifts = new ArrayList<Given>();
	private static long nextWeibo = 1, nextFeed = 1;

	/** Clears this part's data (swears, proofs, feed, gifts, comments, badges); Store.reset ends with it. */
	public static void reset() {
		synchronized (Store.class) {
			weibos.clear();
			feeds.clear();
			gifts.clear();
			nextWeibo = 1;
			nextFeed = 1;
			CommentApi.reset();
			TopicApi.reset();
			for (Store.User u : Store.users.values()) {
				u.talent.clear();
			}
		}
	}

	public static void register(Map<String, Api> m) {
		Store.msgAction = SwearApi::msgAction;
		put(m, "Weibo-create", SwearApi::create);
		put(m, "Weibo-get", SwearApi::get);
		put(m, "Weibo-getnew", SwearApi::getNew);
		put(m, "Weibo-gethot", SwearApi::getHot);
		put(m, "Weibo-getWeiboById", SwearApi::getById);
		put(m, "Weibo-getimg", SwearApi::getImg);
		put(m, "Weibo-addimg", SwearApi::addImg);
		put(m, "Weibo-delete", SwearApi::delete);
		put(m, "Weibo-finish", SwearApi::finish);
		put(m, "Weibo-addNotifications", SwearApi::addNotifications);
		put(m, "Weibo-getNotifications", SwearApi::getNotifications);
		put(m, "Weibo-updateInvite", SwearApi::updateInvite);
		put(m, "Weibo-getsup", SwearApi::getSup);
		put(m, "Weibo-getTalent", SwearApi::getTalent);
		put(m, "Weibo-getStat", SwearApi::getStat);
		put(m, "Weibo-getPunish", c -> {
			c.me();
			JSONArray r = new JSONArray();
			JSONArray s = Seed.get("punishments");
			for (int i = 0; i < s.length(); i++) {
				// the client joins them with '#' and splits again
				r.put(s.optString(i).replace("#", ""));
			}
			return r;
		});
	}

	/** Msg-setStatus answers to invitations (type 1) and to ended swears (type 5) change the swear. */
	static void msgAction(Store.Msg m, Store.User me, String op) throws Fail {
		JSONObject wj = m.fields.optJSONObject("weibo");
		String id = wj == null ? "" : wj.optString("weibo_id");
		if (m.type == 1 && op.equals("11") && !acceptInvite(id, me.id)) {
			throw new Fail(1, "This invitation has expired");
		} else if (m.type == 1 && op.equals("10")) {
			Weibo w = swear(id);
			if (w != null && "0".equals(w.invite.get(me.id))) {
				w.invite.remove(me.id);
			}
		} else if (m.type == 5 && (op.equals("11") || op.equals("9")) && !verdict(id, me.id, op.equals("11") ? 1 : -1)) {
			throw new Fail(1, "This swear has already been announced");
		}
		refreshMsgs();
	}

	/** Registers a method of this part (also used by CommentApi and TopicApi). */
	static void put(Map<String, Api> m, String name, Api api) {
		m.put(name, wrap(api));
	}

	/** Every call first tells the ends of swears that ran out, and afterwards brings the badges up to date. */
	private static Api wrap(final Api api) {
		return c -> {
			synchronized (Store.class) {
				sweep();
				try {
					return api.call(c);
				} finally {
					refreshTalent();
					refreshMsgs();
				}
			}
		};
	}

	// ---------------------------------------------------------------- hooks for the other methods

	/**
	 * Tells each swear that ran out without being announced: its owner gets a type-9 message (write how it went)
	 * and a type-5 one (announce success or failure; the app opens type 5 as the reader's own swear). Msg-getList
	 * may call it too.
	 */
	public static void sweep() {
		synchronized (Store.class) {
			long now = Store.now();
			for (Weibo w : weibos.values()) {
				if (w.parent == null && w.isDelete == 0 && w.status == 0 && !w.endTold && w.etime <= now) {
					w.endTold = true;
					Store.message(w.owner, null, 9, msgFields(w, obj("text", "誓言已到期，写下你的感受，宣布结果吧。")));
					Store.message(w.owner, null, 5, msgFields(w, null));
				}
			}
		}
	}

	/** Msg-setStatus accepting a type-1 invitation: uid becomes a supervisor of the swear; false if not invited. */
	static boolean acceptInvite(String weiboId, String uid) {
		synchronized (Store.class) {
			Weibo w = swear(weiboId);
			if (w == null || w.isDelete != 0 || !w.invite.containsKey(uid)) {
				return false;
			}
			w.invite.put(uid, "1");
			refreshTalent();
			return true;
		}
	}

	/**
	 * Msg-setStatus on a type-5 message: the owner announces the swear kept (1) or broken (-1), and its
	 * supervisors hear of it as from Weibo-finish. Returns false when the swear is gone, not uid's, or already announced.
	 */
	static boolean verdict(String weiboId, String uid, int status) {
		synchronized (Store.class) {
			Weibo w = swear(weiboId);
			if (w == null || w.isDelete != 0 || !uid.equals(w.owner) || w.status != 0
					|| (status != 1 && status != -1)) {
				return false;
			}
			announce(w, status);
			for (String s : supervisors(w)) {
				Store.message(s, uid, 6, msgFields(w, null));
			}
			refreshTalent();
			return true;
		}
	}

	/** Brings the "weibo" of every message up to date with its swear (status, counts); a deleted swear loses it. */
	static void refreshMsgs() {
		for (Store.Msg m : Store.msgs) {
			JSONObject wj = m.fields.optJSONObject("weibo");
			Weibo w = wj == null ? null : weibos.get(wj.optString("weibo_id"));
			if (w != null && w.isDelete == 1) {
				m.fields.remove("weibo");
			} else if (w != null) {
				Store.put(m.fields, "weibo", msgWeibo(w));
			}
		}
	}

	// ---------------------------------------------------------------- Weibo- methods

	static Object create(Call c) throws Fail {
		Store.User me = c.me();
		String content = c.p(0).trim();
		if (content.equals("")) {
			throw new Fail(1, "Please write your swear");
		}
		String end = c.p(3).trim();
		long etime;
		if (end.equals("0") || end.equals("100")) {
			etime = FOREVER;
		} else {
			try {
				etime = Long.parseLong(end);
			} catch (NumberFormatException e) {
				throw new Fail(1, "Please choose when the swear ends");
			}
		}
		String privacy = c.p(5);
		if (!privacy.equals("1") && !privacy.equals("2")) {
			privacy = "0";
		}
		Weibo w = new Weibo();
		w.id = String.valueOf(nextWeibo++);
		w.owner = me.id;
		w.content = content;
		w.ctime = w.utime = Store.now();
		w.etime = etime;
		w.privacy = privacy;
		w.punish = given(c.p(6)) ? c.p(6) : "";
		w.share = c.p(7).equals("1");
		w.punchMode = c.p(9).equals("1") ? 1 : 0;
		w.img = firstPath(c.p(2));
		JSONArray alarm = array(c.p(8));
		if (alarm.length() >= 2 && !alarm.optString(0).equals("")) {
			w.alarmTime = alarm.optString(0);
			w.alarmType = alarm.optString(1);
		}
		weibos.put(w.id, w);
		JSONArray sd = array(c.p(4));
		for (int i = 0; i < sd.length(); i++) {
			invite(w, sd.optString(i).trim());
		}
		addFeed(me.id, "weibo", "0", w.id, null, w.content);
		Store.score(me, SCORE_CREATE, "New swear");
		return obj("weibo_id", w.id, "score_earn", SCORE_CREATE, "score", me.score);
	}

	static Object get(Call c) throws Fail {
		Store.User me = c.me();
		String uid = c.p(0).equals("") ? me.id : c.p(0);
		long cursor = num(c.p(1));
		String flag = c.p(3), status = c.p(4);
		JSONArray r = new JSONArray();
		for (Weibo w : newest()) {
			if (r.length() >= PAGE) {
				break;
			}
			if (w.parent == null && w.owner.equals(uid) && w.isDelete == 0 && (cursor == 0 || num(w.id) < cursor)
					&& canSee(w, me) && filter(w, flag, status)) {
				r.put(swearJson(w, me));
			}
		}
		return r;
	}

	static Object getNew(Call c) throws Fail {
		Store.User me = c.me();
		List<Weibo> l = new ArrayList<Weibo>();
		for (Weibo w : newest()) {
			if (listed(w, me)) {
				l.add(w);
			}
		}
		return page(l, me, c, 0, "total");
	}

	static Object getHot(Call c) throws Fail {
		Store.User me = c.me();
		List<Weibo> l = new ArrayList<Weibo>();
		for (Weibo w : newest()) {
			if (listed(w, me)) {
				l.add(w);
			}
		}
		// most commented, gifted and proved first; the newer first among equals (the sort is stable)
		Collections.sort(l, new Comparator<Weibo>() {
			@Override
			public int compare(Weibo a, Weibo b) {
				return Integer.compare(heat(b), heat(a));
			}
		});
		return page(l, me, c, 0, "total");
	}

	static Object getById(Call c) throws Fail {
		Store.User me = c.me();
		Weibo w = visibleSwear(c.p(1), me);
		JSONObject o = swearJson(w, me);
		JSONArray inv = new JSONArray();
		for (Map.Entry<String, String> e : w.invite.entrySet()) {
			Store.User u = Store.user(e.getKey());
			if (u != null) {
				JSONObject j = Store.userJson(u, me);
				Store.put(j, "status", e.getValue());
				inv.put(j);
			}
		}
		Store.put(o, "invite", inv);
		return o;
	}

	static Object getImg(Call c) throws Fail {
		Store.User me = c.me();
		Weibo w = visibleSwear(c.p(1), me);
		JSONArray r = new JSONArray();
		for (Weibo p : weibos.values()) {
			if (w.id.equals(p.parent) && p.isDelete == 0) {
				r.put(proofJson(p));
			}
		}
		return r;
	}

	static Object addImg(Call c) throws Fail {
		Store.User me = c.me();
		Weibo w = visibleSwear(c.p(2), me);
		if (!w.owner.equals(me.id)) {
			throw new Fail(1, "Only the owner of a swear can add proof to it");
		}
		String img = firstPath(c.p(1));
		if (img == null) {
			throw new Fail(1, "Please choose a picture");
		}
		long now = Store.now();
		String day = c.p(3).trim();
		long punch = now;
		boolean today = true;
		if (given(day)) {
			try {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
				f.setLenient(false);
				Calendar cal = Calendar.getInstance();
				cal.setTime(f.parse(day));
				today = day.equals(f.format(new java.util.Date(now * 1000)));
				cal.set(Calendar.HOUR_OF_DAY, 12);
				punch = today ? now : cal.getTimeInMillis() / 1000;
			} catch (ParseException e) {
				throw new Fail(1, "Bad date: " + day);
			}
		}
		// the score is earned by the first proof of a day, and only on that day
		boolean first = true;
		for (Weibo p : weibos.values()) {
			if (w.id.equals(p.parent) && p.isDelete == 0 && sameDay(p.ctime, now) && sameDay(p.punchTime, now)) {
				first = false;
			}
		}
		Weibo p = new Weibo();
		p.id = String.valueOf(nextWeibo++);
		p.owner = me.id;
		p.parent = w.id;
		p.content = c.p(0);
		p.img = img;
		p.ctime = p.utime = now;
		p.etime = w.etime;
		p.punchTime = punch;
		p.privacy = w.privacy;
		weibos.put(p.id, p);
		w.utime = now;
		addFeed(me.id, "weibo", "1", w.id, p.id, p.content);
		int earn = today && first ? SCORE_PROOF : 0;
		Store.score(me, earn, "Proof picture");
		return obj("score_earn", earn, "score", me.score);
	}

	static Object delete(Call c) throws Fail {
		Store.User me = c.me();
		Weibo w = weibos.get(c.p(0));
		if (w == null || w.isDelete == 1) {
			throw new Fail(5001, "This swear has been deleted");
		}
		if (!w.owner.equals(me.id)) {
			throw new Fail(1, "You can only delete your own swears and proofs");
		}
		w.isDelete = 1;
		w.utime = Store.now();
		return "Deleted";
	}

	static Object finish(Call c) throws Fail {
		Store.User me = c.me();
		Weibo w = visibleSwear(c.p(0), me);
		if (!w.owner.equals(me.id)) {
			throw new Fail(300109, "Only the owner of a swear can announce it");
		}
		if (w.status != 0) {
			throw new Fail(300108, "This swear has already been announced");
		}
		int status;
		if (c.p(1).equals("1")) {
			status = 1;
		} else if (c.p(1).equals("-1")) {
			status = -1;
		} else {
			throw new Fail(1, "Unknown result: " + c.p(1));
		}
		int earn = announce(w, status);
		// the supervisors hear of it
		w.endTold = true;
		for (String s : supervisors(w)) {
			Store.message(s, me.id, 6, msgFields(w, null));
		}
		return obj("score_earn", earn, "score", me.score);
	}

	static Object addNotifications(Call c) throws Fail {
		Store.User me = c.me();
		Weibo w = visibleSwear(c.p(1), me);
		if (!w.owner.equals(me.id)) {
			throw new Fail(1, "Only the owner of a swear can set its alarm");
		}
		JSONArray a = array(c.p(2));
		if (a.length() >= 2 && !a.optString(0).equals("") && !a.optString(1).equals("")) {
			w.alarmTime = a.optString(0);
			w.alarmType = a.optString(1);
		} else if (w.alarmType != null) {
			w.alarmType = "0";
		}
		return "Saved";
	}

	static Object getNotifications(Call c) throws Fail {
		Store.User me = c.me();
		JSONArray r = new JSONArray();
		for (Weibo w : weibos.values()) {
			if (w.parent == null && w.owner.equals(me.id) && w.isDelete == 0 && alarmOn(w)) {
				r.put(obj("weibo_id", w.id, "content", w.content, "punch", w.punchMode, "notifications",
						new JSONArray().put(w.alarmTime).put(w.alarmType)));
			}
		}
		return r;
	}

	static Object updateInvite(Call c) throws Fail {
		Store.User me = c.me();
		Weibo w = visibleSwear(c.p(0), me);
		if (!w.owner.equals(me.id)) {
			throw new Fail(1, "Only the owner of a swear can choose its supervisors");
		}
		JSONArray a = array(c.p(1));
		List<String> keep = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			keep.add(a.optString(i).trim());
		}
		w.invite.keySet().retainAll(keep);
		for (String s : keep) {
			invite(w, s);
		}
		return "Saved";
	}

	static Object getSup(Call c) throws Fail {
		Store.User me = c.me();
		String cur = c.p(0);
		long cursor = num(cur.contains("|") ? cur.substring(cur.indexOf('|') + 1) : cur);
		JSONArray r = new JSONArray();
		for (Weibo w : newest()) {
			if (r.length() >= PAGE) {
				break;
			}
			if (w.parent == null && w.isDelete == 0 && "1".equals(w.invite.get(me.id))
					&& (cursor == 0 || num(w.id) < cursor) && filter(w, c.p(2), c.p(3))) {
				r.put(swearJson(w, me));
			}
		}
		return r;
	}

	static Object getStat(Call c) throws Fail {
		Store.User me = c.me();
		String uid = c.p(0).equals("") ? me.id : c.p(0);
		int total = 0, ongoing = 0, expired = 0, finished = 0, failed = 0;
		long now = Store.now();
		for (Weibo w : weibos.values()) {
			if (w.parent == null && w.owner.equals(uid) && w.isDelete == 0 && canSee(w, me)) {
				total++;
				if (w.status == 1) {
					finished++;
				} else if (w.status == -1) {
					failed++;
				} else if (w.etime > now) {
					ongoing++;
				} else {
					expired++;
				}
			}
		}
		return obj("total", total, "ongoing", ongoing, "expired", expired, "finished", finished, "failed", failed);
	}

	static Object getTalent(Call c) throws Fail {
		Store.User me = c.me();
		JSONObject r = new JSONObject();
		JSONObject myself = new JSONObject();
		String[] kinds = { "promise", "picture", "superer" };
		for (int k = 0; k < kinds.length; k++) {
			List<Map.Entry<String, Integer>> rank = ranking(k);
			JSONArray l = new JSONArray();
			int mine = 0, myRank = 0;
			for (int i = 0; i < rank.size(); i++) {
				Map.Entry<String, Integer> e = rank.get(i);
				if (i < RANK_SIZE) {
					l.put(rankJson(Store.user(e.getKey()), kinds[k], e.getValue(), me));
				}
				if (e.getKey().equals(me.id)) {
					mine = e.getValue();
					myRank = i + 1;
				}
			}
			Store.put(r, kinds[k], l);
			JSONObject m = rankJson(me, kinds[k], mine, me);
			Store.put(m, "rank", myRank);
			Store.put(myself, kinds[k], m);
		}
		Store.put(r, "myself", myself);
		return r;
	}

	// ---------------------------------------------------------------- swears

	/** Swears and proofs, newest first. */
	static List<Weibo> newest() {
		List<Weibo> l = new ArrayList<Weibo>(weibos.values());
		Collections.reverse(l);
		return l;
	}

	/** The swear id, or null. */
	static Weibo swear(String id) {
		Weibo w = weibos.get(id == null ? "" : id.trim());
		return w != null && w.parent == null ? w : null;
	}

	/** The swear id, not deleted and visible to viewer; else 5001 (gone) or 2004 (private). */
	static Weibo visibleSwear(String id, Store.User viewer) throws Fail {
		Weibo w = swear(id);
		if (w == null || w.isDelete == 1) {
			throw new Fail(5001, "This swear has been deleted");
		}
		if (!canSee(w, viewer)) {
			throw new Fail(2004, "This swear is private");
		}
		return w;
	}

	/**
	 * Privacy: "0" everyone, "1" the owner's mutual friends and supervisors, "2" the supervisors (invited ones
	 * too, so that they can read what they are asked to supervise). Nobody the owner blacklisted sees it.
	 */
	static boolean canSee(Weibo w, Store.User viewer) {
		if (viewer == null) {
			return w.privacy.equals("0");
		}
		if (viewer.id.equals(w.owner)) {
			return true;
		}
		if (Store.blacklisted(w.owner, viewer.id)) {
			return false;
		}
		if (w.privacy.equals("0") || w.invite.containsKey(viewer.id)) {
			return true;
		}
		return w.privacy.equals("1") && Store.follows(w.owner, viewer.id) && Store.follows(viewer.id, w.owner);
	}

	/** In the public lists (newest, hot, topics, themes): a public swear not deleted. */
	static boolean listed(Weibo w, Store.User viewer) {
		return w.parent == null && w.isDelete == 0 && w.privacy.equals("0") && canSee(w, viewer);
	}

	/** MyPage's filters: flag "1" running, "2" expired; status "1" kept, "-1" broken. */
	static boolean filter(Weibo w, String flag, String status) {
		if (flag.equals("1") || flag.equals("2")) {
			return w.status == 0 && flag(w) == num(flag);
		}
		if (status.equals("1") || status.equals("-1")) {
			return w.status == num(status);
		}
		return true;
	}

	/** 1 running, 2 ran out unannounced, 0 announced. */
	static int flag(Weibo w) {
		return w.status != 0 ? 0 : w.etime > Store.now() ? 1 : 2;
	}

	static int heat(Weibo w) {
		return CommentApi.count(w.id) + giftCount(w.id, 0) + proofCount(w.id);
	}

	/** A page of swears for getnew/gethot and the topic and theme walls: {totalKey, rows}; params from index at. */
	static JSONObject page(List<Weibo> l, Store.User me, Call c, int at, String totalKey) {
		int page = Math.max(1, c.pInt(at, 1));
		int size = c.pInt(at + 1, PAGE);
		size = size < 1 ? PAGE : Math.min(size, 100);
		JSONArray rows = new JSONArray();
		for (int i = (page - 1) * size; i < l.size() && i < page * size; i++) {
			rows.put(swearJson(l.get(i), me));
		}
		return obj(totalKey, l.size(), "rows", rows);
	}

	static int proofCount(String id) {
		int n = 0;
		for (Weibo p : weibos.values()) {
			if (id.equals(p.parent) && p.isDelete == 0) {
				n++;
			}
		}
		return n;
	}

	/** Gifts the swear got: all of them (giftId 0) or those of one kind. */
	static int giftCount(String id, int giftId) {
		int n = 0;
		for (Given g : gifts) {
			if (g.weiboId.equals(id) && (giftId == 0 || g.giftId == giftId)) {
				n++;
			}
		}
		return n;
	}

	static boolean alarmOn(Weibo w) {
		return w.alarmType != null && !w.alarmType.equals("0") && !w.alarmType.equals("");
	}

	/** The swear object of every list; notifications only on viewer's own swears. */
	static JSONObject swearJson(Weibo w, Store.User viewer) {
		Store.User owner = Store.user(w.owner);
		JSONObject o = obj("weibo_id", w.id, "sdid", w.owner, "content", w.content, "ctime", w.ctime, "etime", w.etime,
				"utime", w.utime, "status", w.status, "flag", flag(w), "is_delete", w.isDelete, "punch", w.punchMode,
				"punish", w.punish, "privacy", w.privacy, "comment_total", CommentApi.count(w.id),
				"retransmit_total", proofCount(w.id), "gift_count", giftCount(w.id, 0),
				"gifts", obj("gift_1", giftCount(w.id, 1), "gift_2", giftCount(w.id, 2)));
		attach(o, w.img);
		JSONObject topic = TopicApi.topicMap(w.content);
		if (topic.length() > 0) {
			Store.put(o, "topic", topic);
		}
		if (viewer != null && viewer.id.equals(w.owner) && w.alarmType != null) {
			Store.put(o, "notifications", new JSONArray().put(w.alarmTime).put(w.alarmType));
		}
		if (owner != null) {
			Store.put(o, "info", Store.userJson(owner, viewer));
		}
		return o;
	}

	/** A proof post of Weibo-getimg and of the feed. */
	static JSONObject proofJson(Weibo p) {
		JSONObject o = obj("weibo_id", p.id, "sdid", p.owner, "content", p.content, "ctime", p.ctime, "punch",
				p.punchTime, "is_delete", p.isDelete);
		attach(o, p.img);
		return o;
	}

	/** "attachments" (and "attachment") only when there is an image. */
	static void attach(JSONObject o, String img) {
		if (img != null && !img.equals("")) {
			Store.put(o, "attachments", new JSONArray().put(obj("img", img, "img_360", img, "img_361", img)));
			Store.put(o, "attachment", new JSONArray().put(img));
		}
	}

	/** The "weibo" of a message row. */
	static JSONObject msgWeibo(Weibo w) {
		Store.User owner = Store.user(w.owner);
		JSONObject o = obj("weibo_id", w.id, "content", w.content, "ctime", w.ctime, "etime", w.etime, "status",
				w.status, "flag", flag(w), "sdid", w.owner, "is_delete", w.isDelete, "punch", w.punchMode);
		attach(o, w.img);
		if (owner != null) {
			Store.put(o, "nickname", owner.nickname);
			Store.put(o, "avatar_50", owner.avatar);
			Store.put(o, "sex", owner.sex);
			Store.put(o, "banner", owner.banner);
		}
		return o;
	}

	/** The fields of a message about swear w: weibo, owner and, when given, content. */
	static JSONObject msgFields(Weibo w, JSONObject content) {
		JSONObject f = obj("weibo", msgWeibo(w));
		Store.User owner = Store.user(w.owner);
		if (owner != null) {
			Store.put(f, "owner", obj("sdid", owner.id, "nickname", owner.nickname, "avatar_50", owner.avatar, "sex",
					owner.sex, "banner", owner.banner));
		}
		if (content != null) {
			Store.put(f, "content", content);
		}
		return f;
	}

	/** Invites uid to supervise w (a type-1 message), unless already invited, the owner or unknown. */
	static void invite(Weibo w, String uid) {
		if (uid.equals("") || uid.equals(w.owner) || w.invite.containsKey(uid) || Store.user(uid) == null) {
			return;
		}
		w.invite.put(uid, "0");
		Store.message(uid, w.owner, 1, msgFields(w, null));
	}

	/** The accepted supervisors of w. */
	static List<String> supervisors(Weibo w) {
		List<String> l = new ArrayList<String>();
		for (Map.Entry<String, String> e : w.invite.entrySet()) {
			if (e.getValue().equals("1")) {
				l.add(e.getKey());
			}
		}
		return l;
	}

	/** Sets the result of w, drops its alarm, adds the feed entry and changes the owner's score; returns that change. */
	static int announce(Weibo w, int status) {
		w.status = status;
		w.utime = Store.now();
		if (alarmOn(w)) {
			w.alarmType = "0";
		}
		addFeed(w.owner, "result", "0", w.id, null, status == 1 ? "誓言达成！" : "誓言失败了。");
		int earn = status == 1 ? SCORE_KEPT : SCORE_BROKEN;
		Store.User owner = Store.user(w.owner);
		if (owner != null) {
			Store.score(owner, earn, status == 1 ? "Swear kept" : "Swear broken");
		}
		return earn;
	}

	static void addFeed(String actor, String module, String retransmit, String weiboId, String proofId, String content) {
		Feed f = new Feed();
		f.id = nextFeed++;
		f.actor = actor;
		f.module = module;
		f.retransmit = retransmit;
		f.weiboId = weiboId;
		f.proofId = proofId;
		f.content = content;
		f.ctime = Store.now();
		feeds.add(f);
	}

	// ---------------------------------------------------------------- rankings and badges

	/** Users by count, most first: 0 kept swears, 1 proof pictures, 2 swears supervised. */
	static List<Map.Entry<String, Integer>> ranking(int kind) {
		Map<String, Integer> n = new HashMap<String, Integer>();
		for (Weibo w : weibos.values()) {
			if (w.isDelete != 0) {
				continue;
			}
			if (kind == 0 && w.parent == null && w.status == 1) {
				add(n, w.owner);
			} else if (kind == 1 && w.parent != null && swear(w.parent) != null && swear(w.parent).isDelete == 0) {
				add(n, w.owner);
			} else if (kind == 2 && w.parent == null) {
				for (String s : supervisors(w)) {
					add(n, s);
				}
			}
		}
		List<Map.Entry<String, Integer>> l = new ArrayList<Map.Entry<String, Integer>>();
		for (Map.Entry<String, Integer> e : n.entrySet()) {
			if (Store.user(e.getKey()) != null) {
				l.add(e);
			}
		}
		Collections.sort(l, new Comparator<Map.Entry<String, Integer>>() {
			@Override
			public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
				int d = Integer.compare(b.getValue(), a.getValue());
				return d != 0 ? d : Long.compare(num(a.getKey()), num(b.getKey()));
			}
		});
		return l;
	}

	private static void add(Map<String, Integer> n, String uid) {
		Integer v = n.get(uid);
		n.put(uid, v == null ? 1 : v + 1);
	}

	static JSONObject rankJson(Store.User u, String kind, int count, Store.User viewer) {
		return obj("sdid", u.id, kind + "_talent", count, "info", Store.userJson(u, viewer));
	}

	/** The badges: the users each ranking lists wear its tag. */
	static void refreshTalent() {
		String[] kinds = { "promise", "picture", "superer" };
		for (Store.User u : Store.users.values()) {
			u.talent.clear();
		}
		for (int k = 0; k < kinds.length; k++) {
			List<Map.Entry<String, Integer>> rank = ranking(k);
			for (int i = 0; i < rank.size() && i < RANK_SIZE; i++) {
				Store.user(rank.get(i).getKey()).talent.add(kinds[k]);
			}
		}
		// keep the badge order the same for everyone
		for (Store.User u : Store.users.values()) {
			List<String> t = new ArrayList<String>();
			for (String k : kinds) {
				if (u.talent.contains(k)) {
					t.add(k);
				}
			}
			u.talent.clear();
			u.talent.addAll(t);
		}
	}

	// ---------------------------------------------------------------- small helpers

	static JSONObject obj(Object... kv) {
		return Store.obj(kv);
	}

	/** A param that carries a value: not "", not "null". */
	static boolean given(String s) {
		return s != null && !s.trim().equals("") && !s.trim().equals("null");
	}

	/** A JSON-array param, empty when absent or not an array. */
	static JSONArray array(String s) {
		try {
			return given(s) ? new JSONArray(s) : new JSONArray();
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/** The first non-empty path of a JSON-array param, or null. */
	static String firstPath(String s) {
		JSONArray a = array(s);
		for (int i = 0; i < a.length(); i++) {
			if (!a.optString(i).trim().equals("")) {
				return a.optString(i).trim();
			}
		}
		return null;
	}

	static long num(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static boolean sameDay(long a, long b) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		return f.format(new java.util.Date(a * 1000)).equals(f.format(new java.util.Date(b * 1000)));
	}
}
