/*
 * Static helpers over the SQLite table "user_info", where a row is identified by the pair of user
 * id and list type, so one user can appear once under each list. Callers supply an open database,
 * and each method runs one statement (the add method runs up to two). Query methods hand back the
 * raw cursor, which the caller must close.
 */
package com.renvanex.swear.comm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SwearUsersDBHelper {
	/**
	 * The int flags are stored as given, so callers pass 0 or 1 rather than booleans.
	 */
	public static void addUsersJson(SQLiteDatabase db, String nickId, String nickName, String headItem, String listType, 
			String sex, String bannerUrl, int isLizhi, int isTuzheng, int isJiandu, int version) {
		String selection = "user_info_id = ? AND "
				+ "user_info_list = ?";

		ContentValues values = new ContentValues();
		values.put("user_info_id", nickId);
		values.put("user_info_nick", nickName);
		values.put("user_info_image", headItem);
		values.put("user_info_sex", sex);
		values.put("user_info_banner", bannerUrl);
		values.put("user_info_list", listType);
		values.put("user_lizhi", isLizhi);
		values.put("user_tuzheng", isTuzheng);
		values.put("user_jiandu", isJiandu);
		values.put("user_info_version", version);
		// Update first and insert only when no row matched: for id "a" under list "fans", an
		// existing row returns 1 and is overwritten, a missing one returns 0 and triggers the
		// insert; if duplicates of the pair exist, all are updated.
		int updateLength = db.update("user_info",	values, selection, new String[] {nickId,listType});
		if (updateLength <= 0) {
			// The values are never empty, so the "_ID" null-column hack is not used, and the
			// returned row id is not checked.
			db.insert("user_info", "_ID", values);
		}
	}

	/**
	 * Clears rows under every list type, not just one.
	 */
	public static void deleteAll(SQLiteDatabase db) {
		db.delete("user_info", null, null);
	}
	
	public static void deleteUsersByRelation(SQLiteDatabase db, String listType) {
		String selection = "user_info_list = ?";		
		db.delete("user_info", selection,new String[] { listType });
	}
	
	public static void deleteByUserId(SQLiteDatabase db, String nickId, String listType) {
		String selection = "user_info_id = ? AND "
				+ "user_info_list = ?";		
		db.delete("user_info", selection,
			new String[] { nickId, listType });
	}
	
	/**
	 * Returns all columns of the matching rows; an unmatched pair yields an empty cursor rather
	 * than null.
	 */
	public static Cursor queryUser(SQLiteDatabase db, String nickId, String listType) {
		String selection = "user_info_id = ? AND "
				+ "user_info_list = ?";
		Cursor cursorDB = db.query("user_info", null, selection, 
					new String[]{nickId, listType}, null, null, null);
		return cursorDB;
	}
	
	public static Cursor queryUsersByRelation(SQLiteDatabase db, String listType) {
		String selection = "user_info_list = ?";
		Cursor cursorDB = db.query("user_info", null, selection, 
					new String[]{listType}, null, null, null);
		return cursorDB;
	}
}
