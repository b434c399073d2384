/*
 * Shows a swipeable, full-screen gallery of proof images with each image's time, text, gift count
 * and comment count. onCreate reads the intent extras and parses the JSON array string "result"
 * into mArrayList with initResult. It then wires the views and selects the starting position; each
 * gallery selection runs updateUi, which refreshes the title date, time and text for that item.
 * The top-right menu starts OperaAsynTask, either to save the current image to external storage
 * or, after a confirm dialog, to delete it on the server, then removes it from mArrayList and
 * refreshes the display. mArrayList, the gallery selection and mAdapter are shared by all of these
 * paths.
 */
package com.renvanex.swear;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renvanex.swear.comm.ConnectionHelper;
import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.SwearItem;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.BaseActivity;
import com.renvanex.swear.image.download.ImageUtility;
import com.renvanex.swear.image.download.ScaleGallery;
import com.renvanex.swear.image.download.ScaleImageView;
import com.renvanex.swear.ui.BroswerAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageBroswerActivity extends BaseActivity {
    /**
     * Parsed items in JSON array order. The same list instance is handed to BroswerAdapter, so
     * removals made here show in the gallery after notifyDataSetChanged.
     */
    protected ArrayList<SwearItem> mArrayList;
    private ScaleGallery mGallery;
    private RelativeLayout mTopLayout;
    private LinearLayout mBottomLayout;
    private Button mLeftBtn, mRightBtn;
    private TextView mCenterText;
    private TextView mContentText;
    private TextView mTimeText;
    private AlertDialog mDialog;
    private BroswerAdapter mAdapter;
    private PopupWindow mWindow;
    /**
     * Compared with Preferences.getSdid to decide whether the full menu (share, save, delete) or
     * the save-only menu is offered.
     */
    private String sdid;
    private ImageView mGiftImage,mShowImage;
    private TextView mGiftText;
    private TextView mCommentText;
    private LinearLayout mCommLayout;
    /**
     * Comment count shown on the bottom bar; starts from the "comment_total" extra and grows by
     * one for each successful comment result.
     */
    private int commentTotal;
    private int mGiftCount;
    private String mGiftResult;
    private Dialog toast;
    private static final int COMMENT_RESULT_CODE = 10001;
    public int mCurrentPos = 0;
    /**
     * True while the content text is expanded to unlimited lines; updateUi resets it to false
     * whenever another item is shown.
     */
    private boolean isFlag = false;
    private int mTotal;
    /**
     * url and picId describe the item last shown by updateUi and are what shareSwear sends on.
     */
    private String url;
    private String picId;
    private String swearId;
    private String result;
    private LinearLayout mGiftLayout;
    private SwearApplication mApp;
    /**
     * Message 0 shows the expand arrow only when the content text needs more than three lines. The
     * line count is valid only after the TextView has been laid out, so updateUi posts the check
     * one second later.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (mContentText.getLineCount() <= 3) {
                    mShowImage.setVisibility(View.GONE);
                } else {
                    mShowImage.setVisibility(View.VISIBLE);
                }

            }
        };
    };
    /**
     * Every selection change, including the one caused by setSelection in onCreate or by a swipe,
     * rebuilds the text and title through updateUi.
     */
    private AdapterView.OnItemSelectedListener mOnItemSelectedClickListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            updateUi(position);
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * A single tap on the gallery image toggles the top and bottom bars.
     */
    private ScaleGallery.OnViewClick mViewOnViewClick = new ScaleGallery.OnViewClick() {
        @Override
        public void viewClick(MotionEvent e) {
            showOrHideView();
        }
    };

    private void showOrHideView() {
        // Both bars must be visible to be hidden; if either one is hidden, both are shown, so the
        // two always end up in the same state.
        if (mTopLayout.getVisibility() == View.VISIBLE
                && mBottomLayout.getVisibility() == View.VISIBLE) {
            mTopLayout.setVisibility(View.GONE);
            mBottomLayout.setVisibility(View.GONE);
        } else {
            mTopLayout.setVisibility(View.VISIBLE);
            mBottomLayout.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            int btnId = v.getId();
            switch (btnId) {

            case R.id.top_left_btn:
                finish();
                break;
            case R.id.top_right_btn:
                
                // If the selected position equals the list size, step back one so the index passed
                // on points at the last existing item.
                int current  = mGallery.getSelectedItemPosition();
                if (mArrayList.size() == current
                        && current > 0) {
                    current--;
                }
                // Owner check: the owner's menu maps entries to share, save and delete, while
                // anyone else gets a menu whose only handled entry is save.
                if (sdid.equals(Preferences.getSdid(ImageBroswerActivity.this))) {
                    showOperaDialog(current, R.array.choose_opera_2);
                } else {
                    showOperaDialog(current, R.array.choose_opera_1);
                }
                break;

            case R.id.image_text_show:
                // Toggles between the collapsed three-line view and the full text, swapping the
                // arrow icon to match.
                if (isFlag) {
                    isFlag = false;
                    mContentText.setMaxLines(3);
                    mContentText.setEllipsize(null);
                    mShowImage.setImageResource(R.drawable.image_broswer_arrow_down);
                } else {
                    isFlag = true;
                    mContentText.setMaxLines(Integer.MAX_VALUE);
                    mContentText.setEllipsize(null);
                    mShowImage.setImageResource(R.drawable.image_broswer_arrow_up);
                }
                break;
            // The gift list JSON string and the gift count are passed on exactly as they arrived
            // in this activity's extras.
            case R.id.browswer_gift_layout_id:
                Intent i = new Intent(ImageBroswerActivity.this ,GiftDetailsActivity.class);
                Bundle b = new Bundle();
                b.putString("swear_id", swearId);
                b.putString("sdid", sdid);
                b.putString("gift_list", mGiftResult);
                b.putInt("gift_count", mGiftCount);
                i.putExtras(b);
                startActivity(i);
                break;
            // Started for result with 10001, which equals COMMENT_RESULT_CODE, so a RESULT_OK
            // return bumps the comment count in onActivityResult.
            case R.id.browswer_comment_layout:
                Intent intent = new Intent(ImageBroswerActivity.this ,DetailsCommActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("type", "7");
                bundle.putString("swear_id", swearId);
                bundle.putString("sdid", sdid);
                bundle.putString("from", "image");
                bundle.putString("weiboId", swearId);
                intent.putExtras(bundle);
                startActivityForResult(intent, 10001);
                break;
            default:
                break;
            }
        }
    };
    /**
     * Retries loading the currently selected image. On a non-null bitmap it hides the placeholder
     * image and the reload control. On a null bitmap nothing changes, so the control stays visible
     * for another try.
     */
    private BroswerAdapter.ReloadClick mReloadClick = new BroswerAdapter.ReloadClick() {
        
        @Override
        public void reloadClick(final LinearLayout btn) {
            final View view = mGallery.getSelectedView();
            final ScaleImageView mScaleImage = (ScaleImageView) view.findViewById(R.id.gallery_image);
            final ImageView mDefaultImage = (ImageView) view.findViewById(R.id.default_image);
            // Records the retried position in mCurrentPos as well as reading it for the adapter
            // lookup.
            mCurrentPos = mGallery.getSelectedItemPosition();
            SwearItem item = (SwearItem) mAdapter.getItem(mGallery.getSelectedItemPosition());
            String url = "http://pic.example" + item.attachImage;
            ImageUtility.loadImage(mScaleImage, url, Utils.getScreenWidth(ImageBroswerActivity.this),
                    0, new BitmapAjaxCallback() {

                @Override
                protected void callback(String url, ImageView iv, Bitmap bm,
                        AjaxStatus status) {
                    if (bm != null) {
                        mDefaultImage.setVisibility(View.GONE);
                        ((ScaleImageView) iv).setImageBitmap(bm);
                        btn.setVisibility(View.GONE);
                    } 
                }

            }, true, view.findViewById(R.id.progressbar_waitting));

        }
    };

    /**
     * Needs extras carrying a "result" array and a "current" index inside it, because the item at
     * mCurrentPos is read directly before the gallery exists.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.image_broswer_layout);
        mApp = (SwearApplication) this.getApplication();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            result = bundle.getString("result");
            swearId = bundle.getString("swear_id");
            mCurrentPos = bundle.getInt("current");
            mTotal = bundle.getInt("size");
            sdid = bundle.getString("sdid");
            commentTotal = bundle.getInt("comment_total");
            mGiftCount = bundle.getInt("gift_count");
            mGiftResult = bundle.getString("gift_list");
        }

        // Must run before any view setup, since the time and content lookups below index into
        // mArrayList.
        initResult(result);
        mTopLayout = (RelativeLayout) findViewById(R.id.top_layout_id);
        mBottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        mLeftBtn = (Button) findViewById(R.id.top_left_btn);
        mLeftBtn.setBackgroundResource(R.drawable.top_left_btn_click_bg);
        mShowImage = (ImageView) findViewById(R.id.image_text_show);
        mShowImage.setOnClickListener(mClickListener);
        mLeftBtn.setText(getString(R.string.back_string));
        mLeftBtn.setOnClickListener(mClickListener);
        mRightBtn = (Button) findViewById(R.id.top_right_btn);
        mRightBtn.setBackgroundResource(R.drawable.broswer_right_selector);
        mRightBtn.setOnClickListener(mClickListener);
        mCenterText = (TextView) findViewById(R.id.top_center_text);
        mTimeText = (TextView) findViewById(R.id.image_time);
        // These initial values are set straight from the item; updateUi overwrites them once a
        // selection is processed.
        long time = mArrayList.get(mCurrentPos).ctime;
        mTimeText.setText(Utils.getTimeString(time));
        mContentText = (TextView) findViewById(R.id.image_content);
        
        String content = mArrayList.get(mCurrentPos).content;
        // strip the "tz" prefix marker
        if (content.startsWith("tz")) {
            content = content.substring(2);
        }

        // Here the text is filtered only when it contains an expression, whereas updateUi always
        // passes content through Utils.stringFilter.
        if (Utils.isContainsExpress(content)) {
            mContentText.setText(Utils.stringFilter(this, content));
        } else {
            mContentText.setText(content);
        }
        mGiftLayout = (LinearLayout) findViewById(R.id.browswer_gift_layout_id);
        mGiftLayout.setOnClickListener(mClickListener);
        mGiftText = (TextView) findViewById(R.id.browswer_gift_text_1);
        mGiftText.setText(getString(R.string.gift_str) + "(" + mGiftCount + ")");
        mCommentText = (TextView) findViewById(R.id.browswer_comment_text);
        mCommentText.setText(getString(R.string.recomm_str) + "(" + commentTotal + ")");
        mCommLayout = (LinearLayout) findViewById(R.id.browswer_comment_layout);
        mCommLayout.setOnClickListener(mClickListener);
        mGallery = (ScaleGallery) findViewById(R.id.main_container_image);
        mGallery.setVerticalFadingEdgeEnabled(false);
        mGallery.setHorizontalFadingEdgeEnabled(false);
        // The adapter and both listeners are attached before setSelection below, so the resulting
        // selection reaches updateUi.
        mAdapter = new BroswerAdapter(this, mArrayList);
        mAdapter.setOnReloadClickListener(mReloadClick);
        mGallery.setOnViewClickListener(mViewOnViewClick);
        mGallery.setAdapter(mAdapter);
        mGallery.setOnItemSelectedListener(mOnItemSelectedClickListener);

        // Position 0 is refreshed by calling updateUi directly; any other start position goes
        // through setSelection and the selection listener.
        if (mCurrentPos == 0) {
            updateUi(0);
        } else {
            mGallery.setSelection(mCurrentPos);
        }

    }

    /**
     * Builds one SwearItem per array element, taking only the first "attachment" entry as the
     * image path. Missing keys fall back to opt defaults: "" for strings, 0 for numbers. For
     * example, an element holding only content "tzabc", ctime 100 and attachment ["a.jpg"] yields
     * id "", isDelete 0 and punch 0. A null result leaves mArrayList untouched. A parse error
     * stops the loop but keeps the items already added.
     */
    private void initResult(String result) {
        if (result != null) {
            mArrayList = new ArrayList<SwearItem>();
            try {
                JSONArray dataJson = new JSONArray(result);
                for (int i = 0; i < dataJson.length(); i++) {
                    SwearItem mItem = new SwearItem();
                    JSONObject bJson = dataJson.optJSONObject(i);
                    JSONArray attaJson = bJson.optJSONArray("attachment");
                    if (attaJson != null) {
                        String url = attaJson.optString(0);
                        mItem.attachImage = url;
                    }
                    mItem.content = bJson.optString("content");
                    mItem.ctime = bJson.optLong("ctime");
                    mItem.id = bJson.optString("weibo_id");
                    mItem.isDelete = bJson.optInt("is_delete");
                    mItem.punch = bJson.optLong("punch");

                    mArrayList.add(mItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the comment screen's request code is handled; any other request code or result is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case COMMENT_RESULT_CODE:
            if (resultCode == RESULT_OK) {
                commentTotal += 1;
                mCommentText.setText(getString(R.string.recomm_str) + "(" + commentTotal + ")");
            }
            break;

        default:
            break;
        }
    }

    /**
     * i is the position captured when the menu opened and is used only for the delete
     * confirmation. Save instead reads the gallery selection inside the task. Entry indices mean
     * different actions depending on which array resource was shown.
     */
    private void showOperaDialog(final int i, final int res) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(res, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (res == R.array.choose_opera_2) {
                            switch (which) {
                            case 0:
                                shareSwear();
                                break;
                            case 1:
                                // 保存
                                new OperaAsynTask("1").execute("1");
                                break;
                            case 2:
                                // 删除
                                showConfirmDialog(i);
                                break;
                            default:
                                break;
                            }
                        } else {
                            switch (which) {
                            case 0:
                                // 保存
                                new OperaAsynTask("1").execute("1");
                                break;
                            default:
                                break;
                            }
                        }
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    // 分享证明照片
    protected void shareSwear() {
        if (swearId != null && !swearId.equals("")) {
            Intent i = new Intent(ImageBroswerActivity.this ,DetailsCommActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle b = new Bundle();
            b.putString("type", "5");
            b.putString("swear_id", picId);
            b.putString("sdid", sdid);
            b.putString("from", "image");
            b.putString("image_url", url);
            b.putString("content", mContentText.getText().toString());
            i.putExtras(b);
            startActivity(i);
        }
        
    }

    /**
     * Type "1" saves the selected image and type "2" deletes an item by id. onPreExecute shows a
     * progress dialog and obtains the ConnectionHelper. doInBackground then does the work, and
     * onPostExecute reports the outcome and dismisses the dialog. conn is only assigned in
     * onPreExecute, which always runs before doInBackground.
     */
    private class OperaAsynTask extends AsyncTask<String, Void, String> {
        private String type;
        private String deleteId;
        private ConnectionHelper conn;
        
        public OperaAsynTask(String t) {
            this.type = t;
        }

        protected String doInBackground(String... params) {
            String result = null;
            // Overwrites the constructor value with params[0]; callers pass the same string to
            // both.
            type = params[0];
            if (type.equals("1")) {
                // 保存图片
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {

                    // 存储卡被移走
                    Utils.showCustomToast(ImageBroswerActivity.this,
                            ImageBroswerActivity.this.getString(R.string.sdcard_is_remove));
                } else {
                    // The file is named after the current time in milliseconds plus ".jpg" and is
                    // written under the "bf/save" folder of external storage.
                    Calendar c = Calendar.getInstance();
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/bf/save/";
                    String fileName = c.getTimeInMillis() + ".jpg";
                    try {
                        SwearItem item = mArrayList.get(mGallery.getSelectedItemPosition());
                        final String url = "http://pic.example" + item.attachImage;
                        // result stays null if saving throws IOException; onPostExecute shows that
                        // as a save failure.
                        Bitmap bitmap = ImageUtility.getCachedImage(ImageBroswerActivity.this, url, 0, false);
                        result = Utils.saveBitmap(fileName, path, bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else if (type.equals("2")) {
                // 删除图片
                deleteId = params[1];
                result = conn.httpRequest(
                        ImageBroswerActivity.this,
                        "Weibo-delete",
                        Preferences.getSessionId(ImageBroswerActivity.this), params[1]);
            }
            return result;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // One Dialog is created lazily and reused by later tasks; only its content view,
            // carrying a saving or deleting message, is replaced on each run.
            View toastView = getLayoutInflater().inflate(R.layout.my_toast_layout, null);
            if (toast == null) {
                toast = new Dialog(ImageBroswerActivity.this);
                toast.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            TextView mToastText = (TextView) toastView.findViewById(R.id.my_toast_text);
            if (type.equals("1")) {
                mToastText.setText(R.string.saving_str);
            } else if (type.equals("2")) {
                mToastText.setText(R.string.deleting_str);
            }
            toast.setContentView(toastView);
            toast.show();
            conn = ConnectionHelper.getInstance();
        }
        

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On success, the value returned by Utils.saveBitmap is appended to the success
            // message.
            if (type.equals("1")) {
                if (result != null) {
                    Utils.showCustomToast(ImageBroswerActivity.this, ImageBroswerActivity.this
                            .getString(R.string.save_succ) + "\n" + result);
                } else {
                    Utils.showCustomToast(ImageBroswerActivity.this, ImageBroswerActivity.this
                            .getString(R.string.save_fail));
                }
            } else if (type.equals("2")) {
                if (result != null) {
                    try {
                        // A response code of 0 means the server accepted the delete; any other
                        // code, including a missing one read as 0 only if absent, shows the
                        // failure message.
                        int resultCode = new JSONObject(result).optInt("code");
                        if (resultCode == 0) {
                            Utils.showCustomToast(ImageBroswerActivity.this, ImageBroswerActivity.this
                                    .getString(R.string.delete_succ));
                            mTotal--;
                            // The position is read before removal. If the removed item was last,
                            // the size now equals the old position and it steps back one. For
                            // example, deleting index 2 of 3 leaves size 2 and shows index 1,
                            // while deleting index 0 of 3 keeps index 0, which is now the former
                            // second item.
                            int current = mGallery.getSelectedItemPosition();
                            for (int k = 0; k < mArrayList.size(); k++) {
                                if (mArrayList.get(k).id.equals(deleteId)) {
                                    mArrayList.remove(k);
                                    break;
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                            // When no items remain, the activity closes instead of indexing an
                            // empty list.
                            if (mArrayList.size() != 0) {
                                if (mArrayList.size() == current) {
                                    current--;
                                }
                                updateUi(current);
                            } else {
                                finish();
                            }
                            // Sets flags on the application object that other screens read to know
                            // a proof image was removed.
                            mApp.setRefreshDetailsProve(true);
                            mApp.setRefreshProveDelete(true);
                        } else {
                            Utils.showCustomToast(ImageBroswerActivity.this, ImageBroswerActivity.this
                                    .getString(R.string.delete_fail));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            // The progress dialog is dismissed on every outcome, including failures and JSON
            // errors.
            if (toast != null) {
                toast.dismiss();
            }
           
        }
        
    }

    /**
     * The item id is read from mArrayList only when the positive button is tapped. mDialog is
     * cleared after either button so a later call builds a fresh dialog.
     */
    private void showConfirmDialog(final int i) {
        mDialog = new AlertDialog.Builder(this).setTitle(R.string.delete_image_confirm)
                .setPositiveButton(R.string.sure_text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String id = mArrayList.get(i).id;
                        new OperaAsynTask("2").execute("2", id);
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }).create();
        mDialog.show();
    }

    /**
     * Refreshes the time, text, expand state and title for position i, and records its url and id
     * for sharing. An item with isDelete equal to 2 has its time and text blanked. Otherwise its
     * content is filtered and collapsed back to three lines.
     */
    private void updateUi(int i) {
        SwearItem item = mArrayList.get(i);
        url = item.attachImage;
        picId = item.id;
        if (item.isDelete == 2) {
            mTimeText.setText("");
            mContentText.setText("");
        } else {
            mTimeText.setText(Utils.getTimeString(item.ctime));
            String content = item.content;
            // strip the "tz" prefix marker
            if (content.startsWith("tz")) {
                // The two-character "tz" prefix is dropped before display, the same way onCreate
                // treats it.
                content = content.substring(2);
            }
            mContentText.setText(Utils.stringFilter(this, content));
            mContentText.setMaxLines(3);
            isFlag = false;
            mShowImage.setImageResource(R.drawable.image_broswer_arrow_down);
        }

        long titleTime;
        // The title date prefers punch and falls back to ctime when punch is 0.
        if (item.punch != 0) {
            titleTime = item.punch;
        } else {
            titleTime = item.ctime;
        }
        Calendar calendar = Calendar.getInstance();
        // The stored times are in seconds, so they are multiplied by 1000 for Calendar's
        // milliseconds.
        calendar.setTimeInMillis(titleTime * 1000);
        Date date = calendar.getTime();
        SimpleDateFormat df = new SimpleDateFormat("MM月dd日");
        String dateStr = df.format(date);
        mCenterText.setText(getString(R.string.prove_image) + "(" + dateStr + ")");
        // Gives the new text a second to lay out before the handler checks its line count to
        // decide on the expand arrow.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);

            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a progress dialog that is still open so it is not left attached to a destroyed
        // activity.
        if (toast != null && toast.isShowing()) {
            toast.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause pair MobclickAgent session tracking with the activity lifecycle.
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
