package com.renvanex.swear.image.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.File;

/**
 * Full-size pictures through the AQuery caches (memory and files).
 */
public class ImageUtility {

	/**
	 * The picture already fetched from url, or null. memCache true looks in the memory cache
	 * first and decodes a cached file down to targetWidth (0 = full size); false reads the cached
	 * file only, at full size when targetWidth is 0, and may run off the main thread.
	 */
	public static Bitmap getCachedImage(Context context, String url, int targetWidth, boolean memCache) {
		if (url == null || url.length() == 0) {
			return null;
		}
		AQuery aq = new AQuery(context);
		if (memCache) {
			return aq.getCachedImage(url, targetWidth);
		}
		File file = aq.getCachedFile(url);
		if (file == null) {
			return null;
		}
		if (targetWidth > 0) {
			return BitmapAjaxCallback.getResizedImage(file.getAbsolutePath(), null, targetWidth, true, 0);
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Fetches url for imageView, cached in memory and, when fileCache is set, in a file,
	 * decoded down to targetWidth (0 = full size). The progress view shows while it loads;
	 * callback then gets the bitmap, null when the fetch failed, and puts it in the view.
	 * fallbackId (0 = none) is the picture shown on failure.
	 */
	public static void loadImage(ImageView imageView, String url, int targetWidth, int fallbackId,
			BitmapAjaxCallback callback, boolean fileCache, View progress) {
		AQuery aq = new AQuery(imageView.getContext());
		aq.id(imageView).progress(progress).image(url, true, fileCache, targetWidth, fallbackId, callback);
	}
}
