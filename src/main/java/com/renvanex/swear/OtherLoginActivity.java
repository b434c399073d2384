/*
 * Runs a third-party login or account binding inside a WebView and reacts to the callback URL that
 * the web page redirects to. The launching intent supplies the provider site, the start URL and
 * lastActivity, which decides the title and where Back returns to. The callback is parsed in
 * shouldOverrideUrlLoading: a site parameter leads to account binding, an sdid parameter saves the
 * session and then requests the user's basic profile, and a data parameter ends a binding. The
 * profile reply, handled in onRequestResult, stores the user info and opens the main screen.
 * Leaving the screen by Back or the left button clears all WebView cookies.
 */
package com.renvanex.swear;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.CustomToast;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.group.MainGroupActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登录
 *
 */
public class OtherLoginActivity extends AbstractActivity {
	/**
	 * Provider name taken from the intent, such as qq or renren; it is replaced by the site
	 * reported in the callback.
	 */
	String site;
	private WebView myWebView;
	private String uriStr = "";
	/**
	 * Caller tag. A null value or "login" means the screen was opened from the login flow; other
	 * values mean a binding started elsewhere.
	 */
	private String lastActivity ="";

	/**
	 * Both are set from the callback URL and saved in onRequestResult once the profile request
	 * succeeds.
	 */
	String sdid,ssid;
	private CustomToast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		site = "";
		// site starts empty, so a missing bundle still leaves a non-null value for getTitleName to
		// compare.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			site = bundle.getString("site");
			uriStr = bundle.getString("url");
			lastActivity = bundle.getString("lastActivity");

		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.other_login_layout;
	}

	@Override
	protected boolean isHideRightImage() {
		return false;
	}

	@Override
	protected boolean isHideLeftImage() {
		return false;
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
	protected String getTitleName() {
		// Any caller other than the login flow gets the binding title. Otherwise the title names
		// the provider, with Sina as the fallback for any other site.
		if(lastActivity != null && !lastActivity.equals("login")){
			return getString(R.string.bind_third_account);
		}else if(site.equals("qq")){
			return getString(R.string.login_by_qq);
		}else if(site.equals("renren")){
			return getString(R.string.login_by_renren);
		}else
			return getString(R.string.login_by_sina);
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return null;
	}


    private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The left button clears cookies so the next provider login starts fresh, returns to
			// the login screen when the screen was opened from it, and slides out to the right.
			case R.id.top_left_btn:
				cleanCookies();
				if(lastActivity == null || lastActivity.equals("login")){
					Intent mLoginIntent = new Intent(OtherLoginActivity.this, LoginActivity.class);
					startActivity(mLoginIntent);
				}
				finish();
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
				break;
			case R.id.top_right_btn:
				myWebView.reload();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void initMainLayout() {
		MobclickAgent.onError(this);
		mRightBtn.setBackgroundResource(R.drawable.refresh_right_selector);
		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setOnClickListener(mClickListener);
		mToast = new CustomToast(this);
		mToast = new CustomToast(OtherLoginActivity.this);
		myWebView = (WebView) this.findViewById(R.id.mywebview);
		WebSettings settings = myWebView.getSettings();
		// JavaScript is enabled for the provider's login page.
		settings.setJavaScriptEnabled(true);
		myWebView.loadUrl(uriStr);
		myWebView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The loading dialog is shown only when none exists yet, and it is dismissed when
				// the page finishes.
				if (toast == null) {
					tipsDialog(OtherLoginActivity.this, getString(R.string.loading_web), false);
				}
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (toast != null && toast.isShowing()) {
					toast.dismiss();
				}
			}

			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				boolean flag = true;
				// Only the app's custom callback scheme is intercepted; every other URL gets the
				// default WebViewClient handling.
				if (url.startsWith("shiyou-uri://")) {
					Uri uri = Uri.parse(url);
					// 返回的code和data
					int code = Integer.parseInt(uri.getQueryParameter("code")); // 状态码
					String siteStr = uri.getQueryParameter("site");// 返回site
					String sdidStr = uri.getQueryParameter("sdid");
					String dataStr = uri.getQueryParameter("data");

					if (code == 0) {
						// A site parameter means a new third-party account still needs linking:
						// its identity hash and signature are stored, and the bind screen is
						// opened.
						if (siteStr != null) {
							site = siteStr;
							String openid_md5 = uri.getQueryParameter("openid_md5");
							String sign = uri.getQueryParameter("sign");
							/* 保存第三方登录信息 */
							Preferences.savaSnsLogin(OtherLoginActivity.this, site, openid_md5, sign);
							Intent sendIntent = new Intent(OtherLoginActivity.this, BindAccountActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("site", site);
							sendIntent.putExtras(bundle);
							startActivity(sendIntent);
							finish();
						} else if (sdidStr != null) {
							sdid = sdidStr;
							ssid = uri.getQueryParameter("ssid");
							uri.getQueryParameter("nickname");
							String opennick = uri.getQueryParameter("opennick");
							String openavatar = uri.getQueryParameter("openavatar");
							int opensex = Integer.parseInt(uri.getQueryParameter("opensex"));
							String auto_key = uri.getQueryParameter("auto_key");
							CommParam.Login_Earn_Score = Integer.parseInt(uri.getQueryParameter("score_earn")); //新用户注册赠送积分
							CommParam.Score = Integer.parseInt(uri.getQueryParameter("score")); ///用户当前的总积分
							/* 保存会话和第三方用户信息 */
							Preferences.saveSessionId(OtherLoginActivity.this, ssid);
							Preferences.saveSnsUserInfo(OtherLoginActivity.this, opennick, openavatar, opensex, auto_key);
							mToast.show(33, getString(R.string.bind_success));
							if (!"".equals(sdid)) {
								httpRequest(OtherLoginActivity.this, OtherLoginActivity.this,"User-getBasic",Preferences.getSessionId(OtherLoginActivity.this),
										 getString(R.string.senddata_tips), sdid);
							}
						} else if (dataStr != null) {
							mToast.show(33, getString(R.string.bind_success));
							if("recommend".equals(lastActivity)){ /* 从应用推荐那里过来的绑定 */
								Intent mIntent = new Intent(OtherLoginActivity.this, ThirdFriendsListActivity.class);
								mIntent.putExtra("site", site);
								startActivity(mIntent);
								finish();
							}else{
								finish();
							}
						}
						if (toast != null && toast.isShowing()) {
							toast.dismiss();
						}
					} else {
						mToast.show(10, dataStr);
					}
				} else {
					flag = super.shouldOverrideUrlLoading(view, url);
				}
				// Returning true stops the WebView from loading the callback URL itself.
				return flag;
			}
		});
	}

	@Override
	public void onRequestResult(String funName, int requestCode,
			String responseString) {
		super.onRequestResult(funName, requestCode, responseString);
		// Only request code 20 is handled here; on code 0 its data object supplies the profile to
		// store.
		if(requestCode == 20){
			try {
				JSONObject jsonsObject = new JSONObject(responseString);
				jsonsObject.getString("data");
				int code = jsonsObject.getInt("code");
				if (code == 0){
					JSONObject json = jsonsObject.getJSONObject("data");
					json.optString("email", "");
					String nickname = json.optString("nickname", "");
					String sex = json.optString("sex", "");
					json.optString("avatar_version", "");
					String avatar_50 = json.optString("avatar_50", "");
					String birthday = json.optString("birthday", "");
					String banner = json.optString("banner", "");
					json.optInt("sns_user", 0);
					// The literal string "null" for birthday is stored as empty.
					if(birthday.equals("null")){
						birthday = "";
					}
					Preferences.saveUserInfoWithBirth(OtherLoginActivity.this, nickname, sex, avatar_50, birthday);
					// Saves the session and sdid from the callback, marks the user as no longer
					// first-time and opens the main screen.
					Preferences.saveLoginInfo(OtherLoginActivity.this, ssid, sdid, "", ""); //保存用户信息
					Preferences.setFirstUser(OtherLoginActivity.this, false);
					Preferences.saveBannerUrl(OtherLoginActivity.this, banner); //背景图
					Intent mLoginIntent = new Intent(OtherLoginActivity.this,MainGroupActivity.class);
					startActivity(mLoginIntent);
					finish();
				}else {
					// On a non-zero code, data holds the error message.
					String errorMsg=  jsonsObject.getString("data");
					Utils.showCustomToast(OtherLoginActivity.this, errorMsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Utils.showCustomToast(OtherLoginActivity.this, getString(R.string.not_know_error));
			}
		}
	}
	/**
	 * createInstance is called before CookieManager is used, as older platform versions require,
	 * and then every WebView cookie is removed.
	 */
	private void cleanCookies(){
		CookieSyncManager.createInstance(OtherLoginActivity.this);  
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.removeAllCookie();
	}
	


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears cookies. Callers tagged more, addswear or recommend simply close; any other
		// non-null caller returns to the login screen. The event is still passed on to the base
		// class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			cleanCookies();
			if(lastActivity != null){
				if(lastActivity.equals("more") || lastActivity.equals("addswear") || lastActivity.equals("recommend")){
					finish();
				}else{
					Intent mLoginIntent = new Intent(OtherLoginActivity.this, LoginActivity.class);
					startActivity(mLoginIntent);
					finish();
				}
			}
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
		}
		return super.onKeyDown(keyCode, event);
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
