/*
 * Binds a list of SwearItem records to wall-style rows, reusing inflated rows through a ViewHolder
 * kept in each row's tag. For each position, getView fills in the attached picture (from the
 * AQuery cache, or loaded over the network), a punishment line that starts with an icon, and the
 * content with emoticon filtering and highlighted #…# topics. It also sets the counters, the
 * creation time, a status icon and text, and a rounded head image. Taps on the head or the picture
 * send broadcasts that carry the row position, so the receiver must index the same list. Items
 * whose content is null produce a hidden row.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.R;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;

import java.util.ArrayList;

public class ActivityItemAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so changes the caller makes to this list show up the next
     * time the rows are bound.
     */
    private ArrayList<SwearItem> mArray;
    private Context mContext;
    /**
     * Shared AQuery for head images; getView points it at the current row with recycle before each
     * lookup by id.
     */
    AQuery aquery;

    public ActivityItemAdapter(Context context, ArrayList<SwearItem> items) {
        this.mArray = items;
        this.mContext = context;
        aquery = new AQuery(context);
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
        // The position doubles as the id, so ids are not stable if items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;

        // Inflate only when there is no recycled row; a recycled row keeps values from an earlier
        // item, so each branch below must set or hide every view it uses.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.activity_list_item, null);
            mHolder = new ViewHolder();

            mHolder.mNickText = (TextView) convertView.findViewById(R.id.wall_nick_text);
            mHolder.mContentText = (TextView) convertView.findViewById(R.id.wall_title_text);
            mHolder.mRetranText = (TextView) convertView.findViewById(R.id.wall_prove_text_view);
            mHolder.mRecommText = (TextView) convertView.findViewById(R.id.wall_reply_text_view);
            mHolder.mGiftNumText = (TextView) convertView.findViewById(R.id.gift_text_view);

            mHolder.mHeadImage = (ImageView) convertView.findViewById(R.id.wall_item_head);
            mHolder.mContentImage = (ImageView) convertView.findViewById(R.id.wall_image_view);

            mHolder.mStatusText = (TextView) convertView.findViewById(R.id.wall_status_text);

            mHolder.mPunishText = (TextView) convertView.findViewById(R.id.punishment_text);
            mHolder.dataText = (TextView) convertView.findViewById(R.id.create_time);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        SwearItem item = mArray.get(position);

        // A null content hides the whole row, but the view is still returned, so getCount includes
        // it.
        if (null != item.content) {

            // An isDelete value of 2 replaces the content with the admin-deleted message and hides
            // the picture and punishment line.
            if (item.isDelete != 2) {

                // The picture shows only for a non-null, non-empty attachImage; a cache hit at
                // width 120 is drawn at once.
                if (item.attachImage != null) {
                    if (!item.attachImage.equals("")) {
                        AQuery aq = new AQuery(mHolder.mContentImage);
                        Bitmap bm = aq.getCachedImage(item.attachImage, 120);
                        mHolder.mContentImage.setVisibility(View.VISIBLE);
                        if (bm != null) {
                            mHolder.mContentImage.setImageBitmap(bm);
                        } else {
                            // Clearing first drops whatever a recycled row showed, then the load
                            // runs with the preset bitmap as a placeholder and a target width of
                            // 120.
                            aq.clear();
                            aq.image("http://pic.app.example" + item.attachImage360,
                                    true, true, 120, 0, Utils.getPresetBitmap(mContext),
                                    0, Float.MAX_VALUE);
                        }
                    } else {
                        // An empty string is handled like null: the view is hidden and cleared so
                        // a recycled row drops its old picture.
                        mHolder.mContentImage.setVisibility(View.GONE);
                        Utils.fillOrClearImageView(mHolder.mContentImage, 0);
                    }
                } else {
                    mHolder.mContentImage.setVisibility(View.GONE);
                    Utils.fillOrClearImageView(mHolder.mContentImage, 0);
                }

                // The literal text "null" is treated like a missing punishment, as is an empty
                // string.
                if (item.punish != null && !(item.punish.contentEquals("null")) && !(item.punish.contentEquals(""))) {
                    mHolder.mPunishText.setVisibility(View.VISIBLE);
                    Drawable d = mContext.getResources().getDrawable(R.drawable.punishment_small_1);
                    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
                    // The leading "#" is the one character that the ImageSpan at 0..1 replaces, so
                    // "run" displays as the icon followed by "run".
                    SpannableString spannableString = new SpannableString(
                            "#" + item.punish);
                    spannableString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mHolder.mPunishText.setText(spannableString);
                } else {
                    mHolder.mPunishText.setVisibility(View.GONE);
                }

                SpannableString mSpannableString;
                // Only text containing both brackets goes through Utils.stringFilter; other text
                // is shown unchanged.
                if (isContainsExpress(item.content)) {
                    mSpannableString = new SpannableString(Utils.stringFilter(mContext, item.content));
                } else {
                    mSpannableString = new SpannableString(item.content);
                }

                // Pairs up '#' characters and spans each pair inclusively. For "a#tag#b", the '#'
                // at 1 sets positionB to 2 and the '#' at 5 spans 1..6, covering "#tag#". A lone
                // last '#' gets no span.
                int positionB = -1;
                int positionE = 0;
                for (int i = 0; i < mSpannableString.length(); i++) {
                    if (("#").equals(new StringBuilder(String.valueOf(mSpannableString.charAt(i))).toString())) {
                        positionE++;
                        if (positionE % 2 == 1) {
                            positionB = i + 1;
                            positionE = 1;
                        } else if (positionE % 2 == 0) {
                            // The onClick override is empty, so a tap on a topic span does nothing
                            // in this method.
                            mSpannableString.setSpan(new Utils.NoLineClickSpan() {

                                @Override
                                public void onClick(View widget) {

                                }
                            }, positionB - 1, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }

                mHolder.mContentText.setText(mSpannableString);

            } else {
                mHolder.mContentText
                        .setText(mContext.getString(R.string.swear_delete_by_admin));
                mHolder.mPunishText.setVisibility(View.GONE);
                mHolder.mContentImage.setVisibility(View.GONE);
            }

            mHolder.mNickText.setText(item.nickName);
            // Counts are converted to String because setText(int) would treat the number as a
            // resource id.
            mHolder.mRecommText.setText(String.valueOf(item.commnetCount));
            mHolder.mRetranText.setText(String.valueOf(item.retranCount));
            // The gift column shows the sum of both gift counts, e.g. 2 + 3 shows "5".
            mHolder.mGiftNumText.setText(String.valueOf(item.gift1 + item.gift2));

            mHolder.dataText.setText(String.valueOf(Utils.getTimeString(item.ctime)));

            // The icon is picked in order: status 1 success, status -1 failure, then expired when
            // etime <= ntime, else the remaining-time icon. For example, status 0 with etime 100
            // and ntime 150 gives expired.
            Drawable d = tipsImageView(item.status, item.flag, item.etime, item.ntime);
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            if (d != null) {
                mHolder.mStatusText.setCompoundDrawables(d, null, null, null);
            }

            // The text follows the same order as the icon; the remaining-time case is formatted by
            // Utils.getDayBefore from ntime and etime.
            String s = tipsTextView(item.status, item.flag, item.etime, item.ntime);
            if (s != null) {
                mHolder.mStatusText.setText(s);
            }

            // android query 加载头像
            aquery.recycle(convertView);
            // The callback rounds each loaded bitmap with Utils.roundImage before setting it;
            // default_male_head is the fallback resource.
            aquery.id(R.id.wall_item_head).image(item.headImage, true, true, 0, R.drawable.default_male_head, new BitmapAjaxCallback() {

                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    Bitmap output = Utils.roundImage(bm);
                    iv.setImageBitmap(output);
                }
            });

            // 点头像
            mHolder.mHeadImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // Only the position is sent, so the receiver must look the item up in the list
                    // it gave this adapter.
                    bundle.putInt("position", position);
                    Intent intent = new Intent("com.renvanex.swear.ClickImageAction");
                    intent.putExtras(bundle);
                    mContext.sendBroadcast(intent);
                }
            });

            // 点具体的图片
            mHolder.mContentImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", position);
                    // The action is prefixed with the context's class name, so only a receiver
                    // registered for that screen's action gets it.
                    Intent intent = new Intent("" + mContext.getClass().getName()
                            + "com.renvanex.swear.ShowImageAction");
                    intent.putExtras(bundle);
                    mContext.sendBroadcast(intent);
                }
            });

            // Restores visibility, because the recycled row may have been hidden by a null-content
            // item.
            convertView.setVisibility(View.VISIBLE);
        } else {
            convertView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        ImageView mHeadImage;

        TextView mNickText;

        ImageView mContentImage;
        TextView mContentText;
        TextView mGiftNumText;

        TextView mStatusText;
        TextView mRecommText;
        TextView mRetranText;
        TextView mPunishText;

        TextView dataText;
    }

    /**
     * True when '[' and ']' both appear anywhere, in any order, so "]a[" also passes.
     */
    private boolean isContainsExpress(String text) {
        if (text.contains("[") && text.contains("]")) {
            return true;
        }
        return false;
    }

    /**
     * Each branch fetches a fresh Drawable from resources, so the setBounds call in getView only
     * affects this row's copy.
     */
    private Drawable tipsImageView(int status, int flag, long etime, long ntime) {
        return status == 1 ? mContext.getResources().getDrawable(R.drawable.status_succ) : status == -1 ? mContext.getResources().getDrawable(R.drawable.status_fail) : (etime <= ntime) ? mContext.getResources().getDrawable(R.drawable.status_expired) : mContext.getResources().getDrawable(R.drawable.status_last);
    }

    private String tipsTextView(int status, int flag, long etime, long ntime) {
        return status == 1 ? mContext.getString(R.string.swear_commplete) : status == -1 ? mContext.getString(R.string.swear_fail) : (etime <= ntime) ? mContext.getString(R.string.swear_expired) : Utils.getDayBefore(ntime, etime, mContext);
    }

}
