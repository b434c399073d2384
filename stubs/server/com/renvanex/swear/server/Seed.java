// Replacement server for the app's backend, which can't be had.
package com.renvanex.swear.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The catalogues the app only reads, from seed.json on the class path (stubs/server/seed.json). */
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
		try (InputStream in = Seed.class.getResourceAsStream("/seed.json")) {
			if (in == null) {
				System.err.println("SwearServer: seed.json is not on the class path");
				return new JSONObject();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) {
				out.write(b, 0, n);
			}
			return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			System.err.println("SwearServer: seed.json unreadable: " + e);
			return new JSONObject();
		}
	}
}
