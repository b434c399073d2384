package com.renvanex.swear.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose interception of touches can be switched off, so that a horizontal pager
 * inside it keeps a sideways drag.
 */
public class MyScrollView extends ScrollView {
	private boolean mInterceptScroll = true;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** false leaves every touch to the children; true scrolls as a ScrollView does. */
	public void setInterceptScroll(boolean intercept) {
		mInterceptScroll = intercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mInterceptScroll) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
