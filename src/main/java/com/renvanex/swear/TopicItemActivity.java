/*
 * Shows one topic's items in a paged pull-to-refresh list, with the topic type and title taken
 * from the launching intent's extras. initMainLayout wires the title, back button, list listeners
 * and broadcast filter and sends the first page request; later pages and refreshes go through
 * getData, and onRequestResult parses each JSON reply into mArrayList. That list is shared by the
 * adapter, the item click handler and the broadcast receiver. The type field tells the result
 * handler whether to clear the list first, and tells the failure paths whether to roll back page.
 * The receiver is registered in onResume and unregistered in onPause, and opens a profile or image
 * screen for the list position a broadcast carries.
 */
package com.renvanex.swear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.function.SwearJson;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.ui.WallItemAdapter;
import com.renvanex.swear.ui.listview.PullToRefreshBase;
import com.renvanex.swear.ui.listview.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicItemActivity extends AbstractActivity {
    /**
     * The 1-based number of the last requested page. Load-more increments it, and it is
     * decremented again when that request cannot be sent or fails, so the next pull retries the
     * same page.
     */
    private int page = 1;
    private static final int PAGE_SIZE = 20;
    private static final int REFRESH = 1;
    private static final int LOAD_MORE = 2;

    private PullToRefreshListView mListView;
    private PullToRefreshBase.OnRefreshListener2<ListView> mRefreshListener2;
    private ListView mActualView;
    private String topicType;
    private String topicTitle;
    /**
     * Holds REFRESH or LOAD_MORE for the request in flight. It starts at 0, so the first load
     * neither clears the list nor rolls back page on failure.
     */
    private int type;
    /**
     * Holds total_rows from the last successful reply. Load-more only proceeds while fewer items
     * than this are loaded.
     */
    private int total;
    private WallItemAdapter mAdapter;
    private TextView mEmptyText;
    /**
     * Holds every loaded item in display order. The adapter, the item click handler and the
     * receiver all index into this same list.
     */
    private ArrayList<SwearItem> mArrayList;
    private IntentFilter mIntentFilter;

    @Override
    protected int getLayoutId() {
        return R.layout.topic_item_layout;
    }

    @Override
    protected String getTitleName() {
        return null;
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
        MobclickAgent.onError(this);
        Intent mIntent = getIntent();
        Bundle mBundle = mIntent.getExtras();
        // Without extras, topicType and topicTitle stay null, so the title is set to null and the
        // request carries a null type.
        if (mBundle != null) {
            topicType = mBundle.getString("type");
            topicTitle = mBundle.getString("title");
        }
        mTitleText.setText(topicTitle);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mListView = (PullToRefreshListView) findViewById(R.id.topic_swear_list);
        // Requests the first page with a progress message. The arguments after the method name are
        // the session id, the progress text, then the topic type, page and page size.
        httpRequest(this, this, "Themeswall-getList",
                Preferences.getSessionId(this), getString(R.string.getting_data),
                topicType, String.valueOf(page), String.valueOf(PAGE_SIZE));
        mRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(com.renvanex.swear.ui.listview.PullToRefreshBase<ListView> refreshView) {
                // A pull-down restarts at page 1 in REFRESH mode so the reply replaces the list.
                // The footer is reset to "load more" because a fresh load may again have further
                // pages.
                type = REFRESH;
                page = 1;
                mListView.setLastFootballView(getString(R.string.pull_to_load_more),
                        com.renvanex.swear.ui.listview.PullToRefreshBase.Mode.BOTH, false);
                getData(page);
            }

            @Override
            public void onPullUpToRefresh(com.renvanex.swear.ui.listview.PullToRefreshBase<ListView> refreshView) {
                mListView.setRefreshing();
                // More is fetched only while items remain and the total spans more than one page.
                // For example, with total 45 and 20 loaded, page becomes 2. With total 15, the
                // else branch shows the last-item footer and stops the indicator at once.
                if (mArrayList.size() < total && total > PAGE_SIZE) {
                    type = LOAD_MORE;
                    page = page + 1;
                    getData(page);
                } else {
                    mListView.setLastFootballView(getString(R.string.pull_to_refresh_last),
                            com.renvanex.swear.ui.listview.PullToRefreshBase.Mode.BOTH, true);
                    mListView.onRefreshComplete();
                }
            }
        };
        mListView.setOnRefreshListener(mRefreshListener2);
        mListView
                .setOnLastItemVisibleListener(new com.renvanex.swear.ui.listview.PullToRefreshBase.OnLastItemVisibleListener() {

                    @Override
                    public void onLastItemVisible() {
                        // Reaching the last row runs the same load-more path as a manual pull-up,
                        // after the view is switched into pull-up mode.
                        mListView
                                .setCurrentMode(com.renvanex.swear.ui.listview.PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
                        mRefreshListener2.onPullUpToRefresh(mListView);
                    }
                });
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mActualView = mListView.getRefreshableView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (mArrayList.size() != 0) {
                    // The list view reports positions one higher than the index in mArrayList, so
                    // position 1 maps to the first item.
                    SwearItem swearItem = mArrayList.get(position - 1);
                    Intent mIntent = new Intent(TopicItemActivity.this,
                            SwearDetailsActivity.class);
                    Bundle mBundle = new Bundle();
                    if (swearItem != null) {
                        mBundle.putString("sdid", swearItem.sdid);
                        mBundle.putString("head_iamge", swearItem.headImage);
                        mBundle.putString("nick_name", swearItem.nickName);
                        mBundle.putString("swear_id", swearItem.id);
                        mBundle.putString("swear_image", swearItem.attachImage);
                        mBundle.putString("sex", swearItem.sex);
                        mBundle.putString("banner", swearItem.bannerUrl);
                        mBundle.putString("swear_image_360", swearItem.attachImage360);
                        mBundle.putString("swear_content", swearItem.content);
                        mBundle.putLong("swear_time", swearItem.ctime);
                        mBundle.putInt("status", swearItem.status);
                        mBundle.putString("punish", swearItem.punish);
                        mBundle.putInt("punch", swearItem.punchType);
                        mBundle.putInt("flag", swearItem.flag);
                        mBundle.putLong("ntime", swearItem.ntime);
                        mBundle.putLong("etime", swearItem.etime);
                        mBundle.putInt("is_delete", swearItem.isDelete);
                    }
                    mIntent.putExtras(mBundle);
                    startActivity(mIntent);
                }
            }
        });
        // Actions are prefixed with this activity's class name so only its own broadcasts match
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(getClass()
                .getName() + "com.renvanex.swear.ClickImageAction");
        mIntentFilter.addAction(getClass()
                .getName() + "com.renvanex.swear.ShowImageAction");
        mArrayList = new ArrayList<SwearItem>();
    }

    /**
     * Reads "position" from the broadcast extras, defaulting to 0 when there are none, and looks
     * up that item. A ClickImage action opens the author's profile screen with identity and badge
     * flags. A ShowImage action opens the image viewer with absolute URLs built from the image
     * host and the item's relative paths.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle mBundle = intent.getExtras();
            Bundle mNewBundle = new Bundle();
            Intent mNextIntent = new Intent();
            int position = 0;
            if (mBundle != null) {
                position = mBundle.getInt("position");
            }
            // Ignores positions outside the loaded list. For example, position 20 with 20 items
            // loaded returns here.
            if (position < 0 || position >= mArrayList.size()) {
                return;
            }

            SwearItem swearItem = mArrayList.get(position);
            if (intent.getAction()
                    .equals(TopicItemActivity.this.getClass().getName() + "com.renvanex.swear.ClickImageAction")) {
                mNewBundle.putString("sdid", swearItem.sdid);
                mNewBundle.putString("head_image", swearItem.headImage);
                mNewBundle.putString("nick_name", swearItem.nickName);
                mNewBundle.putString("sex", swearItem.sex);
                mNewBundle.putString("banner", swearItem.bannerUrl);
                mNewBundle.putBoolean("lizhi", swearItem.isLizhi);
                mNewBundle.putBoolean("tuzheng", swearItem.isTuzheng);
                mNewBundle.putBoolean("jiandu", swearItem.isJiandu);
                mNextIntent.setClass(TopicItemActivity.this, FriendInfoActivity.class);
            } else if (intent.getAction().equals(TopicItemActivity.this.getClass().getName()
                    + "com.renvanex.swear.ShowImageAction")) {
                mNextIntent.setClass(TopicItemActivity.this, ShowImageActivity.class);
                mNewBundle.putString("img_url", "http://pic.images.example" + swearItem.attachImage);
                mNewBundle.putString("img_url_360", "http://pic.images.example" + swearItem.attachImage360);
            }
            mNextIntent.putExtras(mNewBundle);
            startActivity(mNextIntent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Paired with the unregister in onPause, so broadcasts reach this screen only while it is
        // in the foreground and the receiver is never registered twice.
        registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        MobclickAgent.onPause(this);
    }

    /**
     * Sends the page request without progress text. When offline, it stops the indicator, shows
     * the no-network tip and undoes a load-more page increment.
     */
    private void getData(int page) {
        if (isNetWorkConnecting(this)) {
            httpRequest(this, this, "Themeswall-getList",
                    Preferences.getSessionId(this), "",
                    String.valueOf(topicType),
                    String.valueOf(page), String.valueOf(PAGE_SIZE));
        } else {
            if (mListView != null) {
                mListView.onRefreshComplete();
            }
            Utils.showNoNetWorkTips(this);
            if (type == LOAD_MORE) {
                this.page = this.page - 1;
            }
        }
    }

    @Override
    public void onRequestResult(String url, int requestCode, String result) {
        super.onRequestResult(url, requestCode, result);
        // Only results whose url equals this activity's toString() are handled. Any other result
        // gets only the superclass handling.
        if (url.contentEquals(this.toString())) {
            JSONObject jsonObject;
            // On refresh, the old items are dropped and the adapter notified before parsing, so a
            // failed parse leaves an empty list rather than stale rows.
            if (type == REFRESH) {
                mArrayList.clear();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
            try {
                jsonObject = new JSONObject(result);
                // optInt returns 0 when "code" is absent, so a reply without a code is treated as
                // success.
                int errCode = jsonObject.optInt("code");
                if (errCode == 0) {
                    JSONObject subObject = jsonObject.optJSONObject("data");
                    total = subObject.optInt("total_rows");
                    if (total != 0) {
                        JSONArray array = subObject.optJSONArray("rows");
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject object = array.getJSONObject(i);
                            SwearItem swearItem = SwearJson.getSwear(this, object);
                            // Every item on the page gets the reply's top-level "time" as ntime,
                            // or 0 when that field is absent.
                            swearItem.ntime = jsonObject.optLong("time", 0);
                            mArrayList.add(swearItem);
                        }
                        // The adapter is created on the first non-empty page and only notified
                        // after that. It wraps mArrayList itself, so the items added here show up
                        // on notify.
                        if (mActualView.getAdapter() == null) {
                            mAdapter = new WallItemAdapter(this, mArrayList);
                            mActualView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A zero total installs a centred "empty" message as the list's empty
                        // view.
                        mEmptyText = new TextView(this);
                        mEmptyText.setTextSize(18);
                        mEmptyText.setGravity(Gravity.CENTER_HORIZONTAL);
                        mEmptyText.setPadding(0, 10, 0, 0);
                        mEmptyText.setText(R.string.neweast_is_empty);
                        mListView.setEmptyView(mEmptyText);
                    }
                }
            } catch (JSONException e) {
                // Items parsed before the exception stay in the list, and the refresh indicator is
                // still stopped below.
                e.printStackTrace();
            }
            // The refresh indicator is stopped whatever the response code.
            mListView.onRefreshComplete();
        }
    }

    @Override
    public void onRequestFail(int requestCode, String url) {
        super.onRequestFail(requestCode, url);
        // Stops the indicator and undoes a load-more page increment. Code 102 shows the timeout
        // tip and 103 the no-network tip; other codes show no tip.
        mListView.onRefreshComplete();
        if (type == LOAD_MORE) {
            page = page - 1;
        }
        if (requestCode == 102) {
            Utils.showTimeOutTips(this);
        } else if (requestCode == 103) {
            Utils.showNoNetWorkTips(this);
        }
    }
}
