/*
 * Hosts two lists as child activities and switches between them in one frame, with unread counts
 * on the tab headers. showTab starts the chosen child through the LocalActivityManager, puts its
 * window in the frame, and moves the underline from its stored position to the new one. updateTips
 * reads the counts from Preferences on each resume and whenever one of the two registered
 * broadcasts arrives while the screen is in front. The back button and the back key both go
 * through goBack, which may reopen the main screen and asks for a recount before finishing.
 */
package com.renvanex.swear;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.swear.comm.AnimCommon;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.MainGroupActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 消息中心: the messages and the private letters as two tabs, each a child activity, with an
 * unread badge on each tab and a line sliding under the one shown.
 */
public class MsgGroupActivity extends ActivityGroup {

	/**
	 * Each tab starts its child under one fixed id with the LocalActivityManager.
	 */
	private static final String MSG_ACTIVITY = "msg_activity";
	private static final String CHAT_ACTIVITY = "chat_activity";

	private TextView mMsgText, mChatText;
	private TextView mMsgTips, mChatTips;
	private ImageView bottomLine;
	private FrameLayout mainLayout;
	/**
	 * Half the screen width in pixels. The underline's x is 0 for the messages tab and this value
	 * for the letters tab.
	 */
	private int lineWidth;
	/** where the line stands now */
	private int lineX;
	/**
	 * Where the screen was opened from; the value "n" makes goBack check the task stack.
	 */
	private String from;
	private IntentFilter mIntentFilter;

	/**
	 * Registered only between onResume and onPause. Counts that change while the screen is in the
	 * background are picked up by the updateTips call in onResume.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTips();
		}
	};

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_left_btn:
				goBack();
				break;
			case R.id.msg_layout:
				showTab(true);
				break;
			case R.id.chat_layout:
				showTab(false);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.msg_main_layout);
		// Opened from a notification, isMsg picks the tab; the extras go on to the tabs
		boolean isMsg = true;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			isMsg = bundle.getBoolean("isMsg", true);
			from = bundle.getString("from");
		}
		Button backBtn = (Button) findViewById(R.id.top_left_btn);
		backBtn.setText(R.string.back_string);
		backBtn.setOnClickListener(mClickListener);
		((TextView) findViewById(R.id.top_center_text)).setText(R.string.msg_str);
		RelativeLayout msgLayout = (RelativeLayout) findViewById(R.id.msg_layout);
		msgLayout.setOnClickListener(mClickListener);
		RelativeLayout chatLayout = (RelativeLayout) findViewById(R.id.chat_layout);
		chatLayout.setOnClickListener(mClickListener);
		mMsgText = (TextView) findViewById(R.id.msg_text);
		mChatText = (TextView) findViewById(R.id.chat_text);
		mMsgTips = (TextView) findViewById(R.id.msg_count_tips);
		mChatTips = (TextView) findViewById(R.id.chat_count_tips);
		mainLayout = (FrameLayout) findViewById(R.id.msg_main_framelayout);
		// the line is as wide as one of the two tabs
		bottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		lineWidth = getResources().getDisplayMetrics().widthPixels / 2;
		bottomLine.getLayoutParams().width = lineWidth;

		// Built once here and registered again on each resume.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.renvanex.swear.UpdateMsgChatTips");
		mIntentFilter.addAction("com.renvanex.swear.UpdateMsgTips");
		showTab(isMsg);
	}

	private void showTab(boolean isMsg) {
		Intent intent = new Intent(this, isMsg ? MsgListActivity.class : ChatListActivity.class);
		// Every extra of the opening Intent, including isMsg and from, is passed on to the child
		// unchanged.
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		View pageView = getLocalActivityManager().startActivity(isMsg ? MSG_ACTIVITY : CHAT_ACTIVITY, intent)
				.getDecorView();
		// Only the shown child's window stays in the frame. Removing the old view does not finish
		// its child activity.
		mainLayout.removeAllViews();
		mainLayout.addView(pageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		int targetX = isMsg ? 0 : lineWidth;
		// Hands the underline's old and new x to Utils.moveFrontBg. lineX is then updated so the
		// next switch starts from here; going from messages to letters passes 0 and lineWidth.
		Utils.moveFrontBg(bottomLine, lineX, targetX, 0, 0);
		lineX = targetX;
		mMsgText.setSelected(isMsg);
		mChatText.setSelected(!isMsg);
	}

	/**
	 * Unread counts SwearService and the tabs keep: messages other than letters, and letters.
	 */
	private void updateTips() {
		setTips(mMsgTips, Preferences.getMessageElseCount(this));
		setTips(mChatTips, Preferences.getChatCount(this));
	}

	private void setTips(TextView tips, int count) {
		// A count of zero or below hides the badge rather than showing 0.
		if (count > 0) {
			tips.setText(String.valueOf(count));
			tips.setVisibility(View.VISIBLE);
		} else {
			tips.setVisibility(View.GONE);
		}
	}

	/**
	 * Opened from a notification over another app, back goes to the main screen; My page then
	 * recounts its badge.
	 */
	private void goBack() {
		if (from != null && from.equals("n")) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Only the root activity of the top task is checked. An empty task list also reopens
			// the main screen.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			// 主界面不在任务栈底时重新打开主界面
			if (tasks.isEmpty() || !tasks.get(0).baseActivity.getClassName().equals(MainGroupActivity.class.getName())) {
				Intent intent = new Intent(this, MainGroupActivity.class);
				// CLEAR_TOP returns to a main screen already in the task, closing what is above
				// it, instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		sendBroadcast(new Intent("com.renvanex.swear.UpdateMsgTips"));
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is the same from either tab
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only ACTION_UP calls goBack, so one press goes back once. ACTION_DOWN is still
			// consumed so the base class does not act on it.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				goBack();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps away from
		// this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, mIntentFilter);
		}
		updateTips();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Pairs with the registration in onResume, so the receiver is registered at most once at a
		// time.
		unregisterReceiver(mReceiver);
		// A transition stored in AnimCommon is applied once, then reset to 0, 0 so later pauses
		// fall back to the default.
		if (AnimCommon.in != 0 || AnimCommon.out != 0) {
			overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.set(0, 0);
		}
	}
}
