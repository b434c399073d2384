package com.renvanex.swear.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The emoticon picker: one cell per drawable id, in the order given, so that position i is the
 * face the callers look up at index i of express_content.
 */
public class ExpressGridAdapter extends BaseAdapter {
	private Context mContext;
	private int[] mImageIds;

	public ExpressGridAdapter(Context context, int[] imageIds) {
		mContext = context;
		mImageIds = imageIds;
	}

	@Override
	public int getCount() {
		return mImageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return mImageIds[position];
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
			float density = mContext.getResources().getDisplayMetrics().density;
			int size = (int) (40 * density + 0.5f);
			int padding = (int) (6 * density + 0.5f);
			image = new ImageView(mContext);
			image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
			image.setPadding(padding, padding, padding, padding);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		image.setImageResource(mImageIds[position]);
		return image;
	}
}
