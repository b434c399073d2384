package com.renvanex.swear.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.renvanex.swear.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel that spins through an adapter's items; the middle row is the current item.
 * Dragging, flinging or tapping a row turns it, optionally round and round (cyclic).
 */
public class WheelView extends View {
	/** Rows shown at once. */
	private static final int VISIBLE_ITEMS = 7;
	/** Extra pixels in each row besides twice the text size. */
	private static final int ITEM_OFFSET = 5;
	private static final int VALUE_TEXT_COLOR = 0xFF111111;
	private static final int ITEMS_TEXT_COLOR = 0xFF8A8A8A;
	private static final int SCROLL_DURATION = 300;

	/** Text size in px for wheels built from now on; set before the layout is inflated. */
	private static int sTextSize = 24;

	private final int mTextSize;
	private final TextPaint mItemsPaint;
	private final TextPaint mValuePaint;
	private final Drawable mCenterDrawable;
	private final GestureDetector mGestureDetector;
	private final Scroller mScroller;
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

	private WheelAdapter mAdapter;
	private int mCurrentItem = 0;
	private boolean mCyclic = false;
	/** How far the rows are pulled from their resting place, in px; positive is downwards. */
	private int mOffset = 0;
	private int mLastScrollY;
	/** A finger is on the wheel. */
	private boolean mTouching;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextSize = sTextSize;
		mItemsPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mItemsPaint.setTextSize(mTextSize);
		mItemsPaint.setColor(ITEMS_TEXT_COLOR);
		mItemsPaint.setTextAlign(Paint.Align.CENTER);
		mValuePaint = new TextPaint(mItemsPaint);
		mValuePaint.setColor(VALUE_TEXT_COLOR);
		mValuePaint.setFakeBoldText(true);
		setBackgroundResource(R.drawable.wheel_bg);
		mCenterDrawable = context.getResources().getDrawable(R.drawable.wheel_val);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		mGestureDetector = new GestureDetector(context, mGestureListener);
		mGestureDetector.setIsLongpressEnabled(false);
	}

	/** Text size in px for the wheels inflated after this call. */
	public static void setTextSize(int px) {
		sTextSize = px;
	}

	/** Shows the adapter's items; the current index is kept, the caller clamps it if needed. */
	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		invalidate();
		requestLayout();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Makes index the current item and tells the listeners. Out of range, a cyclic wheel wraps
	 * the index round and any other wheel ignores it.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!mCyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	/** A cyclic wheel goes on from the last item to the first and back. */
	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private int getItemHeight() {
		return 2 * mTextSize + ITEM_OFFSET;
	}

	/** Text at index, wrapped round on a cyclic wheel; null where there is no item. */
	private String getItemText(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return null;
		}
		if (mCyclic) {
			index = ((index % count) + count) % count;
		} else if (index < 0 || index >= count) {
			return null;
		}
		return mAdapter.getItem(index);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = 0;
		int count = getItemsCount();
		for (int i = 0; i < count; i++) {
			String text = mAdapter.getItem(i);
			if (text != null) {
				textWidth = Math.max(textWidth, mValuePaint.measureText(text));
			}
		}
		int width = (int) Math.ceil(textWidth) + 2 * mTextSize + getPaddingLeft() + getPaddingRight();
		int height = VISIBLE_ITEMS * getItemHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		int top = getPaddingTop();
		int centerY = top + (getHeight() - top - getPaddingBottom()) / 2;
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = getItemText(mCurrentItem + i);
			if (text == null) {
				continue;
			}
			TextPaint paint = i == 0 ? mValuePaint : mItemsPaint;
			float rowCenter = centerY + i * itemHeight + mOffset;
			float baseline = rowCenter - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(text, centerX, baseline, paint);
		}
		mCenterDrawable.setBounds(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2);
		mCenterDrawable.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getItemsCount() == 0) {
			return true;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouching = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		boolean handled = mGestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouching = false;
			if (!handled) {
				justify();
			}
		}
		return true;
	}

	/**
	 * Moves the rows by delta px; every half row crossed makes the next item current. A wheel
	 * that is not cyclic stops at its first and last item.
	 */
	private void scrollRows(int delta) {
		int itemHeight = getItemHeight();
		int count = getItemsCount();
		mOffset += delta;
		while (mOffset > itemHeight / 2) {
			if (!mCyclic && mCurrentItem <= 0) {
				mOffset = Math.min(mOffset, itemHeight / 2);
				mScroller.forceFinished(true);
				break;
			}
			mOffset -= itemHeight;
			setCurrentItem(mCyclic ? (mCurrentItem - 1 + count) % count : mCurrentItem - 1);
		}
		while (mOffset < -itemHeight / 2) {
			if (!mCyclic && mCurrentItem >= count - 1) {
				mOffset = Math.max(mOffset, -itemHeight / 2);
				mScroller.forceFinished(true);
				break;
			}
			mOffset += itemHeight;
			setCurrentItem(mCyclic ? (mCurrentItem + 1) % count : mCurrentItem + 1);
		}
		invalidate();
	}

	/** Scrolls the rows by distance px, animated. */
	private void startScroll(int distance) {
		mScroller.forceFinished(true);
		mLastScrollY = 0;
		mScroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
		startAnimation();
	}

	/** Brings the current row back to the middle. */
	private void justify() {
		if (mOffset != 0) {
			startScroll(-mOffset);
		}
	}

	/** One frame of a fling or of a scroll back to a row; runs on the animation clock. */
	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int y = mScroller.getCurrY();
				int delta = y - mLastScrollY;
				mLastScrollY = y;
				if (delta != 0) {
					scrollRows(delta);
				}
				postOnAnimation(this);
			} else if (!mTouching && mOffset != 0) {
				// a fling or scroll has stopped between two rows
				justify();
			}
		}
	};

	private void startAnimation() {
		removeCallbacks(mScrollStep);
		postOnAnimation(mScrollStep);
	}

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			removeCallbacks(mScrollStep);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			scrollRows((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mScroller.forceFinished(true);
			mLastScrollY = 0;
			mScroller.fling(0, 0, 0, (int) velocityY / 2, 0, 0, -0x3FFFFFFF, 0x3FFFFFFF);
			startAnimation();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// a tap on a row above or below the middle turns that row to the middle
			int top = getPaddingTop();
			int centerY = top + (getHeight() - top - getPaddingBottom()) / 2;
			int rows = Math.round((e.getY() - centerY - mOffset) / (float) getItemHeight());
			if (rows != 0) {
				startScroll(-rows * getItemHeight() - mOffset);
			} else {
				justify();
			}
			return true;
		}
	};
}
