package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Baidu location SDK's LocationClient, a location device. It reports the position
 * that the System properties location.lat and location.lng give (degrees; defaults below) to the
 * registered listeners on the main thread: once after start(), and again on each requestLocation()
 * while started. Stopping drops a fix not yet delivered.
 */
public class LocationClient {
	public static final double DEFAULT_LAT = 39.9087;
	public static final double DEFAULT_LNG = 116.3975;

	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;
	/** A fix is posted and not yet delivered. */
	private boolean mPending;

	private final Runnable mDeliver = new Runnable() {
		@Override
		public void run() {
			mPending = false;
			if (!mStarted) {
				return;
			}
			BDLocation location = new BDLocation(setting("location.lat", DEFAULT_LAT),
					setting("location.lng", DEFAULT_LNG));
			// a listener may unregister itself while it is told
			for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners)) {
				l.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void start() {
		if (!mStarted) {
			mStarted = true;
			post();
		}
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mDeliver);
		mPending = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	/** Asks for a fix: 0 when one is on its way, 1 when the client is not started. */
	public int requestLocation() {
		if (!mStarted) {
			return 1;
		}
		post();
		return 0;
	}

	private void post() {
		if (!mPending) {
			mPending = true;
			mHandler.post(mDeliver);
		}
	}

	private static double setting(String name, double def) {
		String value = System.getProperty(name);
		if (value != null) {
			try {
				return Double.parseDouble(value.trim());
			} catch (NumberFormatException e) {
				// an unreadable setting falls back to the default
			}
		}
		return def;
	}
}
