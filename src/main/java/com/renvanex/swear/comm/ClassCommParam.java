/*
 * Holds request name strings for gift calls; both constants share one value.
 */
package com.renvanex.swear.comm;

public class ClassCommParam {

	/********* Gift Parma *************/
	public static final String GET_ALL_GIFT = "Gift-getGifts";

	public static final String GET_GIFTS = "Gift-getGifts";
}
