package com.renvanex.swear.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.renvanex.swear.provider.SwearDB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The swears' reminders: kept in alarm_info through SwearProvider, one row per swear id. Only the
 * next alarm to go off is set with AlarmManager; AlarmReceiver shows it and sets the one after.
 */
public class Alarms {

	/** 闹钟到时的广播, declared for AlarmReceiver in the manifest */
	public static final String ALARM_ALERT_ACTION = "com.renvanex.swear.ALARM_ALERT";
	/** the time (ms) the alert was set for */
	public static final String ALARM_TIME_EXTRA = "alarm_time";

	private static final String WHERE_SWEAR_ID = SwearDB.AlarmColumns.ALARM_SWEAR_ID + "=?";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * Stores the alarm in place of any other one of its swear and sets the next alert.
	 *
	 * @return when this alarm goes off next (ms), -1 if never
	 */
	public static long addAlarm(Context context, Alarm alarm) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(SwearDB.AlarmColumns.ALARM_CONTENT_URI, WHERE_SWEAR_ID, new String[] { alarm.swearId });
		cr.insert(SwearDB.AlarmColumns.ALARM_CONTENT_URI, createContentValues(alarm));
		setNextAlert(context);
		return calculateAlarm(alarm, System.currentTimeMillis());
	}

	/**
	 * @return the number of rows changed; 0 when the swear has no alarm yet
	 */
	public static int updateAlarmById(Context context, String swearId, Alarm alarm) {
		int count = context.getContentResolver().update(SwearDB.AlarmColumns.ALARM_CONTENT_URI,
				createContentValues(alarm), WHERE_SWEAR_ID, new String[] { swearId });
		setNextAlert(context);
		return count;
	}

	public static void deleteAlarmById(Context context, String swearId) {
		context.getContentResolver().delete(SwearDB.AlarmColumns.ALARM_CONTENT_URI, WHERE_SWEAR_ID,
				new String[] { swearId });
		setNextAlert(context);
	}

	/**
	 * Empties the table; the caller calls setNextAlert afterwards.
	 */
	public static void deleteAllAlarms(Context context) {
		context.getContentResolver().delete(SwearDB.AlarmColumns.ALARM_CONTENT_URI, null, null);
	}

	/**
	 * The alarm rows of one swear, with the columns of ALARM_QUERY_COLUMNS.
	 */
	public static Cursor getAlarmCursorById(ContentResolver cr, String swearId) {
		return cr.query(SwearDB.AlarmColumns.ALARM_CONTENT_URI, SwearDB.AlarmColumns.ALARM_QUERY_COLUMNS,
				WHERE_SWEAR_ID, new String[] { swearId }, null);
	}

	/**
	 * Sets AlarmManager to the enabled alarm that goes off first from now, or cancels the alert
	 * when there is none.
	 */
	public static void setNextAlert(Context context) {
		long now = System.currentTimeMillis();
		long next = -1;
		for (Alarm alarm : getEnabledAlarms(context)) {
			long time = calculateAlarm(alarm, now);
			if (time > 0 && (next < 0 || time < next)) {
				next = time;
			}
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ALARM_ALERT_ACTION);
		intent.setClass(context, AlarmReceiver.class);
		intent.putExtra(ALARM_TIME_EXTRA, next);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, flags);
		if (next < 0) {
			am.cancel(sender);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
			// exact alarms not allowed by the user: the alert may come a little late
			am.set(AlarmManager.RTC_WAKEUP, next, sender);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, next, sender);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, next, sender);
		}
	}

	/**
	 * The enabled alarms that go off at this time (ms).
	 */
	static List<Alarm> getAlarmsAt(Context context, long time) {
		List<Alarm> list = new ArrayList<Alarm>();
		for (Alarm alarm : getEnabledAlarms(context)) {
			if (calculateAlarm(alarm, time - 1) == time) {
				list.add(alarm);
			}
		}
		return list;
	}

	/**
	 * When the alarm goes off next after now (ms): its first time, then every day, week, month
	 * or year after it by the calendar. -1 when it never does again.
	 */
	static long calculateAlarm(Alarm alarm, long now) {
		long first;
		try {
			first = Long.parseLong(alarm.time) * 1000;
		} catch (NumberFormatException e) {
			return -1;
		}
		if (first > now) {
			return first;
		}
		int field;
		int amount = 1;
		// the longest one step can last (an hour more for a clock change)
		long longest;
		if ("2".equals(alarm.repeatType)) {
			field = Calendar.DAY_OF_YEAR;
			longest = DAY_MILLIS;
		} else if ("3".equals(alarm.repeatType)) {
			field = Calendar.DAY_OF_YEAR;
			amount = 7;
			longest = 7 * DAY_MILLIS;
		} else if ("4".equals(alarm.repeatType)) {
			field = Calendar.MONTH;
			longest = 31 * DAY_MILLIS;
		} else if ("5".equals(alarm.repeatType)) {
			field = Calendar.YEAR;
			longest = 366 * DAY_MILLIS;
		} else {
			// once ("1", or no repeat type), and its time has passed
			return -1;
		}
		longest += 60 * 60 * 1000;
		Calendar c = Calendar.getInstance();
		// counted from the first time each step, so the 31st of a month stays the last day of
		// shorter months and comes back as the 31st
		for (long k = (now - first) / longest;; k++) {
			c.setTimeInMillis(first);
			c.add(field, (int) (k * amount));
			if (c.getTimeInMillis() > now) {
				return c.getTimeInMillis();
			}
		}
	}

	private static List<Alarm> getEnabledAlarms(Context context) {
		List<Alarm> list = new ArrayList<Alarm>();
		Cursor c = context.getContentResolver().query(SwearDB.AlarmColumns.ALARM_CONTENT_URI,
				SwearDB.AlarmColumns.ALARM_QUERY_COLUMNS, SwearDB.AlarmColumns.WHERE_ENABLED, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				list.add(new Alarm(c));
			}
			c.close();
		}
		return list;
	}

	private static ContentValues createContentValues(Alarm alarm) {
		ContentValues values = new ContentValues();
		values.put(SwearDB.AlarmColumns.ALARM_ENABLE, alarm.enable ? 1 : 0);
		values.put(SwearDB.AlarmColumns.ALARM_SWEAR_ID, alarm.swearId);
		values.put(SwearDB.AlarmColumns.ALARM_CONTENT, alarm.content);
		values.put(SwearDB.AlarmColumns.ALARM_REPEAT_TYPE, alarm.repeatType);
		values.put(SwearDB.AlarmColumns.ALARM_TIME, alarm.time);
		values.put(SwearDB.AlarmColumns.ALARM_HOUR, alarm.hours);
		values.put(SwearDB.AlarmColumns.ALARM_MINUTE, alarm.minutes);
		values.put(SwearDB.AlarmColumns.ALARM_DAY, alarm.day);
		values.put(SwearDB.AlarmColumns.ALARM_PUNCH_TYPE, alarm.punch);
		return values;
	}
}
