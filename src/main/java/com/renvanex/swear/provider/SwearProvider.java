/*
 * Serves the four SwearDB tables through one content provider. Each request's URI is matched to a
 * code, the code picks a table name, and the call goes straight to the shared SwearOpenHelper
 * database with the caller's projection, selection and sort. Writes notify observers of the URI
 * they touched, and query cursors are registered on their URI, so a cursor read through this
 * provider learns of later changes made through the same URI. onCreate must run before any other
 * call, because it stores the Context that every database lookup uses.
 */
package com.renvanex.swear.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;

public class SwearProvider extends ContentProvider {

    private static final String TAG = "SwearProvider";

    /**
     * The table each content URI of SwearDB stands for; match code / 10 is the index here.
     */
    private static final String[] TABLE_NAMES = {
            SwearOpenHelper.USER_TABLE_NAME,
            SwearOpenHelper.EMAIL_TABLE_NAME,
            SwearOpenHelper.JSON_TABLE_NAME,
            SwearOpenHelper.ALARM_TABLE_NAME
    };

    /**
     * Codes are multiples of ten so that getTableName can divide by ten: 10 gives index 1,
     * email_info. A new table needs the next multiple and its name at the matching position in
     * TABLE_NAMES.
     */
    private static final int URI_MATCHER_USERINFO = 0;
    private static final int URI_MATCHER_EMAIL = 10;
    private static final int URI_MATCHER_INDEXJSON = 20;
    private static final int URI_MATCHER_ALARM = 30;

    private static UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static HashMap<String,String> sSwearUserProjectionMap;
    private static HashMap<String,String> sSwearEmailProjectionMap;

    static {
        // Only the bare path is registered, so a URI with an id appended, such as the one insert
        // returns, matches nothing and makes every method throw IllegalArgumentException.
        sMatcher.addURI(SwearDB.AUTHORITY, SwearDB.UserInfo.USER_CONTENT_URI.getLastPathSegment(), URI_MATCHER_USERINFO);
        sMatcher.addURI(SwearDB.AUTHORITY, SwearDB.Email.EMAIL_CONTENT_URI.getLastPathSegment(), URI_MATCHER_EMAIL);
        sMatcher.addURI(SwearDB.AUTHORITY, SwearDB.IndexJson.INDEXJSON_CONTENT_URI.getLastPathSegment(), URI_MATCHER_INDEXJSON);
        sMatcher.addURI(SwearDB.AUTHORITY, SwearDB.AlarmColumns.ALARM_CONTENT_URI.getLastPathSegment(), URI_MATCHER_ALARM);

        sSwearUserProjectionMap = new HashMap<>();
        sSwearUserProjectionMap.put(SwearDB.UserInfo._ID,SwearDB.UserInfo._ID);
        sSwearUserProjectionMap.put(SwearDB.UserInfo.USER_INFO_ID,SwearDB.UserInfo.USER_INFO_ID);
        sSwearUserProjectionMap.put(SwearDB.UserInfo.USER_INFO_NICK,SwearDB.UserInfo.USER_INFO_NICK);
        sSwearUserProjectionMap.put(SwearDB.UserInfo.USER_INFO_IMAGE,SwearDB.UserInfo.USER_INFO_IMAGE);
        sSwearUserProjectionMap.put(SwearDB.UserInfo.USER_INFO_RELATION,SwearDB.UserInfo.USER_INFO_RELATION);

        sSwearEmailProjectionMap = new HashMap<>();
        sSwearEmailProjectionMap.put(SwearDB.Email._ID,SwearDB.Email._ID);
        sSwearEmailProjectionMap.put(SwearDB.Email.EMAIL_ID,SwearDB.Email.EMAIL_ID);
        sSwearEmailProjectionMap.put(SwearDB.Email.EMAIL_ADDR,SwearDB.Email.EMAIL_ADDR);
    }

    /**
     * Set in onCreate and passed to the helper on each request; it is null before onCreate runs.
     */
    private Context mContext;

    /**
     * Constructor.
     */
    public SwearProvider() {

    }

    /**
     * Centraized database creation used by the content provider and updater.
     *
     * @param context The context object.
     * @return The database helper.
     */
    protected SwearOpenHelper getDatabaseHelper(Context context) {
        return SwearOpenHelper.getInstance(context);
    }

    /**
     * The table of a content URI SwearDB declares; any other URI is rejected.
     */
    private static String getTableName(Uri uri) {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri); //$NON-NLS-1$
        }
        return TABLE_NAMES[match / 10];
    }

    protected SQLiteDatabase getWritableDatabase() {
        SwearOpenHelper helper = getDatabaseHelper(mContext);
        return helper == null ? null : helper.getWritableDatabase();
    }

    protected SQLiteDatabase getReadableDatabase() {
        SwearOpenHelper helper = getDatabaseHelper(mContext);
        return helper == null ? null : helper.getReadableDatabase();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SwearOpenHelper mOpenHelper = this.getDatabaseHelper(mContext);
        if (mOpenHelper == null) {
            return 0;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (db == null) {
            return 0;
        } else {
            // The table is resolved only here, after the database is open, so an unknown URI
            // throws at this point. Observers are notified even when count is 0.
            int count = db.delete(getTableName(uri),selection,selectionArgs);
            getContext().getContentResolver().notifyChange(uri,null);
            return count;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only directory types are returned; the CONTENT_ITEM_TYPE constants are never reached,
        // because no URI with an id matches.
        String strUri = null;
        switch (sMatcher.match(uri)) {
            case URI_MATCHER_USERINFO:
                strUri = SwearDB.UserInfo.CONTENT_TYPE;
                break;
            case URI_MATCHER_EMAIL:
                strUri = SwearDB.Email.CONTENT_TYPE;
                break;
            case URI_MATCHER_INDEXJSON:
                strUri = SwearDB.IndexJson.CONTENT_TYPE;
                break;
            case URI_MATCHER_ALARM:
                strUri = SwearDB.AlarmColumns.CONTENT_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri); //$NON-NLS-1$
        }

        return strUri;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        SwearOpenHelper mOpenHelper = this.getDatabaseHelper(mContext);
        if (mOpenHelper == null) {
            return null;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (db == null) {
            return null;
        } else {
            // Null values return null before anything is written, so the insert below is only
            // reached with a map, which may be empty.
            if (contentValues == null) {
                return null;
            }
            // _id is the null-column hack: empty (non-null) values still insert a row in any
            // table.
            long rowId = db.insert(getTableName(uri), SwearDB.UserInfo._ID, contentValues);
            // db.insert returns -1 on failure, so no URI is built and no one is notified. For
            // example, rowId 7 yields the passed uri with "/7" appended.
            if (rowId > 0) {
                Uri uriRet = ContentUris.withAppendedId(uri, rowId);
                // Observers are told the new row's URI; a cursor whose notification URI is the
                // table URI still receives this, because setNotificationUri also watches URIs
                // beneath it.
                getContext().getContentResolver().notifyChange(uriRet, null);
                return uriRet;
            }

        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // getContext is not yet valid in the constructor, so the Context is captured here;
        // returning true reports success, and the database is not opened until the first request.
        mContext = getContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        SwearOpenHelper mOpenHelper = this.getDatabaseHelper(mContext);
        if (mOpenHelper == null) {
            return null;
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }

        // groupBy and having are always null; the projection is passed through unchanged, so a
        // null projection returns every column in table order.
        c = db.query(getTableName(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        if (c != null) {
            // Registers the cursor on the request URI, so a notifyChange from delete, insert or
            // update on that URI reaches it.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public int update(Uri uri,  ContentValues contentValues,String selection, String[] selectionArgs) {

        SwearOpenHelper mOpenHelper = this.getDatabaseHelper(mContext);
        if (mOpenHelper == null) {
            return 0;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (db == null) {
            return 0;
        }
        // count is the number of rows changed; observers are notified even when it is 0.
        int count = db.update(getTableName(uri),contentValues,selection,selectionArgs);
        getContext().getContentResolver().notifyChange(uri,null);
        return count;
    }
}
