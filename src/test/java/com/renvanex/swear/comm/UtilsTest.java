/*
 * Plain JUnit checks of Utils' e-mail test, its request-query builders and its MD5 helper. The
 * query tests build a query, then split it with parse and URL-decode each value, so the assertions
 * see what the receiving end would after decoding.
 */
package com.renvanex.swear.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;

/**
 * The rules the jobs rest on: the e-mail check, the request query and MD5Encode. Plain JUnit:
 * these members need no Android runtime.
 */
public class UtilsTest {

	@Test
	public void emailCheckAcceptsAddressesAndRejectsPartialOnes() {
		assertTrue(Utils.isEmailRight("abc@qq.com"));
		assertTrue(Utils.isEmailRight("a.b_c+d@mail.example.com.cn"));
		// a partial address keeps the domain suggestions going
		assertFalse(Utils.isEmailRight("abc@q"));
		// The remaining cases need a name, an @, a dotted domain without a trailing dot and no
		// spaces, and null must give false rather than an exception.
		assertFalse(Utils.isEmailRight("abc@"));
		assertFalse(Utils.isEmailRight("abc"));
		assertFalse(Utils.isEmailRight("@qq.com"));
		assertFalse(Utils.isEmailRight("ab c@qq.com"));
		assertFalse(Utils.isEmailRight("abc@qq.com."));
		assertFalse(Utils.isEmailRight(""));
		assertFalse(Utils.isEmailRight(null));
	}

	@Test
	public void requestUrlCarriesEmptyChineseAndJsonValuesIntact() throws Exception {
		String json = "[{\"time\":\"08:30\",\"url\":\"shiyou-uri://a?b=c&d\"}]";
		String query = Utils.requestUrl("Weibo-create", "", "", "我发誓 #早起# [微笑]", json, null, "1.6");
		// Only letters, digits and the %+*._=&- set may appear, so the spaces, Chinese text,
		// brackets, quotes and the & inside the JSON must all arrive percent-encoded.
		assertTrue(query.matches("[A-Za-z0-9%+*._=&-]*"));
		Map<String, String> q = parse(query);
		assertEquals("Weibo-create", q.get("method"));
		assertEquals("", q.get("sid"));
		// The second argument becomes sid and the five after it become params in order, with null
		// sent as an empty string.
		JSONArray params = new JSONArray(q.get("params"));
		assertEquals(5, params.length());
		assertEquals("", params.getString(0));
		assertEquals("我发誓 #早起# [微笑]", params.getString(1));
		assertEquals(json, params.getString(2));
		assertEquals("", params.getString(3));
		assertEquals("1.6", params.getString(4));

		// With no parameters, params is still sent, as an empty JSON array.
		assertEquals("[]", parse(Utils.requestUrl("User-get", "s1")).get("params"));
	}

	@Test
	public void batchAndUploadQueries() throws Exception {
		// The batch form sends method as a JSON array and params as one array per method, and an
		// empty inner array stays empty.
		Map<String, String> q = parse(Utils.requestUrl(new String[] { "Weibo-getById", "Topic-get" },
				"sid 1", new String[][] { { "12", "中" }, {} }));
		assertEquals("sid 1", q.get("sid"));
		JSONArray methods = new JSONArray(q.get("method"));
		assertEquals("Weibo-getById", methods.getString(0));
		assertEquals("Topic-get", methods.getString(1));
		JSONArray params = new JSONArray(q.get("params"));
		assertEquals("中", params.getJSONArray(0).getString(1));
		assertEquals(0, params.getJSONArray(1).length());

		q = parse(Utils.requestUploadUrl("userAvatar", "u&1", "upload_img"));
		assertEquals("userAvatar", q.get("method"));
		// Unencoded, the & in this uid would split it into a separate pair in parse.
		assertEquals("u&1", q.get("uid"));
		assertEquals("upload_img", q.get("field"));
	}

	@Test
	public void md5EncodeGivesLowerCaseHexDigest() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.MD5Encode("", ""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.MD5Encode("abc", ""));
		// An empty and a null charset give the same digest for abc.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.MD5Encode("abc", null));
		// the second argument is the text's charset
		assertEquals("a7bac2239fcdcb3a067903d8077c4a07", Utils.MD5Encode("中文", "UTF-8"));
		// The two charsets give different bytes for the same text, hence different digests.
		assertEquals("bcce109775e8e1972e9f5fcda3e12895", Utils.MD5Encode("中文", "GBK"));
	}

	private static Map<String, String> parse(String query) throws Exception {
		// Each pair splits at its first '=', and a pair without '=' cannot be parsed; keys stay
		// raw while values are URL-decoded as UTF-8, and a repeated key keeps its last value.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return map;
	}
}
