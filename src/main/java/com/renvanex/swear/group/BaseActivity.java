/*
 * Runs HTTP GET requests through the ConnectionHelper singleton while showing one shared loading
 * dialog held in toast. httpRequest first checks connectivity; when offline it shows a message and
 * returns, otherwise it opens the dialog if none exists and starts the request. This class's
 * ReceiverRequest callbacks dismiss and clear the dialog on result or failure, and onDestroy
 * dismisses it. Small helpers build a two-layer drawable and test text for brackets.
 */
package com.renvanex.swear.group;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvanex.swear.R;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Utils;

public class BaseActivity extends Activity implements ConnectionHelper.ReceiverRequest {
	/**
	 * The single loading dialog; null means none has been created yet, and tipsDialog reuses it
	 * while it is non-null.
	 */
	public Dialog toast;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		if (toast != null && toast.isShowing()) {
			toast.dismiss();
		}
		toast = null;
		super.onDestroy();
	}
	

	@Override
	public void onRequestFail(int requestType, String send) {
		// Cleared only if it was showing; a dialog that exists but is hidden is kept and reused by
		// tipsDialog.
		if (toast != null && toast.isShowing()) {
			toast.dismiss();
			toast = null;
		}
	}

	@Override
	public void onRequestResult(String request, int type, String result) {
		if (toast != null && toast.isShowing()) {
			toast.dismiss();
			toast = null;
		}

	}

	/**
	 * 
	 * @param isShow
	 *            是否显示加载框
	 * @param mContext
	 * @param rec
	 * @param kaiYuanPost
	 * @param msg
	 * @param params
	 */
	public void httpRequest( boolean isShow,Context mContext,
			ConnectionHelper.ReceiverRequest rec, String kaiYuanPost, String sessionId,
			String msg, String... params) {
		// When offline, the request is never handed to ConnectionHelper and no dialog is opened.
		boolean b = isNetWorkConnecting(mContext);
		if (!b) {
			Utils.showCustomToast(mContext,
					mContext.getString(R.string.network_is_not_connecting));
			return;
		}
		ConnectionHelper connHelper = ConnectionHelper.getInstance();
		// If a dialog already exists, it is left as it is and msg is not shown.
		if (isShow&&toast == null) {
			tipsDialog(mContext, msg, false);
		}
		connHelper.httRequestGet(mContext, rec, kaiYuanPost,sessionId, params);
	}
	
	/**
	 * @param mContext
	 * @param rec
	 * @param kaiYuanPost
	 * @param msg
	 * @param params
	 */
	public void httpRequest( Context mContext,
			ConnectionHelper.ReceiverRequest rec, String kaiYuanPost, String sessionId,
			String msg, String... params) {
		boolean b = isNetWorkConnecting(mContext);
		if (!b) {
			Utils.showCustomToast(mContext,
					mContext.getString(R.string.network_is_not_connecting));
			return;
		}
		ConnectionHelper connHelper = ConnectionHelper.getInstance();
		if (toast == null) {
			tipsDialog(mContext, msg, false);
		}
		// The dialog opened above is dismissed only by this class's callbacks or by onDestroy, so
		// it stays up if rec is another receiver.
		connHelper.httRequestGet(mContext, rec, kaiYuanPost,sessionId, params);
	}
	/**
	 * 判断网络连接是否正常
	 * 
	 * @param context
	 * @return
	 */
	public boolean isNetWorkConnecting(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		// Null when there is no active network; isConnected is still false while a connection is
		// being set up.
		return info != null && info.isConnected();
	}

	/**
	 * 自定义提示框
	 * 
	 * @param mContext
	 * @param msg
	 * @param hideProgress
	 */
	public void tipsDialog(final Context mContext, final String msg,
			boolean hideProgress) {

		// A new view is inflated on every call and replaces the dialog content, so a reused dialog
		// shows the latest msg.
		View view = getLayoutInflater().inflate(R.layout.my_toast_layout, null);
		if (toast == null) {
			toast = new Dialog(mContext, R.style.toast_dialog);
			toast.setCanceledOnTouchOutside(false);

			// Done only when the dialog is created, which is before its first setContentView, as
			// Android requires.
			toast.requestWindowFeature(Window.FEATURE_NO_TITLE);

		}
		TextView mToastText = (TextView) view.findViewById(R.id.my_toast_text);
		ProgressBar mToastProgress = (ProgressBar) view
				.findViewById(R.id.my_toast_progress);
		// When hideProgress is false, the progress bar keeps whatever state the layout defines.
		if (hideProgress) {
			mToastProgress.setVisibility(View.INVISIBLE);
			mToastProgress.setIndeterminate(false);
		}
		mToastText.setText(msg);

		toast.setContentView(view);

		if (toast != null && !toast.isShowing()) {
			toast.show();
		}
	}

	public Drawable makeUpDrawable(Drawable bkDrawable, Drawable imgDrawable) {

		Drawable[] arrayDrawable = new Drawable[] { bkDrawable, imgDrawable };
		LayerDrawable layerImgDrawable = new LayerDrawable(arrayDrawable);
		layerImgDrawable.setLayerInset(0, 0, 0, 0, 0);
		// Layer 0 fills the bounds; the image is inset 15 px left and right and 10 px top and
		// bottom, so on 100x60 bounds it is drawn at 70x40.
		layerImgDrawable.setLayerInset(1, 15, 10, 15, 10);
		return layerImgDrawable;
	}
	
	/**
	 * 判断表情是否有效
	 * @param text
	 * @return
	 */
	public boolean isContainsExpress(String text) {
		// True when both brackets appear anywhere and in any order, so "]a[" also passes; a null
		// text throws.
		if(text.contains("[") && text.contains("]")) {
			return true;
		}
		return false;
	}
}
