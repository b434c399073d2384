/*
 * Binds chat messages to rows with two layouts: Msgtype 0 uses the incoming layout and any other
 * value uses the outgoing one. The holder records the type it was built for, so a recycled row is
 * reused only when it matches; otherwise a new row is inflated. Each bind sets the time and
 * content (emoticon-filtered when brackets appear) and the head image. A head tap broadcasts the
 * whole ChatMsgItem as a parcelable.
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
import com.renvanex.swear.comm.ChatMsgItem;
import com.renvanex.swear.comm.Utils;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {

    private ArrayList<ChatMsgItem> mArray;
    private Context mContext;
    /**
     * Replaced on every head load with an AQuery rooted at that row's head view.
     */
    AQuery aquery;

    public ChatAdapter(Context context, ArrayList<ChatMsgItem> items) {
        mArray = items;
        mContext = context;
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

    class ViewHolder {
        TextView dataText;
        ImageView mHeadImage;
        TextView mContentText;
        int type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMsgItem item = mArray.get(position);

        ViewHolder mHolder;
        // For example, a recycled row built for type 0 shown for a type 1 item falls through and a
        // new row is inflated.
        if (convertView != null && ((ViewHolder) convertView.getTag()).type == item.Msgtype) {
            mHolder = (ViewHolder) convertView.getTag();
        } else {

            mHolder = new ViewHolder();
            if (item.Msgtype == 0) {
                convertView = View.inflate(mContext, R.layout.chat_from_item, null);
            } else {
                convertView = View.inflate(mContext, R.layout.chat_to_item, null);
            }
            mHolder.type = item.Msgtype;
            mHolder.mHeadImage = (ImageView) convertView.findViewById(R.id.user_image);
            mHolder.dataText = (TextView) convertView.findViewById(R.id.time);
            mHolder.mContentText = (TextView) convertView.findViewById(R.id.content);

            convertView.setTag(mHolder);
        }

        mHolder.dataText.setText(Utils.getTimeString(item.time));
        // Only text containing both '[' and ']' goes through Utils.stringFilter.
        if (isContainsExpress(item.content)) {
            mHolder.mContentText.setText(Utils.stringFilter(mContext, item.content));
        } else {
            mHolder.mContentText.setText(item.content);
        }
        // 加载头像

        if (item.headItem != null && !item.headItem.equals("")) {
            aquery = new AQuery(mHolder.mHeadImage);
            aquery.recycle(mHolder.mHeadImage);
            // Loads with memory and file caching, default_male_head as the fallback and the stored
            // head bitmap as a placeholder; the last argument is the AQuery corner radius, 3 ×
            // SwearApplication.PIXEL_DENSITY.
            aquery.id(R.id.user_image).image(item.headItem, true, true, 0, R.drawable.default_male_head, BitmapUtils.readHeadBitmap(mContext), 0, 0.0f, (int) (3 * SwearApplication.PIXEL_DENSITY));
        } else {
            mHolder.mHeadImage.setImageResource(R.drawable.default_male_head);
        }

        // 点头像
        mHolder.mHeadImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Sends the whole item under "chat_item", whereas the wall list sends only a
                // position.
                bundle.putParcelable("chat_item", item);
                Intent intent = new Intent("com.renvanex.swear.ClickImageAction");
                intent.putExtras(bundle);
                mContext.sendBroadcast(intent);
            }
        });

        return convertView;
    }

    private boolean isContainsExpress(String text) {
        if (text.contains("[") && text.contains("]")) {
            return true;
        }
        return false;
    }
}
