/*
 * Shows a message in a window sized to its content and reports through BatchSignCallBack once the
 * user confirms. The message and callback are stored by the constructor and applied in onCreate,
 * which runs the first time the dialog is shown.
 */
package com.garlator.hdbid.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garlator.hdbid.R;

/**
 * describe: 批量签名失败详情对话框
 * Lists the failed items; its one button dismisses, then reports.
 */
public class BatchSignFailDialog extends Dialog {

    private String mMsg;
    /**
     * May be null; the button then only closes the dialog.
     */
    private BatchSignCallBack mCallBack;

    public interface BatchSignCallBack {
        void onResult();
    }

    public BatchSignFailDialog(Context context, String msg, BatchSignCallBack callBack) {
        super(context);
        mMsg = msg;
        mCallBack = callBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the button closes the dialog, so the callback always runs.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.layout_batch_sign_fail_dialog);
        TextView msgTV = findViewById(R.id.batch_sign_fail_msg_tv);
        msgTV.setText(mMsg);
        findViewById(R.id.batch_sign_fail_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BatchSignFailDialog.this.dismiss();
                if (mCallBack != null) {
                    mCallBack.onResult();
                }
            }
        });
        // The window is sized to its content instead of the theme's default width.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A transparent window, so only the layout's own background is visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.getWindow().setAttributes(params);
    }
}
