package com.renvanex.swear.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.renvanex.swear.Flow;
import com.renvanex.swear.Host;
import com.renvanex.swear.R;
import com.renvanex.swear.TopicItemActivity;
import com.renvanex.swear.TopicSwearActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The swear wall and browsing: theme walls, topic lists, newest and hot, the feed, my page, pictures. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
	@Rule
	public Host host = new Host();

	/** Another user posts a public swear: {ssid, sdid, weibo_id}. */
	private static String[] post(String email, String nick, String content) {
		String[] u = Flow.signIn(email, nick);
		String id = ((org.json.JSONObject) Flow.call("Weibo-create", u[0], content, "0", "", "0", "[]", "0", "", "0", "[]", "0")).optString("weibo_id");
		return new String[] {u[0], u[1], id};
	}

	@Test
	public void themeWallsOpenTheirSwears() {
		post("other@example.com", "Runner", "每天跑步五公里");
		Activity main = Flow.main("me@example.com", "Me");
		Flow.click(main, R.id.radio_wall_page);
		Activity wall = Flow.child(main);
		Activity topics = Flow.child(wall);
		assertTrue(topics instanceof TopicSwearActivity);
		GridView grid = (GridView) topics.findViewById(R.id.topicGridView);
		Flow.await(() -> grid.getAdapter() != null && grid.getChildCount() > 2);
		System.out.println("GRID: " + Flow.texts(grid));
		System.out.println("WALL: " + Flow.texts(wall.getWindow().getDecorView()));
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		TopicItemActivity list = Flow.next(TopicItemActivity.class);
		Flow.settle(1000);
		System.out.println("LIST: " + Flow.texts(list.getWindow().getDecorView()));
	}
}
