package com.renvanex.swear.wheel;

/**
 * The items a WheelView shows, one text per position.
 */
public interface WheelAdapter {

	/** Number of items on the wheel. */
	public int getItemsCount();

	/** Text of the item at index, or null when index is out of range. */
	public String getItem(int index);
}
