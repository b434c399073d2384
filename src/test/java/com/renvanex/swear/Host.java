package com.renvanex.swear;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import java.io.File;

import com.renvanex.swear.comm.AnimCommon;
import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.provider.SwearOpenHelper;
import com.renvanex.swear.server.Store;
import com.renvanex.swear.server.SwearServer;
import com.renvanex.swear.ui.BroswerAdapter;
import com.renvanex.swear.ui.ShowImageAdapter;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host setup every test and run goes through: the server replacement on port 80 (stubs/hosts points
 * the app's host names here), emptied for each test, the app started as a new process, and the permissions
 * a user grants at install.
 */
public class Host extends ExternalResource {
	@Override
	protected void before() {
		SwearServer.start(80);
		Store.reset();
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.VIBRATE, Manifest.permission.POST_NOTIFICATIONS);
		// a device with its SD card in, where the app keeps photos (some screens name its mount point)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File("/mnt/sdcard").mkdirs();
	}

	/**
	 * Drops what the app keeps in static fields between screens (its database helper, its one
	 * ConnectionHelper, CommParam's values), as a new process of the app starts without them.
	 */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(SwearOpenHelper.class, "sHelper", null);
		ReflectionHelpers.setStaticField(ConnectionHelper.class, "connHelper", null);
		ReflectionHelpers.setStaticField(ConnectionHelper.class, "mClient", null);
		CommParam.Account = CommParam.chatUsid = "";
		CommParam.Score = CommParam.Else_Earn_Score = CommParam.Login_Earn_Score = CommParam.Register_Earn_Score = 0;
		AnimCommon.set(0, 0);
		ShowImageAdapter.mImageShowing = BroswerAdapter.mImageShowing = false;
	}
}
