/*
 * Lets the user switch a reminder on or off, pick its date and time in a wheel popup and choose a
 * repeat type, then either hands the choice back to the calling activity or sends it to the
 * server. initMainLayout reads the incoming extras and sets the switch, the time label and the
 * repeat checkboxes, while mClickListener handles the repeat rows, the picker and the confirm
 * button. The switch state isSlideOn flips only when the thumb animation ends. UpdateAlarmAsyn
 * takes a copy of that state before its request, so the request and the later local alarm change
 * follow the same state. On a success reply it adds, updates or deletes the local alarm through
 * Alarms and finishes.
 */
package com.renvanex.swear;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.swear.alarm.Alarm;
import com.renvanex.swear.alarm.Alarms;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.DisplayUtil;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.wheel.ArrayWheelAdapter;
import com.renvanex.swear.wheel.NumericWheelAdapter;
import com.renvanex.swear.wheel.OnWheelChangedListener;
import com.renvanex.swear.wheel.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSettingActivity extends AbstractActivity {
	private PopupWindow mWindow;
	private TextView mTimeTips;
	private Bitmap mSwitchBitmap, mOnBitmap, mOffBitmap;
	private ImageView mSlideImage, mCommLineImage;
	private RelativeLayout mSlidinglayout, mSettingLayout;
	/**
	 * Switch state shared by the confirm button, the touch handler and UpdateAlarmAsyn; it changes
	 * only in onAnimationEnd or in initMainLayout.
	 */
	private boolean isSlideOn = false;
	private LinearLayout mRepLayout;
	private CheckBox mNoRepeatCheck, mDayRepeatCheck, mWeekRepeatCheck,
			mMonthRepeatCheck, mYearRepeatCheck;
	private RelativeLayout mNoRepeatLayout, mDayRepeatLayout,
			mWeekRepeatLayout, mMonthRepeatLayout, mYearRepeatLayout;
	private float mDownx;
	/**
	 * repeatType codes match the checkbox rows: "1" none, "2" day, "3" week, "4" month, "5" year.
	 * An empty sdid means the caller gets the choice back as a result instead of a server request.
	 */
	private String repeatType = "1", sdid = "", weibo = "";
	/**
	 * stime holds either a numeric string of seconds or a "yyyy-MM-dd HH:mm" string set by the
	 * picker; code that needs a number first converts it with sToLong.
	 */
	private String stime, content;
	/**
	 * etime is compared directly with Long.parseLong(stime), so it is in the same seconds unit; 0
	 * means no upper limit.
	 */
	private long etime;
	/**
	 * Milliseconds of the time passed in at start; 0 means none was given, which onPostExecute
	 * uses to choose between adding and updating the local alarm.
	 */
	private long timeLong = 0;
	private int mYear, mMonth, mDay, hour, mm;
	/**
	 * Initial positions for the picker wheels, from stime or from now; now_month is 1-based.
	 */
	int now_year,now_month,now_day,now_hour,now_min;
	private int punch;

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.top_left_btn:
				finish();
				break;
			case R.id.top_right_btn:
				if (isSlideOn) {
					// The time must be present, in the future and not after etime before anything
					// is saved.
					if (stime != null&& !stime.equals("")) {
						// A picker string such as "2030-05-07 08:05" is turned into seconds here,
						// so stime is numeric from now on.
						if(!isNumberic(stime)){
							stime = sToLong(stime);
						}
						Calendar c = Calendar.getInstance();
						// stime is in seconds, so "000" is appended to compare it with
						// milliseconds; e.g. "1700000000" becomes 1700000000000.
						if((Long.parseLong(stime +"000")) < c.getTimeInMillis()){
							Utils.showCustomToast(AlarmSettingActivity.this,getString(R.string.setting_time_is_later));
							return ;
						}
						if (etime != 0 && Long.parseLong(stime) > etime) {
							Utils.showCustomToast(AlarmSettingActivity.this,
									getString(R.string.setting_alarm_time_again));
							return;
						}
						if (sdid == null || sdid.equals("")) {
							Bundle bundle = new Bundle();
							bundle.putString("time", stime);
							bundle.putString("repeat_type", repeatType);
							Intent intent = new Intent();
							intent.putExtras(bundle);
							AlarmSettingActivity.this.setResult(Activity.RESULT_OK, intent);
							finish();
						} else {
							// Params are sdid, weibo, time and repeat type, matching the indexes
							// doInBackground reads when the switch is on.
							new UpdateAlarmAsyn().execute(sdid, weibo, stime,
									repeatType);
						}
					} else {
						Utils.showCustomToast(AlarmSettingActivity.this,
								getString(R.string.time_is_null));
					}
				} else {
					if (sdid == null || sdid.equals("")) {
						// a result without a time: the caller reads it as the reminder switched off
						setResult(Activity.RESULT_OK, new Intent().putExtras(new Bundle()));
						finish();
					} else {
						// Only two params are passed here. doInBackground picks its request by
						// isSlideOn as read when the task starts, not by the param count, so this
						// call must only happen while the switch is off.
						new UpdateAlarmAsyn().execute(sdid, weibo);
					}
				}
				break;
			case R.id.click_setting_layout:
				showDatePicker();
				break;
			case R.id.repeat_no_layout:
				mNoRepeatCheck.setChecked(true);
				mDayRepeatCheck.setChecked(false);
				mWeekRepeatCheck.setChecked(false);
				mMonthRepeatCheck.setChecked(false);
				mYearRepeatCheck.setChecked(false);
				repeatType = "1";
				break;
			case R.id.repeat_day_layout:
				mNoRepeatCheck.setChecked(false);
				mDayRepeatCheck.setChecked(true);
				mWeekRepeatCheck.setChecked(false);
				mMonthRepeatCheck.setChecked(false);
				mYearRepeatCheck.setChecked(false);
				repeatType = "2";
				break;
			case R.id.repeat_week_layout:
				mNoRepeatCheck.setChecked(false);
				mDayRepeatCheck.setChecked(false);
				mWeekRepeatCheck.setChecked(true);
				mMonthRepeatCheck.setChecked(false);
				mYearRepeatCheck.setChecked(false);
				repeatType = "3";
				break;
			case R.id.repeat_month_layout:
				mNoRepeatCheck.setChecked(false);
				mDayRepeatCheck.setChecked(false);
				mWeekRepeatCheck.setChecked(false);
				mMonthRepeatCheck.setChecked(true);
				mYearRepeatCheck.setChecked(false);
				repeatType = "4";
				break;
			case R.id.repeat_year_layout:
				mNoRepeatCheck.setChecked(false);
				mDayRepeatCheck.setChecked(false);
				mWeekRepeatCheck.setChecked(false);
				mMonthRepeatCheck.setChecked(false);
				mYearRepeatCheck.setChecked(true);
				repeatType = "5";
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected String getTitleName() {
		return getString(R.string.alarm_tips);
	}

	@Override
	protected boolean isHideLeftImage() {
		return false;
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected Drawable getLeftDrawable() {
		return getResources().getDrawable(R.drawable.top_left_btn_click_bg);
	}

	@Override
	protected boolean isHideRightImage() {
		return false;
	}

	@Override
	protected Drawable getRightDrawable() {
		return getResources().getDrawable(R.drawable.top_right_btn_click_bg);
	}

	@Override
	protected String getRightBtnText() {
		return getString(R.string.completed_str);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.alarm_setting_layout;
	}

	private void showDatePicker() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Scales 14 to the screen density; at 240 dpi this gives 240*14/160 = 21.
		int textsize = metric.densityDpi * 14 / 160;
		WheelView.setTextSize(textsize);
		View view = View.inflate(this, R.layout.mydatepicker_layout, null);
		mWindow = new PopupWindow(this);
		mWindow.setWidth(LayoutParams.FILL_PARENT);
		// Sized for seven rows of twice the text size plus 5 pixels each, the 50dp button bar,
		// minus 12; at textsize 21 that is 294+35-12 = 317 plus the button bar.
		mWindow.setHeight(textsize*2*7+ 5*7 +DisplayUtil.dip2px(50) - 12);
		mWindow.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
		mWindow.setContentView(view);
		
		final Calendar c = Calendar.getInstance();
		// Base year for the year wheel, taken before c is moved to stime, so index 0 is always the
		// current year.
		int nowYear = c.get(Calendar.YEAR);
		// When a time exists the wheels open on it; otherwise c stays at now.
		if(stime != null){
			if(!stime.equals("") && !isNumberic((stime))){
				stime = sToLong(stime);
			}
			c.setTimeInMillis(Long.parseLong(stime + "000"));
		}
		now_year = c.get(Calendar.YEAR);
		now_month = c.get(Calendar.MONTH) + 1;
		now_day = c.get(Calendar.DAY_OF_MONTH);
		now_hour = c.get(Calendar.HOUR_OF_DAY);
		now_min = c.get(Calendar.MINUTE);

		final WheelView yearWheel = (WheelView) view.findViewById(R.id.date_year);
		final WheelView monthWheel = (WheelView) view.findViewById(R.id.date_month);
		final WheelView dayWheel = (WheelView) view.findViewById(R.id.date_day);
		final WheelView hourWheel = (WheelView) view.findViewById(R.id.date_hour);
		final WheelView minWheel = (WheelView) view.findViewById(R.id.date_min);
		
		final String[] years = new String[20];
		// Twenty year labels starting at the current year; wheel index i stands for nowYear + i.
		for(int i = 0; i< 20; i++){
			years[i] = (nowYear + i) + getString(R.string.swear_last_year);
		}
		
		yearWheel.setAdapter(new ArrayWheelAdapter<String>(years));
		yearWheel.setCurrentItem(now_year - nowYear);
		monthWheel.setAdapter(new NumericWheelAdapter(1, 12,"%1$s" + getString(R.string.swear_last_month)));
		monthWheel.setCurrentItem(now_month - 1);
		// Day range depends on the opened year and month, e.g. 30 entries for April.
		dayWheel.setAdapter(new NumericWheelAdapter(1, getYearMonthday(now_year, now_month),"%1$s" + getString(R.string.day_str)));
		dayWheel.setCurrentItem(now_day -1);
		hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
		minWheel.setAdapter(new NumericWheelAdapter(0, 59));
		// Hour and minute are only preset when a time was given; otherwise both wheels stay at
		// their first item.
		if (stime != null && stime != ""){
			hourWheel.setCurrentItem(now_hour);
			minWheel.setCurrentItem(now_min);
		}
		mWindow.showAtLocation((View) findViewById(R.id.alarm_setting_layout),Gravity.BOTTOM, 0, 0);
		mWindow.setFocusable(true);
		yearWheel.setCyclic(true);
		monthWheel.setCyclic(true);
		dayWheel.setCyclic(true);
		hourWheel.setCyclic(true);
		minWheel.setCyclic(true);
		// Rebuilds the day wheel whenever year or month changes and clamps the day; e.g. day 31
		// (index 30) moved to April, where ds is 30, becomes index 29.
		OnWheelChangedListener listener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int ds = getYearMonthday(nowYear + yearWheel.getCurrentItem(), monthWheel.getCurrentItem() + 1);
				
				dayWheel.setAdapter(new NumericWheelAdapter(1, ds ,"%1$s" + getString(R.string.day_str)));
				int dayCount = dayWheel.getCurrentItem();
				if(dayCount > ds - 1){
					dayWheel.setCurrentItem(ds - 1);
				}
			}
		};

		yearWheel.addChangingListener(listener);
		monthWheel.addChangingListener(listener);
		Button okBtn = (Button) view.findViewById(R.id.date_sure);
		Button cancelBtn = (Button) view.findViewById(R.id.date_cancel);
		okBtn.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The index is turned back into a year by adding nowYear.
				int nyear = yearWheel.getCurrentItem();
				if(nyear == 20 || nyear == 21){
					stime = years[nyear];
				}else{
					mYear = nowYear + nyear;
					// Wheel indexes are 0-based, so month and day get +1 while hour and minute
					// equal their indexes.
					mMonth = monthWheel.getCurrentItem() + 1;
					mDay = dayWheel.getCurrentItem() + 1;
					hour = hourWheel.getCurrentItem();
					mm = minWheel.getCurrentItem();
					
					// Builds "yyyy-MM-d HH:mm" with month, hour and minute padded to two digits
					// and the day unpadded; sToLong later parses it into seconds.
					stime = new StringBuilder().append(String.valueOf(mYear))
							.append("-")
							.append(mMonth < 10?("0" + mMonth):mMonth)
							.append("-")
							.append(String.valueOf(mDay))
							.append(" ")
							.append(hour < 10?("0" + hour):(hour))
							.append(":")
							.append(mm < 10?("0" + mm):mm)
							.toString();
				}
				mTimeTips.setText(new StringBuilder()
						.append(getString(R.string.alarm_repeat_time))
						.append(stime).toString());
				mWindow.dismiss();
			}
		});
		cancelBtn.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mWindow.dismiss();
				
			}
		});
	}

	@Override
	protected void initMainLayout() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras the activity opens as a new, switched-off reminder with repeat type "1".
		if(bundle != null){
			sdid = bundle.getString("sdid");
			weibo = bundle.getString("weibo");
			repeatType = bundle.getString("repeat_type");
			stime = bundle.getString("time");
			content = bundle.getString("content");
			etime = bundle.getLong("etime");
			punch = bundle.getInt("punch");
		}
		// A repeat type of "0" marks the reminder as off even when a time is given.
		if(stime != null && !stime.equals("") && !repeatType.equals("0")){
			// Here stime must be numeric seconds, as parseLong would throw on a picker string.
			timeLong = Long.parseLong(stime + "000");
			isSlideOn = true;
		}else{
			isSlideOn = false;
		}
		// Type "0" only means off, so the checkbox rows fall back to "1".
		if(repeatType == null || repeatType.equals("0")){
			repeatType = "1";
		}
		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setOnClickListener(mClickListener);
		mTimeTips = (TextView) findViewById(R.id.alarm_time_tips);
		mSwitchBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.switch_bitmap);
		mOnBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.on_bitmap);
		mCommLineImage = (ImageView) findViewById(R.id.comm_line_image);
		mSettingLayout = (RelativeLayout) findViewById(R.id.click_setting_layout);
		mSettingLayout.setOnClickListener(mClickListener);
		mNoRepeatLayout = (RelativeLayout) findViewById(R.id.repeat_no_layout);
		mNoRepeatLayout.setOnClickListener(mClickListener);
		mNoRepeatCheck = (CheckBox) findViewById(R.id.repeat_no_check);
		mDayRepeatLayout = (RelativeLayout) findViewById(R.id.repeat_day_layout);
		mDayRepeatLayout.setOnClickListener(mClickListener);
		mDayRepeatCheck = (CheckBox) findViewById(R.id.repeat_day_check);
		mMonthRepeatLayout = (RelativeLayout) findViewById(R.id.repeat_month_layout);
		mMonthRepeatLayout.setOnClickListener(mClickListener);
		mMonthRepeatCheck = (CheckBox) findViewById(R.id.repeat_month_check);
		mWeekRepeatLayout = (RelativeLayout) findViewById(R.id.repeat_week_layout);
		mWeekRepeatLayout.setOnClickListener(mClickListener);
		mWeekRepeatCheck = (CheckBox) findViewById(R.id.repeat_week_check);
		mYearRepeatLayout = (RelativeLayout) findViewById(R.id.repeat_year_layout);
		mYearRepeatLayout.setOnClickListener(mClickListener);
		mYearRepeatCheck = (CheckBox) findViewById(R.id.repeat_year_check);
		mSlidinglayout = (RelativeLayout) findViewById(R.id.alarm_sliding_layout);
		// mMonth is 0-based in this method, hence the +1 when the label is built below.
		if (timeLong == 0) {// 点击新建时，默认起始时间为当前时间
			Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR); // 获取当前年份
			mMonth = c.get(Calendar.MONTH);// 获取当前月份
			mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
			hour = c.get(Calendar.HOUR_OF_DAY);
			mm = c.get(Calendar.MINUTE);
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timeLong);
			mYear = calendar.get(Calendar.YEAR);
			mMonth = calendar.get(Calendar.MONTH);
			mDay = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			mm = calendar.get(Calendar.MINUTE);
			mTimeTips.setText(new StringBuilder()
					.append(getString(R.string.alarm_repeat_time))
					.append(String.valueOf(mYear)).append("-")
					.append(String.valueOf(mMonth + 1)).append("-")
					.append(String.valueOf(mDay)).append(" ")
					.append(hour < 10 ? ("0" + hour) : hour).append(":")
					.append(mm < 10 ? ("0" + mm) : mm).toString());
		}

		// Checks the box that matches repeatType; a code outside "1" to "5" leaves every box
		// unchanged.
		if (repeatType.equals("1")) {
			mNoRepeatCheck.setChecked(true);
			mDayRepeatCheck.setChecked(false);
			mWeekRepeatCheck.setChecked(false);
			mMonthRepeatCheck.setChecked(false);
			mYearRepeatCheck.setChecked(false);
		} else if (repeatType.equals("2")) {
			mNoRepeatCheck.setChecked(false);
			mDayRepeatCheck.setChecked(true);
			mWeekRepeatCheck.setChecked(false);
			mMonthRepeatCheck.setChecked(false);
			mYearRepeatCheck.setChecked(false);
		} else if (repeatType.equals("3")) {
			mNoRepeatCheck.setChecked(false);
			mDayRepeatCheck.setChecked(false);
			mWeekRepeatCheck.setChecked(true);
			mMonthRepeatCheck.setChecked(false);
			mYearRepeatCheck.setChecked(false);
		} else if (repeatType.equals("4")) {
			mNoRepeatCheck.setChecked(false);
			mDayRepeatCheck.setChecked(false);
			mWeekRepeatCheck.setChecked(false);
			mMonthRepeatCheck.setChecked(true);
			mYearRepeatCheck.setChecked(false);
		} else if (repeatType.equals("5")) {
			mNoRepeatCheck.setChecked(false);
			mDayRepeatCheck.setChecked(false);
			mWeekRepeatCheck.setChecked(false);
			mMonthRepeatCheck.setChecked(false);
			mYearRepeatCheck.setChecked(true);
		}

		mSlidinglayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mDownx = event.getX();
					break;

				// A release on the opposite half of the switch starts the thumb animation; the
				// state itself only changes when that animation ends.
				case MotionEvent.ACTION_UP:
					if (isSlideOn) {
						// When on, releasing in the left half of the on image moves the thumb from
						// its right end back to 0.
						if (event.getX() > 0
								&& event.getX() <= (mOnBitmap.getWidth()) / 2) {
							moveTranslation((mOnBitmap.getWidth() - mSwitchBitmap
									.getWidth()), 0, 0, 0, mSlideImage);
						}
					} else {
						// When off, releasing in the right half moves the thumb from 0 to width of
						// on image minus width of thumb.
						if (event.getX() > (mOnBitmap.getWidth()) / 2
								&& event.getX() <= mOnBitmap.getWidth()) {
							moveTranslation(0, (mOnBitmap.getWidth() - mSwitchBitmap
									.getWidth()), 0, 0, mSlideImage);
						}
					}
					break;

				}
				// Returning true keeps receiving the rest of the gesture, so ACTION_UP arrives
				// after ACTION_DOWN.
				return true;
			}

		});
		// Looked up after the listener is set, but before any touch can be delivered to it.
		mSlideImage = (ImageView) findViewById(R.id.alarm_sliding_image);
		mRepLayout = (LinearLayout) findViewById(R.id.repeat_layout);
		if (isSlideOn) {
			mSlidinglayout.setBackgroundResource(R.drawable.on_bitmap);
			mRepLayout.setVisibility(View.VISIBLE);
			mSettingLayout.setVisibility(View.VISIBLE);
			// Move the switch to its on position without toggling the state
			TranslateAnimation animation = new TranslateAnimation(0,
					(mOnBitmap.getWidth() - mSwitchBitmap.getWidth()), 0, 0);
			animation.setDuration(100);
			animation.setFillAfter(true);
			mSlideImage.startAnimation(animation);
			mCommLineImage.setVisibility(View.VISIBLE);
		} else {
			mSlidinglayout.setBackgroundResource(R.drawable.off_bitmap);
			mRepLayout.setVisibility(View.GONE);
			mSettingLayout.setVisibility(View.GONE);
			mCommLineImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Every move through here flips isSlideOn when it ends, through mAnimationListener.
	 */
	private void moveTranslation(int startX, int toX, int startY, int toY,
			View view) {
		Animation animation = new TranslateAnimation(startX, toX, startY, toY);
		animation.setDuration(100);
		// Fill-after keeps the thumb at its end position after the animation.
		animation.setFillAfter(true);
		animation.setAnimationListener(mAnimationListener);
		view.startAnimation(animation);
	}

	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Flips the switch and shows or hides the time row, the repeat list and the divider to
			// match.
			isSlideOn = !isSlideOn;
			if (isSlideOn) {
				mSlidinglayout.setBackgroundResource(R.drawable.on_bitmap);
				mRepLayout.setVisibility(View.VISIBLE);
				mSettingLayout.setVisibility(View.VISIBLE);
				mCommLineImage.setVisibility(View.VISIBLE);
			} else {
				mSlidinglayout.setBackgroundResource(R.drawable.off_bitmap);
				mRepLayout.setVisibility(View.GONE);
				mSettingLayout.setVisibility(View.GONE);
				mCommLineImage.setVisibility(View.GONE);
			}

		}

	};

	/**
	 * Sends the reminder to the server and, on code 0, changes the local alarm store the same way.
	 */
	private class UpdateAlarmAsyn extends AsyncTask<String, Void, String> {
		private boolean slideOn;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read on the UI thread when the task starts, so later taps on the switch do not
			// change which request is sent.
			slideOn = isSlideOn;
		}

		@Override
		protected String doInBackground(String... params) {
			String jsonString = null;
			ConnectionHelper conn = ConnectionHelper.getInstance();
			if(slideOn){
				// The array holds [time, repeat type] when both are present; otherwise an empty
				// array is sent.
				JSONArray mAlarmArray = new JSONArray();
				if(params[2] != null && !params[3].equals("")){
					try {
						mAlarmArray.put(0, params[2]);
						mAlarmArray.put(1, params[3]);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// params[0] is sdid and params[1] is weibo in both requests; only the on case
				// sends the alarm array.
				jsonString = conn.httpRequest(
						AlarmSettingActivity.this, "Weibo-addNotifications",
						Preferences.getSessionId(AlarmSettingActivity.this),
						params[0], params[1],mAlarmArray.toString());
			}else{
				jsonString = conn.httpRequest(
						AlarmSettingActivity.this, "Weibo-addNotifications",
						Preferences.getSessionId(AlarmSettingActivity.this),
						params[0], params[1]);
			}

			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A null or "network_error" result does nothing and the screen stays open.
				if (result != null && !result.equals("network_error")) {
					JSONObject resultJson = new JSONObject(result);
					int code = resultJson.optInt("code");
					if (code == 0) {
						if(slideOn){
							if (sdid != null && !sdid.equals("")) {
								// timeLong is 0 when no time was passed in, so a new local alarm
								// is added; otherwise the stored one is updated.
								if (timeLong == 0) {
									addAlarm(weibo);
								} else {
									updateAlarm(weibo);
								}
							}
						}else{
							// Switching off removes the local alarm stored under the weibo id.
							Alarms.deleteAlarmById(AlarmSettingActivity.this, weibo);
						}
						finish();
					} else {
						// On a non-zero code the reply's "data" text is shown and the screen stays
						// open.
						String msg = resultJson.optString("data");
						Utils.showCustomToast(AlarmSettingActivity.this, msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Builds an enabled Alarm from the current fields and replaces the stored one with id sid.
	 */
	private void updateAlarm(String sid) {
		Alarm alarm = new Alarm();
		alarm.enable = true;
		alarm.swearId = sid;
		alarm.content = content;
		alarm.repeatType = repeatType;
		alarm.time = stime;
		Calendar c = Calendar.getInstance();
		// If stime is not numeric the calendar keeps the current time, so hours and minutes come
		// from now.
		if(isNumberic(stime)){
			c.setTimeInMillis(Long.parseLong(stime + "000"));
		}
		alarm.hours = c.get(Calendar.HOUR_OF_DAY);
		alarm.minutes = c.get(Calendar.MINUTE);
		alarm.punch = punch;
		// Only week and month repeats set day: the day of the week for "3", the day of the month
		// for "4"; other types leave it unset.
		if (repeatType.equals("3")) {
			alarm.day = c.get(Calendar.DAY_OF_WEEK);
		}else if (repeatType.equals("4")) {
			alarm.day = c.get(Calendar.DAY_OF_MONTH);
		}
		Alarms.updateAlarmById(AlarmSettingActivity.this, sid, alarm);
	}

	/**
	 * Like updateAlarm but stores a new Alarm; stime must be numeric seconds here, or parseLong
	 * throws.
	 */
	private void addAlarm(String sid) {
		Alarm alarm = new Alarm();
		alarm.enable = true;
		alarm.swearId = sid;
		alarm.content = content;
		alarm.repeatType = repeatType;
		alarm.time = stime;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Long.parseLong(stime + "000"));
		alarm.hours = c.get(Calendar.HOUR_OF_DAY);
		alarm.minutes = c.get(Calendar.MINUTE);
		alarm.punch = punch;
		if (repeatType.equals("3")) {
			alarm.day = c.get(Calendar.DAY_OF_WEEK);
		}else if (repeatType.equals("4")) {
			alarm.day = c.get(Calendar.DAY_OF_MONTH);
		}
		Alarms.addAlarm(AlarmSettingActivity.this, alarm);
	}

	/**
	 * Matches only digits, and also the empty string, so "" counts as numeric.
	 */
	private boolean isNumberic(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * Returns the day count of a 1-based month; February has 29 days when the year is divisible by
	 * 4 but not by 100, e.g. 2024 gives 29 and 2100 gives 28.
	 */
	public int getYearMonthday(int year, int month) {
		int days = 1;

		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			days = 31;
			break;
		case 2:
			int o = (year % 4 == 0) ? ((year % 100 == 0) ? 0 : 1) : 0;
			days = 28 + o;
			break;
		default:
			days = 30;
		}
		return days;
	}
	
	/**
	 * Parses "yyyy-MM-dd HH:mm" in the default time zone and keeps the first ten digits of the
	 * milliseconds, i.e. seconds; e.g. 1700000000123 becomes "1700000000".
	 */
	private String sToLong(String s){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		 Date date = null;
		 String str = "";
		try {
			date = sdf.parse(s.toString());
			 long d = date.getTime();
			 str = String.valueOf(d).substring(0, 10);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		 return str;
	}

}
