/*
 * Profile screen that shows the signed-in user's phone number from UserMgr. The name and formatted
 * ID number are filled and their container revealed only for a user meeting the auth-status and
 * non-empty-field check.
 */
package com.garlator.hdbid.activity.mine;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.UserInfo;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.util.Util;

public class MineUserActivity extends BaseActivity {

    private TextView mAccountTv;
    private LinearLayout mUserInfoLl;
    private TextView mNameTv;
    private TextView mIdTv;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_mine_user);
    }

    @Override
    protected void initializeViews() {
        showTitle(getString(R.string.mine_user_title));
        mAccountTv = findViewById(R.id.mine_user_account_tv);
        mUserInfoLl = findViewById(R.id.mine_user_info_ll);
        mNameTv = findViewById(R.id.mine_user_name_tv);
        mIdTv = findViewById(R.id.mine_user_id_tv);
    }

    @Override
    protected void initializeData() {
        UserInfo userInfo = UserMgr.getInstance().getUserInfo();
        // With no stored user, none of the text views are filled.
        if (null != userInfo) {
            mAccountTv.setText(userInfo.getPhone());
            // The identity block keeps its layout visibility unless all three hold: authStatus
            // equals 3, the name is non-empty and the ID number is non-empty.
            if (userInfo.getAuthStatus() == 3 && userInfo.getUserName().length() != 0 && userInfo.getIdNo().length() != 0) {
                mNameTv.setText(userInfo.getUserName());
                // The ID number is shown only after passing through Util.idNoFormat, never raw.
                mIdTv.setText(Util.idNoFormat(userInfo.getIdNo()));
                mUserInfoLl.setVisibility(View.VISIBLE);
            }
        }
    }
}
