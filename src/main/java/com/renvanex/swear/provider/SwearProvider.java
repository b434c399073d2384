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
     * The entries double as the URI paths registered in sMatcher, and the array index picks the
     * match code.
     */
    private static final String[] TABLE_NAMES = {
            SwearOpenHelper.USER_TABLE_NAME,
            SwearOpenHelper.EMAIL_TABLE_NAME,
            SwearOpenHelper.JSON_TABLE_NAME
    };

    /**
     * Match codes must be distinct. getType maps each one to a MIME type.
     */
    private static final int URI_MATCHER_USERINFO = 0;
    private static final int URI_MATCHER_EMAIL = 10;
    private static final int URI_MATCHER_INDEXJSON = 20;

    private static UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static HashMap<String,String> sSwearUserProjectionMap;
    private static HashMap<String,String> sSwearEmailProjectionMap;

    static {
        sMatcher.addURI(SwearDB.AUTHORITY, TABLE_NAMES[0], URI_MATCHER_USERINFO);
        sMatcher.addURI(SwearDB.AUTHORITY, TABLE_NAMES[1], URI_MATCHER_EMAIL);
        sMatcher.addURI(SwearDB.AUTHORITY,TABLE_NAMES[2],URI_MATCHER_INDEXJSON);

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
     * Set in onCreate and null before it runs.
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
        // Every call returns the process-wide singleton, so all operations share one helper.
        return SwearOpenHelper.getInstance(context);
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
            int count = db.delete(SwearOpenHelper.USER_TABLE_NAME,selection,selectionArgs);
            // Observers of the passed uri are notified even when count is 0.
            getContext().getContentResolver().notifyChange(uri,null);
            return count;
        }
    }

    @Override
    public String getType(Uri uri) {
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
            default:
                // Any URI not registered in sMatcher is rejected with this exception rather than
                // returning null.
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
            // Null values insert nothing and return null.
            if (contentValues == null) {
                return null;
            }
            // USER_INFO_ID is the null-column hack: empty (non-null) values still insert a row,
            // with user_info_id left NULL.
            long rowId = db.insert(SwearOpenHelper.USER_TABLE_NAME, SwearDB.UserInfo.USER_INFO_ID, contentValues);
            // db.insert returns -1 on failure, so no URI is built and no one is notified. For
            // example, rowId 7 yields USER_CONTENT_URI with "/7" appended.
            if (rowId > 0) {
                Uri uriRet = ContentUris.withAppendedId(SwearDB.UserInfo.USER_CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(uriRet, null);
                return uriRet;
            }

        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // The database is not opened here. The first query, insert, update or delete opens it
        // through the helper.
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

        c = db.query(SwearOpenHelper.USER_TABLE_NAME, projection, selection,
                selectionArgs, null, null, null);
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
        int count = db.update(SwearOpenHelper.USER_TABLE_NAME,contentValues,selection,selectionArgs);
        // Notifies on the caller's uri even when no row changed.
        getContext().getContentResolver().notifyChange(uri,null);
        return count;
    }
}
