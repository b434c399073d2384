/*
 * Binds one MsgItem into the msg_list_item layout with two action buttons, choosing content text,
 * button labels and button states from msgType and msgStatus. getView reuses cached child views
 * through a ViewHolder tag and may swap in a new item, so mItem is state shared with the two click
 * listeners, which read it only when a click happens. A head click broadcasts the item with the
 * ClickImageAction action. A button click broadcasts it with the OperaAction action and an int
 * "type2" code that tells the receiver which choice was made.
 */
package com.renvanex.swear.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renvanex.swear.R;
import com.renvanex.swear.SwearApplication;

public class MsgButtonRow implements Row {
	private final LayoutInflater inflater;
	/**
	 * Replaced by getView when it gets a non-null object, and read by both listeners at click
	 * time, so a click always acts on the item bound last.
	 */
	public MsgItem mItem;
	private Context mContext;
	/**
	 * One AQuery per row, pointed at the current row view by recycle before each image load.
	 */
	private AQuery aq;
	public MsgButtonRow(Context context, LayoutInflater inflater,
			MsgItem msgitem) {
		mContext = context;
		this.inflater = inflater;
		mItem=msgitem;
		aq = new AQuery(mContext);
	}
	
	@Override
	public View getView(View convertView, Object object) {
		// A non-null object replaces the held item; a null keeps the item given to the
		// constructor.
		if(object != null){
			mItem = (MsgItem)object;
		}
		ViewHolder mHolder;
		// Child lookups happen only on first inflation; a recycled view hands back its holder
		// through the tag, which must be this class's ViewHolder or the cast fails.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.msg_list_item, null);
			mHolder.mNickText = (TextView) convertView.findViewById(R.id.msg_item_nick);
			mHolder.mContentText = (TextView)convertView.findViewById(R.id.msg_item_content);
			mHolder.mHeadImage = (ImageView)convertView.findViewById(R.id.msg_item_head);
			mHolder.mTimeText = (TextView)convertView.findViewById(R.id.msg_item_time);
			mHolder.mLeftButton = (Button)convertView.findViewById(R.id.msg_left_btn);
			mHolder.mRightButton = (Button)convertView.findViewById(R.id.msg_right_btn);
			mHolder.mLayout = (LinearLayout)convertView.findViewById(R.id.msg_btn_layout);
			mHolder.mStatusImage = (ImageView)convertView.findViewById(R.id.msg_item_tips);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		mHolder.mNickText.setText(mItem.senderNick);

		// Makes aq search inside this convertView, so id() finds the head image of the row now
		// being bound.
		aq.recycle(convertView);
		// Loads senderHead into the head view with the default male head as fallback and a preset
		// bitmap; the last argument multiplies 3 by PIXEL_DENSITY to get pixels.
		aq.id(R.id.msg_item_head)
		.image(mItem.senderHead, true, true, 0, R.drawable.default_male_head,Utils.getHeadPresetBitmap(mContext),0, 0.0F,(int)(3 * SwearApplication.PIXEL_DENSITY));	
		
		mHolder.mTimeText.setText(Utils.getTimeString(mItem.msgTime));
		// Visibility is reset on every bind because a recycled view may still have the left button
		// hidden by an earlier "11", "12" or "9" branch.
		mHolder.mLayout.setVisibility(View.VISIBLE);
		mHolder.mLeftButton.setVisibility(View.VISIBLE);
		mHolder.mRightButton.setVisibility(View.VISIBLE);
		String sontent;
		// isDelete 1 and 2 swap the quoted swear text for a deleted-by-user or deleted-by-admin
		// string; any other value uses msgContainsContent.
		if(mItem.isDelete==1){
			sontent= mContext.getString(R.string.swear_delete_by_user);
		}else if(mItem.isDelete==2){
			sontent= mContext.getString(R.string.swear_delete_by_admin);
		}else{
			sontent= mItem.msgContainsContent;
		}
		
		// msgStatus "0" shows the tips image; msgStatus and msgType must be non-null because
		// equals is called on them.
		if(mItem.msgStatus.equals("0")){
			mHolder.mStatusImage.setVisibility(View.VISIBLE);
		}else{
			mHolder.mStatusImage.setVisibility(View.GONE);
		}
		//1邀请加入
		if(mItem.msgType.equals("1")){
			// For an invite, "11" and "12" leave only a disabled right button showing a final
			// state; any other status keeps both buttons enabled for accept and refuse.
			if(mItem.msgStatus.equals("11")){
				mHolder.mLeftButton.setVisibility(View.GONE);
				mHolder.mRightButton.setVisibility(View.VISIBLE);
				mHolder.mRightButton.setEnabled(false);
	        	mHolder.mRightButton.setText(mContext.getString(R.string.msg_btn_hasaccept));
			}else if(mItem.msgStatus.equals("12")){
				mHolder.mLeftButton.setVisibility(View.GONE);
				mHolder.mRightButton.setVisibility(View.VISIBLE);
				mHolder.mRightButton.setEnabled(false);
	        	mHolder.mRightButton.setText(mContext.getString(R.string.msg_btn_outtime));
			}else{
				mHolder.mLeftButton.setText(mContext.getString(R.string.msg_btn_accept));
				mHolder.mRightButton.setEnabled(true);
				mHolder.mRightButton.setText(mContext.getString(R.string.msg_btn_refuse));
			}
    		// The quoted text plus a trailing space fills the format slot in msg_tips_invite, and
    		// the result then goes through stringFilter.
    		mHolder.mContentText.setText(Utils.stringFilter(mContext,String.format(mContext.getString(R.string.msg_tips_invite), "\""+sontent+"\" ")));
    		mHolder.mHeadImage.setOnClickListener(mHeadListener);
    	//5发誓完成
		}else if(mItem.msgType.equals("5")){
			// For swear completion, "11" and "9" show a disabled success or failure label; any
			// other status offers both choices.
			if(mItem.msgStatus.equals("11")){
				mHolder.mLeftButton.setVisibility(View.GONE);
				mHolder.mRightButton.setVisibility(View.VISIBLE);
				mHolder.mRightButton.setText(mContext.getString(R.string.annou_complete_succ));
				mHolder.mRightButton.setEnabled(false);
			}else if(mItem.msgStatus.equals("9")){
				mHolder.mLeftButton.setVisibility(View.GONE);
				mHolder.mRightButton.setVisibility(View.VISIBLE);
				mHolder.mRightButton.setEnabled(false);
				mHolder.mRightButton.setText(mContext.getString(R.string.annou_complete_fail));
			}else{
				mHolder.mLeftButton.setVisibility(View.VISIBLE);
				mHolder.mRightButton.setVisibility(View.VISIBLE);
				mHolder.mRightButton.setEnabled(true);
				mHolder.mLeftButton.setText(mContext.getString(R.string.msg_btn_succ));
				mHolder.mRightButton.setText(mContext.getString(R.string.msg_btn_fail));
			}
    		mHolder.mContentText.setText(Utils.stringFilter(mContext,String.format(mContext.getString(R.string.msg_tips_swear_end), "\""+sontent+"\" ")));
    		// The listener is cleared so a recycled view does not keep a head click from an
    		// earlier item type.
    		mHolder.mHeadImage.setOnClickListener(null);
    	//3评论
		}else if(mItem.msgType.equals("3")){
			mHolder.mLeftButton.setVisibility(View.VISIBLE);
			mHolder.mRightButton.setVisibility(View.VISIBLE);
			mHolder.mRightButton.setEnabled(true);
			mHolder.mLeftButton.setText(mContext.getString(R.string.reply_btn));
			mHolder.mRightButton.setText(mContext.getString(R.string.ignore_btn));
			// A non-empty replyNick selects the reply-to-other text; e.g. content "X" and comment
			// "ok" without replyNick give format(msg_tips_recomm, "\"X\"") + ":\"ok\" ".
			if(mItem.replyNick!=null&&!mItem.replyNick.equals("")){
				//回复他人
				mHolder.mContentText.setText(Utils.stringFilter(mContext, String.format(mContext.getString(R.string.msg_tips_replyother), "\""+sontent+"\"")+":\n"+"\""+mContext.getString(R.string.reply_btn)+mItem.replyNick+":"+mItem.msgCommContent+"\" "));
			}else{
				mHolder.mContentText.setText(Utils.stringFilter(mContext,String.format(mContext.getString(R.string.msg_tips_recomm), "\""+sontent+"\"")+":"+"\""+mItem.msgCommContent+"\" "));
			}
			mHolder.mHeadImage.setOnClickListener(mHeadListener);
		//6誓约结束
		}else if(mItem.msgType.equals("6")){
    		mHolder.mContentText.setText(Utils.stringFilter(mContext, String.format(mContext.getString(R.string.msg_tips_swear_control_end), "\""+sontent+"\" ")));
    		mHolder.mLeftButton.setText(mContext.getString(R.string.remind_btn));
			mHolder.mRightButton.setEnabled(true);
			mHolder.mLeftButton.setOnClickListener(mClickListener);
			mHolder.mRightButton.setOnClickListener(mClickListener);
    		mHolder.mRightButton.setText(mContext.getString(R.string.ignore_btn));
    		mHolder.mHeadImage.setOnClickListener(null);
    	//7回复
		}else if(mItem.msgType.equals("7")){
			mHolder.mLeftButton.setVisibility(View.VISIBLE);
			mHolder.mRightButton.setVisibility(View.VISIBLE);
			mHolder.mLeftButton.setText(mContext.getString(R.string.reply_btn));
			mHolder.mRightButton.setEnabled(true);
			mHolder.mRightButton.setText(mContext.getString(R.string.ignore_btn));
			mHolder.mContentText.setText(Utils.stringFilter(mContext,String.format(mContext.getString(R.string.msg_tips_reply), "\""+sontent+"\"")+":\n"+"\""+mItem.msgCommContent+"\" "));
			mHolder.mHeadImage.setOnClickListener(mHeadListener);
		}
		// Both buttons get the listener on every bind, whatever the branch.
		mHolder.mLeftButton.setOnClickListener(mClickListener);
		mHolder.mRightButton.setOnClickListener(mClickListener);
		return convertView;
	}

	
	@Override
	public int getViewType() {
		// Each row class returns its own ordinal; since each casts the tag to its own ViewHolder,
		// a recycled view should only come back to the class that tagged it.
		return ListRowEnum.LISTFIRSTROW.ordinal();
	}
	
	
	public void init() {
	}
	
	
	 /**
	  * Cached child views of one inflated row, stored as the view's tag.
	  */
	 class ViewHolder {
	    	TextView mNickText;
	    	TextView mContentText;
	    	ImageView mHeadImage;
	    	TextView mTimeText;
	    	Button mLeftButton;
	    	Button mRightButton;
	    	LinearLayout mLayout;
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
	
	
	/**
	 * Broadcasts the current mItem under the key "msg_item" so a receiver can act on the tapped
	 * head.
	 */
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
    
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// The clicked view's id tells the two buttons apart, since one listener serves both.
        	int action = v.getId();
        	Intent intent = new Intent();
			Bundle b = new Bundle();
        	switch (action) {
			case R.id.msg_left_btn:
				//左侧按钮: 11
				b.putInt("type2", 11);
				break;
			case R.id.msg_right_btn:
				// The left button always sends 11; the right sends 9 for msgType "5" and 10 for
				// every other type, e.g. refusing an invite of type "1" sends 10.
				if (mItem.msgType.equals("5")) {// 5发誓完成
					b.putInt("type2", 9);
				}else{
					b.putInt("type2", 10);
				}
				break;
			// Any other view id still broadcasts the item, just without a "type2" entry.
			default:
				break;
			}
        	b.putParcelable("msg_item",mItem);
        	intent.putExtras(b);
        	intent.setAction("com.renvanex.swear.OperaAction");
        	mContext.sendBroadcast(intent);
        	
        }
    };
    
}
