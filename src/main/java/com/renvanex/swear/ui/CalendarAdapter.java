package com.renvanex.swear.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.swear.R;
import com.renvanex.swear.comm.CalendarCell;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The day cells of one month for a seven-column grid, weeks starting on Sunday: the days of the
 * month plus the days of the weeks around it that the grid needs to fill its first and last row.
 * A day with a check-in cell shows whether proof was posted. The month is the caller's calendar,
 * kept by reference: after the caller moves it, refreshDays() rebuilds the cells.
 */
public class CalendarAdapter extends BaseAdapter {
	/** "yyyy-MM-dd" of each grid position, of the month last refreshed. */
	public static List<String> dayString = new ArrayList<String>();

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final GregorianCalendar mMonth;
	private final boolean mIsOwner;
	/** End of the swear in seconds, 0 for none. */
	private final long mEndTime;
	private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	private List<String> mDays = new ArrayList<String>();
	private ArrayList<CalendarCell> mItems = new ArrayList<CalendarCell>();
	/** "yyyy-MM" of the month shown. */
	private String mMonthKey;
	private String mToday;
	private String mEndDay;

	public CalendarAdapter(Context context, GregorianCalendar month, boolean isOwner, long etime) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mMonth = month;
		mIsOwner = isOwner;
		mEndTime = etime;
		refreshDays();
	}

	/** Rebuilds the cells, and dayString, for the month the caller's calendar now holds. */
	public void refreshDays() {
		mToday = mFormat.format(new GregorianCalendar().getTime());
		mEndDay = mEndTime > 0 ? mFormat.format(mEndTime * 1000) : null;
		GregorianCalendar day = (GregorianCalendar) mMonth.clone();
		day.set(Calendar.DAY_OF_MONTH, 1);
		mMonthKey = mFormat.format(day.getTime()).substring(0, 7);
		int lead = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int daysInMonth = day.getActualMaximum(Calendar.DAY_OF_MONTH);
		int cells = (lead + daysInMonth + 6) / 7 * 7;
		day.add(Calendar.DATE, -lead);
		List<String> days = new ArrayList<String>(cells);
		for (int i = 0; i < cells; i++) {
			days.add(mFormat.format(day.getTime()));
			day.add(Calendar.DATE, 1);
		}
		mDays = days;
		dayString = days;
	}

	/** The check-in cells, one per day from the swear's start to today; kept by reference. */
	public void setItems(ArrayList<CalendarCell> items) {
		mItems = items;
	}

	@Override
	public int getCount() {
		return mDays.size();
	}

	@Override
	public Object getItem(int position) {
		return mDays.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cell_label, parent, false);
			holder = new ViewHolder();
			holder.mDayText = (TextView) convertView.findViewById(R.id.calendar_cell_tv);
			holder.mProofImage = (ImageView) convertView.findViewById(R.id.calendar_cell_im);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String date = mDays.get(position);
		boolean isToday = date.equals(mToday);
		holder.mDayText.setText(String.valueOf(Integer.parseInt(date.substring(8))));
		int color;
		if (!date.startsWith(mMonthKey)) {
			color = R.color.noMonth;
		} else if (isToday) {
			color = R.color.ToDayText;
		} else {
			color = R.color.Text;
		}
		holder.mDayText.setTextColor(mContext.getResources().getColor(color));

		int proof = 0;
		CalendarCell cell = findCell(date);
		if (cell != null) {
			if (cell.flag == 1) {
				proof = isToday ? R.drawable.punched_today : R.drawable.punched;
			} else if (mIsOwner) {
				// a day the owner can still add proof to
				proof = R.drawable.no_punched;
			}
		}
		if (proof != 0) {
			holder.mProofImage.setImageResource(proof);
			holder.mProofImage.setVisibility(View.VISIBLE);
		} else {
			holder.mProofImage.setImageDrawable(null);
			holder.mProofImage.setVisibility(View.INVISIBLE);
		}
		if (date.equals(mEndDay)) {
			convertView.setBackgroundResource(R.drawable.calendar_green_bg);
		} else {
			convertView.setBackgroundResource(R.color.calendar_background);
		}
		return convertView;
	}

	private CalendarCell findCell(String date) {
		if (mItems == null) {
			return null;
		}
		for (CalendarCell cell : mItems) {
			if (date.equals(cell.date)) {
				return cell;
			}
		}
		return null;
	}

	private static class ViewHolder {
		TextView mDayText;
		ImageView mProofImage;
	}
}
