/*
 * Shows the user's blacklist and lets them remove entries from it. Layout setup asks the base
 * class's httpRequest for one page of the list; onRequestResult parses the reply into mArray and
 * binds a fresh adapter to it. Tapping a row opens FriendInfoActivity for that user and closes
 * this screen. Each row's button starts a background task that sends "Relation-del" and, on
 * success, removes that user from the same mArray and refreshes the adapter. The adapter, the
 * click listener and the task all index this one mArray instance, so it is cleared and refilled
 * rather than replaced.
 */
package com.renvanex.swear;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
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

/**
 * 用户的黑名单列表
 *
 */
public class UserBlackListActivity extends AbstractActivity {

	
	private TextView tv;
	private ArrayList<UserItem> mArray;
	private BlackListAdapter mAdapter;
	private ListView mListView;
	
	/**
	 * These values are sent as strings in the list request. page is never changed in this class,
	 * so only the first page of up to 200 entries is requested.
	 */
	private int page = 1;
	private int PAGE_SIZE  = 200;
	private int type = 4;
	
	@Override
	protected void  initMainLayout(){
		// Hands this context to the analytics library's error reporting.
		MobclickAgent.onError(this);
		mArray = new ArrayList<UserItem>();
		
		mListView = (ListView) findViewById(R.id.black_list);
		tv = (TextView) findViewById(R.id.empty);
		tv.setText(getString(R.string.blacklist_empty));
		// The empty view shows while the adapter has no rows: before the reply arrives, when the
		// server returns a non-zero code, or when parsing fails.
		mListView.setEmptyView(tv);
		
		httpRequest(this, this, "Relation-getAList", Preferences.getSessionId(this), 
				getString(R.string.getting_data),Preferences.getSdid(this),String.valueOf(page),String.valueOf(PAGE_SIZE),String.valueOf(type));
		
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent intent = new Intent(UserBlackListActivity.this,FriendInfoActivity.class);
				Bundle bundle = new Bundle();
				// onRequestResult fills only userId, headItem and nickName, so the three flags
				// passed below keep UserItem's default values.
				UserItem i = mArray.get(position);
				bundle.putString("sdid", i.userId);
				bundle.putString("head_image", i.headItem);
				bundle.putString("nick_name", i.nickName);
				bundle.putString("lastActivity", "blacklist");
				bundle.putBoolean("lizhi", i.isLizhi);
				bundle.putBoolean("tuzheng", i.isTuzheng);
				bundle.putBoolean("jiandu", i.isJiandu);
				intent.putExtras(bundle);
				startActivity(intent);
				// This screen closes after opening the profile, so coming back to the blacklist
				// means opening it again, which fetches the list again.
				finish();
			}
			
		});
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
	protected boolean isHideRightImage() {
		return true;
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
	protected String getRightBtnText() {
		
		return null;
	}
	
	@Override
	protected String getTitleName() {
		
		return getString(R.string.user_blacklist);
	}
	
	@Override
	public void onRequestResult(String activity, int code, String result) {
		super.onRequestResult(activity, code, result);
		// Only results tagged with this instance's toString() are handled here. Other results
		// passed in by the base class are ignored.
		if (activity.contentEquals(this.toString())) {
		
			if(mArray != null){
				// Clearing first means a failed or non-zero reply leaves an empty list instead of
				// stale rows.
				mArray.clear();
			}
			JSONObject resultJson;
			try {
				resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				if(resultCode == 0){
					JSONObject dataJson = resultJson.optJSONObject("data");
					dataJson.optInt("total_rows");
					dataJson.optInt("total_pages");
					// If "data" or "rows" is missing, a null is dereferenced here. The catch below
					// handles it, and the adapter is still rebuilt over the empty list.
					JSONArray rowsJson = dataJson.optJSONArray("rows");
					for(int i=0;i<rowsJson.length();i++){
						JSONObject json = rowsJson.getJSONObject(i);
						UserItem item = new UserItem();
						item.headItem = json.optString("avatar_50","");
						item.nickName = json.optString("nickname");
						item.userId = json.optString("sdid");
						mArray.add(item);
					}
			}
				
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			// Every reply builds a new adapter over the same mArray. Later removals only need
			// notifyDataSetChanged.
			mAdapter = new BlackListAdapter(this,mArray);
			mListView.setAdapter(mAdapter);
			
		}
		
	}
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
		}
		
	};
	
	
	private class BlackListAdapter extends BaseAdapter{

		private Context mContext;
		private ArrayList<UserItem> mArrayList;
		private AQuery aq;
		
		public  BlackListAdapter(Context context,ArrayList<UserItem> list){
			mArrayList = list;
			mContext = context;
			aq = new AQuery(context);
		}
		
		@Override
		public int getCount() {
			return mArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return mArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if(convertView == null){
				convertView = View.inflate(mContext, R.layout.black_list_item, null);
				mHolder = new  ViewHolder();
				mHolder.mTextView = (TextView) convertView.findViewById(R.id.black_nick_text);
				mHolder.mImageView = (ImageView) convertView.findViewById(R.id.black_head_image);
				mHolder.mButton = (Button) convertView.findViewById(R.id.remove_black);
				convertView.setTag(mHolder);
				
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			// This reads the outer mArray instead of mArrayList. Both are the same instance
			// because the adapter is built with mArray.
			final UserItem item = mArray.get(position);
			mHolder.mTextView.setText(item.nickName);
			// recycle points the AQuery at this row, so the id lookup below finds this row's image
			// view and not one from another row.
			aq.recycle(convertView);
			// Arguments: memory and file caching are on, target width is 0, and a default head is
			// the fallback resource. The custom callback replaces the plain bitmap assignment with
			// the rounded version below.
			aq.id(R.id.black_head_image).image(item.headItem,true,true,0,R.drawable.default_male_head,new BitmapAjaxCallback(){

				@Override
				protected void callback(String url, ImageView iv, Bitmap bm,
						AjaxStatus status) {
					if (bm == null) {
						return;
					}
					// 将头像裁成圆角
					Bitmap output = Bitmap.createBitmap(bm.getWidth(),
						bm.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(output);
					Paint paint = new Paint();
					Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
					RectF rectF = new RectF(rect);
					paint.setAntiAlias(true);
					canvas.drawARGB(0, 0, 0, 0);
					paint.setColor(0xff424242);
					// A 50×50 avatar gets an opaque 50×50 rounded rectangle with 10-pixel corner
					// radii. Under SRC_IN, the bitmap is then kept only where that shape was
					// drawn, so the four corners become transparent.
					canvas.drawRoundRect(rectF, 10, 10, paint);
					paint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(bm, rect, rect, paint);
					iv.setImageBitmap(output);
				}
				
			});

		mHolder.mButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
					//移除黑名单
					new DelBlackAsyn().execute(item.userId,"4",String.valueOf(position));
				}
			});
			return convertView;
		}
		
	}
	
	/**
	 * Holds the views of an inflated row and is stored in the row's tag, so recycled rows skip
	 * findViewById. The image is still found by id through AQuery.
	 */
	class  ViewHolder{
		TextView mTextView;
		ImageView mImageView;
		Button mButton;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.user_blacklist_layout;
	}
	
	Button btn = null;
	
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with the onPause call below so the analytics library can track this screen's
		// session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * doInBackground does the network call on a worker thread. onPostExecute runs on the UI
	 * thread, which is why mArray and the adapter are changed only there.
	 */
	private class  DelBlackAsyn extends AsyncTask<String, Void, String>{

		int position;
		String userId;
		@Override
		protected String doInBackground(String... params) {
			position = Integer.parseInt(params[2]);
			userId = params[0];
			ConnectionHelper conn = ConnectionHelper.getInstance();
			String result = conn.httpRequest(UserBlackListActivity.this, "Relation-del", Preferences.getSessionId(UserBlackListActivity.this), params[0],params[1]);
			return  result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null response ends the task without any toast.
			if(result == null){
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				int resultCode = json.optInt("code");
				if(resultCode == 0){
					int size = mArray.size();
					// The list may have shifted or been reloaded since the row was bound, so the
					// index is looked up again by user id before removal.
					position = -1;
					for(int i=0;i<size;i++){
						if(userId.equals(mArray.get(i).userId)){
							position = i;
							break;
						}
					}
					// If the user id is no longer in the list, nothing is removed but the success
					// toast is still shown.
					if(size > 0 && position >= 0 && position < size){
						mArray.remove(position);
						mAdapter.notifyDataSetChanged();
					}
					//移除黑名单成功
					Utils.showCustomToast(UserBlackListActivity.this, getString(R.string.remove_blacklist_success));
				}else{
					//移除黑名单失败
					Utils.showCustomToast(UserBlackListActivity.this, getString(R.string.remove_blacklist_fail));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
}
