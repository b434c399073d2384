/*
 * Shows a two-column grid of topics, with two fixed entry cells in front, and a rotating banner of
 * activity cards above it. Both are filled from one network request that asks for two actions
 * together. onCreate starts that request only when a network is available; otherwise it shows a
 * refresh button that reruns the same request. getActivitieAsyn parses the reply into the shared
 * topic list, which TopicAdapter draws, and into marray, which feeds the ViewFlow banner. The
 * banner's scroll callbacks switch the outer MyScrollView's interception. The back key must be
 * pressed twice within two seconds before the parent activity is finished.
 */
package com.renvanex.swear;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renvanex.swear.comm.BitmapUtils;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.BaseActivity;
import com.renvanex.swear.guide.CircleFlowIndicator;
import com.renvanex.swear.guide.ImageAdapter1;
import com.renvanex.swear.guide.ViewFlow;
import com.renvanex.swear.ui.MyGridView;
import com.renvanex.swear.ui.MyScrollView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专题誓言的主界面
 * 
 */
public class TopicSwearActivity extends BaseActivity {
	private TopicAdapter mAdapter;
	private MyGridView myTopicGridView;
	/** 自己的刷新按钮 */
	private ImageView mRefreshImage;
	/**
	 * Width of one grid cell in pixels: half the screen width after 40 pixels are taken off. For
	 * example, a 720 pixel screen gives (720 - 40) / 2 = 340, and each cell is then 340 * 0.68,
	 * cut to 231 pixels high.
	 */
	int columnWidth;
	private ViewFlow viewFlow;
	/**
	 * Set by the first back press and cleared by mTask two seconds later; while it is true, the
	 * next back press finishes the parent.
	 */
	private boolean isExit = false;
	/**
	 * Becomes true once mTask has run, which tells onKeyDown that it must build a new task before
	 * scheduling again.
	 */
	private boolean hasTask = false;
	private Timer mExitTimer = new Timer();
	private TimerTask mTask = new TimerTask() {
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};
	// 专题列表
	private ArrayList<Topic> array;
	// 活动card的引用
	ArrayList<TopicInfo> marray;
	private MyScrollView scrollView;
	private RelativeLayout flow_RelativeLayout;
	private AQuery aq;

	/**
	 * Must be called only after viewFlow has been assigned. When the banner scrolls down, the
	 * outer scroll view is told to intercept; when it scrolls up, it is told not to.
	 */
	private void setListener() {
		viewFlow.setOnSrollListener(new ViewFlow.OnScrollListener() {

			@Override
			public void onScrolledUp() {
				scrollView.setInterceptScroll(false);
			}
			
			public void onScrolledDown() {
				scrollView.setInterceptScroll(true);
			}
		});
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean b= super.dispatchTouchEvent(ev);
		return b;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.topic_layout);
		// 刷新按钮
		mRefreshImage = (ImageView) findViewById(R.id.refresh_image_view);
		// 点击刷新需要同时去请求活动和专题
		mRefreshImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
		// Computed before any adapter exists, because getView sizes every new cell from this
		// value.
		columnWidth = (getWindowManager().getDefaultDisplay().getWidth() - 40) / 2;
		scrollView = (MyScrollView) findViewById(R.id.myscrollview);
		flow_RelativeLayout = (RelativeLayout) findViewById(R.id.flow_RelativeLayout);
		myTopicGridView = (MyGridView) findViewById(R.id.topicGridView);
		// 判断是否有网
		if(isNetWorkConnecting(this)){
			scrollView.setVisibility(View.VISIBLE);
			mRefreshImage.setVisibility(View.GONE);
			getData();
		} else {
			Utils.showNoNetWorkTips(getParent());
			scrollView.setVisibility(View.GONE);
			mRefreshImage.setVisibility(View.VISIBLE);
		}
		// This list is created after getData has started the task. That is fine, because
		// onPostExecute runs on the main thread only after onCreate has returned.
		array = new ArrayList<Topic>();
		myTopicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 and 1 are the two fixed cells. Every later position maps to array
				// index position - 2, so position 5 opens the topic at array.get(3) and passes its
				// id as "type" and its name as "title".
				if (0 == position) {
					Intent intent = new Intent(TopicSwearActivity.this,
							TalentActivity.class);
					startActivity(intent);
				} else if (1 == position) {
					Intent intent = new Intent(TopicSwearActivity.this,
							ActivityListActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(TopicSwearActivity.this,
							TopicItemActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("type",
							array.get(position - 2).id);
					bundle.putString("title",
							array.get(position - 2).name);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 轮播图只在有活动数据时才创建
		if (viewFlow != null) {
			viewFlow.onConfigurationChanged(newConfig);
		}
	}

	/***
	 * 获取数据
	 */
	private void getData() {
		new getActivitieAsyn().execute(new String[] { "Themeswall-getThemes",
				"Topic-get" });
	}

	/**
	 * 我把top card 和下面的头像合成一个adapter
	 * 专题誓言
	 * 
	 */
	private class TopicAdapter extends BaseAdapter {
		private ArrayList<Topic> mArray;
		private LayoutInflater inflater;
		private Context context;

		public TopicAdapter(Context content, ArrayList<Topic> array) {
			context = content;
			mArray = array;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Keeps the cell count even for the two columns. With 4 topics the count is 4 + 2 = 6.
			// With 5 topics it is 5 + 1 = 6, so the last topic in sorted order gets no cell.
			return mArray.size() % 2 == 0 ? mArray.size() + 2
					: mArray.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The two fixed cells have no Topic behind them, so they return null.
			return ((position == 0 || position == 1) ? null : mArray
					.get(position - 2));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.topic_item, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						columnWidth, (int) (columnWidth * 0.68)));
				mHolder = new ViewHolder();
				mHolder.mTopicImage = (ImageView) convertView
						.findViewById(R.id.topic_image);
				mHolder.mTopicText = (TextView) convertView
						.findViewById(R.id.topic_text);
				convertView.setTag(mHolder);
				// The AQuery is an activity field, created only when a new cell is inflated.
				aq = new AQuery(convertView);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// Rebinds the shared AQuery to the cell being drawn, so the aq.id lookup below finds
			// this cell's image view and not one from a previous call.
			aq.recycle(convertView);
			// The fixed cells draw local drawables cut by Utils.roundImage and show no caption.
			if (0 == position) {
				mHolder.mTopicText.setText("");
				Bitmap bitmap = BitmapUtils.readBitmap(context,
						R.drawable.darenbang);
				Bitmap output = Utils.roundImage(bitmap);
				mHolder.mTopicImage.setImageBitmap(output);
			} else if (1 == position) {
				mHolder.mTopicText.setText("");
				Bitmap bitmap = BitmapUtils.readBitmap(context,
						R.drawable.activitys);
				Bitmap output = Utils.roundImage(bitmap);
				mHolder.mTopicImage.setImageBitmap(output);
			} else {
				Topic topic = mArray.get(position - 2);
				// The topic's pic path from the server is added to the end of a fixed host prefix.
				String url = "http://pic.example" + topic.imageUrl;
				// Loads the image through AQuery with memory and file caching turned on. The last
				// argument is the corner rounding, three times the screen pixel density.
				aq.id(R.id.topic_image)
						.image(url,
								true,
								true,
								0,
								0,
								null,
								0,
								0,
								(int) ((SwearApplication.PIXEL_DENSITY) * 3));
				mHolder.mTopicText.setText(topic.name);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView mTopicImage;
			TextView mTopicText;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the ACTION_DOWN of back is handled, so the matching key-up does not count as a
		// second press.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!isExit) {
				isExit = true;
				Utils.showToast(this, getString(R.string.press_again_exit));
				// A TimerTask can be scheduled only once. hasTask is set when it runs, and after
				// that a new task is scheduled in its place.
				if (hasTask) {
					mTask = new TimerTask() {
						public void run() {
							isExit = false;
							hasTask = true;
						}
					};
					mExitTimer.schedule(mTask, 2000);
				} else {
					mExitTimer.schedule(mTask, 2000);
				}
			} else {
				// This activity runs inside a parent, so the parent is the one finished, closing
				// the whole container.
				getParent().finish();
			}
			return true;
		}
		// Only back is consumed; other keys keep their default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		myTopicGridView.setFocusable(false);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer discards any pending reset task and stops the timer's thread once
		// the activity is gone.
		mExitTimer.cancel();
		super.onDestroy();
	}

	/**
	 * <p>
	 * Title: Topic.java
	 * </p>
	 * <p> 专题
	 * 
	 */
	private class Topic {
		public String id;
		/** 自己的排序编号 */
		public int pos;
		public String imageUrl;
		/** 热度 */
		public int hits;
		/** 专题的名字 */
		public String name;
	}

	/**
	 * The params are the two action names. onPreExecute sets conn and shows the loading dialog
	 * before doInBackground uses conn. onPostExecute then parses the reply on the main thread.
	 */
	private class getActivitieAsyn extends
			AsyncTask<String, Void, String> {
		ConnectionHelper conn;

		@Override
		protected String doInBackground(String... params) {
			String[][] post = { { "1.6" }, {} };
			String result = conn.httpRequest(TopicSwearActivity.this, params, Preferences.getSessionId(TopicSwearActivity.this),
					post);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A JSONException skips everything after the failing call; the catch below then
				// dismisses the dialog and shows the refresh button.
				JSONObject resultJson = new JSONObject(result);
				// 先看code 判断 再去取data
				int resultCode = resultJson.optInt("code");
				// A code of 0 means success. Any other code leaves the current content in place
				// and only shows the refresh button.
				if (0 == resultCode) {
					// 如果请求成功 刷新按钮是隐藏的 如果失败那么就显示
					mRefreshImage.setVisibility(View.GONE);
					scrollView.setVisibility(View.VISIBLE);
					// marray is kept between refreshes and emptied here, so a second load does not
					// add cards to the old ones.
					if(null==marray){
						marray = new ArrayList<TopicInfo>();
					}else{
						marray.clear();
					}
					JSONObject dataJson = resultJson.getJSONObject("data");
					JSONArray jsonArray = dataJson
							.optJSONArray("Themeswall-getThemes");
					for (int i = 0; i < jsonArray.length(); i++) {
						Topic topic = new Topic();
						JSONObject json = jsonArray.optJSONObject(i);
						int pos = json.optInt("pos");
						topic.id = json.optString("id");
						topic.pos = pos;
						topic.name = json.optString("theme");
						topic.imageUrl = json.optString("pic");
						array.add(topic);
					}
					// Sorts the topics in ascending order of pos. Collections.sort is stable, so
					// topics with equal pos keep the order the server sent.
					Collections.sort(array, new Comparator<Topic>() {
						public int compare(Topic arg0, Topic arg1) {
							return arg0.pos < arg1.pos ? -1 : (arg0.pos == arg1.pos ? 0 : 1);
						}
					});
					// A new adapter is bound on each successful load, so the grid is rebuilt from
					// the whole list.
					mAdapter = new TopicAdapter(TopicSwearActivity.this, array);
					myTopicGridView.setAdapter(mAdapter);
					
					//获取活动
					JSONObject activityJson = dataJson
									.optJSONObject("Topic-get");
					// The banner layout depends on this reported total, not on the length of rows.
					// getInt throws if the key is missing, which lands in the catch.
					int total = activityJson.getInt("total");
					JSONArray activityJsonArray = activityJson.getJSONArray("rows");
					for (int i = 0; i < activityJsonArray.length(); i++) {
						JSONObject actiobtivityDetailObject = activityJsonArray.getJSONObject(i);
						TopicInfo card = new TopicInfo();
						card.tId = actiobtivityDetailObject.getString("topic_id");
						card.tName = actiobtivityDetailObject.getString("topic_name");
						JSONObject topicImag = actiobtivityDetailObject.getJSONObject("topic_img");
						card.tSimg = topicImag.getString("thumb").toString();
						card.tBimg = topicImag.getString("image").toString();
						
						JSONObject topicObject = actiobtivityDetailObject.getJSONObject("topic_data");
						card.tDesc = topicObject.getString("intro");
						marray.add(card);
					}
					
					//顶部轮播图
					if(total == 0) {
						flow_RelativeLayout.setVisibility(View.GONE);
					} else {
						CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
						viewFlow = (ViewFlow) findViewById(R.id.viewflow);
						viewFlow.setFlowIndicator(indic);
						viewFlow.setSelection(0);
						if(total > 1) {
							viewFlow.setmSideBuffer(total);
							viewFlow.startAutoFlowTimer();
							viewFlow.setTimeSpan(5 * 1000);
							indic.setVisibility(View.VISIBLE);
						} else {
							viewFlow.setmSideBuffer(0);
							indic.setVisibility(View.GONE);
						}
						flow_RelativeLayout.setVisibility(View.VISIBLE);
						viewFlow.setAdapter(new ImageAdapter1(getParent(), marray));
						// The listener is attached only here, after viewFlow is known to be
						// non-null.
						setListener();
					}
				} else {
					mRefreshImage.setVisibility(View.VISIBLE);
				}
				// On every path that does not throw, the loading dialog is closed if it is still
				// showing.
				if (toast != null) {
					if (toast.isShowing()) {
						toast.dismiss();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				mRefreshImage.setVisibility(View.VISIBLE);
				if (toast != null) {
					if (toast.isShowing()) {
						toast.dismiss();
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			conn = ConnectionHelper.getInstance();
			tipsDialog(getParent(),
					getString(R.string.getting_data), false);
		}
	}
	
	/**
	 * The banner card is Serializable and is handed in a list to ImageAdapter1. The fields are
	 * filled from the topic_id, topic_name, topic_img thumb and image, and topic_data intro values
	 * of each row.
	 */
	public static class TopicInfo implements Serializable {
		/**话题id**/
		public String tId;
		/**话题名*/
		public String tName;
		/**大图*/
		public String tBimg;
		/**话题简介*/
		public String tDesc;
		/**小图*/
		public String tSimg;
		/**过时*/
		public boolean isOutTime;
	}
}
