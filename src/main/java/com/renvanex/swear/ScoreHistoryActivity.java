/*
 * Fetches the user's score log and shows it as a list of days, each of which opens to its entries.
 * initMainLayout sets up the adapter and buttons and sends the User-getScoreLog request with the
 * session id. onRequestResult parses the reply into DayItem objects holding ScoreItem lists and
 * refreshes the list. The adapter reads mDays directly, so each change to that list or to a day's
 * isOpen flag must be followed by notifyDataSetChanged. A failed request only shows a timeout tip
 * and leaves the list as it was.
 */
package com.renvanex.swear;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分记录: the user's score changes by day, newest first as the server sends them. A day opens to
 * its entries (time, points won or lost, why); the first day is open.
 */
public class ScoreHistoryActivity extends AbstractActivity {

	private ListView mListView;
	private ArrayList<DayItem> mDays = new ArrayList<DayItem>();
	private HistoryAdapter mAdapter;
	/**
	 * Only hour and minute in the device's locale and time zone, because the day header already
	 * shows the date.
	 */
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

	/**
	 * One score change: time in epoch seconds, signed points, and the reason text.
	 */
	private static class ScoreItem {
		long time;
		int score;
		String desc;
	}

	private static class DayItem {
		String date;
		ArrayList<ScoreItem> list = new ArrayList<ScoreItem>();
		/**
		 * Whether the day shows its entries. It is set when parsing and flipped by a tap on the
		 * day's header.
		 */
		boolean isOpen;
	}

	@Override
	protected void initMainLayout() {
		MobclickAgent.onError(this);
		mListView = (ListView) findViewById(R.id.history_list);
		mAdapter = new HistoryAdapter();
		mListView.setAdapter(mAdapter);
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		// help on earning and spending score
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScoreHistoryActivity.this, HelpActivity.class);
				intent.putExtra("lastactivity", "scorehistory");
				startActivity(intent);
			}
		});
		// This activity is passed as the listener, so the reply reaches its onRequestResult or
		// onRequestFail.
		httpRequest(this, this, "User-getScoreLog", Preferences.getSessionId(this), getString(R.string.getting_data));
	}

	@Override
	public void onRequestResult(String activity, int code, String result) {
		super.onRequestResult(activity, code, result);
		// The result carries the toString of the activity that asked, so only replies to this
		// screen's own request are handled.
		if (activity.contentEquals(toString())) {
			// The list is cleared first, so each reply replaces it. A JSON error partway keeps the
			// days read so far, and the list is still refreshed below.
			mDays.clear();
			try {
				JSONObject resultJson = new JSONObject(result);
				// Code 0 means success; any other code puts a message in data, which is shown as a
				// toast.
				if (resultJson.optInt("code") == 0) {
					JSONArray dataJson = resultJson.optJSONArray("data");
					// A missing data or list array counts as empty instead of failing.
					for (int i = 0; dataJson != null && i < dataJson.length(); i++) {
						JSONObject dayJson = dataJson.getJSONObject(i);
						DayItem day = new DayItem();
						day.date = dayJson.optString("date");
						JSONArray listJson = dayJson.optJSONArray("list");
						for (int j = 0; listJson != null && j < listJson.length(); j++) {
							JSONObject itemJson = listJson.getJSONObject(j);
							ScoreItem item = new ScoreItem();
							// seconds
							item.time = itemJson.optLong("time");
							item.score = itemJson.optInt("score");
							item.desc = itemJson.optString("desc");
							day.list.add(item);
						}
						day.isOpen = i == 0;
						mDays.add(day);
					}
					// A successful reply with no days leaves the list empty and says so in a
					// toast.
					if (mDays.isEmpty()) {
						Utils.showCustomToast(this, getString(R.string.no_data));
					}
				} else {
					Utils.showCustomToast(this, resultJson.optString("data"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRequestFail(int failType, String errorMsg) {
		super.onRequestFail(failType, errorMsg);
		Utils.showTimeOutTips(this);
	}

	private class HistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDays.size();
		}

		@Override
		public Object getItem(int position) {
			return mDays.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				// The holder is kept in the view's tag, so recycled rows skip the findViewById
				// calls.
				convertView = View.inflate(ScoreHistoryActivity.this, R.layout.history_item, null);
				mHolder = new ViewHolder();
				mHolder.mPullLayout = (RelativeLayout) convertView.findViewById(R.id.pull_down_layout);
				mHolder.mDateText = (TextView) convertView.findViewById(R.id.history_date);
				mHolder.mArrowImage = (ImageView) convertView.findViewById(R.id.arrow_img);
				mHolder.mListLayout = (LinearLayout) convertView.findViewById(R.id.history_date_listview);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			final DayItem day = mDays.get(position);
			mHolder.mDateText.setText(day.date);
			mHolder.mArrowImage.setBackgroundResource(day.isOpen ? R.drawable.arrow_down : R.drawable.arrow_up);
			// A new listener is set on each bind, holding this row's day, so a recycled row
			// toggles the day it now shows.
			mHolder.mPullLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					day.isOpen = !day.isOpen;
					notifyDataSetChanged();
				}
			});
			// a recycled row drops the entries of the day it showed before
			mHolder.mListLayout.removeAllViews();
			if (day.isOpen) {
				for (ScoreItem item : day.list) {
					// Entry rows are inflated fresh on each bind of an open day. Times are in
					// seconds and are multiplied by 1000 for Date, so 3600 becomes 3600000 ms.
					// Positive scores get a plus sign, while 0 and negatives print as they are, so
					// 5 shows "+5" and -3 shows "-3".
					View row = View.inflate(ScoreHistoryActivity.this, R.layout.history_subitem, null);
					((TextView) row.findViewById(R.id.history_time)).setText(mTimeFormat.format(new Date(item.time * 1000)));
					((TextView) row.findViewById(R.id.history_score)).setText(item.score > 0 ? "+" + item.score
							: String.valueOf(item.score));
					((TextView) row.findViewById(R.id.history_desc)).setText(item.desc);
					mHolder.mListLayout.addView(row);
				}
			}
			// GONE removes a closed day's entry area from the layout, leaving only its header.
			mHolder.mListLayout.setVisibility(day.isOpen ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	private static class ViewHolder {
		RelativeLayout mPullLayout;
		TextView mDateText;
		ImageView mArrowImage;
		LinearLayout mListLayout;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.scorehelp_layout;
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.score_history);
	}

	@Override
	protected Drawable getLeftDrawable() {
		return getResources().getDrawable(R.drawable.top_left_btn_click_bg);
	}

	@Override
	protected String getLeftBtnText() {
		return getString(R.string.back_string);
	}

	@Override
	protected Drawable getRightDrawable() {
		return getResources().getDrawable(R.drawable.help_btn);
	}

	@Override
	protected String getRightBtnText() {
		return null;
	}

	@Override
	protected boolean isHideRightImage() {
		return false;
	}

	@Override
	protected boolean isHideLeftImage() {
		return false;
	}
}
