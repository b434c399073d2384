/*
 * Returns the screen density factor from the application context's display metrics, keeping the
 * metrics in a static field.
 */
package com.renvanex.swear.comm;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {

	private static DisplayMetrics dm;
    private static float dmDensityDpi = 0;
    private static float scale = 0;

	public static final float getDensity(Context context) {
		dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources().getDisplayMetrics();
		return dm.density;		
	}
}
