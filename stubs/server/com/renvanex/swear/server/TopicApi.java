// Part of the replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Topic- and Themeswall- methods (topics and theme walls from the seed, their swears found by "#tag#" and
 * keywords) and Feed-get (what the caller and the users they follow did).
 */
public class TopicApi {
	/** Topic id prefix of a "#tag#" that is no seed topic (a plain hashtag, type "0"). */
	static final String TAG = "tag_";

	/** Puts the seed images back after Store.reset emptied the images (called by SwearApi.reset). */
	public static void reset() {
		synchronized (Store.class) {
			seedImages();
		}
	}

	public static void register(Map<String, Api> m) {
		SwearApi.put(m, "Topic-get", TopicApi::get);
		SwearApi.put(m, "Topic-getExp", TopicApi::getExp);
		SwearApi.put(m, "Topic-getTopicWeibo", TopicApi::getTopicWeibo);
		SwearApi.put(m, "Themeswall-getThemes", TopicApi::getThemes);
		SwearApi.put(m, "Themeswall-getList", TopicApi::getList);
		SwearApi.put(m, "Feed-get", TopicApi::feed);
		synchronized (Store.class) {
			seedImages();
		}
	}

	// ---------------------------------------------------------------- topics

	/** The running topics: {total, rows}. */
	static Object get(Call c) throws Fail {
		c.me();
		JSONArray rows = new JSONArray();
		for (JSONObject t : topics(true)) {
			rows.put(topicRow(t));
		}
		return Store.obj("total", rows.length(), "rows", rows);
	}

	/**
	 * All topics: page 1 lists the running ones, then the ended ones, 20 a page; "total" = the ended rows of this
	 * page, as the client draws the last "total" rows as ended.
	 */
	static Object getExp(Call c) throws Fail {
		c.me();
		int page = Math.max(1, c.pInt(0, 1)), size = c.pInt(1, SwearApi.PAGE);
		size = size < 1 ? SwearApi.PAGE : size;
		JSONArray rows = new JSONArray();
		if (page == 1) {
			for (JSONObject t : topics(true)) {
				rows.put(topicRow(t));
			}
		}
		List<JSONObject> ended = topics(false);
		int n = 0;
		for (int i = (page - 1) * size; i < ended.size() && i < page * size; i++) {
			rows.put(topicRow(ended.get(i)));
			n++;
		}
		return Store.obj("total", n, "rows", rows);
	}

	/** P1 topic id, P2 page, P3 page size: the topic's header and the public swears holding its "#tag#". */
	static Object getTopicWeibo(Call c) throws Fail {
		Store.User me = c.me();
		String id = c.p(0).trim();
		JSONObject t = topic(id);
		String tag;
		JSONObject info;
		if (t != null) {
			tag = t.optString("tag");
			info = Store.obj("type", "1", "tag", tag, "jump_url", t.optString("jump_url"), "topic_id",
					t.optString("topic_id"), "topic_img", t.optJSONObject("topic_img"), "topic_data",
					t.optJSONObject("topic_data"));
		} else if (id.startsWith(TAG) && id.length() > TAG.length()) {
			tag = id.substring(TAG.length());
			info = Store.obj("type", "0", "tag", tag);
		} else {
			throw new Fail(1, "This topic does not exist");
		}
		List<SwearApi.Weibo> l = new ArrayList<SwearApi.Weibo>();
		for (SwearApi.Weibo w : SwearApi.newest()) {
			if (SwearApi.listed(w, me) && tags(w.content).contains(tag.toLowerCase(Locale.ROOT))) {
				l.add(w);
			}
		}
		JSONObject r = SwearApi.page(l, me, c, 1, "total");
		Store.put(r, "info", info);
		return r;
	}

	/** The "topic" of a swear: each "#tag#" of content (lower case) -> its topic id. */
	static JSONObject topicMap(String content) {
		JSONObject o = new JSONObject();
		for (String tag : tags(content)) {
			String id = TAG + tag;
			for (JSONObject t : topics(null)) {
				if (t.optString("tag").toLowerCase(Locale.ROOT).equals(tag)) {
					id = t.optString("topic_id");
				}
			}
			Store.put(o, tag, id);
		}
		return o;
	}

	/** The "#tag#" marks of content, lower case, paired as the client pairs them. */
	static List<String> tags(String content) {
		List<String> l = new ArrayList<String>();
		int start = -1;
		for (int i = 0; i < content.length(); i++) {
			if (content.charAt(i) == '#') {
				if (start < 0) {
					start = i + 1;
				} else {
					String tag = content.substring(start, i).trim().toLowerCase(Locale.ROOT);
					if (!tag.equals("") && !l.contains(tag)) {
						l.add(tag);
					}
					start = -1;
				}
			}
		}
		return l;
	}

	/** The seed topics: running ones, ended ones, or all (null). */
	static List<JSONObject> topics(Boolean running) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray s = Seed.get("topics");
		for (int i = 0; i < s.length(); i++) {
			JSONObject t = s.optJSONObject(i);
			if (t != null && (running == null || t.optBoolean("running") == running)) {
				l.add(t);
			}
		}
		return l;
	}

	static JSONObject topic(String id) {
		for (JSONObject t : topics(null)) {
			if (t.optString("topic_id").equals(id)) {
				return t;
			}
		}
		return null;
	}

	static JSONObject topicRow(JSONObject t) {
		return Store.obj("topic_id", t.optString("topic_id"), "topic_name", t.optString("topic_name"), "topic_img",
				t.optJSONObject("topic_img"), "topic_data", t.optJSONObject("topic_data"));
	}

	// ---------------------------------------------------------------- theme walls

	/** The theme walls, by "pos". */
	static Object getThemes(Call c) throws Fail {
		c.me();
		List<JSONObject> l = themes();
		JSONArray r = new JSONArray();
		for (JSONObject t : l) {
			r.put(Store.obj("id", t.optString("id"), "pos", t.optInt("pos"), "theme", t.optString("theme"), "pic",
					t.optString("pic")));
		}
		return r;
	}

	/** P1 theme id, P2 page, P3 page size: the public swears holding one of the theme's keywords. */
	static Object getList(Call c) throws Fail {
		Store.User me = c.me();
		JSONObject theme = null;
		for (JSONObject t : themes()) {
			if (t.optString("id").equals(c.p(0).trim())) {
				theme = t;
			}
		}
		if (theme == null) {
			throw new Fail(1, "This theme does not exist");
		}
		JSONArray k = theme.optJSONArray("keywords");
		List<SwearApi.Weibo> l = new ArrayList<SwearApi.Weibo>();
		for (SwearApi.Weibo w : SwearApi.newest()) {
			if (!SwearApi.listed(w, me)) {
				continue;
			}
			String text = w.content.toLowerCase(Locale.ROOT);
			for (int i = 0; k != null && i < k.length(); i++) {
				if (!k.optString(i).equals("") && text.contains(k.optString(i).toLowerCase(Locale.ROOT))) {
					l.add(w);
					break;
				}
			}
		}
		return SwearApi.page(l, me, c, 1, "total_rows");
	}

	static List<JSONObject> themes() {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray s = Seed.get("themes");
		for (int i = 0; i < s.length(); i++) {
			if (s.optJSONObject(i) != null) {
				l.add(s.optJSONObject(i));
			}
		}
		l.sort((a, b) -> Integer.compare(a.optInt("pos"), b.optInt("pos")));
		return l;
	}

	// ---------------------------------------------------------------- feed

	/**
	 * P1 cursor "sdid|feed_id" ("" = the newest), P2 count: the caller's and the followed users' new swears, proofs
	 * and results that the caller may see, newest first.
	 */
	static Object feed(Call c) throws Fail {
		Store.User me = c.me();
		String cur = c.p(0);
		long cursor = SwearApi.num(cur.contains("|") ? cur.substring(cur.indexOf('|') + 1) : cur);
		int size = c.pInt(1, SwearApi.PAGE);
		size = size < 1 ? SwearApi.PAGE : Math.min(size, 100);
		JSONArray r = new JSONArray();
		for (int i = SwearApi.feeds.size() - 1; i >= 0 && r.length() < size; i--) {
			SwearApi.Feed f = SwearApi.feeds.get(i);
			if (cursor != 0 && f.id >= cursor) {
				continue;
			}
			if (!f.actor.equals(me.id) && !Store.follows(me.id, f.actor)) {
				continue;
			}
			SwearApi.Weibo w = SwearApi.swear(f.weiboId);
			SwearApi.Weibo p = f.proofId == null ? null : SwearApi.weibos.get(f.proofId);
			Store.User actor = Store.user(f.actor);
			if (actor == null || w == null || w.isDelete != 0 || !SwearApi.canSee(w, me)
					|| (f.proofId != null && (p == null || p.isDelete != 0))) {
				continue;
			}
			JSONObject o = Store.obj("feed_id", String.valueOf(f.id), "sdid", w.owner, "module", f.module, "retransmit",
					f.retransmit, "content", f.content, "ctime", f.ctime, "info", Store.userJson(actor, me));
			if (p != null) {
				Store.put(o, "weibo", SwearApi.proofJson(p));
				Store.put(o, "source", SwearApi.swearJson(w, me));
			} else {
				Store.put(o, "weibo", SwearApi.swearJson(w, me));
			}
			r.put(o);
		}
		return r;
	}

	// ---------------------------------------------------------------- seed images

	/** A one-colour PNG under each image path of the seed, so that the image hosts can serve them. */
	static void seedImages() {
		String[][] keys = { { "gifts", "image", "thumb" }, { "themes", "pic" }, { "apps", "icon" } };
		for (String[] k : keys) {
			JSONArray a = Seed.get(k[0]);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.optJSONObject(i);
				for (int j = 1; o != null && j < k.length; j++) {
					addSeedImage(o.optString(k[j]));
				}
			}
		}
		for (JSONObject t : topics(null)) {
			JSONObject img = t.optJSONObject("topic_img");
			if (img != null) {
				addSeedImage(img.optString("thumb"));
				addSeedImage(img.optString("image"));
			}
		}
	}

	private static void addSeedImage(String path) {
		if (path.startsWith("http://")) {
			int s = path.indexOf('/', 7);
			path = s < 0 ? "" : path.substring(s);
		}
		if (!path.startsWith("/") || Store.images.containsKey(path)) {
			return;
		}
		int h = path.hashCode();
		Store.images.put(path, png(64, 64, 0x60 + (h & 0x7f), 0x60 + ((h >> 8) & 0x7f), 0x60 + ((h >> 16) & 0x7f)));
	}

	/** A w x h PNG of one colour. */
	static byte[] png(int w, int h, int r, int g, int b) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (OutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) {
						z.write(r);
						z.write(g);
						z.write(b);
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0)
					.put((byte) 0).put((byte) 0).array());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
