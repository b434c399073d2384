/*
 * Feeds a ranking list from a list of RankUser entries by inflating rank_item rows and reusing
 * them through a ViewHolder stored in each row's tag. Row 0 is styled as a highlighted entry that
 * reports item.rank, while every later row shows its own list position as its rank. The type
 * string, given to the constructor or to setArray, picks the description template that formats
 * each user's count. setArray swaps the data without notifying the list, so the list only redraws
 * with the new data after notifyDataSetChanged is called.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renvanex.swear.R;
import com.renvanex.swear.SwearApplication;
import com.renvanex.swear.TalentActivity;
import com.renvanex.swear.comm.BitmapUtils;

import java.util.ArrayList;

public class RankItemAdapter extends BaseAdapter{
	private ArrayList<TalentActivity.RankUser> mArray;
	private AQuery aq;
	/**
	 * Selects the description template in getView. Only "promise", "picture" and "superer" write
	 * the description, so any other value leaves whatever text the row already had.
	 */
	private String type;

	/**
	 * Caches the row's child views so that a recycled row skips the findViewById lookups.
	 */
	public class ViewHolder {
		TextView mNumText;
		ImageView mImageView;
		ImageView mRankImage;
		ImageView mImage;
		TextView mNameText;
		TextView mDescView;
		ImageView mlzImageView;
		ImageView mtzImageView;
		ImageView mjdImageView;	
	}
	
	private Context mContext;
	public RankItemAdapter(Context context, ArrayList<TalentActivity.RankUser> array, String s) {
		mArray = array;
		mContext = context;
		type = s;
		aq = new AQuery(context);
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
	public void notifyDataSetChanged() {
	    super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;

		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.rank_item, null);

			mHolder = new ViewHolder();
			mHolder.mNumText = (TextView) convertView.findViewById(R.id.rank_num);
			mHolder.mImageView = (ImageView) convertView.findViewById(R.id.rank_head_image);
			mHolder.mNameText = (TextView) convertView.findViewById(R.id.ranks_nick_text);
			mHolder.mDescView = (TextView) convertView
					.findViewById(R.id.ranks_desc);
			mHolder.mlzImageView = (ImageView) convertView
					.findViewById(R.id.lizhi_pic);
			mHolder.mtzImageView = (ImageView) convertView
					.findViewById(R.id.tuzheng_pic);
			mHolder.mjdImageView = (ImageView) convertView
					.findViewById(R.id.jiandu_pic);
			mHolder.mImage = (ImageView) convertView.findViewById(R.id.right_img);
			mHolder.mRankImage = (ImageView) convertView.findViewById(R.id.desc_img);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		TalentActivity.RankUser item;
        item = mArray.get(position);
		// Points the AQuery instance at this row, so that the id lookup on the next line finds the
		// head image inside convertView and not in a previously bound row.
		aq.recycle(convertView);

		// Loads item.headItem with memory and file caching and shows the BitmapUtils head bitmap
		// as a preset while it loads. On failure it falls back to default_male_head. The last
		// argument rounds the corners by 3 dp in pixels, for example 9 px at density 3.
		aq.id(R.id.rank_head_image).image(item.headItem, true, true, 0, R.drawable.default_male_head, BitmapUtils.readHeadBitmap(mContext), 0, 0f, (int)(3f * SwearApplication.PIXEL_DENSITY));
		mHolder.mNameText.setText(item.nickName);

		// The three checks are exclusive, and each template takes item.num as its single format
		// argument.
		if(type.contentEquals("promise"))
			mHolder.mDescView.setText(String.format(mContext.getResources().getString(R.string.lizhi_desc), item.num));
		if(type.contentEquals("picture"))
			mHolder.mDescView.setText(String.format(mContext.getResources().getString(R.string.tuzheng_desc), item.num));
		if(type.contentEquals("superer"))
			mHolder.mDescView.setText(String.format(mContext.getResources().getString(R.string.jiandu_desc), item.num));

		// Visibility is set in both branches because a recycled row still carries the badge state
		// of the user it showed before.
		if(item.isLizhi)
			mHolder.mlzImageView.setVisibility(View.VISIBLE);
		else
			mHolder.mlzImageView.setVisibility(View.GONE);
		if(item.isTuzheng)
			mHolder.mtzImageView.setVisibility(View.VISIBLE);
		else
			mHolder.mtzImageView.setVisibility(View.GONE);
		if(item.isJiandu)
			mHolder.mjdImageView.setVisibility(View.VISIBLE);
		else
			mHolder.mjdImageView.setVisibility(View.GONE);
		
		// Position 0 shows item.rank with a badge; rows from 1 on use their position, so row 1
		// reads "1".
		if(position == 0) {
			mHolder.mRankImage.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.drawable.myrank_bg);
			mHolder.mImage.setVisibility(View.GONE);
			mHolder.mNameText.setTextColor(Color.WHITE);
			// Ranks below 1 or not smaller than the row count count as outside the list. For
			// example, with 11 rows a rank of 11 or 0 shows a grey "10+", while a rank of 4 shows
			// an orange "4".
			if(item.rank >= getCount() || item.rank < 1) {
				mHolder.mNumText.setTextColor(0xFFB4B4B4);
				mHolder.mRankImage.setImageResource(R.drawable.outrank);
				mHolder.mNumText.setText((getCount() - 1) + "+");
			} else {
				mHolder.mNumText.setTextColor(0xFFFF7200);
				mHolder.mRankImage.setImageResource(R.drawable.inrank);
				mHolder.mNumText.setText("" + item.rank);
			}
		} else {
			mHolder.mRankImage.setVisibility(View.GONE);
			mHolder.mImage.setVisibility(View.VISIBLE);
			// Clears the highlighted background that a recycled position-0 row may still carry.
			convertView.setBackgroundResource(0);
			mHolder.mNameText.setTextColor(Color.BLACK);
			mHolder.mImage.setImageResource(R.drawable.layout_arrow);
			mHolder.mNumText.setText("" + position);
			// Positions 1 to 3 get the orange colour, and later positions get grey.
			if(position <= 3)
				mHolder.mNumText.setTextColor(0xFFFF7200);
			else
				mHolder.mNumText.setTextColor(0xFFB4B4B4);
		}

		return convertView;
	}
	
	/**
	 * Replaces the list and the template type. getCount and getView use the new list, but the list
	 * only redraws after notifyDataSetChanged.
	 */
	public void setArray(ArrayList<TalentActivity.RankUser> array, String s) {
		mArray = array;
		type = s;
	}
	
	public ArrayList<TalentActivity.RankUser> getArray() {
		return mArray;
	}
}
