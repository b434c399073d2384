package com.renvanex.swear.comm;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renvanex.swear.R;
import com.renvanex.swear.SwearApplication;

/**
 * List row that renders one original swear post (module "weibo", retransmit "0") with the
 * friends_swear_list_1 layout; its view type is the ordinal of LISTFIRSTROW. Taps on the head
 * and the picture are broadcast as FriendsSecondRow does.
 */
public class FriendsFirstRow implements Row {
	private final LayoutInflater inflater;
	private SwearItem mItem;
	private Context mContext;
	private int position;
	private AQuery aquery;

	class ViewHolder {
		TextView mNickName;
		TextView mSwearText;
		TextView mPunishText;
		TextView mRecommText;
		TextView mRetranText;
		TextView mGiftNumText;
		TextView dataText;
		ImageView mHeadImage;
		ImageView mContentImage;
	}

	public FriendsFirstRow(Context context, LayoutInflater inflater,
			SwearItem bean, int position) {
		this.inflater = inflater;
		mItem = bean;
		mContext = context;
		this.position = position;
		aquery = new AQuery(context);
	}

	@Override
	public View getView(View convertView, Object object) {
		ViewHolder holder = null;
		// The list hands back views of this row type only, so a recycled view holds this holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.friends_swear_list_1, null);
			holder = new ViewHolder();
			holder.mNickName = (TextView) convertView.findViewById(R.id.wall_nick_text);
			holder.mSwearText = (TextView) convertView.findViewById(R.id.wall_title_text);
			holder.mPunishText = (TextView) convertView.findViewById(R.id.punishment_text);
			holder.mRecommText = (TextView) convertView.findViewById(R.id.wall_reply_text_view);
			holder.mRetranText = (TextView) convertView.findViewById(R.id.wall_prove_text_view);
			holder.mGiftNumText = (TextView) convertView.findViewById(R.id.gift_text_view);
			holder.dataText = (TextView) convertView.findViewById(R.id.create_time);
			holder.mHeadImage = (ImageView) convertView.findViewById(R.id.friends_item_head);
			holder.mContentImage = (ImageView) convertView.findViewById(R.id.wall_image_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// isDelete 2 shows the admin-deleted message in place of the content and hides the image.
		if (mItem.isDelete != 2) {
			String text = mContext.getString(R.string.friends_swear) + mItem.content;
			SpannableString swearSpannableString = new SpannableString(Utils.isContainsExpress(text)
					? Utils.stringFilterForFriends(mContext, text) : Utils.stringForFriends(mContext, text));
			// Each pair of '#' marks a topic; the span covers both marks.
			int location = 0, start = -1;
			for (int i = 0; i < swearSpannableString.length(); i++) {
				if (swearSpannableString.charAt(i) == '#') {
					location += 1;
					if (location % 2 == 1) {
						start = i;
					} else {
						ClickableSpan clickableSpan = new Utils.NoLineClickSpan() {
							@Override
							public void onClick(View widget) {
							}
						};
						swearSpannableString.setSpan(clickableSpan, start, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
			holder.mSwearText.setText(swearSpannableString);
		} else {
			holder.mSwearText.setText(mContext.getString(R.string.swear_delete_by_admin));
		}

		// The literal string "null" counts as no punishment, like null or empty.
		if (null != mItem.punish && !mItem.punish.contentEquals("null") && !mItem.punish.contentEquals("")) {
			holder.mPunishText.setVisibility(View.VISIBLE);
			Drawable punishDraw = mContext.getResources().getDrawable(R.drawable.punishment_small_1);
			ImageSpan punishSpan = new ImageSpan(punishDraw, ImageSpan.ALIGN_BASELINE);
			punishDraw.setBounds(0, 0, punishDraw.getIntrinsicWidth(), punishDraw.getIntrinsicWidth());
			// The leading "#" is a placeholder that the ImageSpan covers.
			SpannableString ss = new SpannableString("#" + mItem.punish);
			ss.setSpan(punishSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.mPunishText.setText(ss);
		} else {
			holder.mPunishText.setVisibility(View.GONE);
		}

		holder.mNickName.setText(mItem.nickName);
		holder.mRecommText.setText(String.valueOf(mItem.commnetCount));
		holder.mRetranText.setText(String.valueOf(mItem.retranCount));
		holder.mGiftNumText.setText(String.valueOf(mItem.giftCount));
		holder.dataText.setText(Utils.getTimeString(mItem.ctime));

		if (mItem.isDelete != 2 && mItem.attachImage != null && !mItem.attachImage.equals("")) {
			AQuery q = new AQuery(holder.mContentImage);
			// Clearing first stops a recycled view from showing the previous row's image.
			q.clear();
			holder.mContentImage.setVisibility(View.VISIBLE);
			q.id(holder.mContentImage).image("http://pic.photos.example" + mItem.attachImage360, true, true, 120,
					R.drawable.default_loading_image, Utils.getPresetBitmap(mContext), 0, 0.0F, 0);
		} else {
			Utils.fillOrClearImageView(holder.mContentImage, 0);
			holder.mContentImage.setVisibility(View.GONE);
		}

		// Re-points the shared AQuery at this convertView so id() finds this row's head image.
		aquery.recycle(convertView);
		aquery.id(R.id.friends_item_head).image(mItem.headImage, true, true, 0, R.drawable.default_male_head,
				Utils.getHeadPresetBitmap(mContext), 0, 0.0F, (int) (3 * SwearApplication.PIXEL_DENSITY));

		// Listeners are set on every call because a recycled view may hold another row's item.
		holder.mHeadImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				// Prefixed with the context's class name, as the friends screen registers it.
				Intent intent = new Intent(mContext.getClass().getName() + "com.renvanex.swear.ClickImageAction");
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);
			}
		});
		holder.mContentImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("img_url", mItem.attachImage);
				bundle.putString("img_url_360", mItem.attachImage360);
				Intent intent = new Intent("com.renvanex.swear.ShowImageAction");
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);
			}
		});
		return convertView;
	}

	@Override
	public int getViewType() {
		return ListRowEnum.LISTFIRSTROW.ordinal();
	}

	@Override
	public Object getObject() {
		// Like FriendsSecondRow, this row exposes no object.
		return null;
	}

	@Override
	public int getPosition() {
		return position;
	}
}
