package com.renvanex.swear.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.renvanex.swear.ActivityInfoActivity;
import com.renvanex.swear.R;
import com.renvanex.swear.TopicSwearActivity;

import java.util.ArrayList;

/**
 * The topic cards of the carousel: one full-width picture per topic; a tap opens the topic's
 * activity page.
 */
public class ImageAdapter1 extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<TopicSwearActivity.TopicInfo> mArray;

	public ImageAdapter1(Context context, ArrayList<TopicSwearActivity.TopicInfo> array) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mArray = array;
	}

	@Override
	public int getCount() {
		return mArray == null ? 0 : mArray.size();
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
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.viewflow_image_item, parent, false);
		}
		final TopicSwearActivity.TopicInfo topic = mArray.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.imgView);
		new AQuery(image).image("http://pic.images.example" + topic.tBimg, true, true, 0, 0);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ActivityInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("actid", topic.tId);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
}
