/*
 * Shows a list of recommended apps fetched from a server and opens an app's link when its row is
 * tapped. initMainLayout wires the back button and the row-click handler, then sends a
 * "Fragment-getRecommend" request with the session id if a network is up. The reply arrives in
 * onRequestResult, which parses the JSON "data" array into AppItem entries in mArray and binds an
 * AppAdapter over that same list. The adapter inflates or reuses rows and loads each icon
 * asynchronously as a rounded bitmap.
 */
package com.renvanex.swear;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendAppActivity extends AbstractActivity {
	private ArrayList<AppItem> mArray;
	private ListView mListView;
	private AppAdapter mAdapter;
	/**
	 * Only the top-left button is handled: it closes the screen with a slide-right animation, and
	 * any other view id is ignored.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			switch (btnId) {
			case R.id.top_left_btn:
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;

			default:
				break;
			}
			
		}
	};
	
	@Override
	protected int getLayoutId() {
		return R.layout.recommend_app_layout;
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
		mLeftBtn.setOnClickListener(mClickListener);
		mArray = new ArrayList<AppItem>();
		mListView = (ListView)findViewById(R.id.recommend_app_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Until a reply fills mArray the list has no rows, so this guard stops a get on an
				// empty list.
				if (mArray.size() == 0)
					return;
				AppItem item = mArray.get(arg2);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(item.link));
				// If no installed activity handles the link's URI, the exception is logged and the
				// tap does nothing.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}});
		// Without a network the tip is shown on the parent activity and the list stays unbound and
		// empty.
		if(isNetWorkConnecting(this))
			httpRequest(this, this, "Fragment-getRecommend",
					Preferences.getSessionId(this), "", "android");
		else
			Utils.showNoNetWorkTips(getParent());
	}
	
	public void onRequestResult(final String activity, int msgid,
			final String errmsg) {
		super.onRequestResult(activity, msgid, errmsg);
		// Replies are matched to this screen by comparing the tag with this activity's toString();
		// replies for other screens are ignored.
		if (activity.contentEquals(this.toString())) {
			try {
				JSONObject resultJson = new JSONObject(errmsg);
				int resultCode = resultJson.optInt("code");
				// A nonzero code yields no items, but the adapter below is still bound, so the
				// list shows empty rather than stale.
				if(resultCode == 0){
					JSONArray dataJson = resultJson.getJSONArray("data");
					for (int i = 0; i < dataJson.length(); i++){
						JSONObject json = dataJson.getJSONObject(i);
						AppItem item = new AppItem();
						item.name = json.optString("name");
						item.IconImg = json.optString("icon");
						item.link = json.optString("link");
						item.desc = json.optString("desc");
						mArray.add(item);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The adapter holds the same mArray reference, so a row position in the click handler
			// indexes the same item the row displays.
			mAdapter = new AppAdapter(this, mArray);
			mListView.setAdapter(mAdapter);
			
		}
	}
	public void onRequestFail(int msgid, String errmsg) {
		super.onRequestFail(msgid, errmsg);
		// Message id 102 is handled as a timeout: a timeout tip is shown and the toast inherited
		// from the base class is dismissed if visible.
		if(msgid == 102){
			Utils.showTimeOutTips(this);
			if (toast.isShowing()) {
				toast.dismiss();
			}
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
		return getString(R.string.recommend_app);
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return getString(R.string.stealth_string);
	}

	public class AppAdapter extends BaseAdapter{
		private ArrayList<AppItem> mArray;
		private Context mContext;
		private HashMap<Integer, Object> mHashMap; 
		public AppAdapter(Context c, ArrayList<AppItem> a){
			mArray = a;
			mContext = c;
			mHashMap = new HashMap<Integer, Object>();
		}
		
		@Override
		public int getCount(){
			return mArray.size();
		}
		
		@Override
		public Object getItem(int position){
			return mArray.get(position);
		}
		
		@Override
		public long getItemId(int position){
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder mHolder = null;
			// New rows are inflated once and get a ViewHolder stored as their tag, and recycled
			// rows reuse it, which avoids repeated findViewById calls.
			if(convertView == null){
				convertView = View.inflate(mContext, R.layout.app_item, null);
				mHolder = new ViewHolder();
				mHolder.AppName = (TextView)convertView.findViewById(R.id.app_name_text);
				mHolder.mIconImg = (ImageView)convertView.findViewById(R.id.icon_image);
				mHolder.mDescText = (TextView)convertView.findViewById(R.id.app_desc_text);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder)convertView.getTag();
			}
			final AppItem item = mArray.get(position);
			AQuery aq = new AQuery(mHolder.mIconImg);
			// The icon uses memory and file caching with the default head image as a fallback, and
			// the callback replaces the loaded bitmap with a rounded copy.
			aq.image(item.IconImg, true, true, 0,R.drawable.default_male_head, new BitmapAjaxCallback() {

				@Override
				protected void callback(String url, ImageView iv, Bitmap bm,
						AjaxStatus status) {
					Bitmap output =Utils.roundImage(bm);//转换成圆角图片
					iv.setImageBitmap(output);
				}
			});
			mHolder.AppName.setText(item.name);
			mHolder.mDescText.setText(item.desc);
			return convertView;
		}
		
		class ViewHolder{
			TextView AppName;
			ImageView mIconImg;
			TextView mDescText;
		}
	
	}
	
	/**
	 * Fields are filled from the "name", "icon", "link" and "desc" keys; optString gives an empty
	 * string for any missing key.
	 */
	class AppItem{
		String name;
		String IconImg;
		String link;
		String desc;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
}
