/*
 * Registers a new account from an email field with domain suggestions, a password and a
 * confirmation field, plus a clickable user-agreement link. A tap on the confirm button validates
 * the input locally and sends a "User-reg" request through the inherited httpRequest. The answer
 * comes back in onRequestResult, which stores the login info and session ids, records the email in
 * the local email_info table, updates score counters and opens the user-info settings screen. The
 * email and password captured at submit time are kept in fields so the result handler saves
 * exactly what was sent.
 */
package com.renvanex.swear;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.provider.SwearOpenHelper;
import com.renvanex.swear.ui.LoginTipsAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AbstractActivity{
	
	/**
	 * Shared helper obtained once in initMainLayout; only insertEmail opens a database from it.
	 */
	SwearOpenHelper openHelper;
	/**
	 * Holds a database only while insertEmail runs and is reset to null afterwards.
	 */
	private SQLiteDatabase db;
	
	AutoCompleteTextView emailText;
	EditText passText;
	EditText confirmPassText;
	
	/**
	 * Filled when the confirm button is tapped and read again in onRequestResult, so later edits
	 * to the fields do not change what is saved.
	 */
	private String emailStr;
	private String passStr;

	@Override
	protected int getLayoutId() {
		return R.layout.register_layout;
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
		mLeftBtn.setOnClickListener(mClickListener);
		emailText = (AutoCompleteTextView)findViewById(R.id.register_edit_email);
		final LoginTipsAdapter adapter = new LoginTipsAdapter(this);
		emailText.setAdapter(adapter);
		// A threshold of 1 lets the suggestion list drop down after the first typed character.
		emailText.setThreshold(1);
		emailText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String userStr = s.toString();
				// Suggestions are rebuilt from scratch on every edit, but only while the text is
				// non-empty and not yet a valid email.
				adapter.mList.clear();
				if(userStr.length() > 0 && !Utils.isEmailRight(userStr)){
					if(userStr.contains("@")){
						// suggest only the domains matching what follows the '@'
						String fliter = userStr.substring(userStr.indexOf("@")+1);
						for(int i=0; i< CommParam.tipsEmails.length; i++){
							String tips = CommParam.tipsEmails[i];
							String text = "";
							// With nothing after '@', e.g. "bob@", stringFilter matches every tip
							// because an empty quoted pattern always matches, and indexOf("") is
							// 0, so each suggestion is "bob@" plus the tip minus its first
							// character.
							if(fliter.length() == 0){
								if(stringFilter(tips, fliter)){
									text = tips.substring(tips.indexOf(fliter)+1, tips.length());
									adapter.mList.add(userStr+text);
								}
							}else{
								if(stringFilter(tips, fliter)){
									text = tips.substring(tips.indexOf(fliter)+fliter.length(), tips.length());
									adapter.mList.add(userStr+text);
								}
							}
						}
					}else{
						// Without an '@', every tip is appended whole to the typed text.
						for(int i=0; i< CommParam.tipsEmails.length; i++){
							adapter.mList.add(userStr+CommParam.tipsEmails[i]);
						}
					}
					adapter.notifyDataSetChanged();
					// The drop-down opens only while the field is on screen.
					if(emailText.isShown()){
						emailText.showDropDown();
					}
				}
			}
		});
		openHelper = SwearOpenHelper.getInstance(this);
		passText = (EditText)findViewById(R.id.register_edit_pass);
		confirmPassText = (EditText)findViewById(R.id.register_edit_confirm);
		
		TextView userAgreeText = (TextView)findViewById(R.id.register_agreement_text);
		userAgreeText.setMovementMethod(LinkMovementMethod.getInstance());
		SpannableString agreementText = new SpannableString(getString(R.string.confirm_user_agreement));
		agreementText.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View arg0) {
               Intent intent = new Intent(RegisterActivity.this,UserAgreementActivity.class);
               startActivity(intent);
            }
        }, 9, 15, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
		userAgreeText.setText(agreementText);
		
		Button regBtn = (Button)findViewById(R.id.register_btn_confirm);
		regBtn.setOnClickListener(mClickListener);
	}
	
	
	private boolean stringFilter(String enter, String fliter){
		boolean flags = false;
		if(fliter.length() == 1){
			if(enter.substring(1, 2).equals(fliter)){
				flags = true;
			}
		}else{
			Pattern regex = Pattern.compile(Pattern.quote(fliter));
			Matcher matcher = regex.matcher(enter);
			flags = matcher.find();
		}
		return flags;
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.register_btn);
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
			int id = v.getId();
			switch (id) {
			// The back button in the title bar relaunches the login screen before closing this
			// one.
			case R.id.top_left_btn:
				startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
				finish();
				break;
			case R.id.register_btn_confirm:
				MobclickAgent.onEvent(RegisterActivity.this, "Register");
				emailStr = emailText.getText().toString();
				passStr = passText.getText().toString();
				String passConfirmStr = confirmPassText.getText().toString();
				// Checks run in order and the first failure shows its toast; nothing is sent
				// unless every check passes.
				if(emailStr.equals("")){
					Utils.showCustomToast(RegisterActivity.this, getString(R.string.email_is_empty));
				}else if(passStr.equals("")){
					Utils.showCustomToast(RegisterActivity.this, getString(R.string.register_pass_is_empty));
				}else if(!passStr.equals(passConfirmStr)){
					Utils.showCustomToast(RegisterActivity.this, getString(R.string.register_pass_is_not_confirm));
				}else if(passConfirmStr.equals("")){
					Utils.showCustomToast(RegisterActivity.this, getString(R.string.register_confirm_is_empty));
				}else if(passStr.length() < 6 || passStr.length() > 20){
					Utils.showCustomToast(RegisterActivity.this, getString(R.string.register_pass_length));
				}else{
					if(!Utils.isEmailRight(emailStr)){
						Utils.showCustomToast(RegisterActivity.this, getString(R.string.email_format_error));
						return;
					}
					// Registration goes out with an empty session id, since no session exists yet.
					httpRequest(RegisterActivity.this, RegisterActivity.this, "User-reg", "", getString(R.string.registering_tips), emailStr,passStr);
					// Starts a timed analytics event that onRequestResult ends only on a
					// successful response.
					MobclickAgent.onEventBegin(RegisterActivity.this, "Register");
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		// Starts the login screen before the default back handling finishes this activity.
		startActivity(new Intent(this, LoginActivity.class));
		super.onBackPressed();
	}
		
	@Override
	public void onRequestResult(String name, int code, String data) {
		super.onRequestResult(name, code, data);
		// Only results whose name equals this activity's toString() are handled here.
		if(name.contentEquals(toString())){
			try {
				JSONObject json = new JSONObject(data);
				int responseCode = json.getInt("code");
				// Code 0 means success with ids in "data"; any other code carries the error text
				// in "data", which is shown as a toast.
				if(responseCode == 0){
					MobclickAgent.onEventEnd(RegisterActivity.this, "Register");
					JSONObject jsonData = json.getJSONObject("data");
					String ssid = jsonData.getString("ssid");
					String sdid = jsonData.getString("sdid");
					Utils.showCustomToast(this, getString(R.string.register_succ));
					Preferences.saveLoginInfo(this, ssid, sdid, emailStr, passStr);
					Preferences.setLastLoginEmail(RegisterActivity.this, emailStr);
					insertEmail(emailStr);
					// optInt yields 0 when a score field is absent, overwriting the shared
					// counters with 0.
					CommParam.Register_Earn_Score = jsonData.optInt("score_earn");
					CommParam.Score = jsonData.optInt("score");
					startActivity(new Intent(this, UserInfoSettingActivity.class));
					// Finishing keeps back navigation from returning to the registration form.
					finish();
				}else{
					String responseMessage = json.getString("data");
					Utils.showCustomToast(this, responseMessage);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds the email to email_info unless a row with the same address already exists, so repeated
	 * registrations leave a single row.
	 */
	private void insertEmail(String email){
		this.db = openHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("email_addr", email);
		Cursor cursor = db.rawQuery("SELECT * FROM email_info WHERE email_addr = ?", new String[]{email});
		if(cursor.getCount() == 0){
			db.insert("email_info", "_id", values);
		}
		cursor.close();
		db.close();
		this.db = null;
	}
	
    @Override 
    public void onResume() {
         super.onResume(); 
         // Reports the start and end of this screen's session to analytics, paired with onPause.
         MobclickAgent.onResume(this);
    }  
     
    @Override
    public void onPause() { 
         super.onPause(); 
         MobclickAgent.onPause(this);
    }

}
