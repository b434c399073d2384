/*
 * Parses a response string and returns its integer "code": 0 when the key is absent, -1 when the
 * string does not parse as a JSON object.
 */
package com.renvanex.swear.function;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectJson {
	/**
	 * 是否成功
	 */
	public static int resultCode(String resultJson) {
		try {
			JSONObject mRowJson = new JSONObject(resultJson);
			if (mRowJson != null) {
				return mRowJson.optInt("code");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}
}
