/*
 * Signs a user in with a phone number and an SMS code, and makes sure the privacy agreement is
 * accepted first. onCreate registers the screen with ActivityMgr, sets auth type 1 and calls
 * initData, which either prefills the stored account or, on first use, shows the privacy dialog
 * and sets mPrivacyTime. smsCode requests a code and runs a 60-second countdown on its button.
 * smsLogin passes a chain of checks, and several of them open a dialog whose agreement calls
 * smsLogin again. It then logs in and hands off to getUserInfo, which routes to the main screen or
 * to identity verification. onDestroy stops the countdown, sets auth type 4 and unregisters the
 * screen.
 */
package com.garlator.hdbid.activity.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.SwitchServerActivity;
import com.garlator.hdbid.activity.common.WebViewActivity;
import com.garlator.hdbid.activity.main.MainActivity;
import com.garlator.hdbid.activity.mine.MineAuthOCRActivity;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.model.ActivityMgr;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.service.LoginService;
import com.garlator.hdbid.service.SmsService;
import com.garlator.hdbid.service.UserService;
import com.garlator.hdbid.util.AppUtil;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.StatusBarUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.util.Util;
import com.garlator.hdbid.widget.AlertDialog;
import com.garlator.hdbid.widget.LoadDialog;
import com.garlator.hdbid.widget.PrivacyDialog;
import com.garlator.hdbid.widget.privacy.PrivacyViewDialog;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Non-null while a countdown is running; onFinish and a failed send both cancel it and set it
     * back to null.
     */
    private TimeCount mTime;
    private long mExitTime = 0;// 用全局变量来记录初始的时间
    private EditText mPhoneET;
    private EditText mCodeET;
    private Button mCodeBtn;
    private CheckBox mPrivacyCb;
    private TextView mPrivacyTV;
    /**
     * Null whenever no loading dialog is showing; smsLogin creates one only when null, so repeated
     * attempts do not stack dialogs.
     */
    private LoadDialog mLoadDlg = null;
    private String mInputAccount;        // 本次输入账号
    private Boolean mIsAgree = true;     // 是否同意隐私协议
    private Boolean mPrivacyTime;        // 是否需要提交手动同意隐私协议的时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActivityMgr.getInstance().putActivity(getLocalClassName(), this);
        // 设置白色状态栏
        StatusBarUtil.transparencyBar(this);
        StatusBarUtil.StatusBarLightMode(this);
        mPhoneET = (EditText) findViewById(R.id.login_phone_et);
        mCodeET = (EditText) findViewById(R.id.login_code_et);
        mCodeBtn = (Button) findViewById(R.id.login_code_btn);
        mPrivacyCb = findViewById(R.id.login_privacy_cb);
        mPrivacyTV = findViewById(R.id.login_privacy_tip_tv);
        findViewById(R.id.login_ll).setOnClickListener(this);
        findViewById(R.id.login_ok_btn).setOnClickListener(this);
        mCodeBtn.setOnClickListener(this);
        mPrivacyCb.setOnClickListener(this);
        findViewById(R.id.login_svr_select_btn).setOnClickListener(this);
        AppMgr.getInstance().setAuthType(1);
        initData();
    }

    private void initData() {
        mPrivacyTime = false;
        mInputAccount = "";
        String phone = SPMgr.getUserAccount();
        // With a stored account only the phone field is filled, and mPrivacyTime stays false, so
        // no agreement time is sent after login.
        if (phone.length() != 0) {
            mPhoneET.setText(phone);
        } else {
            // 首次使用需要手动同意隐私协议
            popPrivacyViewDialog(false);
            // Set so that getUserInfo reports the agreement time after a successful login.
            mPrivacyTime = true;
        }
        // When Util.appDebug() is true, fixed values overwrite both fields, including any stored
        // account.
        if (Util.appDebug()) {
            mPhoneET.setText("13800000000");
            mCodeET.setText("1111");
        }
        initPrivacyProtocol();
    }

    @Override
    public void onClick(View view) {
        // The repeat-click check runs before the keyboard is hidden, so a rejected click leaves
        // the keyboard as it is.
        if (ButtonUtil.isFastDoubleClick(view.getId())) {
            return;
        }
        AppUtil.hideKeyBoard(this);
        switch (view.getId()) {
            case R.id.login_code_btn:
                smsCode();
                break;
            case R.id.login_ok_btn:
                smsLogin();
                break;
            case R.id.login_svr_select_btn:
                Intent intent = new Intent(this, SwitchServerActivity.class);
                startActivity(intent);
                break;
            case R.id.login_privacy_cb:
                // 用户未同意隐私协议时，弹出隐私协议
                if (!mIsAgree) {
                    popPrivacyViewDialog(false);
                }
                break;
        }
    }

    // 验证码
    private void smsCode() {
        // 手机号码
        String phone = mPhoneET.getText().toString();
        if (phone.length() == 0) {
            T.showShort(this, "手机号不能为空");
            return;
        }
        // Length is the only format check here: any 11 characters pass.
        if (phone.length() != 11) {
            T.showShort(this, "手机号格式错误");
            return;
        }
        // The button is disabled and the countdown started before the request goes out, so it
        // cannot be pressed again while the send is in flight.
        mCodeBtn.setClickable(false);
        // 60,000 ms in total with a tick every 1,000 ms.
        mTime = new TimeCount(60000, 1000);
        mTime.start();
        SmsService.sendSmsCode(phone, "2", new BaseCallBack() {
            @Override
            public void onResult(Integer ret, String msg) {
                // A failed send stops the countdown and restores the button at once; on success
                // the countdown keeps running until onFinish.
                if (ret != 0) {
                    mTime.cancel();
                    mTime = null;
                    mCodeBtn.setClickable(true);
                    mCodeBtn.setText("重新获取");
                    mCodeBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.font_main));
                    T.showShort(msg);
                }
            }
        });
    }

    // 验证码登录
    private void smsLogin() {
        String phone = mPhoneET.getText().toString();
        String code = mCodeET.getText().toString();
        if (phone.length() == 0) {
            T.showShort(this, "手机号不能为空");
            return;
        }
        if (phone.length() != 11) {
            T.showShort(this, "手机格式错误");
            return;
        }
        if (code.length() == 0) {
            T.showShort(this, "短信验证码不能为空");
            return;
        }
        // The dialog is opened with autoLogin true, so agreeing sets mIsAgree and runs smsLogin
        // again from the top.
        if (!mIsAgree) {
            popPrivacyViewDialog(true);
            return;
        }
        // mInputAccount starts empty, so the first attempt compares the typed phone against the
        // stored account.
        if (mInputAccount == null || mInputAccount.length() == 0) {
            mInputAccount = SPMgr.getUserAccount();
        }
        // Example: stored account A, typed phone B; mInputAccount becomes B, the box is cleared
        // and the dialog opens. Agreeing checks the box and reruns smsLogin, where B now equals
        // mInputAccount and this check passes. With no stored account the step is skipped.
        if (mInputAccount != null && mInputAccount.length() != 0 && !mInputAccount.equals(phone)) {
            // 登录账号与本地账号不一致，需要重新勾选/授权隐私协议
            mInputAccount = phone;
            mPrivacyCb.setChecked(false);
            popPrivacyViewDialog(true);
            mPrivacyTime = true;
            return;
        }
        // An unchecked box shows the shorter prompt; agreeing there checks the box and retries the
        // login.
        if (!mPrivacyCb.isChecked()) {
            popPrivacyDialog(0);
            return;
        }
        if (mLoadDlg == null) {
            mLoadDlg = new LoadDialog(LoginActivity.this, R.style.CustomDialog);
            mLoadDlg.show();
        }
        // A failed login dismisses the dialog here; on success it stays up until getUserInfo's
        // reply arrives.
        LoginService.smsLogin(phone, code, (ret, msg) -> {
            if (ret != 0) {
                if (mLoadDlg != null) {
                    mLoadDlg.dismiss();
                    mLoadDlg = null;
                }
                T.showShort(msg);
                return;
            }
            getUserInfo();
        });
    }

    // 获取用户信息
    private void getUserInfo() {
        UserService.getUserInfo((ret, msg) -> {
            // Dismissed before ret is checked, so the dialog closes on both outcomes.
            if (mLoadDlg != null) {
                mLoadDlg.dismiss();
                mLoadDlg = null;
            }
            if (ret != 0) {
                T.showShort(msg);
                return;
            }
            if (mPrivacyTime) {
                // 手动勾选提交服务器隐私协议
                UserService.setPrivateProtocolTime(null);
            }
            // 3-审核通过
            if (UserMgr.getInstance().getUserInfo().getAuthStatus() == 3) {
                // Login status is saved before MainActivity opens with intoType 1, and this screen
                // is then finished.
                SPMgr.setLoginStatus(true);
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra("intoType", 1);
                startActivity(intent);
                finish();
            } else {
                // Any other status asks for identity verification. Cancelling still logs in
                // exactly as status 3 does, while confirming opens the OCR screen and leaves this
                // screen open behind it.
                new AlertDialog(LoginActivity.this).builder().setTitle("").setMessage("您未实名认证，请先实名认证").setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SPMgr.setLoginStatus(true);
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra("intoType", 1);
                        startActivity(intent);
                        finish();
                    }
                }).setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppMgr.getInstance().setAuthType(1);
                        Intent intent = new Intent(LoginActivity.this, MineAuthOCRActivity.class);
                        startActivity(intent);
                    }
                }).show();
            }
        });
    }

    // 关联隐私协议Dialog
    // autoLogin - 是否自动登录
    private void popPrivacyViewDialog(boolean autoLogin) {
        PrivacyViewDialog dialog = new PrivacyViewDialog(this);
        dialog.showDialog((isAgree) -> {
            // Refusing the agreement ends the whole process through System.exit(0).
            if (!isAgree) {
                System.exit(0);
                return;
            }
            mPrivacyCb.setChecked(true);
            mIsAgree = true;
            // From initData and the checkbox autoLogin is false, so agreeing only checks the box;
            // from smsLogin it is true and the interrupted login resumes.
            if (autoLogin) {
                smsLogin();
            }
        });

    }

    // 提示隐私协议Dialog
    // type: 0-登录
    private void popPrivacyDialog(int type) {
        // Declining does nothing and leaves the box unchecked, so the next login attempt prompts
        // again.
        PrivacyDialog dialog = new PrivacyDialog(this, (isAgree) -> {
            if (isAgree) {
                mPrivacyCb.setChecked(true);
                if (type == 0) {
                    smsLogin();
                }
            }
        });
        dialog.show();
    }

    /**
     * Drives the code button: gray countdown text while ticking, then the button is made clickable
     * again with its normal color.
     */
    private class TimeCount extends CountDownTimer {
        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            mCodeBtn.setClickable(true);
            mCodeBtn.setText("重新获取");
            mCodeBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.font_main));
            mTime.cancel();
            // Clearing mTime marks that no countdown is running.
            mTime = null;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mCodeBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.font_gray));
            // Adding 1 keeps the label from showing 0 while ticking: 59,400 ms left gives 59 + 1 =
            // 60, and 400 ms gives 0 + 1 = 1.
            int remaining = (int) (millisUntilFinished / 1000 + 1);
            mCodeBtn.setText("重新获取(" + remaining + ")");
        }
    }

    /**
     * Styles the two agreement names inside the full sentence and makes each one tappable.
     */
    private void initPrivacyProtocol() {
        String text = getString(R.string.login_privacy_protocol);
        String str = getString(R.string.login_privacy_first);
        String str2 = getString(R.string.login_privacy_second);
        // Both names are expected to occur in the full text; their start indices bound every span
        // set below.
        int index_str = text.indexOf(str);
        int index_str2 = text.indexOf(str2);
        SpannableStringBuilder spannableStr = new SpannableStringBuilder(text);
        // 协议文字颜色
        spannableStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_main)), index_str, index_str + str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_main)), index_str2, index_str2 + str2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // 字体大小
        spannableStr.setSpan(new AbsoluteSizeSpan(13, true), index_str, index_str + str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStr.setSpan(new AbsoluteSizeSpan(13, true), index_str2, index_str2 + str2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // 协议点击跳转
        ClickableSpan privacy_span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.login_privacy_title));
                intent.putExtra("url", "file:///android_asset/server_protocol.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // The underline is removed after the default link styling, leaving the color as
                // the only link cue.
                ds.setUnderlineText(false);
            }
        };
        spannableStr.setSpan(privacy_span, index_str, index_str + str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ClickableSpan secret_span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.login_privacy_title));
                intent.putExtra("url", "file:///android_asset/server_protocol.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        spannableStr.setSpan(secret_span, index_str2, index_str2 + str2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // A transparent highlight hides the press background, and LinkMovementMethod is what lets
        // the TextView pass taps to the clickable spans.
        mPrivacyTV.setHighlightColor(Color.TRANSPARENT);
        mPrivacyTV.setMovementMethod(LinkMovementMethod.getInstance());
        mPrivacyTV.setText(spannableStr);
    }

    // 监听back回去时候
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {    //监听back
            // Example: presses at 10,000 ms and 11,500 ms are 1,500 ms apart, so the second exits;
            // with 2,500 ms between them the second only shows the tip again and restarts the
            // window.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {// 如果两次按键时间间隔大于2秒，则不退出
                Toast.makeText(this, R.string.app_exit_tip, Toast.LENGTH_SHORT).show();// 将mExitTime的值更新为当前的点击时间
                mExitTime = System.currentTimeMillis();

            } else {
                // 退出应用
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // The home screen is brought to the front before System.exit ends the process.
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                System.exit(0);
            }
            // Returning true consumes the back key, so the default handling never finishes this
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running countdown stops with the screen; mTime stays set for a late send reply.
        if (mTime != null) {
            mTime.cancel();
        }
        // Sets auth type back to 4; onCreate had set it to 1.
        AppMgr.getInstance().setAuthType(4);
        ActivityMgr.getInstance().closeActivity(getLocalClassName());
    }
}
