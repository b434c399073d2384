/*
 * Draws a two-state switch from a background bitmap and a slider bitmap. When isMySwear is true,
 * the slider sits on the right and the "mine" label on the left; otherwise the slider is on the
 * left and the "supervise" label on the right. Each finger lift toggles the state, and once a
 * listener is set it receives the new state; every touch event triggers a redraw. setImageResource
 * must run before the view is measured or drawn, because onMeasure and onDraw both read the two
 * bitmaps.
 */
package com.renvanex.swear.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvanex.swear.R;
import com.renvanex.swear.comm.DisplayUtil;

public class SlipButton extends View implements View.OnTouchListener{

	private Context context;
	private boolean isMySwear;
	private Bitmap switchBtn;
	private Bitmap BtnBg;
	private Rect right_Rect;
	private Rect left_Rect;
	private int Fontsize;
	private boolean isSwitchListenerOn = false;
	private OnSwitchListener onSwitchListener;// 设置监听对象

	public SlipButton(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		Fontsize = DisplayUtil.sp2px(12);
		setOnTouchListener(this);

	}

	/**
	 * The right rect puts the slider flush with the background's right edge. For example, a 120 px
	 * background with a 50 px slider gives a left of 70, while the left rect starts at 0.
	 */
	public void setImageResource(int switchbkg, int slip) {
		BtnBg = BitmapFactory.decodeResource(getResources(), switchbkg);
		switchBtn = BitmapFactory.decodeResource(getResources(), slip);
		right_Rect = new Rect(BtnBg.getWidth() - switchBtn.getWidth(), 0,
				BtnBg.getWidth(), switchBtn.getHeight());
		left_Rect = new Rect(0, 0, switchBtn.getWidth(), switchBtn.getHeight());
	}

	public void setSwitchState(boolean isMySwear) {
		this.isMySwear = isMySwear;
	}

	public boolean getSwitchState() {
		return isMySwear;
	}

	public static interface OnSwitchListener {
		void onSwitched(boolean isMySwear);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(Fontsize);
		// 画背景
		canvas.drawBitmap(BtnBg, matrix, paint);
		float left_SlipBtn = 0;
		Paint.FontMetrics fm = paint.getFontMetrics();
		// 画字体

		if (isMySwear) {
			left_SlipBtn = right_Rect.left;
			// The baseline is half the height plus half the font size minus the descent. For
			// example, a height of 60, a 36 px font and a bottom of 9 give 30 + 18 - 9 = 39.
			canvas.drawText(context.getString(R.string.mine), 10, BtnBg.getHeight()/2+Fontsize/2 - fm.bottom, paint);
		} else {
			left_SlipBtn = left_Rect.left;
			canvas.drawText(context.getString(R.string.supervise), BtnBg.getWidth()-10-Fontsize*2, BtnBg.getHeight()/2+Fontsize/2 - fm.bottom, paint);
		}
		
		// 画滑动块
		if (left_SlipBtn < 0)
			left_SlipBtn = 15;
		else if (left_SlipBtn > BtnBg.getWidth() - switchBtn.getWidth())
			left_SlipBtn = BtnBg.getWidth() - switchBtn.getWidth()-15;
		// The clamps above only change the slider's x when the slider is wider than the
		// background; the slider is then centred vertically.
		canvas.drawBitmap(switchBtn, left_SlipBtn, (BtnBg.getHeight() - switchBtn.getHeight()) / 2, paint);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is always exactly the size of the background bitmap, whatever the parent's
		// measure specs allow.
		setMeasuredDimension(BtnBg.getWidth(), BtnBg.getHeight());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP toggles the state. Returning true for every event keeps the gesture
		// routed to this view, so the up event arrives.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			isMySwear = !isMySwear;
			if (isSwitchListenerOn) {
				onSwitchListener.onSwitched(isMySwear);
			}
		}
		invalidate();
		return true;
	}

	/**
	 * Setting a listener turns reporting on for all later toggles.
	 */
	public void setOnSwitchListener(OnSwitchListener listener) {
		onSwitchListener = listener;
		isSwitchListenerOn = true;
	}
}
