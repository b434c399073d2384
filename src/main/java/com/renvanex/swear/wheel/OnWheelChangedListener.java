package com.renvanex.swear.wheel;

/**
 * Told each time a wheel's current item changes, by a drag, a fling or setCurrentItem.
 */
public interface OnWheelChangedListener {

	/**
	 * @param wheel the wheel that moved
	 * @param oldValue the item index before the change
	 * @param newValue the item index now current
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
