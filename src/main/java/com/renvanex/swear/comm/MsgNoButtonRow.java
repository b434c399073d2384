/*
 * Binds one MsgItem into the msg_list_item layout as a row without action buttons, choosing the
 * content text from msgType. It caches child views in a ViewHolder tag and, for some types,
 * attaches a head listener that broadcasts the item under "msg_item" with the ClickImageAction
 * action. Unlike the button row, it always renders the item passed to its constructor.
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

public class MsgNoButtonRow implements Row {
	
	private final LayoutInflater inflater;
	public MsgItem mItem;
	private Context mContext;
	private AQuery aq;
	public MsgNoButtonRow(Context context,LayoutInflater layoutInflater, MsgItem msgitem) {
		mContext = context;
		inflater = layoutInflater;
		this.mItem = msgitem;
		aq = new AQuery(mContext);
	}

	@Override
	public int getViewType() {
		// A different ordinal from the button row, which keeps views tagged with this class's
		// ViewHolder apart from the other holder type.
		return ListRowEnum.LISTSECONDROW.ordinal();
	}

	@Override
	public View getView(View convertView, Object object) {
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			// The holder keeps no buttons, so this row does not touch msg_btn_layout.
			convertView = inflater.inflate(R.layout.msg_list_item, null);
			mHolder.mNickText = (TextView) convertView.findViewById(R.id.msg_item_nick);
			mHolder.mContentText = (TextView)convertView.findViewById(R.id.msg_item_content);
			mHolder.mHeadImage = (ImageView)convertView.findViewById(R.id.msg_item_head);
			mHolder.mTimeText = (TextView)convertView.findViewById(R.id.msg_item_time);
			mHolder.mStatusImage = (ImageView)convertView.findViewById(R.id.msg_item_tips);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		mHolder.mNickText.setText(mItem.senderNick);
		
		aq.recycle(convertView);
		aq.id(R.id.msg_item_head)
		.image(mItem.senderHead, true, true, 0, R.drawable.default_male_head,Utils.getHeadPresetBitmap(mContext),0, 0.0F,(int)(3 * SwearApplication.PIXEL_DENSITY));	
		
		mHolder.mTimeText.setText(Utils.getTimeString(mItem.msgTime));
		
		// msgStatus and msgType must be non-null, since equals is called on them.
		if(mItem.msgStatus.equals("0")){
			mHolder.mStatusImage.setVisibility(View.VISIBLE);
		}else{
			mHolder.mStatusImage.setVisibility(View.GONE);
		}
		
		String sontent;
		if(mItem.isDelete==1){
			sontent= mContext.getString(R.string.swear_delete_by_user);
		}else if(mItem.isDelete==2){
			sontent= mContext.getString(R.string.swear_delete_by_admin);
		}else{
			sontent= mItem.msgContainsContent;
		}
		
		// A follow (attention) notice shows a fixed string only.
		if(mItem.msgType.equals("4")){
			mHolder.mHeadImage.setOnClickListener(mHeadListener);
			mHolder.mContentText.setText(mContext.getString(R.string.msg_tips_attention)+"");
		}else if(mItem.msgType.equals("2")){
			mHolder.mHeadImage.setOnClickListener(mHeadListener);
			// Picks the same deleted strings as sontent does, appended in quotes after
			// msg_tips_accept with a trailing space.
			if(mItem.isDelete==1){
				mHolder.mContentText.setText(Utils.stringFilter(mContext,mContext.getString(R.string.msg_tips_accept)+"\""+mContext.getString(R.string.swear_delete_by_user)+"\" "));
			}else if(mItem.isDelete==2){
				mHolder.mContentText.setText(Utils.stringFilter(mContext,mContext.getString(R.string.msg_tips_accept)+"\""+mContext.getString(R.string.swear_delete_by_admin)+"\" "));
			}else{
				mHolder.mContentText.setText(Utils.stringFilter(mContext,mContext.getString(R.string.msg_tips_accept)+"\""+sontent+"\" "));
			}
		}else if(mItem.msgType.equals("8")){
			// giftDesc fills the second format slot, after the quoted swear text.
			mHolder.mContentText.setText(Utils.stringFilter(mContext, String.format(mContext.getString(R.string.msg_tips_msggift), "\""+sontent+"\" ",mItem.giftDesc)));
			mHolder.mHeadImage.setOnClickListener(mHeadListener);
		}else if (mItem.msgType.equals("9")) {
			// selfContent is appended after stringFilter runs, so it is shown unfiltered.
			mHolder.mContentText.setText(Utils.stringFilter(mContext,String.format(mContext.getString(R.string.msg_tips_swear_Personality), "\""+sontent+"\" "))+mItem.selfContent);
			// Types 9, 10 and 12 clear the head listener so a recycled view does not keep one.
			mHolder.mHeadImage.setOnClickListener(null);
		}else if (mItem.msgType.equals("10")) {
			// Prefixes the stored nickname from Preferences and a full-width comma to msgContent.
			mHolder.mContentText.setText(Preferences.getNickName(mContext)+"，"+mItem.msgContent+" ");
			mHolder.mHeadImage.setOnClickListener(null);
		}else if (mItem.msgType.equals("12")) {
			// Shows msgContent as it is, with a trailing space.
			mHolder.mContentText.setText(mItem.msgContent+" ");
			mHolder.mHeadImage.setOnClickListener(null);
		}
		
		return convertView;
	}

	class ViewHolder {
		TextView mNickText;
    	TextView mContentText;
    	ImageView mHeadImage;
    	TextView mTimeText;
    	ImageView mStatusImage;
    }

	@Override
	public Object getObject(){
		return mItem;
	}
	
	@Override
	public int getPosition() {
		// Returns 0 for every row.
		return 0;
	}
	
	private View.OnClickListener mHeadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Bundle b = new Bundle();
			b.putParcelable("msg_item",mItem);
			Intent intent = new Intent("com.renvanex.swear.ClickImageAction");
			intent.putExtras(b);
			mContext.sendBroadcast(intent);
        }
    };

}
