/*
 * Each row is inflated from the same layout id into the shared ViewHolder, whose cached lookups
 * the listener uses to fill the row.
 */
package com.garlator.hdbid.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 单一布局的通用列表适配器，绑定交给调用方
 */
public class SimpleItemAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Receives the whole list rather than one item, so the listener must index data by position
     * itself.
     */
    public interface OnBindViewListener<T> {
        void onBindView(ViewHolder holder, List<T> data, int position);
    }

    /**
     * Held, not copied, so later changes to the list show after the adapter is notified.
     */
    private final List<T> mData;
    private final int mLayoutId;
    private final OnBindViewListener<T> mListener;

    public SimpleItemAdapter(List<T> data, int layoutId, OnBindViewListener<T> listener) {
        this.mData = data;
        this.mLayoutId = layoutId;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // With no listener, rows are inflated but keep what the layout defines.
        if (mListener != null) {
            mListener.onBindView(holder, mData, position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return mData == null ? 0 : mData.size();
    }
}
