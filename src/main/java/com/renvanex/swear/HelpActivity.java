/*
 * Shows a help web page in a JavaScript-enabled WebView and picks the page's section from the
 * launching intent. initMainLayout reads the "lastactivity" and "show" extras and builds the
 * address with a fragment. It keeps that address in url so the right top-bar button can load the
 * same page again. A WebViewClient opens a loading tips dialog when a page starts and dismisses
 * toast when it finishes. The left button only finishes the screen with a slide animation.
 */
package com.renvanex.swear;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("SetJavaScriptEnabled")
public class HelpActivity extends AbstractActivity {
	private WebView myWebView;
	String lastActivity;
	String url;

	@Override
	protected int getLayoutId() {
		return R.layout.help_layout;
	}

	@Override
	protected Drawable getLeftDrawable() {
		return getResources().getDrawable(R.drawable.top_left_btn_click_bg);
	}

	@Override
	protected Drawable getRightDrawable() {
		return getResources().getDrawable(R.drawable.refresh_right_selector);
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
		Bundle b = getIntent().getExtras();
		// Stays 0 when there are no extras; getInt also gives 0 when "show" is absent, so the
		// fragment becomes "#0".
		int showData = 0;
		if (b != null) {
			lastActivity = b.getString("lastactivity");
			showData = b.getInt("show");
		}

		mLeftBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		myWebView = (WebView) findViewById(R.id.helpwebview);
		myWebView.getSettings().setJavaScriptEnabled(true);

		// Arriving from "scorehistory" or "sweardetails" always selects section 3 and ignores
		// "show". Any other value, or no extra, uses the "show" number, e.g. show=2 ends the
		// address with "#2".
		if (lastActivity != null
				&& (lastActivity.contentEquals("scorehistory") || lastActivity
						.contentEquals("sweardetails"))) {
			url = "http://app.pledge.example/api/help#3";
			myWebView.loadUrl("http://app.pledge.example/api/help#3");
		} else {
			url = "http://app.pledge.example/api/help#" + showData;
			myWebView.loadUrl("http://app.pledge.example/api/help#" + showData);
		}

		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				tipsDialog(HelpActivity.this,
						getString(R.string.loading_web), false);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The null and isShowing checks skip the dismiss when no dialog is held or it has
				// already closed.
				if(toast != null && toast.isShowing()){
					toast.dismiss();
				}
			}
		});

		mRightBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Refresh loads the stored url, not the WebView's current page, so any link
				// followed inside the page is left behind.
				myWebView.loadUrl(url);
			}
		});
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.help_str);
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
