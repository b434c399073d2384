// Replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The server's data, held in memory: users, sessions, relations, messages, letters, SNS links, images. */
public class Store {
	/** Host the client puts before an uploaded avatar's path (UserInfoSettingActivity). */
	static final String AVATAR_HOST = "http://avatar.example";
	/** Host the client puts before an uploaded banner's path (MyPageActivity). */
	static final String BANNER_HOST = "http://pic.app.example";

	public static class User {
		public String id, email = "", pwd = "", nickname = "", sex = "", avatar = "", banner = "";
		public int score;
		public String birthday = "";
		/** Absolute URL of the last "userAvatar" upload, made the avatar by User-updateBasic. */
		public String avatarUpload = "";
		public int avatarVersion;
		/** Badges: "promise", "picture", "superer". */
		public final Set<String> talent = new LinkedHashSet<String>();
		/** Credential for User-autoLogin, given out by the SNS sign-ins. */
		public String autoKey = "";
		/** Last position (Search-userLot); located is false before any or after User-setPos 0,0. */
		public double lat, lon;
		public long posTime;
		public boolean located;
		public long created, lastLogin, lastActive;
		/** Days (yyyy-MM-dd) of the last daily sign-in and share bonuses. */
		public String bonusDay = "", shareDay = "";
		final List<ScoreEntry> scoreLog = new ArrayList<ScoreEntry>();
	}

	public static class ScoreEntry {
		public long time;
		public int delta;
		public String desc;
	}

	/** A message of Msg-getList: fields holds the type's own keys (weibo, owner, comment, reply, gift, content). */
	public static class Msg {
		public String id, to, from;
		public int type;
		public long time;
		public String status = "0";
		public JSONObject fields;
	}

	public static class Letter {
		public long id;
		public String from, to, content;
		public long time;
		public boolean read, reminded;
	}

	/** A third-party identity seen by the server; uid is the linked user or null. */
	public static class Sns {
		public String site, openid, nick, avatar = "", token = "";
		public int sex = 1;
		public String uid;
		/** Unix time the site's token ends, 0 = never. */
		public long expires;
	}

	/**
	 * Carries an answer to a message over to the swear it names (Msg-setStatus: op "11" accept / success,
	 * "10" refuse / ignore, "9" failure), before the message's status changes; a Fail refuses the answer and
	 * marks the message expired. Set by the swear side of the server; null = nothing to carry over.
	 */
	public interface MsgAction {
		void act(Msg m, User me, String op) throws Fail;
	}

	public static MsgAction msgAction;

	static final Map<String, User> users = new LinkedHashMap<String, User>();
	static final Map<String, String> sessions = new HashMap<String, String>();
	/** a -> (b -> since): a follows b; a blacklisted b. */
	static final Map<String, LinkedHashMap<String, Long>> follows = new HashMap<String, LinkedHashMap<String, Long>>();
	static final Map<String, LinkedHashMap<String, Long>> blacks = new HashMap<String, LinkedHashMap<String, Long>>();
	static final List<Msg> msgs = new ArrayList<Msg>();
	static final List<Letter> letters = new ArrayList<Letter>();
	/** "uid|other" -> the letter id up to which uid deleted the conversation. */
	static final Map<String, Long> topicCut = new HashMap<String, Long>();
	/** "a|b" (a < b) -> topic id. */
	static final Map<String, String> topics = new HashMap<String, String>();
	/** site + "|" + openid -> identity. */
	static final Map<String, Sns> sns = new LinkedHashMap<String, Sns>();
	/** "uid|site" of the sites a user turned sharing off for (Sns-setShare). */
	static final Set<String> shareOff = new java.util.HashSet<String>();
	/** Sns-getAuthUrl states: state -> {site, uid or ""}. */
	static final Map<String, String[]> authStates = new HashMap<String, String[]>();
	/** from -> (to -> times invited to supervise). */
	static final Map<String, Map<String, Integer>> invited = new HashMap<String, Map<String, Integer>>();
	static final Map<String, byte[]> images = new HashMap<String, byte[]>();
	/** Write-only logs: feedback, password-reset requests, shares, invitations. */
	static final List<JSONObject> feedback = new ArrayList<JSONObject>();
	static final List<JSONObject> resets = new ArrayList<JSONObject>();
	static final List<JSONObject> shares = new ArrayList<JSONObject>();
	static final List<JSONObject> invites = new ArrayList<JSONObject>();

	private static final SecureRandom RANDOM = new SecureRandom();
	private static long nextUid, nextMsg, nextLetter, nextTopic, nextImage;
	/** Changes whenever a relation or a profile changes: the "timestamp" of the relation lists. */
	private static long version;

	static {
		clear();
	}

	/** Clears everything (for tests), the swear side's data too. */
	public static synchronized void reset() {
		clear();
		SwearApi.reset();
	}

	private static void clear() {
		users.clear();
		sessions.clear();
		follows.clear();
		blacks.clear();
		msgs.clear();
		letters.clear();
		topicCut.clear();
		topics.clear();
		sns.clear();
		authStates.clear();
		shareOff.clear();
		invited.clear();
		images.clear();
		feedback.clear();
		resets.clear();
		shares.clear();
		invites.clear();
		nextUid = 10001;
		nextMsg = 1;
		nextLetter = 1;
		nextTopic = 1;
		nextImage = 1;
		version = 0;
		bump();
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static synchronized void bump() {
		version = Math.max(now(), version + 1);
	}

	static synchronized long version() {
		return version;
	}

	static String random() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		return hex(b);
	}

	static String md5(String s) {
		return digest("MD5", s);
	}

	static String digest(String alg, String s) {
		try {
			return hex(MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- users and sessions

	public static synchronized User user(String id) {
		return id == null ? null : users.get(id.trim());
	}

	static synchronized User newUser() {
		User u = new User();
		u.id = String.valueOf(nextUid++);
		u.created = u.lastActive = now();
		users.put(u.id, u);
		bump();
		return u;
	}

	static synchronized User byEmail(String email) {
		for (User u : users.values()) {
			if (!u.email.equals("") && u.email.equalsIgnoreCase(email.trim())) {
				return u;
			}
		}
		return null;
	}

	static synchronized User byNick(String nick) {
		for (User u : users.values()) {
			if (!u.nickname.equals("") && u.nickname.equals(nick)) {
				return u;
			}
		}
		return null;
	}

	static String hash(User u, String pwd) {
		return digest("SHA-256", u.id + ":" + pwd);
	}

	static void setPwd(User u, String pwd) {
		u.pwd = hash(u, pwd);
	}

	static boolean pwdOk(User u, String pwd) {
		return !u.pwd.equals("") && u.pwd.equals(hash(u, pwd));
	}

	static synchronized String newSession(User u) {
		String sid = random();
		sessions.put(sid, u.id);
		u.lastLogin = u.lastActive = now();
		return sid;
	}

	static synchronized User session(String sid) {
		return sid == null || sid.equals("") ? null : user(sessions.get(sid));
	}

	static String autoKey(User u) {
		if (u.autoKey.equals("")) {
			u.autoKey = random();
		}
		return u.autoKey;
	}

	// ---------------------------------------------------------------- relations

	public static synchronized boolean follows(String a, String b) {
		LinkedHashMap<String, Long> m = follows.get(a);
		return m != null && m.containsKey(b);
	}

	static synchronized boolean blacklisted(String a, String b) {
		LinkedHashMap<String, Long> m = blacks.get(a);
		return m != null && m.containsKey(b);
	}

	/** 0 none, 1 viewer follows other, 2 other follows viewer, 3 both, 7 viewer blacklisted other. */
	public static synchronized int relation(User viewer, User other) {
		if (viewer == null || other == null || viewer.id.equals(other.id)) {
			return 0;
		}
		if (blacklisted(viewer.id, other.id)) {
			return 7;
		}
		boolean a = follows(viewer.id, other.id), b = follows(other.id, viewer.id);
		return a ? (b ? 3 : 1) : (b ? 2 : 0);
	}

	static synchronized boolean edge(Map<String, LinkedHashMap<String, Long>> map, String a, String b, boolean on) {
		LinkedHashMap<String, Long> m = map.get(a);
		if (on) {
			if (m == null) {
				map.put(a, m = new LinkedHashMap<String, Long>());
			}
			if (m.containsKey(b)) {
				return false;
			}
			m.put(b, now());
		} else if (m == null || m.remove(b) == null) {
			return false;
		}
		bump();
		return true;
	}

	/** Users that uid follows (or blacklisted), newest first. */
	static synchronized List<User> outgoing(Map<String, LinkedHashMap<String, Long>> map, String uid) {
		List<User> l = new ArrayList<User>();
		LinkedHashMap<String, Long> m = map.get(uid);
		if (m != null) {
			for (String id : m.keySet()) {
				User u = users.get(id);
				if (u != null) {
					l.add(0, u);
				}
			}
		}
		return l;
	}

	/** Users following uid, newest first. */
	static synchronized List<User> followers(String uid) {
		List<User> l = new ArrayList<User>();
		List<long[]> since = new ArrayList<long[]>();
		for (Map.Entry<String, LinkedHashMap<String, Long>> e : follows.entrySet()) {
			Long t = e.getValue().get(uid);
			User u = users.get(e.getKey());
			if (t != null && u != null) {
				int i = 0;
				while (i < since.size() && since.get(i)[0] >= t) {
					i++;
				}
				since.add(i, new long[] { t });
				l.add(i, u);
			}
		}
		return l;
	}

	// ---------------------------------------------------------------- JSON

	/** A JSON object from key, value pairs (null values become ""). */
	public static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			put(o, (String) kv[i], kv[i + 1]);
		}
		return o;
	}

	public static JSONObject put(JSONObject o, String k, Object v) {
		try {
			o.put(k, v == null ? "" : v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	/** The common user object, with the relation seen by viewer. */
	public static synchronized JSONObject userJson(User u, User viewer) {
		JSONArray talent = new JSONArray();
		for (String t : u.talent) {
			talent.put(t);
		}
		return obj("sdid", u.id, "nickname", u.nickname, "avatar_50", u.avatar, "avatar_version", u.avatarVersion,
				"sex", u.sex, "banner", u.banner, "relation", relation(viewer, u), "talent", talent, "atname", u.nickname);
	}

	// ---------------------------------------------------------------- messages and score

	/**
	 * Gives toUid a message for Msg-getList: type as in MsgJson (1 invited, 2 invitation accepted, 3 comment,
	 * 4 followed, 5/6 swear ended, 7 reply, 8 gift, 9 write your feelings, 10 notice, 12 activity notice);
	 * fields holds the type's keys (weibo, owner, comment, reply, gift, content). fromUid null = the system.
	 * Nothing is sent to someone who blacklisted the sender.
	 */
	public static synchronized void message(String toUid, String fromUid, int type, JSONObject fields) {
		if (user(toUid) == null || (fromUid != null && !fromUid.equals(toUid) && blacklisted(toUid, fromUid))) {
			return;
		}
		Msg m = new Msg();
		m.id = String.valueOf(nextMsg++);
		m.to = toUid;
		m.from = fromUid;
		m.type = type;
		m.time = now();
		m.fields = fields == null ? new JSONObject() : fields;
		msgs.add(m);
		if (type == 1 && fromUid != null) {
			Map<String, Integer> c = invited.get(fromUid);
			if (c == null) {
				invited.put(fromUid, c = new HashMap<String, Integer>());
			}
			Integer n = c.get(toUid);
			c.put(toUid, n == null ? 1 : n + 1);
		}
	}

	/** The row of Msg-getList for m. */
	static synchronized JSONObject msgJson(Msg m, User viewer) {
		User from = user(m.from);
		JSONObject sender = from != null ? userJson(from, viewer)
				: obj("sdid", "0", "nickname", "Swear", "avatar_50", "", "sex", "1", "banner", "");
		JSONObject o = new JSONObject();
		for (Iterator<String> it = m.fields.keys(); it.hasNext();) {
			String k = it.next();
			put(o, k, m.fields.opt(k));
		}
		put(o, "msg_id", m.id);
		put(o, "type", m.type);
		put(o, "add_time", m.time);
		put(o, "status", m.status);
		put(o, "sender", sender);
		return o;
	}

	/** Changes u's score by delta and logs it. */
	public static synchronized void score(User u, int delta, String desc) {
		if (delta == 0) {
			return;
		}
		u.score += delta;
		ScoreEntry e = new ScoreEntry();
		e.time = now();
		e.delta = delta;
		e.desc = desc;
		u.scoreLog.add(e);
	}

	// ---------------------------------------------------------------- letters

	static synchronized String topicId(String a, String b) {
		String k = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
		String id = topics.get(k);
		if (id == null) {
			topics.put(k, id = String.valueOf(nextTopic++));
		}
		return id;
	}

	static synchronized Letter newLetter(String from, String to, String content) {
		Letter l = new Letter();
		l.id = nextLetter++;
		l.from = from;
		l.to = to;
		l.content = content;
		l.time = now();
		letters.add(l);
		topicId(from, to);
		return l;
	}

	/** The letters between uid and other that uid has not deleted, oldest first. */
	static synchronized List<Letter> talk(String uid, String other) {
		Long cut = topicCut.get(uid + "|" + other);
		List<Letter> l = new ArrayList<Letter>();
		for (Letter x : letters) {
			if (((x.from.equals(uid) && x.to.equals(other)) || (x.from.equals(other) && x.to.equals(uid)))
					&& (cut == null || x.id > cut)) {
				l.add(x);
			}
		}
		return l;
	}

	static JSONObject letterJson(Letter l) {
		return obj("letter_id", String.valueOf(l.id), "content", l.content, "sender", l.from, "send_time", l.time);
	}

	// ---------------------------------------------------------------- images

	/** Stores an uploaded image and returns its path, served on every host. */
	public static synchronized String saveImage(byte[] data) {
		return saveImage(data, "/img/");
	}

	static synchronized String saveImage(byte[] data, String dir) {
		String ext = ".jpg";
		if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N') {
			ext = ".png";
		} else if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
			ext = ".gif";
		}
		String path = dir + (nextImage++) + ext;
		images.put(path, data);
		return path;
	}

	/** The stored image at path; an avatar is found under any size segment ("/avatar/<any>/<file>"). */
	static synchronized byte[] image(String path) {
		byte[] b = images.get(path);
		if (b == null && path.startsWith("/avatar/")) {
			b = images.get("/avatar/50x50/" + path.substring(path.lastIndexOf('/') + 1));
		}
		return b;
	}
}
