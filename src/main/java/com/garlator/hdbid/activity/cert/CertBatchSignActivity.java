/*
 * Fetches a batch of items to sign for a scanned QR code id, asks once for the certificate PIN,
 * then signs the items one at a time with CertUtil.certSign. certBatchSign signs the item at
 * mOffset, and its callback moves mOffset forward and calls certBatchSign again, so each item
 * starts only after the previous one has finished. Failures are gathered in mBatchErrList and
 * shown together at the end; with none, the screen simply closes. mSigning and onDestroy decide
 * who clears the sign unit info in AppMgr.
 */
package com.garlator.hdbid.activity.cert;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.QrcodeDataBean;
import com.garlator.hdbid.bean.response.BatchQrcodeDataResponse;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.service.CertService;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.CertUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.BatchSignFailDialog;
import com.garlator.hdbid.widget.PinDialog;
import com.garlator.hdbid.widget.PinView;

import java.util.ArrayList;
import java.util.List;

public class CertBatchSignActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mSignLL;
    private Button mSignBtn;

    private String mCertPin;
    /**
     * Index of the next item to sign; 0 also marks the start of a batch, when loading begins and
     * the shared header fields are copied.
     */
    private int mOffset;
    private BatchQrcodeDataResponse.Data mBatchQrcodeData;
    /**
     * Reused for every item: header fields are set once at offset 0, and the per-item fields are
     * overwritten before each sign.
     */
    private QrcodeDataBean mQrcodeData;
    private List<String> mBatchErrList;
    /**
     * True while a certSign call is outstanding; onDestroy reads it to leave the cleanup to that
     * call's callback.
     */
    private boolean mSigning;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_cert_batch_sign);
    }

    @Override
    protected void initializeViews() {
        showTitle("扫码批量签名");

        mSignLL = findViewById(R.id.cert_batch_sign_ll);
        mSignBtn = findViewById(R.id.cert_batch_sign_btn);

        mSignBtn.setOnClickListener(this);
    }

    @Override
    protected void initializeData() {
        Intent intent = getIntent();
        String qrcodeId = intent.getStringExtra("qrcodeId");
        // A missing or empty id closes the screen before any request is made.
        if (qrcodeId == null || qrcodeId.isEmpty()) {
            T.showShort("扫码标识为空");
            finish();
            return;
        }

        mOffset = 0;
        mQrcodeData = new QrcodeDataBean();
        mBatchErrList = new ArrayList<>();
        CertService.getBatchQrcodeData(qrcodeId, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                if (ret != 0) {
                    T.showShort(msg);
                    finishActivity();
                    return;
                }

                mBatchQrcodeData = (BatchQrcodeDataResponse.Data) object;
                if (mBatchQrcodeData == null) {
                    T.showShort("服务返回数据为空");
                    finishActivity();
                    return;
                }

                // The batch must hold at least one item, otherwise there is nothing to sign and
                // the screen closes.
                if (mBatchQrcodeData.getData() == null || mBatchQrcodeData.getData().size() == 0) {
                    T.showShort("服务返回数据为空");
                    finishActivity();
                    return;
                }

                // A batch whose type is "2" is refused here.
                if (mBatchQrcodeData.getType().equals("2")) {
                    T.showShort("批量签名类型错误");
                    finishActivity();
                    return;
                }

                mSignLL.setVisibility(View.VISIBLE);
                // The PIN prompt opens as soon as the data arrives; the sign button now shown lets
                // the user reopen it after cancelling.
                certSignVerifyPin();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (ButtonUtil.isFastDoubleClick(view.getId())) {
            return;
        }

        certSignVerifyPin();
    }

    private void certSignVerifyPin() {
        PinDialog pinDialog = new PinDialog(this);
        pinDialog.showPinDlg("验证证书密码", new PinView.OnResultCallBack() {
            @Override
            public void onResult(Integer result, String pin) {
                // Only an OK result starts signing; cancel shows a toast, and any other result is
                // ignored.
                if (result == PinView.PIN_RESULT_OK) {
                    // The PIN is kept as mCertPin and passed to every
                    // certSign call in the batch.
                    mCertPin = pin;
                    certBatchSign();
                } else if (result == PinView.PIN_RESULT_CANCEL) {
                    T.showShort("取消输入密码");
                }
            }
        });
    }

    private void certBatchSign() {
        // Loading starts only for the first item and stops only at the end, so one spinner covers
        // the whole batch.
        if (mOffset == 0) {
            startLoading();

            mQrcodeData.setType(mBatchQrcodeData.getType());
            mQrcodeData.setAppId(mBatchQrcodeData.getAppId());
            mQrcodeData.setAction(mBatchQrcodeData.getAction());
            mQrcodeData.setMode(mBatchQrcodeData.getMode());
            mQrcodeData.setUrl(mBatchQrcodeData.getUrl());
        }

        // Reached once every item has been tried: with 3 items, offsets 0, 1 and 2 sign and the
        // call at offset 3 lands here.
        if (mOffset >= mBatchQrcodeData.getData().size()) {
            stopLoading();
            T.showShort("批量签名完成");
            // 批量签名失败详情
            if (mBatchErrList.size() == 0) {
                finishActivity();
            } else {
                // Puts each failure on its own line for the dialog.
                String message = "";
                for (String item : mBatchErrList) {
                    message += item + "\n";
                }
                BatchSignFailDialog dialog = new BatchSignFailDialog(CertBatchSignActivity.this, message, new BatchSignFailDialog.BatchSignCallBack() {
                    @Override
                    public void onResult() {
                        finishActivity();
                    }
                });
                dialog.show();
            }
            return;
        }

        // The callback captures this item so its bizSn can be recorded if the sign fails.
        BatchQrcodeDataResponse.BatchData data = mBatchQrcodeData.getData().get(mOffset);
        mQrcodeData.setBizSn(data.getBizSn());
        mQrcodeData.setMsg(data.getMsg());
        mQrcodeData.setMsgWrapper(data.getMsgWrapper());
        // The credit code is read from AppMgr again for every item rather than cached for the
        // batch.
        String creditCode = AppMgr.getInstance().getSignUnitInfo().getUniCreditCode();
        mSigning = true;
        CertUtil.certSign(mCertPin, mQrcodeData, creditCode, new BaseCallBack() {
            @Override
            public void onResult(Integer ret, String msg) {
                mSigning = false;
                // Once the screen is gone no further item is signed, and the sign unit info that
                // onDestroy left for this item is cleared here.
                if (isDestroyed()) {
                    AppMgr.getInstance().setSignUnitInfo(null);
                    return;
                }
                // A failed item is recorded with its bizSn and message, and the batch carries on
                // instead of stopping.
                if (ret != 0) {
                    mBatchErrList.add("流水号:" + data.getBizSn() + "  错误描述:" + msg);
                }
                mOffset = mOffset + 1;
                certBatchSign();
            }
        });
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The sign unit info read for each item is cleared when this screen is destroyed; while an
        // item is still signing, its callback clears it instead.
        if (!mSigning) {
            AppMgr.getInstance().setSignUnitInfo(null);
        }
    }
}
