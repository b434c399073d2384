/*
 * Holds a shared integer result code, -1, that signals an error result.
 */
package com.renvanex.swear.comm;

public class CommDataCode
{
	public static final int RESULT_ERROR_CODE = -1;
}
