/*
 * Lists users near the device in a pull-to-refresh list, lets the user follow any of them, and
 * lets the user clear their own stored position. initMainLayout starts the shared location client,
 * and MyListener's first fix sends page 1 through NearByAsynTask; pulls then reuse the saved lat
 * and lon and change the shared page and type fields that the task reads when it runs and when it
 * finishes. Rows come from mArray, which the adapter reads by reference. A follow tap goes from
 * the adapter through mHandler to AddAttentionAsyn, which marks the row as followed.
 */
package com.renvanex.swear;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.UserItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.ui.listview.PullToRefreshBase;
import com.renvanex.swear.ui.listview.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * toast, tipsDialog, httpRequest and isNetWorkConnecting are not declared here, so they come from
 * AbstractActivity, which calls initMainLayout to build this screen.
 */
public class NearByActivity extends AbstractActivity{

	
	private PullToRefreshListView mListView;
	private ListView mActualView;
	private TextView mEmptyText;
	private ProgressBar mFootBar;
	private TextView mFootText;
	
	/**
	 * Holds the stored preference: true means the user ticked the box and the confirmation dialog
	 * is skipped.
	 */
	private boolean isShowAgain;
	
	private Dialog mDialog;
	

	private View footerView;
	
	LocationListener mLocationListener = null;
	
	/**
	 * The adapter gets this same list object, so a clear or add here shows on screen after
	 * notifyDataSetChanged.
	 */
	private  ArrayList<UserItem> mArray;
	
	private NearByAdapter mAdapter;
	/**
	 * total_rows from the last successful response; compared with mArray.size() to decide whether
	 * another page exists.
	 */
	private int total;
	
	/**
	 * One-based page number; doInBackground reads this field when it runs, so its value at that
	 * moment is what gets sent.
	 */
	private int page = 1;
	
	private Button btn = null;
	private String userId;
	
	private static final int REFRESH = 1;
	private static final int LOAD_MORE = 2;
	private static final int PAGE_SIZE = 20;
	
	/**
	 * Set before each request; onPostExecute uses it to clear the list for REFRESH and to step
	 * page back after a failed LOAD_MORE.
	 */
	private int type = REFRESH;
	
	/**
	 * Last coordinates from MyListener; they stay 0.0 until a fix arrives, and pull-to-refresh
	 * sends whatever is stored here.
	 */
	double lon = 0.0;
	double lat = 0.0;
	
	float accuracy = 0.0f;
	
	/**
	 * Registered in initMainLayout and removed after the first fix or in onDestroy.
	 */
	private MyListener mMyListener = new MyListener();
	private LocationClient mClient;
	public SwearApplication mApp;
	private PullToRefreshBase.OnRefreshListener2<ListView> mRefreshListener2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected int getLayoutId() {
	
		return R.layout.near_by_layout;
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

	@Override
	protected void initMainLayout() {
		
		mApp = (SwearApplication) getApplication();
		// The client belongs to the application; this screen only sets its options and starts and
		// stops it.
		mClient = mApp.mLocatClient;
		setLocationOption();
		
		MobclickAgent.onError(this);
		
		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setOnClickListener(mClickListener);
		
		// The listener is registered and the client started only when the network is up; offline,
		// only a toast is shown.
		if(isNetWorkConnecting(this)){
			tipsDialog(this, getString(R.string.get_location_info), false);
			mClient.registerLocationListener(mMyListener);
			mClient.start();
		}else{
			Utils.showCustomToast(this, getString(R.string.network_is_not_connecting));
		}
		
		mClient.requestLocation();
		
		mArray = new ArrayList<UserItem>();

		mListView = (PullToRefreshListView) findViewById(R.id.nearby_friends_list);
		
		mRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

			// Resetting to page 1 with REFRESH makes onPostExecute clear the old rows before
			// adding the new ones.
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				type = REFRESH;
				page = 1;
				mListView.setLastFootballView(getString(R.string.pull_to_load_more), PullToRefreshBase.Mode.BOTH, false);
				getData(page);
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With total 45 and PAGE_SIZE 20, a list of 20 loads page 2, 40 loads page 3, and
				// 45 stops. If total is 20 or less, nothing more is loaded and the last-page
				// footer is shown.
				if(mArray.size() < total && total > PAGE_SIZE){
					type = LOAD_MORE;
					page ++;
					getData(page);
				}else{
					mListView.setLastFootballView(getString(R.string.pull_to_refresh_last), PullToRefreshBase.Mode.BOTH, true);
					mListView.onRefreshComplete();
				}
			}
			
		};
		
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mActualView = mListView.getRefreshableView();
	
		mListView.setOnRefreshListener(mRefreshListener2);
		
		// Reaching the last row runs the same path as a pull-up, so scrolling alone loads the next
		// page.
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			public void onLastItemVisible() {
				mRefreshListener2.onPullUpToRefresh(mListView);
			}
			
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				
				if(mArray.size() == 0)return;
				
				// the list has a pull-to-refresh header at position 0
				UserItem item = (UserItem) mArray.get(index - 1);
				
				// These extra keys must match the names the profile screen reads.
				Bundle bundle = new Bundle();
				
				if(item != null){
					bundle.putString("sdid", item.userId);
					bundle.putString("head_image", item.headItem);
					bundle.putString("nick_name", item.nickName);
					bundle.putBoolean("lizhi", item.isLizhi);
					bundle.putBoolean("tuzheng", item.isTuzheng);
					bundle.putBoolean("jiandu", item.isJiandu);
					bundle.putString("sex", item.sex);
					bundle.putString("banner", item.bannerUrl);
				}
				
				Intent intent = new Intent(NearByActivity.this, FriendInfoActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
		});
	
	}
	

	/**
	 * Turns GPS off for the shared client; every other option keeps its LocationClientOption
	 * default.
	 */
	private void setLocationOption(){
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false);
		mClient.setLocOption(option);   
	}
	
	/**
	 * Sends the stored lat and lon, with the page taken from the field. Offline, a LOAD_MORE steps
	 * page back so the same page is asked for again, and the spinner is stopped.
	 */
	private void getData(int page){
		if(isNetWorkConnecting(this)){
			new NearByAsynTask().execute("Search-userLot", String.valueOf(lat), String.valueOf(lon));
		}else{
			Utils.showCustomToast(this, getString(R.string.network_is_not_connecting));
			if(type == LOAD_MORE)this.page --;
			mListView.onRefreshComplete();
		}
	}
	
	/**
	 * OK stores the skip preference if the box is ticked, then sends User-setPos with 0.0
	 * coordinates. Either button dismisses the dialog and drops the reference.
	 */
	private void tipsDialogShow(){
		
		View mDialogView = View.inflate(this, R.layout.near_by_dialog_layout, null);
		final CheckBox tipsCheck = (CheckBox) mDialogView.findViewById(R.id.near_by_check);
		
		Button okBtn = (Button) mDialogView.findViewById(R.id.ok_btn);
		Button canBtn = (Button) mDialogView.findViewById(R.id.cancle_btn);
		
		mDialog = new Dialog(this, R.style.Dialog);
		mDialog.setTitle(R.string.sure);
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(tipsCheck.isChecked()){
					Preferences.setShowNearByDialog(NearByActivity.this, true);
				}
				httpRequest(NearByActivity.this, NearByActivity.this
						, "User-setPos", Preferences.getSessionId(NearByActivity.this)
						, getString(R.string.clearing_location)
						, String.valueOf(0.0), String.valueOf(0.0));
				
				mDialog.dismiss();
				mDialog = null;
				
			}
			
		});
		
		canBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mDialog.dismiss();
				mDialog = null;
				
			}
		});
		
		mDialog.show();
		mDialog.setContentView(mDialogView);
	}
	
	@Override
	public void onRequestResult(String activity, int id, String result) {
		super.onRequestResult(activity, id, result);
		// Results whose activity string differs from this.toString() are ignored. Code 0 shows the
		// success toast and closes the screen; any other code shows the server's data text.
		if(activity.contentEquals(this.toString())){
			
			try {
				
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				
				if(resultCode == 0){
					Utils.showCustomToast(this, getString(R.string.stealth_succ));
					finish();
				}else{
					String data = resultJson.optString("data");
					Utils.showCustomToast(this, data);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestFail(int id, String e) {
		super.onRequestFail(id, e);
		// Only failure id 102 is handled here: the timeout tip is shown and the progress toast is
		// dismissed.
		if(id == 102){
			Utils.showTimeOutTips(this);
			if(toast.isShowing())toast.dismiss();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected String getTitleName() {
		return getString(R.string.find_nearby_friends);
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return getString(R.string.stealth_string);
	}
	
	@Override
	protected void onDestroy() {
		
		// The client may already be stopped by MyListener after its first fix; this only stops it
		// if it is still running.
		if (mClient != null && mClient.isStarted()){
			mClient.unRegisterLocationListener(mMyListener);
			mClient.stop();
		}
		
		super.onDestroy();
		
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int btnId = v.getId();
			switch(btnId){
			case R.id.top_left_btn:
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.top_right_btn:
				// The preference is read again on each tap, so a box ticked in the dialog applies
				// from the next tap on.
				isShowAgain = Preferences.getShowNearByDialog(NearByActivity.this);
				if(!isShowAgain){
					tipsDialogShow();
				}else{
					httpRequest(NearByActivity.this, NearByActivity.this
							, "User-setPos", Preferences.getSessionId(NearByActivity.this)
							, getString(R.string.clearing_location)
							, String.valueOf(0.0), String.valueOf(0.0));
				}
				break;
			}
			
		}
	};
	
	/**
	 * Takes the action name, lat and lon as params. Page, PAGE_SIZE and two fixed values, "0" and
	 * "1", are appended in doInBackground.
	 */
	private class NearByAsynTask extends AsyncTask<String, Integer, String>{
		
		ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			result = conn.httpRequest(NearByActivity.this, params[0], 
					Preferences.getSessionId(NearByActivity.this), params[1], params[2]
					, String.valueOf(page)
					, String.valueOf(PAGE_SIZE),String.valueOf(0), String.valueOf(1));
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Set only after a code-0 response is parsed; the finally block uses it to undo the
			// page step.
			boolean loaded = false;
			try{
				if(result != null){
					// A result equal to the text "102" is treated like a timeout and shows the
					// timeout tip instead of being parsed.
					if(!result.equals(String.valueOf(102))){
						JSONObject resultJson = new JSONObject(result);
						int resultCode = resultJson.optInt("code");
						
						// The list is cleared before the code is checked, so a refresh answered
						// with a non-zero code leaves the list empty.
						if(type == REFRESH){
							mArray.clear();
							if(mAdapter != null)mAdapter.notifyDataSetChanged();
						}
						
						if(resultCode == 0){
							JSONObject dataJson = resultJson.optJSONObject("data");
							total = dataJson.optInt("total_rows");
							// With zero rows, a new centred TextView becomes the list's empty view
							// on each such response.
							if(total == 0){
								mEmptyText = new TextView(NearByActivity.this);
								mEmptyText.setText(getString(R.string.nearby_friends_empty));
								mEmptyText.setGravity(Gravity.CENTER);
								mEmptyText.setTextSize(20f);
								mListView.setEmptyView(mEmptyText);
							}else{
								JSONArray rowsJson = dataJson.optJSONArray("rows");
								for(int i = 0; i < rowsJson.length(); i++){
									UserItem item = new UserItem();
									JSONObject rowJson = rowsJson.optJSONObject(i);
									
									item.userId = rowJson.optString("sdid");
									item.headItem = rowJson.optString("avatar_50");
									item.dest = rowJson.optString("dist");
									item.nickName = rowJson.optString("nickname");
									item.lastTime = rowJson.optLong("locality_time");
									item.relation = rowJson.optString("relation");
									item.sex = rowJson.optString("sex");
									item.bannerUrl = rowJson.optString("banner");
									
									mArray.add(item);
								}
							}
							
							// The adapter is created on the first successful load and reused after
							// that.
							if(mActualView.getAdapter() == null){
								mAdapter = new NearByAdapter(NearByActivity.this, mArray);
								mActualView.setAdapter(mAdapter);
							}else{
								mAdapter.notifyDataSetChanged();
							}
							loaded = true;
							
						}else{
							Utils.showTimeOutTips(NearByActivity.this);
						}
					}else{
						Utils.showTimeOutTips(NearByActivity.this);
					}
				}else{
					Utils.showCustomToast(NearByActivity.this, getString(R.string.not_know_error));
				}
			}catch(JSONException e){
				e.printStackTrace();
			}finally{
				// A page that did not load is requested again on the next pull-up. The refresh is
				// completed and the toast dismissed whatever the result.
				if(!loaded && type == LOAD_MORE)page --;
				mListView.onRefreshComplete();
				if(toast != null && toast.isShowing())toast.dismiss();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
		}
	}
	
	/**
	 * Binds UserItem rows to recycled item views; mHashMap keeps the follow button last bound for
	 * each position, for the click handler to pass on.
	 */
	public class NearByAdapter extends BaseAdapter{

		private ArrayList<UserItem> mArray;
		private Context mContext;
		private HashMap<Integer, Object> mHashMap;
		
		public NearByAdapter(Context context, ArrayList<UserItem> array){
			this.mArray = array;
			this.mContext = context;
			mHashMap = new HashMap<Integer, Object>();
		}
		
		@Override
		public int getCount() {
			return mArray.size();
		}

		@Override
		public Object getItem(int index) {
			return mArray.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// The holder is stored as the view's tag, so recycled rows skip findViewById.
			ViewHolder mHolder = null;
			if(convertView == null){
				convertView = View.inflate(mContext, R.layout.near_by_item, null);
				mHolder = new ViewHolder();
				
				mHolder.mNickText = (TextView) convertView.findViewById(R.id.nearby_nick_text);
				mHolder.mHeadImage = (ImageView) convertView.findViewById(R.id.nearby_head_image);
				mHolder.mDistText = (TextView) convertView.findViewById(R.id.nearby_dist_text);
				mHolder.mTimeText = (TextView) convertView.findViewById(R.id.nearby_time_text);
				mHolder.mButton = (Button) convertView.findViewById(R.id.nearby_relation_btn);
				mHolder.mSexImage = (ImageView) convertView.findViewById(R.id.sex_image);
				
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			final UserItem item = mArray.get(position);
			// Loads the avatar with a default head drawable and a preset bitmap; the last argument
			// is 3 scaled by screen density.
			AQuery aq = new AQuery(mHolder.mHeadImage);
			aq.image(item.headItem, true, true, 0, R.drawable.default_male_head,
					Utils.getHeadPresetBitmap(mContext), 0, 0,(int)(3* SwearApplication.PIXEL_DENSITY)); 
			
			mHolder.mNickText.setText(item.nickName);
			mHolder.mTimeText.setText(Utils.getTimeBefore(item.lastTime, mContext));
			mHolder.mDistText.setText(returnDist(item.dest));
			// AddAttentionAsyn compares this tag with its own position to check that a recycled
			// button still belongs to the same row.
			mHolder.mButton.setTag(position);
			
			// A sex of "1" shows the male icon; anything else, including an empty string from
			// optString, shows the female icon.
			if(item.sex.equals("1")){
				mHolder.mSexImage.setImageResource(R.drawable.list_male);
			}else{
				mHolder.mSexImage.setImageResource(R.drawable.list_female);
			}
			
			// Relation "1" or "3" draws the row as already followed and makes the button
			// unclickable.
			if(item.relation.equals("1") || item.relation.equals("3")){
				mHolder.mButton.setBackgroundResource(R.drawable.search_cancel_btn_bg);
				mHolder.mButton.setTextColor(0xFFA0CA78);
				mHolder.mButton.setText(mContext.getString(R.string.had_attention));
				mHolder.mButton.setClickable(false);
			}else{
				
				mHolder.mButton.setBackgroundResource(R.drawable.add_btn_bg);
				mHolder.mButton.setTextColor(0xFFFFFFFF);
				mHolder.mButton.setText(mContext.getString(R.string.add_attention));
				// Rows are recycled, so the button stored for a position may later show another
				// row; the tag check in AddAttentionAsyn covers this.
				mHashMap.put(position, mHolder.mButton);
				final int p = position;
				mHolder.mButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The message carries the button, the user id and the position to
						// mHandler, which starts the follow request.
						Message msg = new Message();
						msg.obj = mHashMap.get(p);
						Bundle bundle = new Bundle();
						bundle.putString("user_id", item.userId);
						bundle.putInt("position", p);
						msg.setData(bundle);
						mHandler.sendMessage(msg);
					}
				});
				
			}
			
			return convertView;
		}
		
		/**
		 * Formats metres: 1500 gives "1.5km", 250 gives "250.0m", and 0.5 formats as ".5", so the
		 * "0" prefix gives "0.5m". Text that cannot be parsed counts as 0 and gives "0m". Exactly
		 * 1000 stays "1000.0m".
		 */
		private String returnDist(String dist){
			double distance = 0.0;
			try{
				distance = Double.valueOf(dist);
			}catch(NumberFormatException e){
				
			}
			DecimalFormat df = new DecimalFormat("#.0");
			if(distance > 1000){
				return df.format(distance / 1000) + "km";
			}else if(distance == 0){
				return "0m";
			}else if(distance > 0 && distance < 1){
				return "0" + df.format(distance) + "m";
			}else{
				return df.format(distance) + "m";
			}
			
		}
		
		class ViewHolder{
			
			TextView mNickText;
			TextView mDistText;
			TextView mTimeText;
			ImageView mHeadImage;
			ImageView mSexImage;
			Button mButton;
		}
	}

	/**
	 * params are position, target user id and "1"; the last two go to "Relation-add". mHandler
	 * sets user before execute.
	 */
	private class AddAttentionAsyn extends AsyncTask<String, Integer, String>{
		
		private int position;
		UserItem user;
		ConnectionHelper conn;
		
		@Override
		protected String doInBackground(String... params) {
			
			position = Integer.parseInt(params[0]);
			
			String result = null;
			
			result = conn.httpRequest(NearByActivity.this, "Relation-add", 
					Preferences.getSessionId(NearByActivity.this),params[1],params[2]);
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
				// Dismisses the progress toast shown by onPreExecute, including when the result is
				// null.
				if(toast != null && toast.isShowing()){
					toast.dismiss();
					toast = null;
				}
				if(result == null){
					Utils.showCustomToast(NearByActivity.this, getString(R.string.not_know_error));
					return;
				}
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				
				if(resultCode == 0){
					
					// The button is restyled only while its row still shows this position.
					if(btn != null && Integer.valueOf(position).equals(btn.getTag())){
						btn.setBackgroundResource(R.drawable.search_cancel_btn_bg);
						btn.setTextColor(0xFFA0CA78);
						btn.setText(getString(R.string.had_attention));
						btn.setClickable(false);
					}
					
					// The locally stored follow count goes up by one for each successful follow.
					int gz = Preferences.getGzNums(NearByActivity.this)+1;
					Preferences.saveGzNums(NearByActivity.this, gz);
					
					// Setting relation to "1" makes later getView calls draw this row as followed.
					user.relation = "1";
					mAdapter.notifyDataSetChanged();
					
				}else{
					String data = resultJson.optString("data");
					Utils.showCustomToast(NearByActivity.this, data);
				}
				
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
			
			tipsDialog(NearByActivity.this, getString(R.string.add_attention_now), true);
		}
	}
	
	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity. It
	 * saves the tapped button in btn and starts the follow request for position p.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			
			btn = (Button) msg.obj;
			userId = msg.getData().getString("user_id");
			
			int p = msg.getData().getInt("position");
			
			// The position indexes mArray as it is when the message is handled.
			String uid = mArray.get(p).userId;
			
			if(isNetWorkConnecting(NearByActivity.this)){
				AddAttentionAsyn task = new AddAttentionAsyn();
				task.user = mArray.get(p);
				task.execute(String.valueOf(p), uid, "1");
			}else{
				Utils.showNoNetWorkTips(NearByActivity.this);
			}
			
		}
	};
	
	
/**
 * Handles one location fix: a usable fix loads page 1, and the client is stopped after the first
 * callback whatever the result.
 */
public class MyListener implements BDLocationListener {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			
			lon = location.getLongitude();
			lat = location.getLatitude();
			
			// A fix fails when either coordinate is within 0.01 of zero. For example, lon 116.4
			// with lat 0.005 shows the location error and sends no request.
			if(!(Math.abs(lon) >= 0.01 && Math.abs(lat) >= 0.01)){
				Utils.showCustomToast(NearByActivity.this, getString(R.string.get_location_error));
				if(toast != null && toast.isShowing()){
					toast.dismiss();
				}
			}else{
				new NearByAsynTask().execute("Search-userLot", String.valueOf(lat),String.valueOf(lon));
			}
			
			// Stopping here makes the listener fire once; later pulls reuse the stored lat and
			// lon.
			if (mClient != null && mClient.isStarted()){
				mClient.unRegisterLocationListener(mMyListener);
				mClient.stop();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
			
		
		}
		
	}	

}
