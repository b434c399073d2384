/*
 * Shows a pull-to-refresh list of topic activities, fetched page by page from the "Topic-getExp"
 * request. Each pull, the retry image or the first launch runs a getActivitieAsyn task. The caller
 * first sets the shared type and page fields. The task fills the shared marray and total in
 * onPostExecute on the UI thread. The adapter holds that same list object, so rows are cleared or
 * appended in place and then shown with notifyDataSetChanged. A tap on a row opens
 * ActivityInfoActivity with the topic id.
 */
package com.renvanex.swear;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.CustomToast;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.renvanex.swear.ui.listview.PullToRefreshBase;
import com.renvanex.swear.ui.listview.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动列表页面
 */
public class ActivityListActivity extends AbstractActivity {

	/**
	 * Wraps the inner ListView; its mode is set to BOTH so pulling either way fires the two
	 * callbacks below.
	 */
	private PullToRefreshListView mListView;
	private ListView mActualView;
	private ActivityListAdapter adapter;
	private ImageView mRefreshImage;
	private CustomToast mToast;
	/**
	 * Created once in the task's onPreExecute and never replaced, so the adapter built from it
	 * keeps seeing later clears and appends.
	 */
	private ArrayList<TopicSwearActivity.TopicInfo> marray;
	/**
	 * Width in pixels given to each row image, set to screen width minus 20 at the end of
	 * initMainLayout.
	 */
	private int columnWidth;

	private static final int REFRESH = 0x01;
	private static final int LOAD_MORE = 0x02;
	private static final int PAGE_SIZE = 20;
	/**
	 * Set by the refresh callback to REFRESH and by the load-more callback to LOAD_MORE.
	 * onPostExecute reads it to decide whether to clear the list and, on a parse failure, whether
	 * to step page back.
	 */
	private int type;
	/**
	 * One-based page number sent with each request; pull-down resets it to 1 and pull-up
	 * increments it before fetching.
	 */
	private int page = 1;
	/**
	 * Item count reported by the server in "data.total", used to decide whether another page
	 * exists.
	 */
	private int total;

	@Override
	protected int getLayoutId() {
		return R.layout.activitylist_layout;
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
		MobclickAgent.onPause(this);
		mToast = new CustomToast(this);
		mListView = (PullToRefreshListView) findViewById(R.id.activity_list);

		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// Page 1 plus type REFRESH makes onPostExecute clear the list before
						// adding rows, so a refresh replaces the content instead of appending.
						type = REFRESH;
						page = 1;
						if (isNetWorkConnecting(ActivityListActivity.this)) {
							new getActivitieAsyn().execute();
						} else {
							mToast.show(1,
									getString(R.string.network_is_not_connecting));
							// Without network no task runs, so the pull indicator is stopped here
							// to keep it from spinning.
							mListView.onRefreshComplete();
						}

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Another page is fetched only while the pages loaded so far may not cover
						// total. For example, page 1 with total 20 gives 20 <= 20, so page 2 is
						// requested. Page 2 with total 20 gives 40 > 20, so the indicator just
						// stops.
						if (page * PAGE_SIZE <= total) {
							type = LOAD_MORE;
							page = page + 1;
							new getActivitieAsyn().execute();
						} else {
							mListView.onRefreshComplete();
						}
					}
				});

		mActualView = mListView.getRefreshableView();
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mRefreshImage = (ImageView) findViewById(R.id.refresh_image_view);
		mRefreshImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Leaves type and page as they are, so the retry repeats the last kind of request.
				new getActivitieAsyn().execute();
			}
		});

		mLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ActivityListActivity.this.finish();
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}
		});

		// The first page loads only when a network is present; otherwise the retry image stays
		// visible for the user to tap.
		if (isNetWorkConnecting(this)) {
			mRefreshImage.setVisibility(View.GONE);
			new getActivitieAsyn().execute();
		} else {
			Utils.showNoNetWorkTips(this);
			mRefreshImage.setVisibility(View.VISIBLE);
		}
		
		// With a 720-pixel display, columnWidth is 700, and getView makes each image 700 by 259
		// pixels.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		columnWidth = width -20;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.swear_activity_list);
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected String getRightBtnText() {
		return null;
	}

	/**
	 * ListView 数据适配器
	 */
	public class ActivityListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * Same list object the activity passed in, read by getCount and getView.
		 */
		private ArrayList<TopicSwearActivity.TopicInfo> marray;
		/**
		 * Created for each newly inflated row but kept in one field; recycle() rebinds it to
		 * whichever row view is being filled.
		 */
		AQuery aq;

		public ActivityListAdapter(Context context, ArrayList<TopicSwearActivity.TopicInfo> array) {
			mContext = context;
			marray = array;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return marray == null ? 0 : marray.size();
		}

		/**
		 * Returns the position rather than the topic; callers needing the topic must index the
		 * list themselves.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// A new row view gets its holder, fixed image size and AQuery once. Reused views take
			// the holder back from their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activitlist_item,
						null);
				mHolder = new ViewHolder();
				mHolder.mActivityImage = (ImageView) convertView
						.findViewById(R.id.activity_img);
				mHolder.mActivityTag = (ImageView) convertView
						.findViewById(R.id.activity_tag);
				
				// Image height is 0.37 of the width, truncated to int.
				mHolder.mActivityImage.setLayoutParams(new RelativeLayout.LayoutParams(columnWidth,(int)(columnWidth*0.37)));
				
				convertView.setTag(mHolder);
				aq = new AQuery(convertView);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			// Points the shared AQuery at this row so the id lookup below targets this row's image
			// view.
			aq.recycle(convertView);
			
			final TopicSwearActivity.TopicInfo topic = marray.get(position);
			// Full image address is a fixed host prefix followed by the thumbnail path from the
			// row's "topic_img.thumb".
			String url = "http://pic.app.example" + topic.tSimg;
			((AQuery)aq.id(R.id.activity_img)).image(url, true, true, 0, 0, new BitmapAjaxCallback() {
                
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    // The downloaded bitmap is passed through Utils.roundImage with 3 before
                    // display, instead of being shown as loaded.
                    Bitmap output = Utils.roundImage(bm, 3);
                    iv.setImageBitmap(output);
                }
            });

			// Picks the status badge from isOutTime, which onPostExecute derives from the row
			// index.
			if (topic.isOutTime) {
				mHolder.mActivityTag.setImageResource(R.drawable.outtime);
			} else {
				mHolder.mActivityTag.setImageResource(R.drawable.ondoing);
			}
			
			// The listener is replaced on each bind, so a recycled view opens the topic it
			// currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mContext,ActivityInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("actid", topic.tId);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			});

			return convertView;
		}

		/**
		 * Caches the two image views of a row so getView skips findViewById on reuse.
		 */
		class ViewHolder {
			ImageView mActivityImage;
			ImageView mActivityTag;
		}
	}

	/**
	 * 异步get数据
	 */
	private class getActivitieAsyn extends AsyncTask<String, Void, String> {

		ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			// Sends the session id, the current page and the page size of 20 as the request
			// arguments.
			String result = conn.httpRequest(ActivityListActivity.this,
					"Topic-getExp",
					Preferences.getSessionId(ActivityListActivity.this),
					String.valueOf(page), String.valueOf(PAGE_SIZE));
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			conn = ConnectionHelper.getInstance();
			// Makes sure the shared list exists before onPostExecute clears or appends to it.
			if (marray == null) {
				marray = new ArrayList<TopicSwearActivity.TopicInfo>();
			}

			// Shows a non-cancelable "getting data" dialog for the duration of the request.
			tipsDialog(ActivityListActivity.this,
					getString(R.string.getting_data), false);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismisses the inherited toast object if it is still showing, before the list is
			// touched.
			if (toast != null && toast.isShowing()) {
				toast.dismiss();
			}

			// Clearing happens before parsing, so a refresh whose response fails to parse or has a
			// nonzero code leaves the list empty.
			if (type == REFRESH) {
				marray.clear();
			}

			try {
				JSONObject resultJson = new JSONObject(result);
				int resultCode = resultJson.optInt("code");
				// Only code 0 adds rows. Any other code still reaches the adapter update, which
				// then shows the list unchanged or cleared.
				if (resultCode == 0) {
					mRefreshImage.setVisibility(View.GONE);
					
					if (marray == null) {
						marray = new ArrayList<TopicSwearActivity.TopicInfo>();
					}
					
					JSONObject dataJson = resultJson.getJSONObject("data");
					// Stored for the load-more check, which compares page times 20 against it.
					total = dataJson.getInt("total");
					JSONArray rowsArray = dataJson.getJSONArray("rows");
					for (int i = 0; i < rowsArray.length(); i++) {
						JSONObject item = rowsArray.getJSONObject(i);
						TopicSwearActivity.TopicInfo topic = new TopicSwearActivity.TopicInfo();
						topic.tId = item.getString("topic_id");
						topic.tName = item.getString("topic_name");
						JSONObject imgObject = item.getJSONObject("topic_img");
						topic.tSimg = imgObject.getString("thumb").toString();
						topic.tBimg = imgObject.getString("image").toString();
						JSONObject topicDatObject = item
								.getJSONObject("topic_data");
						topic.tDesc = topicDatObject.getString("intro");
						// A row counts as ongoing only when its index is below the row count minus
						// total. With 20 rows and total 5, rows 0 to 14 are ongoing and 15 to 19
						// are out of time. When total is at least the row count, every row is out
						// of time.
						if (i < (rowsArray.length() - total)) {
							topic.isOutTime = false;
						} else {
							topic.isOutTime = true;
						}
						marray.add(topic);
					}
				}
				// The adapter is created on the first completed task and afterwards only notified,
				// because it shares marray.
				if (mActualView.getAdapter() == null) {
					adapter = new ActivityListAdapter(ActivityListActivity.this,
							marray);
					mListView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				// Reached only when the JSON parses. On a JSONException the catch below does it.
				mListView.onRefreshComplete();
			} catch (JSONException e) {
				e.printStackTrace();
				// Undoes the increment from the pull-up callback so a failed page is requested
				// again on the next pull.
				if (type == LOAD_MORE) {
					page = page - 1;
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				mListView.onRefreshComplete();
			}
		}

	}

}
