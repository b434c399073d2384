package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's analytics SDK (MobclickAgent). Nothing is collected or sent: every call is
 * accepted and does nothing.
 */
public class MobclickAgent {

	private MobclickAgent() {
	}

	/** Turns on error reporting for the app. */
	public static void onError(Context context) {
	}

	/** A screen's session starts. */
	public static void onResume(Context context) {
	}

	/** A screen's session ends. */
	public static void onPause(Context context) {
	}

	/** Counts one event. */
	public static void onEvent(Context context, String eventId) {
	}

	/** Starts timing an event. */
	public static void onEventBegin(Context context, String eventId) {
	}

	/** Ends timing an event. */
	public static void onEventEnd(Context context, String eventId) {
	}
}
