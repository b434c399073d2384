/*
 * Builds user records from server JSON: a list parser for a full response string and two parsers
 * for single embedded user objects. All three read the same nickname, avatar, sdid and sex keys.
 * Two of them turn the talent array into three boolean flags by matching exact strings.
 */
package com.renvanex.swear.function;

import com.renvanex.swear.comm.UserCheck;
import com.renvanex.swear.comm.UserItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserJson extends ObjectJson {

	/**
	 * Returns an empty list when the result code is not 0. Items are added one by one, so a
	 * JSONException part-way, such as a row without talent, keeps the rows already parsed and
	 * drops the rest.
	 */
	public static List<UserItem> getUserInfo(String jsonStr) {
		List<UserItem> mList = new ArrayList<UserItem>();
		int resultCode = resultCode(jsonStr);
		try {
			if (resultCode == 0) {
				JSONObject jsonObject = new JSONObject(jsonStr);
				JSONObject dataJson = jsonObject.optJSONObject("data");
				JSONArray rowsJson = dataJson.optJSONArray("rows");
				for (int i = 0; i < rowsJson.length(); i++) {
					UserItem item = new UserItem();
					JSONObject json = rowsJson.getJSONObject(i);
					item.headItem = json.optString("avatar_50", "");
					item.nickName = json.optString("nickname");
					item.userId = json.optString("sdid");
					item.sex = json.optString("sex");
					JSONArray TJson = json.getJSONArray("talent");
					for (int j = 0; j < TJson.length(); j++) {
						Object contentObject = TJson.get(j);
						if (contentObject.toString().contentEquals("promise")) {
							item.isLizhi = true;
						}

						if (contentObject.toString().contentEquals("picture")) {
							item.isTuzheng = true;
						}
						if (contentObject.toString().contentEquals("superer")) {
							item.isJiandu = true;
						}
					}
					mList.add(item);

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mList;
	}

	public static UserCheck getFUserFromJson(JSONObject json) {

		UserCheck item = new UserCheck();

		item.nickName = json.optString("nickname");
		if (json.has("avatar_50")) {
			item.headItem = json.optString("avatar_50", "");

		}
		// When both avatar keys exist, the later "avatar" read wins over "avatar_50".
		if (json.has("avatar")) {
			item.headItem = json.optString("avatar", "");

		}
		item.userId = json.optString("sdid");
		item.sex = json.optString("sex");
		item.bannerUrl = json.optString("banner");
		// relation is an int turned into text, so a missing key gives "0".
		item.relation = json.optInt("relation") + "";
		item.atNickName = json.optString("atname");
		// Selection state starts cleared: not checked, and both positions set to -1.
		item.isCheckFlag = false;
		item.positionA = -1;
		item.positionB = -1;
		return item;
	}

	public static UserItem getUserFromJson(JSONObject json) {

		// A UserCheck is built but returned through the UserItem type.
		UserItem item = new UserCheck();

		item.nickName = json.optString("nickname");
		if (json.has("avatar_50")) {
			item.headItem = json.optString("avatar_50", "");

		}
		if (json.has("avatar")) {
			item.headItem = json.optString("avatar", "");

		}
		item.userId = json.optString("sdid");
		item.sex = json.optString("sex");
		item.bannerUrl = json.optString("banner");
		item.relation = json.optInt("relation") + "";
		item.atNickName = json.optString("atname");
		// A missing talent array is caught here, so the item is still returned with the fields
		// read above and all talent flags at their defaults.
		try {
			JSONArray TJson = json.getJSONArray("talent");
			for (int j = 0; j < TJson.length(); j++) {
				Object contentObject = TJson.get(j);
				if (contentObject.toString().contentEquals("promise")) {
					item.isLizhi = true;
				}

				if (contentObject.toString().contentEquals("picture")) {
					item.isTuzheng = true;
				}
				if (contentObject.toString().contentEquals("superer")) {
					item.isJiandu = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;

	}

}
