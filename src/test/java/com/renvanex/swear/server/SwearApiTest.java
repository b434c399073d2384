package com.renvanex.swear.server;

import static com.renvanex.swear.Flow.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.renvanex.swear.Host;
import com.renvanex.swear.comm.ConnectionHelper;

/** Swears, comments and gifts on the replacement server, requested through ConnectionHelper as the app does. */
@RunWith(RobolectricTestRunner.class)
public class SwearApiTest {
	@Rule
	public final Host host = new Host();

	/** Registers and logs in as the app does; gives {ssid, sdid}. */
	private static String[] user(String email) throws JSONException {
		assertEquals(0, reply("User-reg", "", email, "secret12").getInt("code"));
		JSONObject data = reply("User-login", "", email, "secret12").getJSONObject("data");
		return new String[] { data.getString("ssid"), data.getString("sdid") };
	}

	/** Weibo-create with AddSwearActivity's ten params; gives the new weibo_id. */
	private static String swear(String[] u, String content, String privacy) throws JSONException {
		String end = String.valueOf(System.currentTimeMillis() / 1000 + 10 * 86400);
		JSONObject r = reply("Weibo-create", u[0], content, "0", "[]", end, "[]", privacy, "", "1", "[]", "0");
		assertEquals(r.toString(), 0, r.getInt("code"));
		r.getJSONObject("data").getInt("score");
		return r.getJSONObject("data").getString("weibo_id");
	}

	private static boolean has(JSONArray swears, String id) throws JSONException {
		for (int i = 0; i < swears.length(); i++) {
			if (swears.getJSONObject(i).getString("weibo_id").equals(id)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void swearIsListedUnlessPrivate() throws JSONException {
		String[] ann = user("ann@example.org"), bob = user("bob@example.org");
		String open = swear(ann, "Run every morning", "0"), mine = swear(ann, "Call mum every week", "2");

		JSONObject news = reply("Weibo-getnew", bob[0], "1", "20");
		assertTrue(news.has("time"));
		JSONArray rows = news.getJSONObject("data").getJSONArray("rows");
		assertTrue(has(rows, open));
		assertFalse(has(rows, mine));
		assertEquals(rows.length(), news.getJSONObject("data").getInt("total"));

		JSONArray own = reply("Weibo-get", ann[0], ann[1], "", "", "", "").getJSONArray("data");
		assertEquals(mine, own.getJSONObject(0).getString("weibo_id"));
		assertTrue(has(own, open));
		own.getJSONObject(0).getJSONObject("info");
		assertFalse(own.getJSONObject(0).has("attachments"));
		JSONArray others = reply("Weibo-get", bob[0], ann[1], "").getJSONArray("data");
		assertTrue(has(others, open));
		assertFalse(has(others, mine));

		// the details batch: all four keys for a visible swear, a refusal for a private one
		String[] batch = { "Weibo-getWeiboById", "Gift-get", "Weibo-getimg", "Comment-getPC" };
		String result = ConnectionHelper.getInstance().httpRequest(RuntimeEnvironment.getApplication(), batch, bob[0],
				new String[][] { { ann[1], open, null }, { open, "1", "20" }, { ann[1], open }, { ann[1], open, "1", "20" } });
		JSONObject details = new JSONObject(result);
		assertEquals(0, details.getInt("code"));
		JSONObject byId = details.getJSONObject("data").getJSONObject("Weibo-getWeiboById");
		assertEquals(0, Integer.parseInt(byId.getString("status")));
		byId.getJSONObject("info");
		byId.getJSONArray("invite");
		details.getJSONObject("data").getJSONArray("Weibo-getimg");
		result = ConnectionHelper.getInstance().httpRequest(RuntimeEnvironment.getApplication(), batch, bob[0],
				new String[][] { { ann[1], mine, null }, { mine, "1", "20" }, { ann[1], mine }, { ann[1], mine, "1", "20" } });
		assertNotEquals(0, new JSONObject(result).getInt("code"));
	}

	@Test
	public void commentCountsAndTellsOwner() throws JSONException {
		String[] ann = user("ann@example.org"), bob = user("bob@example.org");
		String id = swear(ann, "Read a book a month", "0");
		assertEquals(0, reply("Comment-addPC", bob[0], ann[1], id, "Good luck [smile]").getInt("code"));

		JSONObject item = reply("Weibo-get", ann[0], ann[1], "", "", "", "").getJSONArray("data").getJSONObject(0);
		assertEquals(1, item.getInt("comment_total"));
		JSONObject comments = reply("Comment-getPC", ann[0], ann[1], id, "1", "20").getJSONObject("data");
		assertEquals(1, comments.getInt("total_rows"));
		JSONObject row = comments.getJSONArray("rows").getJSONObject(0);
		assertEquals("", row.optString("parent_id", ""));
		assertEquals(bob[1], row.getJSONObject("sender").getString("sdid"));

		JSONObject msg = reply("Msg-getList", ann[0], "1", "20", "1", "1.6").getJSONObject("data").getJSONArray("rows")
				.getJSONObject(0);
		assertEquals(3, msg.getInt("type"));
		assertEquals("Good luck [smile]", msg.getJSONObject("comment").getString("content"));
		assertEquals(id, msg.getJSONObject("weibo").getString("weibo_id"));
	}

	@Test
	public void giftNeedsScore() throws JSONException {
		String[] ann = user("ann@example.org"), bob = user("bob@example.org");
		String id = swear(ann, "Give up sugar", "0");
		JSONArray gifts = reply("Gift-getGifts", bob[0]).getJSONArray("data");
		JSONObject dear = gifts.getJSONObject(0), free = null;
		for (int i = 0; i < gifts.length(); i++) {
			if (gifts.getJSONObject(i).getInt("score") > dear.getInt("score")) {
				dear = gifts.getJSONObject(i);
			}
			if (gifts.getJSONObject(i).getInt("score") == 0) {
				free = gifts.getJSONObject(i);
			}
		}
		int score = reply("User-login", "", "bob@example.org", "secret12").getJSONObject("data").getInt("score");
		assertTrue(dear.getInt("score") > score);

		JSONObject refused = reply("Gift-add", bob[0], id, ann[1], String.valueOf(dear.getInt("id")));
		assertEquals(4001101, refused.getInt("code"));
		assertTrue(refused.getString("data").length() > 0);
		assertEquals(0, reply("Gift-get", ann[0], id, "1", "20").getJSONObject("data").getInt("total"));

		// a free one goes through
		assertEquals(0, reply("Gift-add", bob[0], id, ann[1], String.valueOf(free.getInt("id"))).getInt("code"));
		assertEquals(1, reply("Gift-get", ann[0], id, "1", "20").getJSONObject("data").getInt("total"));
	}
}
