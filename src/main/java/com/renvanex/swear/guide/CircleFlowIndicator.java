package com.renvanex.swear.guide;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renvanex.swear.R;

/**
 * One dot per page of a ViewFlow; the active dot slides along as the flow scrolls. With fadeOut
 * set, the dots fade away that many ms after the flow last moved.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {
	private static final int STYLE_STROKE = 0;
	private static final int STYLE_FILL = 1;
	private static final long FADE_DURATION = 500;

	private final Paint mPaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private final float mActiveRadius;
	private final float mCircleSeparation;
	private final boolean mCentered;
	private final int mFadeOutTime;
	private ViewFlow mViewFlow;
	/** Horizontal scroll of the flow, in px. */
	private int mCurrentScroll = 0;
	private int mFlowWidth = 0;

	private final Runnable mFadeOut = new Runnable() {
		@Override
		public void run() {
			animate().alpha(0f).setDuration(FADE_DURATION);
		}
	};

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		int activeColor = a.getColor(R.styleable.CircleFlowIndicator_activeColor, 0xFFFFFFFF);
		int inactiveColor = a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, 0x88FFFFFF);
		int activeType = a.getInt(R.styleable.CircleFlowIndicator_activeType, STYLE_FILL);
		int inactiveType = a.getInt(R.styleable.CircleFlowIndicator_inactiveType, STYLE_STROKE);
		mRadius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4 * density);
		mActiveRadius = a.getDimension(R.styleable.CircleFlowIndicator_activeRadius, mRadius);
		mCircleSeparation = a.getDimension(R.styleable.CircleFlowIndicator_circleSeparation,
				2 * Math.max(mRadius, mActiveRadius) + mRadius);
		mCentered = a.getBoolean(R.styleable.CircleFlowIndicator_centered, false);
		mFadeOutTime = a.getInt(R.styleable.CircleFlowIndicator_fadeOut, 0);
		a.recycle();
		setPaint(mPaintActive, activeColor, activeType);
		setPaint(mPaintInactive, inactiveColor, inactiveType);
	}

	private void setPaint(Paint paint, int color, int type) {
		paint.setColor(color);
		paint.setStyle(type == STYLE_STROKE ? Paint.Style.STROKE : Paint.Style.FILL);
		paint.setStrokeWidth(1);
	}

	private int getCount() {
		return mViewFlow == null ? 0 : mViewFlow.getViewsCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float maxRadius = Math.max(mRadius, mActiveRadius);
		float left = getPaddingLeft() + maxRadius;
		if (mCentered) {
			float span = (count - 1) * mCircleSeparation + 2 * maxRadius;
			left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - span) / 2 + maxRadius;
		}
		float y = getPaddingTop() + maxRadius;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * mCircleSeparation, y, mRadius, mPaintInactive);
		}
		float page = mFlowWidth > 0 ? mCurrentScroll / (float) mFlowWidth
				: (mViewFlow != null ? mViewFlow.getSelectedItemPosition() : 0);
		page = Math.max(0, Math.min(page, count - 1));
		canvas.drawCircle(left + page * mCircleSeparation, y, mActiveRadius, mPaintActive);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float maxRadius = Math.max(mRadius, mActiveRadius);
		int count = getCount();
		int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + 2 * maxRadius
				+ Math.max(0, count - 1) * mCircleSeparation) + 1;
		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * maxRadius) + 1;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		mViewFlow = view;
		mFlowWidth = view.getWidth();
		requestLayout();
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		mCurrentScroll = h;
		mFlowWidth = mViewFlow.getWidth();
		showAndFade();
	}

	@Override
	public void onSwitched(View view, int position) {
		mFlowWidth = mViewFlow.getWidth();
		mCurrentScroll = position * mFlowWidth;
		requestLayout();
		showAndFade();
	}

	private void showAndFade() {
		if (mFadeOutTime > 0) {
			removeCallbacks(mFadeOut);
			animate().cancel();
			setAlpha(1f);
			postDelayed(mFadeOut, mFadeOutTime);
		}
		invalidate();
	}
}
