/*
 * Binds a list of SwearItem entries to details_comment_item rows in one of two modes fixed at
 * construction: comment rows with a reply button and an optional reply prefix, or gift rows with a
 * gift message and a remote gift icon. getView reuses rows through a ViewHolder kept in the view
 * tag. It loads head and gift images with one shared AQuery that is rebound to each row before
 * use. Taps either launch DetailsCommActivity or send a broadcast carrying the row position.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.DetailsCommActivity;
import com.renvanex.swear.R;
import com.renvanex.swear.comm.BitmapUtils;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

	private Context mContext;
	private String swearId;
	private AQuery aq;
	/**
	 * True selects comment mode and false selects gift mode; getView reads it to decide the button
	 * visibility, the text and the gift image.
	 */
	private boolean isComment;
	private String sdid;
	private ArrayList<SwearItem> mArray;

	public CommentAdapter(Context context, ArrayList<SwearItem> array,
			String swearId, String sdid, boolean isComments) {
		this.mContext = context;
		this.mArray = array;
		this.swearId = swearId;
		this.sdid = sdid;
		// A single AQuery serves the whole list, so recycle(convertView) is called before each
		// id() lookup to keep the search inside the row being bound.
		aq = new AQuery(context);
		this.isComment = isComments;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder mHolder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.details_comment_item,
					null);
			mHolder = new ViewHolder();
			mHolder.mNickName = (TextView) convertView
					.findViewById(R.id.comment_nick_name);
			mHolder.mContentText = (TextView) convertView
					.findViewById(R.id.comment_content);
			mHolder.mTimeText = (TextView) convertView
					.findViewById(R.id.comment_time);
			mHolder.mBtnImage = (ImageView) convertView
					.findViewById(R.id.comment_button);
			mHolder.mGiftImage = (ImageView) convertView
					.findViewById(R.id.comment_gift_image);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		if (!isComment) {
			mHolder.mBtnImage.setVisibility(View.GONE);
		} else {
			mHolder.mBtnImage.setVisibility(View.VISIBLE);
		}
		final SwearItem item = mArray.get(position);
		mHolder.mNickName.setText(item.nickName);
		String content;
		if (isComment) {
			// A reply, meaning a non-null and non-empty parentId, is shown as the
			// send_comment_tips text formatted with parentNick, followed by the content.
			if ((null != item.parentId) && !item.parentId.equals("")) {
				content = String.format(
						mContext.getString(R.string.send_comment_tips),
						item.parentNick)
						+ item.content;
			} else {
				content = item.content;
			}
			mHolder.mGiftImage.setVisibility(View.GONE);
		} else {
			// giftId 1 and 2 map to fixed strings, and any other id formats send_gift with
			// giftName.
			if (item.giftId == 1) {
				content = mContext.getString(R.string.send_flower);
			} else if (item.giftId == 2) {
				content = mContext.getString(R.string.send_bad_egg);
			} else {
				content = String.format(
						mContext.getString(R.string.send_gift), item.giftName);
			}
			mHolder.mGiftImage.setVisibility(View.VISIBLE);
			// Rebinds AQuery to this row so the gift image loaded next lands on the recycled row's
			// own view.
			aq.recycle(convertView);
			// The two boolean flags turn on memory and file caching, and the callback puts the
			// bitmap straight onto the view.
			aq.id(mHolder.mGiftImage)
					.image(
							"http://img.example" + item.giftSmallImage,
							true,
							true,
							0,
							0,
							null,
							new BitmapAjaxCallback() {
								@Override
								protected void callback(String url,
										ImageView iv, Bitmap bm,
										AjaxStatus status) {
									iv.setImageBitmap(bm);
								}
							});

		}
		// The emoticon test looks at the raw item content, but the filter runs on the composed
		// text, which includes any reply prefix or gift message.
		if (Utils.isContainsExpress(item.content)) {
			mHolder.mContentText.setText(Utils.stringFilter(mContext, content));
		} else {
			mHolder.mContentText.setText(content);
		}
		// The listener is reset on every bind so a recycled row opens the comment of its current
		// item; it passes type "3" with the swear id, sdid, comment id and nickname.
		mHolder.mBtnImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, DetailsCommActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "3");
				bundle.putString("swear_id", swearId);
				bundle.putString("sdid", sdid);
				bundle.putString("comment_id", item.id);
				bundle.putString("nick_name", item.nickName);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		mHolder.mTimeText.setText(Utils.getTimeString(item.ctime));

		// This rebind is needed again because the comment-mode path never bound AQuery to this
		// row.
		aq.recycle(convertView);
		aq.id(R.id.commnet_head_image)
				.image(item.headImage, true, true, 0,
						R.drawable.default_male_head,
						BitmapUtils.readHeadBitmap(mContext),
						new BitmapAjaxCallback() {
							@Override
							protected void callback(String url, ImageView iv,
									Bitmap bm, AjaxStatus status) {
								// 头像显示为圆形
								Bitmap bitmap = Utils.roundImage(bm);
								iv.setImageBitmap(bitmap);
							}

						});

		// A head tap only broadcasts ClickImageAction with the row position, and a receiver
		// registered for that action decides what happens.
		convertView.findViewById(R.id.commnet_head_image).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putInt("position", position);

						Intent intent = new Intent(
								"com.renvanex.swear.ClickImageAction");
						intent.putExtras(bundle);
						mContext.sendBroadcast(intent);
					}
				});

		return convertView;
	}

	class ViewHolder {
		TextView mNickName;
		TextView mContentText;
		TextView mTimeText;
		ImageView mLineImage;
		ImageView mBtnImage;
		ImageView mGiftImage;
	}

}
