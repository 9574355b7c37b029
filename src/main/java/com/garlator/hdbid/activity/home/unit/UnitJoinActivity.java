/*
 * Checks an invite code with the server, then either sends the user on to create the enterprise or
 * joins them to it, depending on the role and status returned. Three intent extras shape the flow.
 * userType only changes the title and button text. unitCode, when present, must match the
 * enterprise behind the code. unitLicense is passed through to the forgot-code screen. The loading
 * indicator started in checkUser is stopped on each exit path. The one exception is the join path,
 * where it stays on until joinUnit's response arrives.
 */
package com.garlator.hdbid.activity.home.unit;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.response.ResourceResponse;
import com.garlator.hdbid.bean.response.UnitCodeCheckResponse;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.UnitMgr;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.service.UtilService;
import com.garlator.hdbid.util.AppUtil;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.SuccessAlertDialog;

public class UnitJoinActivity extends BaseActivity implements View.OnClickListener {
    private EditText mInviteCodeEt;
    private Button mOkBtn;

    private String mUnitCode;
    private String mUnitLicense;
    /**
     * getIntExtra defaults to 0 when the extra is missing, which selects the combined "join or
     * create" wording below.
     */
    private Integer mUserType;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_unit_join);
    }

    @Override
    protected void initializeViews() {
        mInviteCodeEt = findViewById(R.id.join_unit_invite_code_et);
        mOkBtn = findViewById(R.id.join_unit_btn);

        findViewById(R.id.join_unit_ll).setOnClickListener(this);
        findViewById(R.id.join_unit_btn).setOnClickListener(this);
        findViewById(R.id.join_unit_forget_code_btn).setOnClickListener(this);

        Intent intent = getIntent();
        mUserType = intent.getIntExtra("userType", 0);
        mUnitCode = intent.getStringExtra("unitCode");
        mUnitLicense = intent.getStringExtra("unitLicense");
        if(mUserType == 1) {
            showTitle("创建企业");
            mOkBtn.setText("创建企业");
        } else if(mUserType == 2) {
            showTitle("加入企业");
            mOkBtn.setText("加入企业");
        } else {
            showTitle("加入或创建企业");
            mOkBtn.setText("加入或创建企业");
        }
    }

    @Override
    protected void initializeData() {

    }

    @Override
    public void onClick(View v) {
        hideKeyBoard();
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }

        // The login check comes before the dispatch on view id, so both buttons require it.
        if (! AppUtil.isLoginWithAuth(this)) {
            return;
        }

        if (v.getId() == R.id.join_unit_btn) {
            checkUser();

        } else if (v.getId() == R.id.join_unit_forget_code_btn) {
            Intent intent = new Intent(this, UnitInviteCodeForgotActivity.class);
            // A missing license is sent as "" rather than null. UnitInviteCodeForgotActivity
            // treats empty as not provided and keeps its field editable.
            intent.putExtra("unitLicense", (mUnitLicense == null)?"":mUnitLicense);
            startActivity(intent);
        }
    }

    /**
     * 输入邀请码
     */
    private void checkUser() {
        String inviteCode = mInviteCodeEt.getText().toString();
        // Only a truly empty string is rejected; a code made only of spaces is still sent to the
        // server.
        if (inviteCode.length() <= 0) {
            T.showShort("请输入邀请码");
            return;
        }

        startLoading();
        UnitService.unitInviteCodeCheck(inviteCode, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                // A nonzero ret is a server-side failure, and its message is shown as is. Each
                // early return must call stopLoading itself, because the indicator is not cleared
                // anywhere else.
                if (ret != 0) {
                    stopLoading();
                    T.showShort(msg);
                    return;
                }

                UnitCodeCheckResponse.CheckData checkData = (UnitCodeCheckResponse.CheckData)object;
                if (checkData == null) {
                    stopLoading();
                    T.showShort("服务返回数据为空");
                    return;
                }

                UserMgr.getInstance().getUserInfo();

                UnitCodeCheckResponse.User unitUser = checkData.getUser();
                // A null user in the response is reported as the code's enterprise user not
                // matching the logged-in account.
                if (unitUser == null) {
                    stopLoading();
                    T.showShort("邀请码企业用户和账号用户不匹配");
                    return;
                }

                UnitCodeCheckResponse.Enterprise unitEnterprise = checkData.getEnterprise();
                if (unitEnterprise == null) {
                    stopLoading();
                    T.showShort("服务返回数据为空");
                    return;
                }

                // The comparison is skipped when no unitCode extra was given, as when the screen
                // is opened from the list's add icon. For example, with unitCode "A" passed in and
                // a code that belongs to enterprise "B", the user is stopped here.
                if(mUnitCode != null && mUnitCode.length() != 0 && !mUnitCode.equals(unitEnterprise.getUniCreditCode())) {
                    stopLoading();
                    T.showShort("企业信息和邀请码信息不匹配");
                    return;
                }

                // Role 1 means creating the enterprise. activeStatus 1 starts creation, while 2
                // and 4 both report that it already exists and 3 shows the audit-wait message. The
                // indicator is stopped before toCreateUnit, so its resource request runs without
                // one.
                if (unitEnterprise.getUserRole() == 1) {        // 创建
                    stopLoading();
                    if (unitEnterprise.getActiveStatus() == 1) {     // 未创建
                        toCreateUnit(unitUser, unitEnterprise, inviteCode);
                    } else if(unitEnterprise.getActiveStatus() == 2) {
                        T.showShort("企业已经创建");
                    } else if(unitEnterprise.getActiveStatus() == 3) {   // 审核中
                        T.showShort(UnitJoinActivity.this.getString(R.string.tip_wait_for_audit));
                    } else if(unitEnterprise.getActiveStatus() == 4) {
                        T.showShort("企业已经创建");
                    } else {
                        T.showShort("未知创建状态[" + unitEnterprise.getActiveStatus() + "]");
                    }

                } else if (unitEnterprise.getUserRole() == 2) { // 加入
                    // Role 2 means joining. Only addStatus 1 goes on to joinUnit, and it leaves
                    // loading running so joinUnit can stop it.
                    if (unitEnterprise.getAddStatus() == 1) {
                        joinUnit(unitEnterprise.getUniCreditCode(), inviteCode);
                    } else if (unitEnterprise.getAddStatus() == 2) {
                        stopLoading();
                        T.showShort("已经加入企业");
                    } else {      // 未知
                        stopLoading();
                        T.showShort("未知加入状态[" + unitEnterprise.getAddStatus() + "]");
                    }

                } else { // 未知
                    stopLoading();
                    T.showShort("未知用户类型[" + unitEnterprise.getUserRole() + "]");
                }
            }
        });
    }

    /**
     * Fetches a resource whose book URL becomes the templateUrl extra for UnitCreateActivity. On
     * failure the user stays on this screen with a message. The ID pictures of the code's user go
     * into the shared AppMgr singleton rather than into intent extras.
     */
    private void toCreateUnit(UnitCodeCheckResponse.User unitUser, UnitCodeCheckResponse.Enterprise unitEnterprise, String inviteCode) {
        UtilService.getResourceUrl("0", new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                if (ret != 0) {
                    T.showShort(msg);
                    return;
                }

                ResourceResponse.ResourceData resource = (ResourceResponse.ResourceData)object;
                if(resource == null) {
                    T.showShort("获取资源失败");
                    return;
                }

                AppMgr.getInstance().setAuthContactIdFront(unitUser.getIdPictureFront());
                AppMgr.getInstance().setAuthContactIdBack(unitUser.getIdPictureFrontBack());

                Intent intent = new Intent(UnitJoinActivity.this, UnitCreateActivity.class);
                intent.putExtra("unitName", unitEnterprise.getEntName());
                intent.putExtra("unitCode", unitEnterprise.getUniCreditCode());
                intent.putExtra("unitLicenseCode", unitEnterprise.getBusLicenseCode());
                intent.putExtra("unitType", unitEnterprise.getEntType());
                intent.putExtra("unitAddress", unitEnterprise.getAddress());
                intent.putExtra("inviteCode", inviteCode);
                intent.putExtra("templateUrl", resource.getBookUrl());
                startActivity(intent);

                // Finishing here means going back from the create screen skips this one.
                finish();
            }
        });
    }

    /**
     * Joins the user to the enterprise using the credit code and invite code already confirmed by
     * the check. It stops the loading indicator left running by checkUser.
     */
    private void joinUnit(String unitCode, String inviteCode) {
        UnitService.joinUnit(unitCode, inviteCode, new BaseCallBack() {
            @Override
            public void onResult(Integer ret, String msg) {
                stopLoading();
                if (ret == 0) {
                    // This clears the unit list held by UnitMgr, which is the same manager
                    // UnitListActivity reads from on each resume.
                    UnitMgr.getInstance().clearUnitList();

                    new SuccessAlertDialog(UnitJoinActivity.this, "您加入企业成功", new SuccessAlertDialog.CommonDialogCallBack() {
                        @Override
                        public void onResult(boolean isAgree) {
                            // The dialog callback closes the screen whatever isAgree is.
                            finishActivity();
                        }
                    }).show();

                } else {
                    T.showShort(msg);
                }
            }
        });
    }
}
