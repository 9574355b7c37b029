package com.garlator.hdbid.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.garlator.hdbid.R;

/**
 * describe: 加载对话框
 * A rotating image over a dimmed screen. Back presses and outside taps do not close it; the owner
 * dismisses it when its request returns.
 */
public class LoadDialog extends Dialog {

    private ImageView mLoadIV;

    public LoadDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_load_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mLoadIV = findViewById(R.id.load_img_iv);
        Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.loading_rotate);
        mLoadIV.startAnimation(rotate);
    }

    @Override
    public void dismiss() {
        if (mLoadIV != null) {
            mLoadIV.clearAnimation();
        }
        super.dismiss();
    }
}
