/*
 * Lists an enterprise's users with name, phone and a review button. Taps on the row, the review
 * button or the remove button are reported through this adapter's own three-argument
 * OnClickListener. Each holder maps the clicked view's id to a type code and passes it on with the
 * layout position. Holders capture the listener when they are created, so it has to be set before
 * rows are created.
 */
package com.garlator.hdbid.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.bean.response.UnitUserListResponse;
import com.garlator.hdbid.util.Util;

import java.util.List;

public class UnitUserItemAdapter extends RecyclerView.Adapter{

    /**
     * Type codes passed to OnClickListener.onClick; they are private, so callers compare against
     * the values 0, 1 and 2 directly.
     */
    private static final int type_item = 0;
    private static final int type_check = 1;
    private static final int type_remove = 2;

    private List<UnitUserListResponse.UnitUserInfo> mList;
    private OnClickListener mListener;

    public UnitUserItemAdapter(List<UnitUserListResponse.UnitUserInfo> list){
        this.mList = list;
    }

    public void setOnClickListener(OnClickListener listener){
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_unit_user_item, parent, false);
        return new UnitUserItemViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UnitUserListResponse.UnitUserInfo info = mList.get(position);

        UnitUserItemViewHolder vh = (UnitUserItemViewHolder) holder;
        vh.nameTV.setText(info.getUserName());
        // The phone passes through Util.phoneStar before it is displayed.
        vh.phoneTV.setText(Util.phoneStar(info.getPhone()));
        // audit status 1: the user is waiting for review
        if(info.getAuditStatus() == 1){
            // Visibility is set on both branches because recycled holders would otherwise keep the
            // previous row's state.
            vh.checkBtn.setVisibility(View.VISIBLE);
        }else{
            vh.checkBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    public class UnitUserItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private OnClickListener mClickListener;
        public TextView nameTV;
        public TextView phoneTV;
        public Button checkBtn;

        public UnitUserItemViewHolder(View itemView, OnClickListener listener) {
            super(itemView);
            this.mClickListener = listener;
            this.nameTV = itemView.findViewById(R.id.unit_user_item_name_tv);
            this.phoneTV = itemView.findViewById(R.id.unit_user_item_phone_tv);
            this.checkBtn = itemView.findViewById(R.id.unit_user_item_check_btn);
            this.checkBtn.setOnClickListener(this);
            // The remove button is looked up only to wire its click; bind never changes its
            // visibility.
            itemView.findViewById(R.id.unit_user_item_remove_btn).setOnClickListener(this);
            // Clicks on either button are taken by that button, so this listener fires only for
            // taps elsewhere on the row.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The check button gives type 1, the remove button type 2, and any other view, meaning
            // the row itself, type 0.
            if(v.getId() == R.id.unit_user_item_check_btn){
                this.mClickListener.onClick(v, getLayoutPosition() ,type_check);
            }else if(v.getId() == R.id.unit_user_item_remove_btn){
                this.mClickListener.onClick(v, getLayoutPosition() ,type_remove);
            }else {
                this.mClickListener.onClick(v, getLayoutPosition() ,type_item);
            }
        }
    }

    /**
     * The screen that owns the list implements this; type is one of the three codes above.
     */
    public interface OnClickListener{
        void onClick(View v, int position, int type);
    }
}
