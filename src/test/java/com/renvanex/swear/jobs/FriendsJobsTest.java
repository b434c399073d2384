/*
 * Tests gifts, following, blacklisting, search, nearby users and third-party friend lists through
 * the app's screens. Each test creates other users on the server with Flow.user, signs in with
 * Flow.main, and sets relations with Flow.call before moving through the app. The navigation
 * helpers build on each other: recommend goes through friendsList, and giftsOf starts from a page
 * opened by pageOf or loaded. Each waits for the screen's toast field to be null before going on.
 * row() scrolls a list so a position is laid out; tap and the row checks rely on it. An @After
 * hook clears the position properties that nearby() sets.
 */
package com.renvanex.swear.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import com.renvanex.swear.FriendInfoActivity;
import com.renvanex.swear.Flow;
import com.renvanex.swear.FriendsListActivity;
import com.renvanex.swear.GiftDetailsActivity;
import com.renvanex.swear.HelpActivity;
import com.renvanex.swear.Host;
import com.renvanex.swear.NearByActivity;
import com.renvanex.swear.OtherLoginActivity;
import com.renvanex.swear.R;
import com.renvanex.swear.RecommendFriendsActivity;
import com.renvanex.swear.SearchActivity;
import com.renvanex.swear.SwearDetailsActivity;
import com.renvanex.swear.TalentActivity;
import com.renvanex.swear.ThirdFriendsListActivity;
import com.renvanex.swear.UserBlackListActivity;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.ui.listview.PullToRefreshViewWithScroller;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Gift and friends jobs, from the launcher through the screens a user takes. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {
	@Rule
	public Host host = new Host();

	/**
	 * The application context, used for preferences and for resolving strings.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** The location stand-in back at its default position. */
	@After
	public void defaultPosition() {
		// These are JVM-wide system properties, so they are cleared after every test; a position
		// set in one test would otherwise carry into the next.
		System.clearProperty("location.lat");
		System.clearProperty("location.lng");
	}


	private static String swear(String[] u, String text) {
		// Creates a swear for user u with fixed arguments and "Buy dinner" as its punishment, and
		// returns the new weibo_id.
		return ((JSONObject) Flow.call("Weibo-create", u[0], text, "0", "[]", "0", "[]", "0", "Buy dinner", "0", "[]", "0"))
				.optString("weibo_id");
	}

	private String sid() {
		// Read fresh each time from the saved preferences, so it holds the signed-in session only
		// after Flow.main.
		return Preferences.getSessionId(app);
	}

	/** What the server lists for me: "" following, "4" blacklist. */
	private String listed(String method, String type) {
		// Page 1 of up to 50 entries, with an empty second argument. The reply becomes a string so
		// tests can check it with contains.
		return Flow.call(method, sid(), "", "1", "50", type).toString();
	}

	private String s(int id) {
		return app.getString(id);
	}

	/** Friends tab, then its top-right button: my following list, loaded. */
	private static FriendsListActivity friendsList(Activity main) {
		Flow.click(main, R.id.radio_friends_page);
		// the tab's own feed loads first
		Flow.quiet();
		// The top-right button belongs to the tab's child activity, not to the main group.
		Flow.click(Flow.child(main), R.id.top_right_btn);
		FriendsListActivity list = Flow.next(FriendsListActivity.class);
		// A null toast field is taken as the list having finished loading.
		Flow.await(() -> list.toast == null);
		return list;
	}

	/** The friends list's "add" button: recommended users. */
	private static RecommendFriendsActivity recommend(Activity main) {
		Flow.click(friendsList(main), R.id.find_relation_btn);
		RecommendFriendsActivity rec = Flow.next(RecommendFriendsActivity.class);
		Flow.await(() -> rec.toast == null);
		return rec;
	}

	/** The row a list shows at position (header rows counted), scrolled to. */
	private static View row(AdapterView<?> lv, int position) {
		// Waits until the adapter holds the position, then scrolls so its row is laid out.
		Flow.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > position);
		lv.setSelection(position);
		Flow.settle(100);
		// Child indexes count from the first visible row: position 5 with row 3 first visible is
		// child 2.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private static void tap(AdapterView<?> lv, int position) {
		// Passes the row view, position and id, as a real tap would.
		lv.performItemClick(row(lv, position), position, lv.getItemIdAtPosition(position));
		Flow.settle(50);
	}

	private static String all(Activity a) {
		// Settles first, so text set by callbacks shows in the window's texts.
		Flow.settle(100);
		return Flow.texts(a.getWindow().getDecorView());
	}

	/** Taps the quick-action entry showing text. */
	private static void pick(View root, String text) {
		// Searches the tree depth first and clicks every TextView with exactly that text, not only
		// the first.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			root.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				pick(((ViewGroup) root).getChildAt(i), text);
			}
		}
	}

	private static void chooseList(FriendsListActivity list, int name) {
		Flow.click(list, R.id.top_center_text);
		// Clicking the title opens a popup; the entry is looked for in the newest popup's content.
		pick(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), list.getString(name));
		Flow.await(() -> list.toast == null);
	}

	/** A user's page from my following list. */
	private static FriendInfoActivity pageOf(Activity main) {
		tap((ListView) friendsList(main).findViewById(R.id.friends_list), 0);
		return loaded(Flow.next(FriendInfoActivity.class));
	}

	/** A user's page once the profile and swears came. */
	private static FriendInfoActivity loaded(FriendInfoActivity info) {
		// The score text filling in marks the profile as loaded.
		Flow.await(() -> !Flow.text(info, R.id.scrore_text).isEmpty());
		return info;
	}

	/**
	 * Kept in a field so sendingAGiftCostsItsScore can resume the swear screen after leaving the
	 * gift screen.
	 */
	private SwearDetailsActivity details;

	/** The first swear on a user's page, then its gift area. */
	private GiftDetailsActivity giftsOf(FriendInfoActivity info) {
		ListView lv = ((PullToRefreshViewWithScroller) info.findViewById(R.id.friend_swear_list)).getRefreshableView();
		// The first position after the header rows is the user's first swear.
		tap(lv, lv.getHeaderViewsCount());
		details = Flow.next(SwearDetailsActivity.class);
		// Waits for the swear screen to load before using its gift area.
		Flow.await(() -> details.toast == null);
		Flow.click(details, R.id.gift_layout_id);
		GiftDetailsActivity gifts = Flow.next(GiftDetailsActivity.class);
		GridView grid = (GridView) gifts.findViewById(R.id.details_gift_grid);
		// The grid's adapter appears once the gift list request has returned.
		Flow.await(() -> grid.getAdapter() != null);
		return gifts;
	}

	/** Taps a gift in the bottom grid and confirms. */
	private static void send(GiftDetailsActivity gifts, int position) {
		GridView grid = (GridView) gifts.findViewById(R.id.details_gift_grid);
		tap(grid, position);
		// Confirms the gift dialog, then waits for the send request to answer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.settle(500);
	}

	private static void resume(Activity a) {
		Instrumentation i = new Instrumentation();
		// A pause then a resume runs onResume again, which reloads the screen.
		i.callActivityOnPause(a);
		i.callActivityOnResume(a);
	}

	/** Signs in on the server's stand-in site page as name; returns the address it redirects to. */
	private static String signInPage(String url, String name) throws Exception {
		// The name is added as one more query parameter, so url must already carry a query string.
		HttpURLConnection c = (HttpURLConnection) new URL(url + "&name=" + name).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	@Test
	public void giftListShowsWhoSentWhat() {
		String[] bob = Flow.user("bob@example.com", "Bob"), carol = Flow.user("carol@example.com", "Carol");
		Flow.call("Gift-add", carol[0], swear(bob, "Run every morning"), bob[1], "1");
		Activity main = Flow.main("me@example.com", "Me");
		// Following the swear's owner makes him row 0 of my following list, which pageOf opens.
		Flow.call("Relation-add", sid(), bob[1], "1");
		GiftDetailsActivity gifts = giftsOf(pageOf(main));
		String shown = all(gifts);
		// The window text starts with the back button and the gift list title, then lists the
		// sender and the gift.
		assertTrue(shown, shown.startsWith("Back\n" + s(R.string.gift_list_title) + "\n")
				&& shown.contains("Carol\n") && shown.contains(s(R.string.send_flower)));
	}

	@Test
	public void sendingAGiftCostsItsScore() {
		String[] bob = Flow.user("bob@example.com", "Bob");
		swear(bob, "Run every morning");
		Activity main = Flow.main("me@example.com", "Me");
		Flow.call("Relation-add", sid(), bob[1], "1");
		GiftDetailsActivity gifts = giftsOf(pageOf(main));
		// Before sending, the gift list shows its empty text.
		assertTrue(all(gifts).contains(s(R.string.gift_list_empty)));
		send(gifts, 2); // 加油棒, 10 points of my 10
		// My name in the list marks the gift as sent.
		Flow.await(() -> all(gifts).contains("Me\n"));
		assertTrue(all(gifts).contains(String.format(s(R.string.send_gift), "加油棒")));
		JSONObject me = (JSONObject) Flow.call("User-getBasic", sid(), Preferences.getSdid(app));
		// My score is 0 after the send.
		assertEquals(0, me.optInt("score"));
		// The swear's owner sees one gift in total on the server.
		JSONObject given = (JSONObject) Flow.call("Gift-get", bob[0], gifts.getIntent().getStringExtra("swear_id"), "1", "20");
		assertEquals(1, given.optInt("total"));
		Flow.click(gifts, R.id.top_left_btn); // back on the swear, its gift count follows
		// Resuming the swear screen by hand lets its gift count reload.
		resume(details);
		Flow.await(() -> Flow.text(details, R.id.details_gift_text).equals(s(R.string.gift_str) + "(1)"));
	}

	// 41: the server's refusals
	@Test
	public void giftRefusalsShowTheirMessages() {
		String[] bob = Flow.user("bob@example.com", "Bob");
		String w = swear(bob, "Run every morning");
		Activity main = Flow.main("me@example.com", "Me");
		Flow.call("Relation-add", sid(), bob[1], "1");
		GiftDetailsActivity gifts = giftsOf(pageOf(main));
		send(gifts, 3); // 奖杯 costs 30, I have 10
		// The newest dialog after the refused send carries the server's message.
		AlertDialog short_ = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(short_).getMessage().toString().startsWith("Not enough score"));
		// The negative button opens help, with the "show" extra set to 3.
		short_.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(3, Flow.next(HelpActivity.class).getIntent().getIntExtra("show", 0));
		// Five gifts of type 1 are sent straight to the server for the same swear; after them the
		// grid's gift at position 0 meets today_free_gift_is_over.
		for (int i = 0; i < 5; i++) {
			Flow.call("Gift-add", sid(), w, bob[1], "1");
		}
		send(gifts, 0);
		assertEquals(s(R.string.today_free_gift_is_over), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void usersPageShowsProfileAndSwears() {
		String[] bob = Flow.user("bob@example.com", "Bob");
		swear(bob, "Run every morning");
		Activity main = Flow.main("me@example.com", "Me");
		Flow.call("Relation-add", sid(), bob[1], "1");
		FriendInfoActivity info = pageOf(main);
		// Waits for the swear list as well, not only the profile.
		Flow.await(() -> all(info).contains("Run every morning"));
		assertEquals("Bob", Flow.text(info, R.id.user_nick_name));
		assertEquals("15", Flow.text(info, R.id.scrore_text)); // 10 for joining, 5 for the swear
		assertEquals(s(R.string.cancel_attention), Flow.text(info, R.id.user_attention_btn));
		// The message button shows for a followed user; blocking hides it.
		assertEquals(View.VISIBLE, info.findViewById(R.id.msg_btn).getVisibility());
	}

	@Test
	public void followAndUnfollowFromAUsersPage() {
		Flow.user("bob@example.com", "Bob");
		Activity main = Flow.main("me@example.com", "Me");
		RecommendFriendsActivity rec = recommend(main);
		// Position 1 is the first recommended user after the header.
		tap((ListView) rec.findViewById(R.id.recommend_friends_list), 1);
		FriendInfoActivity info = loaded(Flow.next(FriendInfoActivity.class));
		Flow.click(info, R.id.user_attention_btn);
		assertEquals(s(R.string.add_attention_succ), Flow.toast());
		assertEquals(s(R.string.cancel_attention), Flow.text(info, R.id.user_attention_btn));
		assertTrue(listed("Relation-getAList", "").contains("\"Bob\""));
		// The local following count follows the server's.
		assertEquals(1, Preferences.getGzNums(app));
		// Resetting the toasts makes the next Flow.toast the unfollow's.
		ShadowToast.reset();
		Flow.click(info, R.id.user_attention_btn);
		assertEquals(s(R.string.cancle_attention_succ), Flow.toast());
		assertEquals(s(R.string.add_attention), Flow.text(info, R.id.user_attention_btn));
		assertFalse(listed("Relation-getAList", "").contains("\"Bob\""));
	}

	@Test
	public void blockAndUnblockFromAUsersPage() {
		String[] bob = Flow.user("bob@example.com", "Bob");
		Activity main = Flow.main("me@example.com", "Me");
		Flow.call("Relation-add", sid(), bob[1], "1");
		FriendInfoActivity info = pageOf(main);
		Flow.click(info, R.id.top_right_btn);
		// Selecting the menu item brings up a confirm dialog, which becomes the newest one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // to_black
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s(R.string.sure_to_add_black), shadowOf(sure).getTitle());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(s(R.string.to_blacklist_success), Flow.toast());
		assertEquals(s(R.string.remove_blacklist), Flow.text(info, R.id.user_attention_btn));
		assertEquals(View.GONE, info.findViewById(R.id.msg_btn).getVisibility());
		assertTrue(listed("Relation-getAList", "4").contains("\"Bob\""));
		// Blocking a user also removes him from my following list.
		assertFalse(listed("Relation-getAList", "").contains("\"Bob\""));
		ShadowToast.reset();
		Flow.click(info, R.id.top_right_btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // remove_blacklist
		assertEquals(s(R.string.remove_blacklist_success), Flow.toast());
		assertEquals(s(R.string.add_attention), Flow.text(info, R.id.user_attention_btn));
		assertFalse(listed("Relation-getAList", "4").contains("\"Bob\""));
	}

	@Test
	public void blacklistListsAndRemovesBlockedUsers() {
		String[] bob = Flow.user("bob@example.com", "Bob"), carol = Flow.user("carol@example.com", "Carol");
		Activity main = Flow.main("me@example.com", "Me");
		// Both users are blocked on the server with relation type "4".
		Flow.call("Relation-add", sid(), bob[1], "4");
		Flow.call("Relation-add", sid(), carol[1], "4");
		Flow.click(main, R.id.radio_more);
		Flow.click(Flow.child(main), R.id.user_blacklist_layout);
		UserBlackListActivity black = Flow.next(UserBlackListActivity.class);
		ListView lv = (ListView) black.findViewById(R.id.black_list);
		// Which user is at position 1 is not fixed, so the checks below work with whichever one is
		// left.
		row(lv, 1).findViewById(R.id.remove_black).performClick();
		assertEquals(s(R.string.remove_blacklist_success), Flow.toast());
		String shown = all(black);
		// Exactly one of the two names remains.
		assertTrue(shown, shown.contains("Bob\n") != shown.contains("Carol\n"));
		String left = shown.contains("Bob\n") ? "Bob" : "Carol";
		String blocked = listed("Relation-getAList", "4");
		// The server's blacklist now holds only the name still shown.
		assertTrue(blocked, blocked.contains(left) && blocked.contains("\"total_rows\":1"));
		tap(lv, 0); // the page of the one left, and back to the blacklist
		FriendInfoActivity info = loaded(Flow.next(FriendInfoActivity.class));
		assertEquals(s(R.string.remove_blacklist), Flow.text(info, R.id.user_attention_btn));
		Flow.click(info, R.id.top_left_btn);
		// Going back opens a new blacklist screen, which is looked up again.
		UserBlackListActivity again = Flow.next(UserBlackListActivity.class);
		Flow.await(() -> all(again).contains(left + "\n"));
	}

	@Test
	public void followingFansAndMutualLists() {
		String[] bob = Flow.user("bob@example.com", "Bob"), carol = Flow.user("carol@example.com", "Carol");
		Activity main = Flow.main("me@example.com", "Me");
		String me = Preferences.getSdid(app);
		Flow.call("Relation-add", sid(), bob[1], "1");
		Flow.call("Relation-add", bob[0], me, "1");
		Flow.call("Relation-add", carol[0], me, "1");
		FriendsListActivity list = friendsList(main);
		// The title and the first row are joined so one assertion checks the count and the name.
		assertEquals(s(R.string.attention) + "(1)\nBob", Flow.text(list, R.id.top_center_text) + "\n" + Flow.texts(list.findViewById(R.id.friends_list)).split("\n")[0]);
		chooseList(list, R.string.fans);
		String fans = all(list);
		assertTrue(fans, fans.contains(s(R.string.fans) + "(2)") && fans.contains("Bob\n") && fans.contains("Carol\n"));
		Flow.type(list, R.id.friends_edit, "Carol"); // the local nickname filter, the name typed as shown
		Flow.settle(100);
		String filtered = Flow.texts(list.findViewById(R.id.friends_list));
		assertTrue(filtered, filtered.contains("Carol\n") && !filtered.contains("Bob\n"));
		// Clearing the filter first keeps it from hiding rows in the next list.
		Flow.type(list, R.id.friends_edit, "");
		chooseList(list, R.string.ab_attention);
		String mutual = all(list);
		assertTrue(mutual, mutual.contains(s(R.string.ab_attention) + "(1)") && mutual.contains("Bob\n") && !mutual.contains("Carol\n"));
		// Unfollowing on the server empties the mutual list once the screen is resumed and
		// reloaded.
		Flow.call("Relation-del", sid(), bob[1], "1");
		resume(list);
		Flow.await(() -> list.toast == null);
		String none = all(list);
		assertTrue(none, none.contains(s(R.string.ab_attention_empty)) && !none.contains("Bob\n"));
	}

	@Test
	public void recommendedUsersAreFollowedFromTheirRows() {
		String[] bob = Flow.user("bob@example.com", "Bob"), carol = Flow.user("carol@example.com", "Carol");
		Activity main = Flow.main("me@example.com", "Me");
		// Following this user first keeps her out of the recommendations.
		Flow.call("Relation-add", sid(), carol[1], "1");
		RecommendFriendsActivity rec = recommend(main);
		ListView lv = (ListView) rec.findViewById(R.id.recommend_friends_list);
		String shown = Flow.texts(row(lv, 1));
		assertEquals("Bob\n" + s(R.string.attention) + "\n", shown);
		assertEquals(2, lv.getCount()); // the header and Bob: Carol is followed already
		// Following from the row itself changes the row's button to had_attention.
		row(lv, 1).findViewById(R.id.relation_btn).performClick();
		Flow.await(() -> Flow.texts(row(lv, 1)).contains(s(R.string.had_attention)));
		assertTrue(listed("Relation-getAList", "").contains("\"Bob\""));
	}

	// 47: the talent rankings lead to users to follow too
	@Test
	public void talentRankingLeadsToAUserToFollow() {
		String[] keeper = Flow.user("keeper@example.com", "Keeper");
		// This user's swear is created and finished on the server, so he has a place in the
		// rankings.
		Flow.call("Weibo-finish", keeper[0], swear(keeper, "No sweets"), "1");
		Activity main = Flow.main("me@example.com", "Me");
		Flow.click(main, R.id.radio_wall_page);
		// The wall page is nested two levels of child activities deep.
		AdapterView<?> grid = (AdapterView<?>) Flow.child(Flow.child(main)).findViewById(R.id.topicGridView);
		// Waits for more than two topics before tapping the first.
		Flow.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 2);
		grid.performItemClick(null, 0, 0);
		TalentActivity talent = Flow.next(TalentActivity.class);
		tap((ListView) talent.findViewById(R.id.ranking_list), 1); // after my own rank
		FriendInfoActivity info = loaded(Flow.next(FriendInfoActivity.class));
		assertEquals("Keeper", Flow.text(info, R.id.user_nick_name));
		Flow.click(info, R.id.user_attention_btn);
		assertEquals(s(R.string.add_attention_succ), Flow.toast());
		assertTrue(listed("Relation-getAList", "").contains("\"Keeper\""));
	}

	@Test
	public void searchFindsUsersByNickname() {
		Flow.user("bobby@example.com", "Bobby");
		Flow.user("bob@example.com", "Bob");
		Flow.user("ann@example.com", "Ann");
		Activity main = Flow.main("me@example.com", "Me");
		RecommendFriendsActivity rec = recommend(main);
		Flow.type(rec, R.id.find_friends_edit, "bob");
		Flow.click(rec, R.id.search_btn);
		SearchActivity search = Flow.next(SearchActivity.class);
		ListView lv = (ListView) search.findViewById(R.id.search_list);
		// Matches are case-insensitive: "bob" finds both users whose names start with Bob.
		Flow.await(() -> lv.getAdapter().getCount() == 3); // two and the footer
		assertEquals("Bob\n" + s(R.string.add_attention) + "\n", Flow.texts(row(lv, 0))); // the exact match first
		assertEquals("Bobby\n" + s(R.string.add_attention) + "\n", Flow.texts(row(lv, 1)));
		assertEquals(s(R.string.no_more_data) + "\n", Flow.texts(row(lv, 2)));
		row(lv, 1).findViewById(R.id.relation_btn).performClick();
		Flow.await(() -> Flow.texts(row(lv, 1)).contains(s(R.string.had_attention)));
		assertTrue(listed("Relation-getAList", "").contains("\"Bobby\""));
		Flow.type(search, R.id.search_friends_edit, "ann"); // its own search box
		Flow.click(search, R.id.search_btn);
		Flow.await(() -> Flow.texts(row(lv, 0)).startsWith("Ann\n"));
	}

	// 48 and 43: what the search refuses, and a follow the server refuses
	@Test
	public void searchAndFollowRefusals() {
		String[] bob = Flow.user("bob@example.com", "Bob");
		Activity main = Flow.main("me@example.com", "Me");
		Flow.call("Relation-add", bob[0], Preferences.getSdid(app), "4"); // Bob blocks me
		RecommendFriendsActivity rec = recommend(main);
		// With nothing typed, the search is refused with a toast and no search screen opens.
		Flow.click(rec, R.id.search_btn);
		assertEquals(s(R.string.search_key_is_empty), Flow.toast());
		Flow.type(rec, R.id.find_friends_edit, "nobody");
		Flow.click(rec, R.id.search_btn);
		SearchActivity search = Flow.next(SearchActivity.class);
		// The empty-result toast comes after the request, so it is awaited.
		Flow.await(() -> s(R.string.search_result_is_empty).equals(Flow.toast()));
		ShadowToast.reset();
		Flow.type(search, R.id.search_friends_edit, "");
		Flow.click(search, R.id.search_btn);
		assertEquals(s(R.string.search_key_is_empty), Flow.toast());
		ShadowToast.reset();
		Flow.type(search, R.id.search_friends_edit, "bob");
		Flow.click(search, R.id.search_btn);
		ListView lv = (ListView) search.findViewById(R.id.search_list);
		Flow.await(() -> Flow.texts(row(lv, 0)).startsWith("Bob\n"));
		row(lv, 0).findViewById(R.id.relation_btn).performClick();
		// The server's refusal text is shown as is, and no follow is recorded.
		assertEquals("This user does not accept you as a follower", Flow.toast());
		assertFalse(listed("Relation-getAList", "").contains("\"Bob\""));
	}

	/** The nearby screen from the recommendations, at a position. */
	private static NearByActivity nearby(Activity main, String lat, String lng) {
		// The position is set through these system properties before the screen opens;
		// defaultPosition clears them after each test.
		System.setProperty("location.lat", lat);
		System.setProperty("location.lng", lng);
		RecommendFriendsActivity rec = recommend(main);
		rec.findViewById(R.id.nearby_layout).performClick();
		return Flow.next(NearByActivity.class);
	}

	@Test
	public void nearbyListsUsersByDistance() {
		String[] bob = Flow.user("bob@example.com", "Bob"), ann = Flow.user("ann@example.com", "Ann");
		// Positions lie due north and south of mine, at 31.2300: a gap of 0.0013 degrees of
		// latitude is about 145 m and 0.0060 about 667 m, at roughly 111 km per degree, so the
		// closer user is listed first.
		Flow.call("User-setPos", bob[0], "31.2313", "121.4700");
		Flow.call("User-setPos", ann[0], "31.2240", "121.4700");
		Activity main = Flow.main("me@example.com", "Me");
		NearByActivity near = nearby(main, "31.2300", "121.4700");
		ListView lv = ((com.renvanex.swear.ui.listview.PullToRefreshListView) near.findViewById(R.id.nearby_friends_list)).getRefreshableView();
		Flow.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 2);
		assertTrue(Flow.texts(row(lv, 1)), Flow.texts(row(lv, 1)).startsWith("Bob\n145.0m\n"));
		assertTrue(Flow.texts(row(lv, 2)), Flow.texts(row(lv, 2)).startsWith("Ann\n667.0m\n"));
		// Following from the nearby row turns its button to had_attention.
		row(lv, 2).findViewById(R.id.nearby_relation_btn).performClick();
		Flow.await(() -> Flow.texts(row(lv, 2)).contains(s(R.string.had_attention)));
		assertTrue(listed("Relation-getAList", "").contains("\"Ann\""));
	}

	// 49: no position
	@Test
	public void nearbyWithoutAPositionSaysSo() {
		Activity main = Flow.main("me@example.com", "Me");
		// A position of 0,0 is treated as no position, which brings get_location_error.
		nearby(main, "0", "0");
		assertEquals(s(R.string.get_location_error), Flow.toast());
	}

	@Test
	public void stealthHidesMeFromNearbySearch() {
		String[] bob = Flow.user("bob@example.com", "Bob");
		Flow.call("User-setPos", bob[0], "31.2313", "121.4700");
		Activity main = Flow.main("me@example.com", "Me");
		NearByActivity near = nearby(main, "31.2300", "121.4700");
		// Waits until the loading toast is gone before opening the stealth dialog.
		Flow.await(() -> near.toast == null || !near.toast.isShowing());
		// The other user's nearby search around his own position, read again after stealth is
		// turned on.
		java.util.function.Supplier<String> bobSees = () -> Flow.call("Search-userLot", bob[0], "31.2313", "121.4700", "1", "20", "0", "0").toString();
		assertTrue(bobSees.get().contains("\"Me\""));
		Flow.click(near, R.id.top_right_btn);
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.near_by_check).performClick(); // don't ask again
		ask.findViewById(R.id.ok_btn).performClick();
		assertEquals(s(R.string.stealth_succ), Flow.toast());
		assertTrue(near.isFinishing());
		assertFalse(bobSees.get().contains("\"Me\""));
		// The ticked box is stored in preferences.
		assertTrue(Preferences.getShowNearByDialog(app));
	}

	@Test
	public void snsFriendsAreFollowedAndInvited() throws Exception {
		String[] bob = Flow.user("bob@example.com", "Bob");
		// Links a third-party account to the second user, signed in on the site page under the
		// name given.
		signInPage((String) Flow.call("Sns-getAuthUrl", bob[0], "sina", "shiyou-uri://"), "bobweibo");
		// A session of "" links an account to no app user; it is listed for invites rather than
		// for following.
		signInPage((String) Flow.call("Sns-getAuthUrl", "", "sina", "shiyou-uri://"), "zed");
		Activity main = Flow.main("me@example.com", "Me");
		recommend(main).findViewById(R.id.sina_layout).performClick(); // not linked yet: the site's page first
		OtherLoginActivity web = Flow.next(OtherLoginActivity.class);
		WebView view = (WebView) web.findViewById(R.id.mywebview);
		// Handing the redirect address to the web view client, as if the page had navigated to it,
		// completes the link.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, signInPage(web.getIntent().getStringExtra("url"), "meweibo"));
		ThirdFriendsListActivity third = Flow.next(ThirdFriendsListActivity.class);
		ListView lv = (ListView) third.findViewById(R.id.third_friends_list);
		// The linked user is row 0 and offers a follow button.
		assertTrue(Flow.texts(row(lv, 0)).startsWith("Bob\n" + s(R.string.attention)));
		Flow.type(third, R.id.friends_edit, "Bob"); // the name filter, the name typed as shown
		assertTrue(Flow.texts(row(lv, 0)).startsWith("Bob\n"));
		Flow.type(third, R.id.friends_edit, "");
		ShadowToast.reset();
		row(lv, 0).findViewById(R.id.relation_btn).performClick();
		assertEquals(s(R.string.add_attention_succ), Flow.toast());
		assertTrue(listed("Relation-getAList", "").contains("\"Bob\""));
		// Switches the list into invite mode, where tapping a row selects it.
		Flow.click(third, R.id.invite_friends_btn);
		tap(lv, 0);
		// The invite button counts the rows selected.
		assertEquals(s(R.string.invite_to_swear) + "(1)", Flow.text(third, R.id.invite_more_btn));
		ShadowToast.reset();
		Flow.click(third, R.id.invite_more_btn);
		assertEquals(s(R.string.send_invite_success), Flow.toast());
		// After the invite, row 0 shows the account not linked to any app user.
		assertTrue(Flow.texts(row(lv, 0)).startsWith("zed\n"));
	}

	// 51: at most ten at a time
	@Test
	public void inviteTakesAtMostTen() throws Exception {
		Activity main = Flow.main("me@example.com", "Me");
		// Links my own account first, so the recommendations open the friends list at once.
		signInPage((String) Flow.call("Sns-getAuthUrl", sid(), "sina", "shiyou-uri://"), "meweibo");
		// Eleven accounts that belong to no app user.
		for (int i = 0; i < 11; i++) {
			signInPage((String) Flow.call("Sns-getAuthUrl", "", "sina", "shiyou-uri://"), "friend" + i);
		}
		recommend(main).findViewById(R.id.sina_layout).performClick(); // linked: the list at once
		ThirdFriendsListActivity third = Flow.next(ThirdFriendsListActivity.class);
		Flow.await(() -> third.toast == null);
		Flow.click(third, R.id.invite_friends_btn);
		ListView lv = (ListView) third.findViewById(R.id.third_friends_list);
		// Taps eleven rows; the eleventh is refused with invite_max_nums.
		for (int i = 0; i < 11; i++) {
			tap(lv, i);
		}
		assertEquals(s(R.string.invite_max_nums), Flow.toast());
		// The count stays at 10.
		assertEquals(s(R.string.invite_to_swear) + "(10)", Flow.text(third, R.id.invite_more_btn));
	}
}
