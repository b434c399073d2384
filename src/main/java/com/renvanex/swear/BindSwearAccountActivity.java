/*
 * Links an account that signed in through a third-party site (sina, qq or another) to an
 * email-and-password account. initMainLayout reads the site, open id, access token and expiry from
 * the launching intent's extras, chooses a description text, and wires both the bind button and
 * the top-left button to one click listener. After local checks, a bind click starts
 * BindQQAcountAsyn for qq, sending the open id, token and expiry; any other site starts
 * bindAccountAsyn with site, md5 and sign values read from Preferences. On response code 0, either
 * task stores login and profile data in Preferences and CommParam, opens MainGroupActivity and
 * finishes; otherwise it shows the server's "data" text.
 */
package com.renvanex.swear;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.CustomToast;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.group.MainGroupActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

//绑定誓言账号
public class BindSwearAccountActivity extends AbstractActivity {

	String accountType="";
	/**
	 * Set from the trimmed inputs when bind is clicked, and read later by both tasks'
	 * onPostExecute to save the login info.
	 */
	String email;
	String password;
	/**
	 * Starts non-null so the comparisons in initMainLayout still work when the activity is
	 * launched with no extras; that case shows the renren description.
	 */
	String site="";
	private Button bindBtn;
	private TextView bindText;
	/**
	 * The third-party credentials taken from the intent; they go to the qq task and are handed
	 * back to BindAccountActivity on back.
	 */
	private String openId;
	private String accToken;
	private int expries;
	private Context mContext;
	private CustomToast mToast;
	EditText emailET;
	EditText passwordET;
	/* (non-Javadoc)
	 * @see com.renvanex.swear.group.AbstractActivity#getLayoutId()
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.third_bind_swearaccount_layout;
	}

	/* (non-Javadoc)
	 * @see com.renvanex.swear.group.AbstractActivity#getLeftDrawable()
	 */
	@Override
	protected Drawable getLeftDrawable() {
		return getResources().getDrawable(R.drawable.top_left_btn_click_bg);
	}

	/* (non-Javadoc)
	 * @see com.renvanex.swear.group.AbstractActivity#getRightDrawable()
	 */
	@Override
	protected Drawable getRightDrawable() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.renvanex.swear.group.AbstractActivity#isHideLeftImage()
	 */
	@Override
	protected boolean isHideLeftImage() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.renvanex.swear.group.AbstractActivity#isHideRightImage()
	 */
	@Override
	protected boolean isHideRightImage() {
		return true;
	}
	/* (non-Javadoc)
	 * @see com.renvanex.swear.group.AbstractActivity#initMainLayout()
	 */
	@Override
	protected void initMainLayout() {
		// Registers this activity with the analytics SDK's error reporting before any other setup.
		MobclickAgent.onError(this);
		mContext = this;
		bindText = (TextView)findViewById(R.id.bind_swear_text);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			site =bundle.getString("site");
			openId = bundle.getString("open_id");
			accToken = bundle.getString("access_token");
			expries = bundle.getInt("expries");
		}
		// Only "sina" and "qq" have their own text; any other site value falls through to the
		// renren description.
		if(site.equals("sina")){
			bindText.setText(getString(R.string.bind_sina_discribe));
		}else if(site.equals("qq")){
			bindText.setText(getString(R.string.bind_qq_discribe));
		}else{
			bindText.setText(getString(R.string.bind_renren_discribe));
		}
		emailET = (EditText)findViewById(R.id.edit_bind_email);
		passwordET = (EditText)findViewById(R.id.edit_bind_password);
		bindBtn = (Button)findViewById(R.id.bind_btn);
		bindBtn.setOnClickListener(mClickListener);
		mToast = new CustomToast(this);
		// mLeftBtn comes from AbstractActivity; routing it to the same listener makes the top-left
		// button behave like the back key.
		mLeftBtn.setOnClickListener(mClickListener);
	}

	/* (non-Javadoc)
	 * @see com.renvanex.swear.group.AbstractActivity#getTitleName()
	 */
	@Override
	protected String getTitleName() {
		return getString(R.string.bind_swear);
	}

	/* (non-Javadoc)
	 * @see com.renvanex.swear.group.AbstractActivity#getLeftBtnText()
	 */
	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	/* (non-Javadoc)
	 * @see com.renvanex.swear.group.AbstractActivity#getRightBtnText()
	 */
	@Override
	protected String getRightBtnText() {
		return null;
	}

	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_left_btn:
				onBackPressed();
				break;
			case R.id.bind_btn:
				// Checks run in order (empty email, empty password, email format), and only the
				// first failure is shown. The empty checks use the untrimmed text, while the
				// stored values are trimmed.
				if(emailET.getText().toString().equals("")){
					Utils.showCustomToast(BindSwearAccountActivity.this, BindSwearAccountActivity.this.getString(R.string.email_is_empty));
				}else if(passwordET.getText().toString().equals("")){
					Utils.showCustomToast(BindSwearAccountActivity.this, BindSwearAccountActivity.this.getString(R.string.login_pass_is_empty));
				}else if(!Utils.isEmailRight(emailET.getText().toString())){
					Utils.showCustomToast(BindSwearAccountActivity.this, BindSwearAccountActivity.this.getString(R.string.email_format_error));
				}else{
					email = emailET.getText().toString().trim();
					password = passwordET.getText().toString().trim();
					// qq is the only site that binds with its own token data; every other site
					// goes through the generic sns login call.
					if(site != null && site.equals("qq")){
						new BindQQAcountAsyn(openId, accToken, expries).execute(email,password);
					}else{
						// Argument order matters: bindAccountAsyn forwards params[0..4]
						// positionally as site, md5, sign, email, password.
						new bindAccountAsyn().execute(Preferences.getSnsSite(BindSwearAccountActivity.this),Preferences.getSnsMd5(BindSwearAccountActivity.this),Preferences.getSnsSign(BindSwearAccountActivity.this),email,password);
					}					
					
				}
					
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onBackPressed() {
		// Rebuilds the previous screen by passing back the same four extras this screen received,
		// so it can restart the bind flow.
		Intent intent = new Intent(BindSwearAccountActivity.this, BindAccountActivity.class);
		intent.putExtra("site", site);
		intent.putExtra("open_id", openId);
		intent.putExtra("access_token", accToken);
		intent.putExtra("expries", expries);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);	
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

	
	/**
	 * Generic sns bind; its ConnectionHelper is fetched in onPreExecute, which runs on the UI
	 * thread before doInBackground uses it.
	 */
	public class bindAccountAsyn extends AsyncTask<String, Void, String> {
		ConnectionHelper conn;
		String rediect_uri = "shiyou-uri://";
		@Override
		protected String doInBackground(String... params) {
			// Sends the current session id with the five values from the click handler.
			String result = conn.httpRequest(BindSwearAccountActivity.this, "Sns-login", Preferences.getSessionId(BindSwearAccountActivity.this), "OLD",
					params[0],params[1],params[2],params[3],params[4]);
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}
		

		@Override
		protected void onPostExecute(String result) {
			// A null result (no response) is dropped silently, with no message to the user.
			if (result != null) {
				super.onPostExecute(result);
				try {
					JSONObject resultJson = new JSONObject(result);
					// optInt yields 0 when "code" is absent, so such a response takes the success
					// branch; if "data" is then missing, getJSONObject throws and the catch only
					// logs the trace.
					int code = resultJson.optInt("code");
					String msg;
					if (code == 0) {
						JSONObject data = resultJson.getJSONObject("data");
						String sdid = data.optString("sdid");
						String ssid = data.optString("ssid");
						String opennick = data.optString("opennick");
						int opensex = data.optInt("opensex");
						String openavatar = data.optString("openavatar");
						String auto_key = data.optString("auto_key");
						// Saves the returned session ids together with the email and password
						// typed on this screen, then the third-party profile.
						Preferences.saveLoginInfo(BindSwearAccountActivity.this, ssid, sdid, email, password);
						Preferences.saveSnsUserInfo(BindSwearAccountActivity.this, opennick, openavatar, opensex, auto_key);
						
						
						String nickName = data.optString("nickname");
						int sex = data.optInt("sex");
						String imageUrl = data.optString("avatar_50");
						String birthday = data.optString("birthday");
						// Score values are kept in static CommParam fields rather than
						// Preferences, so they last only while the process lives.
						CommParam.Score = data.optInt("score");
						CommParam.Login_Earn_Score = data.optInt("score_earn");
						Preferences.saveUserInfoWithBirth(BindSwearAccountActivity.this, nickName, String.valueOf(sex), imageUrl, birthday);
				
						mToast.show(Toast.LENGTH_LONG, BindSwearAccountActivity.this.getString(R.string.bind_success));
						startActivity(new Intent(BindSwearAccountActivity.this, MainGroupActivity.class));
						finish();
							
					} else {
						
						// On failure the server puts a human-readable message in "data", shown as
						// a long toast.
						msg = resultJson.optString("data");
						mToast.show(Toast.LENGTH_LONG, msg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}
	}
	
	//qq bind账号
		private class BindQQAcountAsyn extends AsyncTask<String, Void, String> {
			/**
			 * Own copies of the third-party values, captured at construction so doInBackground
			 * does not depend on the activity's fields.
			 */
			private String openId;
			private String accToken;
			private int expries;
			public BindQQAcountAsyn(String openId,String accToken,int expries) {
				this.openId=openId;
				this.accToken = accToken;
				this.expries = expries;
			}
			@Override
			protected String doInBackground(String... params) {
				ConnectionHelper conn = ConnectionHelper.getInstance();
				// Sends an empty session id and a fixed "qq" site, then email, password, open id,
				// token and the expiry as a string, in that order.
				return conn.httpRequest(mContext, "Sns-bindByClient", "", "OLD","qq",params[0],params[1],openId,accToken,String.valueOf(expries));
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(String result) {
				// Same silent drop of a missing response as the generic task.
				if (result == null) return;
				try {
					JSONObject resultJson = new JSONObject(result);

					int code = resultJson.optInt("code");
					String msg;
					if (code == 0) {
						JSONObject data = resultJson.getJSONObject("data");
						String sdid = data.optString("sdid");
						String ssid = data.optString("ssid");
						String opennick = data.optString("opennick");
						int opensex = data.optInt("opensex");
						String openavatar = data.optString("openavatar");
						String auto_key = data.optString("auto_key");
						
						// Success handling is the same as in bindAccountAsyn: login info, sns
						// profile, user profile with birthday, then scores.
						Preferences.saveLoginInfo(BindSwearAccountActivity.this, ssid, sdid, email, password);
						Preferences.saveSnsUserInfo(BindSwearAccountActivity.this, opennick, openavatar, opensex, auto_key);
						
						String nickName = data.optString("nickname");
						int sex = data.optInt("sex");
						String imageUrl = data.optString("avatar_50");
						String birthday = data.optString("birthday");
						CommParam.Score = data.optInt("score");
						CommParam.Login_Earn_Score = data.optInt("score_earn");
						Preferences.saveUserInfoWithBirth(BindSwearAccountActivity.this, nickName, String.valueOf(sex), imageUrl, birthday);
						
						mToast.show(Toast.LENGTH_LONG, getString(R.string.bind_success));
						startActivity(new Intent(BindSwearAccountActivity.this, MainGroupActivity.class));
						finish();
							

					} else {
						msg = resultJson.optString("data");
						mToast.show(Toast.LENGTH_LONG, msg);
						
					}
	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	

}
