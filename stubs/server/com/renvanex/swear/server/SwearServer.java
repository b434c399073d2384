// Replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The HTTP side: GET /api?method=&lt;m&gt;&amp;sid=&lt;session&gt;&amp;params=&lt;JSON array of strings&gt; (a batch has a JSON
 * array of names in method and an array of arrays in params), the multipart upload POST
 * /index.php?method=&lt;m&gt;&amp;uid=&lt;sdid&gt;&amp;field=&lt;part name&gt;, the help page /api/help, the stand-in SNS
 * sign-in page /auth, and the stored images on every host. Answers {"code","data","time"} with HTTP 200.
 */
public class SwearServer {
	static final Map<String, Api> METHODS = new HashMap<String, Api>();
	/** Methods the app's background service polls: they don't count as the user's activity. */
	private static final java.util.Set<String> POLLS = new java.util.HashSet<String>(java.util.Arrays.asList(
			"Msg-getRemindCount", "Letter-remind", "User-isLossUser"));
	private static HttpServer server;
	private static final String LISTENING = "swear.server.listening";
	private static boolean verbose;

	static {
		UserApi.register(METHODS);
		SocialApi.register(METHODS);
		MsgApi.register(METHODS);
		SwearApi.register(METHODS);
		CommentApi.register(METHODS);
		TopicApi.register(METHODS);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		verbose = true;
		start(port);
		System.out.println("SwearServer listening on port " + port);
	}

	/**
	 * Starts the server on port, once; later calls return the running server. A test class run in another
	 * Robolectric sandbox (another graphics mode, say) loads its own copy of this class: the server that
	 * copy started gives the port up to this one (the JVM-wide property tells which one listens).
	 */
	public static synchronized HttpServer start(int port) {
		Object listening = System.getProperties().get(LISTENING);
		if (server == null || listening != server) {
			if (listening instanceof HttpServer) {
				((HttpServer) listening).stop(0);
			}
			try {
				HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
				s.createContext("/", SwearServer::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "swear-server");
					t.setDaemon(true);
					return t;
				}));
				s.start();
				server = s;
				System.getProperties().put(LISTENING, s);
			} catch (IOException e) {
				throw new IllegalStateException("SwearServer: cannot listen on port " + port + ": " + e, e);
			}
		}
		return server;
	}

	/** Requests begun and ended, so a caller can tell when the app has stopped asking. */
	public static final java.util.concurrent.atomic.AtomicInteger BEGUN = new java.util.concurrent.atomic.AtomicInteger(),
			ENDED = new java.util.concurrent.atomic.AtomicInteger();

	private static void handle(HttpExchange ex) throws IOException {
		BEGUN.incrementAndGet();
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String host = ex.getRequestHeaders().getFirst("Host");
			if (path.equals("/api")) {
				send(ex, 200, "application/json; charset=utf-8", api(q, host).toString().getBytes(StandardCharsets.UTF_8));
			} else if ("POST".equals(ex.getRequestMethod()) && q.containsKey("method")) {
				byte[] body = readAll(ex.getRequestBody());
				send(ex, 200, "application/json; charset=utf-8",
						upload(q, ex.getRequestHeaders().getFirst("Content-Type"), body).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/api/help")) {
				// the help page HelpActivity loads; its sections are the anchors #0 to #3
				send(ex, 200, "text/html; charset=utf-8", Seed.file("/help.html"));
			} else if (path.equals("/auth")) {
				String page;
				synchronized (Store.class) {
					page = UserApi.authPage(q, host == null ? "app.api-host.example" : host);
				}
				if (page.startsWith("shiyou-uri://")) {
					ex.getResponseHeaders().set("Location", page);
					send(ex, 302, "text/html; charset=utf-8",
							("<a href=\"" + page.replace("&", "&amp;") + "\">continue</a>").getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
				}
			} else {
				byte[] img = Store.image(path);
				if (img != null) {
					String type = path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : "image/jpeg";
					send(ex, 200, type, img);
				} else {
					send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
			ENDED.incrementAndGet();
		}
	}

	/** One API request, single or batch, as its answer envelope. */
	static JSONObject api(Map<String, String> q, String host) {
		String method = q.containsKey("method") ? q.get("method") : "";
		String sid = q.get("sid");
		String params = q.get("params");
		int code = 0;
		Object data;
		synchronized (Store.class) {
			try {
				if (method.trim().startsWith("[")) {
					JSONArray names = parseArray(method);
					JSONArray ps = params == null || params.equals("") ? new JSONArray() : parseArray(params);
					JSONObject all = new JSONObject();
					for (int i = 0; i < names.length(); i++) {
						Call c = new Call(names.optString(i), sid, strings(ps.optJSONArray(i)));
						Store.put(all, c.method, run(c, host));
					}
					data = all;
				} else {
					data = run(new Call(method, sid, strings(params == null || params.equals("") ? null : parseArray(params))), host);
				}
			} catch (Fail f) {
				code = f.code;
				data = f.getMessage();
			} catch (RuntimeException e) {
				e.printStackTrace();
				code = 1;
				data = "Server error: " + e;
			}
		}
		if (verbose) {
			System.out.println(method + " -> " + code);
		}
		return Store.obj("code", code, "data", data, "time", Store.now());
	}

	static Object run(Call c, String host) throws Fail {
		Api a = METHODS.get(c.method);
		if (a == null) {
			throw new Fail(1, "Unknown method: " + c.method);
		}
		if (host != null) {
			c.host = host;
		}
		Store.User u = c.meOrNull();
		if (u != null && !POLLS.contains(c.method)) {
			u.lastActive = Store.now();
		}
		Object r = a.call(c);
		return r == null ? "" : r;
	}

	private static JSONArray parseArray(String s) throws Fail {
		try {
			return new JSONArray(s);
		} catch (JSONException e) {
			throw new Fail(1, "Bad request: " + s);
		}
	}

	private static String[] strings(JSONArray a) {
		if (a == null) {
			return new String[0];
		}
		String[] s = new String[a.length()];
		for (int i = 0; i < s.length; i++) {
			s[i] = a.isNull(i) ? "" : String.valueOf(a.opt(i));
		}
		return s;
	}

	/** The multipart upload: stores the file part and answers {img, avt50}. */
	static JSONObject upload(Map<String, String> q, String contentType, byte[] body) {
		String field = q.containsKey("field") ? q.get("field") : "upload_img";
		byte[] file = contentType == null ? null : part(contentType, body, field);
		int code = 0;
		Object data;
		synchronized (Store.class) {
			try {
				data = UserApi.upload(q.get("method"), q.get("uid"), file);
			} catch (Fail f) {
				code = f.code;
				data = f.getMessage();
			}
		}
		if (verbose) {
			System.out.println("upload " + q.get("method") + " -> " + code);
		}
		return Store.obj("code", code, "data", data, "time", Store.now());
	}

	/** The content of the multipart/form-data part called name, or null. */
	static byte[] part(String contentType, byte[] body, String name) {
		int bi = contentType.indexOf("boundary=");
		if (bi < 0) {
			return null;
		}
		String boundary = contentType.substring(bi + 9).split(";")[0].trim();
		if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int head = indexOf(body, sep, start);
			if (head >= 0 && head < next) {
				String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
				if (headers.contains("name=\"" + name + "\"")) {
					int from = head + sep.length, to = next - 2; // the CRLF before the delimiter
					return java.util.Arrays.copyOfRange(body, from, Math.max(from, to));
				}
			}
			pos = next;
		}
		return null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
				try {
					q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
				} catch (IOException | IllegalArgumentException e) {
					q.put(k, v);
				}
			}
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
