/*
 * Shows the orders returned for list type "2" in a pull-to-refresh list, and lets the user open an
 * order's invoice screen or have its electronic invoice sent by email. onCreateView builds the
 * views and installs the refresh listener, and every onResume starts a refresh, so the list
 * reloads each time the fragment comes back to the foreground. The refresh listener fetches orders
 * from OrderServer and refills the shared data list in place, which the adapter then redraws. Each
 * row's invoice status picks its button label, its colours and whether the email button is shown.
 * The email path runs through sendBillToEmailRequest, with a loading dialog shown while the
 * request is out.
 */
package com.garlator.hdbid.activity.home.order;

import android.content.Intent;
import android.os.Bundle;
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
import com.garlator.hdbid.adapter.SimpleItemAdapter;
import com.garlator.hdbid.adapter.ViewHolder;
import com.garlator.hdbid.bean.response.OrderListResponse;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.InputDialog;
import com.garlator.hdbid.widget.LoadDialog;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class FragmentOrderInvoice extends Fragment {

    private RecyclerView rvOrderInvoice;
    private SmartRefreshLayout refreshLayout;
    private TextView mTipTV;
    /**
     * Passed to the adapter when it is built. Each refresh clears and refills this same instance
     * and then notifies the adapter, rather than handing it a new list.
     */
    private List<OrderListResponse.OrderInfo> data = new ArrayList<>();
    private SimpleItemAdapter<OrderListResponse.OrderInfo> adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Loading dialog for the email request. The field is null whenever no dialog is open, and
     * startLoading and stopLoading rely on that to keep at most one dialog showing.
     */
    protected LoadDialog mLoadDlg = null;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_order_invoice, container, false);

        // initView must run before initData, because the listener that initData installs uses
        // refreshLayout, mTipTV and adapter, which initView creates.
        initView(view);
        initData();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any earlier error or empty tip. autoRefresh then fires the listener installed in
        // initData, so the list reloads every time the fragment resumes.
        mTipTV.setVisibility(View.GONE);
        refreshLayout.autoRefresh();
    }

    private void initView(View view) {
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.smart_refresh_layout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        refreshLayout.setRefreshFooter(new ClassicsFooter(getContext()));
        // Only pull-down refresh is used, because each refresh replaces the whole list in one
        // request, so load-more is turned off.
        refreshLayout.setEnableLoadMore(false);

        mTipTV = (TextView) view.findViewById(R.id.order_list_tip_iv);
        rvOrderInvoice = (RecyclerView) view.findViewById(R.id.rv_order_invoice);

        adapter = new SimpleItemAdapter<>(data, R.layout.item_order_invoice, new SimpleItemAdapter.OnBindViewListener<OrderListResponse.OrderInfo>() {

            @Override
            public void onBindView(ViewHolder holder, List<OrderListResponse.OrderInfo> data, int position) {
                OrderListResponse.OrderInfo orderInfo = data.get(position);
                holder.setText(R.id.item_tv_ent_name, orderInfo.getEntName());
                holder.setText(R.id.item_tv_order_no, orderInfo.getOrderNo());
                // Pay status is compared as a string. Only "1" counts as paid; any other value,
                // including null, shows the unpaid label in red.
                if ("1".equals(orderInfo.getPayStatus())) {
                    holder.setText(R.id.item_tv_order_payment, "已支付");
                    holder.setTextColor(R.id.item_tv_order_payment, getResources().getColor(R.color.font_black));
                } else {
                    holder.setText(R.id.item_tv_order_payment, "未支付");
                    holder.setTextColor(R.id.item_tv_order_payment, getResources().getColor(R.color.red));
                }
                // An invoice status of "1" gives the outlined issue-invoice button with a red
                // status label, and hides the email button. Any other value, including null, gives
                // the filled details button and shows the email button.
                if ("1".equals(orderInfo.getInvoiceStatus())) {
                    holder.setText(R.id.item_btn_order_pay, "去开票");
                    holder.setText(R.id.item_tv_order_invoice_state, "未开具");
                    holder.setTextColor(R.id.item_tv_order_invoice_state, getResources().getColor(R.color.red));
                    holder.setTextColor(R.id.item_btn_order_pay, getResources().getColor(R.color.main_color));
                    holder.setBackgroundRes(R.id.item_btn_order_pay, R.drawable.main_clear_r3_bg);
                    holder.getView(R.id.item_btn_invoice_download).setVisibility(View.GONE);
                } else {
                    holder.setText(R.id.item_btn_order_pay, "详情");
                    holder.setText(R.id.item_tv_order_invoice_state, "已开具");
                    holder.setTextColor(R.id.item_tv_order_invoice_state, getResources().getColor(R.color.font_black));
                    holder.setTextColor(R.id.item_btn_order_pay, getResources().getColor(R.color.white));
                    holder.setBackgroundRes(R.id.item_btn_order_pay, R.drawable.button_normal_bg);
                    holder.getView(R.id.item_btn_invoice_download).setVisibility(View.VISIBLE);
                }

                // Both invoice states open the same invoice screen with the whole order as an
                // extra. The listeners are set again on every bind, so a recycled row view never
                // keeps the previous row's order.
                holder.getView(R.id.item_btn_order_pay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), OrderInvoiceActivity.class);
                        intent.putExtra("orderInfo", orderInfo);
                        startActivity(intent);
                    }
                });

                holder.getView(R.id.item_btn_invoice_download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for the address that should receive the invoice. If the entry is
                        // empty, a toast is shown and the service is not called. Otherwise the
                        // order's credit code, its order id and the typed text go to
                        // sendBillToEmailRequest.
                        InputDialog dialog = new InputDialog(getActivity()).builder();
                        dialog.setTitle("电子发票接收邮箱")
                                .setInputType(false)
                                .setHint("请输入接收邮箱")
                                .setPositiveButton(getString(R.string.app_ok), (vv) -> {
                                    String text = dialog.getText();
                                    if (TextUtils.isEmpty(text)) {
                                        T.showShort("请输入接收邮箱");
                                        return;
                                    }
                                    sendBillToEmailRequest(orderInfo.getUniCreditCode(), orderInfo.getOrderId(), text);

                                }).setNegativeButton(getString(R.string.app_cancel), (vv) -> {

                        }).show();
                    }
                });
            }
        });

        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        rvOrderInvoice.setLayoutManager(layoutManager);
        rvOrderInvoice.setAdapter(adapter);

    }

    private void initData() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                mTipTV.setVisibility(View.GONE);
                // List type "2" is sent to the service. In the callback, a ret of 0 means success
                // and object carries the order list; any other ret means failure, with msg as the
                // text to show.
                OrderServer.getOrderListNew("2", new BaseValueCallBack() {
                    @Override
                    public void onResult(Integer ret, String msg, Object object) {
                        if (ret != 0) {
                            // On failure the message takes the place of the list only when no rows
                            // are loaded. Rows from an earlier successful refresh stay visible,
                            // and the message is not shown.
                            if (data == null || data.size() == 0) {
                                mTipTV.setText(msg);
                                mTipTV.setVisibility(View.VISIBLE);
                            }
                            // finishRefresh is called on every path through this callback; without
                            // it the refresh header would keep its loading state.
                            refreshLayout.finishRefresh();
                        } else {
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
                            // Replaces the rows in place and redraws the whole list, because the
                            // new result may differ in length and order from the old one.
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

    //发送单位开票邮箱
    private void sendBillToEmailRequest(String mUnitCode, String mOrderId, String email) {
        // Shows the loading dialog first; the callback dismisses it before it toasts either the
        // service message on failure or a confirmation that includes the address.
        startLoading();
        UnitService.sendUnitBillToEmail(mUnitCode, mOrderId, email, new BaseCallBack() {
            @Override
            public void onResult(Integer ret, String msg) {
                stopLoading();
                if (ret != 0) {
                    T.showShort(msg);
                } else {
                    T.showShort("发票已发送到" + email + "邮箱");
                }
            }
        });
    }

    /**
     * Builds and shows a dialog only when none is open. Overlapping calls therefore share one
     * dialog, and a single stopLoading closes it.
     */
    protected void startLoading() {
        if (null == mLoadDlg) {
            mLoadDlg = new LoadDialog(getActivity(), R.style.CustomDialog);
            mLoadDlg.show();
        }
    }

    /**
     * Dismisses the dialog and clears the field, so the next startLoading builds a new one. Called
     * with no dialog open, it does nothing.
     */
    protected void stopLoading() {
        if (null != mLoadDlg) {
            mLoadDlg.dismiss();
            mLoadDlg = null;
        }
    }
}
