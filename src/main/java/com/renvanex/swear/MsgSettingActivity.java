/*
 * Shows six reminder switches, each bound to one flag in Preferences. initMainLayout first reads
 * every stored flag into its box and only then attaches one shared listener. The listener picks
 * the flag to write from the box's view id. The remaining overrides set up the title bar: a back
 * button on the left and nothing on the right. Leaving by that button or by the back key finishes
 * the screen with the same right-slide transition.
 */
package com.renvanex.swear;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 提醒设置: which kinds of news SwearService notifies of. Each box is saved as soon as it
 * changes.
 */
public class MsgSettingActivity extends AbstractActivity {

	private CheckBox mEndCheck, mControlCheck, mRecommCheck, mGiftCheck, mAddFriendsCheck, mSelfMsgCheck;

	/**
	 * One listener serves all six boxes. Its switch on getId maps each box to its Preferences
	 * setter, and an unlisted id is ignored.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.swear_end_checkbox:
				Preferences.saveEndReminder(MsgSettingActivity.this, isChecked);
				break;
			case R.id.control_invite_checkbox:
				Preferences.saveControlReminder(MsgSettingActivity.this, isChecked);
				break;
			case R.id.recomment_checkbox:
				Preferences.saveRecommReminder(MsgSettingActivity.this, isChecked);
				break;
			case R.id.gift_checkbox:
				Preferences.savePresentReminder(MsgSettingActivity.this, isChecked);
				break;
			case R.id.add_friends_checkbox:
				Preferences.saveAddFriendsReminder(MsgSettingActivity.this, isChecked);
				break;
			case R.id.selfmsg_checkbox:
				// 私信
				Preferences.saveChatReminder(MsgSettingActivity.this, isChecked);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void initMainLayout() {
		MobclickAgent.onError(this);
		mEndCheck = (CheckBox) findViewById(R.id.swear_end_checkbox);
		mEndCheck.setChecked(Preferences.getEndReminder(this));
		mControlCheck = (CheckBox) findViewById(R.id.control_invite_checkbox);
		mControlCheck.setChecked(Preferences.getControlReminder(this));
		mRecommCheck = (CheckBox) findViewById(R.id.recomment_checkbox);
		mRecommCheck.setChecked(Preferences.getRecommReminder(this));
		mGiftCheck = (CheckBox) findViewById(R.id.gift_checkbox);
		mGiftCheck.setChecked(Preferences.getPresentReminder(this));
		mAddFriendsCheck = (CheckBox) findViewById(R.id.add_friends_checkbox);
		mAddFriendsCheck.setChecked(Preferences.getAddFriendsReminder(this));
		mSelfMsgCheck = (CheckBox) findViewById(R.id.selfmsg_checkbox);
		mSelfMsgCheck.setChecked(Preferences.getChatReminder(this));
		// listeners after the stored states are shown, so showing them saves nothing
		mEndCheck.setOnCheckedChangeListener(mCheckedListener);
		mControlCheck.setOnCheckedChangeListener(mCheckedListener);
		mRecommCheck.setOnCheckedChangeListener(mCheckedListener);
		mGiftCheck.setOnCheckedChangeListener(mCheckedListener);
		mAddFriendsCheck.setOnCheckedChangeListener(mCheckedListener);
		mSelfMsgCheck.setOnCheckedChangeListener(mCheckedListener);

		// Finishes with the same transition as onBackPressed, so both ways out look alike.
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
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
	}

	@Override
	protected int getLayoutId() {
		return R.layout.msg_setting_layout;
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.remind_setting);
	}

	@Override
	protected Drawable getLeftDrawable() {
		return getResources().getDrawable(R.drawable.top_left_btn_click_bg);
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	/**
	 * A null right drawable and text, together with isHideRightImage returning true, leave the
	 * right side of the title bar empty.
	 */
	@Override
	protected Drawable getRightDrawable() {
		return null;
	}

	@Override
	protected String getRightBtnText() {
		return null;
	}

	@Override
	protected boolean isHideRightImage() {
		return true;
	}

	@Override
	protected boolean isHideLeftImage() {
		return false;
	}
}
