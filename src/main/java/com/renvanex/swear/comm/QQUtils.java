/*
 * Static entry point that receives share parameters in a Bundle; its body is empty.
 */
package com.renvanex.swear.comm;

import android.os.Bundle;

public class QQUtils {

	public static void shareToQQ(Bundle params) {
	}
}
