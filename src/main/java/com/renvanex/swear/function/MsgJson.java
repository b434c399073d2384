/*
 * Two static parsers turn one JSON row into a MsgItem: one for a chat summary, one for a
 * notification message whose fields depend on its "type" string. Missing keys fall back to the opt
 * defaults ("" or 0) rather than failing. The message parser fills sender fields for every type,
 * then attachment, owner, comment, gift or text fields depending on the type.
 */
package com.renvanex.swear.function;

import android.content.Context;

import com.renvanex.swear.comm.MsgItem;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgJson extends ObjectJson {
	public static MsgItem getChatFromJson(Context mContext, JSONObject mRowJson) {
		MsgItem item = new MsgItem();
		item.msgId = mRowJson.optString("topic_id");
		item.senderId = mRowJson.optString("target_uid");
		item.count = mRowJson.optInt("unread_count");
		JSONObject contentJson = mRowJson.optJSONObject("lastest_content");
		if (contentJson != null) {
			item.msgContainsContent = contentJson.optString("content");
			item.msgTime = contentJson.optLong("send_time");
		}
		JSONObject UserJson = mRowJson.optJSONObject("target_user");
		if (UserJson != null) {
			item.senderHead = UserJson.optString("avatar_50");
			item.senderNick = UserJson.optString("nickname");
			// When the nested user is present its sdid replaces the id read from "target_uid"
			// above.
			item.senderId = UserJson.optString("sdid");
		}
		return item;
	}
	
	/**
	 * Returns null for a type "3" or "7" row without a comment object, or when a JSONException is
	 * caught.
	 */
	public static MsgItem getMsgFromJson(Context mContext, JSONObject mRowJson) {
		try {
			MsgItem item = new MsgItem();
			item.msgType = mRowJson.optString("type");
			item.msgId = mRowJson.optString("msg_id");
			item.msgTime = mRowJson.optLong("add_time");
			item.msgStatus = mRowJson.optString("status");			
			JSONObject senderJson = mRowJson.optJSONObject("sender");
			// The row must contain a "sender" object; without one this line throws a
			// NullPointerException, which the JSONException catch does not handle.
			item.senderId = senderJson.optString("sdid");
			item.senderHead = senderJson.optString("avatar_50", "");
			item.senderNick = senderJson.optString("nickname");
			item.senderSex = senderJson.optString("sex");
			item.senderBanner = senderJson.optString("banner");
			// Type "10" keeps only its plain content and type "4" only the sender fields; every
			// other type goes on to the weibo and owner parsing.
			if (item.msgType.equals("10")) {
				item.msgContent = mRowJson.optString("content");
			} else if (!item.msgType.equals("4")) {
				JSONObject weiboJson = mRowJson.optJSONObject("weibo");
				if (weiboJson != null) {
					item.msgContainsId = weiboJson.optString("weibo_id");
					item.msgContainsContent = weiboJson.optString("content");
					item.msgContainsTime = weiboJson.optLong("ctime");
					item.etime = weiboJson.optLong("etime");
					item.status = weiboJson.optInt("status");
					item.flag = weiboJson.optInt("flag");
					item.msgContainsSdid  = weiboJson.optString("sdid");	
					// A missing "is_delete" counts as 0, not deleted.
					item.isDelete = weiboJson.optInt("is_delete", 0);				
					item.punchType = weiboJson.optInt("punch");
					JSONArray attArray = weiboJson.optJSONArray("attachments");
					if (attArray != null) {
						// Only the first attachment is read; any further ones are ignored.
						JSONObject jObject = attArray.optJSONObject(0);
						if (jObject != null) {
							Iterator<?> attrIter = jObject.keys();
							// Keys other than "img", "img_360" and "img_361" are passed over.
							while (attrIter.hasNext()) {
								String key = (String) attrIter.next().toString();
								String value = jObject.get(key).toString();
								if (key.equals("img")) {
									item.msgContainsImage = value;
								} else if (key.equals("img_360")) {
									item.msgContainsImage360 = value;
								} else if (key.equals("img_361")) {
									item.msgContainsImage361 = value;
								}
							}
						}
					}
				} else {
					// A row with no weibo object is treated as deleted.
					item.isDelete = 1;
				}
				JSONObject ownerJson = mRowJson.optJSONObject("owner");
				if (ownerJson != null) {
					item.nickName = ownerJson.optString("nickname");
					item.userId = ownerJson.optString("sdid");
					item.headItem = ownerJson.optString("avatar_50", "");
					item.sex = ownerJson.optString("sex");
					item.bannerUrl = ownerJson.optString("banner");					
				}
				// Comment and reply notifications need a "comment" object; without it the whole
				// result becomes null.
				if (item.msgType.equals("3") || item.msgType.equals("7")) {
					JSONObject commJson = mRowJson.optJSONObject("comment");
					if (commJson != null) {
						item.msgCommId = commJson.optString("comment_id");
						item.msgCommContent = commJson.optString("content");
						JSONObject replyJson = mRowJson.optJSONObject("reply");
						if (replyJson != null) {
							item.replyId = replyJson.optString("sdid");
							item.replyNick = replyJson.optString("nickname");
							item.replyImage = replyJson.optString("avatar_50", "");
							item.replySex = replyJson.optString("sex");
							item.replyBanner = replyJson.optString("banner");
						}
						// For these types the weibo author replaces the owner read above for
						// nickname, id, avatar and banner, but the owner's sex is kept.
						if (weiboJson != null) {
							item.nickName = weiboJson.optString("nickname");
							item.userId = weiboJson.optString("sdid");
							item.headItem = weiboJson.optString("avatar_50", "");
							item.bannerUrl = weiboJson.optString("banner");
						}
					} else {
						item = null;
					}
				} else if (item.msgType.equals("8")) {
					// Types "8", "9" and "12" expect their nested object to be present, since the
					// opt call's result is dereferenced directly.
					JSONObject giftJson = mRowJson.optJSONObject("gift");
					item.giftDesc = giftJson.optString("msg_text");
				} else if (item.msgType.equals("9")) {
					JSONObject contentJson = mRowJson.optJSONObject("content");
					// Type "9" text goes to selfContent, while type "12" text goes to msgContent
					// together with the "tid" as activityId.
					item.selfContent = contentJson.optString("text");
				} else if (item.msgType.equals("12")) {
					JSONObject contentJson = mRowJson.optJSONObject("content");
					item.msgContent = contentJson.optString("text");
					item.activityId = contentJson.optString("tid");					
				}
			}
			return item;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
