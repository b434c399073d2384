/*
 * Lists hot posts in a pull-to-refresh list, 20 per page. Each page comes from the server, the raw
 * reply is stored in the local database, and the list is always drawn from the database. getData
 * sends "Weibo-gethot" when the network is up and otherwise goes straight to getDataFromSql.
 * onRequestResult and onRequestFail both end in getDataFromSql, which parses the cached JSON for
 * the current page into mArrayList and updates the adapter. The fields type and page carry a pull
 * gesture's intent into that later read. A broadcast receiver, registered only while resumed,
 * opens a poster's profile or a full image for a list position.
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

public class HotSwearActivity extends BaseActivity {
	private PullToRefreshListView mListView;
	private PullToRefreshBase.OnRefreshListener2<ListView> mRefreshListener2;
	private ListView mActualView;
	private WallItemAdapter mAdapter;
	private ArrayList<SwearItem> mArrayList;
	private IntentFilter mIntentFilter;
	private TextView mEmptyText;
	private SQLiteDatabase db;
	SwearOpenHelper openHelper;
	/**
	 * Server-reported count of all hot items, compared with mArrayList.size() to decide whether
	 * another page exists.
	 */
	private int total;
	/**
	 * REFRESH or LOAD_MORE, set by the pull listeners before getData and read by getDataFromSql.
	 * It starts at 0, which matches neither, so the first load neither clears the list nor steps
	 * page back.
	 */
	private int type;
	private final static int PAGE_SIZE = 20;
	private static final int REFRESH = 0x01;
	private static final int LOAD_MORE = 0x02;
	/**
	 * One-based page number, sent to the server and also used as the database key for that page's
	 * cached reply.
	 */
	private int page = 1;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both action strings are this class's name plus a suffix, the same strings added to
			// mIntentFilter in onCreate.
			if (intent
					.getAction()
					.equals(HotSwearActivity.this.getClass().getName()
							+ "com.renvanex.swear.ClickImageAction")) {
				Bundle bundle = intent.getExtras();
				Bundle bundle1 = new Bundle();
				Intent i = new Intent();
				int p = 0;
				if (bundle != null) {
					p = bundle.getInt("position");
				}
				// The position is checked against the current list, because missing extras give 0
				// and the list can change between sending and receiving; an out-of-range position
				// is ignored.
				if (p < 0 || p >= mArrayList.size()) {
					return;
				}
				SwearItem item = mArrayList.get(p);

				bundle1.putString("sdid", item.sdid);
				bundle1.putString("head_image", item.headImage);
				bundle1.putString("nick_name", item.nickName);
				bundle1.putBoolean("lizhi", item.isLizhi);
				bundle1.putBoolean("tuzheng", item.isTuzheng);
				bundle1.putBoolean("jiandu", item.isJiandu);
				bundle1.putString("sex", item.sex);
				bundle1.putString("banner", item.bannerUrl);

				i.setClass(HotSwearActivity.this, FriendInfoActivity.class);
				i.putExtras(bundle1);
				startActivity(i);
			} else if (intent.getAction().equals(
					HotSwearActivity.this.getClass().getName()
							+ "com.renvanex.swear.ShowImageAction")) {
				Bundle bundle = intent.getExtras();
				Bundle bundle1 = new Bundle();
				Intent i = new Intent();
				int p = 0;
				if (bundle != null) {
					p = bundle.getInt("position");
				}

				if (p < 0 || p >= mArrayList.size()) {
					return;
				}
				SwearItem item = mArrayList.get(p);

				String url = item.attachImage;
				String url360 = item.attachImage360;
				i.setClass(HotSwearActivity.this, ShowImageActivity.class);
				// The item's image paths are relative, so the picture host is put in front of both
				// the full and the 360 variant.
				bundle1.putString("img_url", "http://pic.app.pledge.example" + url);
				bundle1.putString("img_url_360", "http://pic.app.pledge.example" + url360);
				i.putExtras(bundle1);
				startActivity(i);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.hot_layout);
		openHelper = SwearOpenHelper.getInstance(this);
		mArrayList = new ArrayList<SwearItem>();

		mListView = (PullToRefreshListView) findViewById(R.id.hot_swear_list);
		mRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down always restarts at page 1 and resets the footer text, and REFRESH
				// makes getDataFromSql clear the old rows before adding the new ones.
				type = REFRESH;
				page = 1;
				mListView.setLastFootballView(getString(R.string.pull_to_load_more), PullToRefreshBase.Mode.BOTH, false);
				getData(page);
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				mListView.setRefreshing();
				// When every item is already loaded, e.g. total 40 with 40 rows, no request is
				// sent: the footer shows the last-page text and the refresh ends. Otherwise page
				// goes up by one, e.g. 2 to 3, and that page is fetched.
				if (total <= mArrayList.size()) {
					mListView.setLastFootballView(getString(R.string.pull_to_refresh_last), PullToRefreshBase.Mode.BOTH, true);
					mListView.onRefreshComplete();
				} else {
					type = LOAD_MORE;
					page++;
					getData(page);
				}
			}
		};
		mListView.setOnRefreshListener(mRefreshListener2);
		// Reaching the last item runs the same load-more path as a pull-up, after switching the
		// list to pull-up mode.
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			public void onLastItemVisible() {
				mListView.setCurrentMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
				mRefreshListener2.onPullUpToRefresh(mListView);
			}
		});
		mActualView = mListView.getRefreshableView();
		mListView.setMode(PullToRefreshBase.Mode.BOTH);

		// The first page is requested here, while type is still 0.
		getData(page);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks on an empty list do nothing, since there is no item to open.
				if (mArrayList.size() == 0) {

				} else {
					// Positions are shifted by one for the list header
					SwearItem item = mArrayList.get(position -1);

					Intent intent = new Intent(HotSwearActivity.this,
							SwearDetailsActivity.class);

					Bundle bundle = new Bundle();
					if (item != null) {
						bundle.putString("sdid", item.sdid);
						bundle.putString("head_iamge", item.headImage); // 头像
						bundle.putString("nick_name", item.nickName); // 昵称
						bundle.putString("swear_id", item.id);
						bundle.putString("sex", item.sex); // 性别
						bundle.putString("banner", item.bannerUrl);
						bundle.putString("swear_image", item.attachImage);
						bundle.putString("swear_image_360", item.attachImage360); // 360图片
						bundle.putString("swear_content", item.content); // 微宣内容
						bundle.putLong("swear_time", item.ctime);
						bundle.putInt("status", item.status);
						bundle.putSerializable("topic", item.topicMap); // 话题MAP
						bundle.putString("punish", item.punish);
						bundle.putInt("punch", item.punchType);
						bundle.putInt("flag", item.flag);
						bundle.putLong("ntime", item.ntime); // 当前时间
						bundle.putLong("etime", item.etime);
						bundle.putBoolean("lizhi", item.isLizhi);
						bundle.putBoolean("tuzheng", item.isTuzheng);
						bundle.putBoolean("jiandu", item.isJiandu);
						bundle.putInt("is_delete", item.isDelete);
					}
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}

		});
		// The filter is only built here; the receiver is registered in onResume.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(getClass().getName()
				+ "com.renvanex.swear.ClickImageAction");
		mIntentFilter.addAction(getClass().getName()
				+ "com.renvanex.swear.ShowImageAction");
	}

	/**
	 * getParent() supplies both the request context and the session id, so this screen depends on
	 * a parent activity. Offline, the refresh indicator is stopped and the cached copy of the
	 * current page is shown.
	 */
	private void getData(int p) {
		if (isNetWorkConnecting(this)) {
			httpRequest(getParent(), this, "Weibo-gethot",
					Preferences.getSessionId(getParent()), "", String.valueOf(p), String.valueOf(PAGE_SIZE));
		} else {
			if (mListView != null) {
				mListView.onRefreshComplete();
			}
			Utils.showNoNetWorkTips(this);
			getDataFromSql();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Registered here and unregistered in onPause, so the two calls stay paired; broadcasts
		// sent while the screen is paused are not received.
		registerReceiver(mReceiver, mIntentFilter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		unregisterReceiver(mReceiver);

	}

	public void onRequestFail(int errorCode, String e) {
		super.onRequestFail(errorCode, e);
		// Code 102 shows the timeout tip and 103 the no-network tip. Any failure code then falls
		// back to the cached page.
		if (errorCode == 102) {
			Utils.showTimeOutTips(this);
		}
		if (errorCode == 103) {
			Utils.showNoNetWorkTips(this);
		}
		getDataFromSql();
	}

	public void onRequestResult(String activity, int errorCode, String result) {
		super.onRequestResult(activity, errorCode, result);
		if (activity.contentEquals(toString())) {
			try {
				JSONObject resultJson = new JSONObject(result);
				int code = resultJson.optInt("code");
				if (code == 0) {

					JSONObject dataJson = resultJson.optJSONObject("data");
					if (dataJson != null) {

						total = dataJson.optInt("total");
						JSONArray rowsJson = dataJson.optJSONArray("rows");

						// Only a reply with rows is stored, under "Weibo-gethot" and the current
						// page. The list is reread from the database in either case, so a page
						// with no rows goes to the empty branch of getDataFromSql unless that page
						// was cached earlier.
						if (rowsJson.length() != 0) {
							db = openHelper.getWritableDatabase();
							SwearDBHelper.addSwearJson(db, "",
									"Weibo-gethot", result, 1, page);
							if (db.isOpen()) {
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
		// Cancelling the exit timer stops a pending reset task from running after the activity is
		// gone.
		mExitTimer.cancel();
		super.onDestroy();
	}

	private void getDataFromSql() {
		db = openHelper.getWritableDatabase();

		// Only the first row of the cursor is read; it holds the whole reply JSON for that page.
		Cursor c = SwearDBHelper.queryJson(db, "Weibo-gethot", page);
		if (c != null) {
			if (type == REFRESH) {
				mArrayList.clear();
			}
			// With nothing cached, an empty-view text is set. For a load-more, page is stepped
			// back, e.g. from 3 to 2, so the next pull-up asks for page 3 again.
			if (c.getCount() == 0) {
				mEmptyText = new TextView(this);
				mEmptyText.setTextSize(18);
				mEmptyText.setGravity(Gravity.CENTER_HORIZONTAL);
				mEmptyText.setPadding(0, 10, 0, 0);
				mEmptyText.setText(R.string.hot_is_empty);
				mListView.setEmptyView(mEmptyText);
				mListView.onRefreshComplete();
				if (type == LOAD_MORE && page > 1) {
					page--;
				}
			} else {
				c.moveToFirst();
				String result = c.getString(c
						.getColumnIndex("index_swear_content"));
				try {
					JSONObject resultJson = new JSONObject(result);
					JSONObject dataJson = resultJson.optJSONObject("data");
					total = dataJson.getInt("total");
					JSONArray rowsJson = dataJson.optJSONArray("rows");
					for (int i = 0; i < rowsJson.length(); i++) {
						JSONObject rowJson = rowsJson.getJSONObject(i);
						SwearItem item = SwearJson.getSwear(this, rowJson);
						// Each item is stamped with the reply's "time" value, or 0 if absent.
						item.ntime = resultJson.optLong("time", 0);
						mArrayList.add(item);
					}
					// The adapter is created on the first filled page and wraps mArrayList itself,
					// so later pages only need notifyDataSetChanged.
					if (mActualView.getAdapter() == null) {
						mAdapter = new WallItemAdapter(this,
								mArrayList);
						mActualView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}
					mListView.onRefreshComplete();
				} catch (JSONException e) {
					e.printStackTrace();
					mListView.onRefreshComplete();
				}
			}
		}
		if (c != null) {
			c.close();
		}
		// The database is closed after every read; the next call reopens it through
		// getWritableDatabase.
		if (db.isOpen()) {
			db.close();
		}
	}

	/**
	 * True during the two seconds after a first Back press; a press while it is true exits.
	 */
	private boolean isExit = false;
	private boolean hasTask = false;
	private Timer mExitTimer = new Timer();
	private TimerTask mTask = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};

	// A second back press within two seconds closes the parent activity
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!isExit) {
				isExit = true;
				Utils.showToast(this, getString(R.string.press_again_exit));
				if (!hasTask) {
					// A TimerTask can be scheduled only once, and a second schedule throws
					// IllegalStateException, so a new task is made for each press.
					mTask = new TimerTask() {
						@Override
						public void run() {
							isExit = false;
						}
					};
					// The task clears isExit after 2000 ms. A second press before then takes the
					// else branch.
					mExitTimer.schedule(mTask, 2000);
				}
			} else {
				// The parent activity is finished, not only this one.
				getParent().finish();
			}
			return true;
		}

		// Only Back is consumed; other keys keep their default handling.
		return super.onKeyDown(keyCode, event);
	}
}
