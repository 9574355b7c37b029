/*
 * Stand-in for the maker's camera QR scanner (com.garlator.zxing.QRScanActivity), which no registry
 * serves. Plain: no camera. The screen holds an EditText (tag "qrscan_code") where the scanned text
 * is typed, and a button (tag "qrscan_ok") that returns it as RESULT_OK with the extra "code" and
 * finishes. Back returns RESULT_CANCELED. Views are built in code, so no resources are needed.
 */
package com.garlator.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QRScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("扫一扫");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText codeEt = new EditText(this);
        codeEt.setTag("qrscan_code");
        codeEt.setHint("请输入二维码内容");
        codeEt.setInputType(InputType.TYPE_CLASS_TEXT);
        root.addView(codeEt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button okBtn = new Button(this);
        okBtn.setTag("qrscan_ok");
        okBtn.setText("确定");
        okBtn.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("code", codeEt.getText().toString().trim());
            setResult(RESULT_OK, data);
            finish();
        });
        root.addView(okBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }
}
