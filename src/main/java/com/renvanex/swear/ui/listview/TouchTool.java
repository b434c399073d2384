package com.renvanex.swear.ui.listview;

/**
 * Maps a finger's vertical travel to a banner bottom edge between a start and an end point: the
 * banner follows the finger at half its speed and stays within the two points.
 */
public class TouchTool {

	private final int startY;
	private final int endY;

	public TouchTool(int startX, int startY, int endX, int endY) {
		this.startY = startY;
		this.endY = endY;
	}

	/**
	 * Returns the bottom edge for a finger that moved dy pixels since touch-down. For example, with
	 * start 450 and end 650 a drag of 100 gives 500, and a drag of 600 stops at 650.
	 */
	public int getScrollY(float dy) {
		int y = (int) (startY + dy / 2);
		if (y < startY) {
			return startY;
		}
		if (y > endY) {
			return endY;
		}
		return y;
	}
}
