/*
 * Shows one swear record with its author, text, picture, status, end time, invited friends, gifts,
 * comments and proof photos, and lets its owner announce success or failure, add proof photos,
 * edit the alarm, share it or delete it. initMainLayout reads the intent extras, builds the views
 * and starts GetDataAsyn, whose single batched response is handed in turn to initWeibo, initGift,
 * initComment and initImage. When the punch extra is 1 the proof photos appear as a calendar of
 * days from creation to today, built by calendarUpdater; otherwise they fill a horizontal strip.
 * Ownership is decided throughout by comparing the intent's sdid with the stored one, and this
 * switches menus, dialogs and the invite grid's trailing add cell. Other screens set refresh flags
 * on the application object, and onResume re-fetches proofs, comments or gifts while those flags
 * are set.
 */
package com.renvanex.swear;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.alarm.Alarms;
import com.renvanex.swear.comm.AnimCommon;
import com.renvanex.swear.comm.BitmapUtils;
import com.renvanex.swear.comm.CalendarCell;
import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.UserItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.group.MainGroupActivity;
import com.renvanex.swear.ui.CalendarAdapter;
import com.renvanex.swear.ui.CalendarGridView;
import com.renvanex.swear.ui.CommentAdapter;
import com.renvanex.swear.ui.GiftImageAdapter;
import com.renvanex.swear.ui.WeekGridAdapter;
import com.renvanex.swear.ui.listview.RigidListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 誓言详情页
 */

public class SwearDetailsActivity extends AbstractActivity {
	/**
	 * Page size sent with the comment and gift requests; the batched request in GetDataAsyn also
	 * passes it as the row count for Gift-get and Comment-getPC.
	 */
	private static final int PAGE_SIZE = 20;

	private Button succBtn, failBtn;
	private ImageView mHeadImage, mContentImage, mCaleLeftImage, mCaleRightImage;
	private GridView mGiftGrid, mGridView;
	private TextView mNickText, mStatusText, mTimeText, mContentText, mCommDetailsText, mGiftText, mGiftText1,
			mCommentCount, mInviteText, punishment_Text, mEndText;
	private RigidListView mListView;
	private LinearLayout mCommLayout, mGiftLayout;

	private AQuery aq;
	private CommentAdapter commAdapter;
	private GridAdapter mGridAdapter;
	private SwearApplication mApp;
	private AlertDialog mDialog, deletedialog;
	/**
	 * status holds the server's status field: 1 and -1 hide the announce buttons and close the
	 * alarm menu, while GridAdapter shows the add cell only for 0 or -2. page is sent with comment
	 * requests and refreshSwear resets it to 1.
	 */
	private int mGridViewHeight, status, page = 1, isDelete;
	private int verticalSpacing = 5;
	private WindowManager wm;
	private WindowManager.LayoutParams wmLayoutParams;
	/**
	 * annouceType records which announcement (1 success, -1 failure) was sent, so that
	 * onRequestResult knows which status to show when the shared result callback fires.
	 */
	private int flag, annouceType;
	/**
	 * ctime is held in milliseconds (initWeibo multiplies the server's seconds by 1000), while
	 * etime and ntime stay in seconds; ntime is the server's time from the batched response and is
	 * the reference for the expired check.
	 */
	private long ctime, etime, ntime;
	/**
	 * imageUrl and imageUrl360 are relative paths that are appended to the image host prefix
	 * before loading; from records which screen opened this one and is checked by onBackPressed.
	 */
	private String swearId, content, bannerUrl, from, imageUrl, imageUrl360;
	String alarmTime, alarmType;
	private String headUrl, nickName, sdid, sex, punish;
	// 邀请人信息，以逗号分隔
	private StringBuffer inviters, imgUrls, nickNames, Statues;
	// 将接受到的评论列表放入此数组
	private ArrayList<SwearItem> mCommentArray;
	/**
	 * Server's total comment count, shown in the headers; it can be larger than mCommentArray,
	 * which initComment caps at three rows.
	 */
	private int mCommentTotal;
	/**
	 * Taken from the intent: 1 selects the calendar view of proofs, 0 selects the horizontal proof
	 * strip, and it also gates saving of mCurrentTime and the watermarking of past-day photos.
	 */
	private int punch = 0;
	private RelativeLayout mTitleLayout;
	/**
	 * isMaster is true when the intent's sdid matches the stored one; it chooses the right
	 * button's icon and whether that button opens the menu or refreshes.
	 */
	private boolean isLizhi, isTuzheng, isJiandu, isMaster;
	private PopupWindow mScoreWindow;
	private ArrayList<InviteInfo> mInviteArray;
	// Prove Layout
	private ArrayList<SwearItem> mProveArray, mGiftList;
	private LinearLayout mProveLayout, mFooterView, mCalendarLayout;
	private GridView mProveGrid;
	private ImageView mProveDefault, mProveDefaultImage;
	private HorizontalScrollView mHorizontalScrollView;
	private ProgressBar mProveTipsProgress;
	private TextView mProveTipsText, mFooterText, mProveEmptyText, mCalendarText;
	private GiftImageAdapter mImageAdapter;
	private ImageAdapter mImageAdapter1;
	private AlertDialog mScoreHelpDialog, showSendGiftByScoreDialog, mOperaDialog;
	/**
	 * Pixel widths of one gift cell (45dp) and one proof cell (90dp), set once in initMainLayout;
	 * grid widths are these times the item count.
	 */
	private int scaleWidth, mGiftCount, scaleProveWidth, mProveTotal = 0;
	/**
	 * Day picked on the calendar as yyyy-MM-dd, or empty when none is chosen; it is sent as
	 * punch_time with a new proof and decides whether that photo is watermarked.
	 */
	private String mGiftResult, mCurrentTime = "";
	private String mProveResult;
	private Uri mPhotoUri;
	private AlertDialog mProveDialog;
	/**
	 * Full-screen hint overlay added to the window manager; wm stays non-null only while it is
	 * shown, which onKeyDown uses to let Back dismiss it.
	 */
	private View mFirstAlarmView;
	private IntentFilter mIntentFilter;
	private HashMap<String, String> topicMap;

	/**
	 * Calendar
	 */
	private GridView mCalendarGrid, mCalendarTitleGrid;
	/**
	 * Created only in calendar mode; refreshCalendar posts calendarUpdater on it, so it must exist
	 * before any refreshCalendar call.
	 */
	public android.os.Handler handler;
	/**
	 * month is the month the calendar shows and is moved by the arrow buttons; itemmonth starts as
	 * a clone of it and calendarUpdater steps it forward.
	 */
	public GregorianCalendar month, itemmonth;
	public CalendarAdapter adapter;// adapter instance
	/**
	 * Cells from the creation day to today, each flagged 1 when a proof exists for that day; the
	 * calendar click handler looks days up here by date string.
	 */
	public ArrayList<CalendarCell> items;// container to store calendar items which
											// needs showing the event marker

	ArrayList<SwearItem> mArray = null;
	/**
	 * Proof times in seconds, one per proof, taken from punch or from ctime when punch is 0;
	 * calendarUpdater matches these to days.
	 */
	private ArrayList<Long> mPunchTimes = new ArrayList<Long>();
	/**
	 * Start of the last tapped calendar day in seconds since the epoch.
	 */
	public long mChooseTime = 0;

	/**
	 * Receives what=1 when the score animation ends and dismisses the score popup if it is still
	 * showing.
	 */
	private Handler mAnimHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (mScoreWindow != null && mScoreWindow.isShowing()) {
					mScoreWindow.dismiss();

				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (SwearApplication) getApplication();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Refills mCurrentTime only in calendar mode and only when it is still empty, pairing with
	 * onSaveInstanceState below.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (punch == 1) {
			if (mCurrentTime != null) {
				if (mCurrentTime.equals("")) {
					mCurrentTime = savedInstanceState.getString("current_time");
				}
			}
		}
	}

	/**
	 * Keeps the chosen day across recreation so that onActivityResult, which reads mCurrentTime
	 * after the camera or gallery returns, still knows which day the photo is for.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (punch == 1) {
			if (mCurrentTime != null && !mCurrentTime.equals("")) {
				outState.putString("current_time", mCurrentTime);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.swear_details_layout;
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
		return false;
	}

	/**
	 * Removes the hint overlay, nulls wm so Back goes back to its normal handling, and clears the
	 * preference so initMainLayout never adds the overlay again.
	 */
	private void setFirstImage() {
		if (mFirstAlarmView != null) {
			wm.removeView(mFirstAlarmView);
			mFirstAlarmView = null;
			wm = null;
			Preferences.setFirstAlarmTips(SwearDetailsActivity.this, false);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void initMainLayout() {
		MobclickAgent.onError(this);
		inviters = new StringBuffer();
		imgUrls = new StringBuffer();
		nickNames = new StringBuffer();
		Statues = new StringBuffer();

		// Extras from the caller: owner sdid, swear id, calendar mode, the three badges,
		// punishment text, origin screen and an optional topic-to-id map that initWeibo later adds
		// to.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			sdid = bundle.getString("sdid");
			swearId = bundle.getString("swear_id");
			punch = bundle.getInt("punch");
			isLizhi = bundle.getBoolean("lizhi", false);
			isTuzheng = bundle.getBoolean("tuzheng", false);
			isJiandu = bundle.getBoolean("jiandu", false);
			punish = bundle.getString("punish");
			from = bundle.getString("from");
			if (bundle.getSerializable("topic") != null) {
				topicMap = (HashMap<String, String>) bundle.getSerializable("topic");
			}
		}
		// The hint overlay appears only on the owner's own swear and only while the first-alarm
		// preference is still set.
		if (sdid != null && Preferences.getSdid(this) != null) {
			if (sdid.equals(Preferences.getSdid(this))) {
				if (Preferences.getFirstAlarmTips(this)) {
					wm = (WindowManager) getWindowManager();
					mFirstAlarmView = View.inflate(this, R.layout.first_alarm_layout, null);
					mFirstAlarmView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							setFirstImage();
						}
					});
					// Overlay covers the whole window and is not focusable, so key events keep
					// reaching the activity and onKeyDown can remove it on Back.
					wmLayoutParams = new WindowManager.LayoutParams();
					wmLayoutParams = new WindowManager.LayoutParams();
					wmLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
					wmLayoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
					wmLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
					wmLayoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
					wmLayoutParams.alpha = 60.0f;
					wm.addView(mFirstAlarmView, wmLayoutParams);
				}
			}
		}
		if (sdid.equals(Preferences.getSdid(SwearDetailsActivity.this))) {
			isMaster = true;
		} else {
			isMaster = false;
		}
		if (isMaster) {
			mRightBtn.setBackgroundResource(R.drawable.broswer_right_selector);
		} else {
			mRightBtn.setBackgroundResource(R.drawable.refresh_right_selector);
		}
		// Filter for the comment-avatar broadcast; mReceiver is registered with it in onResume and
		// unregistered in onPause.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.renvanex.swear.ClickImageAction");
		aq = new AQuery(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setOnClickListener(mClickListener);
		mGiftLayout = (LinearLayout) findViewById(R.id.gift_layout_id);
		mGiftLayout.setOnClickListener(mClickListener);
		mGiftText = (TextView) findViewById(R.id.details_gift_text);
		mGiftText1 = (TextView) findViewById(R.id.details_gift_text_1);
		mCommentCount = (TextView) findViewById(R.id.comment_text);
		mCommLayout = (LinearLayout) findViewById(R.id.comment_layout);
		mCommLayout.setOnClickListener(mClickListener);
		mGridView = (GridView) findViewById(R.id.details_friends_grid);
		mInviteText = (TextView) findViewById(R.id.details_control_tips);
		mProveArray = new ArrayList<SwearItem>();
		// For the owner, the last cell is the add placeholder appended by initGridView and opens
		// the friend chooser with request 20, which onActivityResult handles; every other cell
		// opens that friend's profile.
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (Preferences.getSdid(SwearDetailsActivity.this).equals(sdid)) {
					if (position != mInviteArray.size() - 1) {
						InviteInfo info = mInviteArray.get(position);
						Intent intent = new Intent(SwearDetailsActivity.this, FriendInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("sdid", info.userId);
						bundle.putString("head_image", info.headItem);
						bundle.putString("nick_name", info.nickName);
						bundle.putString("sex", info.sex);
						bundle.putString("banner", info.bannerUrl);
						bundle.putBoolean("lizhi", info.isLizhi);
						bundle.putBoolean("tuzheng", info.isTuzheng);
						bundle.putBoolean("jiandu", info.isJiandu);
						intent.putExtras(bundle);
						// Both refresh flags are set before leaving so that onResume reloads
						// comments and proofs when the profile screen returns here.
						mApp.setRefreshDetailsList(true);
						mApp.setRefreshDetailsProve(true);
						startActivity(intent);
					} else {
						// Hands over the current invites as comma-joined ids and statuses so the
						// chooser can start from them.
						Intent intent = new Intent(SwearDetailsActivity.this, ChooseFriendsActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("choose_value", inviters.toString());
						bundle.putString("lastActivity", "SwearDetailsActivity");
						bundle.putString("swearId", swearId);
						bundle.putString("statues", Statues.toString());
						intent.putExtras(bundle);
						startActivityForResult(intent, 20);
					}
				} else {
					InviteInfo info = mInviteArray.get(position);
					Intent intent = new Intent(SwearDetailsActivity.this, FriendInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("sdid", info.userId);
					bundle.putString("head_image", info.headItem);
					bundle.putString("nick_name", info.nickName);
					bundle.putString("sex", info.sex);
					bundle.putString("banner", info.bannerUrl);
					bundle.putBoolean("lizhi", info.isLizhi);
					bundle.putBoolean("tuzheng", info.isTuzheng);
					bundle.putBoolean("jiandu", info.isJiandu);
					intent.putExtras(bundle);
					mApp.setRefreshDetailsList(true);
					mApp.setRefreshDetailsProve(true);
					startActivity(intent);
				}
			}
		});
		mGiftGrid = (GridView) findViewById(R.id.details_gift_grid);
		// Converts dp to pixels with +0.5 rounding: at density 1.5, 45dp gives (int)68.0 = 68 and
		// 90dp gives (int)135.5 = 135.
		scaleWidth = (int) (45 * SwearApplication.PIXEL_DENSITY + 0.5f);
		scaleProveWidth = (int) (90 * SwearApplication.PIXEL_DENSITY + 0.5f);
		findViewById(R.id.prove_image).setOnClickListener(mClickListener);

		mListView = (RigidListView) findViewById(R.id.details_comment_list);
		mNickText = (TextView) findViewById(R.id.details_nick_name);
		mHeadImage = (ImageView) findViewById(R.id.details_head_image);
		mContentImage = (ImageView) findViewById(R.id.details_image_view);
		succBtn = (Button) findViewById(R.id.annouce_succ_btn);
		succBtn.setOnClickListener(mClickListener);
		failBtn = (Button) findViewById(R.id.annouce_fail_btn);
		failBtn.setOnClickListener(mClickListener);
		if (isDelete == 1) {
			initNullSwear();
			succBtn.setVisibility(View.GONE);
			failBtn.setVisibility(View.GONE);
		} else {
			// mCalendarText and mTitleLayout are looked up before initCalendarGrid because it
			// writes the month title or hides the title bar.
			mCalendarText = (TextView) findViewById(R.id.details_calendar_year_text);
			mFooterView = (LinearLayout) View.inflate(this, R.layout.comment_empty_text, null);
			mFooterText = (TextView) mFooterView.findViewById(R.id.comment_empty_text);
			mTitleLayout = (RelativeLayout) findViewById(R.id.details_calendar_title);
			initCalendarGrid();

			mCaleLeftImage = (ImageView) findViewById(R.id.details_calendar_left);
			mCaleRightImage = (ImageView) findViewById(R.id.details_calendar_right);
			// Arrows move month by one and then rebuild the calendar; refreshCalendar must follow
			// so the adapter and title show the new month.
			mCaleLeftImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setPreviousMonth();
					refreshCalendar();
				}
			});
			mCaleRightImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setNextMonth();
					refreshCalendar();
				}
			});
			punishment_Text = (TextView) findViewById(R.id.punishment_text);
			// Opens the full image viewer with both the original and the 360 path, each prefixed
			// with the image host.
			mContentImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(SwearDetailsActivity.this, ShowImageActivity.class);
					Bundle b = new Bundle();
					b.putString("img_url", "http://images.example" + imageUrl);
					b.putString("img_url_360", "http://images.example" + imageUrl360);
					i.putExtras(b);
					startActivity(i);
				}
			});
			mContentText = (TextView) findViewById(R.id.details_title_text);
			mTimeText = (TextView) findViewById(R.id.details_create_time);
			mStatusText = (TextView) findViewById(R.id.details_status_text);

			// 如果当前誓言是用户自己发的，那么显示失败按钮
			if (Preferences.getSdid(this).equals(sdid)) {
				if (status == 1 || status == -1) {
					succBtn.setVisibility(View.GONE);
					failBtn.setVisibility(View.GONE);
				}
			} else {
				succBtn.setVisibility(View.GONE);
				failBtn.setVisibility(View.GONE);
			}
			if (!Preferences.getSdid(this).equals(sdid)) {
				mHeadImage.setOnClickListener(mClickListener);
			}
			mEndText = (TextView) findViewById(R.id.details_end_time);

			// Starts one batched request for the swear, gifts, proofs and comments; the order of
			// these names must match the order of parameter arrays in GetDataAsyn.doInBackground.
			if (isNetWorkConnecting(this)) {
				new GetDataAsyn().execute("Weibo-getWeiboById", "Gift-get", "Weibo-getimg", "Comment-getPC");
			} else {
				Utils.showNoNetWorkTips(this);
			}
			// These lists are created after execute returns, but the results reach onPostExecute
			// later on the main thread, so they exist by then.
			mCommentArray = new ArrayList<SwearItem>();
			mGiftList = new ArrayList<SwearItem>();
			mCommDetailsText = (TextView) findViewById(R.id.details_recomm_text);
			mGiftGrid.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent i = new Intent(SwearDetailsActivity.this, GiftDetailsActivity.class);
					Bundle b = new Bundle();
					b.putString("swear_id", swearId);
					b.putString("sdid", sdid);
					b.putString("gift_list", mGiftResult);
					b.putInt("gift_count", mGiftCount);
					i.putExtras(b);
					startActivity(i);
				}
			});

			// Long-pressing a comment opens an operation dialog whose items depend on ownership;
			// showOperaDialog maps item 0 to reply and item 1 to delete.
			mListView.setOnItemLongClickListener(new RigidListView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(View view, ListAdapter adapter, final int position) {
					final int resId;
					if (Preferences.getSdid(SwearDetailsActivity.this).equals(sdid)) {
						resId = R.array.choose_details_opera_1;
					} else {
						resId = R.array.choose_details_opera;
					}
					final int p = position;
					showOperaDialog(resId, p);
					return true;
				}
			});
		}
	}

	/**
	 * Fills the calendar area: in strip mode it inflates the proof strip and hides the month title
	 * bar; in calendar mode it stacks the week header, the day grid and a shadow image.
	 */
	private void initCalendarGrid() {
		mCalendarLayout = (LinearLayout) findViewById(R.id.details_calendar_layout);

		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		if (punch == 0) {
			mTitleLayout.setVisibility(View.GONE);
			mProveLayout = (LinearLayout) View.inflate(this, R.layout.prove_layout, null);
			mProveGrid = (GridView) mProveLayout.findViewById(R.id.prove_image_grid);
			mProveGrid.setOnItemClickListener(mItemClickListener);
			mProveDefault = (ImageView) mProveLayout.findViewById(R.id.prove_default_image);
			mHorizontalScrollView = (HorizontalScrollView) mProveLayout.findViewById(R.id.prove_horizon);
			mProveTipsText = (TextView) mProveLayout.findViewById(R.id.prove_progress_text);
			mProveTipsProgress = (ProgressBar) mProveLayout.findViewById(R.id.prove_progress_bar);
			mProveEmptyText = (TextView) mProveLayout.findViewById(R.id.prove_empty_text);
			mProveDefaultImage = (ImageView) mProveLayout.findViewById(R.id.prove_default_tips);
			mProveDefault.setOnClickListener(mClickListener);
			mCalendarLayout.addView(mProveLayout, mLayoutParams);
			// Visitors cannot add proofs, so the add image is hidden for them.
			if (!Preferences.getSdid(SwearDetailsActivity.this).equals(sdid)) {
				mProveDefault.setVisibility(View.GONE);
			}
		} else {
			// The handler is created before CreateGirdView and any refreshCalendar call, because
			// calendarUpdater is posted on it.
			handler = new android.os.Handler();
			setTitleGridView();
			mCalendarLayout.addView(mCalendarTitleGrid, mLayoutParams);
			CreateGirdView();
			mCalendarText.setText(android.text.format.DateFormat.format("yyyy年MM月", month));
			mLayoutParams.gravity = Gravity.CENTER;
			mCalendarLayout.addView(mCalendarGrid, mLayoutParams);
			mCalendarGrid.setAdapter(adapter);
			ImageView mImageView = new ImageView(this);
			mImageView.setImageResource(R.drawable.calendar_shadow);
			mImageView.setScaleType(ScaleType.FIT_XY);
			mCalendarLayout.addView(mImageView, mLayoutParams);
		}
	}

	/**
	 * Creates the day grid, starts month at the current date with itemmonth as a copy, and builds
	 * the adapter with the ownership flag and etime.
	 */
	private void CreateGirdView() {
		mCalendarGrid = new CalendarGridView(this);
		month = (GregorianCalendar) GregorianCalendar.getInstance();
		itemmonth = (GregorianCalendar) month.clone();
		items = new ArrayList<CalendarCell>();

		if (!sdid.equals(Preferences.getSdid(this))) {
			adapter = new CalendarAdapter(this, month, false, etime);
		} else {
			adapter = new CalendarAdapter(this, month, true, etime);
		}
		mCalendarGrid.setOnItemClickListener(new OnItemClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// CalendarAdapter.dayString holds one yyyy-MM-dd string per grid position, so the
				// tapped position gives the day directly.
				final String selectedGridDate = CalendarAdapter.dayString.get(position);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				Date selectedDate = null;
				try {
					selectedDate = df.parse(selectedGridDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Stores the tapped day in seconds; the date was parsed at midnight, so this is
				// the start of that day.
				mChooseTime = selectedDate.getTime() / 1000;
				Calendar mCalendar = Calendar.getInstance();
				Calendar now = Calendar.getInstance();
				mCalendar.setTimeInMillis(ctime);
				boolean isMySwear = sdid.equals(Preferences.getSdid(SwearDetailsActivity.this));
				// Days are compared by calendar day only: days before the creation day and days
				// after today just show a toast, worded for owner or visitor.
				if (dateCompareTo(selectedDate, mCalendar.getTime()) < 0) {
					if (isMySwear) {
						Utils.showCustomToast(SwearDetailsActivity.this, getString(R.string.before_swear_time));
					} else {
						Utils.showCustomToast(SwearDetailsActivity.this, getString(R.string.before_swear_time_other));
					}
				} else if (dateCompareTo(selectedDate, now.getTime()) > 0) {
					if (isMySwear) {
						Utils.showCustomToast(SwearDetailsActivity.this, getString(R.string.this_day_is_not_coming));
					} else {
						Utils.showCustomToast(SwearDetailsActivity.this,
								getString(R.string.this_day_is_not_coming_other));
					}
				} else {
					// Visitors can only view: a day with no proof shows a toast, a day with a
					// proof opens the image browser at the matching proof's index.
					if (!isMySwear) {
						int p = getCurrentPosition(selectedGridDate);
						for (int i = 0; i < items.size(); i++) {
							if (items.get(i).date.contains(selectedGridDate)) {
								if (items.get(i).flag == 0) {
									Utils.showCustomToast(SwearDetailsActivity.this,
											getString(R.string.today_prove_is_empty));
									return;
								} else if (items.get(i).flag == 1) {
									Intent intent = new Intent(SwearDetailsActivity.this, ImageBroswerActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("swear_id", swearId);
									bundle.putString("result", mProveResult);
									bundle.putInt("size", mProveArray.size());
									bundle.putInt("current", p);
									bundle.putString("sdid", sdid);
									bundle.putInt("comment_total", mCommentTotal);
									bundle.putInt("gift_count", mGiftCount);
									bundle.putString("gift_list", mGiftResult);
									bundle.putString("select_date", selectedGridDate);
									intent.putExtras(bundle);
									startActivity(intent);
								}
							}
						}
					} else {
						// The owner's day choice is kept in mCurrentTime for the photo flow; a day
						// without a proof offers camera or gallery, a day with one offers retake
						// or view.
						mCurrentTime = selectedGridDate;
						for (int i = 0; i < items.size(); i++) {
							if (items.get(i).date.contains(selectedGridDate)) {
								if (items.get(i).flag == 0) {
									showAddProveImageDialog(0, selectedGridDate);
								} else if (items.get(i).flag == 1) {
									showAddProveImageDialog(1, selectedGridDate);
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * refreshDays and notifyDataSetChanged first update the grid for month, then the posted
	 * calendarUpdater rebuilds the proof flags and sets them on the adapter.
	 */
	public void refreshCalendar() {
		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		handler.post(calendarUpdater);
		mCalendarText.setText(android.text.format.DateFormat.format("yyyy年MM月", month));
	}

	/**
	 * Moves to the first day of the next month; December jumps to January of the next year.
	 */
	protected void setNextMonth() {
		if (month.get(GregorianCalendar.MONTH) == month.getActualMaximum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) + 1), month.getActualMinimum(GregorianCalendar.MONTH), 1);
		} else {
			// Day 1 is set before the month changes so a long month does not roll over: from
			// January 31 this gives February 1 instead of a date in March.
			month.set(GregorianCalendar.DAY_OF_MONTH, 1);
			month.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) + 1);
		}

	}

	/**
	 * Moves to the first day of the previous month; January goes back to December of the previous
	 * year.
	 */
	protected void setPreviousMonth() {
		if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			// Setting day 1 first keeps March 31 from turning into a date past the end of
			// February.
			month.set(GregorianCalendar.DAY_OF_MONTH, 1);
			month.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) - 1);
		}

	}

	/**
	 * 根据打卡时间生成从誓言创建日到今天的日历格
	 */
	public Runnable calendarUpdater = new Runnable() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void run() {
			// Rebuilds items from scratch on each run; every run also steps itemmonth forward
			// seven days.
			items.clear();
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			String itemvalue;
			int i = 0;
			for (i = 0; i < 7; i++) {
				itemvalue = df.format(itemmonth.getTime());
				itemmonth.add(GregorianCalendar.DATE, 1);
			}
			// Starts from the creation time, so the first cell is the creation day.
			GregorianCalendar mCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
			mCalendar.setTimeInMillis(ctime);
			// Counts days as the difference in DAY_OF_YEAR, plus the length of every year in
			// between. For example, creation on day 10 and today on day 15 give 6 cells, for days
			// 10 to 15. A negative result builds no cells.
			GregorianCalendar mToday = (GregorianCalendar) GregorianCalendar.getInstance();
			int days = mToday.get(GregorianCalendar.DAY_OF_YEAR)
					- mCalendar.get(GregorianCalendar.DAY_OF_YEAR);
			for (int y = mCalendar.get(GregorianCalendar.YEAR); y < mToday.get(GregorianCalendar.YEAR); y++) {
				days += mToday.isLeapYear(y) ? 366 : 365;
			}
			// Each day is compared with every proof time by calendar day; the first match sets
			// flag 1. For creation on day 10, today on day 15 and one proof on day 12, six cells
			// are built and only the third is flagged.
			if (days >= 0) {
				for (i = 0; i <= days; i++) {
					CalendarCell mCell = new CalendarCell();
					for (int j = 0; j < mPunchTimes.size(); j++) {
						Date date1 = mCalendar.getTime();
						GregorianCalendar mPunchCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
						mPunchCalendar.setTimeInMillis(mPunchTimes.get(j) * 1000);
						Date date2 = mPunchCalendar.getTime();
						if (dateCompareTo(date1, date2) == 0) {
							mCell.flag = 1;
							mCell.date = df.format(date2);
							break;
						}
					}
					if (mCell.flag != 1) {
						mCell.flag = 0;
						mCell.date = df.format(mCalendar.getTime());
					}
					// Every cell carries the swear's end time in seconds for the adapter.
					mCell.endDate = etime;
					items.add(mCell);
					mCalendar.add(GregorianCalendar.DATE, 1);
				}
			}
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Set transparent week title GridView
	 */
	private void setTitleGridView() {
		// Builds the week-name header as a seven-column grid without spacing or selection
		// highlight, backed by WeekGridAdapter.
		mCalendarTitleGrid = setGirdView();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mCalendarTitleGrid.setLayoutParams(params);
		mCalendarTitleGrid.setVerticalSpacing(0);
		mCalendarTitleGrid.setHorizontalSpacing(0);
		mCalendarTitleGrid.setSelector(R.color.calendar_transparent);
		WeekGridAdapter titleAdapter = new WeekGridAdapter(this);
		mCalendarTitleGrid.setAdapter(titleAdapter);
		mCalendarTitleGrid.setId(66);
	}

	/**
	 * Seven columns with 1px spacing over a black background, so the black shows between cells as
	 * grid lines.
	 */
	private GridView setGirdView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		GridView gridView = new GridView(this);
		gridView.setLayoutParams(params);
		gridView.setNumColumns(7);
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		float mIF = 1;
		gridView.setVerticalSpacing((int) mIF);
		gridView.setHorizontalSpacing((int) mIF);
		gridView.setBackgroundColor(Color.BLACK);
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		// Leftover width after seven equal columns is split as left padding: a 720px screen gives
		// 102px columns, 6px left over and 3px of padding.
		int i = display.getWidth() / 7;
		int j = display.getWidth() - i * 7;
		int x = (int) (j / 2);
		gridView.setPadding(x, 0, 0, 0);
		return gridView;
	}

	/**
	 * The dialog's items come from resId; item 0 opens the reply screen for comment p and item 1
	 * deletes it.
	 */
	private void showOperaDialog(final int resId, final int p) {
		mOperaDialog = new AlertDialog.Builder(SwearDetailsActivity.this).setTitle(R.string.opera_str)
				.setItems(resId, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						SwearItem item = mCommentArray.get(p);
						// These locals hide the sdid field, which is why the reply branch reads
						// SwearDetailsActivity.this.sdid for the swear owner.
						String sdid;
						String id;
						switch (which) {
						case 0:
							mOperaDialog.dismiss();
							Intent intent = new Intent(SwearDetailsActivity.this, DetailsCommActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Bundle bundle = new Bundle();
							bundle.putString("type", "3");
							bundle.putString("swear_id", swearId);
							bundle.putString("sdid", SwearDetailsActivity.this.sdid);
							bundle.putString("comment_id", item.id);
							bundle.putString("nick_name", item.nickName);
							intent.putExtras(bundle);
							startActivity(intent);
							break;
						case 1:
							// Deletion sends the swear id, the comment author's sdid and the
							// comment id; DeleteCommnetAsyn removes row p when the server
							// succeeds.
							sdid = item.sdid;
							id = item.id;
							new DeleteCommnetAsyn(p).execute(swearId, sdid, id);
							mOperaDialog.dismiss();
							break;

						}
					}
				}).create();
		mOperaDialog.show();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		return;
	}

	/**
	 * While the hint overlay is shown, Back only removes it; otherwise it runs onBackPressed, and
	 * the key is consumed either way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (wm != null) {
				setFirstImage();
			} else {
				onBackPressed();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Each reload runs only while its flag on the application object is set; other screens set
		// these flags before returning here.
		if (isNetWorkConnecting(this)) {
			if (mApp.isRefreshDetailsProve()) {
				if (swearId != null && !swearId.equals("")) {
					Calendar now = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					String nowDate = df.format(now.getTime());
					// After a proof is added for a past day in calendar mode, a success toast
					// appears once and the add flag is cleared.
					if (mCurrentTime != null && !mCurrentTime.equals("") && !mCurrentTime.equals(nowDate)) {
						if (mApp.isRefreshProveAdd() && punch == 1) {
							Utils.showCustomToast(SwearDetailsActivity.this,
									getString(R.string.send_prove_image_succ));
							mApp.setRefreshProveAdd(false);
						}
					}
					new GetProveAsyn().execute("Weibo-getimg");
				}
			}
			if (mApp.isRefreshDetailsList()) {
				if (swearId != null && !swearId.equals("")) {
					new GetCommentAsyn(0).execute("Comment-getPC");
				}
			}
			if (mApp.isRefreshGiftCount()) {
				new GetGiftAsyn().execute(swearId);
			}
		} else {
			if (punch == 0) {
				mProveGrid.setVisibility(View.GONE);
			}
		}
		// A score change left in the shared CommParam value is shown once and then cleared so it
		// is not shown again.
		if (CommParam.Else_Earn_Score != 0) {
			showScoreAnim(CommParam.Else_Earn_Score);
			CommParam.Else_Earn_Score = 0;
		}
		// Registered here and unregistered in onPause, so the comment-avatar broadcast is handled
		// only while this screen is in the foreground.
		registerReceiver(mReceiver, mIntentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
		// Clears the refresh flags so that a later screen does not reload stale data on this
		// screen's behalf.
		mApp.setRefreshDetailsList(false);
		mApp.setRefreshDetailsProve(false);
		mApp.setRefreshProveDelete(false);
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.swear_details);
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return null;
	}

	/**
	 * 根据当前誓言状态来设置时间框
	 * 
	 * @return
	 */
	private Drawable tipsImageView(int status, long etime, long ntime) {
		Drawable time_tips;
		// 1 gives the success icon and -1 the failure icon; any other status is expired when etime
		// is at or before ntime, for example etime 1000 and ntime 1000, and counting down
		// otherwise.
		if (status == 1) {
			time_tips = getResources().getDrawable(R.drawable.status_succ);
		} else if (status == -1) {
			time_tips = getResources().getDrawable(R.drawable.status_fail);
		} else {
			if (etime <= ntime) {
				time_tips = getResources().getDrawable(R.drawable.status_expired);
			} else {
				time_tips = getResources().getDrawable(R.drawable.status_last);
			}
		}
		return time_tips;
	}

	/**
	 * 和上面方法对应
	 * 
	 * @return
	 */
	private String tipsTextView(int status, long etime, long ntime) {
		// Uses the same branches as tipsImageView so the icon and text always agree; the countdown
		// text comes from Utils.getDayBefore with now and end times.
		String time_string;
		if (status == 1) {
			time_string = getString(R.string.swear_commplete);
		} else if (status == -1) {
			time_string = getString(R.string.swear_fail);
		} else {
			if (etime <= ntime) {
				time_string = getString(R.string.swear_expired);
			} else {
				time_string = Utils.getDayBefore(ntime, etime, this);
			}
		}
		return time_string;
	}

	/**
	 * Request 1 is the camera, 0 is the gallery and 20 is the friend chooser; every branch runs
	 * only when the result is RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Calendar now = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String nowDate = df.format(now.getTime());
			if (requestCode == 1) {
				if (!Utils.isSdcardExit()) {
					Utils.showCustomToast(this, "请插入SDCARD");
					return;
				} else {
					// The camera was told to write this file in showAddProveImageDialog, so the
					// result is read from the same path.
					String path = Environment.getExternalStorageDirectory() + "/temp.jpg";
					// In calendar mode, a photo for a day other than today is replaced by a
					// watermarked copy at a second path; a null or empty path then stops the flow.
					if (punch == 1) {
						if (mCurrentTime != null && !mCurrentTime.equals("")) {
							if (!mCurrentTime.equals(nowDate)) {
								String toPath = Environment.getExternalStorageDirectory() + "/watertemp.jpg";
								path = BitmapUtils.createBitmap(this, path, toPath);
							}
						}
					}
					if (path == null || path.equals("")) {
						return;
					}
					Intent intent = new Intent(SwearDetailsActivity.this, DetailsCommActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = new Bundle();
					// Type "1" tells DetailsCommActivity to post a proof image, with punch_time
					// giving the chosen day.
					bundle.putString("type", "1");
					bundle.putString("swear_id", swearId);
					bundle.putString("image_url", path);
					bundle.putString("sdid", sdid);
					bundle.putString("punch_time", mCurrentTime);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} else if (requestCode == 0) {
				if (!Utils.isSdcardExit()) {
					Utils.showCustomToast(this, "请插入SDCARD");
					return;
				}
				// The gallery returns a Uri, which getImagePath turns into a file path before the
				// same watermark and posting steps as the camera branch.
				mPhotoUri = data.getData();
				String path = getImagePath(mPhotoUri);
				if (punch == 1) {
					if (mCurrentTime != null && !mCurrentTime.equals("")) {
						if (!mCurrentTime.equals(nowDate)) {
							String toPath = Environment.getExternalStorageDirectory() + "/watertemp.jpg";
							path = BitmapUtils.createBitmap(SwearDetailsActivity.this, path, toPath);
						}
					}
				}
				if (path == null || path.equals("")) {
					return;
				}
				Intent intent = new Intent(SwearDetailsActivity.this, DetailsCommActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putString("type", "1");
				bundle.putString("swear_id", swearId);
				bundle.putString("image_url", path);
				bundle.putString("sdid", sdid);
				bundle.putString("punch_time", mCurrentTime);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (requestCode == 20) {
				// The chooser returns ids, avatars, nicknames and statuses as parallel
				// comma-joined strings; they replace the buffers and then the invite list.
				Bundle bundle = data.getExtras();
				inviters.delete(0, inviters.length());
				inviters.append(bundle.getString("sdids"));
				imgUrls.delete(0, imgUrls.length());
				imgUrls.append(bundle.getString("imgurls"));
				nickNames.delete(0, nickNames.length());
				nickNames.append(bundle.getString("nick"));
				Statues.delete(0, Statues.length());
				Statues.append(bundle.getString("statues"));
				if (!inviters.toString().equals("")) {
					// String.split drops trailing empty strings, so a blank last avatar shortens
					// url: "a.png," splits to one entry while two ids exist.
					String[] sid = inviters.toString().split(",");
					String[] url = imgUrls.toString().split(",");
					String[] nickname = nickNames.toString().split(",");
					String[] statues = Statues.toString().split(",");
					mInviteArray.clear();
					InviteInfo item;
					for (int i = 0; i < sid.length; i++) {
						item = new InviteInfo();
						item.userId = sid[i];
						// Ids beyond the avatar array's length get an empty avatar instead of
						// reading past its end.
						if (i >= url.length) {
							item.headItem = "";
						} else {
							item.headItem = url[i];
						}
						item.nickName = nickname[i];
						item.status = statues[i];
						mInviteArray.add(item);
					}
					// initGridView adds the owner's add cell again after the list is rebuilt.
					initGridView(mInviteArray);
				} else {
					mInviteArray.clear();
					initGridView(mInviteArray);
				}
			}
		}
	}

	/**
	 * 选择照片
	 */
	private void showAddProveImageDialog(final int type, final String selectedDate) {
		// Type 0 offers taking or picking a photo; type 1, for a day that already has a proof,
		// offers retaking it or viewing it.
		final int resId;
		if (type == 0) {
			resId = R.array.choose_photo;
		} else {
			resId = R.array.prove_choose_item;
		}
		// Camera writes to a fixed temp file (request 1) and gallery uses GET_CONTENT (request 0);
		// both results come back through onActivityResult.
		mProveDialog = new AlertDialog.Builder(SwearDetailsActivity.this).setItems(resId,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							if (type == 0) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								if (Utils.isSdcardExit()) {
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(new File(Environment.getExternalStorageDirectory()
													+ "/temp.jpg")));
									startActivityForResult(intent, 1);
								} else {
									Utils.showCustomToast(SwearDetailsActivity.this,
											getString(R.string.please_enter_sdcard));
								}
							} else {
								// Retake closes this dialog and reopens it as type 0, so the new
								// photo goes through the same camera or gallery choice.
								mProveDialog.dismiss();
								mProveDialog = null;
								showAddProveImageDialog(0, "");
							}
						} else if (which == 1) {
							if (type == 0) {
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								startActivityForResult(intent, 0);
							} else if (type == 1) {
								// Opens the browser at the proof whose punch date equals the
								// chosen day.
								int p = getCurrentPosition(selectedDate);
								Intent intent = new Intent(SwearDetailsActivity.this, ImageBroswerActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("swear_id", swearId);
								bundle.putString("result", mProveResult);
								bundle.putInt("size", mProveArray.size());
								bundle.putInt("current", p);
								bundle.putString("sdid", sdid);
								bundle.putInt("comment_total", mCommentTotal);
								bundle.putInt("gift_count", mGiftCount);
								bundle.putString("gift_list", mGiftResult);
								bundle.putString("select_date", selectedDate);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						} else if (which == 2) {
							// Cancel clears the chosen day so a later photo is not tied to it or
							// watermarked for it.
							mCurrentTime = "";
							mProveDialog.dismiss();
							mProveDialog = null;
						}
					}
				}).create();
		mProveDialog.show();
	}

	/**
	 * Returns the index of the first proof whose punch time falls on selectedDate, or 0 when none
	 * matches, which opens the browser at the first image.
	 */
	private int getCurrentPosition(String selectedDate) {
		int j = 0;
		for (int i = 0; i < mProveArray.size(); i++) {
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(mProveArray.get(i).punch * 1000);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String nowDate = df.format(now.getTime());
			if (nowDate.equals(selectedDate)) {
				j = i;
				break;
			}
		}
		return j;
	}

	/**
	 * Re-runs the full batched load from page 1 with a toast, or shows the no-network tip when
	 * offline.
	 */
	protected void refreshSwear() {
		if (isNetWorkConnecting(SwearDetailsActivity.this)) {
			Utils.showCustomToast(this, getString(R.string.refrshing));
			page = 1;
			new GetDataAsyn().execute("Weibo-getWeiboById", "Gift-get", "Weibo-getimg", "Comment-getPC");
		} else {
			Utils.showNoNetWorkTips(this);
		}
	}

	// 初始化menudialog
	protected void showMenuDialog() {
		// Owner menu: 0 refreshes, 1 edits the alarm, 2 shares and 3 deletes.
		AlertDialog menudialog = new AlertDialog.Builder(SwearDetailsActivity.this)
				.setItems(R.array.detail_menu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							refreshSwear();
							break;
						case 1:
							// A swear that has succeeded, failed or passed its end time cannot
							// have its alarm changed, so only a toast appears.
							if (status == 1 || status == -1 || (etime <= ntime)) {
								Utils.showCustomToast(SwearDetailsActivity.this, getString(R.string.swear_is_over));
								return;
							}
							modifyAlarmSetting();
							break;
						case 2:
							shareSwear();
							break;
						case 3:
							deleteSwear();
							break;
						}
						dialog.dismiss();
					}
				}).create();
		menudialog.show();
	}

	/**
	 * Opens the alarm editor with the current repeat type and time, the end time and the calendar
	 * mode.
	 */
	private void modifyAlarmSetting() {
		Bundle bundle = new Bundle();
		// Run first so that a stored local alarm overrides the time and type read from the
		// server's notifications array.
		setAlarmValue();
		bundle.putString("sdid", Preferences.getSdid(SwearDetailsActivity.this));
		bundle.putString("weibo", swearId);
		bundle.putString("repeat_type", alarmType);
		bundle.putString("content", content);
		bundle.putString("time", alarmTime);
		bundle.putLong("etime", etime);
		bundle.putInt("punch", punch);
		Intent intent = new Intent(SwearDetailsActivity.this, AlarmSettingActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Reads repeat type and time from the local alarm row for this swear when one exists; with no
	 * row the earlier values are kept.
	 */
	private void setAlarmValue() {
		Cursor cursor = Alarms.getAlarmCursorById(getContentResolver(), swearId);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			alarmType = cursor.getString(cursor.getColumnIndex("alarm_repeat_type"));
			alarmTime = cursor.getString(cursor.getColumnIndex("alarm_time"));
		}
		cursor.close();
	}

	/**
	 * 删除誓言
	 */
	protected void deleteSwear() {
		// Confirmation dialog; only the positive button starts DelateAsynTask.
		deletedialog = new AlertDialog.Builder(SwearDetailsActivity.this).setTitle(R.string.delete_swear_confirm)
				.setPositiveButton(R.string.sure_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DelateAsynTask().execute();
					}
				}).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deletedialog.dismiss();
						deletedialog = null;
					}
				}).create();
		deletedialog.show();
	}

	/**
	 * 分享
	 */
	protected void shareSwear() {
		// Opens the share composer (type "5"); the punishment is appended to the text only when it
		// is neither empty nor the literal string "null".
		if (swearId != null && !swearId.equals("")) {
			Intent i = new Intent(SwearDetailsActivity.this, DetailsCommActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle b = new Bundle();
			b.putString("type", "5");
			b.putString("swear_id", swearId);
			b.putString("image_url", imageUrl360);
			b.putString("from", "details");
			if (punish != null && !punish.equals("") && !punish.equals("null")) {
				b.putString("content", content + "," + getString(R.string.iffail) + punish);
			} else {
				b.putString("content", content);
			}
			b.putString("sdid", sdid);
			b.putInt("statue", status);
			i.putExtras(b);
			startActivity(i);
		}

	}

	/**
	 * Shows the signed score in a popup over the layout and runs the rise animation for one
	 * second; when it ends mAnimHandler dismisses the popup.
	 */
	private void showScoreAnim(int else_Earn_Score) {
		if (else_Earn_Score == 0) {
			return;
		}
		try {
			View mAnimView = View.inflate(this, R.layout.add_score_layout, null);
			LinearLayout layout = (LinearLayout) mAnimView.findViewById(R.id.anim_layout);
			TextView scoreText = (TextView) mAnimView.findViewById(R.id.score_text);
			// Positive values get a plus sign, so 5 shows "+5" and -3 shows "-3".
			scoreText.setText(else_Earn_Score > 0 ? "+" + else_Earn_Score : "" + else_Earn_Score);
			mScoreWindow = new PopupWindow(this);
			// -2 is LayoutParams.WRAP_CONTENT; the height is a fixed 500 pixels.
			mScoreWindow.setWidth(-2);
			mScoreWindow.setHeight(500);
			mScoreWindow.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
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
			mScoreWindow.showAtLocation((View) findViewById(R.id.swear_details_id), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		if (from != null) {
			if (from.equals("AlarmAlertFullScreen")) {
				Intent intent = new Intent();
				ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				// When opened from the full-screen alarm, the top task's base is checked and the
				// main screen is started unless it is already that base, so finishing here leaves
				// the user in the app.
				List<ActivityManager.RunningTaskInfo> list = mActivityManager.getRunningTasks(1);
				final ActivityManager.RunningTaskInfo mInfo = list.get(0);
				if (mInfo.baseActivity.getClassName().equals("com.renvanex.swear.group.MainGroupActivity")) {

				} else {
					intent.setClass(this, MainGroupActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}
		finish();
	}

	private void showConfiremDialog() {
		mDialog = new AlertDialog.Builder(this).setTitle(R.string.confirm_annou_fail)
				.setPositiveButton(R.string.sure_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// annouceType is set before the request so that onRequestResult can tell a
						// failure announcement from a success.
						annouceType = -1;
						httpRequest(SwearDetailsActivity.this, SwearDetailsActivity.this, "Weibo-finish",
								Preferences.getSessionId(SwearDetailsActivity.this),
								getString(R.string.annoucing), swearId, String.valueOf(-1));
						mDialog.dismiss();
					}
				}).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mDialog.dismiss();
					}
				}).create();
		mDialog.show();
	}

	/**
	 * 返回结果
	 */
	@Override
	public void onRequestResult(String activity, int code, String result) {
		super.onRequestResult(activity, code, result);
		// Only results whose tag matches this activity's toString() are handled; others are left
		// to the base class.
		if (activity.contentEquals(toString())) {
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				if (resultCode == 0) {
					// On success the status text and field change, and the invite grid is redrawn,
					// since GridAdapter hides the add cell once status leaves 0 or -2.
					if (annouceType == -1) {
						Utils.showCustomToast(this, getString(R.string.annou_complete_fail));
						mStatusText.setText(R.string.swear_fail);
						status = -1;
						mGridAdapter.notifyDataSetChanged();
					} else if (annouceType == 1) {
						Utils.showCustomToast(this, getString(R.string.annou_complete_succ));
						mStatusText.setText(R.string.swear_commplete);
						status = 1;
						mGridAdapter.notifyDataSetChanged();
					}
					JSONObject dataJson = resultJson.getJSONObject("data");
					// Earned score defaults to 0 and is shown then cleared; a negative total score
					// opens the help dialog. A missing score field makes getInt throw, which the
					// catch absorbs.
					CommParam.Else_Earn_Score = dataJson.optInt("score_earn", 0);
					CommParam.Score = dataJson.getInt("score");
					if (CommParam.Else_Earn_Score != 0) {
						showScoreAnim(CommParam.Else_Earn_Score);
						CommParam.Else_Earn_Score = 0;
					}
					if (CommParam.Score < 0) {
						showScoreHelp(getString(R.string.no_money));
					}
					mApp.setMyPageRefresh(true);
					succBtn.setVisibility(View.GONE);
					failBtn.setVisibility(View.GONE);
				} else if (resultCode == 300109 || resultCode == 300108) {
					String dataMsg = resultJson.optString("data");
					Utils.showCustomToast(SwearDetailsActivity.this, dataMsg);
					succBtn.setVisibility(View.GONE);
					failBtn.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Message dialog whose confirm button opens the help screen with a left-push transition.
	 */
	private void showScoreHelp(final String string) {
		mScoreHelpDialog = new AlertDialog.Builder(SwearDetailsActivity.this).setMessage(string)
				.setPositiveButton(R.string.sure_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(SwearDetailsActivity.this, HelpActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("lastactivity", "sweardetails");
						intent.putExtras(bundle);
						AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
						startActivity(intent);
					}
				}).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mScoreHelpDialog.dismiss();
					}
				}).create();
		mScoreHelpDialog.show();
	}

	/**
	 * 初始化证明图片
	 * 
	 * @param imageJson
	 * @throws JSONException
	 */
	private void initImage(JSONArray imageJson) throws JSONException {
		// Rebuilds mProveArray from the proof JSON, taking img and img_360 from the first
		// attachment object of each entry.
		if (mProveArray != null) {
			mProveArray.clear();
		}
		for (int i = 0; i < imageJson.length(); i++) {
			JSONObject jsonobject = imageJson.optJSONObject(i);
			SwearItem item = new SwearItem();
			item.id = jsonobject.optString("weibo_id");
			item.content = jsonobject.optString("content");
			JSONArray attaJson = jsonobject.optJSONArray("attachments");
			if (attaJson != null) {
				String key;
				String value;
				// Only the first attachment is read, and only the img and img_360 keys are kept.
				JSONObject jObject = attaJson.optJSONObject(0);
				Iterator<String> attrIter = jObject.keys();
				while (attrIter.hasNext()) {
					key = attrIter.next().toString();
					value = jObject.get(key).toString();
					if (key.equals("img_360")) {
						item.attachImage360 = value;
					}
					if (key.equals("img")) {
						item.attachImage = value;
					}
				}
			}
			item.ctime = jsonobject.optLong("ctime");
			item.punch = jsonobject.optLong("punch");
			mProveArray.add(item);
		}
		mProveTotal = mProveArray.size();
		mProveResult = imageJson.toString();
		// In calendar mode the proof times feed the calendar and the method returns, because the
		// strip views below exist only in strip mode.
		if (punch != 0) {
			if (mPunchTimes != null) {
				mPunchTimes.clear();
			}
			for (int i = 0; i < mProveArray.size(); i++) {
				if (mProveArray.get(i).punch != 0) {
					mPunchTimes.add(mProveArray.get(i).punch);
				} else {
					mPunchTimes.add(mProveArray.get(i).ctime);
				}
			}
			refreshCalendar();
			return;
		}
		// The strip refresh is done, so the flag is cleared before the delayed scroll checks the
		// add and delete flags.
		mApp.setRefreshDetailsProve(false);
		// The 5 ms delay lets the grid take its new width first; after an add it scrolls one cell
		// to the right, then hides the loading tip.
		new android.os.Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mApp.isRefreshProveAdd()) {
					mHorizontalScrollView.smoothScrollBy(scaleProveWidth, 0);
					mApp.setRefreshProveAdd(false);
				}
				if (mApp.isRefreshProveDelete()) {
					int deleteCount = mProveTotal - mProveArray.size();
					mHorizontalScrollView.smoothScrollBy(-(scaleProveWidth * deleteCount), 0);
					mApp.setRefreshProveDelete(false);
				}
				mProveTipsText.setVisibility(View.GONE);
				mProveTipsProgress.setVisibility(View.GONE);
			}
		}, 5);
		// The default tips image appears only when there are no proofs.
		if (mProveArray.size() == 0) {
			mProveDefaultImage.setVisibility(View.VISIBLE);
		} else {
			mProveDefaultImage.setVisibility(View.GONE);
		}
		// A visitor with no proofs sees the empty text instead of the strip, with a 10dp top
		// margin on the proof layout.
		if (mProveArray.size() == 0 && !sdid.equals(Preferences.getSdid(this))) {
			mHorizontalScrollView.setVisibility(View.GONE);
			mProveEmptyText.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mParams.topMargin = (int) (10 * SwearApplication.PIXEL_DENSITY);
			mProveLayout.setLayoutParams(mParams);
		} else {
			mHorizontalScrollView.setVisibility(View.VISIBLE);
			mProveEmptyText.setVisibility(View.GONE);
		}
		// The grid is as wide as all its cells together so it scrolls inside the horizontal view:
		// at density 2, four proofs give 4 × 180 = 720 pixels.
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(scaleProveWidth * mProveArray.size(),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mProveGrid.setLayoutParams(mParams);
		mProveGrid.setHorizontalSpacing((int) (15 * SwearApplication.PIXEL_DENSITY));
		if (mProveGrid.getAdapter() == null) {
			mImageAdapter1 = new ImageAdapter(this, mProveArray);
			mProveGrid.setAdapter(mImageAdapter1);
		} else {
			mImageAdapter1.notifyDataSetChanged();
		}
		// One column per proof keeps every image on a single row.
		mProveGrid.setNumColumns(mProveArray.size());
	}

	/**
	 * 初始化监督评论
	 * 
	 * @param json
	 */
	private void initComment(JSONObject json) {
		// Rebuilds the comment preview from rows and total_rows; the adapter is recreated each
		// time over mCommentArray.
		if (mCommentArray != null) {
			mCommentArray.clear();
		} else {
			mCommentArray = new ArrayList<SwearItem>();
		}
		JSONArray rowsJson = json.optJSONArray("rows");
		// The total shown in the headers comes from total_rows, not from the number of rows kept.
		mCommentTotal = json.optInt("total_rows");
		if (mCommentTotal != 0) {
			int length;
			// At most three comments are previewed: five rows give length 3, two rows give 2.
			if (rowsJson.length() <= 3) {
				length = rowsJson.length();
			} else {
				length = 3;
			}
			for (int i = 0; i < length; i++) {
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
				// A reply carries parent_id; the parent author's id, nickname, avatar, sex and
				// banner are then copied so the adapter can show whom it answers.
				String parentId = rowJson.optString("parent_id", "");
				if (parentId != null && !parentId.equals("")) {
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
				mCommentArray.add(item);
			}
		}
		mCommDetailsText.setText(getString(R.string.recomm_str) + "(" + mCommentTotal + ")");
		commAdapter = new CommentAdapter(this, mCommentArray, swearId, sdid, true);
		mListView.setAdapter(commAdapter);
		// More than three rows add a "more comments" footer that opens the full list; zero rows
		// add a footer with the empty text.
		if (rowsJson.length() > 3) {
			mFooterText.setText(R.string.more_comment);
			mFooterText.setTextSize(18);
			mFooterText.setGravity(Gravity.CENTER);
			mFooterText.setPadding(0, 10, 0, 10);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SwearDetailsActivity.this, CommentDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("swear_id", swearId);
					bundle.putString("sdid", sdid);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			mListView.addFooterView(mFooterView);
		} else if (rowsJson.length() == 0) {
			mFooterText.setText(R.string.details_comment_is_empty);
			mFooterText.setTextSize(18);
			mFooterText.setGravity(Gravity.CENTER);
			mFooterText.setPadding(0, 10, 0, 10);
			mListView.addFooterView(mFooterView);
		}
		mCommentCount.setText(getString(R.string.recomm_str) + "(" + mCommentTotal + ")");
		mApp.setRefreshDetailsList(false);
	}

	/**
	 * 初始化礼物
	 * 
	 * @param json
	 */
	private void initGift(JSONObject json) {
		// Rebuilds the gift preview from at most six rows, keeps the raw JSON for the gift details
		// screen and hides the section when there are none.
		if (mGiftList != null) {
			mGiftList.clear();
		} else {
			mGiftList = new ArrayList<SwearItem>();
		}
		JSONArray rowsJson = json.optJSONArray("rows");
		mGiftCount = json.optInt("total");
		// j is the number of gifts shown: four rows give 4, ten rows give 6.
		int j = 6;
		if (rowsJson.length() < 6) {
			j = rowsJson.length();
		}
		for (int i = 0; i < j; i++) {
			JSONObject rowJson = rowsJson.optJSONObject(i);
			SwearItem item = new SwearItem();
			item.giftId = rowJson.optInt("gift_id");
			item.nickName = rowJson.optString("sender_nickname");
			item.headImage = rowJson.optString("sender_avatar");
			item.ctime = rowJson.optLong("ctime");
			item.sdid = rowJson.optString("sender");
			item.giftSmallImage = rowJson.optString("gift_thumb");
			mGiftList.add(item);
		}
		// Stored as text so the gift details screen can be opened with the same list without
		// another request.
		mGiftResult = json.toString();
		mGiftText.setText(getString(R.string.gift_str) + "(" + mGiftCount + ")");
		mGiftText1.setText(getString(R.string.gift_str) + "(" + mGiftCount + ")");
		if (mGiftList.size() == 0) {
			findViewById(R.id.details_gift_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.details_gift_layout).setVisibility(View.VISIBLE);
			// The grid is one row as wide as its cells: at density 2, three gifts give 3 × 90 =
			// 270 pixels.
			LinearLayout.LayoutParams mGridLayoutParams = new LinearLayout.LayoutParams(scaleWidth * mGiftList.size(),
					LinearLayout.LayoutParams.FILL_PARENT);
			mGiftGrid.setLayoutParams(mGridLayoutParams);
			mImageAdapter = new GiftImageAdapter(this, mGiftList);
			mGiftGrid.setAdapter(mImageAdapter);
			mGiftGrid.setNumColumns(mGiftList.size());
		}
	}

	/**
	 * 初始化誓言
	 * 
	 * @param json
	 * @throws JSONException
	 */
	private void initWeibo(final JSONObject json) throws JSONException {
		// Fills the swear header from the batched response; it must run before initImage because
		// the calendar uses the ctime set here, and ntime must already be set for the status
		// check.
		JSONObject getByIdJson = json.optJSONObject("Weibo-getWeiboById");
		// status arrives as a string and is parsed to an int; 1 and -1 hide the announce buttons
		// at once.
		status = Integer.parseInt(getByIdJson.optString("status"));// status
		if (status == 1 || status == -1) {
			succBtn.setVisibility(View.GONE);
			failBtn.setVisibility(View.GONE);
		}
		etime = getByIdJson.optLong("etime");
		// ctime is converted from seconds to milliseconds here, and etime stays in seconds.
		ctime = getByIdJson.optLong("ctime") * 1000;
		content = getByIdJson.optString("content");// content
		punish = getByIdJson.optString("punish");
		if (mTimeText != null) {
			String t = Utils.getTimeString(ctime / 1000);
			mTimeText.setText(t + getString(R.string.create_time));
		}
		// Takes img and img_360 from the first attachment object, when there is one, for the
		// content image.
		JSONArray attaJson = getByIdJson.optJSONArray("attachments");
		if (attaJson != null) {
			String key;
			String value;
			JSONObject jObject = attaJson.optJSONObject(0);
			if (jObject != null) {
				Iterator<String> attrIter = jObject.keys();
				while (attrIter.hasNext()) {
					key = attrIter.next().toString();
					value = jObject.get(key).toString();
					if (key.equals("img_360")) {
						imageUrl360 = value;
					}
					if (key.equals("img")) {
						imageUrl = value;
					}
				}
			}
		}
		JSONObject infoJsonObject = getByIdJson.optJSONObject("info");
		nickName = infoJsonObject.optString("nickname");
		headUrl = infoJsonObject.optString("avatar_50");
		mNickText.setText(nickName);
		aq.id(mHeadImage).image(headUrl, true, true, 0, R.drawable.default_male_head,
				BitmapUtils.readHeadBitmap(SwearDetailsActivity.this), 0, 0,
				(int) (3 * SwearApplication.PIXEL_DENSITY));
		// Icon and text come from the same status and time rules, so they always agree.
		Drawable d = tipsImageView(status, etime, ntime);
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		if (d != null) {
			mStatusText.setCompoundDrawables(d, null, null, null);
		}
		String s = tipsTextView(status, etime, ntime);
		if (s != null) {
			mStatusText.setText(s);
		}
		if (mEndText != null) {
			if (etime != 0) {
				mEndText.setText(getString(R.string.end_time) + Utils.getTimeString(etime));
			}
		}
		// The notifications array is read as time at index 0 and repeat type at index 1.
		JSONArray alarmJson = getByIdJson.optJSONArray("notifications");
		if (alarmJson != null) {
			alarmTime = alarmJson.optString(0);
			alarmType = alarmJson.optString(1);
		}
		// Invites fill mInviteArray and four comma-joined buffers in step; the buffers are what
		// the friend chooser receives and returns.
		JSONArray inviteJson = getByIdJson.optJSONArray("invite");
		inviters.delete(0, inviters.length());
		imgUrls.delete(0, imgUrls.length());
		nickNames.delete(0, nickNames.length());
		Statues.delete(0, Statues.length());
		if (mInviteArray != null) {
			mInviteArray.clear();
		}
		for (int i = 0; i < inviteJson.length(); i++) {
			InviteInfo info = new InviteInfo();
			JSONObject infoJson = inviteJson.getJSONObject(i);
			info.userId = infoJson.optString("sdid");
			info.headItem = infoJson.optString("avatar_50", "");
			info.status = infoJson.optString("status");
			info.nickName = infoJson.optString("nickname");
			info.bannerUrl = infoJson.optString("banner");
			info.sex = infoJson.optString("sex");
			mInviteArray.add(info);
			imgUrls.append(info.headItem);
			inviters.append(info.userId);
			nickNames.append(info.nickName);
			Statues.append(info.status);
			// Commas go between entries only, so three invites give "a,b,c" with no trailing
			// comma.
			if (i != inviteJson.length() - 1) {
				inviters.append(",");
				imgUrls.append(",");
				nickNames.append(",");
				Statues.append(",");
			}
		}
		int j = inviteJson.length() + 1;
		if (j == 0) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.topMargin = (int) (5 * SwearApplication.PIXEL_DENSITY);
			param.rightMargin = (int) (5 * SwearApplication.PIXEL_DENSITY);
			mInviteText.setLayoutParams(param);
		} else {
			initGridView(mInviteArray);
		}
		// 话题
		JSONObject topicJson = getByIdJson.optJSONObject("topic");
		// Topic names from the server are added to topicMap, keeping any entries passed in the
		// intent.
		if (topicJson != null) {
			if (topicMap == null) {
				topicMap = new HashMap<String, String>();
			}
			String key;
			String value;
			Iterator<String> keyIter = topicJson.keys();
			while (keyIter.hasNext()) {
				key = keyIter.next().toString();
				value = topicJson.get(key).toString();
				topicMap.put(key, value);
			}
		}
		// 1 switches to the minimal deleted-swear layout, 2 shows the removed-by-admin text and
		// hides the image and punishment, and any other value shows the full content.
		int isDelete = getByIdJson.optInt("is_delete", 0);
		if (isDelete == 1) {
			initNullSwear();
			succBtn.setVisibility(View.GONE);
			failBtn.setVisibility(View.GONE);
		} else if (isDelete == 2) {
			mContentText.setText(getString(R.string.swear_delete_by_admin));
			mContentImage.setVisibility(View.GONE);
			punishment_Text.setVisibility(View.GONE);
		} else {
			// The content image is shown only for a non-empty path and is loaded from the 360
			// version.
			if (imageUrl != null) {
				if (!imageUrl.equals("")) {
					mContentImage.setVisibility(View.VISIBLE);
					aq.id(mContentImage).image("http://images.example" + imageUrl360, true, true, 120, 0,
							Utils.getPresetBitmap(this), 0);
				} else {
					mContentImage.setVisibility(View.GONE);
				}
			} else {
				mContentImage.setVisibility(View.GONE);
			}
			// The punishment line appears only for a real punishment on content that is not one of
			// the two deleted messages.
			if (punish != null && !punish.contentEquals("null") && !punish.contentEquals("")
					&& !content.contentEquals(getString(R.string.swear_delete_by_admin))
					&& !content.contentEquals(getString(R.string.swear_delete_by_user))) {
				punishment_Text.setVisibility(View.VISIBLE);
				Drawable d1 = getResources().getDrawable(R.drawable.punishment_small_1);
				// The icon replaces the leading "#" (character 0 to 1) and is sized as a square of
				// its intrinsic width.
				ImageSpan span = new ImageSpan(d1, ImageSpan.ALIGN_BASELINE);
				d1.setBounds(0, 0, d1.getIntrinsicWidth(), d1.getIntrinsicWidth());
				SpannableString spannableString = new SpannableString("#" + punish);
				spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				punishment_Text.setText(spannableString);
			} else {
				punishment_Text.setVisibility(View.GONE);
			}
			// 将#话题#标记为可点击链接
			SpannableString spannableString1 = new SpannableString(Utils.stringFilter(this, content));
			int end;
			int start = -1;
			int now = 0;
			// Each pair of "#" marks a topic: an odd count sets start after the mark and an even
			// count ends it. In "Run #Run5k# now", start is 5 and end is 10, and the span covers 4
			// to 11 including both marks.
			for (int i = 0; i < spannableString1.length(); i++) {
				if ("#".equals(spannableString1.charAt(i) + "")) {
					now++;
					if (now % 2 == 1) {
						start = i + 1;
						now = 1;
					} else if (now % 2 == 0) {
						end = i;
						// Lookup is lowercase, so "#Run5k#" matches the key "run5k"; tapping opens
						// the activity page with the mapped id.
						final String myStr = spannableString1.subSequence(start, end).toString().toLowerCase();
						if (topicMap != null) {
							if (topicMap.containsKey(myStr)) {
								spannableString1.setSpan(new Utils.NoLineClickSpan() {
									@Override
									public void onClick(View widget) {
										Intent intent = new Intent(SwearDetailsActivity.this,
												ActivityInfoActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("actid", topicMap.get(myStr));
										intent.putExtras(bundle);
										startActivity(intent);
									}
								}, start - 1, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
					}
				}
			}
			mContentText.setText(spannableString1);
			mContentText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * 网格试图
	 */
	private void initGridView(ArrayList<InviteInfo> mArray) {
		// 如果是自己的誓言，需要加加号
		if (Preferences.getSdid(this).equals(sdid)) {
			// The owner's list gets an empty entry at the end, which GridAdapter draws as the add
			// button; callers pass mInviteArray, which the adapter also holds.
			InviteInfo info = new InviteInfo();
			mArray.add(info);
		}
		// Rows are counted from size + 1 over seven columns: six entries give 7 and one row, eight
		// entries give 9 and two rows.
		int j = mArray.size() + 1;
		int numRow;
		if (j % 7 == 0) {
			numRow = j / 7;
		} else {
			numRow = j / 7 + 1;
		}
		// Each row is 35dp (5 spacing plus 30 cell) and 5dp is added: at density 2, two rows give
		// 70 × 2 + 10 = 150 pixels.
		mGridViewHeight = (((int) ((verticalSpacing + 30) * SwearApplication.PIXEL_DENSITY)) * numRow)
				+ (int) (SwearApplication.PIXEL_DENSITY * 5);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				mGridViewHeight);
		param.bottomMargin = (int) (SwearApplication.PIXEL_DENSITY * 5);
		mGridView.setLayoutParams(param);
		// The adapter is created once; later calls only notify, since it holds the same list that
		// was just changed.
		if (mGridView.getAdapter() == null) {
			mGridAdapter = new GridAdapter(this, mInviteArray);
			mGridView.setAdapter(mGridAdapter);
		} else {
			mGridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 底下的按钮
	 * 
	 * @param total
	 */
	private void addFootButton(int total) {
		// Sets the comment footer's text and click for a given total: over three links to the full
		// list, zero shows the empty text.
		if (mListView == null) {
			return;
		}
		if (total > 3) {
			mFooterText.setText(R.string.more_comment);
			mFooterText.setTextSize(18);
			mFooterText.setGravity(Gravity.CENTER);
			mFooterText.setPadding(0, 10, 0, 10);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SwearDetailsActivity.this, CommentDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("swear_id", swearId);
					bundle.putString("sdid", sdid);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		} else if (total == 0) {
			mFooterText.setText(R.string.details_comment_is_empty);
			mFooterText.setTextSize(18);
			mFooterText.setGravity(Gravity.CENTER);
			mFooterText.setPadding(0, 10, 0, 10);
		}
	}

	/**
	 * 获得评论集合
	 */
	private class GetCommentAsyn extends AsyncTask<String, Integer, String> {

		/**
		 * type 0 clears the comment list before the request; conn is obtained on the main thread
		 * in onPreExecute and used in doInBackground.
		 */
		private int type = 0;
		private ConnectionHelper conn;

		public GetCommentAsyn(int t) {
			type = t;
		}

		@Override
		protected String doInBackground(String... params) {
			// Sends owner, swear id, current page and page size to the comment method named by the
			// first parameter.
			String method = params[0];
			String result = conn.httpRequest(SwearDetailsActivity.this, method,
					Preferences.getSessionId(SwearDetailsActivity.this), sdid, swearId, String.valueOf(page),
					String.valueOf(PAGE_SIZE));
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			conn = null;
			try {
				if (mCommentArray != null) {
					mCommentArray.clear();
				}
				if (result != null) {
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("code");
					if (resultCode == 0) {
						JSONObject dataJson = resultJson.optJSONObject("data");
						initComment(dataJson);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// conn is set here so doInBackground can use it.
			conn = ConnectionHelper.getInstance();
			if (type == 0) {
				if (mCommentArray != null) {
					mCommentArray.clear();
				}
			}
		}
	}

	/**
	 * Runs the batched request for the swear, gifts, proofs and comments and hands each part of
	 * the response to its init method.
	 */
	public class GetDataAsyn extends AsyncTask<String, Integer, String> {
		private ConnectionHelper conn;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result becomes "network_error"; like "102", it fails to parse as a JSON
			// object, so the catch shows the matching no-network or timeout tip.
			if (result == null) {
				result = "network_error";
			}
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				// These codes mean the swear no longer exists, so the deleted layout is shown.
				if (resultCode == 5001 || resultCode == 2004) {
					mContentText.setText(getString(R.string.swear_delete_by_user));
					initNullSwear();
				} else if (resultCode == 0) {
					// ntime is set before initWeibo because the status icon and text compare
					// against it.
					ntime = resultJson.optLong("time");
					JSONObject dataJson = resultJson.optJSONObject("data");
					initWeibo(dataJson);
					JSONObject giftJson = dataJson.optJSONObject("Gift-get");
					initGift(giftJson);
					JSONObject commJson = dataJson.optJSONObject("Comment-getPC");
					initComment(commJson);
					JSONArray imageJson = dataJson.optJSONArray("Weibo-getimg");
					initImage(imageJson);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (String.valueOf(102).equals(result)) {
					Utils.showTimeOutTips(SwearDetailsActivity.this);
				} else if ("network_error".equals(result)) {
					Utils.showNoNetWorkTips(SwearDetailsActivity.this);
				}
			}
			// The loading dialog opened in onPreExecute is closed on every path.
			if (toast != null && toast.isShowing()) {
				toast.dismiss();
				toast = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A loading dialog is opened only when none is showing.
			if (toast == null) {
				tipsDialog(SwearDetailsActivity.this, getString(R.string.getting_data), false);
			}
			conn = ConnectionHelper.getInstance();
			// initWeibo adds invites to mInviteArray, so it must exist before the response
			// arrives.
			if (mInviteArray == null) {
				mInviteArray = new ArrayList<InviteInfo>();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String[] method = params;
			// One parameter array per method, in the same order as the method names from execute:
			// swear, gifts (page 1), proofs, comments.
			String[][] p = { { sdid, swearId, from }, { swearId, String.valueOf(1), PAGE_SIZE + "" },
					{ sdid, swearId }, { sdid, swearId, String.valueOf(page), String.valueOf(PAGE_SIZE), } };
			String result = conn.httpRequest(SwearDetailsActivity.this, method,
					Preferences.getSessionId(SwearDetailsActivity.this), p);
			return result;
		}

	}

	/**
	 * 查询礼物集合
	 */
	private class GetGiftAsyn extends AsyncTask<String, Void, String> {

		/**
		 * Fetches the first page of gifts alone and clears the gift refresh flag whether the
		 * request works or not.
		 */
		ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(SwearDetailsActivity.this, "Gift-get",
					Preferences.getSessionId(SwearDetailsActivity.this), swearId, String.valueOf(1),
					String.valueOf(PAGE_SIZE));
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result only clears the flag.
			if (result == null) {
				mApp.setRefreshGiftCount(false);
				return;
			}
			try {
				JSONObject resultJson = new JSONObject(result);
				int code = resultJson.optInt("code");
				if (code == 0) {
					JSONObject dataJson = resultJson.optJSONObject("data");
					initGift(dataJson);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mApp.setRefreshGiftCount(false);
		}

		@Override
		protected void onPreExecute() {
			conn = ConnectionHelper.getInstance();
		}

	}

	/**
	 * 获得图集合，缩略图使用URL地址
	 */
	public class GetProveAsyn extends AsyncTask<String, Integer, String> {

		/**
		 * Fetches the proof list alone; in strip mode the list is cleared and the loading tip
		 * shown first.
		 */
		private ConnectionHelper conn;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
			// Strip-mode views exist only when punch is not 1, so they are touched only then.
			if (punch != 1) {
				if (mProveArray != null) {
					mProveArray.clear();
				}
				if (mProveTipsProgress.getVisibility() == View.GONE) {
					mProveTipsProgress.setVisibility(View.VISIBLE);
				}
				if (mProveTipsText.getVisibility() == View.GONE) {
					mProveTipsText.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String method = params[0];
			String result = conn.httpRequest(SwearDetailsActivity.this, method,
					Preferences.getSessionId(SwearDetailsActivity.this), sdid, swearId);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The timeout marker "102" and "network_error" are checked as plain strings; in strip
			// mode they hide the grid.
			if (result != null && result.equals(String.valueOf(102))) {
				Utils.showTimeOutTips(SwearDetailsActivity.this);
				if (punch != 1) {
					mProveGrid.setVisibility(View.GONE);
				}
			} else if (result != null && result.equals("network_error")) {
				Utils.showNoNetWorkTips(SwearDetailsActivity.this);
				if (punch != 1) {
					mProveGrid.setVisibility(View.GONE);
				}
			} else if (result != null) {
				try {
					JSONObject resultJson = new JSONObject(result);
					if (mProveArray != null) {
						mProveArray.clear();
					}
					int resultCode = resultJson.optInt("code");
					if (resultCode == 0) {
						JSONArray dataJson = resultJson.optJSONArray("data");
						initImage(dataJson);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Cleared on every path so onResume does not reload until another screen sets it
			// again.
			mApp.setRefreshDetailsProve(false);
		}
	}

	/**
	 * 删除评论
	 */
	private class DeleteCommnetAsyn extends AsyncTask<String, Void, String> {

		/**
		 * Position of the comment in mCommentArray, removed when the server confirms the deletion.
		 */
		private int p;

		public DeleteCommnetAsyn(int position) {
			p = position;
		}

		@Override
		protected String doInBackground(String... params) {
			ConnectionHelper conn = ConnectionHelper.getInstance();
			// The parameters are swear id, comment author sdid and comment id, passed as given by
			// showOperaDialog.
			String result = conn.httpRequest(SwearDetailsActivity.this, "Comment-delPC",
					Preferences.getSessionId(SwearDetailsActivity.this), params);
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				int resultCode = json.optInt("code");
				if (resultCode == 0) {
					// 重新获取数据
					mCommentArray.remove(p);
					// After the local removal a full comment reload follows, so the list and
					// counts match the server.
					Utils.showCustomToast(SwearDetailsActivity.this, getString(R.string.delete_comment_succ));
					new GetCommentAsyn(0).execute("Comment-getPC");
				} else {
					String data = json.optString("data");
					Utils.showCustomToast(SwearDetailsActivity.this, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除誓言
	 */
	private class DelateAsynTask extends AsyncTask<Integer, Void, String> {

		/**
		 * Deletes the swear on the server; on success its local alarm is removed when one was set,
		 * the profile page is flagged for refresh and the screen closes.
		 */
		@Override
		protected String doInBackground(Integer... params) {
			ConnectionHelper conn = ConnectionHelper.getInstance();
			String result = conn.httpRequest(SwearDetailsActivity.this, "Weibo-delete",
					Preferences.getSessionId(SwearDetailsActivity.this), swearId);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				int resultCode = json.optInt("code");
				if (resultCode == 0) {
					// A local alarm is deleted only when an alarm time is known for this swear.
					if (alarmTime != null && !alarmTime.equals("")) {
						Alarms.deleteAlarmById(SwearDetailsActivity.this, swearId);
					}
					Utils.showCustomToast(SwearDetailsActivity.this, getString(R.string.delete_succ));
					mApp.setMyPageRefresh(true);
					if (deletedialog != null && deletedialog.isShowing()) {
						deletedialog.dismiss();
					}
					deletedialog = null;
					finish();
				} else {
					Utils.showCustomToast(SwearDetailsActivity.this, getString(R.string.delete_fail));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 图片适配器
	 */
	private class ImageAdapter extends BaseAdapter {

		/**
		 * Proof strip adapter over mProveArray; each cell is a new 75dp ImageView whose image is
		 * cropped to a centred square.
		 */
		private Context mContext = SwearDetailsActivity.this;
		private ArrayList<SwearItem> mArray;

		public ImageAdapter(Context context, ArrayList<SwearItem> array) {
			mContext = context;
			mArray = array;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			i.setAdjustViewBounds(true);
			AbsListView.LayoutParams mGridParams = new AbsListView.LayoutParams((int) (75 * SwearApplication.PIXEL_DENSITY),
					(int) (75 * SwearApplication.PIXEL_DENSITY));
			i.setPadding((int) (5 * SwearApplication.PIXEL_DENSITY), 0, 0, 0);
			i.setLayoutParams(mGridParams);
			i.setBackgroundResource(R.drawable.image_rect);
			String url = mArray.get(position).attachImage360;
			aq.recycle(i);
			// An img_360 value of "2" shows a fixed placeholder image instead of loading.
			if (url.equals("2")) {
				aq.id(i).image(R.drawable.sorry_deleted_small);
			} else {
				aq.id(i).image("http://images.example" + url, true, true, (int) (75 * SwearApplication.PIXEL_DENSITY),
						R.drawable.default_loading_image, Utils.getPresetBitmap(SwearDetailsActivity.this),
						new BitmapAjaxCallback() {
							@Override
							protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
								if (bm == null) {
									return;
								}
								int width = bm.getWidth();
								int height = bm.getHeight();
								// Crops the centred square of the shorter side: 400x300 gives side
								// 300 at (50, 0), and 300x500 gives side 300 at (0, 100).
								int wh = width > height ? height : width;// 裁切后所取的正方形区域边长
								int retX = width > height ? (width - height) / 2 : 0;
								int retY = width > height ? 0 : (height - width) / 2;
								Bitmap bit = Bitmap.createBitmap(bm, retX, retY, wh, wh, null, false);
								if (bm.isRecycled()) {
									bm.recycle();
								}
								iv.setImageBitmap(bit);
							}
						});
			}
			return i;
		}
	}

	/**
	 * grid适配器
	 */
	private class GridAdapter extends BaseAdapter {

		/**
		 * Invite grid adapter; it reuses rows through ViewHolder and shows a tip mark for invites
		 * whose status is "1".
		 */
		private Context mContext;
		private ArrayList<InviteInfo> mArray;

		public GridAdapter(Context context, ArrayList<InviteInfo> array) {
			mContext = context;
			mArray = array;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.details_grid_item, null);
				mHolder = new ViewHolder();
				mHolder.mGridHead = (ImageView) convertView.findViewById(R.id.grid_head_image);
				mHolder.mTipsImage = (ImageView) convertView.findViewById(R.id.grid_tips);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			InviteInfo mInvite = mArray.get(position);
			// For the owner, the last entry is the placeholder from initGridView and is drawn as
			// the add button rather than an avatar.
			if (Preferences.getSdid(SwearDetailsActivity.this).equals(sdid)) {
				if (position == mArray.size() - 1) {
					// The add button shows only while status is 0 or -2; otherwise the cell is
					// hidden.
					if (status == 0 || status == -2) {
						mHolder.mGridHead.setImageResource(R.drawable.btn_more);
						mHolder.mTipsImage.setVisibility(View.GONE);
					} else {
						mHolder.mGridHead.setVisibility(View.GONE);
						mHolder.mTipsImage.setVisibility(View.GONE);
					}
				} else {
					if (mInvite.status != null && mInvite.status.equals("1")) {
						mHolder.mTipsImage.setVisibility(View.VISIBLE);
					} else {
						mHolder.mTipsImage.setVisibility(View.GONE);
					}
					// aq is pointed at this row's view so that aq.id with the head image id finds
					// the image inside this row.
					aq.recycle(convertView);
					String url = mInvite.headItem;
					((AQuery) aq.id(R.id.grid_head_image)).image(url, true, true, 0, R.drawable.default_male_head,
							BitmapUtils.readHeadBitmap(SwearDetailsActivity.this), 0, 0,
							(int) (3 * SwearApplication.PIXEL_DENSITY));
				}
			} else {
				if (mInvite.status != null && mInvite.status.equals("1")) {
					mHolder.mTipsImage.setVisibility(View.VISIBLE);
				} else {
					mHolder.mTipsImage.setVisibility(View.GONE);
				}
				aq.recycle(convertView);
				String url = mInvite.headItem;
				((AQuery) aq.id(R.id.grid_head_image)).image(url, true, true, 0, R.drawable.default_male_head,
						BitmapUtils.readHeadBitmap(SwearDetailsActivity.this), 0, 0,
						(int) (3 * SwearApplication.PIXEL_DENSITY));
			}
			return convertView;
		}

		class ViewHolder {
			ImageView mGridHead, mTipsImage;
		}
	}

	/**
	 * Handles a tap on a comment avatar sent as a broadcast: position defaults to 0 without
	 * extras, and that comment author's profile opens.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.renvanex.swear.ClickImageAction")) {
				Bundle bundle = intent.getExtras();
				int p = 0;
				if (bundle != null) {
					p = bundle.getInt("position");
				}
				SwearItem item = mCommentArray.get(p);
				Bundle bundle1 = new Bundle();
				bundle1.putString("sdid", item.sdid);
				bundle1.putString("head_image", item.headImage);
				bundle1.putString("nick_name", item.nickName);
				bundle1.putString("sex", item.sex);
				bundle1.putString("banner", item.bannerUrl);
				bundle1.putBoolean("lizhi", item.isLizhi);
				bundle1.putBoolean("tuzheng", item.isTuzheng);
				bundle1.putBoolean("jiandu", item.isJiandu);
				Intent i = new Intent(SwearDetailsActivity.this, FriendInfoActivity.class);
				mApp.setRefreshDetailsList(false);
				mApp.setRefreshDetailsProve(false);
				i.putExtras(bundle1);
				startActivity(i);
			}
		}
	};

	/**
	 * Invite entry with the invite's status string, which GridAdapter checks for "1".
	 */
	class InviteInfo extends UserItem {
		public String status;
	}

	/**
	 * Has the same value as the request code passed when the friend chooser is started.
	 */
	private static final int UPDATE_INVITE = 20;

	/**
	 * One listener shared by the title buttons, head image, announce buttons, gift and proof areas
	 * and the comment bar, switched on view id.
	 */
	private OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			switch (btnId) {
			case R.id.top_left_btn:
				onBackPressed();
				break;
			case R.id.top_right_btn:
				// The owner gets the menu; others just refresh.
				if (isMaster) {
					showMenuDialog();
				} else {
					refreshSwear();
				}
				break;
			case R.id.details_head_image:
				mApp.setRefreshDetailsList(false);
				mApp.setRefreshDetailsProve(false);
				Bundle bundle = new Bundle();
				bundle.putString("sdid", sdid);
				bundle.putString("head_image", headUrl);
				bundle.putString("nick_name", nickName);
				bundle.putBoolean("lizhi", isLizhi);
				bundle.putBoolean("tuzheng", isTuzheng);
				bundle.putBoolean("jiandu", isJiandu);
				bundle.putString("sex", sex);
				bundle.putString("banner", bannerUrl);
				Intent intent = new Intent(SwearDetailsActivity.this, FriendInfoActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;

			case R.id.annouce_succ_btn:
				annouceType = 1;
				httpRequest(SwearDetailsActivity.this, SwearDetailsActivity.this, "Weibo-finish",
						Preferences.getSessionId(SwearDetailsActivity.this), getString(R.string.annoucing), swearId,
						String.valueOf(1));
				break;
			case R.id.annouce_fail_btn:
				showConfiremDialog();
				break;
			// The proof image and the gift bar both open the gift details screen with the stored
			// gift JSON and count.
			case R.id.prove_image:
			case R.id.gift_layout_id:
				Intent i = new Intent(SwearDetailsActivity.this, GiftDetailsActivity.class);
				Bundle b = new Bundle();
				b.putString("swear_id", swearId);
				b.putString("sdid", sdid);
				b.putString("gift_list", mGiftResult);
				b.putInt("gift_count", mGiftCount);
				i.putExtras(b);
				startActivity(i);
				break;
			case R.id.prove_default_image:
				showAddProveImageDialog(0, "");
				break;
			case R.id.comment_layout:
				if (swearId == null || swearId.equals("")) {
					return;
				}
				i = new Intent(SwearDetailsActivity.this, DetailsCommActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				b = new Bundle();
				b.putString("type", "2");
				b.putString("swear_id", swearId);
				b.putString("sdid", sdid);
				i.putExtras(b);
				startActivity(i);
				break;
			}
		}
	};

	/**
	 * Returns a file path for the picked image: content Uris are resolved through the "_data"
	 * column, file Uris give their path, and any other scheme gives "".
	 */
	private String getImagePath(Uri uri) {
		String schemeString = uri.getScheme();
		String img_path = "";
		if (schemeString.equals("content")) {
			String[] proj = { "_data" };
			Cursor actualimagecursor = managedQuery(uri, proj, null, new String[0], null);
			int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow("_data");
			actualimagecursor.moveToFirst();
			img_path = actualimagecursor.getString(actual_image_column_index);
			// The managed cursor is closed by hand only below API 14.
			if (Integer.parseInt(Build.VERSION.SDK) < 14) {
				actualimagecursor.close();
			}
		} else if (schemeString.equals("file")) {
			img_path = uri.getPath();
		}
		return img_path;
	}

	/**
	 * Proof strip click: opens the image browser at the tapped index with the raw proof JSON and
	 * comment and gift data.
	 */
	private OnItemClickListener mItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(SwearDetailsActivity.this, ImageBroswerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("swear_id", swearId);
			bundle.putString("result", mProveResult);
			bundle.putInt("size", mProveArray.size());
			bundle.putInt("current", position);
			bundle.putString("sdid", sdid);
			bundle.putInt("comment_total", mCommentTotal);
			bundle.putInt("gift_count", mGiftCount);
			bundle.putString("gift_list", mGiftResult);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * 按天比较两个日期
	 */
	@SuppressLint("SimpleDateFormat")
	private int dateCompareTo(Date date1, Date date2) {
		// Compares by day only by formatting both dates as yyyy-MM-dd and parsing back to
		// midnight, so 09:30 and 22:15 on the same day give 0; otherwise the sign follows
		// Date.compareTo.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date d1 = null;
		Date d2 = null;
		try {
			df.format(date1);
			df.format(date2);
			d1 = df.parse(df.format(date1));
			d2 = df.parse(df.format(date2));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		d1.compareTo(d2);
		return (int) d1.compareTo(d2);
	}

	/**
	 * Replaces the layout with the minimal deleted-swear header, rebinds the title buttons to
	 * mClickListener and shows the author's nickname and rounded avatar.
	 */
	private void initNullSwear() {
		setContentView(R.layout.null_details_header_layout);
		mLeftBtn = (Button) findViewById(R.id.top_left_btn);
		mRightBtn = (Button) findViewById(R.id.top_right_btn);
		mTitleText = (TextView) findViewById(R.id.top_center_text);
		mTitleText.setText(getTitleName());
		mLeftBtn.setBackgroundResource(R.drawable.back_btn_bg);
		mLeftBtn.setText(getString(R.string.back_string));
		mRightBtn.setBackgroundResource(R.drawable.refresh_right_btn);
		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setOnClickListener(mClickListener);
		mNickText = (TextView) findViewById(R.id.details_nick_name);
		mHeadImage = (ImageView) findViewById(R.id.details_head_image);
		mNickText.setText(nickName);
		aq.id(mHeadImage).image(headUrl, true, true, 0, R.drawable.default_male_head, Utils.getHeadPresetBitmap(this),
				new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						Bitmap output = Utils.roundImage(bm);
						iv.setImageBitmap(output);
					}
				});
	}
}
