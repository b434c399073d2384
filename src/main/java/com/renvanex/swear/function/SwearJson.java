/*
 * Turns server JSON about swear posts into SwearItem objects. The two list parsers take a raw
 * response string, check its result code through the inherited resultCode, and walk the "data"
 * array. The two id helpers read only the last entry of that array. The single-object parsers
 * handle one post or one feed entry, copying attachment images, topics, gifts, the poster's info
 * and talent flags. The Context overload of getSwear also writes to the alarm store through
 * Alarms, so calling it has effects beyond building the item.
 */
package com.renvanex.swear.function;

import android.content.Context;

import com.renvanex.swear.alarm.Alarm;
import com.renvanex.swear.alarm.Alarms;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwearJson extends ObjectJson{
	
	/**
	 * Any result code other than 0 yields an empty list. With 0, each element of "data" becomes
	 * one item, and a missing "data" array or "weibo_id" throws JSONException to the caller.
	 */
	public static  ArrayList<SwearItem>  getSwear(String jsonStr) throws JSONException
	{
		ArrayList<SwearItem> mArray = new ArrayList<SwearItem>();
		int resultCode=resultCode(jsonStr);
		if(resultCode==0)
		{
			JSONObject jsonObject = new JSONObject(jsonStr);
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			for(int i = 0 ; i < jsonArray.length() ;i++)
			{
				JSONObject dataJson = jsonArray.getJSONObject(i);
				SwearItem item = new SwearItem();
				// Read from the top-level object, not from the element, so every item in one
				// response gets the same ntime.
				item.ntime = jsonObject.optLong("time",0);
				item.id = dataJson.getString("weibo_id");
				item.content = dataJson.optString("content", "");
				item.ctime = dataJson.optLong("ctime",0);
				// ctime is in seconds and is scaled to milliseconds before Utils splits it, e.g.
				// 1500000000 becomes 1500000000000.
				item.cyear = Utils.getYear(dataJson.optLong("ctime",0)*1000);
				item.cmonth = Utils.getMonth(dataJson.optLong("ctime",0)*1000);
				item.etime = dataJson.optLong("etime",0);
				item.commnetCount = dataJson.optInt("comment_total",0);
				item.retranCount = dataJson.optInt("retransmit_total",0);
				item.status = dataJson.optInt("status", 0);
				item.flag = dataJson.optInt("flag", 0);
				
				JSONArray attArray = dataJson.optJSONArray("attachment");
				// Without an attachment array attachImage keeps its default. With one, only the
				// first entry is used, or "" if that entry is absent.
				if(attArray != null)
				item.attachImage =  attArray.optString(0,"");
				item.sdid = dataJson.optString("sdid", "");

				
				JSONObject infoJson =	dataJson.optJSONObject("info");
				item.nickName = infoJson.optString("nickname");
				item.headImage = infoJson.optString("avatar_50","");
				
			
				mArray.add(item);
			}
		}
		
		return mArray;
	}
	
	/**
	 * Does not check the result code. Returns the last element's weibo_id, or "" when "data" is
	 * empty, and throws if "data" is missing or not an array.
	 */
	public static String getLastSwearId(String jsonStr) throws JSONException
	{
		String id =  "";
		JSONObject jsonObject = new JSONObject(jsonStr);
		JSONArray jsonArray = jsonObject.getJSONArray("data");
		if(jsonArray.length()!=0)
		 id = jsonArray.optJSONObject(jsonArray.length()-1).optString("weibo_id");
		
		return id;
	}
	
	public static String getLastSupSwearId(String jsonStr,String id) throws JSONException
	{
		String sdid =  "";
		String weiboid =  "";
		String returnId="";
		JSONObject jsonObject = new JSONObject(jsonStr);
		JSONArray jsonArray = jsonObject.getJSONArray("data");
		if(jsonArray.length()!=0){
			sdid = jsonArray.optJSONObject(jsonArray.length()-1).optString("sdid");
			weiboid = jsonArray.optJSONObject(jsonArray.length()-1).optString("weibo_id");
		 // Joins the last entry's sdid and weibo_id with a pipe, e.g. sdid "12" and weibo_id "34"
		 // give "12|34". For an empty array the result stays "".
		 returnId  = sdid+"|"+weiboid;
		}
		
		return returnId;
	}

	/**
	 * Lighter list parse that keeps only the first attachment URL, content, ctime, id and the
	 * is_delete flag. Missing keys fall back to the org.json defaults ("" or 0).
	 */
	public static  ArrayList<SwearItem>  getSwearAttach(String jsonStr) throws JSONException
	{
		
		ArrayList<SwearItem> mArray = new  ArrayList<SwearItem>();
		int resultCode = resultCode(jsonStr);
		if(resultCode==0)
		{
			JSONObject jsonObject = new JSONObject(jsonStr);
			JSONArray dataJson = jsonObject.optJSONArray("data");
			for(int i=0;i<dataJson.length();i++)
			{
				SwearItem  mItem = new SwearItem();
				JSONObject bJson = dataJson.optJSONObject(i);
				 JSONArray  attaJson = bJson.optJSONArray("attachment");
				 if(attaJson!=null)
				 {
					String url = attaJson.optString(0);
				    mItem.attachImage = url;
				 }
				mItem.content = bJson.optString("content");
				mItem.ctime = bJson.optLong("ctime");
				mItem.id = bJson.optString("weibo_id");
				mItem.isDelete = bJson.optInt("is_delete");
				mArray.add(mItem);
				
			}
			
		}
		
		return mArray;
	}
	
	/**
	 * Parses one post object. A JSONException, such as a missing weibo_id, is printed and turns
	 * into a null result instead of propagating.
	 */
	public static SwearItem getSwear(Context context, JSONObject dataJson)
	{
		try {
			
			SwearItem item = new SwearItem();
			item.id = dataJson.getString("weibo_id");
			item.content = dataJson.optString("content", "");
			item.ctime = dataJson.optLong("ctime",0);
			item.cyear = Utils.getYear(dataJson.optLong("ctime",0)*1000);
			item.cmonth = Utils.getMonth(dataJson.optLong("ctime",0)*1000);
			item.etime = dataJson.optLong("etime",0);
			item.commnetCount = dataJson.optInt("comment_total",0);
			item.retranCount = dataJson.optInt("retransmit_total",0);
			item.status = dataJson.optInt("status", 0);
			item.punish = dataJson.optString("punish");
			item.flag = dataJson.optInt("flag", 0);
			item.punchType = dataJson.optInt("punch");
			// This reads the plural "attachments" key, and only its first object. The keys img,
			// img_360 and img_361 fill the three image fields, and any other keys are ignored.
			JSONArray attArray = dataJson.optJSONArray("attachments");
			if(attArray != null){
				JSONObject jObject = attArray.optJSONObject(0);
				if(jObject!=null)
				{
					 Iterator<?> attrIter = jObject.keys();
		                while (attrIter.hasNext()) {
		                    String key = attrIter.next().toString();
		                    String value = jObject.get(key).toString();
		                    if (key.equals("img")) {
		                       item.attachImage = value;
		                        }
		                    else if (key.equals("img_360")) {
		                    
		                       item.attachImage360 = value;
		                        }
		                    else  if (key.equals("img_361")) {
			                    
		                             item.attachImage361 = value;		                            }
		                    }
				}
				
			}
			
			// notifications is read by position: index 0 is the alarm time in seconds and index 1
			// the repeat type. When the array is absent, any stored alarm for this post is left
			// untouched.
			JSONArray mAlarmArray = dataJson.optJSONArray("notifications");
			if(mAlarmArray!=null){
				item.alarmTime = mAlarmArray.optLong(0,0);
				item.alarmType = mAlarmArray.optString(1,"");
				
				//闹钟
				if(item.alarmType!=null&&!item.alarmType.equals("0")){
				
					// Any type other than "0", including "" when index 1 is missing, creates or
					// refreshes an alarm. Type "0" removes the alarm stored under this post id.
					Alarm alarm = new Alarm();
					alarm.content = item.content;
					alarm.time = String.valueOf(item.alarmTime);
					alarm.repeatType = item.alarmType;
					alarm.enable = true;
					//闹钟时间设定
					Calendar c = Calendar.getInstance();
					// Appending "000" to the seconds string makes milliseconds, e.g. "1700000000"
					// becomes 1700000000000. Hours and minutes then come from the device's default
					// time zone.
					c.setTimeInMillis(Long.parseLong(alarm.time+"000"));
					alarm.hours = c.get(Calendar.HOUR_OF_DAY);
					alarm.minutes = c.get(Calendar.MINUTE);
					
					alarm.swearId = item.id;
					alarm.punch = item.punchType;
					
					// Tries an update keyed by the post id first, and adds a new alarm only when
					// that update returns 0.
					int update = Alarms.updateAlarmById(context, item.id, alarm);
					if (update == 0) {
						Alarms.addAlarm(context, alarm);//添加闹钟
					}
				}else{
					 Alarms.deleteAlarmById(context, item.id);
				}
			}
			
			item.giftCount = dataJson.optInt("gift_count");
			
		    JSONObject topicJson = dataJson.optJSONObject("topic");
	         if(topicJson!=null)
	         {
			  // topicMap stays unset when there is no topic object. Otherwise every key is copied
			  // with its value turned into a string, so a nested object arrives as its JSON text.
			  item.topicMap = new HashMap<String, String>();
              Iterator<?> keyIter = topicJson.keys();
              
              while (keyIter.hasNext()) {
                  String key = keyIter.next().toString();
                  String value = topicJson.get(key).toString();
                  item.topicMap.put(key, value);
              }
	         }
			item.isDelete = dataJson.optInt("is_delete",0);
			item.sdid = dataJson.optString("sdid", "");

			
			// info is optional here, so nickName and headImage stay at their defaults when it is
			// absent.
			JSONObject infoJson =	dataJson.optJSONObject("info");
			if(infoJson!=null)
			{
				item.nickName = infoJson.optString("nickname");
				item.headImage = infoJson.optString("avatar_50","");
			}
			
			return item;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Parses one feed entry, where the module and retransmit fields pick which nested objects fill
	 * the item. Feed-level fields are read first, so an entry with an unknown module still carries
	 * feedId, sdid, content, ctime and poster info. Any JSONException makes the whole result null.
	 */
	public static SwearItem getFeedSwear(Context conext,JSONObject json)
	{
		try {
			SwearItem  item = new SwearItem();
			item.feedId =  json.optString("feed_id");
			item.sdid = json.optString("sdid");
			item.module = json.optString("module");
			item.feedContent = json.optString("content","");
			item.retransmit = json.optString("retransmit");
			item.ctime = json.optLong("ctime");
			// data主体
			if (item.module.equals("weibo")) {
				// With retransmit "0" every post field comes from the "weibo" object. A retransmit
				// value other than "0" or "1" leaves all post fields empty.
				if(item.retransmit.equals("0"))
				{
				JSONObject dataObject = json.optJSONObject("weibo");
				item.id = dataObject.optString("weibo_id");
				item.content = dataObject.optString("content");
				
				item.commnetCount = dataObject.optInt("comment_total");
				item.retranCount = dataObject.optInt("retransmit_total");
				
				
				JSONArray attArray = dataObject.optJSONArray("attachments");
			
				if (attArray != null) {
					JSONObject jObject = attArray.optJSONObject(0);
					if (jObject != null) {
						Iterator<?> attrIter = jObject.keys();
						while (attrIter.hasNext()) {
							String key = attrIter.next().toString();		
							String value = jObject.get(key).toString();
							if (key.equals("img")) {

								item.attachImage = value;
								
							} else if (key.equals("img_360")) {

								item.attachImage360 = value;
							} else if (key.equals("img_361")) {

								item.attachImage361 = value;
							}
						}
					}

				}
				
				item.isDelete = dataObject.optInt("is_delete",0);
				item.etime = dataObject.optLong("etime");
				item.punish = dataObject.optString("punish");
				item.punchType = dataObject.optInt("punch");
				// This branch reads gift_count only. The retransmit and result branches read the
				// per-kind gifts object instead.
				item.giftCount = dataObject.optInt("gift_count");
			
				 JSONObject topicJson = dataObject.optJSONObject("topic");
		         if(topicJson!=null)
		         {
				  item.topicMap = new HashMap<String, String>();
	              Iterator<?> keyIter = topicJson.keys();
	              
	              while (keyIter.hasNext()) {
	                  String key = keyIter.next().toString();
	                  String value = topicJson.get(key).toString();
	                  item.topicMap.put(key, value);
	              }
		         }
				}
				else if(item.retransmit.equals("1"))
					
				{
					// For a retransmitted entry "weibo" fills the source* fields and "source"
					// fills the main id, content, counts and images. "weibo" is read with
					// getJSONObject, so if it is absent the whole result becomes null.
					JSONObject sourceJson = json.getJSONObject("weibo");
					item.sourceId = sourceJson.optString("weibo_id");
					item.sourceContent = sourceJson.optString("content","");
					
					JSONArray attSourceArray = sourceJson.optJSONArray("attachments");
					if (attSourceArray != null) {
						JSONObject jObject = attSourceArray.optJSONObject(0);
						if (jObject != null) {
							Iterator<?> attrIter = jObject.keys();
							while (attrIter.hasNext()) {
								String key = attrIter.next().toString();
								String value = jObject.get(key).toString();
								if (key.equals("img")) {

									item.sourceImage = value;
									
								} else if (key.equals("img_360")) {

									item.sourceImage360 = value;
								} else if (key.equals("img_361")) {

									item.sourceImage361 = value;
								}
							}
						}

					}
					
					

					JSONObject dataObject = json.optJSONObject("source");
					if(dataObject!=null)
					{
						item.id = dataObject.optString("weibo_id");
						item.content = dataObject.optString("content","");
						
					
						item.commnetCount = dataObject.optInt("comment_total");
						item.retranCount = dataObject.optInt("retransmit_total");
						
						JSONArray sendattArray = dataObject.optJSONArray("attachments");
						if (sendattArray != null) {
							JSONObject jObject = sendattArray.optJSONObject(0);
							if (jObject != null) {
								Iterator<?> attrIter = jObject.keys();
								while (attrIter.hasNext()) {
									String key = attrIter.next().toString();
									String value = jObject.get(key).toString();
									if (key.equals("img")) {

										item.attachImage = value;
										
									} else if (key.equals("img_360")) {

										item.attachImage360 = value;
									} else if (key.equals("img_361")) {

										item.attachImage361 = value;
									}
								}
							}

						}
					
						item.punish = dataObject.optString("punish");
						item.punchType = dataObject.optInt("punch");
						JSONObject giftJson = dataObject.optJSONObject("gifts");
						if(giftJson!=null)
						{
							// gift1 and gift2 are set only when their key exists, so an absent
							// kind keeps the default SwearItem gives it.
							if(giftJson.has("gift_1"))
							{
								item.gift1 =  giftJson.optInt("gift_1", 0);
							}
							if(giftJson.has("gift_2"))
							{
								item.gift2 =  giftJson.optInt("gift_2", 0);
							}
						}
						
						  JSONObject topicJson = dataObject.optJSONObject("topic");
				          if(topicJson!=null)
				          {
						  item.topicMap = new HashMap<String, String>();
			              Iterator<?> keyIter = topicJson.keys();
			              
			              while (keyIter.hasNext()) {
			                  String key = keyIter.next().toString();
			                  String value = topicJson.get(key).toString();
			                  item.topicMap.put(key, value);
			              }
				          }
				          
					item.isDelete = dataObject.optInt("is_delete",0);
					item.etime = dataObject.optLong("etime");
					// utime is read only in this branch.
					item.utime = dataObject.optLong("utime");
							
				}

				}
			} 
			else if (item.module.equals("result")) {                  //妥协结果
				// Result entries read the same fields from "weibo" as an original post, plus
				// status and the gifts object.
				JSONObject dataObject = json.optJSONObject("weibo");
				item.id = dataObject.optString("weibo_id");
				item.content = dataObject.optString("content");
				
			
				item.commnetCount = dataObject.optInt("comment_total");
				item.retranCount = dataObject.optInt("retransmit_total");
				
				
				JSONArray attArray = dataObject.optJSONArray("attachments");
			
				if (attArray != null) {
					JSONObject jObject = attArray.optJSONObject(0);
					if (jObject != null) {
						Iterator<?> attrIter = jObject.keys();
						while (attrIter.hasNext()) {
							String key = attrIter.next().toString();		
							String value = jObject.get(key).toString();
							if (key.equals("img")) {

								item.attachImage = value;
								
							} else if (key.equals("img_360")) {

								item.attachImage360 = value;
							} else if (key.equals("img_361")) {

								item.attachImage361 = value;
							}
						}
					}

				}
				
				item.isDelete = dataObject.optInt("is_delete",0);
				item.etime = dataObject.optLong("etime");
				item.status = dataObject.optInt("status",0);
				item.punish = dataObject.optString("punish");
				item.punchType = dataObject.optInt("punch");
				JSONObject giftJson = dataObject.optJSONObject("gifts");
				if(giftJson!=null)
				{
					if(giftJson.has("gift_1"))
					{
						item.gift1 =  giftJson.optInt("gift_1", 0);
					}
					if(giftJson.has("gift_2"))
					{
						item.gift2 =  giftJson.optInt("gift_2", 0);
					}
				}
				
			    JSONObject topicJson = dataObject.optJSONObject("topic");
		         if(topicJson!=null)
		         {
				  item.topicMap = new HashMap<String, String>();
	              Iterator<?> keyIter = topicJson.keys();
	              
	              while (keyIter.hasNext()) {
	                  String key = keyIter.next().toString();
	                  String value = topicJson.get(key).toString();
	                  item.topicMap.put(key, value);
	              }
		         }
				
			}
			
			
		
			//数据主体---用户信息字段
			JSONObject infoJson = json.optJSONObject("info");
// talent is read with getJSONArray, so an info object without it throws and the whole entry
// becomes null. Otherwise exact matches of "promise", "picture" and "superer" set isLizhi,
// isTuzheng and isJiandu, and any other value is ignored.
if(infoJson!=null)
{
			item.nickName = infoJson.optString("nickname");
			item.headImage = infoJson.optString("avatar_50","");
			item.sex = infoJson.optString("sex");
			item.bannerUrl = infoJson.optString("banner");
			JSONArray TJson= infoJson.getJSONArray("talent");
			for(int i=0;i<TJson.length();i++)
			{
				Object contentObject = TJson.get(i);
				if(contentObject.toString().contentEquals("promise"))
				{
					item.isLizhi = true;
				}
					
				if(contentObject.toString().contentEquals("picture"))
				{
					item.isTuzheng = true;
				}
				if(contentObject.toString().contentEquals("superer"))
				{
					item.isJiandu = true;
				}	
			}
}
			

			return item;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	

}
