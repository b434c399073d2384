/*
 * Drives the app's start through the Flow helpers under the Host rule, which applies to each test.
 * One test builds the main screen for a signed-in user and checks that the My page tab is checked
 * and that its activity is embedded as the first child of main_layout_group, showing the user's
 * nickname. The other launches the first screen, taps its ignore button and expects LoginActivity
 * next, with the guide recorded as shown.
 */
package com.renvanex.swear.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.renvanex.swear.Flow;
import com.renvanex.swear.Host;
import com.renvanex.swear.LoginActivity;
import com.renvanex.swear.MyPageActivity;
import com.renvanex.swear.R;
import com.renvanex.swear.SwearApplication;
import com.renvanex.swear.comm.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: a fresh install goes through the guide to the login screen; the launcher routes a
 * signed-in user to the main tabs with My page hosted.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	@Rule
	public Host host = new Host();

	@Test
	public void signedInUserOpensMyPageTab() {
		Activity main = Flow.main("start@example.com", "Starter");
		Flow.settle(1000);
		Activity page = Flow.child(main);
		assertTrue(page instanceof MyPageActivity);
		assertTrue(((RadioButton) main.findViewById(R.id.radio_my_page)).isChecked());
		// The same decor view sitting inside main_layout_group proves the page is hosted in the
		// tab area rather than shown on its own.
		assertSame(page.getWindow().getDecorView(), ((ViewGroup) main.findViewById(R.id.main_layout_group)).getChildAt(0));
		assertEquals("Starter", Flow.text(page, R.id.user_nick_name));
	}

	@Test
	public void freshInstallSkipsGuideToLogin() {
		Activity splash = Flow.launch();
		assertTrue(splash.getApplication() instanceof SwearApplication);
		Flow.settle(2000);
		// After 2000 the close button reads as the ignore label, so tapping it leaves the guide
		// early.
		assertEquals(splash.getString(R.string.ignore_btn), Flow.text(splash, R.id.close));
		Flow.click(splash, R.id.close);
		Flow.next(LoginActivity.class);
		assertTrue(splash.isFinishing());
		assertTrue(Preferences.getHasShowGuide(splash));
	}
}
