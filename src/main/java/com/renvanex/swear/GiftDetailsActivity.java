/*
 * Shows the gift records sent for one swear entry and lets the user send a new gift from a one-row
 * grid. The launching intent supplies the swear id, an sdid, a first page of records as JSON and
 * the total count. initJsonResult turns that JSON into SwearItem rows for the CommentAdapter, and
 * GetGiftAsyn refetches pages of PAGE_SIZE on pull-down or pull-up, sharing the page counter and
 * resultString with it. GetAllGiftAsyn fills the grid with the gift catalogue. Tapping a gift
 * opens a confirmation whose confirm runs AddGiftAsyn; on success a gift popup animation plays,
 * then a score popup, each closed through mAnimHandler messages 2 and 1.
 */
package com.renvanex.swear;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renvanex.swear.comm.BitmapUtils;
import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.ui.CommentAdapter;
import com.renvanex.swear.ui.listview.PullToRefreshBase;
import com.renvanex.swear.ui.listview.PullToRefreshBase.Mode;
import com.renvanex.swear.ui.listview.PullToRefreshBase.OnRefreshListener2;
import com.renvanex.swear.ui.listview.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftDetailsActivity extends AbstractActivity {

    /**
     * Read from the "swear_id" extra; passed to the Gift-get and Gift-add requests and to the list
     * adapter.
     */
    private String swearId;
    /**
     * Read from the "sdid" extra; sent as the second Gift-add argument and handed to the list
     * adapter.
     */
    private String sdid;

    /**
     * JSON text holding a "rows" array of gift records. It starts as the "gift_list" extra and is
     * replaced by the "data" object of each successful Gift-get response; initJsonResult parses
     * it.
     */
    private String resultString;
    /**
     * Rows shown in the list. The same instance is given to CommentAdapter, so it is cleared and
     * refilled in place. The broadcast receiver indexes it by row position.
     */
    private ArrayList<SwearItem> mGiftList;
    /**
     * Catalogue of sendable gifts filled by GetAllGiftAsyn; GiftGridAdapter reads this same list.
     */
    private ArrayList<Gift> mGiftImageList;
    private CommentAdapter mGiftAdapter; // 礼物适配器

    private AlertDialog showSendGiftByScoreDialog; // 今日免费礼物已用完提示框

    /**
     * Total record count; it starts from the "gift_count" extra and is updated from each Gift-get
     * "total". Pull-up loads another page only while mGiftList holds fewer rows than this.
     */
    private int mGiftCount;
    private Dialog mBadEggDialog;

    private GiftGridAdapter mAdapter;

    private PullToRefreshListView mListView;
    private OnRefreshListener2<ListView> mOnRefreshListener;
    private ListView mActualView;
    private AQuery aq;
    /**
     * 60 dp in pixels, used as the per-gift width unit of the grid.
     */
    private int scaleWidth;
    private SwearApplication mApp;
    private PopupWindow mWindow; // 礼物动画
    private PopupWindow mScoreWindow; // 积分动画
    /**
     * Gift last tapped in the grid. Its cost is taken off the score after a successful send, and
     * its id and image choose the flower-animation picture.
     */
    private Gift mClickGift;
    private IntentFilter mIntentFilter;
    /**
     * Y of the previous touch event on the list, used to tell which way the finger is moving.
     */
    private int mMotionY;
    private LinearLayout mBottomLayout;
    private GridView mGiftGrid;
    /**
     * One catalogue entry; cost is read from the "score" field of the Gift-getGifts response.
     */
    public class Gift {
        public int id;
        public String name;
        public String thumb;
        public String image;
        public int cost;
    }
    
    private static final int PAGE_SIZE = 20;
    /**
     * LOAD_FIRST makes initJsonResult replace the list contents; LOAD_MORE makes it append.
     */
    private static final int LOAD_FIRST = 1001;
    private static final int LOAD_MORE = 1002;
    /**
     * 1-based page requested by GetGiftAsyn. It is reset to 1 on pull-down and after a successful
     * send, advanced before a pull-up load, and rolled back if that load fails.
     */
    private int page = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.details_gift_layout;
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
    protected Drawable getLeftDrawable() {
        return getResources().getDrawable(R.drawable.top_left_btn_click_bg);
    }

    @Override
    protected Drawable getRightDrawable() {
        return null;
    }

    /**
     * Reads the intent extras, wires the list, the pull listeners, the touch handler and the grid,
     * and shows the intent's first page without a network request.
     */
    @Override
    protected void initMainLayout() {

        MobclickAgent.onError(this);

        // The cast requires the application object to be a SwearApplication.
        mApp = (SwearApplication)getApplication();
        
        Bundle bundle = getIntent().getExtras();
        // All extras are optional; without them resultString stays null and mGiftCount 0, so the
        // list starts empty and shows the empty view.
        if (bundle != null) {
            swearId = bundle.getString("swear_id");
            sdid = bundle.getString("sdid");
            resultString = bundle.getString("gift_list");
            mGiftCount = bundle.getInt("gift_count");
        }

        // 标题栏
        mLeftBtn.setOnClickListener(mClickListener);

        mListView = (PullToRefreshListView) findViewById(R.id.details_gift_list);
        mBottomLayout = (LinearLayout) findViewById(R.id.details_gift_bottom_layout); 
        mGiftList = new ArrayList<SwearItem>();
        mGiftImageList = new ArrayList<GiftDetailsActivity.Gift>();
        // The catalogue is fetched only when the network is up; otherwise the grid never gets an
        // adapter. onPostExecute runs on the UI thread after this method returns, so mGiftGrid and
        // scaleWidth, assigned below, are set by then.
        if (this.isNetWorkConnecting(this)) {
            new GetAllGiftAsyn().execute();
        }
        mGiftGrid = (GridView) findViewById(R.id.details_gift_grid);
        aq = new AQuery(this);
        
        // Adding 0.5 before the int cast rounds to the nearest pixel; at density 2.0, 60 * 2.0 +
        // 0.5 = 120.5, which gives 120.
        scaleWidth = (int) (60 * SwearApplication.PIXEL_DENSITY  + 0.5f);
        // The touch listener goes on the inner ListView of the pull-to-refresh wrapper.
        mActualView = mListView.getRefreshableView();
        mOnRefreshListener = new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (isNetWorkConnecting(GiftDetailsActivity.this)) {
                    // Pull-down always asks for page 1 with LOAD_FIRST, so the list is cleared and
                    // rebuilt from the response.
                    page = 1;
                    mListView.setRefreshing();
                    new GetGiftAsyn(LOAD_FIRST).execute();
                } else {
                    mListView.onRefreshComplete();
                    Utils.showNoNetWorkTips(GiftDetailsActivity.this);
                }

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (isNetWorkConnecting(GiftDetailsActivity.this)) {
                    // Another page exists only while fewer rows are loaded than the total. With 20
                    // of 45 loaded, page becomes 2 and is fetched; at 45 of 45 the "last" footer
                    // is shown and the pull completes without a request.
                    if (mGiftList.size() < mGiftCount) {
                        ++page;
                        mListView.setRefreshing();
                        new GetGiftAsyn(LOAD_MORE).execute();
                    } else {
                        mListView.setLastFootballView(getString(R.string.pull_to_refresh_last), Mode.BOTH, true);
                        mListView.onRefreshComplete();
                    }

                } else {
                    mListView.onRefreshComplete();
                    Utils.showNoNetWorkTips(GiftDetailsActivity.this);
                }
            }
        };
        // Filter for the row-image broadcast; the receiver is registered with it in onResume.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.renvanex.swear.ClickImageAction");
        // Both pull directions are enabled: down refreshes, up loads the next page.
        mListView.setMode(Mode.BOTH);
        mListView.setOnRefreshListener(mOnRefreshListener);
        // Dragging down (y growing) slides the bottom bar in, and dragging up slides it out.
        // mMotionY is updated on every move, so direction is judged step by step. Returning false
        // lets the list still scroll.
        mActualView.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Animation up = AnimationUtils.loadAnimation(GiftDetailsActivity.this, R.anim.actionbar_up);
                Animation dowm = AnimationUtils.loadAnimation(GiftDetailsActivity.this, R.anim.actionbar_down);
                int y = (int) event.getY();
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mMotionY = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (y - mMotionY > 0)
                        {
                            if (mBottomLayout.getVisibility() == View.GONE)
                            {
                                mBottomLayout.startAnimation(up);
                                mBottomLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (mBottomLayout.getVisibility() == View.VISIBLE)
                            {
                                mBottomLayout.startAnimation(dowm);
                                mBottomLayout.setVisibility(View.GONE);
                            }
                        }
                        mMotionY = y;
                        break;
                } 
                return false;
            }
        });
        // Fills mGiftList from the intent's JSON before the adapter is built, so the first page
        // shows at once.
        initJsonResult(LOAD_FIRST);
        // The adapter holds mGiftList itself, so later clears and adds appear after
        // notifyDataSetChanged.
        mGiftAdapter = new CommentAdapter(this, mGiftList,swearId,sdid,false);
        mListView.setAdapter(mGiftAdapter);
        
        // The empty view is installed only when the intent gave no rows.
        if (mGiftList.size() == 0)
        {
            setEmptyView();
        }
        mGiftGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid items can only be clicked once GetAllGiftAsyn has set mAdapter, so the
                // lookup here has an adapter.
                mClickGift = (Gift) mAdapter.getItem(position);
                showFreeGiftDialog(mClickGift.name, mClickGift.id);
            }
        });
    }

    /**
     * Builds a centred 18-unit text label with 10 px top and bottom padding as the list's empty
     * view.
     */
    private void setEmptyView()
    {
        TextView mTextView = new TextView(this);
        mTextView.setText(R.string.gift_list_empty);
        mTextView.setTextSize(18.0f);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setPadding(0, 10, 0, 10);
        mListView.setEmptyView(mTextView);
    }
    /**
     * Parses resultString's "rows" into SwearItem objects added to mGiftList; LOAD_FIRST clears
     * the list first and LOAD_MORE appends. A null or empty string changes nothing. With
     * LOAD_FIRST the clear happens before parsing, so malformed JSON leaves the list empty.
     */
    private void initJsonResult(int type) {
        if (resultString != null) {
            int length = resultString.length();
            try {
                if (length != 0) {
                    JSONArray rowsJson = null;
                    if (type == LOAD_FIRST) {
                        if (mGiftList != null) {
                            mGiftList.clear();
                        } else {
                            mGiftList = new ArrayList<SwearItem>();
                        }
                    }
                    JSONObject obj = new JSONObject(resultString);
                    rowsJson = obj.optJSONArray("rows");
                    for (int i = 0; i < rowsJson.length(); i++) {
                        JSONObject rowJson = rowsJson.optJSONObject(i);
                        SwearItem item = new SwearItem();
                        // Every field is read with opt methods, so a missing key yields 0 or an
                        // empty string instead of an exception.
                        item.giftId = rowJson.optInt("gift_id");
                        item.nickName = rowJson.optString("sender_nickname");
                        item.headImage = rowJson.optString("sender_avatar");
                        item.ctime = rowJson.optLong("ctime");
                        item.sdid = rowJson.optString("sender");
                        item.giftName = rowJson.optString("gift_name");
                        item.giftSmallImage = rowJson.optString("gift_thumb");
                        mGiftList.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pairs with registerReceiver in onResume, so row-image taps are handled only while the
     * activity is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    /*
     * 普通提示
     */
    private Dialog toast;

    /**
     * Handles the row-image broadcast. The "position" extra (0 when there are no extras) indexes
     * mGiftList, and that row's sender fields are passed to FriendInfoActivity. initJsonResult
     * does not set sex, bannerUrl or the three flags.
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
                SwearItem item = mGiftList.get(position);
                Bundle fbundle = new Bundle();
                fbundle.putString("sdid", item.sdid);
                fbundle.putString("head_image", item.headImage);
                fbundle.putString("nick_name", item.nickName);
                fbundle.putString("sex", item.sex);
                fbundle.putString("banner", item.bannerUrl);
                fbundle.putBoolean("lizhi", item.isLizhi);
                fbundle.putBoolean("tuzheng", item.isTuzheng);
                fbundle.putBoolean("jiandu", item.isJiandu);
                Intent fintent = new Intent(GiftDetailsActivity.this, FriendInfoActivity.class);
                fintent.putExtras(fbundle);
                startActivity(fintent);
            }
        }
    };

    /**
     * Caches a grid cell's three views in the cell's tag, so getView looks them up only when it
     * inflates a new cell.
     */
    public class ViewHolder {
        TextView mNameText;
        ImageView mImageView;
        TextView mCostText;
    }
    AlertDialog mFreeDialog = null;
    /**
     * Asks to confirm sending the named gift. Confirm sends Gift-add with swearId, sdid and the
     * gift id as text, and AddGiftAsyn parses that id back to choose the animation. Cancel
     * dismisses the dialog and drops the reference.
     */
    private void showFreeGiftDialog(String name, final int id) {

        mFreeDialog = new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.sure_to_send_free_gift), name))
                .setPositiveButton(R.string.sure_text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isNetWorkConnecting(GiftDetailsActivity.this)) {
                            new AddGiftAsyn().execute(swearId, String.valueOf(sdid), String.valueOf(id));
                        } else {
                            Utils.showNoNetWorkTips(GiftDetailsActivity.this);
                        }
                    }
                }).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFreeDialog.dismiss();
                        mFreeDialog = null;
                    }
                }).create();
        mFreeDialog.show();
    }

    /**
     * Fetches one page of gift records with "Gift-get". The type fixed at construction decides
     * whether the rows replace or extend the list.
     */
    private class GetGiftAsyn extends AsyncTask<String, Void, String> {
        
        ConnectionHelper conn;
        
        private int type;
        
        public GetGiftAsyn(int type) {
            this.type = type;
        }
        @Override
        protected String doInBackground(String... params) {
            // page is read here on the background thread, so callers set it before execute().
            String result = conn.httpRequest(GiftDetailsActivity.this,"Gift-get",
                    Preferences.getSessionId(GiftDetailsActivity.this),swearId,String.valueOf(page),String.valueOf(PAGE_SIZE));
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            boolean loaded = false;
            if (result != null) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    int code = resultJson.optInt("code");
                    // Only code 0 counts as success. The "data" object becomes the new
                    // resultString and its "total" the new mGiftCount.
                    if (code == 0) {
                        JSONObject dataJson = resultJson.optJSONObject("data");
                        mGiftCount = dataJson.optInt("total");
                        resultString = dataJson.toString();
                        initJsonResult(type);
                        mGiftAdapter.notifyDataSetChanged();
                        loaded = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A failed LOAD_MORE undoes the earlier ++page: if page 3 fails it drops back to 2,
            // and the next pull-up asks for 3 again. A failed LOAD_FIRST leaves the old rows.
            if (!loaded && type == LOAD_MORE) {
                --page;
            }
            // The refresh indicator is stopped on every outcome.
            mListView.onRefreshComplete();
        }
        @Override
        protected void onPreExecute() {
            // conn is set on the UI thread before doInBackground uses it.
            conn = ConnectionHelper.getInstance();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, balancing the unregister in onPause.
        registerReceiver(mReceiver, mIntentFilter);
    }

   
    @Override
    protected String getTitleName() {
        return getString(R.string.gift_list_title);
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
    protected void onDestroy() {
        // Closes the sending dialog and the gift popup so neither stays open after the activity
        // ends.
        if (toast != null && toast.isShowing()) {
            toast.dismiss();
        }
        super.onDestroy();
        if (mWindow != null && mWindow.isShowing()) {
            mWindow.dismiss();
            mWindow = null;
        }
    }

    /**
     * Sends a gift with "Gift-add" (swear id, sdid, gift id) behind a progress dialog, then reacts
     * to the result code.
     */
    private class AddGiftAsyn extends AsyncTask<String, Void, String> {
        ConnectionHelper conn;
        int giftType = 0;
        @Override
        protected String doInBackground(String... params) {
            // Stores the gift id so onPostExecute can pick the egg or flower animation.
            giftType = Integer.parseInt(params[2]);
            String result = conn.httpRequest(GiftDetailsActivity.this, "Gift-add",
                    Preferences.getSessionId(GiftDetailsActivity.this), params[0], params[1], params[2]);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The sending dialog is dismissed as soon as the request finishes, before the code is
            // examined.
            if (toast != null && toast.isShowing()) {
                toast.dismiss();
                toast = null;
            }
            try {
                if (result != null) {
                    JSONObject resultJson = new JSONObject(result);
                    int code = resultJson.optInt("code");
                    String resultStr;
                    if (code == 0) { //发送成功
                        showGiftAnimation(giftType); //显示动画
                        
                        // Lowers the score by the clicked gift's cost.
                        CommParam.Score = CommParam.Score - mClickGift.cost;
                        
                        // Sets the application's refresh-gift-count flag.
                        mApp.setRefreshGiftCount(true);
                        
                        // Reloads page 1 with LOAD_FIRST so the new gift appears in the list.
                        page = 1;
                        
                        new GetGiftAsyn(LOAD_FIRST).execute();
                        
                        
                    } else if (code == 3001101) {
                        showSendGiftByScore(giftType); // 今日免费礼物已用完提示框

                    } else if (code == 4001101) {
                        // The response's "data" text goes into a dialog whose second button opens
                        // the help page.
                        resultStr = resultJson.optString("data");
                        showOverDialog(resultStr);
                    } else {
                        // For any other code the "data" text is shown as a toast.
                        resultStr = resultJson.optString("data");
                        Utils.showCustomToast(GiftDetailsActivity.this, resultStr);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Inflates a fresh content view on each call but creates the dialog only once. The
         * progress bar is hidden, so only the "sending" text shows, and the dialog is shown only
         * if it is not already showing.
         */
        @Override
        protected void onPreExecute() {
            conn = ConnectionHelper.getInstance();
            View toastView = getLayoutInflater().inflate(R.layout.my_toast_layout, null);
            if (toast == null) {
                toast = new Dialog(GiftDetailsActivity.this, R.style.toast_dialog);
                toast.setCanceledOnTouchOutside(false);
                toast.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            TextView mToastText = (TextView) toastView.findViewById(R.id.my_toast_text);
            mToastText.setGravity(Gravity.CENTER);
            ProgressBar progress = (ProgressBar) toastView.findViewById(R.id.my_toast_progress);
            progress.setVisibility(View.GONE);
            progress.setIndeterminate(true);
            mToastText.setText(R.string.send_gift_now);
            toast.setContentView(toastView);
            if (toast != null && !toast.isShowing()) {
                toast.show();
            }
        }
    }

    // 显示礼物动画
    private void showGiftAnimation(int type) {
        // Builds a full-width, 500 px high popup holding one image. Type 2 gets the egg sequence
        // and any other type the flower sequence, and each listener posts message 2 when the
        // sequence ends.
        View mAnimView = View.inflate(this, R.layout.anim_layout, null);
        mGiftImage = (ImageView) mAnimView.findViewById(R.id.anim_image);

        mWindow = new PopupWindow(this);
        mWindow.setWidth(LayoutParams.MATCH_PARENT);
        mWindow.setHeight(500);
        // 0xffffff has a zero alpha byte, so the popup background is fully transparent.
        mWindow.setBackgroundDrawable(new ColorDrawable(0xffffff));
        mWindow.setContentView(mAnimView);

        AnimationSet mGiftAnimSet = new AnimationSet(true);
        // Gift type 2 is the egg, matching the "2" sent by showSendBadEggDialog and the grid's egg
        // image for id 2.
        if (type == 2) {
            Animation animStart = AnimationUtils.loadAnimation(this, R.anim.egg_start);
            Animation animAlpha = AnimationUtils.loadAnimation(this, R.anim.egg_alpha);
            Animation animDown = AnimationUtils.loadAnimation(this, R.anim.egg_down);
            Animation animSmall = AnimationUtils.loadAnimation(this, R.anim.egg_shake);

            // The drop and fade pair is grouped with its own 2000 ms duration and 2000 ms start
            // offset. fillAfter keeps its end state instead of snapping back.
            AnimationSet animAlphaWithDownSet = new AnimationSet(true);
            animAlphaWithDownSet.addAnimation(animDown);
            animAlphaWithDownSet.addAnimation(animAlpha);
            animAlphaWithDownSet.setFillAfter(true);
            animAlphaWithDownSet.setDuration(2000);
            animAlphaWithDownSet.setStartOffset(2000);
            mGiftAnimSet.addAnimation(animStart);
            mGiftAnimSet.addAnimation(animSmall);
            mGiftAnimSet.addAnimation(animAlphaWithDownSet);
            mGiftAnimSet.setDuration(1000);
            mGiftAnimSet.setFillAfter(true);
            mGiftAnimSet.setAnimationListener(mEggAnimListener);
        } else {
            Animation animFlowerAlpha = AnimationUtils.loadAnimation(this, R.anim.flower_alpha);
            Animation animFlowerScale = AnimationUtils.loadAnimation(this, R.anim.flower_scale);

            mGiftAnimSet.addAnimation(animFlowerScale);
            mGiftAnimSet.addAnimation(animFlowerAlpha);
            mGiftAnimSet.setDuration(2000);
            mGiftAnimSet.setFillAfter(true);
            mGiftAnimSet.setAnimationListener(mFlowerAnimListener);
        }
        // setAnimation only attaches the set; it starts once the popup shown on the next line
        // draws the image.
        mGiftImage.setAnimation(mGiftAnimSet);
        // Anchored to the details_gift_id view and centred on screen.
        mWindow.showAtLocation((View) findViewById(R.id.details_gift_id), Gravity.CENTER, 0, 0);
        mWindow.setFocusable(true);

    }

    /**
     * Image in the current gift popup; the animation listeners set its picture when the sequence
     * starts.
     */
    private ImageView mGiftImage; // 动画礼物

    // 动画监听事件
    private AnimationListener mEggAnimListener = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // The egg picture is set only when the animation starts, so the popup's image is empty
            // until then.
            mGiftImage.setImageResource(R.drawable.bad_egg_image);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Message 2 makes mAnimHandler close the gift popup and start the score popup.
            Message message = mAnimHandler.obtainMessage();
            message.what = 2;
            mAnimHandler.sendMessage(message);
        }
    };

    // 动画监听事件
    private AnimationListener mFlowerAnimListener = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
             // Gift id 1 uses the bundled flower picture. Other gifts use the bitmap AQuery cached
             // when the grid loaded the same address.
             if (mClickGift != null && mClickGift.id == 1) {
                mGiftImage.setImageResource(R.drawable.flower_image);
            } else {
                Bitmap bitmap = aq.getCachedImage("http://pic.app.example" + mClickGift.image);
                mGiftImage.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Same hand-off as the egg listener: message 2 closes the gift popup.
            Message message = mAnimHandler.obtainMessage();
            message.what = 2;
            mAnimHandler.sendMessage(message);
        }
    };

    // 动画的Handler
    private Handler mAnimHandler = new Handler() {

        // Message 1 closes the score popup. Message 2 closes the gift popup if it is showing, then
        // shows the earned score and resets it to 0 so the same amount is not shown twice.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) { // 积分动画效果
                if (mScoreWindow != null && mScoreWindow.isShowing()) {
                    mScoreWindow.dismiss();
                }
            } else if (msg.what == 2) { // 礼物动画效果
                if (mWindow != null && mWindow.isShowing()) {
                    mWindow.dismiss();
                    // 开始显示积分动画
                    showScoreAnim(CommParam.Else_Earn_Score);
                    CommParam.Else_Earn_Score = 0;
                }
            }
        }
    };

    /**
     * Dialog shown for the result code that carries a message with a link to the help page.
     */
    AlertDialog mOverDialog = null;

    /**
     * Shows the "today's free gifts are used up" notice with one button that only dismisses it.
     */
    private void showSendGiftByScore(final int type) {
        showSendGiftByScoreDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.today_free_gift_is_over)
                .setPositiveButton(R.string.sure_text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSendGiftByScoreDialog.dismiss();
                        showSendGiftByScoreDialog = null;
                    }
                }).create();
        showSendGiftByScoreDialog.show();
    }

    /**
     * Shows the server's message. The no_string button dismisses it, and the ok_string button
     * opens HelpActivity with "show" set to 3.
     */
    private void showOverDialog(String message) {
        mOverDialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.no_string, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOverDialog.dismiss();
                        mOverDialog = null;
                    }
                }).setNegativeButton(R.string.ok_string, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(GiftDetailsActivity.this, HelpActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("show", 3);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }).create();
        mOverDialog.show();
    }

    // 发送臭鸡蛋确认框
    protected void showSendBadEggDialog() {
        // On confirm, sends gift id "2" only when swearId is non-empty and the network is up. The
        // dialog is dismissed on either button.
        mBadEggDialog = new AlertDialog.Builder(this).setTitle(R.string.isure_send_egg)
                .setPositiveButton(R.string.sure_text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (swearId != null && !swearId.equals("")) {
                            if (GiftDetailsActivity.this.isNetWorkConnecting(GiftDetailsActivity.this)) {
                                new AddGiftAsyn().execute(swearId, String.valueOf(sdid), "2");
                            } else {
                                Utils.showNoNetWorkTips(GiftDetailsActivity.this);
                            }
                        }
                        mBadEggDialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBadEggDialog.dismiss();
                    }
                }).create();
        mBadEggDialog.show();
    }

    // 显示得到的积分
    private void showScoreAnim(int earnScore) {
        // A zero score skips the popup. The text gets a sign: 5 becomes "+5", and -3 stays "-3"
        // from the number itself.
        if (earnScore != 0) {
            try {
                View mAnimView = View.inflate(this, R.layout.add_score_layout, null);
                LinearLayout layout = (LinearLayout) mAnimView.findViewById(R.id.anim_layout);
                TextView scoreText = (TextView) mAnimView.findViewById(R.id.score_text);
                scoreText.setText(earnScore > 0 ? "+" + earnScore : "" + earnScore);
                // Wrap-width, 500 px high, transparent popup; the up animation runs for 1000 ms
                // and its end posts message 1 to close it.
                mScoreWindow = new PopupWindow(this);
                mScoreWindow.setWidth(LayoutParams.WRAP_CONTENT);
                mScoreWindow.setHeight(500);
                mScoreWindow.setBackgroundDrawable(new ColorDrawable(0xffffff));
                mScoreWindow.setContentView(mAnimView);

                AnimationSet mAnimSet = new AnimationSet(true);
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.up_anim);
                mAnimSet.addAnimation(anim);
                layout.setAnimation(mAnimSet);
                mAnimSet.setDuration(1000);
                mAnimSet.setFillAfter(true);
                mAnimSet.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Message m = mAnimHandler.obtainMessage();
                        m.what = 1;
                        mAnimHandler.sendMessage(m);
                    }
                });
                mScoreWindow.showAtLocation((View) findViewById(R.id.details_gift_id), Gravity.CENTER, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends "Gift-add" with an extra "1" argument. On success it takes the new score and earned
     * score from "data", plays the animation and appends a local row for the current user.
     */
    private class AddGiftByScoreAsyn extends AsyncTask<String, Void, String> {
        ConnectionHelper conn;
        int giftType = 0;
        @Override
        protected String doInBackground(String... params) {
            giftType = Integer.parseInt(params[2]);
            String result = conn.httpRequest(GiftDetailsActivity.this, "Gift-add",
                    Preferences.getSessionId(GiftDetailsActivity.this), params[0], params[1], params[2], "1");
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result != null) {
                    JSONObject resultJson = new JSONObject(result);
                    int code = resultJson.optInt("code");
                    String resultStr;
                    if (code == 0) {
                        JSONObject dataJson = resultJson.optJSONObject("data");
                        // Score and earned score are overwritten from the response.
                        // Else_Earn_Score is what the handler's message 2 shows and then clears.
                        CommParam.Score = dataJson.optInt("score");
                        CommParam.Else_Earn_Score = dataJson.optInt("score_earn");

                        showGiftAnimation(giftType); // 显示动画
                        SwearItem item = new SwearItem();
                        // Milliseconds divided by 1000 store the creation time in seconds.
                        item.ctime = System.currentTimeMillis() / 1000l;
                        item.giftId = giftType;
                        item.nickName = Preferences.getNickName(GiftDetailsActivity.this);
                        item.headImage = Preferences.getHeadImageUrl(GiftDetailsActivity.this);
                        mGiftList.add(item);
                    } else if (code == 4001102) { // 积分不足
                    } else {
                        resultStr = resultJson.optString("data");
                        Utils.showCustomToast(GiftDetailsActivity.this, resultStr);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            conn = ConnectionHelper.getInstance();
        }
    }

    /**
     * Only the top-left button is handled; it closes the activity.
     */
    private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int btnId = v.getId();
            switch (btnId) {
                case R.id.top_left_btn:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Loads the sendable-gift catalogue with "Gift-getGifts" and appends each entry to
     * mGiftImageList.
     */
    private class GetAllGiftAsyn extends AsyncTask<Void, Void, String> {

        ConnectionHelper mHelper;

        @Override
        protected String doInBackground(Void... params) {
            String result = mHelper.httpRequest(GiftDetailsActivity.this,"Gift-getGifts",
                    Preferences.getSessionId(GiftDetailsActivity.this));
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mGiftImageList == null) {
                mGiftImageList = new ArrayList<GiftDetailsActivity.Gift>();
            }
            mHelper = ConnectionHelper.getInstance();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            JSONObject resultJson = null;
            if (result != null) {
                try {
                    resultJson = new JSONObject(result);
                    int resultCode = resultJson.optInt("code");
                    if (resultCode == 0) {
                        JSONArray dataArray = resultJson.optJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataJson = dataArray.getJSONObject(i);
                            Gift gift = new Gift();
                            gift.id = dataJson.optInt("id");
                            gift.image = dataJson.optString("image");
                            gift.name = dataJson.optString("name");
                            gift.thumb = dataJson.optString("thumb");
                            // The gift's cost comes from the "score" field.
                            gift.cost = dataJson.optInt("score");
                            mGiftImageList.add(gift);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The first result builds the grid as a single row: n columns and a width of
                // scaleWidth * (n + 2). With 4 gifts at 120 px that is 720 px wide. If an adapter
                // already exists it is only notified. A null result leaves the grid untouched.
                if (mAdapter == null) {
                    LinearLayout.LayoutParams mGridLayoutParams = new LinearLayout.LayoutParams((scaleWidth
                            * (mGiftImageList.size() + 2)), ViewGroup.LayoutParams.MATCH_PARENT);
                    mGiftGrid.setLayoutParams(mGridLayoutParams);
                    mAdapter = new GiftGridAdapter(GiftDetailsActivity.this, mGiftImageList);
                    mGiftGrid.setAdapter(mAdapter);
                    mGiftGrid.setNumColumns(mGiftImageList.size());
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Grid adapter over the catalogue list; it holds the activity's own list, so
     * notifyDataSetChanged shows newly added gifts.
     */
    private class GiftGridAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<Gift> mArray;

        public GiftGridAdapter(Context context, ArrayList<Gift> gifts) {
            this.mContext = context;
            this.mArray = gifts;
        }

        @Override
        public int getCount() {
            return mArray.size();
        }

        @Override
        public Object getItem(int position) {
            return mArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as item ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder = null;
            Gift gift;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.gift_grid_item, null);
                mViewHolder = new ViewHolder();
                mViewHolder.mNameText = (TextView) convertView.findViewById(R.id.gift_grid_text_name);
                mViewHolder.mImageView = (ImageView) convertView.findViewById(R.id.gift_grid_image);
                mViewHolder.mCostText = (TextView) convertView.findViewById(R.id.gift_grid_text_cost);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            gift = (Gift) getItem(position);
            // Ids 1 and 2 use bundled flower and egg pictures with white names. Other gifts get
            // gold names and an image fetched by AQuery with memory and file caching on; the
            // flower listener later reads that memory cache.
            if (gift.id == 1) {
                mViewHolder.mNameText.setTextColor(0xffffffff);
                mViewHolder.mImageView.setImageBitmap(BitmapUtils.readBitmap(mContext, R.drawable.flower_image));
            } else if (gift.id == 2) {
                mViewHolder.mNameText.setTextColor(0xffffffff);
                mViewHolder.mImageView.setImageBitmap(BitmapUtils.readBitmap(mContext, R.drawable.bad_egg_image));
            } else {
                ((mViewHolder.mNameText)).setTextColor(0xffffd400);
                aq.id(mViewHolder.mImageView).image("http://pic.app.example" + gift.image, true, true, 0, 0);
            }
            mViewHolder.mNameText.setText(gift.name);
            // Inserts the cost into the gift_cost format string.
            mViewHolder.mCostText.setText(String.format(getString(R.string.gift_cost), String.valueOf(gift.cost)));

            return convertView;
        }

    }

}
