/*
 * Persists account, profile, settings and counter values in three private SharedPreferences files,
 * using static save and get pairs that open the file by name on every call, so the class keeps no
 * state of its own. "swear_info" holds login credentials, session, sdid, profile fields, talent
 * flags, banner URL and one count. "swear_setting" holds switches, reminders, unread counters,
 * one-time flags and login hints. "sns_info" holds third-party login data. Each getter supplies a
 * default for a missing key, so a value is seen only after its setter committed, and the clear
 * methods wipe a whole file rather than chosen keys.
 */
package com.renvanex.swear.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Only static methods; the Context argument is used solely to reach the preference files.
 */
public class Preferences {

	/**
	 * Stores all four login values in one edit so they are committed together; getSessionId,
	 * getSdid, getEmail and getPass read them back under the same keys.
	 */
	public static void saveLoginInfo(Context context, String ssid,
			String sdid, String userName, String password) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("session_id", ssid);
		editor.putString("sdid", sdid);
		editor.putString("login_user_name", userName);
		editor.putString("login_pass", password);
		// commit writes synchronously before returning, so the values are on disk once this method
		// ends.
		editor.commit();
	}
	
	/**
	 * Writes the three talent flags in one commit; getTalent reads a single one back by a short
	 * sign string.
	 */
	public static void saveUserTalent(Context context, boolean lizhi, boolean tuzheng, boolean jiandu) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("islizhi", lizhi);
		editor.putBoolean("istuzheng", tuzheng);
		editor.putBoolean("isjiandu", jiandu);
		editor.commit();
	}
	
	/**
	 * Returns false when the flag was never saved or when the sign matches none of the three
	 * names.
	 */
	public static boolean getTalent(Context context, String sign) {
		boolean isTalent = false;
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		// contentEquals compares exact characters, so "lizhi" reads islizhi, "tuzheng" reads
		// istuzheng and "jiandu" reads isjiandu; a null sign throws NullPointerException at this
		// first comparison.
		if (sign.contentEquals("lizhi")) {
			isTalent = spf.getBoolean("islizhi", false);
		} else if (sign.contentEquals("tuzheng")) {
			isTalent = spf.getBoolean("istuzheng", false);
		} else if (sign.contentEquals("jiandu")) {
			isTalent = spf.getBoolean("isjiandu", false);
		}
		return isTalent;
	}
	
	/**
	 * Overwrites nickname, sex and head image URL in one commit and leaves any stored birth value
	 * as it was; saveUserInfoWithBirth writes birth as well.
	 */
	public static void saveUserInfo(Context context, String nickName, String sex, String img) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("nick_name", nickName);
		editor.putString("sex", sex);
		editor.putString("head_image_url", img);
		editor.commit();
	}
	
	/**
	 * Stored in swear_info, so clearLoginInfo also removes it; getUserBanner then returns "".
	 */
	public static void saveBannerUrl(Context context, String url) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("banner_url", url);
		editor.commit();
	}
	
	public static String getUserBanner(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		return spf.getString("banner_url", "");
	}
	
	/**
	 * gz_nums is an int in swear_info; getGzNums returns 0 until a value is saved or after
	 * clearLoginInfo.
	 */
	public static void saveGzNums(Context c, int nums) {
		SharedPreferences spf = c.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putInt("gz_nums", nums);
		editor.commit();
	}
	
	public static int getGzNums(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		return spf.getInt("gz_nums", 0);
	}

	/**
	 * Same four profile keys as saveUserInfo plus birth; the same keys are also changed one at a
	 * time by updateNickName, updateSexNum, updateImageUrl and saveBirth.
	 */
	public static void saveUserInfoWithBirth(Context context, String nickName,
			String sex, String imageUrl, String birth) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("nick_name", nickName);
		editor.putString("sex", sex);
		editor.putString("head_image_url", imageUrl);
		editor.putString("birth", birth);

		editor.commit();
	}

	/**
	 * Writes an empty string instead of removing the key, so getSessionId afterwards returns ""
	 * exactly as if no session had ever been stored; sdid and credentials stay.
	 */
	public static void clearSessionId(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("session_id", "");
		editor.commit();
	}

	/**
	 * Reads the user name saved by saveLoginInfo under login_user_name, or "" if none.
	 */
	public static String getEmail(Context context) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		return spf.getString("login_user_name", "");
	}

	/**
	 * Removes every key in swear_info, not only the login ones: session, sdid, credentials,
	 * profile, talents, banner and gz_nums all fall back to their getters' defaults. swear_setting
	 * and sns_info are untouched.
	 */
	public static void clearLoginInfo(Context context) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Reads the password saved by saveLoginInfo, or "" if none.
	 */
	public static String getPass(Context context) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		return spf.getString("login_pass", "");
	}

	/**
	 * Overwrites only the session key, leaving sdid and credentials as previously saved.
	 */
	public static void saveSessionId(Context context, String s) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("session_id", s);
		editor.commit();
	}

	/**
	 * A null context gives null while a missing key gives "", so callers must handle both; getters
	 * without this check throw NullPointerException on a null context.
	 */
	public static String getSessionId(Context context) {
		if (context == null) {
			return null;
		}
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		return spf.getString("session_id", "");
	}

	/**
	 * Same null-context rule as getSessionId: null for no context, "" for no stored sdid.
	 */
	public static String getSdid(Context context) {
		if (context == null) {
			return null;
		}
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		return spf.getString("sdid", "");
	}

	/**
	 * Overwrites only sdid; the session and credentials keep their saved values.
	 */
	public static void saveSdid(Context context, String sdid) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("sdid", sdid);
		editor.commit();
	}

	/**
	 * Switches live in swear_setting, so clearLoginInfo does not reset them.
	 */
	public static void saveSound(Context context, boolean isSoundOn) {
		SharedPreferences spf = context.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("sound", isSoundOn);
		editor.commit();
	}

	public static boolean isSoundOn(Context context) {
		SharedPreferences spf = context.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		// Defaults to true: sound counts as on until saveSound(false) has been committed.
		return spf.getBoolean("sound", true);
	}

	public static void saveShock(Context context, boolean isShockOn) {
		SharedPreferences spf = context.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("shock", isShockOn);
		editor.commit();
	}

	public static boolean isShockOn(Context context) {
		SharedPreferences spf = context.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		// Defaults to true, like sound and back.
		return spf.getBoolean("shock", true);
	}

	public static void saveBack(Context context, boolean isOn) {
		SharedPreferences spf = context.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("back", isOn);
		editor.commit();
	}

	public static boolean isBackOn(Context context) {
		SharedPreferences spf = context.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		// Defaults to true until saveBack(false) is committed.
		return spf.getBoolean("back", true);
	}

	/**
	 * Returns the URL written by saveUserInfo, saveUserInfoWithBirth or updateImageUrl, or "" if
	 * none.
	 */
	public static String getHeadImageUrl(Context context) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		return spf.getString("head_image_url", "");
	}

	/**
	 * Overwrites only the sex key that saveUserInfo also writes; the value stays a string.
	 */
	public static void updateSexNum(Context context, String newSexNum) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("sex", newSexNum);
		editor.commit();
	}

	public static void updateImageUrl(Context context, String newUrl) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("head_image_url", newUrl);
		editor.commit();
	}

	public static String getSexNum(Context context) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		// Sex is stored as a string; when nothing has been saved the getter returns "2".
		return spf.getString("sex", "2");
	}

	public static String getNickName(Context context) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		return spf.getString("nick_name", "");
	}

	/**
	 * Writes only birth; saveUserInfo never touches this key.
	 */
	public static void saveBirth(Context context, String birth) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("birth", birth);
		editor.commit();
	}

	public static String getBirth(Context context) {
		SharedPreferences spf = context.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		return spf.getString("birth", "");
	}

	public static void updateNickName(Context c, String newNick) {
		SharedPreferences spf = c.getSharedPreferences("swear_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("nick_name", newNick);
		editor.commit();
	}

	/**
	 * Each reminder switch below uses its own key in swear_setting and reads back true until it is
	 * saved as false.
	 */
	public static void saveEndReminder(Context c, boolean isOn) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("swear_end_reminder", isOn);
		editor.commit();
	}

	public static boolean getEndReminder(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getBoolean("swear_end_reminder", true);
	}

	/**
	 * Stored under the key "control_invite".
	 */
	public static void saveControlReminder(Context c, boolean isOn) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("control_invite", isOn);
		editor.commit();
	}

	public static boolean getControlReminder(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getBoolean("control_invite", true);
	}

	/**
	 * Stored under the key "recomment_reminder"; the getter must use the same spelling.
	 */
	public static void saveRecommReminder(Context c, boolean isOn) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("recomment_reminder", isOn);
		editor.commit();
	}

	public static boolean getRecommReminder(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getBoolean("recomment_reminder", true);
	}

	public static void saveAddFriendsReminder(Context c, boolean isOn) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("add_friends_reminder", isOn);
		editor.commit();
	}

	public static boolean getAddFriendsReminder(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getBoolean("add_friends_reminder", true);
	}

	public static void savePresentReminder(Context c, boolean isOn) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("present_reminder", isOn);
		editor.commit();
	}

	public static boolean getPresentReminder(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getBoolean("present_reminder", true);
	}

	/**
	 * Stored under "system_chat", a boolean key distinct from the int counter "swear_system_chat"
	 * used by setChatCount and getChatCount, so the two never collide.
	 */
	public static void saveChatReminder(Context c, boolean isOn) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("system_chat", isOn);
		editor.commit();
	}

	public static boolean getChatReminder(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getBoolean("system_chat", true);
	}

	public static void saveSystemReminder(Context c, boolean isOn) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("system_reminder", isOn);
		editor.commit();
	}

	public static boolean getSystemReminder(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getBoolean("system_reminder", true);
	}

	/**
	 * Stores an int choice under "privace"; getPrivace returns 0 when nothing is saved.
	 */
	public static void savePrivace(Context c, int which) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putInt("privace", which);
		editor.commit();
	}

	public static int getPrivace(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getInt("privace", 0);
	}

	/**
	 * first_user defaults to false, unlike first_prove and alarm_tips, which default to true.
	 */
	public static boolean getFirstUser(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getBoolean("first_user", false);
	}

	public static void setFirstUser(Context c, boolean isFirst) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("first_user", isFirst);
		editor.commit();
	}

	/**
	 * The key is spelled "dialog_show_agian" and getShowNearByDialog reads the same spelling; it
	 * reads false until set.
	 */
	public static void setShowNearByDialog(Context c, boolean isShow) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("dialog_show_agian", isShow);
		editor.commit();
	}

	public static boolean getShowNearByDialog(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getBoolean("dialog_show_agian", false);
	}

	/**
	 * Overwrites the stored count with the given value rather than adding to it;
	 * getMessageElseCount returns 0 when unset.
	 */
	public static void setMessageElseCount(Context c, int count) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putInt("msg_else_count", count);
		editor.commit();
	}

	public static int getMessageElseCount(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getInt("msg_else_count", 0);
	}

	/**
	 * msg_count is one of the counters that clearMsgData resets to 0.
	 */
	public static void setMessageCount(Context c, int count) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putInt("msg_count", count);
		editor.commit();
	}

	public static int getMessageCount(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getInt("msg_count", 0);
	}

	/**
	 * getIsShowUpdate reads this flag back with default true.
	 */
	public static void setIsShowUpdate(Context c, boolean ishow) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("IsShowUpdate", ishow);
		editor.commit();
	}

	/**
	 * Writes the key "FirstOpen", read by getHasShowGuide with default false, so the guide counts
	 * as not shown until this runs with true.
	 */
	public static void setHasShowGuide(Context c, boolean ishow) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("FirstOpen", ishow);
		editor.commit();
	}

	public static boolean getIsShowUpdate(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getBoolean("IsShowUpdate", true);
	}

	public static boolean getHasShowGuide(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getBoolean("FirstOpen", false);
	}

	/**
	 * The version is kept as a string under "VersionCode"; "" means none has been stored.
	 */
	public static String getVersion(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getString("VersionCode", "");
	}

	public static void setVersion(Context c, String Code) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("VersionCode", Code);
		editor.commit();
	}

	/**
	 * Each counter setter overwrites the stored int with the given value; to raise a count a
	 * caller reads it with the matching getter first, for example 3 read and 4 written.
	 */
	public static void setInviteMsgCount(Context c, int count) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putInt("swear_invite_msg", count);
		editor.commit();
	}

	public static int getInviteMsgCount(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getInt("swear_invite_msg", 0);
	}

	/**
	 * Reads "swear_gift_msg", the key written by setPresentMsgCount, with default 0.
	 */
	public static int getPresentMsgCount(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getInt("swear_gift_msg", 0);
	}

	public static int getSystemMsgCount(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getInt("swear_system_msg", 0);
	}

	/**
	 * Reads the int under "swear_system_chat", written by setChatCount.
	 */
	public static int getChatCount(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getInt("swear_system_chat", 0);
	}

	public static void setRecommMsgCount(Context c, int count) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putInt("swear_recomm_msg", count);
		editor.commit();
	}

	public static int getRecommMsgCount(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getInt("swear_recomm_msg", 0);
	}

	public static void setAttenMsgCount(Context c, int count) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putInt("swear_attention_msg", count);
		editor.commit();
	}

	public static int getAttenMsgCount(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getInt("swear_attention_msg", 0);
	}

	public static void setEndMsgCount(Context c, int count) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putInt("swear_end_msg", count);
		editor.commit();
	}
	
	public static void setPresentMsgCount(Context c, int count) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putInt("swear_gift_msg", count);
		editor.commit();
	}
	
	public static void setSystemMsgCount(Context c, int count) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putInt("swear_system_msg", count);
		editor.commit();
	}
	
	public static void setChatCount(Context c, int count) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putInt("swear_system_chat", count);
		editor.commit();
	}

	public static int getEndMsgCount(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getInt("swear_end_msg", 0);
	}

	/**
	 * Resets msg_count and the invite, recommend, attention and end counters to 0 in one commit;
	 * the gift, system, chat and msg_else counters keep their values.
	 */
	public static void clearMsgData(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putInt("msg_count", 0);
		editor.putInt("swear_invite_msg", 0);
		editor.putInt("swear_recomm_msg", 0);
		editor.putInt("swear_attention_msg", 0);
		editor.putInt("swear_end_msg", 0);
		editor.commit();
	}

	/**
	 * "Last_Login" here and "last_login" in setLastLoginEmail are separate keys because
	 * SharedPreferences keys are case-sensitive, so neither value overwrites the other.
	 */
	public static void setLastLoginType(Context c, String emailOrPhone) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("Last_Login", emailOrPhone);
		editor.commit();
	}

	public static String getLastLoginType(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getString("Last_Login", "");
	}

	/**
	 * Writes site, md5 and signature URL to sns_info in one commit; the matching getters return ""
	 * when a value is absent.
	 */
	public static void savaSnsLogin(Context c, String site, String md5,
			String signaturUrl) {
		SharedPreferences spf = c.getSharedPreferences("sns_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("Sns_Site", site);
		editor.putString("Sns_Md5", md5);
		editor.putString("Sns_Sign", signaturUrl);
		editor.commit();
	}

	public static void clearSnsLogin(Context context) {
		SharedPreferences spf = context.getSharedPreferences("sns_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		// Empties the whole sns_info file, so the user info saved by saveSnsUserInfo is removed as
		// well.
		editor.clear();
		editor.commit();
	}

	public static String getSnsMd5(Context c) {
		SharedPreferences spf = c.getSharedPreferences("sns_info",
				Context.MODE_PRIVATE);
		return spf.getString("Sns_Md5", "");
	}

	public static String getSnsSign(Context c) {
		SharedPreferences spf = c.getSharedPreferences("sns_info",
				Context.MODE_PRIVATE);
		return spf.getString("Sns_Sign", "");
	}

	public static String getSnsSite(Context c) {
		SharedPreferences spf = c.getSharedPreferences("sns_info",
				Context.MODE_PRIVATE);
		return spf.getString("Sns_Site", "");
	}

	/**
	 * Sex is stored as an int here, unlike the string sex in swear_info; getSnsUserSex returns 2
	 * when it is absent.
	 */
	public static void saveSnsUserInfo(Context c, String nickname,
			String imgurl, int sex, String auto_key) {
		SharedPreferences spf = c.getSharedPreferences("sns_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("Sns_Open_Nickname", nickname);
		editor.putString("Sns_Open_Navatar", imgurl);
		editor.putInt("Sns_Open_Sex", sex);
		editor.putString("Sns_auto_key", auto_key);
		editor.commit();
	}

	/**
	 * Has the same effect as clearSnsLogin: every key in sns_info is removed, including site, md5
	 * and signature.
	 */
	public static void clearSnsUserInfo(Context context) {
		SharedPreferences spf = context.getSharedPreferences("sns_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.clear();
		editor.commit();
	}

	public static String getSnsUserNick(Context c) {
		SharedPreferences spf = c.getSharedPreferences("sns_info",
				Context.MODE_PRIVATE);
		return spf.getString("Sns_Open_Nickname", "");
	}

	/**
	 * Overwrites only the stored nickname, leaving the other sns_info keys unchanged.
	 */
	public static void setSnsUserNick(Context c, String s) {
		SharedPreferences spf = c.getSharedPreferences("sns_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("Sns_Open_Nickname", s);
		editor.commit();
	}

	public static String getSnsUserImg(Context c) {
		SharedPreferences spf = c.getSharedPreferences("sns_info",
				Context.MODE_PRIVATE);
		return spf.getString("Sns_Open_Navatar", "");
	}

	/**
	 * Overwrites only the stored image URL under "Sns_Open_Navatar".
	 */
	public static void setSnsUserImage(Context c, String s) {
		SharedPreferences spf = c.getSharedPreferences("sns_info",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("Sns_Open_Navatar", s);
		editor.commit();
	}

	public static int getSnsUserSex(Context c) {
		SharedPreferences spf = c.getSharedPreferences("sns_info",
				Context.MODE_PRIVATE);
		return spf.getInt("Sns_Open_Sex", 2);
	}

	/**
	 * Returns the auto key saved by saveSnsUserInfo, or "" if none.
	 */
	public static String getAutoKey(Context c) {
		SharedPreferences spf = c.getSharedPreferences("sns_info",
				Context.MODE_PRIVATE);
		return spf.getString("Sns_auto_key", "");
	}

	public static boolean getFirstProve(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		// Defaults to true until setFirstProve(false) has been committed.
		return spf.getBoolean("first_prove", true);
	}

	public static void setFirstProve(Context c, boolean b) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("first_prove", b);
		editor.commit();
	}

	public static void saveImageType(Context c, int which) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putInt("image_type", which);
		editor.commit();
	}

	/**
	 * Returns 0 when saveImageType has never run.
	 */
	public static int getImageType(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getInt("image_type", 0);
	}

	public static void setLastLoginEmail(Context c, String email) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("last_login", email);
		editor.commit();
	}

	public static String getLastLoginEmail(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		return spf.getString("last_login", "");
	}

	public static void setFirstAlarmTips(Context c, boolean isShow) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putBoolean("alarm_tips", isShow);
		editor.commit();
	}

	public static boolean getFirstAlarmTips(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		// Defaults to true until setFirstAlarmTips(false) has been committed.
		return spf.getBoolean("alarm_tips", true);
	}

	public static String getPunishString(Context c) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		// Returns null, not "", when nothing was saved, so callers can tell an absent value from
		// an empty saved one.
		return spf.getString("punish_strs", null);
	}

	public static void savePunishString(Context c, String punishs) {
		SharedPreferences spf = c.getSharedPreferences("swear_setting",
				Context.MODE_PRIVATE);
		Editor editor = spf.edit();
		editor.putString("punish_strs", punishs);
		editor.commit();
	}
}
