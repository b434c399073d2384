/*
 * Plain holder of a title, an icon and the Intent to launch for one crop choice.
 */
package com.renvanex.swear.comm;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * 裁剪要传入的参数bean类
 *
 */
public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;

}
