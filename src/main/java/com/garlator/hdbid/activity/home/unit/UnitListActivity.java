/*
 * Lists the user's units and reloads them from UnitMgr on every onResume, so changes made on
 * screens opened from here appear on return. Tapping a unit opens UnitMgrActivity or
 * UnitJoinActivity, depending on the user's role and the unit's statuses. The add icon opens
 * UnitJoinActivity in its generic join-or-create mode.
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
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.adapter.UnitItemAdapter;
import com.garlator.hdbid.bean.UnitInfo;
import com.garlator.hdbid.interfaces.OnItemClickListener;
import com.garlator.hdbid.model.UnitMgr;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.T;

import java.util.ArrayList;
import java.util.List;

public class UnitListActivity extends BaseActivity implements OnItemClickListener {
    private RecyclerView mRecyclerView;
    private TextView mTipTV;
    private ImageView mLoadingIV;

    /**
     * This is the same list instance given to the adapter. It must be changed in place, then
     * notified, and never reassigned.
     */
    private List<UnitInfo> mList;
    private UnitItemAdapter mAdapter;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_unit_list);
    }

    @Override
    protected void initializeViews() {
        showTitle("我的单位");
        mLoadingIV = findViewById(R.id.home_unit_loading_iv);
        mTipTV = findViewById(R.id.home_unit_tip_iv);
        mRecyclerView = findViewById(R.id.home_unit_list_rv);

        getRightIV(R.mipmap.ico_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ButtonUtil.isFastDoubleClick(v.getId())) {
                    return;
                }

                Intent intent = new Intent(UnitListActivity.this, UnitJoinActivity.class);
                // userType 0 makes UnitJoinActivity show the combined "join or create" title and
                // button.
                intent.putExtra("userType", 0);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initializeData() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // The list callback in getUnitList uses mList and mAdapter, so this setup must happen
        // before the first onResume.
        mList = new ArrayList<>();
        mAdapter = new UnitItemAdapter(mList);
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getUnitList();
    }

    /**
     * Shows a spinning loader and hides the tip before the request. On failure, the message goes
     * into the tip view and the current rows stay as they were. On success the rows are replaced.
     * An empty result shows an empty list with the tip still hidden.
     */
    private void getUnitList() {
        Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        mLoadingIV.startAnimation(rotateAnim);
        mLoadingIV.setVisibility(View.VISIBLE);

        mTipTV.setVisibility(View.GONE);

        UnitMgr unitMgr = UnitMgr.getInstance();
        unitMgr.getUnitList(new UnitMgr.UnitCallBack() {
            @Override
            public void onResult(Integer ret, String msg, List<UnitInfo> unitList) {
                mLoadingIV.clearAnimation();
                mLoadingIV.setVisibility(View.GONE);

                if (ret != 0) {
                    mTipTV.setText(msg);
                    mTipTV.setVisibility(View.VISIBLE);
                    return;
                }

                mList.clear();
                mList.addAll(unitList);
                mAdapter.notifyDataSetChanged();
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void onItemClick(View view, int position) {
        UnitInfo unitInfo = mList.get(position);
        // A unit without an admin name is stopped before any routing, whatever its role or status.
        if(unitInfo.getAdminName() == null || unitInfo.getAdminName().length() == 0) {
            T.showShort("该企业下无管理员角色，请在示例平台同步管理员");
            return;
        }

        // userType 1 is the creator. activeStatus 2 and 4 both open UnitMgrActivity and differ
        // only in isUnitChange, which is false for 2 and true for 4. Status 3 shows the audit-wait
        // message.
        if (unitInfo.getUserType() == 1) {      // 创建者
            if(unitInfo.getActiveStatus() == 3) {
                T.showShort(this.getString(R.string.tip_wait_for_audit));
            } else if(unitInfo.getActiveStatus() == 2) {
                Intent intent = new Intent(this, UnitMgrActivity.class);
                intent.putExtra("userType", unitInfo.getUserType());
                intent.putExtra("unitName", unitInfo.getEntName());
                intent.putExtra("unitCode", unitInfo.getUniCreditCode());
                intent.putExtra("taxNo", unitInfo.getTaxNo());
                intent.putExtra("adminName", unitInfo.getAdminName());
                intent.putExtra("isUnitChange", false);
                startActivity(intent);
            } else if(unitInfo.getActiveStatus() == 1) {        // 未创建
                // unitCode and unitLicense are passed so the join screen can reject codes for
                // another enterprise and prefill the forgot-code screen.
                Intent intent = new Intent(this, UnitJoinActivity.class);
                intent.putExtra("userType", unitInfo.getUserType());
                intent.putExtra("unitCode", unitInfo.getUniCreditCode());
                intent.putExtra("unitLicense", unitInfo.getBusLicenseCode());
                startActivity(intent);
            } else if(unitInfo.getActiveStatus() == 4) {
                Intent intent = new Intent(this, UnitMgrActivity.class);
                intent.putExtra("userType", unitInfo.getUserType());
                intent.putExtra("unitName", unitInfo.getEntName());
                intent.putExtra("unitCode", unitInfo.getUniCreditCode());
                intent.putExtra("taxNo", unitInfo.getTaxNo());
                intent.putExtra("adminName", unitInfo.getAdminName());
                intent.putExtra("isUnitChange", true);
                startActivity(intent);
            } else {
                T.showShort("未知状态[" + unitInfo.getActiveStatus() +"]");
            }
        } else { // 加入者
            if(unitInfo.getAddStatus() == 1) {  // 未加入
                Intent intent = new Intent(this, UnitJoinActivity.class);
                intent.putExtra("userType", unitInfo.getUserType());
                intent.putExtra("unitCode", unitInfo.getUniCreditCode());
                intent.putExtra("unitLicense", unitInfo.getBusLicenseCode());
                startActivity(intent);
            } else if(unitInfo.getAddStatus() == 2) {   // 已加入
                Intent intent = new Intent(this, UnitMgrActivity.class);
                intent.putExtra("userType", unitInfo.getUserType());
                intent.putExtra("unitName", unitInfo.getEntName());
                intent.putExtra("unitCode", unitInfo.getUniCreditCode());
                intent.putExtra("taxNo", unitInfo.getTaxNo());
                intent.putExtra("adminName", unitInfo.getAdminName());
                if(unitInfo.getActiveStatus() == 4) {
                    intent.putExtra("isUnitChange", true);
                } else {
                    intent.putExtra("isUnitChange", false);
                }
                startActivity(intent);
            } else {
                T.showShort("未知状态[" + unitInfo.getAddStatus() +"]");
            }

        }

    }
}
