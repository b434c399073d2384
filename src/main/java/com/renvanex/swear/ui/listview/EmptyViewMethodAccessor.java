package com.renvanex.swear.ui.listview;

import android.view.View;

/**
 * Lets the pull-to-refresh wrapper reach the list's own setEmptyView, while the list's public
 * setEmptyView routes through the wrapper so the wrapper can keep track of the empty view.
 */
interface EmptyViewMethodAccessor {

	/** Calls the list's own setEmptyView, skipping the override that routes to the wrapper. */
	public void setEmptyViewInternal(View emptyView);
}
