/*
 * Drives the app end to end under Robolectric to check the work done outside any screen: the
 * polling SwearService and its notifications, session renewal, swear alarms, offline caches, the
 * login e-mail history and the content provider. Each test first sets server state through
 * Flow.call, then opens the app with the Flow helpers. The main tabs queue a start of
 * SwearService, and runService turns that queued intent into a running service, so it must follow
 * Flow.main. The service controller is the only state kept between helper calls, and stopService
 * destroys it after each test. Results are read from the shadows of the system services:
 * notifications, alarms, connectivity and started intents.
 */
package com.renvanex.swear.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.swear.ChatListActivity;
import com.renvanex.swear.ChatMsgActivity;
import com.renvanex.swear.Flow;
import com.renvanex.swear.FriendsListActivity;
import com.renvanex.swear.Host;
import com.renvanex.swear.LoginActivity;
import com.renvanex.swear.MsgGroupActivity;
import com.renvanex.swear.MsgListActivity;
import com.renvanex.swear.MsgSettingActivity;
import com.renvanex.swear.R;
import com.renvanex.swear.SwearDetailsActivity;
import com.renvanex.swear.SwearService;
import com.renvanex.swear.alarm.AlarmAlertFullScreen;
import com.renvanex.swear.alarm.Alarms;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SwearDBHelper;
import com.renvanex.swear.comm.SwearUsersDBHelper;
import com.renvanex.swear.group.MainGroupActivity;
import com.renvanex.swear.provider.SwearDB;
import com.renvanex.swear.provider.SwearOpenHelper;
import com.renvanex.swear.server.Store;
import com.renvanex.swear.ui.listview.PullToRefreshViewWithScroller;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Background jobs and local storage and the reminder settings SwearService obeys. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	@Rule
	public Host host = new Host();

	/**
	 * The same application the app runs in, so the shadows of its system services hold the
	 * notifications, started services and network state the app produced.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by runService; it stays null in tests that never run the service, which is why
	 * stopService checks it first.
	 */
	private ServiceController<SwearService> service;

	@After
	public void stopService() {
		if (service != null) {
			// Ends the service's lifecycle through onDestroy so that it does not carry over into
			// the next test.
			service.destroy();
		}
	}

	private String me() {
		// The signed-in user's id as the app stored it; the tests pass it to the server as the
		// receiver of follows and letters.
		return Preferences.getSdid(app);
	}

	/** Runs SwearService as the system does with the intent the main tabs started it with; it polls at once. */
	private void runService() {
		// Takes the oldest start request the app queued, so the main tabs must already have asked
		// for the service; a second call would take the next queued intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SwearService.class.getName(), started.getComponent().getClassName());
		// create() runs onCreate and startCommand(0, 1) delivers the queued intent with no flags
		// and start id 1, as the system would.
		service = Robolectric.buildService(SwearService.class, started).create().startCommand(0, 1);
	}

	/** My page's requests (login, counts, then the list it caches) are done. */
	private void myPageLoaded() {
		Flow.await(() -> {
			// My page's list is cached as JSON under the key "Weibo-get" for page 1; any row means
			// the whole chain of requests has finished.
			Cursor c = SwearDBHelper.queryJson(SwearOpenHelper.getInstance(app).getReadableDatabase(), "Weibo-get", 1);
			int n = c.getCount();
			// The cursor is closed on every poll, because the condition is checked many times
			// while waiting.
			c.close();
			return n > 0;
		});
	}

	private void offline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app's connectivity check sees the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private Notification notification(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-slot array lets the lambda hand the notification back, since a lambda may only
		// capture effectively final locals.
		Notification[] n = new Notification[1];
		// The service posts from its own work, so this waits until the notification with that id
		// exists.
		Flow.await(() -> (n[0] = shadowOf(nm).getNotification(id)) != null);
		return n[0];
	}

	/** Taps a notification: the system starts what its intent names. */
	private static Activity tap(Notification n) {
		// The shadow keeps the Intent the PendingIntent was built from, and starting that intent
		// is what the system does on a tap.
		return Flow.start(shadowOf(n.contentIntent).getSavedIntent());
	}


	@Test
	public void newMessagesNotificationOpensTheMessageCentre() {
		Flow.main("me@example.com", "Me");
		String[] bob = Flow.user("bob@example.com", "Bob");
		// On the server Bob adds me with relation "1", which gives me a follow message for the
		// next poll to find.
		Flow.call("Relation-add", bob[0], me(), "1");
		runService();
		// Id 10010 is the notification this test expects for new messages.
		Notification n = notification(10010);
		assertEquals("You have new messages", n.tickerText.toString());
		// My page's badge count
		Flow.await(() -> Preferences.getMessageCount(app) == 1);
		Activity group = tap(n);
		assertTrue(group instanceof MsgGroupActivity);
		// The group hosts the message list as a child activity, and a notification tap lands on
		// that list.
		Activity msgs = Flow.child(group);
		assertTrue(msgs instanceof MsgListActivity);
		// The follow appears as a row that reads "followed you".
		Flow.row(Flow.list(msgs, R.id.msg_list), "followed you");
		// opened from the notification, Back brings up the main tabs
		Flow.click(group, R.id.top_left_btn);
		Flow.next(MainGroupActivity.class);
	}

	@Test
	public void expiredSessionIsRenewedSilently() {
		Flow.main("me@example.com", "Me");
		myPageLoaded();
		// Replaces the saved session with one the server does not know, so the service's first
		// request is refused.
		Preferences.saveSessionId(app, "expired");
		runService();
		// Waits until the service has logged in again and saved a new session id.
		Flow.await(() -> !Preferences.getSessionId(app).equals("expired"));
		// The renewed session is accepted in a server call for the remind count.
		Flow.call("Msg-getRemindCount", Preferences.getSessionId(app), "1.6");
	}

	@Test
	public void uncheckedReminderStopsThatNotification() {
		Activity main = Flow.main("me@example.com", "Me");
		// More tab, then the message settings entry inside its child activity.
		Flow.click(main, R.id.radio_more);
		Flow.click(Flow.child(main), R.id.type_info_layout);
		MsgSettingActivity settings = Flow.next(MsgSettingActivity.class);
		CheckBox fans = (CheckBox) settings.findViewById(R.id.add_friends_checkbox);
		// The reminder for new followers starts checked.
		assertTrue(fans.isChecked());
		fans.performClick();
		// Leaving the screen happens before the follow is made, so the poll reads the unchecked
		// setting.
		settings.onBackPressed();
		String[] bob = Flow.user("bob@example.com", "Bob");
		Flow.call("Relation-add", bob[0], me(), "1");
		runService();
		// the poll has counted the follow
		Flow.await(() -> Preferences.getMessageCount(app) == 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The count rose to one, yet the unchecked reminder means no notification was posted.
		assertNull(shadowOf(nm).getNotification(10010));
	}

	@Test
	public void letterNotificationOpensTheConversations() {
		Flow.main("me@example.com", "Me");
		String[] ann = Flow.user("ann@example.com", "Ann");
		// Ann sends me one letter, which the next poll should report.
		Flow.call("Letter-sendOut", ann[0], me(), "Hi there", "1");
		runService();
		Notification n = notification(10011);
		// The ticker text counts the unread letters, here one.
		assertEquals("1 new chat messages", n.tickerText.toString());
		// The tap opens the message group, and its child activity is the conversation list.
		Activity chats = Flow.child(tap(n));
		assertTrue(chats instanceof ChatListActivity);
		Flow.row(Flow.list(chats, R.id.msg_list), "Hi there");
	}

	@Test
	public void comeBackReminderAfterDaysAway() {
		Flow.main("me@example.com", "Me");
		myPageLoaded();
		// four days pass without the app
		Store.user(me()).lastActive = Store.now() - 4 * 86400;
		runService();
		Notification n = notification(10012);
		// The ticker text names the number of days away, taken from the server's last-active time.
		assertTrue(n.tickerText.toString().contains("4 days"));
		assertTrue(tap(n) instanceof MainGroupActivity);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the app from the reminder removes that notification.
		assertNull(shadowOf(nm).getNotification(10012));
	}

	@Test
	public void swearAlarmSyncedFromMyListFiresTheAlert() {
		String[] me = Flow.signIn("me@example.com", "Me");
		// One hour ahead in epoch seconds; the alarm queue works in milliseconds, so the check
		// below multiplies by 1000.
		long at = System.currentTimeMillis() / 1000 + 3600;
		// The swear ends ten days out, so it is still running when the list is fetched.
		String end = String.valueOf(System.currentTimeMillis() / 1000 + 10 * 86400);
		// The tenth argument carries the alarm: a JSON array holding its time in seconds and "2".
		// The returned weibo_id names the swear later.
		String id = ((JSONObject) Flow.call("Weibo-create", me[0], "Run 5 km", "0", "[]", end, "[]", "0", "", "1",
				new JSONArray().put(String.valueOf(at)).put("2").toString(), "0")).optString("weibo_id");
		// Launching again lets My page fetch the new swear and set its alarm.
		Flow.launch();
		Flow.settle(3000);
		Activity main = Flow.next(MainGroupActivity.class);
		// the alarm My page's list set (Robolectric keeps one alarm queue per context)
		ShadowAlarmManager alarms = shadowOf((AlarmManager) Flow.child(main).getSystemService(Context.ALARM_SERVICE));
		Flow.await(() -> alarms.peekNextScheduledAlarm() != null);
		// For example, at = 5000 s must be scheduled at 5000000 ms.
		assertEquals(at * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
		// at the time the system sends the alarm's broadcast
		try {
			// send() throws a checked exception when the PendingIntent was cancelled, so it is
			// wrapped and reported as a test failure.
			alarms.peekNextScheduledAlarm().operation.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		AlarmAlertFullScreen alert = Flow.next(AlarmAlertFullScreen.class);
		// The full-screen alert shows the swear's text.
		assertEquals("Run 5 km", Flow.text(alert, R.id.alarm_content));
		Flow.click(alert, R.id.alarm_details);
		// The alert's details button opens the swear through the "swear_id" extra.
		assertEquals(id, Flow.next(SwearDetailsActivity.class).getIntent().getStringExtra("swear_id"));
		// the alarm is taken off on the server: the next list drops it here too
		Flow.call("Weibo-addNotifications", me[0], id, id, "[]");
		Flow.launch();
		Flow.settle(3000);
		Flow.next(MainGroupActivity.class);
		// Waits until the app's alarm table has no row left for that swear.
		Flow.await(() -> {
			Cursor c = Alarms.getAlarmCursorById(app.getContentResolver(), id);
			int n = c.getCount();
			c.close();
			return n == 0;
		});
	}

	@Test
	public void chatRefreshesWhileOpen() throws Exception {
		Activity main = Flow.main("me@example.com", "Me");
		String[] ann = Flow.user("ann@example.com", "Ann");
		Flow.call("Letter-sendOut", ann[0], me(), "Hi there", "1");
		// The right-hand button of My page opens the message group.
		Flow.click(Flow.child(main), R.id.top_right_btn);
		MsgGroupActivity group = Flow.next(MsgGroupActivity.class);
		Flow.click(group, R.id.chat_layout);
		// The chat tab's child activity lists the conversations.
		ListView l = Flow.list(Flow.child(group), R.id.msg_list);
		View r = Flow.row(l, "Hi there");
		// The click passes the row's real position, as a finger tap would, to open that
		// conversation.
		l.performItemClick(r, l.getPositionForView(r), 0);
		ChatMsgActivity chat = Flow.next(ChatMsgActivity.class);
		Flow.row(Flow.list(chat, R.id.talk_list), "Hi there");
		Flow.call("Letter-sendOut", ann[0], me(), "Still there?", "1");
		// the chat's timer fires: its thread runs the scheduled task
		Thread timer = new Thread((Runnable) ReflectionHelpers.getField(chat, "task1"));
		timer.start();
		timer.join();
		// The letter sent after the chat opened shows up without the user doing anything.
		Flow.row(Flow.list(chat, R.id.talk_list), "Still there?");
	}

	@Test
	public void mySwearsShownFromTheCacheWhenOffline() {
		String[] me = Flow.signIn("me@example.com", "Me");
		String end = String.valueOf(System.currentTimeMillis() / 1000 + 10 * 86400);
		Flow.call("Weibo-create", me[0], "No sugar", "0", "[]", end, "[]", "0", "", "1", "[]", "0");
		Flow.launch();
		Flow.settle(3000);
		Activity main = Flow.next(MainGroupActivity.class);
		// The list lives inside a pull-to-refresh wrapper, and getRefreshableView returns the
		// ListView itself.
		ListView l = ((PullToRefreshViewWithScroller) Flow.child(main).findViewById(R.id.swear_list)).getRefreshableView();
		Flow.row(l, "No sugar");
		// The list was fetched online first, so it now sits in the cache.
		offline();
		Flow.launch();
		Flow.settle(3000);
		Activity again = Flow.next(MainGroupActivity.class);
		ListView l2 = ((PullToRefreshViewWithScroller) Flow.child(again).findViewById(R.id.swear_list)).getRefreshableView();
		Flow.row(l2, "No sugar");
		// a refresh while still offline shows the cached list once
		int shown = l2.getAdapter().getCount();
		// The wrapper's refresh icon starts a refresh that cannot reach the server.
		Flow.child(again).findViewById(R.id.pull_to_refresh_image).performClick();
		Flow.settle(1000);
		// The row count stays the same, so the cached rows were not added a second time.
		assertEquals(shown, l2.getAdapter().getCount());
	}

	@Test
	public void relationListCachedUnderTheServersVersion() {
		Activity main = Flow.main("me@example.com", "Me");
		String[] ann = Flow.user("ann@example.com", "Ann");
		Flow.call("Relation-add", Preferences.getSessionId(app), ann[1], "1");
		Flow.click(main, R.id.radio_friends_page);
		Flow.quiet();
		Flow.click(Flow.child(main), R.id.top_right_btn);
		Activity friends = Flow.next(FriendsListActivity.class);
		Flow.row((ListView) friends.findViewById(R.id.friends_list), "Ann");
		// The list's timestamp as the server reports it; the cache should carry the same value as
		// its version.
		long version = ((JSONObject) Flow.call("Relation-getAList", Preferences.getSessionId(app), me(), "1", "20")).optLong("timestamp");
		// The cached users of relation "1".
		Cursor c = SwearUsersDBHelper.queryUsersByRelation(SwearOpenHelper.getInstance(app).getReadableDatabase(), "1");
		assertTrue(c.moveToFirst());
		// The user_info_version column holds the server's timestamp.
		assertEquals(version, c.getLong(c.getColumnIndex("user_info_version")));
		c.close();
		// offline the list comes from the cache
		offline();
		Flow.click(Flow.child(main), R.id.top_right_btn);
		Flow.row((ListView) Flow.next(FriendsListActivity.class).findViewById(R.id.friends_list), "Ann");
	}

	@Test
	public void loginEmailsListedInTheDropDown() {
		Flow.user("ann@example.com", "Ann");
		// Marks the guide as seen, so launching goes straight to the login screen.
		Preferences.setHasShowGuide(app, true);
		Flow.launch();
		Flow.settle(3000);
		LoginActivity login = Flow.next(LoginActivity.class);
		Flow.type(login, R.id.login_main_name_text, "ann@example.com");
		// Ann's password as the server account was set up with it.
		Flow.type(login, R.id.login_main_pass_text, "secret1");
		Flow.click(login, R.id.login_btn);
		Activity main = Flow.next(MainGroupActivity.class);
		// log out from More
		Flow.click(main, R.id.radio_more);
		Flow.click(Flow.child(main), R.id.exit_login_btn);
		// Confirms the logout dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LoginActivity again = Flow.next(LoginActivity.class);
		// a tap on the field's arrow drops down the e-mails used before
		TextView email = (TextView) again.findViewById(R.id.login_main_name_text);
		// One pixel inside the right padding, where the field's arrow sits; for example a width of
		// 300 and a right padding of 20 give x = 279.
		float x = email.getWidth() - email.getPaddingRight() - 1;
		email.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		email.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
		// The drop-down is a private field of the login activity, read by reflection.
		ListView drop = (ListView) ReflectionHelpers.getField(again, "mListView");
		// Only Ann has logged in, so the history holds a single address.
		assertEquals(1, drop.getAdapter().getCount());
		assertEquals("ann@example.com", drop.getAdapter().getItem(0));
	}

	@Test
	public void providerServesEveryDeclaredUri() {
		ContentResolver cr = app.getContentResolver();
		// Each case holds a content URI, a text column of its table and the MIME type getType
		// should return.
		Object[][] cases = {
				{SwearDB.UserInfo.USER_CONTENT_URI, SwearDB.UserInfo.USER_INFO_NICK, SwearDB.UserInfo.CONTENT_TYPE},
				{SwearDB.Email.EMAIL_CONTENT_URI, SwearDB.Email.EMAIL_ADDR, SwearDB.Email.CONTENT_TYPE},
				{SwearDB.IndexJson.INDEXJSON_CONTENT_URI, SwearDB.IndexJson.INDEX_JSON, SwearDB.IndexJson.CONTENT_TYPE},
				{SwearDB.AlarmColumns.ALARM_CONTENT_URI, SwearDB.AlarmColumns.ALARM_CONTENT, SwearDB.AlarmColumns.CONTENT_TYPE}};
		for (Object[] c : cases) {
			Uri uri = (Uri) c[0];
			String column = (String) c[1];
			assertEquals(c[2], cr.getType(uri));
			ContentValues v = new ContentValues();
			v.put(column, "first");
			Uri row = cr.insert(uri, v);
			// The insert returns the table URI with the new row id appended; cutting at the last
			// '/' must give back the table URI, for example ".../x/7" gives ".../x".
			assertEquals(uri.toString(), row.toString().substring(0, row.toString().lastIndexOf('/')));
			v.put(column, "second");
			// Exactly one row matches the old value, because each table starts empty and holds
			// only this insert.
			assertEquals(1, cr.update(uri, v, column + " = ?", new String[] {"first"}));
			// The row is found again by the _id taken from the returned URI.
			Cursor q = cr.query(uri, new String[] {column}, "_id = ?", new String[] {row.getLastPathSegment()}, null);
			assertTrue(q.moveToFirst());
			// The URI is the failure message, so a failure names the table it came from.
			assertEquals(uri + "", "second", q.getString(0));
			q.close();
			// Deleting by the new value also proves the update stored it, and it empties the table
			// again.
			assertEquals(1, cr.delete(uri, column + " = ?", new String[] {"second"}));
		}
		// insert, update and delete tell the observers
		assertEquals(12, shadowOf(cr).getNotifiedUris().size());
		try {
			// A path the provider does not match must raise IllegalArgumentException; reaching the
			// next line fails the test.
			cr.getType(Uri.parse("content://" + SwearDB.AUTHORITY + "/other"));
			throw new AssertionError("unknown uri accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
