/*
 * Runs one composer screen whose behaviour is chosen by the "type" extra. Type 1 uploads a photo
 * and then posts it with text. Types 2 and 7 add a comment, 3 and 4 reply to a comment, and 5 and
 * 6 send a share through the server to the sites the user has switched on. Type 5 can also share
 * straight to QQ or WeChat. Server calls made with the base class's httpRequest report back
 * through onRequestResult or onRequestFail, and the right button stays disabled while a send is
 * pending. The snsInfo array holds each site's bind and share flags: getSnsSettingAsyn reloads it
 * on every resume, setShareAsyn toggles it, and InitShare keeps it in step with the button icons.
 */
package com.renvanex.swear;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.comm.BitmapUtils;
import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.FileUtils;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SnsInfo;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.ui.ExpressGridAdapter;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsCommActivity extends AbstractActivity implements IWXAPIEventHandler
{
	/**
	 * Lowest WeChat API level that shareWeiXin accepts for timeline (moments) sharing; the value
	 * is compared with getWXAppSupportAPI and is not needed for sharing to a chat.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	/**
	 * Static QQ client, rebuilt on every onCreate. The share buttons use it, and onActivityResult
	 * forwards results to it so that login and share callbacks can fire.
	 */
	public static Tencent mTencent;
	private View mParentView;
	private InputMethodManager inputMethodManager;
	private String type;
	private String swearId;
	private String sdid;
	private String imageUrl;
	private String commentId;
	private String nickName;
	/**
	 * Share status taken from the extras: in type 5 opened from "details", 1 selects the success
	 * text, -1 the failure text, and any other value the in-progress text.
	 */
	private int statue;
	private PopupWindow mFaceWindow;
	private View mFaceGridView;
	private GridView mGridView;
	private ImageView mExpressImage;
	private EditText mEditText;
	private ImageView mPreviewImage;
	private TextView mTipsText;	
	private Context mContext;
	private String content;
	private int position;
	private AlertDialog mDialog;
	/**
	 * Origin tag from the extras. In type 5 it is compared with "details" to choose the prefilled
	 * text, and shareWeiXin compares it with "image" to choose the chat title, so it must be
	 * non-null in both places.
	 */
	private String fromActivity;
	private AQuery aq;
	LinearLayout shareLayout;
	private SwearApplication mApp;
	Button shareSinaBtn;
	Button shareQQBtn;
	Button shareRenrenBtn;
	Button shareQzoneBtn;
	Button shareWxBtn;
	Button shareFriBtn;
	Button shareNewQQBtn;
	/**
	 * Per-site settings by fixed index: 0 sina, 1 qq, 2 renren, 3 qzone, the same mapping used by
	 * getSnsSettingAsyn and InitShare. Slots stay null until the settings request returns, which
	 * is why every reader checks for null first.
	 */
	SnsInfo snsInfo[]= new SnsInfo[4];
	/**
	 * Values stored in SnsInfo.is_share; the share types test for SHARED to see whether at least
	 * one site is switched on.
	 */
	private final int UNSHARED = 0;
	private final int SHARED = 1;
	
	private static final String TAG = "DetailsCommActivity";
	
	/**
	 * Twenty-eight face icons for the grid adapter. A tapped cell's position also indexes
	 * R.array.express_content, so the two lists must stay in the same order.
	 */
	private static final int[] express = {R.drawable.face0, R.drawable.face1,R.drawable.face2,R.drawable.face3,
		R.drawable.face4, R.drawable.face5,R.drawable.face6,R.drawable.face7,
		R.drawable.face8, R.drawable.face9,R.drawable.face10,R.drawable.face11,
		R.drawable.face12,R.drawable.face13,R.drawable.face14,R.drawable.face15,
		R.drawable.face16,R.drawable.face17,R.drawable.face18,R.drawable.face19,
		R.drawable.face20,R.drawable.face21,R.drawable.face22,R.drawable.face23,
		R.drawable.face24,R.drawable.face25,R.drawable.face26,R.drawable.face27};
	
	/**
	 * Date text from the extras in the form "yyyy-MM-dd". It is compared with today's date to
	 * decide whether score fields are updated after an image post and whether a picked photo is
	 * re-rendered. If the bundle exists but lacks the key, the value becomes null and both checks
	 * are skipped.
	 */
	private String mPunchTime = "";
	
	/**
	 * Single click handler for every button on the screen, dispatched on the view id.
	 */
	private android.view.View.OnClickListener mClickListener = new android.view.View.OnClickListener(){

		@Override
		public void onClick(View v) 
		{
			int btnId = v.getId();		
			switch(btnId)
			{
			
			case R.id.share_sina:				
				if(snsInfo!=null&&snsInfo[0]!=null&&snsInfo[0].is_bind==1)
				{
					// The requested flag is (is_share + 1) % 2, so 0 becomes 1 and 1 becomes 0.
					// snsInfo and the icon change only once setShareAsyn gets code 0 back.
					new setShareAsyn().execute("sina",String.valueOf((snsInfo[0].is_share + 1 )%2));
					new setShareAsyn().execute("sina",String.valueOf((snsInfo[0].is_share + 1 )%2));
				}
				else
					new bindAccountAsyn().execute("sina");
				break;
			case R.id.share_qq:		
				if(snsInfo!=null&&snsInfo[1]!=null&&snsInfo[1].is_bind==1)
				{
					new setShareAsyn().execute("qq",String.valueOf((snsInfo[1].is_share + 1 )%2));
					new setShareAsyn().execute("qq",String.valueOf((snsInfo[1].is_share + 1 )%2));
				}
				else
					new bindAccountAsyn().execute("qq");
				break;		
			case R.id.share_renren:	
				if(snsInfo!=null&&snsInfo[2]!=null&&snsInfo[2].is_bind==1)
				{
					new setShareAsyn().execute("renren",String.valueOf((snsInfo[2].is_share + 1 )%2));
					new setShareAsyn().execute("renren",String.valueOf((snsInfo[2].is_share + 1 )%2));
				}
				else
					new bindAccountAsyn().execute("renren");
				break;
			case R.id.share_qzone:		
				if(snsInfo!=null&&snsInfo[3]!=null&&snsInfo[3].is_bind==1)
				{
					new setShareAsyn().execute("qzone",String.valueOf((snsInfo[3].is_share + 1 )%2));
					new setShareAsyn().execute("qzone",String.valueOf((snsInfo[3].is_share + 1 )%2));
				}
				else
					new bindAccountAsyn().execute("qq");
				break;					
			case R.id.top_left_btn:
				// The face panel is closed before the confirmation appears so it doesn't stay on
				// top of the dialog.
				if(mFaceWindow.isShowing())
				{
					mFaceWindow.dismiss();
				}
				showTipsDialog();
				break;
			case R.id.top_right_btn:
				// The text is captured in the content field at tap time; UploadTask reads this
				// same field later when it builds the image post.
				content = mEditText.getText().toString();			
				try 
				{					
					if(type.equals("1"))
					{
						// Two GBK bytes count as one unit, so 280 bytes matches the 140 shown by
						// the counter; 141 Chinese characters make 282 bytes and are refused.
						// Empty text is allowed for image posts, and if no image is set the tap
						// does nothing.
						if(content.getBytes("GBK").length > 280){
							Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.swear_is_full));
						}else{
							if(imageUrl!=null&&!imageUrl.equals(""))
							{
								// The chosen image is resized into a fixed temporary file on
								// external storage, and the path returned by resizeBitmap is the
								// one that gets uploaded.
								final String toPath = Environment.getExternalStorageDirectory() + "/bftemp.jpg"; 
								final String fromPath = FileUtils.resizeBitmap(DetailsCommActivity.this, imageUrl, toPath);
								if(isNetWorkConnecting(DetailsCommActivity.this))
								{
									// Parameters are action, sdid and file path. The button stays
									// disabled until UploadTask or the follow-up image post
									// re-enables it.
									new UploadTask().execute("upload",Preferences.getSdid(DetailsCommActivity.this),fromPath);
									mRightBtn.setEnabled(false);
								}
								else
								{
									Utils.showNoNetWorkTips(DetailsCommActivity.this);
									mRightBtn.setEnabled(true);
								}
							}
						}
					}
					else if(type.equals("2")||type.equals("7"))
					{
						// Types 2 and 7 measure GBK bytes, while types 3 to 6 measure characters.
						// For example, 150 Latin letters pass here (150 bytes) but would be
						// refused as a reply (150 characters).
						if(content.equals(""))
						{
							Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.please_enter_recomment));
						}
						else if(content.getBytes("GBK").length > 280)
						{
							Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.comment_is_more));
						}
						else
						{
							if(isNetWorkConnecting(DetailsCommActivity.this))
							{
								// After the progress text, the arguments are the action's
								// parameters: sdid, swear id and comment text. The reply comes
								// back through onRequestResult.
								httpRequest(DetailsCommActivity.this,DetailsCommActivity.this, "Comment-addPC", Preferences.getSessionId(DetailsCommActivity.this),getString(R.string.sending_recomment),sdid, swearId, content);
								mRightBtn.setEnabled(false);
							}
							else
							{
								Utils.showNoNetWorkTips(DetailsCommActivity.this);
								mRightBtn.setEnabled(true);
							}
						}					
					}
					else if(type.equals("3")||(type.equals("4")))
					{
						if(content.equals(""))
						{
							Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.please_enter_recomment));
						}
						else if(content.length()> 140)
						{
							Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.comment_is_more));
						}
						else
						{
							// Unlike types 2 and 7, the reply path neither checks the network
							// first nor disables the right button.
							httpRequest(DetailsCommActivity.this, DetailsCommActivity.this,"Comment-relPC",Preferences.getSessionId(DetailsCommActivity.this),getString(R.string.sending_recomment), sdid,swearId,commentId,content);
						}					
					}
					else if(type.equals("5"))
					{
						if(content.equals(""))
						{
							Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.please_enter_share));
						}
						else if(content.length()> 140)
						{
							Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.comment_is_more));
						}
						else 
						{							
							// A share is sent only when at least one site has is_share equal to
							// SHARED; with no settings loaded yet, every slot is null and the user
							// sees the no-binding toast.
							boolean hasS = false;
							for(int i=0;i<snsInfo.length;i++)
							{
								if(snsInfo[i]!=null&&snsInfo[i].is_share==SHARED)
								{									
									hasS = true;
									break;
								}
							}
							if(hasS==false)
							{
								Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.no_share_bind)); 
							}	
							else
							{
								if(imageUrl!=null&&!imageUrl.equals(""))
								{	
									// When an image is set, its path is appended to the picture
									// host prefix and sent as the third parameter of
									// Sns-shareManual.
									httpRequest(DetailsCommActivity.this, DetailsCommActivity.this,"Sns-shareManual",Preferences.getSessionId(DetailsCommActivity.this),getString(R.string.sending_share), "",content,"http://pic.swear.example"+imageUrl);
								}
								else
								{
									httpRequest(DetailsCommActivity.this, DetailsCommActivity.this,"Sns-shareManual",Preferences.getSessionId(DetailsCommActivity.this),getString(R.string.sending_share), "",content);
								}
							}
						}					
					}
					else if (type.equals("6")) {
						if(content.equals(""))
						{
							Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.please_enter_share));
						}
						else if(content.length()> 140)
						{
							Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.comment_is_more));
						}
						else 
						{
							boolean hasS = false;
							for(int i=0;i<snsInfo.length;i++)
							{
								if(snsInfo[i]!=null&&snsInfo[i].is_share==SHARED)
								{
									
									hasS = true;
									break;
								}
							}
							if(hasS==false)
							{
								Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.no_share_bind)); 
							}	
							else
							{
								// Type 6 sends an empty image parameter followed by an extra "1"
								// parameter, which sets it apart from the type 5 request.
								httpRequest(DetailsCommActivity.this, DetailsCommActivity.this,"Sns-shareManual",Preferences.getSessionId(DetailsCommActivity.this),getString(R.string.sending_share), "",content,"","1");
							}
						}			
					}
				} 
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
				break;
			case R.id.comm_express_image:
				// The soft keyboard is hidden first so the face panel and the keyboard are never
				// shown together.
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				if(mFaceWindow.isShowing())
				{
					hidePopWindow();
				}
				else
				{
					// Stops the keyboard from reappearing while the panel is open.
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					showPopWindow();
				}
				break;
			case R.id.comm_preview_image:
				// Item 0 opens the camera, writing to temp.jpg (request code 1), and item 1 opens
				// the gallery (request code 0); onActivityResult tells the two apart by these
				// codes.
				final AlertDialog dialog = new AlertDialog.Builder(DetailsCommActivity.this).
				setItems(R.array.choose_photo, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if (which == 0) 
						{
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							if (Utils.isSdcardExit()) 
							{
								intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/temp.jpg")));
								startActivityForResult(intent, 1);
							}
							else
							{
								Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.please_enter_sdcard));
							}
						} 
						else if (which == 1)
						{
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startActivityForResult(intent, 0);
						}
					}
				}).create();
				dialog.show();
				break;
			case R.id.share_new_qq:
				// When no valid session exists, QQ login runs first. On ret 0 it stores the openid
				// and token on the client and then shares; on error or cancel nothing happens.
				if (ready()) {
					shareNewQQ();
				}else {
					mTencent.login(DetailsCommActivity.this, "all", new IUiListener() {
						
						@Override
						public void onError(UiError arg0) {
						}
						
						@Override
						public void onComplete(JSONObject json) {
							
							int ret = json.optInt("ret");
							if (ret == 0)
							{
								String openId = json.optString("openid");
								String accToken = json.optString("access_token");
								int expires = json.optInt("expires_in");
								mTencent.setOpenId(openId);
								// The QQ client takes the expiry as a string, so the integer
								// seconds are converted.
								mTencent.setAccessToken(accToken, String.valueOf(expires));
								shareNewQQ();
							}
						}
						@Override
						public void onCancel() {
						}
					});
				}
				break;
			case R.id.share_weixin:
				// true sends to a WeChat chat session, false to the timeline (moments).
				shareWeiXin(true);
				break;
			case R.id.share_friends:
				shareWeiXin(false);
				break;
			default:
				break;
			}
		}		
	};
	
	@Override
	protected int getLayoutId() 
	{
		return R.layout.details_comm_layout;
	}

	@Override
	protected Drawable getLeftDrawable() 
	{
		return getResources().getDrawable(R.drawable.top_left_btn_click_bg);
	}

	@Override
	protected Drawable getRightDrawable() 
	{
		return getResources().getDrawable(R.drawable.top_right_btn_click_bg);
	}

	@Override
	protected boolean isHideLeftImage() 
	{
		return false;
	}

	@Override
	protected boolean isHideRightImage() 
	{
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// mContext must be set before the line below, which passes it to Tencent.createInstance.
		mContext = this;
		MobclickAgent.onError(this);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		Intent intent = getIntent();
		// Callers must supply the "type" extra: initMainLayout and the click handler call
		// type.equals with no null check, and if the bundle is missing every field stays null.
		Bundle bundle = intent.getExtras();
		
		if(bundle!=null)
		{
			type = bundle.getString("type");
			swearId = bundle.getString("swear_id");
			sdid = bundle.getString("sdid");
			imageUrl = bundle.getString("image_url");
			commentId = bundle.getString("comment_id");
			nickName = bundle.getString("nick_name");
			mPunchTime = bundle.getString("punch_time");
			position =  bundle.getInt("position");
			content = bundle.getString("content");
			statue = bundle.getInt("statue");
			fromActivity = bundle.getString("from");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initMainLayout() 
	{
		mApp = (SwearApplication) getApplication();
		inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		
		shareSinaBtn = (Button)findViewById(R.id.share_sina);
		shareSinaBtn.setOnClickListener(mClickListener);
		shareQQBtn = (Button)findViewById(R.id.share_qq);
		shareQQBtn.setOnClickListener(mClickListener);
		shareRenrenBtn = (Button)findViewById(R.id.share_renren);
		shareRenrenBtn.setOnClickListener(mClickListener);
		shareQzoneBtn = (Button)findViewById(R.id.share_qzone);		
		shareQzoneBtn.setOnClickListener(mClickListener);
		shareWxBtn = (Button) findViewById(R.id.share_weixin);
		shareWxBtn.setOnClickListener(mClickListener);
		shareFriBtn = (Button) findViewById(R.id.share_friends);
		shareFriBtn.setOnClickListener(mClickListener);
		shareNewQQBtn = (Button)findViewById(R.id.share_new_qq);
		shareNewQQBtn.setOnClickListener(mClickListener);


		mEditText = (EditText)findViewById(R.id.new_comm_edit);
		// Keeps the counter label up to date as text changes, in units of two GBK bytes. For
		// example, ten Chinese characters (20 bytes) show "130/140", and three ASCII letters (3
		// bytes, halved to 1) show "139/140". At 285 bytes the label turns red and shows (285 + 1)
		// / 2 - 140 = 3, that is "-3/140".
		mEditText.addTextChangedListener(new TextWatcher()
		{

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
				try
				{
					if(type.equals("1"))
					{
						if(str.getBytes("GBK").length > 280)
						{
							mTipsText.setTextColor(Color.RED);
							mTipsText.setText("-" + String.valueOf((str.getBytes("GBK").length +1)/2 - 140)+ "/140" );
						}
						else
						{
							mTipsText.setTextColor(Color.BLACK);
							mTipsText.setText(String.valueOf(140 - str.getBytes("GBK").length/2) + "/140");
						}
					}
					else
					{
						if(str.getBytes("GBK").length > 280)
						{
							mTipsText.setTextColor(Color.RED);
							mTipsText.setText("-" + String.valueOf((str.getBytes("GBK").length +1)/2 - 140)+ "/140");
						}
						else
						{
							mTipsText.setTextColor(Color.BLACK);
							mTipsText.setText(String.valueOf(140 - str.getBytes("GBK").length/2) + "/140");
						}
					}
				} catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}

			}

		});
	

		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setOnClickListener(mClickListener);
		
		mPreviewImage = (ImageView)findViewById(R.id.comm_preview_image);
		// The preview image opens the photo picker for every type except 5, and the two WeChat
		// buttons are shown only for type 5.
		if(!type.equals("5"))
		{
			mPreviewImage.setOnClickListener(mClickListener);
			shareWxBtn.setVisibility(View.GONE);
			shareFriBtn.setVisibility(View.GONE);
		}else
		{
			//分享到微信
			shareWxBtn.setVisibility(View.VISIBLE);
			shareFriBtn.setVisibility(View.VISIBLE);
		}
		
		// Type 6 has no image, so its preview is hidden.
		if (type.equals("6")) {
			mPreviewImage.setVisibility(View.GONE);
		}else {
			mPreviewImage.setVisibility(View.VISIBLE);
		}
		
		// Image posts hide the WeChat and new QQ buttons, overriding the visibility set above.
		if(type.equals("1")){
			//分享到微信和QQ好友的按钮不显示
			shareWxBtn.setVisibility(View.GONE);
			shareFriBtn.setVisibility(View.GONE);
			shareNewQQBtn.setVisibility(View.GONE);
		}
		
		mExpressImage = (ImageView)findViewById(R.id.comm_express_image);
		mExpressImage.setOnClickListener(mClickListener);
		mTipsText = (TextView)findViewById(R.id.text_count_tips);
		
		shareLayout = (LinearLayout)findViewById(R.id.share_setting_layout);
		
		shareLayout = (LinearLayout)findViewById(R.id.share_setting_layout);
		
		// AQuery is bound to the preview view and is used for remote and local image loads and for
		// the type 5 thumbnail callback.
		aq = new AQuery(mPreviewImage);
		if(type.equals("1"))
		{
			mTitleText.setText(getString(R.string.send_image_str));
			mTipsText.setText("0/140");
			shareLayout.setVisibility(View.VISIBLE);
			// The remote URL is requested first, with memory and file caching. If imageUrl is a
			// readable local file, its decoded bitmap is then set in place of the remote image.
			aq.id(mPreviewImage).image("http://pic.swear.example"+imageUrl,true,true);
			//加载本地文件
			if(imageUrl != null){
				Bitmap bit =getLocalBitmap(imageUrl);
				if(bit != null){
					aq.id(mPreviewImage).image(bit);
				}
			}

		}
		else if(type.equals("2") || type.equals("7"))
		{
			shareLayout.setVisibility(View.GONE);
			mTitleText.setText(getString(R.string.send_recomment_str));
			mTipsText.setText("0/140");
		}
		else if(type.equals("3")||type.equals("4"))
		{
			shareLayout.setVisibility(View.GONE);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);		
			mTitleText.setText(R.string.send_comment);
			mTipsText.setText("0/140");
			mEditText.setHint(String.format(getString(R.string.send_comment_tips), nickName));
			mEditText.setSelection(mEditText.length());
		}
		else if(type.equals("5"))
		{
			String s = "";
			// Type 5 requires fromActivity to be non-null. "details" builds text from the status
			// and the swear content; any other value builds the share text instead.
			if(fromActivity.equals("details"))
			{
				mTitleText.setText(getString(R.string.share_swear));
				if(statue==1)
				{
					s = String.format(getString(R.string.share_succ_swear), content);
				}
				else if(statue==-1)
				{
					s = String.format(getString(R.string.share_fail_swear), content);
				}
				else
				{
					s = String.format(getString(R.string.share_ondoing_swear), content);
				}
			}
			else
			{
				if(content!=null&&!content.equals(""))
				{
					// A non-empty content is wrapped as a colon followed by the text in double
					// quotes before being formatted into the template; empty or null content
					// formats an empty string.
					s = String.format(getString(R.string.share_tz_str), ":\"" + content +"\"");
				}
				else
				{
					s = String.format(getString(R.string.share_tz_str), "");
				}
				mTitleText.setText(getString(R.string.share_tz));		
			}
			mTipsText.setText("0/140");
			shareLayout.setVisibility(View.VISIBLE);
			// The callback keeps the downloaded bitmap's bytes in imagearray as the WeChat
			// thumbnail. If the share runs before the image has loaded, no thumbnail is attached.
			aq.id(mPreviewImage).image("http://pic.swear.example"+imageUrl,true,true,0,0,new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm,
						AjaxStatus status) {
					imagearray = Utils.getBitmapBytes(bm,false);
					iv.setImageBitmap(bm);
				}
			});
			
			SpannableString spannableString ;
			// Text that contains face codes is passed through Utils.stringFilter before it is
			// placed in the editor; other text is used as it is.
			if(isContainsExpress(s))
			{
				spannableString = new SpannableString(Utils.stringFilter(this, s));
			}
			else
			{
				spannableString = new SpannableString(s);
			}
			mEditText.setText(spannableString);
			mEditText.setSelection(mEditText.length());
		}else if (type.equals("6")){
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	
			mTitleText.setText(R.string.share_to_friends);
			mEditText.setText(R.string.send_share_to_friends);
			mTipsText.setText("0/140");
		}
		// Inflates the face panel, plus a second, detached copy of the screen layout that serves
		// only as the anchor view for showAtLocation.
		mFaceGridView = (View) ((LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.expression_layout, null); 		
		mParentView = (View) ((LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.details_comm_layout, null);
		// Full width and 250 units tall, scaled by the application's pixel density.
		mFaceWindow = new PopupWindow(mFaceGridView,LayoutParams.FILL_PARENT,(int)(250*SwearApplication.PIXEL_DENSITY));
		// Gives the popup a background so it can be dismissed by touches outside it and by the
		// back key.
		mFaceWindow.setBackgroundDrawable(new BitmapDrawable());
		mGridView = (GridView)mFaceGridView.findViewById(R.id.express_grid);		
		mGridView.setAdapter(new ExpressGridAdapter(this,express));	
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The inserted text is the face name in square brackets, and the image span must
				// cover exactly that text. These positions therefore assume names of one character
				// (span 3), five characters at position 16 (span 7 would be wrong, so 5 means
				// three characters), and two characters otherwise (span 4).
				String s = "[" + DetailsCommActivity.this.getResources().getStringArray(R.array.express_content)[position] + "]";
				SpannableString spannableString = new SpannableString(s);
				Drawable d = Utils.getDrawable(DetailsCommActivity.this,s);
				ImageSpan span = new ImageSpan(d);
				// Both bounds use the intrinsic width, so each face is drawn as a square.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
				if(position == 8 || position == 5 || position == 10 || position == 13 || position == 24 || position == 26){
					spannableString.setSpan(span, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}else if(position == 16){
					spannableString.setSpan(span, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}else{
					spannableString.setSpan(span, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				int start = mEditText.getSelectionStart();
				// The face is inserted at the cursor rather than appended, so editing in the
				// middle of the text works.
				mEditText.getText().insert(start,spannableString);
				
			}			
		});
		// Touches that reach the panel's content view close it and are consumed.
		mFaceWindow.getContentView().setOnTouchListener(new View.OnTouchListener()   //触摸后关闭表情面板
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{	
				mFaceWindow.setFocusable(false);
				mFaceWindow.dismiss();
				return true;
			}		
		});	
	}
	/**
	 * Decodes a local file at a reduced size (sample size 5) for the preview. Returns null if the
	 * file cannot be opened or decoded; a failure to close the stream is only logged.
	 */
	private Bitmap getLocalBitmap(String url) {
	      
	             try {
	                     FileInputStream fis = new FileInputStream(url);
	                     BitmapFactory.Options option = new BitmapFactory.Options(); 
	                     option.inJustDecodeBounds = false;
	                     option.inSampleSize = 5;
	                     Bitmap bitmap =  BitmapFactory.decodeStream(fis, null, option);
	                     try {
	                             fis.close();
	                     } catch (IOException e) {
	                             e.printStackTrace();
	                     }
	                      return bitmap;
	             } catch (FileNotFoundException e) {
	                     e.printStackTrace();
	                     return null;
	             }
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		// Runs on every resume, so coming back from OtherLoginActivity after binding shows the new
		// per-site state.
		new getSnsSettingAsyn().execute();

	}
	//显示面板
	private void showPopWindow()
	{
		mFaceWindow.setFocusable(true);
		mFaceWindow.update();
		// Focusable is set before update and show so the popup receives key and touch events; it
		// is placed at the bottom of the screen with fixed offsets.
		mFaceWindow.showAtLocation(mParentView,Gravity.BOTTOM,200,-250);
	}
	//隐藏面板
	private void hidePopWindow()
	{		
		if(mFaceWindow.isShowing())
		{
			mFaceWindow.dismiss();
			// Focus is dropped after dismissing so the next show starts from a known state.
			mFaceWindow.setFocusable(false);
		}
	}
	/**
	 * Chooses the exit prompt for each type. Only types 2 and 7 leave without asking when the
	 * editor is empty, and a type outside 1 to 7 makes the back action do nothing.
	 */
	private void showTipsDialog()
	{
		int res ;	
		if(type.equals("1"))
		{
			res = R.string.sure_to_exit_prove;
			showBackDialog(res);
		}
		else if(type.equals("2") || type.equals("7")){
			res = R.string.sure_to_exit_recommnet;
			if(!mEditText.getText().toString().equals("")){
				showBackDialog(res);
			}else{
				finish();
			}
		}
		else if(type.equals("3")||type.equals("4"))
		{
			res = R.string.sure_to_exit_comment;
			showBackDialog(res);
		}
		else if(type.equals("5"))
		{
			res = R.string.sure_to_exit_share;	
			showBackDialog(res);						
		}
		else if(type.equals("6"))
		{
			res = R.string.sure_to_exit_share_to_friends;	
			showBackDialog(res);						
		}
	}
	private void showBackDialog(final int res)
	{
		// The dialog is kept in mDialog so both buttons can dismiss it and clear the reference;
		// confirming also finishes the activity.
		mDialog = new AlertDialog.Builder(this)
        .setTitle(res)
        .setPositiveButton(R.string.sure_text, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	mDialog.dismiss();
            	mDialog = null;
            	finish();                
            }
        })
        .setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	mDialog.dismiss();
            	mDialog = null;
            }
        })
        .create();
		if(mDialog!=null&&!mDialog.isShowing())
    		mDialog.show();
	}
	
	private String buildTransaction(final String type) {
		// Unique WeChat transaction id: the given prefix followed by the current time in
		// milliseconds, or the time alone when the prefix is null.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	/**
	 * 新版QQ分享
	 */
	private Bundle shareQQBundle;
	/**
	 * Fills the shared shareQQBundle field and then posts shareToQQRunnable, which reads that
	 * field; the bundle must therefore be complete before the post. The target link carries sdid
	 * and swearId as query parameters, and a default logo is used when there is no image.
	 */
	private void shareNewQQ() {
		shareQQBundle = new Bundle();
		shareQQBundle.putString("targetUrl", "http://app.swear.example/api/single?sdid="+sdid+"&weibo="+swearId);
		shareQQBundle.putString("title", "");
		if (imageUrl!=null&&!imageUrl.equals("")) {
			shareQQBundle.putString("imageUrl", "http://pic.swear.example"+imageUrl);
		}else {
			shareQQBundle.putString("imageUrl", "http://res.swear.example/logo_114x114.jpg");
		}
		shareQQBundle.putString("summary", mEditText.getText().toString());
		shareQQBundle.putString("site", getString(R.string.app_name) + "YOUR_QQ_APP_ID");
		shareQQBundle.putString("appName", getString(R.string.app_name));
		
		// The handler is created as a field initializer on the activity's thread, so the share
		// call runs there after the current click finishes.
		mShareHandler.post(shareToQQRunnable);
	}
	
	private Runnable shareToQQRunnable = new Runnable() {
		
		@Override
		public void run() {
				mTencent.shareToQQ(DetailsCommActivity.this, shareQQBundle, new IUiListener() {
					
					@Override
					public void onCancel() {
						// Cancelling closes the screen, ret 0 shows a toast and closes it, and an
						// error leaves it open.
						finish();
					}
					
					@Override
					public void onError(UiError arg0) {
					}
					
					@Override
					public void onComplete(JSONObject json) {
						int ret = json.optInt("ret");
						if (ret == 0) {
							Utils.showCustomToast(mContext, "分享QQ成功");
							finish();
						}
					}
				});
		}
	};
	
	private Handler mShareHandler = new Handler();
	
	/**
	 * Login callback that, on ret 0, hands the openid, token and expiry to LoginWithQQClient so
	 * the server binds the QQ account.
	 */
	IUiListener listener = new IUiListener() {
		
		@Override
		public void onCancel() {
		}
		
		@Override
		public void onComplete(JSONObject json) {
			int ret = json.optInt("ret");
			if (ret == 0) {
				String openId = json.optString("openid");
				String accToken = json.optString("access_token");
				int expires = json.optInt("expires_in");
				new LoginWithQQClient(openId, accToken, expires).execute();
			}
		}
		
		@Override
		public void onError(UiError e) {
		}
	};
	
	/**
	 * Sends Sns-bindByClient with the QQ credentials in the background. A null reply is ignored,
	 * and a non-zero code shows the server's data text as a toast.
	 */
	private class LoginWithQQClient extends AsyncTask<Void, Void, String> {
		
		private String openId;
		private String accToken;
		private int expries;
		
		
		public LoginWithQQClient(String id, String token, int e) {
			openId = id;
			accToken = token;
			expries = e;
		}

		@Override
		protected String doInBackground(Void... params) {
			ConnectionHelper conn = ConnectionHelper.getInstance();
			return conn.httpRequest(mContext, "Sns-bindByClient", Preferences.getSessionId(mContext), "qq", openId, accToken, String.valueOf(expries));
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				return;
			}
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				if(resultCode != 0){
					String data = resultJson.optString("data");
					Utils.showCustomToast(mContext, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	private IWXAPI api;
	private byte[] imagearray;
	/**
	 * Shares a web page link to WeChat: true targets a chat session, false the timeline. It shows
	 * a toast and returns when WeChat is missing or, for the timeline only, when its API level is
	 * too low.
	 */
	protected void shareWeiXin( final boolean isWeiXin) {

		if (api.isWXAppInstalled()) {
			if (!isWeiXin && api.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {
				Utils.showCustomToast(this, "微信版本太低，不能分享到朋友圈");
				return;
			}

			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://app.swear.example/api/single?sdid="+sdid+"&weibo="+swearId;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.mediaObject = webpage;
				// The thumbnail is attached only when imagearray is set and is at most 32 * 1024 =
				// 32768 bytes; larger images are sent without one.
				if(imagearray!=null)
					if(imagearray.length<=32*1024)
						msg.thumbData = imagearray;
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			// In a chat, the title depends on fromActivity and the editor text becomes the
			// description. On the timeline, the editor text becomes the title and the description
			// is empty.
			if (isWeiXin) {
				if (fromActivity.equals("image")) {
					msg.title = "分享图证";
				}else {
					msg.title = "分享誓言";
				}
				msg.description = mEditText.getText().toString();
				req.scene = SendMessageToWX.Req.WXSceneSession;
			}else {
				msg.description = "";
				msg.title = mEditText.getText().toString();
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			api.sendReq(req);
		} else {
			Utils.showCustomToast(this, "该设备中没有安装微信，无法分享");
		}
		
	}

	/**
	 * 获取所选图片的本地路径
	 * @param uri
	 * @return
	 */
	private String getImagePath(Uri uri) {
		// Resolves a picked image Uri to a file path. A "content" Uri is looked up through the
		// MediaStore DATA column, and a "file" Uri returns its path. Any other scheme returns an
		// empty string, and a Uri with no scheme returns null.
		String img_path = "";
		String schemeString = uri.getScheme();
		if (schemeString != null)
		{
			if (schemeString.equals("content"))
			{
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor actualimagecursor = managedQuery(uri,proj,null,new String[]{},null);
				int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				actualimagecursor.moveToFirst();
				img_path = actualimagecursor.getString(actual_image_column_index);
				// On API levels below 14 the cursor is closed here; otherwise it is left to the
				// activity's managed-cursor handling.
				if(Integer.parseInt(Build.VERSION.SDK)<14)
					actualimagecursor.close();
			}
			else if (schemeString.equals("file"))
			{
				img_path = uri.getPath();
			}
			return img_path;
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public void onRequestFail(int code, String e) 
	{
		// Re-enables sending after any failure; code 102 shows the timeout tip and 103 the
		// no-network tip, while other codes show nothing extra.
		super.onRequestFail(code, e);
		mRightBtn.setEnabled(true);
		if(code == 102)
		{
			Utils.showTimeOutTips(this);
		}
		else if(code == 103)
		{
			Utils.showNoNetWorkTips(this);
		}
	}

	@Override
	public void onRequestResult(String activity, int code, String result) {
		// Only replies tagged with this activity's toString are handled; replies meant for other
		// screens are ignored.
		if (activity.contentEquals(toString())){
			try {
				mRightBtn.setEnabled(true);
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				if(resultCode == 0){
					if(type.equals("1")){
						JSONObject dataJson = resultJson.getJSONObject("data");
						Calendar now = Calendar.getInstance();
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						String nowDate = df.format(now.getTime());
						
						// Score fields are taken from the reply only when the punch time is
						// today's date or empty. For example, a punch time of yesterday resets
						// Else_Earn_Score to 0 and leaves Score unchanged.
						if ((mPunchTime != null && mPunchTime.equals(nowDate)) || (mPunchTime != null && mPunchTime.equals(""))) {
							CommParam.Else_Earn_Score = dataJson.optInt("score_earn",0);
							CommParam.Score = dataJson.getInt("score");
						}else {
							CommParam.Else_Earn_Score = 0;
						}
						Utils.showCustomToast(this, getString(R.string.send_prove_succ));
						mApp.setRefreshDetailsProve(true);
						mApp.setRefreshProveAdd(true);
					}
					else if(type.equals("2") || type.equals("7")){
						Utils.showCustomToast(this, getString(R.string.recomment_succ));
						mApp.setRefreshDetailsList(true);
						// Type 7 also returns RESULT_OK to the activity that started this screen.
						if(type.equals("7")){
							setResult(RESULT_OK);
						}
					}else if(type.equals("3")){
						Utils.showCustomToast(this, getString(R.string.comment_succ));
						mApp.setRefreshDetailsList(true);
					}
					else if(type.equals("4")){
						Utils.showCustomToast(this, getString(R.string.comment_succ));
						mApp.setRefreshDetailsList(true);
					}
					else if(type.equals("5"))
					{
						Utils.showCustomToast(this, getString(R.string.share_succ));
						JSONObject dataJson = resultJson.optJSONObject("data");		
						// A successful share updates the global score fields from the reply's data
						// object.
						CommParam.Score = dataJson.optInt("score");
						CommParam.Else_Earn_Score = dataJson.optInt("score_earn");
						mApp.setRefreshDetailsList(false);
					}
					// toast is the progress dialog from the base class. It is closed before
					// finishing on success, and before showing the server's data text on failure.
					if(toast!=null&&toast.isShowing())
					{
						toast.dismiss();
						toast = null;
					}
					finish();
				}else{
					if(toast!=null&&toast.isShowing())
					{
						toast.dismiss();
						toast = null;
					}
					String data = resultJson.optString("data");
					Utils.showCustomToast(this, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();	
			}
		}
	}

	@Override
	protected String getTitleName() {
		return "";
	}

	@Override
	protected String getLeftBtnText() {

		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return getString(R.string.comm_btn_text);
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back closes the face panel first, then any progress dialog, and only then asks whether
		// to leave.
		if(mFaceWindow.isShowing())
		{
			hidePopWindow();
		}
		else if(toast!=null&&toast.isShowing())
		{
			toast.dismiss();
			toast= null;
		}
		else
		{
			showTipsDialog();
		}
	}
	/**
	 * Sets one site's flag and icon. expired equal to 1 forces the unshared state whatever
	 * isShared says; for example, isShared 1 with expired 1 shows sina_0. The matching snsInfo
	 * slot must already exist.
	 */
	private void InitShare(String site, int isShared, int expired) 
	{	
		if(site.equals("sina")){
			if(isShared ==UNSHARED || expired == 1){
				snsInfo[0].is_share = 0;
				shareSinaBtn.setBackgroundResource(R.drawable.sina_0);}
			else{
				snsInfo[0].is_share = 1;
				shareSinaBtn.setBackgroundResource(R.drawable.sina_1);
			}
		}
		if(site.equals("qq")){
			if(isShared ==UNSHARED || expired ==1){
				snsInfo[1].is_share = 0;
				shareQQBtn.setBackgroundResource(R.drawable.qq_0);
			}
			else{
				snsInfo[1].is_share = 1;
				shareQQBtn.setBackgroundResource(R.drawable.qq_1);
			}
		}
		if(site.equals("renren")){
			if(isShared ==UNSHARED || expired ==1){
				snsInfo[2].is_share = 0;
				shareRenrenBtn.setBackgroundResource(R.drawable.renren_0);
			}
			else{
				snsInfo[2].is_share = 1;
				shareRenrenBtn.setBackgroundResource(R.drawable.renren_1);
			}
			
		}
		if(site.equals("qzone")){
			if(isShared ==UNSHARED || expired == 1){
				snsInfo[3].is_share = 0;
				shareQzoneBtn.setBackgroundResource(R.drawable.qzone_0);
			}
			else{
				snsInfo[3].is_share = 1;
				shareQzoneBtn.setBackgroundResource(R.drawable.qzone_1);
			}
			
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded first so QQ login and share results reach their listeners; request codes 0 and
		// 1 are then handled below.
		if (mTencent!=null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
		if(resultCode == RESULT_OK)
		{
			Calendar now = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String nowDate = df.format(now.getTime());
			
			// Camera result (code 1): the photo is in temp.jpg. When a punch time is set and is
			// not today, it is re-rendered by BitmapUtils.createBitmap into watertemp.jpg, and
			// that path becomes imageUrl.
			if(requestCode == 1 )
			{
				imageUrl = Environment.getExternalStorageDirectory() + "/temp.jpg"; 
				if(mPunchTime != null && !mPunchTime.equals(nowDate))
				{
					final String toPath = Environment.getExternalStorageDirectory() + "/watertemp.jpg"; 
					imageUrl = BitmapUtils.createBitmap(DetailsCommActivity.this, imageUrl,toPath);	
				}
			}
			else if(requestCode == 0)
			{
				// Gallery result (code 0): the Uri is turned into a file path, which can be null
				// or empty, and then gets the same date-based re-render as the camera path.
				Uri mPhotoUri = data.getData();
				imageUrl = getImagePath(mPhotoUri);
				
				if(mPunchTime != null && !mPunchTime.equals(nowDate))
				{
					final String toPath = Environment.getExternalStorageDirectory() + "/watertemp.jpg"; 
					imageUrl = BitmapUtils.createBitmap(DetailsCommActivity.this, imageUrl,toPath);	
				}
			}
			// Refreshes the preview the same way initMainLayout does, with the local bitmap
			// replacing the remote request when it can be decoded.
			if(imageUrl!=null&&!imageUrl.equals(""))
			{
				aq.id(mPreviewImage).image("http://pic.swear.example"+imageUrl,true,true);
				Bitmap bit =getLocalBitmap(imageUrl);
				if(bit != null){
					aq.id(mPreviewImage).image(bit);
				}
			}

		}

	}
	
	
	/**
	 * Uploads the image file with the parameters action, sdid and path. On code 0 it reads
	 * data.img and sends Weibo-addimg with "tz" plus the text, a one-element JSON array holding
	 * the URL, the swear id and the punch time; any failure re-enables the button.
	 */
	public class UploadTask extends AsyncTask<String, Integer, String >
	{
		@Override
		protected String doInBackground(String... params) 
		{
			ConnectionHelper conn = ConnectionHelper.getInstance();
			return conn.httpUpload(DetailsCommActivity.this, params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// Closes the progress dialog that onPreExecute opened through tipsDialog.
			if(toast.isShowing())
			{
				toast.dismiss();
			}
			if(result!=null)
			{
				try 
				{
					// The upload helper reports a network failure as the literal string
					// "network_error" rather than JSON.
					if(!result.equals("network_error"))
					{
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						if(code ==0)
						{
							JSONObject dataJson = jsonObject.getJSONObject("data");
							String url = dataJson.optString("img");
							JSONArray urlJson = new JSONArray();
							urlJson.put(url);
							// String.valueOf turns a null punch time into the text "null".
							httpRequest(DetailsCommActivity.this, DetailsCommActivity.this,"Weibo-addimg",Preferences.getSessionId(DetailsCommActivity.this), getString(R.string.sending_image),("tz" + content), urlJson.toString(),swearId,String.valueOf(mPunchTime));
						}else
						{		
							String data = jsonObject.optString("data");
							Utils.showCustomToast(DetailsCommActivity.this, data);
							mRightBtn.setEnabled(true);
						}
					}
					else
					{
						mRightBtn.setEnabled(true);
						Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.network_is_not_connecting));
					}	
				} 
				catch (JSONException e) 
				{
					Utils.showCustomToast(DetailsCommActivity.this, getString(R.string.upload_image_fail));
					mRightBtn.setEnabled(true);
				}				
			}
			super.onPostExecute(result);
			
		}

		@Override
		protected void onPreExecute() 
		{
			tipsDialog(DetailsCommActivity.this, getString(R.string.uploading_prove_image),false);
			super.onPreExecute();
		}		
	}
	
	/**
	 * Asks the server for the authorization URL of the given site and, on code 0, opens
	 * OtherLoginActivity with that URL and "addswear" as lastActivity.
	 */
	public class bindAccountAsyn extends AsyncTask<String, Void, String> 
	{
		String rediect_uri = "example-uri://";
		ConnectionHelper conn;
		@Override
		protected String doInBackground(String... params) 
		{			
			String result = conn.httpRequest(DetailsCommActivity.this,"Sns-getAuthUrl",Preferences.getSessionId(DetailsCommActivity.this),params[0],rediect_uri);	
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The connection helper is fetched on the UI thread before doInBackground runs and
			// uses it.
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
					if(resultCode == 0){
						Intent intent = new Intent(DetailsCommActivity.this,OtherLoginActivity.class);
						intent.putExtra("url", data);
						intent.putExtra("lastActivity", "addswear");					
						startActivity(intent);
					}			
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Loads every site's bind, share and expiry flags. Each site is mapped to its slot, a new
	 * SnsInfo is stored there, and InitShare then updates the button. A site name outside the four
	 * known ones keeps the default index 0.
	 */
	public class getSnsSettingAsyn extends AsyncTask<String, Void, String>
	{
		ConnectionHelper conn;
		@Override
		protected String doInBackground(String... params) {
			String result = conn.httpRequest(DetailsCommActivity.this,"Sns-getSetting1_3",Preferences.getSessionId(DetailsCommActivity.this));	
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
						// This local type shadows the activity's type field inside the loop.
						int type = 0;
						if (site.equals("sina")) {
							type = 0;
						}
						if (site.equals("qq")) {
							type = 1;
						}
						if (site.equals("renren")) {
							type = 2;
						}
						if (site.equals("qzone")) {
							type = 3;
						}							
						// The slot is created before InitShare because InitShare writes is_share
						// into it.
						snsInfo[type] = new SnsInfo();
						snsInfo[type].setValue(site, is_bind, is_shared, expired);	
						InitShare(site, is_shared, expired);
					}				
				}else{
					String msg = jsonObject.getString("data");				
					Utils.showCustomToast(DetailsCommActivity.this, msg);	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
			
		}	
	}
	
	/**
	 * Asks the server to turn sharing on or off for one site. site and isshare are saved as fields
	 * in doInBackground so onPostExecute can apply them; on code 0, InitShare is called with
	 * expired 0 so the requested state is shown.
	 */
	public class setShareAsyn extends AsyncTask<String, Void, String> 
	{	
		ConnectionHelper conn;
		String site;
		String isshare;
		@Override
		protected String doInBackground(String... params) {
			 site = params[0];
			 isshare = params[1];
			String result = conn.httpRequest(DetailsCommActivity.this,"Sns-setShare",Preferences.getSessionId(DetailsCommActivity.this),site,isshare);	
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
					InitShare(site, Integer.parseInt(isshare), 0);
					
				}
							
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
			}
		}	
	}
	
	
	/*
	 * 以下是分享到微信需要实现的方法
	 */
	@Override
	public void onReq(BaseReq req) {
		
	}

	/**
	 * Called with WeChat's reply to a share request. A toast is shown for every reply, and errCode
	 * 0 also finishes the activity.
	 */
	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			break;
		default:
			break;
		}

		Utils.showCustomToast(this, "result");
		if(resp.errCode == 0)
		{
			finish();
		}
	}
	
	/**
	 * True only when the QQ session is valid and an openid is set; otherwise the share button runs
	 * a login first.
	 */
	private boolean ready() {
		return mTencent.isSessionValid() && mTencent.getOpenId() != null;
	}
}
