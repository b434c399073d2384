/*
 * Formats an int with at least two digits: 5 gives "05".
 */
package com.renvanex.swear.comm;

import java.text.DecimalFormat;

public class NumberHelper {

	public static String LeftPad_Tow_Zero(int str)
	{
	    DecimalFormat df=new DecimalFormat("00");
	    return df.format(str);
	}
}
