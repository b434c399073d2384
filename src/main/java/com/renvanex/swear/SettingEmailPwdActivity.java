/*
 * Lets the signed-in user set an account email and password. While the email is typed, a watcher
 * fills the dropdown adapter with completions built from CommParam.tipsEmails, narrowed by
 * stringFilter once "@" appears. The done button checks the fields and then sends
 * "User-updateAccount". On success, onRequestResult stores the email in CommParam.Account and
 * closes the screen. When the screen was opened with from = "unbind", it instead starts
 * unbindAccountAsyn for the given site, which closes the screen once a reply is parsed.
 */
package com.renvanex.swear;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.CustomToast;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.ui.LoginTipsAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingEmailPwdActivity extends AbstractActivity {
	
	String emailStr; //邮箱
	String pwdStr;   //密码
	String pwdAgainStr; //确认密码
	private AutoCompleteTextView emailET;
	private EditText pwdET;
	private EditText pwd_againET;
	Button updateBtn;
	
	/**
	 * Taken from the "from" extra; the value "unbind" makes a successful update go on to unbind
	 * the site account.
	 */
	String from;
	/**
	 * The site value taken from the extras and passed to "Sns-unbind".
	 */
	String site;
	
	private CustomToast mToast;
	
	/**
	 * The suggestion source for the email box; its mList is rebuilt on every text change.
	 */
	final LoginTipsAdapter adapter = new LoginTipsAdapter(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.setting_email_password_layout;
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
		Bundle b = getIntent().getExtras();
		if(b!=null){
			from = b.getString("from");
			site = b.getString("site");
		}
		
		mToast = new CustomToast(this);
		
		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setOnClickListener(mClickListener);
		
		emailET = (AutoCompleteTextView) findViewById(R.id.edit_email);
		emailET.setAdapter(adapter);
		emailET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				// Suggestions are cleared on every change; empty text or an already valid email
				// leaves the list empty and does not reopen the dropdown.
				adapter.mList.clear();
				
				if(str.length() > 0 && !Utils.isEmailRight(str)){
					// With "@" present, only suffixes matching the text after "@" are offered,
					// each completed from the end of the match.
					if(str.contains("@")){
						String fliter  = str.substring(str.indexOf("@")+1);
						for(int i = 0;i<CommParam.tipsEmails.length;i++){
							String tips = CommParam.tipsEmails[i];
							String text = ""; //账号后缀
							if(fliter.length() == 0){
								// Nothing typed after "@": skip the first character of the tip
								if(SettingEmailPwdActivity.this.stringFilter(tips, fliter)){
									
									text = tips.substring(tips.indexOf(fliter)+1, tips.length());
								}else{
									continue ;
								}
							}else{
								if(SettingEmailPwdActivity.this.stringFilter(tips, fliter)){
									text = tips.substring(tips.indexOf(fliter)+fliter.length(), tips.length());
								}else{
									continue ;
								}
							}
							adapter.mList.add(str + text);
						}
					}else{
						// Without "@", every suffix is appended whole to the typed text.
						for(int i = 0;i<CommParam.tipsEmails.length;i++){
							adapter.mList.add(str + CommParam.tipsEmails[i]);
						}
					}
					adapter.notifyDataSetChanged();
					emailET.showDropDown();		
				}
			}
		});

		pwdET = (EditText) findViewById(R.id.edit_pwd);
		pwd_againET = (EditText) findViewById(R.id.edit_pwd_again);
		updateBtn = (Button) findViewById(R.id.done_btn);
		updateBtn.setOnClickListener(mClickListener);
	}
	
	
	//过滤方法
	private boolean stringFilter(String enter,String fliter) {
		boolean isInclude = true;
		if (fliter.length() == 1) {
			isInclude = enter.substring(1, 2).equals(fliter) ? true : false;
		} else {
			Pattern p = Pattern.compile(Pattern.quote(fliter));
			Matcher mc = p.matcher(enter);
			isInclude = mc.find();
		}

		return isInclude;
	}


	
	/**
	 * Shared by the back button and the done button, told apart by view id.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			switch(btnId){
			case R.id.top_left_btn:
				SettingEmailPwdActivity.this.finish();
				SettingEmailPwdActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.done_btn:
				String emailStr = emailET.getText().toString();
				String pwdStr = pwdET.getText().toString();
				String pwdAgainStr = pwd_againET.getText().toString();
				
				// Stops at the first failed check, in this order: empty email, empty password,
				// mismatch, empty confirmation, length outside 6 to 20, bad email format. A filled
				// password with an empty confirmation therefore gets the mismatch message.
				if(emailStr.equals("")){
					Utils.showCustomToast(SettingEmailPwdActivity.this,getString(R.string.email_is_empty));
					emailET.requestFocus();
				}else if(pwdStr.equals("")){
					Utils.showCustomToast(SettingEmailPwdActivity.this,getString(R.string.register_pass_is_empty));
					pwdET.requestFocus();
				}else if(!pwdStr.equals(pwdAgainStr)){
					Utils.showCustomToast(SettingEmailPwdActivity.this,getString(R.string.register_pass_is_not_confirm));
					pwdET.requestFocus();
				}else if(pwdAgainStr.equals("")){
					Utils.showCustomToast(SettingEmailPwdActivity.this,getString(R.string.register_confirm_is_empty));
					pwd_againET.requestFocus();
				}else if((pwdStr.length()<6 || pwdStr.length()>20)){
					Utils.showCustomToast(SettingEmailPwdActivity.this,getString(R.string.register_pass_length));
					pwdET.requestFocus();
				}else if (!Utils.isEmailRight(emailStr)) {
					Utils.showCustomToast(SettingEmailPwdActivity.this,getString(R.string.email_format_error));
					emailET.requestFocus();
				}else{
					// Sends the email and password with the session id; the reply arrives in
					// onRequestResult.
					httpRequest(SettingEmailPwdActivity.this, SettingEmailPwdActivity.this,
							"User-updateAccount", Preferences.getSessionId(SettingEmailPwdActivity.this),
							getString(R.string.updateaccount), emailStr,pwdStr);
					}
				break;		
			}
		}
	};

	@Override
	public void onRequestResult(String activity, int code, String result) {
		super.onRequestResult(activity, code, result);
		if(activity.contentEquals(toString())){
			
			try {
				JSONObject jsonObject = new JSONObject(result);
				// getInt and getString throw if "code" is missing, or if "data" is missing on
				// failure; the reply is then only logged.
				int jsonCode = jsonObject.getInt("code");
				if(jsonCode==0){
					Utils.showCustomToast(SettingEmailPwdActivity.this, 
							getString(R.string.reset_account_succ));
					// Stores the new account email in the shared CommParam.Account.
					CommParam.Account = emailET.getText().toString();
					// In the unbind flow the screen stays open until unbindAccountAsyn has its
					// reply.
					if(from!=null && from.equals("unbind"))
					{
						new unbindAccountAsyn().execute(site);
					}
					else
					{
						finish() ;
						overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					}
					
				}else{
					String msg = jsonObject.getString("data");
					Utils.showCustomToast(SettingEmailPwdActivity.this, msg);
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
		return null ;
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.setting_swear_account);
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
	 * Runs "Sns-unbind" for the site passed to execute. conn is fetched in onPreExecute on the UI
	 * thread, before doInBackground uses it.
	 */
	public class unbindAccountAsyn extends AsyncTask<String, Void, String> {

		ConnectionHelper conn ;
		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(SettingEmailPwdActivity.this, "Sns-unbind",
					Preferences.getSessionId(SettingEmailPwdActivity.this), params[0]);
			mToast.show(20, getString(R.string.unbinging));
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result does nothing and the screen stays open; any reply that parses closes
			// it after showing either the success text or the server's "data" message.
			if (result != null) {
				super.onPostExecute(result);
				// 解析JSON
				try {
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("code");
					if (resultCode == 0) {
						finish() ;
						mToast.show(10, getString(R.string.unbind_success));
						
					} else {
						String data = resultJson.optString("data");
						mToast.show(10, data);
					}
					SettingEmailPwdActivity.this.finish() ;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
