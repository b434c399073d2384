/*
 * Shows a swear's alarm on screen and plays its alert. AlarmReceiver starts it with the swear id,
 * content, punch and alarm time as extras. onCreate copies the first three into fields or views,
 * binds both buttons to one listener, then calls startAlert. The ringtone and vibrator started
 * there are kept in fields, because onDestroy is where they are stopped.
 */
package com.renvanex.swear.alarm;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renvanex.swear.R;
import com.renvanex.swear.SwearDetailsActivity;
import com.renvanex.swear.comm.Preferences;

/**
 * 闹钟提醒: shown by AlarmReceiver at a swear's alarm time, over the lock screen. It rings and
 * vibrates as the sound and shock settings say, until it is dismissed or the swear is opened.
 */
public class AlarmAlertFullScreen extends Activity {

	/**
	 * Extra keys that AlarmReceiver fills; the alarm time comes under Alarms.ALARM_TIME_EXTRA
	 * instead.
	 */
	static final String SWEAR_ID_EXTRA = "swear_id";
	static final String CONTENT_EXTRA = "content";
	static final String PUNCH_EXTRA = "punch";

	private String swearId;
	/**
	 * Passed on to SwearDetailsActivity; 0 when the extra is absent.
	 */
	private int punch;
	/**
	 * Both stay null when the matching setting is off, which is why onDestroy checks them.
	 */
	private Ringtone mRingtone;
	private Vibrator mVibrator;

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.alarm_details:
				// SwearDetailsActivity goes back to the main screen when it was opened from here
				Intent intent = new Intent(AlarmAlertFullScreen.this, SwearDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("sdid", Preferences.getSdid(AlarmAlertFullScreen.this));
				bundle.putString("swear_id", swearId);
				bundle.putInt("punch", punch);
				bundle.putString("from", "AlarmAlertFullScreen");
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing here triggers onDestroy, which silences the ring and vibration once
				// the details screen opens.
				finish();
				break;
			case R.id.alarm_dismiss:
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These flags let the alert appear and wake the display while the phone is locked or
		// asleep.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.alarm_alert_layout);
		Intent intent = getIntent();
		swearId = intent.getStringExtra(SWEAR_ID_EXTRA);
		punch = intent.getIntExtra(PUNCH_EXTRA, 0);
		// Falls back to the current time, so the label still shows a time if the extra is missing.
		long time = intent.getLongExtra(Alarms.ALARM_TIME_EXTRA, System.currentTimeMillis());

		((TextView) findViewById(R.id.alarm_alert_title)).setText(R.string.alarm_tips_str);
		((TextView) findViewById(R.id.alarm_content)).setText(intent.getStringExtra(CONTENT_EXTRA));
		((TextView) findViewById(R.id.time_tips)).setText(DateFormat.format("yyyy-MM-dd HH:mm", time));
		Button details = (Button) findViewById(R.id.alarm_details);
		details.setOnClickListener(mClickListener);
		Button dismiss = (Button) findViewById(R.id.alarm_dismiss);
		dismiss.setOnClickListener(mClickListener);
		startAlert();
	}

	private void startAlert() {
		if (Preferences.isSoundOn(this)) {
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			// Uses the notification sound when no alarm sound is set; a null ringtone is handled
			// below.
			if (uri == null) {
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
			mRingtone = RingtoneManager.getRingtone(this, uri);
			if (mRingtone != null) {
				mRingtone.play();
			}
		}
		if (Preferences.isShockOn(this)) {
			mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// 0.5 s on, 0.5 s off, until stopped
			mVibrator.vibrate(new long[] { 500, 500 }, 0);
		}
	}

	@Override
	protected void onDestroy() {
		// Covers every way the screen closes, whether by either button or by the system.
		if (mRingtone != null) {
			mRingtone.stop();
		}
		if (mVibrator != null) {
			mVibrator.cancel();
		}
		super.onDestroy();
	}
}
