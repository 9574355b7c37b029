/*
 * Wraps a platform Dialog around an inflated layout whose views are looked up once in builder().
 * The setters only record text, listeners and show flags, and show() applies all visibility in one
 * pass, so setter order does not matter. builder() must come first, or the view fields are still
 * null. Back presses and outside taps do not close it.
 */
package com.garlator.hdbid.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garlator.hdbid.R;

/**
 * describe: 提示对话框
 * Built with builder(), then set up in a chain and shown. An empty title or an unset message hides
 * its view; a button that was not set is hidden.
 */
public class AlertDialog {
    private Context mContext;
    private Dialog mDialog;
    private TextView mTitleTV;
    private TextView mMsgTV;
    private Button mNegBtn;
    private Button mPosBtn;
    private View mLineIV;
    /**
     * The show flags start false, so any part that is never set stays hidden.
     */
    private boolean mShowTitle = false;
    private boolean mShowMsg = false;
    private boolean mShowPosBtn = false;
    private boolean mShowNegBtn = false;

    public AlertDialog(Context context) {
        mContext = context;
    }

    public AlertDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_alert_dialog, null);
        mTitleTV = view.findViewById(R.id.alert_title_tv);
        mMsgTV = view.findViewById(R.id.alert_msg_tv);
        mNegBtn = view.findViewById(R.id.alert_negative_btn);
        mPosBtn = view.findViewById(R.id.alert_positive_btn);
        mLineIV = view.findViewById(R.id.alert_btn_line_iv);
        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.setContentView(view);
        // Not cancelable, so only the buttons close the dialog, each dismissing before it runs its
        // listener.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        return this;
    }

    public AlertDialog setTitle(String title) {
        // An empty or null title hides the title view; AppUtil's setTitle("") relies on this.
        mShowTitle = !TextUtils.isEmpty(title);
        mTitleTV.setText(title);
        return this;
    }

    public AlertDialog setMessage(String msg) {
        // Any call, even with an empty message, makes the message view visible.
        mShowMsg = true;
        mMsgTV.setText(msg);
        return this;
    }

    public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        mShowPosBtn = true;
        mPosBtn.setText(text);
        mPosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so a listener that opens another dialog or
                // activity does so after this one is closed; a null listener just closes.
                mDialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        mShowNegBtn = true;
        mNegBtn.setText(text);
        mNegBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public void show() {
        mTitleTV.setVisibility(mShowTitle ? View.VISIBLE : View.GONE);
        mMsgTV.setVisibility(mShowMsg ? View.VISIBLE : View.GONE);
        mPosBtn.setVisibility(mShowPosBtn ? View.VISIBLE : View.GONE);
        mNegBtn.setVisibility(mShowNegBtn ? View.VISIBLE : View.GONE);
        // The divider between the buttons only makes sense when both are shown.
        mLineIV.setVisibility(mShowPosBtn && mShowNegBtn ? View.VISIBLE : View.GONE);
        mDialog.show();
    }
}
