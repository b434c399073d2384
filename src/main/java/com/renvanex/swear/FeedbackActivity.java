/*
 * Collects free-text feedback and sends it as a Feedback-add request through the httpRequest
 * helper of AbstractActivity. The request also carries the device's SDK version, model name and a
 * fixed client version string. Both header buttons share one click listener, which tells them
 * apart by view id. The reply arrives in onRequestResult, which closes the screen on success and
 * otherwise shows the server's message.
 */
package com.renvanex.swear;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import com.renvanex.swear.comm.Preferences;
import com.renvanex.swear.comm.Utils;
import com.renvanex.swear.group.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Title: FeedbackActivity.java
 * @Description: 意见反馈界面
 */
public class FeedbackActivity extends AbstractActivity {

    private EditText mContentEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.feedback_layout;
    }

    @Override
    protected Drawable getLeftDrawable() {
        return getResources().getDrawable(R.drawable.top_left_btn_click_bg);
    }

    @Override
    protected Drawable getRightDrawable() {
        return getResources().getDrawable(R.drawable.top_right_btn_click_bg);
    }

    @Override
    protected boolean isHideLeftImage() {
        return false;
    }

    @Override
    protected boolean isHideRightImage() {
        return false;
    }

    @Override
    protected void initMainLayout() {
        MobclickAgent.onError(this);

        mLeftBtn.setOnClickListener(mClickListener);
        mRightBtn.setOnClickListener(mClickListener);

        mContentEdit = (EditText)findViewById(R.id.feed_back_edit);

    }

    @Override
    protected String getTitleName() {
        return getString(R.string.feed_back);
    }

    @Override
    protected String getLeftBtnText() {
        return getString(R.string.back_string);
    }

    @Override
    protected String getRightBtnText() {
        return getString(R.string.send);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int btnId = v.getId();
            switch (btnId) {
            case R.id.top_right_btn:
                // Only completely empty text is refused; text made only of spaces is still sent.
                String content = mContentEdit.getText().toString();
                if (content.equals("")) {
                    Utils.showCustomToast(FeedbackActivity.this,
                            getString(R.string.content_is_empty));
                    return;
                }
                // The values after the submitting message are the content followed by the device
                // details, passed in the order written here.
                httpRequest(FeedbackActivity.this, FeedbackActivity.this, "Feedback-add",
                        Preferences.getSessionId(FeedbackActivity.this),
                        getString(R.string.submiting), content, Build.VERSION.SDK, Build.MODEL,
                        "v1.0");
                break;

            case R.id.top_left_btn:
                finish();
                // Called right after finish so the screen closes with the slide-out-to-the-right
                // animation.
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            }
        }
    };

    @Override
    public void onRequestResult(String activity, int code, String result) {
        super.onRequestResult(activity, code, result);
        // Only a result tagged with this instance's toString() is handled; others go no further
        // than the base call.
        if (activity.contentEquals(toString())) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // getInt throws when code is missing or not a number, so such a reply lands in the
                // catch and the screen stays open with no message.
                int resultCode = jsonObject.getInt("code");
                if (resultCode == 0) {
                    Utils.showCustomToast(this, getString(R.string.feed_back_succ));
                    this.finish();
                } else {
                    String data = jsonObject.optString("data");
                    Utils.showCustomToast(this, data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
