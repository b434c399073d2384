/*
 * Robolectric tests of the message centre, run end to end against the test server. Each test seeds
 * server state with Flow.call under other users' session ids. It then opens the centre from My
 * page and acts on list rows, buttons, dialogs and toasts. Finally it checks both the screen and
 * the server's own records. The helpers are chained in a fixed order: open reaches
 * MsgGroupActivity, Flow.child gives its notices tab, and chats switches to the letters tab. list,
 * find and Flow.row locate rows by their text, and toastOf captures only the toast its action
 * raises.
 */
package com.renvanex.swear.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.renvanex.swear.ChatListActivity;
import com.renvanex.swear.ChatMsgActivity;
import com.renvanex.swear.DetailsCommActivity;
import com.renvanex.swear.FriendInfoActivity;
import com.renvanex.swear.Flow;
import com.renvanex.swear.Host;
import com.renvanex.swear.MsgGroupActivity;
import com.renvanex.swear.MsgListActivity;
import com.renvanex.swear.R;
import com.renvanex.swear.SwearDetailsActivity;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.ui.listview.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages and chat: the message centre opened from My page's message button. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
	/**
	 * JUnit builds a new test object for each test method, so every test gets its own Host rule
	 * instance.
	 */
	@Rule
	public Host host = new Host();

	private static String me() {
		// Reads the signed-in user's sdid from the application's preferences, so it only means
		// something after Flow.main has signed the user in.
		return Preferences.getSdid(RuntimeEnvironment.getApplication());
	}

	/** A swear of the user, ending in the given seconds, with the given supervisors invited; gives its id. */
	private static String swear(String sid, String content, long endIn, String... sups) {
		// The end time is in epoch seconds. For example, endIn 86400 puts the end one day ahead,
		// while endIn 2 lets the swear run out two seconds after creation.
		String end = String.valueOf(System.currentTimeMillis() / 1000 + endIn);
		// The invited supervisors' ids go to the server as a JSON array string, so an empty sups
		// array sends "[]".
		JSONObject d = (JSONObject) Flow.call("Weibo-create", sid, content, "0", "[]", end,
				new JSONArray(java.util.Arrays.asList(sups)).toString(), "0", "", "1", "[]", "0");
		// optString gives "" rather than throwing if the reply lacks weibo_id.
		return d.optString("weibo_id");
	}

	/** Launches the app signed in and opens the message centre from My page's top-right button. */
	private static Activity messages() {
		Activity main = Flow.main("me@example.com", "Me");
		return open(main);
	}

	private static Activity open(Activity main) {
		// The top-right button belongs to the tab activity hosted inside main, not to main itself,
		// hence Flow.child.
		Flow.click(Flow.child(main), R.id.top_right_btn);
		return Flow.next(MsgGroupActivity.class);
	}

	/** Opens the private-letter tab of the message centre. */
	private static Activity chats(Activity group) {
		// The tab is switched on the group activity, and the shown child then changes, so it is
		// read again after the click.
		Flow.click(group, R.id.chat_layout);
		Activity chats = Flow.child(group);
		assertTrue(chats instanceof ChatListActivity);
		return chats;
	}

	private static ListView list(Activity a) {
		// The chat screen keeps its messages in talk_list, while both the notices and the letters
		// lists use msg_list.
		int id = a instanceof ChatMsgActivity ? R.id.talk_list : R.id.msg_list;
		// The pull-to-refresh wrapper is not itself a ListView, so the inner refreshable view is
		// returned for row lookups and clicks.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	private static View find(ListView l, String text) {
		// getChildCount counts only the rows currently laid out, so a row scrolled out of view is
		// not found.
		for (int i = 0; i < l.getChildCount(); i++) {
			if (Flow.texts(l.getChildAt(i)).contains(text)) {
				return l.getChildAt(i);
			}
		}
		// A null result is how callers tell that a row has left the list, both in await conditions
		// and in assertNull.
		return null;
	}

	/** Clicks a view and waits for the toast it brings. */
	private static String toastOf(Runnable action) {
		// Clearing earlier toasts first makes Flow.toast report the toast of this action rather
		// than one left from a previous step.
		ShadowToast.reset();
		action.run();
		return Flow.toast();
	}

	private static void longPress(View row) {
		row.performLongClick();
		// Waits until the long press has put up its menu dialog, because callers then click an
		// item of getLatestAlertDialog.
		Flow.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	/** The message types the server holds for a user. */
	private static String types(String sid) {
		// Only the first page of up to 20 messages is read, so the result describes at most 20
		// rows.
		JSONArray rows = ((JSONObject) Flow.call("Msg-getList", sid, "1", "20", "1", "1.6")).optJSONArray("rows");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			// Concatenates the type of each row in server order. "" therefore means no messages,
			// "2" means exactly one message of type "2", and startsWith("6") tests only the first
			// row.
			sb.append(rows.optJSONObject(i).optString("type"));
		}
		return sb.toString();
	}

	@Test
	public void readNotificationsAndOpenTheFollower() {
		Activity main = Flow.main("me@example.com", "Me");
		String[] bob = Flow.user("bob@example.com", "Bob");
		// Bob's session adds a relation to me, which the server turns into a "followed you" notice
		// in my list.
		Flow.call("Relation-add", bob[0], me(), "1");
		Activity msgs = Flow.child(open(main));
		assertTrue(msgs instanceof MsgListActivity);
		ListView l = list(msgs);
		View r = Flow.row(l, "followed you");
		assertTrue(Flow.texts(r).contains("Bob"));
		// performItemClick needs the row's adapter position and id, which are taken from the list
		// itself so that any header rows are counted.
		int pos = l.getPositionForView(r);
		l.performItemClick(r, pos, l.getItemIdAtPosition(pos));
		FriendInfoActivity info = Flow.next(FriendInfoActivity.class);
		// The opened profile must be Bob's, checked through the sdid extra against bob[1].
		assertEquals(bob[1], info.getIntent().getStringExtra("sdid"));
	}

	@Test
	public void emptyNoticesAndConversations() {
		Activity group = messages();
		Activity msgs = Flow.child(group);
		// The empty view is set only once loading finishes, so the test waits for it before
		// reading its text.
		Flow.await(() -> list(msgs).getEmptyView() != null);
		assertTrue(Flow.texts(list(msgs).getEmptyView()).contains("No messages yet"));
		Activity chats = chats(group);
		Flow.await(() -> list(chats).getEmptyView() != null);
		assertTrue(Flow.texts(list(chats).getEmptyView()).contains("No chats yet"));
	}

	@Test
	public void acceptOrRefuseAnInvitation() {
		Activity main = Flow.main("me@example.com", "Me");
		String[] ann = Flow.user("ann@example.com", "Ann");
		// Ann creates two swears that both invite me, giving two invitation rows: one to accept
		// and one to refuse.
		String run = swear(ann[0], "Run daily", 86400, me());
		swear(ann[0], "Read daily", 86400, me());
		ListView l = list(Flow.child(open(main)));
		// msg_left_btn carries the accept action on an invitation row.
		View accept = Flow.row(l, "Run daily").findViewById(R.id.msg_left_btn);
		assertEquals("Accept", ((android.widget.Button) accept).getText().toString());
		assertEquals("Accepted", toastOf(accept::performClick));
		// After accepting, the row stays but loses its button and shows "Accepted" instead.
		Flow.await(() -> !find(l, "Run daily").findViewById(R.id.msg_left_btn).isShown());
		assertTrue(Flow.texts(find(l, "Run daily")).contains("Accepted"));
		// msg_right_btn refuses, and unlike accepting, it removes the row from the list.
		Flow.row(l, "Read daily").findViewById(R.id.msg_right_btn).performClick();
		Flow.await(() -> find(l, "Read daily") == null);
		// Ann hears of the acceptance; the swear counts me among its supervisors
		assertEquals("2", types(ann[0]));
		JSONObject w = (JSONObject) Flow.call("Weibo-getWeiboById", ann[0], ann[1], run);
		// The first invite entry of the accepted swear must have status "1" on the server.
		assertEquals("1", w.optJSONArray("invite").optJSONObject(0).optString("status"));
	}

	/** Accepts every invitation to supervise the user has. */
	private static void acceptAll(String sid) {
		JSONArray rows = ((JSONObject) Flow.call("Msg-getList", sid, "1", "20", "1", "1.6")).optJSONArray("rows");
		for (int i = 0; i < rows.length(); i++) {
			// Only rows of type "1" are acted on. Other message types are left untouched.
			if (rows.optJSONObject(i).optString("type").equals("1")) {
				Flow.call("Msg-setStatus", sid, "11", rows.optJSONObject(i).optString("msg_id"), "1.6");
			}
		}
	}

	@Test
	public void announceAnEndedSwearAndRemindAFriend() throws Exception {
		Activity main = Flow.main("me@example.com", "Me");
		String sid = Preferences.getSessionId(main);
		String[] ann = Flow.user("ann@example.com", "Ann");
		// My swear ends two seconds after creation and names Ann as its supervisor, so the sleep
		// below carries it past its end.
		String mine = swear(sid, "Run daily", 2, ann[1]);
		// Ann's swear, supervised by me, runs a full day. It ends early through Weibo-finish, not
		// by time.
		String hers = swear(ann[0], "Read daily", 86400, me());
		// Both sides accept their invitations first, so each is a supervisor when the end notices
		// are produced.
		acceptAll(ann[0]);
		acceptAll(sid);
		Flow.call("Weibo-finish", ann[0], hers, "1");
		// mine runs out; the server tells of it at the next swear call
		Thread.sleep(3000);
		Flow.call("Weibo-getStat", sid, me());
		ListView l = list(Flow.child(open(main)));
		// my swear: announced failed, once confirmed; Ann, supervising it, hears of it
		Flow.row(l, "Your swear").findViewById(R.id.msg_right_btn).performClick();
		// The right button does not act at once. It first asks for confirmation in a dialog.
		Flow.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Announce that this swear failed?", shadowOf(confirm).getTitle().toString());
		assertEquals("Result announced", toastOf(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		// Once the failure is announced, the server stores status -1 for my swear.
		assertEquals(-1, ((JSONObject) Flow.call("Weibo-getWeiboById", sid, me(), mine)).optInt("status"));
		// The newest message of Ann, my supervisor, must be of type "6".
		assertTrue(types(ann[0]).startsWith("6"));
		// the swear Ann announced: remind opens it
		Flow.row(l, "you supervise has ended").findViewById(R.id.msg_left_btn).performClick();
		SwearDetailsActivity d = Flow.next(SwearDetailsActivity.class);
		assertEquals(hers, d.getIntent().getStringExtra("swear_id"));
		// The details screen gets both the swear id and its owner's sdid, here Ann's.
		assertEquals(ann[1], d.getIntent().getStringExtra("sdid"));
	}

	@Test
	public void replyToOrIgnoreComments() {
		Activity main = Flow.main("me@example.com", "Me");
		String mine = swear(Preferences.getSessionId(main), "No sugar", 86400);
		String[] ann = Flow.user("ann@example.com", "Ann");
		// Two comments on my swear give two notices: one to ignore and one to reply to.
		Flow.call("Comment-addPC", ann[0], me(), mine, "Well done");
		Flow.call("Comment-addPC", ann[0], me(), mine, "Keep going");
		ListView l = list(Flow.child(open(main)));
		Flow.row(l, "Keep going").findViewById(R.id.msg_right_btn).performClick();
		Flow.await(() -> find(l, "Keep going") == null);
		// Ignoring removes the notice on the server as well, leaving total_rows at 1 of the 2
		// comment notices.
		assertEquals(1, ((JSONObject) Flow.call("Msg-getList", Preferences.getSessionId(main), "1", "20", "1", "1.6")).optInt("total_rows"));
		Flow.row(l, "Well done").findViewById(R.id.msg_left_btn).performClick();
		DetailsCommActivity reply = Flow.next(DetailsCommActivity.class);
		// The reply screen is opened with type "4", the commented swear's id and the commenter's
		// nickname as extras.
		assertEquals("4", reply.getIntent().getStringExtra("type"));
		assertEquals(mine, reply.getIntent().getStringExtra("swear_id"));
		assertEquals("Ann", reply.getIntent().getStringExtra("nick_name"));
	}

	@Test
	public void deleteANotification() {
		Activity main = Flow.main("me@example.com", "Me");
		String[] bob = Flow.user("bob@example.com", "Bob");
		Flow.call("Relation-add", bob[0], me(), "1");
		ListView l = list(Flow.child(open(main)));
		longPress(Flow.row(l, "followed you"));
		// Item 0 of the long-press menu deletes the notice and raises the "Deleted" toast.
		assertEquals("Deleted", toastOf(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)));
		assertNull(find(l, "followed you"));
		// An empty type string shows the server holds no messages for me any more.
		assertEquals("", types(Preferences.getSessionId(main)));
	}

	@Test
	public void seeConversationsAndDeleteOne() {
		Activity main = Flow.main("me@example.com", "Me");
		String[] ann = Flow.user("ann@example.com", "Ann");
		// Ann's letter to me creates the one conversation shown in the letters tab.
		Flow.call("Letter-sendOut", ann[0], me(), "Hi there", "1");
		Activity group = open(main);
		ListView l = list(chats(group));
		View r = Flow.row(l, "Hi there");
		assertTrue(Flow.texts(r).contains("Ann"));
		longPress(r);
		assertEquals("Deleted", toastOf(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)));
		assertNull(find(l, "Hi there"));
		// Deleting the conversation on screen also removes it from the server's topic list,
		// leaving total 0.
		assertEquals(0, ((JSONObject) Flow.call("Letter-getTopicList", Preferences.getSessionId(main), "", "20")).optInt("total"));
	}

	@Test
	public void chatPrivately() {
		Activity main = Flow.main("me@example.com", "Me");
		String[] ann = Flow.user("ann@example.com", "Ann");
		Flow.call("Letter-sendOut", ann[0], me(), "Hi there", "1");
		ListView l = list(chats(open(main)));
		View r = Flow.row(l, "Hi there");
		int pos = l.getPositionForView(r);
		l.performItemClick(r, pos, l.getItemIdAtPosition(pos));
		ChatMsgActivity chat = Flow.next(ChatMsgActivity.class);
		assertEquals("Ann", Flow.text(chat, R.id.top_center_text));
		// Waits for Ann's opening letter to appear before typing, so the reply lands after the
		// history is loaded.
		Flow.row(list(chat), "Hi there");
		// the user taps the field (Robolectric's activity answers getCurrentFocus from its shadow)
		shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.et_content));
		Flow.type(chat, R.id.et_content, "Hello Ann");
		Flow.click(chat, R.id.btn_send);
		Flow.row(list(chat), "Hello Ann");
		// A successful send empties the input field.
		assertEquals("", Flow.text(chat, R.id.et_content));
		JSONArray talk = ((JSONObject) Flow.call("Letter-getTalkList", ann[0], me(), "0", "10")).optJSONArray("rows");
		// Read from Ann's side, the reply is expected as the second row, after her opening letter.
		assertEquals("Hello Ann", talk.optJSONObject(1).optString("content"));
	}

	@Test
	public void chatErrors() {
		Activity main = Flow.main("me@example.com", "Me");
		String[] ann = Flow.user("ann@example.com", "Ann");
		Flow.call("Letter-sendOut", ann[0], me(), "Hi there", "1");
		ListView l = list(chats(open(main)));
		View r = Flow.row(l, "Hi there");
		// The item id argument is passed as 0 here instead of the adapter's id, and the chat still
		// opens.
		l.performItemClick(r, l.getPositionForView(r), 0);
		ChatMsgActivity chat = Flow.next(ChatMsgActivity.class);
		Flow.row(list(chat), "Hi there");
		// An empty field is rejected before anything is sent.
		assertEquals("Please enter a message", toastOf(() -> Flow.click(chat, R.id.btn_send)));
		// 301 repeats of one character must exceed the app's length limit.
		Flow.type(chat, R.id.et_content, new String(new char[301]).replace('\0', '长'));
		assertEquals("The message is too long", toastOf(() -> Flow.click(chat, R.id.btn_send)));
		// the server refuses a blank letter: the text is put back
		shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.et_content));
		Flow.type(chat, R.id.et_content, "   ");
		assertEquals("Sending failed", toastOf(() -> Flow.click(chat, R.id.btn_send)));
		// On a failed send the typed text is put back in the field, so three spaces remain.
		assertEquals("   ", Flow.text(chat, R.id.et_content));
		// After Ann adds relation "4" to me, my next letter is refused with the message asserted
		// below.
		Flow.call("Relation-add", ann[0], me(), "4");
		Flow.type(chat, R.id.et_content, "Hello?");
		assertEquals("This user does not accept letters from you", toastOf(() -> Flow.click(chat, R.id.btn_send)));
	}

	@Test
	public void messageErrors() {
		Activity main = Flow.main("me@example.com", "Me");
		String[] ann = Flow.user("ann@example.com", "Ann");
		// The invitation notice outlives its swear: Ann deletes the swear after inviting me.
		String gone = swear(ann[0], "Run daily", 86400, me());
		Flow.call("Weibo-delete", ann[0], gone);
		ListView l = list(Flow.child(open(main)));
		View accept = Flow.row(l, "invited you").findViewById(R.id.msg_left_btn);
		// Accepting an invitation whose swear no longer exists gives the expired toast.
		assertEquals("This invitation has expired", toastOf(accept::performClick));
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the delete item of the long-press menu fails before reaching the
		// server and shows the not-connected string.
		shadowOf(cm).setActiveNetworkInfo(null);
		longPress(Flow.row(l, "invited you"));
		assertEquals(main.getString(R.string.network_is_not_connecting),
				toastOf(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)));
	}
}
