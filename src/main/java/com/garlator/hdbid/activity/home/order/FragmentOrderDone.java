/*
 * Shows the orders returned by OrderServer for list type "3" in a pull-to-refresh list. Each
 * onResume triggers a refresh, and the listener set in initData fetches the list and replaces the
 * contents of the data list the adapter renders. mTipTV shows an error only when nothing is
 * listed, or "暂无订单" when the result is empty. initView must run before initData because the
 * listener is attached to the refresh layout that initView finds.
 */
package com.garlator.hdbid.activity.home.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.adapter.SimpleItemAdapter;
import com.garlator.hdbid.adapter.ViewHolder;
import com.garlator.hdbid.bean.response.OrderListResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.util.T;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class FragmentOrderDone extends Fragment {

	private RecyclerView rvOrderDone;
	private RecyclerView.LayoutManager layoutManager;
    private TextView mTipTV;

	private SmartRefreshLayout refreshLayout;

	/**
	 * The adapter holds this same list instance, so refreshes change it in place with clear and
	 * addAll instead of replacing it.
	 */
	private List<OrderListResponse.OrderInfo> data = new ArrayList<>();

	private SimpleItemAdapter<OrderListResponse.OrderInfo> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order_done, container, false);
		initView(view);
		initData();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mTipTV.setVisibility(View.GONE);
		// Reloads on every resume, so returning from the detail screen shows current data. mTipTV
		// is hidden first so a stale message does not linger.
		refreshLayout.autoRefresh();
	}

	private void initView(View view) {
		this.refreshLayout = view.findViewById(R.id.smart_refresh_layout);
		ClassicsHeader header = new ClassicsHeader(this.getContext());
		refreshLayout.setRefreshHeader(header);
		ClassicsFooter footer = new ClassicsFooter(this.getContext());
		refreshLayout.setRefreshFooter(footer);
		// Each refresh fetches the whole list; there is no paging.
		refreshLayout.setEnableLoadMore(false);

		mTipTV = (TextView) view.findViewById(R.id.order_list_tip_iv);

		rvOrderDone = (RecyclerView) view.findViewById(R.id.rv_order_done);
		adapter = new SimpleItemAdapter<>(data, R.layout.item_order_done, new SimpleItemAdapter.OnBindViewListener<OrderListResponse.OrderInfo>() {

			@Override
			public void onBindView(ViewHolder holder, List<OrderListResponse.OrderInfo> data, int position) {
				OrderListResponse.OrderInfo orderInfo = data.get(position);

				holder.setText(R.id.item_tv_ent_name, orderInfo.getEntName());
				holder.setText(R.id.item_tv_order_no, orderInfo.getOrderNo());
				holder.setText(R.id.item_tv_order_cert_period, orderInfo.getNotAfter());
				//开票状态 1 未开具
				if ("1".equals(orderInfo.getInvoiceStatus())) {
					holder.setText(R.id.item_tv_order_invoice_state, "未开具");
					holder.setTextColor(R.id.item_tv_order_invoice_state, getResources().getColor(R.color.red));
				} else {
					holder.setText(R.id.item_tv_order_invoice_state, "已开具");
					holder.setTextColor(R.id.item_tv_order_invoice_state, getResources().getColor(R.color.font_black));
				}

				// Visibility is set in both branches because holders are reused; without the else,
				// a recycled row could keep a hidden refund button. The button is hidden only when
				// getPayStatus is "2".
				if ("2".equals(orderInfo.getPayStatus())) {
					holder.getView(R.id.item_btn_order_refund).setVisibility(View.GONE);
				}else {
					holder.getView(R.id.item_btn_order_refund).setVisibility(View.VISIBLE);
				}

				// The refund button only shows a fixed notice and sends no request.
				holder.getView(R.id.item_btn_order_refund).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						T.showLong(getActivity(), "您好：经系统查询您申请退款的订单证书已下载，不能办理退款申请，敬请谅解！");
					}
				});

				holder.getView(R.id.item_btn_order_detail).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (orderInfo != null) {
							Intent intent = new Intent(getActivity(), OrderDetailNewActivity.class);
							// The order is passed as an intent extra, so OrderInfo must be
							// Serializable or Parcelable for putExtra to accept it.
							intent.putExtra("orderInfo", orderInfo);
							FragmentOrderDone.this.startActivity(intent);
						} else {
							T.showShort("暂无更多详情");
						}

					}
				});
			}
		});
		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		rvOrderDone.setLayoutManager(layoutManager);
		rvOrderDone.setAdapter(adapter);
	}

	private void initData(){

		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
                mTipTV.setVisibility(View.GONE);
				OrderServer.getOrderListNew("3", new BaseValueCallBack() {
					@Override
					public void onResult(Integer ret, String msg, Object object) {
						if (ret != 0) {
                            // On failure the items already shown are kept; the error text appears
                            // only when the list is empty.
                            if(data == null || data.size() == 0) {
                              mTipTV.setText(msg);
                              mTipTV.setVisibility(View.VISIBLE);
                            }
                            // finishRefresh is called on every path; without it the header would
                            // keep spinning.
                            refreshLayout.finishRefresh();
							return;
						}
						// Unchecked cast: the callback is assumed to deliver a list of OrderInfo
						// when ret is 0.
						List<OrderListResponse.OrderInfo> dataList = (List<OrderListResponse.OrderInfo>) object;
						// An empty result clears the earlier items and shows the empty tip.
						if (dataList == null || dataList.size() == 0) {
							// Clearing and notifying removes the rows of an earlier load before
							// the empty tip is shown.
							data.clear();
							adapter.notifyDataSetChanged();
							mTipTV.setText("暂无订单");
							mTipTV.setVisibility(View.VISIBLE);
							refreshLayout.finishRefresh();
							return;
						}
						// A successful result replaces all earlier rows. Duplicates are not
						// merged, because nothing is appended.
						data.clear();
						data.addAll(dataList);
						adapter.notifyDataSetChanged();
						refreshLayout.finishRefresh();
					}
				});
			}
		});
	}
}
