/*
 * Screen for one linked social account, named by the "site" extra, with three actions: cancel, go
 * to email and password setup, or unbind. AbstractActivity builds the frame from the layout,
 * title, drawable and button-text hooks, and initMainLayout connects the buttons to one shared
 * click listener. Unbinding goes through httpRequest, and its reply comes back in onRequestResult.
 * A success returns RESULT_OK to the caller; any other code shows the server's message.
 */
package com.renvanex.swear;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * >Title: UnbindSnsActivity.java
 * >Description: 解绑sns帐号
 * 
 */
public class UnbindSnsActivity extends AbstractActivity{
    Button setBtn;
    Button unsetBtn;
    /**
     * The account key from the intent: "sina", "qq" or any other value.
     */
    String site;
    /***
     * 按钮点击监听
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			switch (btnId) {
			// The left button closes the screen with a slide-right animation.
			case R.id.top_left_btn:
				UnbindSnsActivity.this.finish();
				UnbindSnsActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);	
				break;
			// Passes the site and from = "unbind" to the setup screen, then finishes, so this
			// screen is not left behind it.
			case R.id.set_email_pass_btn:
				Intent intent = new Intent(UnbindSnsActivity.this, SettingEmailPwdActivity.class);
				Bundle b = new Bundle();
				b.putString("site", site);
				b.putString("from", "unbind");
				intent.putExtras(b);
				startActivity(intent);
				finish();
				break;
			case  R.id.unbind_btn:
				// Sends "Sns-unbind" with the session id and the site, showing the unbinding text
				// while it waits.
				httpRequest(UnbindSnsActivity.this, UnbindSnsActivity.this, "Sns-unbind", Preferences.getSessionId(UnbindSnsActivity.this), getString(R.string.unbinging), site);
			    break;
			default:
				break;
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.unbind_account_layout;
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
		return false;
	}

	@Override
	protected void initMainLayout() {
		Bundle b = getIntent().getExtras();
		if (b != null) {
			site = b.getString("site");
		}
		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setOnClickListener(mClickListener);
		setBtn = (Button) findViewById(R.id.set_email_pass_btn);
		unsetBtn = (Button) findViewById(R.id.unbind_btn);
		setBtn.setOnClickListener(mClickListener);
		unsetBtn.setOnClickListener(mClickListener);
	}
	

	@Override
	public void onRequestResult(String activity, int code, String result) {
		super.onRequestResult(activity, code, result);
		//解绑结果处理
		if (activity.contentEquals(this.toString())) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int jsonCode = jsonObject.getInt("code");
				// A code of 0 means the account was unbound; the caller receives RESULT_OK with an
				// empty intent.
				if (jsonCode == 0) {
					setResult(RESULT_OK,new Intent());
					finish();
				} else {
					// On failure the "data" field holds the message to show. A JSON error is only
					// logged, and the screen stays open.
					String msg = jsonObject.getString("data");
					Utils.showCustomToast(this, msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.cancle);
	}

	@Override
	protected String getRightBtnText() {
		return null;
	}

	@Override
	protected String getTitleName() {
		// Reads site here as well, so the title does not depend on initMainLayout having run
		// first.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			site = b.getString("site");
		}
		// "sina" and "qq" get their own titles, and every other value gets the renren title.
		return site.equals("sina") ? getString(R.string.unbind_sina_account) : (site.equals("qq") ? getString(R.string.unbind_qq_account) : getString(R.string.unbind_renren_account));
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
