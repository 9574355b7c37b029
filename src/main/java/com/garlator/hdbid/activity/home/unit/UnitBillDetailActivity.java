/*
 * Shows one invoice as a PDF and lets the user have it emailed. The invoice arrives as a Base64
 * string held in AppMgr, which the list screen sets before starting this activity. initializeData
 * decodes that string, writes it to a file named after the billNo extra, and loads the file into
 * the PDF view. The title bar button opens an input dialog prefilled with the email extra. A
 * non-empty address goes to UnitService together with the unitCode and orderId extras.
 */
package com.garlator.hdbid.activity.home.unit;

import android.text.TextUtils;
import android.util.Base64;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.util.FileUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.util.Util;
import com.garlator.hdbid.widget.InputDialog;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;

public class UnitBillDetailActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {

    private PDFView mPDFView;
    /**
     * mEmail only prefills the dialog; mUnitCode and mOrderId identify the invoice in the send
     * request.
     */
    private String mEmail, mUnitCode, mOrderId;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_unit_bill_detail);
    }

    @Override
    protected void initializeViews() {
        showTitle("发票信息");

        mPDFView = findViewById(R.id.bill_pdf_view);
        getRightBtn("发票下载").setOnClickListener(v -> sendBillToEmail());
    }

    @Override
    protected void initializeData() {
        mUnitCode = getIntent().getStringExtra("unitCode");
        mOrderId = getIntent().getStringExtra("orderId");
        mEmail = getIntent().getStringExtra("email");

        String data = AppMgr.getInstance().getBillData();
        // With no invoice data the screen closes; the return keeps the decode and file write below
        // from running.
        if (data == null || data.length() == 0) {
            T.showShort("发票信息为空");
            finishActivity();
            return;
        }

        String orderNo = getIntent().getStringExtra("billNo");
        // The bytes are decoded with NO_WRAP, meaning the string is read without expecting line
        // breaks.
        byte[] decData = Base64.decode(data, Base64.NO_WRAP);
        FileUtil.writeData(this, orderNo + ".pdf", decData);
        // The path is rebuilt from getFilesDir() and the same name given to writeData, for example
        // billNo "A1" gives <filesDir>/A1.pdf. A missing billNo makes both names "null.pdf".
        String filePath = getFilesDir().getAbsolutePath() + "/" + orderNo + ".pdf";
        Util.logDebug("filePath: " + filePath);

        File file = new File(filePath);
        try {
            // Swipe is off and the view starts at page 0 with 10 between pages. An exception
            // thrown here is only printed, so the view stays empty.
            mPDFView.fromFile(file)
                    .defaultPage(0)
                    .onPageChange(this)
                    .enableSwipe(false)
                    .enableAnnotationRendering(true)
                    .onLoad(this)
                    .scrollHandle(new DefaultScrollHandle(this))
                    .spacing(10)
                    .onPageError(this)
                    .load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void onPageError(int page, Throwable t) {

    }

    private void sendBillToEmail() {
        InputDialog dialog = new InputDialog(UnitBillDetailActivity.this).builder();
        dialog.setTitle("电子发票接收邮箱")
                .setInputType(false)
                .setHint("请输入接收邮箱")
                .setInputText(mEmail)
                .setPositiveButton(getString(R.string.app_ok), v -> {
                    String email = dialog.getText();
                    // An empty entry only shows the prompt toast; nothing is sent.
                    if (TextUtils.isEmpty(email)) {
                        T.showShort("请输入接收邮箱");
                    } else {
                        sendBillToEmailRequest(email);
                    }
                })
                .setNegativeButton(getString(R.string.app_cancel), v -> {
                })
                .show();
    }

    private void sendBillToEmailRequest(String email) {
        startLoading();
        UnitService.sendUnitBillToEmail(mUnitCode, mOrderId, email, new BaseCallBack() {
            @Override
            public void onResult(Integer result, String message) {
                stopLoading();
                // Result 0 means success; any other code shows the server's message instead of the
                // confirmation.
                if (result != 0) {
                    T.showShort(message);
                    return;
                }
                T.showShort("发票已发送到" + email + "邮箱");
            }
        });
    }
}
