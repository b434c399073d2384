/*
 * Shows the signed-in user's profile header (banner, avatar, nickname, sex icon, three badge
 * icons, score) above a pull-to-refresh list that holds either the user's own swear items or the
 * items they supervise, chosen by a slip switch. At creation it logs in or auto-logs in when the
 * network is up, and otherwise renders the page cached in SQLite. Pulls, the refresh image, the
 * filter menu, the switch and onResume all go through mRefreshListener, which starts AsyncTasks
 * that call ConnectionHelper.httpRequest. GetSwearTypeData caches each good response in SQLite,
 * and getDataFromSql reads it back through getSwearFromJson into the list and renders it with
 * initDataForList. The tasks and handlers share the filter strings flag and status, the loading
 * mode type, the page counters, the last-id cursors and the per-state counts. Tapping the header
 * starts a photo pick or capture, then crop, upload and a banner update.
 */
package com.renvanex.swear;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.alarm.Alarms;
import com.renvanex.swear.comm.AnimCommon;
import com.renvanex.swear.comm.BitmapUtils;
import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.CustomToast;
import com.renvanex.swear.comm.DisplayUtil;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SwearDBHelper;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.dialog.SwearCustomDialog;
import com.renvanex.swear.function.SwearJson;
import com.renvanex.swear.group.BaseActivity;
import com.renvanex.swear.provider.SwearOpenHelper;
import com.renvanex.swear.ui.ActionItem;
import com.renvanex.swear.ui.ListItemAdapter;
import com.renvanex.swear.ui.QuickAction;
import com.renvanex.swear.ui.Score_Dialog;
import com.renvanex.swear.ui.SlipButton;
import com.renvanex.swear.ui.listview.PullToRefreshBase;
import com.renvanex.swear.ui.listview.PullToRefreshViewWithScroller;
import com.renvanex.swear.ui.listview.PullToRefreshWithScroller;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPageActivity extends BaseActivity  {
	
	/**
	 * Action ids for the filter popup items; initQuickAction registers them and the popup's item
	 * listener switches on them to pick flag and status.
	 */
	public static final int ID_ALL = 1;
	private static final int ID_PROGRESS = 2;
	private static final int ID_EXPIRED = 3;
	private static final int ID_FINISH = 4;
	public static final int ID_FAIL = 5;
	/**
	 * The LOADING_* values are stored in type: first load and refresh make the result handlers
	 * clear the list before parsing, while LOADING_MORE makes them append and scroll instead of
	 * resetting the spinner.
	 */
	private static final int LOADING_FIRST = 0;
	private static final int LOADING_REFRESH = 1;
	private static final int LOADING_MORE = 2;
	private static final int TOAST_1 = 10;
	private static final int TOAST_2 = 20;
	/**
	 * Drives mRotateAnimation: one 0 to 720 degree turn every 1200 ms at constant speed, repeated
	 * until resetRefresh clears it.
	 */
	static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
	static final int DEFAULT_ROTATION_ANIMATION_DURATION = 1200;
	
	/**
	 * True while the switch is on: the list, tasks, cursors and page counter then work on the
	 * user's own items; false selects the supervised items.
	 */
	private boolean isMySwear;

	private WindowManager.LayoutParams mParams;
	/**
	 * mArrayList holds the user's own items and is the list mAdapter is built with; msupArrayList
	 * holds supervised items, and showAdapter swaps which one the adapter shows.
	 */
	private ArrayList<SwearItem> mArrayList,msupArrayList;
	
	
	ImageView mHeadImage;
	TextView sroreText;
    ImageView sexImage;
	ListView mActualView;
	
	private TextView mNickText,mEmptyText,mTitleText;
	
	PullToRefreshViewWithScroller mListView;
	private View mFirstImage ,mEmptyView;
	private View mHeaderView;
	private WindowManager wm;
	TextView  mMsgTips;
	private ListItemAdapter mAdapter;
	private CustomToast mToast;	
	private ImageView mlzImageView,mtzImageView,mjdImageView,mRefreshImage;
	/**
	 * Cursors for the next page: lastId is sent by GetSwearTypeData on load-more, and an empty
	 * suplastId tells onPullUpRefresh that the supervised list has no more pages.
	 */
	private String lastId = "", suplastId = "";
	private ImageView bannerImage;
	
	/* 相关数量 */
	private int total, ogoing, expired, finished, failed;
	
	private LinearLayout mCenterLayout;
	private ImageView mCenterImage,mRightBtn;
	
	QuickAction quickAction;
	private boolean isQuickShow = false;
    private Dialog dialog;
    private Uri mPhotoUri;
    private String saveImgPath;
    /*上拉 下拉刷新*/
    PullToRefreshWithScroller.OnRefreshListener mRefreshListener;
    /**
     * One of the LOADING_* values, written before each request so the result handlers and
     * initDataForList know whether to clear, append or scroll.
     */
    private int type;
    LinearLayout myScoreLayout;
    private SharedPreferences spf;
    
    private TextView mSupEmptyText;
    private ImageView NoSwearImage;
    private SlipButton switchBtn;
    private int score,earn_score;
    AQuery aq;
    private PopupWindow mWindow;
    private Dialog mSupDialog;
    /**
     * Filter sent with every list request: flag "1" is in progress and "2" is expired, status "1"
     * is completed and "-1" is failed, and both empty means all items.
     */
    private String flag = "",status="";
    /**
     * Page counters: onPullDownRefresh resets them to 1 and load-more increments them; swearpage
     * also keys the SQLite cache row read by getDataFromSql.
     */
    private int swearpage  = 1,suppage = 1;
    private SwearApplication mApp;
    private Matrix mHeaderImageMatrix;
    private Animation mRotateAnimation;
    
    SwearOpenHelper openHelper;
    private SQLiteDatabase db;
    private ActionItem allItem,pgItem,expItem, finiItem, failItem;
	
	/**
	 * Keeps the header in step with stored profile values by reacting to individual preference
	 * keys as other screens write them.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			if ("nick_name".equals(key)) {
				mNickText.setText(Preferences.getNickName(MyPageActivity.this));
			}else if ("head_image_url".equals(key)) {
				// The old avatar bitmap is recycled through AQuery before the new URL loads, with
				// the default male head as fallback and preset; the last argument rounds the
				// corners by three density-scaled pixels.
				final String url = Preferences.getHeadImageUrl(MyPageActivity.this);
				aq.recycle(findViewById(R.id.user_head_image));
				Bitmap preset = BitmapFactory.decodeResource(getResources(), R.drawable.default_male_head);
				aq.id(R.id.user_head_image).image(url, true, true, 0, R.drawable.default_male_head, preset, 0, 0, (int)(3 * SwearApplication.PIXEL_DENSITY));			
			}else if("msg_count".equals(key)) {
				int count = Preferences.getMessageCount(MyPageActivity.this);
				// A count of 0 hides the badge; any other count shows it as plain digits.
				if (count == 0) {
					mMsgTips.setVisibility(View.GONE);
				}else {
					mMsgTips.setVisibility(View.VISIBLE);	
					mMsgTips.setText(String.valueOf(count));
				}		
			}else if("sex".equals(key)) {
            	String account_type = Preferences.getSexNum(MyPageActivity.this);
                 // Only "2" picks the female icon here, while initMainLayout picks the male icon
                 // only for "1", so other values show different icons on the two paths.
                 if (account_type.equals("2")) {
                     sexImage.setImageResource(R.drawable.user_female_icon);
                 }else {
                     sexImage.setImageResource(R.drawable.user_male_icon);
                 } 		
			}

		}
	};
	/**
	 * Shared by the message button, the supervision hint, the title area, the avatar and the score
	 * row; the case is chosen by the clicked view's id.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int btnId = v.getId();
			switch (btnId) {		
			
			case R.id.top_right_btn:
				Intent intent = new Intent(MyPageActivity.this,MsgGroupActivity.class);
				// The push animations are recorded before the message screen starts.
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
				MyPageActivity.this.startActivity(intent);
				break;
			case R.id.sup_desc:
				showBeSupDialog();
				break;
				
			case R.id.center_layout:				
				// Flips the arrow between down and up, then anchors the popup under the title; the
				// popup's dismiss listener puts the arrow back to down.
				if (isQuickShow) {
					isQuickShow = false;
					mCenterImage.setImageResource(R.drawable.down_arrow);
				}else {
					isQuickShow = true;
					mCenterImage.setImageResource(R.drawable.up_arrow);
				}					
				quickAction.show(mTitleText);				
				break;
			case R.id.user_head_image:
				startActivity(new Intent(MyPageActivity.this, UserInfoActivity.class));
				break;
			
			case R.id.score_layout:
				startActivity(new Intent(MyPageActivity.this, ScoreHistoryActivity.class));
				break;
				
			default:
				break;
			}
			
		}
	}; 
	
	
    /**
     * Marks the page as needing a load, so the first onResume runs a pull-down refresh, and stores
     * the screen density and size in DisplayUtil before the layout is built; setEmptyView later
     * reads the height and dip2px from there.
     */
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mApp = (SwearApplication) getApplication();
    	mApp.setMyPageRefresh(true);
    	openHelper = SwearOpenHelper.getInstance(this);    
    	//获取屏幕分辨率    	
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	DisplayUtil.setDensity(dm.density);
    	DisplayUtil.setScaledDensity(dm.scaledDensity);
    	DisplayUtil.setWinSize(dm.widthPixels, dm.heightPixels);
        setContentView(R.layout.mypage_layout);        
        initMainLayout();      
    }
    
    /**
     * Frame-animation drawables are started directly; any other drawable is spun by the infinite
     * rotate animation.
     */
    private void setRefreshing() {
    	if (mRefreshImage.getDrawable() instanceof AnimationDrawable) {
    		((AnimationDrawable) mRefreshImage.getDrawable()).start();
    	}else {
			mRefreshImage.startAnimation(mRotateAnimation);			
		}
    	
	}
    
    /**
     * Mirror of setRefreshing: a rotating image also gets its matrix reset, because with
     * ScaleType.MATRIX the image otherwise keeps the last rotation frame.
     */
    private void resetRefresh() {
    	if (mRefreshImage.getDrawable() instanceof AnimationDrawable) {
    		((AnimationDrawable) mRefreshImage.getDrawable()).stop();
    	}else {
			mRefreshImage.clearAnimation();
			mHeaderImageMatrix.reset();
			mRefreshImage.setImageMatrix(mHeaderImageMatrix);
		}
    	
	}
	
	/**
	 * Builds the header, wires every listener, then either logs in or shows the cached page; the
	 * header is added to the ListView before setAdapter runs at the end, the order ListView
	 * requires for header views.
	 */
	protected void initMainLayout() {
		MobclickAgent.onError(this);		
		isMySwear = true;	
		mHeaderView = View.inflate(this, R.layout.user_header_view, null);		
		mlzImageView = (ImageView) mHeaderView.findViewById(R.id.user_lizhi_pic);
		mtzImageView = (ImageView) mHeaderView.findViewById(R.id.user_tuzheng_pic);
		mjdImageView = (ImageView) mHeaderView.findViewById(R.id.user_jiandu_pic);
		mToast = new CustomToast(this);
		mRefreshImage = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);		
		mRefreshImage.setScaleType(ScaleType.MATRIX);
		mHeaderImageMatrix = new Matrix();
		mRefreshImage.setImageMatrix(mHeaderImageMatrix);
		// Rotates about the image centre, two full turns per 1200 ms cycle.
		mRotateAnimation = new RotateAnimation(0,720,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);		
		mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
		mRotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);
		aq = new AQuery(this);
		mCenterLayout = (LinearLayout) findViewById(R.id.center_layout);
		mCenterLayout.setOnClickListener(mClickListener);		
		mCenterImage = (ImageView) findViewById(R.id.top_center_image);
		mCenterImage.setImageResource(R.drawable.down_arrow);

		quickAction = new QuickAction(this, 1);
		mArrayList = new ArrayList<SwearItem>();
		msupArrayList = new ArrayList<SwearItem>();
		mAdapter = new ListItemAdapter(MyPageActivity.this, mArrayList, true);

		String imageUrl = Preferences.getHeadImageUrl(this);		
		String bannerUrl = Preferences.getUserBanner(this);
		boolean isLizhi = Preferences.getTalent(this, "lizhi");
		boolean isTuzheng = Preferences.getTalent(this, "tuzheng");
		boolean isJiandu = Preferences.getTalent(this, "jiandu");
        /*初始化背景图片*/
        bannerImage = (ImageView) mHeaderView.findViewById(R.id.user_head_banner);
        bannerImage.setScaleType(ScaleType.CENTER_CROP);
        // The bundled background is shown at once; when a banner URL is stored, AQuery downloads
        // it at screen width with the same bundled image as fallback and preset.
        Bitmap bitmap = BitmapUtils.readBitmap(MyPageActivity.this, R.drawable.default_user_bg);
        bannerImage.setImageBitmap(bitmap);
        final int width = getWindowManager().getDefaultDisplay().getWidth();
		if (bannerUrl != null && !bannerUrl.equals("")) {
			aq.id(bannerImage).image(bannerUrl, true, true, width, R.drawable.default_user_bg, BitmapUtils.readBitmap(MyPageActivity.this, R.drawable.default_user_bg), new BitmapAjaxCallback() {

				protected void callback(String url, ImageView iv,
						Bitmap bm, AjaxStatus status) {
					// Bitmaps that fit inside the screen width and a 160 dp height are shown
					// unscaled; larger ones are rescaled to the full screen width.
					if (bm == null) {
						return;
					}
					iv.setScaleType(ScaleType.CENTER);
					int width = getWindowManager().getDefaultDisplay().getWidth();
					int height = (int) (160 * SwearApplication.PIXEL_DENSITY);
					Bitmap bitmap = null;
					int bmWidth = bm.getWidth();
					int bmHeight = bm.getHeight();	
					if (bmWidth <= width && bmHeight <= height) {
						iv.setImageBitmap(bm);
					}else {
						if (bmWidth > width){	
							// Wider than the screen: the height is divided by the same ratio,
							// keeping the aspect; e.g. 720 px screen, 1440x600 bitmap gives ratio
							// 2.0 and a 720x300 result.
							double i = bmWidth * 1.0 /width;
							int h = (int) Math.floor(bmHeight / i);
							bitmap = Bitmap.createScaledBitmap(bm, width, h, false);
						}else {
							// Narrower but too tall: the ratio is screen over bitmap width; e.g.
							// 720 px screen and a 360x400 bitmap give ratio 2.0, so floor(400 /
							// 2.0) = 200 and a 720x200 result.
							double i = width * 1.0 / bmWidth;
							int h = (int) Math.floor(bmHeight / i);
							bitmap = Bitmap.createScaledBitmap(bm, width, h, false);
						}
						   
						if (null != bitmap) {
							iv.setImageBitmap(bitmap);
						}else {
							iv.setImageBitmap(bm);
						}
					}
				}
			});
		}else {
			bannerImage.setScaleType(ScaleType.CENTER_CROP);
		}
		// The three badge icons follow the talent flags stored by the last login.
		if (isLizhi) {
			mlzImageView.setVisibility(View.VISIBLE);
		}else {
			mlzImageView.setVisibility(View.GONE);
		}
		if (isTuzheng) {
			mtzImageView.setVisibility(View.VISIBLE);
		}else {
			mtzImageView.setVisibility(View.GONE);
		}
        if (isJiandu) {
			mjdImageView.setVisibility(View.VISIBLE);
		}else {
			mjdImageView.setVisibility(View.GONE);
		}
        mRightBtn = (ImageView) findViewById(R.id.top_right_btn);
		mTitleText = (TextView) findViewById(R.id.top_center_text);
		mTitleText.setText(R.string.all_str);	
		
		/*头像图片*/		
		mHeadImage = (ImageView) mHeaderView.findViewById(R.id.user_head_image);     
		
		sexImage = (ImageView) mHeaderView.findViewById(R.id.user_info_sex_image);
    	String sex = Preferences.getSexNum(MyPageActivity.this);
        // "1" shows the male icon; every other value, empty included, shows the female icon.
        if (sex.equals("1")) {
            sexImage.setImageResource(R.drawable.user_male_icon);
        }else {
            sexImage.setImageResource(R.drawable.user_female_icon);
        }		
		// Without a stored avatar URL, the bundled head matching the sex value is used.
		if(!imageUrl.equals("")) {
			aq.id(mHeadImage).image(imageUrl, true, true, 0, R.drawable.default_male_head, Utils.getHeadPresetBitmap(this), 0, 0, (int) (3 * SwearApplication.PIXEL_DENSITY));
		}else{
			if (sex.equals("1")) {
				mHeadImage.setImageResource(R.drawable.default_male_head);
			}else {
	            mHeadImage.setImageResource(R.drawable.default_female_head);
			}
		}		
		myScoreLayout = (LinearLayout) mHeaderView.findViewById(R.id.score_layout);
		myScoreLayout.setOnClickListener(mClickListener);
		mHeadImage.setOnClickListener(mClickListener);
		mNickText = (TextView) mHeaderView.findViewById(R.id.user_nick_name);
		sroreText = (TextView) mHeaderView.findViewById(R.id.scrore_text);
		
		String nick = Preferences.getNickName(this);

		mNickText.setText(nick);

		mMsgTips = (TextView) findViewById(R.id.msg_count_tips);

		mListView = (PullToRefreshViewWithScroller) findViewById(R.id.swear_list);

		// The header goes both to the pull-to-refresh wrapper and into the ListView as position 0,
		// so every item position in the click handlers is one past its index in the data list.
		mListView.setmHeaderView(mHeaderView);
		mActualView = mListView.getRefreshableView();
		mActualView.addHeaderView(mHeaderView);
	      
		
		// Single entry point for reloads, shared by pull gestures, the refresh image, the filter
		// menu, the switch and onResume.
		mRefreshListener = new PullToRefreshWithScroller.OnRefreshListener() {
			
			@Override
			public void onPullDownRefresh() {
				// Set before any task starts, so the result handlers clear the lists instead of
				// appending.
				type = LOADING_REFRESH;
				if (isNetWorkConnecting(MyPageActivity.this)) {
					setRefreshing();
					if (isMySwear) {
						// Own mode restarts at page 1 and fetches both the per-state counts and
						// the first page, sent with an empty cursor.
						swearpage = 1;
						new GetSwearCountAsyn().execute();					
						new GetSwearTypeData().execute(Preferences.getSdid(MyPageActivity.this), "", flag, status);
					}else {
						// Supervised mode also starts at page 1, and its empty cursor asks the
						// server for the first page.
						suppage = 1;
						new GetSwearSupData().execute("", flag, status);
					}
					
				}else {							
					// Offline: the spinner is stopped, and in own mode the cached page for the
					// current swearpage is shown.
					mToast.show(TOAST_1,getString(R.string.network_is_not_connecting));
					if (mListView != null) {	
						mListView.onRefreshComplete();
					}
					if (isMySwear) {
						getDataFromSql();
					}
					
				}
				// The footer goes back to the "pull to load more" text, since a refresh reopens
				// paging.
				mListView.setLastFootballView(getString(R.string.pull_to_load_more), PullToRefreshBase.Mode.BOTH, false);
			}
			
			@Override
			public void onPullUpRefresh() {	
				
				// LOADING_MORE makes the handlers append the next page.
				type = LOADING_MORE;
				mListView.setRefreshing();
				if (isNetWorkConnecting(MyPageActivity.this)) {
					if (isMySwear) {
						// Own mode stops paging once the loaded count reaches the total from
						// GetSwearCountAsyn; e.g. with total 45, 40 loaded items fetch the next
						// page, and 45 show the last-page footer.
						if (mArrayList.size() < total) {
							swearpage++;
							new GetSwearTypeData().execute(Preferences.getSdid(MyPageActivity.this), lastId, flag, status);
						}else {
							mListView.setLastFootballView(getString(R.string.pull_to_refresh_last), PullToRefreshBase.Mode.BOTH, true);
							mListView.onRefreshComplete();
						}
					}else {
						// An empty supervised cursor means the previous response had no further
						// page.
						if (suplastId == null || suplastId.equals("")) {
							mListView.setLastFootballView(getString(R.string.pull_to_refresh_last), PullToRefreshBase.Mode.BOTH, true);
							mListView.onRefreshComplete();
						}else {
							suppage ++;
							new GetSwearSupData().execute(suplastId, flag, status);
						}
					}
					
				}else {
					mToast.show(TOAST_1,getString(R.string.network_is_not_connecting));
					if (mListView != null) {
						mListView.setLastFootballView(getString(R.string.pull_to_refresh_last), PullToRefreshBase.Mode.BOTH, true);
						mListView.onRefreshComplete();						
					}
					// Even offline the page counter advances, so getDataFromSql reads the next
					// cached page in own mode.
					swearpage++;
					if (isMySwear) {
						getDataFromSql();
					}
				}
			}
		};
		// Tapping the refresh image in the header behaves exactly like a pull-down.
		mRefreshImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mRefreshListener.onPullDownRefresh();
				
			}
		});
		mListView.setOnRefreshListener(mRefreshListener);
		
		// Reaching the last row triggers the same path as a pull-up.
		mListView.setOnLastItemVisibleListener(new PullToRefreshWithScroller.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				mRefreshListener.onPullUpRefresh();						
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Header rows report id -1 through the ListView's header wrapper adapter, so
				// tapping the header opens the banner photo chooser: choice 0 is the camera
				// (request 1) and choice 1 the gallery (request 0).
				if (arg3 == -1) {
					dialog = new AlertDialog.Builder(MyPageActivity.this).setItems(R.array.choose_photo, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(intent, 1);
							}else if (which == 1 ) {
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								startActivityForResult(intent, 0);
							}
							
						}
					}).create();
					dialog.show();
				}else {					
					
					SwearItem item;
					if (isMySwear) {
						// Subtracting one skips the header row at position 0.
						item = mArrayList.get(arg2 - 1);
					}else {
						item = msupArrayList.get(arg2-1);
					}
					Intent intent = new Intent(MyPageActivity.this, SwearDetailsActivity.class);		
					Bundle bundle = new Bundle();
					if (item != null) {
						bundle.putString("sdid", item.sdid);
						bundle.putString("head_iamge", item.headImage);
						bundle.putString("nick_name", item.nickName);
						bundle.putString("swear_id", item.id);
						bundle.putInt("punch", item.punchType);
						bundle.putString("swear_image", item.attachImage);
						bundle.putString("sex", item.sex);
						bundle.putString("swear_image_360", item.attachImage360);
						// Items with isDelete 2 pass the admin-deleted notice to the details
						// screen instead of their content.
						if (item.isDelete == 2) {
							bundle.putString("swear_content", getString(R.string.swear_delete_by_admin));
						}else {
							bundle.putString("swear_content", item.content);						
						}
						bundle.putSerializable("topic", item.topicMap);
						bundle.putString("punish", item.punish);
						bundle.putLong("swear_time", item.ctime);
						bundle.putInt("status", item.status);
						bundle.putInt("flag", item.flag);
						bundle.putLong("ntime", item.ntime);
						bundle.putLong("etime", item.etime);
						bundle.putInt("is_delete", item.isDelete);
					}
					
					intent.putExtras(bundle);
					startActivity(intent);
				}					
				
			}
		});
		
		mActualView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Only own items, and never the header, open the operation dialog; the event is
				// consumed either way so no click follows the long press.
				if(isMySwear && arg3 != -1) {
					final int p = arg2 - 1;
					showOperaDialog(p);
					return true;
				}else {
					return true;
				}					
			}
		});
		
		mRightBtn.setOnClickListener(mClickListener);				
		
				
		// The empty-state view is inflated once and attached as a list footer by setEmptyView when
		// a list is empty.
		mEmptyView = View.inflate(this, R.layout.mypage_empty_layout, null);
		mEmptyText = (TextView) mEmptyView.findViewById(R.id.empty_text);
		mSupEmptyText = (TextView) mEmptyView.findViewById(R.id.sup_desc);
		NoSwearImage = (ImageView) mEmptyView.findViewById(R.id.first_prove_image);
		mSupEmptyText.setOnClickListener(mClickListener);
		
		/* 自动登陆 */
		if (isNetWorkConnecting(MyPageActivity.this)) {
		    String email = Preferences.getEmail(MyPageActivity.this);
	        String pass = Preferences.getPass(MyPageActivity.this);
	        String autoKey = Preferences.getAutoKey(MyPageActivity.this);
	        if (!email.equals("") && !pass.equals("")) {
	            new LoginAsynTask().execute(email, pass);
	        }else {
	            new AutoLoginAsynTask().execute(autoKey);
	        }	
		}else {
			mToast.show(TOAST_1, getString(R.string.network_is_not_connecting));
			/* 无网络处理 */
			getDataFromSql();		
		} 
		
		// Turns a filter choice into a title and the flag/status pair, then reloads through the
		// pull-down path; "1" means in progress when sent as flag but completed when sent as
		// status.
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			public void onItemClick(QuickAction source , int pos, int actionId) {
				final String all = getString(R.string.all_str);
				final String pro = getString(R.string.progressing_str);
				final String ext = getString(R.string.expired_str);
				final String cmp = getString(R.string.completed_str);
				final String fal = getString(R.string.failure_str);
				final String flag_all = "";
				final String flag_pro = "1";
				final String flag_expire = "2";
				final String flag_complete = "1";
				final String flag_fail = "-1";
				type = LOADING_REFRESH;
				String s = "";
				switch (actionId) {
				case ID_ALL:
					// Counts are appended to the title only while the switch is on, because the
					// counts describe the user's own items.
					if (switchBtn.getSwitchState()) {
						s = all + "(" + total + ")";
					}else {
						s = all;
					}
					mTitleText.setText(s);
					flag = flag_all;
					status = "";
					break;
				case ID_PROGRESS:
					if (switchBtn.getSwitchState()) {
						s = pro + "(" + ogoing + ")";
					}else {
						s = pro;
					}
					mTitleText.setText(s);
					flag = flag_pro;
					status = "";
					break;
				case ID_EXPIRED:
					if (switchBtn.getSwitchState()) {
						s = ext + "(" + expired + ")";
					}else {
						s = ext;
					}
					mTitleText.setText(s);
					flag = flag_expire;
					status = "";
					break;
				case ID_FINISH:
					if (switchBtn.getSwitchState()) {
						s = cmp + "(" + finished + ")";
					}else {
						s = cmp;
					}
					mTitleText.setText(s);
					status = flag_complete;
					flag = "";
					break;
				case ID_FAIL:
					if (switchBtn.getSwitchState()) {
						s = fal + "(" + failed + ")";
					}else {
						s = fal;
					}
					mTitleText.setText(s);
					status = flag_fail;
					flag = "";
					break;

				default:
					break;
				}				
				isQuickShow = false;
				mCenterImage.setImageResource(R.drawable.down_arrow);
				mRefreshListener.onPullDownRefresh();
			}		
		});
		
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {	
			public void onDismiss() {
				isQuickShow = false;
				mCenterImage.setImageResource(R.drawable.down_arrow);		
			}
		});
		
		// Adds the five filter entries, each only once.
		initQuickAction();
		
		/* 注册偏好设置变化监听器 */
		spf = getSharedPreferences("swear_info", Context.MODE_PRIVATE);
		spf.registerOnSharedPreferenceChangeListener(listener);
		
		switchBtn = (SlipButton) findViewById(R.id.main_myslipswitch);		
		switchBtn.setImageResource(R.drawable.switch_bg, R.drawable.switch_btn); 
		// Starts on, matching isMySwear being set to true above.
		switchBtn.setSwitchState(true);
		switchBtn.setOnSwitchListener(new SlipButton.OnSwitchListener() {
			
			@Override
			public void onSwitched(boolean isSwitchOn) {
				isMySwear = isSwitchOn;
				final String all = getString(R.string.all_str);
				// Any empty-state footer from the other list is removed first, so it does not
				// linger under fresh data.
				if (mActualView.getFooterViewsCount() != 0) {
					mActualView.removeFooterView(mEmptyView);
				}
				if (isMySwear) {
					mTitleText.setText(all + "(" + total + ")");
					mRefreshListener.onPullDownRefresh();
					showAdapter();
				}else {
					mTitleText.setText(all);
					mRefreshListener.onPullDownRefresh();
					showAdapter();
				}				
			}			
		});
		// Set after addHeaderView above, the order ListView needs for the header to show.
		mActualView.setAdapter(mAdapter);
				
		
	}

	/**
	 * Handles the three banner steps, only on RESULT_OK: request 0 is a gallery pick returning a
	 * URI, request 1 is a camera thumbnail read from the "data" extra, and request 2 is the
	 * cropped file, which is uploaded.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
	        Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The photo chooser dialog is closed whether or not a photo came back.
	    if (dialog != null ) {
	        dialog.dismiss();
	    }
	    if (resultCode == RESULT_OK) {	    	
	        switch (requestCode) {
	        case 0:
		        mPhotoUri = data.getData();	
		        if (Utils.isSdcardExit()) {
		            doCrop();
		        }else {
		            Utils.showCustomToast(MyPageActivity.this, getString(R.string.please_enter_sdcard));
		        }
		        break;
	        case 1:
	        	Bitmap mBitmap = (Bitmap) data.getParcelableExtra("data");	  
	    		// The camera thumbnail is written to the media store, named by the current time,
	    		// to get a URI the crop screen can open.
	    		mPhotoUri = Uri.parse(Utils.insertImage(mBitmap, System.currentTimeMillis() + ".jpg", MyPageActivity.this));
				  if (Utils.isSdcardExit()) {
			            doCrop();
			        }else {
			            Utils.showCustomToast(MyPageActivity.this, getString(R.string.please_enter_sdcard));
			        }
		        break;
	        case 2:
	        	// Must match the output file handed to the crop screen in doCrop.
	        	saveImgPath = "/mnt/sdcard/temp.jpg";
	        	new UploadTask().execute("upload",Preferences.getSdid(MyPageActivity.this),saveImgPath);
	        	break;
	        }    
	    }

	}
	/**
	 * Asks CropImageActivity for a square 1000x1000 crop of mPhotoUri, written to the temp file
	 * that onActivityResult then uploads under request 2.
	 */
	private void doCrop() {
		Intent intent = new Intent(this, CropImageActivity.class);
		intent.setType("image/*");
		intent.setData(mPhotoUri);
		intent.putExtra("outputX", 1000);
		intent.putExtra("outputY", 1000);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("output", Uri.fromFile(new File("/mnt/sdcard/temp.jpg")));
		startActivityForResult(intent, 2);     
	}
	
	/**
	 * Each entry is added only while its field is still null, so calling this again adds no
	 * duplicates; the order of the blocks sets the menu order.
	 */
	private void initQuickAction() {
		if (allItem == null) {
			allItem = new ActionItem(ID_ALL, getString(R.string.all_str));
			allItem.setSticky(false);
			quickAction.addActionItem(allItem);
		}
		
		if (pgItem == null) {
			pgItem = new ActionItem(ID_PROGRESS, getString(R.string.progressing_str));
			pgItem.setSticky(false);
			quickAction.addActionItem(pgItem);
		}
		
		if (expItem == null) {
			expItem = new ActionItem(ID_EXPIRED, getString(R.string.expired_str));
			expItem.setSticky(false);
			quickAction.addActionItem(expItem);
		}
		
		if (finiItem == null) {
			finiItem = new ActionItem(ID_FINISH, getString(R.string.completed_str));
			finiItem.setSticky(false);
			quickAction.addActionItem(finiItem);
		}
		
		if (failItem == null) {
			failItem = new ActionItem(ID_FAIL, getString(R.string.failure_str));
			failItem.setSticky(false);
			quickAction.addActionItem(failItem);
		}

	}	
	
	
	/**
	 * Undoes what this activity registered or scheduled: the preference listener, the database
	 * helper, the exit timer, and any pending score animation runnable or popup message.
	 */
	@Override
	protected void onDestroy() {		
		spf.unregisterOnSharedPreferenceChangeListener(listener);
		if (openHelper != null) {
			openHelper.close();
		}
		mExitTimer.cancel();
		mAnimHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	/**
	 * Handles three app broadcasts while the activity is started: show an image full screen,
	 * refresh the message badge, and open the profile of a supervised item's author.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.renvanex.swear.ShowImageAction")) {
				
				Bundle bundle = intent.getExtras();
				if (bundle == null) {
					return;
				}
				String imageUrl = bundle.getString("img_url");
				String imageUrl360 = bundle.getString("img_url_360");
				Intent i = new Intent(MyPageActivity.this, ShowImageActivity.class);
				Bundle b = new Bundle();
				// The broadcast carries relative image paths, so the image host prefix is added
				// before the viewer opens.
				b.putString("img_url", "http://pic.app.example" + imageUrl);
				b.putString("img_url_360", "http://pic.app.example" + imageUrl360);
				i.putExtras(b);
				startActivity(i);
			}else if(intent.getAction().equals("com.renvanex.swear.UpdateMsgTips")) {
				int count = Preferences.getMessageCount(MyPageActivity.this);
				int chatCount = Preferences.getMessageElseCount(MyPageActivity.this);
				Boolean isShow = Preferences.getChatReminder(MyPageActivity.this);
				// With the chat reminder on, the badge shows the message count; otherwise it shows
				// the other message count. Zero hides it either way.
				if (isShow) {
					if (count == 0) {
						mMsgTips.setVisibility(View.GONE);
					}else {
						mMsgTips.setVisibility(View.VISIBLE);	
						mMsgTips.setText(String.valueOf(count));
					}
				}else {
					if (chatCount == 0) {
						mMsgTips.setVisibility(View.GONE);
					}else {
						mMsgTips.setVisibility(View.VISIBLE);	
						mMsgTips.setText(String.valueOf(chatCount));
					}
				}

			}else if(intent.getAction().equals("com.renvanex.swear.ClickImageAction")) {
				Bundle bundle = intent.getExtras();
				Bundle b = new Bundle();
				Intent i = new Intent();
				int p  = 0;
				if (bundle != null) {
					p = bundle.getInt("position");
				}
				// Positions outside the supervised list are ignored, since this action always
				// indexes msupArrayList.
				if (p < 0 || p >= msupArrayList.size()) {
					return;
				}
				SwearItem item = msupArrayList.get(p);					
				b.putString("sdid", item.sdid);
				b.putString("head_image", item.headImage);
				b.putString("nick_name", item.nickName);
				b.putBoolean("lizhi", item.isLizhi);
				b.putBoolean("tuzheng", item.isTuzheng);
				b.putBoolean("jiandu", item.isJiandu);				
				i.setClass(MyPageActivity.this, FriendInfoActivity.class);
				i.putExtras(b);
				startActivity(i);
			}

		}
	};

	private IntentFilter mIntentFilter;	
	/**
	 * The receiver is registered here and removed in onStop, so broadcasts are only handled while
	 * the activity is visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.renvanex.swear.ShowImageAction");
		mIntentFilter.addAction("com.renvanex.swear.UpdateMsgTips");
		mIntentFilter.addAction("com.renvanex.swear.ClickImageAction");
		registerReceiver(mReceiver, mIntentFilter);		
	}
	@Override
	protected void onStop() {
		super.onStop();		
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Offers the operations for the long-pressed item; p is already an index into mArrayList, and
	 * only choice 0, delete, has an action.
	 */
	private void showOperaDialog(final int p) {
		AlertDialog dialog = new AlertDialog.Builder(MyPageActivity.this).setTitle(R.string.swear_str)
			.setItems(R.array.choose_opera, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					switch (which) {
					case 0:
						showDeleteDialog(p);
						dialog.dismiss();
					default:
						break;
					}
					
				}
			}).create();
		dialog.show();
		
	}
	
	/**
	 * The left button confirms: it closes the dialog, then starts the delete task when online or
	 * shows the no-network tip; the right button has no action of its own here.
	 */
	private void showDeleteDialog(final int p) {		
		final SwearCustomDialog mCustomDialog = new SwearCustomDialog(this);
		mCustomDialog.setOnDialogButtonClickListener(new SwearCustomDialog.OnDialogButtonClickListener() {			
			@Override
			public void onRightClick() {
				
			}			
			@Override
			public void onLeftClick() {				
				mCustomDialog.dismiss();
				if (isNetWorkConnecting(MyPageActivity.this)) {					
					new DelateAsynTask().execute(p);					
				}else {
					Utils.showNoNetWorkTips(MyPageActivity.this);
				}
			}
		});
		AlertDialog mDialog = mCustomDialog.getCustomDialog(R.string.delete_swear_confirm, R.string.sure_text, R.string.cancle);
		mDialog.show();
	}
	/**
	 * Deletes mArrayList item p on the server using the session id; onPreExecute opens a progress
	 * dialog first, and onPostExecute closes it at the end.
	 */
	private class DelateAsynTask extends AsyncTask<Integer, Void, String> {
		private int p;
		private String id;
		
		@Override
		protected String doInBackground(Integer... params) {
			p = params[0];
			// The item id is captured here so the alarm for the same item can be removed after the
			// list row is gone.
			id = mArrayList.get(p).id;
			ConnectionHelper conn = ConnectionHelper.getInstance();
			String result = conn.httpRequest(MyPageActivity.this, "Weibo-delete", Preferences.getSessionId(MyPageActivity.this), id);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A result of "102" gets the timeout toast; null or "network_error" gets the offline
			// toast; anything else is parsed as JSON.
			if (result != null && result.equals(String.valueOf(102))) {
				mToast.show(TOAST_2, getString(R.string.network_is_timeout));
			}else if(result == null || result.equals("network_error")){
				mToast.show(TOAST_2,getString(R.string.network_is_not_connecting));
			}else {
				JSONObject resultJson;
				int resultCode;
				try {
					resultJson = new JSONObject(result);
					resultCode = resultJson.optInt("code");
					if (resultCode == 0) {
						Utils.showCustomToast(MyPageActivity.this, getString(R.string.delete_succ));
						// A local alarm exists only for items with a non-zero alarmTime, so only
						// those are removed.
						if (mArrayList.get(p).alarmTime != 0) {
							Alarms.deleteAlarmById(MyPageActivity.this, id);
						}
						mArrayList.remove(p);
						mAdapter.notifyDataSetChanged();
						// Deleting the last item switches the list to its empty-state footer.
						if (mArrayList.size() == 0) {
							setEmptyView();
						}
						
					}else {
						Utils.showCustomToast(MyPageActivity.this, getString(R.string.delete_fail));
					}
				} catch (JSONException e) {				
					e.printStackTrace();
				}
				
				
			}
			if (toast!=null) {
				if (toast.isShowing()) {
					toast.dismiss();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tipsDialog(MyPageActivity.this, getString(R.string.deleting_str), false);
		}
	}
	
	/**
	 * Reloads when the application-wide refresh flag is set, shows any pending score rewards once
	 * each, and refreshes the message badge and score text.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		if (mApp.isMyPageRefresh()) {
			type = LOADING_FIRST;
			mRefreshListener.onPullDownRefresh();
		}
		
        if (CommParam.Else_Earn_Score != 0) {
        	final int score = CommParam.Else_Earn_Score;
        	// The one-second delay lets the screen finish appearing before the popup shows; the
        	// global is zeroed right away so the reward shows once.
        	mAnimHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showScoreAnim(score);
				}
			}, 1000);
    		CommParam.Else_Earn_Score = 0;
        }
        
        if (CommParam.Login_Earn_Score != 0) {
        	// The login reward dialog is built on the parent activity, then the global is zeroed
        	// so it appears once.
        	Score_Dialog scoDialog = new Score_Dialog(this.getParent());
        	scoDialog.setContent(getString(R.string.login_score), "+" + CommParam.Login_Earn_Score);
        	scoDialog.show();
        	CommParam.Login_Earn_Score = 0; 
        }

        if (CommParam.Register_Earn_Score != 0) {
        	Score_Dialog scoDialog = new Score_Dialog(this);
        	scoDialog.setContent(getString(R.string.register_score), "+" + CommParam.Register_Earn_Score);
        	scoDialog.show();
        	CommParam.Register_Earn_Score = 0; 
        }

		int count = Preferences.getMessageCount(MyPageActivity.this);
		int chatCount = Preferences.getMessageElseCount(MyPageActivity.this);
		Boolean isShow = Preferences.getChatReminder(MyPageActivity.this);
		if (isShow) {
			if (count == 0) {
				mMsgTips.setVisibility(View.GONE);
			}else {
				mMsgTips.setVisibility(View.VISIBLE);	
				mMsgTips.setText(String.valueOf(count));
			}
		}else {
			if (chatCount == 0) {
				mMsgTips.setVisibility(View.GONE);
			}else {
				mMsgTips.setVisibility(View.VISIBLE);	
				mMsgTips.setText(String.valueOf(chatCount));
			}
		}			
		
		// Appending the score into a StringBuilder passes text, not an int, which TextView.setText
		// would treat as a resource id.
		sroreText.setText(new StringBuilder().append(CommParam.Score));
		
	}
    
    /**
     * Shows a centred popup with the score change, e.g. 5 as "+5", -3 as "-3" and 0 as "0"; a
     * one-second upward animation holds its end state, and its end message makes mAnimHandler
     * close the popup.
     */
    private void showScoreAnim(int else_Earn_Score) {
    	View mAnimView = View.inflate(this, R.layout.add_score_layout, null);
    	LinearLayout layout = (LinearLayout) mAnimView.findViewById(R.id.anim_layout);
    	TextView scoreText = (TextView) mAnimView.findViewById(R.id.score_text);
    	scoreText.setText((else_Earn_Score > 0 ? "+" + else_Earn_Score : "" + else_Earn_Score));
    	mWindow = new PopupWindow(this);
    	mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    	mWindow.setHeight(500);
    	// 0xFFFFFF has a zero alpha byte, so the popup background is fully transparent.
    	mWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
    	mWindow.setContentView(mAnimView);
    	AnimationSet mAnimSet = new AnimationSet(true);    	
    	Animation anim = AnimationUtils.loadAnimation(this, R.anim.up_anim);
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
    	
    	mWindow.showAtLocation((View) findViewById(R.id.mypage_layout_id), Gravity.CENTER, 0, 0);
    	
	}
    
    /**
     * Any message closes the score popup if it is still showing; onDestroy drops pending messages.
     */
    private Handler mAnimHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		if (mWindow != null && mWindow.isShowing()) {
				mWindow.dismiss();
			}
    		
    	};
    };


	/**
	 * Fills the empty-state footer for the current mode and filter, then attaches it as the only
	 * footer; it is not selectable.
	 */
	private void setEmptyView() {
		if (isMySwear) {			
			mSupEmptyText.setVisibility(View.GONE);
			if (flag.equals("1")) {
				NoSwearImage.setVisibility(View.GONE);
				mEmptyText.setText(R.string.your_progress_is_empty);
			}else if (flag.equals("2")) {
				NoSwearImage.setVisibility(View.GONE);
				mEmptyText.setText(R.string.your_expired_is_empty);
			}
			
			if(status.equals("1")){
				NoSwearImage.setVisibility(View.GONE);
				mEmptyText.setText(R.string.your_finish_is_empty);
			}else if(status.equals("-1")){
				NoSwearImage.setVisibility(View.GONE);
				mEmptyText.setText(R.string.your_fail_is_empty);
			}			
			// With no filter in own mode, the start image is shown without text, pushed down by
			// the window height minus 400 dp; e.g. a 1280 px screen at density 2 gives 1280 - 800
			// = 480 px.
			if (flag.equals("") && status.equals("")) {
				mEmptyText.setText("");
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = DisplayUtil.Winheight - DisplayUtil.dip2px(400);
				NoSwearImage.setLayoutParams(lp) ;
				NoSwearImage.setVisibility(View.VISIBLE);
			}
			
		}else {
			// In supervised mode the "how to become a supervisor" link only shows when no filter
			// is set.
			if (flag.equals("") && status.equals("")) {
				mEmptyText.setText(R.string.sup_swear_is_empty);	
				NoSwearImage.setVisibility(View.GONE);
				mSupEmptyText.setVisibility(View.VISIBLE);
				mSupEmptyText.setText(Html.fromHtml(getString(R.string.how_tobe_sup)));
			}else {
				NoSwearImage.setVisibility(View.GONE);
				mEmptyText.setText(R.string.sup_type_swear_is_empty);
				mSupEmptyText.setVisibility(View.GONE);
			}
		}		
		// Removing first keeps repeated calls from stacking several copies of the footer.
		if(mActualView.getFooterViewsCount()!=0) {
			mActualView.removeFooterView(mEmptyView);
		}
		mActualView.addFooterView(mEmptyView, null, false);
	}
	
	/**
	 * Shows the supervision explanation; OK closes it and drops the reference.
	 */
	protected void showBeSupDialog() {		
		mSupDialog = new Dialog(this,R.style.MyDialog);
		View mDialogView = View.inflate(this, R.layout.sup_dialog, null);
		Button buttonOk = (Button) mDialogView.findViewById(R.id.ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mSupDialog != null) {
					if(mSupDialog.isShowing()) {
						mSupDialog.dismiss();
					}
				}
				mSupDialog = null;				
			}
		});
		mSupDialog.setContentView(mDialogView);		
		mSupDialog.show(); 
		// The window layout is set after show so the dialog spans the full width.
		mSupDialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


	}

	/**
	 * Parses the response's "data" array and appends one SwearItem per entry to the given list;
	 * every item gets the top-level "time" value (0 when missing) as ntime. The cursor for the
	 * current mode is then updated. A JSON error stops parsing but keeps the items already added.
	 */
	private void getSwearFromJson(ArrayList<SwearItem> array,String result){
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray jsonArray = jsonObject.getJSONArray("data");				
			for (int i = 0; i < jsonArray.length(); i++ ) {
				JSONObject dataJson = jsonArray.getJSONObject(i);
				SwearItem item = SwearJson.getSwear(this, dataJson);
				item.ntime = jsonObject.optLong("time", 0);
				array.add(item);
			}			
			if (isMySwear) {
				lastId = SwearJson.getLastSwearId(result);
			}else {
				suplastId = SwearJson.getLastSupSwearId(result,suplastId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Renders the cached "Weibo-get" response for the current swearpage: the list is cleared
	 * unless loading more, then parsed and rendered. The refresh is always completed and the
	 * cursor and database closed, even when no row exists.
	 */
	private void getDataFromSql() {
		db = openHelper.getWritableDatabase();
		Cursor c = SwearDBHelper.queryJson(db, "Weibo-get",swearpage);
		if (c != null && c.getCount() != 0) {
			if (c.moveToFirst()) {
				String result = c.getString(c.getColumnIndex("index_swear_content"));
				if (type != LOADING_MORE) {
					mArrayList.clear();
				}
				getSwearFromJson(mArrayList,result);
				initDataForList(mArrayList,LOADING_REFRESH);
			}
		}
		mListView.onRefreshComplete();
		if (c != null) {
			c.close();
		}
		if (db.isOpen()) {
			db.close();

		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);			
	}
	
	/* 处理和显示listView adapter */
	private void initDataForList(ArrayList<SwearItem> array,int arraytype) {
		if (array.size()==0) {
			mAdapter.notifyDataSetChanged();
			setEmptyView();			
			mActualView.setDivider(null);			
		}else {
			if(mActualView.getFooterViewsCount()!=0) {
				mActualView.removeFooterView(mEmptyView);
			}			
			if(array !=null) {				
				if (mActualView.getAdapter() == null && arraytype == LOADING_REFRESH) {
					mAdapter = new ListItemAdapter(MyPageActivity.this, array, true);
					mActualView.setAdapter(mAdapter);					
				}else{
					// Moves the selection to 20 rows before the end; e.g. with 40 items it moves
					// to position 20.
					mActualView.setSelection(array.size() - 20);
					mAdapter.notifyDataSetChanged();	
				}		
			}			
		}
		// Load-more keeps the scroll position near the new rows; any other mode stops the header
		// spinner.
		if (type == LOADING_MORE) {
			mActualView.setSelection(array.size()-20);
		}else{
			resetRefresh();
		}
		// Clearing the flag stops onResume from reloading again until something sets it.
		mApp.setMyPageRefresh(false);
		mListView.onRefreshComplete();
		
	}
	
	
    /**
     * Removes the first-use overlay from the window manager and records that the user has seen it.
     */
    private void setFirstImage() {
		if (mFirstImage != null) {
			wm.removeView(mFirstImage);
			mFirstImage = null;
			wm = null;
			Preferences.setFirstUser(this, false);

		}
	    
	}
    
	/**
	 * Double-press exit state; both flags are volatile because the timer thread resets them.
	 */
	private volatile boolean isExit = false;
    private volatile boolean hasTask = false;
    private Timer mExitTimer = new Timer();
    /**
     * A new TimerTask is created for each schedule, because a TimerTask that has already been
     * scheduled cannot be scheduled again.
     */
    private TimerTask mTask = newExitTask();

    private TimerTask newExitTask() {
        return new TimerTask() {        
            @Override
            public void run() {
                hasTask = false;
                isExit = false;
            }
        };
    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the overlay if one is shown; otherwise the first press shows a hint
		// and opens a two-second window, and a second press inside it finishes the parent
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (wm != null) {
            	setFirstImage();
            } else if (!isExit) {
                isExit = true; 
                Utils.showToast(this, getString(R.string.press_again_exit));
                // hasTask keeps repeated presses from stacking timers; the timer clears isExit
                // after 2000 ms.
                if (!hasTask) {
                    hasTask = true;
                    mTask = newExitTask();
                    mExitTimer.schedule(mTask, 2000);
                }
            } else {
        		getParent().finish();
            }
            // Back is always consumed here, so the base handling never runs for it.
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}	
	/**
	 * Returning false without calling super skips the base activity's key-up handling for every
	 * key.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
		
    
	/**
	 * Points the single adapter at the list for the current mode instead of creating a new
	 * adapter.
	 */
	private void showAdapter() {
		ArrayList<SwearItem> mArray = new ArrayList<SwearItem>();
		if (isMySwear) {
			mArray = mArrayList;
		}else {
			mArray = msupArrayList;
		}
		mAdapter.swapDataSource(mArray,isMySwear);

	}

	/**
	 * Logs in with the stored email and password. Success stores the account and banner URL, and,
	 * when a nickname is returned, the profile, session id, gz_nums, badge flags and score. A
	 * non-zero code shows the server's "data" text.
	 */
	private class LoginAsynTask extends AsyncTask<String, Void, String> {
		private String name;
		private ConnectionHelper conn;
		@Override
		protected String doInBackground(String... params) {		
			name = params[0];		
			// conn is set in onPreExecute, which runs on the UI thread before this method, so it
			// is never read unset.
			String result = conn.httpRequest(MyPageActivity.this, "User-login", "", name,params[1]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// "102" gets the timeout toast and stops processing.
				if (result.equals(String.valueOf(102))) {
					mToast.show(TOAST_2, getString(R.string.network_is_timeout));
					return;
				}
                JSONObject jsonObject;
                int jsonCode;
                try {
                    jsonObject = new JSONObject(result);
                    jsonCode = jsonObject.getInt("code");
                    if (jsonCode == 0) {
                    	CommParam.Account = name;
                        JSONObject dataJson = jsonObject
                                .getJSONObject("data");
                        String nickName = dataJson.optString("nickname", "");
                        
                        String bannerUrl = dataJson.optString("banner");
                        Preferences.saveBannerUrl(MyPageActivity.this, bannerUrl);

                        if (!nickName.equals("")) {
                            String ssid = dataJson.getString("ssid");
                            String imageUrl = dataJson.optString("avatar_50", "");
                            String sex = dataJson.optString("sex", "");
                            Preferences.saveUserInfo(MyPageActivity.this, nickName, sex, imageUrl);
                            Preferences.saveSessionId(MyPageActivity.this, ssid);
                            int gzNums = dataJson.optInt("gz_nums");
                            Preferences.saveGzNums(MyPageActivity.this, gzNums);
                            
                            boolean isLizhi = false, isTuzheng = false, isJiandu = false;
                            JSONArray talentJson = dataJson.getJSONArray("talent");
    						for (int j = 0; j < talentJson.length(); j ++) {
    							// The talent array holds strings; "promise", "picture" and
    							// "superer" switch on mlzImageView, mtzImageView and mjdImageView.
    							// Unknown entries are ignored, and the flags are saved so the next
    							// initMainLayout shows the same badges.
    							if (talentJson.get(j).toString().contentEquals("promise")) {
    	                          	isLizhi = true;
    							}
    							if (talentJson.get(j).toString().contentEquals("picture")) {
    								isTuzheng = true;
    							}
    							if (talentJson.get(j).toString().contentEquals("superer")) {
    								isJiandu = true;
    							}
    						}
    						Preferences.saveUserTalent(MyPageActivity.this, isLizhi, isTuzheng, isJiandu);
    						if (isLizhi) {
    							mlzImageView.setVisibility(View.VISIBLE);
    						}else {
    							mlzImageView.setVisibility(View.GONE);
    						}
    						if (isTuzheng) {
    							mtzImageView.setVisibility(View.VISIBLE);
    						}else {
    							mtzImageView.setVisibility(View.GONE);
    						}
    				        if (isJiandu) {
    							mjdImageView.setVisibility(View.VISIBLE);
    						}else {
    							mjdImageView.setVisibility(View.GONE);
    						}
    				        
    				        score = dataJson.optInt("score");
    				        earn_score = dataJson.optInt("score_earn");
    				        CommParam.Score = score;

    				        // Marks the next reload as a first load, so the result handlers clear
    				        // the lists.
    				        type = LOADING_FIRST;
    				       
                        }

                    } else {
                        String msg = jsonObject.getString("data");
                        Utils.showCustomToast(MyPageActivity.this, msg);
                    }
                } catch (JSONException e) {                
                    e.printStackTrace();
                }
            } else {
                Utils.showCustomToast(MyPageActivity.this,getString(R.string.not_know_error));
            }
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}				

	}
    /**
     * Logs in with the stored auto key. On success it stores profile, badges, score, session id
     * and the returned email as the account; failures other than timeout show nothing.
     */
    private class AutoLoginAsynTask extends AsyncTask<String, Void, String> {
        private ConnectionHelper conn;
        @Override
        protected String doInBackground(String... params) {        
            String result = conn.httpRequest(MyPageActivity.this, "User-autoLogin", "", params[0]);        
            return result;
        }

        @Override
        protected void onPreExecute() {       
            super.onPreExecute();        
            conn = ConnectionHelper.getInstance();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
            	if (result.equals(String.valueOf(102))) {
    				Utils.showTimeOutTips(MyPageActivity.this);
    				return;
            	}
                JSONObject jsonObject;
                int jsonCode;
                try {
                    jsonObject = new JSONObject(result);
                    jsonCode = jsonObject.getInt("code");
                    if (jsonCode == 0) {
                        JSONObject dataJson = jsonObject
                                .getJSONObject("data");
                        String nickName = dataJson.optString("nickname", "");
                        // getString throws when "ssid" or "email" is missing, so the catch below
                        // then skips all saving.
                        String ssid = dataJson.getString("ssid");
                        String imageUrl = dataJson.optString("avatar_50", "");
                        String email = dataJson.getString("email");
                        String sex = dataJson.optString("sex","");
                        Preferences.saveUserInfo(MyPageActivity.this,nickName, sex, imageUrl);
                        boolean isLizhi = false, isTuzheng = false, isJiandu = false;
                        JSONArray talentJson = dataJson.getJSONArray("talent");
						for (int j = 0; j < talentJson.length(); j ++) {
							if (talentJson.get(j).toString().contentEquals("promise")) {
	                          	isLizhi = true;
							}
							if (talentJson.get(j).toString().contentEquals("picture")) {
								isTuzheng = true;
							}
							if (talentJson.get(j).toString().contentEquals("superer")) {
								isJiandu = true;
							}
						}
						Preferences.saveUserTalent(MyPageActivity.this, isLizhi, isTuzheng, isJiandu);
						if (isLizhi) {
							mlzImageView.setVisibility(View.VISIBLE);
						}else {
							mlzImageView.setVisibility(View.GONE);
						}
						if (isTuzheng) {
							mtzImageView.setVisibility(View.VISIBLE);
						}else {
							mtzImageView.setVisibility(View.GONE);
						}
				        if (isJiandu) {
							mjdImageView.setVisibility(View.VISIBLE);
						}else {
							mjdImageView.setVisibility(View.GONE);
						}						
				        score = dataJson.optInt("score");
				        earn_score = dataJson.optInt("score_earn");
                        CommParam.Account = email;
				        CommParam.Score = score;
                        Preferences.saveSessionId(MyPageActivity.this, ssid);
                        type = LOADING_FIRST;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } 
        }
    } 

    /**
     * Tells the server the uploaded image path is the new banner. On success it loads the image
     * with the image host prefix and the same fit-to-width scaling as initMainLayout, and stores
     * the full URL. It ends by closing the progress dialog.
     */
    public class UpdateBanner extends AsyncTask<String, Void, String> {
		String url = "";
		@Override
		protected String doInBackground(String... params) {
			ConnectionHelper conn = ConnectionHelper.getInstance();
			url = params[0];
			String result = conn.httpRequest(MyPageActivity.this, "User-updateBanner",Preferences.getSessionId(MyPageActivity.this), params[0]);
			return result;
		}
		

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				// Substituting "network_error" makes the JSON parse fail, so a failed request ends
				// in the catch with no toast.
				result = "network_error";
			}
		
			try {
				int code = new JSONObject(result).optInt("code");
				if (code == 0) {
					/*更新背景*/
			        aq.id(R.id.user_head_banner).image("http://pic.app.example" + url, true, true, 0, R.drawable.default_user_bg, new BitmapAjaxCallback() {

						protected void callback(String url, ImageView iv,
								Bitmap bm, AjaxStatus status) {
							if (bm == null) {
								return;
							}
							iv.setScaleType(ScaleType.CENTER);
							int width = getWindowManager().getDefaultDisplay().getWidth();
							int height = (int) (160 * SwearApplication.PIXEL_DENSITY);
							Bitmap bitmap = null;
							int bmWidth = bm.getWidth();
							int bmHeight = bm.getHeight();	
							if (bmWidth <= width && bmHeight <= height) {
								iv.setImageBitmap(bm);
							}else {
								if (bmWidth > width){	
									double i = bmWidth * 1.0 /width;
									int h = (int) Math.floor(bmHeight / i);
									bitmap = Bitmap.createScaledBitmap(bm, width, h, false);
								}else {
									double i = width * 1.0 / bmWidth;
									int h = (int) Math.floor(bmHeight / i);
									bitmap = Bitmap.createScaledBitmap(bm, width, h, false);
								}
								   
								if (null != bitmap) {
									iv.setImageBitmap(bitmap);
								}else {
									iv.setImageBitmap(bm);
								}
							}
						}
					});
					/*存储背景*/
					Preferences.saveBannerUrl(MyPageActivity.this, "http://pic.app.example" + url);					
				}else {
					Utils.showCustomToast(MyPageActivity.this, getString(R.string.upload_image_fail));
				}
			} catch (JSONException e) {			
				e.printStackTrace();
			}
			if (toast.isShowing()) {
				toast.dismiss();
			}
			
		}		
	} 
    
	
	/**
	 * Loads a page of supervised items: params are cursor, flag and status. On code 0 the list is
	 * cleared for refresh or first load, then appended and rendered. These results are not cached
	 * in SQLite.
	 */
	private class GetSwearSupData extends AsyncTask<String, Void, String> {
		
		private ConnectionHelper conn;
		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(MyPageActivity.this, "Weibo-getsup", Preferences.getSessionId(MyPageActivity.this),params[0],"",params[1],params[2]);
			return result;
		}
		
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}

		@Override		
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				result = "network_error";
			}

			JSONObject resultJson;
			int resultCode;
			try {
				resultJson = new JSONObject(result);
				resultCode = resultJson.optInt("code");
				if (resultCode == 0) {
					if (msupArrayList != null) {
						if (type == LOADING_REFRESH || type == LOADING_FIRST) {
							msupArrayList.clear();
						}
					}
					getSwearFromJson(msupArrayList, result);
	              	
	              	// LOADING_MORE as arraytype keeps initDataForList from building a new adapter,
	              	// so the shared adapter is reused.
	              	initDataForList(msupArrayList,LOADING_MORE);					
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			mListView.onRefreshComplete();

		}			
	}	

	
	
	/**
	 * Loads a page of own items: params are sdid, cursor, flag and status. A good response is
	 * stored in SQLite under swearpage, and the list is always rendered from that cache, so a
	 * failed request still shows cached data.
	 */
	private class GetSwearTypeData extends AsyncTask<String, Void, String> {
		
		private ConnectionHelper conn;
		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(MyPageActivity.this, "Weibo-get", Preferences.getSessionId(MyPageActivity.this),params[0],params[1],"",params[2],params[3]);
			return result;
		}
		
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}

		@Override		
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (result != null && result.equals(String.valueOf(102))) {
				mToast.show(TOAST_2, getString(R.string.network_is_timeout));
			}else if(result != null && result.equals("network_error")){
				mToast.show(TOAST_2,getString(R.string.network_is_not_connecting));
			}else{				
				if (mArrayList != null) {
					// Clearing happens even when the request failed, since getDataFromSql below
					// refills the list from the cache.
					if (type == LOADING_REFRESH || type == LOADING_FIRST) {
						mArrayList.clear();
					}
				}
				if (SwearJson.resultCode(result) == 0) {					
					db = openHelper.getWritableDatabase();	
					// Only responses with result code 0 overwrite the cached page.
					SwearDBHelper.addSwearJson(db,"","Weibo-get", result, LOADING_REFRESH, swearpage);					
					if (db.isOpen()) {
						db.close();
					}						
				}
			}
			getDataFromSql();					
			initDataForList(mArrayList,LOADING_REFRESH);			
		}		
	} 
	
	
	
	

	/**
	 * Fetches the per-state counts for the user's own items, stores them in the count fields, and
	 * rewrites the title for the active filter.
	 */
	private class GetSwearCountAsyn extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			ConnectionHelper conn = ConnectionHelper.getInstance();
			String result = conn.httpRequest(MyPageActivity.this, "Weibo-getStat", Preferences.getSessionId(MyPageActivity.this), Preferences.getSdid(MyPageActivity.this));
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The title shows the plain "all" label until the counts arrive.
			mTitleText.setText(R.string.all_str);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);		
			if (result != null) {
				if (result.equals(String.valueOf(102))) {
					mToast.show(TOAST_2, getString(R.string.network_is_timeout));
					return;
				}
				JSONObject resultJson, dataJson;
				int resultCode;
				try {
					resultJson = new JSONObject(result);
					resultCode = resultJson.optInt("code");
					if (resultCode == 0) {
						dataJson = resultJson.optJSONObject("data");
						total = dataJson.optInt("total");
						ogoing = dataJson.optInt("ongoing");
						expired = dataJson.optInt("expired");
						finished = dataJson.optInt("finished");
						failed = dataJson.optInt("failed");
						String s = "";
						// flag is tested before status; the filter menu always clears the other
						// one, so at most one branch can apply.
						if (flag.equals("") && status.equals("")) {
							if (switchBtn.getSwitchState()) {
								s = getString(R.string.all_str) + "(" + total + ") ";
							}else {
								s = getString(R.string.all_str);
							}
						}else if (flag.equals("1")) {
							if (switchBtn.getSwitchState()) {
								s = getString(R.string.progressing_str) + "(" + ogoing + ") ";
							}else {
								s = getString(R.string.progressing_str);
							}
						}else if (flag.equals("2")) {
							if (switchBtn.getSwitchState()) {
								s = getString(R.string.expired_str) + "(" + expired + ") ";
							}else {
								s = getString(R.string.expired_str);
							}
						}else if(status.equals("1")) {
							if (switchBtn.getSwitchState()) {
								s = getString(R.string.completed_str) + "(" + finished + ") ";
							}else {
								s = getString(R.string.completed_str);
							}
						}else if (status.equals("-1")) {
							if (switchBtn.getSwitchState()) {
								s = getString(R.string.failure_str) + "(" + failed + ") ";
							}else {
								s = getString(R.string.failure_str);
							}
						}
						mTitleText.setText(s);																
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}						
			}
		}		
	}
    /**
     * Uploads the cropped image file with the user's sdid. When the server returns an image path,
     * UpdateBanner takes over; otherwise it shows a failure or offline toast and closes the
     * progress dialog.
     */
    public class UploadTask extends AsyncTask<String, Integer, String> {      
        @Override
        protected String doInBackground(String... params) {
            ConnectionHelper conn = ConnectionHelper.getInstance();
            return conn.httpUpload(MyPageActivity.this, params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
            	if(!result.equals("network_error")) {
            		try {
            			JSONObject jsonObject = new JSONObject(result);
            			int code = jsonObject.getInt("code");
            			if (code == 0) {
            				JSONObject dataJson = jsonObject.getJSONObject("data");
            				String url = dataJson.optString("img");
            				if (url != null && !url.equals("")) {
            					// UpdateBanner closes the dialog when it is done.
            					new UpdateBanner().execute(url);
            					return;
            				}
            			}else {
            				Utils.showCustomToast(MyPageActivity.this, getString(R.string.upload_image_fail));
            			}
            		} catch (JSONException e) {
            			Utils.showCustomToast(MyPageActivity.this, getString(R.string.upload_image_fail));           		
            		}            		
            	}else {
					Utils.showCustomToast(MyPageActivity.this, getString(R.string.network_is_not_connecting));
				}            	
            }
            if (toast != null && toast.isShowing()) {
            	toast.dismiss();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
        	// The progress dialog opens before the banner's current bitmap is recycled through
        	// AQuery, freeing it while the new image uploads.
        	tipsDialog(MyPageActivity.this, getString(R.string.uploading_image), false);
        	aq.recycle(bannerImage);
            super.onPreExecute();
        }
        
    }    
 

}
