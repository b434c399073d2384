/*
 * Wraps feed items in Row objects of two kinds and lets each row build its own view. Row kinds are
 * reported as view types so a recycled view always matches its kind. The constructor builds the
 * initial rows, and dataChange either replaces or appends rows and then refreshes the list.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renvanex.swear.comm.FriendsFirstRow;
import com.renvanex.swear.comm.FriendsSecondRow;
import com.renvanex.swear.comm.ListRowEnum;
import com.renvanex.swear.comm.Row;
import com.renvanex.swear.comm.SwearItem;

import java.util.ArrayList;

public class FriendsListAdapter extends BaseAdapter {

	private ArrayList<Row> mArrayList;
	private LayoutInflater inflater;
	private Context mContext;

	public FriendsListAdapter(Context context, ArrayList<SwearItem> arrayList) {

		inflater = LayoutInflater.from(context);
		mArrayList = new ArrayList<Row>();
		mContext = context;
		for (int i = 0; i < arrayList.size(); i++) {
			SwearItem item = arrayList.get(i);

			// Items whose module equals the checked literal and whose retransmit is "0" become
			// FriendsFirstRow, and all others become FriendsSecondRow; the item index is handed to
			// the row.
			if (item.module.equals("weibo") && item.retransmit.equals("0")) {
				mArrayList.add(new FriendsFirstRow(context, inflater, item, i));
			} else {
				mArrayList
						.add(new FriendsSecondRow(context, inflater, item, i));
			}
		}
	}

	/**
	 * A change value of 1 discards the existing rows first, and any other value appends to them.
	 */
	public void dataChange(ArrayList<SwearItem> arrayList, int change) {

		if (change == 1) {
			mArrayList.clear();
		}

		if (mArrayList != null) {

			// The offset keeps row indexes continuous: with 10 rows already present and 3 new
			// items, the new rows get 10, 11 and 12; after a reset, j is 0.
			int j = mArrayList.size();
			for (int i = 0; i < arrayList.size(); i++) {
				SwearItem item = arrayList.get(i);
				if (item.module.equals("weibo") && item.retransmit.equals("0")) {
					mArrayList.add(new FriendsFirstRow(mContext, inflater,
							item, i + j));
				} else {
					mArrayList.add(new FriendsSecondRow(mContext, inflater,
							item, i + j));
				}

			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return mArrayList.size();
	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public int getItemViewType(int position) {

		return mArrayList.get(position).getViewType();
	}

	@Override
	public int getViewTypeCount() {
		// The getViewType of every Row must stay below this count of ListRowEnum values.
		return ListRowEnum.values().length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The row receives the recycled view, but the parent is not passed on.
		return mArrayList.get(position).getView(convertView, null);
	}
}
