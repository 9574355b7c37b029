/*
 * Detail screen for one usage record, identified by the "logId" extra it is launched with. It
 * spins a loading image while MsgService fetches the record. The callback then hides the loader
 * and either fills five text views and reveals the scroll view, or shows the error message and
 * closes the screen.
 */
package com.garlator.hdbid.activity.msg;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.response.MsgDetailResponse;
import com.garlator.hdbid.interfaces.MsgDetailCallBack;
import com.garlator.hdbid.service.MsgService;
import com.garlator.hdbid.util.T;

public class MsgDetailActivity extends BaseActivity {

    private ScrollView mDetailSV;
    private ImageView mLoadingIV;
    private TextView mSignTypeTV;
    private TextView mAppNameTV;
    private TextView mSignTimeTV;
    private TextView mSignSrcTV;
    private TextView mSignMsgTV;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_msg_detail);
    }

    @Override
    protected void initializeViews() {
        showTitle("使用记录详情");
        mLoadingIV = (ImageView) findViewById(R.id.msg_detail_loading_iv);
        mDetailSV = (ScrollView) findViewById(R.id.msg_detail_sv);
        mSignTypeTV = (TextView) findViewById(R.id.msg_sign_type_tv);
        mAppNameTV = (TextView) findViewById(R.id.msg_app_name_tv);
        mSignTimeTV = (TextView) findViewById(R.id.msg_sign_time_tv);
        mSignSrcTV = (TextView) findViewById(R.id.msg_sign_src_tv);
        mSignMsgTV = (TextView) findViewById(R.id.msg_sign_msg_tv);
    }

    @Override
    protected void initializeData() {
        // The rotation is started and the image made visible before the request goes out, so the
        // loader appears for the whole wait.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        mLoadingIV.startAnimation(animation);
        mLoadingIV.setVisibility(View.VISIBLE);
        // A launch without the "logId" extra passes null to getMsgDetail.
        getMsgDetailInfo(getIntent().getStringExtra("logId"));
    }

    private void getMsgDetailInfo(String logId) {
        MsgService.getMsgDetail(logId, new MsgDetailCallBack() {
            @Override
            public void onResult(Integer ret, String msg, MsgDetailResponse.MsgDetailInfo info) {
                // The loader is stopped and hidden before branching, so it is removed on both
                // success and failure.
                mLoadingIV.clearAnimation();
                mLoadingIV.setVisibility(View.GONE);
                if (ret != 0) {
                    T.showShort(msg);
                    // On failure the activity closes instead of leaving an empty, hidden detail
                    // view on screen.
                    finish();
                    return;
                }
                mSignTypeTV.setText(info.getActionName());
                mAppNameTV.setText(info.getAppName());
                mSignTimeTV.setText(info.getTime());
                // mSignSrcTV receives getMsg() and mSignMsgTV receives getSummary(), so keep this
                // mapping in mind when changing the layout.
                mSignSrcTV.setText(info.getMsg());
                mSignMsgTV.setText(info.getSummary());
                // The scroll view is revealed only after every field has been set, so partial
                // content is never shown.
                mDetailSV.setVisibility(View.VISIBLE);
            }
        });
    }
}
