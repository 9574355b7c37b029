package com.garlator.hdbid.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.garlator.hdbid.R;

/**
 * describe: 证书密码对话框
 * A bottom, full-width dialog holding a new PinView. On each result it dismisses, then forwards
 * the result, so a caller may open another PinDialog from inside the callback.
 */
public class PinDialog {
    private Context mContext;

    public PinDialog(Context context) {
        mContext = context;
    }

    public void showPinDlg(String title, final PinView.OnResultCallBack callBack) {
        final Dialog dialog = new Dialog(mContext, R.style.PD_CommonDialogStyle);
        PinView pinView = new PinView(mContext);
        pinView.setTitle(title);
        pinView.setOnResultCallBack(new PinView.OnResultCallBack() {
            @Override
            public void onResult(Integer result, String pin) {
                dialog.dismiss();
                if (callBack != null) {
                    callBack.onResult(result, pin);
                }
            }
        });
        dialog.setContentView(pinView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }
}
