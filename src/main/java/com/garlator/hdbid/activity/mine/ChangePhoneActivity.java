/*
 * Lets the signed-in user replace their phone number: it shows the current number from the cached
 * UserInfo, requests an SMS code for a new number, then submits the number and code. Tapping the
 * code button validates the typed number, starts a 60-second NewTimeCount that locks the button,
 * and calls SmsService. Tapping the submit button validates number and code, then calls
 * UserService behind a modal progress dialog. On success the cached UserInfo gets the new number
 * and is stored back in UserMgr before the screen closes. The click handler, the timer's onFinish
 * and onDestroy all share the newTime field.
 */
package com.garlator.hdbid.activity.mine;

import android.app.ProgressDialog;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.UserInfo;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.service.SmsService;
import com.garlator.hdbid.service.UserService;
import com.garlator.hdbid.util.AppUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.util.ValidateUtil;

public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener {

    // View
    Button mNewPhoneCodeBtn;
    TextView mOldPhoneTv;
    EditText mNewPhoneEt;
    EditText mNewCodeEt;
    ProgressDialog mProgressDlg;

    // Data
    private UserInfo mUserInfo; //用户
    /**
     * Holds the running countdown, or null when none runs; it is replaced on each code request and
     * cleared in onFinish and onDestroy.
     */
    private NewTimeCount newTime; //倒计时
    private String mMsgPhone;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_change_phone);
    }

    @Override
    protected void initializeViews() {
        showTitle(getString(R.string.mine_change_phone));

        mOldPhoneTv = findViewById(R.id.old_phone_tv);
        mNewPhoneEt = findViewById(R.id.new_phone_et);
        mNewCodeEt = findViewById(R.id.new_code_et);
        mNewPhoneCodeBtn = findViewById(R.id.new_phone_code_btn);
        mNewPhoneCodeBtn.setOnClickListener(this);
        findViewById(R.id.change_phone_btn).setOnClickListener(this);
    }

    @Override
    protected void initializeData() {
        // If no user is cached, the old-number label keeps whatever the layout shows.
        mUserInfo = UserMgr.getInstance().getUserInfo();
        if (mUserInfo != null) {
            String phone = mUserInfo.getPhone();
            mOldPhoneTv.setText(phone);
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, before either button is handled.
        AppUtil.hideKeyBoard(this);
        int id = v.getId();
        if (id == R.id.new_phone_code_btn) {
            mMsgPhone = mNewPhoneEt.getText().toString();
            {
                if (mMsgPhone.equals("")) {
                    T.showShort(getApplicationContext(), getString(R.string.mine_phone_new_tip));
                    return;
                }

                if (!ValidateUtil.validateMobile(mMsgPhone)) {
                    T.showShort(getApplicationContext(), getString(R.string.mine_phone_error));
                    return;
                }

                // The countdown starts before the SMS request is sent, so the button stays locked
                // for 60 s with 1 s ticks even if sending fails.
                newTime = new NewTimeCount(60000, 1000);
                newTime.start();
                getMsgCode();
            }
        } else if (id == R.id.change_phone_btn) {
            {
                String newPhone = mNewPhoneEt.getText().toString();
                String newCode = mNewCodeEt.getText().toString();
                if (newPhone.equals("")) {
                    T.showShort(getApplicationContext(), getString(R.string.mine_phone_new_tip));
                    return;
                }

                if (!ValidateUtil.validateMobile(newPhone)) {
                    T.showShort(getApplicationContext(), getString(R.string.mine_phone_error));
                    return;
                }

                // Only emptiness is checked here; whether the code is right is left to the server.
                if (newCode.equals("")) {
                    T.showShort(getApplicationContext(), getString(R.string.mine_phone_code_new_tip));
                    return;
                }

                userChangePhone(newPhone, newCode);
            }
        }
    }

    /**
     * 短信验证码重新获取倒计时
     */
    private class NewTimeCount extends CountDownTimer {

        private NewTimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // The button becomes usable again only when the full countdown has run out.
            mNewPhoneCodeBtn.setClickable(true);
            mNewPhoneCodeBtn.setText(getString(R.string.mine_code_re_get));
            mNewPhoneCodeBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.font_main));

            // Nulling the field lets onDestroy skip a finished timer and makes the next request
            // build a fresh one.
            newTime.cancel();
            newTime = null;
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            mNewPhoneCodeBtn.setClickable(false);
            mNewPhoneCodeBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_gray));
            // Integer division turns the remaining time into whole seconds, e.g. 45500 ms left
            // gives the label suffix "(45)".
            mNewPhoneCodeBtn.setText(getString(R.string.mine_code_re_get) + "(" + millisUntilFinished/1000 + ")");
        }
    }

    private void getMsgCode() {
        // Result 0 means the code was sent; any other value shows the returned detail text.
        SmsService.sendSmsCode(mNewPhoneEt.getText().toString(), "4", new BaseCallBack() {
            @Override
            public void onResult(Integer result, String detail) {
                if (result == 0) {
                    T.showShort(ChangePhoneActivity.this, "短信验证码发送成功");
                } else {
                    T.showShort(ChangePhoneActivity.this, "短信验证码发送失败，错误描述：" + detail);
                }
            }
        });
    }

    private void userChangePhone(String newPhone, String newCode) {
        // The indeterminate dialog is dismissed in the callback in both the success and the
        // failure branch.
        mProgressDlg = ProgressDialog.show(this, "", getString(R.string.app_network_getting), true);
        UserService.changePhone(newPhone, newCode, new BaseCallBack() {
            @Override
            public void onResult(Integer result, String detail) {
                mProgressDlg.dismiss();

                if (result == 0) {
                    // The cached user is changed and written back to UserMgr only after the server
                    // reports success.
                    mUserInfo.setPhone(newPhone);
                    UserMgr.getInstance().setUserInfo(mUserInfo);

                    T.showShort(getApplicationContext(), getString(R.string.mine_phone_success));
                    finishActivity();
                } else {
                    T.showShort(getApplicationContext(),
                            getString(R.string.mine_phone_failed) + "错误描述：" + detail);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling stops further ticks from touching the button of a destroyed screen.
        if (newTime != null) {
            newTime.cancel();
            newTime = null;
        }
    }
}
