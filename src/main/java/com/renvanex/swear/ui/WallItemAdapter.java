/*
 * Binds a list of SwearItem records to list rows, reusing row views through a holder kept in each
 * view's tag. For each row, getView fills in the nickname, content, punishment, counts, creation
 * time and status label, then loads the head picture and the attached picture through AQuery.
 * Content is passed through the emotion filter when it holds brackets, and each pair of '#' marks
 * gets a click span. Taps on the head or the picture are not handled here; they are sent as
 * broadcasts carrying the row position, with an action name built from the context's class name.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;

import java.util.ArrayList;

public class WallItemAdapter extends BaseAdapter {

	/**
	 * Context used for inflation, resources, strings and broadcasts.
	 */
	private Context mContext;
	/**
	 * The list passed in is kept by reference, and count and items are read straight from it.
	 */
	private ArrayList<SwearItem> mArray;
	/**
	 * Shared AQuery bound to the context; recycle points it at each row before the head image is
	 * loaded.
	 */
	AQuery aquery;

	public WallItemAdapter(Context context, ArrayList<SwearItem> array) {
		mArray = array;
		mContext = context;
		aquery = new AQuery(context);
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
		// The position doubles as the id, so ids follow row order rather than item identity.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder mHolder;
		// Views are inflated and looked up only for a new row; reused rows take the holder from
		// the tag, so every field below must be set again on each bind to drop the previous item's
		// values.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.wall_list_item, null);
			mHolder = new ViewHolder();
			mHolder.mNickText = (TextView) convertView
					.findViewById(R.id.wall_nick_text);
			mHolder.mContentText = (TextView) convertView
					.findViewById(R.id.wall_title_text);
			mHolder.mRetranText = (TextView) convertView
					.findViewById(R.id.wall_prove_text_view);
			mHolder.mRecommText = (TextView) convertView
					.findViewById(R.id.wall_reply_text_view);
			mHolder.mGiftNumText = (TextView) convertView
					.findViewById(R.id.gift_text_view);
			mHolder.mHeadImage = (ImageView) convertView
					.findViewById(R.id.wall_item_head);
			mHolder.mContentImage = (ImageView) convertView
					.findViewById(R.id.wall_image_view);
			mHolder.mStatusText = (TextView) convertView
					.findViewById(R.id.wall_status_text);
			mHolder.mPunishText = (TextView) convertView
					.findViewById(R.id.punishment_text);
			mHolder.dataText = (TextView) convertView
					.findViewById(R.id.create_time);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		SwearItem item = (SwearItem) mArray.get(position);

		mHolder.mNickText.setText(item.nickName);

		SpannableString spannableString = null;
		// has Emotion or no?
		if (isContainsExpress(item.content)) {
			spannableString = new SpannableString(
					Utils.stringFilter(mContext, item.content));
		} else {
			spannableString = new SpannableString(item.content);
		}
		// startValue records the index just after the latest opening '#', and count tallies the
		// '#' marks seen so far.
		int startValue = -1;
		int count = 0;

		// mark each #topic# pair with its own click span
		for (int i = 0; i < spannableString.length(); i++) {
			if ("#".equals(spannableString.charAt(i) + "")) {
				count++;
				// Odd-numbered marks open a topic and even-numbered marks close it. For "a #b# c"
				// the marks at 2 and 4 give startValue 3 and then a span from 2 to 5 covering
				// "#b#". A final unpaired '#' gets no span.
				if (count % 2 == 1) {
					startValue = i + 1;
				} else if (count % 2 == 0) {
					spannableString.setSpan(new Utils.NoLineClickSpan() {
						@Override
						public void onClick(View widget) {
						}
					}, startValue - 1, i + 1, 33);
				}
			}
		}
		mHolder.mContentText.setText(spannableString);

		/*
		 * 惩罚
		 */
		if (item.punish != null && !item.punish.contentEquals("null")
				&& !item.punish.contentEquals("")) {
			mHolder.mPunishText.setVisibility(View.VISIBLE);
			Drawable image = mContext.getResources().getDrawable(
					R.drawable.punishment_small_1);
			ImageSpan span = new ImageSpan(image, ImageSpan.ALIGN_BASELINE);
			image.setBounds(0, 0, image.getIntrinsicWidth(),
					image.getIntrinsicWidth());

			// The leading '#' is a placeholder that the image span over index 0 to 1 draws as the
			// punishment icon, in front of the punishment text.
			SpannableString str2 = new SpannableString("#" + item.punish);
			str2.setSpan(span, 0, 1, 33);
			mHolder.mPunishText.setText(str2);
		} else {
			mHolder.mPunishText.setVisibility(View.GONE);
		}

		mHolder.mRecommText.setText(String.valueOf(item.commnetCount));
		mHolder.mRetranText.setText(String.valueOf(item.retranCount));
		mHolder.mGiftNumText.setText(String.valueOf(item.giftCount));
		mHolder.dataText.setText(String.valueOf(Utils
				.getTimeString(item.ctime)));
		// The status icon and the label come from the same rule order in the two helpers below.
		Drawable drawable = tipsImageView(item.status, item.flag, item.etime,
				item.ntime);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		if (drawable != null) {
			mHolder.mStatusText.setCompoundDrawables(drawable, null, null, null);
		}
		String value = tipsTextView(item.status, item.flag, item.etime,
				item.ntime);
		if (value != null) {
			mHolder.mStatusText.setText(value);
		}
		// The picture view is shown only for a non-null, non-empty attachImage; otherwise it is
		// hidden and passed to the image helper with 0, so a reused row does not show an earlier
		// picture.
		if (item.attachImage != null) {
			if (!item.attachImage.equals("")) {
				if (mHolder.mContentImage.getVisibility() == View.GONE) {
					mHolder.mContentImage.setVisibility(View.VISIBLE);
				}
				AQuery aq = new AQuery(mHolder.mContentImage);
				// The cached bitmap for attachImage360 at width 120 is tried first; on a miss
				// AQuery fetches it with memory and file caching and shows the loading drawable
				// and the preset bitmap until it arrives.
				Bitmap bm = aq.getCachedImage(item.attachImage360, 120);
				if (bm != null) {
					mHolder.mContentImage.setImageBitmap(bm);
				} else {
					aq.image(
							"http://images.example" + item.attachImage360,
							true,
							true,
							120,
							R.drawable.default_loading_image,
							Utils.getPresetBitmap(mContext),
							0,
							Float.MAX_VALUE);
				}
			} else {
				mHolder.mContentImage.setVisibility(View.GONE);
				Utils.fillOrClearImageView(mHolder.mContentImage, 0);
			}
		} else {
			mHolder.mContentImage.setVisibility(View.GONE);
			Utils.fillOrClearImageView(mHolder.mContentImage, 0);
		}
		// Points the shared AQuery at this row so the id lookup below finds this row's head view
		// and not one from an earlier row.
		aquery.recycle(convertView);
		// Loads headImage with memory and file caching, the default head as fallback, a preset
		// bitmap, and a last argument scaled by pixel density.
		aquery.id(R.id.wall_item_head).image(
				item.headImage,
				true,
				true,
				0,
				R.drawable.default_male_head,
				Utils.getHeadPresetBitmap(mContext),
				0,
				0,
				(int) (SwearApplication.PIXEL_DENSITY * 3));
		// Listeners are set on every bind so the captured position always matches the item now
		// shown in the row.
		mHolder.mHeadImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				// The action is the context class name followed by a fixed suffix, so a receiver
				// must register that combined string to get the tap; the "position" extra indexes
				// mArray.
				Intent intent = new Intent(mContext.getClass().getName()
						+ "com.renvanex.swear.ClickImageAction");
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);

			}
		});
		mHolder.mContentImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				Intent intent = new Intent(mContext.getClass().getName()
						+ "com.renvanex.swear.ShowImageAction");
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);

			}
		});
		return convertView;
	}

	/**
	 * Status is checked first: 1 means success and -1 means failure. Any other status counts as
	 * expired when etime is at or before ntime, and otherwise as still running. For status 0 with
	 * etime 5 and ntime 5, the expired icon is chosen.
	 */
	private Drawable tipsImageView(int status, int flag, long etime, long ntime) {
		Drawable drawable = null;
		if (status == 1) {
			drawable = mContext.getResources().getDrawable(
					R.drawable.status_succ);
		} else if (status == -1) {
			drawable = mContext.getResources().getDrawable(
					R.drawable.status_fail);
		} else if (etime <= ntime) {
			drawable = mContext.getResources().getDrawable(
					R.drawable.status_expired);
		} else {
			drawable = mContext.getResources().getDrawable(
					R.drawable.status_last);
		}
		return drawable;
	}

	/**
	 * Uses the same order as tipsImageView; for a running item the label comes from
	 * Utils.getDayBefore given ntime and etime.
	 */
	private String tipsTextView(int status, int flag, long etime, long ntime) {
		String value = null;
		if (status == 1) {
			value = mContext.getString(R.string.swear_commplete);
		} else if (status == -1) {
			value = mContext.getString(R.string.swear_fail);
		} else if (etime <= ntime) {
			value = mContext.getString(R.string.swear_expired);
		} else {
			value = Utils.getDayBefore(ntime, etime, mContext);
		}
		return value;
	}

	/**
	 * Holds the views of one list row.
	 */
	class ViewHolder {
		TextView mNickText;
		TextView mContentText;
		TextView mRetranText;
		TextView mRecommText;
		ImageView mHeadImage;
		ImageView mContentImage;
		TextView mStatusText;
		TextView mPunishText;
		TextView mGiftNumText;
		TextView dataText;
	}

	/**
	 * True when both brackets appear anywhere, in any order; content must not be null.
	 */
	private boolean isContainsExpress(String content) {
		return content.contains("[") && content.contains("]");
	}

}
