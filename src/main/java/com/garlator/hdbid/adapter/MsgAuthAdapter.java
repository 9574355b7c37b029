/*
 * Shows a list of authorization applications, one row per MsgAuthData, and turns the agree and
 * refuse buttons in each row into callbacks. onBindViewHolder fills four text fields, then uses
 * the item's userType and auditStatus to choose which of three areas show: the refusal area, the
 * action buttons and the status tip. Each holder keeps the listener that was set when the holder
 * was created, so setOnMsgAuthItemClickListener must be called before the list creates its rows. A
 * later call does not reach holders that already exist.
 */
package com.garlator.hdbid.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.bean.response.MsgAuthListResponse;
import com.garlator.hdbid.util.ButtonUtil;

import java.util.List;

public class MsgAuthAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, not copied. getItemCount reads its size on each call, and its indices are
     * the positions passed to onBindViewHolder and to the click callback, so the owner must notify
     * the adapter after changing it.
     */
    private List<MsgAuthListResponse.MsgAuthData> mList;

    private OnMsgAuthItemClickListener mListener;

    public MsgAuthAdapter(List<MsgAuthListResponse.MsgAuthData> list) {
        mList = list;
    }

    public void setOnMsgAuthItemClickListener(OnMsgAuthItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_msg_auth_item, parent, false);
        return new MsgAuthItemViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MsgAuthListResponse.MsgAuthData data = mList.get(position);

        // The cast holds because onCreateViewHolder only ever builds MsgAuthItemViewHolder.
        MsgAuthItemViewHolder itemViewHolder = (MsgAuthItemViewHolder) holder;
        itemViewHolder.userNameTV.setText(data.getEntUserName());
        itemViewHolder.unitNameTV.setText(data.getEntName());
        itemViewHolder.applyReasonTV.setText(data.getApplyReason());
        itemViewHolder.refuseReasonTV.setText(data.getReason());

        // userType为1时可对待审核项进行同意/拒绝操作，否则仅显示审核状态
        if (1 == data.getUserType()) {
            // With userType 1 a pending item shows only the buttons area, so the agree or refuse
            // choice can be made from the row.
            if (data.getAuditStatus() == 1) { // 待审核
                itemViewHolder.refuseLL.setVisibility(View.GONE);
                itemViewHolder.authRL.setVisibility(View.VISIBLE);
                itemViewHolder.authTipRL.setVisibility(View.GONE);
            } else if (data.getAuditStatus() == 2) {
                // 审核通过
                itemViewHolder.refuseLL.setVisibility(View.GONE);
                itemViewHolder.authRL.setVisibility(View.GONE);
                itemViewHolder.authTipRL.setVisibility(View.VISIBLE);
                itemViewHolder.authTipTV.setText("审核通过");
            } else if (data.getAuditStatus() == 3) {
                // 审核拒绝
                itemViewHolder.refuseLL.setVisibility(View.VISIBLE);
                itemViewHolder.authRL.setVisibility(View.GONE);
                itemViewHolder.authTipRL.setVisibility(View.VISIBLE);
                itemViewHolder.authTipTV.setText("审核拒绝");
            } else {
                // Any other status value for userType 1 shows the refusal area and hides both the
                // buttons and the tip.
                itemViewHolder.refuseLL.setVisibility(View.VISIBLE);
                itemViewHolder.authRL.setVisibility(View.GONE);
                itemViewHolder.authTipRL.setVisibility(View.GONE);
            }
        } else {
            // For any userType other than 1 the buttons never show and the tip area always does;
            // the branches below set only the tip text and the refusal area.
            itemViewHolder.authRL.setVisibility(View.GONE);
            itemViewHolder.authTipRL.setVisibility(View.VISIBLE);
            if (data.getAuditStatus() == 1) { // 待审核
                itemViewHolder.refuseLL.setVisibility(View.GONE);
                itemViewHolder.authTipTV.setText("待审核");
            } else if (data.getAuditStatus() == 2) {
                // 审核通过
                itemViewHolder.refuseLL.setVisibility(View.GONE);
                itemViewHolder.authTipTV.setText("审核通过");
            } else if (data.getAuditStatus() == 3) {
                // 审核拒绝
                itemViewHolder.refuseLL.setVisibility(View.VISIBLE);
                itemViewHolder.authTipTV.setText("审核拒绝");
            } else {
                itemViewHolder.refuseLL.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class MsgAuthItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnMsgAuthItemClickListener mClickListener;

        public TextView userNameTV;
        public TextView unitNameTV;
        public TextView applyReasonTV;
        public LinearLayout refuseLL;
        public TextView refuseReasonTV;

        public RelativeLayout authRL;
        public RelativeLayout authTipRL;
        public TextView authTipTV;

        public MsgAuthItemViewHolder(View v, OnMsgAuthItemClickListener listener) {
            super(v);
            mClickListener = listener;

            // The views are looked up once per holder and kept in public fields so
            // onBindViewHolder can fill them directly on every rebind.
            userNameTV = v.findViewById(R.id.msg_auth_item_user_name_tv);
            unitNameTV = v.findViewById(R.id.msg_auth_item_unit_name_tv);
            applyReasonTV = v.findViewById(R.id.msg_auth_item_apply_reason_tv);
            refuseLL = v.findViewById(R.id.msg_auth_item_refuse_ll);
            refuseReasonTV = v.findViewById(R.id.msg_auth_item_refuse_reason_tv);
            authRL = v.findViewById(R.id.msg_auth_item_auth_rl);
            authTipRL = v.findViewById(R.id.msg_auth_item_tip_rl);
            authTipTV = v.findViewById(R.id.msg_auth_item_auth_tip_tv);

            // Both buttons share this holder as their listener, and onClick tells them apart by
            // view id.
            v.findViewById(R.id.msg_auth_item_auth_agree_btn).setOnClickListener(this);
            v.findViewById(R.id.msg_auth_item_auth_refuse_btn).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A click is dropped before any callback when ButtonUtil.isFastDoubleClick reports
            // true for this button's id.
            if (ButtonUtil.isFastDoubleClick(view.getId())) {
                return;
            }

            if (view.getId() == R.id.msg_auth_item_auth_agree_btn) {
                // getLayoutPosition gives the row's position as last laid out. isAgree is true for
                // the agree button and false for the refuse button.
                mClickListener.onItemClick(view, getLayoutPosition(), true);
            } else if (view.getId() == R.id.msg_auth_item_auth_refuse_btn) {
                mClickListener.onItemClick(view, getLayoutPosition(), false);
            }
        }
    }

    /**
     * Receives the clicked button, the row position in the adapter's list, and true for agree or
     * false for refuse.
     */
    public interface OnMsgAuthItemClickListener {
        void onItemClick(View view, int position, boolean isAgree);
    }
}
