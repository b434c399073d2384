package com.renvanex.swear.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvanex.swear.R;

/**
 * A popup menu of ActionItems beside an anchor view, with an arrow pointing at the anchor. It
 * opens below the anchor when there is more room below, else above it.
 */
public class QuickAction implements PopupWindow.OnDismissListener {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/** Told which item was clicked: its position in the menu and its action id. */
	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	/** Told when the menu closes, whether by an item click, an outside touch or back. */
	public interface OnDismissListener {
		public void onDismiss();
	}

	private final Context mContext;
	private final PopupWindow mWindow;
	private final View mRootView;
	private final ViewGroup mTrack;
	private final View mScroller;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private int mItemCount;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	public QuickAction(Context context, int orientation) {
		mContext = context;
		mRootView = LayoutInflater.from(context).inflate(R.layout.popup_vertical, null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		((LinearLayout) mTrack).setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL
				: LinearLayout.VERTICAL);
		mScroller = mRootView.findViewById(R.id.scroller);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);

		mWindow = new PopupWindow(context);
		mWindow.setContentView(mRootView);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// a background lets an outside touch or back close the menu
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setOnDismissListener(this);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	/** Adds the item at the end of the menu. */
	public void addActionItem(final ActionItem action) {
		final int pos = mItemCount++;
		View view = LayoutInflater.from(mContext).inflate(R.layout.action_item_vertical, mTrack, false);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		title.setText(action.getTitle());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				if (!action.isSticky()) {
					mWindow.dismiss();
				}
			}
		});
		mTrack.addView(view);
	}

	/** Opens the menu at anchor; when it is already open, closes it. */
	public void show(View anchor) {
		if (mWindow.isShowing()) {
			mWindow.dismiss();
			return;
		}
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
		mArrowUp.setVisibility(onTop ? View.GONE : View.VISIBLE);
		mArrowDown.setVisibility(onTop ? View.VISIBLE : View.GONE);

		// a menu taller than the room beside the anchor scrolls
		ViewGroup.LayoutParams scrollParams = mScroller.getLayoutParams();
		scrollParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int rootHeight = mRootView.getMeasuredHeight();
		int room = onTop ? anchorRect.top : screenHeight - anchorRect.bottom;
		if (rootHeight > room) {
			scrollParams.height = Math.max(0, mScroller.getMeasuredHeight() - (rootHeight - room));
			mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			rootHeight = mRootView.getMeasuredHeight();
		}
		int rootWidth = mRootView.getMeasuredWidth();

		int x = anchorRect.centerX() - rootWidth / 2;
		x = Math.max(0, Math.min(x, screenWidth - rootWidth));
		int y = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;

		ImageView arrow = onTop ? mArrowDown : mArrowUp;
		ViewGroup.MarginLayoutParams arrowParams = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
		int arrowWidth = arrow.getMeasuredWidth();
		arrowParams.leftMargin = Math.max(0, Math.min(anchorRect.centerX() - x - arrowWidth / 2, rootWidth - arrowWidth));
		arrow.setLayoutParams(arrowParams);

		mWindow.setAnimationStyle(getAnimationStyle(screenWidth, rootWidth, anchorRect.centerX(), onTop));
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * The menu grows out of the arrow's corner: left or right when the anchor sits in that
	 * quarter of the screen, else from the middle; a menu wider than half the screen pumps.
	 */
	private int getAnimationStyle(int screenWidth, int rootWidth, int anchorX, boolean onTop) {
		if (rootWidth > screenWidth / 2) {
			return onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect;
		}
		if (anchorX <= screenWidth / 4) {
			return onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
		}
		if (anchorX >= screenWidth * 3 / 4) {
			return onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
		}
		return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
	}

	@Override
	public void onDismiss() {
		if (mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}
}
