/*
 * Shows one unit employee's details, fetched from UnitService using the unitUserId and unitCode
 * Intent extras. initializeData starts the fetch after initializeViews has bound the views,
 * because the callback writes into them. A rotating loading image shows while waiting. On success
 * the text fields are filled and the detail layout is made visible. On a failed result or empty
 * data the activity shows a message and finishes.
 */
package com.garlator.hdbid.activity.home.unit;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.response.UnitUserDetailResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.util.Util;

public class UnitUserDetailActivity extends BaseActivity {

    private ImageView mLoadingIV;
    private LinearLayout mUserDetailLL;
    private TextView mUserName;
    private TextView mUserId;
    private TextView mUserType;
    private TextView mUserPhone;
    private TextView mAddTime;
    private TextView mAuditStatus;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_unit_user_detail);
    }

    @Override
    protected void initializeViews() {
        showTitle("员工详情");

        mLoadingIV = (ImageView) findViewById(R.id.unit_user_detail_loading_iv);
        mUserDetailLL = (LinearLayout) findViewById(R.id.unit_user_detail_ll);
        mUserName = (TextView) findViewById(R.id.unit_user_name_tv);
        mUserId = (TextView) findViewById(R.id.unit_user_id_tv);
        mUserType = (TextView) findViewById(R.id.unit_user_type_tv);
        mUserPhone = (TextView) findViewById(R.id.unit_user_phone_tv);
        mAddTime = (TextView) findViewById(R.id.unit_user_date_tv);
        mAuditStatus = (TextView) findViewById(R.id.unit_user_audit_tv);


    }

    @Override
    protected void initializeData() {
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, and that value is still sent to the service.
        Integer unitUserId = intent.getIntExtra("unitUserId", 0);
        String unitCode = intent.getStringExtra("unitCode");
        getUnitUserDetail(unitUserId, unitCode);
    }

    /**
     * 获取单位员工详情
     */
    private void getUnitUserDetail(Integer unitUserId, String unitCode) {
        //显示加载动画
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        // The rotation starts and the image becomes visible before the request; the callback
        // undoes both first, whatever the outcome.
        mLoadingIV.startAnimation(rotate);
        mLoadingIV.setVisibility(View.VISIBLE);

        UnitService.getUnitUserDetail(unitUserId, unitCode, new BaseValueCallBack() {
            @Override
            public void onResult(Integer result, String msg, Object obj) {
                //隐藏加载动画
                mLoadingIV.clearAnimation();
                mLoadingIV.setVisibility(View.GONE);

                // A non-zero result counts as failure: the message is shown and the screen closes,
                // since there is nothing to display.
                if (result != 0) {
                    T.showShort(msg);
                    finishActivity();
                } else {
                    UnitUserDetailResponse.UnitUserDetail userDetail = (UnitUserDetailResponse.UnitUserDetail) obj;
                    if (userDetail == null) {
                        T.showShort("服务返回数据为空");
                        finishActivity();
                    } else {
                        mUserName.setText(userDetail.getUserName());
                        // The ID number is passed through Util.idNoFormat before display, and the
                        // document-type label is fixed text.
                        mUserId.setText(Util.idNoFormat(userDetail.getIdNo()));
                        mUserType.setText("身份证");
                        mUserPhone.setText(userDetail.getPhone());
                        mAddTime.setText(userDetail.getAddTime());
                        // Add status 1 and 2 map to fixed labels; any other value shows the raw
                        // number, for example 3 becomes the unknown-status text followed by "[3]".
                        if (userDetail.getAddStatus() == 1) {
                            mAuditStatus.setText("待加入");
                        } else if (userDetail.getAddStatus() == 2) {
                            mAuditStatus.setText("已加入");
                        } else {
                            mAuditStatus.setText("未知状态["+userDetail.getAddStatus()+"]");
                        }
                        //显示详情界面
                        mUserDetailLL.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }
}
