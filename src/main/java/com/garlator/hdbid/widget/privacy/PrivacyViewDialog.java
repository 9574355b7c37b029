/*
 * Shows a full-width dialog anchored to the bottom of the screen, with the bundled service
 * protocol page in a WebView, and reports the user's choice through PrivacyViewCallBack. Agreeing
 * needs two conditions: the TimeCount countdown must have enabled the agree button after ten
 * seconds, and the scroll listener must have set mWatchFinish once the page was read to its
 * bottom. Disagreeing works at any time, cancels the countdown and reports false. Both buttons
 * call back first and then dismiss the dialog.
 */
package com.garlator.hdbid.widget.privacy;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.garlator.hdbid.R;
import com.garlator.hdbid.util.T;
import com.tencent.smtt.sdk.WebView;

public class PrivacyViewDialog {
    private Context mContext;
    /**
     * Set when the reader nears the end of the page, or at once on systems without scroll-change
     * listeners; showDialog does not clear it.
     */
    private Boolean mWatchFinish = false;
    private WebView mWebView;
    private Button mAgreeBtn;
    private Button mDisagreeBtn;
    private TimeCount mTime;

    public interface PrivacyViewCallBack{
        void onResult(Boolean result);
    }

    public PrivacyViewDialog(Context context){
        this.mContext = context;
    }

    public void showDialog(PrivacyViewCallBack callBack){
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_privacy_view_dialog, null);
        Dialog dialog = new Dialog(mContext, R.style.PD_CommonDialogStyle);
        dialog.setContentView(view);
        //拦截返回键，不取消
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes the first back press, so back does not cancel the dialog
                // and a result comes only from the two buttons.
                return keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0;
            }
        });
        //点击外部不取消
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        mWebView = view.findViewById(R.id.privacy_view_wv);
        mWebView.loadUrl("file:///android_asset/server_protocol.html");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 低于6.0系统的无法调用此方法，这种情况直接跳过阅读
            mWebView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Counts as read when fewer than 10 pixels of scaled content remain below the
                    // visible area; e.g. content height 2000 at scale 1.5 gives 3000, and with a
                    // view height of 800 and a scroll of 2195 the gap is 5, which counts as
                    // finished.
                    if (mWebView.getContentHeight() * mWebView.getScale() - (mWebView.getHeight() + mWebView.getWebScrollY()) < 10) {
                        mWatchFinish = true;
                    }
                }
            });
        } else {
            mWatchFinish = true;
        }

        mAgreeBtn = view.findViewById(R.id.privacy_view_agree_btn);
        mAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The countdown only enables the button; the reading check is separate, so a
                // reader who waited without scrolling gets a toast and the dialog stays open.
                if (!mWatchFinish) {
                    T.showShort("请先看完「"+mContext.getString(R.string.login_privacy_title)+"」");
                    return;
                }
                if(callBack!=null){
                    callBack.onResult(true);
                }
                dialog.dismiss();
            }
        });
        // Starts disabled; the 10-second TimeCount below enables it in onFinish.
        mAgreeBtn.setEnabled(false);
        mTime = new TimeCount(10000, 1000);
        mTime.start();

        mDisagreeBtn = view.findViewById(R.id.privacy_view_disagree_btn);
        mDisagreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling here keeps onFinish from running against the button after the dialog
                // is dismissed.
                if(mTime!=null){
                    mTime.cancel();
                    mTime = null;
                }
                if(callBack!=null){
                    callBack.onResult(false);
                }
                dialog.dismiss();
            }
        });
        // The window layout is set after show(), stretching the dialog across the screen width and
        // anchoring it to the bottom edge.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
    }

    /* 定义一个倒计时的内部类 */
    private class TimeCount extends CountDownTimer {
        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Replaces the countdown label with the plain agree label and switches to the normal
            // colours and background.
            mAgreeBtn.setText("同意");
            mAgreeBtn.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            mAgreeBtn.setBackground(mContext.getResources().getDrawable(R.drawable.button_normal_bg));
            mAgreeBtn.setEnabled(true);

            if(mTime!=null){
                mTime.cancel();
                mTime = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Adding 1 rounds the remaining time up, so the label never reads 0s while ticking;
            // e.g. 9500 ms left gives 9 + 1 = 10 and shows 10s.
            long secondsLeft = millisUntilFinished / 1000 + 1;
            mAgreeBtn.setText("同意（" + secondsLeft + "s）");
        }
    }
}
