/*
 * Shows the friends feed as a pull-to-refresh list that is always filled from a local database
 * cache. Each network response for "Feed-get" is first stored under its page number and then read
 * back by getDataFromSql. Every failure path (no network, error code, bad JSON, request failure)
 * also falls back to that cache. Pulling down resets paging and asks for the first page; pulling
 * up or reaching the last item asks for the next page, using the last feed's sdid and feed_id as a
 * cursor. The shared fields type, page, lastId and sdid carry state from the request to the cache
 * read, so they must be set before getData runs.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.swear.comm.AnimCommon;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SwearDBHelper;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.function.SwearJson;
import com.renvanex.swear.group.BaseActivity;
import com.renvanex.swear.provider.SwearOpenHelper;
import com.renvanex.swear.ui.FriendsListAdapter;
import com.renvanex.swear.ui.listview.PullToRefreshBase;
import com.renvanex.swear.ui.listview.PullToRefreshBase.Mode;
import com.renvanex.swear.ui.listview.PullToRefreshBase.OnLastItemVisibleListener;
import com.renvanex.swear.ui.listview.PullToRefreshBase.OnRefreshListener2;
import com.renvanex.swear.ui.listview.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsActivity extends BaseActivity {
	private SwearApplication mApp;
	private PullToRefreshListView mListView; 
	private ListView mActualList;// 下拉listview
	private View mEmptyView;
	/**
	 * Full list backing the adapter; a load-more appends to it rather than replacing it.
	 */
	private ArrayList<SwearItem> mArrayList; // 下拉刷新数据参数
	/**
	 * Holds only the items of the most recent load-more page, so the adapter can be handed just
	 * the new rows.
	 */
	private ArrayList<SwearItem> mMoreArray;// 加载更多的参数
	private FriendsListAdapter mAdapter;
	private OnRefreshListener2<ListView> mOnRefreshListener; // 下拉事件
	private TextView mTitleText;
	private ImageView mRightBtn;

	private static final int REFRESH = 1;// 刷新
	private static final int LOAD_MORE = 2; // 加载
	/**
	 * REFRESH or LOAD_MORE; it is set before getData and read again when the cached page is
	 * parsed, so both steps must see the same value.
	 */
	private int type;
	/**
	 * lastId and sdid come from the last feed of the latest parsed page and are sent as
	 * "sdid|lastId" to fetch the page after it; a refresh clears both.
	 */
	private String lastId = "";
	private String sdid;
	/**
	 * 1-based page number; it is also the key under which responses are cached and read back, and
	 * it sets the scroll position after a load-more.
	 */
	private int page = 1; // 当前请求页数
	private static final int PAGE_SIZE = 20; // 默认值
	/**
	 * True during the two seconds after a first Back press; hasTask keeps a second reset task from
	 * being scheduled inside that window.
	 */
	private boolean isExit = false;
	private boolean hasTask = false;

	private Timer mExitTimer = new Timer();

	/**
	 * Reset task for the Back-press window; onKeyDown replaces it with a fresh task each time
	 * before scheduling.
	 */
	private TimerTask mTask = new TimerTask() {

		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};

	private IntentFilter mIntentFilter;
	SwearOpenHelper openHelper;
	/**
	 * Opened from openHelper for each cache write or read, and closed again at the end of that
	 * step.
	 */
	private SQLiteDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.friends_layout);

		// Must be set before initMainLayout, whose first refresh may read the cache at once when
		// there is no network.
		openHelper = SwearOpenHelper.getInstance(this);

		initMainLayout();
	}

	@SuppressWarnings("deprecation")
	private void initMainLayout() {
		mApp = (SwearApplication) getApplication();
		mListView = (PullToRefreshListView) findViewById(R.id.friends_swear_list);

		mArrayList = new ArrayList<SwearItem>();

		mIntentFilter = new IntentFilter();
		// The click action name is prefixed with this class's name, so only broadcasts built with
		// the same prefix reach the profile branch of mReceiver.
		mIntentFilter.addAction(getClass().getName()
				+ "com.renvanex.swear.ClickImageAction");
		mIntentFilter.addAction("com.renvanex.swear.ShowImageAction");

		// 下拉刷新监听
		mOnRefreshListener = new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				type = REFRESH;
				lastId = "";
				sdid = "";
				page = 1;
				mListView.setLastFootballView(
						getString(R.string.pull_to_load_more), Mode.BOTH, false);
				// Clears the application-wide flag so onResume does not start another refresh
				// until something sets it again.
				mApp.setFriendsRefresh(false);

				mListView.setRefreshing();
				getData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				// 判断当前列表内容时候小于请求的页数内容，如果已经小于，则不在发送请求
				if (page * PAGE_SIZE > mArrayList.size()) {
					// Example: on page 1 with 15 items, 20 > 15, so there is no further page; the
					// footer shows the last-page text and the pull ends. With 20 items, 20 > 20 is
					// false, so page 2 is requested.
					mListView.setLastFootballView(
							getString(R.string.pull_to_refresh_last),
							Mode.BOTH, true);
					mListView.onRefreshComplete();
				} else {
					type = LOAD_MORE;
					page++;
					getData();
				}

			}
		};

		// 设置刷新监听
		if (mOnRefreshListener != null) {
			mListView.setOnRefreshListener(mOnRefreshListener);
		}

		mMoreArray = new ArrayList<SwearItem>();
		// 设置下拉刷新和上拉加载
		mListView.setMode(Mode.BOTH);
		mActualList = mListView.getRefreshableView(); // 获得刷新的listview对象

		// Runs the first load at once, as if the user had pulled down.
		mOnRefreshListener.onPullDownToRefresh(mListView);
		mListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Fewer than 20 items means the first page was short, so automatic paging is not
				// attempted.
				if (mArrayList.size() >= 20) {
					mOnRefreshListener.onPullUpToRefresh(mListView);
				}

			}
		});

		mRightBtn = (ImageView) findViewById(R.id.top_right_btn);
		mTitleText = (TextView) findViewById(R.id.top_center_text);
		mTitleText.setText(R.string.friends_dynamic);
		mRightBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(FriendsActivity.this,
						FriendsListActivity.class));
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions from the pull-to-refresh list are one higher than indexes in
				// mArrayList; position 1 maps to item 0.
				SwearItem item = mArrayList.get(position - 1);
				Intent intent = new Intent(FriendsActivity.this,
						SwearDetailsActivity.class);
				Bundle bundle = new Bundle();
				if (item != null) {
					bundle.putString("sdid", item.sdid);
					bundle.putString("head_iamge", item.headImage);
					bundle.putString("nick_name", item.nickName);
					bundle.putString("swear_id", item.id);
					bundle.putString("swear_image", item.attachImage);
					bundle.putString("sex", item.sex);
					bundle.putString("banner", item.bannerUrl);
					bundle.putString("swear_image_360", item.attachImage360);
					// A weibo item with retransmit "0" keeps its content even when isDelete is 2,
					// because this branch is tested first; other items with isDelete 2 get the
					// admin-deletion text.
					if (item.module.equals("weibo")
							&& item.retransmit.equals("0")) {// 微博转发判断
						bundle.putString("swear_content", item.content);
					} else if (item.isDelete == 2) {// 后台删除作为特殊标识提示
						bundle.putString("swear_content",
								getString(R.string.swear_delete_by_admin));
					} else {
						bundle.putString("swear_content", item.content);
					}
					bundle.putSerializable("topic", item.topicMap);
					bundle.putLong("swear_time", item.ctime);
					bundle.putInt("status", item.status);
					bundle.putString("punish", item.punish);
					bundle.putInt("flag", item.flag);
					bundle.putInt("punch", item.punchType);
					bundle.putLong("ntime", item.ntime);
					bundle.putLong("etime", item.etime);
					bundle.putInt("is_delete", item.isDelete);
					bundle.putBoolean("lizhi", item.isLizhi);
					bundle.putBoolean("tuzheng", item.isTuzheng);
					bundle.putBoolean("jiandu", item.isJiandu);
				}
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});

	}

	/**
	 * http请求
	 */
	private void getData() {
		if (isNetWorkConnecting(this)) { // 使用父类中封装的判断函数
			// LOAD_MORE sends the cursor built from the last parsed feed and REFRESH sends an
			// empty cursor; both ask for 20 items.
			if (type == LOAD_MORE) {

				httpRequest(false, this, this, "Feed-get",
						Preferences.getSessionId(this),
						getString(R.string.getting_data), sdid + "|" + lastId,
						String.valueOf(20));
			} else if (type == REFRESH) {

				httpRequest(false, this, this, "Feed-get",
						Preferences.getSessionId(this),
						getString(R.string.getting_data), "",
						String.valueOf(20));
			}

		} else {
			Utils.showNoNetWorkTips(this);
			if (mListView != null) {
				mListView.onRefreshComplete();
			}
			// Without a network the list still shows whatever is cached for the current page.
			getDataFromSql();
		}
	}

	/**
	 * 设置返回键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!isExit) {
				isExit = true;
				Utils.showToast(this, getString(R.string.press_again_exit));
				// A TimerTask can be scheduled only once, so a new one is created for each
				// warning.
				if (!hasTask) {
					hasTask = true;
					mTask = new TimerTask() {

						@Override
						public void run() {
							isExit = false;
							hasTask = false;
						}
					};
					// Two seconds later both flags reset, so the next Back press only warns again.
					mExitTimer.schedule(mTask, 2000);
				}
			} else {
				// Finishes the parent activity, not only this one, so the whole container closes.
				getParent().finish();
			}
			return true;
		}
		// Only Back is consumed; other keys keep their default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 处理返回结果
	 */
	@Override
	public void onRequestResult(String APIName, int reqCode, String result) {
		super.onRequestResult(APIName, reqCode, result);
		// Only results whose API name matches this activity's toString() are handled here.
		if (APIName.contentEquals(toString())) {

			JSONObject resultJson;
			try {
				resultJson = new JSONObject(result);

				int resultCode = resultJson.getInt("code");
				if (resultCode == 0) {// 成功才加载

					// 添加到数据库中!
					db = openHelper.getWritableDatabase();
					// The raw response is stored under "Feed-get" and the current page, then read
					// back, so the list is built from the cache even on success.
					SwearDBHelper.addSwearJson(db, "", "Feed-get", result, 1,
							page);
					if (db.isOpen()) { // 是否开启判断,
						db.close();
					}
					getDataFromSql(); // 获取动态信息

				} else {
					// On a non-zero code the data field is shown as a message and the cached page
					// is used instead.
					String data = resultJson.optString("data");
					Utils.showCustomToast(this, data);
					getDataFromSql();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				getDataFromSql();
			}
		}
	}

	/**
	 * 获取数据库中的信息
	 */
	@SuppressWarnings("deprecation")
	private void getDataFromSql() {
		db = openHelper.getWritableDatabase();
		// Reads the cached response for the current page only; on a load-more this is the new
		// page, not the whole list.
		Cursor c = SwearDBHelper.queryJson(db, "Feed-get", page);
		if (c != null) {
			// With no cached row for this page, the list gets the find-friends empty view and the
			// items already shown stay as they are.
			if (c.getCount() == 0) {
				mEmptyView = View.inflate(this, R.layout.friends_empty_layout,
						null);
				Button emptyBtn = (Button) mEmptyView
						.findViewById(R.id.find_friends_btn);
				emptyBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(FriendsActivity.this,
								RecommendFriendsActivity.class));
					}
				});
				mListView.setEmptyView(mEmptyView);
			} else {
				// A refresh replaces the whole list; a load-more keeps it and resets only the
				// batch of new items.
				if (type == REFRESH) {
					mArrayList.clear();
				}

				if (type == LOAD_MORE) {
					mMoreArray.clear();
				}
				// Only the first row of the cursor is used.
				c.moveToFirst();
				String result = c.getString(c.getColumnIndex("index_swear_content"));
				JSONArray dataJson;
				try {
					dataJson = new JSONObject(result).getJSONArray("data");

					for (int i = 0; i < dataJson.length(); i++) {
						JSONObject feedJson = dataJson.optJSONObject(i);
						SwearItem item = SwearJson.getFeedSwear(this, feedJson);
						// The last feed of the page becomes the cursor for the next load-more.
						if (i == dataJson.length() - 1) { // 最后一条记录
							lastId = feedJson.optString("feed_id"); // 获取最后一条数据的ID
							sdid = feedJson.optString("sdid");
						}
						if (type == LOAD_MORE) {
							mMoreArray.add(item);
						}

						// Every parsed item goes to mArrayList; on a load-more it has already been
						// added to mMoreArray as well.
						mArrayList.add(item);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (mActualList != null) {
					// The adapter is created once, the first time the list has items; later loads
					// update it through dataChange.
					if (mActualList.getAdapter() == null) {
						if (mArrayList != null && mArrayList.size() > 0) { // 如果有数据
							mAdapter = new FriendsListAdapter(this, mArrayList);
							mActualList.setAdapter(mAdapter);
						} else {
							// With no items, a Preferences.getGzNums value of 0 gets the
							// find-friends view, and any other value gets a plain centred text.
							if (Preferences.getGzNums(this) == 0) {
								mEmptyView = View.inflate(this,
										R.layout.friends_empty_layout, null);
								Button emptyBtn = (Button) mEmptyView
										.findViewById(R.id.find_friends_btn);
								emptyBtn.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										startActivity(new Intent(
												FriendsActivity.this,
												RecommendFriendsActivity.class));
									}
								});
								mListView.setEmptyView(mEmptyView);
							} else {
								TextView mEmptyText = new TextView(this);
								mEmptyText.setTextSize(18);
								mEmptyText.setGravity(Gravity.CENTER_HORIZONTAL);
								mEmptyText.setPadding(0, 10, 0, 0);
								mEmptyText.setText(R.string.friends_news_empty);
								mListView.setEmptyView(mEmptyText);
							}
						}
					} else {
						if (type == REFRESH) {
							mAdapter.dataChange(mArrayList, type);
						} else {
							mAdapter.dataChange(mMoreArray, type);
						}
						// Scrolls to the first row of the current page; for example, page 3
						// selects position 40, and a refresh (page 1) selects position 0.
						mActualList.setSelection((page - 1) * PAGE_SIZE);
					}
				}

			}

		}

		// Ends the pull indicator on every path, including the empty and parse-error cases.
		mListView.onRefreshComplete(); // 加载完成

		if (c != null) {
			c.close();
		}
		if (db.isOpen()) { // 是否开启判断,
			db.close();
		}

	}

	/**
	 * 处理返回错误
	 */
	@Override
	public void onRequestFail(int reqCode, String result) {
		super.onRequestFail(reqCode, result);
		// Code 102 shows the timeout tip and 103 the no-network tip; any code then falls back to
		// the cached page.
		if (reqCode == 102) { // 请求超时
			Utils.showTimeOutTips(this);
		} else if (reqCode == 103) { // 无网络
			Utils.showNoNetWorkTips(this);
		}

		getDataFromSql();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					FriendsActivity.this.getClass().getName()
							+ "com.renvanex.swear.ClickImageAction")) {
				// Position defaults to 0 when the broadcast has no extras.
				int position = 0;
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					position = bundle.getInt("position");
				}

				// Unlike item clicks, this position is used directly as an mArrayList index, with
				// no offset.
				SwearItem item = mArrayList.get(position);

				Bundle mBundle = new Bundle();
				mBundle.putString("sdid", item.sdid);
				mBundle.putString("head_image", item.headImage);
				mBundle.putString("nick_name", item.nickName);
				mBundle.putBoolean("lizhi", item.isLizhi);
				mBundle.putBoolean("tuzheng", item.isTuzheng);
				mBundle.putBoolean("jiandu", item.isJiandu);
				mBundle.putString("sex", item.sex);
				mBundle.putString("banner", item.bannerUrl);
				Intent mIntent = new Intent(FriendsActivity.this,
						FriendInfoActivity.class);
				mIntent.putExtras(mBundle);
				startActivity(mIntent);
			} else if (intent.getAction().equals(
					"com.renvanex.swear.ShowImageAction")) {
				Bundle bundle = intent.getExtras();
				String img_url = bundle.getString("img_url");
				String img_url_360 = bundle.getString("img_url_360");

				Intent mIntent = new Intent(FriendsActivity.this,
						ShowImageActivity.class);
				Bundle mBundle = new Bundle();

				// Both image paths are relative and get the same image host prefixed before
				// ShowImageActivity opens.
				mBundle.putString("img_url", "http://pic.app.example"
						+ img_url);
				
				mBundle.putString("img_url_360", "http://pic.app.example"
						+ img_url_360);

				mIntent.putExtras(mBundle);
				startActivity(mIntent);
			}

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// Elsewhere in the app this flag can be set to force a reload when the screen returns to
		// the foreground.
		if (mApp.isFriendsRefresh()) {
			mOnRefreshListener.onPullDownToRefresh(mListView);
		}

		// The receiver is active only between onResume and onPause, so broadcasts sent while this
		// screen is paused are not handled here.
		registerReceiver(mReceiver, mIntentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
