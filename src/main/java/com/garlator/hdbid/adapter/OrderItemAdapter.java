/*
 * Lists orders from OrderListResponse. Each row shows the company name, a date, a price in yuan
 * and a main action button. The button's label and style come from payStatus, and for paid orders
 * from status and invoiceStatus. onBindViewHolder first resets the views that only some states
 * change, then applies one of three payStatus branches. Main-button taps go to the
 * OnItemClickListener stored in the holder at creation. Refund taps read mRefundListener from the
 * adapter at click time, so only the first listener must be set before rows are created.
 */
package com.garlator.hdbid.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.bean.response.OrderListResponse;
import com.garlator.hdbid.interfaces.OnItemClickListener;
import com.garlator.hdbid.interfaces.OnRefundClickListener;

import java.util.List;

public class OrderItemAdapter extends RecyclerView.Adapter {
    /**
     * Used only to look up colour resources while binding.
     */
    private Context mContext;
    private List<OrderListResponse.OrderInfo> mList;

    private OnItemClickListener mListener;
    private OnRefundClickListener mRefundListener;

    public OrderItemAdapter(Context context, List<OrderListResponse.OrderInfo> list) {
        mContext = context;
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    public void setOnRefundClickListener(OnRefundClickListener listener) {
        this.mRefundListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_order_item, parent, false);
        return new OrderItemViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OrderListResponse.OrderInfo orderInfo = mList.get(position);

        OrderItemViewHolder itemViewHolder = (OrderItemViewHolder) holder;
        itemViewHolder.titleTV.setText(orderInfo.getEntName());
        // These are reset on every bind because holders are reused. The clock icon, the red price
        // and the refund button show only in the branches below that turn them on.
        itemViewHolder.timeIV.setVisibility(View.GONE);
        itemViewHolder.dateTV.setText(orderInfo.getNotAfter());
        // The price gets 元 appended, so a price of 100 shows as 100元.
        itemViewHolder.priceTV.setText(orderInfo.getPrice() + "元");
        itemViewHolder.priceTV.setTextColor(mContext.getResources().getColor(R.color.font_black));
        itemViewHolder.refundBtn.setVisibility(View.GONE);

        // payStatus is compared as "1".equals(payStatus), so a null payStatus falls through to the
        // final, unpaid branch.
        String payStatus = orderInfo.getPayStatus();
        if ("1".equals(payStatus)) {
            // Inside this branch getStatus and getInvoiceStatus are called with equals on the
            // value, so both must be non-null when payStatus is "1".
            if (orderInfo.getStatus().equals("1")) {
                itemViewHolder.orderBtn.setText("去下载");
                itemViewHolder.orderBtn.setTextColor(mContext.getResources().getColor(R.color.font_main));
                itemViewHolder.orderBtn.setBackgroundResource(R.drawable.main_clear_bg);
            } else {
                if (orderInfo.getInvoiceStatus().equals("1")) {
                    // 当前证书订单并未开发票
                    itemViewHolder.orderBtn.setText("去开票");
                    itemViewHolder.orderBtn.setTextColor(mContext.getResources().getColor(R.color.font_main));
                    itemViewHolder.orderBtn.setBackgroundResource(R.drawable.main_clear_bg);
                } else {
                    // Any invoiceStatus other than "1" gives a grey details button.
                    itemViewHolder.orderBtn.setText("详情");
                    itemViewHolder.orderBtn.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
                    itemViewHolder.orderBtn.setBackgroundResource(R.drawable.gray_clear_bg);
                }
            }

            // Every row with payStatus "1" shows the refund button, whatever the main button says;
            // the other branches leave it hidden by the reset above.
            itemViewHolder.refundBtn.setVisibility(View.VISIBLE);
        } else if ("2".equals(payStatus)) {
            // payStatus "2" only offers a grey details button, with no refund.
            itemViewHolder.orderBtn.setText("详情");
            itemViewHolder.orderBtn.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
            itemViewHolder.orderBtn.setBackgroundResource(R.drawable.gray_clear_bg);
        } else {
            // Any other payStatus, null included, shows the clock icon, turns the price red and
            // gives a filled pay button.
            itemViewHolder.timeIV.setVisibility(View.VISIBLE);
            itemViewHolder.priceTV.setTextColor(Color.RED);
            itemViewHolder.orderBtn.setText("去支付");
            itemViewHolder.orderBtn.setTextColor(mContext.getResources().getColor(R.color.white));
            itemViewHolder.orderBtn.setBackgroundResource(R.drawable.button_normal_bg);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class OrderItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnItemClickListener mClickListener;

        public TextView titleTV;
        public ImageView timeIV;
        public TextView dateTV;
        public TextView priceTV;
        public Button orderBtn;
        public Button refundBtn;

        public OrderItemViewHolder(View v, OnItemClickListener listener) {
            super(v);
            mClickListener = listener;

            titleTV = v.findViewById(R.id.order_item_title_tv);
            timeIV = v.findViewById(R.id.order_item_time_iv);
            dateTV = v.findViewById(R.id.order_item_date_tv);
            priceTV = v.findViewById(R.id.order_item_price_tv);
            orderBtn = v.findViewById(R.id.order_item_btn);
            refundBtn = v.findViewById(R.id.order_item_refund);

            // Only the two buttons are clickable; the row itself has no listener.
            orderBtn.setOnClickListener(this);
            refundBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.order_item_btn) {
                mClickListener.onItemClick(view, getLayoutPosition());
            } else if (view.getId() == R.id.order_item_refund) {
                // mRefundListener is the adapter's field, reachable because this holder is an
                // inner class. It is read on each click, so it can be set after rows exist.
                mRefundListener.onItemRefundClick(view, getLayoutPosition());
            }
        }
    }
}
