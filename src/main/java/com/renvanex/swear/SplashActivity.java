package com.renvanex.swear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.group.MainGroupActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 启动页: shows the splash picture for a moment, the guide pages once on the first run, then opens
 * the main tabs when a session or stored login is kept (My page logs in again with it), else the
 * login screen, and closes.
 */
public class SplashActivity extends Activity {
	private static final long SPLASH_TIME = 1500;
	private static final int[] GUIDE_IMAGES = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3,
			R.drawable.guide_4, R.drawable.guide_5, R.drawable.guide_6 };

	private Handler mHandler = new Handler();

	private Runnable mSplashDone = new Runnable() {
		@Override
		public void run() {
			if (Preferences.getHasShowGuide(SplashActivity.this)) {
				goNext();
			} else {
				showGuide();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.splash_layout);
		mHandler.postDelayed(mSplashDone, SPLASH_TIME);
	}

	private void showGuide() {
		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new GuideAdapter());
		setContentView(pager);
	}

	private void goNext() {
		Intent intent = new Intent();
		if (isLoginKept()) {
			intent.setClass(this, MainGroupActivity.class);
		} else {
			intent.setClass(this, LoginActivity.class);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * A session, an e-mail login or a third-party auto key is kept; logout clears all three.
	 */
	private boolean isLoginKept() {
		boolean session = !Preferences.getSessionId(this).equals("") && !Preferences.getSdid(this).equals("");
		boolean email = !Preferences.getEmail(this).equals("") && !Preferences.getPass(this).equals("");
		boolean sns = !Preferences.getAutoKey(this).equals("");
		return session || email || sns;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mSplashDone);
		super.onDestroy();
	}

	/**
	 * One lib_helloguide page per picture; its button skips the guide, on the last page it starts.
	 */
	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return GUIDE_IMAGES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = View.inflate(SplashActivity.this, R.layout.lib_helloguide, null);
			page.setBackgroundResource(GUIDE_IMAGES[position]);
			Button close = (Button) page.findViewById(R.id.close);
			boolean last = position == GUIDE_IMAGES.length - 1;
			close.setBackgroundResource(last ? R.drawable.btn_go : R.drawable.btn_skip);
			close.setText(last ? R.string.done : R.string.ignore_btn);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Preferences.setHasShowGuide(SplashActivity.this, true);
					goNext();
				}
			});
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
