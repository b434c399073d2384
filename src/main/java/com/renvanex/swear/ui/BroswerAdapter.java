/*
 * Supplies full-screen picture pages for SwearItem attachments. The constructor records the screen
 * width and the height minus an estimated status bar. getView builds the picture URL and shows a
 * cached bitmap at once; otherwise it shows a progress bar and loads through ImageUtility. On a
 * failed load it reveals the reload layout and passes that layout to the ReloadClick listener
 * registered with setOnReloadClickListener. The static mImageShowing records whether the page
 * bound most recently came from the cache, and it is shared by all instances.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.R;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.image.download.ImageUtility;
import com.renvanex.swear.image.download.ScaleImageView;

import java.util.ArrayList;

public class BroswerAdapter extends BaseAdapter {

    /**
     * Static and rewritten on every getView, so it only reflects the last page bound, not the
     * visible one.
     */
    public static boolean mImageShowing = false;
    private int mScreenWidth;
    private int mScreenHeight;
    private Context mContext;

    private ArrayList<SwearItem> images;
    private ReloadClick reload;
    /**
     * Overwritten on each bind; the load callback uses the local copy reloadView so a late result
     * affects its own page.
     */
    private LinearLayout reload_tv;

    public interface ReloadClick {
        public void reloadClick(LinearLayout v);
    }

    public BroswerAdapter(Context context, ArrayList<SwearItem> images) {
        mContext = context;
        this.images = images;
        mScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

        // 状态栏的高度
        int margin = (int) Math.ceil(25 * mContext.getResources().getDisplayMetrics().density);
        // Subtracts ceil(25 × density) pixels; at density 1.5 that is 38, so a 1920-pixel screen
        // gives 1882.
        mScreenHeight = mContext.getResources().getDisplayMetrics().heightPixels - margin;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        ScaleImageView mScaleImage;
        ProgressBar mProgressBar;
        ImageView mDefaultImage;
        TextView mTextView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.broswer_pic_item, parent, false);
            viewHolder.mScaleImage = (ScaleImageView) convertView.findViewById(R.id.gallery_image);
            viewHolder.mDefaultImage = (ImageView) convertView.findViewById(R.id.default_image);
            viewHolder.mTextView = (TextView) convertView.findViewById(R.id.btn_reload_text);
            viewHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.progressbar_waitting);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ImageView defaultImage = (ImageView) viewHolder.mDefaultImage;
        reload_tv = (LinearLayout) convertView.findViewById(R.id.btn_reload);
        final LinearLayout reloadView = reload_tv;
        String img_url = "http://pic.example" + images.get(position).attachImage;
        // Clearing the image first stops a recycled page from showing the previous picture while
        // the new one loads.
        viewHolder.mScaleImage.setImageDrawable(null);
        viewHolder.mScaleImage.setTag(img_url);

        if (null != img_url && img_url.length() > 0) {
            // 从缓存获取
            Bitmap b = ImageUtility.getCachedImage(mContext, img_url, mScreenWidth, true);
            // 缓存中有
            if (null != b) {
                // Cache hit: the progress bar is hidden and the bitmap shown without a network
                // request.
                mImageShowing = true;
                viewHolder.mProgressBar.setVisibility(View.GONE);
                viewHolder.mScaleImage.setImageBitmap(b);
            }
            // 缓存中没有
            else {
                mImageShowing = false;
                final int p = position;
                viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                // The view gets the full usable screen size before the bitmap arrives.
                viewHolder.mScaleImage.setImageWidth(mScreenWidth);
                viewHolder.mScaleImage.setImageHeight(mScreenHeight);

                // Loads at screen width; ImageUtility receives the progress bar along with the
                // callback.
                ImageUtility.loadImage(viewHolder.mScaleImage, img_url, mScreenWidth, 0, new BitmapAjaxCallbackExt(p) {

                    @Override
                    public void callback(String url, ImageView iv, Bitmap bitmap,
                            AjaxStatus status) {
                        // Success hides the default image; a null bitmap shows the reload layout
                        // and, when a listener is set, hands it that layout.
                        if (null != bitmap) {
                            defaultImage.setVisibility(View.GONE);
                            ((ScaleImageView) iv).setImageBitmap(bitmap);
                        } else {
                            reloadView.setVisibility(View.VISIBLE);
                            if (null != reload) {
                                reload.reloadClick(reloadView);
                            }
                        }
                    }

                }, true, viewHolder.mProgressBar);
            }

        }

        return convertView;
    }

    public void setOnReloadClickListener(ReloadClick reload) {
        this.reload = reload;
    }

    /**
     * A BitmapAjaxCallback that also carries the page position; the callback in getView does not
     * read it.
     */
    class BitmapAjaxCallbackExt extends BitmapAjaxCallback {

        int mPosition;

        public BitmapAjaxCallbackExt(int p) {
            this.mPosition = p;
        }
    }

}
