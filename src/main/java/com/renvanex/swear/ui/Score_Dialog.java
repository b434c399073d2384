/*
 * Shows a MyDialog-styled dialog with a title text, a score text and a button that only dismisses
 * it. The views are bound in the constructor, so setContent can fill both texts either before or
 * after the dialog is shown.
 */
package com.renvanex.swear.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvanex.swear.R;

public class Score_Dialog extends Dialog{

	private Context context;
	private TextView titleText;
	private TextView scoreText;
	private Button getButton;
	public Score_Dialog(Context context) {
		super(context,R.style.MyDialog);
		setContentView(R.layout.score_big_dialog);
		this.context=context;
		titleText = (TextView) findViewById(R.id.dialog_title);
		scoreText = (TextView) findViewById(R.id.score_text);
		getButton = (Button) findViewById(R.id.get_score);
		getButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Score_Dialog.this.dismiss();
			}
		});
	}
	
	public void setContent(String title,String score){
		titleText.setText(title);
		scoreText.setText(score);
	}

}
