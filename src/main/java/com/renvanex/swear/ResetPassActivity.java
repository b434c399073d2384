/*
 * Changes the password of the logged-in account using three fields: the current password, the new
 * one and its repetition. The right title-bar button validates them locally and sends a
 * "User-modPwd" request carrying the stored session id. onRequestResult handles only responses
 * tagged with this activity and closes the screen on success with a slide-out animation. The
 * cancel button leaves the same way.
 */
package com.renvanex.swear;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * reset account password activity
 */
public class ResetPassActivity extends AbstractActivity {

	private EditText currentpwd;
	private EditText newpwd;
	private EditText newpwd_again;
	/**
	 * These are filled from the fields each time save is tapped and sent as the request arguments.
	 */
	String cPwd;// current password
	String nPwd;// new password
	String nPwd_again;// new password again

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.user_reset_password_layout;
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
		currentpwd = (EditText)findViewById(R.id.edit_current_pwd);
		newpwd = (EditText)findViewById(R.id.edit_new_pwd);
		newpwd_again = (EditText)findViewById(R.id.edit_new_pwd_again);
	}

	@Override
	public void onRequestResult(String name, int code, String data) {
		super.onRequestResult(name, code, data);
		// Results meant for other requesters are ignored.
		if (name.contentEquals(this.toString())) {
			try {
				JSONObject json = new JSONObject(data);
				int responseCode = json.getInt("code");
				// Code 0 means success; otherwise "data" holds a message shown to the user.
				if (responseCode == 0) {
					Utils.showCustomToast(this, getString(R.string.reset_pass_succ));
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				} else {
					String responseMessage = json.getString("data");
					Utils.showCustomToast(this, responseMessage);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Unlike a server error, a response that is not valid JSON produces a generic
				// error toast.
				Utils.showCustomToast(this, getString(R.string.not_know_error));
			}
		}
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.cancle);
	}

	@Override
	protected String getRightBtnText() {
		return getString(R.string.save_btn_str);
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.reset_pwd);
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int btnID = v.getId();
			switch (btnID) {
			case R.id.top_left_btn:
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.top_right_btn:
				cPwd = currentpwd.getText().toString();
				nPwd = newpwd.getText().toString();
				nPwd_again = newpwd_again.getText().toString();
				// Checks run in order; the first failure shows a toast and moves focus to the
				// field that needs fixing.
				if(cPwd.equals("")){
					Utils.showCustomToast(ResetPassActivity.this, getString(R.string.enter_current_pass));
					currentpwd.requestFocus();
				}else if(nPwd.equals("")){
					Utils.showCustomToast(ResetPassActivity.this, getString(R.string.newpwd_is_empty));
					newpwd.requestFocus();
				}else if(nPwd_again.equals("")){
					Utils.showCustomToast(ResetPassActivity.this, getString(R.string.newpwd_again_is_empty));
					newpwd_again.requestFocus();
				}else if(nPwd.length() < 6 || nPwd.length() > 20){
					Utils.showCustomToast(ResetPassActivity.this, getString(R.string.new_pwd_hint));
					newpwd.requestFocus();
				}else if(nPwd.compareTo(nPwd_again) != 0){
					Utils.showCustomToast(ResetPassActivity.this, getString(R.string.pwd_is_different));
					newpwd.requestFocus();
				}else{
					// The session id comes from saved preferences; the current and new passwords
					// are passed as the request arguments.
					httpRequest(ResetPassActivity.this, ResetPassActivity.this, "User-modPwd", Preferences.getSessionId(ResetPassActivity.this), getString(R.string.saving_data), cPwd, nPwd);
				}
				break;
			default:
				break;
			}
		}
	};
	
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
