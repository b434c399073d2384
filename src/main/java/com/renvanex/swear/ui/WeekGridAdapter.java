/*
 * Supplies week-day names from the weeks_name string array to a grid, with one cell per name. Each
 * cell is a black vertical LinearLayout holding a centered white label that fills it.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.swear.R;

public class WeekGridAdapter extends BaseAdapter {
    
    /**
     * Loaded once in the constructor; its length sets the number of cells.
     */
    String []titles;
    private Context mContext;
    
    public WeekGridAdapter(Context context) {
        titles = context.getResources().getStringArray(R.array.weeks_name);
        mContext = context;
    }
    
	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int pos) {
		return titles[pos];
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
        // A new layout and label are built on every call and the recycled view is ignored, so
        // cells never carry state between positions.
        LinearLayout itemLayout = new LinearLayout(mContext);
        TextView txtDay = new TextView(mContext);
        txtDay.setFocusable(false);
        txtDay.setBackgroundColor(Color.TRANSPARENT);
        itemLayout.setBackgroundColor(Color.BLACK);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        txtDay.setGravity(Gravity.CENTER);
        // -1 for both sizes is MATCH_PARENT, so the label fills the cell.
        LinearLayout.LayoutParams dayparam = new LinearLayout.LayoutParams(-1, -1);
        String title = (String)getItem(pos);
        txtDay.setTextColor(Color.WHITE);
        txtDay.setText(title);
        itemLayout.addView(txtDay, dayparam);
        return itemLayout;
	}

}
