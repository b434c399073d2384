/*
 * Shows another user's profile page: a header with avatar, banner, nickname, sex icon, score and
 * three badge icons, above a pull-to-refresh list of that user's posts held as SwearItem objects.
 * onCreate reads the profile fields from the launching Intent's extras. When the device is online
 * and the user id is non-empty, it runs GetBaseAsyn, which fetches the basic profile and the first
 * page of posts in one combined request; initUserInfo and initBlogList then fill the header and
 * the list. Later pages and pull-down refreshes go out through getData and come back through
 * onRequestResult. The shared fields type, lastId and Id decide whether the list is cleared or
 * appended to, and which id the next page starts from. The attention button and the right-hand
 * menu change the relationship through ChangeRelationAsyn, whose reply flips isAttention and
 * isBlack and relabels the buttons.
 */
package com.renvanex.swear;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.comm.BitmapUtils;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.CustomToast;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.ui.ListItemAdapter1;
import com.renvanex.swear.ui.listview.PullToRefreshBase;
import com.renvanex.swear.ui.listview.PullToRefreshViewWithScroller;
import com.renvanex.swear.ui.listview.PullToRefreshWithScroller;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses lint's API-level warnings for the whole activity.
 */
@SuppressLint("NewApi")
public class FriendInfoActivity extends AbstractActivity {
	
	/**
	 * Pull-to-refresh wrapper; the ListView inside it is mActualView, taken from
	 * getRefreshableView, and that view receives the header and the adapter.
	 */
	private PullToRefreshViewWithScroller mListView;
	private ListView mActualView;
	private ListItemAdapter1 mAdapter;
	/**
	 * Backing list shared with mAdapter. A pull-down refresh (type 1) clears it; initBlogList and
	 * onRequestResult append to it. Item clicks index into it with position - 1, because the
	 * header view is row 0.
	 */
	private ArrayList<SwearItem> mArrayList;
	private TextView mNickText;
	private TextView sroreText;
	private ImageView mSexImage;
	/**
	 * Refresh icon in the header. setRefreshing spins it and resetRefresh stops it; tapping it
	 * runs the same path as a pull-down.
	 */
	private ImageView mRefreshImage;
	
	private View mHeaderView;
	
	private Button mAttenBtn;
	private Button msgBtn;
	
	private ImageView mlzImageView;
	private ImageView mtzImageView;
	private ImageView mjdImageView;
	
	private ImageView bannerImage;
	
	private String imageUrl;
	private String nickName;
	private String userId;
	private String bannerUrl;
	private String sex;
	
	/**
	 * Badge flags from the launching Intent; they only decide whether the three badge images are
	 * visible.
	 */
	boolean isLizhi;
	boolean isTuzheng;
	boolean isJiandu;
	/**
	 * Tag of the screen that opened this one; when it is "blacklist", going back reopens
	 * UserBlackListActivity before finishing.
	 */
	private String lastActivity;
	
	private SwearApplication mApp;
	
	private AQuery aq;
	
	private Animation mRotateAnimation;
	/**
	 * Matrix applied to the refresh icon; resetRefresh resets it so the icon is drawn unrotated
	 * again.
	 */
	private Matrix mHeaderImageMatrix;
	
	private IntentFilter mIntentFilter;
	
	private static final int LOADING_REFRESH = 1;
	
	/**
	 * Milliseconds for one 720-degree cycle, so each full turn takes 600 ms.
	 */
	static final int DEFAULT_ROTATION_ANIMATION_DURATION = 1200;
	private AlertDialog mDialog;
	
	static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

	private PullToRefreshWithScroller.OnRefreshListener mRefreshListener;
	private CustomToast mToast;
	/**
	 * lastId is the weibo_id of the last post parsed from the most recent page. Id is the cursor
	 * that getData sends. A pull-down sets both to empty so the first page is requested.
	 */
	private String lastId;
	private int score;
	private TextView mEmptyText;
	private String Id;
	/**
	 * Set from the server's relation code in initUserInfo and flipped by ChangeRelationAsyn;
	 * together they choose which relation method the buttons send.
	 */
	private boolean isAttention;
	private boolean isBlack;
	/**
	 * Relation kind sent with add/del requests: 1 for attention, 4 for blacklist.
	 * ChangeRelationAsyn reads it again after the reply to know which state to flip.
	 */
	int Relationtype;
	/**
	 * 1 while a pull-down refresh is running (results clear the list and stop the spinner), 0 for
	 * paging. The initial combined load leaves it at 0.
	 */
	private int type = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Profile fields are read from the extras before super.onCreate; initMainLayout reads
        // userId, nickName, sex, bannerUrl and the badge flags.
        Intent intent = getIntent();
        if(intent!=null){
        	Bundle  bundle = intent.getExtras();
	        userId = bundle.getString("sdid");
	        imageUrl = bundle.getString("head_image");
	        nickName = bundle.getString("nick_name");
	        isLizhi = bundle.getBoolean("lizhi", false);
	        isTuzheng = bundle.getBoolean("tuzheng", false);
	        isJiandu = bundle.getBoolean("jiandu",false);
	        lastActivity = bundle.getString("lastActivity");
	        sex = bundle.getString("sex");
	        bannerUrl = bundle.getString("banner");
        }
        // Offline, or with a null or empty user id, the screen finishes without loading. Otherwise
        // both method names go out in one request.
        if (isNetWorkConnecting(this)) {
			if(userId!=null && !userId.equals("")){
				new GetBaseAsyn().execute("User-getBasic",
	        			"Weibo-get");
			}else{
				finish();
			}
		} else {
			finish();
		}
		
		// mApp is assigned after super.onCreate; in the shown code only the attention click uses
		// it.
		super.onCreate(savedInstanceState);
		mApp = (SwearApplication) getApplication();
	}

	@Override
	protected int getLayoutId() {
		
		return R.layout.friend_info_layout;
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

	@Override
	protected void initMainLayout() {
		// Hooks the analytics SDK's error reporting to this activity.
		MobclickAgent.onError(this);
		mToast = new CustomToast(this);
		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setBackgroundResource(R.drawable.broswer_right_selector);
		mRightBtn.setOnClickListener(mClickListener);
		
		aq = new AQuery(this);
		
		mArrayList = new ArrayList<SwearItem>();
		// The header is inflated on its own and added to the ListView, so it scrolls with the
		// posts. Its children must be looked up through mHeaderView.
		mHeaderView = View.inflate(this, R.layout.user_header_view, null);
		mRefreshImage = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mRefreshImage.setScaleType(ImageView.ScaleType.MATRIX);
		mHeaderImageMatrix = new Matrix();
		mRefreshImage.setImageMatrix(mHeaderImageMatrix);
		
		// Rotates around the icon's center, linear and repeating until resetRefresh clears it.
		mRotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f,
				  Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
		mRotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);
		
		mlzImageView = (ImageView) mHeaderView.findViewById(R.id.user_lizhi_pic);
		mtzImageView = (ImageView) mHeaderView.findViewById(R.id.user_tuzheng_pic);
		mjdImageView = (ImageView) mHeaderView.findViewById(R.id.user_jiandu_pic);
		
        // Each badge is shown only when its flag is true; GONE also removes the space it would
        // take.
        if (isLizhi) {
			mlzImageView.setVisibility(View.VISIBLE);
		}else{
			mlzImageView.setVisibility(View.GONE);
		}
        
        if (isTuzheng) {
			mtzImageView.setVisibility(View.VISIBLE);
		}else{
			mtzImageView.setVisibility(View.GONE);
		}
        
        if (isJiandu) {
			mjdImageView.setVisibility(View.VISIBLE);
		}else{
			mjdImageView.setVisibility(View.GONE);
		}
        
        
        bannerImage = (ImageView) mHeaderView.findViewById(R.id.user_head_banner);
        bannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The default banner stays until initUserInfo loads one from a URL.
		Bitmap bitmap = BitmapUtils.readBitmap(this, R.drawable.default_user_bg);
		bannerImage.setImageBitmap(bitmap);
        
        
		mNickText = (TextView) mHeaderView.findViewById(R.id.user_nick_name);
		sroreText = (TextView) mHeaderView.findViewById(R.id.scrore_text);
		mNickText.setText(nickName);
		
		mSexImage = (ImageView) mHeaderView.findViewById(R.id.user_info_sex_image);
		
		// Sex "1" gets the male icon; anything else, including null, gets the female icon.
		// initUserInfo applies the same rule to the server value.
		if(sex!=null && sex.equals("1")){
			mSexImage.setImageResource(R.drawable.user_male_icon);
		}else{
			mSexImage.setImageResource(R.drawable.user_female_icon);
		}
        // Filter for mReceiver; registration happens in onResume and is undone in onPause.
        mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.renvanex.swear.ShowImageAction");
		
		mAttenBtn = (Button) mHeaderView.findViewById(R.id.user_attention_btn);
		msgBtn = (Button) mHeaderView.findViewById(R.id.msg_btn);
		
		// On the signed-in user's own profile (userId equals the stored sdid), the blacklist menu,
		// attention and message buttons are hidden, and the banner URL comes from preferences.
		if(userId.equals(Preferences.getSdid(this))){
			mRightBtn.setVisibility(View.GONE);
			mAttenBtn.setVisibility(View.GONE);
			msgBtn.setVisibility(View.GONE);
			bannerUrl = Preferences.getUserBanner(this);
		}else{
			mRightBtn.setVisibility(View.VISIBLE);
			mAttenBtn.setVisibility(View.VISIBLE);
			msgBtn.setVisibility(View.VISIBLE);
		}
		
		ImageView mFriendHead = (ImageView) mHeaderView.findViewById(R.id.user_head_image);
		// Loads the avatar with memory and file caching, the default head as fallback and a preset
		// bitmap. The last argument is 3 scaled by the pixel density.
		aq.recycle(mFriendHead);
		aq.id(mFriendHead).image(imageUrl, true, true, 0,
				R.drawable.default_male_head, Utils.getHeadPresetBitmap(this),
				0, 0, (int)(3 * SwearApplication.PIXEL_DENSITY));
		
		// The click handler is attached only when an avatar URL exists. It opens ShowImageActivity
		// with the URL's "50x50" segment replaced by userId.
		if (imageUrl != null && !imageUrl.equals("")) {
			mFriendHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String imageUrl1 = imageUrl.replace("50x50", userId);
					
					Intent i = new Intent(FriendInfoActivity.this,
							ShowImageActivity.class);
					Bundle b = new Bundle();
					b.putString("img_url", imageUrl1);
					i.putExtras(b);
					startActivity(i);
				}
			});
		}
		
		mListView = (PullToRefreshViewWithScroller) findViewById(R.id.friend_swear_list);
		// Pull-down sets type 1 and empties both cursors so the first page is fetched. It then
		// spins the icon, resets the footer to its "load more" state and sends the request.
		mRefreshListener = new PullToRefreshWithScroller.OnRefreshListener() {

			@Override
			public void onPullDownRefresh() {
				type = 1;
				lastId = "";
				Id = "";
				setRefreshing();
				mListView.setLastFootballView(getString(R.string.pull_to_load_more), PullToRefreshBase.Mode.BOTH, false);
				getData();
			}

			@Override
			public void onPullUpRefresh() {
				type = 0;
				// Before requesting, Id takes lastId's value. A second pull-up before a new page
				// arrives therefore finds them equal, shows the last-page footer and completes
				// instead of requesting again.
				if(lastId !=Id){
					Id = lastId;
					getData();
				}else{
					mListView.setLastFootballView(getString(R.string.pull_to_refresh_last), PullToRefreshBase.Mode.BOTH, true);
					mListView.onRefreshComplete();
				}
			}
		};
		
		
		
		// Tapping the icon runs the same path as a pull-down.
		mRefreshImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mRefreshListener.onPullDownRefresh();
			}
		});

		// The wrapper and the ListView both receive the header view.
		mListView.setmHeaderView(mHeaderView);
		mActualView = (ListView) mListView.getRefreshableView();
		mActualView.addHeaderView(mHeaderView);

		mListView.setOnRefreshListener(mRefreshListener);
		// Reaching the last item runs the same paging path as pulling up.
		mListView
				.setOnLastItemVisibleListener(new PullToRefreshWithScroller.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						mRefreshListener.onPullUpRefresh();
					}
				});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
				// ListView reports id -1 for header and footer rows, so taps on the profile header
				// or the empty-text footer are ignored.
				if(id!=-1){
					SwearItem item = mArrayList.get(position - 1);
					Intent intent = new Intent(FriendInfoActivity.this,
							SwearDetailsActivity.class);
					Bundle bundle = new Bundle();
					if(item!=null){
						bundle.putString("sdid", item.sdid);
						bundle.putString("head_iamge", item.headImage);
						bundle.putString("nick_name", item.nickName);
						bundle.putString("swear_id", item.id);
						bundle.putInt("punch", item.punchType);
						bundle.putString("swear_image", item.attachImage);
						bundle.putString("sex", item.sex);
						bundle.putString("swear_image_360", item.attachImage360);
						// A post with is_delete 2 is passed on with the admin-deletion text
						// instead of its content.
						if(item.isDelete == 2){
							bundle.putString("swear_content", getString(R.string.swear_delete_by_admin));
						}else{
							bundle.putString("swear_content", item.content);
						}
						bundle.putLong("swear_time", item.ctime);
						bundle.putInt("status", item.status);
						bundle.putString("punish", item.punish);
						bundle.putInt("flag", item.flag);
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
			}
		});
		// The adapter shares mArrayList, so later adds and clears show up after
		// notifyDataSetChanged.
		mAdapter = new ListItemAdapter1(this, mArrayList);
		mActualView.setAdapter(mAdapter);
		
		mAttenBtn.setOnClickListener(mClickListener);
		msgBtn.setOnClickListener(mClickListener);
	}

	/**
	 * Dispatches clicks by view id for the back, menu, attention and message buttons.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			switch (btnId) {
			case R.id.top_left_btn:
				// When opened from the blacklist screen, going back reopens that list before this
				// activity finishes.
				if(lastActivity!=null && lastActivity.equals("blacklist")){
					startActivity(new Intent(FriendInfoActivity.this,
							UserBlackListActivity.class));
				}
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    			break;
    		case R.id.top_right_btn:
    			// Two-entry menu. The first entry removes the user from the blacklist or adds
    			// them, depending on isBlack; the second only closes the menu.
    			final String[] items1 = new String[2];
    			if(isBlack){
    				items1[0] = getString(R.string.remove_blacklist);
    			}else{
    				items1[0] = getString(R.string.to_black);
    			}
    			items1[1]=getString(R.string.cancle);
    			AlertDialog dialog = new AlertDialog.Builder(FriendInfoActivity.this).setItems(items1, new  DialogInterface.OnClickListener(){
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					switch (which) {
	    				case 0:
	    					// Removal is sent directly as Relation-del with kind 4. Adding first
	    					// asks for confirmation through showDialog, with Relationtype set to
	    					// 4.
	    					if(isBlack){
	    						if(isNetWorkConnecting(FriendInfoActivity.this)){
	    							new ChangeRelationAsyn(1).execute("Relation-del", String.valueOf(4));
	    						}else{
	    							Utils.showNoNetWorkTips(FriendInfoActivity.this);
	    						}
	    					}else{
	    						Relationtype = 4;
	    						showDialog();
	    					}
	    				break;
	    				case 1:
	    					dialog.dismiss();
	    				break;
	    				}
	    				dialog.dismiss();
	    			}
    			}).create();
    			
    			dialog.show();
    			break;
    			
    		case R.id.user_attention_btn:
    			
    			// Defaults to an attention change: del if already following, add if not. A
    			// blacklisted user's button instead removes them from the blacklist with kind 4.
    			Relationtype = 1;
    			String method = null;
    			if(!isBlack){
	    			if(isAttention){
	    				method = "Relation-del";
	    			}else{
	    				method = "Relation-add";
	    			}
    			}else{
    				Relationtype = 4;
    				method = "Relation-del";
    			}
				
    			// The flag on mApp is set before the request, whether or not it later succeeds.
    			mApp.setFriendsRefresh(true);
    			
    			
    			if(isNetWorkConnecting(FriendInfoActivity.this)){
    				// The action passed to ChangeRelationAsyn is 1 for any delete and 0 for an
    				// add. It only picks the progress text.
    				if(method != null && method.equals("Relation-del")){
    					new ChangeRelationAsyn(1).execute(method, String.valueOf(Relationtype));
    				}else{
    					new ChangeRelationAsyn(0).execute(method, String.valueOf(Relationtype));
    				}
    			}else{
    				Utils.showNoNetWorkTips(FriendInfoActivity.this);
    			}
    			
    			break;
    		case R.id.msg_btn:
    			
    			// Opens the chat screen with this user's nickname, id as receiver, and avatar URL.
    			Intent intent = new Intent(FriendInfoActivity.this, ChatMsgActivity.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("nickname",nickName);
    			bundle.putString("receiverId",userId);
    			bundle.putString("imgurl",imageUrl);
    			intent.putExtras(bundle);
    			startActivity(intent);
    			break;
		    default: break;
			}

		}
	};
	

	
	/**
	 * A frame-animation drawable is started directly; any other drawable is spun with
	 * mRotateAnimation.
	 */
	private void setRefreshing(){
		
		if (mRefreshImage.getDrawable() instanceof AnimationDrawable) {
				((AnimationDrawable)mRefreshImage.getDrawable()).start();
		} else {
	        mRefreshImage.startAnimation(mRotateAnimation);
		}
	}
	
	/**
	 * Mirrors setRefreshing. For the rotate case, clearing the animation alone is not enough: the
	 * matrix is reset and reapplied so the icon is drawn unrotated.
	 */
	private void resetRefresh(){
		if (mRefreshImage.getDrawable() instanceof AnimationDrawable) {
			((AnimationDrawable)mRefreshImage.getDrawable()).stop();
	   } else {
		    mRefreshImage.clearAnimation();
	        mHeaderImageMatrix.reset();
	        mRefreshImage.setImageMatrix(mHeaderImageMatrix);
	   }
	}
	
	/**
	 * Sends Weibo-get with the session id, loading text, userId and cursor Id. The reply arrives
	 * in onRequestResult or onRequestFail. An empty Id asks for the first page.
	 */
	private void getData() {
		httpRequest(this, this, "Weibo-get", Preferences
				.getSessionId(this), getString(R.string.getting_data),
				userId ,Id);
	}
	
	/**
	 * Blacklist confirmation. The positive button sends Relation-add with the current Relationtype
	 * (4 from the menu). Both buttons dismiss the dialog and drop the reference.
	 */
	private void showDialog() {
		mDialog = new AlertDialog.Builder(FriendInfoActivity.this)
				.setTitle(R.string.sure_to_add_black)
				.setPositiveButton(R.string.sure_text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mDialog.dismiss();
								mDialog = null;
								
								if(isNetWorkConnecting(FriendInfoActivity.this)){
									new ChangeRelationAsyn(0).execute("Relation-add", String.valueOf(Relationtype));
								}else{
									Utils.showNoNetWorkTips(FriendInfoActivity.this);
								}
							}
						})
				.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mDialog.dismiss();
								mDialog = null;
							}
						}).create();
		mDialog.show();
	}
	
	
	
	/**
	 * Handles the ShowImageAction broadcast: the "url" extra is appended to a fixed host prefix
	 * and opened in ShowImageActivity. It only receives between onResume and onPause.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,Intent intent) {

			String imageUrl = intent.getExtras().getString("url");
			Intent newIntent = new Intent(FriendInfoActivity.this,ShowImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("img_url","http://images.example"+imageUrl);
			newIntent.putExtras(bundle);
			startActivity(newIntent);
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Paired with the registration in onResume, so each pause undoes exactly one register.
		unregisterReceiver(mReceiver);
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);
		registerReceiver(mReceiver, mIntentFilter);
	}
	/**
	 * Code 102 shows the timeout tip and 103 the no-network tip; other codes get only the base
	 * handling. The spinner is stopped only for a pull-down, but the list's refresh state is
	 * always completed.
	 */
	@Override
	public void onRequestFail(int code, String e) {

		super.onRequestFail(code, e);

		if (code == 102) {
			Utils.showTimeOutTips(this);
		} else if (code == 103) {
			Utils.showNoNetWorkTips(this);
		}
		
		if(type == 1){
			resetRefresh();
		}

		if (mListView != null) {
			mListView.onRefreshComplete();
		}

	}
	@Override
	public void onRequestResult(String activity, int code, String result) {

		super.onRequestResult(activity, code, result);
		// Only replies tagged with this activity's toString() are handled.
		if (activity.contentEquals(toString())) {
			
			try {
				JSONObject jsonObject = new JSONObject(result);
				int resultCode = jsonObject.getInt("code");
				
				// The list is cleared for a pull-down before the result code is checked. A refresh
				// that returns a non-zero code therefore leaves the list empty and shows the
				// empty-text footer.
				if (mArrayList != null && type == 1) {
					mArrayList.clear();
				}
				
				if (resultCode == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject dataJson = jsonArray.getJSONObject(i);
						SwearItem item = new SwearItem();
						// ntime comes from the envelope's "time", so every post in one page gets
						// the same value.
						item.ntime = jsonObject.optLong("time", 0);
						item.id = dataJson.getString("weibo_id");
						item.content = dataJson.optString("content", "");
						item.ctime = dataJson.optLong("ctime", 0);
						// ctime is in seconds and is multiplied by 1000 for the date helpers; a
						// ctime of 60 becomes 60000.
						item.cyear = Utils.getYear(dataJson.optLong("ctime", 0) * 1000);
						item.cmonth = Utils.getMonth(dataJson.optLong("ctime", 0) * 1000);
						item.etime = dataJson.optLong("etime", 0);
						item.commnetCount = dataJson.optInt("comment_total", 0);
						item.retranCount = dataJson.optInt("retransmit_total", 0);
						item.status = dataJson.optInt("status", 0);
						item.punish = dataJson.optString("punish");
						item.flag = dataJson.optInt("flag", 0);
						item.punchType = dataJson.optInt("punch");
						// Only the first attachment object is read. Its "img", "img_360" and
						// "img_361" keys fill the three image fields; other keys are ignored.
						JSONArray attArray = dataJson.optJSONArray("attachments");
						if (attArray != null) {
							JSONObject jObject = attArray.optJSONObject(0);
							if (jObject != null) {
								Iterator<?> attrIter = jObject.keys();
								while (attrIter.hasNext()) {
									String key = (String) attrIter.next()
											.toString();
									String value = jObject.get(key).toString();
									if (key.equals("img")) {
										item.attachImage = value;
									} else if (key.equals("img_360")) {
										item.attachImage360 = value;
									} else if (key.equals("img_361")) {
										item.attachImage361 = value;
									}
								}
							}
						}

						item.giftCount = dataJson.optInt("gift_count");
						item.isDelete = dataJson.optInt("is_delete", 0);
						item.sdid = dataJson.optString("sdid", "");

						// A post without "info" ends the loop. That post and all later ones are
						// dropped, and lastId keeps its previous value because the last index is
						// never reached.
						JSONObject infoJson = dataJson.optJSONObject("info");
						if (infoJson != null) {
							item.nickName = infoJson.optString("nickname");
							item.headImage = infoJson.optString("avatar_50");
							item.sex = infoJson.optString("sex");
						} else {
							break;
						}
						
						// The paging cursor becomes the id of the final post, but only when every
						// post was parsed.
						if (i == jsonArray.length() - 1) {
							lastId = item.id;
						}
						mArrayList.add(item);
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The old empty-text footer is removed first, so a second empty result does not stack
			// another footer.
			if (mActualView.getFooterViewsCount() != 0) {

				mActualView.removeFooterView(mEmptyText);

			}

			if (mListView != null && mActualView != null) {
				// An empty list gets a centered empty-text footer and no divider. Otherwise the
				// adapter is attached if missing, or notified of the new data.
				if (mArrayList.size() == 0) {
					mEmptyText = new TextView(this);
					mEmptyText.setTextSize(18.0f);
					mEmptyText.setGravity(Gravity.CENTER_HORIZONTAL);
					mEmptyText.setPadding(0, 10, 0, 0);
					mEmptyText.setText(R.string.friends_swear_is_empty);
					mActualView.setDivider(null);
					mActualView.addFooterView(mEmptyText);
				} else {
					if (mActualView.getAdapter() == null) {
						mAdapter =new ListItemAdapter1(this, mArrayList);
						mActualView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}
				}

				if (type == 1) {
					resetRefresh();
				}

				mListView.onRefreshComplete();			
			}

				
		}
	}

	

	@Override
	protected void onDestroy() {
		// The banner image is cleared before asking the runtime to collect garbage.
		bannerImage.setImageResource(0);
		Runtime.getRuntime().gc();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Runs the combined first load. The two method names travel in one request, and userIds gives
	 * each its own argument array, both holding userId.
	 */
	private class GetBaseAsyn extends AsyncTask<String, Void, String> {
		ConnectionHelper conn;

		@Override
		protected void onPreExecute() {
			
			conn = ConnectionHelper.getInstance();
		}

		@Override
		protected String doInBackground(String... params) {
			String[][] userIds = new String[][] {{userId}, {userId}};
			String result = conn.httpRequest(FriendInfoActivity.this,
					params, Preferences.getSessionId(FriendInfoActivity.this),
					userIds);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject(result);
				// Fails with a JSONException when "data" is missing, so no part of the reply is
				// applied.
				jsonObject.getString("data");
				int jsonCode = jsonObject.getInt("code");
				// On code 0, "data" is an object keyed by method name. Otherwise "data" holds a
				// message that is shown as a toast.
				if (jsonCode == 0) {
					JSONObject dataJson = jsonObject.getJSONObject("data");
					JSONObject json = dataJson
							.optJSONObject("User-getBasic");
					initUserInfo(json);
					JSONArray jsonArray = dataJson
							.optJSONArray("Weibo-get");
					initBlogList(jsonArray, jsonObject);
				} else {
					String msg = jsonObject.getString("data");
					Utils.showCustomToast(FriendInfoActivity.this, msg);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same per-post parsing as onRequestResult, but the list is never cleared; it handles the
	 * first page from the combined load. jsonObject is the envelope whose "time" fills ntime.
	 */
	private void initBlogList(JSONArray jsonArray, JSONObject jsonObject)
			throws JSONException {

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject dataJson = jsonArray.getJSONObject(i);
			SwearItem item = new SwearItem();
			item.ntime = jsonObject.optLong("time", 0);
			item.id = dataJson.getString("weibo_id");
			item.content = dataJson.optString("content", "");
			item.ctime = dataJson.optLong("ctime", 0);
			item.cyear = Utils.getYear(dataJson.optLong("ctime", 0) * 1000);
			item.cmonth = Utils.getMonth(dataJson.optLong("ctime", 0) * 1000);
			item.etime = dataJson.optLong("etime", 0);
			item.commnetCount = dataJson.optInt("comment_total", 0);
			item.retranCount = dataJson.optInt("retransmit_total", 0);
			item.status = dataJson.optInt("status", 0);
			item.punish = dataJson.optString("punish");
			item.flag = dataJson.optInt("flag", 0);
			item.punchType = dataJson.optInt("punch");
			JSONArray attArray = dataJson.optJSONArray("attachments");
			if (attArray != null) {
				JSONObject jObject = attArray.optJSONObject(0);
				if (jObject != null) {
					Iterator<?> attrIter = jObject.keys();
					while (attrIter.hasNext()) {
						String key = (String) attrIter.next()
								.toString();
						String value = jObject.get(key).toString();
						if (key.equals("img")) {
							item.attachImage = value;
						} else if (key.equals("img_360")) {
							item.attachImage360 = value;
						} else if (key.equals("img_361")) {
							item.attachImage361 = value;
						}
					}
				}
			}

			item.giftCount = dataJson.optInt("gift_count");
			item.isDelete = dataJson.optInt("is_delete", 0);
			item.sdid = dataJson.optString("sdid", "");

			JSONObject infoJson = dataJson.optJSONObject("info");
			if (infoJson != null) {
				item.nickName = infoJson.optString("nickname");
				item.headImage = infoJson.optString("avatar_50");
				item.sex = infoJson.optString("sex");
			} else {
				break;
			}
			
			if (i == jsonArray.length() - 1) {
				lastId = item.id;
			}
			mArrayList.add(item);
		}

		// Same footer and adapter handling as the paging path, so the empty-text footer appears at
		// most once.
		if (mActualView.getFooterViewsCount() != 0) {

			mActualView.removeFooterView(mEmptyText);

		}
		if (mListView != null && mActualView != null) {
			if (mArrayList.size() == 0) {
				mEmptyText = new TextView(this);
				mEmptyText.setTextSize(18.0f);
				mEmptyText.setGravity(Gravity.CENTER_HORIZONTAL);
				mEmptyText.setPadding(0, 10, 0, 0);
				mEmptyText.setText(R.string.friends_swear_is_empty);
				mActualView.setDivider(null);
				mActualView.addFooterView(mEmptyText);
			} else {
				if (mActualView.getAdapter() == null) {
					mAdapter = new ListItemAdapter1(this, mArrayList);
					mActualView.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
				}
			}

			if (type == 1) {
				resetRefresh();
			}
			mListView.onRefreshComplete();
		}

	}

	/**
	 * Applies the profile reply: sex icon, button states from the relation code, avatar, nickname,
	 * banner and score.
	 */
	private void initUserInfo(JSONObject dataJson) {
		dataJson.optString("email", "");
		String nickName = dataJson.optString("nickname", "");
		bannerUrl = dataJson.optString("banner", "");
		String sex =dataJson.optString("sex", "");
	
		if(sex!=null && sex.equals("1")){
			mSexImage.setImageResource(R.drawable.user_male_icon);
		}else{
			mSexImage.setImageResource(R.drawable.user_female_icon);
		}

		dataJson.optString("avatar_version", "");
		String avatar_50 = dataJson.optString("avatar_50", "");

		dataJson.optString("birthday", "");
		dataJson.optInt("sns_user", 0);
		
		int relation = dataJson.optInt("relation");
		
		if(userId.equals(Preferences.getSdid(FriendInfoActivity.this))){
			mAttenBtn.setVisibility(View.GONE);
			msgBtn.setVisibility(View.GONE);
		}else{
			mAttenBtn.setVisibility(View.VISIBLE);
			msgBtn.setVisibility(View.VISIBLE);
			// Relation 1 or 3 means followed, 2 or 0 means not followed, and 7 means blacklisted,
			// which also hides messaging. Any other code leaves the flags and labels as they were.
			if(relation ==1 || relation == 3){
				mAttenBtn.setBackgroundResource(R.drawable.bg_right);
				mAttenBtn.setText(getString(R.string.cancel_attention));
				isAttention = true;
				isBlack = false;
			}else if(relation == 2 || relation == 0){
				mAttenBtn.setBackgroundResource(R.drawable.bg_right);
				mAttenBtn.setText(getString(R.string.add_attention));
				isAttention = false;
				isBlack = false;
			}else if(relation == 7){
				msgBtn.setVisibility(View.GONE);
				mAttenBtn.setBackgroundResource(R.drawable.mypage_attention_bg);
				mAttenBtn.setText(R.string.remove_blacklist);
				isAttention = false;
				isBlack = true;
			}
		}
		
		// Reloads the avatar from the server's avatar_50 with the same options as in
		// initMainLayout.
		aq.id(R.id.user_head_image).image(avatar_50, true, true, 0,
				R.drawable.default_male_head, Utils.getHeadPresetBitmap(this),
				0, 0, (int)(3 * SwearApplication.PIXEL_DENSITY));
		mNickText.setText(nickName);
		// The screen width serves as the target width for the banner download.
		int width = this.getWindowManager().getDefaultDisplay().getWidth();
		
		if (bannerUrl != null && !bannerUrl.equals("")) {
			
			aq.recycle(bannerImage);
			
			((AQuery)aq.id(bannerImage)).image(bannerUrl, true, true,
					width, R.drawable.default_user_bg, BitmapUtils.readBitmap(
							this, R.drawable.default_user_bg),
					new BitmapAjaxCallback() {

						@Override
						protected void callback(String url, ImageView iv,
								Bitmap bm, AjaxStatus status) {
							// A null bitmap leaves the preset default banner in place.
							if (bm == null) {
								return;
							}
							
							iv.setScaleType(ImageView.ScaleType.CENTER);
							
							int width = FriendInfoActivity.this.getWindowManager()
									.getDefaultDisplay().getWidth();
							// 160 dp in pixels; at density 2 it is 320. It only decides whether
							// the bitmap is rescaled.
							int height = (int) (160 * SwearApplication.PIXEL_DENSITY);
							int bmWidth = bm.getWidth();
							int bmHeight = bm.getHeight();

							// A bitmap larger than the screen width or the banner height is scaled
							// to exactly the screen width, keeping its aspect ratio. For example,
							// on a 1080-wide screen a 1440x600 bitmap gives i = 1.333 and becomes
							// 1080x450.
							if (bmWidth>width || bmHeight>height) {

								Bitmap newBitmap = null;

								if (bmWidth>width) {
									double i = (bmWidth * 1.0)/width;
									newBitmap = Bitmap.createScaledBitmap(bm, width, 
											(int)Math.floor((double)(bmHeight/i)), false);
								} else {
									// Reached only when the bitmap is too tall but not too wide,
									// so it is enlarged to screen width. At width 1080, a 540x600
									// bitmap gives i = 2 and becomes 1080x300.
									double i = (width * 1.0)/bmWidth;
									newBitmap = Bitmap.createScaledBitmap(bm, width, 
											(int)Math.floor((double)(bmHeight/i)), false);
								}
								if (newBitmap != null) {
									iv.setImageBitmap(newBitmap);
								} else {
									iv.setImageBitmap(bm);
								}
							} else {
								iv.setImageBitmap(bm);
							}
						}
					});
			
		}else{
			// Without a banner URL the default image stays, center-cropped.
			bannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		score = dataJson.optInt("score", 0);
		sroreText.setText(score+"");
	}

	@Override
	protected String getTitleName() {
		
		return getString(R.string.friends_page);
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
     * Sends one relation add or delete for userId. Its own type field only chooses the progress
     * text, 0 for adding and 1 for cancelling.
     */
    private class ChangeRelationAsyn  extends AsyncTask<String, Void, String>{

		private int type;
		
		public ChangeRelationAsyn(int actionType){
			type = actionType;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(type==0){
				tipsDialog(FriendInfoActivity.this, getString(R.string.add_attention_now), true);
			}else if(type==1){
				tipsDialog(FriendInfoActivity.this, getString(R.string.cancel_attention_now), true);
			}
			
			
		}

		@Override
		protected String doInBackground(String... params) {
			
			String method = params[0];
		
			ConnectionHelper conn = ConnectionHelper.getInstance();
			String result;
			
				// Arguments are the method name, the session id, userId and the relation kind as a
				// string.
				result = conn.httpRequest(FriendInfoActivity.this,
							method, Preferences.getSessionId(FriendInfoActivity.this),
							userId, params[1]);
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			
			try {
				// Dismisses the progress indicator held in the inherited toast field, if it is
				// showing.
				if(toast!=null&& toast.isShowing()){
					toast.dismiss();
					toast =null;
				}
				
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");

				if(resultCode ==0){
					// Messaging is made visible first; the blacklist-added branch below hides it
					// again.
					msgBtn.setVisibility(View.VISIBLE);
					
					// The outer Relationtype, not this task's type, decides whether attention or
					// blacklist state flips.
					if(Relationtype ==1){
						if(isAttention){
							mAttenBtn.setBackgroundResource(R.drawable.bg_right);
							mAttenBtn.setText(getString(R.string.add_attention));
							isAttention = false;
							mToast.show(1, getString(R.string.cancle_attention_succ));
							// The stored follow count drops by one but stays at least 0, so a
							// stored 0 remains 0.
							int necessSize = (Preferences.getGzNums(FriendInfoActivity.this)-1)>=0?(Preferences.getGzNums(FriendInfoActivity.this)-1):0;
							Preferences.saveGzNums(FriendInfoActivity.this, necessSize);
						}else{
							mAttenBtn.setBackgroundResource(R.drawable.bg_right);
							mAttenBtn.setText(getString(R.string.cancel_attention));
							isAttention = true;
							mToast.show(1, getString(R.string.add_attention_succ));
							// A successful follow increases the stored follow count by one.
							int gz = Preferences.getGzNums(FriendInfoActivity.this)+1;
							Preferences.saveGzNums(FriendInfoActivity.this, gz);
						}

					}else{
						if(isBlack){
							mAttenBtn.setBackgroundResource(R.drawable.bg_right);
							mAttenBtn.setVisibility(View.VISIBLE);
							mAttenBtn.setText(getString(R.string.add_attention));
							isAttention = false;
							isBlack = false;
							mToast.show(1, getString(R.string.remove_blacklist_success));
						}else{
							msgBtn.setVisibility(View.GONE);
							mAttenBtn.setBackgroundResource(R.drawable.mypage_attention_bg);
							mAttenBtn.setText(R.string.remove_blacklist);
							isAttention = false;
							isBlack = true;
							mToast.show(1, getString(R.string.to_blacklist_success));
						}
					}
				}else{
					// On a non-zero code the server's "data" message is shown and no state
					// changes.
					String datamsg = resultJson.optString("data");
					Utils.showCustomToast(FriendInfoActivity.this, datamsg);
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			} 
		}
    	
    	
    }
    
    
    /**
     * Same exit path as the top-left button, including reopening the blacklist when that screen
     * launched this one.
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	if(lastActivity!=null && lastActivity.equals("blacklist")){
			startActivity(new Intent(FriendInfoActivity.this,
					UserBlackListActivity.class));
		}
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
    
}
