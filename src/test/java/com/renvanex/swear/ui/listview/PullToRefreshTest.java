/*
 * Tests PullToRefreshListView in BOTH mode with a three-item list inside a bare Activity. Before
 * each test, setUp wires a listener that records each callback's direction and calls
 * setRefreshing() again, like the screens do. drag() sends one touch gesture through
 * dispatchTouchEvent and then runs the main looper for a second, so state and scroll can be read
 * right after it. The tests cover the pull threshold, the refresh state cycle, pulling up, and the
 * header row's offset on list positions.
 */
package com.renvanex.swear.ui.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.swear.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pull-to-refresh rules the list screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {
	@Rule
	public final Host host = new Host();

	private PullToRefreshListView ptr;
	/**
	 * Records callback order; JUnit builds a new test instance per test, so each test starts with
	 * it empty.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ptr = new PullToRefreshListView(activity, null);
		ptr.setMode(PullToRefreshBase.Mode.BOTH);
		// Like the screens, each callback calls setRefreshing(), which must not call back again.
		ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				calls.add("down");
				ptr.setRefreshing();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				calls.add("up");
				ptr.setRefreshing();
			}
		});
		ptr.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		activity.setContentView(ptr);
		// Runs pending main-thread work so the list is laid out before any touch arrives.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pullDownPastThresholdRefreshesAndCompletes() {
		// A pull shorter than the header only springs back.
		drag(100, 130, 170);
		assertEquals(0, calls.size());
		assertEquals(PullToRefreshBase.PULL_TO_REFRESH, ptr.getState());

		// A 300 px pull (100 to 400) passes the threshold: one "down" callback fires and the view
		// enters REFRESHING.
		drag(100, 130, 400);
		assertEquals("[down]", calls.toString());
		assertEquals(PullToRefreshBase.REFRESHING, ptr.getState());
		// Calling setRefreshing() while already refreshing must not call the listener again, so
		// the count stays 1.
		ptr.setRefreshing();
		assertEquals(1, calls.size());

		ptr.onRefreshComplete();
		assertEquals(PullToRefreshBase.PULL_TO_REFRESH, ptr.getState());
		// After completion the header springs back; one second of looper time lets the scroll
		// return to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, ptr.getScrollY());
		// Completing again, when idle, changes nothing.
		ptr.onRefreshComplete();
		assertEquals(PullToRefreshBase.PULL_TO_REFRESH, ptr.getState());
	}

	@Test
	public void pullUpPastThresholdCallsOnPullUpToRefresh() {
		// The mirror of the pull down: the finger moves up 300 px, so the pull-up callback fires
		// and the current mode records that direction.
		drag(400, 370, 100);
		assertEquals("[up]", calls.toString());
		assertEquals(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH, ptr.getCurrentMode());
		ptr.onRefreshComplete();
		assertEquals(PullToRefreshBase.PULL_TO_REFRESH, ptr.getState());
	}

	@Test
	public void listPositionsAreOffsetByTheHeaderRow() {
		ListView list = ptr.getRefreshableView();
		// The refreshable ListView carries one header row, so data index 0 ("a") sits at list
		// position 1 and at child 1.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals("a", list.getItemAtPosition(1));
		assertEquals("a", ((TextView) list.getChildAt(1)).getText().toString());

		final int[] clicked = { -1 };
		ptr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicked[0] = position;
			}
		});
		// The listener set through ptr gets the raw list position, header included, not the data
		// index.
		assertTrue(list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2)));
		assertEquals(2, clicked[0]); // "b", data index 1
	}

	/** A finger put down at y, moved past the touch slop to y2, then to y3, and lifted. */
	private void drag(float y, float y2, float y3) {
		// Every event shares one down time so they form one gesture; each one is stamped with the
		// current uptime.
		long t = SystemClock.uptimeMillis();
		send(t, MotionEvent.ACTION_DOWN, y);
		// The first move of 30 px in both tests gets past the touch slop; the midpoint step then
		// gives the pull an intermediate position before y3.
		send(t, MotionEvent.ACTION_MOVE, y2);
		send(t, MotionEvent.ACTION_MOVE, (y2 + y3) / 2);
		send(t, MotionEvent.ACTION_MOVE, y3);
		send(t, MotionEvent.ACTION_UP, y3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void send(long downTime, int action, float y) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 100, y, 0);
		ptr.dispatchTouchEvent(event);
		// Each event goes back to the MotionEvent pool once it has been dispatched.
		event.recycle();
	}
}
