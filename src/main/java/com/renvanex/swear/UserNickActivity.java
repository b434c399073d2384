/*
 * Edits the user's nickname. The field is prefilled from the stored nickname, and save sends
 * User-updateBasic with the new name. An empty name, or one equal to the stored name, gets a toast
 * instead of a request. A successful reply stores the name and closes the screen, and the back
 * button simply finishes.
 */
package com.renvanex.swear;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class UserNickActivity extends AbstractActivity {

	private EditText mEditText;
	private String nickName;
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			switch (btnId) {
			case R.id.top_left_btn:
				finish();
				break;
			case R.id.top_right_btn:
				nickName = mEditText.getText().toString();
				if (nickName.equals("")
						|| nickName.equals(Preferences
								.getNickName(UserNickActivity.this))) {
					Utils.showCustomToast(UserNickActivity.this,
							getString(R.string.enter_user_nick));
				} else {
					httpRequest(UserNickActivity.this,
							UserNickActivity.this, "User-updateBasic",
							Preferences.getSessionId(UserNickActivity.this),
							getString(R.string.updating_user_info), nickName);
				}

				break;
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.user_nick_layout;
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
		mLeftBtn.setOnClickListener(mOnClickListener);
		mRightBtn.setOnClickListener(mOnClickListener);
		mEditText = (EditText) findViewById(R.id.user_nick_name_text);
		String nick = Preferences.getNickName(this);
		mEditText.setText(nick);
		// The cursor goes after the last character of the prefilled name.
		mEditText.setSelection(nick.length());
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.setting_new_nick);
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return getString(R.string.save_btn_str);
	}

	@Override
	public void onRequestResult(String activity, int code, String result) {
		super.onRequestResult(activity, code, result);
		// Replies tagged with another activity's string are ignored.
		if (activity.contentEquals(toString())) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				// optInt yields 0 when code is missing, so such a reply counts as success.
				int code1 = jsonObject.optInt("code");
				if (code1 == 0) {
					Preferences.updateNickName(UserNickActivity.this, nickName);
					Utils.showCustomToast(UserNickActivity.this,
							getString(R.string.nick_modify_succ));
					finish();
				} else {
					String data = jsonObject.optString("data");
					Utils.showCustomToast(UserNickActivity.this, data);
					// On a server refusal the typed name is put back with the cursor at its end so
					// it can be edited again.
					mEditText.setText(nickName);
					mEditText.setSelection(mEditText.length());
				}
			} catch (JSONException e) {
				// A malformed reply is only logged, and the screen stays open.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestFail(int code, String e) {
		super.onRequestFail(code, e);
		// Code 102 adds the timeout tip; other failures get only the base class handling.
		if (code == 102) {
			Utils.showTimeOutTips(this);
		}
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
