// Replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.renvanex.swear.server.Store.Letter;
import com.renvanex.swear.server.Store.Msg;
import com.renvanex.swear.server.Store.User;

/** The message centre (Msg-*) and the letters between users (Letter-*). */
public class MsgApi {
	static final int ACCEPT_BONUS = 2, VERDICT_BONUS = 2;

	static void register(Map<String, Api> m) {
		m.put("Msg-getList", MsgApi::getList);
		m.put("Msg-getRemindCount", c -> remind(c.me()));
		m.put("Msg-setStatus", MsgApi::setStatus);
		m.put("Msg-del", MsgApi::del);
		m.put("Letter-sendOut", MsgApi::sendOut);
		m.put("Letter-remind", MsgApi::letterRemind);
		m.put("Letter-getTopicList", MsgApi::topicList);
		m.put("Letter-getTalkNew", MsgApi::talkNew);
		m.put("Letter-getTalkList", MsgApi::talkList);
		m.put("Letter-delTopic", MsgApi::delTopic);
	}

	/** The user's messages, newest first; refused/ignored ones (status "10") are gone. */
	private static List<Msg> msgs(User me) {
		List<Msg> l = new ArrayList<Msg>();
		for (Msg m : Store.msgs) {
			if (m.to.equals(me.id) && !m.status.equals("10")) {
				l.add(0, m);
			}
		}
		return l;
	}

	/** Letters to me that I have not read, in conversations I kept. */
	private static List<Letter> unreadLetters(User me) {
		List<Letter> l = new ArrayList<Letter>();
		for (Letter x : Store.letters) {
			Long cut = Store.topicCut.get(me.id + "|" + x.from);
			if (x.to.equals(me.id) && !x.read && (cut == null || x.id > cut)) {
				l.add(x);
			}
		}
		return l;
	}

	/** Unread counts per message type, and 999 for unread letters. */
	static JSONArray remind(User me) {
		Map<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
		for (Msg m : msgs(me)) {
			if (m.status.equals("0")) {
				Integer n = counts.get(m.type);
				counts.put(m.type, n == null ? 1 : n + 1);
			}
		}
		int letters = unreadLetters(me).size();
		if (letters > 0) {
			counts.put(999, letters);
		}
		JSONArray a = new JSONArray();
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			a.put(Store.obj("type", e.getKey(), "count", e.getValue()));
		}
		return a;
	}

	/** A page of messages (P1 page, P2 size); the unread ones shown become read. */
	static Object getList(Call c) throws Fail {
		User me = c.me();
		List<Msg> l = msgs(me);
		JSONArray remind = remind(me), rows = new JSONArray();
		int page = Math.max(1, c.pInt(0, 1)), size = Math.max(1, c.pInt(1, 20));
		for (int i = (page - 1) * size; i < l.size() && i < page * size; i++) {
			Msg m = l.get(i);
			rows.put(Store.msgJson(m, me));
			if (m.status.equals("0")) {
				m.status = "1";
			}
		}
		return Store.obj("total_rows", l.size(), "remind", remind, "rows", rows);
	}

	private static Msg mine(User me, String id) throws Fail {
		for (Msg m : Store.msgs) {
			if (m.id.equals(id) && m.to.equals(me.id)) {
				return m;
			}
		}
		throw new Fail(1201, "This message no longer exists");
	}

	/**
	 * Answers a message (P1 op: "11" accept / announce success / reply / remind, "10" refuse / ignore,
	 * "9" announce failure; P2 msg_id). Store.msgAction, when set, carries the answer over to the swear.
	 */
	static Object setStatus(Call c) throws Fail {
		User me = c.me();
		String op = c.p(0);
		Msg m = mine(me, c.p(1));
		if (!op.equals("11") && !op.equals("10") && !(op.equals("9") && m.type == 5)) {
			throw new Fail(1, "Unknown operation: " + op);
		}
		if (m.status.equals("11") || m.status.equals("9") || m.status.equals("12")) {
			throw new Fail(1202, "This message was already answered");
		}
		if (Store.msgAction != null) {
			try {
				Store.msgAction.act(m, me, op);
			} catch (Fail f) {
				m.status = "12"; // the swear moved on: the invitation or the verdict has expired
				throw f;
			}
		}
		int earn = 0;
		if (op.equals("11") && m.type == 1) {
			earn = ACCEPT_BONUS;
			Store.score(me, earn, "Accepted to supervise a swear");
			if (m.from != null && !m.from.equals(me.id)) {
				Store.message(m.from, me.id, 2, m.fields);
			}
		} else if (m.type == 5 && !op.equals("10")) {
			earn = VERDICT_BONUS;
			Store.score(me, earn, "Announced the result of a swear");
		}
		m.status = op;
		return Store.obj("score", me.score, "score_earn", earn);
	}

	static Object del(Call c) throws Fail {
		Store.msgs.remove(mine(c.me(), c.p(0)));
		return "";
	}

	// ---------------------------------------------------------------- letters

	private static JSONArray letters(List<Letter> l, User reader) {
		JSONArray a = new JSONArray();
		for (Letter x : l) {
			a.put(Store.letterJson(x));
			if (x.to.equals(reader.id)) {
				x.read = true;
			}
		}
		return a;
	}

	private static List<Letter> after(List<Letter> l, long id) {
		List<Letter> out = new ArrayList<Letter>();
		for (Letter x : l) {
			if (x.id > id) {
				out.add(x);
			}
		}
		return out;
	}

	private static long id(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Sends a letter (P1 receiver, P2 text, P3 "1", P4 newest letter id the sender has). */
	static Object sendOut(Call c) throws Fail {
		User me = c.me(), u = UserApi.target(c.p(0));
		String text = c.p(1).trim();
		if (u == me) {
			throw new Fail(1, "You cannot write to yourself");
		}
		if (text.equals("")) {
			throw new Fail(1, "Write something first");
		}
		if (text.length() > 600) {
			throw new Fail(1, "The letter is too long");
		}
		if (Store.blacklisted(u.id, me.id)) {
			throw new Fail(101001, "This user does not accept letters from you");
		}
		if (Store.blacklisted(me.id, u.id)) {
			throw new Fail(101001, "Remove this user from your blacklist to write to them");
		}
		Letter l = Store.newLetter(me.id, u.id, c.p(1));
		return Store.obj("talk_id", String.valueOf(l.id), "talk_new", letters(after(Store.talk(me.id, u.id), id(c.p(3))), me));
	}

	/** The senders of unread letters not reminded of yet, one entry per letter. */
	static Object letterRemind(Call c) throws Fail {
		JSONArray a = new JSONArray();
		for (Letter x : unreadLetters(c.me())) {
			if (!x.reminded) {
				x.reminded = true;
				a.put(x.from);
			}
		}
		return a;
	}

	/** The conversations, latest first (P1 topic id of the last row already shown, P2 size). */
	static Object topicList(Call c) throws Fail {
		User me = c.me();
		Map<String, Letter> last = new HashMap<String, Letter>();
		for (Letter x : Store.letters) {
			String other = x.from.equals(me.id) ? x.to : x.to.equals(me.id) ? x.from : null;
			Long cut = other == null ? null : Store.topicCut.get(me.id + "|" + other);
			if (other != null && (cut == null || x.id > cut)) {
				last.put(other, x);
			}
		}
		List<Letter> l = new ArrayList<Letter>(last.values());
		Collections.sort(l, (a, b) -> Long.compare(b.id, a.id));
		int size = Math.max(1, c.pInt(1, 20));
		boolean on = c.p(0).equals("");
		JSONArray rows = new JSONArray();
		for (Letter x : l) {
			String other = x.from.equals(me.id) ? x.to : x.from;
			String topic = Store.topicId(me.id, other);
			if (!on) {
				on = topic.equals(c.p(0));
				continue;
			}
			if (rows.length() == size) {
				break;
			}
			int unread = 0;
			for (Letter y : unreadLetters(me)) {
				if (y.from.equals(other)) {
					unread++;
				}
			}
			User u = Store.user(other);
			rows.put(Store.obj("topic_id", topic, "target_uid", other, "unread_count", unread,
					"lastest_content", Store.obj("content", x.content, "send_time", x.time),
					"target_user", Store.obj("sdid", other, "nickname", u == null ? "" : u.nickname,
							"avatar_50", u == null ? "" : u.avatar)));
		}
		return Store.obj("total", l.size(), "rows", rows);
	}

	/** Letters newer than P2 with the user P1, oldest first; they become read. */
	static Object talkNew(Call c) throws Fail {
		User me = c.me(), u = UserApi.target(c.p(0));
		return letters(after(Store.talk(me.id, u.id), id(c.p(1))), me);
	}

	/** A page of the conversation with P1 older than letter P2 ("0" = the newest), oldest first. */
	static Object talkList(Call c) throws Fail {
		User me = c.me(), u = UserApi.target(c.p(0));
		List<Letter> l = Store.talk(me.id, u.id);
		long before = id(c.p(1));
		int end = l.size();
		if (before > 0) {
			end = 0;
			while (end < l.size() && l.get(end).id < before) {
				end++;
			}
		}
		int size = Math.max(1, c.pInt(2, 10));
		JSONArray rows = letters(l.subList(Math.max(0, end - size), end), me);
		for (Letter x : l) {
			if (x.to.equals(me.id)) {
				x.read = true;
			}
		}
		return Store.obj("total", l.size(), "rows", rows);
	}

	/** Deletes the conversation with P1 for the caller (P2 its topic id). */
	static Object delTopic(Call c) throws Fail {
		User me = c.me(), u = UserApi.target(c.p(0));
		if (!c.p(1).equals("") && !c.p(1).equals(Store.topicId(me.id, u.id))) {
			throw new Fail(1, "No such conversation");
		}
		List<Letter> l = Store.talk(me.id, u.id);
		if (!l.isEmpty()) {
			Store.topicCut.put(me.id + "|" + u.id, l.get(l.size() - 1).id);
		}
		return "";
	}
}
