/*
 * Lists server URL strings and marks the one equal to the URL stored by SPMgr with a check icon.
 * The mark is decided only during binding, so after the stored URL changes the rows must be
 * rebound for the mark to move. A tap on a row reports its position through the listener given to
 * the holder when the holder was created.
 */
package com.garlator.hdbid.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.interfaces.OnItemClickListener;
import com.garlator.hdbid.model.SPMgr;

import java.util.List;

public class SwitchServerAdapter extends RecyclerView.Adapter {
    /**
     * Each entry is both the text shown in the row and the value compared with the stored URL.
     */
    private List<String> mList;

    private OnItemClickListener mListener;

    public SwitchServerAdapter(List<String> list) {
        this.mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_switch_server_item, parent, false);
        return new SwitchServerViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String serverUrl = mList.get(position);

        SwitchServerViewHolder serverViewHolder = (SwitchServerViewHolder) holder;
        serverViewHolder.titleTV.setText(serverUrl);

        // The match is an exact string equality. A URL that differs only by case or a trailing
        // slash leaves its row unmarked, and if the list holds the same URL twice both rows get
        // the mark.
        if (SPMgr.getServerUrl().equals(serverUrl)) {
            serverViewHolder.selectIV.setVisibility(View.VISIBLE);
        } else {
            serverViewHolder.selectIV.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class SwitchServerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnItemClickListener mClickListener;

        public TextView titleTV;
        public ImageView selectIV;

        public SwitchServerViewHolder(View v, OnItemClickListener listener) {
            super(v);
            mClickListener = listener;

            titleTV = v.findViewById(R.id.switch_server_title_tv);
            selectIV = v.findViewById(R.id.switch_server_select_iv);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position lets the caller look up the chosen URL in the same list given to the
            // constructor.
            mClickListener.onItemClick(view, getLayoutPosition());
        }
    }
}
