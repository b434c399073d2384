package com.renvanex.swear.image.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Gallery;

import com.renvanex.swear.R;

/**
 * A gallery of full-screen pictures, one page at a time. Two fingers zoom the page's
 * ScaleImageView (R.id.gallery_image); a drag moves a zoomed picture and turns the page only
 * once the picture's edge is reached; a fling turns one page. A single tap is reported to the
 * OnViewClick listener and, as in any gallery, to the item click listener.
 */
public class ScaleGallery extends Gallery {
	/** Told of a single tap on the gallery. */
	public interface OnViewClick {
		public void viewClick(MotionEvent e);
	}

	private final ScaleGestureDetector mScaleDetector;
	private OnViewClick mViewClick;
	/** A two-finger zoom is under way; the gallery leaves the rest of the gesture alone. */
	private boolean mScaling;

	public ScaleGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSpacing(0);
		setUnselectedAlpha(1f);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				mScaling = getImage() != null;
				return mScaling;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				ScaleImageView image = getImage();
				if (image != null) {
					// the focus point in the picture view's own coordinates
					View page = getSelectedView();
					float x = detector.getFocusX() - page.getLeft() - image.getLeft();
					float y = detector.getFocusY() - page.getTop() - image.getTop();
					image.zoomTo(image.getScale() * detector.getScaleFactor(), x, y);
				}
				return true;
			}
		});
	}

	public void setOnViewClickListener(OnViewClick listener) {
		mViewClick = listener;
	}

	/** The picture of the page in view, or null. */
	private ScaleImageView getImage() {
		View page = getSelectedView();
		if (page == null) {
			return null;
		}
		View image = page.findViewById(R.id.gallery_image);
		return image instanceof ScaleImageView ? (ScaleImageView) image : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (mScaling) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mScaling = false;
				// let the gallery settle on its page again
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		ScaleImageView image = getImage();
		if (image != null && image.isZoomed() && image.canMove(-distanceX)) {
			image.moveBy(-distanceX, -distanceY);
			return true;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		ScaleImageView image = getImage();
		if (image != null && image.isZoomed() && image.canMove(velocityX)) {
			// the picture still has more to show on that side
			return false;
		}
		// one page per fling
		int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mViewClick != null) {
			mViewClick.viewClick(e);
		}
		return super.onSingleTapUp(e);
	}
}
