/*
 * Opens the swear.db SQLite file for SwearProvider through one shared helper and creates the four
 * tables from the statements held in SwearDB. SQLiteOpenHelper calls onCreate the first time the
 * file is opened and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.renvanex.swear.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SwearOpenHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes the next open run onUpgrade, which deletes all stored rows.
     */
    private static final int DATABASE_VERSION = 10;
    public static final String DATABASE_NAME = "swear.db";
    public static final String USER_TABLE_NAME = "user_info";
    public static final String EMAIL_TABLE_NAME = "email_info";
    public static final String JSON_TABLE_NAME = "index_json";
    public static final String ALARM_TABLE_NAME = "alarm_info";


    private static SwearOpenHelper sHelper = null;

    /**
     * 单例模式，用于数据库的创建
     */
    public static SwearOpenHelper getInstance(Context ctx) {
        // Created on the first call and kept in a static field; later calls return it whatever
        // Context they pass.
        if (sHelper == null) {
            sHelper = new SwearOpenHelper(ctx);
        }
        return sHelper;
    }

    /**
     * 创建数据库的方法
     */
    private SwearOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * 获取可读数据库
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase database = super.getReadableDatabase();
        return database;
    }

    /**
     * 获取可写数据库
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase database = super.getWritableDatabase();
        return database;
    }

    /**
     * 创建数据库表格
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SwearDB.Email.emailSql);
        db.execSQL(SwearDB.UserInfo.USERSQL);
        db.execSQL(SwearDB.IndexJson.indexSql);
        db.execSQL(SwearDB.AlarmColumns.ALARMSQL);

    }

    /**
     * 当数据库版本更新时候的方法
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped and rebuilt, whatever the two versions are, so no rows survive an
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + EMAIL_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + JSON_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ALARM_TABLE_NAME);

        onCreate(db);
    }
}
