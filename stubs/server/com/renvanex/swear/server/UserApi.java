// Replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.renvanex.swear.server.Store.ScoreEntry;
import com.renvanex.swear.server.Store.Sns;
import com.renvanex.swear.server.Store.User;

/** Accounts (User-*), third-party sign-in and sharing (Sns-*), the image upload and the stand-in sign-in page. */
public class UserApi {
	static final int REG_BONUS = 10, LOGIN_BONUS = 2, SHARE_BONUS = 2;
	/** Sites the app links; "qzone" rides on the "qq" link. */
	static final String[] SITES = { "sina", "qq", "renren", "qzone" };
	/** Signs the pending identities handed to the app by the sign-in page. */
	private static final String SECRET = Store.random();

	static void register(Map<String, Api> m) {
		m.put("User-reg", UserApi::reg);
		m.put("User-login", UserApi::login);
		m.put("User-autoLogin", UserApi::autoLogin);
		m.put("User-getBasic", UserApi::getBasic);
		m.put("User-updateBasic", UserApi::updateBasic);
		m.put("User-updateBanner", UserApi::updateBanner);
		m.put("User-updateAccount", UserApi::updateAccount);
		m.put("User-modPwd", UserApi::modPwd);
		m.put("User-getPwd", UserApi::getPwd);
		m.put("User-isLossUser", UserApi::isLossUser);
		m.put("User-checkUserType", c -> c.me().email.equals("") ? 1 : 0);
		m.put("User-setPos", UserApi::setPos);
		m.put("User-getScoreLog", UserApi::getScoreLog);
		m.put("Sns-getAuthUrl", UserApi::getAuthUrl);
		m.put("Sns-bindByClient", UserApi::bindByClient);
		m.put("Sns-login", UserApi::snsLogin);
		m.put("Sns-unbind", UserApi::unbind);
		m.put("Sns-getSetting1_3", UserApi::getSetting);
		m.put("Sns-setShare", UserApi::setShare);
		m.put("Sns-shareManual", UserApi::shareManual);
		m.put("Sns-invite", UserApi::invite);
		m.put("Sns-getFriList", UserApi::getFriList);
	}

	static String day(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time * 1000));
	}

	private static void checkEmail(String email) throws Fail {
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Fail(1001, "Please enter a valid e-mail address");
		}
	}

	private static void checkPwd(String pwd) throws Fail {
		if (pwd.length() < 6 || pwd.length() > 20) {
			throw new Fail(1002, "The password must have 6 to 20 characters");
		}
	}

	/** The sign-in bonus, once a day; returns the points earned. */
	private static int dailyBonus(User u) {
		String today = day(Store.now());
		if (today.equals(u.bonusDay)) {
			return 0;
		}
		u.bonusDay = today;
		Store.score(u, LOGIN_BONUS, "Daily sign-in");
		return LOGIN_BONUS;
	}

	private static User newAccount() {
		User u = Store.newUser();
		Store.score(u, REG_BONUS, "Registration");
		u.bonusDay = day(Store.now());
		return u;
	}

	/** What a sign-in answers: the session and the profile. */
	private static JSONObject loginData(User u, String sid, int earn) {
		JSONObject o = Store.userJson(u, null);
		o.remove("relation");
		Store.put(o, "ssid", sid);
		Store.put(o, "email", u.email);
		Store.put(o, "birthday", u.birthday);
		Store.put(o, "score", u.score);
		Store.put(o, "score_earn", earn);
		Store.put(o, "gz_nums", Store.outgoing(Store.follows, u.id).size());
		return o;
	}

	static Object reg(Call c) throws Fail {
		String email = c.p(0).trim(), pwd = c.p(1);
		checkEmail(email);
		checkPwd(pwd);
		if (Store.byEmail(email) != null) {
			throw new Fail(1003, "This e-mail address is already registered");
		}
		User u = newAccount();
		u.email = email;
		Store.setPwd(u, pwd);
		return Store.obj("ssid", Store.newSession(u), "sdid", u.id, "score_earn", REG_BONUS, "score", u.score);
	}

	static Object login(Call c) throws Fail {
		User u = Store.byEmail(c.p(0));
		if (u == null || !Store.pwdOk(u, c.p(1))) {
			throw new Fail(1004, "Wrong e-mail address or password");
		}
		int earn = dailyBonus(u);
		return loginData(u, Store.newSession(u), earn);
	}

	static Object autoLogin(Call c) throws Fail {
		String key = c.p(0);
		for (User u : Store.users.values()) {
			if (!key.equals("") && key.equals(u.autoKey)) {
				int earn = dailyBonus(u);
				return loginData(u, Store.newSession(u), earn);
			}
		}
		throw new Fail(1005, "Please sign in again");
	}

	static User target(String id) throws Fail {
		User u = Store.user(id);
		if (u == null) {
			throw new Fail(1006, "This user does not exist");
		}
		return u;
	}

	static Object getBasic(Call c) throws Fail {
		User me = c.me(), u = target(c.p(0));
		JSONObject o = Store.userJson(u, me);
		Store.put(o, "email", u == me ? u.email : "");
		Store.put(o, "birthday", u.birthday);
		Store.put(o, "sns_user", links(u).isEmpty() ? 0 : 1);
		Store.put(o, "score", u.score);
		return o;
	}

	static Object updateBasic(Call c) throws Fail {
		User me = c.me();
		String nick = c.p(0).trim(), sex = c.p(1), birth = c.p(2), avatar = c.p(3);
		if (!nick.equals("")) {
			if (nick.length() > 20) {
				throw new Fail(1007, "The nickname may have at most 20 characters");
			}
			User other = Store.byNick(nick);
			if (other != null && other != me) {
				throw new Fail(1008, "This nickname is already taken");
			}
		}
		if (!sex.equals("") && !sex.equals("1") && !sex.equals("2")) {
			throw new Fail(1, "Unknown sex: " + sex);
		}
		if (!birth.equals("") && !birth.matches("\\d{4}-\\d{2}-\\d{2}")) {
			throw new Fail(1, "Bad birthday: " + birth);
		}
		if (!nick.equals("")) {
			me.nickname = nick;
		}
		if (!sex.equals("")) {
			me.sex = sex;
		}
		if (!birth.equals("")) {
			me.birthday = birth;
		}
		if (avatar.equals("1")) {
			String url = me.avatarUpload;
			for (Sns s : links(me)) {
				if (url.equals("")) {
					url = s.avatar;
				}
			}
			me.avatar = url;
			me.avatarVersion++;
		} else if (avatar.equals("0")) {
			me.avatar = "";
			me.avatarVersion++;
		}
		Store.bump();
		return Store.obj("avatar_50", me.avatar);
	}

	static Object updateBanner(Call c) throws Fail {
		User me = c.me();
		if (Store.image(c.p(0)) == null) {
			throw new Fail(1, "Unknown image: " + c.p(0));
		}
		me.banner = Store.BANNER_HOST + c.p(0);
		Store.bump();
		return Store.obj("banner", me.banner);
	}

	static Object updateAccount(Call c) throws Fail {
		User me = c.me();
		String email = c.p(0).trim(), pwd = c.p(1);
		if (!me.email.equals("")) {
			throw new Fail(1, "This account already has an e-mail address");
		}
		checkEmail(email);
		checkPwd(pwd);
		if (Store.byEmail(email) != null) {
			throw new Fail(1003, "This e-mail address is already registered");
		}
		me.email = email;
		Store.setPwd(me, pwd);
		return "E-mail address and password set";
	}

	static Object modPwd(Call c) throws Fail {
		User me = c.me();
		if (!Store.pwdOk(me, c.p(0))) {
			throw new Fail(1009, "The current password is wrong");
		}
		checkPwd(c.p(1));
		Store.setPwd(me, c.p(1));
		return "Password changed";
	}

	static Object getPwd(Call c) throws Fail {
		User u = Store.byEmail(c.p(0));
		if (u == null) {
			throw new Fail(1010, "This e-mail address is not registered");
		}
		Store.resets.add(Store.obj("sdid", u.id, "email", u.email, "time", Store.now()));
		return "A password reset was requested for " + u.email;
	}

	static Object isLossUser(Call c) throws Fail {
		long days = (Store.now() - c.me().lastActive) / 86400;
		return days >= 3 ? "You have not been here for " + days + " days; your swears are waiting for you" : "";
	}

	static Object setPos(Call c) throws Fail {
		User me = c.me();
		double lat, lon;
		try {
			lat = Double.parseDouble(c.p(0));
			lon = Double.parseDouble(c.p(1));
		} catch (NumberFormatException e) {
			throw new Fail(1, "Bad position");
		}
		if (Math.abs(lat) < 0.01 && Math.abs(lon) < 0.01) {
			me.located = false; // hidden from Search-userLot until the next search
		} else {
			SocialApi.locate(me, lat, lon);
		}
		return "";
	}

	static Object getScoreLog(Call c) throws Fail {
		User me = c.me();
		JSONArray days = new JSONArray();
		JSONArray list = null;
		String last = null;
		for (int i = me.scoreLog.size() - 1; i >= 0; i--) {
			ScoreEntry e = me.scoreLog.get(i);
			String d = day(e.time);
			if (!d.equals(last)) {
				list = new JSONArray();
				days.put(Store.obj("date", d, "list", list));
				last = d;
			}
			list.put(Store.obj("time", e.time, "score", e.delta, "desc", e.desc));
		}
		return days;
	}

	// ---------------------------------------------------------------- SNS

	private static String site(String site) throws Fail {
		for (String s : SITES) {
			if (s.equals(site)) {
				return s.equals("qzone") ? "qq" : s;
			}
		}
		throw new Fail(1, "Unknown site: " + site);
	}

	/** The identities linked to u. */
	static List<Sns> links(User u) {
		List<Sns> l = new ArrayList<Sns>();
		for (Sns s : Store.sns.values()) {
			if (u.id.equals(s.uid)) {
				l.add(s);
			}
		}
		return l;
	}

	/** u's identity on site ("qzone" = "qq"), or null. */
	static Sns link(User u, String site) {
		for (Sns s : links(u)) {
			if (s.site.equals(site.equals("qzone") ? "qq" : site)) {
				return s;
			}
		}
		return null;
	}

	/** The identity (site, openid), made on first sight. */
	private static Sns identity(String site, String openid, String nick) {
		Sns s = Store.sns.get(site + "|" + openid);
		if (s == null) {
			s = new Sns();
			s.site = site;
			s.openid = openid;
			s.nick = nick;
			Store.sns.put(site + "|" + openid, s);
		}
		return s;
	}

	private static void linkTo(Sns s, User u) throws Fail {
		if (s.uid != null && !s.uid.equals(u.id)) {
			throw new Fail(1011, "This " + s.site + " account is linked to another user");
		}
		Sns old = link(u, s.site);
		if (old != null && old != s) {
			throw new Fail(1012, "This account is already linked to another " + s.site + " account");
		}
		s.uid = u.id;
		Store.bump();
	}

	/** A new account for the identity s (Sns "NEW"). */
	private static JSONObject snsNew(Sns s) throws Fail {
		if (s.uid != null) {
			throw new Fail(1011, "This " + s.site + " account is linked to another user");
		}
		User u = newAccount();
		u.sex = String.valueOf(s.sex);
		linkTo(s, u);
		return Store.obj("sdid", u.id, "ssid", Store.newSession(u), "opennick", s.nick, "opensex", s.sex,
				"openavatar", s.avatar, "auto_key", Store.autoKey(u));
	}

	/** Links s to the account of email and password (Sns "OLD"). */
	private static JSONObject snsOld(Sns s, String email, String pwd) throws Fail {
		User u = Store.byEmail(email);
		if (u == null || !Store.pwdOk(u, pwd)) {
			throw new Fail(1004, "Wrong e-mail address or password");
		}
		linkTo(s, u);
		int earn = dailyBonus(u);
		return Store.obj("sdid", u.id, "ssid", Store.newSession(u), "opennick", s.nick, "opensex", s.sex,
				"openavatar", s.avatar, "auto_key", Store.autoKey(u), "nickname", u.nickname, "sex", sexInt(u),
				"avatar_50", u.avatar, "birthday", u.birthday, "score", u.score, "score_earn", earn);
	}

	private static int sexInt(User u) {
		return u.sex.equals("2") ? 2 : 1;
	}

	static Object getAuthUrl(Call c) throws Fail {
		String site = c.p(0);
		site(site);
		User me = c.meOrNull();
		String state = Store.random();
		Store.authStates.put(state, new String[] { site.equals("qzone") ? "qq" : site, me == null ? "" : me.id });
		return "http://" + c.host + "/auth?site=" + site + "&state=" + state;
	}

	/**
	 * The stand-in for a site's sign-in page: a form asking the account name, then the redirect to the
	 * shiyou-uri:// address OtherLoginActivity waits for (returned as that address), else the page's HTML.
	 */
	static String authPage(Map<String, String> q, String host) {
		String state = q.containsKey("state") ? q.get("state") : "";
		String[] st = Store.authStates.get(state);
		if (st == null) {
			return redirect("code", 1, "data", "This sign-in page has expired, please try again");
		}
		String name = q.containsKey("name") ? q.get("name").trim() : "";
		if (name.equals("")) {
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
					+ "<title>Sign in</title></head><body><h3>Sign in with your " + st[0] + " account</h3>"
					+ "<p>(stand-in for the site's own sign-in page)</p><form method=\"get\" action=\"/auth\">"
					+ "<input type=\"hidden\" name=\"state\" value=\"" + state + "\">"
					+ "<input name=\"name\" placeholder=\"account name\"> <button type=\"submit\">Sign in</button></form></body></html>";
		}
		Store.authStates.remove(state);
		Sns s = identity(st[0], Store.md5(st[0] + ":" + name.toLowerCase()), name);
		try {
			if (!st[1].equals("")) { // bind to the signed-in user
				User u = Store.user(st[1]);
				if (u == null) {
					throw new Fail(4003, "Your session has expired, please log in again");
				}
				linkTo(s, u);
				s.expires = 0;
				return redirect("code", 0, "data", "Linked to " + s.site + " account " + s.nick);
			}
			if (s.uid != null) { // already linked: sign in
				User u = Store.user(s.uid);
				int earn = dailyBonus(u);
				return redirect("code", 0, "sdid", u.id, "ssid", Store.newSession(u), "nickname", u.nickname,
						"opennick", s.nick, "openavatar", s.avatar, "opensex", s.sex, "auto_key", Store.autoKey(u),
						"score_earn", earn, "score", u.score);
			}
			return redirect("code", 0, "site", s.site, "openid_md5", s.openid, "sign", sign(s));
		} catch (Fail f) {
			return redirect("code", f.code, "data", f.getMessage());
		}
	}

	private static String sign(Sns s) {
		return Store.md5(s.site + "|" + s.openid + "|" + SECRET);
	}

	private static String redirect(Object... kv) {
		StringBuilder sb = new StringBuilder("shiyou-uri://?");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			sb.append(i == 0 ? "" : "&").append(kv[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(kv[i + 1]), StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return sb.toString();
	}

	static Object bindByClient(Call c) throws Fail {
		String mode = c.p(0);
		if (!mode.equals("LOGIN") && !mode.equals("NEW") && !mode.equals("OLD")) {
			// (site, openid, access_token, expires_in) with a session: link to the signed-in user
			User me = c.me();
			Sns s = client(site(mode), c.p(1), c.p(2), c.p(3));
			linkTo(s, me);
			return "Linked to " + s.nick;
		}
		// (mode, site, email, password, openid, access_token, expires_in) without a session
		Sns s = client(site(c.p(1)), c.p(4), c.p(5), c.p(6));
		if (mode.equals("LOGIN")) {
			if (s.uid == null || Store.user(s.uid) == null) {
				throw new Fail(50117, "This QQ account is not linked to an account yet");
			}
			User u = Store.user(s.uid);
			int earn = dailyBonus(u);
			JSONObject info = Store.obj("nickname", u.nickname, "sex", String.valueOf(sexInt(u)),
					"avatar_version", u.avatarVersion, "avatar_50", u.avatar, "birthday", u.birthday, "banner", u.banner,
					"sns_user", 1);
			return Store.obj("info", info, "nickname", u.nickname, "opennick", s.nick, "openavatar", s.avatar,
					"auto_key", Store.autoKey(u), "score", u.score, "score_earn", earn, "sdid", u.id,
					"ssid", Store.newSession(u));
		} else if (mode.equals("NEW")) {
			return snsNew(s);
		}
		return snsOld(s, c.p(2).trim(), c.p(3));
	}

	/** The identity that the site's SDK signed in on the phone (QQ), with its token. */
	private static Sns client(String site, String openid, String token, String expiresIn) throws Fail {
		if (openid.trim().equals("")) {
			throw new Fail(1, "Sign-in failed: no openid");
		}
		Sns s = identity(site, openid, (site.equals("qq") ? "QQ" : site) + " user "
				+ openid.substring(Math.max(0, openid.length() - 4)));
		s.token = token;
		try {
			long e = Long.parseLong(expiresIn.trim());
			s.expires = e > 0 ? Store.now() + e : 0;
		} catch (NumberFormatException e) {
			s.expires = 0;
		}
		return s;
	}

	static Object snsLogin(Call c) throws Fail {
		String mode = c.p(0), site = site(c.p(1));
		Sns s = Store.sns.get(site + "|" + c.p(2));
		if (s == null || !sign(s).equals(c.p(3))) {
			throw new Fail(1013, "The sign-in has expired, please sign in again");
		}
		if (mode.equals("NEW")) {
			return snsNew(s);
		} else if (mode.equals("OLD")) {
			return snsOld(s, c.p(4).trim(), c.p(5));
		}
		throw new Fail(1, "Unknown mode: " + mode);
	}

	static Object unbind(Call c) throws Fail {
		User me = c.me();
		Sns s = link(me, site(c.p(0)));
		if (s == null) {
			throw new Fail(1014, "This account is not linked");
		}
		if (me.email.equals("") && links(me).size() == 1) {
			throw new Fail(1015, "Set an e-mail address and password before removing the last linked account");
		}
		s.uid = null;
		Store.bump();
		return "";
	}

	private static JSONObject setting(User me, String site) {
		Sns s = link(me, site);
		boolean expired = s != null && s.expires != 0 && s.expires <= Store.now();
		return Store.obj("site", site, "is_bind", s == null ? 0 : 1,
				"is_share", s != null && !Store.shareOff.contains(me.id + "|" + site) ? 1 : 0,
				"expired", expired ? 1 : 0, "nickname", s == null ? "" : s.nick);
	}

	static Object getSetting(Call c) throws Fail {
		User me = c.me();
		if (!c.p(0).equals("")) {
			site(c.p(0));
			return setting(me, c.p(0));
		}
		// the linked sites only: the client counts the rows as the user's ways to sign in, an empty list = none
		JSONArray a = new JSONArray();
		for (String site : SITES) {
			if (link(me, site) != null) {
				a.put(setting(me, site));
			}
		}
		return a;
	}

	static Object setShare(Call c) throws Fail {
		User me = c.me();
		String site = c.p(0);
		site(site);
		if (link(me, site) == null) {
			throw new Fail(1014, "Link your " + site + " account first");
		}
		if (c.p(1).equals("1")) {
			Store.shareOff.remove(me.id + "|" + site);
		} else {
			Store.shareOff.add(me.id + "|" + site);
		}
		return c.p(1).equals("1") ? 1 : 0;
	}

	static Object shareManual(Call c) throws Fail {
		User me = c.me();
		String content = c.p(1).trim();
		if (content.equals("")) {
			throw new Fail(1, "Nothing to share");
		}
		JSONArray sites = new JSONArray();
		for (String site : SITES) {
			JSONObject st = setting(me, site);
			if ((c.p(0).equals("") || c.p(0).equals(site)) && st.optInt("is_share") == 1 && st.optInt("expired") == 0) {
				sites.put(site);
			}
		}
		if (sites.length() == 0) {
			throw new Fail(1016, "Link an account and turn its sharing on first");
		}
		Store.shares.add(Store.obj("sdid", me.id, "sites", sites, "content", content, "img", c.p(2), "app", c.p(3),
				"time", Store.now()));
		int earn = 0;
		String today = day(Store.now());
		if (!c.p(3).equals("1") && !today.equals(me.shareDay)) {
			me.shareDay = today;
			earn = SHARE_BONUS;
			Store.score(me, earn, "Shared a swear");
		}
		return Store.obj("score", me.score, "score_earn", earn);
	}

	static Object invite(Call c) throws Fail {
		User me = c.me();
		String site = c.p(0);
		site(site);
		if (link(me, site) == null) {
			throw new Fail(1014, "Link your " + site + " account first");
		}
		JSONArray names;
		try {
			names = new JSONArray(c.p(1));
		} catch (JSONException e) {
			throw new Fail(1, "Bad friend list");
		}
		if (names.length() == 0) {
			throw new Fail(1, "Choose at least one friend");
		}
		if (names.length() > 10) {
			throw new Fail(1, "Invite at most 10 friends at a time");
		}
		Store.invites.add(Store.obj("sdid", me.id, "site", site, "names", names, "time", Store.now()));
		return "";
	}

	static Object getFriList(Call c) throws Fail {
		User me = c.me();
		String site = site(c.p(0));
		if (link(me, site) == null) {
			throw new Fail(1014, "Link your " + site + " account first");
		}
		JSONArray reg = new JSONArray(), unreg = new JSONArray();
		for (Sns s : Store.sns.values()) {
			if (!s.site.equals(site) || me.id.equals(s.uid)) {
				continue;
			}
			User u = Store.user(s.uid);
			if (u != null) {
				reg.put(Store.put(Store.userJson(u, me), "atname", s.nick));
			} else {
				unreg.put(Store.obj("sdid", "0", "nickname", s.nick, "avatar_50", s.avatar, "sex", String.valueOf(s.sex),
						"banner", "", "relation", 0, "talent", new JSONArray(), "atname", s.nick));
			}
		}
		return Store.obj("registered", reg, "unregistered", unreg);
	}

	// ---------------------------------------------------------------- upload

	/** The multipart upload ("upload" or "userAvatar") of uid: stores the image. */
	static Object upload(String method, String uid, byte[] file) throws Fail {
		User u = Store.user(uid);
		if (u == null) {
			throw new Fail(1006, "This user does not exist");
		}
		if (file == null || file.length == 0) {
			throw new Fail(1, "No image received");
		}
		String path;
		if ("userAvatar".equals(method)) {
			path = Store.saveImage(file, "/avatar/50x50/");
			u.avatarUpload = Store.AVATAR_HOST + path;
		} else if ("upload".equals(method)) {
			path = Store.saveImage(file);
		} else {
			throw new Fail(1, "Unknown upload method: " + method);
		}
		return Store.obj("img", path, "avt50", path);
	}
}
