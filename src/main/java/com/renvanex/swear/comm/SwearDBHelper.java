/*
 * Caches JSON content in table index_json, keyed by swear type and page number: addSwearJson
 * updates or inserts, queryJson reads rows back, deleteAll empties the table.
 */
package com.renvanex.swear.comm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SwearDBHelper {

	public static void addSwearJson(SQLiteDatabase mDb, String content_id,
			String swear_category, String stringJson, int version, int page) {
		String whereClause = "index_swear_type = ? AND index_swear_page = ?";
		ContentValues values = new ContentValues();
		values.put("index_swear_id", content_id);
		values.put("index_swear_type", swear_category);
		values.put("index_swear_content", stringJson);
		values.put("index_swear_version", version);
		values.put("index_swear_page", page);

		// update returns the number of matched rows; 0 means no row exists for this type and page,
		// so one is inserted, for example on the first save of page 1.
		int rev = mDb.update("index_json", values, whereClause, new String[] {
				swear_category, String.valueOf(page) });
		if (rev == 0) {
			mDb.insert("index_json", "_ID", values);
		}
	}

	public static void deleteAll(SQLiteDatabase mDb) {
		mDb.delete("index_json", null, null);
	}

	public static Cursor queryJson(SQLiteDatabase mDb, String swear_category,
			int page) {
		String whereClause = "index_swear_type = ? AND index_swear_page = ?";
		// Returns every column of the matching rows; the caller owns the Cursor and must close it.
		Cursor c = mDb.query("index_json", null, whereClause, new String[] {
				swear_category, String.valueOf(page) }, null, null, null);
		return c;
	}
}
