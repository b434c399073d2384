/*
 * Checks the browsing screens against the server as a user sees them: theme walls and theme lists,
 * the newest and hot lists, the friends feed, My page's filters and switch, and pictures shown
 * full screen and saved. Each test seeds content through Flow.call as one user, signs in as
 * another with Flow.signIn, then opens the main tabs with open() and reaches a sub-tab with
 * wall(). The helpers fake finger gestures (drag, tap, pullUp) and wait with until, which runs the
 * main looper for 20 ms per check so that posted work and layout happen. Lists are read through
 * their HeaderViewListAdapter, because a pull header sits at position 0 and tips may follow the
 * items as footers.
 */
package com.renvanex.swear.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.swear.ActivityInfoActivity;
import com.renvanex.swear.ActivityListActivity;
import com.renvanex.swear.Flow;
import com.renvanex.swear.FriendsListActivity;
import com.renvanex.swear.Host;
import com.renvanex.swear.HotSwearActivity;
import com.renvanex.swear.ImageBroswerActivity;
import com.renvanex.swear.NewestSwearActivity;
import com.renvanex.swear.R;
import com.renvanex.swear.RecommendFriendsActivity;
import com.renvanex.swear.ShowImageActivity;
import com.renvanex.swear.SwearDetailsActivity;
import com.renvanex.swear.TalentActivity;
import com.renvanex.swear.TopicItemActivity;
import com.renvanex.swear.TopicSwearActivity;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.group.MainGroupActivity;
import com.renvanex.swear.guide.ViewFlow;
import com.renvanex.swear.ui.listview.PullToRefreshListView;
import com.renvanex.swear.ui.listview.PullToRefreshViewWithScroller;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Swear wall and browsing: theme walls, theme lists, newest and hot, the feed, my page, pictures. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
	@Rule
	public Host host = new Host();

	@Test
	public void wallShowsThemesAndTurningCarousel() throws Exception {
		String[] me = Flow.signIn("me@example.com", "Me");
		// Opens the main tabs as the signed-in user and picks the topic sub-tab of the Wall.
		Activity topics = wall(open(), R.id.topic_layout);
		assertTrue(topics instanceof TopicSwearActivity);
		GridView grid = (GridView) topics.findViewById(R.id.topicGridView);
		until(() -> grid.getChildCount() > 2);
		JSONArray themes = (JSONArray) Flow.call("Themeswall-getThemes", me[0], "1.6");
		StringBuilder names = new StringBuilder();
		// the grid stays even: an odd last theme waits for a partner
		for (int i = 0; i < themes.length() / 2 * 2; i++) {
			names.append(themes.getJSONObject(i).getString("theme")).append('\n');
		}
		// The grid's cell texts, one per line and in the server's order, match the even prefix of
		// the theme list.
		assertEquals(names.toString(), Flow.texts(grid));
		ViewFlow carousel = (ViewFlow) topics.findViewById(R.id.viewflow);
		// One carousel card for each row Topic-get returns.
		int cards = ((JSONObject) Flow.call("Topic-get", me[0])).getJSONArray("rows").length();
		assertEquals(cards, carousel.getAdapter().getCount());
		assertEquals(0, carousel.getSelectedItemPosition());
		// 5500 ms of settled time advance the carousel by exactly one card.
		Flow.settle(5500);
		assertEquals(1, carousel.getSelectedItemPosition());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The first cell starts TalentActivity; started() takes each started intent once, in
		// order.
		assertEquals(TalentActivity.class.getName(), started());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// The second cell starts the activity list.
		assertEquals(ActivityListActivity.class.getName(), started());
	}

	@Test
	public void themeListShowsItsSwearsAndPages() {
		String[] other = Flow.signIn("other@example.com", "Runner");
		// Twenty-one swears share the same leading word and one does not; the theme opened below
		// lists only the matching ones.
		for (int i = 1; i <= 21; i++) {
			swear(other[0], "跑步 " + i, "0", "");
		}
		swear(other[0], "no keyword here", "0", "");
		Flow.signIn("me@example.com", "Me");
		GridView grid = (GridView) wall(open(), R.id.topic_layout).findViewById(R.id.topicGridView);
		until(() -> grid.getChildCount() > 4);
		// The theme's name as the fifth cell shows it becomes the title of its list.
		String theme = Flow.texts(grid.getChildAt(4)).trim();
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		TopicItemActivity topic = Flow.next(TopicItemActivity.class);
		assertEquals(theme, Flow.text(topic, R.id.top_center_text));
		ListView list = Flow.list(topic, R.id.topic_swear_list);
		until(() -> list.getChildCount() > 1);
		// Position 0 is the pull header, so position 1 holds the newest swear, number 21; the row
		// text is the failure message.
		assertTrue(row(list, 1), row(list, 1).contains("跑步 21"));
		// The first page holds 20 swears.
		assertEquals(20, items(list));
		pullUp(list);
		assertEquals(21, items(list));
		// After pulling up, position 21 is the last swear, the oldest, number 1.
		assertEquals("跑步 1", ((SwearItem) list.getItemAtPosition(21)).content);
	}

	@Test
	public void newestPagesAndRefreshesAndHotPutsTheDiscussedFirst() {
		String[] other = Flow.signIn("other@example.com", "Poster");
		// The first swear's id is kept so that it can get a comment.
		String first = swear(other[0], "swear 1", "0", "");
		for (int i = 2; i <= 20; i++) {
			swear(other[0], "swear " + i, "0", "");
		}
		// The comment makes this swear the discussed one, so the hot list ranks it first.
		Flow.call("Comment-addPC", other[0], other[1], first, "go on!");
		Flow.signIn("me@example.com", "Me");
		Activity main = open();
		Activity newest = wall(main, R.id.newsest_layout);
		assertTrue(newest instanceof NewestSwearActivity);
		ListView list = Flow.list(newest, R.id.newsest_swear_list);
		until(() -> list.getChildCount() > 1);
		assertTrue(row(list, 1).contains("swear 20"));
		swear(other[0], "swear 21", "0", "");
		// Dragging down from 100 to 400 pulls the list to refresh it.
		drag(list, 100, 400);
		// The swear posted after the first load now leads the list.
		until(() -> row(list, 1).contains("swear 21"));
		pullUp(list);
		assertEquals(21, items(list));

		// Flow.child(main) is the Wall, and its hot sub-tab hosts the hot list.
		Flow.click(Flow.child(main), R.id.hot_layout);
		Activity hot = Flow.child(Flow.child(main));
		assertTrue(hot instanceof HotSwearActivity);
		ListView hotList = Flow.list(hot, R.id.hot_swear_list);
		until(() -> hotList.getChildCount() > 2);
		// The trailing newline sets "swear 1" apart from "swear 10" to "swear 19", which also
		// contain "swear 1".
		assertTrue(row(hotList, 1).contains("swear 1\n"));
		assertTrue(row(hotList, 2).contains("swear 21"));
	}

	@Test
	public void friendsFeedShowsFollowedUsersSwears() {
		String[] other = Flow.signIn("other@example.com", "Friend");
		String[] me = Flow.signIn("me@example.com", "Me");
		Flow.call("Relation-add", me[0], other[1], "1");
		Activity main = open();
		Flow.settle(1000);
		Flow.click(main, R.id.radio_friends_page);
		Activity friends = Flow.child(main);
		Flow.settle(1000);
		View page = friends.getWindow().getDecorView();
		// Before the friend has posted, the feed shows its empty tip.
		assertTrue(Flow.texts(page).contains(friends.getString(R.string.friends_news_empty)));
		swear(other[0], "friend swear", "0", "");
		ListView list = Flow.list(friends, R.id.friends_swear_list);
		// A pull refresh fetches the friend's new swear.
		drag(list, 100, 400);
		until(() -> row(list, 1).contains("friend swear"));
		assertTrue(row(list, 1).contains("Friend"));
		// The feed's right-hand button opens the friends list.
		Flow.click(friends, R.id.top_right_btn);
		Flow.next(FriendsListActivity.class);
	}

	@Test
	public void myPageFiltersMySwearsByStatus() {
		String[] me = Flow.signIn("me@example.com", "Me");
		swear(me[0], "ongoing one", "0", "");
		// An end time of "1" epoch second lies long past, so this swear counts as expired.
		swear(me[0], "expired one", "1", "");
		// The third swear is ended through Weibo-finish, passing "1".
		Flow.call("Weibo-finish", me[0], swear(me[0], "kept one", "0", ""), "1");
		Activity page = Flow.child(open());
		ListView list = ((PullToRefreshViewWithScroller) page.findViewById(R.id.swear_list)).getRefreshableView();
		// Under the "all" filter the title reads the filter name followed by "(3)".
		until(() -> items(list) == 3 && title(page).startsWith(page.getString(R.string.all_str) + "(3)"));
		status(page, R.string.progressing_str);
		// The ongoing filter keeps one swear and shows "(1)" in the title.
		until(() -> items(list) == 1 && title(page).startsWith(page.getString(R.string.progressing_str) + "(1)"));
		assertTrue(Flow.texts(list).contains("ongoing one"));
		status(page, R.string.failure_str);
		// The failure filter shows its empty tip, and the ongoing swear is no longer listed.
		until(() -> Flow.texts(list).contains(page.getString(R.string.your_fail_is_empty)));
		assertFalse(Flow.texts(list).contains("ongoing one"));
	}

	@Test
	public void myPageSwitchListsTheSwearsISupervise() throws Exception {
		String[] other = Flow.signIn("other@example.com", "Owner");
		String[] me = Flow.signIn("me@example.com", "Me");
		swear(me[0], "my own swear", "0", "");
		Activity page = Flow.child(open());
		Flow.settle(1500);
		View slip = page.findViewById(R.id.main_myslipswitch);
		tap(slip);
		until(() -> Flow.texts(page.getWindow().getDecorView()).contains(page.getString(R.string.sup_swear_is_empty)));
		Flow.click(page, R.id.sup_desc);
		// The help text behind the description opens a dialog, and its ok button closes it.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

		// The other user creates a swear whose sixth argument, a JSON array, names me as
		// supervisor.
		Flow.call("Weibo-create", other[0], "watch me", "0", "", "0", "[\"" + me[1] + "\"]", "0", "", "0", "[]", "0");
		JSONArray msgs = ((JSONObject) Flow.call("Msg-getList", me[0], "1", "20")).getJSONArray("rows");
		// Passes "11" and the newest message's id to Msg-setStatus for that supervision message.
		Flow.call("Msg-setStatus", me[0], "11", msgs.getJSONObject(0).optString("msg_id"));
		// The first tap flips back to my own swears, the second to the supervised ones.
		tap(slip);
		until(() -> Flow.texts(page.getWindow().getDecorView()).contains("my own swear"));
		tap(slip);
		until(() -> Flow.texts(page.getWindow().getDecorView()).contains("watch me"));
		String shown = Flow.texts(page.getWindow().getDecorView());
		// The supervised list shows the owner's name and none of my own swears.
		assertTrue(shown, shown.contains("Owner") && !shown.contains("my own swear"));
	}

	@Test
	public void pictureOpensFullScreenAndSaves() throws Exception {
		String[] other = Flow.signIn("other@example.com", "Poster");
		// Uploads the picture as the poster; its server path goes into the swear and into the
		// proof.
		String img = picture(other[1]);
		String id = swear(other[0], "with picture", "0", "[\"" + img + "\"]");
		// Adds the same picture as a proof of the swear, with its text.
		Flow.call("Weibo-addimg", other[0], "tzmy proof", "[\"" + img + "\"]", id, "");
		Flow.signIn("me@example.com", "Me");
		Activity newest = wall(open(), R.id.newsest_layout);
		ListView list = Flow.list(newest, R.id.newsest_swear_list);
		until(() -> list.getChildCount() > 1);

		// a list picture, full-screen; saving needs the card
		list.getChildAt(1).findViewById(R.id.wall_image_view).performClick();
		ShowImageActivity show = Flow.next(ShowImageActivity.class);
		Flow.settle(1000);
		// With the card removed, saving fails and two toasts explain why.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Flow.click(show, R.id.save_btn);
		until(() -> toasts().contains(show.getString(R.string.save_fail)));
		assertTrue(toasts().contains(show.getString(R.string.sdcard_is_remove)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the card mounted again, the same button saves the picture.
		saved(() -> Flow.click(show, R.id.save_btn));

		// a proof picture of the swear, in the browser: the picture shown is the one saved
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity details = Flow.next(SwearDetailsActivity.class);
		GridView proofs = (GridView) details.findViewById(R.id.prove_image_grid);
		until(() -> proofs.getChildCount() > 0);
		// The first proof opens in the image browser.
		proofs.performItemClick(proofs.getChildAt(0), 0, 0);
		ImageBroswerActivity browser = Flow.next(ImageBroswerActivity.class);
		Flow.settle(1000);
		assertTrue(Flow.texts(browser.getWindow().getDecorView()).contains("my proof"));
		Flow.click(browser, R.id.top_right_btn);
		// The browser's right-hand button opens a menu dialog whose first item saves.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		saved(() -> menu.performItemClick(menu.getChildAt(0), 0, 0));
	}

	@Test
	public void emptyWallAndFeedShowTheirTips() {
		Flow.signIn("me@example.com", "Me");
		Activity main = open();
		Flow.settle(1000);
		GridView grid = (GridView) wall(main, R.id.topic_layout).findViewById(R.id.topicGridView);
		until(() -> grid.getChildCount() > 2);
		// The third theme has no swears, so its list shows the empty tip.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		TopicItemActivity topic = Flow.next(TopicItemActivity.class);
		until(() -> Flow.texts(topic.getWindow().getDecorView()).contains(topic.getString(R.string.neweast_is_empty)));
		Activity newest = wall(main, R.id.newsest_layout);
		until(() -> Flow.texts(newest.getWindow().getDecorView()).contains(newest.getString(R.string.neweast_is_empty)));
		Activity hot = wall(main, R.id.hot_layout);
		until(() -> Flow.texts(hot.getWindow().getDecorView()).contains(hot.getString(R.string.hot_is_empty)));
		Flow.click(main, R.id.radio_friends_page);
		Activity friends = Flow.child(main);
		// The find-friends button exists only while the feed is empty, so the wait lasts until it
		// is inflated.
		until(() -> friends.findViewById(R.id.find_friends_btn) != null);
		Flow.click(friends, R.id.find_friends_btn);
		Flow.next(RecommendFriendsActivity.class);
	}

	@Test
	public void offlineWallOffersRefreshAndShowsTheCachedList() {
		String[] other = Flow.signIn("other@example.com", "Poster");
		swear(other[0], "cached swear", "0", "");
		Flow.signIn("me@example.com", "Me");
		Activity main = open();
		Flow.settle(1000);
		// The wall is opened only after the network is gone, so its first load fails.
		online(false);
		Activity topics = wall(main, R.id.topic_layout);
		until(() -> toasts().contains(topics.getString(R.string.network_is_not_connecting)));
		// The failed load leaves a refresh icon on screen.
		assertEquals(View.VISIBLE, topics.findViewById(R.id.refresh_image_view).getVisibility());
		online(true);
		// Back online, the icon loads the grid and hides itself.
		Flow.click(topics, R.id.refresh_image_view);
		GridView grid = (GridView) topics.findViewById(R.id.topicGridView);
		until(() -> grid.getChildCount() > 2);
		assertEquals(View.GONE, topics.findViewById(R.id.refresh_image_view).getVisibility());

		// the newest list, kept from the last visit, comes back without a network
		Activity newest = wall(main, R.id.newsest_layout);
		// Loading the newest list online stores it for later visits.
		until(() -> Flow.list(newest, R.id.newsest_swear_list).getChildCount() > 1);
		online(false);
		main.finish();
		// A fresh main screen, opened offline, must fall back on the stored list.
		Activity again = wall(open(), R.id.newsest_layout);
		ListView list = Flow.list(again, R.id.newsest_swear_list);
		until(() -> list.getChildCount() > 1);
		assertTrue(row(list, 1).contains("cached swear"));
	}

	@Test
	public void activitysEmptyTipGoesOnceItHasSwears() {
		String[] me = Flow.signIn("me@example.com", "Me");
		GridView grid = (GridView) wall(open(), R.id.topic_layout).findViewById(R.id.topicGridView);
		until(() -> grid.getChildCount() > 2);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ListView acts = Flow.list(Flow.next(ActivityListActivity.class), R.id.activity_list);
		until(() -> items(acts) > 0);
		((HeaderViewListAdapter) acts.getAdapter()).getWrappedAdapter().getView(0, null, acts).performClick();
		Activity info = Flow.next(ActivityInfoActivity.class);
		ListView list = Flow.list(info, R.id.pull_refresh_list);
		String empty = info.getString(R.string.activities_swear_is_empty);
		// The empty tip sits in a footer below the items, not among them.
		until(() -> list.getAdapter() != null && footers(list).contains(empty));
		drag(list, 100, 400);
		// A refresh shows a loading dialog, and it must be closed before the next step.
		Dialog loading = ShadowDialog.getLatestDialog();
		until(() -> !loading.isShowing());
		// A swear whose text carries a tag between # signs, so the activity's list picks it up on
		// the next refresh.
		swear(me[0], "#早起# up at six", "0", "");
		drag(list, 100, 400);
		until(() -> items(list) == 1);
		// With one swear listed, the empty footer is gone.
		assertFalse(footers(list).contains(empty));
	}

	// ---------------------------------------------------------------- helpers

	/** The texts of the rows below a list's items. */
	private static String footers(ListView list) {
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		StringBuilder sb = new StringBuilder();
		// Footers start after the headers and the wrapped items: one header, five items and one
		// footer give a count of 7, so only position 6 is read.
		for (int i = a.getHeadersCount() + a.getWrappedAdapter().getCount(); i < a.getCount(); i++) {
			sb.append(Flow.texts(a.getView(i, null, list)));
		}
		return sb.toString();
	}

	/** A swear of the user ssid (end "0" = forever, else epoch seconds), with pictures as JSON text: its id. */
	private static String swear(String ssid, String content, String end, String img) {
		// Arguments go in the server's order: the pictures fourth, the end time fifth; every other
		// field is left at its default.
		return ((JSONObject) Flow.call("Weibo-create", ssid, content, "0", img, end, "[]", "0", "", "0", "[]", "0"))
				.optString("weibo_id");
	}

	/** A small JPEG uploaded as the app uploads: its path on the image hosts. */
	private static String picture(String sdid) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File f = new File(app.getCacheDir(), "p.jpg");
		// A 40 by 30 RGB image, blank because nothing is drawn, written as JPEG; every call
		// overwrites the same file.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
		// Goes through the app's own upload call, so the returned path is one the app can show.
		String reply = ConnectionHelper.getInstance().httpUpload(app, "upload", sdid, f.getPath());
		return new JSONObject(reply).getJSONObject("data").getString("img");
	}

	/** Waits for a condition, letting the host's clock run so that views are laid out meanwhile. */
	private static void until(BooleanSupplier done) {
		Flow.await(() -> {
			// Each check first runs 20 ms of the main looper, so layout and posted callbacks move
			// forward between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return done.getAsBoolean();
		});
	}

	/** The launcher, for a user signed in by Flow.signIn: the main tabs. */
	private static Activity open() {
		Flow.launch();
		Flow.settle(3000);
		return Flow.next(MainGroupActivity.class);
	}

	/** Opens the Wall tab and one of its sub-tabs: the activity shown. */
	private static Activity wall(Activity main, int subTab) {
		Flow.click(main, R.id.radio_wall_page);
		// The Wall is a group whose child activity holds the sub-tabs, and each sub-tab is a child
		// again.
		Activity wall = Flow.child(main);
		Flow.click(wall, subTab);
		return Flow.child(wall);
	}


	/** The texts of the list's row at a position (0 is the pull header), "" when not shown. */
	private static String row(ListView list, int position) {
		// getChildAt counts visible rows only, so the first visible position is subtracted:
		// position 5 with position 3 at the top is child 2.
		return Flow.texts(list.getChildAt(position - list.getFirstVisiblePosition()));
	}

	/** The swears a list holds. */
	private static int items(ListView list) {
		// Unwraps the header adapter, so pull headers and tip footers are not counted.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The class the app started last. */
	private static String started() {
		// Takes the oldest started-activity intent not yet read.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	/** Scrolls to the end of the list and pulls up; waits for the next page. */
	private static void pullUp(ListView list) {
		int count = list.getAdapter().getCount();
		// Scrolling near the end brings the list's last rows into view, so the upward drag below
		// pulls for more.
		list.setSelection(count - 2);
		Flow.settle(500);
		// An upward drag from 300 to 50 pulls up for the next page.
		drag(list, 300, 50);
		// The wait lasts until the adapter has grown past the count taken before the drag.
		until(() -> list.getAdapter().getCount() > count);
		Flow.settle(500);
	}

	/** A finger drags the list's pull-to-refresh view from y1 to y2 and lets go. */
	private static void drag(ListView list, float y1, float y2) {
		View view = list;
		// The gesture goes to the enclosing pull-to-refresh view, so the list must sit inside one.
		while (!(view instanceof PullToRefreshListView)) {
			view = (View) view.getParent();
		}
		long t = SystemClock.uptimeMillis();
		// A down, three moves and an up; 100 to 400 gives 100, 130, 250, 400 and 400.
		float[] ys = { y1, y1 + (y2 - y1) / 10, (y1 + y2) / 2, y2, y2 };
		int[] acts = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			// Every event shares the down time t and a fixed x of 100.
			MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), acts[i], 100, ys[i], 0);
			view.dispatchTouchEvent(e);
			// Returns the event to the pool once it has been dispatched.
			e.recycle();
		}
		// Runs whatever the release posted, such as starting the refresh.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger taps the view. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same time and place make a tap, not a long press or a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(Activity page) {
		return Flow.text(page, R.id.top_center_text);
	}

	/** Picks a status in My page's title drop-down. */
	private static void status(Activity page, int name) {
		// Tapping the title opens the status drop-down as a popup window.
		Flow.click(page, R.id.center_layout);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View item = find(menu.getContentView(), page.getString(name));
		// The text may sit inside the clickable row, so the search climbs up to the first ancestor
		// with a click listener.
		while (!item.hasOnClickListeners()) {
			item = (View) item.getParent();
		}
		item.performClick();
	}

	private static View find(View v, String text) {
		// A depth-first search that returns the first TextView with exactly this text, or null
		// when none matches.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Every toast shown so far, one text per line. */
	private static String toasts() {
		StringBuilder sb = new StringBuilder();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// Toasts without a view contribute nothing.
			sb.append(t.getView() == null ? "" : Flow.texts(t.getView()));
		}
		return sb.toString();
	}

	/** Runs a save and checks its toast names a picture file now on the card. */
	private static void saved(Runnable save) {
		// The count taken before the save lets the wait notice the new toast.
		int before = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
		save.run();
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() > before);
		// The latest toast holds two lines: the success text, then the path of the saved file.
		String[] toast = Flow.toast().split("\n");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.save_succ), toast[0]);
		// The saved file lies under /bf/save/ and is not empty.
		assertTrue(toast[1], toast[1].contains("/bf/save/") && new File(toast[1]).length() > 0);
	}

	private static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) {
			// No active network reads as offline.
			shadowOf(cm).setActiveNetworkInfo(null);
		} else {
			// A connected Wi-Fi network, so the app sees itself as online again.
			shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
					android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
					android.net.NetworkInfo.State.CONNECTED));
		}
	}
}
