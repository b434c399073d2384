/*
 * Binds a caller-owned list of SwearItem records to rows of list_item_layout, reusing inflated
 * rows through a ViewHolder kept under the keyed tag R.id.tag_first. Rows are grouped by date:
 * each row compares its cyear and cmonth strings with the previous item and prints a year or month
 * label only when it changes. Each row also gets its content text, an optional punishment line
 * with an inline icon, three counters, and a status icon and text. The status icon and text come
 * from the same status and etime-versus-ntime rules. An image is loaded with AQuery, and tapping
 * it broadcasts the item's attachImage as "url".
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renvanex.swear.R;
import com.renvanex.swear.comm.BitmapUtils;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;

import java.util.ArrayList;

public class ListItemAdapter1 extends BaseAdapter{
	
	/**
	 * Held by reference, not copied, so getCount, getItem and getView always read the caller's
	 * current list.
	 */
	private ArrayList<SwearItem> mListItem = null;
	private Context mContext = null;
	
	/**
	 * Returns false whatever the list size, so an AdapterView treats this adapter as non-empty
	 * even with zero items.
	 */
	public boolean isEmpty()
	{
		return false;
	}

	public ListItemAdapter1(Context context,ArrayList<SwearItem> listItem)
	{
		mListItem = listItem;
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return mListItem.size();
	}

	@Override
	public Object getItem(int position) {
		return mListItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// The id is the position itself, so the same item gets a different id after items before
		// it are added or removed.
		return position;
	}

	class ViewHolder
	{
		TextView mYearText;
		TextView mMonthText;
		TextView mTitleText;
		TextView mRecommText;
		TextView mRetranText;
		TextView mGiftText;
		ImageView mImageView;
		TextView mTipsText;
		TextView mPunishText;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final SwearItem mItem = mListItem.get(position);
		ViewHolder mHolder = null;
		// A row is inflated only when there is nothing to recycle or its plain tag is null.
		// Otherwise the holder is read back from the keyed tag R.id.tag_first.
		if(convertView == null || convertView.getTag() == null)
		{
			convertView = View.inflate(mContext, R.layout.list_item_layout, null);
			mHolder = new ViewHolder();
			mHolder.mYearText = (TextView)convertView.findViewById(R.id.year_text);
			mHolder.mMonthText = (TextView)convertView.findViewById(R.id.month_text);
			
			mHolder.mRecommText = (TextView)convertView.findViewById(R.id.reply_text_view);
			mHolder.mRetranText = (TextView)convertView.findViewById(R.id.prove_text_view);
			mHolder.mTitleText = (TextView)convertView.findViewById(R.id.list_title_text);
			mHolder.mImageView = (ImageView)convertView.findViewById(R.id.wall_image_view);
			mHolder.mTipsText = (TextView)convertView.findViewById(R.id.swear_status_text);
			mHolder.mGiftText = (TextView)convertView.findViewById(R.id.gift_text_view);
			mHolder.mPunishText = (TextView)convertView.findViewById(R.id.punishment_text);
			convertView.setTag(R.id.tag_first,mHolder);
		}
		else
		{
			mHolder = (ViewHolder)convertView.getTag(R.id.tag_first);
		}

		// The first row has no previous item, so it always shows both labels. isShowYear and
		// isShowMonth read position - 1 and must only run from position 1 on.
		if (position == 0)
		{
			mHolder.mYearText.setTextColor(Color.BLACK);	
			mHolder.mYearText.setText(mItem.cyear + mContext.getString(R.string.year_str));
			mHolder.mMonthText.setText(mItem.cmonth + mContext.getString(R.string.month_str));
		}
		else
		{
			if (isShowYear(position))
			{
				mHolder.mYearText.setTextColor(Color.BLACK);
				mHolder.mYearText.setText(mItem.cyear + mContext.getString(R.string.year_str));
			}
			else
			{
				if (mHolder == null)
				{
					Log.v("ListItemAdapter1","mHolder is null");
					Log.v("ListItemAdapter1",String.valueOf(position));
				}
				if (mHolder.mYearText == null)
				{
					Log.v("ListItemAdapter1","mHolder.mYearText is null");
				}
				// The year text color is set in every branch because recycled rows keep the color
				// of their last use. Here the text stays in place but is drawn transparent, so the
				// year column keeps its width without showing anything.
				mHolder.mYearText.setTextColor(Color.TRANSPARENT);
				mHolder.mYearText.setText("2012年");
			}
			
			// The month label also shows when only the year changes. For example, 2013/5 after
			// 2012/5 has equal months but different years, so the label shows.
			if (isShowMonth(position))
			{
				mHolder.mMonthText.setText(mItem.cmonth + mContext.getString(R.string.month_str));
			}
			else
			{
				mHolder.mMonthText.setText("");
			}
		}
		
		// An isDelete value of 2 replaces the content with the admin-deletion string, whatever the
		// content is.
		if (mItem.isDelete == 2)
		{
			mHolder.mTitleText.setText(mContext.getString(R.string.swear_delete_by_admin));
		}
		else
		{
			if (isContainsExpress(mItem.content))
			{
				mHolder.mTitleText.setText(Utils.stringFilter(mContext,mItem.content));
			}
			else
				mHolder.mTitleText.setText(mItem.content);
		}
		
		// punishment text is prefixed with an inline icon
		if (mItem.punish != null && !mItem.punish.contentEquals("null") && !mItem.punish.contentEquals(""))
		{
			// A punishment is shown only when punish is non-null and is neither the literal "null"
			// nor empty. Otherwise the line is GONE, so recycled rows drop an earlier punishment.
			mHolder.mPunishText.setVisibility(View.VISIBLE);
			
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.punishment_small_1);
			ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicWidth());
		    // The leading "#" is a placeholder: the ImageSpan covers the range [0,1) and draws the
		    // icon in its place. The bounds above use the intrinsic width for both sides, so the
		    // icon is square.
		    SpannableString spannableString = new SpannableString("#" + mItem.punish);
		    spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    
			mHolder.mPunishText.setText(spannableString);
		}
		else
		{
			mHolder.mPunishText.setVisibility(View.GONE);
		}
		
		// Counts go through String.valueOf because TextView.setText(int) would treat the number as
		// a string resource id.
		mHolder.mRecommText.setText(String.valueOf(mItem.commnetCount));
		mHolder.mRetranText.setText(String.valueOf(mItem.retranCount));
		mHolder.mGiftText.setText(String.valueOf(mItem.giftCount));
		
		Drawable drawable = tipsImageView(mItem.status,mItem.flag,mItem.etime,mItem.ntime);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		if (drawable != null)
		{
			mHolder.mTipsText.setCompoundDrawables(drawable,null,null,null);
		}
		String str = tipsTextView(mItem.status,mItem.flag,mItem.etime,mItem.ntime);
		if (str != null)
		{
			mHolder.mTipsText.setText(str);
		}
		
		// The image is fetched only when attachImage360 is non-null, non-empty and the item is not
		// admin-deleted. The other three cases clear the view and hide it.
		if (mItem.attachImage360 != null)
		{
			if (!mItem.attachImage360.equals(""))
			{
				if (mItem.isDelete != 2)
				{
					AQuery aq = new AQuery(mHolder.mImageView);
				    aq.clear();
					aq.image("http://pic.example" + mItem.attachImage360, 
							true, true, 120, R.drawable.default_loading_image, 
							BitmapUtils.readPresetBitmap(mContext), 0);
				}
				else
				{
					Utils.fillOrClearImageView(mHolder.mImageView, 0);
					mHolder.mImageView.setVisibility(View.GONE);
				}
			}
			else
			{
				Utils.fillOrClearImageView(mHolder.mImageView, 0);
				mHolder.mImageView.setVisibility(View.GONE);
			}
		}
		else
		{
			Utils.fillOrClearImageView(mHolder.mImageView, 0);
			mHolder.mImageView.setVisibility(View.GONE);
		}
		
		// The listener is set again on every bind so it captures this row's item. It sends
		// attachImage, not the attachImage360 used for the thumbnail.
		convertView.findViewById(R.id.wall_image_view).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("url", mItem.attachImage);
				Intent intent = new Intent("com.renvanex.swear.ShowImageAction");
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);
			}
		});
		
		return convertView;
	}

	/**
	 * True when this item's year string differs from the previous item's. Needs position >= 1.
	 */
	private boolean isShowYear(int position)
	{
		SwearItem itemA = mListItem.get(position);
		SwearItem itemB = mListItem.get(position - 1);
		
		return !itemA.cyear.equals(itemB.cyear);
	}
	
	private boolean isShowMonth(int position)
	{
		SwearItem itemA = mListItem.get(position);
		SwearItem itemB = mListItem.get(position - 1);
		
		return !itemA.cmonth.equals(itemB.cmonth) || !itemA.cyear.equals(itemB.cyear);
	}
	
	/**
	 * Status 1 gives the success icon and -1 the failure icon. Any other status uses the times:
	 * for example, etime 100 with ntime 100 counts as expired, because equality falls into the
	 * etime <= ntime branch.
	 */
	private Drawable tipsImageView(int status,int flag,long etime,long ntime)
	{
		Drawable drawable = null;
		
		if (status == 1)
		{
			drawable = mContext.getResources().getDrawable(R.drawable.status_succ);
		}
		else if (status == -1)
		{
			drawable = mContext.getResources().getDrawable(R.drawable.status_fail);
		}
		else
		{
			if (etime <= ntime)
			{
				drawable = mContext.getResources().getDrawable(R.drawable.status_expired);
			}
			else
			{
				drawable = mContext.getResources().getDrawable(R.drawable.status_last);
			}
		}
		
		return drawable;
	}
	
	/**
	 * Uses the same branches as tipsImageView so the icon and text agree. Only the pending case
	 * asks Utils.getDayBefore(ntime, etime) for its text.
	 */
	private String tipsTextView(int status,int flag,long etime,long ntime)
	{
		String tipsStr = null;
		
		if (status == 1)
		{
			tipsStr = mContext.getString(R.string.swear_commplete);
		}
		else if (status == -1)
		{
			tipsStr = mContext.getString(R.string.swear_fail);
		}
		else
		{
			if (etime <= ntime)
			{
				tipsStr = mContext.getString(R.string.swear_expired);
			}
			else
			{
				tipsStr = Utils.getDayBefore(ntime, etime,mContext);
			}
		}
		
		return tipsStr;
	}
	
	/**
	 * True when both '[' and ']' appear anywhere, in any order. For example, "a]b[" also returns
	 * true.
	 */
	private boolean isContainsExpress(String content)
	{
		if (content.contains("[") && content.contains("]"))
		{
			return true;
		}
		else
			return false;
	}
}
