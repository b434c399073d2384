package com.renvanex.swear.alarm;

import android.database.Cursor;

import com.renvanex.swear.provider.SwearDB;

/**
 * A swear's reminder, one row of alarm_info. The callers fill the public fields and hand the
 * object to Alarms.
 */
public class Alarm {
	public boolean enable;
	/** 誓言(weibo)id, the key of the row */
	public String swearId;
	/** 誓言内容, shown when the alarm goes off */
	public String content;
	/** "1" once, "2" daily, "3" weekly, "4" monthly, "5" yearly */
	public String repeatType;
	/** first time the alarm goes off, epoch seconds as digits */
	public String time;
	public int hours;
	public int minutes;
	/** DAY_OF_WEEK for a weekly alarm, DAY_OF_MONTH for a monthly one */
	public int day;
	public int punch;

	public Alarm() {
	}

	/**
	 * Reads the row the cursor stands on; columns are found by name.
	 */
	Alarm(Cursor c) {
		enable = c.getInt(c.getColumnIndex(SwearDB.AlarmColumns.ALARM_ENABLE)) == 1;
		swearId = c.getString(c.getColumnIndex(SwearDB.AlarmColumns.ALARM_SWEAR_ID));
		content = c.getString(c.getColumnIndex(SwearDB.AlarmColumns.ALARM_CONTENT));
		repeatType = c.getString(c.getColumnIndex(SwearDB.AlarmColumns.ALARM_REPEAT_TYPE));
		time = c.getString(c.getColumnIndex(SwearDB.AlarmColumns.ALARM_TIME));
		hours = c.getInt(c.getColumnIndex(SwearDB.AlarmColumns.ALARM_HOUR));
		minutes = c.getInt(c.getColumnIndex(SwearDB.AlarmColumns.ALARM_MINUTE));
		day = c.getInt(c.getColumnIndex(SwearDB.AlarmColumns.ALARM_DAY));
		punch = c.getInt(c.getColumnIndex(SwearDB.AlarmColumns.ALARM_PUNCH_TYPE));
	}
}
