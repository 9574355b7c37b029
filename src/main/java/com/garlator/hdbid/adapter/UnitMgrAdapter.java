/*
 * Shows a list of strings as tappable rows in a RecyclerView, one title per string, and forwards
 * taps with the row's layout position to an OnItemClickListener. Each view holder receives the
 * listener when it is created, so the listener has to be set before the list first lays out rows.
 */
package com.garlator.hdbid.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.interfaces.OnItemClickListener;

import java.util.List;

public class UnitMgrAdapter extends RecyclerView.Adapter{

    /**
     * The caller's own list, held by reference; changes show once the caller notifies the adapter.
     */
    private List<String> mList;
    private OnItemClickListener mListener;

    public UnitMgrAdapter(List<String> list){
        this.mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_unit_mgr_item, parent, false);
        return new UnitMgrViewHolder(view, this.mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        String s = mList.get(position);
        UnitMgrViewHolder vh = (UnitMgrViewHolder) holder;
        // Holders are reused, so the title is set again on every bind.
        vh.titleTV.setText(s);
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    public class UnitMgrViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private OnItemClickListener mClickListener;
        public TextView titleTV;

        public UnitMgrViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.mClickListener = listener;
            this.titleTV = itemView.findViewById(R.id.unit_mgr_item_title_tv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens, not stored at bind time.
            this.mClickListener.onItemClick(v, getLayoutPosition());
        }
    }
}
