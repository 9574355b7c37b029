/*
 * Sets only the title; the layout supplies all content, so initializeData has nothing to load and
 * is left empty.
 */
package com.garlator.hdbid.activity.mine;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;

/**
 * Shows the app's filing (备案) information as static text.
 */
public class MineFilingsActivity extends BaseActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_mine_filings);
    }

    @Override
    protected void initializeViews() {
        showTitle("备案信息");
    }

    @Override
    protected void initializeData() {

    }
}
