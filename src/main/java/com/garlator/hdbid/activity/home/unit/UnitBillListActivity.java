/*
 * Lists the invoices of the unit named by the unitCode extra and opens the one tapped.
 * initializeData binds the adapter to mList first, then asks UnitService for the list. A rotating
 * loading icon shows until the callback either fills mList or shows a tip. On a tap, the item's
 * invoice data goes into AppMgr and its order number, order id and email go into the intent.
 * UnitBillDetailActivity reads both the AppMgr data and the intent extras.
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
import com.garlator.hdbid.adapter.UnitBillItemAdapter;
import com.garlator.hdbid.bean.response.UnitBillResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.interfaces.OnItemClickListener;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.util.T;

import java.util.ArrayList;
import java.util.List;

public class UnitBillListActivity extends BaseActivity implements OnItemClickListener {

    private RecyclerView mRecyclerView;
    private UnitBillItemAdapter mAdapter;
    /**
     * The adapter holds this same list instance, so rows appear only through addAll followed by
     * notifyDataSetChanged.
     */
    private List<UnitBillResponse.BillData> mList;
    private ImageView mLoadingIV;
    private TextView mTipTV;
    private String mUnitCode;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_unit_bill_list);
    }

    @Override
    protected void initializeViews() {
        showTitle("发票管理");

        mLoadingIV = findViewById(R.id.unit_bill_loading_iv);
        mTipTV = findViewById(R.id.unit_bill_tip_iv);
        mRecyclerView = findViewById(R.id.unit_bill_rv);
    }

    @Override
    protected void initializeData() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(manager);
        mList = new ArrayList<>();
        mAdapter = new UnitBillItemAdapter(mList);
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);

        mUnitCode = getIntent().getStringExtra("unitCode");
        getUnitBillList(mUnitCode);
    }

    private void getUnitBillList(String code) {
        Animation loadAnim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        mLoadingIV.startAnimation(loadAnim);
        mLoadingIV.setVisibility(View.VISIBLE);

        UnitService.getUnitBillList(code, new BaseValueCallBack() {
            @Override
            public void onResult(Integer result, String message, Object response) {
                // The spinner is stopped before any branch so it also disappears on errors and
                // empty results.
                mLoadingIV.clearAnimation();
                mLoadingIV.setVisibility(View.GONE);

                // A non-zero result puts the server message into the tip text and leaves the list
                // hidden.
                if (result != 0) {
                    mTipTV.setText(message);
                    mTipTV.setVisibility(View.VISIBLE);
                    return;
                }

                List<UnitBillResponse.BillData> list = (List<UnitBillResponse.BillData>)response;
                // A null list closes the screen, while an empty list keeps it open and shows the
                // tip with its layout text.
                if (list == null) {
                    T.showShort("服务返回数据为空");
                    finish();
                    return;
                }
                if (list.size() == 0) {
                    mTipTV.setVisibility(View.VISIBLE);
                } else {
                    mList.addAll(list);
                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        UnitBillResponse.BillData data = mList.get(position);
        // The invoice content travels through the AppMgr singleton rather than the intent; the
        // detail screen closes itself if this is null or empty.
        AppMgr.getInstance().setBillData(data.getInvoice());

        Intent intent = new Intent(UnitBillListActivity.this, UnitBillDetailActivity.class);
        intent.putExtra("billNo", data.getOrderNo());
        intent.putExtra("orderId", data.getOrderId());
        intent.putExtra("unitCode", mUnitCode);
        // A null email becomes "" so the detail screen's dialog is prefilled with an empty field.
        intent.putExtra("email", data.getEmail() == null ? "" : data.getEmail());
        startActivity(intent);
    }

}
