/*
 * Drives the swear details screen from start to finish. Each test first seeds the server through
 * Flow.call as a given user, then launches the app and opens the swear from My page's list. It
 * then acts on the screen and checks both what is shown and what the server now returns. post()
 * must run before show(), because show() looks for the swear's text; open() does both. post() sets
 * me, bob and id, which swear(), comments() and bobComments() read later. punch is read inside
 * post(), so a test that changes it must do so before posting.
 */
package com.renvanex.swear.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.swear.ActivityInfoActivity;
import com.renvanex.swear.AlarmSettingActivity;
import com.renvanex.swear.ChooseFriendsActivity;
import com.renvanex.swear.CommentDetailsActivity;
import com.renvanex.swear.DetailsCommActivity;
import com.renvanex.swear.Flow;
import com.renvanex.swear.Host;
import com.renvanex.swear.ImageBroswerActivity;
import com.renvanex.swear.MyPageActivity;
import com.renvanex.swear.R;
import com.renvanex.swear.SwearDetailsActivity;
import com.renvanex.swear.alarm.Alarms;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.ui.listview.PullToRefreshListView;
import com.renvanex.swear.ui.listview.PullToRefreshViewWithScroller;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Swear details, proofs, comments and sharing, reached from My page's list. */
@RunWith(RobolectricTestRunner.class)
public class DetailsJobsTest {
	@Rule
	public Host host = new Host();

	/** The signed-in user {ssid, sdid}, the other user {ssid, sdid} and the swear's id. */
	private String[] me, bob;
	/**
	 * punch is passed as the last Weibo-create argument; it stays "0" except in calendarChecks,
	 * which sets it to "1" before open().
	 */
	private String id, punch = "0";


	/** Bob, then me signed in with a swear posted as AddSwearActivity posts it, Bob invited. */
	private void post(String punish, String alarm) {
		// Marks external storage as mounted so files under getExternalStorageDirectory, such as
		// photo() and pictures saved from the browser, can be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The other user is created first, so the session left signed in is mine and the other
		// user's sdid is known for the invite array.
		bob = Flow.user("bob@example.com", "Bob");
		me = Flow.signIn("me@example.com", "Me");
		// End time in epoch seconds, ten days ahead: now/1000 + 10 * 86400. viewDetails expects
		// the status text swear_last_day formatted with 10.
		String end = String.valueOf(System.currentTimeMillis() / 1000 + 10 * 86400);
		// The invite list is a JSON array string built by hand around the other user's sdid;
		// punish and alarm pass through unchanged. The reply's weibo_id becomes id for every later
		// server call.
		id = ((JSONObject) Flow.call("Weibo-create", me[0], "Run every #morning#", "0", "[]", end, "[\"" + bob[1] + "\"]",
				"0", punish, "1", alarm, punch)).optString("weibo_id");
	}

	/** Launches the app and opens the swear from My page's list. */
	private SwearDetailsActivity show() {
		Flow.launch();
		// Gives the launcher time to hand over to the main group before its child page is looked
		// up.
		Flow.settle(3000);
		// My page is the current child of the main group activity, not a screen of its own.
		MyPageActivity page = (MyPageActivity) Flow.child(Flow.next(com.renvanex.swear.group.MainGroupActivity.class));
		ListView list = ((PullToRefreshViewWithScroller) page.findViewById(R.id.swear_list)).getRefreshableView();
		// The list loads in the background, so the click waits until the swear's text is on
		// screen.
		Flow.await(() -> Flow.texts(list).contains("Run every"));
		// Position 1 is the swear's row; each test has only the one swear posted by post() in this
		// list.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		SwearDetailsActivity d = Flow.next(SwearDetailsActivity.class);
		// The nickname filling in is taken as the sign that the details request has returned.
		Flow.await(() -> Flow.text(d, R.id.details_nick_name).length() > 0);
		return d;
	}

	/** A proof with its picture, opened from the details' strip in the picture browser. */
	private ImageBroswerActivity proofInBrowser() throws Exception {
		post("", "[]");
		// Uploads the PNG straight through ConnectionHelper to get the server's image name. This
		// keeps the picker screens out of the browser tests.
		String up = ConnectionHelper.getInstance().httpUpload(RuntimeEnvironment.getApplication(), "upload", me[1], photo().getPath());
		String img = new JSONObject(up).getJSONObject("data").getString("img");
		// Content is stored with a "tz" prefix, as the app's own proof sending stores it in
		// postProof; the browser is expected to show it without the prefix.
		Flow.call("Weibo-addimg", me[0], "tzFirst light", "[\"" + img + "\"]", id, "");
		SwearDetailsActivity d = show();
		GridView strip = (GridView) d.findViewById(R.id.prove_image_grid);
		// Waits until the strip holds exactly the one proof before tapping cell 0.
		Flow.await(() -> strip.getAdapter() != null && strip.getAdapter().getCount() == 1);
		strip.performItemClick(null, 0, 0);
		return Flow.next(ImageBroswerActivity.class);
	}

	private SwearDetailsActivity open() {
		post("", "[]");
		return show();
	}

	/** Waits for a toast shown after the action and gives its text. */
	private static String toast(Runnable action) {
		// Counting toasts before the action keeps a toast left from an earlier step from ending
		// the wait. Flow.toast then reads the newest one.
		int n = ShadowToast.shownToastCount();
		action.run();
		Flow.await(() -> ShadowToast.shownToastCount() > n);
		return Flow.toast();
	}

	private static void item(int which) {
		// The dialog's item handler runs on the main looper, so idling it lets the chosen action
		// start before the next assertion.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void ok() {
		// Same as item(): the positive button's work is queued, so the looper is idled after the
		// click.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen under comes back to the front, as when the one above finishes. */
	private static void back(Activity a) {
		// A pause then a resume runs onResume again, which is where the screen reloads after
		// returning.
		new Instrumentation().callActivityOnPause(a);
		new Instrumentation().callActivityOnResume(a);
	}

	/** A server call's reply code, as the app reads it. */
	private static int code(String method, String sid, String... params) {
		// Gives -1 when the reply has no code field, so a missing code cannot pass as a real one.
		return Flow.reply(method, sid, params).optInt("code", -1);
	}

	private JSONObject swear() {
		return (JSONObject) Flow.call("Weibo-getWeiboById", me[0], me[1], id, "");
	}

	private JSONArray comments() {
		// First page of up to 20 comments; the rows array, newest first as replyToComment reads
		// index 0.
		return ((JSONObject) Flow.call("Comment-getPC", me[0], me[1], id, "1", "20")).optJSONArray("rows");
	}

	private void bobComments(int n) {
		for (int i = 0; i < n; i++) {
			// Each comment is written with the other user's session on my swear, giving texts
			// "Note 0" up to "Note n-1".
			Flow.call("Comment-addPC", bob[0], me[1], id, "Note " + i);
		}
	}

	private static ViewGroup rows(Activity d) {
		return (ViewGroup) d.findViewById(R.id.details_comment_list);
	}

	/** Opens the compose screen the view starts. */
	private static DetailsCommActivity compose(Activity from, int view) {
		Flow.click(from, view);
		return Flow.next(DetailsCommActivity.class);
	}

	/** The intent the activity started for a result (it also leaves the queue Flow.next reads). */
	private static Intent forResult(Activity a) {
		// Takes the picker intent off the application's started queue too, so a later Flow.next
		// finds the screen opened next rather than this one.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** A small picture on the SD card. */
	private static File photo() throws Exception {
		// A fixed name, so each call overwrites the same file.
		File photo = new File(Environment.getExternalStorageDirectory(), "p.png");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 40x30 bitmap compressed as PNG at quality 100. try-with-resources closes the
			// stream before the path is used.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return photo;
	}

	@Test
	public void viewDetails() {
		post("wash the car", "[]");
		// The other user answers his first message, the invite, through Msg-setStatus. The grid
		// check at the end expects him shown as accepted.
		JSONObject msg = ((JSONObject) Flow.call("Msg-getList", bob[0], "1", "20", "1", "1.6")).optJSONArray("rows").optJSONObject(0);
		Flow.call("Msg-setStatus", bob[0], "11", msg.optString("msg_id"), "1.6");
		// Four comments, one more than the details show, so the link to all comments appears.
		bobComments(4);
		Flow.call("Gift-add", bob[0], id, me[1], "1");
		SwearDetailsActivity d = show();
		assertEquals("Run every #morning#", Flow.text(d, R.id.details_title_text));
		assertTrue(Flow.text(d, R.id.punishment_text).contains("wash the car"));
		// The ten days left come from the end time post() sets.
		assertEquals(d.getString(R.string.swear_last_day, 10), Flow.text(d, R.id.details_status_text));
		assertTrue(Flow.text(d, R.id.details_end_time).startsWith(d.getString(R.string.end_time)));
		// the newest 3 comments and the link to all; one gift; Bob (accepted) and the owner's "+" cell
		assertEquals(4, rows(d).getChildCount());
		assertTrue(Flow.texts(rows(d)).contains("Note 3"));
		assertTrue(Flow.texts(rows(d)).contains(d.getString(R.string.more_comment)));
		assertEquals(d.getString(R.string.gift_str) + "(1)", Flow.text(d, R.id.details_gift_text));
		GridView grid = (GridView) d.findViewById(R.id.details_friends_grid);
		// Two cells: the accepted supervisor and the owner's "+" cell.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_tips).getVisibility());
	}

	@Test
	public void announceFailure() {
		SwearDetailsActivity d = open();
		Flow.click(d, R.id.annouce_fail_btn);
		// The confirm dialog's OK both sends the failure and leads to the toast.
		assertEquals(d.getString(R.string.annou_complete_fail), toast(() -> ok()));
		assertEquals(d.getString(R.string.swear_fail), Flow.text(d, R.id.details_status_text));
		assertEquals(View.GONE, d.findViewById(R.id.annouce_succ_btn).getVisibility());
		// The server now holds status "-1" for the swear.
		assertEquals("-1", swear().optString("status"));
	}

	@Test
	public void deleteSwear() {
		String at = String.valueOf(System.currentTimeMillis() / 1000 + 86400);
		// The alarm array is [time, "2"], with the time one day ahead in epoch seconds.
		post("", "[\"" + at + "\",\"2\"]");
		SwearDetailsActivity d = show();
		// Opening the details stored one local alarm row for the swear's id.
		assertEquals(1, Alarms.getAlarmCursorById(d.getContentResolver(), id).getCount());
		Flow.click(d, R.id.top_right_btn);
		// Item 3 of the top-right menu is delete, confirmed by ok().
		item(3);
		assertEquals(d.getString(R.string.delete_succ), toast(() -> ok()));
		assertTrue(d.isFinishing());
		// After the delete, looking the swear up gives reply code 5001.
		assertEquals(5001, code("Weibo-getWeiboById", me[0], me[1], id, ""));
		// The local alarm row goes with the swear.
		assertEquals(0, Alarms.getAlarmCursorById(d.getContentResolver(), id).getCount());
	}

	@Test
	public void changeAlarm() {
		String at = String.valueOf(System.currentTimeMillis() / 1000 + 86400);
		post("", "[\"" + at + "\",\"2\"]");
		SwearDetailsActivity d = show();
		Flow.click(d, R.id.top_right_btn);
		// Item 1 of the top-right menu opens the alarm settings.
		item(1);
		AlarmSettingActivity a = Flow.next(AlarmSettingActivity.class);
		// Tapping the weekly repeat changes the second element from "2" to "3", as asserted below;
		// the time is kept.
		Flow.click(a, R.id.repeat_week_layout);
		Flow.click(a, R.id.top_right_btn);
		Flow.await(() -> a.isFinishing());
		JSONArray n = swear().optJSONArray("notifications");
		assertEquals(at, n.optString(0));
		assertEquals("3", n.optString(1));
	}

	@Test
	public void changeSupervisors() {
		String[] carl = Flow.user("carl@example.com", "Carl");
		post("", "[]");
		// Following both users puts both in the chooser's friends list.
		Flow.call("Relation-add", me[0], bob[1], "1");
		Flow.call("Relation-add", me[0], carl[1], "1");
		SwearDetailsActivity d = show();
		GridView grid = (GridView) d.findViewById(R.id.details_friends_grid);
		// Cell 1 is the "+" cell after the accepted supervisor.
		grid.performItemClick(null, 1, 1);
		ChooseFriendsActivity c = Flow.next(ChooseFriendsActivity.class);
		ListView friends = (ListView) c.findViewById(R.id.friends_list);
		Flow.await(() -> Flow.texts(friends).contains("Carl"));
		// Only the visible rows are searched, and only the row whose text starts with "Carl" is
		// tapped.
		for (int i = 0; i < friends.getChildCount(); i++) {
			if (Flow.texts(friends.getChildAt(i)).startsWith("Carl")) {
				friends.performItemClick(friends.getChildAt(i), i, friends.getItemIdAtPosition(i));
			}
		}
		Flow.click(c, R.id.choose_com_btn);
		// Robolectric does not carry results between activities, so the chooser's result intent is
		// handed to the details screen by hand.
		shadowOf(d).receiveResult(forResult(d), Activity.RESULT_OK, shadowOf(c).getResultIntent());
		// The grid now holds the two supervisors and the "+" cell.
		assertEquals(3, grid.getAdapter().getCount());
		Flow.await(() -> swear().optJSONArray("invite").length() == 2);
	}

	@Test
	public void postProof() throws Exception {
		SwearDetailsActivity d = open();
		Flow.click(d, R.id.prove_default_image);
		// Item 1 of the picture menu starts a picker for a result. The photo's file Uri is
		// returned to it as the picked picture.
		item(1);
		shadowOf(d).receiveResult(forResult(d), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
		// The picked picture leads to the compose screen in picture mode.
		DetailsCommActivity c = Flow.next(DetailsCommActivity.class);
		assertEquals(c.getString(R.string.send_image_str), Flow.text(c, R.id.top_center_text));
		Flow.type(c, R.id.new_comm_edit, "Day one");
		assertEquals(c.getString(R.string.send_prove_succ), toast(() -> Flow.click(c, R.id.top_right_btn)));
		JSONArray proofs = (JSONArray) Flow.call("Weibo-getimg", me[0], me[1], id);
		// The server keeps the text with a "tz" prefix.
		assertEquals("tzDay one", proofs.optJSONObject(0).optString("content"));
		// The strip reloads only once the details screen comes back to the front.
		back(d);
		GridView strip = (GridView) d.findViewById(R.id.prove_image_grid);
		Flow.await(() -> strip.getAdapter() != null && strip.getAdapter().getCount() == 1);
	}

	@Test
	public void browseProofs() throws Exception {
		ImageBroswerActivity b = proofInBrowser();
		assertEquals("First light", Flow.text(b, R.id.image_content));
		// The placeholder is hidden once the picture has loaded.
		Flow.await(() -> b.findViewById(R.id.default_image).getVisibility() == View.GONE);
		Flow.click(b, R.id.top_right_btn);
		// Item 1 saves the picture; the toast reads save_succ, a newline, then the saved file's
		// path.
		String saved = toast(() -> item(1));
		assertTrue(saved, saved.startsWith(b.getString(R.string.save_succ)));
		// The path is taken after the first newline, and the file must not be empty.
		assertTrue(new File(saved.substring(saved.indexOf('\n') + 1)).length() > 0);
		Flow.click(b, R.id.top_right_btn);
		// Item 2 deletes the proof after ok() confirms.
		item(2);
		assertEquals(b.getString(R.string.delete_succ), toast(() -> ok()));
		assertTrue(b.isFinishing());
		assertEquals(0, ((JSONArray) Flow.call("Weibo-getimg", me[0], me[1], id)).length());
	}

	@Test
	public void refusedProofDeleteSaysItFailed() throws Exception {
		ImageBroswerActivity b = proofInBrowser();
		// already deleted on another phone
		Flow.call("Weibo-delete", me[0], ((JSONArray) Flow.call("Weibo-getimg", me[0], me[1], id)).optJSONObject(0).optString("weibo_id"));
		Flow.click(b, R.id.top_right_btn);
		item(2);
		assertEquals(b.getString(R.string.delete_fail), toast(() -> ok()));
	}

	@Test
	public void tagOfASwearListsItsSwearsToOpen() {
		SwearDetailsActivity d = open();
		TextView content = (TextView) d.findViewById(R.id.details_title_text);
		((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
		ActivityInfoActivity tag = Flow.next(ActivityInfoActivity.class);
		ListView list = Flow.list(tag, R.id.pull_refresh_list);
		// Waits for more than one item, so position 1 holds a swear row.
		Flow.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		list.performItemClick(null, 1, 0);
		assertEquals(id, Flow.next(SwearDetailsActivity.class).getIntent().getStringExtra("swear_id"));
	}

	@Test
	public void commentOnSwear() {
		SwearDetailsActivity d = open();
		DetailsCommActivity c = compose(d, R.id.comment_layout);
		assertEquals(c.getString(R.string.send_recomment_str), Flow.text(c, R.id.top_center_text));
		Flow.type(c, R.id.new_comm_edit, "Keep going");
		assertEquals(c.getString(R.string.recomment_succ), toast(() -> Flow.click(c, R.id.top_right_btn)));
		assertTrue(c.isFinishing());
		// The details screen reloads its comments on resume.
		back(d);
		Flow.await(() -> Flow.texts(rows(d)).contains("Keep going"));
		assertEquals(1, comments().length());
	}

	@Test
	public void replyToComment() {
		post("", "[]");
		bobComments(1);
		SwearDetailsActivity d = show();
		// Long-clicking the first comment row opens its menu; item 0 replies.
		rows(d).getChildAt(0).performLongClick();
		item(0);
		DetailsCommActivity c = Flow.next(DetailsCommActivity.class);
		// The hint names the author of the comment being answered.
		assertEquals(String.format(c.getString(R.string.send_comment_tips), "Bob"), ((TextView) c.findViewById(R.id.new_comm_edit)).getHint().toString());
		Flow.type(c, R.id.new_comm_edit, "Thanks");
		assertEquals(c.getString(R.string.comment_succ), toast(() -> Flow.click(c, R.id.top_right_btn)));
		JSONObject reply = comments().optJSONObject(0);
		assertEquals("Thanks", reply.optString("content"));
		// The reply's parent records the other user's sdid.
		assertEquals(bob[1], reply.optJSONObject("parent").optString("sdid"));
	}

	@Test
	public void deleteComment() {
		post("", "[]");
		bobComments(1);
		SwearDetailsActivity d = show();
		rows(d).getChildAt(0).performLongClick();
		// Item 1 of the same menu deletes the comment straight away.
		assertEquals(d.getString(R.string.delete_comment_succ), toast(() -> item(1)));
		assertEquals(0, comments().length());
		// With no comments left, the list shows the empty text row.
		Flow.await(() -> Flow.texts(rows(d)).contains(d.getString(R.string.details_comment_is_empty)));
	}

	@Test
	public void readAllComments() {
		post("", "[]");
		bobComments(4);
		SwearDetailsActivity d = show();
		// Child 3 is the link after the three newest comments.
		rows(d).getChildAt(3).performClick();
		CommentDetailsActivity all = Flow.next(CommentDetailsActivity.class);
		ListView list = ((PullToRefreshListView) all.findViewById(R.id.details_comment_list)).getRefreshableView();
		Flow.await(() -> Flow.texts(list).contains("Note 0"));
		// The full list shows all four, including the oldest, which the details page left out.
		for (int i = 0; i < 4; i++) {
			assertTrue(Flow.texts(list).contains("Note " + i));
		}
	}

	@Test
	public void shareSwear() {
		post("", "[]");
		// Binds a third-party account to me on the server, so sharing has a target.
		Flow.call("Sns-bindByClient", me[0], "qq", "openid-me", "token-me", "7776000");
		SwearDetailsActivity d = show();
		Flow.click(d, R.id.top_right_btn);
		item(2);
		DetailsCommActivity c = Flow.next(DetailsCommActivity.class);
		assertEquals(String.format(c.getString(R.string.share_ondoing_swear), "Run every #morning#"), Flow.text(c, R.id.new_comm_edit));
		// Clearing the log makes entry 0 of the tag's logs the one from this click.
		ShadowLog.clear();
		Flow.click(c, R.id.share_weixin);
		assertTrue(ShadowLog.getLogsForTag("WXAPI").get(0).msg.contains("Run every"));
		// Waits until the share screen has finished loading its bindings.
		Flow.settle(500);
		assertEquals(c.getString(R.string.share_succ), toast(() -> Flow.click(c, R.id.top_right_btn)));
		// Sharing adds an entry to my score log.
		assertTrue(Flow.call("User-getScoreLog", me[0], "1", "20").toString().contains("Shared a swear"));
		// The same intent is started again for a second share.
		DetailsCommActivity q = (DetailsCommActivity) Flow.start(c.getIntent());
		// This share button finishes the compose screen after its toast.
		assertEquals("分享QQ成功", toast(() -> Flow.click(q, R.id.share_new_qq)));
		assertTrue(q.isFinishing());
	}

	@Test
	public void composeChecks() {
		SwearDetailsActivity d = open();
		DetailsCommActivity c = compose(d, R.id.comment_layout);
		// An empty comment is refused before any request is made.
		assertEquals(c.getString(R.string.please_enter_recomment), toast(() -> Flow.click(c, R.id.top_right_btn)));
		// 141 characters are refused with comment_is_more.
		Flow.type(c, R.id.new_comm_edit, "好".repeat(141));
		assertEquals(c.getString(R.string.comment_is_more), toast(() -> Flow.click(c, R.id.top_right_btn)));
		// The share screen is opened from the details while the comment screen is still open.
		Flow.click(d, R.id.top_right_btn);
		item(2);
		DetailsCommActivity s = Flow.next(DetailsCommActivity.class);
		Flow.settle(500);
		// With no account bound, the missing binding is reported before the empty-text check.
		assertEquals(s.getString(R.string.no_share_bind), toast(() -> Flow.click(s, R.id.top_right_btn)));
		// Clearing the prefilled share text brings the empty-text message.
		Flow.type(s, R.id.new_comm_edit, "");
		assertEquals(s.getString(R.string.please_enter_share), toast(() -> Flow.click(s, R.id.top_right_btn)));
	}

	@Test
	public void overOrGone() {
		post("", "[]");
		bobComments(1);
		SwearDetailsActivity d = show();
		// The server marks the swear finished underneath the open screen; menu item 0 then reloads
		// it.
		Flow.call("Weibo-finish", me[0], id, "1");
		Flow.click(d, R.id.top_right_btn);
		item(0);
		Flow.await(() -> Flow.text(d, R.id.details_status_text).equals(d.getString(R.string.swear_commplete)));
		Flow.click(d, R.id.top_right_btn);
		// Menu item 1 is now refused, because the swear is over.
		assertEquals(d.getString(R.string.swear_is_over), toast(() -> item(1)));
		// a comment its writer deleted meanwhile: the server's message
		Flow.call("Comment-delPC", bob[0], id, bob[1], comments().optJSONObject(0).optString("comment_id"));
		rows(d).getChildAt(0).performLongClick();
		assertEquals("This comment has already been deleted", toast(() -> item(1)));
		// the swear deleted meanwhile: the page gives way to the deleted-swear header
		Flow.call("Weibo-delete", me[0], id);
		Flow.click(d, R.id.top_right_btn);
		item(0);
		Flow.await(() -> d.findViewById(R.id.details_title_text) == null);
		assertTrue(Flow.texts(d.getWindow().getDecorView()).contains(d.getString(R.string.swear_delete_by_user)));
	}

	@Test
	public void calendarChecks() {
		punch = "1";
		SwearDetailsActivity d = open();
		// Child 1 of the calendar layout is the grid of days.
		GridView days = (GridView) ((ViewGroup) d.findViewById(R.id.details_calendar_layout)).getChildAt(1);
		// One month back, cell 15 falls before the swear began.
		Flow.click(d, R.id.details_calendar_left);
		assertEquals(d.getString(R.string.before_swear_time), toast(() -> days.performItemClick(null, 15, 15)));
		// Two steps forward, one month past the current one, cell 15 lies in the future.
		Flow.click(d, R.id.details_calendar_right);
		Flow.click(d, R.id.details_calendar_right);
		assertEquals(d.getString(R.string.this_day_is_not_coming), toast(() -> days.performItemClick(null, 15, 15)));
	}
}
