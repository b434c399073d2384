// Replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.renvanex.swear.server.Store.User;

/** Relations (Relation-*), user search (Search-*), Feedback-add and the recommendations (Fragment-*). */
public class SocialApi {

	static void register(Map<String, Api> m) {
		m.put("Relation-add", SocialApi::add);
		m.put("Relation-del", SocialApi::del);
		m.put("Relation-getAList", c -> list(c, 'A'));
		m.put("Relation-getBList", c -> list(c, 'B'));
		m.put("Relation-getABList", c -> list(c, 'M'));
		m.put("Relation-getFrequSuper", SocialApi::frequSuper);
		m.put("Search-user", SocialApi::searchUser);
		m.put("Search-userLot", SocialApi::searchUserLot);
		m.put("Feedback-add", SocialApi::feedback);
		m.put("Fragment-getRecommend", SocialApi::recommend);
		m.put("Fragment-getRecUsers", SocialApi::recUsers);
	}

	private static User other(Call c) throws Fail {
		User me = c.me(), u = UserApi.target(c.p(0));
		if (u == me) {
			throw new Fail(1101, "That is yourself");
		}
		return u;
	}

	static Object add(Call c) throws Fail {
		User me = c.me(), u = other(c);
		if (c.p(1).equals("1")) {
			if (Store.blacklisted(u.id, me.id)) {
				throw new Fail(1102, "This user does not accept you as a follower");
			}
			Store.edge(Store.blacks, me.id, u.id, false);
			if (Store.edge(Store.follows, me.id, u.id, true)) {
				Store.message(u.id, me.id, 4, null);
			}
		} else if (c.p(1).equals("4")) {
			Store.edge(Store.blacks, me.id, u.id, true);
			Store.edge(Store.follows, me.id, u.id, false);
			Store.edge(Store.follows, u.id, me.id, false);
		} else {
			throw new Fail(1, "Unknown relation type: " + c.p(1));
		}
		return Store.obj("relation", Store.relation(me, u));
	}

	static Object del(Call c) throws Fail {
		User me = c.me(), u = other(c);
		if (c.p(1).equals("1")) {
			Store.edge(Store.follows, me.id, u.id, false);
		} else if (c.p(1).equals("4")) {
			Store.edge(Store.blacks, me.id, u.id, false);
		} else {
			throw new Fail(1, "Unknown relation type: " + c.p(1));
		}
		return Store.obj("relation", Store.relation(me, u));
	}

	private static List<User> mutual(String uid) {
		List<User> l = new ArrayList<User>();
		for (User u : Store.outgoing(Store.follows, uid)) {
			if (Store.follows(u.id, uid)) {
				l.add(u);
			}
		}
		return l;
	}

	/** Page (1-based) of size rows of l, as user objects seen by viewer. */
	static JSONArray page(List<User> l, int page, int size, User viewer, List<JSONObject> extra) {
		JSONArray rows = new JSONArray();
		for (int i = Math.max(0, (page - 1) * size); i < l.size() && i < page * size; i++) {
			rows.put(extra != null ? extra.get(i) : Store.userJson(l.get(i), viewer));
		}
		return rows;
	}

	/** A = whom the user follows (P4 "4": whom the user blacklisted), B = the user's followers, M = mutual. */
	static Object list(Call c, char which) throws Fail {
		User me = c.me(), owner = c.p(0).equals("") ? me : UserApi.target(c.p(0));
		List<User> l;
		if (which == 'A' && c.p(3).equals("4")) {
			if (owner != me) {
				throw new Fail(1, "Only your own blacklist can be seen");
			}
			l = Store.outgoing(Store.blacks, owner.id);
		} else if (which == 'A') {
			l = Store.outgoing(Store.follows, owner.id);
		} else if (which == 'B') {
			l = Store.followers(owner.id);
		} else {
			l = mutual(owner.id);
		}
		int page = Math.max(1, c.pInt(1, 1)), size = Math.max(1, c.pInt(2, 20));
		return Store.obj("total_rows", l.size(), "total_pages", (l.size() + size - 1) / size,
				"A_num", Store.outgoing(Store.follows, owner.id).size(), "B_num", Store.followers(owner.id).size(),
				"AB_num", mutual(owner.id).size(), "timestamp", (int) Store.version(), "rows", page(l, page, size, me, null));
	}

	/** The users the caller invited most often to supervise a swear. */
	static Object frequSuper(Call c) throws Fail {
		User me = c.me();
		Map<String, Integer> counts = Store.invited.get(me.id);
		List<User> l = new ArrayList<User>();
		if (counts != null) {
			for (String id : counts.keySet()) {
				User u = Store.user(id);
				if (u != null && !Store.blacklisted(me.id, id) && !Store.blacklisted(id, me.id)) {
					l.add(u);
				}
			}
			Collections.sort(l, (a, b) -> counts.get(b.id) - counts.get(a.id));
		}
		return page(l, 1, 10, me, null);
	}

	static Object searchUser(Call c) throws Fail {
		User me = c.me();
		String key = c.p(0).trim().toLowerCase();
		List<User> exact = new ArrayList<User>(), l = new ArrayList<User>();
		if (!key.equals("")) {
			for (User u : Store.users.values()) {
				if (u == me || u.nickname.equals("") && !u.id.equals(key)) {
					continue;
				}
				if (u.nickname.toLowerCase().equals(key) || u.id.equals(key)) {
					exact.add(u);
				} else if (u.nickname.toLowerCase().contains(key)) {
					l.add(u);
				}
			}
		}
		l.addAll(0, exact);
		int page = Math.max(1, c.pInt(1, 1)), size = Math.max(1, c.pInt(2, 20));
		return Store.obj("total_rows", l.size(), "total_pages", (l.size() + size - 1) / size,
				"rows", page(l, page, size, me, null));
	}

	static void locate(User u, double lat, double lon) {
		u.lat = lat;
		u.lon = lon;
		u.posTime = Store.now();
		u.located = true;
	}

	/** Metres between two positions (haversine). */
	static double dist(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Users near (P1 lat, P2 lon), nearest first; P5 sex filter ("0" all), P6 "1" records the caller's position. */
	static Object searchUserLot(Call c) throws Fail {
		User me = c.me();
		double lat, lon;
		try {
			lat = Double.parseDouble(c.p(0));
			lon = Double.parseDouble(c.p(1));
		} catch (NumberFormatException e) {
			throw new Fail(1, "Bad position");
		}
		if (!c.p(5).equals("0")) {
			locate(me, lat, lon);
		}
		String sex = c.p(4);
		List<User> l = new ArrayList<User>();
		for (User u : Store.users.values()) {
			if (u != me && u.located && !Store.blacklisted(me.id, u.id) && !Store.blacklisted(u.id, me.id)
					&& (sex.equals("") || sex.equals("0") || sex.equals(u.sex))) {
				l.add(u);
			}
		}
		Collections.sort(l, (a, b) -> Double.compare(dist(lat, lon, a.lat, a.lon), dist(lat, lon, b.lat, b.lon)));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (User u : l) {
			JSONObject o = Store.userJson(u, me);
			Store.put(o, "dist", Math.round(dist(lat, lon, u.lat, u.lon)));
			Store.put(o, "locality_time", u.posTime);
			rows.add(o);
		}
		int page = Math.max(1, c.pInt(2, 1)), size = Math.max(1, c.pInt(3, 20));
		return Store.obj("total_rows", l.size(), "total_pages", (l.size() + size - 1) / size,
				"rows", page(l, page, size, me, rows));
	}

	static Object feedback(Call c) throws Fail {
		User me = c.me();
		if (c.p(0).trim().equals("")) {
			throw new Fail(1, "Please write your feedback first");
		}
		Store.feedback.add(Store.obj("sdid", me.id, "content", c.p(0), "sdk", c.p(1), "model", c.p(2), "version", c.p(3),
				"time", Store.now()));
		return "Thank you for your feedback";
	}

	/** The recommended apps of the seed for the platform P1. */
	static Object recommend(Call c) throws Fail {
		c.me();
		JSONArray apps = Seed.get("apps"), out = new JSONArray();
		for (int i = 0; i < apps.length(); i++) {
			JSONObject a = apps.optJSONObject(i);
			if (a != null && (c.p(0).equals("") || a.optString("platform", c.p(0)).equals(c.p(0)))) {
				out.put(Store.obj("name", a.optString("name"), "icon", a.optString("icon"), "link", a.optString("link"),
						"desc", a.optString("desc")));
			}
		}
		return out;
	}

	/** Users the caller does not follow yet, highest score first. */
	static Object recUsers(Call c) throws Fail {
		User me = c.me();
		List<User> l = new ArrayList<User>();
		for (User u : Store.users.values()) {
			if (u != me && !u.nickname.equals("") && !Store.follows(me.id, u.id) && !Store.blacklisted(me.id, u.id)
					&& !Store.blacklisted(u.id, me.id)) {
				l.add(u);
			}
		}
		Collections.sort(l, (a, b) -> b.score - a.score);
		int page = Math.max(1, c.pInt(0, 1)), size = Math.max(1, c.pInt(1, 50));
		return Store.obj("total_rows", l.size(), "total_pages", (l.size() + size - 1) / size,
				"rows", page(l, page, size, me, null));
	}
}
