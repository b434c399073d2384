/*
 * Shows one of three user relation lists, picked by the pair of fields method (server method name)
 * and r (relation code "1", "2" or "3"). When the network is up the list comes from a server
 * request, and otherwise from a local SQLite cache. A server reply is parsed on a new thread and
 * written into the cache when its timestamp differs from the stored one; the list is then re-read
 * from the cache through the handler, so both paths show cached rows. mArray holds the rows on
 * screen and searchArray the full loaded set, which the search box filters into mArray. mHandler
 * carries UI updates: LOADING_DATA_START shows a progress dialog, and LOADING_DATA_END sets the
 * title, the empty text and the adapter.
 */
package com.renvanex.swear;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renvanex.swear.comm.BitmapUtils;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SwearUsersDBHelper;
import com.renvanex.swear.comm.UserItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.provider.SwearOpenHelper;
import com.renvanex.swear.ui.ActionItem;
import com.renvanex.swear.ui.QuickAction;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsListActivity extends AbstractActivity {

    /**
     * Obtained in initMainLayout and closed in onDestroy; both the parsing thread and the cache
     * reader open their databases through it.
     */
    SwearOpenHelper openHelper;

    private ListView mListView;

    private TextView emptyText;

    private FriendsAdapter mAdapter;

    /**
     * The adapter is built on this list object and onItemClick indexes into it, so refilling it
     * and calling notifyDataSetChanged updates the screen and keeps tapped positions matched to
     * items.
     */
    private ArrayList<UserItem> mArray;

    /**
     * Sent as strings with every list request; page is only read here, so each request asks for
     * page 1 with up to PAGE_SIZE rows.
     */
    private int page = 1;

    private int PAGE_SIZE = 1000;
    /**
     * Message codes switched on in mHandler.handleMessage.
     */
    private static final int LOADING_DATA_START = 0;
    private static final int LOADING_DATA_END = 1;

    /**
     * Relation code used as the cache key in SwearUsersDBHelper calls and to pick the title; it is
     * set together with method in the popup listener ("1" with the A list, "2" with B, "3" with
     * AB).
     */
    private String r = "1";

    /**
     * Row count from the last non-empty cache read, shown in the title; for example 12 cached rows
     * with r "2" give the fans string followed by "(12)".
     */
    private int num = 0;

    /**
     * Tracks whether the popup is taken to be open, only to choose between the down and up arrow
     * images.
     */
    private boolean isQuickShow = false;
    /**
     * Action ids given to the ActionItems and switched on in the popup click listener.
     */
    private static final int ID_A = 1;
    private static final int ID_B = 2;
    private static final int ID_AB = 3;
    private QuickAction quickAction;
    private ActionItem aItem;
    private ActionItem bItem;
    private ActionItem abItem;
    private ImageView mCenterImage;
    private String method;
    private RelativeLayout mRelativeLayout;
    private EditText mSearchEdit;
    /**
     * Index 2 of getCompoundDrawables is the right-hand drawable (order left, top, right, bottom);
     * null disables tap-to-clear.
     */
    private Drawable mRightDrawable;
    /**
     * Unfiltered set of loaded items and the source for search filtering; it holds the same
     * UserItem objects as mArray.
     */
    private ArrayList<UserItem> searchArray;
    private SQLiteDatabase db;

    private int a_num;
    private int b_num;
    private int ab_num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts on the A list, matching the initial r of "1", so the first request and the cache
        // lookup agree.
        method = "Relation-getAList";
        // Keeps the soft keyboard hidden when the screen opens, even if the search field takes
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.friends_list_layout;
    }

    @Override
    protected Drawable getLeftDrawable() {
        return getResources().getDrawable(R.drawable.top_left_btn_click_bg);
    }

    @Override
    protected Drawable getRightDrawable() {
        return null;
    }

    @Override
    protected boolean isHideLeftImage() {
        return false;
    }

    @Override
    protected boolean isHideRightImage() {
        return true;
    }

    @Override
    protected void initMainLayout() {
        openHelper = SwearOpenHelper.getInstance(this);
        MobclickAgent.onError(this);
        mLeftBtn.setOnClickListener(mClickListener);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.find_relation_btn);
        mRelativeLayout.setOnClickListener(mClickListener);

        mArray = new ArrayList<UserItem>();
        searchArray = new ArrayList<UserItem>();
        mListView = (ListView) findViewById(R.id.friends_list);
        // The position comes from the list view backed by mArray, so after a search it still names
        // the tapped filtered item.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                    long arg3) {
                Intent intent = new Intent(FriendsListActivity.this,
                        FriendInfoActivity.class);
                // Passes the item's fields to FriendInfoActivity under these keys.
                Bundle bundle = new Bundle();
                UserItem i = (UserItem) mArray.get(position);
                bundle.putString("sdid", i.userId);
                bundle.putString("head_image", i.headItem);
                bundle.putString("nick_name", i.nickName);
                bundle.putString("banner", i.bannerUrl);
                bundle.putBoolean("lizhi", i.isLizhi);
                bundle.putBoolean("tuzheng", i.isTuzheng);
                bundle.putBoolean("jiandu", i.isJiandu);
                bundle.putString("sex", i.sex);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        mSearchEdit = (EditText) findViewById(R.id.friends_edit);
        mSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query and the nickname are both lower-cased, so the match ignores case. An
                // empty query matches every item, since indexOf("") is 0, which restores the full
                // list.
                String txt = s.toString().toLowerCase();
                if (searchArray == null) {
                    return;
                }
                // mArray is emptied before the emptiness checks, so with nothing loaded the method
                // returns leaving the visible list cleared.
                mArray.clear();
                if (searchArray.size() == 0 || searchArray == null) {
                    return;
                }
                for (UserItem item : searchArray) {
                    String nick = item.nickName.toLowerCase();
                    // A match is txt at any position of the lower-cased nickname; for example the
                    // query "an" matches "Daniel" at index 1.
                    if (nick.indexOf(txt) != -1 || nick.startsWith(txt)
                            || nick.startsWith(txt.toLowerCase())
                            || nick.startsWith(txt.toUpperCase())) {
                        mArray.add(item);
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        mRightDrawable = mSearchEdit.getCompoundDrawables()[2];
        // Tapping the right-hand drawable clears the search text
        mSearchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mRightDrawable != null && event.getAction() == MotionEvent.ACTION_UP) {
                    // The drawable occupies the strip between the right padding and width minus
                    // padding minus drawable width; with width 400, padding 10 and drawable 30, a
                    // release at x > 360 clears the text.
                    if (event.getX() > mSearchEdit.getWidth()
                            - mSearchEdit.getPaddingRight()
                            - mRightDrawable.getIntrinsicWidth()) {
                        mSearchEdit.setText("");
                    }
                }
                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });

        emptyText = (TextView) findViewById(R.id.friends_list_empty_1);

        mCenterImage = (ImageView) findViewById(R.id.top_center_image);
        mCenterImage.setVisibility(View.VISIBLE);
        mCenterImage.setImageResource(R.drawable.down_arrow);
        mCenterImage.setOnClickListener(mClickListener);

        mTitleText.setOnClickListener(mClickListener);
        quickAction = new QuickAction(this, 1);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Each case switches method, r and the search hint together; an unknown id keeps
                // the previous selection but still reloads.
                switch (actionId) {
                    case ID_A:
                        method = "Relation-getAList";
                        r = "1";
                        mSearchEdit.setHint(R.string.enter_a_friends_name);
                        break;
                    case ID_B:
                        method = "Relation-getBList";
                        r = "2";
                        mSearchEdit.setHint(R.string.enter_b_friends_name);
                        break;
                    case ID_AB:
                        method = "Relation-getABList";
                        r = "3";
                        mSearchEdit.setHint(R.string.enter_ab_friends_name);
                        break;
                }
                isQuickShow = false;
                mCenterImage.setImageResource(R.drawable.down_arrow);
                // Online, the new list is requested from the server; offline, both lists are
                // emptied and refilled from the cache for the new r.
                boolean isConnect = isNetWorkConnecting(FriendsListActivity.this);
                if (isConnect) {
                    httpRequest(FriendsListActivity.this,
                            FriendsListActivity.this,
                            method, Preferences
                                    .getSessionId(FriendsListActivity.this),
                            getString(R.string.getting_data),
                            Preferences.getSdid(FriendsListActivity.this),
                            String.valueOf(page),
                            String.valueOf(PAGE_SIZE));
                } else {
                    // Clearing first matters because addDataFromSql only refills when the cache
                    // has rows, so an empty cache shows an empty list instead of the previous
                    // relation's rows.
                    if (mArray != null) {
                        mArray.clear();
                    }
                    if (searchArray != null) {
                        searchArray.clear();
                    }
                    addDataFromSql(r);
                }
            }
        });
        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Resets the arrow so it matches a closed popup however the popup was dismissed.
                isQuickShow = false;
                mCenterImage.setImageResource(R.drawable.down_arrow);
            }
        });
        // Each item pairs a label with the action id the click listener switches on.
        aItem = new ActionItem(ID_A, getString(R.string.attention));
        quickAction.addActionItem(aItem);
        bItem = new ActionItem(ID_B, getString(R.string.fans));
        quickAction.addActionItem(bItem);
        abItem = new ActionItem(ID_AB, getString(R.string.ab_attention));
        quickAction.addActionItem(abItem);

        emptyText.setTextSize(17);
        emptyText.setGravity(Gravity.CENTER);
    }

    /**
     * Reloads on every resume, so coming back from the detail or recommend screens refreshes the
     * list; online, the progress dialog is requested before the server call, and offline, both
     * lists are made to exist and be empty before the cache read.
     */
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        boolean isConnect = isNetWorkConnecting(FriendsListActivity.this);
        if (isConnect) {
            mHandler.sendMessage(mHandler.obtainMessage(LOADING_DATA_START));
            httpRequest(false, this, this, method,
                    Preferences.getSessionId(FriendsListActivity.this),
                    getString(R.string.getting_data), Preferences.getSdid(this),
                    String.valueOf(page),
                    String.valueOf(PAGE_SIZE));
        } else {
            if (mArray != null) {
                mArray.clear();
            } else {
                mArray = new ArrayList<UserItem>();
            }
            if (searchArray != null) {
                searchArray.clear();
            } else {
                searchArray = new ArrayList<UserItem>();
            }
            addDataFromSql(r);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The helper is closed only here, at the end of the activity's life.
        if (openHelper != null)
            openHelper.close();
        super.onDestroy();
    }

    /**
     * One listener shared by the back button, the find button, the title text and the arrow image,
     * told apart by view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int btnId = v.getId();
            switch (btnId) {
                case R.id.top_left_btn:
                    finish();
                    overridePendingTransition(R.anim.push_right_in,
                            R.anim.push_right_out);
                    break;
                case R.id.find_relation_btn:
                    startActivity(new Intent(FriendsListActivity.this,
                            RecommendFriendsActivity.class));
                    overridePendingTransition(R.anim.push_left_in,
                            R.anim.push_left_out);
                    break;
                // Both the title and the arrow toggle the arrow state and anchor the popup at the
                // title text; for this case v is the title itself.
                case R.id.top_center_text:
                    if (isQuickShow) {
                        isQuickShow = false;
                        mCenterImage.setImageResource(R.drawable.down_arrow);
                    } else {
                        isQuickShow = true;
                        mCenterImage.setImageResource(R.drawable.up_arrow);
                    }
                    quickAction.show(v);
                    break;
                case R.id.top_center_image:
                    if (isQuickShow) {
                        isQuickShow = false;
                        mCenterImage.setImageResource(R.drawable.down_arrow);
                    } else {
                        isQuickShow = true;
                        mCenterImage.setImageResource(R.drawable.up_arrow);
                    }
                    quickAction.show(mTitleText);
                    break;
            }
        }
    };
    /**
     * Background work reaches the UI only through this handler, whose messages and posted
     * runnables run in handleMessage's thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOADING_DATA_START:
                    tipsDialog(FriendsListActivity.this,
                            getString(R.string.getting_data),
                            false);
                    break;
                case LOADING_DATA_END:
                    // With rows, the title shows the relation name and num; without rows, it shows
                    // the bare name and the relation's empty message.
                    if (mArray.size() != 0) {
                        emptyText.setVisibility(View.GONE);
                        if (r.equals("1")) {
                            mTitleText
                                    .setText(getString(R.string.attention) + "("
                                            + (num) + ")");
                        } else if (r.equals("2")) {
                            mTitleText
                                    .setText(getString(R.string.fans) + "(" + (num)
                                            + ")");
                        } else if (r.equals("3")) {
                            mTitleText
                                    .setText(getString(R.string.ab_attention)
                                            + "(" + (num) + ")");
                        }
                        // For the three known method names this reduces to num != 0; the adapter
                        // is created lazily on the first non-empty load and bound to mArray, and
                        // later loads only notify it.
                        if ((method.equals("Relation-getAList") && num != 0)
                                || (method.equals("Relation-getBList") && num != 0)
                                || (method.equals("Relation-getABList") && num != 0)) {
                            if (mListView.getAdapter() == null) {
                                mAdapter = new FriendsAdapter(FriendsListActivity.this, mArray);
                                mListView.setAdapter(mAdapter);
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        if (r.equals("1")) {
                            mTitleText.setText(R.string.attention);
                        } else if (r.equals("2")) {
                            mTitleText.setText(R.string.fans);
                        } else if (r.equals("3")) {
                            mTitleText.setText(R.string.ab_attention);
                        }
                        if (mListView != null) {
                            // The empty message follows method, which is switched in step with r.
                            if (method.equals("Relation-getAList")) {
                                emptyText.setText(getString(R.string.attention_is_empty));
                            } else if (method.equals("Relation-getBList")) {
                                emptyText.setText(getString(R.string.fans_is_empty));
                            } else if (method.equals("Relation-getABList")) {
                                emptyText.setText(getString(R.string.ab_attention_empty));
                            }
                            emptyText.setVisibility(View.VISIBLE);
                            if (mAdapter != null) mAdapter.notifyDataSetChanged();
                        }
                    }
                    // Dismissing and nulling the dialog lets the next addDataFromSql show a fresh
                    // one, since it sends LOADING_DATA_START only when toast is null.
                    if (toast != null && toast.isShowing()) {
                        toast.dismiss();
                        toast = null;
                    }
                    break;
            }
        }
    };

    /**
     * Replies are matched to this instance by comparing the activity string with toString(); both
     * lists are cleared before parsing starts.
     */
    @Override
    public void onRequestResult(final String activity, final int code, final String result) {
        if (activity.contentEquals(FriendsListActivity.this.toString())) {
            if (mArray != null) {
                mArray.clear();
            }
            if (searchArray != null) {
                searchArray.clear();
            }
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        JSONObject json = new JSONObject(result);
                        // A non-zero code skips the cache update, but the list is still re-read
                        // from the cache below.
                        if (json.optInt("code") == 0) {
                            JSONObject data = json.optJSONObject("data");
                            // Returns from run before the reload and the END message are posted.
                            if (data == null)
                                return;
                            db = openHelper.getWritableDatabase();
                            JSONArray array = data.optJSONArray("rows");
                            a_num = data.optInt("A_num");
                            b_num = data.optInt("B_num");
                            ab_num = data.optInt("AB_num");
                            // getInt throws JSONException when timestamp is absent; the catch
                            // below skips the cache update and still reloads.
                            int timestamp = data.getInt("timestamp");
                            Cursor c = SwearUsersDBHelper.queryUsersByRelation(db, r);
                            // The stored version comes from the first cached row for r and stays 0
                            // when there are none, so an empty cache is rebuilt whenever the
                            // server sends a nonzero timestamp; stored 5 and received 5 skips the
                            // rebuild, while received 6 replaces the rows.
                            int oldTimestamp = 0;
                            if (c.moveToFirst()) {
                                oldTimestamp = c.getInt(c
                                        .getColumnIndex("user_info_version"));
                            }
                            c.close();
                            // Only rebuild the cached list when the server version changed
                            if (oldTimestamp != timestamp) {
                                // The rows for relation r are deleted inside the transaction, so
                                // the cache for that list is replaced as a whole rather than
                                // merged.
                                db.beginTransaction();
                                try {
                                    SwearUsersDBHelper.deleteUsersByRelation(db, r);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        UserItem item = new UserItem();
                                        item.headItem = obj.optString("avatar_50", "");
                                        item.nickName = obj.optString("nickname");
                                        item.userId = obj.optString("sdid");
                                        item.sex = obj.optString("sex");
                                        item.bannerUrl = obj.optString("banner");
                                        // getJSONArray throws if talent is missing, which leaves
                                        // the loop inside the transaction; endTransaction without
                                        // setTransactionSuccessful then rolls back the delete, so
                                        // the old cache survives.
                                        JSONArray talent = obj.getJSONArray("talent");
                                        for (int j = 0; j < talent.length(); j++) {
                                            // Sets a flag for each talent string: "promise" for
                                            // isLizhi, "picture" for isTuzheng, "superer" for
                                            // isJiandu.
                                            if (talent.get(j).toString().contentEquals("promise")) {
                                                item.isLizhi = true;
                                            }
                                            if (talent.get(j).toString().contentEquals("picture")) {
                                                item.isTuzheng = true;
                                            }
                                            if (talent.get(j).toString().contentEquals("superer")) {
                                                item.isJiandu = true;
                                            }
                                        }
                                        // Each row is stored with relation r and the new
                                        // timestamp, which the next reply's comparison reads back.
                                        SwearUsersDBHelper.addUsersJson(db, item.userId,
                                                item.nickName, item.headItem, r, item.sex,
                                                item.bannerUrl, item.isLizhi ? 1 : 0,
                                                item.isTuzheng ? 1 : 0, item.isJiandu ? 1 : 0,
                                                timestamp);
                                    }
                                    // Without this call endTransaction rolls back the delete and
                                    // inserts.
                                    db.setTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                }
                            }
                            if (db.isOpen()) {
                                db.close();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The reload runnable is queued before the END message, so the handler refills
                    // mArray first; addDataFromSql also sends its own END.
                    postReloadFromSql();
                    mHandler.sendMessage(mHandler.obtainMessage(LOADING_DATA_END));
                }
            }).start();
        }
    }

    /**
     * Runs addDataFromSql through mHandler, so mArray is refilled in the handler's thread rather
     * than the parsing thread.
     */
    private void postReloadFromSql() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                addDataFromSql(r);
            }
        });
    }

    /**
     * The parameter shadows the field r. Lists are cleared and refilled only when the cursor has
     * rows; with no rows both lists and num keep their values, so callers clear the lists first.
     */
    private void addDataFromSql(String r) {
        // The progress dialog is requested only when none is showing.
        if (toast == null) {
            mHandler.sendMessage(mHandler.obtainMessage(LOADING_DATA_START));
        }
        db = openHelper.getWritableDatabase();
        Cursor c = SwearUsersDBHelper.queryUsersByRelation(db, r);
        if (c != null) {
            if (c.getCount() != 0) {
                if (mArray != null) {
                    mArray.clear();
                }
                if (searchArray != null) {
                    searchArray.clear();
                }
                // num becomes the row count, for example 8 rows giving "(8)" in the title.
                num = c.getCount();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    UserItem item = new UserItem();
                    item.userId = c
                            .getString(c
                                    .getColumnIndex("user_info_id"));
                    item.nickName = c
                            .getString(c
                                    .getColumnIndex("user_info_nick"));
                    item.headItem = c
                            .getString(c
                                    .getColumnIndex("user_info_image"));
                    item.relation = c
                            .getString(c
                                    .getColumnIndex("user_info_list"));
                    item.sex = c.getString(c
                            .getColumnIndex("user_info_sex"));
                    item.bannerUrl = c
                            .getString(c
                                    .getColumnIndex("user_info_banner"));
                    // Flags are stored as 1 or 0 by addUsersJson, so any other value reads as
                    // false.
                    item.isLizhi = c.getInt(c
                            .getColumnIndex("user_lizhi")) == 1;
                    item.isTuzheng = c.getInt(c
                            .getColumnIndex("user_tuzheng")) == 1;
                    item.isJiandu = c.getInt(c
                            .getColumnIndex("user_jiandu")) == 1;
                    mArray.add(item);
                    // The same object goes into both lists, so the search filter re-adds the very
                    // items that were loaded.
                    searchArray.add(item);
                    c.moveToNext();
                }
            }
            // The cursor and the database are closed before LOADING_DATA_END updates the screen.
            c.close();
            if (db.isOpen()) {
                db.close();
            }
            mHandler.sendMessage(mHandler.obtainMessage(LOADING_DATA_END));
        }
    }

    @Override
    public void onRequestFail(int errorType, String errorMsg) {
        // Error types 102 and 103 show their tips; every failure then falls back to the cached
        // list for the current r.
        super.onRequestFail(errorType, errorMsg);
        if (errorType == 102) {
            Utils.showTimeOutTips(this);
        } else if (errorType == 103) {
            Utils.showNoNetWorkTips(this);
        }
        if (mArray != null) {
            mArray.clear();
        }
        if (searchArray != null) {
            searchArray.clear();
        }
        addDataFromSql(r);
    }

    /**
     * Binds one row per UserItem; getItemId returns the position itself.
     */
    private class FriendsAdapter extends BaseAdapter {

        private ArrayList<UserItem> mArrayList;

        private Context mContext;

        private AQuery aq;

        public FriendsAdapter(Context context,
                              ArrayList<UserItem> arrayList) {
            mArrayList = arrayList;
            mContext = context;
            aq = new AQuery(context);
        }

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return mArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            // A new row view is inflated only when none is recycled; its child views are looked up
            // once and kept in a ViewHolder set as the tag.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.friends_list_item,
                        null);
                mHolder = new ViewHolder();
                mHolder.mTextView = (TextView) convertView
                        .findViewById(R.id.friends_nick_text);
                mHolder.mImageView = (ImageView) convertView
                        .findViewById(R.id.friends_head_image);
                mHolder.mButton = (Button) convertView
                        .findViewById(R.id.relation_btn);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            UserItem item = mArray.get(position);
            mHolder.mTextView.setText(item.nickName);
            // Points AQuery at this row so the id lookup below finds the image inside it.
            aq.recycle(convertView);
            // Loads the head image with memory and file caching, default_male_head as fallback and
            // the BitmapUtils bitmap as preset; the last argument scales 3 by density, for example
            // 6 at density 2.0.
            aq.id(R.id.friends_head_image).image(item.headItem, true, true, 0,
                    R.drawable.default_male_head, BitmapUtils.readHeadBitmap(mContext), 0, 0.0F,
                    (int) (3.0F * SwearApplication.PIXEL_DENSITY));
            return convertView;
        }

    }

    /**
     * Cached child views of one row, stored as the row view's tag.
     */
    class ViewHolder {
        ImageView mImageView;

        TextView mTextView;

        Button mButton;
    }

    /**
     * The initial title names the A list, matching the default method and r until data arrives.
     */
    @Override
    protected String getTitleName() {
        return getString(R.string.attention);
    }

    @Override
    protected String getLeftBtnText() {
        return getString(R.string.back_string);
    }

    @Override
    protected String getRightBtnText() {
        return null;
    }
}
