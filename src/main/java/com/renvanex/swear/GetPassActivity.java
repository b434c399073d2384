/*
 * Collects an email address and sends a password-recovery request for it. The inherited hooks
 * supply the layout, top-bar drawables, button texts and title. initMainLayout attaches one shared
 * click listener to both top-bar buttons and looks up the email field, so that field stays null
 * until initMainLayout has run. The right button checks the input before sending "User-getPwd",
 * and onRequestResult reads the reply's code to either close the screen or show the server's
 * message. Going back, by the left button or the hardware key, opens LoginActivity and finishes
 * this screen.
 */
package com.renvanex.swear;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPassActivity extends AbstractActivity {
	private EditText registEmail;
	private String emailStr = "";
	/**
	 * One listener serves both top-bar buttons and dispatches on the view id; any other id falls
	 * to default and does nothing.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.top_left_btn:
				startActivity(new Intent(GetPassActivity.this,
						LoginActivity.class));
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			case R.id.top_right_btn:
				emailStr = registEmail.getText().toString();
				// Empty input is caught before the format check, so the user gets the more
				// specific message. Only input that passes both checks reaches the network
				// request, which carries an empty session string and the email as its one
				// parameter.
				if (emailStr.equals("")) {
					Utils.showCustomToast(GetPassActivity.this,
							getString(R.string.email_is_empty));

				} else if (!Utils.isEmailRight(emailStr)) {
					Utils.showCustomToast(GetPassActivity.this,
							getString(R.string.email_format_error));
				} else {
					httpRequest(GetPassActivity.this, GetPassActivity.this,
							"User-getPwd", "",
							getString(R.string.senddata_tips), emailStr);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.user_getpassword_layout;
	}

	@Override
	protected Drawable getLeftDrawable() {
		return getResources().getDrawable(R.drawable.top_left_btn_click_bg);
	}

	@Override
	protected Drawable getRightDrawable() {
		return getResources().getDrawable(R.drawable.top_right_btn_click_bg);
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
		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setOnClickListener(mClickListener);

		registEmail = (EditText) findViewById(R.id.reset_email_text);
	}

	@Override
	public void onRequestResult(String activity, int errorCode, String result) {
		super.onRequestResult(activity, errorCode, result);
		// A reply counts as this screen's only when its requester tag equals this activity's
		// toString(); any other reply is ignored.
		if (activity.contentEquals(toString())) {
			try {
				JSONObject object = new JSONObject(result);
				// getInt throws JSONException when "code" is missing, so a malformed reply only
				// prints a trace and the screen stays open. Code 0 closes the screen after a
				// success toast; any other code shows the reply's "data" string as the toast text.
				int code = object.getInt("code");
				if (code == 0) {
					Utils.showCustomToast(this, getString(R.string.get_pass_succ));
					finish();
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_right_out);
				} else {
					String msg = object.getString("data");
					Utils.showCustomToast(this, msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return getString(R.string.send);
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.forget_pwd);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// On key-down, Back goes to LoginActivity and finishes this screen, as the left button
			// does, and the event is still passed to the superclass.
			startActivity(new Intent(GetPassActivity.this, LoginActivity.class));
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
