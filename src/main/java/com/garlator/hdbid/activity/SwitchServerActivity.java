/*
 * Shows a fixed list of server addresses and saves the one the user taps as the server URL through
 * SPMgr, then closes the screen. initializeData needs the RecyclerView that initializeViews looks
 * up, so it must run after it. The adapter and onItemClick share mList, so a tapped position maps
 * straight to an entry of that list.
 */
package com.garlator.hdbid.activity;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.adapter.SwitchServerAdapter;
import com.garlator.hdbid.interfaces.OnItemClickListener;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SwitchServerActivity extends BaseActivity implements OnItemClickListener {

    /**
     * Shared with the adapter: the order of entries here is both the order on screen and the index
     * onItemClick receives, so entries must be added before the adapter is built and never
     * reordered afterwards.
     */
    private List<String> mList;
    private SwitchServerAdapter mAdapter;
    private RecyclerView mRecyclerView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_switch_server);
    }

    @Override
    protected void initializeViews() {
        showTitle("选择访问地址");
        mRecyclerView = findViewById(R.id.switch_server_rv);
    }

    @Override
    protected void initializeData() {

        // A RecyclerView lays out nothing without a layout manager; this one stacks the addresses
        // vertically.
        LinearLayoutManager manager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(manager);

        mList = new ArrayList<>();
        Util.testModel();
        mList.add("https://www.tender-portal.example");
        mList.add("https://www.tender-portal-cn.example");
        mList.add("https://www.tender-portal-net.example");
        mList.add("https://www.tender-portal-alt.example");
        mList.add("https://www.tender-portal-netcn.example");
        mList.add("http://203.0.113.10");
        mList.add("http://172.22.101.35:8283");
        mList.add("http://172.22.51.78:8283");

        //设置适配器
        mAdapter = new SwitchServerAdapter(mList);
        //设置子条目点击事件
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(View view, int position) {

        // The chosen entry is saved and then read back for the log, and the screen closes, so a
        // single tap both applies the address and leaves.
        SPMgr.setServerUrl(mList.get(position));
        Util.logDebug("server url: " + SPMgr.getServerUrl());
        finishActivity();
    }
}
