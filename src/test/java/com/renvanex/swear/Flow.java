package com.renvanex.swear;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.server.SwearServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a user would: from the launcher, through the screens it starts, typing and clicking. */
public final class Flow {
	private Flow() {
	}

	/**
	 * Runs the main looper until done holds; background requests reach the server meanwhile. Counts real
	 * sleeps, since the host's clocks stand still between looper steps.
	 */
	public static void await(BooleanSupplier done) {
		for (int waited = 0; ; waited += 10) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (waited > 15000) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Waits until the screens shown have loaded: no request in flight or begun for a while and the main
	 * looper idle, as a user would before touching a screen that is still loading.
	 */
	public static void quiet() {
		int seen = -1;
		for (int still = 0, waited = 0; still < 20; waited += 10) {
			shadowOf(Looper.getMainLooper()).idle();
			int begun = SwearServer.BEGUN.get();
			still = begun == seen && begun == SwearServer.ENDED.get() ? still + 1 : 0;
			seen = begun;
			if (waited > 15000) {
				fail("still loading");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets posted work and requests in flight finish, moving the host's clock on by as much. */
	public static void settle(long millis) {
		for (long waited = 0; waited < millis; waited += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Calls the server as the app's AsyncTasks do, through ConnectionHelper; returns the whole answer. */
	public static JSONObject reply(String method, String sid, String... params) {
		String result = ConnectionHelper.getInstance().httpRequest(RuntimeEnvironment.getApplication(), method, sid, params);
		assertNotNull(method, result);
		try {
			return new JSONObject(result);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls the server as the app does and returns the answer's data, which must be a success. */
	public static Object call(String method, String sid, String... params) {
		JSONObject reply = reply(method, sid, params);
		assertTrue(method + ": " + reply, reply.optInt("code", -1) == 0);
		return reply.opt("data");
	}

	/**
	 * Registers a user with a nickname on the server and stores its login as LoginActivity does, past the
	 * first-run guide, so the launcher opens the main tabs. Returns {ssid, sdid}.
	 */
	public static String[] signIn(String email, String nick) {
		Context c = RuntimeEnvironment.getApplication();
		String[] u = user(email, nick);
		Preferences.setHasShowGuide(c, true);
		Preferences.saveLoginInfo(c, u[0], u[1], email, "secret1");
		Preferences.saveUserInfo(c, nick, "1", "");
		return u;
	}

	/** Registers another user with a nickname on the server only (nothing stored on the device); returns {ssid, sdid}. */
	public static String[] user(String email, String nick) {
		JSONObject reg = (JSONObject) call("User-reg", "", email, "secret1");
		call("User-updateBasic", reg.optString("ssid"), nick, "1");
		return new String[] {reg.optString("ssid"), reg.optString("sdid")};
	}

	/** Launches the app signed in and returns the main tabs. */
	public static Activity main(String email, String nick) {
		signIn(email, nick);
		Activity splash = launch();
		settle(3000);
		Activity main = next(com.renvanex.swear.group.MainGroupActivity.class);
		quiet();
		return main;
	}

	/** Starts the launcher activity the manifest names. */
	public static Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		assertNotNull("no launcher", info);
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		return start(main);
	}

	/** Creates, starts and resumes the activity an intent names. */
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity the app started (waiting for it), opened as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> expected) {
		Intent[] found = new Intent[1];
		await(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertTrue("started " + found[0].getComponent(), found[0].getComponent().getClassName().equals(expected.getName()));
		return (T) start(found[0]);
	}

	/**
	 * Returns from a finished activity to the one that started it for a result, as the system would: the
	 * caller, covered meanwhile, gets the result and is resumed.
	 */
	public static void back(Activity caller, Activity done) {
		assertTrue("still open", done.isFinishing());
		android.app.Instrumentation in = org.robolectric.util.ReflectionHelpers.getField(caller, "mInstrumentation");
		in.callActivityOnPause(caller);
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		in.callActivityOnResume(caller);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An activity comes to the front again after another screen (not asked for a result) covered it. */
	public static void resume(Activity a) {
		android.app.Instrumentation in = org.robolectric.util.ReflectionHelpers.getField(a, "mInstrumentation");
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list inside a pull-to-refresh list view. */
	public static android.widget.ListView list(Activity a, int id) {
		return ((com.renvanex.swear.ui.listview.PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The activity a group hosts now. */
	public static Activity child(Activity group) {
		return ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for a toast and returns its text. */
	public static String toast() {
		await(() -> ShadowToast.getLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		if (text == null) {
			View v = ShadowToast.getLatestToast().getView();
			text = v instanceof TextView ? ((TextView) v).getText().toString() : Flow.texts(v);
		}
		return text;
	}

	/** The row a list shows holding the text (waiting for it). */
	public static View row(android.widget.ListView list, String text) {
		View[] found = new View[1];
		await(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (texts(list.getChildAt(i)).contains(text)) {
					found[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Every text shown under a view, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
