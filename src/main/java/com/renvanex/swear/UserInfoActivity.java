/*
 * Shows the signed-in user's avatar, nickname, sex and birthday, and sends each change to the
 * server. Tapping a row opens a managed dialog or another screen. The avatar goes from camera or
 * gallery, through CropImageActivity, to a resized file, then to UploadTask. Upload success posts
 * to mHandler, which sends the profile update. Every profile update sets the shared field type
 * first, because onRequestResult reads type to decide what to save locally when the server answers
 * with code 0.
 */
package com.renvanex.swear;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.FileUtils;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends AbstractActivity{
	private Uri mPhotoUri;
	private ImageView mHeadImage;
	private TextView mNameText;
	private TextView mSexText;
	private TextView mBirthText;
	private int mYear;
	private int mMonth;
	private int mDay;
	String sexNum = "";// 性别：1.男   2.女
	/**
	 * Holds which update (IMAGE_TYPE, BIRTH_TYPE or SEX_TYPE) is pending. It must be set before
	 * each httpRequest so onRequestResult persists the right value.
	 */
	private int type;
	private final static int IMAGE_TYPE = 0;
	private final static int SEX_TYPE = 2;
	private final static int BIRTH_TYPE = 1;
	/**
	 * Kept as a field so onDestroy can unregister the same listener that initMainLayout
	 * registered.
	 */
	SharedPreferences spf ;
	
	private static final int HEAD_DIALOG = 0;
	private static final int SEX_DIALOG = 1;
	private static final int BIRTH_DIALOG = 2;


	
	/**
	 * Runs when the user confirms the date picker. It stores the picked date, normalises it to
	 * yyyy-MM-dd, updates the label and sends the birthday update.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	    new DatePickerDialog.OnDateSetListener() {
	        @Override
	        public void onDateSet(DatePicker view, int year,
	                int monthOfYear, int dayOfMonth) {
	            mYear = year;
	            mMonth = monthOfYear;
	            mDay = dayOfMonth;
	            // 0000-00-00格式
	            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	            // Calendar months are zero-based, hence the +1. Picking 5 March 1990 gives month
	            // 2, so the string is "1990-3-5".
	            birthDate = String.valueOf(mYear)+"-"+String.valueOf(mMonth+1)+"-"+String.valueOf(mDay);
				String birth = "";
				// Parsing and reformatting pads single digits, so "1990-3-5" becomes "1990-03-05".
				// If parsing fails, birth stays "" and that empty value is what gets shown and
				// sent.
				try {
					Date dt = df.parse(birthDate);
					birth = df.format(dt);
					
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				birthDate = birth;
				mBirthText.setText(String.format(getString(R.string.setting_birth), birth));
				
				
				// birthDate is kept in the field so onRequestResult can save it to Preferences
				// only after the server accepts it.
				type = BIRTH_TYPE;
				httpRequest(UserInfoActivity.this, UserInfoActivity.this, "User-updateBasic", Preferences.getSessionId(UserInfoActivity.this), getString(R.string.updating_user_info), "", "", birth);
	        }
	    };
	    
	    @Override
	    protected Drawable getLeftDrawable() {
	    	return getResources().getDrawable(R.drawable.top_left_btn_click_bg);
	    }
	    
	    @Override
	    protected Drawable getRightDrawable() {
	    	return null;
	    }
	
	@Override
	protected String getTitleName() {
		return getString(R.string.setting_title);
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
	protected int getLayoutId() {
		return R.layout.user_info_layout;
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
		mLeftBtn.setOnClickListener(mOnClickListener);
		
		RelativeLayout mHeadLayout = (RelativeLayout)findViewById(R.id.setting_head_layout);
		mHeadLayout.setOnClickListener(mOnClickListener);
		
		AQuery aq = new AQuery(mHeadImage);
		Utils.fillOrClearImageView(mHeadImage, 0);
		String imageUrl = Preferences.getHeadImageUrl(UserInfoActivity.this);
		mHeadImage = (ImageView)findViewById(R.id.user_info_head);
		aq.recycle(mHeadImage);
		
		// Loads the stored avatar URL with memory and file caching, a 70 px target width and the
		// default head as fallback. The callback rounds the bitmap before showing it.
		aq.id(mHeadImage).image(imageUrl, true, true, 70,R.drawable.default_male_head, new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				//将获取到的图片切成圆角显示
				Bitmap output = Utils.roundImage(bm);
				iv.setImageBitmap(output);
			}
		});
		
		
		RelativeLayout mNameLayout = (RelativeLayout)findViewById(R.id.user_name_layout);
		mNameLayout.setOnClickListener(mOnClickListener);
		mNameText = (TextView)findViewById(R.id.user_name_text);
		mNameText.setText(String.format(getString(R.string.setting_nick), Preferences.getNickName(this)));
		
		
		RelativeLayout mSexLayout = (RelativeLayout)findViewById(R.id.user_sex_layout);
		mSexLayout.setOnClickListener(mOnClickListener);
		mNameText.setText(String.format(getString(R.string.setting_nick), Preferences.getNickName(this)));
		mSexText = (TextView)findViewById(R.id.user_sex_text);
		
		// Any stored value other than "1", including an empty one, is shown as female.
		mSexText.setText(String.format(getString(R.string.setting_sex), Preferences.getSexNum(this).equals("1")?getString(R.string.male):getString(R.string.female)));
		
		
		RelativeLayout mBirthLayout = (RelativeLayout)findViewById(R.id.user_birth_layout);
		
		mBirthLayout.setOnClickListener(mOnClickListener);
		mBirthText = (TextView)findViewById(R.id.user_birth_text);
		
		String birth = Preferences.getBirth(this);
		mBirthText.setText(String.format(getString(R.string.setting_birth), birth));
		
		// Without a stored birthday the picker starts at today. An unparsable value also leaves
		// the calendar at today and blanks the label.
		Calendar c = Calendar.getInstance();	       
        if(!birth.equals(""))
        {
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
        	try {
				Date date = sdf.parse(birth);
				c.setTime(date);
			} catch (ParseException e) {
				e.printStackTrace();
				mBirthText.setText(String.format(getString(R.string.setting_birth), ""));
			} 
        }
        
        // These seed the first DatePickerDialog. onPrepareDialog reapplies them each time the
        // dialog is shown.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
		// The listener keeps the nickname label current when the "nick_name" key changes while
		// this activity exists, for example after returning from UserNickActivity.
		spf = this.getSharedPreferences("swear_info", MODE_PRIVATE);
		spf.registerOnSharedPreferenceChangeListener(listener);
	}
	
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// Unregistering here pairs with the registration in initMainLayout, so the listener stops
		// touching views of a destroyed activity.
		spf.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	
	
	  /**
     * 头像、性别、生日选择弹窗
     */
    @Override
	protected Dialog onCreateDialog(int id) {
    	
        // Called once per id by showDialog. The returned dialog is cached and reused, so per-show
        // state belongs in onPrepareDialog.
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch(id) {
        case HEAD_DIALOG:
        	builder = new AlertDialog.Builder(this);
        	
        	builder.setItems(R.array.choose_photo, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													// Item 0 starts the camera with request code 1. Item
													// 1 opens the image picker with request code 0.
													// onActivityResult branches on these codes.
													if(which == 0)
													{
														Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);							
														startActivityForResult(intent, 1);
													}else if(which == 1)
													{
														Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
														intent.setType("image/*");  
														startActivityForResult(intent,0);
														
													}
												}
											});
        	
            dialog = builder.create();
            break;
        case SEX_DIALOG:
        	builder = new AlertDialog.Builder(this);
            
            
            builder.setItems(R.array.choose_sex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only items 0 and 1 set sexNum. Any other index leaves the previous value,
					// which is still sent.
					switch(which)
					{
						case 0://男
							mSexText.setText(String.format(getString(R.string.setting_sex), getString(R.string.male)));
							sexNum = "1";
							break;
						case 1://女
							mSexText.setText(String.format(getString(R.string.setting_sex), getString(R.string.female)));
							sexNum = "2";
							break;
					}
					
					// The local sex preference is updated only in onRequestResult, after the
					// server returns code 0.
					type = SEX_TYPE;
					httpRequest(UserInfoActivity.this, UserInfoActivity.this, "User-updateBasic", Preferences.getSessionId(UserInfoActivity.this), getString(R.string.updating_user_info), "", sexNum);
				}
			});
            
            dialog = builder.create();
            break;
        case BIRTH_DIALOG:
        	
        	// Seeded from mYear/mMonth/mDay. Because the dialog is cached, later shows rely on
        	// onPrepareDialog to refresh the date.
        	dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        	
        	break;
			
        default:
            break;
        }
        return dialog;
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        	case BIRTH_DIALOG:
        		 ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
                 break;
			default:
				break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// -1 is Activity.RESULT_OK, so cancelled picks, captures or crops are ignored.
    	if (resultCode == -1) {
    		Bitmap mBitmap = null;
            switch (requestCode) {
            case 0:
            	// The gallery result carries the image URI directly. Cropping starts only when
            	// Utils.isSdcardExit reports storage, otherwise a toast asks for an SD card.
            	mPhotoUri = data.getData();
            	if(Utils.isSdcardExit())
	             {	            		
            		 doCrop();	 
	             }else
	             {
	            	 Utils.showCustomToast(UserInfoActivity.this, getString(R.string.please_enter_sdcard));
	             }	            
				break;
			
            case 1:            	
    			// The camera returns only a small bitmap in the "data" extra. It is stored through
    			// Utils.insertImage under a millisecond-timestamp name, and the returned string
    			// becomes the URI to crop.
    			mBitmap = (Bitmap) data.getParcelableExtra("data");
    			
    			mPhotoUri = Uri.parse(Utils.insertImage(mBitmap, System.currentTimeMillis()+".jpg", UserInfoActivity.this));
    			
	    			if(Utils.isSdcardExit())
		            {	            		
		       		 	doCrop();
		       		 	
		            }else
		            {
		           	 Utils.showCustomToast(UserInfoActivity.this, getString(R.string.please_enter_sdcard));
		            }		            	             
    			
            	break;
    		case 2:
    			// Request 2 is the crop result written to path1 by doCrop. FileUtils.resizeBitmap
    			// is given path2 as a second path, and its returned path is what gets uploaded.
    			String path1 = "/mnt/sdcard/temp.jpg";
    			String path2 = Environment.getExternalStorageDirectory() + "/bftemp.jpg";
    			String path = FileUtils.resizeBitmap(UserInfoActivity.this, path1, path2);    			
    			
				// Two uploads of the same file start, with actions "upload" and "userAvatar". Each
				// one that succeeds posts to mHandler, which sends its own avatar update request.
				new UploadTask().execute("upload", Preferences.getSdid(this), path);				
				new UploadTask().execute("userAvatar", Preferences.getSdid(this), path);				
				
				
    			break;
					
    		default:
    			break;						
    	}
    	}
    }
    
	/**
	 * Asks CropImageActivity for a square 200x200 crop of mPhotoUri. The result comes back as
	 * request code 2.
	 */
	private void doCrop() {
		Intent intent = new Intent(UserInfoActivity.this, CropImageActivity.class);
		intent.setType("image/*");                
		intent.setData(mPhotoUri);                
		intent.putExtra("outputX", 200);              
		intent.putExtra("outputY", 200);                
		intent.putExtra("aspectX", 1);                
		intent.putExtra("aspectY", 1);                
		intent.putExtra("scale", true);                
		// This file path must match path1 read back in onActivityResult case 2.
		intent.putExtra("output", Uri.fromFile(new File("/mnt/sdcard/temp.jpg")));

		startActivityForResult(intent, 2);
	}
	
	/**
	 * Set by the date listener and saved to Preferences only when the birthday update succeeds.
	 */
	String birthDate;
    @Override
    public void onRequestResult(String activity, int code, String result) {
    	super.onRequestResult(activity, code, result);   	
    	// Results are compared with this instance's toString(), so only responses tagged with this
    	// activity are handled here.
    	if(activity.contentEquals(this.toString()))
    	{
    		try {
				JSONObject jsonObject = new JSONObject(result);				
				int resultCode = jsonObject.getInt("code");
				if(resultCode == 0)
				{
					// 0 is IMAGE_TYPE. After a successful avatar update, the "avatar_50" URL from
					// "data" is stored and loaded into the head view without a placeholder.
					if(type == 0)
					{
						JSONObject jsonData = jsonObject.optJSONObject("data");
						String url = jsonData.optString("avatar_50");
						Preferences.updateImageUrl(this, url);
						
						AQuery aq = new AQuery(mHeadImage);
						aq.recycle(mHeadImage);
						aq.id(mHeadImage).image(url, true, true, 70, 0, new BitmapAjaxCallback() {
						        @Override
						        protected void callback(String url, ImageView iv, Bitmap bm,
										AjaxStatus status) {
						        	
						        	// A null bitmap means the load failed, so the current image
						        	// stays.
						        	if (bm == null) {
						        		return;
						        	}
						        	// Rounds the corners: an opaque round rect with a 10 px radius
						        	// is drawn, then SRC_IN keeps bitmap pixels only inside it,
						        	// leaving the corners transparent.
						        	Bitmap output = Bitmap.createBitmap(
						        			bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
						        	Canvas canvas = new Canvas(output);
						        	
						        	 Paint paint = new Paint();
						        	 final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
								     final RectF rectF = new RectF(rect);
								     final float roundPx = 10;                                                                                                                                                                                                                                              
								     paint.setAntiAlias(true);
								     canvas.drawARGB(0, 0, 0, 0);
								     paint.setColor(0xff424242);
								     canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
								     paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
								     canvas.drawBitmap(bm, rect, rect, paint);
								     iv.setImageBitmap(output);
								}
						    });
						
						
						
						
					}else if(type == SEX_TYPE)
					{
						Preferences.updateSexNum(this, sexNum);
					}else if(type == BIRTH_TYPE)
					{
						Preferences.saveBirth(UserInfoActivity.this, birthDate);
					}
					
					// Shown for every code-0 result, whichever type was pending.
					Utils.showCustomToast(UserInfoActivity.this, getString(R.string.update_user_succ));
				}else {
					// A non-zero code shows the server's "data" text as the message.
					String data = jsonObject.optString("data");
					Utils.showCustomToast(UserInfoActivity.this, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    	}
    }
    
    
    /**
     * Runs ConnectionHelper.httpUpload off the main thread. params must be action, sdid and file
     * path, in that order.
     */
    public class UploadTask extends AsyncTask<String, Integer, String>{
    	@Override
    	protected String doInBackground(String... params) {
    		ConnectionHelper conn = ConnectionHelper.getInstance();
    		return conn.httpUpload(UserInfoActivity.this, params[0], params[1], params[2]);
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {			
    		// Closes the progress dialog held in toast, if it is showing, before reading the
    		// result.
    		if (null != toast && toast.isShowing()) {
                toast.dismiss();
            }
    		
    		JSONObject jsonObject;
			try {
				// A body that is not JSON, or lacks "code", lands in the catch and shows the
				// upload-failed toast.
				jsonObject = new JSONObject(result);
				int code = jsonObject.getInt("code");
				
	    		if(code == 0)
	    		{
	    			// Success hands off to mHandler on the main thread, which starts the profile
	    			// update that records the new avatar.
	    			mHandler.sendMessage(mHandler.obtainMessage());
	    			
	    		}else {
	    			String data = jsonObject.optString("data");
	    			Utils.showCustomToast(UserInfoActivity.this, data);
	    		}
			} catch (JSONException e) {
				Utils.showCustomToast(UserInfoActivity.this, getString(R.string.upload_image_fail));
			}
    		
    		super.onPostExecute(result);
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// The dialog shown here is dismissed in onPostExecute.
    		tipsDialog(UserInfoActivity.this,  getString(R.string.uploading_image), false); 
    	}	
    	
    }
    
    private Handler mHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		// Sets IMAGE_TYPE so onRequestResult reads the returned avatar URL. The trailing "1"
    		// is the only non-empty field in this request.
    		type = IMAGE_TYPE;
    		httpRequest(UserInfoActivity.this, UserInfoActivity.this, "User-updateBasic", Preferences.getSessionId(UserInfoActivity.this), "", "", "", "", "1");
    	}
    };
    
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			
			switch (btnId) {
			
			case R.id.top_left_btn:
				finish();
				// Plays the slide-right animation as the screen closes.
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				
				break;
			case R.id.setting_head_layout:
				showDialog(HEAD_DIALOG);
				break;
			case R.id.user_name_layout:
				// The nickname is edited in UserNickActivity. The label here is refreshed through
				// the preference listener, not through an activity result.
				Intent intent = new Intent(UserInfoActivity.this, UserNickActivity.class);
				startActivity(intent);
				break;
			case R.id.user_sex_layout:
				showDialog(SEX_DIALOG);
				break;
			case R.id.user_birth_layout:
	
				showDialog(BIRTH_DIALOG);
				break;
			default:
				break;
				
			}
		}
	};
	private android.content.SharedPreferences.OnSharedPreferenceChangeListener listener = new android.content.SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
					String key) {
				// Only the "nick_name" key is handled, and the new value is read back through
				// Preferences.getNickName.
				if(key.equals("nick_name"))
				{
					mNameText.setText(String.format(getString(R.string.setting_nick), Preferences.getNickName(UserInfoActivity.this)));	
				}
			}
		};
		
	    @Override
	    public void onResume() {
	        super.onResume();
	        // Pairs with onPause so MobclickAgent sees when this screen becomes visible and when
	        // it stops.
	        MobclickAgent.onResume(this);
	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	        MobclickAgent.onPause(this);
	    }
}
