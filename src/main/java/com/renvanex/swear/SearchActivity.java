/*
 * Searches users by keyword and shows the results in a paged list with a tap-to-load-more footer.
 * A search sets the page and calls getdata, which sends a "Search-user" request through the base
 * class. The search comes from the "search_key" extra or from the search button, which resets page
 * to 1. The reply comes back in onRequestResult, which clears the list only for page 1, appends
 * the parsed rows, and sets the footer text and listener by comparing the list size with
 * total_rows. Tapping a row opens FriendInfoActivity with that user's fields. A row's follow
 * button runs AddAttitionAsyn, which marks the row followed when the request succeeds.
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
import android.widget.ProgressBar;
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AbstractActivity {
	
	private ListView mListView;
	/**
	 * The 1-based page sent with each search: a new search sets it to 1 and each footer tap adds
	 * one.
	 */
	private int page = 1;
	private int PAGE_SIZE = 20;
	/**
	 * The total match count from the last reply's total_rows, compared with the list size to
	 * decide whether the footer offers more.
	 */
	private int totalData;
	private EditText mEnterEdit;
	private SearchFriendsAdapter mAdapter;
	/**
	 * Backs both the adapter and the item-click handler; pages are appended in place, so list
	 * positions equal adapter positions.
	 */
	private ArrayList<UserItem> mUserArray;
	/**
	 * The edit box's right-hand compound drawable, used by the touch listener as a clear button.
	 */
	private Drawable mRightDrawable;
	private View footerView;
	
	private ProgressBar mFootBar;
	private TextView mFootText;
	private Button  mSearchBtn;
	
	/**
	 * Set from the launching intent's "search_key" extra or on each search-button press.
	 */
	String key_word;
	@Override
	protected int getLayoutId() {
		return R.layout.search_list_layout;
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
	protected String getRightBtnText() {
		return null;
	}

	@Override
	protected Drawable getRightDrawable() {
		return null ;
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.search_friends);
	}

	@Override
	protected void initMainLayout() {
		MobclickAgent.onError(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mListView = (ListView) findViewById(R.id.search_list);
		mLeftBtn.setOnClickListener(mClickListener);
		mEnterEdit = (EditText) findViewById(R.id.search_friends_edit);
		
		footerView = View.inflate(this, R.layout.loading_more_layout, null);
		footerView.setOnClickListener(mFootClickListener);
		mFootBar = (ProgressBar) footerView.findViewById(R.id.more_progress_id);
		mFootBar.setVisibility(View.GONE);
		mFootText = (TextView) footerView.findViewById(R.id.loading_more_text);
		mFootText.setText(R.string.loading_more_friends);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Skipped when there are no results; arg2 is the tapped row's index into
				// mUserArray.
				if (mUserArray.size()!=0) {
				UserItem item = mUserArray.get(arg2);
				final Bundle bundle = new Bundle();
				// Extras are filled only for a non-null item; otherwise FriendInfoActivity starts
				// with an empty bundle.
				if(item != null){
					bundle.putString("sdid", item.userId);
		 			bundle.putString("head_image", item.headItem);
		 			bundle.putString("nick_name", item.nickName);
		 			bundle.putString("sex", item.sex) ;
		 			
		 			bundle.putBoolean("lizhi", item.isLizhi);
		 			bundle.putBoolean("tuzheng", item.isTuzheng);
		 			bundle.putBoolean("jiandu", item.isJiandu);
		 			
		 			bundle.putString("banner", item.bannerUrl);
				}
				Intent intent = new Intent(SearchActivity.this,FriendInfoActivity.class) ;
				intent.putExtras(bundle);
				
				startActivity(intent) ;
				}
			}
			
		});
		
		// An incoming "search_key" fills the box and searches at once with page 1, before the
		// footer and adapter below are attached.
		Bundle b = getIntent().getExtras();
		if(b!=null){
			key_word = b.getString("search_key");
		}
		if(key_word!=null && !key_word.equals("")){
			mEnterEdit.setText(key_word);
			mEnterEdit.setSelection(key_word.length());
			getdata(key_word);
		}
		
		
		// Added before setAdapter, because ListView on older platform versions accepts footers
		// only before an adapter is set.
		mListView.addFooterView(footerView);
		mSearchBtn = (Button) findViewById(R.id.search_btn);
		mSearchBtn.setOnClickListener(mClickListener);
		
		mUserArray = new ArrayList<UserItem>();
		mAdapter = new SearchFriendsAdapter(this, mUserArray);
		mListView.setAdapter(mAdapter);
		// Index 2 of getCompoundDrawables is the right drawable; if the layout gives none it is
		// null, and clearing by touch is disabled.
		mRightDrawable = mEnterEdit.getCompoundDrawables()[2];
		mEnterEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if((null != mRightDrawable)  && (event.getAction() == MotionEvent.ACTION_UP)){
					// A touch counts as hitting the drawable when x is inside the last strip of
					// the box; e.g. width 400, right padding 10 and drawable width 30 give x >
					// 360.
					boolean isInner = (event.getX() > (mEnterEdit.getWidth() - mEnterEdit.getPaddingRight() - mRightDrawable.getIntrinsicWidth()));
					if(isInner){
						mEnterEdit.setText("");
					}
				}
				// Returning false lets the EditText still handle the touch itself, for the cursor
				// and the keyboard.
				return false;
			}
		});
	}

	@Override
	protected boolean isHideLeftImage() {
		return false;
	}

	@Override
	protected boolean isHideRightImage() {
		return true;
	}
	
	/**
	 * Shared by the back button and the search button, told apart by view id.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			switch(btnId){
			case R.id.top_left_btn:
				SearchActivity.this.finish();
				SearchActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.search_btn:
				String kw = mEnterEdit.getText().toString();
				// Only an exactly empty box is refused; text made only of spaces is still
				// searched.
				if(kw.equals("")){
					Utils.showCustomToast(SearchActivity.this, getString(R.string.search_key_is_empty));
				}else{
					// With page back at 1, onRequestResult replaces the old results instead of
					// appending to them.
					page = 1;
					key_word = kw;
					getdata(kw);
					// Hides the soft keyboard so the results are not covered.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
			    	imm.hideSoftInputFromWindow(mEnterEdit.getWindowToken(),0);
				}
				break;
			}
		}
	};
	
	private View.OnClickListener mFootClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Bump the page before requesting it. The keyword is the one of the last search,
			// not the current edit box text.
			page += 1;
			getdata(key_word);
		}
	};
	
	/**
	 * Arguments after the action name are the session id, the searching text, the keyword, the
	 * page and PAGE_SIZE, the last two as strings; the reply arrives later in onRequestResult.
	 */
	protected void getdata(String key) {
		httpRequest(this, this, "Search-user", 
				Preferences.getSessionId(this), getString(R.string.searching),key,
				String.valueOf(page),String.valueOf(PAGE_SIZE));		
	}

	@Override
	public void onRequestResult(String activity, int code, String result) {
		super.onRequestResult(activity, code, result);
		// Acts only on replies tagged with this activity's toString().
		if (activity.contentEquals(toString())) {
			// Only page 1 replaces the list; later pages append. The clear runs before parsing, so
			// a first page that fails to parse still leaves the list empty.
			if(mUserArray!=null && page ==1){
				mUserArray.clear();
			}
			// 解析JSON
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				
				// Code 0 means success; any other code carries a message in "data", which is shown
				// as a toast.
				if(resultCode == 0){
					JSONObject dataJson = resultJson.optJSONObject("data");
					totalData = dataJson.optInt("total_rows");
					JSONArray rowsJson = dataJson.optJSONArray("rows");
					if(rowsJson.length() == 0){
						Utils.showCustomToast(this, getString(R.string.search_result_is_empty));
					}else{
						// Each row becomes one UserItem; optString gives an empty string for a
						// missing key, so relation is not null when getView compares it.
						for(int i = 0;i<rowsJson.length();i++){
							UserItem user = new UserItem();
							JSONObject rowJson = rowsJson.getJSONObject(i);
							user.userId = rowJson.optString("sdid");
							user.headItem = rowJson.optString("avatar_50");
							user.nickName = rowJson.optString("nickname");
							user.relation = rowJson.optString("relation");
							user.sex = rowJson.optString("sex");
							user.bannerUrl = rowJson.optString("banner");
							mUserArray.add(user);
						}
					}
				}else{
					String data = resultJson.optString("data");
					Utils.showCustomToast(this, data);
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// E.g. total_rows 45: after page 1, size 20 < 45, so more is offered; after page 3,
			// size 45 == 45 shows no-more and drops the listener. If size ever exceeds the total,
			// no branch runs and the footer stays as it was.
			if( mUserArray.size()==0){
		    	mFootText.setText(R.string.no_data);
				footerView.setOnClickListener(null);
			}else if(mUserArray.size() < totalData){
				mFootText.setText(R.string.loading_more_friends);
				footerView.setOnClickListener(mFootClickListener);
			}else if(mUserArray.size() == totalData){
				mFootText.setText(R.string.no_more_data);
				footerView.setOnClickListener(null);
		    }

			// Creates the adapter if none is attached yet; otherwise the shared list has already
			// changed in place, so only a redraw is needed.
			if(mListView.getAdapter() == null){
				mAdapter = new SearchFriendsAdapter(this, mUserArray);
				mListView.setAdapter(mAdapter);
			}else{
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Draws each UserItem as a row with its nickname, a rounded avatar and a follow button whose
	 * look depends on relation.
	 */
	private class SearchFriendsAdapter extends BaseAdapter{
		private Context mContext;
		private ArrayList<UserItem> mArray;
		private HashMap<Integer, Object> mHashMap;
		/**
		 * A single AQuery bound to the activity, which recycle points at each row before its image
		 * lookup.
		 */
		private AQuery aq;
		
		public SearchFriendsAdapter(Context c, ArrayList<UserItem> a){
			mContext = c;
			mArray = a;
			aq = new AQuery(c);
			mHashMap = new HashMap<Integer, Object>();
		}

		@Override
		public int getCount() {
			return mArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Inflates and caches child views only for new rows; recycled rows reuse the
			// ViewHolder stored in the tag.
			if(convertView == null){
				convertView = View.inflate(mContext, R.layout.friends_list_item_1, null);
				mHolder = new ViewHolder();
				mHolder.mTextView = (TextView) convertView.findViewById(R.id.friends_nick_text);
				mHolder.mImageView = (ImageView) convertView.findViewById(R.id.friends_head_image);
				mHolder.mButton = (Button) convertView.findViewById(R.id.relation_btn);
				
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			final UserItem item = mArray.get(position);
			mHolder.mTextView.setText(item.nickName);
			// A final copy, so the click listener can hand this row's index to AddAttitionAsyn.
			final int p = position;
			
			// Rebinds aq to this row view, so the id lookup below finds this row's image and not
			// the row the view last showed.
			aq.recycle(convertView);
			// Load the avatar and draw it with rounded corners
			((AQuery)aq.id(R.id.friends_head_image)).image(item.headItem, true, true, 0, R.drawable.default_male_head, 
					new BitmapAjaxCallback(){
						@Override
						protected void callback(String url, ImageView iv,
								Bitmap bm, AjaxStatus status) {
							// With no bitmap the callback returns without setting anything on the
							// view.
							if (bm == null) {
								return;
							}
							// Draws an opaque rounded rectangle with a 5 px radius onto a
							// transparent ARGB_8888 bitmap of the same size. It then draws the
							// avatar with SRC_IN, so only pixels inside the rectangle are kept and
							// the grey fill never shows.
							Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm  
						            .getHeight(), Bitmap.Config.ARGB_8888);
						    Canvas canvas = new Canvas(output);  
						    Paint paint = new Paint();  
						    final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());  
						    RectF rectF = new RectF(rect);  
						    final float roundPx = 5;  
						    paint.setAntiAlias(true);  
						    canvas.drawARGB(0, 0, 0, 0);  
						    paint.setColor(0xff424242);  
						    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);  
						    
						    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
						    canvas.drawBitmap(bm, rect, rect, paint);  
						    
						    iv.setImageBitmap(output); 
						}
			});
			
			// Relation "1" or "3" counts as already followed: green text and no click action. Any
			// other value, including empty, shows the follow button. The listener is cleared
			// because recycled views would keep an earlier row's listener.
			if(item.relation.equals("1")||item.relation.equals("3")){
				mHolder.mButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.search_cancel_btn_bg));
				mHolder.mButton.setText(mContext.getString(R.string.had_attention));
				mHolder.mButton.setTextColor(0xff72bf25);
				mHolder.mButton.setOnClickListener(null);
			}else{
				mHolder.mButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.add_btn_bg));
				mHolder.mButton.setText(mContext.getString(R.string.add_attention));
				mHashMap.put(position, mHolder.mButton);
				mHolder.mButton.setTextColor(0xffffffff);
				mHolder.mButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Passes the user id and the row index as strings; the task checks the two
						// against each other again when it finishes.
						new AddAttitionAsyn().execute(item.userId,String.valueOf(p));
					}
				});
			}
			return convertView;
		}
		
		class ViewHolder{
			TextView mTextView;
			ImageView mImageView;
			Button mButton;
		}
		
	}
	
	/**
	 * Sends "Relation-add" with the user's id and "1" off the UI thread. On success it sets that
	 * row's relation to "1", so getView then draws it as followed.
	 */
	private class AddAttitionAsyn extends AsyncTask<String, Void, String>{
		int position = 0;
		String userId;
		@Override
		protected String doInBackground(String... params) {
			userId = params[0];
			// params[1] is the decimal row index built in getView.
			position = Integer.parseInt(params[1]);
			
			ConnectionHelper conn = ConnectionHelper.getInstance();
			String result = conn.httpRequest(SearchActivity.this, "Relation-add", 
					Preferences.getSessionId(SearchActivity.this), params[0],"1");
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				if(resultCode == 0){
					// The list may have changed while the request ran, for example after a new
					// search, so the row changes only if the index is in range and still holds the
					// same user; the redraw happens either way.
					if(position < mUserArray.size() && mUserArray.get(position).userId.equals(userId)){
						mUserArray.get(position).relation = "1";
					}
					mAdapter.notifyDataSetChanged();
				}else{
					String data = resultJson.optString("data");
					Utils.showCustomToast(SearchActivity.this, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reports the session start to the analytics agent; onPause reports the matching end.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
