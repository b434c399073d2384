package com.renvanex.swear;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import java.io.File;

import com.renvanex.swear.provider.SwearOpenHelper;
import com.renvanex.swear.server.Store;
import com.renvanex.swear.server.SwearServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host setup every test and run goes through: the server replacement on port 80 (stubs/hosts points
 * the app's host names here), emptied for each test, and the permissions a user grants at install.
 */
public class Host extends ExternalResource {
	@Override
	protected void before() {
		SwearServer.start(80);
		Store.reset();
		// the app keeps one database helper per process; each test is a fresh install
		ReflectionHelpers.setStaticField(SwearOpenHelper.class, "sHelper", null);
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.VIBRATE, Manifest.permission.POST_NOTIFICATIONS);
		// a device with its SD card in, where the app keeps photos (some screens name its mount point)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File("/mnt/sdcard").mkdirs();
	}
}
