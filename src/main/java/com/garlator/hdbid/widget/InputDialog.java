/*
 * Wraps a platform Dialog around an inflated layout; builder() must run before any setter because
 * it looks the views up. Each button dismisses the dialog and then calls its listener, which can
 * still read getText() because dismissing leaves the field's text in place. Unlike AlertDialog, no
 * view is ever hidden, and only outside taps are disabled.
 */
package com.garlator.hdbid.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garlator.hdbid.R;

/**
 * describe: 输入对话框
 * A title, one text field and two buttons. Built with builder() and set up in a chain.
 */
public class InputDialog {
    private Context mContext;
    private Dialog mDialog;
    private TextView mTitleTV;
    private EditText mInputET;
    private Button mNegBtn;
    private Button mPosBtn;

    public InputDialog(Context context) {
        mContext = context;
    }

    public InputDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_input_dialog, null);
        mTitleTV = view.findViewById(R.id.input_title_tv);
        mInputET = view.findViewById(R.id.input_content_et);
        mNegBtn = view.findViewById(R.id.input_negative_btn);
        mPosBtn = view.findViewById(R.id.input_positive_btn);
        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.setContentView(view);
        // Back can still cancel the dialog; neither listener runs then.
        mDialog.setCanceledOnTouchOutside(false);
        return this;
    }

    public InputDialog setTitle(String title) {
        mTitleTV.setText(title);
        return this;
    }

    /**
     * @param isPassword true hides the typed text; false is plain text
     */
    public InputDialog setInputType(boolean isPassword) {
        // Both branches replace the whole input type, so each call decides fully between hidden
        // and plain text; the password variation needs TYPE_CLASS_TEXT with it.
        if (isPassword) {
            mInputET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            mInputET.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        return this;
    }

    public InputDialog setHint(String hint) {
        mInputET.setHint(hint);
        return this;
    }

    public InputDialog setInputText(String text) {
        mInputET.setText(text);
        // Moves the cursor to the end of the preset text; skipped for null, which leaves the field
        // empty.
        if (text != null) {
            mInputET.setSelection(mInputET.getText().length());
        }
        return this;
    }

    public InputDialog setPositiveButton(String text, final View.OnClickListener listener) {
        mPosBtn.setText(text);
        mPosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss comes first; the listener can still call getText() because the field
                // keeps its contents.
                mDialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public InputDialog setNegativeButton(String text, final View.OnClickListener listener) {
        mNegBtn.setText(text);
        mNegBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    /**
     * The typed text without surrounding blanks, so a blank entry counts as empty.
     */
    public String getText() {
        return mInputET.getText().toString().trim();
    }

    public void show() {
        mDialog.show();
    }
}
