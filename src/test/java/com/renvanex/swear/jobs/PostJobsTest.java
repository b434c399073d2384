package com.renvanex.swear.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.renvanex.swear.AddSwearActivity;
import com.renvanex.swear.Flow;
import com.renvanex.swear.Host;
import com.renvanex.swear.R;
import com.renvanex.swear.wheel.WheelView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** Posting a swear: from the main tabs' "+" through AddSwearActivity and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {
	@Rule
	public Host host = new Host();

	@Test
	public void postSwearWithFacePhotoDeadlineAndCheckIn() throws Exception {
		Activity main = Flow.main("poster@example.com", "Poster");
		Flow.click(main, R.id.radio_add_page);
		AddSwearActivity add = Flow.next(AddSwearActivity.class);
		// the user taps the text field (Robolectric keeps the activity's focus apart)
		View ed = add.findViewById(R.id.new_swear_edit);
		ed.requestFocus();
		shadowOf(add).setCurrentFocus(ed);
		Flow.type(add, R.id.new_swear_edit, "Run every morning");
		System.err.println("DBG count " + Flow.text(add, R.id.text_count_tips));
		Flow.click(add, R.id.express_image);
		PopupWindow faces = shadowOf(add.getApplication()).getLatestPopupWindow();
		System.err.println("DBG faces " + faces + " " + (faces == null ? "" : faces.isShowing()));
		GridView grid = faces.getContentView().findViewById(R.id.express_grid);
		grid.performItemClick(null, 0, 0);
		System.err.println("DBG text " + Flow.text(add, R.id.new_swear_edit));
		// photo from the gallery, on a phone with its SD card in
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Flow.click(add, R.id.add_image_view);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		File pic = new File(Environment.getExternalStorageDirectory(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		Flow.settle(2000);
		System.err.println("DBG pic " + pic.length() + " " + new File(Environment.getExternalStorageDirectory(), "bftemp.jpg").length() + " " + (org.robolectric.shadows.ShadowToast.getLatestToast() == null ? "-" : Flow.toast()));
		Flow.await(() -> add.findViewById(R.id.preview_image_view).getVisibility() == View.VISIBLE);
		// deadline: next year on the wheel
		Flow.click(add, R.id.end_time_layout);
		PopupWindow wheel = shadowOf(add.getApplication()).getLatestPopupWindow();
		((WheelView) wheel.getContentView().findViewById(R.id.date_year)).setCurrentItem(1);
		wheel.getContentView().findViewById(R.id.date_sure).performClick();
		System.err.println("DBG end " + Flow.text(add, R.id.end_time_text));
		// check-in mode: slide the switch to the right
		View slide = add.findViewById(R.id.execute_sliding_layout);
		long t = SystemClock.uptimeMillis();
		slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 70, 5, 0));
		Flow.settle(500);
		Flow.click(add, R.id.top_right_btn);
		System.err.println("DBG toast " + Flow.toast());
		Flow.await(add::isFinishing);
		JSONArray mine = (JSONArray) Flow.call("Weibo-get", com.renvanex.swear.comm.Preferences.getSessionId(add), "", "0", "", "0", "0");
		System.err.println("DBG mine " + mine);
		Flow.back(main, add);
		Flow.settle(2000);
		System.err.println("DBG list " + Flow.texts(Flow.child(main).getWindow().getDecorView()));
	}
}
