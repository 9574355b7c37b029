/*
 * Builds and shows a new bottom-anchored payment dialog on each showPayDlg call and reports the
 * user's choice through OnPayCallBack. Only the context is kept between calls.
 */
package com.garlator.hdbid.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garlator.hdbid.R;

/**
 * describe: 支付方式对话框
 * A bottom dialog offering WeChat pay. The pay button and the close button dismiss first, then call
 * the callback.
 */
public class PayDialog {
    private Context mContext;

    public interface OnPayCallBack {
        void onPayClick();

        void onCancel();
    }

    public PayDialog(Context context) {
        mContext = context;
    }

    public void showPayDlg(final OnPayCallBack callBack) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_pay_dialog, null);
        final Dialog dialog = new Dialog(mContext, R.style.PD_CommonDialogStyle);
        dialog.setContentView(view);
        // Outside taps are ignored, but Back still cancels the dialog, and then neither callback
        // runs.
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.pay_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A null callback is allowed; the buttons then only close the dialog.
                if (callBack != null) {
                    callBack.onPayClick();
                }
            }
        });
        view.findViewById(R.id.pay_cancel_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callBack != null) {
                    callBack.onCancel();
                }
            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        // The window is widened to full screen width and placed at the bottom edge, the same way
        // MenuDialog is.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }
}
