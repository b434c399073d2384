/*
 * Shows MsgItem notifications in msg_list_item rows, one bind per visible row. Each bind resets
 * the button area to visible, then the msgType string code picks button labels, enabled state,
 * visibility and a formatted content text. The content text is built from msgContent, which
 * reflects the item's deletion state. The head image is loaded through one AQuery shared by all
 * rows and re-pointed at each row. notifyData writes an operation's outcome back into the shared
 * list, by removing the item or rewriting msgStatus, and then refreshes the list.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renvanex.swear.R;
import com.renvanex.swear.SwearApplication;
import com.renvanex.swear.comm.MsgItem;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;

import java.util.ArrayList;

/**
 * Message list adapter. Each row's buttons and text depend on the msgType string code. Button
 * clicks are broadcast as "com.renvanex.swear.OperaAction" with type2, the item and its position.
 */
public class MsgListAdapter extends BaseAdapter {

	private Context mContext = null;
	/**
	 * The caller's list, held by reference: notifyData removes from and edits this same list.
	 */
	private ArrayList<MsgItem> mArray = null;
	/**
	 * One AQuery for the whole adapter. getView calls recycle(convertView) before each lookup so
	 * aq.id finds the head view of the row being bound.
	 */
	private AQuery aq;
	
	
	public MsgListAdapter(Context context,ArrayList<MsgItem> array)
	{
		mArray = array;
		mContext = context;
		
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

	class ViewHolder
	{
		TextView mNickText;
		TextView mContentText;
		TextView mTimeText;
		ImageView mHeadImage;
		ImageView mStatusImage;
		
		Button mLeftButton;
		Button mRightButton;
		
		LinearLayout mLayout;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder mHolder = null;
		if (convertView == null)
		{
			mHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.msg_list_item, null);
			mHolder.mNickText = (TextView)convertView.findViewById(R.id.msg_item_nick);
			mHolder.mContentText = (TextView)convertView.findViewById(R.id.msg_item_content);
			mHolder.mHeadImage = (ImageView)convertView.findViewById(R.id.msg_item_head);
			mHolder.mTimeText = (TextView)convertView.findViewById(R.id.msg_item_time);
			
			mHolder.mLeftButton = (Button) convertView.findViewById(R.id.msg_left_btn);
			mHolder.mRightButton = (Button) convertView.findViewById(R.id.msg_right_btn);
			mHolder.mLayout = (LinearLayout) convertView.findViewById(R.id.msg_btn_layout);
			mHolder.mStatusImage = (ImageView) convertView.findViewById(R.id.msg_item_tips);
			
			// The holder is stored as the plain tag, and the else branch reads it back from there.
			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder)convertView.getTag();
		}
		
		final MsgItem mItem = mArray.get(position);
		mHolder.mNickText.setText(mItem.senderNick);
		
		// Must run before the aq.id call below, or the shared AQuery would search the previously
		// bound row.
		aq.recycle(convertView);        

	    aq.id(R.id.msg_item_head).image(mItem.senderHead, true, true, 0, R.drawable.default_male_head, Utils.getHeadPresetBitmap(mContext), 0, 0.0f, (int)(3 * SwearApplication.PIXEL_DENSITY));
		
	    mHolder.mTimeText.setText(Utils.getTimeString(mItem.msgTime));
	    
		// Recycled rows may carry hidden buttons from another message type, so everything is made
		// visible first and each branch hides what it doesn't use. The right button's enabled
		// state is not reset here; the branches set it.
		mHolder.mLayout.setVisibility(View.VISIBLE);
		mHolder.mLeftButton.setVisibility(View.VISIBLE);
		mHolder.mRightButton.setVisibility(View.VISIBLE);
	    
		String msgContent = "";
		// An isDelete value of 1 or 2 replaces the text with a user- or admin-deletion string.
		// Otherwise msgContainsContent is used. Most branches below wrap this value in quotes.
		if (mItem.isDelete == 1)
		{
			msgContent = mContext.getString(R.string.swear_delete_by_user);
		}
		else if (mItem.isDelete == 2)
		{
			msgContent = mContext.getString(R.string.swear_delete_by_admin);
		}
		else
			msgContent = mItem.msgContainsContent;
		
		// Only msgStatus "0" shows the status image; any other value hides it.
		if (mItem.msgStatus.equals("0"))
		{
			mHolder.mStatusImage.setVisibility(View.VISIBLE);
		}
		else
		{
			mHolder.mStatusImage.setVisibility(View.GONE);
		}
		
		//邀请誓约
		if (mItem.msgType.equals("1"))
		{
			// Invitation type "1". Status "11" or "12" leaves only a disabled right button with a
			// final label. Any other status keeps both buttons visible from the reset, labelled
			// accept and refuse.
			if (mItem.msgStatus.equals("11"))
			{
				mHolder.mLeftButton.setVisibility(View.GONE);
				mHolder.mRightButton.setVisibility(View.VISIBLE);
				mHolder.mRightButton.setEnabled(false);
				mHolder.mRightButton.setText(mContext.getString(R.string.msg_btn_hasaccept));
				
			}
			else if (mItem.msgStatus.equals("12"))
			{
				mHolder.mLeftButton.setVisibility(View.GONE);
				mHolder.mRightButton.setVisibility(View.VISIBLE);
				mHolder.mRightButton.setEnabled(false);
				mHolder.mRightButton.setText(mContext.getString(R.string.msg_btn_outtime));
			}
			else
			{
				mHolder.mLeftButton.setText(mContext.getString(R.string.msg_btn_accept));
				mHolder.mRightButton.setEnabled(true);
				mHolder.mRightButton.setText(mContext.getString(R.string.msg_btn_refuse));
			}
			mHolder.mContentText.setText(Utils.stringFilter(mContext, String.format(
					mContext.getString(R.string.msg_tips_invite), "\"" + msgContent + "\" ")));
		}
		//提醒支持或失败
		else if (mItem.msgType.equals("5"))
		{
			// Type "5" mirrors type "1" but uses statuses "11" and "9" as its final states. Its
			// right button sends type2 9 instead of 10.
			if (mItem.msgStatus.equals("11"))
			{
				mHolder.mLeftButton.setVisibility(View.GONE);
				mHolder.mRightButton.setVisibility(View.VISIBLE);
				mHolder.mRightButton.setText(mContext.getString(R.string.annou_complete_succ));
				mHolder.mRightButton.setEnabled(false);
				
			}
			else if (mItem.msgStatus.equals("9"))
			{
				mHolder.mLeftButton.setVisibility(View.GONE);
				mHolder.mRightButton.setVisibility(View.VISIBLE);
				mHolder.mRightButton.setEnabled(false);
				mHolder.mRightButton.setText(mContext.getString(R.string.annou_complete_fail));
			}
			else
			{
				mHolder.mLeftButton.setVisibility(View.VISIBLE);
				mHolder.mRightButton.setVisibility(View.VISIBLE);
				mHolder.mRightButton.setEnabled(true);
				mHolder.mLeftButton.setText(mContext.getString(R.string.msg_btn_succ));
				mHolder.mRightButton.setText(mContext.getString(R.string.msg_btn_fail));
			}
			mHolder.mContentText.setText(Utils.stringFilter(mContext,String.format(
					mContext.getString(R.string.msg_tips_swear_end), "\"" + msgContent + "\" ")));
			
			mHolder.mHeadImage.setOnClickListener(null);
		}
		//评论,或回复他人
		else if (mItem.msgType.equals("3"))
		{
			mHolder.mLeftButton.setVisibility(View.VISIBLE);
			mHolder.mRightButton.setVisibility(View.VISIBLE);
			mHolder.mRightButton.setEnabled(true);
			mHolder.mLeftButton.setText(mContext.getString(R.string.reply_btn));
			mHolder.mRightButton.setText(mContext.getString(R.string.ignore_btn));
			
			// A non-empty replyNick picks the reply-to-someone template and adds a line break
			// before the quoted comment. Otherwise the plain comment template is used on one line.
			if (mItem.replyNick != null && !mItem.replyNick.equals(""))
			{
				mHolder.mContentText.setText(Utils.stringFilter(mContext,
						
						  String.format(mContext.getString(R.string.msg_tips_replyother), "\""+
								msgContent+"\"")+":\n" + "\"" + mContext.getString(R.string.reply_btn) +
								mItem.replyNick +":" + mItem.msgCommContent + "\" "));
			}
			else
			{
				mHolder.mContentText.setText(Utils.stringFilter(mContext,
						
						String.format(mContext.getString(R.string.msg_tips_recomm), "\""+
								msgContent+"\"")+":" + "\"" + mItem.msgCommContent + "\" "));
			}
		}
		//行为监督
		else if (mItem.msgType.equals("6"))
		{

			// Type "6" keeps both buttons visible from the reset and only relabels them.
			mHolder.mContentText.setText(Utils.stringFilter(mContext,String.format(mContext.getString(R.string.msg_tips_swear_control_end), "\"" + msgContent +"\" ")));
			mHolder.mLeftButton.setText(mContext.getString(R.string.remind_btn));
			mHolder.mRightButton.setEnabled(true);
			mHolder.mRightButton.setText(mContext.getString(R.string.ignore_btn));
			
			mHolder.mHeadImage.setOnClickListener(null);
		}
		//收到回复
		else if (mItem.msgType.equals("7"))
		{
			mHolder.mLeftButton.setVisibility(View.VISIBLE);
			mHolder.mRightButton.setVisibility(View.VISIBLE);
		
			mHolder.mLeftButton.setText(mContext.getString(R.string.reply_btn));
			mHolder.mRightButton.setEnabled(true);
			mHolder.mRightButton.setText(mContext.getString(R.string.ignore_btn));
			
			mHolder.mContentText.setText(Utils.stringFilter(mContext,
					String.format(mContext.getString(R.string.msg_tips_reply), "\"" + msgContent + "\"")+":\n" 
					+ "\"" + mItem.msgCommContent + "\" "));
		}
		
		//关注提示
		else if (mItem.msgType.equals("4"))
		{
			// Type "4" uses a fixed string and ignores the message content. Both buttons are
			// hidden.
			mHolder.mContentText.setText(mContext.getString(R.string.msg_tips_attention) + "");
			mHolder.mLeftButton.setVisibility(View.GONE);
			mHolder.mRightButton.setVisibility(View.GONE);
		}
		
		//有人录取了该誓约
		else if (mItem.msgType.equals("2"))
		{
			mHolder.mLeftButton.setVisibility(View.GONE);
			mHolder.mRightButton.setVisibility(View.GONE);			
			
			// Type "2" checks isDelete again instead of using msgContent, but picks the same three
			// strings.
			if (mItem.isDelete == 1)
			{
				mHolder.mContentText.setText(Utils.stringFilter(mContext,mContext.getString(R.string.msg_tips_accept) + "\""
						+ mContext.getString(R.string.swear_delete_by_user) + "\" "));
			}
			else if (mItem.isDelete == 2)
			{
				mHolder.mContentText.setText(Utils.stringFilter(mContext,mContext.getString(R.string.msg_tips_accept) + "\""
						+ mContext.getString(R.string.swear_delete_by_admin) + "\" "));
			}
			else
				mHolder.mContentText.setText(Utils.stringFilter(mContext,mContext.getString(R.string.msg_tips_accept) + "\"" 
						+ msgContent + "\" "));
		}
		
		//某人送给你一个礼物
		else if (mItem.msgType.equals("8"))
		{
			mHolder.mLeftButton.setVisibility(View.GONE);
			mHolder.mRightButton.setVisibility(View.GONE);
			mHolder.mContentText.setText(Utils.stringFilter(mContext, String.format(
					mContext.getString(R.string.msg_tips_msggift),"\""+msgContent+"\" ", mItem.giftDesc)));
		}
		
		//誓约过期需要你填写体会
		else if (mItem.msgType.equals("9"))
		{
			mHolder.mLeftButton.setVisibility(View.GONE);
			mHolder.mRightButton.setVisibility(View.GONE);
			// selfContent is appended after stringFilter, so it is not passed through the filter.
			mHolder.mContentText.setText(Utils.stringFilter(mContext,String.format(mContext.getString(R.string.msg_tips_swear_Personality), "\"" + msgContent+"\" ")) + mItem.selfContent);
			
			mHolder.mHeadImage.setOnClickListener(null);
		}
		//带本人昵称的通知
		else if (mItem.msgType.equals("10"))
		{
			mHolder.mLeftButton.setVisibility(View.GONE);
			mHolder.mRightButton.setVisibility(View.GONE);
			// Type "10" prefixes the stored nickname and uses msgContent, not msgContainsContent,
			// without filtering.
			mHolder.mContentText.setText(Preferences.getNickName(mContext) + "，" + mItem.msgContent + " ");
			
			mHolder.mHeadImage.setOnClickListener(null);
		}
		//纯文本通知
		else if (mItem.msgType.equals("12"))
		{
			mHolder.mLeftButton.setVisibility(View.GONE);
			mHolder.mRightButton.setVisibility(View.GONE);
			// Type "12" shows msgContent as plain text with a trailing space.
			mHolder.mContentText.setText(mItem.msgContent + " ");
			
			mHolder.mHeadImage.setOnClickListener(null);
		}
		// Every row ends up with this listener, which broadcasts
		// "com.renvanex.swear.ClickImageAction" with the item.
		mHolder.mHeadImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("msg_item", mItem);
				Intent intent = new Intent("com.renvanex.swear.ClickImageAction");
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);
			}
		});
		
		// The left button always sends type2 11 with the item and the position captured at bind
		// time.
		mHolder.mLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("type2", 11);
				bundle.putParcelable("msg_item", mItem);
				bundle.putInt("position", position);
				intent.putExtras(bundle);
				intent.setAction("com.renvanex.swear.OperaAction");
				mContext.sendBroadcast(intent);
			}
		});
		
		mHolder.mRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The right button sends type2 9 for type "5" and type2 10 for every other type.
				if (mItem.msgType.equals("5"))
				{
					bundle.putInt("type2", 9);
				}
				else
					bundle.putInt("type2", 10);
				
				bundle.putParcelable("msg_item", mItem);
				bundle.putInt("position", position);
				intent.putExtras(bundle);
				intent.setAction("com.renvanex.swear.OperaAction");
				mContext.sendBroadcast(intent);
			}
		});
		
		return convertView;
	}
	
	/**
	 * Type 10 removes the item via ArrayList.remove(Object), and so does type 1 when the passed
	 * item's status is "12". Otherwise every entry with a matching msgId gets msgStatus set to the
	 * type's string. For example, type 11 gives "11", which a type "1" or "5" row then shows as a
	 * disabled final button.
	 */
	public void notifyData(MsgItem item,int type)
	{

		if (type == 10)
		{
			mArray.remove(item);
		}
		else if (type == 1 && item.msgStatus.contentEquals("12"))
		{
			mArray.remove(item);
		}
		else
		{
			for (int i = 0; i < mArray.size(); i++)
			{
				if (mArray.get(i).msgId.equals(item.msgId))
				{
					mArray.get(i).msgStatus = type + "";
				}
			}
		}
		
		// Makes the list rebind its rows, so removals and status changes show at once.
		notifyDataSetChanged();
	}

}
