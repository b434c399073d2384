package com.renvanex.swear.ui.listview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvanex.swear.R;

/**
 * Pull-to-refresh around a ListView. The list carries a header loading row at position 0 (so
 * click positions are one more than the data index) and, once an adapter is set, a footer
 * loading row; while refreshing with rows shown, these in-list rows stand in for the outer header
 * and footer so the list stays scrollable under them.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	/** The list; its setEmptyView routes through the wrapper. */
	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		private boolean mAddedLvFooter = false;

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setAdapter(ListAdapter adapter) {
			// The footer row goes in once, just before the first adapter.
			if (!mAddedLvFooter) {
				addFooterView(mLvFooterLoadingFrame, null, false);
				mAddedLvFooter = true;
			}
			super.setAdapter(adapter);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}

	private LoadingLayout mHeaderLoadingView;
	private LoadingLayout mFooterLoadingView;
	private FrameLayout mLvHeaderLoadingFrame;
	private FrameLayout mLvFooterLoadingFrame;

	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private View mEmptyView;
	/** -1 until the end of the list has been reached once. */
	private int mSavedLastVisibleIndex = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		mRefreshView.setOnScrollListener(this);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshView.setOnScrollListener(this);
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshView.setOnItemClickListener(listener);
	}

	/**
	 * Puts label on the footer rows (for the pull, release and refreshing states alike) and marks
	 * whether the last page is loaded. mode is not used.
	 */
	public void setLastFootballView(CharSequence label, Mode mode, boolean isLastPage) {
		setLastLabel(mFooterLoadingView, label, isLastPage);
		setLastLabel(getFooterLayout(), label, isLastPage);
	}

	/** As setLastFootballView, for the header rows. */
	public void setLastHeaderView(CharSequence label, Mode mode, boolean isLast) {
		setLastLabel(mHeaderLoadingView, label, isLast);
		setLastLabel(getHeaderLayout(), label, isLast);
	}

	/** Shows emptyView in place of the list while its adapter is empty; null removes it. */
	public void setEmptyView(View newEmptyView) {
		final FrameLayout refreshableViewWrapper = getRefreshableViewWrapper();
		if (null != mEmptyView) {
			refreshableViewWrapper.removeView(mEmptyView);
		}
		if (null != newEmptyView) {
			newEmptyView.setClickable(true);
			final ViewParent parent = newEmptyView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(newEmptyView);
			}
			refreshableViewWrapper.addView(newEmptyView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		((EmptyViewMethodAccessor) mRefreshView).setEmptyViewInternal(newEmptyView);
		mEmptyView = newEmptyView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (null != mOnLastItemVisibleListener && !isRefreshing()) {
			// The listener fires when the row before the footer row is the last one shown, once
			// for each new end index, and not while a refresh runs.
			final int lastVisibleItemIndex = firstVisibleItem + visibleItemCount;
			if (visibleItemCount > 0 && lastVisibleItemIndex + 1 == totalItemCount
					&& lastVisibleItemIndex != mSavedLastVisibleIndex) {
				mSavedLastVisibleIndex = lastVisibleItemIndex;
				mOnLastItemVisibleListener.onLastItemVisible();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected final ListView createRefreshableView(Context context, AttributeSet attrs) {
		final ListView lv = new InternalListView(context, attrs);
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Both in-list rows start hidden; setRefreshingInternal shows one and resetHeader hides it.
		mLvHeaderLoadingFrame = new FrameLayout(context);
		mHeaderLoadingView = createLoadingLayout(context, Mode.PULL_DOWN_TO_REFRESH, attributes);
		mLvHeaderLoadingFrame.addView(mHeaderLoadingView, params);
		mHeaderLoadingView.setVisibility(View.GONE);
		lv.addHeaderView(mLvHeaderLoadingFrame, null, false);

		mLvFooterLoadingFrame = new FrameLayout(context);
		mFooterLoadingView = createLoadingLayout(context, Mode.PULL_UP_TO_REFRESH, attributes);
		mLvFooterLoadingFrame.addView(mFooterLoadingView, params);
		mFooterLoadingView.setVisibility(View.GONE);

		attributes.recycle();
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected boolean isReadyForPullDown() {
		final ListAdapter adapter = mRefreshView.getAdapter();
		if (null == adapter || adapter.isEmpty()) {
			return true;
		}
		if (mRefreshView.getFirstVisiblePosition() == 0) {
			final View firstVisibleChild = mRefreshView.getChildAt(0);
			if (null != firstVisibleChild) {
				return firstVisibleChild.getTop() >= 0;
			}
		}
		return false;
	}

	@Override
	protected boolean isReadyForPullUp() {
		final ListAdapter adapter = mRefreshView.getAdapter();
		if (null == adapter || adapter.isEmpty()) {
			return true;
		}
		final int lastItemIndex = mRefreshView.getCount() - 1;
		final int lastVisibleItemIndex = mRefreshView.getLastVisiblePosition();
		// The footer row may lie just below the last shown row, so one short of the end counts.
		if (lastVisibleItemIndex >= lastItemIndex - 1) {
			final View lastVisibleChild = mRefreshView
					.getChildAt(lastVisibleItemIndex - mRefreshView.getFirstVisiblePosition());
			if (null != lastVisibleChild) {
				return lastVisibleChild.getBottom() <= mRefreshView.getHeight();
			}
		}
		return false;
	}

	@Override
	protected void resetHeader() {
		final ListAdapter adapter = mRefreshView.getAdapter();
		if (getShowViewWhileRefreshing() && null != adapter && !adapter.isEmpty()) {
			final LoadingLayout listViewLoadingLayout;
			final int scrollToHeight;
			final int selection;
			final boolean scroll;
			if (getCurrentMode() == Mode.PULL_UP_TO_REFRESH) {
				listViewLoadingLayout = mFooterLoadingView;
				selection = mRefreshView.getCount() - 1;
				scrollToHeight = getFooterHeight();
				scroll = Math.abs(mRefreshView.getLastVisiblePosition() - selection) <= 1;
			} else {
				listViewLoadingLayout = mHeaderLoadingView;
				selection = 0;
				scrollToHeight = -getHeaderHeight();
				scroll = Math.abs(mRefreshView.getFirstVisiblePosition() - selection) <= 1;
			}
			// When the in-list row is on screen after a pull, the outer row takes its place
			// before scrolling home, so the rows do not jump.
			if (scroll && getState() != MANUAL_REFRESHING && listViewLoadingLayout.getVisibility() == View.VISIBLE) {
				mRefreshView.setSelection(selection);
				setHeaderScroll(scrollToHeight);
			}
		}
		// Both ends are restored, in case the current mode changed during the refresh.
		getHeaderLayout().setVisibility(View.VISIBLE);
		getFooterLayout().setVisibility(View.VISIBLE);
		mHeaderLoadingView.setVisibility(View.GONE);
		mFooterLoadingView.setVisibility(View.GONE);
		super.resetHeader();
	}

	@Override
	protected void setRefreshingInternal(boolean doScroll) {
		final ListAdapter adapter = mRefreshView.getAdapter();
		if (!getShowViewWhileRefreshing() || null == adapter || adapter.isEmpty()) {
			super.setRefreshingInternal(doScroll);
			return;
		}
		super.setRefreshingInternal(false);

		final LoadingLayout originalLoadingLayout;
		final LoadingLayout listViewLoadingLayout;
		final int selection;
		final int scrollToY;
		if (getCurrentMode() == Mode.PULL_UP_TO_REFRESH) {
			originalLoadingLayout = getFooterLayout();
			listViewLoadingLayout = mFooterLoadingView;
			selection = mRefreshView.getCount() - 1;
			scrollToY = Math.max(getScrollY() - getFooterHeight(), 0);
		} else {
			originalLoadingLayout = getHeaderLayout();
			listViewLoadingLayout = mHeaderLoadingView;
			selection = 0;
			scrollToY = Math.min(getScrollY() + getHeaderHeight(), 0);
		}
		// The in-list row now holds the space the outer row held.
		if (doScroll) {
			setHeaderScroll(scrollToY);
		}
		originalLoadingLayout.setVisibility(View.INVISIBLE);
		listViewLoadingLayout.setVisibility(View.VISIBLE);
		listViewLoadingLayout.refreshing();

		if (doScroll) {
			mRefreshView.setSelection(selection);
			smoothScrollTo(0);
		}
	}

	private static void setLastLabel(LoadingLayout layout, CharSequence label, boolean isLastPage) {
		layout.setPullLabel(label);
		layout.setReleaseLabel(label);
		layout.setRefreshingLabel(label);
		layout.pullToRefresh();
		layout.setIsFooterLastPage(isLastPage);
	}
}
