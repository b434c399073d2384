/*
 * Shows a find-friends screen: on setup it requests one page of recommended users, parses the JSON
 * reply into UserItem rows and lists them below a header of shortcut rows for nearby users and
 * three social sites. Tapping a user row opens that user's profile, and the row's button sends a
 * follow request on a background task that, on success, marks the row followed and raises the
 * locally stored follow count. Tapping a site row fetches that site's binding setting; an unbound
 * or expired binding leads to an authorization URL request and a login screen, otherwise the
 * site's friend list opens. A three-slot boolean array, replaced on every resume, records which
 * sites already returned a successful setting so repeat taps send no request.
 */
package com.renvanex.swear;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renvanex.swear.comm.BitmapUtils;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.UserItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFriendsActivity extends AbstractActivity {

	private EditText mEnterEdit;
	private Button mSearchBtn;
	private ListView mListView;
	private SwearApplication mApp;
	private View mHeaderView;
	private FriendsAdapter mAdapter;
	private Drawable mRightDrawable;
	/**
	 * Page number and page size go out as the last two arguments of the recommendation request;
	 * only page 1 is requested here.
	 */
	private static final int PAGE_SIZE = 50;
	private int page = 1;

	RelativeLayout nearbyLayout, qqLayout, sinaLayout, renrenLayout;
	/**
	 * Holds the last tapped site name; bindThirdAccount also writes it from its background thread
	 * and then passes it to the login screen.
	 */
	String site = "";

	private ArrayList<UserItem> mArray;

	/**
	 * Slot 0 is sina, 1 is qq, 2 is renren; a slot becomes true after a successful setting reply,
	 * and later taps on that site then do nothing until onResume replaces the array.
	 */
	private boolean[] flag;
	
	@Override
	protected int getLayoutId() {
		return R.layout.recommend_friends_layout;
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

		mApp = (SwearApplication) getApplication();
		
		flag = new boolean[3];

		// Together with clearFocus below, this keeps the keyboard closed when the screen first
		// appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mEnterEdit = (EditText) findViewById(R.id.find_friends_edit);
		mEnterEdit.clearFocus();
		mSearchBtn = (Button) findViewById(R.id.search_btn);
		mSearchBtn.setOnClickListener(mClickListener);
		mLeftBtn.setOnClickListener(mClickListener);

		mHeaderView = View.inflate(this, R.layout.recommend_friends_header_layout, null);
		nearbyLayout = (RelativeLayout) mHeaderView.findViewById(R.id.nearby_layout);
		sinaLayout = (RelativeLayout) mHeaderView.findViewById(R.id.sina_layout);
		qqLayout = (RelativeLayout) mHeaderView.findViewById(R.id.qq_layout);
		renrenLayout = (RelativeLayout) mHeaderView.findViewById(R.id.renren_layout);
		nearbyLayout.setOnClickListener(mClickListener);
		sinaLayout.setOnClickListener(mClickListener);
		qqLayout.setOnClickListener(mClickListener);
		renrenLayout.setOnClickListener(mClickListener);

		// Index 2 of getCompoundDrawables is the right-hand drawable; if the layout sets none it
		// is null and the touch listener never clears the text.
		mRightDrawable = mEnterEdit.getCompoundDrawables()[2];

		mArray = new ArrayList<UserItem>();
		mListView = (ListView) findViewById(R.id.recommend_friends_list);
		// The header is added as not selectable and takes list position 0, so every user row's
		// list position is one more than its index in mArray.
		mListView.addHeaderView(mHeaderView, null, false);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				if (mArray.size() != 0) {
					// Maps the list position back to mArray, e.g. tapping the first user row gives
					// index 1 and reads mArray.get(0).
					UserItem item = mArray.get(index - 1);
					Bundle bundle = new Bundle();
					// A null item still opens the profile screen, just with an empty bundle.
					if (item != null) {
						bundle.putString("sdid", item.userId);
						bundle.putString("head_image", item.headItem);
						bundle.putString("nick_name", item.nickName);
						bundle.putBoolean("lizhi", item.isLizhi);
						bundle.putBoolean("tuzheng", item.isTuzheng);
						bundle.putBoolean("jiandu", item.isJiandu);
						bundle.putString("sex", item.sex);
						bundle.putString("banner", item.bannerUrl);
					}
					Intent intent = new Intent(RecommendFriendsActivity.this, FriendInfoActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		// Tapping the right-hand drawable of the search box clears the text
		mEnterEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (mRightDrawable != null && event.getAction() == MotionEvent.ACTION_UP) {
					// Only touch-ups over the drawable area clear the text, e.g. width 400, right
					// padding 10 and a 30-pixel drawable clear it for x above 360.
					if (event.getX() > (mEnterEdit.getWidth()
							- mEnterEdit.getPaddingRight() - mRightDrawable
								.getIntrinsicWidth())) {
						mEnterEdit.setText("");
					}
				}
				// Returning false lets the EditText still handle the touch itself, so cursor
				// placement and focus keep working.
				return false;
			}
		});
		
		getData();
	}
	
	/**
	 * The reply comes back through onRequestResult, which only handles replies whose activity tag
	 * equals this activity's toString().
	 */
	private void getData(){
		httpRequest(this, this, "Fragment-getRecUsers",
				Preferences.getSessionId(this),
				getString(R.string.getting_data), String.valueOf(page),
				String.valueOf(PAGE_SIZE));
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.find_friends);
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
	public void onRequestResult(String activity, int code, String result) {
		super.onRequestResult(activity, code, result);
		if (activity.contentEquals(this.toString())) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int resultCode = jsonObject.getInt("code");
				// Clearing first means a non-zero code leaves an empty list, while a JSON error
				// partway through keeps the rows parsed before it.
				if (mArray != null) {
					mArray.clear();
				}
				if (resultCode == 0) {
					JSONObject dataObject = jsonObject.getJSONObject("data");
					dataObject.optInt("total_pages");
					JSONArray jsonArray = dataObject.getJSONArray("rows");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject dataJson = jsonArray.getJSONObject(i);
						UserItem item = new UserItem();
						item.userId = dataJson.optString("sdid");
						item.nickName = dataJson.optString("nickname");
						item.headItem = dataJson.optString("avatar_50");
						// Relation "0" makes the adapter show the follow button; AddAttitionAsyn
						// changes it to "1" after a successful follow.
						item.relation = "0";
						item.sex = dataJson.optString("sex");
						item.bannerUrl = dataJson.optString("banner");
						// getJSONArray throws when a row has no talent array, which stops parsing
						// at that row.
						JSONArray talentJson = dataJson.getJSONArray("talent");
						// Each known talent string sets one badge flag: "promise" sets isLizhi,
						// "picture" sets isTuzheng, "superer" sets isJiandu; other strings are
						// ignored.
						for (int j = 0; j < talentJson.length(); j++) {
							if (talentJson.get(j).toString()
									.contentEquals("promise")) {
								item.isLizhi = true;
							}
							if (talentJson.get(j).toString()
									.contentEquals("picture")) {
								item.isTuzheng = true;
							}
							if (talentJson.get(j).toString()
									.contentEquals("superer")) {
								item.isJiandu = true;
							}
						}
						mArray.add(item);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A new adapter is set on every reply, including failed or empty ones, so the list
			// always shows the current contents of mArray.
			mAdapter = new FriendsAdapter(this, mArray);
			mListView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onResume() {
		// A fresh all-false array on resume lets the next tap on a site run the setting request
		// again after returning from another screen.
		flag = new boolean[3];
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * One listener serves the back button, the four header rows and the search button, switching
	 * on the clicked view's id.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			Intent intent;
			switch (btnId) {
			case R.id.top_left_btn:
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				break;
			case R.id.nearby_layout:
				intent = new Intent(RecommendFriendsActivity.this,
						NearByActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				break;
			case R.id.qq_layout:
				// The shared site field is set even when the flag check below skips the request.
				site = "qq";
				if(!flag[1]){ //判断之前是否调用过接口，没调用过才调用接口
					new getSnsSettingAsyn().execute(site);
				}
				break;
			case R.id.sina_layout:
				site = "sina";
				if(!flag[0]){
					new getSnsSettingAsyn().execute(site);
				}
				break;
			case R.id.renren_layout:
				site = "renren";
				if(!flag[2]){
					new getSnsSettingAsyn().execute(site);
				}
				break;
			case R.id.search_btn:
				String key = mEnterEdit.getText().toString();

				// Only an exactly empty string is rejected; a key of spaces still opens
				// SearchActivity.
				if (key.equals("")) {
					Utils.showCustomToast(RecommendFriendsActivity.this,
							getString(R.string.search_key_is_empty));
				} else {
					Intent intents = new Intent(RecommendFriendsActivity.this,
							SearchActivity.class);
					intents.putExtra("search_key", key);
					startActivity(intents);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEnterEdit.getWindowToken(),
							0);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The adapter keeps the same list object as mArray, so changes made through mArray appear
	 * after notifyDataSetChanged.
	 */
	private class FriendsAdapter extends BaseAdapter {
		private ArrayList<UserItem> mArrayList;
		private Context mContext;
		private AQuery aq;

		public FriendsAdapter(Context context, ArrayList<UserItem> array) {
			mArrayList = array;
			mContext = context;
			aq = new AQuery(context);
		}

		@Override
		public int getCount() {
			// The count covers only user rows; the ListView adds the header on top of it.
			return mArrayList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mArrayList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {

			ViewHolder mHolder;

			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.friends_list_item_1, null);
				mHolder = new ViewHolder();
				mHolder.mTextView = (TextView) convertView
						.findViewById(R.id.friends_nick_text);
				mHolder.mImageView = (ImageView) convertView
						.findViewById(R.id.friends_head_image);
				mHolder.mButton = (Button) convertView
						.findViewById(R.id.relation_btn);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			final UserItem item = mArrayList.get(position);

			mHolder.mTextView.setText(item.nickName);

			// recycle binds AQuery to this row view, so the id lookup below finds the image inside
			// this row rather than another one.
			aq.recycle(convertView);
			aq.id(R.id.friends_head_image)
					.image(item.headItem, true, true, 0,
							R.drawable.default_male_head,
							BitmapUtils.readHeadBitmap(mContext), 0, 0f,
							(int) (3 * SwearApplication.PIXEL_DENSITY));

			// Relation "0" shows the follow style; any other value shows the followed style, and
			// the button stays clickable in both.
			if (item.relation.equals("0")) {
				mHolder.mButton
						.setBackgroundResource(R.drawable.add_btn_bg);
				mHolder.mButton.setText(R.string.attention);
				mHolder.mButton.setTextColor(Color.WHITE);
			} else {
				mHolder.mButton.setBackgroundResource(R.drawable.search_cancel_btn_bg);
				mHolder.mButton.setText(R.string.had_attention);
				mHolder.mButton.setTextColor(0xff72bf25);
			}

			mHolder.mButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isNetWorkConnecting(RecommendFriendsActivity.this)) {
						// The position is sent as a string because the task takes String
						// parameters; adapter positions exclude the header, so it indexes mArray
						// directly.
						new AddAttitionAsyn().execute(item.userId,
								position + "");
					} else {
						Utils.showNoNetWorkTips(RecommendFriendsActivity.this);
					}
				}
			});

			return convertView;
		}

	}

	class ViewHolder {
		TextView mTextView;
		ImageView mImageView;
		Button mButton;
	}

	private class AddAttitionAsyn extends AsyncTask<String, Void, String> {

		int position = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tipsDialog(RecommendFriendsActivity.this,
					getString(R.string.add_attention_now), true);
		}

		@Override
		protected String doInBackground(String... arg0) {
			// The position is kept on the task so onPostExecute knows which row to update.
			position = Integer.parseInt(arg0[1]);
			ConnectionHelper conn = ConnectionHelper.getInstance();
			String result = conn.httpRequest(RecommendFriendsActivity.this,
					"Relation-add", Preferences.getSessionId(RecommendFriendsActivity.this),
					arg0[0], "1");
			return result;

		}

		@Override
		protected void onPostExecute(String arg0) {
			super.onPostExecute(arg0);
			try {
				// The toast is dismissed before the null check, so it closes even when the request
				// returns nothing.
				if (toast != null && toast.isShowing()) {
					toast.dismiss();
					toast = null;
				}
				if (arg0 == null) {
					return;
				}
				JSONObject resultJson = new JSONObject(arg0);
				int resultCode = resultJson.optInt("code");
				if (resultCode == 0) {
					// On success the row is marked followed, redrawn, and the stored follow count
					// goes up by one, e.g. 4 becomes 5.
					mArray.get(position).relation = "1";
					mAdapter.notifyDataSetChanged();
					int gz = Preferences.getGzNums(RecommendFriendsActivity.this)+1;
					Preferences.saveGzNums(RecommendFriendsActivity.this, gz);
				} else {
					// A non-zero code shows the server's data string as the message.
					Utils.showCustomToast(RecommendFriendsActivity.this,
							resultJson.optString("data"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void finish() {
		// Sets the friends-refresh flag on every finish, including the back button path in the
		// click listener.
		mApp.setFriendsRefresh(true);
		super.finish();
	}
	
	/**
	 * The connection helper is fetched in onPreExecute, which runs before doInBackground, so conn
	 * is set when the request runs; the reply is not parsed.
	 */
	public class searchUserAsyn extends AsyncTask<String,Void,String>{

		ConnectionHelper conn;
		
		@Override
		protected String doInBackground(String... arg0) {
			String result = conn.httpRequest(RecommendFriendsActivity.this, "Search-user", Preferences.getSessionId(RecommendFriendsActivity.this),
					arg0[0],String.valueOf(page), String.valueOf(PAGE_SIZE));
			return result;
		}
		
		protected void onPreExecute(){
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}
		
		protected void onPostExecute(String result){
			if(result!=null){
				super.onPostExecute(result);
			}
		}
		
	}
	
	public class bindThirdAccount extends AsyncTask<String, Void, String> {

		/**
		 * Sent as the redirect argument of the authorization URL request.
		 */
		String rediect_uri  = "shiyou-uri://";
				
		ConnectionHelper conn;

		@Override
		protected String doInBackground(String... arg0) {
			// Overwrites the shared site field from the background thread; onPostExecute reads it
			// to tell the login screen which site is being bound.
			site = arg0[0];
			String result = conn.httpRequest(RecommendFriendsActivity.this,
					"Sns-getAuthUrl", Preferences.getSessionId(RecommendFriendsActivity.this),
					arg0[0],rediect_uri);
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}

		@Override
		protected void onPostExecute(String result) {
			if(result!=null){
				super.onPostExecute(result);
				try {
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("code");
					String data = resultJson.optString("data");
					// Code 0 means data is the authorization URL, opened in OtherLoginActivity
					// with lastActivity "recommend"; otherwise data is shown as a message.
					if(resultCode == 0){
						Intent intent = new Intent(RecommendFriendsActivity.this,OtherLoginActivity.class);
						intent.putExtra("url", data);
						intent.putExtra("lastActivity", "recommend");
						intent.putExtra("site", site);
						startActivity(intent);
					}else{
						Utils.showCustomToast(RecommendFriendsActivity.this, data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public class getSnsSettingAsyn extends AsyncTask<String, Void, String> {

		/**
		 * A per-task copy, so the reply is matched to the site this task was started for even if
		 * later taps change the shared site field.
		 */
		String mSite = "";

		ConnectionHelper conn;

		@Override
		protected String doInBackground(String... arg0) {
			
			mSite = arg0[0];
			String result = conn.httpRequest(RecommendFriendsActivity.this,
					"Sns-getSetting1_3", Preferences.getSessionId(RecommendFriendsActivity.this), arg0[0]);
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}

		@Override
		protected void onPostExecute(String arg0) {
			// A null reply is dropped without any message.
			if (arg0!=null) {	
				super.onPostExecute(arg0);
				try {
					JSONObject jsonObject = new JSONObject(arg0);
					int jsonCode = jsonObject.getInt("code");
					if (jsonCode == 0) {
						// The flag index is chosen from the site this request was made for.
						if(mSite.equals("sina")){
							flag[0] = true;//这几个标记表示是否调用过接口，避免重复请求
						}
						else if(mSite.equals("qq")){
							flag[1] = true;
						}else if(mSite.equals("renren")){
							flag[2] = true;
						}
						JSONObject item = jsonObject.getJSONObject("data");
						// The flag is already set at this point, so if is_bind or expired is
						// missing, getInt throws, nothing opens, and later taps on this site stay
						// ignored until resume.
						int is_bind = item.getInt("is_bind");
						int expired = item.getInt("expired");
						// For example is_bind 0 or expired 1 leads to the binding flow, while
						// is_bind 1 with expired 0 opens the site's friend list.
						if (is_bind == 0 || expired == 1) {
							new bindThirdAccount().execute(mSite);
						} else {
							Intent intent = new Intent(
									RecommendFriendsActivity.this,
									ThirdFriendsListActivity.class);
							intent.putExtra("site", mSite);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
						}

					} else {
						// On a non-zero code the data field holds the message shown to the user.
						String msg = jsonObject.getString("data");
						Utils.showCustomToast(RecommendFriendsActivity.this, msg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
