package com.renvanex.swear.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.renvanex.swear.Flow;
import com.renvanex.swear.Host;
import com.renvanex.swear.HotSwearActivity;
import com.renvanex.swear.NewestSwearActivity;
import com.renvanex.swear.R;
import com.renvanex.swear.ShowImageActivity;
import com.renvanex.swear.TopicItemActivity;
import com.renvanex.swear.TopicSwearActivity;
import com.renvanex.swear.comm.ConnectionHelper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The swear wall and browsing: theme walls, topic lists, newest and hot, the feed, my page, pictures. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
	@Rule
	public Host host = new Host();

	/** A public swear by the user ssid, with a picture path or "": its weibo_id. */
	private static String swear(String ssid, String content, String end, String img) {
		return ((JSONObject) Flow.call("Weibo-create", ssid, content, "0", img, end, "[]", "0", "", "0", "[]", "0")).optString("weibo_id");
	}

	/** The launcher, for a user signed in by Flow.signIn: the main tabs. */
	private static Activity open() {
		Flow.launch();
		Flow.settle(3000);
		return Flow.next(com.renvanex.swear.group.MainGroupActivity.class);
	}

	/** The Wall tab's sub-tab behind the given tab id. */
	private static Activity wall(Activity main, int subTab) {
		Flow.click(main, R.id.radio_wall_page);
		Activity wall = Flow.child(main);
		Flow.click(wall, subTab);
		return Flow.child(wall);
	}

	/** The rows a list shows, one text block per row. */
	private static String rows(ListView list) {
		return Flow.texts(list);
	}

	/** A finger drags the view from y1 to y2. */
	private static void drag(View v, float y1, float y2) {
		long t = SystemClock.uptimeMillis();
		float[] ys = { y1, y1 + (y2 - y1) / 10, (y1 + y2) / 2, y2, y2 };
		int[] acts = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), acts[i], 100, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void themeWallsOpenTheirSwears() {
		String[] other = Flow.signIn("other@example.com", "Runner");
		swear(other[0], "每天跑步五公里", "0", "");
		swear(other[0], "每天读书一小时", "0", "");
		Flow.signIn("me@example.com", "Me");
		Activity main = open();
		Activity topics = wall(main, R.id.topic_layout);
		assertTrue(topics instanceof TopicSwearActivity);
		GridView grid = (GridView) topics.findViewById(R.id.topicGridView);
		Flow.await(() -> grid.getAdapter() != null && grid.getChildCount() > 2);
		System.out.println("GRID: " + Flow.texts(grid));
		com.renvanex.swear.guide.ViewFlow flow = (com.renvanex.swear.guide.ViewFlow) topics.findViewById(R.id.viewflow);
		System.out.println("FLOW: " + flow.getAdapter().getCount() + " sel " + flow.getSelectedItemPosition());
		Flow.settle(5500);
		System.out.println("FLOW after: " + flow.getSelectedItemPosition());
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		TopicItemActivity list = Flow.next(TopicItemActivity.class);
		Flow.settle(1000);
		System.out.println("LIST: " + Flow.texts(list.getWindow().getDecorView()));
	}

	@Test
	public void newestPagesAndRefreshes() {
		String[] other = Flow.signIn("other@example.com", "Poster");
		for (int i = 1; i <= 20; i++) {
			swear(other[0], "swear " + i, "0", "");
		}
		Flow.signIn("me@example.com", "Me");
		Activity main = open();
		Activity newest = wall(main, R.id.newsest_layout);
		assertTrue(newest instanceof NewestSwearActivity);
		com.renvanex.swear.ui.listview.PullToRefreshListView ptr = (com.renvanex.swear.ui.listview.PullToRefreshListView) newest.findViewById(R.id.newsest_swear_list);
		ListView list = ptr.getRefreshableView();
		Flow.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		System.out.println("NEWEST count " + list.getAdapter().getCount() + " first " + list.getFirstVisiblePosition() + " last " + list.getLastVisiblePosition() + " h " + list.getHeight() + " total " + org.robolectric.util.ReflectionHelpers.getField(newest, "total"));
		swear(other[0], "swear 21", "0", "");
		drag(ptr, 100, 400);
		Flow.settle(1000);
		System.out.println("NEWEST after refresh " + list.getAdapter().getCount() + " first " + ((com.renvanex.swear.comm.SwearItem) list.getAdapter().getItem(1)).content);
		list.setSelection(list.getAdapter().getCount() - 2);
		Flow.settle(1000);
		System.out.println("NEWEST first " + list.getFirstVisiblePosition() + " last " + list.getLastVisiblePosition() + " page " + org.robolectric.util.ReflectionHelpers.getField(newest, "page"));
		drag(ptr, 300, 50);
		System.out.println("NEWEST after drag state " + org.robolectric.util.ReflectionHelpers.callInstanceMethod(ptr, "getState") + " page " + org.robolectric.util.ReflectionHelpers.getField(newest, "page"));
		Flow.settle(1000);
		System.out.println("NEWEST count after pull up " + list.getAdapter().getCount()+ " state " + org.robolectric.util.ReflectionHelpers.callInstanceMethod(ptr, "getState") + " last " + ((com.renvanex.swear.comm.SwearItem) list.getAdapter().getItem(21)).content);
	}

	@Test
	public void hotShowsMostDiscussedFirst() {
		String[] other = Flow.signIn("other@example.com", "Poster");
		String quiet = swear(other[0], "quiet swear", "0", "");
		String loud = swear(other[0], "loud swear", "0", "");
		swear(other[0], "newest swear", "0", "");
		Flow.call("Comment-addPC", other[0], other[1], loud, "go!");
		Flow.signIn("me@example.com", "Me");
		Activity main = open();
		Activity hot = wall(main, R.id.hot_layout);
		assertTrue(hot instanceof HotSwearActivity);
		ListView list = ((com.renvanex.swear.ui.listview.PullToRefreshListView) hot.findViewById(R.id.hot_swear_list)).getRefreshableView();
		Flow.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		System.out.println("HOT: " + rows(list));
	}

	@Test
	public void pictureSavesFromList() throws Exception {
		String[] other = Flow.signIn("other@example.com", "Poster");
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
		JSONObject up = new JSONObject(ConnectionHelper.getInstance().httpUpload(RuntimeEnvironment.getApplication(), "upload", other[1], f.getPath()));
		System.out.println("UP: " + up);
		String img = up.getJSONObject("data").getString("img");
		swear(other[0], "with picture", "0", "[\"" + img + "\"]");
		Flow.signIn("me@example.com", "Me");
		Activity main = open();
		Activity newest = wall(main, R.id.newsest_layout);
		ListView list = ((com.renvanex.swear.ui.listview.PullToRefreshListView) newest.findViewById(R.id.newsest_swear_list)).getRefreshableView();
		Flow.await(() -> list.getAdapter() != null && list.getChildCount() > 1);
		View row = list.getChildAt(1);
		Flow.click((Activity) null == null ? newest : null, 0 == 0 ? R.id.wall_image_view : 0);
		ShowImageActivity show = Flow.next(ShowImageActivity.class);
		Flow.settle(2000);
		System.out.println("SHOW: " + show.getIntent().getExtras());
		android.widget.Gallery g = (android.widget.Gallery) show.findViewById(R.id.show_iamge);
		System.out.println("SHOW gallery children " + g.getChildCount() + " w " + g.getWidth());
		System.out.println("SHOW cached file " + new com.androidquery.AQuery(show).getCachedFile("http://pic.app.example/img/1.jpg"));
		System.out.println("SHOW cached " + com.renvanex.swear.image.download.ImageUtility.getCachedImage(show, "http://pic.app.example/img/1.jpg", 0, false));
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Flow.click(show, R.id.save_btn);
		System.out.println("TOAST: " + Flow.toast());
	}

	@Test
	public void proofPictureSavesFromBrowser() throws Exception {
		String[] other = Flow.signIn("other@example.com", "Poster");
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
		JSONObject up = new JSONObject(ConnectionHelper.getInstance().httpUpload(RuntimeEnvironment.getApplication(), "upload", other[1], f.getPath()));
		String img = up.getJSONObject("data").getString("img");
		String id = swear(other[0], "with proof", "0", "");
		Flow.call("Weibo-addimg", other[0], "tzmy proof", "[\"" + img + "\"]", id, "");
		Flow.signIn("me@example.com", "Me");
		Activity main = open();
		Activity newest = wall(main, R.id.newsest_layout);
		ListView list = ((com.renvanex.swear.ui.listview.PullToRefreshListView) newest.findViewById(R.id.newsest_swear_list)).getRefreshableView();
		Flow.await(() -> list.getAdapter() != null && list.getChildCount() > 1);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity details = Flow.next(com.renvanex.swear.SwearDetailsActivity.class);
		GridView grid = (GridView) details.findViewById(R.id.prove_image_grid);
		Flow.await(() -> grid.getChildCount() > 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity browser = Flow.next(com.renvanex.swear.ImageBroswerActivity.class);
		Flow.settle(2000);
		System.out.println("BROWSER: " + Flow.texts(browser.getWindow().getDecorView()));
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Flow.click(browser, R.id.top_right_btn);
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		d.getListView().performItemClick(d.getListView().getChildAt(0), 0, 0);
		System.out.println("BTOAST: " + Flow.toast());
	}

	@Test
	public void friendsFeedShowsFollowedSwears() {
		String[] other = Flow.signIn("other@example.com", "Friend");
		String[] me = Flow.signIn("me@example.com", "Me");
		Flow.call("Relation-add", me[0], other[1], "1");
		swear(other[0], "friend swear", "0", "");
		Activity main = open();
		Flow.click(main, R.id.radio_friends_page);
		Activity friends = Flow.child(main);
		ListView list = ((com.renvanex.swear.ui.listview.PullToRefreshListView) friends.findViewById(R.id.friends_swear_list)).getRefreshableView();
		Flow.await(() -> list.getAdapter() != null && list.getChildCount() > 1);
		System.out.println("FEED: " + Flow.texts(friends.getWindow().getDecorView()));
		Flow.click(friends, R.id.top_right_btn);
		System.out.println("FEED next: " + Flow.next(com.renvanex.swear.FriendsListActivity.class));
	}

	@Test
	public void friendsFeedEmpty() {
		Activity main = Flow.main("me@example.com", "Me");
		Flow.click(main, R.id.radio_friends_page);
		Activity friends = Flow.child(main);
		Flow.settle(1500);
		System.out.println("FEED empty: " + Flow.texts(friends.getWindow().getDecorView()));
		Flow.click(friends, R.id.find_friends_btn);
		System.out.println("FEED next: " + Flow.next(com.renvanex.swear.RecommendFriendsActivity.class));
	}

	@Test
	public void mySwearsByStatus() {
		String[] me = Flow.signIn("me@example.com", "Me");
		swear(me[0], "ongoing one", "0", "");
		swear(me[0], "expired one", "1", "");
		String kept = swear(me[0], "kept one", "0", "");
		Flow.call("Weibo-finish", me[0], kept, "1");
		Activity main = open();
		Activity page = Flow.child(main);
		Flow.settle(1500);
		System.out.println("MY: " + Flow.texts(page.getWindow().getDecorView()));
		Flow.click(page, R.id.center_layout);
		android.widget.PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		System.out.println("MY pop: " + Flow.texts(pop.getContentView()));
		clickText(pop.getContentView(), page.getString(R.string.progressing_str));
		Flow.settle(1500);
		System.out.println("MY progressing: " + Flow.texts(page.getWindow().getDecorView()));
		Flow.click(page, R.id.center_layout);
		clickText(pop.getContentView(), page.getString(R.string.failure_str));
		Flow.settle(1500);
		System.out.println("MY failed: " + Flow.texts(page.getWindow().getDecorView()));
	}

	@Test
	public void supervisedSwears() throws Exception {
		String[] other = Flow.signIn("other@example.com", "Owner");
		String[] me = Flow.signIn("me@example.com", "Me");
		Activity main = open();
		Activity page = Flow.child(main);
		Flow.settle(1500);
		View slip = page.findViewById(R.id.main_myslipswitch);
		tap(slip);
		Flow.settle(1500);
		System.out.println("SUP empty: " + Flow.texts(page.getWindow().getDecorView()));
		Flow.click(page, R.id.sup_desc);
		System.out.println("SUP dialog: " + Flow.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		String id = ((JSONObject) Flow.call("Weibo-create", other[0], "watch me", "0", "", "0", "[\"" + me[1] + "\"]", "0", "", "0", "[]", "0")).optString("weibo_id");
		org.json.JSONArray msgs = ((JSONObject) Flow.call("Msg-getList", me[0], "1", "20")).getJSONArray("rows");
		Flow.call("Msg-setStatus", me[0], "11", msgs.getJSONObject(0).optString("msg_id"));
		tap(slip);
		Flow.settle(1000);
		tap(slip);
		Flow.settle(1500);
		System.out.println("SUP list: " + Flow.texts(page.getWindow().getDecorView()));
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickText(View root, String text) {
		if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) {
			View v = root;
			while (!v.hasOnClickListeners()) {
				v = (View) v.getParent();
			}
			v.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} else if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				clickText(((android.view.ViewGroup) root).getChildAt(i), text);
			}
		}
	}
}
