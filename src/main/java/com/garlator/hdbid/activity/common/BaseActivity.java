/*
 * Gives every page a shared title-bar frame: onCreate runs the three abstract hooks in order, and
 * each subclass's setContentView() is expected to call setContentView(int), which inflates the
 * base layout, wires the back button and nests the page layout in its content FrameLayout. The
 * title, right icon and right button are found in that layout, so showTitle, getRightIV and
 * getRightBtn work only after that call. One loading dialog is held in a field and shared by
 * startLoading and stopLoading.
 */
package com.garlator.hdbid.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garlator.hdbid.R;
import com.garlator.hdbid.util.AppUtil;
import com.garlator.hdbid.widget.LoadDialog;

/**
 * 带标题栏的页面基类。子类依次实现 setContentView()、initializeViews()、initializeData()。
 */
public abstract class BaseActivity extends AppCompatActivity {

    private TextView mTitleTV;
    private ImageView mRightIV;
    private TextView mRightBtn;
    private LoadDialog mLoadDialog = null;

    /**
     * The order matters: initializeViews and initializeData may look up views that exist only
     * after setContentView() has inflated the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        initializeViews();
        initializeData();
    }

    protected abstract void setContentView();

    protected abstract void initializeViews();

    protected abstract void initializeData();

    /**
     * 页面布局放入标题栏下方的内容区
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_base);
        mTitleTV = findViewById(R.id.base_title_tv);
        mRightIV = findViewById(R.id.base_right_iv);
        mRightBtn = findViewById(R.id.base_right_btn);
        findViewById(R.id.base_back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through finishActivity so a subclass can override what the back arrow does.
                finishActivity();
            }
        });
        FrameLayout contentFL = findViewById(R.id.base_content_fl);
        getLayoutInflater().inflate(layoutResID, contentFL, true);
    }

    protected void showTitle(String title) {
        // Null becomes an empty title instead of being passed to setText.
        mTitleTV.setText(title == null ? "" : title);
    }

    protected ImageView getRightIV(int resId) {
        mRightIV.setImageResource(resId);
        mRightIV.setVisibility(View.VISIBLE);
        return mRightIV;
    }

    protected TextView getRightBtn(String text) {
        mRightBtn.setText(text);
        mRightBtn.setVisibility(View.VISIBLE);
        return mRightBtn;
    }

    protected void finishActivity() {
        finish();
    }

    protected void startLoading() {
        // The null check keeps repeated calls from stacking dialogs; a new one can be shown only
        // after stopLoading has cleared the field.
        if (mLoadDialog == null) {
            mLoadDialog = new LoadDialog(this, R.style.CustomDialog);
            mLoadDialog.show();
        }
    }

    protected void stopLoading() {
        if (mLoadDialog != null) {
            mLoadDialog.dismiss();
            mLoadDialog = null;
        }
    }

    protected void hideKeyBoard() {
        AppUtil.hideKeyBoard(this);
    }
}
