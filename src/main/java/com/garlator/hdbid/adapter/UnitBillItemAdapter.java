/*
 * Lists bills from UnitBillResponse, with the order number as each row's title and the add time
 * below it. A tap on a row is reported with that row's position. The listener is passed to each
 * holder at creation, so it must be set before the list builds its rows.
 */
package com.garlator.hdbid.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.bean.response.UnitBillResponse;
import com.garlator.hdbid.interfaces.OnItemClickListener;

import java.util.List;

public class UnitBillItemAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference. getItemCount reads its size on each call, so the owner must notify the
     * adapter after adding or removing bills.
     */
    private List<UnitBillResponse.BillData> mList;

    private OnItemClickListener mListener;

    public UnitBillItemAdapter(List<UnitBillResponse.BillData> list) {
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_unit_bill_item, viewGroup, false);
        return new UnitBillItemViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        UnitBillResponse.BillData billData = mList.get(i);

        // The cast holds because onCreateViewHolder only builds UnitBillItemViewHolder.
        UnitBillItemViewHolder billItemViewHolder = (UnitBillItemViewHolder) holder;
        billItemViewHolder.titleTV.setText(billData.getOrderNo());
        billItemViewHolder.timeTV.setText(billData.getAddtime());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class UnitBillItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnItemClickListener mClickListener;

        public TextView titleTV;
        public TextView timeTV;

        public UnitBillItemViewHolder(View v, OnItemClickListener listener) {
            super(v);
            mClickListener = listener;

            titleTV = v.findViewById(R.id.bill_item_title_tv);
            timeTV = v.findViewById(R.id.bill_item_time_tv);

            // The whole row is the click target; onClick passes getLayoutPosition, which indexes
            // mList when no updates are pending.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            mClickListener.onItemClick(view, getLayoutPosition());
        }
    }
}
