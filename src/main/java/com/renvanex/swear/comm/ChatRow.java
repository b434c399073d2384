/*
 * Supplies one chat-list row built from a MsgItem, reusing recycled views through a ViewHolder
 * stored in the view's tag. getView fills in the nickname, avatar, formatted time, filtered
 * content and unread count. Tapping the avatar broadcasts the item so another component can react.
 * getViewType lets the list adapter keep this row's layout apart from other Row kinds.
 */
package com.renvanex.swear.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renvanex.swear.R;
import com.renvanex.swear.SwearApplication;

public class ChatRow implements Row {
	public MsgItem mItem;
	private AQuery aq;
	private final LayoutInflater inflater;

	public ChatRow(Context context, LayoutInflater mInflater, MsgItem item) {
		this.mContext = context;
		this.inflater = mInflater;
		this.mItem = item;
	}

	private Context mContext;

	@Override
	public View getView(View convertView, Object object) {
		ViewHolder mHolder;
		// A null convertView means no recycled row exists, so the layout is inflated and its child
		// views are looked up once; otherwise the holder from the tag is reused.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.chat_list_item, null);
			mHolder.mNickText = (TextView) convertView
					.findViewById(R.id.msg_item_nick);
			mHolder.mContentText = (TextView) convertView
					.findViewById(R.id.msg_item_content);
			mHolder.mHeadImage = (ImageView) convertView
					.findViewById(R.id.msg_item_head);
			mHolder.mTimeText = (TextView) convertView
					.findViewById(R.id.msg_item_time);
			mHolder.mCountText=(TextView) convertView
					.findViewById(R.id.count_tips);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		mHolder.mNickText.setText(mItem.senderNick);
		// Only a non-empty address triggers a remote load, with the default head resource and
		// bitmap passed in as fallbacks; otherwise the default head is set directly.
		if (mItem.senderHead != null && !mItem.senderHead.equals("")) {
			aq = new AQuery(mHolder.mHeadImage);
			aq.recycle(mHolder.mHeadImage);
			aq.id(R.id.msg_item_head).image(
					mItem.senderHead, true, true, 0,
					R.drawable.default_male_head,
					BitmapUtils.readHeadBitmap(mContext), 0, 0,
					(int) (3 * SwearApplication.PIXEL_DENSITY));
		} else {
			mHolder.mHeadImage.setImageResource(R.drawable.default_male_head);
		}
		mHolder.mHeadImage.setOnClickListener(mHeadListener);
		mHolder.mTimeText.setText(Utils.getTimeString(mItem.msgTime));
		
		mHolder.mContentText.setText(Utils.stringFilter(mContext,
				mItem.msgContainsContent));
		// Rows are recycled, so the badge must be hidden explicitly when nothing is unread, or a
		// previous row's count would still show.
		if(mItem.count>0){
			mHolder.mCountText.setVisibility(View.VISIBLE);
			mHolder.mCountText.setText(""+mItem.count);
		}else {
			mHolder.mCountText.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		TextView mNickText;
		TextView mContentText;
		ImageView mHeadImage;
		TextView mTimeText;
		TextView mCountText;
	}

	private View.OnClickListener mHeadListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle mBundle = new Bundle();
			// The receiver reads the item back under the key msg_item.
			mBundle.putParcelable("msg_item", mItem);
			Intent intent = new Intent("com.renvanex.swear.ClickImageAction");
			intent.putExtras(mBundle);
			mContext.sendBroadcast(intent);
		}
	};

	@Override
	public int getViewType() {
		return ListRowEnum.LISTSECONDROW.ordinal();
	}

	@Override
	public Object getObject() {
		return mItem;
	}

	@Override
	public int getPosition() {
		// Always 0, wherever the row sits in the list.
		return 0;
	}

}
