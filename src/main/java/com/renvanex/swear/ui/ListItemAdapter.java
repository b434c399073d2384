/*
 * Drives a list of SwearItem entries in one of two layouts chosen by isSwear: a timeline layout
 * with year and month headings, or a wall layout with a nickname, head image and creation time.
 * Both layouts share the rest of getView: the punishment line, the content with emoticon filtering
 * and clickable #topic# spans, the counters, a status flag icon with text from tipsImageView and
 * tipsTextView, and an optional attached picture. swapDataSource changes the data and the mode
 * together. Image taps are passed on as broadcasts instead of being handled here.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renvanex.swear.R;
import com.renvanex.swear.SwearApplication;
import com.renvanex.swear.comm.BitmapUtils;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;

import java.util.ArrayList;

public class ListItemAdapter extends BaseAdapter {

	private ArrayList<SwearItem> mListItem;

	private Context mContext;
	/**
	 * Holds the current layout mode, where true means timeline rows and false means wall rows.
	 */
	boolean isSwear;
	/**
	 * Both assignments in this class set this to the opposite of isSwear, so the comparison in
	 * getView always finds the two values different.
	 */
	boolean lastStatues;

	/**
	 * 列表适配器的构造方法
	 * 
	 * @param Context
	 *            c
	 * @param ArrayList
	 *            <SwearItem> list 列表显示的数据
	 * 
	 * @param isSwear
	 *            列表状态
	 * */
	public ListItemAdapter(Context c, ArrayList<SwearItem> list,
			boolean isSwear) {
		this.mListItem = list;
		this.mContext = c;
		this.isSwear = isSwear;
		lastStatues = !isSwear;
	}

	/**
	 * 数据源是否为空
	 * 
	 * @return boolean 始终返回 false
	 * */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * 更新数据源及列表的显示状态，更新当前列表的显示界面
	 * 
	 * @param List
	 *            <SwearItem> mList 新的数据内容
	 * @param boolean isSwear 当前列表的状态
	 * */
	public void swapDataSource(ArrayList<SwearItem> mList, boolean isSwear) {
		// Returns early on null, or when the same list object is passed again; in that case a new
		// mode is ignored and nothing is redrawn.
		if (mList == null || mListItem == mList) {
			return;
		}
		mListItem = mList;
		this.isSwear = isSwear;
		this.lastStatues = !isSwear;
		notifyDataSetChanged();
	}

	/**
	 * 重载的（BaseAdapter）-返回列表的显示数量
	 * */
	@Override
	public int getCount() {

		return mListItem.size();
	}

	/**
	 * 重载的（BaseAdapter）-通过位置返回当前Item
	 * */
	@Override
	public Object getItem(int position) {

		return mListItem.get(position);
	}

	/**
	 * 重载的（BaseAdapter）-返回当前Item的Id
	 * */
	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * 重载的（BaseAdapter）-返回当前位置的列表view,也是列表更新的核心部分
	 * */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder mHolder;
		// Because of how lastStatues is set, this branch inflates a fresh row on every call, so a
		// holder built for one layout is never reused for the other.
		if (convertView == null || isSwear != lastStatues) {
			if (isSwear) {
				convertView = View.inflate(mContext, R.layout.list_item_layout,
						null);
				mHolder = new ViewHolder();
				mHolder.mYearText = (TextView) convertView
						.findViewById(R.id.year_text);
				mHolder.mMonthText = (TextView) convertView
						.findViewById(R.id.month_text);
				mHolder.mRecommText = (TextView) convertView
						.findViewById(R.id.reply_text_view);

				mHolder.mGiftNumText = (TextView) convertView
						.findViewById(R.id.gift_text_view);

				mHolder.mRetranText = (TextView) convertView
						.findViewById(R.id.prove_text_view);

				mHolder.mTitleText = (TextView) convertView
						.findViewById(R.id.list_title_text);
				
				mHolder.mPunishText = (TextView) convertView
						.findViewById(R.id.punishment_text);

				mHolder.mImageView = (ImageView) convertView
						.findViewById(R.id.wall_image_view);
				mHolder.mTipsText = (TextView) convertView
						.findViewById(R.id.swear_status_text);
			} else {
				convertView = View.inflate(mContext,
						R.layout.wall_list_item, null);
				mHolder = new ViewHolder();
				mHolder.mNickText = (TextView) convertView
						.findViewById(R.id.wall_nick_text);
				mHolder.mTitleText = (TextView) convertView
						.findViewById(R.id.wall_title_text);
				mHolder.mRetranText = (TextView) convertView
						.findViewById(R.id.wall_prove_text_view);
				mHolder.mRecommText = (TextView) convertView
						.findViewById(R.id.wall_reply_text_view);
				mHolder.mGiftNumText = (TextView) convertView
						.findViewById(R.id.gift_text_view);

				mHolder.mHeadImage = (ImageView) convertView
						.findViewById(R.id.wall_item_head);
				mHolder.mImageView = (ImageView) convertView
						.findViewById(R.id.wall_image_view);
				mHolder.mTipsText = (TextView) convertView
						.findViewById(R.id.wall_status_text);
				mHolder.mPunishText = (TextView) convertView
						.findViewById(R.id.punishment_text);
				mHolder.dataText = (TextView) convertView
						.findViewById(R.id.create_time);
			}
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		final SwearItem mItem = mListItem.get(position);
		if (this.isSwear) {
			// The first row always shows its year and month because there is no earlier row to
			// compare against.
			if (position == 0) {
				mHolder.mYearText.setTextColor(Color.BLACK);
				mHolder.mYearText.setText(mItem.cyear
						+ mContext.getString(R.string.year_str));
				mHolder.mMonthText.setText(mItem.cmonth
						+ mContext.getString(R.string.month_str));
			} else {
				// Later rows show a heading only when it differs from the previous row's heading.
				if (isShowYear(position)) {
					mHolder.mYearText.setTextColor(Color.BLACK);
					mHolder.mYearText.setText(mItem.cyear
							+ mContext.getString(R.string.year_str));
				} else {
					// The year is painted transparent instead of cleared so the column keeps its
					// width and the rows stay aligned.
					mHolder.mYearText.setTextColor(Color.TRANSPARENT);
					mHolder.mYearText.setText("2012年");
				}

				if (isShowMonth(position)) {
					mHolder.mMonthText.setText(mItem.cmonth
							+ mContext.getString(R.string.month_str));
				} else {
					mHolder.mMonthText.setText("");
				}
			}

		} else {

			mHolder.mNickText.setText(mItem.nickName);
			// A new AQuery is bound to the head view on each bind, and clear() drops the image the
			// recycled view was showing before the new one loads.
			AQuery aq = new AQuery(mHolder.mHeadImage);
			aq.clear();
			aq.id(R.id.wall_item_head).image(mItem.headImage, true, true, 0,
					R.drawable.default_male_head,
					BitmapUtils.readHeadBitmap(mContext), 0, 0,
					(int) (SwearApplication.PIXEL_DENSITY * 3));

			// A head tap broadcasts ClickImageAction with the row position and does nothing else
			// here.
			mHolder.mHeadImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt("position", position);
					Intent intent = new Intent("com.renvanex.swear.ClickImageAction");
					intent.putExtras(bundle);
					mContext.sendBroadcast(intent);
				}
			});
			mHolder.dataText.setText(String.valueOf(Utils
					.getTimeString(mItem.ctime)));
		}

		// An isDelete value of 2 replaces the title with swear_delete_by_admin and skips the
		// punishment line, the topic spans and the picture.
		if (mItem.isDelete != 2) {
			// 显示惩罚
			if ((null != mItem.punish) && !mItem.punish.contentEquals("null")
					&& !mItem.punish.contentEquals("")) {
				mHolder.mPunishText.setVisibility(View.VISIBLE);
				Drawable d = mContext.getResources().getDrawable(
						R.drawable.punishment_small_1);
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				// Both bounds use the intrinsic width, so the icon is drawn square.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
				// The leading "#" is a placeholder character that the ImageSpan over 0..1 draws as
				// the punishment icon.
				SpannableString spannableString = new SpannableString("#"
						+ mItem.punish);
				spannableString.setSpan(span, 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mHolder.mPunishText.setText(spannableString);
			} else {
				mHolder.mPunishText.setVisibility(View.GONE);
			}
			SpannableString spannableString;
			// 替换标签中表情的显示
			if (isContainsExpress(mItem.content)) {
				spannableString = new SpannableString(Utils.stringFilter(
						mContext, mItem.content));
			} else {
				spannableString = new SpannableString(mItem.content);
			}

			// 成对的 # 之间的话题加上无下划线的点击样式
			int mflag = 0;
			// num counts the '#' marks inside the current pair, and mflag holds the index just
			// after the opening '#'.
			int num = 0;
			for (int i = 0; i < spannableString.length(); i++) {
				String str = String
						.valueOf(spannableString.charAt(i));

				if ("#".equals(str)) {
					num = num + 1;
					// Trace for "a#b#c": the '#' at 1 sets mflag to 2, and the '#' at 3 spans
					// 1..4, covering "#b#" including both marks; num then resets, so an unpaired
					// final '#' gets no span.
					if (num % 2 == 1) {
						mflag = i + 1;
					} else if (num % 2 == 0) {
						final int end = i;
						spannableString.setSpan(new Utils.NoLineClickSpan() {
							@Override
							public void onClick(View widget) {
							}
						}, mflag - 1, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						num = 0;
					}
				}
			}

			mHolder.mTitleText.setText(spannableString);
		} else {
			mHolder.mTitleText.setText(mContext
					.getString(R.string.swear_delete_by_admin));
		}

		// The counters are written for every item, deleted ones included.
		mHolder.mRecommText.setText(String.valueOf(mItem.commnetCount));
		mHolder.mRetranText.setText(String.valueOf(mItem.retranCount));
		mHolder.mGiftNumText.setText(String.valueOf(mItem.giftCount));

		// The flag icon and the flag text follow the same precedence, which is laid out in
		// tipsImageView.
		Drawable d = this.tipsImageView(mItem.status, mItem.flag, mItem.etime,
				mItem.ntime,  mItem.alarmTime, mItem.alarmType);
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		// 画每辩列表的旗子
		if (null != d) {
			mHolder.mTipsText.setCompoundDrawables(d, null, null, null);
		}

		String string = this.tipsTextView(mItem.status, mItem.flag, mItem.etime,
				mItem.ntime);
		// 画每辩列表旗子旁的文字显示
		if (null != string) {
			mHolder.mTipsText.setText(string);
		}

		// The picture loads only for an item that is not deleted and has a non-empty
		// attachImage360; every other case clears and hides the view.
		if (mItem.isDelete != 2) {
			if (null != mItem.attachImage360) {
				if (!mItem.attachImage360.equals("")) {

					if (mItem.isDelete != 2) {
						AQuery aq = new AQuery(mHolder.mImageView);
						aq.clear();
						// Loads at a target width of 120 with memory and file caching, and shows
						// the preset bitmap until the image arrives.
						aq.image(
								"http://img.example" + mItem.attachImage360,
								true, true, 120, 0,
								BitmapUtils.readPresetBitmap(mContext), 0);
					}
				} else {
					Utils.fillOrClearImageView(mHolder.mImageView, 0);
					mHolder.mImageView.setVisibility(View.GONE);
				}
			} else {
				Utils.fillOrClearImageView(mHolder.mImageView, 0);
				mHolder.mImageView.setVisibility(View.GONE);
			}
		} else {
			Utils.fillOrClearImageView(mHolder.mImageView, 0);
			mHolder.mImageView.setVisibility(View.GONE);
		}

		// The tap handler sends both the full URL and the 360 URL in a ShowImageAction broadcast,
		// and it is attached even when the picture is hidden.
		convertView.findViewById(R.id.wall_image_view).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("img_url", mItem.attachImage);
						bundle.putString("img_url_360", mItem.attachImage360);
						Intent intent = new Intent(
								"com.renvanex.swear.ShowImageAction");
						intent.putExtras(bundle);
						mContext.sendBroadcast(intent);
					}
				});

		return convertView;
	}

	class ViewHolder {
		TextView mYearText;
		TextView mMonthText;
		TextView mTitleText;
		TextView mRecommText;
		TextView mGiftNumText;
		TextView mRetranText;
		TextView mTipsText;
		ImageView mImageView;
		ImageView mHeadImage;
		TextView mNickText;
		TextView mPunishText;
		TextView dataText;
	}

	/**
	 * Reads the previous item, so it is called only for position 1 and above; the cyear strings
	 * are compared as text.
	 */
	private boolean isShowYear(int position) {

		SwearItem item = mListItem.get(position);
		SwearItem lastItem = mListItem.get(position - 1);

		return !(item.cyear.equals(lastItem.cyear));
	}

	/**
	 * The month heading also shows when only the year changes: month 1 of 2013 following month 1
	 * of 2012 still gets a heading.
	 */
	private boolean isShowMonth(int position) {

		SwearItem item = mListItem.get(position);
		SwearItem lastItem = mListItem.get(position - 1);

		return !(item.cmonth.equals(lastItem.cmonth)) || !(item.cyear.equals(lastItem.cyear));
	}

	/**
	 * 辩词列表旗子显示
	 * 
	 * @param status
	 *            辩词状态
	 * @param flag
	 *            未使用
	 * @param etime
	 *            结束时间
	 * @param ntime
	 *            当前时间
	 * 
	 * */

	private Drawable tipsImageView(int status, int flag, long etime, long ntime,long alarmTime,String alarmType) {

		// Precedence is status 1 success, then status -1 failure, then expired when etime is at or
		// before ntime, then alarm when alarmTime is positive and alarmType is not "0", and
		// status_last otherwise; alarmType must be non-null once that case is reached.
		return status == 1 ? mContext.getResources().getDrawable(
				R.drawable.status_succ)
				: status == -1 ? mContext.getResources().getDrawable(
						R.drawable.status_fail)
						: etime <= ntime ? mContext.getResources().getDrawable(
								R.drawable.status_expired)
								:alarmTime > 0 && !alarmType.equals("0") ? mContext
									.getResources().getDrawable(
											R.drawable.status_alarm)
									: mContext.getResources().getDrawable(
											R.drawable.status_last);
	}

	private String tipsTextView(int status, int flag, long etime, long ntime) {

		// Uses the same first three cases as the icon but has no alarm case, so an active item
		// shows Utils.getDayBefore(ntime, etime).
		return status == 1 ? mContext.getString(R.string.swear_commplete)
				: status == -1 ? mContext.getString(R.string.swear_fail)
						: etime <= ntime ? mContext
								.getString(R.string.swear_expired)
								: Utils.getDayBefore(ntime, etime, mContext);
	}

	/**
	 * Checks only that both brackets appear somewhere in the text, in any order; the content must
	 * be non-null.
	 */
	private boolean isContainsExpress(String str) {
		if (str.contains("[") && str.contains("]")) {
			return true;
		}
		return false;
	}

}
