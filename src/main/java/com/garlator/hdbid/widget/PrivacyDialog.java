/*
 * Non-cancelable dialog that shows the login privacy tip, with two phrases turned into styled
 * links, plus cancel and ok buttons that report the user's choice. onCreate sets the layout, hooks
 * both buttons to onClick, then calls init, which builds the spanned text and sizes the window.
 * Each link starts WebViewActivity on a bundled asset page. The buttons dismiss the dialog and
 * then call PrivacyDialogCallBack.onResult with false or true.
 */
package com.garlator.hdbid.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.WebViewActivity;

/**
 * describe: 隐私协议对话框
 */
public class PrivacyDialog extends Dialog implements View.OnClickListener {

    /**
     * Both buttons act only when this is non-null: they dismiss, then report false for cancel or
     * true for ok.
     */
    private PrivacyDialogCallBack mCallBack;

    private TextView mContent;

    public interface PrivacyDialogCallBack {
        void onResult(boolean isOk);
    }

    public PrivacyDialog(Context context, PrivacyDialogCallBack callBack) {
        super(context);
        mCallBack = callBack;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_privacy_dialog);
        mContent=findViewById(R.id.privacy_content_tv);
        findViewById(R.id.privacy_cancel_btn).setOnClickListener(this);
        findViewById(R.id.privacy_ok_btn).setOnClickListener(this);
        // Runs after setContentView and the view lookups, so mContent is already found when init
        // sets its text.
        init(getContext());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.privacy_cancel_btn:
                if (mCallBack != null) {
                    // Dismissal is requested before the callback runs, in both branches.
                    PrivacyDialog.this.dismiss();
                    mCallBack.onResult(false);
                }
                break;
            case R.id.privacy_ok_btn:
                if (mCallBack != null) {
                    PrivacyDialog.this.dismiss();
                    mCallBack.onResult(true);
                }
                break;
            default:
                break;
        }
    }

    private void init(Context context) {
        // The back key and outside touches are disabled, so only the two buttons close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        String content = context.getString(R.string.login_privacy_protocol_tip);
        String privacy = context.getString(R.string.login_privacy_first);
        String serviceAgreement = context.getString(R.string.login_privacy_second);
        // Both phrases must occur inside the tip string. Otherwise indexOf returns -1 and setSpan
        // rejects the negative start.
        int first = content.indexOf(privacy);
        int second = content.indexOf(serviceAgreement);
        SpannableStringBuilder spanText = new SpannableStringBuilder(content);
        // Each phrase gets the font_main color and a 16dp size (the true flag makes the size
        // device-independent), spanning from its start to start plus its length.
        spanText.setSpan(
                new ForegroundColorSpan(
                        context.getResources().getColor(R.color.font_main)),
                first,
                first + privacy.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spanText.setSpan(
                new ForegroundColorSpan(
                        context.getResources().getColor(R.color.font_main)),
                second,
                second + serviceAgreement.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spanText.setSpan(
                new AbsoluteSizeSpan(16, true),
                first,
                first + privacy.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spanText.setSpan(
                new AbsoluteSizeSpan(16, true),
                second,
                second + serviceAgreement.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Clickable spans over the same ranges start WebViewActivity with a title extra and a file
        // URL into the app's assets, using the context the dialog was built with.
        spanText.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("title", context.getString(R.string.login_privacy_title));
                        intent.putExtra("url", "file:///android_asset/server_protocol.html");
                        context.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Removes the default link underline while keeping the span's other
                        // drawing state.
                        ds.setUnderlineText(false);
                    }
                },
                first,
                first + privacy.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spanText.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("title", context.getString(R.string.login_privacy_title));
                        intent.putExtra("url", "file:///android_asset/server_protocol.html");
                        context.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                },
                second,
                second + serviceAgreement.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // LinkMovementMethod routes touches to the ClickableSpans, and the transparent highlight
        // hides the pressed-link background.
        mContent.setHighlightColor(Color.TRANSPARENT);
        mContent.setMovementMethod(LinkMovementMethod.getInstance());
        mContent.setText(spanText);

        // The window wraps its content in both directions.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(params);
    }
}
