/*
 * Lets the user pick one of three image quality modes, shown as three check boxes that act like a
 * radio group, and saves the choice through Preferences as 0, 1 or 2. initMainLayout first
 * reflects the stored value, then attaches listeners. Each listener unchecks the other two boxes
 * and locks its own box against clicks, so exactly one stays checked, and the lock is lifted when
 * another box takes over. The left title button closes the screen, and the analytics agent is told
 * of resume and pause.
 */
package com.renvanex.swear;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

public class ImageSettingActivity extends AbstractActivity {
	private CheckBox mAutoCheck;
	private CheckBox mHdCheck;
	private CheckBox mOrdinaryCheck;

	@Override
	protected int getLayoutId() {
		return R.layout.image_setting_layout;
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
		return true;
	}

	@Override
	protected void initMainLayout() {
	    MobclickAgent.onError(this);
		mAutoCheck = (CheckBox) findViewById(R.id.auto_check);
		mHdCheck = (CheckBox) findViewById(R.id.hd_check);
		mOrdinaryCheck = (CheckBox) findViewById(R.id.ordinary_check);
		// Stored codes are 0 for automatic, 1 for high definition and 2 for ordinary; any other
		// value leaves all boxes unchecked and clickable. The boxes are set before the listeners
		// are attached, so this step writes nothing back.
		int checkId = Preferences.getImageType(this);
		if (checkId == 0) {
			mAutoCheck.setChecked(true);
			// The checked box is made unclickable so a tap cannot uncheck it and leave no mode
			// selected.
			mAutoCheck.setClickable(false);
			mHdCheck.setChecked(false);
			mOrdinaryCheck.setChecked(false);
		} else if (checkId == 1) {
			mAutoCheck.setChecked(false);
			mHdCheck.setChecked(true);
			mHdCheck.setClickable(false);
			mOrdinaryCheck.setChecked(false);
		} else if (checkId == 2) {
			mAutoCheck.setChecked(false);
			mHdCheck.setChecked(false);
			mOrdinaryCheck.setChecked(true);
			mOrdinaryCheck.setClickable(false);
		}

		// 自动
		mAutoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// Example: with HD stored, tapping Auto unchecks HD, whose own listener then
					// makes HD clickable again; Ordinary is already unchecked, so no change event
					// fires for it.
					mHdCheck.setChecked(false);
					mOrdinaryCheck.setChecked(false);
					mAutoCheck.setClickable(false);
					Preferences.saveImageType(ImageSettingActivity.this, 0);
				} else {
					mAutoCheck.setClickable(true);
				}
			}
		});
		// 高清
		mHdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mHdCheck.setClickable(false);
					mOrdinaryCheck.setChecked(false);
					mAutoCheck.setChecked(false);
					Preferences.saveImageType(ImageSettingActivity.this, 1);
				} else {
					mHdCheck.setClickable(true);
				}
			}
		});
		// 普通
		mOrdinaryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mHdCheck.setChecked(false);
					mOrdinaryCheck.setClickable(false);
					mAutoCheck.setChecked(false);
					Preferences.saveImageType(ImageSettingActivity.this, 2);
				} else {
					mOrdinaryCheck.setClickable(true);
				}
			}
		});

		mLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected String getTitleName() {
		return getString(R.string.update_image_quality_setting);
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return null;
	}
	 @Override
	    public void onResume() {
	        super.onResume();
	        MobclickAgent.onResume(this);
	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	        MobclickAgent.onPause(this);

	    }

}
