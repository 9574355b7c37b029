/*
 * Shows the user's orders in a list and routes each tap according to the order's payment state.
 * initializeData binds OrderItemAdapter to the shared mList and calls getOrderList, which refills
 * that list in place from OrderServer. Tapping an unpaid row runs a chain of calls in order:
 * getOrderPayStatusBefore asks the server for the status, PayDialog offers payment, pay hands off
 * to PayService, and a delayed dialog lets the user trigger getOrderPayStatusAfter. A paid result
 * from either check marks the row paid locally and redraws it. Paid rows open the service, invoice
 * or detail screen, and refund taps open OrderRefundActivity.
 */
package com.garlator.hdbid.activity.home.order;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.cert.CertApplyActivity;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.adapter.OrderItemAdapter;
import com.garlator.hdbid.bean.response.OrderListResponse;
import com.garlator.hdbid.bean.response.OrderPayStatusResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.interfaces.OnItemClickListener;
import com.garlator.hdbid.interfaces.OnRefundClickListener;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.service.PayService;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.AlertDialog;
import com.garlator.hdbid.widget.PayDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the row-click and the refund-click listener of the adapter, so both handlers
 * receive an adapter position that they use to index mList.
 */
public class OrderListActivity extends BaseActivity implements OnItemClickListener
        , OnRefundClickListener {

    private ImageView mLoadingIV;
    private TextView mTipTV;
    private RecyclerView mRecyclerView;
    private OrderItemAdapter mAdapter;
    /**
     * The same list instance is handed to OrderItemAdapter, so it is changed in place with
     * clear/addAll rather than replaced; a new list would leave the adapter showing the old rows.
     */
    private List<OrderListResponse.OrderInfo> mList;//数据源

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_order_list);
    }

    @Override
    protected void initializeViews() {
        showTitle("订单中心");

        mLoadingIV = findViewById(R.id.order_list_loading_iv);
        mTipTV = findViewById(R.id.order_list_tip_iv);
        mRecyclerView = findViewById(R.id.order_list_rv);

    }

    @Override
    protected void initializeData() {
        //设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The layout manager and the data list must exist before the adapter is bound, and the
        // fetch starts only after binding, so the first result has somewhere to show.
        mRecyclerView.setLayoutManager(layoutManager);

        //构造数据源列表
        mList = new ArrayList<>();
        //构造数据适配器
        mAdapter = new OrderItemAdapter(this, mList);
        //监听器
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnRefundClickListener(this);
        //绑定适配器
        mRecyclerView.setAdapter(mAdapter);
        //获取订单列表
        getOrderList();
    }

    /**
     * 获取新的订单列表
     */
    private void getOrderList() {
        //获取动画
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        //开始动画
        mLoadingIV.startAnimation(animation);
        // The spinner is shown and the tip hidden before the request, so a repeated call starts
        // from a clean state.
        mLoadingIV.setVisibility(View.VISIBLE);
        mTipTV.setVisibility(View.GONE);
        //请求数据
        OrderServer.getOrderList(new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                // The spinner is stopped first because every outcome below, whether error, empty
                // or data, ends the loading state.
                mLoadingIV.clearAnimation();
                mLoadingIV.setVisibility(View.GONE);
                if (ret != 0) {
                    // On error the message replaces the list only when nothing is displayed yet,
                    // so a failed refresh keeps the rows already on screen.
                    if (mList == null || mList.size() == 0) {
                        mTipTV.setText(msg);
                        mTipTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    // This cast depends on OrderServer delivering the order list as the payload
                    // when ret is 0.
                    List<OrderListResponse.OrderInfo> list = (List<OrderListResponse.OrderInfo>) object;
                    if (list != null && list.size() != 0) {
                        mList.clear();
                        mList.addAll(list);
                        mAdapter.notifyDataSetChanged();
                        mRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        // An empty successful result shows the tip with whatever text it already
                        // holds, and the list visibility stays unchanged.
                        mTipTV.setVisibility(View.VISIBLE);
                    }

                }
            }
        });
    }
    /**
     * 支付方法
     */
    private void pay(final OrderListResponse.OrderInfo info, final int position) {
        // The payment itself happens outside this screen, so 1000 ms (1 * 1000) later a dialog
        // asks the user to confirm. Only the positive button checks with the server again, through
        // getOrderPayStatusAfter.
        PayService.pay(OrderListActivity.this, info.getUniCreditCode(), info.getOrderNo());
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //弹出确认支付结果的对话框
                new AlertDialog(OrderListActivity.this).builder()
                        .setTitle("确认支付是否已完成")
                        .setMessage("如果您已打开小程序支付完成，请点击“已完成付款”按钮")
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cancelling only shows a toast, and the order stays unpaid
                                // locally; tapping the row again repeats the server check.
                                T.showShort("取消支付");
                            }
                        })
                        .setPositiveButton("已完成付款", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //发起查询订单页面
                                getOrderPayStatusAfter(info, position);
                            }
                        }).show();
            }
        }, 1 * 1000); //延迟1秒执行。

    }
    /**
     * 小程序支付后查看支付结果
     */
    private void getOrderPayStatusAfter(final OrderListResponse.OrderInfo info, final int position) {
        // The int order type is sent as a string to the status query, together with the unit
        // credit code.
        String orderType = String.valueOf(info.getOrderType());
        // Paired with stopLoading, which is the first call in the callback for every result.
        startLoading();
        OrderServer.getOrderPayStatus(info.getUniCreditCode(), orderType,
                new BaseValueCallBack() {

                    @Override
                    public void onResult(Integer ret, String msg, Object object) {
                        stopLoading();
                        if (ret != 0) {
                            T.showShort(msg);
                            return;
                        }
                        OrderPayStatusResponse.OrderPayStatus orderPayStatus = (OrderPayStatusResponse.OrderPayStatus) object;
                        if (orderPayStatus == null) {
                            T.showShort("服务返回数据为空");
                            return;

                        }
                        // A server status of 0 or 2 counts as no payment found and 1 as paid; any
                        // other value produces no message.
                        if (orderPayStatus.getPayStatus() == 0 || orderPayStatus.getPayStatus() == 2) {
                            T.showShort("没有查询到支付信息");
                        } else if (orderPayStatus.getPayStatus() == 1) {
                            T.showShort("支付成功");
                            // The status is changed on the cached row instead of refetching the
                            // list, and only that row is redrawn. A later tap on it then takes the
                            // "1" branch of onItemClick.
                            info.setPayStatus("1");
                            mAdapter.notifyItemChanged(position);
                        }
                    }
                });
    }

    /**
     * 支付前查看支付结果，未支付时弹出支付对话框
     */
    private void getOrderPayStatusBefore(final OrderListResponse.OrderInfo info, final int position) {
        // Same query as getOrderPayStatusAfter, but an unpaid result (0 or 2) opens PayDialog
        // instead of a toast. Choosing pay there leads into pay and the confirmation dialog.
        String orderType = String.valueOf(info.getOrderType());
        startLoading();
        OrderServer.getOrderPayStatus(info.getUniCreditCode(), orderType,
                new BaseValueCallBack() {

                    @Override
                    public void onResult(Integer ret, String msg, Object object) {
                        stopLoading();
                        if (ret != 0) {
                            T.showShort(msg);
                            return;
                        }
                        OrderPayStatusResponse.OrderPayStatus orderPayStatus = (OrderPayStatusResponse.OrderPayStatus) object;
                        if (orderPayStatus == null) {
                            T.showShort("服务返回数据为空");
                            return;

                        }
                        if (orderPayStatus.getPayStatus() == 0 || orderPayStatus.getPayStatus() == 2) {
                            new PayDialog(OrderListActivity.this).showPayDlg(new PayDialog.OnPayCallBack() {

                                // Cancelling makes no call and leaves the order unpaid.
                                @Override
                                public void onCancel() {


                                }

                                @Override
                                public void onPayClick() {
                                    pay(info, position);
                                }
                            });
                        } else if (orderPayStatus.getPayStatus() == 1) {
                            // The server already records the payment, so the local row is synced
                            // to "1" without opening the payment flow.
                            T.showShort("该订单已支付");
                            info.setPayStatus("1");
                            mAdapter.notifyItemChanged(position);
                        }
                    }
                });
    }

    @Override
    public void onItemClick(View view, int pos) {
        OrderListResponse.OrderInfo orderItem = mList.get(pos);
        String payStatus = orderItem.getPayStatus();
        // Example: payStatus "1", status "0", invoiceStatus "1" opens OrderInvoiceActivity; with
        // invoiceStatus "0" it opens OrderDetailActivity; with status "1" it opens
        // CertApplyActivity instead.
        if ("1".equals(payStatus)) {
            //1:开通服务
            String status = orderItem.getStatus();
            String type = String.valueOf(orderItem.getOrderType());
            if ("1".equals(status)) {
                //开通服务
                Intent intent = new Intent(this, CertApplyActivity.class);
                intent.putExtra("unitCode", orderItem.getUniCreditCode());
                intent.putExtra("unitName", orderItem.getEntName());
                intent.putExtra("taxNo", orderItem.getTaxNo());
                startActivity(intent);
            } else {
                //1 :申请发票，不为1时，进入订单详情页
                if ("1".equals(orderItem.getInvoiceStatus())) {
                    //跳转到电子发票申请
                    Intent intent = new Intent(this, OrderInvoiceActivity.class);
                    intent.putExtra("orderInfo", orderItem);
                    intent.putExtra("orderId", orderItem.getOrderId());
                    intent.putExtra("orderNo", orderItem.getOrderNo());
                    intent.putExtra("unitName", orderItem.getEntName());
                    intent.putExtra("orderPrice", orderItem.getPrice());
                    intent.putExtra("unitLicense", orderItem.getTaxNo());
                    intent.putExtra("email", orderItem.getEmail());
                    startActivity(intent);
                } else {
                    //进入订单详情
                    Intent intent = new Intent(this, OrderDetailActivity.class);
                    intent.putExtra("orderId", orderItem.getOrderId());
                    startActivity(intent);
                }
            }
        } else if ("2".equals(payStatus)) {
            //进入订单详情
            Intent intent = new Intent(this, OrderDetailActivity.class);
            intent.putExtra("orderId", orderItem.getOrderId());
            startActivity(intent);
        } else {
            // Any other payStatus, including null (because "1".equals(null) is false), is first
            // checked with the server before payment is offered.
            getOrderPayStatusBefore(orderItem,pos);
        }

    }

    @Override
    public void onItemRefundClick(View view, int pos) {
        OrderListResponse.OrderInfo orderInfo = mList.get(pos);
        Intent intent = new Intent(this, OrderRefundActivity.class);
        // These extra keys (orderId, orderNo, reason, opinion) are the ones OrderRefundActivity
        // reads in initializeData.
        intent.putExtra("orderId", orderInfo.getOrderId());
        intent.putExtra("orderNo", orderInfo.getOrderNo());
        intent.putExtra("reason", orderInfo.getReason());
        intent.putExtra("opinion", orderInfo.getRefundAudit());
        startActivity(intent);

    }
}
