/*
 * Drives the new-swear screen end to end under Robolectric. Each test signs a user in through
 * Flow.main, reaches AddSwearActivity from the main tabs or from an activity's info page, fills it
 * through the screens and popups it opens, and posts. It then checks the result through server
 * calls made with Flow.call, and on the device through list text, alarm rows and the scheduled
 * alarm. The helpers share one path: open and typed give a focused screen, wheel and slide set
 * dates and switches, post waits for the screen to close, and mine reads the swear back.
 */
package com.renvanex.swear.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvanex.swear.ActivityInfoActivity;
import com.renvanex.swear.ActivityListActivity;
import com.renvanex.swear.AddSwearActivity;
import com.renvanex.swear.AlarmSettingActivity;
import com.renvanex.swear.ChooseFriendsActivity;
import com.renvanex.swear.ChooseSecretActivity;
import com.renvanex.swear.Flow;
import com.renvanex.swear.Host;
import com.renvanex.swear.OtherLoginActivity;
import com.renvanex.swear.R;
import com.renvanex.swear.alarm.Alarms;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.ui.listview.PullToRefreshListView;
import com.renvanex.swear.wheel.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting a swear: from the main tabs' "+" through AddSwearActivity and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {
	@Rule
	public Host host = new Host();

	/** The main tabs' "+": the new swear screen, its text field tapped. */
	private static AddSwearActivity open(Activity main) {
		Flow.click(main, R.id.radio_add_page);
		// Flow.next returns the screen the click started, and typed then focuses its text field
		// before any test types into it.
		return typed(Flow.next(AddSwearActivity.class));
	}

	private static AddSwearActivity typed(AddSwearActivity add) {
		View edit = add.findViewById(R.id.new_swear_edit);
		edit.requestFocus();
		// Robolectric answers getCurrentFocus from its own field
		shadowOf(add).setCurrentFocus(edit);
		// Returning the same instance lets typed wrap Flow.next both here and on the activity-info
		// path in joinActivityUnderItsTag and sharedAnswerKeepsTagReminderAndCheckIn.
		return add;
	}

	/** On the date wheel the view opens: picks the year (0 = this one) and month (0 = January), today's day, 00:00. */
	private static void wheel(Activity a, int viewId, int years, int month) {
		Flow.click(a, viewId);
		// The picker is the newest popup the application shadow has recorded, so this must run
		// right after the click that opened it.
		View date = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		((WheelView) date.findViewById(R.id.date_year)).setCurrentItem(years);
		((WheelView) date.findViewById(R.id.date_month)).setCurrentItem(month);
		// Only date_sure commits the wheels; for example, wheel(add, R.id.end_time_layout, 1, 11)
		// sets December of next year.
		date.findViewById(R.id.date_sure).performClick();
	}

	/** A release on the right half (x 70) of a slide switch turns it on, on the left half (x 5) off, once its animation has run. */
	private static void slide(Activity a, int id, float x) {
		View slide = a.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// DOWN and UP share one time and one x, so the switch sees a tap at that x, with y 5
		// inside the view's top edge.
		slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
		// Callers read the switch, or post, only after this wait, so the state is settled when
		// they do.
		Flow.settle(300);
	}

	/** Posts and waits until the screen closes. */
	private static void post(AddSwearActivity add) {
		Flow.click(add, R.id.top_right_btn);
		// The success toast is checked before the wait, so a refusal toast fails here instead of
		// hanging in await.
		assertEquals(add.getString(R.string.adding_swear_succ), Flow.toast());
		// The server reads in the tests come after this wait, so they see the swear the screen has
		// posted.
		Flow.await(add::isFinishing);
	}

	private static String sid() {
		// Read from the app's own preferences after Flow.main, so it is the signed-in user's
		// session, and it is passed first to every server call made on that user's behalf.
		return Preferences.getSessionId(org.robolectric.RuntimeEnvironment.getApplication());
	}

	/** The newest swear the signed-in user has, as the server holds it. */
	private static JSONObject mine() {
		// optJSONObject returns null on an empty array, so this is meant for use after a post has
		// succeeded.
		return ((JSONArray) Flow.call("Weibo-get", sid(), "", "0", "", "0", "0")).optJSONObject(0);
	}

	@Test
	public void postSwearWithFacePhotoDeadlineAndCheckIn() throws Exception {
		Activity main = Flow.main("poster@example.com", "Poster");
		AddSwearActivity add = open(main);
		Flow.type(add, R.id.new_swear_edit, "Run every morning");
		// Read before the face is inserted, so it counts only the typed text.
		assertEquals("22/30", Flow.text(add, R.id.text_count_tips));
		Flow.click(add, R.id.express_image);
		PopupWindow faces = shadowOf(add.getApplication()).getLatestPopupWindow();
		GridView grid = faces.getContentView().findViewById(R.id.express_grid);
		// Position 0 is the first face; its tag appears later as the prefix of the list text
		// checked at the end.
		grid.performItemClick(null, 0, 0);
		// a photo from the gallery
		Flow.click(add, R.id.add_image_view);
		// Position 1 of the image dialog's list is the gallery choice, which starts an activity
		// for a result.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		// A real 40x30 PNG on external storage stands in for the gallery file, and its file Uri is
		// handed back as the result.
		File pic = new File(Environment.getExternalStorageDirectory(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		// The preview only turns visible after the result is handled, so the test waits for it.
		Flow.await(() -> add.findViewById(R.id.preview_image_view).getVisibility() == View.VISIBLE);
		// Next year, December, today's day, 00:00.
		wheel(add, R.id.end_time_layout, 1, 11);
		// the picker looked at again and closed without OK
		Flow.click(add, R.id.end_time_layout);
		// Cancel must leave the December date in place; the etime check below depends on it.
		shadowOf(add.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.date_cancel).performClick();
		// x 70 turns check-in on, which the server reports as punch 1.
		slide(add, R.id.execute_sliding_layout, 70);
		String end = Flow.text(add, R.id.end_time_text);
		post(add);
		JSONObject swear = mine();
		// The shown end is parsed in the same pattern and turned from milliseconds to seconds,
		// because etime is held in seconds.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(end).getTime() / 1000, swear.getLong("etime"));
		assertEquals(1, swear.getInt("punch"));
		// One attachment: the picture picked above.
		assertEquals(1, swear.getJSONArray("attachment").length());
		Flow.back(main, add);
		// The main screen's child view must come to list the swear with its face tag in front of
		// the text.
		Flow.await(() -> Flow.texts(Flow.child(main).getWindow().getDecorView()).contains("[微笑]Run every morning"));
	}

	@Test
	public void punishmentPickedThenWritten() throws Exception {
		Activity main = Flow.main("punish@example.com", "Punisher");
		AddSwearActivity add = open(main);
		Flow.type(add, R.id.new_swear_edit, "No sweets");
		// The punishment choices arrive in preferences after the screen opens; the dialog is
		// opened only once they are stored.
		Flow.await(() -> !Preferences.getPunishString(add).equals(""));
		// The server's second punishment is the one list row 1 should show.
		String second = ((JSONArray) Flow.call("Weibo-getPunish", sid())).optString(1);
		Flow.click(add, R.id.punishment);
		Dialog list = ShadowDialog.getLatestDialog();
		((ListView) list.findViewById(R.id.list)).performItemClick(null, 1, 1);
		list.findViewById(R.id.ok).performClick();
		// endsWith is used because the label shows more than the punishment itself.
		assertTrue(Flow.text(add, R.id.punishment_text).endsWith(second));
		// change it: a punishment of one's own
		Flow.click(add, R.id.punishment);
		// Once a punishment is set, a click on it first shows an alert list, and its item 0 leads
		// to the dialog holding self_punishement.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.self_punishement).performClick();
		Dialog self = ShadowDialog.getLatestDialog();
		((TextView) self.findViewById(R.id.self_edit)).setText("Sing in public");
		self.findViewById(R.id.ok).performClick();
		// Without an end date the post is refused (see postingChecksRefuse), so each posting test
		// sets one.
		wheel(add, R.id.end_time_layout, 1, 0);
		post(add);
		// The typed punishment replaces the one picked from the list.
		assertEquals("Sing in public", mine().optString("punish"));
	}

	@Test
	public void supervisorGetsInvitation() throws Exception {
		// bob[0] is used as Bob's session and bob[1] as his user id.
		String[] bob = Flow.signIn("bob@example.com", "Bob");
		Activity main = Flow.main("watched@example.com", "Watched");
		// A relation is made from the watched user's session to Bob, so Bob appears in the friends
		// list.
		Flow.call("Relation-add", sid(), bob[1], "1");
		AddSwearActivity add = open(main);
		Flow.type(add, R.id.new_swear_edit, "Read a book a week");
		Flow.click(add, R.id.control_invite_layout);
		ChooseFriendsActivity choose = Flow.next(ChooseFriendsActivity.class);
		ListView friends = choose.findViewById(R.id.friends_list);
		// Both the adapter count and the laid-out rows are awaited, because the click below needs
		// a real child view.
		Flow.await(() -> friends.getCount() == 2 && friends.getChildCount() == 2);
		// the name typed as the list shows it: the filter drops the header row, Bob's row is the first
		Flow.type(choose, R.id.friends_search_edit, "Bob");
		Flow.await(() -> friends.getCount() == 1 && friends.getChildCount() == 1);
		// After filtering, child 0 is Bob's row.
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		Flow.click(choose, R.id.choose_com_btn);
		// Flow.back returns from the chooser to add, whose result text should now name Bob.
		Flow.back(add, choose);
		assertEquals("Bob", Flow.text(add, R.id.control_result_text));
		wheel(add, R.id.end_time_layout, 1, 0);
		post(add);
		JSONObject msgs = (JSONObject) Flow.call("Msg-getList", bob[0], "1", "20", "1", "1.6");
		// The first row of Bob's message list is taken as the invitation this post produced.
		JSONObject invite = msgs.getJSONArray("rows").getJSONObject(0);
		assertEquals("1", invite.getString("type"));
		assertEquals("Read a book a week", invite.getJSONObject("weibo").getString("content"));
	}

	@Test
	public void earlierSupervisorNotFollowedIsTickedAndUnticked() {
		String[] bob = Flow.signIn("bob@example.com", "Bob");
		Activity main = Flow.main("watched@example.com", "Watched");
		// One day (86400 s) ahead, in seconds.
		String end = String.valueOf(System.currentTimeMillis() / 1000 + 86400);
		// An earlier swear names Bob as a supervisor although the watched user never added him, so
		// he shows up only in the frequent list.
		Flow.call("Weibo-create", sid(), "Read a book", "0", "[]", end, "[\"" + bob[1] + "\"]", "0", "", "1", "[]", "0");
		Flow.click(open(main), R.id.control_invite_layout);
		ChooseFriendsActivity choose = Flow.next(ChooseFriendsActivity.class);
		// the frequent list heads the friends list: there once that list is laid out
		Flow.await(() -> choose.findViewById(R.id.sup_list) != null
				&& ((ListView) choose.findViewById(R.id.sup_list)).getCount() == 1);
		ListView frequent = choose.findViewById(R.id.sup_list);
		// The row is built fresh from the adapter rather than taken from the laid-out list, so the
		// test clicks the box directly.
		CheckBox box = frequent.getAdapter().getView(0, null, frequent).findViewById(R.id.friends_check);
		box.performClick();
		assertTrue(box.isChecked());
		box.performClick();
		assertFalse(box.isChecked());
	}

	@Test
	public void privateSwearStaysOutOfOthersLists() throws Exception {
		String[] carol = Flow.signIn("carol@example.com", "Carol");
		Activity main = Flow.main("secret@example.com", "Secretive");
		AddSwearActivity add = open(main);
		Flow.type(add, R.id.new_swear_edit, "Quit coffee");
		Flow.click(add, R.id.secret_setting_layout);
		ChooseSecretActivity secret = Flow.next(ChooseSecretActivity.class);
		// One tap on the checkbox gives the control_and_me setting checked below.
		secret.findViewById(R.id.control_checkbox).performClick();
		// Leaving by the top-left button is enough to carry the choice back to add.
		Flow.click(secret, R.id.top_left_btn);
		Flow.back(add, secret);
		assertEquals(add.getString(R.string.control_and_me), Flow.text(add, R.id.secret_result_text));
		wheel(add, R.id.end_time_layout, 1, 0);
		post(add);
		assertEquals("2", mine().getString("privacy"));
		// Carol's newest list comes back with no rows, so the private swear is left out of it.
		JSONObject newest = (JSONObject) Flow.call("Weibo-getnew", carol[0], "", "1", "20");
		assertEquals(0, newest.getJSONArray("rows").length());
	}

	@Test
	public void alarmStoredAndScheduled() throws Exception {
		Activity main = Flow.main("alarm@example.com", "Sleeper");
		AddSwearActivity add = open(main);
		Flow.type(add, R.id.new_swear_edit, "Gym every week");
		// The end is two years ahead, so the reminder set a year ahead lies before it;
		// postingChecksRefuse shows that the reverse is refused.
		wheel(add, R.id.end_time_layout, 2, 0);
		Flow.click(add, R.id.alarm_setting_layout);
		AlarmSettingActivity alarm = Flow.next(AlarmSettingActivity.class);
		slide(alarm, R.id.alarm_sliding_layout, 70);
		wheel(alarm, R.id.click_setting_layout, 1, 0);
		// One click on the weekly repeat option, which is then saved by top_right_btn.
		Flow.click(alarm, R.id.repeat_week_layout);
		Flow.click(alarm, R.id.top_right_btn);
		Flow.back(add, alarm);
		assertEquals(add.getString(R.string.alarm_open), Flow.text(add, R.id.alarm_result_text));
		post(add);
		JSONObject held = ((JSONArray) Flow.call("Weibo-getNotifications", sid())).getJSONObject(0);
		JSONArray set = held.getJSONArray("notifications");
		assertEquals("3", set.getString(1));
		// The swear also has a local alarm row, looked up by the id the server gives.
		Cursor c = Alarms.getAlarmCursorById(add.getContentResolver(), held.getString("weibo_id"));
		assertEquals(1, c.getCount());
		c.close();
		AlarmManager am = (AlarmManager) add.getSystemService(Context.ALARM_SERVICE);
		// The first notification entry is in seconds, and the shadow's trigger time is in
		// milliseconds, hence the factor of 1000.
		assertEquals(set.getLong(0) * 1000, shadowOf(am).getNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void reminderSwitchedOffBeforePosting() throws Exception {
		AddSwearActivity add = open(Flow.main("alarm@example.com", "Sleeper"));
		Flow.type(add, R.id.new_swear_edit, "Gym every week");
		wheel(add, R.id.end_time_layout, 2, 0);
		// The first pass turns the reminder on and gives it a date; the second turns it off, when
		// no date is asked for.
		for (float x : new float[] { 70, 5 }) { // on at a time, then off again
			Flow.click(add, R.id.alarm_setting_layout);
			AlarmSettingActivity alarm = Flow.next(AlarmSettingActivity.class);
			slide(alarm, R.id.alarm_sliding_layout, x);
			if (x == 70) {
				wheel(alarm, R.id.click_setting_layout, 1, 0);
			}
			Flow.click(alarm, R.id.top_right_btn);
			Flow.back(add, alarm);
		}
		assertEquals(add.getString(R.string.alarm_close), Flow.text(add, R.id.alarm_result_text));
		post(add);
		assertEquals(0, ((JSONArray) Flow.call("Weibo-getNotifications", sid())).length());
		// Switching off must leave no local alarm row either.
		assertEquals(0, Alarms.getAlarmCursorById(add.getContentResolver(), mine().getString("weibo_id")).getCount());
	}

	@Test
	public void joinActivityUnderItsTag() {
		Activity main = Flow.main("joiner@example.com", "Joiner");
		ActivityInfoActivity info = firstActivity(main);
		// The info page's top-right button opens the new-swear screen for this activity.
		Flow.click(info, R.id.top_right_btn);
		AddSwearActivity add = typed(Flow.next(AddSwearActivity.class));
		Flow.type(add, R.id.new_swear_edit, "Up at six");
		wheel(add, R.id.end_time_layout, 1, 0);
		post(add);
		// The info page is brought back to the front; its text must then include the swear with
		// the activity's tag in front.
		Flow.resume(info);
		Flow.await(() -> Flow.texts(info.getWindow().getDecorView()).contains("#早起#Up at six"));
	}

	/** Swear tab, Topics, Activities: the first running one, its info loaded, its title reading 早起. */
	private static ActivityInfoActivity firstActivity(Activity main) {
		Flow.click(main, R.id.radio_wall_page);
		// The topic grid sits in the wall page's own nested child view.
		GridView grid = Flow.child(Flow.child(main)).findViewById(R.id.topicGridView);
		// More than two items means the grid has loaded past its first entries.
		Flow.await(() -> grid.getCount() > 2);
		grid.performItemClick(null, 1, 1);
		ActivityListActivity acts = Flow.next(ActivityListActivity.class);
		// The pull-to-refresh view wraps the list; rows and header counts come from the inner
		// ListView.
		ListView rows = ((PullToRefreshListView) acts.findViewById(R.id.activity_list)).getRefreshableView();
		Flow.await(() -> rows.getChildCount() > 1);
		// the first running activity, 早起
		rows.getChildAt(rows.getHeaderViewsCount() - rows.getFirstVisiblePosition()).performClick();
		ActivityInfoActivity info = Flow.next(ActivityInfoActivity.class);
		// The title changes only after the info has loaded, so the helper waits for it.
		Flow.await(() -> "早起".equals(Flow.text(info, R.id.top_center_text)));
		return info;
	}

	@Test
	public void sharedAnswerKeepsTagReminderAndCheckIn() throws Exception {
		Activity main = Flow.main("sharejoin@example.com", "Joiner");
		// QQ is bound before the screen opens, so sharing to QQ starts out on.
		Flow.call("Sns-bindByClient", sid(), "qq", "openid-joiner", "token", "3600");
		ActivityInfoActivity info = firstActivity(main);
		Flow.click(info, R.id.top_right_btn);
		AddSwearActivity add = typed(Flow.next(AddSwearActivity.class));
		// The coloured QQ icon shows that the screen has read the binding.
		Flow.await(() -> icon(add, R.id.share_qq) == R.drawable.qq_1);
		Flow.type(add, R.id.new_swear_edit, "Up at six");
		Flow.click(add, R.id.secret_setting_layout);
		ChooseSecretActivity secret = Flow.next(ChooseSecretActivity.class);
		secret.findViewById(R.id.control_checkbox).performClick();
		Flow.click(secret, R.id.top_left_btn);
		Flow.back(add, secret);
		slide(add, R.id.execute_sliding_layout, 70);
		wheel(add, R.id.end_time_layout, 2, 0);
		Flow.click(add, R.id.alarm_setting_layout);
		AlarmSettingActivity alarm = Flow.next(AlarmSettingActivity.class);
		slide(alarm, R.id.alarm_sliding_layout, 70);
		wheel(alarm, R.id.click_setting_layout, 1, 0);
		Flow.click(alarm, R.id.top_right_btn);
		Flow.back(add, alarm);
		Flow.click(add, R.id.top_right_btn);
		// With these settings, posting first raises an alert, and only its positive button leads
		// to the success toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(add.getString(R.string.adding_swear_succ), Flow.toast());
		// the server holds a reminder for it
		JSONObject held = ((JSONArray) Flow.call("Weibo-getNotifications", sid())).getJSONObject(0);
		assertEquals("#早起#Up at six", held.getString("content"));
		assertEquals(1, held.getInt("punch"));
	}

	@Test
	public void shareSitesChosen() throws Exception {
		Activity main = Flow.main("sharer@example.com", "Sharer");
		AddSwearActivity add = open(main);
		// QQ binds through the QQ app, which covers the screen meanwhile
		Flow.click(add, R.id.share_qq);
		// Binding goes through another app, so the test polls the server until it reports is_bind
		// 1.
		Flow.await(() -> ((JSONObject) Flow.call("Sns-getSetting1_3", sid(), "qq")).optInt("is_bind") == 1);
		// Resuming makes the screen read the binding again.
		Flow.resume(add);
		Flow.await(() -> icon(add, R.id.share_qq) == R.drawable.qq_1);
		// A second click turns sharing off again, on the screen and on the server.
		Flow.click(add, R.id.share_qq);
		Flow.await(() -> icon(add, R.id.share_qq) == R.drawable.qq_0);
		assertEquals(0, ((JSONObject) Flow.call("Sns-getSetting1_3", sid(), "qq")).getInt("is_share"));
		// Sina binds on its sign-in page
		Flow.click(add, R.id.share_sina);
		OtherLoginActivity web = Flow.next(OtherLoginActivity.class);
		WebView view = web.findViewById(R.id.mywebview);
		// The sign-in URL, with a name added, is fetched without following redirects, so its
		// Location header can be handed to the WebView client.
		HttpURLConnection page = (HttpURLConnection) new URL(web.getIntent().getStringExtra("url") + "&name=weibo-sharer").openConnection();
		page.setInstanceFollowRedirects(false);
		// The client must handle that callback URL itself, returning true and showing the bind
		// toast.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.getHeaderField("Location")));
		assertEquals(add.getString(R.string.bind_success), Flow.toast());
		Flow.back(add, web);
		Flow.await(() -> icon(add, R.id.share_sina) == R.drawable.sina_1);
	}

	/** The drawable a share button shows: coloured when the post goes to that site, grey when not. */
	private static int icon(Activity a, int id) {
		// The shadow keeps the resource id the drawable was made from, which tells qq_0 from qq_1
		// and sina_1.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Clicks a view and returns the toast the screen answers with. */
	private static String refused(Activity a, int id) {
		// Reset first, so the toast read belongs to this click and not an earlier one.
		ShadowToast.reset();
		Flow.click(a, id);
		return Flow.toast();
	}

	@Test
	public void postingChecksRefuse() {
		Activity main = Flow.main("checks@example.com", "Checker");
		AddSwearActivity add = open(main);
		assertEquals(add.getString(R.string.swear_is_empty), refused(add, R.id.top_right_btn));
		// 31 characters, one more than the 30 that the counter shows as its limit.
		Flow.type(add, R.id.new_swear_edit, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
		assertEquals(add.getString(R.string.swear_is_full), refused(add, R.id.top_right_btn));
		Flow.type(add, R.id.new_swear_edit, "Walk the dog");
		assertEquals(add.getString(R.string.endtime_is_empty), refused(add, R.id.top_right_btn));
		// today at midnight, or earlier this year
		wheel(add, R.id.end_time_layout, 0, 0);
		assertEquals(add.getString(R.string.end_less_than_start), refused(add, R.id.top_right_btn));
		// a reminder set after the end
		wheel(add, R.id.end_time_layout, 1, 0);
		Flow.click(add, R.id.alarm_setting_layout);
		AlarmSettingActivity alarm = Flow.next(AlarmSettingActivity.class);
		slide(alarm, R.id.alarm_sliding_layout, 70);
		// The reminder is on but has no time yet.
		assertEquals(alarm.getString(R.string.time_is_null), refused(alarm, R.id.top_right_btn));
		wheel(alarm, R.id.click_setting_layout, 0, 0);
		assertEquals(alarm.getString(R.string.setting_time_is_later), refused(alarm, R.id.top_right_btn));
		// Two years ahead is accepted by the alarm screen, but it is later than the end date, so
		// add refuses the post below.
		wheel(alarm, R.id.click_setting_layout, 2, 0);
		Flow.click(alarm, R.id.top_right_btn);
		Flow.back(add, alarm);
		assertEquals(add.getString(R.string.setting_alarm_time_again), refused(add, R.id.top_right_btn));
		// a punishment of one's own: empty, then longer than 20 characters
		Flow.click(add, R.id.punishment);
		// With no punishment chosen yet, the click goes straight to the dialog that holds
		// self_punishement, without the alert list seen in punishmentPickedThenWritten.
		ShadowDialog.getLatestDialog().findViewById(R.id.self_punishement).performClick();
		Dialog self = ShadowDialog.getLatestDialog();
		ShadowToast.reset();
		self.findViewById(R.id.ok).performClick();
		// OK with an empty field is refused.
		assertEquals(add.getString(R.string.has_no_punishment), Flow.toast());
		((TextView) self.findViewById(R.id.self_edit)).setText("一二三四五六七八九十一二三四五六七八九十一");
		ShadowToast.reset();
		self.findViewById(R.id.ok).performClick();
		// 21 characters, one past the limit of 20.
		assertEquals(add.getString(R.string.punishment_max20), Flow.toast());
		// None of the refusals reached the server.
		assertEquals(0, ((JSONArray) Flow.call("Weibo-get", sid(), "", "0", "", "0", "0")).length());
	}
}
