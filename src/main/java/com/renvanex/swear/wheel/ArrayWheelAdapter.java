package com.renvanex.swear.wheel;

/**
 * The items of an array, each shown through its toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	private T[] mItems;

	public ArrayWheelAdapter(T[] items) {
		mItems = items;
	}

	@Override
	public int getItemsCount() {
		return mItems.length;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= mItems.length) {
			return null;
		}
		return mItems[index].toString();
	}
}
