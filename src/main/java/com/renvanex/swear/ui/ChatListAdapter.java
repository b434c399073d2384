/*
 * Shows the conversation list: each MsgItem row has the sender's nickname and head image, the
 * message time, a filtered preview and an unread-count badge. Rows are reused through a ViewHolder
 * kept in the tag. A head tap broadcasts the item under "msg_item" with the same action the chat
 * and wall adapters use with "chat_item" and "position", so a receiver tells them apart by the
 * extra's key.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renvanex.swear.R;
import com.renvanex.swear.SwearApplication;
import com.renvanex.swear.comm.BitmapUtils;
import com.renvanex.swear.comm.MsgItem;
import com.renvanex.swear.comm.Utils;

import java.util.ArrayList;

public class ChatListAdapter extends BaseAdapter {
    private ArrayList<MsgItem> mArray;
    private Context mContext;
    /**
     * Created in the constructor but replaced on each head load with an AQuery rooted at that
     * row's head view.
     */
    private AQuery aq;

    public ChatListAdapter(Context context, ArrayList<MsgItem> items) {
        this.mContext = context;
        this.mArray = items;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.chat_list_item, null);
            mHolder.mNickText = (TextView) convertView.findViewById(R.id.msg_item_nick);
            mHolder.mContentText = (TextView) convertView.findViewById(R.id.msg_item_content);
            mHolder.mHeadImage = (ImageView) convertView.findViewById(R.id.msg_item_head);
            mHolder.mTimeText = (TextView) convertView.findViewById(R.id.msg_item_time);
            mHolder.mCountText = (TextView) convertView.findViewById(R.id.count_tips);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        final MsgItem mItem = mArray.get(position);
        mHolder.mNickText.setText(mItem.senderNick);

        // 加载头像
        if (mItem.senderHead != null && !mItem.senderHead.equals("")) {
            aq = new AQuery(mHolder.mHeadImage);
            aq.recycle(mHolder.mHeadImage);
            // Same call as the chat screen: caching on, a stored head bitmap as the placeholder,
            // and a corner radius of 3 × SwearApplication.PIXEL_DENSITY.
            aq.id(R.id.msg_item_head).image(mItem.senderHead, true, true, 0, R.drawable.default_male_head, BitmapUtils.readHeadBitmap(mContext), 0, 0.0f, (int) (3 * SwearApplication.PIXEL_DENSITY));
        } else {
            mHolder.mHeadImage.setImageResource(R.drawable.default_male_head);
        }

        // 点头像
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

        mHolder.mTimeText.setText(Utils.getTimeString(mItem.msgTime));
        // Unlike the chat screen, the preview always goes through Utils.stringFilter, whether or
        // not it contains brackets.
        mHolder.mContentText.setText(Utils.stringFilter(mContext, mItem.msgContainsContent));
        // The badge appears only for a positive count; for example, 3 shows "3", and zero or less
        // hides it.
        if (mItem.count > 0) {
            mHolder.mCountText.setVisibility(View.VISIBLE);
            // Concatenation turns the count into text; setText(int) would read the number as a
            // resource id.
            mHolder.mCountText.setText("" + mItem.count);
        } else {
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
}
