/*
 * Lets the user set a nickname, sex and avatar, submits them, and then moves on to the main
 * screen. initMainLayout fills the form from stored preferences. If a stored avatar URL exists, it
 * shows that avatar rounded and starts SaveImageAsyn to copy the cached bitmap to a local file for
 * upload. Tapping the avatar offers camera or gallery; both results go through doCrop, and the
 * crop result (request 2) points saveImgPath at the cropped file and sets flag. The right button
 * either runs UploadTask, whose success sends User-updateBasic, or sends User-updateBasic
 * directly. onRequestResult then stores the profile and opens MainGroupActivity.
 */
package com.renvanex.swear;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.group.MainGroupActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoSettingActivity extends AbstractActivity {
	private int sexNum = 2; // 1：男，2：女
	private EditText mEditText;
	private RadioGroup mRadioGroup;
	private ImageView mHeadImage;
	private Dialog mDialog;
	private String nick;
	private RadioButton mMaleRadio;
	private RadioButton mFemaleRadio;
	private Uri mPhotoUri;
	AQuery aq;
	/**
	 * Avatar URL read from preferences, replaced after a successful upload; empty means no avatar,
	 * which the submit reports as type 0.
	 */
	private String headUrl = "";
	AlertDialog dialog;
	Bitmap mBitmap;
	/**
	 * Local image file to upload, set either by SaveImageAsyn from the cached avatar or to the
	 * crop output; null or empty makes the submit skip the upload.
	 */
	String saveImgPath;
	String site = "";
	/**
	 * Stays 0 until a crop result arrives, then becomes 1; SaveImageAsyn adopts its file only
	 * while this is 0, so its late copy of the old avatar cannot replace a crop the user chose.
	 */
	private int flag = 0;
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			switch (btnId) {
			case R.id.top_right_btn:
				nick = mEditText.getText().toString();
				// An empty nickname stops the submit before any request; text made only of spaces
				// still passes.
				if (nick.equals("")) {
					Utils.showCustomToast(UserInfoSettingActivity.this,
							getString(R.string.nick_is_empty));
					return;
				}
				// Tells the server whether an avatar exists: with no stored avatar and no chosen
				// picture, headUrl is empty and the request carries type 0.
				int type = headUrl.equals("") ? 0 : 1;
				// With a local image the basic update waits for UploadTask, whose success handler
				// sends it with type 1 and an empty progress text.
				if (saveImgPath != null && !saveImgPath.equals("")) {
					new UploadTask().execute("userAvatar",
							Preferences.getSdid(UserInfoSettingActivity.this),
							saveImgPath);
				} else {
					// The birth date is the fixed 1990-01-01 here, in UploadTask and in the saved
					// profile.
					httpRequest(UserInfoSettingActivity.this,
							UserInfoSettingActivity.this, "User-updateBasic",
							Preferences
									.getSessionId(UserInfoSettingActivity.this),
							getString(R.string.updating_user_info), nick,
							String.valueOf(sexNum), "1990-01-01",
							String.valueOf(type));
				}
				break;
			case R.id.choose_cancle_btn:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case R.id.user_head_image:
				// 选择拍照，还是从图库选择
				dialog = new AlertDialog.Builder(UserInfoSettingActivity.this)
						.setItems(R.array.choose_photo,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == 0) {
											Intent intent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											startActivityForResult(intent, 1);

										} else if (which == 1) {
											Intent intent = new Intent(
													Intent.ACTION_GET_CONTENT);
											intent.setType("image/*");

											startActivityForResult(intent, 0);
										}
									}
								}).create();
				dialog.show();
				break;
			}
		}
	};
	private Handler mHandler = new Handler();

	@Override
	protected int getLayoutId() {
		return R.layout.user_setting_activity;
	}

	@Override
	protected Drawable getLeftDrawable() {
		return getResources()
				.getDrawable(R.drawable.top_left_btn_click_bg);
	}

	@Override
	protected Drawable getRightDrawable() {
		return getResources()
				.getDrawable(R.drawable.top_right_btn_click_bg);
	}

	@Override
	protected boolean isHideLeftImage() {
		return true;
	}

	@Override
	protected boolean isHideRightImage() {
		return false;
	}

	@Override
	protected void initMainLayout() {
		MobclickAgent.onError(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			site = bundle.getString("site");
		}
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mRightBtn.setOnClickListener(mClickListener);

		mHeadImage = (ImageView) findViewById(R.id.user_head_image);
		mHeadImage.setOnClickListener(mClickListener);

		mEditText = (EditText) findViewById(R.id.user_nick_text);

		mRadioGroup = (RadioGroup) findViewById(R.id.sex_radio_group);
		mMaleRadio = (RadioButton) findViewById(R.id.user_sex_male);
		mFemaleRadio = (RadioButton) findViewById(R.id.user_sex_female);
		headUrl = Preferences.getSnsUserImg(this);
		aq = new AQuery(this);
		if (!"".equals(headUrl)) {
			// AQuery loads the URL with memory and file caching, target width 70 and user_head_btn
			// as fallback; the callback rounds the bitmap before setting it.
			aq.id(R.id.user_head_image).image(headUrl, true, true, 70,
					R.drawable.user_head_btn, new BitmapAjaxCallback() {
						@Override
						protected void callback(String url, ImageView iv,
								Bitmap bm, AjaxStatus status) {
							Bitmap output = Utils.roundImage(bm);
							iv.setImageBitmap(output);
						}
					});
			// The copy uses whatever AQuery has cached for headUrl when the task runs. If nothing
			// is cached, no file is written and saveImgPath is left as it is; a crop chosen
			// meanwhile (flag 1) is kept.
			new SaveImageAsyn().execute(headUrl);
		}

		if (!Preferences.getSnsUserNick(this).equals("")) {
			mEditText.setText(Preferences.getSnsUserNick(this));
			mEditText.setSelection(mEditText.length());
		}

		// A stored sex of 1 selects male; any other value falls back to female (2), the same as
		// sexNum's default.
		if (Preferences.getSnsUserSex(this) == 1) {
			sexNum = 1;
			mMaleRadio.setSelected(true);
			mMaleRadio.setChecked(true);
			mFemaleRadio.setSelected(false);
		} else {
			sexNum = 2;
			mMaleRadio.setSelected(false);
			mFemaleRadio.setChecked(true);
			mFemaleRadio.setSelected(true);
		}

		// Keeps sexNum in step with the radio buttons so the submit sends the current choice.
		mRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == mMaleRadio.getId()) {
					sexNum = 1;
				} else if (checkedId == mFemaleRadio.getId()) {
					sexNum = 2;
				}
			}
		});
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.setting_user_info);
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return getString(R.string.setting_complete);
	}

	/**
	 * Turns a URI into a file path: a content URI is queried for the DATA column of its first row,
	 * and a file URI uses its path. Any other scheme yields an empty string.
	 */
	private String getImagePath(Uri uri) {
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
			// Cursors from managedQuery are managed by the activity; closing one by hand on API 14
			// and later can cause an error when the activity later requeries it.
			int version = Integer.parseInt(Build.VERSION.SDK);
			if (version < 14) {
				actualimagecursor.close();
			}

		} else if (schemeString.equals("file")) {
			img_path = uri.getPath();
		}

		return img_path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The photo chooser is dismissed whatever the result.
		if (dialog != null) {
			dialog.dismiss();
		}
		// Cancelled or failed results change nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Gallery pick: the chosen URI becomes the crop source, but only if external storage
			// is present.
			case 0:
				mPhotoUri = data.getData();
				if (Utils.isSdcardExit()) {
					doCrop();
				} else {
					Utils.showCustomToast(this,
							getString(R.string.please_enter_sdcard));
				}
				break;
			case 1:
				// Camera: the thumbnail from the data extra is passed to Utils.insertImage under a
				// millisecond-timestamp name, and the returned string is parsed as the crop source
				// URI.
				Bitmap mBitmap = (Bitmap) data.getParcelableExtra("data");
				mPhotoUri = Uri.parse(Utils.insertImage(mBitmap, System
						.currentTimeMillis() + ".jpg", this));
				if (Utils.isSdcardExit()) {
					doCrop();
				} else {
					Utils.showCustomToast(this,
							getString(R.string.please_enter_sdcard));
				}
				break;
			// Crop result: the file at the fixed path that doCrop asked for becomes both the
			// upload source and the preview, and flag 1 keeps SaveImageAsyn from replacing it.
			case 2:
				saveImgPath = "/mnt/sdcard/temp.jpg";
				flag = 1;
				Bitmap bit = getLocalBitmap(saveImgPath);
				aq.id(R.id.user_head_image).image(bit);

				break;
			}

		}
	}

	// 加载本地图片
	private Bitmap getLocalBitmap(String url) {
		// Returns null if the file is missing or cannot be decoded; once the stream is open it is
		// closed on every path.
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			try {
				bitmap = BitmapFactory.decodeStream(fis);
			} finally {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Asks CropImageActivity for a square 1:1 crop scaled to 200x200 and written to the same fixed
	 * path that the request-2 branch reads back.
	 */
	private void doCrop() {
		Intent intent = new Intent(this, CropImageActivity.class);
		intent.setType("image/*");
		intent.setData(mPhotoUri);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File("/mnt/sdcard/temp.jpg")));
		startActivityForResult(intent, 2);
	}

	/**
	 * Shows a progress dialog with no title and the updating text. The dialog is created once and
	 * reused, with a newly inflated view each time.
	 */
	private class ShowRunnable implements Runnable {

		@Override
		public void run() {
			View toastView = getLayoutInflater().inflate(
					R.layout.my_toast_layout, null);
			if (mDialog == null) {
				mDialog = new Dialog(UserInfoSettingActivity.this);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			TextView mToastText = (TextView) toastView
					.findViewById(R.id.my_toast_text);
			mToastText.setText(getString(R.string.updating_user_info));
			mDialog.setContentView(toastView);
			mDialog.show();
		}
	}

	/**
	 * Uploads a local image; params are the upload kind, the device id and the file path, passed
	 * in that order to ConnectionHelper.httpUpload.
	 */
	public class UploadTask extends AsyncTask<String, Integer, String> {
		private ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			return conn.httpUpload(UserInfoSettingActivity.this, params[0],
					params[1], params[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result shows nothing. The literal network_error shows a connection toast.
			// Otherwise code 0 stores the new avatar URL and sends the basic update, and any other
			// code shows the server's data text.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (result != null) {
				try {
					if (!result.equals("network_error")) {
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						if (code == 0) {
							// 上传图片成功
							JSONObject dataJson = jsonObject
									.getJSONObject("data");
							// The avatar URL is the fixed host prefix plus the avt50 field;
							// because it starts with http, onRequestResult will show the success
							// toast.
							headUrl = "http://avatar.example" + dataJson.optString("avt50");
							Preferences.updateImageUrl(UserInfoSettingActivity.this, headUrl);
							UserInfoSettingActivity.this.httpRequest(
									UserInfoSettingActivity.this,
									UserInfoSettingActivity.this,
									"User-updateBasic",
									Preferences.getSessionId(UserInfoSettingActivity.this),
									"", nick, String.valueOf(sexNum),
									"1990-01-01", String.valueOf(1));

						} else {
							String data = jsonObject.optString("data");
							Utils.showCustomToast(UserInfoSettingActivity.this,
									data);
						}

					} else {
						Utils.showCustomToast(UserInfoSettingActivity.this,
								getString(R.string.network_is_not_connecting));
					}
				} catch (JSONException e) {
					Utils.showCustomToast(UserInfoSettingActivity.this,
							getString(R.string.upload_image_fail));
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is posted to the main-thread handler, so it is shown on a later
			// pass of the main loop.
			mHandler.post(new ShowRunnable());
			conn = ConnectionHelper.getInstance();
		}
	}

	@Override
	public void onRequestResult(String activity, int code, String result) {
		super.onRequestResult(activity, code, result);
		// Replies tagged with another activity's string are ignored.
		if (activity.contentEquals(toString())) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int dataCode = jsonObject.getInt("code");
				if (dataCode == 0) {
					// The success toast appears only when headUrl starts with http, as it does
					// after a successful upload; either way the profile is saved and the main
					// screen opens.
					if (headUrl.startsWith("http")) {
						Utils.showCustomToast(
								UserInfoSettingActivity.this,
								getString(R.string.update_user_succ));
					}
					Preferences.saveUserInfoWithBirth(
							UserInfoSettingActivity.this, nick,
							String.valueOf(sexNum), headUrl, "1990-01-01");
					// After the profile is saved, the first-user flag is set and the stored SNS
					// nick and image are cleared before the main screen starts.
					Preferences.setFirstUser(UserInfoSettingActivity.this,
							true);
					Preferences.setSnsUserImage(UserInfoSettingActivity.this,
							"");
					Preferences.setSnsUserNick(UserInfoSettingActivity.this, "");
					UserInfoSettingActivity.this.startActivity(new Intent(
							UserInfoSettingActivity.this,
							MainGroupActivity.class));
					finish();
				} else {
					String data = jsonObject.optString("data");
					Utils.showCustomToast(UserInfoSettingActivity.this, data);
				}
			} catch (JSONException e) {
				Utils.showCustomToast(UserInfoSettingActivity.this,
						getString(R.string.update_user_fail));
			}
		}
	}

	@Override
	public void onRequestFail(int code, String e) {
		super.onRequestFail(code, e);
		// Code 102 adds the timeout tip; other failures get only the base class handling.
		if (code == 102) {
			Utils.showTimeOutTips(this);
		}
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
	 * Copies AQuery's cached bitmap for headUrl into a timestamped jpg under bf/save/ on external
	 * storage. If flag is still 0, that file becomes the upload source and preview.
	 */
	private class SaveImageAsyn extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			// Nothing is written when storage is removed; the result stays null, so onPostExecute
			// leaves saveImgPath untouched.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_REMOVED)) {
				Calendar c = Calendar.getInstance();
				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/bf/save/";
				String fileName = c.getTimeInMillis() + ".jpg";
				Bitmap headbitmap = aq.getCachedImage(headUrl);
				if (headbitmap != null) {

					try {
						result = Utils.saveBitmap(fileName, path, headbitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && flag == 0) {
				saveImgPath = result;
				Bitmap bit = getLocalBitmap(saveImgPath);
				aq.id(R.id.user_head_image).image(bit);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With storage removed, the user is told and the task is cancelled before any copy is
			// made.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_REMOVED)) {
				Utils.showCustomToast(UserInfoSettingActivity.this, getString(R.string.sdcard_is_remove));
				this.cancel(true);
			}

		}
	}

}
