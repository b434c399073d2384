package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's LocationClientOption: how a LocationClient locates. The
 * stand-in client keeps it but reports the same position either way.
 */
public class LocationClientOption {
	private boolean mOpenGps;

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}
}
