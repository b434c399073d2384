/*
 * Plain holder of one calendar cell's date text, flag and times.
 */
package com.renvanex.swear.comm;

import java.util.Date;

public class CalendarCell {
	public String date;
	public int flag;
	public long endDate;
	public Date mDate;
}
