/*
 * Shows the about screen, whose only dynamic content is the app's version name, read through
 * AppInfoUtil when data is initialised.
 */
package com.garlator.hdbid.activity.mine;

import android.content.pm.PackageManager;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.util.AppInfoUtil;

public class MineAboutActivity extends BaseActivity {

    TextView mVersionTv;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_mine_about);
    }

    @Override
    protected void initializeViews() {
        showTitle("关于我们");

        mVersionTv = findViewById(R.id.about_version_tv);
    }

    @Override
    protected void initializeData() {
        // If the package lookup fails, the label keeps its layout text and only the stack trace is
        // printed.
        try {
            String version = AppInfoUtil.getVersionName(this);
            mVersionTv.setText("当前版本：" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
