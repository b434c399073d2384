package com.renvanex.swear.server;

import static com.renvanex.swear.Flow.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.renvanex.swear.Host;

/** Accounts, relations and letters on the replacement server, requested through ConnectionHelper as the app does. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
	@Rule
	public final Host host = new Host();

	/** Registers email and gives {ssid, sdid}. */
	private static String[] register(String email, String nick) throws JSONException {
		JSONObject data = reply("User-reg", "", email, "secret12").getJSONObject("data");
		String[] s = { data.getString("ssid"), data.getString("sdid") };
		assertEquals(0, reply("User-updateBasic", s[0], nick, "1").getInt("code"));
		return s;
	}

	@Test
	public void registerThenLogIn() throws JSONException {
		JSONObject reg = reply("User-reg", "", "ann@example.org", "secret12");
		assertEquals(0, reg.getInt("code"));
		String sdid = reg.getJSONObject("data").getString("sdid");
		assertTrue(reg.getJSONObject("data").getInt("score") > 0);

		JSONObject login = reply("User-login", "", "ann@example.org", "secret12");
		assertEquals(0, login.getInt("code"));
		JSONObject data = login.getJSONObject("data");
		assertEquals(sdid, data.getString("sdid"));
		assertNotEquals("", data.getString("ssid"));
		data.getJSONArray("talent");
		assertEquals(0, reply("User-checkUserType", data.getString("ssid")).getInt("data"));

		// the codes and messages the app toasts
		JSONObject wrong = reply("User-login", "", "ann@example.org", "wrong-one");
		assertNotEquals(0, wrong.getInt("code"));
		assertTrue(wrong.getString("data").length() > 0);
		JSONObject taken = reply("User-reg", "", "ANN@example.org", "other123");
		assertNotEquals(0, taken.getInt("code"));
		assertTrue(taken.getString("data").length() > 0);
		assertEquals(4003, reply("Msg-getRemindCount", "no-such-session", "1.6").getInt("code"));
	}

	@Test
	public void followThenLists() throws JSONException {
		String[] ann = register("ann@example.org", "Ann"), bob = register("bob@example.org", "Bob");
		assertEquals(0, reply("Relation-add", ann[0], bob[1], "1").getInt("code"));

		JSONObject a = reply("Relation-getAList", ann[0], ann[1], "1", "1000").getJSONObject("data");
		assertEquals(1, a.getInt("total_rows"));
		assertEquals(bob[1], a.getJSONArray("rows").getJSONObject(0).getString("sdid"));
		assertEquals(1, a.getJSONArray("rows").getJSONObject(0).getInt("relation"));
		JSONObject b = reply("Relation-getBList", bob[0], bob[1], "1", "1000").getJSONObject("data");
		assertEquals(ann[1], b.getJSONArray("rows").getJSONObject(0).getString("sdid"));
		assertEquals(0, reply("Relation-getABList", ann[0], ann[1], "1", "1000").getJSONObject("data").getInt("total_rows"));
		int stamp = a.getInt("timestamp");

		// Bob is told, and follows back: both are mutual now
		JSONObject msgs = reply("Msg-getList", bob[0], "1", "20", "1", "1.6").getJSONObject("data");
		assertEquals(4, msgs.getJSONArray("rows").getJSONObject(0).getInt("type"));
		assertEquals(ann[1], msgs.getJSONArray("rows").getJSONObject(0).getJSONObject("sender").getString("sdid"));
		reply("Relation-add", bob[0], ann[1], "1");
		JSONObject ab = reply("Relation-getABList", ann[0], ann[1], "1", "1000").getJSONObject("data");
		assertEquals(1, ab.getInt("total_rows"));
		assertEquals(3, ab.getJSONArray("rows").getJSONObject(0).getInt("relation"));
		assertNotEquals(stamp, ab.getInt("timestamp"));
		assertEquals(1, reply("User-login", "", "ann@example.org", "secret12").getJSONObject("data").getInt("gz_nums"));

		// unfollow empties Ann's list
		reply("Relation-del", ann[0], bob[1], "1");
		assertEquals(0, reply("Relation-getAList", ann[0], ann[1], "1", "1000").getJSONObject("data").getInt("total_rows"));
	}

	@Test
	public void letterAppearsInTopicList() throws JSONException {
		String[] ann = register("ann@example.org", "Ann"), bob = register("bob@example.org", "Bob");
		JSONObject sent = reply("Letter-sendOut", ann[0], bob[1], "Hello Bob [smile]", "1");
		assertEquals(0, sent.getInt("code"));
		assertEquals(1, sent.getJSONObject("data").getJSONArray("talk_new").length());

		JSONArray rows = reply("Letter-getTopicList", bob[0], "", "20").getJSONObject("data").getJSONArray("rows");
		assertEquals(1, rows.length());
		assertEquals(ann[1], rows.getJSONObject(0).getJSONObject("target_user").getString("sdid"));
		assertEquals("Hello Bob [smile]", rows.getJSONObject(0).getJSONObject("lastest_content").getString("content"));
		assertEquals(1, rows.getJSONObject(0).getInt("unread_count"));

		// a blacklisted sender is refused with the code the app shows
		reply("Relation-add", bob[0], ann[1], "4");
		JSONObject refused = reply("Letter-sendOut", ann[0], bob[1], "Again", "1");
		assertEquals(101001, refused.getInt("code"));
		assertTrue(refused.getString("data").length() > 0);
	}
}
