/*
 * Holds image ids, thumbnail ids, timestamps and orientations as separate arrays.
 */
package com.renvanex.swear.ui.image;

public class ImageList {
	public long[] ids;// 图片id
	public long[] thumbids;// 缩略图id
	public long[] timestamp;
	public int[] orientation;
}
