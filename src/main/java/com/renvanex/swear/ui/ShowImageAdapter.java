/*
 * Pages a list of image URLs as screen-wide ScaleImageView rows. Each row uses a bitmap already
 * cached by ImageUtility when one exists and otherwise starts a load while showing a progress bar.
 * Screen width and height are measured once in the constructor; the width is the decode width, and
 * both are the placeholder size during a load. A load that returns no bitmap shows the reload
 * layout and passes it to the ReloadClick listener set through setOnReloadClickListener. The
 * static mImageShowing flag records whether the most recently bound row found its bitmap in the
 * cache.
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
import com.renvanex.swear.image.download.ImageUtility;
import com.renvanex.swear.image.download.ScaleImageView;

import java.util.ArrayList;

public class ShowImageAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> images;
    private int mScreenWidth;
    private int mScreenHeight;

	/**
	 * Static, so it is shared by every instance and holds the result of whichever row was bound
	 * last.
	 */
	public static boolean mImageShowing = false;
	private ReloadClick reload;
	private LinearLayout reload_tv;


    public ShowImageAdapter(Context context, ArrayList<String> list) {
        mContext = context;
        images = list;
        
        mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Height minus 25 dp, rounded up. For example, a 1920 px screen at density 3 gives 1920 -
        // 75 = 1845 px.
        mScreenHeight = context.getResources().getDisplayMetrics().heightPixels - (int)Math.ceil(25 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
    	ViewHolder viewHolder;
        if (convertView == null) {
            
        	LayoutInflater inflater = LayoutInflater.from(mContext);
        	viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.show_image_adapter, parent, false);
            
            viewHolder.mScaleImage = (ScaleImageView)convertView.findViewById(R.id.gallery_image);
            viewHolder.mDefaultImage = (ImageView)convertView.findViewById(R.id.default_image);
            viewHolder.mTextView = (TextView)convertView.findViewById(R.id.btn_reload_text);
           
            viewHolder.mProgressBar = (ProgressBar)convertView.findViewById(R.id.progressbar_waitting);
            
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // Final copy so that the load callback can still reach this row's default image.
        final View view = convertView;
        reload_tv = (LinearLayout)convertView.findViewById(R.id.btn_reload);
       
        String img_url= images.get(position);
        
        // Clears the old bitmap and tags the view with its new URL, so a recycled row does not
        // keep showing the previous page while it loads.
        viewHolder.mScaleImage.setImageDrawable(null);
        viewHolder.mScaleImage.setTag(img_url);
        
        // A null or empty URL leaves the row blank, and its progress bar stays as it was.
        if(img_url != null && img_url.length()>0){
        	Bitmap bitmap = ImageUtility.getCachedImage(mContext, img_url, mScreenWidth,true);
        	
	        if(bitmap!=null){
	        	mImageShowing = true;
	        	viewHolder.mProgressBar.setVisibility(View.GONE);
	        	viewHolder.mScaleImage.setImageBitmap(bitmap);
	        	view.findViewById(R.id.default_image).setVisibility(View.GONE);
            }else{
            	mImageShowing = false;
                viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                // Sizes the view to the screen so the page keeps its full size while only the
                // progress bar is visible.
                viewHolder.mScaleImage.setImageWidth(mScreenWidth);
                viewHolder.mScaleImage.setImageHeight(mScreenHeight);
  
                // On a bitmap, the callback sets it on the view it receives and hides the default
                // image. On null, it shows the reload layout and passes it to the listener only
                // when one is set.
                ImageUtility.loadImage(viewHolder.mScaleImage, img_url, mScreenWidth, 0, new BitmapAjaxCallbackExt(position){
                	@Override
                    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                		if(bm != null){
                			
                			((ScaleImageView) iv).setImageBitmap(bm);
                			view.findViewById(R.id.default_image).setVisibility(View.GONE);
                		}else{
                			reload_tv.setVisibility(View.VISIBLE);
                			if(reload != null)
                			reload.reloadClick(reload_tv);
                		}
                		
                    }
                },true, viewHolder.mProgressBar);
            }
        }
        return convertView;
    }
    public void setOnReloadClickListener(ReloadClick reload) {
    	this.reload = reload;
	}
    /**
     * Load callback that stores the position of the row it was created for.
     */
    class BitmapAjaxCallbackExt extends BitmapAjaxCallback{
		int mPosition;
		
		public BitmapAjaxCallbackExt(int position) {
			mPosition = position;
			
		}
    }
    /**
     * Called with the reload layout when an image load returns no bitmap.
     */
    public interface ReloadClick {
    	public void reloadClick(LinearLayout reload_tv);
    }
    
    private class ViewHolder {
    	ScaleImageView mScaleImage;
        ImageView mDefaultImage;
        TextView mTextView;
        ProgressBar mProgressBar;
    }
}
