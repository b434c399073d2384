/*
 * Shows one image, taken from the "img_url" extra, in a zoomable gallery, and lets the user close
 * the page or save the image. Tapping the image shows or hides the top bar. Saving runs
 * SaveImageAsyn. onPreExecute shows a "saving" dialog kept in the toast field. doInBackground
 * writes the cached bitmap to external storage. onPostExecute reports the result and closes the
 * dialog. onDestroy also closes that dialog if it is still open, and the lifecycle methods report
 * sessions to MobclickAgent.
 */
package com.renvanex.swear;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.BaseActivity;
import com.renvanex.swear.image.download.ImageUtility;
import com.renvanex.swear.image.download.ScaleGallery;
import com.renvanex.swear.ui.ShowImageAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 *	查看大图页
 */
public class ShowImageActivity extends BaseActivity {
	private Button cancleBtn;
	private Button saveBtn;
	private Dialog toast;
	private ProgressBar mProgress;
    private TextView mPercentText;
	
	public boolean mPaused = true;
	public int mCurrentPosition = 0;
	private String imageUrl;
	private String imageUrl360;
	
	private ScaleGallery mGallery;
    private RelativeLayout mTopLayout;
    
    /**
     * A bar that is INVISIBLE is not VISIBLE, so it also becomes VISIBLE here; only VISIBLE goes
     * to GONE.
     */
    private void showOrHideView() {
        if (mTopLayout.getVisibility() == View.VISIBLE) {
        	mTopLayout.setVisibility(View.GONE);
        }else {
        	mTopLayout.setVisibility(View.VISIBLE);
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
		setContentView(R.layout.show_iamge_layout);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras, imageUrl stays null and the gallery list below gets a single null entry.
		if (bundle != null) {
			imageUrl = bundle.getString("img_url");
			imageUrl360 = bundle.getString("img_url_360");
		}
		
		cancleBtn = (Button)findViewById(R.id.cancle_btn);
		cancleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		saveBtn = (Button)findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click starts a new task; every task shares the same toast dialog field.
				new SaveImageAsyn().execute();
			}
		});
		mTopLayout = (RelativeLayout) findViewById(R.id.show_image_layout);
		mGallery = (ScaleGallery) findViewById(R.id.show_iamge);
		mGallery.setVerticalFadingEdgeEnabled(false);
		mGallery.setHorizontalFadingEdgeEnabled(false);
		// The adapter gets a one-element list, so the gallery holds just the image from img_url.
		ArrayList<String> mArray = new ArrayList<String>();
		mArray.add(imageUrl);
		ShowImageAdapter mAdapter = new ShowImageAdapter(this,mArray);
		mGallery.setAdapter(mAdapter);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				showOrHideView();
			}
		});
	}
	
	/**
	 * A non-null result means success and is shown after the success text. Null means failure:
	 * removed storage, no cached bitmap, or an IOException.
	 */
	private class SaveImageAsyn extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String failStr = null;
			// Only the removed state stops here; any other storage state goes on to the save
			// attempt.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
				Utils.showCustomToast(ShowImageActivity.this, getString(R.string.sdcard_is_remove));
				return null;
			}
			Calendar c = Calendar.getInstance();
			// The file goes in the bf/save folder of external storage and is named after the
			// current time in milliseconds, for example "<millis>.jpg".
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bf/save/";
			String fileName = c.getTimeInMillis() + ".jpg";
			try {
				Bitmap bitmap = ImageUtility.getCachedImage(ShowImageActivity.this, imageUrl, 0, false);
				// A null bitmap skips the write and leaves failStr null, which onPostExecute
				// reports as a failure.
				failStr = bitmap == null ? null : Utils.saveBitmap(fileName, filePath, bitmap);
			} catch (IOException e) {
				e.printStackTrace();
				failStr = null;
			}
			return failStr;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result != null) {
				Utils.showCustomToast(ShowImageActivity.this, getString(R.string.save_succ) + "\n" + result);
			} else {
				Utils.showCustomToast(ShowImageActivity.this, getString(R.string.save_fail));
			}
			// onPreExecute always creates toast before the task runs, so it is non-null when this
			// runs.
			if(toast.isShowing()) {
				toast.dismiss();
			} 
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			View toastView = getLayoutInflater().inflate(R.layout.my_toast_layout, null);
			// The dialog is built once and then reused. Each run gives it a newly inflated view
			// showing the saving text.
			if(toast == null) {
				toast = new Dialog(ShowImageActivity.this, R.style.toast_dialog);
				toast.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			TextView text = (TextView) toastView.findViewById(R.id.my_toast_text);
			text.setText(R.string.saving_str);
			toast.setContentView(toastView);
			toast.show();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below, so the analytics session matches the time the
		// page is in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// If the page is destroyed during a save, the open dialog is closed so it does not stay
		// attached to a finished window.
		if (toast != null && toast.isShowing()) {
			toast.dismiss();
		}
		super.onDestroy();
	}
}
