/*
 * Shows the posts of one topic, chosen by the "actid" extra, in a pull-to-refresh list loaded
 * twenty at a time by the "Topic-getTopicWeibo" request. Pulling down, resuming with the
 * application's refresh flag set, and first opening all reset to page 1 and start a
 * getActivityInfo task. Pulling up or reaching the last row appends the next page. The task's
 * result sets the title, the header image and intro, and the right button. page, type and total
 * are fields shared between the listeners and the task. A receiver registered only between
 * onResume and onPause turns image-click broadcasts into the friend or image screens.
 */
package com.renvanex.swear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.function.SwearJson;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.ui.ActivityItemAdapter;
import com.renvanex.swear.ui.listview.PullToRefreshBase;
import com.renvanex.swear.ui.listview.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityInfoActivity extends AbstractActivity {

	/**
	 * Topic id sent with each request; it is replaced by the response's "topic_id" for a non-zero
	 * topic type, so later pages ask for that id.
	 */
	private String actid;
	/**
	 * Only "1" is kept as it stands; any other or missing value becomes "0" before it is sent as
	 * the last request argument.
	 */
	private String from = "0";
	private ArrayList<SwearItem> mArrayList;
	private ListView mActualView;
	private PullToRefreshListView mPullRefreshListView;
	private PopupWindow mWindow;
	/**
	 * Page to fetch, from 1; type records whether the running task replaces (REFRESH) or extends
	 * (LOAD_MORE) mArrayList.
	 */
	private int page = 1;
	private int type = 0;
	private String atype;
	private TextView mEmptyText;
	private IntentFilter mIntentFilter;
	private PullToRefreshBase.OnRefreshListener2<ListView> mRefreshListener2;
	private ActivityItemAdapter mAdapter;
	/**
	 * Post count reported by the server; paging stops once page * PAGE_SIZE reaches it.
	 */
	private int total;
	private static final int PAGE_SIZE = 20;
	private static final int REFRESH = 1;
	private static final int LOAD_MORE = 2;
	private String jumpurl;
	private TextView aText;
	private String tname;
	private ImageView aImage;
	private String timg;
	private String tdesc;
	private AQuery aq;
	private View mHeaderView;
	private SwearApplication mApp;

	/**
	 * Back closes the screen; the right button opens AddSwearActivity with the topic's tag as
	 * "swearType" and "activity" as the screen that opened it.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			switch (btnId) {

			case R.id.top_left_btn:
				Log.d("debug", "height:" + aImage.getHeight());
				ActivityInfoActivity.this.finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;

			case R.id.top_right_btn:
				Intent intent = new Intent(ActivityInfoActivity.this,
						AddSwearActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("swearType", tname);
				bundle.putString("lastactivity", "activity");
				intent.putExtras(bundle);
				ActivityInfoActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				break;

			}

		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_ptr_list;
	}

	@Override
	protected Drawable getLeftDrawable() {
		return getResources()
				.getDrawable(R.drawable.top_left_btn_click_bg);
	}

	@Override
	protected Drawable getRightDrawable() {
		return getResources()
				.getDrawable(R.drawable.top_right_btn_click_bg);
	}

	@Override
	protected boolean isHideLeftImage() {
		return false;
	}

	@Override
	protected boolean isHideRightImage() {
		return false;
	}

	@Override
	protected void initMainLayout() {
		MobclickAgent.onError(this);
		mApp = (SwearApplication) getApplication();
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			actid = bundle.getString("actid");
			// Normalizes "from" to "0" unless the extra is exactly "1", which also covers a
			// missing key.
			from = bundle.getString("from");
			if (from != null) {
				if (!from.equals("1")) {
					from = "0";
				}
			} else {
				from = "0";
			}

		}

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mHeaderView = View.inflate(ActivityInfoActivity.this,
				R.layout.activity_header_layout, null);
		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setOnClickListener(mClickListener);
		aText = (TextView) mHeaderView.findViewById(R.id.activity_desc);
		aImage = (ImageView) mHeaderView.findViewById(R.id.activity_image);
		type = REFRESH;
		page = 1;
		// Clears the application flag because this first load already fetches fresh data; onResume
		// reloads only if something sets it again.
		mApp.setRefreshActivityList(false);
		mRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				type = REFRESH;
				page = 1;
				mPullRefreshListView.setLastFootballView(
						getString(R.string.pull_to_load_more),
						PullToRefreshBase.Mode.BOTH, false);
				// Without a network, the pull is ended at once so the list does not stay in its
				// refreshing state.
				if (isNetWorkConnecting(ActivityInfoActivity.this)) {
					new getActivityInfo().execute();
				} else {
					Utils.showNoNetWorkTips(ActivityInfoActivity.this);
					mPullRefreshListView.onRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// With total 45: page 1 gives 20 < 45 and loads page 2; page 2 gives 40 < 45 and
				// loads page 3; page 3 gives 60, so the last-page text is shown and nothing is
				// requested.
				if (page * PAGE_SIZE < total) {
					type = LOAD_MORE;
					page++;
					new getActivityInfo().execute();
				} else {
					mPullRefreshListView.setLastFootballView(
							getString(R.string.pull_to_refresh_last),
							PullToRefreshBase.Mode.BOTH, true);
					mPullRefreshListView.onRefreshComplete();
				}
			}
		};

		mPullRefreshListView.setOnRefreshListener(mRefreshListener2);

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Reaching the last row acts the same as pulling up, so scrolling alone
						// pages in more posts.
						mRefreshListener2.onPullUpToRefresh(mPullRefreshListView);
					}
				});

		mActualView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Starts the first load; mArrayList is assigned further down, before the task's
		// onPostExecute reads it.
		mRefreshListener2.onPullDownToRefresh(mPullRefreshListView);

		mPullRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The loading row and, for a topic, its header come first, so with both
						// position 2 maps to mArrayList index 0.
						int headers = mActualView.getHeaderViewsCount();
						// Clicks on header rows are ignored; a null item still opens the details
						// screen, with an empty bundle.
						if (mArrayList.size() != 0 && position >= headers) {
							SwearItem item = mArrayList.get(position - headers);
							Intent intent = new Intent(
									ActivityInfoActivity.this,
									SwearDetailsActivity.class);
							Bundle bundle = new Bundle();
							if (item != null) {
								bundle.putString("sdid", item.sdid);
								bundle.putString("head_iamge", item.headImage);
								bundle.putString("nick_name", item.nickName);
								bundle.putString("swear_id", item.id);
								bundle.putString("sex", item.sex);
								bundle.putString("banner", item.bannerUrl);
								bundle.putString("swear_image", item.attachImage);
								bundle.putString("swear_image_360",
										item.attachImage360);
								bundle.putString("swear_content", item.content);
								bundle.putLong("swear_time", item.ctime);
								bundle.putInt("status", item.status);
								bundle.putSerializable("topic", item.topicMap);
								bundle.putString("punish", item.punish);
								bundle.putInt("flag", item.flag);
								bundle.putLong("ntime", item.ntime);
								bundle.putLong("etime", item.etime);
								bundle.putInt("is_delete", item.isDelete);
								bundle.putInt("punch", item.punchType);

							}
							intent.putExtras(bundle);
							startActivity(intent);
						}

					}
				});
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.renvanex.swear.ClickImageAction");
		// The show-image action is prefixed with this class's name, so only broadcasts built for
		// this screen match it.
		mIntentFilter.addAction(getClass().getName()
				+ "com.renvanex.swear.ShowImageAction");
		mArrayList = new ArrayList<SwearItem>();
	}

	@Override
	protected String getTitleName() {
		return "";
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return getString(R.string.take_in);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		// Pairs with the registration in onResume; the loading tip is also dismissed so it does
		// not outlive the visible screen.
		unregisterReceiver(mReceiver);
		if (toast != null && toast.isShowing()) {
			toast.dismiss();
			toast = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the delayed score popup and any pending dismiss message so neither runs after the
		// screen is gone.
		mAnimHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		System.gc();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		registerReceiver(mReceiver, mIntentFilter);
		// Reloads from page 1 when the application flag asks for a fresh list.
		if (mApp.isRefreshActivityList()) {
			type = REFRESH;
			page = 1;
			mRefreshListener2.onPullDownToRefresh(mPullRefreshListView);
		}
		if (CommParam.Else_Earn_Score != 0) {
			// Shown a second later without holding up the screen.
			final int score = CommParam.Else_Earn_Score;
			mAnimHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showScoreAnim(score);
				}
			}, 1000);
			// Reset once posted so the same score popup is not replayed on the next resume.
			CommParam.Else_Earn_Score = 0;
		}
	}

	/**
	 * Shows a centred popup 500 pixels high that floats the score text upward for one second; when
	 * the animation ends a message to mAnimHandler dismisses it.
	 */
	private void showScoreAnim(int else_Earn_Score) {
		View mAnimView = View.inflate(ActivityInfoActivity.this,
				R.layout.add_score_layout, null);
		LinearLayout layout = (LinearLayout) mAnimView
				.findViewById(R.id.anim_layout);
		TextView scoreText = (TextView) mAnimView
				.findViewById(R.id.score_text);
		// Positive scores get a plus sign, so 5 shows "+5" and -3 shows "-3"; zero never reaches
		// here because onResume skips it.
		scoreText.setText((else_Earn_Score > 0 ? ("+" + else_Earn_Score)
				: ("" + else_Earn_Score)));
		mWindow = new PopupWindow(ActivityInfoActivity.this);
		mWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(500);
		// 0xffffff has a zero alpha byte, so the popup background is fully transparent and only
		// the score text shows.
		ColorDrawable dw = new ColorDrawable(0xffffff);
		mWindow.setBackgroundDrawable(dw);
		mWindow.setContentView(mAnimView);
		AnimationSet mAnimSet = new AnimationSet(true);

		Animation anim = AnimationUtils.loadAnimation(
				ActivityInfoActivity.this, R.anim.up_anim);
		mAnimSet.addAnimation(anim);
		layout.setAnimation(mAnimSet);
		mAnimSet.setDuration(1000);
		mAnimSet.setFillAfter(true);

		mAnimSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mAnimHandler.sendMessage(mAnimHandler.obtainMessage());
			}
		});
		mWindow.showAtLocation((View) findViewById(R.id.activity_info_layout),
				Gravity.CENTER, 0, 0);

	}

	/**
	 * Dismisses the score popup when the animation ends; a message that arrives after it is
	 * already closed does nothing.
	 */
	private Handler mAnimHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mWindow != null && mWindow.isShowing()) {
				mWindow.dismiss();
			}
		}
	};

	/**
	 * Routes row image taps: a click broadcast opens the poster's profile, and the class-specific
	 * show-image broadcast opens the post's attached image full screen.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.renvanex.swear.ClickImageAction")) {
				Bundle bundle = intent.getExtras();
				Bundle friendBundle = new Bundle();
				Intent friendIntent = new Intent();
				int position = 0;
				if (bundle != null) {
					position = bundle.getInt("position");
				}
				// The broadcast position indexes mArrayList directly, with no header offset, and
				// is 0 when the broadcast has no extras.
				SwearItem item = mArrayList.get(position);
				friendBundle.putString("sdid", item.sdid);
				friendBundle.putString("head_image", item.headImage);
				friendBundle.putString("nick_name", item.nickName);
				friendBundle.putString("sex", item.sex);
				friendBundle.putString("banner", item.bannerUrl);
				friendBundle.putBoolean("lizhi", item.isLizhi);
				friendBundle.putBoolean("tuzheng", item.isTuzheng);
				friendBundle.putBoolean("jiandu", item.isJiandu);
				friendIntent.setClass(ActivityInfoActivity.this,
						FriendInfoActivity.class);
				friendIntent.putExtras(friendBundle);
				startActivity(friendIntent);

			} else if (intent.getAction().equals(
					ActivityInfoActivity.this.getClass().getName()
							+ "com.renvanex.swear.ShowImageAction")) {
				Bundle bundle = intent.getExtras();
				Bundle imageBundle = new Bundle();
				Intent imageIntent = new Intent();
				// Defaults to index 1 when the broadcast has no extras; if the extras lack
				// "position", getInt gives 0.
				int position = 1;
				if (bundle != null) {
					position = bundle.getInt("position");
				}
				SwearItem item = mArrayList.get(position);
				String url = item.attachImage;
				imageIntent.setClass(ActivityInfoActivity.this,
						ShowImageActivity.class);
				imageBundle.putString("img_url", "http://pic.images.example"
						+ url);
				imageIntent.putExtras(imageBundle);
				startActivity(imageIntent);
			}
		}

	};

	/**
	 * Fetches one page for the current actid, page and from, then merges it into mArrayList and
	 * updates the header, title and buttons on the main thread.
	 */
	private class getActivityInfo extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			ConnectionHelper conn = ConnectionHelper.getInstance();
			String result = conn.httpRequest(ActivityInfoActivity.this,
					"Topic-getTopicWeibo",
					Preferences.getSessionId(ActivityInfoActivity.this),
					actid, String.valueOf(page), String.valueOf(PAGE_SIZE),
					from);
			return result;
		}

		@Override
		protected void onPreExecute() {
			// The loading tip is opened only when none is held, so quick repeated loads do not
			// stack tips.
			if (toast == null) {
				tipsDialog(ActivityInfoActivity.this,
						getString(R.string.getting_data), false);
			}

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// A refresh empties the list before parsing, so a failed refresh leaves it empty
			// rather than showing stale rows.
			if (type == REFRESH) {
				mArrayList.clear();
			}

			try {
				JSONObject jsonObject = new JSONObject(result);
				int code = jsonObject.getInt("code");
				// Only code 0 is parsed; any other code skips to the shared cleanup below.
				if (code == 0) {
					JSONObject datajson = jsonObject.getJSONObject("data");
					total = datajson.getInt("total");
					JSONObject infojson = datajson.getJSONObject("info");
					atype = infojson.getString("type");
					tname = infojson.getString("tag");
					if (tname != null) {
						mTitleText.setText(tname);
					}

					// Type "0" hides the join button and leaves the topic header off; any other
					// type fills and attaches the header.
					if (atype.equals("0")) {

						mRightBtn.setVisibility(View.GONE);

					} else {
						jumpurl = infojson.getString("jump_url");
						actid = infojson.getString("topic_id");
						JSONObject imgObject = infojson.getJSONObject("topic_img");
						timg = imgObject.getString("image").toString();
						JSONObject topicData = infojson.getJSONObject("topic_data");
						tdesc = topicData.getString("intro");
						aq = new AQuery(aImage);
						// AQuery's two true flags use its memory and file caches, and
						// Float.MAX_VALUE keeps the image's own aspect ratio.
						aq.image("http://pic.images.example" + timg, true, true,
								0, 0, null, 0, Float.MAX_VALUE);
						if (tdesc.equals("")) {
							aText.setVisibility(View.GONE);
						} else {
							aText.setVisibility(View.VISIBLE);
							aText.setText(Html.fromHtml(tdesc));
						}

						// A count of exactly 1 means only the list's own header is present, so the
						// topic header is added once across refreshes.
						if (mActualView.getHeaderViewsCount() == 1) {
							mActualView.addHeaderView(mHeaderView);
						}

						// The join button is shown only when the jump URL is present but empty.
						if (jumpurl != null && jumpurl.equals("")) {
							mRightBtn.setVisibility(View.VISIBLE);
						} else {
							mRightBtn.setVisibility(View.GONE);
						}
					}

					// With no posts, a non-empty jump URL gets one blank SwearItem as a
					// placeholder row; otherwise the empty-list text is prepared as a footer.
					if (total == 0) {
						if (jumpurl != null && !jumpurl.equals("")) {
							SwearItem item = new SwearItem();
							mArrayList.add(item);
						} else {
							if (mEmptyText == null) {
								mEmptyText = new TextView(ActivityInfoActivity.this);
							}
							mEmptyText.setTextSize(18);
							mEmptyText.setGravity(Gravity.CENTER_HORIZONTAL);
							mEmptyText.setPadding(0, 10, 0, 0);
							mEmptyText.setText(R.string.activities_swear_is_empty);

							if (mActualView.getFooterViewsCount() == 1) {
								mActualView.addFooterView(mEmptyText);
							}
						}

						if (mActualView.getHeaderViewsCount() == 1) {
							mActualView.addHeaderView(mHeaderView);
						}

						if (jumpurl != null && jumpurl.equals("")) {
							mRightBtn.setVisibility(View.VISIBLE);
						} else {
							mRightBtn.setVisibility(View.GONE);
						}
					}

					// Adds the empty-list text as a footer when the list has none, again only when
					// there is no usable jump URL.
					if (total == 0) {
						if (jumpurl == null || jumpurl.equals("")) {
							if (mEmptyText == null) {
								mEmptyText = new TextView(ActivityInfoActivity.this);
							}
							mEmptyText.setTextSize(18);
							mEmptyText.setGravity(Gravity.CENTER_HORIZONTAL);
							mEmptyText.setPadding(0, 10, 0, 0);
							mEmptyText.setText(R.string.activities_swear_is_empty);

							if (mActualView.getFooterViewsCount() == 0) {
								mActualView.addFooterView(mEmptyText);
							}
						}

					} else {
						// With posts present, the empty-list footer is removed when two footers
						// are counted.
						if (mActualView.getFooterViewsCount() == 2) {
							mActualView.removeFooterView(mEmptyText);
						}

						JSONArray jsonArray = datajson.getJSONArray("rows");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject dataJson = jsonArray.getJSONObject(i);
							SwearItem item = SwearJson.getSwear(
									ActivityInfoActivity.this, dataJson);
							// Every row takes ntime from the response's top-level "time", or 0
							// when it is absent.
							item.ntime = jsonObject.optLong("time", 0);
							mArrayList.add(item);
						}
					}
					// The adapter is created on the first successful load and kept after that;
					// later loads only notify it, since it holds the same mArrayList.
					if (mActualView.getAdapter() == null) {
						mAdapter = new ActivityItemAdapter(
								ActivityInfoActivity.this, mArrayList);
						mActualView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}

					mPullRefreshListView.onRefreshComplete();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A refused or unreadable answer also ends the refresh, and the list shows what it
			// still holds.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			mPullRefreshListView.onRefreshComplete();

			if (toast != null && toast.isShowing()) {
				toast.dismiss();
				toast = null;
			}

		}

	}
}
