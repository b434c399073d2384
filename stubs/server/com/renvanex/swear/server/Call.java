// Replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

/** One method call of a request: the method name, the session id and the positional params. */
public class Call {
	public String method, sid;
	public String[] p;
	/** Host name the request came to (for links back to this server). */
	String host = "app.api-host.example";

	public Call(String method, String sid, String[] p) {
		this.method = method;
		this.sid = sid == null ? "" : sid;
		this.p = p == null ? new String[0] : p;
	}

	/** Param i (0-based), "" when absent. */
	public String p(int i) {
		return i < p.length && p[i] != null ? p[i] : "";
	}

	/** Param i as an int, def when absent or not a number. */
	int pInt(int i, int def) {
		try {
			return Integer.parseInt(p(i).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The session's user, or Fail 4003. */
	public Store.User me() throws Fail {
		Store.User u = meOrNull();
		if (u == null) {
			throw new Fail(4003, "Your session has expired, please log in again");
		}
		return u;
	}

	public Store.User meOrNull() {
		return Store.session(sid);
	}
}
