/*
 * Builds screens that share a title bar: a left button, a right button and a centre text. onCreate
 * sets the subclass's layout, fills the title bar from the subclass's abstract hooks, then hands
 * over to initMainLayout. Whatever getLayoutId returns must contain top_left_btn, top_right_btn
 * and top_center_text, or the casts yield null and initTitleLayout throws a NullPointerException.
 */
package com.renvanex.swear.group;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvanex.swear.R;

public abstract class AbstractActivity extends BaseActivity {
	public Button mLeftBtn;
	public Button mRightBtn;
	public TextView mTitleText;

	/**
	 * 设置title的标题
	 * 
	 * @return
	 */
	protected abstract String getTitleName();

	/**
	 * 设置左侧按钮的背景
	 * 
	 * @return
	 */
	protected abstract Drawable getLeftDrawable();

	/**
	 * 设置左侧按钮的文字
	 * 
	 * @return
	 */
	protected abstract String getLeftBtnText();

	/**
	 * 设置右侧按钮的背景
	 * 
	 * @return
	 */
	protected abstract Drawable getRightDrawable();

	/**
	 * 设置右侧按钮的文字
	 * 
	 * @return
	 */
	protected abstract String getRightBtnText();

	/**
	 * 设置主布局空间
	 * 
	 */
	protected abstract void initMainLayout();

	/**
	 * 设置主布局id
	 * 
	 * @return
	 */
	protected abstract int getLayoutId();

	/**
	 * 是否隐藏右侧按钮
	 * 
	 * @return
	 */
	protected abstract boolean isHideRightImage();

	/**
	 * 是否隐藏左侧按钮
	 * 
	 * @return
	 */
	protected abstract boolean isHideLeftImage();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layout = getLayoutId();
		// setContentView must run before initTitleLayout, because findViewById searches the
		// content just set; initMainLayout runs last, so subclasses can already use mLeftBtn,
		// mRightBtn and mTitleText.
		setContentView(layout);
		initTitleLayout();
		initMainLayout();
	}

	private void initTitleLayout() {
		boolean hideLeft = isHideLeftImage();
		boolean hideRight = isHideRightImage();
		mLeftBtn = (Button) findViewById(R.id.top_left_btn);
		mRightBtn = (Button) findViewById(R.id.top_right_btn);
		// The background and text are applied even when the button is then hidden.
		mLeftBtn.setBackgroundDrawable(getLeftDrawable());
		mLeftBtn.setText(getLeftBtnText());
		if (!hideLeft) {
			mLeftBtn.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE, so a hidden button still takes up its layout space.
			mLeftBtn.setVisibility(View.INVISIBLE);
		}
		mRightBtn.setBackgroundDrawable(getRightDrawable());
		mRightBtn.setText(getRightBtnText());
		if (!hideRight) {
			mRightBtn.setVisibility(View.VISIBLE);
		} else {
			mRightBtn.setVisibility(View.INVISIBLE);
		}
		mTitleText = (TextView) findViewById(R.id.top_center_text);
		mTitleText.setText(getTitleName());
	}
}
