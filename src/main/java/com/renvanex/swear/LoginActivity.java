/*
 * Drives the sign-in screen: an email field with domain suggestions and a popup of previously used
 * addresses, a password field, and buttons for email login, registration, password recovery and
 * third-party sign-in. Email login goes through the inherited httpRequest, and its reply arrives
 * in onRequestResult. On success the profile and session are saved to Preferences, the address is
 * stored in the email_info table, and GetAlarmListAsyn rebuilds repeating alarms before opening
 * MainGroupActivity. QQ sign-in runs through the Tencent SDK listener and then LoginWithQQClient,
 * while the other sites fetch an authorization URL in bindAccountAsyn and hand it to
 * OtherLoginActivity. userName and pass are captured on the login click and read again when the
 * reply arrives, and mPopWindow is shared by the touch handler, the popup rows, back handling and
 * screen touches.
 */
package com.renvanex.swear;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvanex.swear.alarm.Alarm;
import com.renvanex.swear.alarm.Alarms;
import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.CustomToast;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.BaseActivity;
import com.renvanex.swear.group.MainGroupActivity;
import com.renvanex.swear.provider.SwearOpenHelper;
import com.renvanex.swear.ui.LoginTipsAdapter;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each sign-in path that succeeds ends by starting another activity and calling finish, so this
 * screen does not stay behind the signed-in screens.
 */
public class LoginActivity extends BaseActivity {

	private static final String TAG = "LoginActivity";
	/**
	 * Public and static, so it is reachable without this activity instance; onCreate replaces it
	 * on every creation of the screen.
	 */
	public static Tencent mTencent;
	AutoCompleteTextView mEmailText;
	EditText mPassText;
	TextView mForgetText;
	Button mLoginButton;
	Button mRegisterButton;
	Button mSinaButton;
	Button mQQButton;
	Button mRenrenButton;

	/**
	 * Captured from the fields on the login click and read again in onRequestResult, so they must
	 * keep those values until the server reply arrives; on success both are also saved to
	 * Preferences and the address to email_info.
	 */
	String userName;
	String pass;

	private ListView mListView;
	private Context mContext;
	LoginTipsAdapter adapter;
	SwearOpenHelper openHelper;
	/**
	 * Shared by the popup touch handler and insertEmail; each opens it with getWritableDatabase
	 * and closes it after its own query.
	 */
	private SQLiteDatabase db;
	/**
	 * Rebuilt on every tap of the right drawable from the email_info rows, then handed to a new
	 * LoginAutoAdapter.
	 */
	private ArrayList<String> mArray;

	/**
	 * Every dismissal in this class also sets it to null, so a held value means a popup was built
	 * by a drawable tap and not closed since.
	 */
	private PopupWindow mPopWindow;
	private CustomToast mToast;

	private Drawable mRightDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		mContext = this;
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
		setContentView(R.layout.login_layout);
		mToast = new CustomToast(this);

		mEmailText = (AutoCompleteTextView) findViewById(R.id.login_main_name_text);
		mPassText = (EditText) findViewById(R.id.login_main_pass_text);
		// A remembered address is prefilled with the cursor at its end; an empty string means none
		// is stored.
		String lastEmail = Preferences.getLastLoginEmail(LoginActivity.this);
		if (!lastEmail.equals("")) {
			mEmailText.setText(lastEmail);
			mEmailText.setSelection(lastEmail.length());
		}

		mForgetText = (TextView) findViewById(R.id.login_forget_pass_text);
		mForgetText.setText(Html.fromHtml("<u>" + getString(R.string.forget_pass)
				+ "</u>"));
		mForgetText.setOnClickListener(mClickListener);

		mLoginButton = (Button) findViewById(R.id.login_btn);
		mLoginButton.setOnClickListener(mClickListener);

		mRegisterButton = (Button) findViewById(R.id.register_btn);
		mRegisterButton.setOnClickListener(mClickListener);

		mSinaButton = (Button) findViewById(R.id.sina_login);
		mSinaButton.setOnClickListener(mClickListener);

		mQQButton = (Button) findViewById(R.id.qq_login);
		mQQButton.setOnClickListener(mClickListener);

		mRenrenButton = (Button) findViewById(R.id.renren_login);
		mRenrenButton.setOnClickListener(mClickListener);

		adapter = new LoginTipsAdapter(this);
		mEmailText.setAdapter(adapter);
		// Threshold 1 lets the suggestion dropdown appear after a single typed character.
		mEmailText.setThreshold(1);

		openHelper = SwearOpenHelper.getInstance(this);

		// getCompoundDrawables returns left, top, right and bottom, so index 2 is the right-hand
		// icon whose tap opens the saved-address popup; if the layout sets none, the touch handler
		// ignores every tap.
		mRightDrawable = mEmailText.getCompoundDrawables()[2];
		mListView = new ListView(this);
		// A tap on the right drawable shows the saved emails in a popup
		mEmailText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only finger-up events are handled, and a showing popup is closed and cleared
				// first, so each drawable tap builds a fresh popup instead of stacking a second
				// one.
				if (mRightDrawable != null && event.getAction() == MotionEvent.ACTION_UP) {
					if (mPopWindow != null && mPopWindow.isShowing()) {
						mPopWindow.dismiss();
						mPopWindow = null;
					}
					// The tap counts as on the icon when x lies in the rightmost band of icon
					// width plus right padding; e.g. width 400, padding 10 and icon 30 give x >
					// 360.
					if (event.getX() > mEmailText.getWidth() - mEmailText.getPaddingRight()
							- mRightDrawable.getIntrinsicWidth()) {
						mEmailText.setInputType(0x00);
						mArray = new ArrayList<String>();

						InputMethodManager inputMethodManager = (InputMethodManager) mEmailText
								.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);

						db = openHelper.getWritableDatabase();

						// Reads stored addresses from the third column; the loop stops at the end
						// of the cursor or at the first row whose value there is null, so rows
						// after a null are not listed.
						Cursor cursor = db.rawQuery("SELECT * FROM email_info WHERE email_id is null", null);
						cursor.moveToFirst();
						while (!cursor.isAfterLast() && cursor.getString(2) != null) {
							mArray.add(cursor.getString(2));
							cursor.moveToNext();
						}
						LoginAutoAdapter mAdapter = new LoginAutoAdapter(LoginActivity.this, mArray);
						mListView.setAdapter(mAdapter);
						// A popup is built only when none is held, as wide as the email field and
						// anchored below it.
						if (mPopWindow == null) {
							mPopWindow = new PopupWindow(mListView, mEmailText.getWidth(),
									ViewGroup.LayoutParams.WRAP_CONTENT);
							mPopWindow.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.white_bg));
							mPopWindow.showAsDropDown(mEmailText);
						}
						cursor.close();
						if (db.isOpen()) {
							db.close();
						}
					} else {
						mEmailText.setInputType(0x01);
					}
				}
				// Returning false lets the field keep its normal touch handling, such as placing
				// the cursor.
				return false;
			}
		});
		mEmailText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The suggestion list is cleared on every edit and refilled only while the text is
				// non-empty and not yet a valid email, so a complete address leaves the dropdown
				// empty.
				String enter = s.toString();
				adapter.mList.clear();
				if (enter.length() > 0 && !Utils.isEmailRight(enter)) {

					if (enter.contains("@")) {
						String fliter = enter.substring(enter.indexOf("@") + 1);
						for (int i = 0; i < CommParam.tipsEmails.length; i++) {
							String text = "";
							String tipString = CommParam.tipsEmails[i];
							if (fliter.length() == 0) {
								if (!stringFilter(tipString, fliter)) {
									continue;
								}
								text = tipString.substring(tipString.indexOf(fliter) + 1, tipString.length());
							} else {
								if (!stringFilter(tipString, fliter)) {
									continue;
								}
								text = tipString.substring(tipString.indexOf(fliter) + fliter.length(),
												tipString.length());
							}
							adapter.mList.add(enter + text);
						}
					} else {
						// Without an @, every tip is appended whole to the typed text.
						for (int i = 0; i < CommParam.tipsEmails.length; i++) {
							adapter.mList.add(enter + CommParam.tipsEmails[i]);
						}
					}
					adapter.notifyDataSetChanged();
					mEmailText.showDropDown();
				}
			}
		});
	}

	private boolean stringFilter(String enter, String fliter) {
		boolean result = true;
		if (fliter.length() == 1) {
			if (!enter.substring(1, 2).equals(fliter)) {
				result = false;
			}
		} else {
			enter = enter.substring(1);
			// Pattern.quote keeps characters such as "." in the typed text literal instead of
			// treating them as regex syntax.
			String regEx = "^" + Pattern.quote(fliter) + ".*\\.\\w+";
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(enter);
			result = matcher.find();
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity outside its views close the popup and clear the
		// reference.
		if (mPopWindow != null && mPopWindow.isShowing()) {
			mPopWindow.dismiss();
		}
		mPopWindow = null;
		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		if (mPopWindow != null && mPopWindow.isShowing()) {
			mPopWindow.dismiss();
		}
		mPopWindow = null;
		// The inherited toast is also closed and cleared before leaving, when it is showing.
		if (toast != null && toast.isShowing()) {
			toast.dismiss();
			toast = null;
		}
		super.onBackPressed();
	}

	/**
	 * One listener serves every button and the forgot-password text; the view id selects the
	 * action.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.register_btn:
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
				finish();
				break;

			case R.id.login_btn:
				userName = mEmailText.getText().toString();
				pass = mPassText.getText().toString();
				// Checks run in order: empty address, address format, empty password; only the
				// first failure is shown, and only a fully valid entry sends the User-login
				// request whose reply arrives in onRequestResult.
				if (userName.equals("")) {
					Utils.showCustomToast(LoginActivity.this,
							getString(R.string.login_user_is_empty));
				} else if (!Utils.isEmailRight(userName)) {
					Utils.showCustomToast(LoginActivity.this,
							getString(R.string.email_format_error));
				} else if (pass.equals("")) {
					Utils.showCustomToast(LoginActivity.this,
							getString(R.string.login_pass_is_empty));
				} else {
					httpRequest(LoginActivity.this, LoginActivity.this, "User-login",
							"", getString(R.string.logining_tips), userName, pass);
				}
				break;

			case R.id.sina_login:
			    // Sina sign-in checks connectivity before starting; the Renren case below starts
			    // its request without that check.
			    if (isNetWorkConnecting(LoginActivity.this)) {
			        new bindAccountAsyn().execute("sina");
			    } else {
			        Utils.showNoNetWorkTips(LoginActivity.this);
			    }
				break;

			case R.id.qq_login:
				// Starts the Tencent login with scope "all"; its outcome reaches listener once
				// onActivityResult forwards the result.
				mTencent.login(LoginActivity.this, "all", listener);
				break;

			case R.id.renren_login:
			    new bindAccountAsyn().execute("renren");
				break;

			case R.id.login_forget_pass_text:
				intent = new Intent(LoginActivity.this, GetPassActivity.class);
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Cancel and error are ignored; only a completed login with ret 0 continues, passing the
	 * openid, access token and expires_in value to LoginWithQQClient.
	 */
	IUiListener listener = new IUiListener() {

		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(JSONObject result) {
			int ret = result.optInt("ret");
			if(ret == 0){
				String openId = result.optString("openid");
				String accToken = result.optString("access_token");
				int expires = result.optInt("expires_in");
				new LoginWithQQClient(openId, accToken, expires).execute();
			}
		}

		@Override
		public void onError(UiError arg0) {
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every activity result to the Tencent SDK, which is how the QQ login flow
		// reports back to listener.
		mTencent.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestResult(String lastActivity, int code, String result) {
		// Replies are matched by the string of the activity that sent them, so only requests made
		// by this instance are handled here.
		if (lastActivity.contentEquals(toString())) {
			// Only code 20 is handled as a returned request; any other code closes the toast and
			// shows the generic error.
			if (code == 20) {
				CommParam.Account = userName;
				try {
					JSONObject jsonObject = new JSONObject(result);
					int jsonCode = jsonObject.getInt("code");
					// A JSON code of 0 is success; otherwise data holds the message text shown to
					// the user.
					if (jsonCode == 0) {
						Preferences.setLastLoginType(LoginActivity.this, "swear");
						JSONObject dataJson = jsonObject.getJSONObject("data");
						String nickName = dataJson.optString("nickname", "");
						String ssid = dataJson.getString("ssid");
						String sdid = dataJson.getString("sdid");
						String imageUrl = dataJson.optString("avatar_50", "");
						String sex = dataJson.optString("sex", "");
						String birthday = dataJson.optString("birthday", "");
						String banner = dataJson.optString("banner", "");
						// A JSON null read through optString comes back as the text "null", so it
						// is stored as an empty birthday instead.
						if (birthday.equals("null")) {
							birthday = "";
						}
						boolean isLizhi = false;
						boolean isTuzheng = false;
						boolean isJiandu = false;
						// Each talent name sets one flag: promise sets isLizhi, picture sets
						// isTuzheng, superer sets isJiandu; other names are ignored, and a missing
						// talent array throws into the generic error path.
						JSONArray talentJson = dataJson.getJSONArray("talent");
						for (int j = 0; j < talentJson.length(); j++) {
							if (talentJson.get(j).toString().contentEquals("promise")) {
								isLizhi = true;
							}
							if (talentJson.get(j).toString().contentEquals("picture")) {
								isTuzheng = true;
							}
							if (talentJson.get(j).toString().contentEquals("superer")) {
								isJiandu = true;
							}
						}
						CommParam.Score = dataJson.optInt("score");
						CommParam.Login_Earn_Score = dataJson.optInt("score_earn");
						Preferences.saveBannerUrl(LoginActivity.this, banner);
						Preferences.saveUserInfoWithBirth(LoginActivity.this, nickName, sex, imageUrl,
								birthday);
						Preferences.setLastLoginEmail(LoginActivity.this, userName);
						Preferences.saveLoginInfo(LoginActivity.this, ssid, sdid, userName, pass);
						Preferences.saveUserTalent(LoginActivity.this, isLizhi, isTuzheng, isJiandu);
						Preferences.setFirstUser(LoginActivity.this, false);
						insertEmail(userName);
						// Started only after every value has been saved; the inherited toast is
						// left showing here and is closed when this task's reply arrives.
						new GetAlarmListAsyn().execute();
					} else {
						if (toast != null && toast.isShowing()) {
							toast.dismiss();
							toast = null;
						}
						String msg = jsonObject.getString("data");
						Utils.showCustomToast(LoginActivity.this, msg);
					}
				} catch (JSONException e) {
					if (toast != null && toast.isShowing()) {
						toast.dismiss();
						toast = null;
					}
					Utils.showCustomToast(LoginActivity.this, getString(R.string.not_know_error));
				}
			} else {
				if (toast != null && toast.isShowing()) {
					toast.dismiss();
					toast = null;
				}
				Utils.showCustomToast(LoginActivity.this, getString(R.string.not_know_error));
			}
		}
	}

	/**
	 * Adds the address to email_info only when no row already holds it, so repeated logins with
	 * one address keep a single row; the database is closed again before returning.
	 */
	private void insertEmail(String s) {
		db = openHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("email_addr", s);
		Cursor cursor = db.rawQuery("SELECT * FROM email_info WHERE email_addr = ?",
				new String[] { s });
		if (cursor.getCount() == 0) {
			db.insert("email_info", "_id", values);
		}
		cursor.close();
		if (db.isOpen()) {
			db.close();
		}
	}

	@Override
	public void onRequestFail(int retryMethod, String retryParam) {
		super.onRequestFail(retryMethod, retryParam);
		// Only retry method 102 shows the timeout tip; other failures get just the inherited
		// handling.
		if (retryMethod == 102) {
			Utils.showTimeOutTips(LoginActivity.this);
		}
	}

	/**
	 * Rows for the saved-address popup. Each getView builds a new TextView without reusing
	 * convertView; tapping a row copies its address into the email field, moves the cursor to the
	 * end, and closes and clears the popup.
	 */
	private class LoginAutoAdapter extends BaseAdapter {

		private ArrayList<String> mArray;
		private Context mContext;

		public LoginAutoAdapter(Context mContext, ArrayList<String> mArray) {
			this.mArray = mArray;
			this.mContext = mContext;
		}

		@Override
		public int getCount() {
			return mArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			TextView text = new TextView(mContext);
			text.setPadding(5, 10, 5, 10);
			text.setTextSize(17);
			text.setText(mArray.get(position));
			text.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String mText = mArray.get(position);
					mEmailText.setText(mText);
					mEmailText.setSelection(mText.length());
					mPopWindow.dismiss();
					mPopWindow = null;
				}
			});
			return text;
		}
	}

	/**
	 * Runs after a successful email login: fetches the account's notifications with the stored
	 * session id, registers the repeating ones as local alarms, then opens MainGroupActivity and
	 * closes this screen.
	 */
	private class GetAlarmListAsyn extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			ConnectionHelper conn = ConnectionHelper.getInstance();
			return conn.httpRequest(LoginActivity.this, "Weibo-getNotifications",
					Preferences.getSessionId(LoginActivity.this));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			JSONObject jsonObject;
			// A null reply closes the toast and shows the generic error, and the user stays on
			// this screen.
			if (result == null) {
				if (toast != null && toast.isShowing()) {
					toast.dismiss();
					toast = null;
				}
				Utils.showCustomToast(LoginActivity.this, getString(R.string.not_know_error));
				return;
			}
			try {
				jsonObject = new JSONObject(result);
				int code = jsonObject.optInt("code");
				if (code == 0) {
					JSONArray dataJson = jsonObject.optJSONArray("data");
					for (int i = 0; i < dataJson.length(); i++) {
						JSONObject alarmObject = dataJson.optJSONObject(i);
						Alarm alarm = new Alarm();
						alarm.content = alarmObject.optString("content");
						// Each notifications array holds the time in seconds at index 0 and the
						// repeat type at index 1.
						JSONArray alarmArray = alarmObject.optJSONArray("notifications");
						alarm.time = alarmArray.optString(0);
						alarm.repeatType = alarmArray.optString(1);
						alarm.enable = true;
						Calendar c = Calendar.getInstance();
						// Appending "000" turns seconds into milliseconds, e.g. "1000" becomes
						// 1000000 ms; hour and minute are then read in the device's default time
						// zone.
						c.setTimeInMillis(Long.parseLong(alarm.time + "000"));
						alarm.hours = c.get(Calendar.HOUR_OF_DAY);
						alarm.minutes = c.get(Calendar.MINUTE);
						alarm.swearId = alarmObject.optString("weibo_id");
						alarm.punch = alarmObject.optInt("punch");
						// Repeat type "0" is skipped, so only repeating notifications become
						// alarms.
						if (!alarm.repeatType.equals("0")) {
							Alarms.addAlarm(LoginActivity.this, alarm);
						}
					}
					// The main screen gets the extra lastactivity set to loginactivity; on this
					// path the toast is dismissed but the field is not cleared.
					Intent main = new Intent();
					main.setClass(LoginActivity.this, MainGroupActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("lastactivity", "loginactivity");
					main.putExtras(bundle);
					if (toast != null && toast.isShowing()) {
						toast.dismiss();
					}
					Utils.showCustomToast(LoginActivity.this, getString(R.string.login_succ));

					startActivity(main);
					finish();
				} else {
					if (toast != null && toast.isShowing()) {
						toast.dismiss();
						toast = null;
					}
					Utils.showCustomToast(LoginActivity.this, jsonObject.optString("data"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (toast != null && toast.isShowing()) {
					toast.dismiss();
					toast = null;
				}
				Utils.showCustomToast(LoginActivity.this, getString(R.string.not_know_error));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	/**
	 * Fetches the basic profile with the stored session id and sdid while a progress dialog shows,
	 * saves it to Preferences with empty email and password, and opens MainGroupActivity on code
	 * 0; a null reply or unparsable JSON leaves the screen as it is after the toast closes.
	 */
	private class GetBasicAsyn extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			ConnectionHelper conn = ConnectionHelper.getInstance();
			return conn.httpRequest(mContext, "User-getBasic",
					Preferences.getSessionId(mContext), Preferences.getSdid(mContext));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tipsDialog(mContext, getString(R.string.senddata_tips), false);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (toast != null && toast.isShowing()) {
				toast.dismiss();
				toast = null;
			}
			JSONObject jsonObject;
			if (result != null) {
				try {
					jsonObject = new JSONObject(result);
					String data = jsonObject.getString("data");
					int jsonCode = jsonObject.getInt("code");
					if (jsonCode == 0) {
						JSONObject dataJson = jsonObject.getJSONObject("data");
						String email = dataJson.optString("email", "");
						String nickName = dataJson.optString("nickname", "");
						String sex = dataJson.optString("sex", "");
						String avatar_version = dataJson.optString("avatar_version", "");
						String avatar_50 = dataJson.optString("avatar_50", "");
						String birthday = dataJson.optString("birthday", "");
						String banner = dataJson.optString("banner", "");
						int sns_user = dataJson.optInt("sns_user", 0);
						if (birthday.equals("null")) {
							birthday = "";
						}
						Preferences.saveUserInfoWithBirth(mContext, nickName, sex, avatar_50, birthday);
						Preferences.saveLoginInfo(mContext, Preferences.getSessionId(mContext),
								Preferences.getSdid(mContext), "", "");
						Preferences.setFirstUser(mContext, false);
						Preferences.saveBannerUrl(mContext, banner);

						startActivity(new Intent(mContext, MainGroupActivity.class));
						finish();
					} else {
						String msg = jsonObject.getString("data");
						Utils.showCustomToast(mContext, msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Completes a QQ sign-in on the server with the openid, access token and expiry received from
	 * the Tencent SDK.
	 */
	private class LoginWithQQClient extends AsyncTask<Void, Void, String>{

	    private String openId;
	    private String accToken;
	    private int expries;

	    public LoginWithQQClient(String openId, String accToken, int expries){
            this.openId = openId;
            this.accToken = accToken;
            this.expries = expries;
        }

        @Override
        protected String doInBackground(Void... params) {
            ConnectionHelper conn = ConnectionHelper.getInstance();
            // Sends the fixed values LOGIN and qq with the openid, token and expiry as a string;
            // the empty strings fill the remaining parameters of ConnectionHelper.httpRequest.
            return conn.httpRequest(mContext, "Sns-bindByClient",
                    "", "LOGIN", "qq", "", "", openId, accToken,
                    String.valueOf(expries));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                Utils.showCustomToast(mContext, getString(R.string.not_know_error));
                return;
            }
            try {
                JSONObject resultJson = new JSONObject(result);
                int resultCode = resultJson.optInt("code");
                if(resultCode == 0){

                    JSONObject dataJson = resultJson.optJSONObject("data");
                    JSONObject infoJson = dataJson.optJSONObject("info");
                    String nickName = infoJson.optString("nickname", "");
                    String sex = infoJson.optString("sex", "");
                    String avatar_version = infoJson.optString("avatar_version", "");
                    String avatar_50 = infoJson.optString("avatar_50", "");
                    String birthday = infoJson.optString("birthday", "");
                    String banner = infoJson.optString("banner", "");
                    int sns_user = infoJson.optInt("sns_user", 0);
                    if (birthday.equals("null")) {
                        birthday = "";
                    }
                    Preferences.saveUserInfoWithBirth(mContext, nickName, sex, avatar_50, birthday);
                    // saveLoginInfo reads the session id and sdid already held in Preferences; the
                    // ssid and sdid from this reply are saved only afterwards by saveSessionId and
                    // saveSdid.
                    Preferences.saveLoginInfo(mContext, Preferences.getSessionId(mContext),
                            Preferences.getSdid(mContext), "", "");
                    Preferences.setFirstUser(mContext, false);
                    Preferences.saveBannerUrl(mContext, banner);

                    String name = dataJson.optString("nickname", "");
                    String opennick = dataJson.optString("opennick");
                    String openHead = dataJson.optString("openavatar");
                    String autoKey = dataJson.optString("auto_key");
                    CommParam.Score = dataJson.optInt("score");
                    CommParam.Login_Earn_Score = dataJson.optInt("score_earn");
                    String sdid = dataJson.optString("sdid");
                    String ssid = dataJson.optString("ssid");
                    Preferences.saveSessionId(mContext, ssid);
                    Preferences.saveSdid(mContext, sdid);
                    Preferences.saveSnsUserInfo(mContext, opennick, openHead,
                            infoJson.optInt("sex"), autoKey);
                    startActivity(new Intent(mContext, MainGroupActivity.class));
                    finish();
                } else if (resultCode == 50117){
                    Intent accountIntent = new Intent(LoginActivity.this, BindAccountActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("site", "qq");
                    bundle.putString("open_id", openId);
                    bundle.putString("access_token", accToken);
                    bundle.putInt("expries", expries);
                    accountIntent.putExtras(bundle);
                    startActivity(accountIntent);
                    finish();
                } else {
                    String data = resultJson.optString("data");
                    Utils.showCustomToast(mContext, data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.showCustomToast(mContext, getString(R.string.not_know_error));
            }
        }
	}

	public class bindAccountAsyn extends AsyncTask<String, Void, String> {

		ConnectionHelper conn;
		String site;
		String rediect_uri = "shiyou-uri://";

		@Override
		protected String doInBackground(String... params) {
			site = params[0];
			String result = conn.httpRequest(LoginActivity.this, "Sns-getAuthUrl", "", site, rediect_uri);
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// conn is set here on the UI thread before doInBackground runs, and doInBackground
			// uses it without checking.
			conn = ConnectionHelper.getInstance();
		}

		@Override
		protected void onPostExecute(String result) {
		    // A null reply or unparsable JSON shows nothing; a nonzero code shows data as the
		    // message.
		    if (result != null) {
                super.onPostExecute(result);
                JSONObject resultJson;
                try {
                    resultJson = new JSONObject(result);
                    int resultCode = resultJson.optInt("code");
                    String data = resultJson.optString("data");
                    if (resultCode == 0) {
                        Intent intent = new Intent(LoginActivity.this,
                                OtherLoginActivity.class);
                        intent.putExtra("url", data);
                        // OtherLoginActivity receives the URL, the origin marker login and the
                        // site name.
                        intent.putExtra("lastActivity", "login");
                        intent.putExtra("site", site);
                        startActivity(intent);
                        finish();
                    } else {
                        Utils.showCustomToast(LoginActivity.this, data);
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
	    // The paired resume and pause calls let the analytics library track time spent on this
	    // screen.
	    MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
