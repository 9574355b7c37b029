/*
 * Shows a pull-to-refresh list of authorization requests that the user can approve or refuse.
 * Pull-to-refresh fetches the list and replaces what is shown. Load-more only stops the footer
 * animation and adds nothing. Approving sends the check at once with audit status 2. Refusing
 * first asks for a non-empty reason, then sends status 3. On success the item is updated in place
 * and only its row is redrawn.
 */
package com.garlator.hdbid.widget.msg;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.adapter.MsgAuthAdapter;
import com.garlator.hdbid.bean.response.MsgAuthListResponse;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.service.MsgService;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.util.Util;
import com.garlator.hdbid.widget.InputDialog;
import com.garlator.hdbid.widget.LoadDialog;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class MsgAuthView extends LinearLayout implements MsgAuthAdapter.OnMsgAuthItemClickListener {

    /**
     * This list is passed to the adapter; the code changes it in place and then notifies the
     * adapter.
     */
    private List<MsgAuthListResponse.MsgAuthData> mList;
    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;
    private MsgAuthAdapter mAdapter;

    /**
     * Non-null only while a certificate check request is pending.
     */
    protected LoadDialog mLoadDlg = null;

    public MsgAuthView(Context context) {
        super(context);
    }

    public MsgAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_msg_auth, this);
        initView();
        initData();
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.auth_msg_recycler_view);
        mRefreshLayout = findViewById(R.id.auth_msg_smart_refresh_layout);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(getContext()));
    }

    private void initData() {
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                Util.logDebug("OnRefresh");
                // Status 1 marks a refresh and 2 marks a load-more; getMsgAuthList branches on
                // this value.
                getMsgAuthList(1);
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                Util.logDebug("OnLoad");
                getMsgAuthList(2);
            }
        });

        mList = new ArrayList<>();
        mAdapter = new MsgAuthAdapter(mList);
        mAdapter.setOnMsgAuthItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);

        // Triggers the refresh listener, so the first list load happens as soon as the view is
        // built.
        mRefreshLayout.autoRefresh();
    }

    /**
     * The request takes no paging arguments, so a refresh replaces the list with whatever the
     * single call returns.
     */
    private void getMsgAuthList(Integer status) {
        MsgService.getMsgAuthList(new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                if(status == 1) {
                    // The header animation ends before the error check, so it stops even when the
                    // request fails.
                    mRefreshLayout.finishRefresh();

                    // On an error or null data, the shown list stays as it was.
                    if (ret != 0) {
                        T.showShort(msg);
                        return;
                    }

                    // Unchecked cast; the callback object is expected to be the list of items.
                    List<MsgAuthListResponse.MsgAuthData> data = (List<MsgAuthListResponse.MsgAuthData>)object;
                    if (data == null) {
                        return;
                    }

                    // Clearing before addAll makes a refresh replace the items instead of adding
                    // duplicates.
                    if (status == 1 && mList.size() != 0) {
                        mList.clear();
                    }

                    mList.addAll(data);
                    mAdapter.notifyDataSetChanged();
                    return;
                }

                // 加载更多时不追加数据
                mRefreshLayout.finishLoadMore();
            }
        });
    }

    @Override
    public void onItemClick(View view, int position, boolean isAgree) {
        // Approval goes straight to the check with an empty reason; refusal asks for a reason
        // first.
        if (isAgree) {
            unitCertCheck(view.getContext(), position, true, "");
        } else {
            refuseReason(view.getContext(), position);
        }

    }

    private void unitCertCheck(Context mContext, int position, boolean isAgree, String reason) {
        // The item is fetched before the request, and the callback updates this same object.
        MsgAuthListResponse.MsgAuthData msgData = mList.get(position);

        Integer logId = msgData.getLogId();
        String uniCreditCode = msgData.getUniCreditCode();
        // 2 means approve and 3 means refuse. The value is sent as a string and also picks the
        // success toast.
        int auditStatus = isAgree ? 2 : 3;
        // A new dialog is created only when none is showing, so a second tap while a check is
        // pending does not stack dialogs.
        if (mLoadDlg == null) {
            mLoadDlg = new LoadDialog(mContext, R.style.CustomDialog);
            mLoadDlg.show();
        }
        UnitService.unitUserCertCheck(logId, uniCreditCode, String.valueOf(auditStatus), reason, new BaseCallBack() {
            @Override
            public void onResult(Integer ret, String msg) {
                // The dialog is dismissed before ret is checked, so it closes on failure as well.
                if (mLoadDlg != null) {
                    mLoadDlg.dismiss();
                    mLoadDlg = null;
                }

                if (ret != 0) {
                    T.showShort(msg);
                    return;
                }

                if (2 == auditStatus) {
                    T.showShort("审核通过");
                } else {
                    T.showShort("审核拒绝");
                }

                // Updates the item locally to match the new state without reloading the whole
                // list.
                msgData.setReason(reason);
                msgData.setAuditStatus(auditStatus);
                mAdapter.notifyItemChanged(position);

            }
        });
    }

    private void refuseReason(Context mContext, int position) {
        InputDialog inputDialog = new InputDialog(mContext).builder();
        inputDialog.setTitle("拒绝原因")
                .setInputType(false)
                .setHint("请简洁说明拒绝原因")
                .setPositiveButton(mContext.getString(R.string.app_ok), (v) -> {
                    String reason = inputDialog.getText();
                    // An empty reason shows a toast and opens a fresh dialog for the same
                    // position. This repeats until a reason is entered or the user cancels.
                    if (TextUtils.isEmpty(reason)) {
                        T.showShort(mContext, "请填写拒绝原因");
                        refuseReason(mContext, position);
                    } else {
                        unitCertCheck(mContext, position, false, reason);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.app_cancel), (v) -> {
                }).show();
    }
}
