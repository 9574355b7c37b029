/*
 * Runs the home screen: four tiles lead to QR-scan signing, the unit list, the help page and the
 * order list, and a list of units whose certificates need renewal is loaded once when the view is
 * first built. Scan signing is a chain of asynchronous steps: camera permission, then the unit
 * list, a unit choice, the unit's role and status, and the certificate's local and server state.
 * Only then does the scanner open; otherwise the chain branches into certificate authorization,
 * purchase or activation. Each server call shows MainActivity's loading indicator and ignores
 * replies that arrive once the fragment is detached. mUpdateList is shared with the adapter and
 * indexed by item position.
 */
package com.garlator.hdbid.activity.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.cert.CertApplyActivity;
import com.garlator.hdbid.activity.cert.CertBatchSignActivity;
import com.garlator.hdbid.activity.cert.CertBuyActivity;
import com.garlator.hdbid.activity.cert.CertSignActivity;
import com.garlator.hdbid.activity.common.WebViewActivity;
import com.garlator.hdbid.activity.home.order.OrderListNewActivity;
import com.garlator.hdbid.activity.home.unit.UnitJoinActivity;
import com.garlator.hdbid.activity.home.unit.UnitListActivity;
import com.garlator.hdbid.adapter.UnitCertUpdateAdapter;
import com.garlator.hdbid.bean.UnitCertUpdateInfo;
import com.garlator.hdbid.bean.UnitInfo;
import com.garlator.hdbid.bean.response.ApplyCertAuthResponse;
import com.garlator.hdbid.bean.response.CertPayResponse;
import com.garlator.hdbid.bean.response.CertPriceResponse;
import com.garlator.hdbid.bean.response.CertStatusResponse;
import com.garlator.hdbid.bean.response.OrderPayStatusResponse;
import com.garlator.hdbid.bean.response.ResourceResponse;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.interfaces.OnItemClickListener;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.UnitMgr;
import com.garlator.hdbid.service.CertService;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.service.UtilService;
import com.garlator.hdbid.util.AppUtil;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.CertUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.util.UnitUtil;
import com.garlator.hdbid.util.Util;
import com.garlator.hdbid.widget.AlertDialog;
import com.garlator.hdbid.widget.MenuDialog;
import com.garlator.hdbid.widget.SuccessAlertDialog;
import com.garlator.zxing.QRScanActivity;
import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/*首页 单位home页面 */
public class HomeFragment extends Fragment implements View.OnClickListener, OnItemClickListener {

    /**
     * Sent with the scanner launch so onActivityResult can tell the scan result apart from other
     * results reaching this fragment.
     */
    private final static int SCAN_REQUEST_CODE = 1000;

    /**
     * Root view kept for the whole life of the fragment instance, so later onCreateView calls
     * reuse it instead of inflating and loading data again.
     */
    private View mView;

    private RecyclerView mUpdateRV;
    /**
     * Backing list handed to the adapter and changed in place with clear, addAll and remove, so
     * the adapter sees every change; item positions from clicks index straight into it.
     */
    private List<UnitCertUpdateInfo> mUpdateList;
    private UnitCertUpdateAdapter mUpdateAdapter;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, for
     * example after a configuration change.
     */
    public HomeFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates the view, wires listeners and starts the renewal-list request;
        // later calls return the same cached view.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_home, container, false);
            initView(mView);
            initData();
        } else {
            // A reused view can still be attached to the container of the previous view pass, and
            // Android throws if a view that already has a parent is added again, so it is detached
            // first.
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        return mView;
    }

    private void initView(View view) {
        // 扫码签章
        view.findViewById(R.id.home_scan_fl).setOnClickListener(this);
        // 我的单位
        view.findViewById(R.id.home_unit_fl).setOnClickListener(this);
        // 使用帮助
        view.findViewById(R.id.home_help_fl).setOnClickListener(this);
        // 我的订单
        view.findViewById(R.id.home_order_fl).setOnClickListener(this);

        // The renewal list starts empty, and initData makes the RecyclerView visible only after a
        // successful load.
        mUpdateRV = view.findViewById(R.id.home_cert_update_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mUpdateRV.setLayoutManager(layoutManager);
        mUpdateList = new ArrayList<>();
        mUpdateAdapter = new UnitCertUpdateAdapter(mUpdateList);
        mUpdateAdapter.setOnItemClickListener(this);
        mUpdateRV.setAdapter(mUpdateAdapter);
    }

    private void initData() {
        // Only a reply with ret 0 and non-null data replaces the list contents; on failure the
        // list and its visibility are left as they were. The data is cast unchecked to a list of
        // UnitCertUpdateInfo.
        UnitUtil.getUnitCertUpdateList((ret, msg, data) -> {
            if (ret == 0 && data != null) {
                mUpdateList.clear();
                mUpdateList.addAll((List<UnitCertUpdateInfo>) data);
                mUpdateAdapter.notifyDataSetChanged();
                mUpdateRV.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Throttles repeated taps keyed by the view id, so a quick second tap on the same tile is
        // dropped before any check or navigation runs.
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }
        switch (v.getId()) {
            case R.id.home_scan_fl:
                // Scan, unit list and orders each require a login check that returns early when it
                // fails; only the help tile skips it.
                if (!AppUtil.isLoginWithAuth(getActivity())) {
                    return;
                }
                // 清空数据，重新获取
                UnitMgr.getInstance().clearUnitList();
                // 扫码签章
                scanQrcode();
                break;
            case R.id.home_unit_fl:
                if (!AppUtil.isLoginWithAuth(getActivity())) {
                    return;
                }
                // 跳转到我的单位列表
                UnitMgr.getInstance().clearUnitList();
                // UnitListActivity is opened after UnitMgr's cached unit list has been cleared,
                // the same step the scan path takes.
                startActivity(new Intent(getActivity(), UnitListActivity.class));
                break;
            case R.id.home_help_fl:
                // 查看app使用帮助   //不需要登录状态
                toFAQ();
                break;
            case R.id.home_order_fl:
                // 跳转到订单列表
                if (!AppUtil.isLoginWithAuth(getActivity())) {
                    return;
                }
                // 跳转到我的订单
                startActivity(new Intent(getActivity(), OrderListNewActivity.class));
                break;
        }
    }

    // 使用FAQ
    private void toFAQ() {
        ((MainActivity) getActivity()).startLoading();
        // The id string is passed unchanged to getResourceUrl; the page shown comes from the help
        // URL in the reply, not from this id.
        String faqId = "5";
        UtilService.getResourceUrl(faqId, new BaseValueCallBack() {
            @Override
            public void onResult(Integer retCode, String msg, Object info) {
                // A reply that arrives after the user has left the screen finds no activity, and
                // is dropped.
                if (getActivity() == null) {
                    return;
                }
                ((MainActivity) getActivity()).stopLoading();
                if (retCode != 0) {
                    T.showShort(msg);
                    return;
                }
                // Each of null data and an empty help URL ends in its own toast and no navigation.
                ResourceResponse.ResourceData data = (ResourceResponse.ResourceData) info;
                if (data == null) {
                    T.showShort("服务返回的数据为空");
                    return;
                }
                // 判空
                if (TextUtils.isEmpty(data.getHelpUrl())) {
                    T.showShort("使用帮助地址为空");
                    return;
                }
                // WebViewActivity receives both a fixed title and the URL from the reply as
                // extras.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", "使用帮助");
                intent.putExtra("url", data.getHelpUrl());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onItemClick(View view, int pos) {
        // This throttle is keyed by the item position, not a view id, so repeat taps on the same
        // row are dropped.
        if (ButtonUtil.isFastDoubleClick(pos)) {
            return;
        }
        // pos comes from the adapter and indexes the same list the adapter displays.
        UnitCertUpdateInfo info = mUpdateList.get(pos);
        //判断证书是否存在
        KSCertificate certificates = KSCertificate.getInstance();
        // The local certificate store is looked up with a user id derived from the unit code; a
        // null result means no usable local certificate, so the row is dropped instead of starting
        // a renewal.
        if (certificates.getCert(CertUtil.genCertUserId(info.getUnitCode())) == null) {
            T.showShort(info.getUnitName() + "证书已被冻结或注销");
            // pos is an int, so List.remove(int) removes by index rather than by object; the
            // adapter is then told to redraw the whole list.
            mUpdateList.remove(pos);
            mUpdateAdapter.notifyDataSetChanged();
            // When the last row has been removed, the list is hidden instead of showing an empty
            // area.
            if (mUpdateList.size() == 0) {
                mUpdateRV.setVisibility(View.GONE);
            }
        } else {
            // 查看单位证书支付状态
            certPayStatus(info.getUnitName(), info.getUnitCode(), info.getUserType(), info.getCertSn(), "", pos, true);
        }
    }

    //查询单位证书支付状态
    private void certPayStatus(String unitName, String unitCode, Integer userType, String certSn, String taxNo, Integer pos, boolean isDelay) {
        ((MainActivity) getActivity()).startLoading();
        // Looks up the unit's certificate payment state by unit code and opens the matching
        // screen: the apply screen for code 1116 or a paid state, the renewal purchase screen for
        // unpaid states, and a toast for errors or unknown states.
        CertService.certPayStatus(unitCode, new BaseValueCallBack() {
            @Override
            public void onResult(Integer retCode, String msg, Object info) {
                if (getActivity() == null) {
                    return;
                }
                ((MainActivity) getActivity()).stopLoading();
                // 1116 is tested before the general non-zero check; if the order were swapped,
                // this code would only show a toast instead of opening the apply screen.
                if (retCode == 1116) {
                    // 该单位未申请
                    // 跳转到证书申请
                    Intent intent = new Intent(getActivity(), CertApplyActivity.class);
                    intent.putExtra("unitCode", unitCode);
                    intent.putExtra("unitName", unitName);
                    intent.putExtra("taxNo", taxNo);
                    startActivity(intent);
                    return;
                }
                if (retCode != 0) {
                    T.showShort(msg);
                    return;
                }
                CertPayResponse.PayInfo data = (CertPayResponse.PayInfo) info;
                if (data == null) {
                    T.showShort("服务返回数据为空");
                    return;
                }
                // Worked cases: paystatus 1 opens CertApplyActivity, paystatus 0 or 2 opens
                // CertBuyActivity, and a value such as 3 shows "未知错误[3]".
                if (data.getPaystatus() == 1) {
                    // 已支付
                    // 跳转到证书申请激活
                    Intent intent = new Intent(getActivity(), CertApplyActivity.class);
                    intent.putExtra("unitCode", unitCode);
                    intent.putExtra("unitName", unitName);
                    intent.putExtra("taxNo", taxNo);
                    startActivity(intent);
                } else if (data.getPaystatus() == 0 || data.getPaystatus() == 2) {
                    // 未支付
                    // 跳转到证书购买
                    Intent intent = new Intent(getActivity(), CertBuyActivity.class);
                    intent.putExtra("unitName", unitName);
                    intent.putExtra("unitCode", unitCode);
                    intent.putExtra("userType", userType);
                    intent.putExtra("taxNo", taxNo);
                    intent.putExtra("certSn", certSn);
                    // Only this renewal path passes certSn; certBuy below uses CERT_BUY_APPLY and
                    // passes a price instead.
                    intent.putExtra("intoType", CertBuyActivity.CERT_BUY_DELAY);  // 1=直接购买  2=证书续购买
                    startActivity(intent);
                } else {
                    T.showShort("未知错误[" + data.getPaystatus() + "]");
                }
            }
        });
    }

    /**
     * Asks whether the certificate has been paid for; "未支付" only closes the dialog, while "已支付"
     * runs the payment-status query for the row at pos with isDelay false.
     */
    private void isCertPay(int pos) {
        new AlertDialog(getContext()).builder()
                .setTitle("")
                .setMessage("是否已经支付购买证书")
                .setNegativeButton("未支付", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).setPositiveButton("已支付", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 查看单位证书支付状态
                UnitCertUpdateInfo info = mUpdateList.get(pos);
                certPayStatus(info.getUnitName(), info.getUnitCode(), info.getUserType(), info.getCertSn(), "", pos, false);
            }
        }).show();
    }

    private void scanQrcode() {
        // 先判断是否有权限
        RxPermissions rxPermission = new RxPermissions(getActivity());
        rxPermission.request(Manifest.permission.CAMERA)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean grant) throws Throwable {
                        // A denied permission only shows a hint pointing to the system settings;
                        // no unit data is requested.
                        if (!grant) {
                            // 未获取拍照或录像权限
                            T.showShort("请在设置->应用管理中打开拍照或录像权限");
                        } else {
                            ((MainActivity) getActivity()).startLoading();
                            // onClick cleared UnitMgr's cached list just before this call, and
                            // this callback receives the resulting unit list.
                            UnitMgr.getInstance().getUnitList(new UnitMgr.UnitCallBack() {
                                @Override
                                public void onResult(Integer retCode, String msg, List<UnitInfo> unitList) {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    ((MainActivity) getActivity()).stopLoading();
                                    if (retCode != 0) {
                                        T.showShort(msg);
                                        return;
                                    }
                                    // Only a successful reply moves on to choosing a unit; a
                                    // failure ends in a toast with the server message.
                                    scanQrcodeJude(unitList);
                                }
                            });
                        }
                    }
                });
    }

    private void scanQrcodeJude(List<UnitInfo> unitList) {
        // 1. 是否有单位
        String units[] = UnitUtil.getUnitNameArr(unitList);
        if (units == null || units.length == 0) {
            T.showShort("请先在首页->我的单位中创建或加入单位");
        } else {
            // 判断 单位激活或者加入
            if (units.length == 1) {
                UnitInfo unitInfo = UnitUtil.getUnitInfo(unitList, units[0]);
                scanQrcodeJudeUnit(unitInfo);
            } else {
                // 多个单位
                MenuDialog menuDialog = new MenuDialog(getContext(), getString(R.string.app_cancel), units, true);
                //设置监听
                menuDialog.setOnMyPopClickListener(new MenuDialog.MenuClickListener() {
                    @Override
                    public void onItemClick(int pos, String name) {
                        UnitInfo unitInfo = UnitUtil.getUnitInfo(unitList, name);
                        scanQrcodeJudeUnit(unitInfo);
                    }

                    @Override
                    public void onCancelClick(String name) {
                    }
                });
            }

        }
    }

    /**
     * Decides from the unit record whether scanning may go on. For userType 1 the activeStatus
     * decides: 3 shows a wait-for-audit toast, 2 and 4 go on to the certificate check, 1 offers to
     * create the unit, and any other value shows it in a toast. For other user types the addStatus
     * decides: 1 offers to join, 2 goes on, and any other value is shown.
     */
    private void scanQrcodeJudeUnit(UnitInfo unitInfo) {
        // 判断该单位是否已经激活或加入
        if (unitInfo.getUserType() == 1) {
            if (unitInfo.getActiveStatus() == 3) {
                T.showShort(getString(R.string.tip_wait_for_audit));
                return;
            } else if (unitInfo.getActiveStatus() == 2) {
                // 已激活
                // 判断证书情况，是否初始化
                scanQrcodeJudeCert(unitInfo);
            } else if (unitInfo.getActiveStatus() == 1) {
                new AlertDialog(getContext()).builder()
                        .setTitle("")
                        .setMessage("还未创建企业，是否创建")
                        .setNegativeButton("否", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).setPositiveButton("是", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 跳转到加入或创建页面
                        Intent intent = new Intent(getActivity(), UnitJoinActivity.class);
                        // The unitCode extra carries the unit's uniCreditCode, and unitLicense
                        // carries its business license code.
                        intent.putExtra("userType", unitInfo.getUserType());
                        intent.putExtra("unitCode", unitInfo.getUniCreditCode());
                        intent.putExtra("unitLicense", unitInfo.getBusLicenseCode());
                        startActivity(intent);
                    }
                }).show();
            } else if (unitInfo.getActiveStatus() == 4) {
                // activeStatus 4 takes the same path as 2 and goes on to the certificate check.
                scanQrcodeJudeCert(unitInfo);
            } else {
                T.showShort("未知状态[" + unitInfo.getActiveStatus() + "]");
            }
        } else {
            // 员工
            if (unitInfo.getAddStatus() == 1) {
                // The negative button only closes the dialog; the positive button opens the same
                // join screen with the same three extras as the creation branch above.
                new AlertDialog(getContext()).builder()
                        .setTitle("")
                        .setMessage("还未加入企业，是否加入")
                        .setNegativeButton("否", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).setPositiveButton("是", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 跳转到加入或创建页面
                        Intent intent = new Intent(getActivity(), UnitJoinActivity.class);
                        intent.putExtra("userType", unitInfo.getUserType());
                        intent.putExtra("unitCode", unitInfo.getUniCreditCode());
                        intent.putExtra("unitLicense", unitInfo.getBusLicenseCode());
                        startActivity(intent);
                    }
                }).show();
            } else if (unitInfo.getAddStatus() == 2) {
                // 判断证书情况，是否初始化
                scanQrcodeJudeCert(unitInfo);
            } else {
                T.showShort("未知状态[" + unitInfo.getAddStatus() + "]");
            }
        }
    }

    // 判断证书情况
    private void scanQrcodeJudeCert(UnitInfo unitinfo) {
        // A name lookup in scanQrcodeJude may yield null, and this guard turns that case into a
        // toast instead of a crash.
        if (unitinfo == null) {
            T.showShort("企业信息异常");
            return;
        }
        // 先判断证书是否在本地
        String certSn = CertUtil.getCertSn(unitinfo.getUniCreditCode());
        if (certSn == null || certSn.isEmpty()) {
            // 本地证书为空,判断证书使用权限
            applyCertAuth(unitinfo);
        } else {
            // 证书使用权限
            ((MainActivity) getActivity()).startLoading();
            // Sends the credit code and the local serial to the server. Cases: status 1 with
            // isOverdue 0 opens the scanner; status 1 with any non-zero isOverdue shows an expiry
            // toast naming the unit; any other status shows the message and falls back to
            // applyCertAuth.
            CertService.getCertStatus(unitinfo.getUniCreditCode(), certSn, new BaseValueCallBack() {
                @Override
                public void onResult(Integer retCode, String msg, Object info) {
                    if (getActivity() == null) {
                        return;
                    }
                    ((MainActivity) getActivity()).stopLoading();
                    if (retCode != 0) {
                        T.showShort(msg);
                        return;
                    }
                    CertStatusResponse.CertStatus data = (CertStatusResponse.CertStatus) info;
                    if (data == null) {
                        T.showShort("服务返回数据为空");
                        return;
                    }
                    if (data.getStatus() == 1) {
                        if (data.getIsOverdue() != 0) {
                            T.showShort("「" + unitinfo.getEntName() + "」的证书已过期，请进行更新");
                            return;
                        } else {
                            // 可以进入签章扫码页面
                            scanQrcodeIntoActivity(unitinfo);
                        }
                    } else {
                        // This branch is reached with retCode 0, so msg is the server's message
                        // for a successful call; the fallback then asks for authorization again.
                        T.showShort(msg);
                        applyCertAuth(unitinfo);
                    }
                }
            });
        }
    }

    private void scanQrcodeIntoActivity(UnitInfo unitInfo) {
        // The chosen unit is stored in the AppMgr singleton before the scanner opens, because the
        // scan result and the signing intents below carry only the scanned code.
        AppMgr.getInstance().setSignUnitInfo(unitInfo);
        Intent intent = new Intent(getActivity(), QRScanActivity.class);
        // Calling startActivityForResult on the fragment sends the result back to this fragment's
        // onActivityResult with SCAN_REQUEST_CODE.
        startActivityForResult(intent, SCAN_REQUEST_CODE);
    }

    // 申请证书使用权限
    private void applyCertAuth(UnitInfo unitinfo) {
        ((MainActivity) getActivity()).startLoading();
        // Asks the server whether this user may use the unit's certificate, then acts on the code
        // inside the reply: 0 offers activation, 1084 and 1082 offer to send an authorization
        // request, 1083 reports a pending audit, 1080 checks the order payment state, and 1081 or
        // any other code shows the server message with its code.
        CertService.applyCertAuth(unitinfo.getUniCreditCode(), unitinfo.getUserType(), new BaseValueCallBack() {
            @Override
            public void onResult(Integer retCode, String msg, Object info) {
                if (getActivity() == null) {
                    return;
                }
                ((MainActivity) getActivity()).stopLoading();
                // retCode reports whether the call itself succeeded; the authorization outcome
                // comes separately in data.getCode(), which is read only when retCode is 0.
                if (retCode != 0) {
                    T.showShort(msg);
                    return;
                }
                ApplyCertAuthResponse.AuthData data = (ApplyCertAuthResponse.AuthData) info;
                if (data == null) {
                    T.showShort("服务返回数据为空");
                    return;
                }
                // Worked case: retCode 0 with data code 1080 leads to getOrderPayStatus, and from
                // there either to purchase or to activation.
                if (data.getCode() == 0) {
                    // 有权限
                    // 跳转到激活页面
                    new AlertDialog(getContext()).builder()
                            .setTitle("")
                            .setMessage("是否现在激活证书")
                            .setNegativeButton("否", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).setPositiveButton("是", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), CertApplyActivity.class);
                            intent.putExtra("unitCode", unitinfo.getUniCreditCode());
                            // The activation screen gets the unit's entName as unitName and its
                            // taxNo, unlike the renewal-list path, which sends an empty taxNo.
                            intent.putExtra("unitName", unitinfo.getEntName());
                            intent.putExtra("taxNo", unitinfo.getTaxNo());
                            startActivity(intent);
                        }
                    }).show();
                } else if (data.getCode() == 1084) {
                    new AlertDialog(getContext()).builder()
                            .setTitle("")
                            .setMessage("申请证书使用权限")
                            .setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 申请证书使用权限
                            applyCertRequest(unitinfo);
                        }
                    }).show();
                } else if (data.getCode() == 1083) {
                    T.showShort("等待审核中");
                } else if (data.getCode() == 1082) {
                    new AlertDialog(getContext()).builder()
                            .setTitle("")
                            .setMessage("审核被拒绝，重新申请证书使用权限")
                            .setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 申请证书使用权限
                            applyCertRequest(unitinfo);
                        }
                    }).show();
                } else if (data.getCode() == 1081) {
                    // Code 1081 produces the same "message[code]" toast as the final else branch.
                    T.showShort(data.getMsg() + "[" + data.getCode() + "]");
                } else if (data.getCode() == 1080) {
                    // 查询单位订单支付状态
                    getOrderPayStatus(unitinfo.getUniCreditCode(), unitinfo.getEntName(), unitinfo.getTaxNo(), unitinfo.getUserType());
                } else {
                    T.showShort(data.getMsg() + "[" + data.getCode() + "]");
                }
            }
        });
    }

    // 查询单位订单支付状态
    private void getOrderPayStatus(String unitCode, String unitName, String taxNo, Integer userType) {
        ((MainActivity) getActivity()).startLoading();
        // Queries the unit's order payment state with a fixed "1" as the second argument.
        // payStatus 0 or 2 leads to a price lookup and the purchase screen, and 1 opens
        // activation. Any other value does nothing further, and the loading indicator is already
        // stopped.
        OrderServer.getOrderPayStatus(unitCode, "1", new BaseValueCallBack() {
            @Override
            public void onResult(Integer retCode, String msg, Object info) {
                if (getActivity() == null) {
                    return;
                }
                ((MainActivity) getActivity()).stopLoading();
                if (retCode != 0) {
                    T.showShort(msg);
                    return;
                }
                OrderPayStatusResponse.OrderPayStatus data = (OrderPayStatusResponse.OrderPayStatus) info;
                if (data == null) {
                    T.showShort("服务返回数据为空");
                    return;
                }
                if (data.getPayStatus() == 0 || data.getPayStatus() == 2) {
                    certBuy(unitCode, unitName, taxNo, userType);
                } else if (data.getPayStatus() == 1) {
                    Intent intent = new Intent(getContext(), CertApplyActivity.class);
                    intent.putExtra("unitCode", unitCode);
                    intent.putExtra("unitName", unitName);
                    intent.putExtra("taxNo", taxNo);
                    startActivity(intent);
                }
            }
        });
    }

    // 证书购买
    private void certBuy(String unitCode, String unitName, String taxNo, Integer userType) {
        ((MainActivity) getActivity()).startLoading();
        // Fetches the certificate price for the unit and opens the purchase screen in
        // CERT_BUY_APPLY mode with that price; this path passes no certSn.
        CertService.certPrice(unitCode, new BaseValueCallBack() {
            @Override
            public void onResult(Integer retCode, String msg, Object info) {
                if (getActivity() == null) {
                    return;
                }
                ((MainActivity) getActivity()).stopLoading();
                if (retCode != 0) {
                    T.showShort(msg);
                    return;
                }
                CertPriceResponse.PriceInfo data = (CertPriceResponse.PriceInfo) info;
                if (data == null) {
                    T.showShort("服务返回数据为空");
                    return;
                }
                Intent intent = new Intent(getContext(), CertBuyActivity.class);
                intent.putExtra("unitName", unitName);
                intent.putExtra("unitCode", unitCode);
                intent.putExtra("userType", userType);
                intent.putExtra("taxNo", taxNo);
                // The price is passed exactly as the server returned it in PriceInfo.
                intent.putExtra("certPrice", data.getPrice());
                intent.putExtra("intoType", CertBuyActivity.CERT_BUY_APPLY);  // 1=直接购买  2=证书续购买
                startActivity(intent);
            }
        });
    }

    //申请证书使用权限
    private void applyCertRequest(UnitInfo unitinfo) {
        ((MainActivity) getActivity()).startLoading();
        // Sends the authorization request with an empty string as the third argument. The callback
        // reports only a code and a message, so success is known from retCode 0 alone.
        CertService.certApplyRequest(unitinfo.getUniCreditCode(), unitinfo.getUserType(), "", new BaseCallBack() {
            @Override
            public void onResult(Integer retCode, String msg) {
                if (getActivity() == null) {
                    return;
                }
                ((MainActivity) getActivity()).stopLoading();
                if (retCode != 0) {
                    T.showShort(msg);
                    return;
                }
                // The success dialog's callback does nothing, so the user's choice there has no
                // effect beyond closing it.
                new SuccessAlertDialog(getContext(), "您已申请证书使用权限，请等待贵单位授权联系人审核", new SuccessAlertDialog.CommonDialogCallBack() {
                    @Override
                    public void onResult(boolean isAgree) {

                    }
                }).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result with the scan request code is handled; cancelled scans and other
        // request codes pass through silently.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SCAN_REQUEST_CODE) {
                // The scanned text is read from the "code" extra, and a null or empty value shows
                // a failure toast.
                String code = data.getStringExtra("code");
                if (code == null || code.length() == 0) {
                    T.showShort("获取数据失败");
                } else {
                    Util.logDebug("scan data: " + code);
                    // The prefix decides the screen. "ztb-…" opens single signing and
                    // "batch-ztb-…" opens batch signing; these two never overlap, because
                    // "batch-ztb-1" does not start with "ztb-". "http" also matches "https" links,
                    // and any other text is shown in a toast.
                    if (code.startsWith("ztb-")) {
                        Intent intent = new Intent(getActivity(), CertSignActivity.class);
                        intent.putExtra("qrcodeId", code);
                        startActivity(intent);
                    }
                    else if (code.startsWith("batch-ztb-")){
                        Intent intent = new Intent(getActivity(), CertBatchSignActivity.class);
                        intent.putExtra("qrcodeId", code);
                        startActivity(intent);
                    }
                    else if (code.startsWith("http")){
                        Intent intent = new Intent(getActivity(),WebViewActivity.class);
                        intent.putExtra("url", code);
                        startActivity(intent);
                    }
                    else{
                        T.showShort("扫码信息: " + code);
                    }
                }
            }
        }
    }

    /**
     * Only calls super; mView is kept, so the next onCreateView returns the same view and does not
     * load the renewal list again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
