/*
 * After a third-party sign-in, this screen receives the site, open id, access token and expiry as
 * extras. It lets the user either bind an existing account or create a new one. Binding hands the
 * same extras to BindSwearAccountActivity. Creating runs BindQQAcountAsyn for site "qq" and
 * bindAccountAsyn for any other site. Either task, on code 0, saves the returned session and
 * profile and opens UserInfoSettingActivity. Back, whether by button or key, returns "qq" users to
 * LoginActivity. Any other site runs bindThirdAccount, which fetches an authorization URL and
 * opens OtherLoginActivity with it.
 */
package com.renvanex.swear;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用第三方账号登录后绑定或创建盟誓账号页面
 */
public class BindAccountActivity extends AbstractActivity {

	private Button bindSwearBtn;
	private Button registerNewSwearBtn;
	private Context mContext;
	/**
	 * Starts empty and is replaced by the "site" extra when a bundle exists; the "qq" checks guard
	 * against that extra being null.
	 */
	String site = "";
	private String openId, accToken;
	/**
	 * Taken with Bundle.getInt, so a missing "expries" extra leaves it 0.
	 */
	private int expries;

	@Override
	protected int getLayoutId() {
		return R.layout.third_bind_account_layout;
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
		this.mContext = this;
		Bundle bundle = getIntent().getExtras();
		// Without extras, site stays empty and the other fields stay null, so back goes through
		// bindThirdAccount with an empty site.
		if (null != bundle) {
			site = bundle.getString("site");
			openId = bundle.getString("open_id");
			accToken = bundle.getString("access_token");
			expries = bundle.getInt("expries");
		}

		mLeftBtn.setOnClickListener(mClickListener);

		bindSwearBtn = (Button) findViewById(R.id.bind_swear_btn);
		bindSwearBtn.setOnClickListener(mClickListener);

		registerNewSwearBtn = (Button) findViewById(R.id.register_newaccount_btn);
		registerNewSwearBtn.setOnClickListener(mClickListener);
	}

	/**
	 * One listener serves the inherited left button and both action buttons, dispatching on the
	 * clicked view's id.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// Same routing as onBackPressed, but the "qq" path finishes this screen directly.
			case R.id.top_left_btn:
				if (null != site && site.equals("qq")) {
					startActivity(new Intent(mContext, LoginActivity.class));
					finish();
				} else {
					new bindThirdAccount().execute(site);
				}
				break;
			// Forwards all four sign-in values unchanged so the next screen can complete the
			// binding, and closes this one.
			case R.id.bind_swear_btn:
				Intent intent = new Intent(BindAccountActivity.this,
						BindSwearAccountActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("site", site);
				bundle.putString("open_id", openId);
				bundle.putString("access_token", accToken);
				bundle.putInt("expries", expries);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.register_newaccount_btn:
				if (null != site && site.equals("qq")) {
					new BindQQAcountAsyn(openId, accToken, expries).execute();
				} else {
					// Non-QQ sites use the SNS site, md5 and sign stored in Preferences rather
					// than this screen's extras.
					new bindAccountAsyn().execute(
							Preferences.getSnsSite(BindAccountActivity.this),
							Preferences.getSnsMd5(BindAccountActivity.this),
							Preferences.getSnsSign(BindAccountActivity.this));
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected String getTitleName() {
		return getString(R.string.bind_swear);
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
	public void onBackPressed() {
		// Only the "qq" path closes the screen here. For other sites the screen stays open until
		// bindThirdAccount succeeds and finishes it; on failure a toast is shown and the screen
		// remains.
		if (null != site && site.equals("qq")) {
			startActivity(new Intent(mContext, LoginActivity.class));
			super.onBackPressed();
		} else {
			new bindThirdAccount().execute(site);
		}
	}

	/**
	 * 异步绑定当前通过第三方登录的账号
	 */
	public class bindAccountAsyn extends AsyncTask<String, Void, String> {

		/**
		 * Obtained in onPreExecute, on the UI thread, before doInBackground uses it.
		 */
		ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			// Logs in with "NEW" mode and the three stored SNS values, passing empty strings for
			// the remaining arguments.
			String result = conn.httpRequest(BindAccountActivity.this,
					"Sns-login", "", "NEW", params[0], params[1],
					params[2], "", "");
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			conn = ConnectionHelper.getInstance();
		}

		@Override
		protected void onPostExecute(String result) {
			// A null response does nothing, leaving the user on this screen with no message.
			if (null != result) {
				super.onPostExecute(result);
				try {
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("code");
					// On code 0 "data" is an object with the session fields. Otherwise it is
					// shown as the toast text.
					if (resultCode == 0) {
						JSONObject data = resultJson.getJSONObject("data");
						String sdid = data.optString("sdid");
						String ssid = data.optString("ssid");
						String opennick = data.optString("opennick");
						int opensex = data.optInt("opensex");
						String openavatar = data.optString("openavatar");
						String auto_key = data.optString("auto_key");

						// Stores the returned ssid and sdid as the login session with the last two
						// values empty, then the profile fields, before moving on. The next screen
						// can then read them.
						Preferences.saveLoginInfo(BindAccountActivity.this,
								ssid, sdid, "", "");
						Preferences.saveSnsUserInfo(BindAccountActivity.this,
								opennick, openavatar, opensex, auto_key);

						// The "lastactivity" extra tells UserInfoSettingActivity it was opened
						// from this binding flow.
						Intent intent = new Intent(BindAccountActivity.this,
								UserInfoSettingActivity.class);
						intent.putExtra("lastactivity", "bindaccount");
						intent.putExtra("site", site);
						startActivity(intent);
						finish();
					} else {
						Utils.showCustomToast(BindAccountActivity.this, resultJson.optString("data"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 异步获取地址
	 */
	public class bindThirdAccount extends AsyncTask<String, Void, String> {

		ConnectionHelper conn;
		/**
		 * Custom-scheme redirect sent with the request for the site's authorization URL.
		 */
		String rediect_uri = "shiyou-uri://";

		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(BindAccountActivity.this,
					"Sns-getAuthUrl", "", params[0], rediect_uri);
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}

		@Override
		protected void onPostExecute(String result) {
			if (null != result) {
				super.onPostExecute(result);
				try {
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("code");
					// Read before the code check because the same "data" string serves as the URL
					// on success and as the toast text on failure.
					String data = resultJson.optString("data");
					if (resultCode == 0) {
						Intent intent = new Intent(BindAccountActivity.this,
								OtherLoginActivity.class);
						intent.putExtra("url", data);
						intent.putExtra("site", site);
						startActivity(intent);
						finish();
					} else {
						Utils.showCustomToast(BindAccountActivity.this, data);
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
	    MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	   MobclickAgent.onPause(this);
	}
	
	
	/**
	 * 异步绑定QQ账号
	 */
	private class BindQQAcountAsyn extends AsyncTask<String, Void, String>{

		/**
		 * Copies of the outer fields taken at click time, shadowing them inside this task.
		 */
		private String openId, accToken;
		private int expries;
		
		public BindQQAcountAsyn(String openId, String accToken,int expries) {
			this.openId = openId;
			this.accToken = accToken;
			this.expries = expries;
		}
		
		@Override
		protected String doInBackground(String... params) {
			ConnectionHelper conn = ConnectionHelper.getInstance();
			// Binds through the client-side QQ credentials, passing open id, token and expiry as
			// text, with "NEW" mode and empty strings elsewhere.
			return conn.httpRequest(mContext, "Sns-bindByClient", "", "NEW", "qq",
					"", "", openId, accToken, String.valueOf(expries));
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		/**
		 * Same handling as bindAccountAsyn. A null result is ignored.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (null == result) {
				return;
			}
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				if (resultCode == 0) {
					JSONObject data = resultJson.getJSONObject("data");
					String sdid = data.optString("sdid");
					String ssid = data.optString("ssid");
					String opennick = data.optString("opennick");
					int opensex = data.optInt("opensex");
					String openavatar = data.optString("openavatar");
					String auto_key = data.optString("auto_key");

					Preferences.saveLoginInfo(BindAccountActivity.this,
							ssid, sdid, "", "");
					Preferences.saveSnsUserInfo(BindAccountActivity.this,
							opennick, openavatar, opensex, auto_key);

					Intent intent = new Intent(BindAccountActivity.this,
							UserInfoSettingActivity.class);
					intent.putExtra("lastactivity", "bindaccount");
					intent.putExtra("site", site);
					startActivity(intent);
					finish();
				} else {
					Utils.showCustomToast(BindAccountActivity.this, resultJson.optString("data"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			}
	}

}
