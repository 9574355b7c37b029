/*
 * Settings screen that sends each row's click to its own action. Changing the phone and viewing
 * filings each start their own activity. The service protocol opens a bundled HTML asset in
 * WebViewActivity, and the update row starts an UpdateManager check. Logging out and revoking the
 * account both ask for confirmation first. They then share one lazily created LoadDialog, clear
 * the login flag and the unit list, open LoginActivity and finish this screen.
 */
package com.garlator.hdbid.activity.mine;

import android.content.Intent;
import android.view.View;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.activity.common.WebViewActivity;
import com.garlator.hdbid.activity.login.LoginActivity;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.model.UnitMgr;
import com.garlator.hdbid.service.LoginService;
import com.garlator.hdbid.service.UserService;
import com.garlator.hdbid.update.UpdateManager;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.AlertDialog;
import com.garlator.hdbid.widget.LoadDialog;

public class MineSetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * One loading dialog is shared by logout and revokeUser. It is created on first use by
     * whichever of the two runs first.
     */
    private LoadDialog mLoadDlg = null;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_mine_set);
    }

    @Override
    protected void initializeViews() {
        showTitle("设置");
        findViewById(R.id.set_change_phone_tv).setOnClickListener(this);
        findViewById(R.id.set_protocol_tv).setOnClickListener(this);
        findViewById(R.id.set_update_tv).setOnClickListener(this);

        findViewById(R.id.set_revoke_account_tv).setOnClickListener(this);  //注销账号

        findViewById(R.id.set_logout_btn).setOnClickListener(this);

        findViewById(R.id.set_filings_tv).setOnClickListener(this);
    }

    @Override
    protected void initializeData() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.set_change_phone_tv) {//更换手机号
            startActivity(new Intent(this, ChangePhoneActivity.class));

        } else if (v.getId() == R.id.set_protocol_tv) {//服务协议和客户信息保护政策
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.login_privacy_title));
            intent.putExtra("url", "file:///android_asset/server_protocol.html");
            startActivity(intent);
        } else if (v.getId() == R.id.set_update_tv) {//检查更新
            new UpdateManager(this, true).checkUpdate();
        } else if (v.getId() == R.id.set_revoke_account_tv) {//注销账号
            // Revoking is destructive, so it is confirmed first. The negative listener does
            // nothing itself, and only the positive button calls revokeUser.
            new AlertDialog(this).builder()
                    .setTitle("确定要注销当前账号吗？")
                    .setMessage("账号注销以后，您将无法登录此应用，并且所有证书将作废。")
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    })
                    .setPositiveButton("注销", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            revokeUser();
                        }
                    }).show();
        } else if (v.getId() == R.id.set_logout_btn) {
            // Logout is confirmed the same way, and only the "退出" button calls logout.
            new AlertDialog(this).builder()
                    .setTitle("确定要退出当前账号吗？").setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).setPositiveButton("退出", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            }).show();
        } else if (v.getId() == R.id.set_filings_tv) {
            startActivity(new Intent(this,MineFilingsActivity.class));
        }
    }

    private void logout() {
        // The dialog is created the first time. Later calls show and dismiss the same instance.
        if (mLoadDlg == null) {
            mLoadDlg = new LoadDialog(this, R.style.CustomDialog);
        }
        mLoadDlg.show();
        // The callback ignores ret and msg. The local session is cleared and the user is sent to
        // the login screen even if the server-side logout fails.
        LoginService.logout((ret, msg) -> {
            mLoadDlg.dismiss();
            // The login flag and cached unit list are cleared before LoginActivity starts, so the
            // next screen sees a logged-out state. finish() removes this settings screen from the
            // back stack.
            SPMgr.setLoginStatus(false);
            UnitMgr.getInstance().clearUnitList();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }

    private void revokeUser() {
        if (mLoadDlg == null) {
            mLoadDlg = new LoadDialog(this, R.style.CustomDialog);
        }
        mLoadDlg.show();
        // Unlike logout, local state is cleared only when ret is 0. On failure the user stays
        // logged in on this screen and sees a toast.
        UserService.revokeUser((ret, msg) -> {
            mLoadDlg.dismiss();
            if (ret == 0) {
                SPMgr.setLoginStatus(false);
                UnitMgr.getInstance().clearUnitList();
                T.showShort("注销成功");
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else {
                T.showShort("注销失败");
            }
        });
    }

}
