/*
 * Builds the settings tab: sound, vibration and background-run check boxes persisted through
 * Preferences, a set of rows that one shared click listener routes to other screens, and a head
 * image loaded by AQuery and redrawn with rounded corners. A preference listener registered in
 * initMainLayout and removed in onDestroy reloads that image when head_image_url changes. Logout,
 * cache clearing and the password-change gate run from the click listener through a dialog and two
 * AsyncTasks. A double press of Back, timed by a Timer, finishes the hosting parent activity. The
 * exit flags are shared between the UI thread and the timer thread.
 */
package com.renvanex.swear;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.renvanex.swear.alarm.Alarms;
import com.renvanex.swear.comm.AnimCommon;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.CustomToast;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.provider.SwearOpenHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends AbstractActivity {
	private RelativeLayout mInfoLayout;

	private CustomToast mToast;
	private boolean isShow = false;
	/**
	 * True during the window after a first Back press; set on the UI thread and cleared on the
	 * timer thread, hence volatile.
	 */
	private volatile boolean isExit = false;

	/**
	 * True while a reset task is pending, so extra presses inside the window do not schedule more
	 * tasks.
	 */
	private volatile boolean hasTask = false;

	/** 注销 */
	private Dialog mExitDialog;

	/** 提醒设置 */
	private RelativeLayout mTypeLayout;
	/** 关于我们 */
	private RelativeLayout mAboutLayout;
	/** 意见反馈 */
	private RelativeLayout mFeedLayout;

	/** 绑定第三方帐号 */
	private RelativeLayout mBindLayout;

	/** 修改密码 */
	private RelativeLayout mUpdateLayout;
	/** 用户黑名单 */
	private RelativeLayout mBlackLayout;
	/** 图片质量设置 */
	private RelativeLayout mQualLayout;
	/** 清理缓存 */
	private RelativeLayout mClearLayout;

	private SQLiteDatabase db;
	SwearOpenHelper openHelper;
	/** 帮助 */
	private RelativeLayout mHelpLayout;

	/** 分享 */
	private RelativeLayout mShareToFriendsLayout;

	private SharedPreferences spf;

	/** 推荐应用 */
	private RelativeLayout mRecomendLayout;

	/** 提示音 */
	private CheckBox mSoundCheck;
	/** 震動 */
	private CheckBox mShockCheck;
	/** 后台运行 */
	private CheckBox mBackCheck;
	
	NotificationManager nm;

	/**
	 * Owns one background thread for the exit reset; cancelled in onDestroy, after which it
	 * accepts no new tasks.
	 */
	private Timer mExitTimer = new Timer();
	/**
	 * This task runs on the timer thread after the 2000 ms window and resets isExit. A TimerTask
	 * can be scheduled only once, so onKeyDown schedules a new instance each time, and hasTask
	 * marks that one is pending.
	 */
	private TimerTask mTask = newExitTask();

	private TimerTask newExitTask() {
		return new TimerTask() {

			@Override
			public void run() {

				// Both flags are cleared together, so the next Back press starts a fresh window
				// and may schedule a new task.
				hasTask = false;
				isExit = false;

			}
		};
	}

	/**
	 * Dispatches every row and the logout button by view id; branches that call AnimCommon.set ask
	 * for the push-left transition, the others keep the default one.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			final int btnId = v.getId();
			switch (btnId) {
			case R.id.user_info_layout:
				startActivity(new Intent(MoreActivity.this,
						UserInfoActivity.class));
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
				break;

			case R.id.bind_account_layout:
				startActivity(new Intent(MoreActivity.this,
						BindThirdAccountsActivity.class));
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
				break;

			case R.id.update_password_layout:
				// Changing the password first asks the server about the account type, so without a
				// network it only shows a toast.
				if (isNetWorkConnecting(MoreActivity.this)) {
					new checkIsLastAsyn().execute();
				} else {
					mToast.show(1,
							MoreActivity.this
									.getString(R.string.network_is_not_connecting));
				}
				break;

			case R.id.user_blacklist_layout:
				startActivity(new Intent(MoreActivity.this,
						UserBlackListActivity.class));
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
				break;

			case R.id.type_info_layout:
				startActivity(new Intent(MoreActivity.this,
						MsgSettingActivity.class));
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
				break;

			case R.id.image_quality_setting:
				startActivity(new Intent(MoreActivity.this,
						ImageSettingActivity.class));
				break;

			case R.id.clear_cache_layout:
				// Cache clearing runs off the UI thread in deleteAsyn, which also wipes cookies,
				// alarms and two local tables.
				new deleteAsyn().execute();
				break;
			case R.id.feed_back_layout:
				startActivity(new Intent(MoreActivity.this,
						FeedbackActivity.class));
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
				break;

			case R.id.help_layout:
				Intent helpIntent = new Intent(MoreActivity.this,
						HelpActivity.class);
				Bundle helpBundle = new Bundle();
				helpIntent.putExtras(helpBundle);
				startActivity(helpIntent);
				break;

			case R.id.share_to_friends_layout:
				Intent intent = new Intent(MoreActivity.this,
						DetailsCommActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "6");// 6为分享给好友
				intent.putExtras(bundle);
				startActivity(intent);
				break;

			case R.id.recommend_app_layout:
				Intent appIntent = new Intent(MoreActivity.this,
						RecommendAppActivity.class);
				startActivity(appIntent);
				break;

			case R.id.about_us_layout:
				startActivity(new Intent(MoreActivity.this,
						AboutUsActivity.class));
				AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.exit_login_btn:
				showExitDailog();

				break;

			}
		}
	};

	/**
	 * Reacts only to the head_image_url key; other preference changes are ignored. It is attached
	 * to the swear_info file in initMainLayout, so only writes to that file reach it.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			if ("head_image_url".equals(key)) {
				AQuery aq = new AQuery(MoreActivity.this);
				String imageUrl = Preferences.getHeadImageUrl(MoreActivity.this);
				// AQuery arguments: memory cache and file cache on, a target width of 70 pixels,
				// and a fallback drawable chosen by sex, where "1" gives the male head and any
				// other value the female one.
				aq.id(R.id.user_more_info_head)
						.image(imageUrl,
								true,
								true,
								70,
								Preferences.getSexNum(MoreActivity.this)
										.equals("1") ? R.drawable.default_male_head
										: R.drawable.default_female_head,
								new BitmapAjaxCallback() {

									@Override
									protected void callback(String url,
											ImageView iv, Bitmap bm,
											AjaxStatus status) {
										// A null bitmap means nothing was loaded, so the view is
										// left as it is.
										if (bm == null) {
											return;
										}
										Bitmap output = Bitmap.createBitmap(
												bm.getWidth(), bm.getHeight(),
												Bitmap.Config.ARGB_8888);
										Canvas canvas = new Canvas(output);

										final int color = 0xff424242;
										final Paint paint = new Paint();
										final Rect rect = new Rect(0, 0,
												bm.getWidth(), bm.getHeight());
										final RectF rectF = new RectF(rect);
										final float roundPx = 10f;

										paint.setAntiAlias(true);
										// The output starts fully transparent, so pixels outside
										// the rounded rectangle stay clear.
										canvas.drawARGB(0, 0, 0, 0);
										paint.setColor(color);
										canvas.drawRoundRect(rectF, roundPx,
												roundPx, paint);

										// SRC_IN keeps source pixels only where the destination
										// already has alpha, so drawing the bitmap over the opaque
										// rounded rectangle cuts its corners at a 10 px radius;
										// the gray color only serves as a mask and never shows.
										paint.setXfermode(new PorterDuffXfermode(
												PorterDuff.Mode.SRC_IN));
										canvas.drawBitmap(bm, rect, rect, paint);
										iv.setImageBitmap(output);
									}
								});
			}

		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.more_layout;
	}

	@Override
	protected Drawable getLeftDrawable() {
		return null;
	}

	@Override
	protected Drawable getRightDrawable() {
		return null;
	}

	@Override
	protected boolean isHideLeftImage() {
		return true;
	}

	@Override
	protected boolean isHideRightImage() {
		return true;
	}

	@Override
	protected void initMainLayout() {
	    MobclickAgent.onError(this);

		mToast = new CustomToast(MoreActivity.this);
		mSoundCheck = (CheckBox) findViewById(R.id.sound_checkbox);
		// Each listener is attached before setChecked, so restoring a stored true fires it and
		// writes the same value back; a stored false causes no change event.
		mSoundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Preferences.saveSound(MoreActivity.this, isChecked);
			}
		});

		boolean isSoundOn = Preferences.isSoundOn(this);

		mSoundCheck.setChecked(isSoundOn);

		mShockCheck = (CheckBox) findViewById(R.id.shock_checkbox);
		mShockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Preferences.saveShock(MoreActivity.this, isChecked);
			}
		});
		boolean isShockOn = Preferences.isShockOn(this);
		mShockCheck.setChecked(isShockOn);

		mBackCheck = (CheckBox) findViewById(R.id.back_checkbox);
		mBackCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,

			boolean isChecked) {
				Preferences.saveBack(MoreActivity.this, isChecked);
			}
		});
		boolean isBack = Preferences.isBackOn(this);
		mBackCheck.setChecked(isBack);
		Button mExitBtn = (Button) findViewById(R.id.exit_login_btn);
		mExitBtn.setOnClickListener(mClickListener);

		mInfoLayout = (RelativeLayout) findViewById(R.id.user_info_layout);
		mInfoLayout.setOnClickListener(mClickListener);

		AQuery aq = new AQuery(this);

		String imageUrl = Preferences.getHeadImageUrl(this);

		aq.id(R.id.user_more_info_head)
				.image(imageUrl,
						true,
						true,
						70,
						Preferences.getSexNum(this).equals("1") ? R.drawable.default_male_head
								: R.drawable.default_female_head,
						new BitmapAjaxCallback() {

							@Override
							protected void callback(String url, ImageView iv,
									Bitmap bm, AjaxStatus status) {

								// Rounding here is delegated to Utils, while the preference
								// listener does it inline.
								Bitmap output = Utils.roundImage(bm);
								iv.setImageBitmap(output);
							}
						});

		mTypeLayout = (RelativeLayout) findViewById(R.id.type_info_layout);
		mTypeLayout.setOnClickListener(mClickListener);
		mAboutLayout = (RelativeLayout) findViewById(R.id.about_us_layout);
		mAboutLayout.setOnClickListener(mClickListener);

		mFeedLayout = (RelativeLayout) findViewById(R.id.feed_back_layout);
		mFeedLayout.setOnClickListener(mClickListener);

		mBindLayout = (RelativeLayout) findViewById(R.id.bind_account_layout);
		mBindLayout.setOnClickListener(mClickListener);

		mUpdateLayout = (RelativeLayout) findViewById(R.id.update_password_layout);
		mUpdateLayout.setOnClickListener(mClickListener);

		mBlackLayout = (RelativeLayout) findViewById(R.id.user_blacklist_layout);
		mBlackLayout.setOnClickListener(mClickListener);

		mQualLayout = (RelativeLayout) findViewById(R.id.image_quality_setting);
		mQualLayout.setOnClickListener(mClickListener);

		mClearLayout = (RelativeLayout) findViewById(R.id.clear_cache_layout);
		mClearLayout.setOnClickListener(mClickListener);

		// 帮助
		mHelpLayout = (RelativeLayout) findViewById(R.id.help_layout);
		mHelpLayout.setOnClickListener(mClickListener);

		mRecomendLayout = (RelativeLayout) findViewById(R.id.recommend_app_layout);
		mRecomendLayout.setOnClickListener(mClickListener);

		mShareToFriendsLayout = (RelativeLayout) findViewById(R.id.share_to_friends_layout);
		mShareToFriendsLayout.setOnClickListener(mClickListener);
		// The listener is kept in a field because SharedPreferences does not hold a strong
		// reference to it; it must be unregistered in onDestroy.
		spf = getSharedPreferences("swear_info", MODE_PRIVATE);
		spf.registerOnSharedPreferenceChangeListener(listener);
		nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (isShow) {
			mRecomendLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.recomm_image_line).setVisibility(View.VISIBLE);
		} else {
			mRecomendLayout.setVisibility(View.GONE);
			findViewById(R.id.recomm_image_line).setVisibility(View.GONE);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		spf.unregisterOnSharedPreferenceChangeListener(listener);
		// Cancelling ends the timer thread and drops any pending reset task.
		mExitTimer.cancel();
	}

	/**
	 * Only Back is consumed; other keys keep their default handling. The first Back press shows a
	 * hint, and a second press while isExit is still true finishes the hosting activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			if (!isExit) {
				isExit = true;
				Utils.showToast(MoreActivity.this,
						getString(R.string.press_again_exit));

				// Example: a press at 0 ms sets isExit and schedules the reset for 2000 ms; a
				// second press at 1500 ms finishes the parent, while one at 2500 ms counts as a
				// new first press.
				if (!hasTask) {
					hasTask = true;
					mTask = newExitTask();
					mExitTimer.schedule(mTask, 2000);
				}
			} else {

				// Finishes the parent activity this one is embedded in, closing the whole
				// container rather than only this screen.
				getParent().finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.more_str);
	}

	@Override
	protected String getLeftBtnText() {
		return null;
	}

	@Override
	protected String getRightBtnText() {
		return null;
	}

	/**
	 * Clears AQuery's caches, removes all WebView cookies, deletes every alarm and then calls
	 * setNextAlert, so alarm scheduling is recomputed after the deletion. CookieSyncManager is
	 * created first because older platform versions require it before CookieManager is used.
	 */
	private void clearData() {
		AQuery aq = new AQuery(this);
		aq.clear();
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		Alarms.deleteAllAlarms(this);
		Alarms.setNextAlert(this);
	}

	/**
	 * 显示注销提示框
	 */
	private void showExitDailog() {
		mExitDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.sure_to_exit)
				.setPositiveButton(R.string.sure_text,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								Preferences.clearLoginInfo(MoreActivity.this);
								Preferences.clearSnsLogin(MoreActivity.this);
								// Order matters: login data and the notification are cleared, the
								// login screen is started and the service stopped before the
								// parent is finished, so the app is left showing the login screen.
								nm.cancel(10010);
								clearData();
								startActivity(new Intent(MoreActivity.this,
										LoginActivity.class));
								stopService(new Intent(MoreActivity.this,
										SwearService.class));

								getParent().finish();
								mExitDialog.dismiss();
							}
						})
				.setNegativeButton(R.string.cancle,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mExitDialog.dismiss();
								mExitDialog = null;
							}
						}).create();

		mExitDialog.show();
	}

	/**
	 * 清理缓存
	 */
	private void clearCache() {

		// Deletes only plain files directly inside the AQuery cache directory; subdirectories and
		// their contents stay, and failed deletions are ignored. listFiles returns null when the
		// directory cannot be read, hence the second check.
		File cacheDir = AQUtility.getCacheDir(this);

		if (cacheDir != null) {

			File[] files = cacheDir.listFiles();

			if (files != null) {

				for (int i = 0; i < files.length; i++) {

					File f = files[i];

					if (f.isFile()) {
						f.delete();
					}

				}

			}

		}
	}

	/**
	 * 清除本地数据库
	 */
	protected void clearSql() {
		// Removes every row of the email_info and user_info tables through the shared helper; the
		// tables themselves remain.
		openHelper = SwearOpenHelper.getInstance(this);
		db = openHelper.getWritableDatabase();
		db.execSQL("delete   from " + "email_info");
		db.execSQL("delete   from " + "user_info");

	}

	protected void clearPreference() {
		Preferences.clearLoginInfo(this);
		Preferences.clearSnsUserInfo(this);

	}

	/**
	 * 清理数据
	 */
	public class deleteAsyn extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {

			// Steps run in order; an exception from any of them skips the rest and keeps the
			// result "fail", while steps already done are not undone.
			String result = "fail";

			try {
				clearData();
				clearSql();
				clearCache();
				result = "succ";
			} catch (Exception e) {

			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Closes the inherited tips dialog opened in onPreExecute before the outcome toast is
			// shown.
			if (toast.isShowing()) {
				toast.dismiss();
			}
			if (result.equals("succ")) {

				Utils.showCustomToast(MoreActivity.this,
						getString(R.string.delete_cookies_succ));

			} else {

				Utils.showCustomToast(MoreActivity.this,
						getString(R.string.delete_cookies_fail));

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A new tips dialog is opened only when the inherited toast field is still null, so an
			// existing one is not replaced.
			if (toast == null) {
				tipsDialog(MoreActivity.this,
						MoreActivity.this.getString(R.string.delete_cookies),
						false);
			}

		}

	}

	/**
	 * 判断是否第三方登录或上次登录是第三方登录
	 */
	public class checkIsLastAsyn extends AsyncTask<String, Void, String> {
		/**
		 * Set in onPreExecute on the UI thread, which always runs before doInBackground.
		 */
		ConnectionHelper conn;
		@Override
		protected String doInBackground(String... arg0) {
			// Asks the server for the account type of the current session; the raw response string
			// is passed to onPostExecute.
			String result = conn.httpRequest(MoreActivity.this,"User-checkUserType",
					Preferences.getSessionId(MoreActivity.this));

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}

		@Override
		protected void onPostExecute(String result) {
			// A null response leaves the screen unchanged, as does malformed JSON, which is only
			// logged.
			if (result != null) {
				
				super.onPostExecute(result);
				JSONObject resultJson;
				try {
					resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("code");
					int data = resultJson.optInt("data");
					// optInt yields 0 for a missing key, so an absent code or data reads as 0.
					// Example: {"code":0,"data":0} opens ResetPassActivity, {"code":0,"data":1}
					// shows the third-party-account toast, and any non-zero code shows nothing.
					if (resultCode == 0 ) {
						if (data==0) {
							startActivity(new Intent(MoreActivity.this,
									ResetPassActivity.class));
							AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
						} else {

							Utils.showCustomToast(
									MoreActivity.this,
									MoreActivity.this.getString(R.string.third_account_cannot));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}
	
	 @Override
	    public void onResume() {
	        super.onResume();
	        // Pairs with the onPause call so the analytics agent can time each visit to this
	        // screen.
	        MobclickAgent.onResume(this);
	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	        MobclickAgent.onPause(this);

	    }

}
