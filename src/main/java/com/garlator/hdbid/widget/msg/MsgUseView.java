/*
 * Shows a paged list of usage log messages with pull-to-refresh and load-more. Refresh resets to
 * page 1 with a zero total and the first-load flag set. Load-more asks for the current page with
 * the last reported total. After each successful response, the view stores the server's total,
 * moves to the next page and appends the logs, clearing them first on a refresh. Building the view
 * loads nothing; callers load data through refreshData. Tapping an item opens the detail screen
 * for its log id.
 */
package com.garlator.hdbid.widget.msg;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.msg.MsgDetailActivity;
import com.garlator.hdbid.adapter.MsgItemAdapter;
import com.garlator.hdbid.bean.MsgItemBean;
import com.garlator.hdbid.bean.response.MsgListResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.interfaces.OnItemClickListener;
import com.garlator.hdbid.service.MsgService;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.util.Util;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class MsgUseView extends LinearLayout implements OnItemClickListener {
    private List<MsgItemBean> mList;
    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;
    private MsgItemAdapter mAdapter;

    /**
     * The next page to request. It is 1 after a refresh and goes up by one after each successful
     * response.
     */
    private Integer mPageNum;
    /**
     * Total count reported by the server, passed back with each later request.
     */
    private Integer mTotalNum;
    /**
     * This field and the two below are the request filters. This class only sets them once: empty
     * begin and end times and log type "0".
     */
    private String mBeginTime;
    private String mEndTime;
    private String mLogType;

    public MsgUseView(Context context) {
        super(context);
    }

    public MsgUseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_msg_use, this);
        initView();
        initData();
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.use_msg_recycler_view);
        mRefreshLayout = findViewById(R.id.use_msg_smart_refresh_layout);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(getContext()));
    }

    private void initData() {
        mPageNum = 1;
        mTotalNum = 0;
        mBeginTime = "";
        mEndTime = "";
        mLogType = "0";

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                Util.logDebug("OnRefresh");
                // A refresh starts from page 1 with a zero total and passes true as the first-load
                // flag.
                mPageNum = 1;
                mTotalNum = 0;
                getMsgList(mPageNum, mTotalNum, true, mBeginTime, mEndTime, mLogType, 1);
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                Util.logDebug("OnLoad");
                // Load-more reuses the current page and total and passes false as the first-load
                // flag.
                getMsgList(mPageNum, mTotalNum, false, mBeginTime, mEndTime, mLogType, 2);
            }
        });

        mList = new ArrayList<>();
        mAdapter = new MsgItemAdapter(mList);
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);

    }

    /**
     * Status 1 (refresh) or 2 (load-more) decides which animation ends and whether the list is
     * cleared before appending.
     */
    private void getMsgList(Integer pageNum, Integer totalNum, Boolean isFirst, String beginTime, String endTime, String action, Integer status) {
        MsgService.getMsgList(pageNum, totalNum, isFirst, beginTime, endTime, action, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                if(status == 1) {
                    // The animation ends before the error check, so the indicator stops even when
                    // the request fails.
                    mRefreshLayout.finishRefresh();
                } else {
                    mRefreshLayout.finishLoadMore();
                }

                // On an error the page number is not advanced, so the next load-more asks for the
                // same page again.
                if (ret != 0) {
                    T.showShort(msg);
                    return;
                }

                MsgListResponse.MsgData data = (MsgListResponse.MsgData)object;
                if (data == null) {
                    return;
                }

                if (status == 1 && mList.size() != 0) {
                    mList.clear();
                }

                mTotalNum = data.getTotalNum();
                // Example: a refresh requests page 1 and success sets mPageNum to 2; the next
                // load-more requests page 2 and then sets it to 3.
                mPageNum++;

                mList.addAll(data.getLogs());
                mAdapter.notifyDataSetChanged();

            }
        });
    }

    public void refreshData() {
        // Goes through the refresh listener, so the page and total are reset before the request.
        mRefreshLayout.autoRefresh();
    }

    @Override
    public void onItemClick(View view, int position) {
        MsgItemBean item = mList.get(position);
        Intent intent = new Intent(getContext(), MsgDetailActivity.class);
        // The log id is sent as a string extra named "logId".
        intent.putExtra("logId", String.valueOf(item.getLogId()));
        getContext().startActivity(intent);
    }
}
