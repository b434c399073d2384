/*
 * Turns a list of gifts into square grid cells, each an ImageView that loads the gift's small
 * image through one shared AQuery with memory and file caching. A recycled view is reused only
 * when it is already an ImageView. The list is kept by reference, so the caller's changes show
 * after notifyDataSetChanged.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.renvanex.swear.SwearApplication;
import com.renvanex.swear.comm.SwearItem;

import java.util.ArrayList;

/**
 * One 45 dp square cell per gift, showing the gift's thumbnail.
 */
public class GiftImageAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<SwearItem> mArray;
	private AQuery aq;

	public GiftImageAdapter(Context context, ArrayList<SwearItem> array) {
		mContext = context;
		mArray = array;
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
		ImageView image;
		if (convertView instanceof ImageView) {
			image = (ImageView) convertView;
		} else {
			image = new ImageView(mContext);
			// Density-scaled and rounded to whole pixels: at density 2, 45 * 2 + 0.5 = 90.5 gives
			// 90 px.
			int size = (int) (45 * SwearApplication.PIXEL_DENSITY + 0.5f);
			int padding = (int) (3 * SwearApplication.PIXEL_DENSITY + 0.5f);
			image.setLayoutParams(new AbsListView.LayoutParams(size, size));
			image.setPadding(padding, padding, padding, padding);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		aq.recycle(image);
		// The giftSmallImage path is appended to a fixed host prefix; both caches are on, the
		// width is 0 for full size, and 0 means no fallback picture.
		aq.id(image).image("http://img.example" + mArray.get(position).giftSmallImage, true, true, 0, 0);
		return image;
	}
}
