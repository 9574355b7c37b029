/*
 * Non-cancelable alert dialog that shows a description in a color taken from a color resource,
 * under a status image that switches to a failure icon when mIsSuccess is false. The constructors
 * only store values, and onCreate applies them to the layout and makes the window wrap its content
 * on a transparent background. The close and ok buttons dismiss the dialog and report false or
 * true through CommonDialogCallBack.
 */
package com.garlator.hdbid.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlator.hdbid.R;

/**
 * describe: 警告对话框
 */
public class SuccessAlertDialog extends Dialog implements View.OnClickListener {

    private ImageView mStatusIV;
    private TextView mTipTV;
    /**
     * A color resource ID, not a color value, resolved with getColor in onCreate.
     */
    private int mDescColor = R.color.font_black;
    private String mDesc;
    private CommonDialogCallBack mCallBack;
    /**
     * Unboxed in onCreate, so a null isSuccess would throw there. The default true keeps the
     * layout's own status image.
     */
    private Boolean mIsSuccess = true;

    public interface CommonDialogCallBack {
        void onResult(boolean isOk);
    }

    public SuccessAlertDialog(Context context, String description,CommonDialogCallBack callBack) {
        super(context);
        mDesc=description;
        mCallBack = callBack;
    }

    public SuccessAlertDialog(Context context, String description,int descColor, Boolean isSuccess,CommonDialogCallBack callBack) {
        super(context);
        mDesc=description;
        mDescColor = descColor;
        mIsSuccess=isSuccess;
        mCallBack=callBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.layout_success_alert_dialog);
        findViewById(R.id.common_close_btn).setOnClickListener(this);
        findViewById(R.id.common_ok_btn).setOnClickListener(this);
        mStatusIV=findViewById(R.id.alert_status_iv);
        mTipTV=findViewById(R.id.alert_tip_tv);
        mTipTV.setText(mDesc);
        // Only the failure case changes the status image, by setting its background resource.
        if(!mIsSuccess) {
            mStatusIV.setBackgroundResource(R.mipmap.ico_alert_fail);
        }
        mTipTV.setTextColor(getContext().getResources().getColor(mDescColor));
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A transparent window background means only the layout's own drawing shows around the
        // content.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_close_btn:
                if (mCallBack != null) {
                    // Both buttons act only with a non-null callback, and dismissal happens before
                    // the result is reported.
                    SuccessAlertDialog.this.dismiss();
                    mCallBack.onResult(false);
                }
                break;
            case R.id.common_ok_btn:
                if (mCallBack != null) {
                    SuccessAlertDialog.this.dismiss();
                    mCallBack.onResult(true);
                }
                break;
            default:
                break;
        }
    }
}
