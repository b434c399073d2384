/*
 * Builds and submits a new swear: the user types text with emoticon image spans, may attach an
 * uploaded photo, and may pick a punishment, an end time, controllers, a privacy level, an alarm,
 * a two-position slider state and per-site sharing toggles. initMainLayout finds the views, routes
 * their clicks to the single mClickListener, and starts a background fetch that stores the
 * punishment list in Preferences; each onResume re-fetches sharing settings into snsInfo. Child
 * screens report back through onActivityResult, keyed by request code, and update shared fields
 * such as sdids, privacy, mAlarmTime and url. The right title button validates these fields and
 * sends "Weibo-create" through the inherited httpRequest. onRequestResult then handles the reply,
 * schedules a local alarm when one was set, and finishes the screen.
 */
package com.renvanex.swear;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.androidquery.AQuery;
import com.renvanex.swear.alarm.Alarm;
import com.renvanex.swear.alarm.Alarms;
import com.renvanex.swear.comm.BitmapUtils;
import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.DisplayUtil;
import com.renvanex.swear.comm.FileUtils;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SnsInfo;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.function.Json;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.ui.ExpressGridAdapter;
import com.renvanex.swear.wheel.ArrayWheelAdapter;
import com.renvanex.swear.wheel.NumericWheelAdapter;
import com.renvanex.swear.wheel.OnWheelChangedListener;
import com.renvanex.swear.wheel.WheelView;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AbstractActivity supplies the title-bar buttons mLeftBtn and mRightBtn, the progress toast,
 * httpRequest and the onRequestResult and onRequestFail callbacks. It reads the layout and
 * title-bar look from the hook methods overridden below.
 */
public class AddSwearActivity extends AbstractActivity {
	/**
	 * Per-site share state, indexed 0 "sina", 1 "qq", 2 "renren", 3 "qzone". getSnsSettingAsyn
	 * fills it. An entry stays null until the server reports that site, which is why the
	 * share-button handlers test for null first.
	 */
	SnsInfo[] snsInfo = new SnsInfo[4];
	private EditText mContentEdit;
	private ImageView previewImg;
	private InputMethodManager inputMethodManager;
	private AQuery aq;
	private ImageView punishment_Img;
	private TextView punishment_Text;
	private TextView mEndTimeText;
	private TextView mControlText;
	private TextView mSecretText;
	Button shareSinaBtn;
	Button shareQQBtn;
	Button shareRenrenBtn;
	Button shareQzone;
	/**
	 * Shows how many of the 30 allowed two-byte characters remain in mContentEdit. The TextWatcher
	 * in initMainLayout updates it.
	 */
	TextView countText;

	private RelativeLayout mSlidingLayout;
	private ImageView mSlidImage;
	private TextView mAlarmResultText;
	private static final String TAG = "AddSwearActivity";
	/** 选择自定义控制人的requestcode */
	private static final int CONTROL_CODE = 12;
	/** 选择隐私设置的requestcode */
	private static final int PRIVACE_CODE = 13;
	/** 检测第三方授权 */
	private static final int OTHERLOGIN = 14;
	/** 设置闹钟 **/
	public static final int ALARM_CODE = 24;
	/** 日期选择 **/
	private static final int TIME_DAILOG = 1;
	/**
	 * Dialog ids for onCreateDialog: the date dialog is opened first, and its listener then opens
	 * TIME_DAILOG.
	 */
	private static final int DATE_DIALOG = 0;
	/**
	 * The end time as shown in mEndTimeText. It is either "yyyy-MM-dd HH:mm" with an unpadded day,
	 * or one of the two period labels life_time and swear_forever. sToLong and sToLong1 turn it
	 * into the seconds string that is sent.
	 */
	private String stime;
	/**
	 * Share-choice dialog built by showShareDialog. Where the name Dialog is used as an expression
	 * it means this field; in declarations such as punishmentDialog's it still names the
	 * android.app.Dialog type.
	 */
	private AlertDialog Dialog;
	/**
	 * mYear, mMonth, mDay, hour and mm hold the last picked end-time parts. They start from
	 * Calendar.getInstance(), where the month is zero-based; after a pick, mMonth holds a 1-based
	 * month.
	 */
	private int mYear;
	private int mMonth;
	/**
	 * Extra from the opening screen. The value "activity" makes the back button use a slide-right
	 * exit animation instead of slide-down.
	 */
	private String lastactivity;
	private int mDay;
	private int hour;
	private int mm;
	/**
	 * Only the widths of these two bitmaps are used: they set the travel distance and the
	 * left/right halves of the slider in mSlidingLayout.
	 */
	private Bitmap mLeftBitmap;
	private Bitmap mSwitchBitmap;

	/**
	 * Date and time the picker wheels start on, worked out in showDatePicker from stime or from
	 * the current time.
	 */
	int now_year;
	int now_month;
	int now_day;
	int now_hour;
	int now_min;
	/**
	 * The emoticon grid view and the popup that hosts it.
	 */
	private View mFaceGridView;
	private View mParentView;
	private PopupWindow mFaceWindow;
	private GridView mGridView;
	/**
	 * Date-picker popup. It stays null until showDatePicker first runs, so the code that hides it
	 * checks for null.
	 */
	private PopupWindow mWindow;
	/**
	 * Optional extra; when present, the submitted text is prefixed as "#type#".
	 */
	private String swearType;// 誓言类型
	private Context mContext;
	
	private String mAlarmTime;//闹钟时间，单位为秒
	private String mAlarmRepeatType;//闹钟重复类型,1一次;2每天;3每周;4每月;5每年
	
	// 记录当前选择的惩罚
	private String punishmentTxt;
	

	/**
	 * Punishment rows shown in the list dialog. It starts from R.array.punishment_array, and
	 * showPunishmentDialog replaces it with the list stored in Preferences.
	 */
	private String[] array;
	private String[] punishStrs;
	/**
	 * punishmentDialog lists the preset punishments; selfDialog takes a custom punishment typed by
	 * the user.
	 */
	private Dialog punishmentDialog;
	private Dialog selfDialog;



	// 记录上传照片的URL地址
	private String url;
	// 记录控制人的帐号
	private String sdids = "";
	// 记录隐私设置的值
	private String privacy = "0";

	/**
	 * Values of SnsInfo.is_share used by InitShare and the share toggles.
	 */
	private final int UNSHARED = 0;
	private final int SHARED = 1;
	/**
	 * mPhotoUri is the gallery result. path1 is the source image file and path2 the resized copy
	 * that is uploaded.
	 */
	private Uri mPhotoUri;
	private String path1;
	private String path2;
	/**
	 * Slider state. It is flipped only when the slide animation ends, and it drives punch.
	 */
	private boolean isSlideOn = false;
	/**
	 * 1 when the slider is in its punch position, otherwise 0. It is sent with the swear and
	 * stored in the local alarm.
	 */
	private int punch = 0;
	/**
	 * Emoticon drawables, 28 entries. Grid position i matches entry i of R.array.express_content.
	 */
	private static final int[] express = {R.drawable.face0, R.drawable.face1,
			R.drawable.face2, R.drawable.face3, R.drawable.face4,
			R.drawable.face5, R.drawable.face6, R.drawable.face7,
			R.drawable.face8, R.drawable.face9, R.drawable.face10,
			R.drawable.face11, R.drawable.face12, R.drawable.face13,
			R.drawable.face14, R.drawable.face15, R.drawable.face16,
			R.drawable.face17, R.drawable.face18, R.drawable.face19,
			R.drawable.face20, R.drawable.face21, R.drawable.face22,
			R.drawable.face23, R.drawable.face24, R.drawable.face25,
			R.drawable.face26, R.drawable.face27,

	};

	/**
	 * The application object; its refresh flags are set after a successful submit.
	 */
	private SwearApplication mApp;
	// QQ授权
	public static Tencent mTencent;
	private float mDownx;
	
	/**
	 * Confirm-discard dialog from showTipsDialog. onBackPressed checks it so that Back closes it
	 * instead of opening a second one.
	 */
	private AlertDialog mDialog;
	
	/**
	 * Punishment highlighted in the list dialog but not yet confirmed. Each dialog button resets
	 * it to "", and ListItemsAdapter reads it to place the tick.
	 */
	private String str = "";

	/**
	 * The hooks from here to isHideRightImage feed AbstractActivity the layout and title-bar
	 * drawables; both side buttons are kept visible.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.add_swear_layout;
	}

	@Override
	protected Drawable getLeftDrawable() {
		return getResources().getDrawable(R.drawable.top_left_btn_click_bg);
	}

	@Override
	protected Drawable getRightDrawable() {
		return getResources().getDrawable(R.drawable.top_right_btn_click_bg);
	}

	@Override
	protected boolean isHideLeftImage() {
		return false;
	}

	@Override
	protected boolean isHideRightImage() {
		return false;
	}


	/**
	 * Called by the base class to wire the screen. The punishment fetch starts before any view
	 * lookup so its result can be stored in Preferences before the user opens the punishment
	 * dialog.
	 */
	@Override
	protected void initMainLayout() {
		mContext = this;
		MobclickAgent.onError(this);
		// A new SDK instance is made each time the screen is built. It is kept in the static field
		// read by the share handlers and the login listener.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
		mApp = (SwearApplication) getApplication();
		// 得到传递过来的参数
		Bundle bundle = getIntent().getExtras();
		// Extras are optional, so swearType and lastactivity may stay null.
		if (bundle != null) {
			swearType = bundle.getString("swearType");
			lastactivity = bundle.getString("lastactivity");
		}
		// 在初始化页面的时候，得到惩罚的列表
		new getPunishAsyn().execute();
		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setOnClickListener(mClickListener);
		mContentEdit = (EditText) findViewById(R.id.new_swear_edit);
		previewImg = (ImageView) findViewById(R.id.preview_image_view);
		previewImg.setOnClickListener(mClickListener);
		inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Default punishment rows, used until Preferences supplies a stored list.
		array = getResources().getStringArray(R.array.punishment_array);
		ImageView epressImage = (ImageView) findViewById(R.id.express_image);
		epressImage.setOnClickListener(mClickListener);
		punishment_Img = (ImageView) findViewById(R.id.punishment);
		punishment_Img.setOnClickListener(mClickListener);
		punishment_Text = (TextView) findViewById(R.id.punishment_text);
		ImageView insertImage = (ImageView) findViewById(R.id.add_image_view);
		insertImage.setOnClickListener(mClickListener);
		mEndTimeText = (TextView) findViewById(R.id.end_time_text);
		mControlText = (TextView) findViewById(R.id.control_result_text);
		mAlarmResultText = (TextView) findViewById(R.id.alarm_result_text);
		mAlarmResultText.setText(R.string.alarm_close);
		countText = (TextView) findViewById(R.id.text_count_tips);
		// Nothing is typed yet, so the full count of 30 is shown.
		countText.setText("0/30");
		mContentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				try {
					// Uses the same 60-byte limit that the submit button enforces.
					if (str.getBytes("GBK").length <= 60) {
						countText.setTextColor(Color.BLACK);
						countText.setText(String.valueOf(30 - str.getBytes("GBK").length / 2)+"/30");
					} else {
						countText.setTextColor(Color.RED);
						countText.setText("-"
								+ String.valueOf((str.getBytes("GBK").length + 1) / 2 - 30)+"/30");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		});
		mContentEdit.setOnClickListener(mClickListener);
		// 显示签名谁可以看的设置
		mSecretText = (TextView) findViewById(R.id.secret_result_text);
		initPrivace();
		// 时间选择
		RelativeLayout endLayout = (RelativeLayout) findViewById(R.id.end_time_layout);
		endLayout.setOnClickListener(mClickListener);
		// 控制人选择
		RelativeLayout controlLayout = (RelativeLayout) findViewById(R.id.control_invite_layout);
		controlLayout.setOnClickListener(mClickListener);
		// 隐私设置
		RelativeLayout secretLayout = (RelativeLayout) findViewById(R.id.secret_setting_layout);
		secretLayout.setOnClickListener(mClickListener);
		// 闹钟设置
		RelativeLayout mAlarmLayout = (RelativeLayout) findViewById(R.id.alarm_setting_layout);
		mSlidingLayout = (RelativeLayout) findViewById(R.id.execute_sliding_layout);
		mAlarmLayout.setOnClickListener(mClickListener);
		// Seeds the legacy date and time dialogs with the current moment.
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		mm = c.get(Calendar.MINUTE);
		// 表情
		mFaceGridView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.expression_layout, null);
		// A separate inflation of the screen layout, used only as the anchor passed to
		// showAtLocation for the emoticon popup.
		mParentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_swear_layout, null);
		// Full width and 250 density-scaled pixels high.
		mFaceWindow = new PopupWindow(mFaceGridView, LayoutParams.FILL_PARENT, (int) (250 * SwearApplication.PIXEL_DENSITY));
		mFaceWindow.setBackgroundDrawable(new BitmapDrawable());
		mGridView = (GridView) mFaceGridView.findViewById(R.id.express_grid);
		mGridView.setAdapter(new ExpressGridAdapter(this, express));
		mGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Builds the tag "[name]" for the tapped face. Utils.getDrawable maps that tag to
				// the image drawn in place of the text.
				String s1 = "["
						+ getResources().getStringArray(
								R.array.express_content)[position] + "]";
				SpannableString spannableString = new SpannableString(s1);
				Drawable d = Utils.getDrawable(AddSwearActivity.this, s1);
				ImageSpan span = new ImageSpan(d);
				// Both bounds use the intrinsic width, so the image is drawn square.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
				// The image span covers the first 3, 5 or 4 characters of the tag depending on the
				// face: 3 for the six listed positions, 5 for position 16, and 4 for all others.
				// Text outside the span stays visible as plain characters.
				if (position == 8 || position == 5 || position == 10
						|| position == 13 || position == 24 || position == 26) {
					spannableString.setSpan(span, 0, 3,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				} else if (position == 16) {
					spannableString.setSpan(span, 0, 5,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					spannableString.setSpan(span, 0, 4,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				}
				// The face is inserted at the cursor rather than appended, so the user can place
				// it mid-text.
				int start = mContentEdit.getSelectionStart();
				mContentEdit.getText().insert(start, spannableString);

			}
		});
		
		shareSinaBtn = (Button) findViewById(R.id.share_sina);
		shareSinaBtn.setOnClickListener(mClickListener);
		shareQQBtn = (Button) findViewById(R.id.share_qq);
		shareQQBtn.setOnClickListener(mClickListener);
		shareRenrenBtn = (Button) findViewById(R.id.share_renren);
		shareRenrenBtn.setOnClickListener(mClickListener);
		shareQzone = (Button) findViewById(R.id.share_qzone);
		shareQzone.setOnClickListener(mClickListener);

		// A touch that reaches the popup's root view, without being taken by a grid item, closes
		// the popup. The listener returns true so the touch goes no further.
		mFaceWindow.getContentView().setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mFaceWindow.setFocusable(false);
				mFaceWindow.dismiss();
				return true;
			}
		});
		//滑动切换
		mSlidImage = (ImageView) findViewById(R.id.execute_sliding_image);
		// 得到背景图片的边界
		mLeftBitmap = BitmapUtils.readBitmap(this,R.drawable.swear_nomal_model);
		mSwitchBitmap = BitmapUtils.readBitmap(this,R.drawable.switch_bitmap);
		// Two-position slider. The touch point on release decides the move. When off, a release in
		// the right half, (w/2, w], slides the knob from 0 to w minus the knob width. When on, a
		// release in the left half, (0, w/2], slides it back. For example, with w=200 and a knob
		// width of 80, an off-state release at x=150 animates 0→120. Returning true keeps the
		// ACTION_UP event coming after ACTION_DOWN.
		mSlidingLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mDownx = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					int startX;
					int targetX;
					if (isSlideOn) {
						if (event.getX() > 0&& event.getX() <= mLeftBitmap.getWidth() / 2) {
							startX = mLeftBitmap.getWidth() - mSwitchBitmap.getWidth();
							targetX = 0;
							moveTranslation(mSlidImage, startX, targetX, 0, 0);
						}
					} else {
						if (event.getX() > mLeftBitmap.getWidth() / 2
								&& event.getX() <= mLeftBitmap.getWidth()) {
							startX = 0;
							targetX = mLeftBitmap.getWidth()
									- mSwitchBitmap.getWidth();
							moveTranslation(mSlidImage, startX, targetX, 0, 0);
						}
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
	}
	
	/**
	 * 开关动画
	 * 
	 * @param v
	 * @param startX
	 * @param toX
	 * @param startY
	 * @param toY
	 */
	private void moveTranslation(View v, int startX, int toX, int startY,
			int toY) {
		// A 100 ms move. setFillAfter keeps the knob drawn at its end position after the animation
		// finishes.
		TranslateAnimation anim = new TranslateAnimation(startX, toX, startY,
				toY);
		anim.setDuration(100);
		anim.setFillAfter(true);
		anim.setAnimationListener(mAnimationListener);
		v.startAnimation(anim);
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
			// The state and background change only when the animation ends, so punch always
			// matches where the knob came to rest.
			isSlideOn = !isSlideOn;
			if (isSlideOn) {
				punch = 1;
				mSlidingLayout.setBackgroundResource(R.drawable.swear_punch_model);
			} else {
				punch = 0;
				mSlidingLayout.setBackgroundResource(R.drawable.swear_nomal_model);
			}
		}
	};
	/**
	 * Share settings are fetched on every resume, so the toggle buttons reflect bindings made in
	 * other screens, such as the login screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 在加入誓言的时候，调用该接口，获得第三方的分享设置
		new getSnsSettingAsyn().execute();
		if(punishStrs == null){
			punishStrs = array;
		}
		
	}

	/**
	 * 设置隐私状态条的显示
	 */
	private void initPrivace() {
		// Maps the stored privacy to its label and to the value sent to the server. An unknown
		// value leaves both privacy and the label as they were; privacy starts as "0".
		int check = Preferences.getPrivace(this);
		switch (check) {
		case 0:
			mSecretText.setText(R.string.all_people);
			privacy = "0";
			break;
		case 1:
			mSecretText.setText(R.string.friends_and_me);
			privacy = "1";
			break;
		case 2:
			mSecretText.setText(R.string.control_and_me);
			privacy = "2";
			break;
		default:
			break;
		}
	}

	/**
	 * The popup is made focusable and updated before it is shown, so it can take key events such
	 * as Back. It is shown near the bottom of the anchor, offset by (200, -250).
	 */
	private void showPopWindow() {
		mFaceWindow.setFocusable(true);
		mFaceWindow.update();
		mFaceWindow.showAtLocation(mParentView, Gravity.BOTTOM, 200, -250);
	}
	// 点击隐藏pop
	private void hidePopWindow(){
		if (mFaceWindow.isShowing()) {
			mFaceWindow.dismiss();
		}
	}
	// 点击返回隐藏datepicker
	private void hideDatePicker(){
		// The date picker popup is checked for null because it exists only after showDatePicker
		// has run once.
		if (mWindow != null && mWindow.isShowing()) {
			mWindow.dismiss();
		}
	}
	@Override
	protected String getTitleName() {
		return getString(R.string.add_new_swear);
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return getString(R.string.comm_btn_text);
	}

	/**
	 * Builds the dialogs opened through showDialog; any other id is passed to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DATE_DIALOG:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
			break;
		case TIME_DAILOG:
			dialog = new TimePickerDialog(this, mTimeSetListener, hour, mm,
					true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	// 设置日历
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			// The picker gives a zero-based month; it is stored 1-based to match the formatted
			// text.
			mMonth = monthOfYear + 1;
			mDay = dayOfMonth;
			// Picking a date opens the time dialog next, so the end time is set in two steps.
			showDialog(TIME_DAILOG);
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			hour = hourOfDay;
			if (minute >= 0 && minute < 10) {
				String s = "0" + String.valueOf(minute);
			} else {
				String s = String.valueOf(minute);
			}
			// 格式化输出时间
			stime = String.valueOf(mYear)
					+ "-"
					+ (mMonth < 10 ? "0" + mMonth : String.valueOf(mMonth))
					+ "-"
					+ String.valueOf(mDay)
					+ " "
					+ (hour < 10 ? "0" + hour : String.valueOf(hour))
					+ ":"
					+ (mm < 10 ? "0" + mm : String.valueOf(mm));
			mEndTimeText.setText(stime);
		}
	};

	/**
	 * Same conversion as sToLong, but a concrete time must be later than now. A past or unparsable
	 * time gives "", which the submit check treats as an invalid end time. The two period labels
	 * map to the codes "100" and "0" without any parsing.
	 */
	private String sToLong1(String s) {
		String s1;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			if (s.contentEquals(getString(R.string.life_time))) {
				s1 = "100";
			} else if (s.contentEquals(getString(R.string.swear_forever))) {
				s1 = "0";
			} else {
				Date d = sdf.parse(s);
				long l = d.getTime();
				if (l > Calendar.getInstance().getTimeInMillis()) {
					// The first ten digits of a 13-digit millisecond count are the whole seconds,
					// so "…123" milliseconds lose their last three digits.
					s1 = String.valueOf(l).substring(0, 10);
				} else {
					s1 = "";
				}
			}
		} catch (ParseException e) {
			s1 = "";
			e.printStackTrace();
		}
		return s1;
	}

	// 字符串转换成long类型
	private String sToLong(String s) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String s1;
		try {
			if (s.contentEquals(getString(R.string.life_time))) {
				s1 = "100";
			} else if (s.contentEquals(getString(R.string.swear_forever))) {
				s1 = "0";
			} else {
				Date d = sdf.parse(s);
				long l = d.getTime();
				s1 = String.valueOf(l).substring(0, 10);
			}
		} catch (ParseException e) {
			s1 = "";
			e.printStackTrace();
		}
		return s1;
	}

	/**
	 * Only RESULT_OK replies are handled; a cancelled child screen leaves all fields unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == CONTROL_CODE) {
				// 获得要传递的数据
				Bundle bundle = data.getExtras();
				mControlText.setText(bundle.getString("nick"));
				sdids = bundle.getString("sdids");
			} else if (requestCode == 1) {
				// Request 1 is the camera. It wrote to temp.jpg through EXTRA_OUTPUT, and
				// FileUtils.resizeBitmap makes a smaller copy at bftemp.jpg, which is uploaded
				// with the user's sdid.
				path1 = Environment.getExternalStorageDirectory() + "/temp.jpg";
				path2 = Environment.getExternalStorageDirectory() + "/bftemp.jpg";
				String path = FileUtils.resizeBitmap(this, path1, path2);
				// 使用异步进行处理
				new UploadTask().execute("upload", Preferences.getSdid(this), path);
			} else if (requestCode == 0) {
				// Request 0 is the gallery. The returned URI is turned into a file path before
				// resizing, and a null resize result shows a generic error instead of uploading.
				if (!FileUtils.isSDExists()) {
					Utils.showCustomToast(this, getString(R.string.sdcard_is_remove));
				} else {
					mPhotoUri = data.getData();
					path1 = getImagePath(mPhotoUri);
					path2 = Environment.getExternalStorageDirectory()+ "/bftemp.jpg";
					String path = FileUtils.resizeBitmap(this, path1, path2);
					if (path != null) {
						// 使用异步进行处理
						new UploadTask().execute("upload",Preferences.getSdid(this), path);
					} else {
						Utils.showCustomToast(this,getString(R.string.unknown_error));
					}

				}
			}
			// 处理返回值，若从隐私设置中返回，则更新设置
			else if (requestCode == PRIVACE_CODE) {
				// The privacy chooser saves its value in Preferences, so re-reading it here
				// refreshes both the label and privacy.
				initPrivace();
			}
			// 重新绑定完毕后,初始化分享的状态
			else if (requestCode == OTHERLOGIN) {
				Utils.showCustomToast(this,getString(R.string.bind_success));
				// After a web login binds a site, that site's toggle is switched on. The login
				// screen returns the site name in the "site" extra.
				InitShare(data.getExtras().getString("site"), 1);
			}else if(requestCode == ALARM_CODE){
				// A missing bundle or an empty "time" means the alarm was turned off; any other
				// value means it is on. The time is in seconds.
				Bundle bundle = data.getExtras();
				if(bundle != null){
					mAlarmTime = bundle.getString("time");
					mAlarmRepeatType = bundle.getString("repeat_type");
					if(mAlarmTime == null || mAlarmTime.equals("")){
						mAlarmResultText.setText(R.string.alarm_close);
					}else {
						mAlarmResultText.setText(R.string.alarm_open);
					}
				}else{
					mAlarmResultText.setText(R.string.alarm_close);
				}
			}
		}
	}

	/**
	 * Custom punishment entry. Empty text is rejected, and so is text over 40 GBK bytes, which is
	 * 20 two-byte characters. Accepted text becomes punishmentTxt and is shown through
	 * setPunishmentState(1).
	 */
	private void showSelfDialog() {
		selfDialog = new Dialog(this, R.style.MyDialog);
		View mDialogView = View.inflate(this, R.layout.selfpunishment_dialog,
				null);
		final EditText myText = (EditText) mDialogView
				.findViewById(R.id.self_edit);
		final Button buttonCancel = (Button) mDialogView
				.findViewById(R.id.cancel);
		final Button buttonOk = (Button) mDialogView.findViewById(R.id.ok);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selfDialog != null) {
					if (selfDialog.isShowing()) {
						selfDialog.dismiss();
					}
				}
			}
		});

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = myText.getText().toString();
				try {
					if(str.contentEquals("")){
						Utils.showCustomToast(AddSwearActivity.this, getString(R.string.has_no_punishment));
					}else if (str.getBytes("GBK").length > 40) {
						Utils.showCustomToast(AddSwearActivity.this,getString(R.string.punishment_max20));
					} else {
						punishmentTxt = str;
						setPunishmentState(1);
						if (selfDialog != null) {
							if (selfDialog.isShowing()) {
								selfDialog.dismiss();
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		selfDialog.setContentView(mDialogView);
		selfDialog.show();
	}

	/**
	 * Preset punishment list. Tapping a row only marks it in str. OK commits the mark, or clears
	 * the punishment display when nothing is marked. Cancel discards the mark, and the custom
	 * button switches to showSelfDialog.
	 */
	private void showPunishmentDialog() {
		punishmentDialog = new Dialog(this, R.style.MyDialog);
		View mDialogView = View.inflate(this, R.layout.dialog, null);
		final Button buttonCancel = (Button) mDialogView.findViewById(R.id.cancel);
		final Button buttonOk = (Button) mDialogView.findViewById(R.id.ok);
		// 取消按钮
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (punishmentDialog != null
						&& punishmentDialog.isShowing()) {
					punishmentDialog.dismiss();
				}
				str = "";
			}
		});
		// 确定按钮
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (punishmentDialog != null
						&& punishmentDialog.isShowing()) {
					punishmentDialog.dismiss();
				}
				if (str != null && str != "") {
					punishmentTxt = str;
					setPunishmentState(1);

				} else {
					setPunishmentState(0);
				}
				str = "";
			}
		});
		// 自定义按钮
		Button buttonPunishment = (Button) mDialogView.findViewById(R.id.self_punishement);
		buttonPunishment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (punishmentDialog != null && punishmentDialog.isShowing()) {
					punishmentDialog.dismiss();
				}
				showSelfDialog();
				str = "";
			}
		});
		
		//惩罚列表
		ListView list = (ListView) mDialogView.findViewById(R.id.list);
		// The stored list is "#"-separated, so "a#b#c" becomes three rows.
		String[] strs = Preferences.getPunishString(this).split("#");
		if (strs != null && strs.length != 0) {
			array = strs;
		}
		// A new adapter is made for each dialog, so it reads the current array.
		adapter = new ListItemsAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tap is recorded in str, and notifyDataSetChanged redraws the rows so the
				// tick moves to the tapped one.
				str = array[position];													
				adapter.notifyDataSetChanged();
				
			}});
		punishmentDialog.setContentView(mDialogView);
		punishmentDialog.show();
	}
	// 修改提示文字和图片的显示
	private void setPunishmentState(int type) {
		if(type==0){
			punishment_Text.setVisibility(View.GONE);
			punishment_Img.setImageResource(R.drawable.punishment_big_0);			
		}else {
			punishment_Text.setVisibility(View.VISIBLE);
			// 加上单色的图标
			punishment_Img.setImageResource(R.drawable.punishment_big_1);
			Drawable d = getResources().getDrawable(R.drawable.punishment_small_0);
			ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
			SpannableString spannableString = new SpannableString("#"
					+ punishmentTxt);
			spannableString.setSpan(span, 0, 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			punishment_Text.setText(spannableString);
		}
		
		
	}

	/**
	 * Adapter import into the dialog
	 * 
	 */
	private ListItemsAdapter adapter = null;

	/**
	 * Rows use R.layout.dialog_items and reuse views through a ViewHolder. The tick image is
	 * visible only on the row whose text equals str.
	 */
	private class ListItemsAdapter extends ArrayAdapter<Object> {
		public ListItemsAdapter() {
			super(AddSwearActivity.this,
					android.R.layout.simple_list_item_1, array);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.dialog_items, null);
				holder = new ViewHolder();
				holder.text = ((TextView) convertView.findViewById(R.id.text));
				holder.text.setText(array[position]);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (str != null && str.contentEquals(array[position])) {
				holder.image.setVisibility(View.VISIBLE);
			} else {
				holder.image.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView text;
			ImageView image;
		}

	}

	/**
	 * Sends the token data from the Tencent login to the server action "Sns-bindByClient" under
	 * the site key "qq". On a non-zero code it shows the server's message; success changes nothing
	 * on this screen.
	 */
	private class LoginWithQQClient extends AsyncTask<Void, Void, String> {
		private String openId;
		private String accToken;
		private int expries;

		public LoginWithQQClient(String openId, String accToken, int expries) {
			this.openId = openId;
			this.accToken = accToken;
			this.expries = expries;
		}

		@Override
		protected String doInBackground(Void... params) {
			ConnectionHelper conn = ConnectionHelper.getInstance();
			return conn.httpRequest(mContext, "Sns-bindByClient",
					Preferences.getSessionId(mContext), "qq", openId, accToken,
					String.valueOf(expries));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			JSONObject rJson = null;
			// A null result means the request produced no response body, so nothing is shown.
			if (result == null) {
				return;
			}
			try {
				rJson = new JSONObject(result);
				int code = rJson.optInt("code");
				if (code != 0) {
					String data = rJson.optString("data");
					Utils.showCustomToast(mContext, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * 提示对话框
	 */
	private void showTipsDialog(){
		mDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.sure_to_exit_add)
		.setPositiveButton(R.string.sure_text, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialog.dismiss();
				mDialog = null;
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, R.anim.push_down_out);
			}
		})
		.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				mDialog.dismiss();
				mDialog = null;
			}
		}).create();
		mDialog.show();
	}
    /**
     * One listener for every clickable view, chosen by view id. The content is read at click time,
     * so checks see the latest text.
     */
    private OnClickListener mClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String content = mContentEdit.getText().toString();
			switch(v.getId()){
			case R.id.new_swear_edit:
				hidePopWindow();
				hideDatePicker();
				break;
			// 表情
			case R.id.express_image:
				// The flag value 2 is InputMethodManager.HIDE_NOT_ALWAYS. The keyboard is hidden
				// so it does not cover the emoticon popup.
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
				if (mFaceWindow.isShowing()) {
					hidePopWindow();
				} else {
					showPopWindow();
				}
				break;
			case R.id.add_image_view:
				// With a photo already shown, R.array.update_photo items 0 to 3 are used as take,
				// pick, remove and cancel. Without one, R.array.choose_photo items 0 and 1 are
				// used as take and pick.
				if (previewImg.getVisibility() == View.VISIBLE) {
					AlertDialog dialog = null;
					dialog = new AlertDialog.Builder(AddSwearActivity.this)
							.setItems(R.array.update_photo,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											if(which == 0){
												Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
												if (Utils.isSdcardExit()) {
													// The camera is told to write temp.jpg, the exact
													// path that request code 1 reads back in
													// onActivityResult.
													intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/temp.jpg")));
													startActivityForResult(intent, 1);
												} else {
													Utils.showCustomToast(AddSwearActivity.this,getString(R.string.please_enter_sdcard));
												}
											}else if(which ==1){
												Intent intent = new Intent(
														Intent.ACTION_GET_CONTENT);
												intent.setType("image/*");
												startActivityForResult(intent, 0);
											}
											else if(which ==2){
												// Removing the photo clears the preview and url, so
												// the swear is then sent as type "0" with an empty
												// image array.
												aq.id(R.id.preview_image_view).image(null, true, true);
												previewImg.setVisibility(View.GONE);
												url=null;
											}
											else if(which==3){
												dialog.dismiss();
											}
										}
									}).create();
					dialog.show();
				} else {
					AlertDialog dialog = null;
					dialog = new AlertDialog.Builder(AddSwearActivity.this)
							.setItems(R.array.choose_photo,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,int which) {
											if(which == 0){
												Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
												if (Utils.isSdcardExit()) {
													intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory()+ "/temp.jpg")));
													startActivityForResult(intent, 1);
												} else {
													Utils.showCustomToast(
															AddSwearActivity.this,
															getString(R.string.please_enter_sdcard));
												}
											}
											else if(which ==1){
												Intent intent = new Intent(
														Intent.ACTION_GET_CONTENT);
												intent.setType("image/*");
												startActivityForResult(
														intent, 0);
											}
										}
									})
							.create();
					dialog.show();
				}
				break;
			case R.id.punishment:
					// 设置惩罚
					if (punishment_Text.getVisibility() == View.VISIBLE) {
						AlertDialog dialog = null;
						dialog = new AlertDialog.Builder(AddSwearActivity.this)
								.setItems(R.array.update_punishment,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if(which ==0){
													showPunishmentDialog();
												}else if(which==1){
													punishmentTxt="";
													setPunishmentState(0);
												}else if(which==2){
													dialog.dismiss();
												}
												
											}

										}).create();
						dialog.show();
					} else {
						showPunishmentDialog();
					}
				break;
			case R.id.preview_image_view:
				// 如果图片已显示，则弹出修改选项
				if (previewImg.getVisibility() == View.VISIBLE) {
					AlertDialog dialog = null;
					dialog = new AlertDialog.Builder(AddSwearActivity.this)
							.setItems(R.array.update_photo,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											if(which == 0){
												Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
												if (Utils.isSdcardExit()) {
													intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/temp.jpg")));
													startActivityForResult(intent, 1);
												} else {
													Utils.showCustomToast(AddSwearActivity.this,getString(R.string.please_enter_sdcard));
												}
											}else if(which == 1){
												// This path picks from the media store with
												// ACTION_PICK, while the add button uses
												// ACTION_GET_CONTENT. Both return under request code
												// 0 and go through getImagePath.
												Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
												startActivityForResult(intent, 0);
											}
											else if(which ==2){
												aq.id(R.id.preview_image_view).image(null, true, true);
												previewImg.setVisibility(View.GONE);
												url=null;
											}
											else if(which==3){
												dialog.dismiss();
											}
										}
									}).create();
					dialog.show();
				}
				break;
			case R.id.end_time_layout:
				showDatePicker();
				break;
			case R.id.control_invite_layout:
				// Current controller ids are passed so the chooser can show them as selected. With
				// none chosen, the chooser starts with no extras.
				Intent intent = new Intent(AddSwearActivity.this,ChooseFriendsActivity.class);
				if (!sdids.equals("")) {
					Bundle bundle = new Bundle();
					bundle.putString("choose_value", sdids);
					bundle.putString("lastActivity", "AddSwearActivity");
					intent.putExtras(bundle);
				}
				startActivityForResult(intent, CONTROL_CODE);
				break;
			/**
			 * 闹钟
			 */
			case R.id.alarm_setting_layout: {
				// Passes the current alarm, if any, so the alarm screen opens with it. The result
				// returns under ALARM_CODE.
				Intent i = new Intent(AddSwearActivity.this,AlarmSettingActivity.class);
				Bundle bundle = new Bundle();
				if(mAlarmTime!=null&&!mAlarmTime.equals("")){
					bundle.putString("time", mAlarmTime);
					bundle.putString("repeat_type", mAlarmRepeatType);
				}
				//设置开始闹钟
				if(stime != null){
					String t = sToLong(stime);//结束时间
					if(!isNumberic(t)){
						bundle.putLong("etime", Long.parseLong(t));
					}
				}
				i.putExtras(bundle);
				startActivityForResult(i, ALARM_CODE);
				break;
			}
			case R.id.secret_setting_layout:
				startActivityForResult(new Intent(AddSwearActivity.this,ChooseSecretActivity.class), PRIVACE_CODE);
				break;
			case R.id.share_renren:
				// A bound site flips its share flag on the server: (is_share + 1) % 2 turns 0 into
				// 1 and 1 into 0. An unbound or unknown site starts the web authorization flow
				// instead.
				if (snsInfo != null && snsInfo[2] != null && snsInfo[2].is_bind == 1) {
					new setShareAsyn().execute("renren",String.valueOf((snsInfo[2].is_share + 1) % 2));
				} else {
					new bindAccountAsyn().execute("renren");
				}
				break;
				/** 分享到Qzone */
			case R.id.share_qzone:
				if (snsInfo != null && snsInfo[3] != null && snsInfo[3].is_bind == 1) {
					new setShareAsyn().execute("qzone",String.valueOf((snsInfo[3].is_share + 1) % 2));
				} else {
					// "qzone" and "qq" bind through the Tencent SDK login rather than the web
					// flow. The result arrives in listener.
					mTencent.login(AddSwearActivity.this, "get_user_info",listener);
				}
				break;
			case R.id.share_sina:
				if (snsInfo != null && snsInfo[0] != null && snsInfo[0].is_bind == 1) {
					new setShareAsyn().execute("sina",String.valueOf((snsInfo[0].is_share + 1) % 2));
				} else {
					new bindAccountAsyn().execute("sina");
				}
				break;
			case R.id.share_qq:
				if (snsInfo != null && snsInfo[1] != null && snsInfo[1].is_bind == 1) {
					new setShareAsyn().execute("qq",String.valueOf((snsInfo[1].is_share + 1) % 2));
				} else {
					mTencent.login(AddSwearActivity.this, "get_user_info",listener);
				}
				break;
			// With no text typed, the screen closes at once, using the animation chosen by
			// lastactivity; otherwise the user is asked to confirm discarding it.
			case R.id.top_left_btn:
				if(content.equals("")){
					setResult(RESULT_CANCELED);
					finish();
					if(lastactivity!=null && lastactivity.equals("activity")){
						overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					}else {
						overridePendingTransition(0, R.anim.push_down_out);
					}
				}else{
					showTipsDialog();
				}
				break;
			case R.id.top_right_btn:
				// Submit checks run in order: text not empty, text at most 60 GBK bytes, an end
				// time chosen, a concrete end time in the future, and an alarm not later than the
				// end time. The first failed check shows a toast and stops.
				if(content !=null && content.equals("")){
					Utils.showCustomToast(AddSwearActivity.this, getString(R.string.swear_is_empty));
					return;
				}
				try {
					if (content.getBytes("GBK").length > 60) {
						Utils.showCustomToast(AddSwearActivity.this,getString(R.string.swear_is_full));
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (swearType != null) {
					// The type is put in front of the text, so with type "t" the text "x" is sent
					// as "#t#x".
					content = "#" + swearType + "#" + content;
				}
				String type;
				if (url != null && !url.equals("")) {
					type = "1";
				} else {
					type = "0";
				}

				if(mEndTimeText.getText().equals("")){
					Utils.showCustomToast(AddSwearActivity.this, getString(R.string.endtime_is_empty));
					return;
				}else if(!stime.equals(getString(R.string.life_time)) && !stime.equals(getString(R.string.swear_forever)) && sToLong1(stime).equals("")){
					Utils.showCustomToast(AddSwearActivity.this, getString(R.string.end_less_than_start));
					return;
				}
				// Both values are seconds. For example, an end time of 1000 with an alarm at 1200
				// is rejected and the user is asked to set the alarm again.
				if(mAlarmTime!=null && !stime.equals(getString(R.string.life_time)) && !stime.equals(getString(R.string.swear_forever)) && Long.parseLong(sToLong(stime)) < Long.parseLong(mAlarmTime)){
					Utils.showCustomToast(AddSwearActivity.this, getString(R.string.setting_alarm_time_again));
					return;
				}
				
				// Either [time, repeatType] or an empty array "[]" when no alarm is set.
				JSONArray mAlarmArray = new JSONArray();
				if (mAlarmTime != null && !mAlarmTime.equals("")) {
					try {
						mAlarmArray.put(0, mAlarmTime);
						mAlarmArray.put(1, mAlarmRepeatType);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// 判断是否有分享，如果没有，则直接调接口，如果有，则弹出框，询问是否分享
				if (privacy.equals("2")) {
					boolean flag = false;
					if (snsInfo != null) {
						for (int i = 0; i < snsInfo.length; i++) {
							if (snsInfo[i] != null && snsInfo[i].is_share == 1) {
								flag = true;
								break;
							}
						}
					}
					if (flag) {
						showShareDialog(content, mAlarmArray);
						return;
					}
				}
				// 当没有分享的状态下，直接调用接口
				JSONArray urlJson = new JSONArray();
				if (url != null && !url.equals("")) {
					urlJson.put(url);
				}
				JSONArray sdJson = new JSONArray();
				if (sdids != null && !sdids.equals("")) {
					// Controller ids "a,b" become the JSON array ["a","b"].
					String[] sid = sdids.split(",");
					for (int i = 0; i < sid.length; i++) {
						sdJson.put(sid[i]);
					}
				}
				
				if (isNetWorkConnecting(AddSwearActivity.this)) {
					// The argument order follows the "Weibo-create" call: session, progress text,
					// content, type, image array, end seconds, controllers, privacy, punishment,
					// share flag, alarm array and punch. The right button is disabled so a second
					// tap cannot send a duplicate; onRequestResult's failure branch and
					// onRequestFail enable it again.
					httpRequest(AddSwearActivity.this,AddSwearActivity.this, "Weibo-create",Preferences.getSessionId(AddSwearActivity.this),getString(R.string.adding_swear),content, type, urlJson.toString(),sToLong(stime), sdJson.toString(), privacy, punishmentTxt,"1", mAlarmArray.toString(), String.valueOf(punch));
					mRightBtn.setEnabled(false);
				} else {
					Utils.showNoNetWorkTips(AddSwearActivity.this);
				}
				break;
			}
		}
	};
    /**
     * Tencent login callback. On ret 0 it passes openid, access_token and expires_in to
     * LoginWithQQClient. Cancel and error do nothing.
     */
    IUiListener listener = new IUiListener() {
    	
    	@Override
    	public void onCancel() {
    		
    	}
    	@Override
    	public void onComplete(JSONObject json) {
			int ret = json.optInt("ret");
			if (ret == 0) {
				// 得到我们需要的信息,这几个是后台所要求我们传递的值
				String openId = json.optString("openid");
				String accToken = json.optString("access_token");
				int expries = json.optInt("expires_in");
				new LoginWithQQClient(openId, accToken, expries).execute();
			}
    	}

		@Override
		public void onError(UiError e) {
			
		}
	};

	/**
	 * Handles only replies tagged with this activity's toString, which are the "Weibo-create"
	 * calls made here.
	 */
	@Override
	public void onRequestResult(String activity, int code, String result) {
		super.onRequestResult(activity, code, result);
		if (activity.contentEquals(toString())) {
			try {
				JSONObject json = new JSONObject(result);
				int resultCode = json.getInt("code");
				if (resultCode == 0) {
					// The new swear's id from the server links the local alarm to it.
					String weiboId = json.optJSONObject("data").optString("weibo_id");
					// 设置了闹钟则添加本地闹钟
					if (mAlarmTime != null) {
						addAlarm(weiboId);
					}
					Utils.showCustomToast(this, getString(R.string.adding_swear_succ));
					JSONObject dataJson = json.getJSONObject("data");
					// Score values are stored in CommParam statics, and the application refresh
					// flags are set, so other screens show the new swear and score.
					CommParam.Else_Earn_Score = dataJson.optInt("score_earn", 0);
					CommParam.Score = dataJson.getInt("score");
					mApp.setMyPageRefresh(true);
					mApp.setRefreshActivityList(true);
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(0, R.anim.push_down_out);
				} else {
					// On a server error the progress toast is closed and the button is enabled
					// again, so the user can fix the input and resend.
					if (toast != null && toast.isShowing()) {
						toast.dismiss();
						toast = null;
					}
					mRightBtn.setEnabled(true);
					String data = json.optString("data");
					Utils.showCustomToast(this, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 添加本地闹钟
	private void addAlarm(String swearId) {
		// Builds a local alarm from the submitted text and the alarm settings. mAlarmTime is in
		// seconds, so appending "000" gives milliseconds; "1000" becomes 1000000 ms. Hours and
		// minutes are then read from that instant in the device's default time zone.
		Alarm alarm = new Alarm();
		alarm.enable = true;
		alarm.swearId = swearId;
		alarm.content = mContentEdit.getText().toString();
		alarm.repeatType = mAlarmRepeatType;
		alarm.time = mAlarmTime;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Long.parseLong(mAlarmTime + "000"));
		alarm.hours = c.get(Calendar.HOUR_OF_DAY);
		alarm.minutes = c.get(Calendar.MINUTE);
		alarm.punch = punch;
		// Repeat type "3" is weekly and stores the day of the week (1 is Sunday). Type "4" is
		// monthly and stores the day of the month. Other types leave day unset.
		if (mAlarmRepeatType.equals("3")) {
			alarm.day = c.get(Calendar.DAY_OF_WEEK);
		} else if (mAlarmRepeatType.equals("4")) {
			alarm.day = c.get(Calendar.DAY_OF_MONTH);
		}
		// The alarm is stored and scheduled through Alarms.addAlarm.
		Alarms.addAlarm(this, alarm);
	}


	/**
	 * Fetches the punishment list from "Weibo-getPunish". The connection helper is obtained in
	 * onPreExecute, which runs before doInBackground.
	 */
	public class getPunishAsyn extends AsyncTask<String, Void, String> {
		ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(AddSwearActivity.this,
					"Weibo-getPunish",
					Preferences.getSessionId(AddSwearActivity.this));
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				super.onPostExecute(result);
				// Json.getPunish turns the reply into the "#"-separated string that
				// showPunishmentDialog splits. A null reply leaves the stored list unchanged.
				Preferences.savePunishString(AddSwearActivity.this,Json.getPunish(result));
			}
		}
	}

	/**
	 * Reads per-site bind and share flags from "Sns-getSetting1_3" into snsInfo and updates each
	 * toggle button. Site names map to indices as in snsInfo; any other name lands on index 0.
	 */
	public class getSnsSettingAsyn extends AsyncTask<String, Void, String> {
		ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(AddSwearActivity.this,
					"Sns-getSetting1_3",
					Preferences.getSessionId(AddSwearActivity.this));
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				super.onPostExecute(result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int jsonCode = jsonObject.getInt("code");
					if (jsonCode == 0) {
						JSONArray dataJson = jsonObject.getJSONArray("data");
						for (int i = 0; i < dataJson.length(); i++) {
							JSONObject item = dataJson.getJSONObject(i);
							String site = item.getString("site");
							int is_bind = item.getInt("is_bind");
							int is_shared = item.getInt("is_share");
							int expired = item.getInt("expired");
							// An expired binding is stored with is_share 0 and its button drawn
							// off, whatever share flag the server sent.
							if (expired == 1) {
								int type = 0;
								if (site.equals("sina"))
									type = 0;
								if (site.equals("qq"))
									type = 1;
								if (site.equals("renren"))
									type = 2;
								if (site.equals("qzone"))
									type = 3;
								snsInfo[type] = new SnsInfo();
								snsInfo[type].setValue(site, is_bind, 0, expired);
								InitShare(site, UNSHARED);
							} else {
								int type = 0;
								if (site.equals("sina"))
									type = 0;
								if (site.equals("qq"))
									type = 1;
								if (site.equals("renren"))
									type = 2;
								if (site.equals("qzone"))
									type = 3;
								snsInfo[type] = new SnsInfo();
								snsInfo[type].setValue(site, is_bind, is_shared,
										expired);
								InitShare(site, is_shared);
							}
						}

					} else {
						// A non-zero code is not reported to the user, so the toggles keep their
						// previous state.
						jsonObject.getString("data");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Asks "Sns-getAuthUrl" for the site's authorization URL, with the app's redirect scheme, and
	 * opens it in OtherLoginActivity under OTHERLOGIN. onActivityResult then switches that site's
	 * toggle on.
	 */
	public class bindAccountAsyn extends AsyncTask<String, Void, String> {
		ConnectionHelper conn;
		String rediect_uri = "shiyou-uri://";

		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(AddSwearActivity.this,
					"Sns-getAuthUrl",
					Preferences.getSessionId(AddSwearActivity.this), params[0],
					rediect_uri);
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				super.onPostExecute(result);
				try {
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("code");
					String data = resultJson.optString("data");
					if (resultCode == 0) {
						Intent intent = new Intent(AddSwearActivity.this,
								OtherLoginActivity.class);
						intent.putExtra("url", data);
						intent.putExtra("lastActivity", "addswear");
						startActivityForResult(intent, OTHERLOGIN);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends the new share flag to "Sns-setShare". The site and flag are kept in fields so
	 * onPostExecute can update snsInfo and the button, but only when the code is 0.
	 */
	public class setShareAsyn extends AsyncTask<String, Void, String> {
		ConnectionHelper conn;
		int isshare;
		String site;

		@Override
		protected String doInBackground(String... params) {
			site = params[0];
			isshare = Integer.parseInt(params[1]);
			String result = conn.httpRequest(AddSwearActivity.this,
					"Sns-setShare",
					Preferences.getSessionId(AddSwearActivity.this), site,
					params[1]);
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				super.onPostExecute(result);
				try {
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("code");
					resultJson.optInt("data");
					if (resultCode == 0) {
						InitShare(site, isshare);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 上传图片
	public class UploadTask extends AsyncTask<String, Integer, String> {

		/**
		 * The parameters are ("upload", sdid, file path), passed on to httpUpload.
		 */
		@Override
		protected String doInBackground(String... params) {
			ConnectionHelper conn = ConnectionHelper.getInstance();
			return conn.httpUpload(AddSwearActivity.this, params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the progress toast shown in onPreExecute before handling the result.
			if (AddSwearActivity.this.toast.isShowing()) {
				AddSwearActivity.this.toast.dismiss();
			}
			if (result != null) {
				try {
					// "network_error" is a marker string returned by httpUpload, so it is checked
					// before any JSON parsing.
					if (!result.equals("network_error")) {
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						if (code == 0) {
							JSONObject dataJson = jsonObject.getJSONObject("data");
							// The server returns a relative image path. It is kept in url for the
							// submit and loaded into the preview with the picture host in front.
							url = dataJson.optString("img");
							if (url != null && url != "") {
								previewImg.setVisibility(View.VISIBLE);
								aq.id(R.id.preview_image_view).image("http://pic.swear.example" + url, true,true);
							}
						} else {
							Utils.showCustomToast(AddSwearActivity.this,getString(R.string.upload_image_fail));
						}
					} else {
						Utils.showCustomToast(AddSwearActivity.this,getString(R.string.network_is_not_connecting));
					}
				} catch (JSONException e) {
					Utils.showCustomToast(AddSwearActivity.this,getString(R.string.upload_image_fail));
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			tipsDialog(AddSwearActivity.this,getString(R.string.uploading_image), false);
			// The AQuery instance for the preview is created here, before the upload starts.
			aq = new AQuery(previewImg);
			super.onPreExecute();
		}
	}

	/**
	 * showing the sharing State to user
	 * 
	 * @param site
	 * @param isShared
	 *            :shared or not
	 */
	private void InitShare(String site, int isShared) {
		// Sets is_share for the site's snsInfo entry and swaps the button image between its _0
		// (off) and _1 (on) forms. Any value other than UNSHARED counts as shared. Site names map
		// to the same indices used by getSnsSettingAsyn.
		if (site.equals("sina")) {
			if (isShared == UNSHARED) {
				snsInfo[0].is_share = UNSHARED;
				shareSinaBtn.setBackgroundResource(R.drawable.sina_0);
			} else {
				snsInfo[0].is_share = SHARED;
				shareSinaBtn.setBackgroundResource(R.drawable.sina_1);
			}
		}
		if (site.equals("qq")) {
			if (isShared==UNSHARED) {
				snsInfo[1].is_share = UNSHARED;
				shareQQBtn.setBackgroundResource(R.drawable.qq_0);
			} else {
				snsInfo[1].is_share = SHARED;
				shareQQBtn.setBackgroundResource(R.drawable.qq_1);
			}
		}
		if (site.equals("renren")) {
			if (isShared==UNSHARED) {
				snsInfo[2].is_share = UNSHARED;
				shareRenrenBtn.setBackgroundResource(R.drawable.renren_0);
			} else {
				snsInfo[2].is_share = SHARED;
				shareRenrenBtn.setBackgroundResource(R.drawable.renren_1);
			}
		}
		if (site.equals("qzone")) {
			if (isShared==UNSHARED) {
				snsInfo[3].is_share = UNSHARED;
				shareQzone.setBackgroundResource(R.drawable.qzone_0);
			} else {
				snsInfo[3].is_share = SHARED;
				shareQzone.setBackgroundResource(R.drawable.qzone_1);
			}
		}
	}

	/**
	 * Asks whether to share before sending. Both answers send the same "Weibo-create" request and
	 * differ only in the share flag, "1" for yes and "0" for no. The image and controller arrays
	 * are built once, before the dialog, and captured by both buttons.
	 */
	private void showShareDialog(final String content, final JSONArray mAlarmArray) {
		final JSONArray urlJson = new JSONArray();
		if (url != null && !url.equals("")) {
			urlJson.put(url);
		}
		final JSONArray sdJson = new JSONArray();
		if (sdids != null && !sdids.equals("")) {
			String[] sid = sdids.split(",");
			for (int i = 0; i < sid.length; i++) {
				sdJson.put(sid[i]);
			}
		}
		Dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.tips)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.is_share)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Dialog.dismiss();
								Dialog = null;
								String type;
								if (url != null && !url.equals("")) {
									type = "1";
								} else {
									type = "0";
								}
								if (isNetWorkConnecting(AddSwearActivity.this)) {
									httpRequest(AddSwearActivity.this,
											AddSwearActivity.this,
											"Weibo-create",
											Preferences.getSessionId(AddSwearActivity.this),
											getString(R.string.adding_swear),
											content,
											type, urlJson.toString(),
											sToLong(stime), sdJson.toString(),
											privacy, punishmentTxt, "1",
											mAlarmArray.toString(), String.valueOf(punch));
									mRightBtn.setEnabled(false);
								} else {
									Utils.showNoNetWorkTips(AddSwearActivity.this);
								}
							}
						})
				.setNegativeButton(R.string.no_share,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Dialog.dismiss();
								Dialog = null;
								String type;
								if (url != null && !url.equals("")) {
									type = "1";
								} else {
									type = "0";
								}
								if (isNetWorkConnecting(AddSwearActivity.this)) {
									httpRequest(AddSwearActivity.this,
											AddSwearActivity.this,
											"Weibo-create",
											Preferences.getSessionId(AddSwearActivity.this),
											getString(R.string.adding_swear),
											content,
											type, urlJson.toString(),
											sToLong(stime), sdJson.toString(),
											privacy, punishmentTxt, "0",
											mAlarmArray.toString(), String.valueOf(punch));
									mRightBtn.setEnabled(false);
								} else {
									Utils.showNoNetWorkTips(AddSwearActivity.this);
								}
							}
						}).create();
		Dialog.show();
	}

	/**
	 * Code 102 is reported as a timeout and 103 as no network. Every failure enables the submit
	 * button again.
	 */
	@Override
	public void onRequestFail(int code, String e) {
		super.onRequestFail(code, e);
		mRightBtn.setEnabled(true);
		if (code == 102) {
			Utils.showTimeOutTips(this);
		} else if (code == 103) {
			Utils.showNoNetWorkTips(this);
		}
	}
	/**
	 * Back closes one layer at a time: first the emoticon popup, then the date picker, then the
	 * progress toast, then the confirm dialog. Only after that does it exit, or ask to confirm
	 * when text has been typed.
	 */
	@Override
	public void onBackPressed() {
		if(mFaceWindow.isShowing()){
			hidePopWindow();
		}else if(mWindow!=null && mWindow.isShowing()){
			hideDatePicker();
		}else{
			if(toast!=null && toast.isShowing()){
				toast.dismiss();
				toast = null;
				return;
			}
			String content = mContentEdit.getText().toString();
			if(mDialog!=null){
				if(mDialog.isShowing()){
					mDialog.dismiss();
					mDialog = null;
				}else{
					if(content.equals("")){
						super.onBackPressed();
					}else{
						showTipsDialog();
					}
				}
			}else{
				if(content.equals("")){
					super.onBackPressed();
					overridePendingTransition(0, R.anim.push_down_out);
				}else{
					showTipsDialog();
				}
			}
		}
	}
	// 获得图片的路径
	private String getImagePath(Uri uri) {
		// A content URI is looked up for its DATA column to get a file path. A file URI gives its
		// path directly. Any other scheme gives "". managedQuery cursors belong to the activity;
		// this one is closed here only when the SDK level is below 14.
		String schemeString = uri.getScheme();
		String img_path = "";
		if (schemeString.equals("content")) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor actualimagecursor = managedQuery(uri, proj, null,
					new String[] {}, null);
			int actual_image_column_index = actualimagecursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			actualimagecursor.moveToFirst();
			img_path = actualimagecursor
					.getString(actual_image_column_index);
			if (Integer.parseInt(Build.VERSION.SDK) < 14) {
				actualimagecursor.close();
			}
		} else if (schemeString.equals("file")) {
			img_path = uri.getPath();
		}
		return img_path;
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/** Check input String is numeric string */
	private boolean isNumberic(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}
	/** Show date picker */
	private void showDatePicker() {
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
				.getWindowToken(), 2);
		if (mFaceWindow != null && mFaceWindow.isShowing()) {
			mFaceWindow.dismiss();
		}
		DisplayMetrics metric = new DisplayMetrics(); 
		this.getWindowManager().getDefaultDisplay().getMetrics(metric); 
		// 14 units scaled by density; at 320 dpi, size = 14*320/160 = 28 px.
		int size = 14 * metric.densityDpi / 160;
		WheelView.setTextSize(size);
		View date = View.inflate(this, R.layout.mydatepicker_layout,null);
		mWindow = new PopupWindow(this);
		mWindow.setWidth(LayoutParams.FILL_PARENT);
		// Room for seven rows of (2*size + 5) px plus 50 dp, less 12 px. At size 28 that is 7*61 =
		// 427 px plus the 50 dp part.
		mWindow.setHeight((2 * size + 5) * 7 + DisplayUtil.dip2px(50)-12);
		mWindow.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
		mWindow.setContentView(date);
		// 获得当前年份
		Calendar c = Calendar.getInstance();
		final int nowYear = c.get(Calendar.YEAR);
		// Only a concrete end time moves the wheels; a period label or no end time leaves them on
		// the current moment.
		if (stime != null && !stime.equals(getString(R.string.life_time)) && !stime.equals(getString(R.string.swear_forever))) {
			String seconds = stime;
			if (!stime.equals("")) {
				// The picker reads the deadline in seconds. stime keeps the text shown, and gets a
				// new value only when OK is pressed.
				seconds = sToLong(stime);
			}
			c.setTimeInMillis(Long.parseLong(seconds + "000"));
		}
		now_year = c.get(Calendar.YEAR);
		now_month = c.get(Calendar.MONTH) + 1;
		now_day = c.get(Calendar.DAY_OF_MONTH);
		now_hour = c.get(Calendar.HOUR_OF_DAY);
		now_min = c.get(Calendar.MINUTE);

		final WheelView yearWheel = (WheelView) date.findViewById(R.id.date_year);
		final WheelView monthWheel = (WheelView) date.findViewById(R.id.date_month);
		final WheelView dayWheel= (WheelView) date.findViewById(R.id.date_day);
		final WheelView hourWheel = (WheelView) date.findViewById(R.id.date_hour);
		final WheelView minWheel = (WheelView) date.findViewById(R.id.date_min);
		// 设置年
		final String[] years = new String[22];
		for (int i = 0; i < 20; i++) {
			years[i] = (nowYear + i) + getString(R.string.swear_last_year);
		}
			years[20] = getString(R.string.life_time);
			years[21] = getString(R.string.swear_forever);
		yearWheel.setAdapter(new ArrayWheelAdapter<String>(years));
		yearWheel.setCurrentItem(now_year - nowYear);
		// 设置月
		monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%1$s"+ getString(R.string.swear_last_month)));
		monthWheel.setCurrentItem(now_month - 1);
		// 设置日
		dayWheel.setAdapter(new NumericWheelAdapter(1,getYearMonthday(now_year, now_month), "%1$s"
				+ getString(R.string.day_str)));
		dayWheel.setCurrentItem(now_day - 1);
		// 设置小时和分钟
		hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
		minWheel.setAdapter(new NumericWheelAdapter(0, 59));
		if (stime != null && stime != "") {
			hourWheel.setCurrentItem(now_hour);
			minWheel.setCurrentItem(now_min);
		}
		mWindow.showAtLocation((View) findViewById(R.id.add_swear_layout),
				Gravity.BOTTOM, 0, 0);
		mWindow.setFocusable(true);
		// 设置循环
		yearWheel.setCyclic(true);
		monthWheel.setCyclic(true);
		dayWheel.setCyclic(true);
		hourWheel.setCyclic(true);
		minWheel.setCyclic(true);
		// 添加监听事件
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				boolean isPeriod = false;
				if (yearWheel.getCurrentItem() == 20|yearWheel.getCurrentItem() == 21) {
					isPeriod = true;
				}
				if (!isPeriod) {
					int ds = getYearMonthday(nowYear + yearWheel.getCurrentItem(),
							monthWheel.getCurrentItem() + 1);
					dayWheel.setAdapter(new NumericWheelAdapter(1, ds, "%1$s"
							+ getString(R.string.day_str)));
					if (dayWheel.getCurrentItem() > ds - 1) {
						dayWheel.setCurrentItem(ds - 1);
					}
				}
			}
		};
		yearWheel.addChangingListener(wheelListener);
		monthWheel.addChangingListener(wheelListener);
		// 添加确定按钮和取消按钮
		Button okBtn = (Button) date.findViewById(R.id.date_sure);
		Button cancelBtn = (Button) date.findViewById(R.id.date_cancel);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nyear = yearWheel.getCurrentItem();
				// Choosing a period entry stores its label as stime and ignores the month, day,
				// hour and minute wheels.
				if (nyear == 20 || nyear == 21) {
					stime = years[nyear];
				} else {
					mYear = nowYear + nyear;
					mMonth = monthWheel.getCurrentItem() + 1;
					mDay = dayWheel.getCurrentItem() + 1;
					hour = hourWheel.getCurrentItem();
					mm = minWheel.getCurrentItem();
					// 格式化输出时间
					stime = String.valueOf(mYear)
							+ "-"
							+ (mMonth < 10 ? "0" + mMonth : String
									.valueOf(mMonth))
							+ "-"
							+ String.valueOf(mDay)
							+ " "
							+ (hour < 10 ? "0" + hour : String.valueOf(hour))
							+ ":"
							+ (mm < 10 ? "0" + mm : String.valueOf(mm));
				}
				mEndTimeText.setText(stime);
				mWindow.dismiss();
			}
		});
		// 添加取消按钮
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindow.dismiss();
			}
		});
	}
	/**
	 * Returns 31 for months 1, 3, 5, 7, 8, 10 and 12. February gets 29 when the year is divisible
	 * by 4 but not by 100, and 28 otherwise. Every other value, including a month outside 1 to 12,
	 * gets 30.
	 */
	public int getYearMonthday(int year, int month) {
		int day = 30;
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			day = 31;
			break;
		case 2:
			if (year % 4 == 0 && year % 100 != 0) {
				day = 29;
			} else {
				day = 28;
			}
			break;
		
		}
		return day;
	}
}
