/*
 * Lists companies whose certificates need updating. Each row's message is built from the unit name
 * and the remaining days, and the separator under the last row is hidden. A tap on a row goes to
 * the listener stored in the holder at creation, so the listener must be set before rows are
 * built.
 */
package com.garlator.hdbid.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.bean.UnitCertUpdateInfo;
import com.garlator.hdbid.interfaces.OnItemClickListener;

import java.util.List;

public class UnitCertUpdateAdapter extends RecyclerView.Adapter {
    private List<UnitCertUpdateInfo> mList;

    private OnItemClickListener mListener;

    public UnitCertUpdateAdapter(List<UnitCertUpdateInfo> list) {
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_unit_cert_update_item, parent, false);
        return new UnitCertUpdateViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UnitCertUpdateInfo updateInfo = mList.get(position);

        UnitCertUpdateViewHolder mViewHolder = (UnitCertUpdateViewHolder) holder;
        // Zero or fewer days gives the expired wording, so 0 and -3 both say the certificate has
        // expired. 5 gives the countdown text with 还有5天失效.
        long days = updateInfo.getCertDay();
        if (days <= 0) {
            mViewHolder.titleTV.setText("「" + updateInfo.getUnitName() + "」的证书已失效，请进行更新");
        } else {
            mViewHolder.titleTV.setText("「" + updateInfo.getUnitName() +
                    "」的证书还有" + days + "天失效，请进行更新");
        }

        // The separator is hidden only on the last row: with 3 items, position 2 hides it. This
        // depends on the list size at bind time, so a row that stops being last keeps its hidden
        // separator until it is rebound.
        if (position == mList.size() - 1) {
            mViewHolder.sepIV.setVisibility(View.GONE);
        } else {
            mViewHolder.sepIV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class UnitCertUpdateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnItemClickListener mClickListener;

        public TextView titleTV;
        public ImageView sepIV;


        public UnitCertUpdateViewHolder(View v, OnItemClickListener listener) {
            super(v);
            mClickListener = listener;

            titleTV = v.findViewById(R.id.unit_cert_update_title_tv);
            sepIV = v.findViewById(R.id.unit_cert_update_sep_iv);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition is the row's laid-out position, used by the caller to find the
            // matching UnitCertUpdateInfo in the list.
            mClickListener.onItemClick(v, getLayoutPosition());
        }
    }
}
