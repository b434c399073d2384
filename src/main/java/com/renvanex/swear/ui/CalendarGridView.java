package com.renvanex.swear.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.GridView;

/**
 * The day grid of a month: seven columns, one per weekday, laid out like the week-title grid
 * above it (1 px lines on black, the spare width split to the left), as tall as all its rows.
 */
public class CalendarGridView extends GridView {

	public CalendarGridView(Context context) {
		super(context);
		setNumColumns(7);
		setGravity(Gravity.CENTER_VERTICAL);
		setVerticalSpacing(1);
		setHorizontalSpacing(1);
		setBackgroundColor(Color.BLACK);
		setStretchMode(STRETCH_COLUMN_WIDTH);
		int width = context.getResources().getDisplayMetrics().widthPixels;
		setPadding((width - width / 7 * 7) / 2, 0, 0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
