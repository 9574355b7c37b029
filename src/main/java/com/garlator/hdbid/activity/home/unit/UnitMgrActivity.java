/*
 * Shows a unit-management menu whose rows depend on the user type passed in the launching Intent,
 * and sends each tap to the matching screen. Each tap passes a fast-double-click guard and a login
 * and authorization check, and then the row's label picks a branch. The certificate branch chains
 * asynchronous calls: a status lookup, then applyCertAuth, then getCertPayStatus, then certBuy.
 * Each callback opens the next screen, shows a dialog or shows the server message. startLoading
 * and stopLoading bracket these calls, and the spinner is handed on when one call leads straight
 * into the next. The activity registers itself with ActivityMgr on creation and is removed by the
 * same key on destroy.
 */
package com.garlator.hdbid.activity.home.unit;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.cert.CertApplyActivity;
import com.garlator.hdbid.activity.cert.CertAuthApplyActivity;
import com.garlator.hdbid.activity.cert.CertBuyActivity;
import com.garlator.hdbid.activity.cert.CertDetailActivity;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.adapter.UnitMgrAdapter;
import com.garlator.hdbid.bean.response.ApplyCertAuthResponse;
import com.garlator.hdbid.bean.response.CertPriceResponse;
import com.garlator.hdbid.bean.response.CertStatusResponse;
import com.garlator.hdbid.bean.response.OrderPayStatusResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.interfaces.OnItemClickListener;
import com.garlator.hdbid.model.ActivityMgr;
import com.garlator.hdbid.service.CertService;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.util.AppUtil;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.CertUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class UnitMgrActivity extends BaseActivity implements OnItemClickListener {

    /**
     * These labels are both the text shown in the list and the keys that onItemClick switches on,
     * so changing one changes the row text and the branch it selects together.
     */
    private static final String UNIT_MGR_TYPE_USER = "人员管理";
    private static final String UNIT_MGR_TYPE_CERT = "证书管理";
    private static final String UNIT_MGR_TYPE_CHANGE = "信息变更";
    private static final String UNIT_MGR_TYPE_BILL = "发票管理";
    /**
     * Backs the adapter in display order; onItemClick indexes it by the clicked position, so it
     * must stay the same list the adapter was built from.
     */
    private List<String> mList;
    private RecyclerView mRecyclerView;
    private UnitMgrAdapter mAdapter;
    private String mUnitCode;
    private String mUnitName;
    private Integer mUserType;
    private String mAdminName;
    private String mTaxNo;
    /**
     * Read from the Intent; when true, the user, certificate and invoice rows only show a message
     * instead of opening their screens.
     */
    private Boolean mIsUnitChange;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_unit_mgr);
        // Registered under getLocalClassName(), the same key onDestroy passes to closeActivity.
        ActivityMgr.getInstance().putActivity(getLocalClassName(), this);
    }

    @Override
    protected void initializeViews() {
        showTitle("单位管理");
        mRecyclerView = (RecyclerView) findViewById(R.id.unit_mgr_recyclerview);

        Intent intent = getIntent();
        // Defaults to 2 when the extra is absent, which leads to the two-row menu in
        // initializeData.
        mUserType = intent.getIntExtra("userType", 2);
        mUnitName = intent.getStringExtra("unitName");
        mUnitCode = intent.getStringExtra("unitCode");
        mTaxNo = intent.getStringExtra("taxNo");
        mAdminName = intent.getStringExtra("adminName");
        mIsUnitChange = intent.getBooleanExtra("isUnitChange", false);
    }

    @Override
    protected void initializeData() {
        //准备工作：初始化Recyclerview
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        mList = new ArrayList<>();
        // mUserType comes from getIntExtra, so it is never null here. For example, userType 1
        // gives four rows (user, cert, change, bill), and any other value gives two, where
        // position 0 is the cert row instead of the user row.
        if (mUserType == 1) {
            //用户类型为1时显示人员管理、证书管理、信息变更和发票管理
            mList.add(UNIT_MGR_TYPE_USER);
            mList.add(UNIT_MGR_TYPE_CERT);
            mList.add(UNIT_MGR_TYPE_CHANGE);
            mList.add(UNIT_MGR_TYPE_BILL);
        } else {
            //其他用户类型不显示人员管理
            mList.add(UNIT_MGR_TYPE_CERT);
            mList.add(UNIT_MGR_TYPE_CHANGE);
        }
        mAdapter = new UnitMgrAdapter(mList);
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        // When ButtonUtil reports a fast repeat for this view id, the tap is dropped before any
        // check, network call or screen start.
        if (ButtonUtil.isFastDoubleClick(view.getId())) {
            return;
        }

        //判断是否登录，或者是否授权
        if (!AppUtil.isLoginWithAuth(this)) {
            return;
        }

        // The label at the tapped position, not the position number, picks the branch, so one
        // position means different rows in the two menu layouts.
        String mgrType = mList.get(position);

        switch (mgrType) {
            case UNIT_MGR_TYPE_USER:
                if (mIsUnitChange) {
                    T.showShort("请先完成企业信息变更");
                    return;
                }
                //点击人员管理
                Intent userIntent = new Intent(this, UnitUserListActivity.class);
                userIntent.putExtra("unitCode", mUnitCode);
                userIntent.putExtra("unitName", mUnitName);
                startActivity(userIntent);
                break;
            case UNIT_MGR_TYPE_CERT:
                if (mIsUnitChange) {
                    T.showShort("请先完成企业信息变更");
                    return;
                }
                //点击证书管理：本地有证书SN时先查询证书状态，否则直接申请证书使用权限
                String certSn = CertUtil.getCertSn(mUnitCode);
                if (certSn == null || certSn.isEmpty()) {
                    //证书SN不存在，直接申请
                    applyCertAuth();
                } else {
                    // The spinner stays on until the status callback runs; that callback stops it
                    // before either opening the detail screen or calling applyCertAuth, which
                    // starts its own.
                    startLoading();
                    //证书SN存在，查询证书状态
                    CertService.getCertStatus(mUnitCode, certSn, new BaseValueCallBack() {
                        @Override
                        public void onResult(Integer result, String msg, Object obj) {
                            stopLoading();
                            // A non-zero result is treated as failure and the message from the
                            // service is shown as is.
                            if (result != 0) {
                                T.showShort(msg);
                            } else {
                                // The cast expects CertService to hand back a CertStatus on
                                // success; null data gets its own message instead of reaching
                                // getStatus().
                                CertStatusResponse.CertStatus certStatus = (CertStatusResponse.CertStatus) obj;
                                if (certStatus == null) {
                                    T.showShort("服务返回数据为空");
                                } else {
                                    if (certStatus.getStatus() == 1) {
                                        //查询状态为1时，显示证书详情
                                        Intent certDetailIntent = new Intent(UnitMgrActivity.this, CertDetailActivity.class);
                                        certDetailIntent.putExtra("unitCode", mUnitCode);
                                        certDetailIntent.putExtra("userType", mUserType);
                                        certDetailIntent.putExtra("unitName", mUnitName);
                                        certDetailIntent.putExtra("taxNo", mTaxNo);
                                        startActivity(certDetailIntent);
                                    } else {
                                        //查询状态不为1时，申请
                                        applyCertAuth();
                                    }
                                }
                            }
                        }
                    });
                }
                break;
            case UNIT_MGR_TYPE_CHANGE:
                // This row is not blocked by mIsUnitChange. The negative button only closes the
                // dialog, and only the positive button opens UnitChangeActivity with the unit
                // code, name and tax number.
                new AlertDialog(UnitMgrActivity.this).builder().setTitle("")
                        .setMessage("请确认是否已在示例电商平台完成信息变更？信息变更业务的信息审核时限为提交申请后的1-2个工作日，在信息审核期间这个企业将无法办理证书业务！")
                        .setNegativeButton("否", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).setPositiveButton("是", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //点击信息变更
                        Intent changeIntent = new Intent(UnitMgrActivity.this, UnitChangeActivity.class);
                        changeIntent.putExtra("unitCode", mUnitCode);
                        changeIntent.putExtra("unitName", mUnitName);
                        changeIntent.putExtra("taxNo", mTaxNo);
                        startActivity(changeIntent);
                    }
                }).show();
                break;
            // This row exists only in the four-row menu built for userType 1.
            case UNIT_MGR_TYPE_BILL:
                if (mIsUnitChange) {
                    T.showShort("请先完成企业信息变更");
                    return;
                }
                //点击发票管理
                Intent billIntent = new Intent(this, UnitBillListActivity.class);
                billIntent.putExtra("unitCode", mUnitCode);
                startActivity(billIntent);
                break;
        }
    }


    /**
     * 申请证书使用权限
     */
    private void applyCertAuth() {
        // Every branch that ends the flow calls stopLoading itself; only the 1080 branch leaves
        // the spinner on for getCertPayStatus.
        startLoading();
        CertService.applyCertAuth(mUnitCode, mUserType, new BaseValueCallBack() {
            @Override
            public void onResult(Integer result, String msg, Object obj) {
                if (result != 0) {
                    stopLoading();
                    T.showShort(msg);
                } else {
                    ApplyCertAuthResponse.AuthData authData = (ApplyCertAuthResponse.AuthData) obj;
                    if (authData == null) {
                        stopLoading();
                        T.showShort("服务返回数据为空");
                    } else {
                        // This code comes from inside the payload, separate from the call result
                        // checked above, and selects one of the dialogs, messages or the
                        // pay-status query below.
                        Integer applyResult = authData.getCode();
                        if (applyResult == 0) {
                            stopLoading();
                            //申请成功，询问是否激活证书
                            new AlertDialog(UnitMgrActivity.this).builder().setTitle("")
                                    .setMessage("是否现在激活证书")
                                    .setNegativeButton("否", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    }).setPositiveButton("是", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(UnitMgrActivity.this, CertApplyActivity.class);
                                    intent.putExtra("unitCode", mUnitCode);
                                    intent.putExtra("unitName", mUnitName);
                                    intent.putExtra("taxNo", mTaxNo);
                                    startActivity(intent);
                                }
                            }).show();
                        } else if (applyResult == 1084) {
                            stopLoading();
                            //待申请 --可以申请
                            new AlertDialog(UnitMgrActivity.this).builder().setTitle("")
                                    .setMessage("申请证书使用权限")
                                    .setNegativeButton("取消", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    }).setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(UnitMgrActivity.this, CertAuthApplyActivity.class);
                                    intent.putExtra("unitCode", mUnitCode);
                                    intent.putExtra("unitName", mUnitName);
                                    intent.putExtra("userType", mUserType);
                                    intent.putExtra("adminName", mAdminName);
                                    startActivity(intent);
                                }
                            }).show();
                        } else if (applyResult == 1083) {
                            stopLoading();
                            //已提交申请，待审核
                            T.showShort("等待审核中");
                        } else if (applyResult == 1082) {
                            stopLoading();
                            //审核被拒绝，重新申请 --可以申请
                            new AlertDialog(UnitMgrActivity.this).builder().setTitle("")
                                    .setMessage("审核被拒绝，重新申请证书使用权限")
                                    .setNegativeButton("取消", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    }).setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(UnitMgrActivity.this, CertAuthApplyActivity.class);
                                    intent.putExtra("unitCode", mUnitCode);
                                    intent.putExtra("unitName", mUnitName);
                                    intent.putExtra("userType", mUserType);
                                    intent.putExtra("adminName", mAdminName);
                                    startActivity(intent);
                                }
                            }).show();
                        } else if (applyResult == 1081) {
                            stopLoading();
                            // Shows the server message with the code appended in brackets; for
                            // example, message "X" with code 1081 shows "X[1081]". The final else
                            // does the same for any code not listed.
                            T.showShort(authData.getMsg() + "[" + authData.getCode() + "]");
                        } else if (applyResult == 1080) {
                            //查询证书支付状态，加载动画在查询结果返回后关闭
                            getCertPayStatus(mUnitCode);
                        } else {
                            stopLoading();
                            T.showShort(authData.getMsg() + "[" + authData.getCode() + "]");
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取证书支付状态
     */
    private void getCertPayStatus(final String unitCode) {

        OrderServer.getOrderPayStatus(unitCode, "1", new BaseValueCallBack() {

            @Override
            public void onResult(Integer result, String msg, Object obj) {
                // Closes the spinner that applyCertAuth started, before any of the outcomes below.
                stopLoading();
                if (result != 0) {
                    T.showShort(msg);
                } else {
                    OrderPayStatusResponse.OrderPayStatus orderPayStatus = (OrderPayStatusResponse.OrderPayStatus) obj;
                    if (orderPayStatus == null) {
                        T.showShort("服务返回数据为空");
                    } else {
                        // Pay status 0 or 2 goes to certBuy and 1 goes straight to
                        // CertApplyActivity; any other value ends here with the spinner already
                        // off and nothing opened.
                        if ((orderPayStatus.getPayStatus() == 0) || (orderPayStatus.getPayStatus() == 2)) {
                            //支付状态为0或2时，进入证书购买
                            certBuy(unitCode);
                        } else if (orderPayStatus.getPayStatus() == 1) {
                            //支付状态为1时，进入证书申请
                            Intent certApplyIntent = new Intent(UnitMgrActivity.this, CertApplyActivity.class);
                            certApplyIntent.putExtra("unitCode", mUnitCode);
                            certApplyIntent.putExtra("unitName", mUnitName);
                            certApplyIntent.putExtra("taxNo", mTaxNo);
                            startActivity(certApplyIntent);
                        }
                    }
                }
            }
        });
    }


    /**
     * 证书购买
     */
    private void certBuy(final String unitCode) {
        // A new spinner is started because getCertPayStatus stopped the previous one before
        // calling this.
        startLoading();
        CertService.certPrice(unitCode, new BaseValueCallBack() {

            @Override
            public void onResult(Integer result, String msg, Object obj) {
                stopLoading();
                if (result != 0) {
                    T.showShort(msg);
                } else {
                    CertPriceResponse.PriceInfo priceInfo = (CertPriceResponse.PriceInfo) obj;
                    if (priceInfo == null) {
                        T.showShort("服务返回数据为空");
                    } else {
                        Intent payIntent = new Intent(UnitMgrActivity.this, CertBuyActivity.class);
                        payIntent.putExtra("unitName", mUnitName);
                        // The unit code comes from the argument while the other extras come from
                        // fields; the only caller passes mUnitCode, so they match.
                        payIntent.putExtra("unitCode", unitCode);
                        payIntent.putExtra("userType", mUserType);
                        // The price from the certPrice response is passed to CertBuyActivity
                        // together with CERT_BUY_APPLY as the entry type.
                        payIntent.putExtra("certPrice", priceInfo.getPrice());
                        payIntent.putExtra("taxNo", mTaxNo);
                        payIntent.putExtra("intoType", CertBuyActivity.CERT_BUY_APPLY);
                        startActivity(payIntent);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same class-name key that setContentView registered under.
        ActivityMgr.getInstance().closeActivity(getLocalClassName());
    }
}
