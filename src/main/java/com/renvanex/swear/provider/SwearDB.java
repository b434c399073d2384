/*
 * Describes four SQLite tables (user records, email rows, typed JSON content and alarms) and gives
 * helpers to read and write them through a content provider. Each nested class holds its table's
 * content URI, MIME types, CREATE TABLE statement, column names, a projection and the cursor
 * positions within that projection, so code reading a cursor can use the index constants instead
 * of looking columns up by name. The static helpers take a ContentResolver and send every call
 * through the URI, which SwearProvider maps to a table name, while SwearOpenHelper runs the CREATE
 * statements. Cursors returned by the query helpers belong to the caller, who must close them.
 */
package com.renvanex.swear.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class SwearDB {

    /**
     * Host part of every content URI below; SwearProvider registers its matcher paths under this
     * same string, so a URI with any other authority never matches.
     */
    public static final String AUTHORITY = "com.renvanex.swear.provider.SwearDB";

    public SwearDB() {
    }

    /**
     * 用户表内容
     */
    public static final class UserInfo implements BaseColumns {

        /**
         * SwearProvider registers this URI's last path segment, userinfo, with its matcher and
         * routes it to user_info, so the path can change here without touching the provider.
         */
        public static final Uri USER_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/userinfo");

        /**
         * SwearProvider.getType returns only the directory type; the item type is declared, but no
         * URI with an id appended matches in the provider.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renvanex.swear.userinfo";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.renvanex.swear.userinfo";

        public static final String DEFAULT_SORT_ORDER = "created DESC";

        /**
         * Run by SwearOpenHelper.onCreate. Its column names must stay equal to the constants
         * below, because every selection and ContentValues key is built from those constants; _id
         * is filled by AUTOINCREMENT.
         */
        public static final String USERSQL = "CREATE TABLE user_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,user_info_id VARCHAR,user_info_image VARCHAR,user_info_nick VARCHAR,user_info_sex VARCHAR,user_info_banner VARCHAR,user_info_list VARCHAR, user_lizhi INTEGER,user_tuzheng INTEGER,user_jiandu INTEGER,user_info_version INTEGER);";

        public static final String USER_INFO_ID = "user_info_id";
        public static final String USER_INFO_VERSION = "user_info_version";
        public static final String USER_INFO_NICK = "user_info_nick";
        public static final String USER_INFO_IMAGE = "user_info_image";
        public static final String USER_INFO_SEX = "user_info_sex";
        public static final String USER_INFO_BANNER = "user_info_banner";
        public static final String USER_INFO_RELATION = "user_info_list";
        public static final String USER_LIZHI = "user_lizhi";
        public static final String USER_TUZHENG = "user_tuzheng";
        public static final String USER_JIANDU = "user_jiandu";

        /**
         * The order fixes cursor positions: _id 0, user_info_id 1, nick 2, image 3, relation 4,
         * sex 5, banner 6, the three integer columns 7 to 9 and version 10.
         */
        public static final String[] USERINFO_PROJECTION = new String[]{
                UserInfo._ID,
                UserInfo.USER_INFO_ID,
                UserInfo.USER_INFO_NICK,
                UserInfo.USER_INFO_IMAGE,
                UserInfo.USER_INFO_RELATION,
                UserInfo.USER_INFO_SEX,
                UserInfo.USER_INFO_BANNER,
                UserInfo.USER_LIZHI,
                UserInfo.USER_TUZHENG,
                UserInfo.USER_JIANDU,
                UserInfo.USER_INFO_VERSION
        };

        /**
         * Each value must equal the column's position in USERINFO_PROJECTION and holds only for
         * cursors built with that projection; sex (5) and banner (6) have no constant.
         */
        public static final int USERINFO_PROJECTION_ID_INDEX = 0;
        public static final int USERINFO_PROJECTION_UID_INDEX = 1;
        public static final int USERINFO_PROJECTION_NICK_INDEX = 2;
        public static final int USERINFO_PROJECTION_IMAGE_INDEX = 3;
        public static final int USERINFO_PROJECTION_RELATION_INDEX = 4;
        public static final int USERINFO_PROJECTION_LIZHI_INDEX = 7;
        public static final int USERINFO_PROJECTION_TUZHENG_INDEX = 8;
        public static final int USERINFO_PROJECTION_JIANDU_INDEX = 9;
        public static final int USERINFO_PROJECTION_VERSION_INDEX = 10;

        /**
         * 删除数据库的所用条目
         */
        public static void deleteAll(ContentResolver contentResolver){
            // A null selection removes every user row; the provider then notifies observers of
            // USER_CONTENT_URI.
            contentResolver.delete(USER_CONTENT_URI,null,null);
        }

        /**
         * 删除数据库的单一关系条目
         */
        public static void deleteUserByRelation(ContentResolver contentResolver,String USER_INFO_RELATION_CONTENT){
            // The relation is bound through a placeholder, not spliced into the SQL; every row
            // with that relation is removed, whatever its user id.
            String where = UserInfo.USER_INFO_RELATION + " = ?";
            contentResolver.delete(USER_CONTENT_URI, where, new String[]{USER_INFO_RELATION_CONTENT});
        }
        /**
         * 添加用户的方法
         * 同一用户id与关系的条目不存在时才插入
         */
        public static void addUserJson(ContentResolver contentResolver , String USER_INFO_ID_CONTENT ,
                                       String USER_INFO_NICK_CONTENT, String USER_INFO_IMAGE_CONTENT,
                                       String USER_INFO_RELATION_CONTENT,int USER_LIZHI_CONTENT,
                                       int USER_TUZHENG_CONTENT,int USER_JIANDU_CONTENT,
                                       int USER_INFO_VERSION_CONTENT) {

            // Uniqueness is on the pair of user id and relation: with ("42","friend") stored,
            // adding ("42","friend") again does nothing, while ("42","fan") inserts a second row.
            // Existing rows are never updated, so newer nick or version values for a stored pair
            // are not written.
            String selection = UserInfo.USER_INFO_ID + " = ? AND " + UserInfo.USER_INFO_RELATION + " = ?";

            // Sex and banner are never put, so rows added here leave those columns null.
            ContentValues cv = new ContentValues();
            cv.put(UserInfo.USER_INFO_ID, USER_INFO_ID_CONTENT);
            cv.put(UserInfo.USER_INFO_NICK, USER_INFO_NICK_CONTENT);
            cv.put(UserInfo.USER_INFO_IMAGE, USER_INFO_IMAGE_CONTENT);
            cv.put(UserInfo.USER_INFO_RELATION, USER_INFO_RELATION_CONTENT);
            cv.put(UserInfo.USER_LIZHI,USER_LIZHI_CONTENT);
            cv.put(UserInfo.USER_TUZHENG,USER_TUZHENG_CONTENT);
            cv.put(UserInfo.USER_JIANDU,USER_JIANDU_CONTENT);
            cv.put(UserInfo.USER_INFO_VERSION,USER_INFO_VERSION_CONTENT);
            // A null projection reads all columns; only the row count is used.
            Cursor cursor = contentResolver.query(USER_CONTENT_URI, null, selection, new String[]{USER_INFO_ID_CONTENT,USER_INFO_RELATION_CONTENT}, null);
            // The provider returns null when it has no database; in that case nothing is inserted.
            if(cursor == null){
                return;
            }
            try {
                if(cursor.getCount() <= 0){
                    contentResolver.insert(USER_CONTENT_URI, cv);
                }
            } finally {
                // Closed in finally so the cursor is released even when insert throws.
                cursor.close();
            }
        }

        /**
         * 根据关系进行查询
         */
        public static Cursor getFriendsByRelation(ContentResolver contentResolver,String USER_INFO_RELATION_CONTENT){
            String selection = UserInfo.USER_INFO_RELATION + " = ?";
            // No sort order is given, so rows come back in no set order; the caller must close the
            // cursor and can read it with the USERINFO_PROJECTION_* indices.
            return contentResolver.query(USER_CONTENT_URI, USERINFO_PROJECTION, selection, new String[]{USER_INFO_RELATION_CONTENT}, null);
        }

        /**
         * 查询所有用户
         */
        public static Cursor queryAll(ContentResolver contentResolver){
            // Same projection as above, so the index constants apply; no filter and no sort.
            return contentResolver.query(USER_CONTENT_URI, USERINFO_PROJECTION,null,null,null);
        }

        /**
         * 根据用户id查询
         */
        public static Cursor getUserById(ContentResolver contentResolver,String USER_INFO_ID_CONTENT){
            String selection = UserInfo.USER_INFO_ID + " = ?";
            // Matches on user id alone, so a user stored under several relations yields one row
            // per relation.
            return contentResolver.query(USER_CONTENT_URI, USERINFO_PROJECTION, selection, new String[]{USER_INFO_ID_CONTENT}, null);
        }
    }

    public static final class Email implements BaseColumns{
        public static final Uri EMAIL_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/email");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renvanex.swear.email";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.renvanex.swear.email";
        public static final String DEFAULT_SORT_ORDER = "created DESC";
        /**
         * Positions within EMAIL_PROJECTION, which is also the table's column order, so they hold
         * for the all-column cursor from getAllEmails too.
         */
        public static final int EMAIL_PROJECTION_ID_INDEX = 0;
        public static final int EMAIL_PROJECTION_EID_INDEX = 1;
        public static final int EMAIL_PROJECTION_ADDR_INDEX = 2;
        public static final String emailSql = "CREATE TABLE email_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,email_id INTEGER,email_addr TEXT);";
        public static final String EMAIL_ID = "email_id";
        public static final String EMAIL_ADDR = "email_addr";
        public static final String[] EMAIL_PROJECTION = new String[]{
                Email._ID,
                Email.EMAIL_ID,
                Email.EMAIL_ADDR
        };


        /**
         * Full SELECT statements rather than provider selections; the two placeholders here bind
         * email_id and then email_addr, in that order.
         */
        public static final String queryEmailById = "SELECT * FROM email_info WHERE email_id = ? AND email_addr = ?";

        public static final String queryEmailByAddr = "SELECT * FROM email_info WHERE email_addr = ?";

        /**
         * Selects the rows whose email_id is NULL.
         */
        public static final String querySql = "SELECT * FROM email_info WHERE email_id is null";

        public static void deleteAll(ContentResolver contentResolver){
            // Unlike the other deleteAll methods, this keeps rows with _id 1 to 5 and removes the
            // rest; for example, with rows 3 and 9 stored, only row 3 remains.
            String where = Email._ID + " >= 6";
            contentResolver.delete(EMAIL_CONTENT_URI, where, null);
        }
        public static void addEmail(ContentResolver contentResolver , String EMAIL_CONTENT){
            String selection = Email.EMAIL_ADDR + " = ?";
            ContentValues cv = new ContentValues();
            cv.put(Email.EMAIL_ADDR,EMAIL_CONTENT);
            contentResolver.update(EMAIL_CONTENT_URI, cv, selection, new String[]{EMAIL_CONTENT});
        }

        public static Cursor getAllEmails(ContentResolver contentResolver){
           // A null projection returns every column in table order, unsorted; the caller closes
           // the cursor.
           return contentResolver.query(EMAIL_CONTENT_URI,null,null,null,null);

        }
    }

    /**
     * 标牌表设计
     */
    public static final class IndexJson implements BaseColumns{
        public static final Uri INDEXJSON_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/swear");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renvanex.swear.swear";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.renvanex.swear.swear";
        public static final String DEFAULT_SORT_ORDER = "created DESC";
        /**
         * The column order here matches INDEXJSON_PROJECTION, which is why the index constants
         * also work on the all-column cursor from queryJson.
         */
        public static final String indexSql = "CREATE TABLE index_json(_id INTEGER PRIMARY KEY AUTOINCREMENT,index_swear_id VARCHAR,index_swear_type VARCHAR,index_swear_content TEXT,index_swear_version INTEGER,index_swear_page INTEGER);";
        public static final String INDEX_ID = "index_swear_id";
        public static final String INDEX_TYPE = "index_swear_type";
        public static final String INDEX_JSON = "index_swear_content";
        public static final String INDEX_VERSION = "index_swear_version";
        public static final String INDEX_PAGE = "index_swear_page";
        public static final String[] INDEXJSON_PROJECTION = new String[]{
                IndexJson._ID,
                IndexJson.INDEX_ID,
                IndexJson.INDEX_TYPE,
                IndexJson.INDEX_JSON,
                IndexJson.INDEX_VERSION,
                IndexJson.INDEX_PAGE
        };

        /**
         * Positions within INDEXJSON_PROJECTION, valid for any cursor with that column order.
         */
        public static final int INDEXJSON_PROJECTION_ID_INDEX = 0;
        public static final int INDEXJSON_PROJECTION_INDEXID_INDEX = 1;
        public static final int INDEXJSON_PROJECTION_INDEXTYPE_INDEX = 2;
        public static final int INDEXJSON_PROJECTION_INDEXJSON_INDEX = 3;
        public static final int INDEXJSON_PROJECTION_INDEXVERSION_INDEX = 4;
        public static final int INDEXJSON_PROJECTION_INDEXPAGE_INDEX = 5;

        /**
         * 删除所有内容
         */
        public static void deleteAll(ContentResolver contentResolver){
            // A null selection removes the rows of every type.
            contentResolver.delete(IndexJson.INDEXJSON_CONTENT_URI, null, null);
        }
        public static void addJson(ContentResolver contentResolver , String INDEX_ID_CONTENT, String INDEX_TYPE_CONTENT, String INDEX_JSON_CONTENT,int INDEX_VERSION_CONTENT) {

            ContentValues cv = new ContentValues();
            cv.put(IndexJson.INDEX_ID, INDEX_ID_CONTENT);
            cv.put(IndexJson.INDEX_TYPE, INDEX_TYPE_CONTENT);
            cv.put(IndexJson.INDEX_JSON, INDEX_JSON_CONTENT);
            cv.put(IndexJson.INDEX_VERSION,INDEX_VERSION_CONTENT);
            // Always inserts with no check first, so repeated calls with the same id and type
            // store duplicate rows; index_swear_page is not set and stays null.
            contentResolver.insert(INDEXJSON_CONTENT_URI, cv);


        }
        /**
         * 根据type删除内容
         */
        public static void deleteJsonById(ContentResolver contentResolver,String INDEX_TYPE_CONTENT){
            // Matches on index_swear_type, not on index_swear_id, so every row of that type is
            // removed.
            String whereCluse = IndexJson.INDEX_TYPE + " = ?";
            contentResolver.delete(IndexJson.INDEXJSON_CONTENT_URI, whereCluse, new String[]{INDEX_TYPE_CONTENT});
        }

        /**
         * 根据type查询数据
         */
        public static Cursor queryJson(ContentResolver contentResolver,String INDEX_TYPE_CONTENT){
            String whereCluse = IndexJson.INDEX_TYPE + " = ?";
            // A null projection returns all columns; ordering by _id descending puts the most
            // recently inserted row first, since AUTOINCREMENT ids only grow. For example, rows 4
            // and 9 of one type come back as 9, then 4.
            Cursor cursor = contentResolver.query(INDEXJSON_CONTENT_URI, null, whereCluse, new String[]{INDEX_TYPE_CONTENT}, IndexJson._ID + " DESC");
            return cursor;
        }
    }

    /**
     * 闹钟信息表设计
     */
    public static final class AlarmColumns implements BaseColumns{
        public static final Uri ALARM_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarm");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renvanex.swear.alarm";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.renvanex.swear.alarm";
        public static final String DEFAULT_SORT_ORDER = "created DESC";
        /**
         * Run by SwearOpenHelper.onCreate; alarm_time and alarm_alert are TEXT, while the day,
         * hour and minute parts are INTEGER columns.
         */
        public static final String ALARMSQL = "CREATE TABLE alarm_info(_id INTEGER PRIMARY KEY AUTOINCREMENT,alarm_id INTEGER," +
                "alarm_enable INTEGER,alarm_swear_id TEXT,alarm_repeat_type VARCHAR,alarm_content TEXT," +
                "alarm_dayofweek INTEGER,alarm_hour INTEGER,alarm_minute INTEGER,alarm_day INTEGER,alarm_punch_type INTEGER,alarm_time TEXT,alarm_alert TEXT);";
        public static final String ALARM_ID = "alarm_id";
        public static final String ALARM_ENABLE = "alarm_enable";
        public static final String ALARM_SWEAR_ID = "alarm_swear_id";
        public static final String ALARM_CONTENT = "alarm_content";
        public static final String ALARM_REPEAT_TYPE = "alarm_repeat_type";
        public static final String ALARM_DAYOFWEEK = "alarm_dayofweek";
        public static final String ALARM_HOUR = "alarm_hour";
        public static final String ALARM_MINUTE = "alarm_minute";
        public static final String ALARM_DAY = "alarm_day";
        public static final String ALARM_TIME = "alarm_time";
        public static final String ALARM_ALERT = "alarm_alert";

        public static final String ALARM_PUNCH_TYPE = "alarm_punch_type";
        /**
         * Column positions: _id 0, alarm_id 1, enable 2, swear id 3, content 4, repeat type 5, day
         * of week 6, hour 7, minute 8, day 9, punch type 10, time 11, alert 12.
         */
        public static final String[] ALARM_QUERY_COLUMNS = new String[] {
                _ID, ALARM_ID, ALARM_ENABLE, ALARM_SWEAR_ID, ALARM_CONTENT,
                ALARM_REPEAT_TYPE,ALARM_DAYOFWEEK, ALARM_HOUR, ALARM_MINUTE, ALARM_DAY,
                ALARM_PUNCH_TYPE, ALARM_TIME, ALARM_ALERT};

        /**
         * A selection with no placeholder, to be passed with null arguments; it keeps only rows
         * whose alarm_enable is exactly 1.
         */
        public static final String WHERE_ENABLED = ALARM_ENABLE + "=1";

        /**
         * Positions within ALARM_QUERY_COLUMNS: ALARM_ID_INDEX is 0, the _id column, and
         * ALARM_OBJECT_INDEX is 4, alarm_content; alarm_id (1) and alarm_time (11) have no
         * constant. They hold only for cursors built with that column order.
         */
        public static final int ALARM_ID_INDEX = 0;
        public static final int ALARM_ENABLE_INDEX = 2;
        public static final int ALARM_SWEARID_INDEX = 3;
        public static final int ALARM_OBJECT_INDEX = 4;
        public static final int ALARM_DAYOFWEEK_INDEX = 6;
        public static final int ALARM_HOUR_INDEX = 7;
        public static final int ALARM_MINUTE_INDEX = 8;
        public static final int ALARM_DAY_INDEX = 9;
        public static final int ALARM_REPEATTYPE_INDEX = 5;
        public static final int ALARM_ALERT_INDEX = 12;
        public static final int ALARM_ALERT_PUNCH_INDEX = 10;
    }


    /**
     * Declares only the inherited BaseColumns names; it has no CREATE statement or URI, and
     * SwearProvider maps no path to it.
     */
    public static final class ChatMsg implements BaseColumns{

    }


}
