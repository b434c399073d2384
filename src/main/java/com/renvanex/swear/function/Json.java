/*
 * Reads the "data" array of a response whose "code" is 0 and joins its elements into one string
 * separated by "#". For {"code":0,"data":["a","b"]} the result is "a#b"; a non-zero code returns
 * an empty string.
 */
package com.renvanex.swear.function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json extends ObjectJson {	
	public static String getPunish(String jsonString){
		StringBuffer punishSB = new StringBuffer();
		if (resultCode(jsonString) == 0) {
			try {
				JSONObject dataset = new JSONObject(jsonString);
				JSONArray punshs = dataset.optJSONArray("data");
				for (int i = 0; i < punshs.length(); i++) {
					punishSB.append(punshs.get(i).toString());
					// Skips the separator after the last element, so there is no trailing "#".
					if (i != (punshs.length() - 1)) {
						punishSB.append("#");
					}
				}
			} catch (JSONException e) {
				// On a parse error the method still returns whatever was appended before it.
				e.printStackTrace();
			}			
		}
		return punishSB.toString();
	}
}
