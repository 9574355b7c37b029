/*
 * Shows the employees of one unit in a RecyclerView and opens a per-employee screen from each row
 * click. The unit name is read in initializeData and the unit code in onResume, both from the
 * launching intent. Each onResume reloads the list through UnitService, so coming back from a
 * detail or removal screen refreshes it. Results land in mList, which row clicks index by
 * position. A spinning image shows until the reply arrives, and a tip text covers a failure or an
 * empty list.
 */
package com.garlator.hdbid.activity.home.unit;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.cert.CertCheckActivity;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.adapter.UnitUserItemAdapter;
import com.garlator.hdbid.bean.response.UnitUserListResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.T;

import java.util.ArrayList;
import java.util.List;

public class UnitUserListActivity extends BaseActivity implements UnitUserItemAdapter.OnClickListener {
    /**
     * Taken from the intent on the first onResume and kept afterwards; it is forwarded to every
     * screen opened from a row.
     */
    private String mUnitCode;
    private String mUnitName;
    private List<UnitUserListResponse.UnitUserInfo> mList;
    private RecyclerView mRecyclerView;
    private UnitUserItemAdapter mAdapter;
    private TextView mTipTV;
    private ImageView mLoadingIV;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_unit_user_list);
    }

    @Override
    protected void initializeViews() {
        showTitle("员工列表");
        mLoadingIV = findViewById(R.id.unit_user_loading_iv);
        mTipTV = findViewById(R.id.unit_user_tip_iv);
        mRecyclerView = findViewById(R.id.unit_user_rv);
    }

    @Override
    protected void initializeData() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mList = new ArrayList<>();
        mAdapter = new UnitUserItemAdapter(mList);
        mAdapter.setOnClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // Only passed on to CertCheckActivity when a row's second action is chosen.
        mUnitName = getIntent().getStringExtra("unitName");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The intent is read only while no code is held, so later resumes reuse the stored value.
        if (mUnitCode == null || mUnitCode.length() == 0) {
            mUnitCode = getIntent().getStringExtra("unitCode");
        }
        getUnitUserList(mUnitCode);
    }

    private void getUnitUserList(String unitCode) {
        // The rotation is started here and cleared at the top of the callback, whatever the
        // outcome.
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        mLoadingIV.startAnimation(rotate);
        mLoadingIV.setVisibility(View.VISIBLE);
        UnitService.getUnitUserList(unitCode, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                mLoadingIV.clearAnimation();
                mLoadingIV.setVisibility(View.GONE);
                // A non-zero ret is a failure; its message goes into the tip text rather than a
                // toast, and the rows are left as they were.
                if (ret != 0) {
                    mTipTV.setText(msg);
                    mTipTV.setVisibility(View.VISIBLE);
                } else {
                    List<UnitUserListResponse.UnitUserInfo> list = (List<UnitUserListResponse.UnitUserInfo>) object;
                    // A null list on success closes the screen after a toast, unlike an empty
                    // list, which keeps the screen with the tip shown.
                    if (list == null) {
                        T.showShort("服务返回数据为空");
                        finish();
                        return;
                    }
                    if (list.size() == 0) {
                        mTipTV.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                        return;
                    }
                    // The existing list is refilled rather than replaced, then the adapter is
                    // notified, so positions passed to onClick match mList.
                    mList.clear();
                    mList.addAll(list);
                    mAdapter.notifyDataSetChanged();
                    mTipTV.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View view, int position, int id) {
        if (ButtonUtil.isFastDoubleClick(view.getId())) {
            return;
        }
        // position comes from the adapter and indexes mList directly.
        UnitUserListResponse.UnitUserInfo info = mList.get(position);
        // id 0 opens the employee's details, 1 opens the certificate check with the log id, user
        // name and apply reason, and any other value opens the removal screen.
        if (id == 0) {
            Intent intent = new Intent(this, UnitUserDetailActivity.class);
            intent.putExtra("unitUserId", info.getEuId());
            intent.putExtra("unitCode", mUnitCode);
            startActivity(intent);
        } else if (id == 1) {
            Intent intent = new Intent(this, CertCheckActivity.class);
            intent.putExtra("logId", info.getLogId());
            intent.putExtra("unitCode", mUnitCode);
            intent.putExtra("userName", info.getUserName());
            intent.putExtra("unitName", mUnitName);
            intent.putExtra("reason",info.getApplyReason());
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, UnitUserRemoveActivity.class);
            intent.putExtra("unitUserId", info.getEuId());
            intent.putExtra("unitCode", mUnitCode);
            startActivity(intent);
        }
    }
}
