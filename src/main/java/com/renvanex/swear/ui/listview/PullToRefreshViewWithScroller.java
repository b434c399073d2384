/*
 * A pull-to-refresh list that wraps an inner ListView, adds a loading row as the list's footer,
 * and stretches a banner inside a header view when the user drags down at the top of the list.
 * Touch events on the inner list turn drag distance into a new banner height, and on release a
 * Scroller animates that height back to the height saved at touch-down, while computeScroll
 * applies each step. The inner list reads and writes the outer class's fields, so the touch state
 * lives in those fields. setmHeaderView must be called before the first touch, because every touch
 * looks up views inside that header. Refresh state swaps visibility between the list's footer
 * loading view and the base class's footer layout, and scroll callbacks report when the last item
 * comes into view.
 */
package com.renvanex.swear.ui.listview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.renvanex.swear.R;

public class PullToRefreshViewWithScroller extends PullToRefreshWithScroller<ListView> implements AbsListView.OnScrollListener {

    /**
     * Simple Listview which implements {@link EmptyViewMethodAccessor} so
     * that the proxy view can accurately monitor its empty view.
     * 
     * 
     */
    @SuppressLint("NewApi")
    protected class InternalListView extends ListView implements EmptyViewMethodAccessor {

        /**
         * Makes sure the footer frame is added only on the first setAdapter call, so later adapter
         * changes do not add a second footer row.
         */
        private boolean mAddedLvFooter = false;
        /**
         * Runs the release animation of the banner height; while it is unfinished, touches skip
         * all header resizing.
         */
        private Scroller mScroller;

        public InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mScroller = new Scroller(context);
        }
        
        /**
         * Each event goes to ListView.onTouchEvent in the end, so normal list scrolling keeps
         * working alongside the banner stretch.
         */
        @Override  
        public boolean onTouchEvent(MotionEvent ev) {
        	
        	int action = ev.getAction();
        	// Ignore touches while the scroller is still animating
            if (!mScroller.isFinished()) {
                return super.onTouchEvent(ev);
            }
            // The banner and its container are looked up inside the header view on every event, so
            // a header without these ids makes the lookups below return null.
            mHeaderView=getmHeaderView();
           
            mBgView = mHeaderView.findViewById(R.id.user_head_banner);
     		mRelativeView = mHeaderView.findViewById(R.id.user_header_relativelayout);
     		
            currentX =  ev.getX();
            currentY =  ev.getY();  
            // The header's top is zero or more only while the header has not scrolled up off the
            // list, and resizing is allowed only then.
            int h =  mHeaderView.getTop(); 
            // -1 marks that no event has been seen since the last ACTION_UP; seeding it here makes
            // the first move delta zero.
            if (mLastY == -1) {
            	mLastY = ev.getRawY();
            }
        	switch (action) {
            case MotionEvent.ACTION_DOWN:
            	// Record the position of the touch 
            	mLastY = ev.getRawY();
            	
            	// The banner's bottom is kept as the smallest height a drag may set, and its
            	// height is kept as the rest height the release animation returns to.
            	left = mBgView.getLeft();
            	top = mBgView.getBottom();
            	rootW = getWidth();
            	rootH = getHeight();
            	bgViewH=mBgView.getHeight();
            	startX = currentX;  
	            startY = currentY;  		
            	mCurrentY = currentY;
            	// The tool gets the banner's left and bottom as its start and the same bottom plus
            	// PULL_OFFSET as its end; getScrollY below turns the drag distance into a height.
            	touchTool = new TouchTool(mBgView.getLeft(), mBgView.getBottom(), mBgView.getLeft(), mBgView.getBottom()+PULL_OFFSET);
            	break;
            case MotionEvent.ACTION_UP:
            	// Example: bgViewH 300 and banner bottom 450 give dx = -left and dy = -150, so the
            	// animation runs the y value from 450 down to 300 over 1000 ms.
            	mLastY = -1; // reset
            	if (getFirstVisiblePosition() == 0 )  {
            		// Tells computeScroll that this animation should drive the banner height; a
            		// later move clears it.
            		scrollerType=true;
            		mPullRefreshing=true;
            		mCurrentY = ev.getRawY();
                    mScroller.startScroll(mBgView.getLeft(),mBgView.getBottom(), 0-mBgView.getLeft(),
                    			bgViewH-mBgView.getBottom(),1000);
                    int move=bgViewH-mBgView.getBottom();
                    // A stretch of more than 100 starts a refresh. In the example above the move
                    // is -150, so the refresh starts; a bottom of 350 gives -50, and no refresh
                    // starts.
                    if(Math.abs(move)>100){
                    	mOnRefreshListener.onPullDownRefresh();
                    }
                    invalidate();
            	}
                break;
            case MotionEvent.ACTION_MOVE:
            	final float deltaY = ev.getRawY() - mLastY;
            	mLastY = ev.getRawY();
            	
            	// Resizing needs all four conditions: the list is at its first row, no animation
            	// is running, the header is on screen and the header's top has not scrolled up.
            	if (getFirstVisiblePosition() == 0 
            		&& mScroller.isFinished()
            		&& mHeaderView.isShown() 
            		&& h >= 0) {
            		if(touchTool!=null){
            			// The height comes from the total drag since ACTION_DOWN, not from the
            			// per-event delta.
            			int marginTopHeight = touchTool.getScrollY(currentY - startY);
                		// Heights are kept between the banner's bottom at touch-down and the
                		// header's bottom plus 200. Example: with both at 300, heights from 300 to
                		// 500 are applied, and values outside that range leave the last height in
                		// place.
                		if(marginTopHeight>=top
                				&&marginTopHeight<=(mHeaderView.getBottom()+PULL_OFFSET)){
                			// The banner uses RelativeLayout params and its container uses
                			// list-row params, and both get the same height so the row grows with
                			// the banner.
                			mBgView.setLayoutParams(new RelativeLayout.LayoutParams(mBgView.getWidth(), marginTopHeight));
                			mRelativeView.setLayoutParams(new AbsListView.LayoutParams(mBgView.getWidth(), marginTopHeight));
                		}
            		}
            		
            		scrollerType=false;
            	}
            	break;
            default:
            	break;
            }
            return super.onTouchEvent(ev);
        }

        /**
         * The framework calls this while drawing. Each active step invalidates to ask for the next
         * frame, and during a release animation it applies the scroller's y as the new height.
         * Heights of 200 or less are skipped, so the banner keeps the last height applied above
         * 200.
         */
        @Override  
        public void computeScroll() {

        	if (mScroller.computeScrollOffset()) {
                int x = mScroller.getCurrX();
                int y = mScroller.getCurrY();
                invalidate();
                if(scrollerType){
                	if(y>PULL_OFFSET){
                		mRelativeView.setLayoutParams(new AbsListView.LayoutParams(mBgView.getWidth(), y));
                		mBgView.setLayoutParams(new RelativeLayout.LayoutParams(mBgView.getWidth(), y));
                	}
                }
            }  
        }  
        
        @Override
        public void draw(Canvas canvas) {
            // Any exception from drawing the list is printed and swallowed, so it does not pass
            // out of draw.
            try {
            	super.draw(canvas);
            } catch(Exception e) {
            	e.printStackTrace();
            }
        }

        @Override
        public ContextMenu.ContextMenuInfo getContextMenuInfo() {
            return super.getContextMenuInfo();
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            // Add the Football Footer View at the last possible moment
            if (!mAddedLvFooter) {
                // The footer frame is added as a row that cannot be selected, and it has no data
                // object.
                addFooterView(mLvFooterLoadingFrame, null, false);
                mAddedLvFooter = true;
            }

            super.setAdapter(adapter);
        }

        public void setEmptyView(View emptyView) {
            // Sends the call to the outer view, which places the empty view in its wrapper and
            // then calls setEmptyViewInternal. Calling ListView's own method directly from the
            // outer view would send it back here.
            PullToRefreshViewWithScroller.this.setEmptyView(emptyView);
        }

        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }

    /**
     * 
     * Variant of InternalListView used on API level 9 and above.
     * 
     */
    final class InternalListViewSDK9 extends InternalListView {

        public InternalListViewSDK9(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

            // Passes everything to the platform and returns its result unchanged.
            boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent);

            return returnValue;
        }
    }

    /**
     * The extra height, in pixels, that a drag may add beyond the header's bottom. It is also the
     * floor below which animated heights are not applied.
     */
    static final int PULL_OFFSET = 200;

    private LoadingLayout mFooterLoadingView;
    private LoadingLayout mHeaderLoadingView;
    private FrameLayout mLvFooterLoadingFrame;

    private PullToRefreshWithScroller.OnLastItemVisibleListener mOnLastItemVisibleListener;
    private AbsListView.OnScrollListener mOnScrollListener;
    private View mEmptyView;


    /**
     * Starts at -1 so the first time the last item shows always differs from the saved index.
     */
    private int mSavedLastVisibleIndex = -1;
    
    
    /**
     * Set on release at the top of the list.
     */
    private boolean mPullRefreshing = false;
    
	private View mHeaderView;
	private View mBgView;
	private View mRelativeView;

	/**
	 * Touch coordinates and banner measurements that the inner list's touch handling writes and
	 * reads across events.
	 */
	private float currentX;
	private float currentY;
	private boolean scrollerType;
	private float mLastY;
	private float mCurrentY;
	private float startX;
	private float startY;
	
	int left;
	int top;
	int rootW;
	int rootH;
	int bgViewH;
	int iv1W;
	
	/**
	 * Created on ACTION_DOWN and used by moves until the next down.
	 */
	TouchTool touchTool;
	
    public PullToRefreshViewWithScroller(Context context) {
        // Each constructor keeps scrolling enabled during refresh and registers this view as the
        // inner list's scroll listener, which onScroll below needs.
        super(context);
        setDisableScrollingWhileRefreshing(false);
        ((ListView) mRefreshView).setOnScrollListener(this);
    }

    public PullToRefreshViewWithScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDisableScrollingWhileRefreshing(false);
        ((ListView) mRefreshView).setOnScrollListener(this);
    }

    public PullToRefreshViewWithScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDisableScrollingWhileRefreshing(false);
        ((ListView) mRefreshView).setOnScrollListener(this);
    }

    /**
     * Sets the Listener to be called when the last Item becomes visible.
     * 
     * @param listener - Listener to be called
     */
    public final void setOnLastItemVisibleListener(PullToRefreshWithScroller.OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    
    /**
     * The header whose banner is stretched; it must be set before the list receives touches.
     */
    public View getmHeaderView() {
		return mHeaderView;
	}

	public void setmHeaderView(View mHeaderView) {
		this.mHeaderView = mHeaderView;
	}

	@Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return ((InternalListView) getRefreshableView()).getContextMenuInfo();
    }

    protected ListView createListView(Context context, AttributeSet attrs) {
        ListView lv;
        // API 9 and above get the subclass that overrides overScrollBy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            lv = new InternalListViewSDK9(context, attrs);
        } else {
            lv = new InternalListView(context, attrs);
        }
        return lv;
    }

    public void setAdapter(ListAdapter adapter) {
        ((AdapterView<ListAdapter>) mRefreshView).setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        ((ListView) mRefreshView).setOnItemClickListener(listener);
    }

    /**
     * Sets the same label on the list footer loading view and the original
     * footer layout, and marks whether the last page has been reached.
     */
    public void setLastFootballView(CharSequence Label, PullToRefreshBase.Mode mode, boolean isLast) {
        // The same text goes in the pull, release and refreshing labels, so the footer text does
        // not change with state. Both the list's footer view and the base class footer layout get
        // the same label and last-page flag.
        mFooterLoadingView.setPullLabel(Label);
        mFooterLoadingView.setReleaseLabel(Label);
        mFooterLoadingView.setRefreshingLabel(Label);
        mFooterLoadingView.pullToRefresh();
        mFooterLoadingView.setIsFooterLastPage(isLast);
        
        mFooterLayout.setPullLabel(Label);
        mFooterLayout.setReleaseLabel(Label);
        mFooterLayout.setRefreshingLabel(Label);
        mFooterLayout.pullToRefresh();
        mFooterLayout.setIsFooterLastPage(isLast);
       
    }

    @Override
    protected final ListView createRefreshableView(Context context, AttributeSet attrs) {
        // The footer loading view is built in pull-up mode from the PullToRefresh styleable and
        // wrapped in a frame. The frame is added to the list when the first adapter is set.
        ListView lv = createListView(context, attrs);

        // Styleables from XML
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);

        final FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        mLvFooterLoadingFrame = new FrameLayout(context);
        mFooterLoadingView = createLoadingLayout(context, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH, attributes);
        mLvFooterLoadingFrame.addView(mFooterLoadingView, mParams);
        // Stays hidden until setRefreshingInternal shows it.
        mFooterLoadingView.setVisibility(View.GONE);

        // Recycled only after createLoadingLayout has read the attributes.
        attributes.recycle();

        // The platform list id lets code and layouts that look for android.R.id.list find this
        // view.
        lv.setId(android.R.id.list);
        return lv;
    }

    @Override
    protected void resetHeader() {
        // With no adapter, an empty adapter, or the view hidden while refreshing, the base reset
        // alone runs.
        final ListAdapter adapter = ((ListView) mRefreshView).getAdapter();

        if (!getShowViewWhileRefreshing() || null == adapter || adapter.isEmpty()) {
            // If the adapter is empty or we shouldn't show the view whilst
            // refreshing, resume normally...
            super.resetHeader();
            return;
        }

        final LoadingLayout originalLoadingLayout;
        final LoadingLayout listViewLoadingLayout;
        

        final int scrollToHeight;
        final int selection;
        final boolean scroll;

        originalLoadingLayout = getFooterLayout();
        listViewLoadingLayout = mFooterLoadingView;
        selection = ((ListView) mRefreshView).getCount() - 1;
        scrollToHeight = getFooterHeight();
        // The list is kept at its end only if the last visible row is within one of the last
        // index. Example: count 20 gives selection 19; last visible 18 gives a difference of 1, so
        // it scrolls; 17 gives 2, so it does not.
        scroll = Math.abs(((ListView) mRefreshView).getLastVisiblePosition() - selection) > 1 ? false : true;

        // Always show the original footer layout.
        originalLoadingLayout.setVisibility(View.VISIBLE);

        // Shows the last row and offsets by the footer height before the list footer is hidden.
        // This happens only while the list footer is visible and the state is not 9.
        if (scroll && getState() != 9 && listViewLoadingLayout.getVisibility() == View.VISIBLE) {
            ((ListView) mRefreshView).setSelection(selection);
            setHeaderScroll(scrollToHeight);
        }

        // Hide football view
        listViewLoadingLayout.setVisibility(View.GONE);
        // Runs after the footer swap so the base class resets with the original footer showing.
        super.resetHeader();
        
    }

    @Override
    protected void setRefreshingInternal(boolean doScroll) {
        // Uses the same adapter checks as resetHeader to decide whether to defer wholly to the
        // base class.
        final ListAdapter adapter = ((ListView) mRefreshView).getAdapter();

        if (!getShowViewWhileRefreshing() || null == adapter || adapter.isEmpty()) {
            // If the adapter is empty or we shouldn't show the view whilst
            // refreshing, resume normally...
            super.setRefreshingInternal(doScroll);
            return;
        }

        // Call Refreshable setRefreshingInternal here with false so it doesn't
        // smooth scroll, we'll do that later
        super.setRefreshingInternal(false);

        final LoadingLayout originalLoadingLayout, listViewLoadingLayout;

        originalLoadingLayout = getFooterLayout();
        listViewLoadingLayout = mFooterLoadingView;

        final int selection;

        selection = ((ListView) mRefreshView).getCount() - 1;
        
        // Set the Selection and scroll/smooth scroll to the correct position
        if (doScroll) {
            // Keeps the header offset at the current scroll position before the footers swap.
            final int scrollY = getScrollY();
            if (doScroll) {
                setHeaderScroll(scrollY);
            }
        }
        
        // Hide our original Loading View
        originalLoadingLayout.setVisibility(View.INVISIBLE);

        // Show the ListView Loading View and set it to refresh.
        listViewLoadingLayout.setVisibility(View.VISIBLE);
        // The list footer takes over the refreshing display while the original footer is only made
        // invisible, so its space stays in the layout.
        listViewLoadingLayout.refreshing();

        if (doScroll) {
            ((ListView) mRefreshView).setSelection(selection);
            smoothScrollTo(0);
        }
    }

    @Override
    protected boolean isReadyForPullUp() {
        return isLastItemVisible();
    }

    private boolean isLastItemVisible() {
        // A missing or empty adapter counts as the end, so pull-up is allowed.
        final Adapter adapter = ((ListView) mRefreshView).getAdapter();

        if (null == adapter || adapter.isEmpty()) {
            Log.d("PullToRefreshWithScroller", "isLastItemVisible. Empty View.");
            return true;

        } else {
            /**
             * Checks the bottom edge of the last visible child against the
             * Refreshable View's bottom.
             */
            final int lastVisibleItemIndex = ((ListView) mRefreshView).getLastVisiblePosition();
            final int lastItemIndex = ((ListView) mRefreshView).getCount() - 1;

            Log.d("PullToRefreshWithScroller", "isLastItemVisible. Last Item Position: " + lastItemIndex + " Last Visible Pos: "
                    + lastVisibleItemIndex);

            // Checks the last or the second-to-last row. Example: count 10 gives lastItemIndex 9;
            // last visible 8 passes, and with first visible 3 the child index is 5. That child's
            // bottom must not pass the list's bottom.
            if (lastVisibleItemIndex >= (lastItemIndex - 1)) {
                final int childIndex = lastVisibleItemIndex - ((ListView) mRefreshView).getFirstVisiblePosition();
                final View lastVisibleChild = ((ListView) mRefreshView).getChildAt(childIndex);
                if (lastVisibleChild != null) {
                    return lastVisibleChild.getBottom() <= ((ListView) mRefreshView).getBottom();
                }
            }
        }

        // Also reached when the row is earlier in the list or its child view is not attached.
        return false;
    }

    public final void setEmptyView(View newEmptyView) {
        final FrameLayout refreshableViewWrapper = getRefreshableViewWrapper();

        // Passing null only removes the current empty view from the wrapper.
        if (null != mEmptyView) {
            refreshableViewWrapper.removeView(mEmptyView);
        }

        if (null != newEmptyView) {
            newEmptyView.setClickable(true);

            // Detached from any old parent first, because a view can have only one parent before
            // addView.
            ViewParent newEmptyViewParent = newEmptyView.getParent();
            if (null != newEmptyViewParent && newEmptyViewParent instanceof ViewGroup) {
                ((ViewGroup) newEmptyViewParent).removeView(newEmptyView);
            }

            refreshableViewWrapper.addView(newEmptyView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Uses the accessor when possible so the list records the view without calling back
            // into this method.
            if (mRefreshView instanceof EmptyViewMethodAccessor) {
                ((EmptyViewMethodAccessor) mRefreshView).setEmptyViewInternal(newEmptyView);
            } else {
                ((ListView) mRefreshView).setEmptyView(newEmptyView);

            }

            mEmptyView = newEmptyView;
        }
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        if (null != mOnLastItemVisibleListener) {
            // Check that the last item is visible, and that it's not the same
            // index as we checked last time (to avoid multiple callbacks)
            final int lastVisibleItemIndex = firstVisibleItem + visibleItemCount;

            if (visibleItemCount > 0 && lastVisibleItemIndex + 1 == totalItemCount
                    && lastVisibleItemIndex != mSavedLastVisibleIndex) {
                mSavedLastVisibleIndex = lastVisibleItemIndex;
                mOnLastItemVisibleListener.onLastItemVisible();
            }
        }

        if (null != mOnScrollListener) {
            // Forwards every scroll to the extra listener after the last-item check.
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public void onScrollStateChanged(final AbsListView view, final int state) {
        // State changes are only forwarded, not handled here.
        if (null != mOnScrollListener) {
            mOnScrollListener.onScrollStateChanged(view, state);
        }
    }

}
