/*
 * Shows the paged comments on one letter, identified by the swear_id and sdid extras, in a
 * pull-to-refresh list. Pull-down resets to page 1 and reloads through GetCommentAsyn, while
 * pull-up fetches the next page until the loaded count reaches the server's total; both share the
 * page counter, mCommArrayList and mCommentTotal. A long press opens a reply-or-delete dialog, a
 * tap on the reply box opens DetailsCommActivity, and an image-click broadcast opens the sender's
 * profile. The receiver is registered only between onResume and onPause. A flag on
 * SwearApplication, set before leaving for a profile, makes onResume reload the list.
 */
package com.renvanex.swear;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.ui.CommentAdapter;
import com.renvanex.swear.ui.listview.PullToRefreshBase;
import com.renvanex.swear.ui.listview.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDetailsActivity extends AbstractActivity {

    /**
     * Request types for GetCommentAsyn: LOAD_FIRST replaces the list with page 1, and LOAD_MORE
     * appends the next page.
     */
    private static final int LOAD_FIRST = 100; // 第一次请求数据
    private static final int LOAD_MORE = 101; // 请求更多数据
    private static final int PAGE_SIZE = 20; // 一页请求的评论条数

    PullToRefreshListView mListView;
    PullToRefreshBase.OnRefreshListener2<ListView> mRefreshListener;
    CommentAdapter mAdapter;
    EditText mRecommentEdit;
    private IntentFilter mIntentFilter;
    private AlertDialog mOperaDialog;

    /**
     * Rows currently shown. GetCommentAsyn replaces this list on each first-page load, and the
     * adapter is rebuilt to hold the new instance.
     */
    ArrayList<SwearItem> mCommArrayList;
    SwearApplication mApp;

    /**
     * Letter id and its author's sdid, both read from the launching intent. They stay null when
     * the intent carries no extras, and both are sent with every comment request.
     */
    String swearId;
    String sdid;
    // 当前页
    int page = 1;
    // 该信件的评论总数量
    private int mCommentTotal = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.details_comment_layout;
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

        mLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mApp = (SwearApplication)getApplication();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            swearId = bundle.getString("swear_id");
            sdid = bundle.getString("sdid");
        }
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.renvanex.swear.ClickImageAction");

        mCommArrayList = new ArrayList<SwearItem>();

        mListView = (PullToRefreshListView)findViewById(R.id.details_comment_list);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        mRecommentEdit = (EditText)findViewById(R.id.details_reply_edit);
        // Returning true consumes every touch, so the box never takes focus or opens a keyboard.
        // Only the finger lift acts: it opens DetailsCommActivity with type 2, the letter id and
        // the sdid.
        mRecommentEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                Intent intent = new Intent(CommentDetailsActivity.this,
                        DetailsCommActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("type", "2");
                bundle.putString("swear_id", swearId);
                bundle.putString("sdid", sdid);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
            }
        });

        mRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is reset only after the network check, so a failed pull-down keeps
                // the page that matches the rows still shown.
                if (!isNetWorkConnecting(CommentDetailsActivity.this)) {
                    mListView.onRefreshComplete();
                    Utils.showNoNetWorkTips(CommentDetailsActivity.this);
                    return;
                }
                // Page 1 goes with LOAD_FIRST, whose onPreExecute discards the old rows before the
                // response arrives.
                page = 1;
                mListView.setRefreshing();
                new GetCommentAsyn(LOAD_FIRST).execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                if (!isNetWorkConnecting(CommentDetailsActivity.this)) {
                    mListView.onRefreshComplete();
                    Utils.showNoNetWorkTips(CommentDetailsActivity.this);
                    return;
                }
                // Pages are fetched only while fewer rows are held than the server reported. For
                // example, 20 loaded of a total of 35 moves page to 2, while 35 of 35 shows the
                // last-page footer instead. If the request then fails, GetCommentAsyn steps page
                // back.
                if (mCommArrayList.size() < mCommentTotal) {
                    page++;
                    mListView.setRefreshing();
                    new GetCommentAsyn(LOAD_MORE).execute();
                } else {
                    mListView.setLastFootballView(getString(R.string.pull_to_refresh_last),
                            PullToRefreshBase.Mode.BOTH, true);
                    mListView.onRefreshComplete();
                }
            }
        };
        mListView.setOnRefreshListener(mRefreshListener);
        ListView view = mListView.getRefreshableView();
        view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // When the current user's sdid matches the letter's author, the _1 option list is
                // used. With either list, the dialog's first entry replies and its second deletes.
                int resId = -1;
                if (Preferences.getSdid(CommentDetailsActivity.this).equals(sdid)) {
                    resId = R.array.choose_details_opera_1;
                } else {
                    resId = R.array.choose_details_opera;
                }
                // position - 1 is used as the index into mCommArrayList, so list row 1 maps to
                // item 0.
                showOperaDialog(resId, position - 1);
                return false;
            }
        });
        // Runs the first load directly, with the same network check and page reset as a user
        // pull-down.
        mRefreshListener.onPullDownToRefresh(mListView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set by the image-click receiver before opening a profile and cleared after
        // every comment load, so returning from that profile reloads the list once.
        if (mApp.isRefreshDetailsList()) {
            mRefreshListener.onPullDownToRefresh(mListView);
        }
        // Paired with the unregister in onPause, so image-click broadcasts are handled only while
        // this screen is in front.
        registerReceiver(mReceiver, mIntentFilter);
    }

    private void showOperaDialog(int resId, final int position) {

        // The item index is fixed when the dialog opens and is used to read the item when an
        // option is chosen.
        mOperaDialog = new AlertDialog.Builder(this).setTitle(R.string.opera_str).setItems(resId,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SwearItem item = mCommArrayList.get(position);
                        switch (which) {
                        case 0:
                            mOperaDialog.dismiss();
                            Intent intent = new Intent(CommentDetailsActivity.this,
                                    DetailsCommActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Bundle bundle = new Bundle();
                            // Type 3 marks a reply to a single comment, so the comment id and its
                            // author's nickname travel along with the letter ids.
                            bundle.putString("type", "3");
                            bundle.putString("swear_id", swearId);
                            bundle.putString("sdid", sdid);
                            bundle.putString("comment_id", item.id);
                            bundle.putString("nick_name", item.nickName);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            break;
                        case 1:
                            // These locals shadow the letter's sdid field. The delete request
                            // sends the letter id, then the comment author's sdid, then the
                            // comment id, in that order.
                            String sdid = item.sdid;
                            String id = item.id;
                            new DeleteCommnetAsyn(position).execute(swearId, sdid, id);
                            mOperaDialog.dismiss();
                            break;
                        }
                    }
                }).create();
        mOperaDialog.show();
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.comment_list_title);
    }

    @Override
    protected String getLeftBtnText() {
        return getString(R.string.back_string);
    }

    @Override
    protected String getRightBtnText() {
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    /**
     * Deletes one comment on the server. Only when the response code is 0 does it remove the same
     * index from mCommArrayList and refresh the adapter; any other code shows the server's data
     * text as a toast.
     */
    private class DeleteCommnetAsyn extends AsyncTask<String, Void, String> {

        private int position;

        public DeleteCommnetAsyn(int position) {
            this.position = position;
        }

        @Override
        protected String doInBackground(String... params) {
            ConnectionHelper conn = ConnectionHelper.getInstance();
            String result = conn.httpRequest(CommentDetailsActivity.this, "Comment-delPC",
                    Preferences.getSessionId(CommentDetailsActivity.this), params);
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null response ends here with the list unchanged and no message.
            if (result == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                int resultCode = json.optInt("code");
                if (resultCode == 0) {
                    mCommArrayList.remove(position);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    Utils.showCustomToast(CommentDetailsActivity.this,
                            getString(R.string.delete_comment_succ));

                } else {
                    String data = json.optString("data");
                    Utils.showCustomToast(CommentDetailsActivity.this, data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one page of comments for the current page value and parses each row into a SwearItem
     * appended to mCommArrayList. The total_rows value it reads sets the pull-up limit.
     */
    private class GetCommentAsyn extends AsyncTask<String, Integer, String> {
        private int type;

        /**
         * Obtained in onPreExecute, used by doInBackground and released in onPostExecute, so the
         * task depends on that call order.
         */
        private ConnectionHelper conn;

        public GetCommentAsyn(int t) {
            this.type = t;
        }

        @Override
        protected String doInBackground(String... params) {

            String result = conn.httpRequest(CommentDetailsActivity.this, "Comment-getPC",
                    Preferences.getSessionId(CommentDetailsActivity.this), sdid, swearId,
                    String.valueOf(page), String.valueOf(PAGE_SIZE));
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            conn = null;
            boolean loaded = false;
            try {
                // A null response becomes an empty string, which the JSONObject constructor
                // rejects with a JSONException. That leaves loaded false, the same outcome as a
                // non-zero code.
                JSONObject resultJson = new JSONObject(result == null ? "" : result);
                int resultCode = resultJson.optInt("code");

                if (resultCode == 0) {
                    JSONObject dataJson = resultJson.optJSONObject("data");
                    JSONArray rowsJson = dataJson.optJSONArray("rows");
                    mCommentTotal = dataJson.optInt("total_rows");
                    for (int i = 0; i < rowsJson.length(); i++) {
                        JSONObject rowJson = rowsJson.optJSONObject(i);
                        SwearItem item = new SwearItem();
                        JSONObject senderJson = rowJson.optJSONObject("sender");
                        if (senderJson != null) {
                            item.sdid = senderJson.optString("sdid");
                            item.headImage = senderJson.optString("avatar_50");
                            item.nickName = senderJson.optString("nickname");
                            item.sex = senderJson.optString("sex");
                            item.bannerUrl = senderJson.optString("banner");
                        }

                        // Rows that answer another comment carry a non-empty parent_id and a
                        // parent object, whose sender fields fill the parent members of the item.
                        String parentId = rowJson.optString("parent_id", "");
                        if ((parentId != null) && !parentId.equals("")) {
                            JSONObject parentJson = rowJson.optJSONObject("parent");
                            item.parentId = parentJson.optString("sdid");
                            item.parentNick = parentJson.optString("nickname", "");
                            item.parentImage = parentJson.optString("avatar_50");
                            item.parentSex = parentJson.optString("sex");
                            item.parentBannerUrl = parentJson.optString("banner");
                        }
                        item.ctime = rowJson.optLong("ctime");
                        item.content = rowJson.optString("content");
                        item.id = rowJson.optString("comment_id");
                        mCommArrayList.add(item);
                    }
                    loaded = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A first load always binds a fresh adapter over the new list, even when parsing
            // failed, in which case the list shows empty.
            if (type == LOAD_FIRST) {
                mAdapter = new CommentAdapter(CommentDetailsActivity.this, mCommArrayList, swearId,
                        sdid, true);
                mListView.setAdapter(mAdapter);
            } else if (type == LOAD_MORE) {
                // A failed next-page load steps page back, so the next pull-up asks for the same
                // page again; for example, a failed page 3 returns page to 2.
                if (!loaded) {
                    page--;
                }
                if (mAdapter == null) {
                    mAdapter = new CommentAdapter(CommentDetailsActivity.this, mCommArrayList,
                            swearId, sdid, true);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
            mListView.onRefreshComplete();
            // Clearing the flag here, whatever the outcome, stops onResume from reloading again.
            mApp.setRefreshDetailsList(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            conn = ConnectionHelper.getInstance();
            if (type == LOAD_FIRST) {
                // The list is replaced on the UI thread before the request, so a pull-down never
                // appends page 1 after the old rows.
                mCommArrayList = new ArrayList<SwearItem>();
            }
        }
    }

    /**
     * Handles the image-click broadcast by reading the row from the position extra, which defaults
     * to 0 when the intent has no extras. It then opens FriendInfoActivity with that sender's
     * profile fields.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.renvanex.swear.ClickImageAction")) {
                Bundle bundle = intent.getExtras();
                int position = 0;
                if (bundle != null) {
                    position = bundle.getInt("position");
                }
                SwearItem item = mCommArrayList.get(position);
                Bundle friendbBundle = new Bundle();
                friendbBundle.putString("sdid", item.sdid);
                friendbBundle.putString("head_image", item.headImage);
                friendbBundle.putString("nick_name", item.nickName);
                friendbBundle.putString("sex", item.sex);
                friendbBundle.putString("banner", item.bannerUrl);
                friendbBundle.putBoolean("lizhi", item.isLizhi);
                friendbBundle.putBoolean("tuzheng", item.isTuzheng);
                friendbBundle.putBoolean("jiandu", item.isJiandu);
                Intent friendIntent = new Intent(CommentDetailsActivity.this,
                        FriendInfoActivity.class);
                // The refresh flag is set before leaving so that this list reloads in onResume on
                // return.
                mApp.setRefreshDetailsList(true);
                mApp.setRefreshDetailsProve(true);
                friendIntent.putExtras(friendbBundle);
                startActivity(friendIntent);
            }
        }

    };

}
