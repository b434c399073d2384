// Replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The catalogues the app only reads, from seed.json on the class path (stubs/server/seed.json), and the files beside it. */
public class Seed {
	private static JSONObject seed;

	/** The array under key, empty when the seed lacks it. */
	public static synchronized JSONArray get(String key) {
		if (seed == null) {
			seed = load();
		}
		JSONArray a = seed.optJSONArray(key);
		return a != null ? a : new JSONArray();
	}

	private static JSONObject load() {
		try {
			return new JSONObject(new String(file("/seed.json"), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			System.err.println("SwearServer: seed.json unreadable: " + e);
			return new JSONObject();
		}
	}

	/** A file kept beside seed.json (on the class path under name); empty when it is missing. */
	static byte[] file(String name) {
		try (InputStream in = Seed.class.getResourceAsStream(name)) {
			if (in == null) {
				System.err.println("SwearServer: " + name + " is not on the class path");
				return new byte[0];
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) {
				out.write(b, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			System.err.println("SwearServer: " + name + " unreadable: " + e);
			return new byte[0];
		}
	}
}
