/*
 * Shows the user agreement from a bundled HTML asset in a WebView, inside the title-bar frame that
 * AbstractActivity builds from these hooks. Only the left button is shown, and tapping it closes
 * the screen.
 */
package com.renvanex.swear;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

public class UserAgreementActivity extends AbstractActivity{

	@Override
	protected int getLayoutId() {
		return R.layout.user_argee_layout;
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
		// Overview mode with a wide viewport fits the page to the screen width, and the largest
		// text size with zoom keeps it readable.
		WebView mWebView = (WebView) findViewById(R.id.agree_webview);
		WebSettings  webSettings = mWebView.getSettings();  
			        webSettings.setLoadWithOverviewMode(true); 
			        webSettings.setUseWideViewPort(true); 
			        webSettings.setTextSize(WebSettings.TextSize.LARGEST);
			        webSettings.setSupportZoom(true);
			        mWebView.loadUrl("file:///android_asset/xieyi.htm");
		// The left button only finishes this screen, returning to whatever screen opened it.
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.app_user_agreement);
	}

	@Override
	protected String getLeftBtnText() {
		// The left button carries the register label, and the right side has no text or image.
		return getString(R.string.register_btn);
	}

	@Override
	protected String getRightBtnText() {
		return null;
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
