package com.renvanex.swear.ui;

/**
 * One entry of a QuickAction menu: an id handed back on click and a title. A sticky item leaves
 * the menu open when clicked.
 */
public class ActionItem {
	private int mActionId;
	private String mTitle;
	private boolean mSticky;

	public ActionItem(int actionId, String title) {
		mActionId = actionId;
		mTitle = title;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setSticky(boolean sticky) {
		mSticky = sticky;
	}

	public boolean isSticky() {
		return mSticky;
	}
}
