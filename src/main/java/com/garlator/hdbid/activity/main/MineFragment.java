/*
 * Shows the signed-in user's name, phone and certification label on the mine tab, and opens
 * related screens when rows are tapped. onCreateView inflates and wires the view once and reuses
 * it afterwards. onResume refreshes the labels from UserMgr each time the tab returns, and onClick
 * routes taps by view id. The user page, certification and settings entries need a login check to
 * pass first, while the service and about pages open without one.
 */
package com.garlator.hdbid.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.mine.MineAboutActivity;
import com.garlator.hdbid.activity.mine.MineAuthOCRActivity;
import com.garlator.hdbid.activity.mine.MineServerActivity;
import com.garlator.hdbid.activity.mine.MineSetActivity;
import com.garlator.hdbid.activity.mine.MineUserActivity;
import com.garlator.hdbid.bean.UserInfo;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.util.AppUtil;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.util.Util;

/**
 * Tab页 我的
 */
public class MineFragment extends Fragment implements View.OnClickListener {

    /**
     * Cached root view, kept across onCreateView calls so the layout and listeners are built only
     * once.
     */
    private View mView;
    private TextView mNameTV;
    private TextView mPhoneTV;
    private TextView mAuthTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (null == mView) {
            mView = inflater.inflate(R.layout.fragment_mine,container,false);
            initView(mView);
            initData();
        }else{
            // A reused view may still be attached to its old container. It is detached first
            // because a view can have only one parent.
            ViewGroup viewGroup = (ViewGroup) mView.getParent();
            if (null != viewGroup) {
                viewGroup.removeView(mView);
            }
        }
        return mView;
    }

    private void initView(View view) {
        mNameTV = view.findViewById(R.id.mine_name_tv);
        mPhoneTV = view.findViewById(R.id.mine_phone_tv);
        mAuthTv = view.findViewById(R.id.mine_auth_tv);

        view.findViewById(R.id.mine_user_ll).setOnClickListener(this);
        view.findViewById(R.id.mine_auth_rl).setOnClickListener(this);
        view.findViewById(R.id.mine_set_tv).setOnClickListener(this);
        view.findViewById(R.id.mine_server_tv).setOnClickListener(this);
        view.findViewById(R.id.mine_about_tv).setOnClickListener(this);
    }

    private void initData() {
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume rather than once, so changes made in the pages opened from here
        // show up on return.
        reloadUserInfo();
    }

    
    private void reloadUserInfo() {
        UserInfo userInfo = UserMgr.getInstance().getUserInfo();

        if (userInfo != null) {
            // 用户名
            if (userInfo.getUserName().length() != 0) {
                mNameTV.setText(userInfo.getUserName());
            } else {
                mNameTV.setText(getString(R.string.mine_not_name));
            }

            // 手机号码
            String phoneStr = Util.phoneFormat(userInfo.getPhone());
            mPhoneTV.setText(phoneStr);
            // The logged-out branch hides the phone line, so it has to be made visible again here.
            mPhoneTV.setVisibility(View.VISIBLE);

            // 认证状态
            if (userInfo.authStatus == 3)
                mAuthTv.setText("已认证");
            else
                mAuthTv.setText("未认证");
        } else {
            // 未登录
            mNameTV.setText(getString(R.string.mine_not_login));
            // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift
            // between the two states.
            mPhoneTV.setVisibility(View.INVISIBLE);
            mPhoneTV.setText("");
            mAuthTv.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that ButtonUtil.isFastDoubleClick flags for this id are dropped before any login
        // check or navigation.
        if (ButtonUtil.isFastDoubleClick(v.getId()))
            return;

        switch (v.getId()) {
            case R.id.mine_user_ll:
                // When AppUtil.isLogin returns false, the tap ends here and no page opens.
                if (!AppUtil.isLogin(getActivity())) {
                    return;
                }
                startActivity(new Intent(getActivity(), MineUserActivity.class));
                break;
            case R.id.mine_auth_rl:
                if (!AppUtil.isLogin(getActivity())) {
                    return;
                }
                // If the status is already 3, the tap shows a message and stops instead of
                // reopening certification.
                if (UserMgr.getInstance().getUserInfo().getAuthStatus() == 3) {
                    T.showShort("您已完成实名认证");
                    return;
                }
                // Auth type 2 is set on the shared AppMgr instance before MineAuthOCRActivity is
                // started.
                AppMgr.getInstance().setAuthType(2);
                startActivity(new Intent(getActivity(), MineAuthOCRActivity.class));
                break;
            case R.id.mine_set_tv:
                if (!AppUtil.isLogin(getActivity())) {
                    return;
                }
                startActivity(new Intent(getActivity(), MineSetActivity.class));
                break;
            // The service and about entries skip the login check.
            case R.id.mine_server_tv:
                startActivity(new Intent(getActivity(), MineServerActivity.class));
                break;
            case R.id.mine_about_tv:
                startActivity(new Intent(getActivity(), MineAboutActivity.class));
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
