/*
 * Shows the static about-us screen inside the shared AbstractActivity frame. The overrides supply
 * the layout, a back button on the left and a hidden right button, and initMainLayout makes back
 * close the screen. The resume and pause overrides report the screen's lifecycle to the analytics
 * agent.
 */
package com.renvanex.swear;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

public class AboutUsActivity extends AbstractActivity {
	@Override
	protected int getLayoutId() {
		return R.layout.about_us_layout;
	}

	@Override
	protected Drawable getLeftDrawable() {
		return getResources()
				.getDrawable(R.drawable.top_left_btn_click_bg);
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
		// finish is followed by the push-right transition, so leaving slides the opposite way to
		// the push-left transition used when a screen is opened.
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutUsActivity.this.finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				
			}
		});
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.about_us_text);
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
