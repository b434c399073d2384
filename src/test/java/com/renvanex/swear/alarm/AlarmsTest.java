/*
 * Checks the swear reminder code through its public calls: each test adds, updates or deletes
 * alarms through Alarms, then reads the stored row back through getAlarmCursorById and asks
 * Robolectric's AlarmManager shadow what is scheduled. The Host rule resets the app's static state
 * before each test, and setUp also empties the alarm table, because that database outlives a
 * single test. The alarm helper builds alarms the way the app does, and expectedNext computes the
 * time each repeating type should be scheduled for. The last tests call AlarmReceiver and
 * AlarmAlertFullScreen directly instead of waiting for real time to pass.
 */
package com.renvanex.swear.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.renvanex.swear.Host;
import com.renvanex.swear.R;
import com.renvanex.swear.SwearDetailsActivity;
import com.renvanex.swear.comm.Preferences;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Swear reminders: an added alarm is stored through the provider and AlarmManager is set to its
 * next time; deleting them all leaves nothing set; at the time, the receiver opens the alert
 * screen for the swear, and the alert opens the swear.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
	/**
	 * An hour in milliseconds, held as a long so that products such as 10 * 24 * HOUR cannot
	 * overflow int arithmetic.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	@Rule
	public Host host = new Host();

	private Application app;
	private ShadowAlarmManager alarmManager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The shadow records every set and cancel that Alarms makes on the real AlarmManager, so
		// the tests can read back the next trigger time.
		alarmManager = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
		// SwearOpenHelper keeps one database for the whole JVM: start each test with no alarms
		Alarms.deleteAllAlarms(app);
	}

	/** An alarm as AddSwearActivity builds it: time in epoch seconds, hours and minutes from it. */
	private static Alarm alarm(String swearId, String repeatType, long millis, String content, int punch) {
		Alarm alarm = new Alarm();
		alarm.enable = true;
		alarm.swearId = swearId;
		alarm.content = content;
		alarm.repeatType = repeatType;
		// The time is stored as whole epoch seconds in a string, so 5,400,999 ms becomes "5400"
		// and the milliseconds are lost.
		alarm.time = String.valueOf(millis / 1000);
		Calendar c = Calendar.getInstance();
		// Truncates to whole seconds first, so the hours and minutes come from the same instant
		// that the stored seconds describe.
		c.setTimeInMillis(millis / 1000 * 1000);
		alarm.hours = c.get(Calendar.HOUR_OF_DAY);
		alarm.minutes = c.get(Calendar.MINUTE);
		alarm.punch = punch;
		return alarm;
	}

	/** The first time from `first` on, stepping by the calendar, that lies ahead of now. */
	private static long expectedNext(long firstMillis, int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(firstMillis / 1000 * 1000);
		// Steps until the time is strictly after now. For a daily alarm first set three days ago
		// plus one hour, it steps three times and lands one hour from now.
		while (c.getTimeInMillis() <= System.currentTimeMillis()) {
			c.add(field, amount);
		}
		return c.getTimeInMillis();
	}

	private long scheduledTime() {
		ShadowAlarmManager.ScheduledAlarm next = alarmManager.peekNextScheduledAlarm();
		assertNotNull("nothing scheduled", next);
		// Every alarm the app schedules is expected to use wall-clock time that wakes the device.
		assertEquals(AlarmManager.RTC_WAKEUP, next.type);
		return next.triggerAtTime;
	}

	@Test
	public void oneOffAlarmIsStoredAndScheduledAtItsTime() {
		long time = System.currentTimeMillis() + 3 * HOUR;
		Alarms.addAlarm(app, alarm("101", "1", time, "Run 5 km every morning", 1));

		Cursor c = Alarms.getAlarmCursorById(app.getContentResolver(), "101");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("1", c.getString(c.getColumnIndex("alarm_repeat_type")));
		assertEquals(String.valueOf(time / 1000), c.getString(c.getColumnIndex("alarm_time")));
		c.close();
		// The schedule matches the stored seconds, not the exact millisecond passed in.
		assertEquals(time / 1000 * 1000, scheduledTime());
		assertEquals(1, alarmManager.getScheduledAlarms().size());
	}

	@Test
	public void oneOffAlarmWhoseTimeHasPassedIsStoredButNotScheduled() {
		// A one-off alarm in the past is kept in the table, but nothing is scheduled for it.
		Alarms.addAlarm(app, alarm("102", "1", System.currentTimeMillis() - HOUR, "Read", 0));

		Cursor c = Alarms.getAlarmCursorById(app.getContentResolver(), "102");
		assertEquals(1, c.getCount());
		c.close();
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());
	}

	@Test
	public void dailyAlarmIsScheduledForItsClockTimeOnTheNextDayDue() {
		long first = System.currentTimeMillis() - 3 * 24 * HOUR + HOUR;
		Alarms.addAlarm(app, alarm("103", "2", first, "No sugar", 0));

		long expected = expectedNext(first, Calendar.DAY_OF_YEAR, 1);
		assertEquals(expected, scheduledTime());
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(scheduledTime());
		Calendar f = Calendar.getInstance();
		f.setTimeInMillis(first);
		assertEquals(f.get(Calendar.HOUR_OF_DAY), c.get(Calendar.HOUR_OF_DAY));
		assertEquals(f.get(Calendar.MINUTE), c.get(Calendar.MINUTE));
		// Allows 25 hours because a calendar day can be one hour longer across a clock change.
		assertTrue(scheduledTime() - System.currentTimeMillis() <= 25 * HOUR);
	}

	@Test
	public void weeklyAlarmIsScheduledOnTheSameWeekdayAfterNow() {
		// With a first time ten days ago, weekly steps give three days ago and then four days
		// ahead, on the same weekday.
		long first = System.currentTimeMillis() - 10 * 24 * HOUR;
		Alarms.addAlarm(app, alarm("104", "3", first, "Gym", 1));

		assertEquals(expectedNext(first, Calendar.DAY_OF_YEAR, 7), scheduledTime());
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(scheduledTime());
		Calendar f = Calendar.getInstance();
		f.setTimeInMillis(first);
		assertEquals(f.get(Calendar.DAY_OF_WEEK), c.get(Calendar.DAY_OF_WEEK));
	}

	@Test
	public void theEarliestOfSeveralAlarmsIsScheduledAndADeletedOneGivesWay() {
		long later = System.currentTimeMillis() + 5 * HOUR;
		long sooner = System.currentTimeMillis() + 2 * HOUR;
		Alarms.addAlarm(app, alarm("105", "1", later, "Later", 0));
		Alarms.addAlarm(app, alarm("106", "1", sooner, "Sooner", 0));
		// Only the earliest alarm is set, so one scheduled entry stands for all the stored alarms.
		assertEquals(sooner / 1000 * 1000, scheduledTime());
		assertEquals(1, alarmManager.getScheduledAlarms().size());

		// After the sooner alarm is deleted, the later one is scheduled in its place.
		Alarms.deleteAlarmById(app, "106");
		assertEquals(later / 1000 * 1000, scheduledTime());
	}

	@Test
	public void updateChangesTheStoredAlarmAndReportsRowsAndAnAddKeepsOneRowPerSwear() {
		long time = System.currentTimeMillis() + 2 * HOUR;
		// Updating a swear that has no row changes nothing and reports zero rows.
		assertEquals(0, Alarms.updateAlarmById(app, "107", alarm("107", "1", time, "x", 0)));
		Alarms.addAlarm(app, alarm("107", "1", time, "x", 0));
		// A second add for the same swear must not create a second row; the count of 1 below
		// checks this.
		Alarms.addAlarm(app, alarm("107", "1", time, "x", 0));
		long moved = time + 24 * HOUR;
		assertEquals(1, Alarms.updateAlarmById(app, "107", alarm("107", "2", moved, "y", 0)));

		Cursor c = Alarms.getAlarmCursorById(app.getContentResolver(), "107");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("2", c.getString(c.getColumnIndex("alarm_repeat_type")));
		c.close();
		// The moved daily time is still ahead, so it is scheduled as given, with no day added.
		assertEquals(moved / 1000 * 1000, scheduledTime());
	}

	@Test
	public void deletingAllLeavesNothingStoredOrScheduled() {
		Alarms.addAlarm(app, alarm("108", "2", System.currentTimeMillis() + HOUR, "a", 0));
		Alarms.addAlarm(app, alarm("109", "3", System.currentTimeMillis() + 2 * HOUR, "b", 0));
		// Two stored alarms still produce a single scheduled entry.
		assertEquals(1, alarmManager.getScheduledAlarms().size());

		// as MoreActivity does at logout
		Alarms.deleteAllAlarms(app);
		Alarms.setNextAlert(app);

		// With the table empty, setNextAlert must cancel the schedule instead of leaving the old
		// entry set.
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());
		Cursor c = Alarms.getAlarmCursorById(app.getContentResolver(), "108");
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void receiverAtTheAlarmTimeStartsTheAlertWithTheSwearsExtras() {
		long time = System.currentTimeMillis() + HOUR;
		Alarms.addAlarm(app, alarm("110", "2", time, "Run 5 km every morning", 1));
		ShadowAlarmManager.ScheduledAlarm scheduled = alarmManager.peekNextScheduledAlarm();
		// The PendingIntent's saved intent is the broadcast AlarmManager would deliver when the
		// time comes.
		Intent fired = shadowOf(scheduled.operation).getSavedIntent();
		assertEquals(Alarms.ALARM_ALERT_ACTION, fired.getAction());
		assertTrue(shadowOf(scheduled.operation).isBroadcastIntent());

		// Delivers that broadcast directly instead of waiting an hour.
		new AlarmReceiver().onReceive(app, fired);

		Intent alert = shadowOf(app).getNextStartedActivity();
		assertNotNull(alert);
		assertEquals(AlarmAlertFullScreen.class.getName(), alert.getComponent().getClassName());
		assertEquals("110", alert.getStringExtra("swear_id"));
		assertEquals("Run 5 km every morning", alert.getStringExtra("content"));
		assertEquals(1, alert.getIntExtra("punch", 0));
		// Exactly one activity is started per firing.
		assertNull(shadowOf(app).getNextStartedActivity());
		// a daily alarm stays set
		assertEquals(1, alarmManager.getScheduledAlarms().size());
	}

	@Test
	public void bootSetsTheNextAlarmAgain() {
		long time = System.currentTimeMillis() + HOUR;
		Alarms.addAlarm(app, alarm("111", "1", time, "a", 0));
		// a restart forgets what AlarmManager held
		AlarmManager am = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		// Cancelling with the same PendingIntent on the real service clears the shadow's record,
		// as a reboot would.
		am.cancel(alarmManager.peekNextScheduledAlarm().operation);
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());

		// On boot, the receiver rebuilds the schedule from the stored rows and opens no screen.
		new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertEquals(time / 1000 * 1000, scheduledTime());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void alertShowsTheSwearAndOpensItsDetails() {
		// The stored login supplies the sdid that the alert passes on to the details screen.
		Preferences.saveLoginInfo(app, "ssid-1", "sd-9", "a@b.example", "pw");
		Intent intent = new Intent(app, AlarmAlertFullScreen.class);
		intent.putExtra("swear_id", "112");
		intent.putExtra("content", "Run 5 km every morning");
		intent.putExtra("punch", 1);
		// The alert is started with the same extras the receiver sets, including the firing time.
		intent.putExtra(Alarms.ALARM_TIME_EXTRA, System.currentTimeMillis());
		AlarmAlertFullScreen alert = Robolectric.buildActivity(AlarmAlertFullScreen.class, intent).setup().get();
		assertEquals("Run 5 km every morning",
				((TextView) alert.findViewById(R.id.alarm_content)).getText().toString());

		assertTrue(alert.findViewById(R.id.alarm_details).performClick());

		Intent details = shadowOf(alert).getNextStartedActivity();
		assertEquals(SwearDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("sd-9", details.getStringExtra("sdid"));
		assertEquals("112", details.getStringExtra("swear_id"));
		assertEquals(1, details.getIntExtra("punch", 0));
		assertEquals("AlarmAlertFullScreen", details.getStringExtra("from"));
		// Opening the details also closes the alert.
		assertTrue(alert.isFinishing());
	}

	@Test
	public void alertDismisses() {
		Intent intent = new Intent(app, AlarmAlertFullScreen.class);
		intent.putExtra("swear_id", "113");
		intent.putExtra("content", "c");
		AlarmAlertFullScreen alert = Robolectric.buildActivity(AlarmAlertFullScreen.class, intent).setup().get();
		assertTrue(alert.findViewById(R.id.alarm_dismiss).performClick());
		assertTrue(alert.isFinishing());
		// Dismissing closes the alert without opening any other screen.
		assertNull(shadowOf(alert).getNextStartedActivity());
	}
}
