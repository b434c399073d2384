package com.renvanex.swear.image.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A picture fitted whole into the view and centred, that can be zoomed (up to MAX_SCALE times
 * the fitted size) and moved about while zoomed; a ScaleGallery drives the zoom and the moves.
 * Until the bitmap arrives, setImageWidth/setImageHeight give the size to lay out for.
 */
public class ScaleImageView extends ImageView {
	static final float MAX_SCALE = 3f;

	private final Matrix mMatrix = new Matrix();
	private int mImageWidth;
	private int mImageHeight;
	/** Zoom over the fitted size; 1 is the whole picture. */
	private float mScale = 1f;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/** Width in px of the picture to come. */
	public void setImageWidth(int width) {
		mImageWidth = width;
	}

	/** Height in px of the picture to come. */
	public void setImageHeight(int height) {
		mImageHeight = height;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		Drawable drawable = getDrawable();
		if (bm != null && drawable != null) {
			// the drawn size, which is the bitmap's scaled to the screen density
			mImageWidth = drawable.getIntrinsicWidth();
			mImageHeight = drawable.getIntrinsicHeight();
		}
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Shows the whole picture, centred. */
	private void fitImage() {
		mScale = 1f;
		mMatrix.reset();
		int width = getWidth();
		int height = getHeight();
		if (width > 0 && height > 0 && mImageWidth > 0 && mImageHeight > 0) {
			float fit = Math.min(width / (float) mImageWidth, height / (float) mImageHeight);
			mMatrix.postScale(fit, fit);
			mMatrix.postTranslate((width - mImageWidth * fit) / 2, (height - mImageHeight * fit) / 2);
		}
		setImageMatrix(mMatrix);
	}

	/** Zoom over the fitted size. */
	public float getScale() {
		return mScale;
	}

	/** Bigger than the fitted size. */
	public boolean isZoomed() {
		return mScale > 1.01f;
	}

	/** Zooms to scale (kept within 1..MAX_SCALE) about the view point (centerX, centerY). */
	public void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(1f, Math.min(scale, MAX_SCALE));
		float factor = scale / mScale;
		mScale = scale;
		mMatrix.postScale(factor, factor, centerX, centerY);
		keepInView();
	}

	/** Moves the zoomed picture by (dx, dy) px, as far as its edges allow. */
	public void moveBy(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		keepInView();
	}

	/**
	 * Whether the picture can still move by dx px sideways before its edge reaches the view's
	 * edge (dx > 0 moves it right, showing more of its left side).
	 */
	public boolean canMove(float dx) {
		RectF rect = getImageRect();
		if (dx > 0) {
			return rect.left < -0.5f;
		}
		return rect.right > getWidth() + 0.5f;
	}

	private RectF getImageRect() {
		RectF rect = new RectF(0, 0, mImageWidth, mImageHeight);
		mMatrix.mapRect(rect);
		return rect;
	}

	/** Centres the picture on an axis where it is smaller than the view, else closes any gap. */
	private void keepInView() {
		RectF rect = getImageRect();
		int width = getWidth();
		int height = getHeight();
		float dx = 0;
		float dy = 0;
		if (rect.width() <= width) {
			dx = (width - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < width) {
			dx = width - rect.right;
		}
		if (rect.height() <= height) {
			dy = (height - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < height) {
			dy = height - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}
}
