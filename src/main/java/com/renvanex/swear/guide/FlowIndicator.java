package com.renvanex.swear.guide;

import android.view.View;

/**
 * Shows which page of a ViewFlow is on screen; the ViewFlow keeps it told.
 */
public interface FlowIndicator {

	/** The flow this indicator follows. */
	public void setViewFlow(ViewFlow view);

	/** The flow has scrolled; h is its horizontal scroll position in px. */
	public void onScrolled(int h, int v, int oldh, int oldv);

	/** The flow has settled on the page at position. */
	public void onSwitched(View view, int position);
}
