/*
 * Shows enterprises in a RecyclerView, one row per UnitInfo, with the enterprise name and a status
 * line. The status text, its visibility and the row background come from the admin name, the user
 * type and the active or join status. The adapter reads the caller's list directly, so the caller
 * changes that list and notifies the adapter. Taps go through the listener each view holder
 * receives when it is built, along with the row's layout position.
 */
package com.garlator.hdbid.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.bean.UnitInfo;
import com.garlator.hdbid.interfaces.OnItemClickListener;

import java.util.List;

public class UnitItemAdapter extends RecyclerView.Adapter{

    /**
     * The same list object the constructor received, not a copy, read again on every bind and
     * count.
     */
    private List<UnitInfo> mList;
    /**
     * Each holder captures this at creation, so it must be set before rows are first created;
     * holders built earlier keep the listener they were given.
     */
    private OnItemClickListener mListener;

    public UnitItemAdapter(List<UnitInfo> list){
        this.mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_unit_item, parent, false);
        return new UnitItemViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UnitInfo info = mList.get(position);

        UnitItemViewHolder vh = (UnitItemViewHolder) holder;
        vh.nameTV.setText(info.getEntName());
        // getAdminName turns null into "", so a missing name and an empty name both land here and
        // gray the row whatever the status.
        if(info.getAdminName() == null || info.getAdminName().length() == 0){
            vh.checkTV.setText("该企业下无管理员角色，请在示例平台同步管理员");
            vh.checkTV.setVisibility(View.VISIBLE);
            vh.itemRL.setBackgroundResource(R.drawable.gray_bg);
        }else {
            // getUserType maps null to 2, so a record without a user type gets the ordinary-user
            // statuses.
            if(info.getUserType() == 1){
                //管理员显示的状态
                if(info.getActiveStatus() == 3){
                    // Each branch sets text, visibility and background together because holders
                    // are recycled; skipping one would leave the previous row's state. A null
                    // active status reads as 1 through getActiveStatus.
                    vh.checkTV.setText("正在等待审核");
                    vh.checkTV.setVisibility(View.VISIBLE);
                    vh.itemRL.setBackgroundResource(R.drawable.gray_bg);
                }else if(info.getActiveStatus() == 2){
                    vh.checkTV.setText("已创建");
                    vh.checkTV.setVisibility(View.GONE);
                    vh.itemRL.setBackgroundResource(R.drawable.white_bg);
                }else if(info.getActiveStatus() == 1){
                    vh.checkTV.setText("待创建");
                    vh.checkTV.setVisibility(View.VISIBLE);
                    vh.itemRL.setBackgroundResource(R.drawable.gray_bg);
                }else if(info.getActiveStatus() == 4){
                    vh.checkTV.setText("企业信息变更");
                    vh.checkTV.setVisibility(View.VISIBLE);
                    vh.itemRL.setBackgroundResource(R.drawable.gray_bg);
                }else{
                    // Any other value, e.g. 5, shows the status line with that number in brackets
                    // on a gray row.
                    vh.checkTV.setText("未知状态[" + info.getActiveStatus() + "]");
                    vh.checkTV.setVisibility(View.VISIBLE);
                    vh.itemRL.setBackgroundResource(R.drawable.gray_bg);
                }
            }else{
                //普通用户显示的状态
                if(info.getAddStatus() == 1){
                    vh.checkTV.setText("待加入");
                    vh.checkTV.setVisibility(View.VISIBLE);
                    vh.itemRL.setBackgroundResource(R.drawable.gray_bg);
                }else if(info.getAddStatus() == 2){
                    // Once joined, status 4 still grays the row; any other active status shows a
                    // white row with the status line hidden.
                    if(info.getActiveStatus() == 4){
                        vh.checkTV.setText("企业信息变更");
                        vh.checkTV.setVisibility(View.VISIBLE);
                        vh.itemRL.setBackgroundResource(R.drawable.gray_bg);
                    }else {
                        vh.checkTV.setText("已加入");
                        vh.checkTV.setVisibility(View.GONE);
                        vh.itemRL.setBackgroundResource(R.drawable.white_bg);
                    }
                }else{
                    vh.checkTV.setText("未知状态[" + info.getAddStatus() + "]");
                    vh.checkTV.setVisibility(View.VISIBLE);
                    vh.itemRL.setBackgroundResource(R.drawable.gray_bg);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    /**
     * Holds the row's views, looked up once when the holder is built, and the listener it was
     * built with.
     */
    public class UnitItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private OnItemClickListener mClickListener;
        public RelativeLayout itemRL;
        public TextView nameTV;
        public TextView checkTV;

        public UnitItemViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.mClickListener = listener;
            this.itemRL = itemView.findViewById(R.id.unit_item_rl);
            this.checkTV = itemView.findViewById(R.id.unit_item_check_tv);
            this.nameTV = itemView.findViewById(R.id.unit_item_name_tv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The layout position is read at tap time, and it can differ from the adapter position
            // while updates are pending.
            this.mClickListener.onItemClick(v, getLayoutPosition());
        }
    }
}
