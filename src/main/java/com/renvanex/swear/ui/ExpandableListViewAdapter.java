/*
 * Feeds an ExpandableListView with string group headers and, for each group, a list of UserCheck
 * entries drawn as friend rows with a nickname, a round head image and a checkbox. groupArray and
 * childArray are parallel by index, so the children of group i live at childArray.get(i). Child
 * rows reuse a ViewHolder from the view tag, and head images come through one shared AQuery that
 * is rebound to each row.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.R;
import com.renvanex.swear.comm.UserCheck;
import com.renvanex.swear.comm.Utils;

import java.util.ArrayList;
import java.util.List;

public class ExpandableListViewAdapter extends BaseExpandableListAdapter {

	/**
	 * The constructor overwrites both initial empty lists with the caller's lists, which are held
	 * by reference without copying.
	 */
	ArrayList<String> groupArray = new ArrayList<String>();

	ArrayList<List<UserCheck>> childArray = new ArrayList<List<UserCheck>>();

	private Context context;
	private AQuery aq;

	private int[] imgs;

	public ExpandableListViewAdapter(Context context, ArrayList<String> list,
			ArrayList<List<UserCheck>> array) {

		this.context = context;

		this.groupArray = list;

		this.childArray = array;

		aq = new AQuery(context);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Group headers keep no holder, so their views are looked up again on every bind.
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_header, null);

		}
		TextView title = (TextView) convertView.findViewById(R.id.title_text);

		title.setText(getGroup(groupPosition).toString());

		ImageView image = (ImageView) convertView.findViewById(R.id.arrow_img);

		// Shows arrow_down while the group is expanded and arrow_up while it is collapsed.
		if (isExpanded) {

			image.setBackgroundResource(R.drawable.arrow_down);
		} else {
			image.setBackgroundResource(R.drawable.arrow_up);
		}

		return convertView;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupArray.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupArray.size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ViewHolder mHolder;

		if (convertView == null) {
			convertView = View.inflate(context, R.layout.friends_list_item, null);
			mHolder = new ViewHolder();
			mHolder.mTextView = (TextView) convertView
					.findViewById(R.id.friends_nick_text);
			mHolder.mImageView = (ImageView) convertView
					.findViewById(R.id.friends_head_image);
			mHolder.mCheckBox = (CheckBox) convertView
					.findViewById(R.id.friends_check);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// Both indexes must fit the same lists that getChildrenCount reports on, or get() throws.
		UserCheck item = childArray.get(groupPosition).get(childPosition);

		mHolder.mTextView.setText(item.nickName);

		// Rebinds the shared AQuery to this row so R.id.friends_head_image resolves inside it.
		aq.recycle(convertView);
		aq.id(R.id.friends_head_image).image(item.headItem, true, true, 0,
				R.drawable.default_male_head,
				new BitmapAjaxCallback() {

					@Override
					protected void callback(String url, ImageView iv,
							Bitmap bm, AjaxStatus status) {

						// 头像显示为圆形
						Bitmap bitmap = Utils.roundImage(bm);
						iv.setImageBitmap(bitmap);

					}

				});

		mHolder.mCheckBox.setVisibility(View.VISIBLE);
		// The tick is restored from isCheckFlag on each bind, so a recycled row never keeps
		// another friend's state; a toggle survives scrolling only if it is written back to the
		// item.
		mHolder.mCheckBox.setChecked(item.isCheckFlag);

		return convertView;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childArray.get(groupPosition).get(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childArray.get(groupPosition).size();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	/**
	 * Swaps only the child lists and does not call notifyDataSetChanged, so the caller has to
	 * trigger the redraw; the groups stay as they are, so the new list still needs one entry per
	 * group.
	 */
	public void updata(ArrayList<List<UserCheck>> childArray) {
		this.childArray = childArray;
	}

	/**
	 * The class and its checkbox are public so code outside the adapter can reach a row's checkbox
	 * through the row tag.
	 */
	public class ViewHolder {
		TextView mTextView;
		ImageView mImageView;
		public CheckBox mCheckBox;
	}

}
