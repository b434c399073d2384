/*
 * Row types for list adapters; each ordinal identifies one row layout.
 */
package com.renvanex.swear.comm;

/**
 * @Description 列表的设计枚举
 *
 */
public enum ListRowEnum {
	
	LISTFIRSTROW,LISTSECONDROW

}
