/*
 * Lets the user pick one of three privacy levels (everyone, friends or specific people), shown as
 * three check boxes that behave like radio buttons, and stores the choice as 0, 1 or 2 through
 * Preferences. initMainLayout wires the boxes so that checking one unchecks the other two and
 * locks itself. It then restores the saved level by checking the matching box. The back button
 * returns RESULT_OK and closes the screen, by which time the choice is already stored.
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
 * 
 * @Title: ChooseSecretActivity.java
 * @Description: 选择保密对像
 */
public class ChooseSecretActivity extends AbstractActivity {

    private CheckBox allCheck; // 所有人
    private CheckBox friendsCheck; // 好友
    private CheckBox controlCheck; // 特定人

    @Override
    protected int getLayoutId() {
        return R.layout.secret_layout;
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

        allCheck = (CheckBox)findViewById(R.id.all_people_checkbox);
        friendsCheck = (CheckBox)findViewById(R.id.feiends_checkbox);
        controlCheck = (CheckBox)findViewById(R.id.control_checkbox);

        // Each listener keeps exactly one box checked. Unchecking the other two fires their own
        // listeners with false, which makes them clickable again. The newly checked box becomes
        // unclickable, so a tap cannot clear it and leave nothing selected. The code saved here is
        // 0, for everyone.
        allCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    friendsCheck.setChecked(false);
                    controlCheck.setChecked(false);
                    allCheck.setClickable(false);
                    Preferences.savePrivace(ChooseSecretActivity.this, 0);
                } else {
                    allCheck.setClickable(true);
                }

            }
        });

        // Same pattern as the everyone box, saving code 1 for friends.
        friendsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {

                if (isChecked) {
                    allCheck.setChecked(false);
                    controlCheck.setChecked(false);
                    friendsCheck.setClickable(false);
                    Preferences.savePrivace(ChooseSecretActivity.this, 1);
                } else {
                    friendsCheck.setClickable(true);
                }

            }
        });

        // Same pattern, saving code 2 for specific people.
        controlCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {

                if (isChecked) {
                    allCheck.setChecked(false);
                    friendsCheck.setChecked(false);
                    controlCheck.setClickable(false);
                    Preferences.savePrivace(ChooseSecretActivity.this, 2);
                } else {
                    controlCheck.setClickable(true);
                }

            }
        });

        // The listeners are attached before this restore, so checking the stored box also runs its
        // listener and writes the same code back. A stored value outside 0 to 2 leaves all three
        // boxes unchecked and still clickable.
        int code = Preferences.getPrivace(this);
        switch (code) {
        case 0:
            allCheck.setChecked(true);
            break;
        case 1:
            friendsCheck.setChecked(true);
            break;
        case 2:
            controlCheck.setChecked(true);
            break;
        }

        mLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The result carries no data, so the caller learns only that the screen closed
                // normally.
                setResult(RESULT_OK);
                finish();
            }
        });

    }

    @Override
    protected String getTitleName() {
        return getString(R.string.secret_setting);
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
