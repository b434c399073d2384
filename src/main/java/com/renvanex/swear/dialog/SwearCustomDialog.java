/*
 * Builds an AlertDialog with a title and up to two buttons from either strings or resource ids,
 * keeping the last built dialog in a field. Each button forwards its click to the single
 * registered listener and then dismisses that stored dialog. The listener must be set before any
 * button is clicked, because both click handlers call it without a null check.
 */
package com.renvanex.swear.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SwearCustomDialog{
	private Context mContext;
	/**
	 * Holds only the dialog from the most recent getCustomDialog call; button handlers and
	 * dismiss() all act on it, so use one dialog per instance.
	 */
	private AlertDialog mDialog;
	public OnDialogButtonClickListener mClickListener;
	
	public SwearCustomDialog(Context context) {
		mContext = context;
	}

	/**
	 * The left text becomes the builder's positive button and the right text its negative button.
	 */
	public AlertDialog getCustomDialog(String title, String leftString, String rightString) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        if(leftString !=""){
            builder.setPositiveButton(leftString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// The listener runs before the dismiss, so it still sees the dialog showing.
                	mClickListener.onLeftClick();
                	mDialog.dismiss();
                }
            });
        }
        if(rightString !=""){
            builder.setNegativeButton(rightString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	mClickListener.onRightClick();
                	mDialog.dismiss();
                }
            });
        }
        mDialog = builder.create();  
		return mDialog;
	}

	/**
	 * Android resource ids are never 0, so 0 here marks a button to leave out.
	 */
	public AlertDialog getCustomDialog(int title, int leftString, int rightString) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        if(leftString !=0){
            builder.setPositiveButton(leftString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	mClickListener.onLeftClick();
                	mDialog.dismiss();
                }
            });
        }
        if(rightString !=0){
            builder.setNegativeButton(rightString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	mClickListener.onRightClick();
                	mDialog.dismiss();
                }
            });
        }
        mDialog = builder.create();  
		return mDialog;
	}
	
	/**
	 * Callers implement this to receive the two button clicks; there is no callback for cancel or
	 * back.
	 */
	public interface OnDialogButtonClickListener{
		public abstract void onLeftClick();
		public abstract void onRightClick();
	}
	
	public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener){
		mClickListener = listener;
	}
	
	/**
	 * Does nothing when no dialog has been built yet.
	 */
	public void dismiss(){
    	if(mDialog != null)
    		mDialog.dismiss();
    }
}
