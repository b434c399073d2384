package com.renvanex.swear.ui.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A list that does not scroll: a vertical LinearLayout with one child per adapter row, followed by
 * its footer views, for use inside a scrolling page. It rebuilds its rows on each setAdapter and
 * on each change the adapter reports; footers stay, as in a ListView.
 */
public class RigidListView extends LinearLayout {

	/** Long-press on a row, with the adapter position of that row. */
	public static interface OnItemLongClickListener {

		public boolean onItemLongClick(View view, ListAdapter adapter, int position);
	}

	private ListAdapter mAdapter;
	private OnItemLongClickListener mOnItemLongClickListener;
	private final ArrayList<View> mFooterViews = new ArrayList<View>();

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			buildRows();
		}

		@Override
		public void onInvalidated() {
			buildRows();
		}
	};

	public RigidListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	public void setAdapter(ListAdapter adapter) {
		if (null != mAdapter) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (null != adapter) {
			adapter.registerDataSetObserver(mObserver);
		}
		buildRows();
	}

	/** Adds a footer after the rows; adding a footer already there leaves it in place. */
	public void addFooterView(View footer) {
		if (mFooterViews.contains(footer)) {
			return;
		}
		mFooterViews.add(footer);
		attach(footer);
	}

	private void buildRows() {
		removeAllViews();
		if (null != mAdapter) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				final View row = mAdapter.getView(i, null, this);
				final int position = i;
				row.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return null != mOnItemLongClickListener
								&& mOnItemLongClickListener.onItemLongClick(v, mAdapter, position);
					}
				});
				addView(row);
			}
		}
		for (View footer : mFooterViews) {
			attach(footer);
		}
	}

	private void attach(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
