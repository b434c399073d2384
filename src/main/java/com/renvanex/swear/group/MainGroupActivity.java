package com.renvanex.swear.group;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.renvanex.swear.AddSwearActivity;
import com.renvanex.swear.FriendsActivity;
import com.renvanex.swear.MoreActivity;
import com.renvanex.swear.MyPageActivity;
import com.renvanex.swear.R;
import com.renvanex.swear.SwearApplication;
import com.renvanex.swear.SwearService;
import com.renvanex.swear.SwearWallActivity;
import com.renvanex.swear.comm.AnimCommon;
import com.renvanex.swear.comm.DisplayUtil;
import com.renvanex.swear.comm.Preferences;
import com.umeng.analytics.MobclickAgent;

/**
 * 主界面: hosts My page, Friends, the wall and More as tabs, one child window shown at a time;
 * "+" opens a new swear. It starts the message service, and plays the transitions its tabs ask
 * for through AnimCommon, since a child cannot play its own.
 */
public class MainGroupActivity extends ActivityGroup {
	private static final int ADD_SWEAR_CODE = 1;
	/** notification SwearService posts for a long time without login */
	private static final int LONG_LOGIN_NOTIFICATION = 10012;

	private static final String MY_PAGE_ACTIVITY = "my_page_activity";
	private static final String FRIENDS_ACTIVITY = "friends_activity";
	private static final String WALL_ACTIVITY = "wall_activity";
	private static final String MORE_ACTIVITY = "more_activity";

	private static final int[] TAB_IDS = { R.id.radio_my_page, R.id.radio_friends_page, R.id.radio_add_page,
			R.id.radio_wall_page, R.id.radio_more };

	private LinearLayout mainLayout;
	private int mCurrentTab;
	private SwearApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		mApp = (SwearApplication) getApplication();
		// 获取屏幕分辨率, which the tabs lay out by
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		DisplayUtil.setDensity(dm.density);
		DisplayUtil.setScaledDensity(dm.scaledDensity);
		DisplayUtil.setWinSize(dm.widthPixels, dm.heightPixels);
		setContentView(R.layout.main);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// from a notification ("n"): My page shows fresh, the long-login notice is done with
			if ("n".equals(bundle.getString("from"))) {
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(LONG_LOGIN_NOTIFICATION);
				mApp.setMyPageRefresh(true);
			}
			// just logged in: slide in over the login screen
			if ("loginactivity".equals(bundle.getString("lastactivity"))) {
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}

		mainLayout = (LinearLayout) findViewById(R.id.main_layout_group);
		for (int id : TAB_IDS) {
			findViewById(id).setOnClickListener(mTabListener);
		}
		((RadioButton) findViewById(R.id.radio_my_page)).setChecked(true);
		showTab(R.id.radio_my_page);
		startSwearService();
	}

	private View.OnClickListener mTabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.radio_add_page) {
				// "+" is no page of its own: the tab shown stays checked
				((RadioButton) findViewById(mCurrentTab)).setChecked(true);
				startActivityForResult(new Intent(MainGroupActivity.this, AddSwearActivity.class), ADD_SWEAR_CODE);
				overridePendingTransition(R.anim.push_up_in, R.anim.stay);
			} else if (v.getId() != mCurrentTab) {
				showTab(v.getId());
			}
		}
	};

	/**
	 * Shows a tab's child; the local activity manager keeps each child under its tag, so a tab
	 * shown again comes back as it was left.
	 */
	private void showTab(int tabId) {
		Intent intent;
		String tag;
		switch (tabId) {
		case R.id.radio_friends_page:
			intent = new Intent(this, FriendsActivity.class);
			tag = FRIENDS_ACTIVITY;
			break;
		case R.id.radio_wall_page:
			intent = new Intent(this, SwearWallActivity.class);
			tag = WALL_ACTIVITY;
			break;
		case R.id.radio_more:
			intent = new Intent(this, MoreActivity.class);
			tag = MORE_ACTIVITY;
			break;
		default:
			intent = new Intent(this, MyPageActivity.class);
			tag = MY_PAGE_ACTIVITY;
			break;
		}
		View pageView = getLocalActivityManager().startActivity(tag, intent).getDecorView();
		mainLayout.removeAllViews();
		mainLayout.addView(pageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		mCurrentTab = tabId;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// a new swear was posted: My page lists it (AddSwearActivity asked it to refresh)
		if (requestCode == ADD_SWEAR_CODE && resultCode == RESULT_OK) {
			((RadioButton) findViewById(R.id.radio_my_page)).setChecked(true);
			showTab(R.id.radio_my_page);
		}
	}

	/**
	 * SwearService polls on every start, so it is started only when it does not run yet.
	 */
	private void startSwearService() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (SwearService.class.getName().equals(info.service.getClassName())) {
				return;
			}
		}
		startService(new Intent(this, SwearService.class));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back goes to the tab shown, which asks for a second press before it closes the app
		Activity current = getLocalActivityManager().getCurrentActivity();
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && current != null) {
			return current.dispatchKeyEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (AnimCommon.in != 0 || AnimCommon.out != 0) {
			overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.set(0, 0);
		}
	}

	@Override
	protected void onDestroy() {
		// leaving the app with "run in background" off ends the message service too
		if (isFinishing() && !Preferences.isBackOn(this)) {
			stopService(new Intent(this, SwearService.class));
		}
		super.onDestroy();
	}
}
