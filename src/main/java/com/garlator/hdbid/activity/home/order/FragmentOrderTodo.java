/*
 * Shows the orders returned for list type "1" in a pull-to-refresh list and sends each row to the
 * screen that fits its order type and pay state. As in the invoice list, the views and the refresh
 * listener are built once in onCreateView, every onResume starts a refresh, and each refresh
 * refills the shared data list fetched from OrderServer. Each row turns the numeric order type
 * into a label and the string pay status into one of three button sets: pay; refund, with
 * certificate download when the unit has no certificate serial; or details. pay and
 * getOrderPayStatusAfter form their own flow: payment is started through PayService, the user is
 * asked to confirm after one second, and the server is then queried, with the row marked paid when
 * the payment is found.
 */
package com.garlator.hdbid.activity.home.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.cert.CertApplyActivity;
import com.garlator.hdbid.activity.cert.CertBuyActivity;
import com.garlator.hdbid.activity.home.unit.UnitChangePayActivity;
import com.garlator.hdbid.adapter.SimpleItemAdapter;
import com.garlator.hdbid.adapter.ViewHolder;
import com.garlator.hdbid.bean.response.OrderListResponse;
import com.garlator.hdbid.bean.response.OrderPayStatusResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.service.PayService;
import com.garlator.hdbid.util.CertUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.AlertDialog;
import com.garlator.hdbid.widget.LoadDialog;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class FragmentOrderTodo extends Fragment {

    private RecyclerView rvOrderTodo;
    private SmartRefreshLayout refreshLayout;
    private TextView mTipTV;
    /**
     * Passed to the adapter when it is built. Refreshes clear and refill this same instance and
     * then notify the adapter, rather than replacing it.
     */
    private List<OrderListResponse.OrderInfo> data = new ArrayList<>();
    private SimpleItemAdapter<OrderListResponse.OrderInfo> adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Loading dialog for the pay-status query. The field is null whenever no dialog is showing.
     */
    protected LoadDialog mLoadDlg = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_order_todo, container, false);

        initView(view);
        // initView must come first, because the refresh listener installed here uses
        // refreshLayout, mTipTV and adapter.
        initData();

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears any old tip before autoRefresh fires the listener from initData, so the list
        // reloads every time the fragment resumes.
        mTipTV.setVisibility(View.GONE);
        refreshLayout.autoRefresh();
    }

    private void initView(View view) {
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.smart_refresh_layout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        refreshLayout.setRefreshFooter(new ClassicsFooter(getContext()));
        refreshLayout.setEnableLoadMore(false);

        mTipTV = (TextView) view.findViewById(R.id.order_list_tip_iv);
        rvOrderTodo = (RecyclerView) view.findViewById(R.id.rv_order_todo);

        adapter = new SimpleItemAdapter<>(data, R.layout.item_order_todo, new SimpleItemAdapter.OnBindViewListener<OrderListResponse.OrderInfo>() {

            @Override
            public void onBindView(ViewHolder holder, List<OrderListResponse.OrderInfo> data, int position) {
                OrderListResponse.OrderInfo dataInfo = data.get(position);
                holder.setText(R.id.item_tv_ent_name, dataInfo.getEntName());
                holder.setText(R.id.item_tv_order_no, dataInfo.getOrderNo());
                // Order types 1, 2 and 3 each have their own label, and every other value falls
                // through to the last label. The same value later decides which screen the pay
                // button opens.
                Integer orderType = dataInfo.getOrderType();
                if (orderType == 1) {
                    holder.setText(R.id.item_tv_order_type, "证书申请");
                } else if (orderType == 2) {
                    holder.setText(R.id.item_tv_order_type, "证书续费");
                } else if (orderType == 3) {
                    holder.setText(R.id.item_tv_order_type, "信息变更");
                } else {
                    holder.setText(R.id.item_tv_order_type, "证书转赠");
                }

                // The price is shown as returned, with the currency suffix appended; for example,
                // a price of 300 shows as "300元".
                holder.setText(R.id.item_tv_order_coast, dataInfo.getPrice() + "元");

                // There are three pay states: "1" is paid, "0" is unpaid, and any other value,
                // including null, is shown as refunded. Each branch sets the visibility of all
                // four buttons, so a recycled row view never keeps buttons from another state.
                String payStatus = dataInfo.getPayStatus();
                if ("1".equals(payStatus)) {
                    holder.setText(R.id.item_tv_order_payment, "已支付");
                    holder.setTextColor(R.id.item_tv_order_payment, getResources().getColor(R.color.font_black));
                    holder.getView(R.id.item_btn_order_pay).setVisibility(View.GONE);
                    holder.getView(R.id.item_btn_order_refund).setVisibility(View.VISIBLE);
                    holder.getView(R.id.item_btn_order_detail).setVisibility(View.GONE);
                    // For a paid order, the certificate download button shows only when CertUtil
                    // has no serial, null or empty, for the order's credit code; a non-empty
                    // serial hides the button.
                    String certSn = CertUtil.getCertSn(dataInfo.getUniCreditCode());
                    if (certSn != null && !certSn.isEmpty()) {
                        holder.getView(R.id.item_btn_cert_download).setVisibility(View.GONE);
                    } else {
                        holder.getView(R.id.item_btn_cert_download).setVisibility(View.VISIBLE);
                    }
                } else if ("0".equals(payStatus)) {
                    holder.setText(R.id.item_tv_order_payment, "未支付");
                    holder.setTextColor(R.id.item_tv_order_payment, getResources().getColor(R.color.red));
                    holder.getView(R.id.item_btn_order_pay).setVisibility(View.VISIBLE);
                    holder.getView(R.id.item_btn_order_refund).setVisibility(View.GONE);
                    holder.getView(R.id.item_btn_cert_download).setVisibility(View.GONE);
                    holder.getView(R.id.item_btn_order_detail).setVisibility(View.GONE);
                } else {
                    holder.setText(R.id.item_tv_order_payment, "已退款");
                    holder.setTextColor(R.id.item_tv_order_payment, getResources().getColor(R.color.red));
                    holder.getView(R.id.item_btn_order_pay).setVisibility(View.GONE);
                    holder.getView(R.id.item_btn_order_refund).setVisibility(View.GONE);
                    holder.getView(R.id.item_btn_cert_download).setVisibility(View.GONE);
                    holder.getView(R.id.item_btn_order_detail).setVisibility(View.VISIBLE);
                }


                holder.getView(R.id.item_btn_order_pay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 3 orders open the unit change payment screen, where a null or empty
                        // unit code, name or tax number is sent as an empty string. All other
                        // types open the certificate purchase screen, which also gets the user
                        // type, with the order type under the key intoType.
                        if (orderType == 3) {
                            // 如果是单位信息变更，则跳转到单位信息变更页面
                            Intent intent = new Intent(getActivity(), UnitChangePayActivity.class);
                            intent.putExtra("unitCode", TextUtils.isEmpty(dataInfo.getUniCreditCode()) ? "" : dataInfo.getUniCreditCode());
                            intent.putExtra("unitName", TextUtils.isEmpty(dataInfo.getEntName()) ? "" : dataInfo.getEntName());
                            intent.putExtra("taxNo", TextUtils.isEmpty(dataInfo.getTaxNo()) ? "" : dataInfo.getTaxNo());
                            intent.putExtra("price", dataInfo.getPrice());
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(getActivity(), CertBuyActivity.class);
                            intent.putExtra("unitName", dataInfo.getEntName());
                            intent.putExtra("unitCode", dataInfo.getUniCreditCode());
                            intent.putExtra("userType", dataInfo.getUserType());
                            intent.putExtra("certPrice", dataInfo.getPrice());
                            intent.putExtra("taxNo", dataInfo.getTaxNo());
                            intent.putExtra("intoType", dataInfo.getOrderType());
                            startActivity(intent);
                        }
                    }
                });

                // The refund screen gets the order id and order number, the stored reason, and the
                // refund audit text under the key opinion.
                holder.getView(R.id.item_btn_order_refund).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), OrderRefundActivity.class);
                        intent.putExtra("orderId", dataInfo.getOrderId());
                        intent.putExtra("orderNo", dataInfo.getOrderNo());
                        intent.putExtra("reason", dataInfo.getReason());
                        intent.putExtra("opinion", dataInfo.getRefundAudit());
                        startActivity(intent);
                    }
                });
                holder.getView(R.id.item_btn_cert_download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CertApplyActivity.class);
                        intent.putExtra("unitCode", dataInfo.getUniCreditCode());
                        intent.putExtra("unitName", dataInfo.getEntName());
                        intent.putExtra("taxNo", dataInfo.getTaxNo());
                        startActivity(intent);
                    }
                });

                // Opens the order detail screen with the whole order object. This button is
                // visible only for the third pay state, neither paid nor unpaid.
                holder.getView(R.id.item_btn_order_detail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dataInfo != null) {
                            Intent intent = new Intent(getActivity(), OrderDetailNewActivity.class);
                            intent.putExtra("orderInfo", dataInfo);
                            startActivity(intent);
                        } else {
                            T.showShort("暂无更多详情");
                        }
                    }
                });
            }
        });

        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        rvOrderTodo.setLayoutManager(layoutManager);
        rvOrderTodo.setAdapter(adapter);

    }

    private void initData() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                mTipTV.setVisibility(View.GONE);
                // List type "1" is sent to the service. A ret of 0 means object holds the order
                // list; any other ret carries its text in msg.
                OrderServer.getOrderListNew("1", new BaseValueCallBack() {
                    @Override
                    public void onResult(Integer ret, String msg, Object object) {
                        // A failure shows msg only when no rows are loaded; otherwise the earlier
                        // rows stay on screen. Every path here ends by finishing the refresh, so
                        // the header stops its loading state.
                        if (ret != 0) {
                            if (data == null || data.size() == 0) {
                                mTipTV.setText(msg);
                                mTipTV.setVisibility(View.VISIBLE);
                            }
                            refreshlayout.finishRefresh();
                        } else {
                            // Unchecked cast: when ret is 0, the service's object is used as a
                            // list of OrderInfo.
                            List<OrderListResponse.OrderInfo> orderInfoList = (List<OrderListResponse.OrderInfo>) object;
                            // An empty result clears the earlier rows and shows the empty tip.
                            if (orderInfoList == null || orderInfoList.size() == 0) {
                                data.clear();
                                adapter.notifyDataSetChanged();
                                mTipTV.setText("暂无订单");
                                mTipTV.setVisibility(View.VISIBLE);
                                refreshLayout.finishRefresh();
                                return;
                            }
                            // Replaces the rows in place and redraws the whole list.
                            data.clear();
                            data.addAll(orderInfoList);
                            adapter.notifyDataSetChanged();
                            refreshLayout.finishRefresh();
                        }
                    }
                });
            }
        });


    }

    /**
     * Starts payment for the order's credit code and order number through PayService. One second
     * later it shows a confirmation dialog: cancel only shows a toast, while confirm queries the
     * server. position is passed along so that only this row is redrawn afterwards.
     */
    private void pay(OrderListResponse.OrderInfo orderInfo, int position) {
        PayService.pay(getActivity(), orderInfo.getUniCreditCode(), orderInfo.getOrderNo());

        // Posted to the looper of the thread that calls pay, with a delay of 1000 ms. The Runnable
        // keeps orderInfo and position exactly as they were at the call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 在1秒后执行
                new AlertDialog(getActivity()).builder().setTitle("确认支付是否已完成").setMessage("如果您已打开小程序支付完成，请点击“已完成付款”按钮")
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                T.showShort("取消支付");
                            }
                        }).setPositiveButton("已完成付款", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getOrderPayStatusAfter(orderInfo, position);
                    }
                }).show();
            }
        }, 1000);
    }

    private void getOrderPayStatusAfter(OrderListResponse.OrderInfo orderInfo, int position) {
        // The numeric order type is sent as text, so type 2 becomes "2". The query is keyed on the
        // order's credit code and this type, not on the order number.
        String orderType = String.valueOf(orderInfo.getOrderType());
        startLoading();
        OrderServer.getOrderPayStatus(orderInfo.getUniCreditCode(), orderType, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                // The loading dialog is dismissed before any branch runs, so no failure or empty
                // result leaves it on screen.
                stopLoading();
                if (ret != 0) {
                    T.showShort(msg);
                    return;
                }
                OrderPayStatusResponse.OrderPayStatus orderPayStatus = (OrderPayStatusResponse.OrderPayStatus) object;
                if (orderPayStatus == null) {
                    T.showShort("服务返回数据为空");
                } else {
                    // Pay status 1 means paid; 0 and 2 both report that no payment was found; any
                    // other value shows nothing.
                    if (orderPayStatus.getPayStatus() == 1) {
                        T.showShort("支付成功");
                        // Updates the local order rather than reloading the list, so
                        // notifyItemChanged redraws only this row, now in the paid layout with the
                        // refund button.
                        orderInfo.setPayStatus("1");
                        adapter.notifyItemChanged(position);
                    } else if ((orderPayStatus.getPayStatus() == 0) || (orderPayStatus.getPayStatus() == 2)) {
                        T.showShort("没有查询到支付信息");
                    }
                }
            }
        });
    }

    /**
     * Builds and shows a dialog only when none is open, so repeated calls keep a single dialog.
     */
    protected void startLoading() {
        if (null == mLoadDlg) {
            mLoadDlg = new LoadDialog(getActivity(), R.style.CustomDialog);
            mLoadDlg.show();
        }
    }

    /**
     * Dismisses the dialog and clears the field so that the next startLoading creates a new one.
     * With no dialog open, it does nothing.
     */
    protected void stopLoading() {
        if (null != mLoadDlg) {
            mLoadDlg.dismiss();
            mLoadDlg = null;
        }
    }
}
