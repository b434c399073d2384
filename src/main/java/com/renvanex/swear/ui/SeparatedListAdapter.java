/*
 * Merges several UserItemAdapter sections into one list, with a header row before each section
 * that shows the section's key as its title. Flat positions are resolved by walking the sections
 * in insertion order, where each section occupies its child count plus one header slot. View types
 * are offset so that 0 always means a header and each child adapter's types follow in their own
 * block after the types of earlier sections. Headers report as disabled, so they cannot be
 * clicked.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.swear.ChooseFriendsActivity;
import com.renvanex.swear.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter{
	private Context context;
	/**
	 * Key insertion order is the display order. Adding an existing key replaces its adapter but
	 * keeps its original place.
	 */
	public Map<String, ChooseFriendsActivity.UserItemAdapter> sections = new LinkedHashMap<String, ChooseFriendsActivity.UserItemAdapter>();
	public static int TYPE_SECTION_HEADER = 0; // 分段的标题项的ViewType值

	public SeparatedListAdapter(Context context) {
		this.context = context;
	}

	public void addSection(String section, ChooseFriendsActivity.UserItemAdapter adapter) {
		sections.put(section, adapter);
	}

	/**
	 * Returns the section key for a header, the child item for any other row, and null past the
	 * end. For example, with section A holding 2 items and section B holding 3, position 3 skips
	 * A's 3 slots, becomes 0 and returns "B". Position 5 becomes 2 and returns B's item 1.
	 */
	public Object getItem(int position) {
		for (Object section : this.sections.keySet()) {
			ChooseFriendsActivity.UserItemAdapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			if (position == 0)
				return section;
			if (position < size)
				return adapter.getItem(position - 1);
			position -= size;
		}
		return null;
	}

	public int getCount() {
		int total = 0;
		for (ChooseFriendsActivity.UserItemAdapter adapter : this.sections.values()) {
			total += adapter.getCount() + 1; // 计算总条数时要把分段的标题算进去
		}
		return total;
	}

	@Override public int getViewTypeCount() { // ViewType总数等于所有子adapter的ViewType总数相加再加1（1是分段的标题的分段）
		// Starts at 1 to reserve type 0 for every header.
		int total = 1;
		for (ChooseFriendsActivity.UserItemAdapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}
	
	/**
	 * Suppose sections A and B each have one view type, numbered 0. A's rows then get type 1 and
	 * B's rows get type 2, which fits the total of 3 from getViewTypeCount.
	 */
	@Override public int getItemViewType(int position) { // 根据位置判断ViewType
		int type = 1;
		for (Object section : this.sections.keySet()) {
			ChooseFriendsActivity.UserItemAdapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			if (position == 0)
				return TYPE_SECTION_HEADER;
			if (position < size) 
				return type + adapter.getItemViewType(position - 1);
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// Positions past the last section get -1.
		return -1;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}
	/**
	 * Relies on getItemViewType, so only header rows return false.
	 */
	@Override public boolean isEnabled(int position) { 
		return (getItemViewType(position) != TYPE_SECTION_HEADER); // 如果ViewType是分段的标题的分段则禁用
	}

	/**
	 * A header is inflated fresh on every call and ignores convertView. Child rows pass
	 * convertView on to their own adapter, and the distinct view types keep the list from offering
	 * a header view to a child adapter. Positions past the end return null.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		
		View view = null;
		for (Object section : this.sections.keySet()) {
			ChooseFriendsActivity.UserItemAdapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				view = View.inflate(context, R.layout.list_header, null);
				TextView TitleText = (TextView) view.findViewById(R.id.title_text);
				TitleText.setText(section.toString());
				break;
			}
			if (position < size)
			{ 
				view = adapter.getView(position - 1, convertView, parent);
				break;
			}
			position -= size;
			sectionnum ++;
		}
		
		return view;
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Single-row adapter that shows the title in a list_header row. It has zero rows when the
	 * title is null or empty.
	 */
	public class TitleAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private String title;

		public TitleAdapter(Context context, String s) {
			mContext = context;
			title = s;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (title != null && !title.equals(""))
				return 1;
			else
				return 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;

			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.list_header, null);

				mHolder = new ViewHolder();
				mHolder.mylayout = (LinearLayout) convertView
						.findViewById(R.id.title_item_layout);
				mHolder.TitleText = (TextView) convertView.findViewById(R.id.title_text);
				mHolder.myImage = (ImageView) convertView.findViewById(R.id.arrow_img);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			mHolder.TitleText.setText(title);

			return convertView;
		}
	}

	class ViewHolder {
		LinearLayout mylayout;
		TextView TitleText;
		ImageView myImage;
	}
}
