/*
 * Shows the newest pledges as a pull-to-refresh list, paged 20 rows at a time. Each fetch is sent
 * to the server as a "Weibo-getnew" request. A successful, non-empty reply is stored in the local
 * database under its page number, and the list is then filled by reading that stored JSON back in
 * getDataFromSql, so offline and failed requests fall back to the cached page. The fields page,
 * type and total are shared by the refresh listener, the request callbacks and the cache reader;
 * type decides whether the list is cleared (pull down) or appended to (load more). Broadcasts from
 * list rows open a profile or an image viewer, and a second Back press within two seconds finishes
 * the parent activity.
 */
package com.renvanex.swear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SwearDBHelper;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.function.SwearJson;
import com.renvanex.swear.group.BaseActivity;
import com.renvanex.swear.provider.SwearOpenHelper;
import com.renvanex.swear.ui.WallItemAdapter;
import com.renvanex.swear.ui.listview.PullToRefreshBase;
import com.renvanex.swear.ui.listview.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 最新誓言列表
 */


public class NewestSwearActivity extends BaseActivity{

	/**
	 * Values stored in type: REFRESH for a pull down that rebuilds the list and LOAD_MORE for a
	 * pull up that appends; getDataFromSql compares type against 1 and LOAD_MORE.
	 */
	private static final int REFRESH = 1;
	private static final int LOAD_MORE = 2;
	/**
	 * Page number, starting at 1, sent to the server and used as the cache key. Load-more
	 * increments it, and getDataFromSql steps it back when the requested page has no cached rows.
	 */
	private int page = 1;
	private PullToRefreshListView mListView;
	private WallItemAdapter mAdapter;
	private ArrayList<SwearItem> mArrayList ;
	private ListView mActualView;
	SwearOpenHelper openHelper ;
	private SQLiteDatabase db;
	/**
	 * Total row count reported by the server or by the cached reply; load-more stops once
	 * mArrayList holds that many items.
	 */
	private int total;
	private TextView mEmptyText;
	/**
	 * Stays 0 until the first pull, so the first load neither clears the list nor rolls back the
	 * page.
	 */
	private int type;
	private static final int PAGE_SIZE = 20;
	private PullToRefreshBase.OnRefreshListener2<ListView> mRefreshListener2;
	private IntentFilter mIntentFilter;
	/**
	 * Handles row-level broadcasts whose action is this class name followed by an action suffix,
	 * so each list screen hears only its own rows; it is registered only between onResume and
	 * onPause.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			Bundle mbundle = receivedIntent.getExtras();
			Bundle mybundle = new Bundle();
			Intent intent = new Intent();
			int postion = 0;
			if(mbundle != null){
				// Row index into mArrayList; when the broadcast carries no extras, the first item
				// is used.
				postion = mbundle.getInt("position");
			}
			SwearItem mSwearItem = mArrayList.get(postion);
			// A click on the avatar passes the author's identity and badge flags to the profile
			// screen.
			if(receivedIntent.getAction().equals(NewestSwearActivity.this.getClass().getName() + "com.renvanex.swear.ClickImageAction")){
				mybundle.putString("sdid", mSwearItem.sdid);
				mybundle.putString("head_image", mSwearItem.headImage);
				mybundle.putString("nick_name", mSwearItem.nickName);
				mybundle.putBoolean("lizhi", mSwearItem.isLizhi);
				mybundle.putBoolean("tuzheng", mSwearItem.isTuzheng);
				mybundle.putBoolean("jiandu",  mSwearItem.isJiandu);
				mybundle.putString("sex", mSwearItem.sex);
				mybundle.putString("banner", mSwearItem.bannerUrl);
				intent.setClass(NewestSwearActivity.this, FriendInfoActivity.class);
			} else if (receivedIntent.getAction().equals(NewestSwearActivity.this.getClass().getName() + "com.renvanex.swear.ShowImageAction")){
				intent.setClass(NewestSwearActivity.this, ShowImageActivity.class);
				// Image paths in the item are relative, so the picture host prefix is prepended to
				// both the full-size and the 360 versions.
				String image_url = "http://pic.app.example"+ mSwearItem.attachImage;
				mybundle.putString("img_url", image_url);
				mybundle.putString("img_url_360", "http://pic.app.example"+mSwearItem.attachImage360);
			}
			intent.putExtras(mybundle);
			startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.newest_layout);
		openHelper = SwearOpenHelper.getInstance(this);
		mArrayList = new ArrayList<SwearItem>();
		mListView = (PullToRefreshListView) findViewById(R.id.newsest_swear_list);
		mRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull down restarts from page 1 and re-enables the load-more footer, because
				// any earlier end-of-list state no longer applies.
				page = 1;
				type = 1;
				mListView.setLastFootballView(getString(R.string.pull_to_load_more), PullToRefreshBase.Mode.BOTH, false);
				getData(page);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				type = 2;
				mListView.setRefreshing();
				// Another page is loaded only while fewer items are shown than the server total
				// and that total exceeds one page. For example, total 45 with 20 shown requests
				// page 2, while total 15 goes straight to the end-of-list footer.
				if(mArrayList.size() < total && total > PAGE_SIZE){
					page++ ;
					getData(page);
				}else {
					mListView.setLastFootballView(getString(R.string.pull_to_refresh_last), PullToRefreshBase.Mode.BOTH, true);
					mListView.onRefreshComplete();
				}
			}
		};
		mListView.setOnRefreshListener(mRefreshListener2);
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Reaching the last row runs the same load-more path as a pull up, after switching
				// the widget to pull-up mode.
				mListView.setCurrentMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
				mRefreshListener2.onPullUpToRefresh(mListView);
			}
		});
		mActualView = mListView.getRefreshableView();
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Initial load with page 1 and type 0, so nothing is cleared first.
		getData(page);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignored while the list is still empty; otherwise the selected item's fields are
				// copied into extras for the detail screen.
				if(mArrayList.size() != 0){
					SwearItem mswearn = mArrayList.get(position-1);
					Intent intent = new Intent(NewestSwearActivity.this, SwearDetailsActivity.class);
					Bundle bundle = new Bundle();
					if(mswearn != null){
						bundle.putString("sdid", mswearn.sdid);//微博用户id
						bundle.putString("head_iamge", mswearn.headImage);// 用户头像
						bundle.putString("nick_name", mswearn.nickName);  // 微博用户名称
						bundle.putString("swear_id", mswearn.id);		// 微博id
						bundle.putString("swear_image", mswearn.attachImage); //原图
						bundle.putString("sex", mswearn.sex);//性别
						bundle.putString("banner", mswearn.bannerUrl);  //背景图
						bundle.putString("swear_image_360", mswearn.attachImage360);//微博小图
						bundle.putString("swear_content", mswearn.content);		//微博内容
						bundle.putLong("swear_time", mswearn.ctime);	//发微博时间
						bundle.putInt("status",mswearn.status); // 微博状态
						bundle.putInt("punch", mswearn.punchType); // 微博当前用户打卡类型
						bundle.putSerializable("topic", mswearn.topicMap);//微博话题
						bundle.putString("punish", mswearn.punish); // 惩罚
						bundle.putInt("flag", mswearn.flag);
						bundle.putLong("ntime", mswearn.ntime);    //接口的时间
						bundle.putLong("etime", mswearn.etime);   //失效时间
						bundle.putBoolean("lizhi", mswearn.isLizhi);
						bundle.putBoolean("tuzheng",mswearn.isTuzheng);
						bundle.putBoolean("jiandu", mswearn.isJiandu);
						bundle.putInt("is_delete", mswearn.isDelete);   //微博是否已删除
					}
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		// Each action is prefixed with the class name, matching the strings onReceive compares
		// against; onResume registers the receiver with this filter.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(getClass().getName() + "com.renvanex.swear.ClickImageAction");
		mIntentFilter.addAction(getClass().getName() + "com.renvanex.swear.ShowImageAction");
	}

	/**
	 * When online, the request goes out through the parent activity and the reply arrives in
	 * onRequestResult or onRequestFail. When offline, the refresh spinner is stopped and the
	 * cached copy of the current page is shown instead.
	 */
	private void getData(int page){
		if(isNetWorkConnecting(this)){
			httpRequest(getParent(),this, "Weibo-getnew", Preferences.getSessionId(getParent()), "", String.valueOf(page), String.valueOf(PAGE_SIZE));
		} else {
			if(mListView != null){
				mListView.onRefreshComplete();
			}
			Utils.showNoNetWorkTips(getParent());
			getDataFromSql();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mReceiver, mIntentFilter);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
		MobclickAgent.onPause(this);
	}

	/**
	 * Codes 102 and 103 show timeout and no-network tips; every failure then falls back to the
	 * cached page.
	 */
	@Override
	public void onRequestFail(int requsetCode, String errorMsg) {
		super.onRequestFail(requsetCode, errorMsg);
		if(requsetCode == 102){
			Utils.showTimeOutTips(this);
		}
		if(requsetCode == 103){
			Utils.showNoNetWorkTips(this);
		}
		getDataFromSql();
	}
	@Override
	public void onRequestResult(String funName, int requestCode,String responseString) {
		super.onRequestResult(funName, requestCode,responseString);
		// Only replies whose function name equals this activity's string form are handled.
		if (funName.contentEquals(this.toString())) {
			try {
				JSONObject jsonObject = new JSONObject(responseString);
				int code = jsonObject.optInt("code");
				if (code == 0) {
					JSONObject data = jsonObject.optJSONObject("data");
					if(data != null){
						JSONArray rows = data.optJSONArray("rows");
						total = data.optInt("total");
						// Empty pages are not cached, so an earlier stored copy of this page stays
						// in place; in both cases the list is rebuilt from the database.
						if(rows.length() != 0){
							db = openHelper.getWritableDatabase();
							SwearDBHelper.addSwearJson(db, "", "Weibo-getnew",responseString,1,page);
							if(db.isOpen()){
								db.close();
							}
						}
						getDataFromSql();
					}
				} else {
					getDataFromSql();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				getDataFromSql();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the back-press timer so that no pending reset runs after the activity is gone.
		mExitTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Reads the cached reply for the current page, parses its rows into SwearItem objects and
	 * shows them. On a pull down (type 1) the list is cleared first; on load more the rows are
	 * appended. When nothing is cached, an empty-state text is set; for a load more past page 1,
	 * page is decremented so the next attempt asks for the same page again.
	 */
	private void getDataFromSql(){
		db = openHelper.getWritableDatabase();
		Cursor cursor = SwearDBHelper.queryJson(db, "Weibo-getnew",page);
		if(cursor != null){
			if(type == 1){
				mArrayList.clear();
			}
			if(cursor.getCount() == 0){
				mEmptyText = new TextView(this);
				mEmptyText.setTextSize(18);
				mEmptyText.setGravity(Gravity.CENTER_HORIZONTAL);
				mEmptyText.setPadding(0, 10, 0, 0);
				mEmptyText.setText(R.string.neweast_is_empty);
				mListView.setEmptyView(mEmptyText);
				mListView.onRefreshComplete();
				if(type == LOAD_MORE && page > 1){
					page--;
				}
			}else {
				cursor.moveToFirst();
				String info = cursor.getString(cursor.getColumnIndex("index_swear_content"));
				try {
					JSONObject jsonObject = new JSONObject(info);
					JSONObject nObject = jsonObject.optJSONObject("data");
					JSONArray rows = nObject.optJSONArray("rows");
					total = nObject.getInt("total");

					for (int i = 0; i < rows.length(); i++){
						JSONObject rObject = rows.getJSONObject(i);
						SwearItem item = SwearJson.getSwear(NewestSwearActivity.this, rObject);
						// Each item gets the reply's top-level time, or 0 when that field is
						// absent.
						item.ntime = jsonObject.optLong("time", 0);
						mArrayList.add(item);
					}

					// The adapter is created once, wrapping mArrayList itself, so later loads only
					// need to notify it of the change.
					if(mActualView.getAdapter() == null){
						mAdapter = new WallItemAdapter(NewestSwearActivity.this,mArrayList);
						mActualView.setAdapter(mAdapter);
					}else {
						mAdapter.notifyDataSetChanged();
					}
					mListView.onRefreshComplete();
				} catch (JSONException e) {
					e.printStackTrace();
					mListView.onRefreshComplete();
				}
			}
		}
		if(cursor != null){
			cursor.close();
		}
		if(db.isOpen()){
			db.close();
		}
	}


	/**
	 * 退出程序
	 */
	private boolean isExit = false;
	/**
	 * Back-press exit guard: isExit marks a first press, and hasTask stops a second reset from
	 * being scheduled while one is pending.
	 */
	private boolean hasTask = false;
	private Timer mExitTimer = new Timer();
	private TimerTask mTask = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back shows a hint and sets isExit; a second Back within 2000 ms finishes the
		// parent activity. The key is consumed in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!isExit) {
				isExit = true;
				Utils.showToast(this, getString(R.string.press_again_exit));
				// 两秒后重置退出状态
				if (!hasTask) {
					hasTask = true;
					// A fresh TimerTask is built for each scheduling, because a TimerTask instance
					// can be scheduled only once.
					mTask = new TimerTask() {
						@Override
						public void run() {
							isExit = false;
							hasTask = false;
						}
					};
					mExitTimer.schedule(mTask, 2000);
				}
			} else {
				getParent().finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
