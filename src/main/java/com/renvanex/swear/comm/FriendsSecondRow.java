/*
 * Builds one friends-feed list row for a SwearItem, reusing a recycled view through a ViewHolder
 * kept in the view's tag. getView fills the nickname, counts, time, prefixed feed text, swear
 * text, punishment text and images, showing or hiding each part from the item's fields. Images
 * load through AQuery, and taps on the head or the images send broadcasts carrying the row
 * position or image URLs. getViewType reports LISTSECONDROW's ordinal so an adapter can tell this
 * layout from others.
 */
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

public class FriendsSecondRow implements Row {
	private final LayoutInflater inflater;
	private SwearItem mItem;
	private Context mContext;
	/**
	 * Index given by the constructor; returned by getPosition and sent as "position" when the head
	 * image is tapped.
	 */
	private int position;

	/**
	 * Caches child views so findViewById runs only when a row is first inflated, not on each
	 * reuse.
	 */
	class ViewHolder {
		TextView mNickName;
		TextView mRecommText;
		TextView mRetranText;
		TextView mGiftNumText;
		TextView mSwearText;
		TextView mSwearText1;
		TextView mPunishText;
		TextView mTipsText;
		ImageView mHeadImage;
		ImageView mSourceImage;
		ImageView mContentImage;
		TextView dataText;
	}

	public FriendsSecondRow(Context context, LayoutInflater inflater,
			SwearItem bean, int position) {
		this.inflater = inflater;
		mItem = bean;
		mContext = context;
		this.position=position;
		aquery = new AQuery(context);
	}

	@Override
	public View getView(View convertView, final Object object) {
		ViewHolder holder = null;

		// Inflate and look up children only when there is no recycled view; otherwise the tag must
		// already hold a ViewHolder set by this branch.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.friends_swear_list_2, null);
			holder = new ViewHolder();

			holder.mNickName = (TextView) convertView
					.findViewById(R.id.list_nick_text);
			holder.mRecommText = (TextView) convertView
					.findViewById(R.id.reply_text_view);
			holder.mGiftNumText = (TextView) convertView
					.findViewById(R.id.gift_text_view);
			holder.mRetranText = (TextView) convertView
					.findViewById(R.id.prove_text_view);
			holder.mSwearText1 = (TextView) convertView
					.findViewById(R.id.list_content_text_view);
			holder.mSwearText = (TextView) convertView
					.findViewById(R.id.list_content_text);
			holder.mPunishText = (TextView) convertView
					.findViewById(R.id.punishment_text);

			holder.mHeadImage = (ImageView) convertView
					.findViewById(R.id.friends_item_head);
			holder.mSourceImage = (ImageView) convertView
					.findViewById(R.id.list_image_view);
			holder.mContentImage = (ImageView) convertView
					.findViewById(R.id.list_content_image_view);
			// mTipsText is looked up by the same id as mSwearText1, so both refer to one TextView.
			holder.mTipsText = (TextView) convertView
					.findViewById(R.id.list_content_text_view);
			holder.dataText = (TextView) convertView
					.findViewById(R.id.create_time);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// retransmit must be non-null; "1" picks the friends_prove prefix and anything else picks
		// friends_declare.
		String feedContent = mItem.feedContent;
		if(mItem.retransmit.equals("1")){
			// startsWith("tz") guarantees a length of at least two, so substring(2) cannot throw;
			// the first two characters are dropped only when they are "tz".
			if(feedContent.startsWith("tz")){
				feedContent=feedContent.substring(2,feedContent.length());
			}
			// Text with both '[' and ']' goes through stringFilterForFriends, the rest through
			// stringForFriends.
			if(isContainsExpress(feedContent)){
				
				holder.mSwearText.setText(Utils.stringFilterForFriends(mContext, mContext.getString(R.string.friends_prove)+feedContent));
			}else{
				
				holder.mSwearText.setText(Utils.stringForFriends(mContext, mContext.getString(R.string.friends_prove)+feedContent));
			}
			
		}else{
			if(isContainsExpress(feedContent)){
				
				holder.mSwearText.setText(Utils.stringFilterForFriends(mContext, mContext.getString(R.string.friends_declare)+feedContent));
			}else{
				
				holder.mSwearText.setText(Utils.stringForFriends(mContext, mContext.getString(R.string.friends_declare)+feedContent));
			}
		}

		// The punishment line shows only when punish is non-null, non-empty and not the literal
		// text "null".
		if(null != mItem.punish && !mItem.punish.contentEquals("null") && !mItem.punish.contentEquals("")){
			holder.mPunishText.setVisibility(View.VISIBLE);
			
			Drawable punishDraw = mContext.getResources().getDrawable(R.drawable.punishment_small_1);

			ImageSpan punishSpan = new ImageSpan(punishDraw,ImageSpan.ALIGN_BASELINE); 
			// Both bounds use the intrinsic width, so the icon is drawn square; the span reads the
			// drawable's bounds when drawn, so setting them after building the span still takes
			// effect.
			punishDraw.setBounds(0, 0, punishDraw.getIntrinsicWidth(), punishDraw.getIntrinsicWidth());
			// The leading "#" is a placeholder character that the image span at range 0 to 1 draws
			// as the icon.
			SpannableString ss = new SpannableString("#" + mItem.punish);
			ss.setSpan(punishSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.mPunishText.setText(ss);
		}else{
			holder.mPunishText.setVisibility(View.GONE);
		}
		
		// An isDelete value of 2 replaces the swear text with the admin-deleted message and,
		// further down, hides the content image.
		if(mItem.isDelete!=2){
			//给 # 包围的片段加上空的点击事件
			SpannableString swearSpannableString = null;
			if(isContainsExpress(mItem.content)){
				
				swearSpannableString = new SpannableString(Utils.stringFilterForFriends(mContext, mContext.getString(R.string.friends_swear) + mItem.content));
			}else{

				swearSpannableString = new SpannableString(Utils.stringForFriends(mContext, mContext.getString(R.string.friends_swear) + mItem.content));
			}

			// Pairs up '#' characters: each odd one sets start just after it and each even one
			// closes a span covering both marks. For "x#ab#y", the '#' at 1 gives start 2, the '#'
			// at 4 gives end 4, and the span covers 1 to 5, "#ab#". A final unpaired '#' gets no
			// span.
			int location = 0, start = -1, end = 0;
			for(int i=0; i  <swearSpannableString.length() ; i++){ 
				String temp = swearSpannableString.charAt(i) + "";
				if("#".equals(temp)){
					location += 1;
					if(location % 2 == 1){
						start = i + 1;
					}else if(location % 2 == 0){
						end = i;
						// The click handler does nothing; the span only marks the tagged text.
						ClickableSpan clickableSpan = new Utils.NoLineClickSpan() {
							@Override  
							public void onClick(View widget) { 

							}
						};
						swearSpannableString.setSpan(clickableSpan, start-1, end+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				
					}
				}
			}
			holder.mSwearText1.setText(swearSpannableString);
		}else{
			holder.mSwearText1.setText(mContext.getString(R.string.swear_delete_by_admin));
		}
		

		holder.mNickName.setText(mItem.nickName);
		holder.mRecommText.setText(String.valueOf(mItem.commnetCount));
		holder.mRetranText.setText(String.valueOf(mItem.retranCount));
		holder.mGiftNumText.setText(String.valueOf(mItem.giftCount));
	
		holder.dataText.setText(Utils.getTimeString(mItem.ctime));

		// Visibility depends on attachImage being non-null and non-empty, while the URL is built
		// from attachImage360.
		if(mItem.isDelete!=2){
			if (mItem.attachImage != null) {
				if(!mItem.attachImage.equals("")){
					AQuery q=new AQuery(holder.mContentImage);
					// Clearing first drops any image left from the item this recycled view showed
					// before.
					q.clear();
					holder.mContentImage.setVisibility(View.VISIBLE);
					q.id(R.id.list_content_image_view).image("http://pic.photos.example"+mItem.attachImage360, true, true, 120, R.drawable.default_loading_image,Utils.getPresetBitmap(mContext),0,0.0F,0);
					holder.mContentImage.setVisibility(View.VISIBLE);
				}else {
					Utils.fillOrClearImageView(holder.mContentImage, 0);
					holder.mContentImage.setVisibility(View.GONE);
				}
			}else {
				Utils.fillOrClearImageView(holder.mContentImage, 0);
				holder.mContentImage.setVisibility(View.GONE);
			}
		}else{
			Utils.fillOrClearImageView(holder.mContentImage, 0);
			holder.mContentImage.setVisibility(View.GONE);
		}

		// Unlike the content image, the source image is shown whatever isDelete holds.
		if (mItem.sourceImage != null) {
			if(!mItem.sourceImage.equals("")){
				AQuery q=new AQuery(holder.mSourceImage);
				q.clear();
				holder.mSourceImage.setVisibility(View.VISIBLE);
				q.id(R.id.list_image_view).image("http://pic.photos.example"+mItem.sourceImage360, true, true, 120, R.drawable.image_load_bg,Utils.getPresetBitmap(mContext),0,0.0F,0);
				holder.mSourceImage.setVisibility(View.VISIBLE);
				}else {
					Utils.fillOrClearImageView(holder.mSourceImage, 0);
					holder.mSourceImage.setVisibility(View.GONE);
				}
			}else {
				Utils.fillOrClearImageView(holder.mSourceImage, 0);
				holder.mSourceImage.setVisibility(View.GONE);
			}

		// Rebinds the shared AQuery to this row's view so the id lookup below finds this row's
		// head image.
		aquery.recycle(convertView);

		// The last argument scales 3 by the screen density, for example 6 at a density of 2.0.
		aquery.id(R.id.friends_item_head).image(mItem.headImage, true, true, 0, R.drawable.default_male_head,Utils.getHeadPresetBitmap(mContext),0,0.0F,
				(int) (3 * SwearApplication.PIXEL_DENSITY));

		// Listeners are set again on every call so that taps on a reused view refer to this row's
		// item and position.
		holder.mHeadImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				// The action is prefixed with the hosting context's class name, so only receivers
				// registered for that combined action get it.
				Intent intent = new Intent(mContext.getClass().getName() +  "com.renvanex.swear.ClickImageAction");
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);
			}
		});

		// Sends both the full and the 360 source URL so the receiver can choose which to show.
		convertView.findViewById(R.id.list_image_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("img_url", mItem.sourceImage);
				bundle.putString("img_url_360", mItem.sourceImage360);
				Intent intent = new Intent("com.renvanex.swear.ShowImageAction");
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);
			}
		});
		convertView.findViewById(R.id.list_content_image_view).setOnClickListener(new OnClickListener() {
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
		// LISTSECONDROW is the second constant, so this returns 1.
		return ListRowEnum.LISTSECONDROW.ordinal();
	}

	@Override
	public Object getObject() {
		return null;
	}

	@Override
	public int getPosition() {
		return position;
	}

	private boolean isContainsExpress(String str){
		// Checks only that both brackets occur somewhere, not their order: "a]b[" also passes.
		return str !=null && str.contains("[") && str.contains("]");
	}
	private AQuery aquery;
}
