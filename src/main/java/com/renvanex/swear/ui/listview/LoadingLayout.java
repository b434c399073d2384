package com.renvanex.swear.ui.listview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvanex.swear.R;

/**
 * The header or footer row of a pull-to-refresh view: an image, a label and, in the footer, a
 * progress spinner. pullToRefresh, releaseToRefresh and refreshing switch its state; on the last
 * page it shows only its label and the last-page image.
 */
public class LoadingLayout extends FrameLayout {

	static final int ROTATE_DURATION = 1000;

	private final boolean mIsFooter;
	private final ImageView mImage;
	private final ProgressBar mProgress;
	private final TextView mText;
	private final Drawable mPullDrawable;
	private final Animation mRefreshingAnimation;

	private CharSequence mPullLabel;
	private CharSequence mReleaseLabel;
	private CharSequence mRefreshingLabel;
	private boolean mIsLastPage = false;

	/**
	 * mode PULL_UP_TO_REFRESH builds a footer, any other mode a header. attrs holds the
	 * PullToRefresh styleable of the owning view.
	 */
	public LoadingLayout(Context context, PullToRefreshBase.Mode mode, TypedArray attrs) {
		super(context);
		mIsFooter = mode == PullToRefreshBase.Mode.PULL_UP_TO_REFRESH;
		if (mIsFooter) {
			LayoutInflater.from(context).inflate(R.layout.refresh_footer, this);
			mImage = (ImageView) findViewById(R.id.pull_to_load_image);
			mProgress = (ProgressBar) findViewById(R.id.pull_to_load_progress);
			mText = (TextView) findViewById(R.id.pull_to_load_text);
			mPullLabel = context.getString(R.string.pull_to_refresh_footer_pull_label);
			mReleaseLabel = context.getString(R.string.pull_to_refresh_footer_release_label);
			mRefreshingLabel = context.getString(R.string.pull_to_refresh_footer_refreshing_label);
		} else {
			LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_new, this);
			mImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
			mProgress = null;
			mText = (TextView) findViewById(R.id.pull_to_refresh_text);
			mPullLabel = context.getString(R.string.pull_to_refresh_pull_label_new);
			mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label_new);
			mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label_new);
			if (attrs.hasValue(R.styleable.PullToRefresh_ptrDrawable)) {
				mImage.setImageDrawable(attrs.getDrawable(R.styleable.PullToRefresh_ptrDrawable));
			}
		}
		if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderBackground)) {
			setBackgroundDrawable(attrs.getDrawable(R.styleable.PullToRefresh_ptrHeaderBackground));
		}
		if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderTextColor)) {
			mText.setTextColor(attrs.getColorStateList(R.styleable.PullToRefresh_ptrHeaderTextColor));
		}
		mPullDrawable = mImage.getDrawable();

		mRefreshingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRefreshingAnimation.setInterpolator(new LinearInterpolator());
		mRefreshingAnimation.setDuration(ROTATE_DURATION);
		mRefreshingAnimation.setRepeatCount(Animation.INFINITE);

		reset();
	}

	/** Back to the idle look: pull label, image upright, no spinner. */
	public void reset() {
		mText.setText(mPullLabel);
		showImage(0);
	}

	public void pullToRefresh() {
		mText.setText(mPullLabel);
		showImage(0);
	}

	/** The row is pulled far enough: the release label shows and the image turns over. */
	public void releaseToRefresh() {
		mText.setText(mReleaseLabel);
		showImage(mIsLastPage ? 0 : 180);
	}

	/**
	 * The refreshing label shows with a spinner (the footer's progress bar, the header's turning
	 * image). On the last page only the label changes.
	 */
	public void refreshing() {
		mText.setText(mRefreshingLabel);
		if (mIsLastPage) {
			showImage(0);
		} else if (mIsFooter) {
			mImage.clearAnimation();
			mImage.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
		} else {
			showImage(0);
			mImage.startAnimation(mRefreshingAnimation);
		}
	}

	/** Marks the last page: the image becomes the last-page image and no spinner shows. */
	public void setIsFooterLastPage(boolean isLastPage) {
		mIsLastPage = isLastPage;
		if (isLastPage) {
			mImage.setImageResource(R.drawable.last_page_img);
			showImage(0);
		} else {
			mImage.setImageDrawable(mPullDrawable);
		}
	}

	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
	}

	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
	}

	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
	}

	private void showImage(float rotation) {
		mImage.clearAnimation();
		mImage.setRotation(rotation);
		mImage.setVisibility(View.VISIBLE);
		if (null != mProgress) {
			mProgress.setVisibility(View.GONE);
		}
	}
}
