package com.androidquery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.androidquery.callback.BitmapAjaxCallback;

/**
 * Stand-in for android-query's AQuery: takes the place of the 0.25.9 jar's own AQuery and hands
 * everything on to the jar's AbstractAQuery. It adds the two image(...) overloads the app calls
 * that no android-query release has: a rounded image, and a preset bitmap together with a callback.
 * Each constructor calls reset(): 0.25.9 leaves its request policy null until then, so the first
 * image(...) on a new jar AQuery fails with a NullPointerException.
 */
public class AQuery extends AbstractAQuery<AQuery> {

	public AQuery(Activity act) {
		super(act);
		reset();
	}

	/** Also the constructor AbstractAQuery.create(View) looks up by reflection. */
	public AQuery(View root) {
		super(root);
		reset();
	}

	public AQuery(Context context) {
		super(context);
		reset();
	}

	/**
	 * Loads url into the current ImageView like image(url, memCache, fileCache, targetWidth,
	 * fallbackId, preset, animId, ratio), with the corners rounded by round pixels (0 = square).
	 */
	public AQuery image(String url, boolean memCache, boolean fileCache, int targetWidth, int fallbackId,
			Bitmap preset, int animId, float ratio, int round) {
		return image(url, memCache, fileCache, targetWidth, fallbackId, preset, animId, ratio, round, null);
	}

	/**
	 * Loads url into the current ImageView through callback, showing preset (may be null) while
	 * the image is fetched.
	 */
	public AQuery image(String url, boolean memCache, boolean fileCache, int targetWidth, int fallbackId,
			Bitmap preset, BitmapAjaxCallback callback) {
		callback.preset(preset);
		return image(url, memCache, fileCache, targetWidth, fallbackId, callback);
	}
}
