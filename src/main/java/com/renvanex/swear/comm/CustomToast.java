/*
 * Toast that shows a centered white text view on a drawable background and skips repeats: show(id,
 * message) does nothing when both match the last shown toast. A background thread sets the stored
 * id back to 0 after 2.5 seconds, so the same toast can appear again.
 */
package com.renvanex.swear.comm;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.swear.R;

public class CustomToast extends Toast {

	private Context mContext;
	
	/**现在显示的toast的类型，避免出现同样的toast多次出现*/
	private int toastId;
	private String toastText;
	
	public CustomToast(Context context) {
		super(context);
		mContext = context;
	}

	public void show(int showId, String message){
		// Example: show(3, "Saved") twice within 2.5 s displays once. After the reset the stored
		// id is 0, which differs from 3, so a third call displays again.
		if(getToastId() != showId || !message.equals(toastText)){
			setGravity(Gravity.CENTER, 0, 0);
			setDuration(Toast.LENGTH_SHORT);
			// A new TextView is built on each display, so text and styling always match the
			// current message.
			TextView view = new TextView(mContext);
			view.setBackgroundResource(R.drawable.comm_toast_layout_bg);
			view.setPadding(15, 15, 15, 15);
			view.setTextColor(Color.WHITE);
			view.setTextSize(18);
			view.setText(message);
			setView(view);
			show();
			setToastId(showId);
			toastText = message;
			
			new Thread(new ClearToastIdRunnable()).start();
		}
		
	}

	public int getToastId() {
		return toastId;
	}

	public void setToastId(int toastId) {
		this.toastId = toastId;
	}
	
	/**
	 * 过一段时间清除ToastId，防止再需要显示时无法显示
	 */
	private class ClearToastIdRunnable implements Runnable{
		@Override
		public void run() {
			try {
				Thread.sleep(2500L);
				setToastId(0);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
}
