/*
 * Shows which third-party sites (sina, qq, renren) the signed-in user has linked, and lets the
 * user bind or unbind each one. Every onResume sends the "Sns-getSetting1_3" request, whose reply
 * reaches onRequestResult; that method rebuilds bindArray and repaints each row through Init. Each
 * onResume also starts checkIsLastAsyn, which sets accountType and the account row. A row's button
 * label decides between binding and unbinding. Binding uses either the Tencent login plus
 * LoginWithQQClient, or an auth URL opened in OtherLoginActivity. Unbinding goes through a confirm
 * dialog and unbindAccountAsyn, or through UnbindSnsActivity when checkIsLast holds.
 */
package com.renvanex.swear;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.CustomToast;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定第三方账号
 * */
public class BindThirdAccountsActivity extends AbstractActivity {

	private static final String TAG = "BindThirdAccountsActivity";

	private Button bindSinaBtn, bindQQBtn, bindRenrenBtn;
	private TextView accountTxt;
	private Context mContext;
	private TextView sinaText, qqText, renrenText;
	private CustomToast mToast;
	/**
	 * Site name to binding state, taken from the last successful settings reply. checkIsLast and
	 * unbindAccountAsyn read it, and unbindAccountAsyn edits it in place.
	 */
	private HashMap<String, BindAccount> bindArray;
	/**
	 * Set from the "User-checkUserType" reply. It stays 0 until that reply arrives, so checkIsLast
	 * returns false until then. 0 hides the arrow and shows the account name; any other value
	 * shows the arrow, which lets the account row open SettingEmailPwdActivity.
	 */
	int accountType;
	private RelativeLayout swearAccountLayout;

	private ImageView arrowImg;

	private String type = "";

	/**
	 * Request codes for startActivityForResult. onActivityResult forwards every result to mTencent
	 * without checking either code.
	 */
	private final int UNBIND_ACTIVITY = 0;
	private final int BIND_ACTIVITY = 1;

	/**
	 * Static, and replaced on every onCreate. The QQ click and onActivityResult both use whichever
	 * instance was created last.
	 */
	public static Tencent mTencent;

	/**
	 * The confirm dialog now on screen. The positive handler dismisses it after starting the
	 * unbind; the negative handler also clears the reference.
	 */
	private AlertDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept for the async tasks and the QQ path, which need a Context outside the activity's
		// own methods.
		mContext = this;
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);
		
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.sns_bind_accounts_layout;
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
		// Must exist before the first settings reply, because onRequestResult clears it before
		// filling it.
		bindArray = new HashMap<String, BindAccount>();
		bindSinaBtn = (Button) findViewById(R.id.bind_sina_btn);
		bindQQBtn = (Button) findViewById(R.id.bind_qq_btn);
		bindRenrenBtn = (Button) findViewById(R.id.bind_renren_btn);
		mToast = new CustomToast(this);

		// Every click on this screen goes through the single mClickListener, which switches on the
		// view id.
		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setOnClickListener(mClickListener);
		bindSinaBtn.setOnClickListener(mClickListener);
		bindQQBtn.setOnClickListener(mClickListener);
		bindRenrenBtn.setOnClickListener(mClickListener);

		swearAccountLayout = (RelativeLayout) findViewById(R.id.swear_account_layout);
		swearAccountLayout.setOnClickListener(mClickListener);

		arrowImg = (ImageView) findViewById(R.id.right_arr);

		accountTxt = (TextView) findViewById(R.id.bind_info);
		sinaText = (TextView) findViewById(R.id.sina_text);
		qqText = (TextView) findViewById(R.id.qq_text);
		renrenText = (TextView) findViewById(R.id.renren_text);
	}

	// True when unbinding would leave an account of type 1 without any other bound site
	private boolean checkIsLast() {
		// Any accountType other than 1 gives false, so the unbind then always goes through the
		// confirm dialog.
		boolean flag = false;

		if (accountType == 1) {
			// unbindAccountAsyn keeps an unbound row (isbind false) until the next settings
			// reply, so only bound rows are counted. A bound "qzone" row is allowed one extra
			// slot: with "qq" and "qzone" (2 bound) this still counts as last.
			int boundCount = 0;
			for (BindAccount b : bindArray.values()) {
				if (b.isbind)
					boundCount++;
			}
			if (boundCount <= 1
					|| (bindArray.containsKey("qzone") && bindArray.get("qzone").isbind
							&& boundCount <= 2))
				flag = true;
			else
				flag = false;
		}

		return flag;
	}

	/**
	 * The dialog title depends on the site; any other site string leaves the title empty.
	 * Confirming starts unbindAccountAsyn for that site.
	 */
	private void showTipsDialog(final String type) {
		String title = "";
		if (type.equals("sina")) {
			title = getString(R.string.unbind_alert_sina);
		} else if (type.equals("qq")) {
			title = getString(R.string.unbind_alert_qq);
		} else if (type.equals("renren")) {
			title = getString(R.string.unbind_alert_rr);
		}

		mDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setPositiveButton(R.string.sure_text,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new unbindAccountAsyn().execute(type);
								mDialog.dismiss();
							}
						})
				.setNegativeButton(R.string.cancle,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mDialog.dismiss();
								mDialog = null;
							}
						}).create();

		mDialog.show();
	}

	private void unBindAccount(String type) {
		// Unbinding the last linked site is handed to UnbindSnsActivity with the site name,
		// instead of being sent straight to the server.
		if (checkIsLast()) {
			Intent intent = new Intent(this, UnbindSnsActivity.class);
			intent.putExtra("site", type);
			startActivityForResult(intent, UNBIND_ACTIVITY);
		} else {
			showTipsDialog(type);
		}
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Init sets a button's text to setting_bind whenever its site is unbound or expired.
			// Comparing the label with that string therefore picks bind versus unbind.
			int btnId = v.getId();
			switch (btnId) {
			case R.id.top_left_btn:
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			case R.id.swear_account_layout:
				// The arrow is visible only after checkIsLastAsyn reports a nonzero account type,
				// so only that case opens the email and password screen.
				if (arrowImg.getVisibility() == View.VISIBLE) {
					Intent intent = new Intent(BindThirdAccountsActivity.this,
							SettingEmailPwdActivity.class);
					Bundle b = new Bundle();
					b.putString("from", "bindaccount");
					intent.putExtras(b);
					startActivity(intent);
				}
				break;
			case R.id.bind_qq_btn:
				if (bindQQBtn.getText().toString()
						.equals(getString(R.string.setting_bind))) {
					// The Tencent SDK login asks for these scopes. Its result reaches listener
					// through mTencent.onActivityResult.
					mTencent.login(BindThirdAccountsActivity.this,
							"get_user_info, get_simple_userinfo, add_one_blog, add_share",
							listener);
				} else {
					unBindAccount("qq");
				}
				break;
			case R.id.bind_sina_btn:
				type = "sina";
				if (bindSinaBtn.getText().toString()
						.equals(getString(R.string.setting_bind))) {
					new bindAccountAsyn().execute("sina");
				} else {
					unBindAccount("sina");
				}
				break;
			case R.id.bind_renren_btn:
				type = "renren";
				if (bindRenrenBtn.getText().toString()
						.equals(getString(R.string.setting_bind))) {
					new bindAccountAsyn().execute("renren");
				} else {
					unBindAccount("renren");
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only a reply with "ret" 0 goes on. Errors and cancels are ignored, so the QQ row keeps its
	 * bind label. The openid, token and expires_in values are passed to LoginWithQQClient.
	 */
	IUiListener listener = new IUiListener() {
		@Override
		public void onError(UiError e) {
		}

		@Override
		public void onComplete(JSONObject json) {
			int ret = json.optInt("ret");
			if (ret == 0) {
				String openId = json.optString("openid");
				String accToken = json.optString("access_token");
				int expires = json.optInt("expires_in");
				
				LoginWithQQClient asyn = new LoginWithQQClient(openId, accToken, expires);
				asyn.execute();
			}
		}

		@Override
		public void onCancel() {
		}
	};
	
	/**
	 * Sends the QQ credentials to "Sns-bindByClient" along with the session id, the site "qq" and
	 * the expiry as text. A null result does nothing. Code 0 asks for the settings again so the QQ
	 * row repaints; any other code shows the server's "data" text.
	 */
	private class LoginWithQQClient extends AsyncTask<Void, Void, String> {

		private String openId;
		private String accToken;
		private int expries;

		public LoginWithQQClient(String id, String token, int e) {
			openId = id;
			accToken = token;
			expries = e;
		}

		@Override
		protected String doInBackground(Void... params) {
			
			ConnectionHelper conn = ConnectionHelper.getInstance();
			return conn.httpRequest(mContext, "Sns-bindByClient",Preferences.getSessionId(mContext), "qq", 
					openId, accToken, String.valueOf(expries));
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null)
				return;
			
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				if (resultCode == 0) {
					httpRequest(BindThirdAccountsActivity.this, BindThirdAccountsActivity.this,
							"Sns-getSetting1_3", Preferences.getSessionId(BindThirdAccountsActivity.this), 
							getString(R.string.senddata_tips));
				} else {
					String data = resultJson.optString("data");
					Utils.showCustomToast(mContext, data);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks "Sns-getAuthUrl" for the site's authorization URL, passing the redirect URI. On code 0
	 * it opens OtherLoginActivity with the URL, the site and lastActivity "more". The list
	 * repaints when onResume runs again after that screen finishes.
	 */
	public class bindAccountAsyn extends AsyncTask<String, Void, String> {
		ConnectionHelper conn;
		String site;
		String rediect_uri = "shiyou-uri://";

		@Override
		protected String doInBackground(String... params) {
			site = params[0];
			String result = conn.httpRequest(BindThirdAccountsActivity.this,
					"Sns-getAuthUrl",
					Preferences.getSessionId(BindThirdAccountsActivity.this),
					site, rediect_uri);

			return result;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// conn is fetched on the UI thread before doInBackground runs, and doInBackground
			// relies on it being set.
			conn = ConnectionHelper.getInstance();
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				super.onPostExecute(result);
				try {
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("code");
					String data = resultJson.optString("data");
					if (resultCode == 0) {
						Intent intent = new Intent(
								BindThirdAccountsActivity.this,
								OtherLoginActivity.class);
						intent.putExtra("url", data);
						intent.putExtra("site", site);
						intent.putExtra("lastActivity", "more");
						startActivityForResult(intent, BIND_ACTIVITY);
					} else {
						mToast.show(10, data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Despite its name, this task only fetches the user type into accountType and sets up the
	 * account row. checkIsLast reads the result later.
	 */
	public class checkIsLastAsyn extends AsyncTask<String, Void, String> {
		ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(BindThirdAccountsActivity.this,
					"User-checkUserType",
					Preferences.getSessionId(BindThirdAccountsActivity.this));

			return result;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				super.onPostExecute(result);
				try {
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("code");
					int data = resultJson.optInt("data");
					if (resultCode == 0) {
						accountType = data;
						if (accountType == 0) {
							arrowImg.setVisibility(View.GONE);
							accountTxt.setText(CommParam.Account);
							// With the arrow gone, the account text is aligned to the parent's
							// right edge so it takes the arrow's place.
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) accountTxt
									.getLayoutParams();
							lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							accountTxt.setLayoutParams(lp);
						} else {
							arrowImg.setVisibility(View.VISIBLE);
							accountTxt.setText(R.string.no_setting);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Calls "Sns-unbind" for the site. On success it marks the row unbound in bindArray and
	 * repaints it through Init, without asking for the settings again.
	 */
	public class unbindAccountAsyn extends AsyncTask<String, Void, String> {
		ConnectionHelper conn;
		private String site;

		@Override
		protected String doInBackground(String... params) {
			site = params[0];
			String result = conn.httpRequest(BindThirdAccountsActivity.this,
					"Sns-unbind",
					Preferences.getSessionId(BindThirdAccountsActivity.this),
					site);
			mToast.show(20, getString(R.string.unbinging));
			return result;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				super.onPostExecute(result);
				try {
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("code");
					if (resultCode == 0) {
						mToast.show(10, getString(R.string.unbind_success));
						// Unbinding qq also drops "qzone". For example, with qq, qzone and sina
						// bound, qq is then kept as unbound and checkIsLast counts 1 bound row.
						if (site.equals("qq") && bindArray.containsKey("qzone")) {
							bindArray.remove("qzone");
						}
						BindAccount bind = bindArray.get(site);
						bind.isbind = false;
						Init(bind);
					} else {
						String data = resultJson.optString("data");
						mToast.show(10, data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onRequestResult(String activity, int code, String result) {
		super.onRequestResult(activity, code, result);
		// The base class gets each reply first. Only replies tagged with this activity's toString
		// are parsed here.
		if (activity.contentEquals(toString())) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int jsonCode = jsonObject.getInt("code");
				if (jsonCode == 0) {
					bindArray.clear();
					JSONArray dataJson = jsonObject.getJSONArray("data");
					// An empty "data" array resets all three rows to the bind state. Otherwise
					// only rows named in the reply are repainted, and the others keep their
					// earlier text.
					if (dataJson.length() == 0)
						Init(null);
					for (int i = 0; i < dataJson.length(); ++i) {
						JSONObject item = dataJson.getJSONObject(i);
						BindAccount bind = new BindAccount();
						bind.site = item.getString("site");
						// Each server flag is an int, and any nonzero value counts as true.
						bind.isbind = (item.getInt("is_bind") != 0) ? true
								: false;
						bind.isshare = (item.getInt("is_share") != 0) ? true
								: false;
						bind.isexpired = (item.getInt("expired") != 0) ? true
								: false;
						bind.nickname = item.getString("nickname");
						Init(bind);
						// Sites with no row, such as "qzone", are still stored, so checkIsLast and
						// the qq unbind can see them.
						bindArray.put(bind.site, bind);
					}
				} else {
					String msg = jsonObject.getString("data");
					Utils.showCustomToast(this, msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * null resets all three rows to the bind state. A non-null entry repaints only the row
	 * matching its site, and an expired binding looks the same as an unbound one, so tapping it
	 * binds again. A bound row gets grey text, the unbind label and the nickname, shown as
	 * "name(nick)".
	 */
	private void Init(BindAccount bind) {
		if (bind == null) {
			bindSinaBtn.setTextColor(Color.BLACK);
			bindSinaBtn.setText(getString(R.string.setting_bind));
			sinaText.setText(getString(R.string.sina));
			bindQQBtn.setTextColor(Color.BLACK);
			bindQQBtn.setText(getString(R.string.setting_bind));
			qqText.setText(getString(R.string.qq));
			bindRenrenBtn.setTextColor(Color.BLACK);
			bindRenrenBtn.setText(getString(R.string.setting_bind));
			renrenText.setText(getString(R.string.renren));
		} else {
			if (bind.site.equals("sina")) {
				if (!bind.isbind || bind.isexpired) {
					bindSinaBtn.setTextColor(Color.BLACK);
					bindSinaBtn.setText(getString(R.string.setting_bind));
					sinaText.setText(getString(R.string.sina));
				} else {
					bindSinaBtn.setTextColor(0xffa8a8a8);
					bindSinaBtn.setText(getString(R.string.unbind));
					sinaText.setText(getString(R.string.sina) + "("
							+ bind.nickname + ")");
				}
			}
			if (bind.site.equals("qq")) {
				if (!bind.isbind || bind.isexpired) {
					bindQQBtn.setTextColor(Color.BLACK);
					bindQQBtn.setText(getString(R.string.setting_bind));
					qqText.setText(getString(R.string.qq));
				} else {
					bindQQBtn.setTextColor(0xffa8a8a8);
					bindQQBtn.setText(getString(R.string.unbind));
					qqText.setText(getString(R.string.qq) + "(" + bind.nickname
							+ ")");
				}
			}
			if (bind.site.equals("renren")) {
				if (!bind.isbind || bind.isexpired) {
					bindRenrenBtn.setTextColor(Color.BLACK);
					bindRenrenBtn.setText(getString(R.string.setting_bind));
					renrenText.setText(getString(R.string.renren));
				} else {
					bindRenrenBtn.setTextColor(0xffa8a8a8);
					bindRenrenBtn.setText(getString(R.string.unbind));
					renrenText.setText(getString(R.string.renren) + "("
							+ bind.nickname + ")");
				}
			}
		}
	}

	/**
	 * One entry of the settings reply, filled from its "site", "is_bind", "is_share", "expired"
	 * and "nickname" fields.
	 */
	public class BindAccount {
		String site;
		boolean isbind;
		boolean isshare;
		boolean isexpired;
		String nickname;
		String sdid;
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
	protected String getTitleName() {
		return getString(R.string.bind_account);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// This forwarding completes the QQ login. Results from the bind and unbind screens are not
		// inspected here, because the next onResume refreshes the rows.
		mTencent.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);

		// Runs on every resume, so coming back from the bind or unbind screens fetches fresh
		// settings and a fresh user type.
		httpRequest(this, this, "Sns-getSetting1_3",
				Preferences.getSessionId(this), getString(R.string.senddata_tips));
		new checkIsLastAsyn().execute();
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}
}
