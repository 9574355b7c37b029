/*
 * Shows message-centre entries from a list of MsgItemBean, with a time and an action name in each
 * row. A tap anywhere on a row is reported through OnItemClickListener with that row's position.
 * The listener is handed to each holder when the holder is created, so it must be set before the
 * list builds its rows.
 */
package com.garlator.hdbid.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.bean.MsgItemBean;
import com.garlator.hdbid.interfaces.OnItemClickListener;

import java.util.List;

/**
 * 消息中心列表适配器
 */
public class MsgItemAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference. getItemCount reads its size on each call, so the adapter must be notified
     * after the list is changed.
     */
    private List<MsgItemBean> mList;

    private OnItemClickListener mListener;

    public MsgItemAdapter(List<MsgItemBean> list) {
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_msg_use_item, viewGroup, false);
        return new CertLogItemViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        MsgItemBean bean = mList.get(i);

        // The cast holds because onCreateViewHolder only builds CertLogItemViewHolder.
        CertLogItemViewHolder holder = (CertLogItemViewHolder) viewHolder;
        holder.timeTV.setText(bean.getTime());
        holder.titleTV.setText(bean.getActionName());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class CertLogItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnItemClickListener mClickListener;

        public TextView timeTV;
        public TextView titleTV;


        public CertLogItemViewHolder(View v, OnItemClickListener listener) {
            super(v);
            mClickListener = listener;

            timeTV = v.findViewById(R.id.msg_item_time_tv);
            titleTV = v.findViewById(R.id.msg_item_title_tv);

            // The whole row is the click target; no child view has its own listener.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition is the row's laid-out position, which indexes mList when no
            // updates are pending.
            mClickListener.onItemClick(view, getLayoutPosition());
        }
    }
}
