/*
 * Collects authorization details in a compound view with three panels, switched by three radio
 * buttons, of which only one is visible at a time. Taps on images, the copy button, the bank name
 * field and the outer container go to an OnAuthClickListener. The listener handles picking images
 * and banks and returns its results through setImage, setBankName and the other setters. The
 * bank-money button checks the bank fields, calls UnitService.createUnitBank with the invite code,
 * and runs a 60-second TimeCount that keeps the button locked. The getters read the fields and
 * answer through BaseValueCallBack, with code 0 and data or with code 1 and a message.
 */
package com.garlator.hdbid.widget.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garlator.hdbid.R;
import com.garlator.hdbid.bean.CreateUnitData;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.FileUtil;
import com.garlator.hdbid.util.T;

public class CreateUnitAuthView extends RelativeLayout implements View.OnClickListener {
    private Context mContext;
    private RadioButton mSqsRB;
    private RadioButton mFrrzRB;
    private RadioButton mDgzzRB;

    private LinearLayout mTypeSqsLL;
    private ImageView mSQSIv;
    private TextView mSQSTemplateTV;
    private Button mUrlCopyBtn;

    private LinearLayout mTypeFrrzLL;
    private ImageView mSFZZMIv;
    private ImageView mSFZFMIv;
    private LinearLayout mUserLL;
    private EditText mUserNameET;
    private EditText mUserIdET;

    private LinearLayout mTypeDgzzLL;
    private EditText mBankAccountET;
    private EditText mBankNameET;
    private EditText mBankBranchET;
    private EditText mBankMoneyET;
    private Button mBankMoneyBtn;

    /**
     * Each of the three authorization modes selects one panel in selectType and is passed to the
     * listener's onAuthType.
     */
    public static final int AUTH_TYPE_SQS = 1;
    public static final int AUTH_TYPE_FRRZ = 2;
    public static final int AUTH_TYPE_DGZZ = 3;

    /**
     * Tags handed to onAuthClick when an image is tapped; the host passes the same tag back to
     * setImage, which ignores any other value.
     */
    public static final int SQS_REQUEST_TAG = 3000;
    public static final int SFZZM_REQUEST_TAG = 3001;
    public static final int SFZFM_REQUEST_TAG = 3002;

    private OnAuthClickListener mListener;

    /**
     * Countdown for the bank-money button; it is cleared when the countdown ends or when the
     * request fails.
     */
    private TimeCount mTime;
    /**
     * Sent with the bank details in getBankMoney; it stays null until setInviteCode is called.
     */
    private String mInviteCode;

    /**
     * Only the AttributeSet constructor below inflates the layout and binds the view fields; this
     * one leaves them null.
     */
    public CreateUnitAuthView(Context context){
        super(context);
        this.mContext = context;
    }

    public CreateUnitAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        LayoutInflater.from(context).inflate(R.layout.layout_create_unit_auth, this);

        mSqsRB = findViewById(R.id.create_unit_auth_sqs_rb);
        mFrrzRB = findViewById(R.id.create_unit_auth_frrz_rb);
        mDgzzRB = findViewById(R.id.create_unit_auth_dgzz_rb);

        mTypeSqsLL = findViewById(R.id.sqs_ll);
        mSQSIv = findViewById(R.id.create_unit_auth_sqs_iv);
        mSQSTemplateTV = findViewById(R.id.sqs_template_url_tv);
        mUrlCopyBtn = findViewById(R.id.template_url_copy_btn);

        mTypeFrrzLL = findViewById(R.id.frrz_ll);
        mSFZZMIv = findViewById(R.id.create_unit_auth_sfzzm_iv);
        mSFZFMIv = findViewById(R.id.create_unit_auth_sfzfm_iv);

        mUserLL = findViewById(R.id.create_Unit_auth_user_ll);
        mUserNameET = findViewById(R.id.create_unit_auth_name_et);
        mUserIdET = findViewById(R.id.create_unit_auth_id_et);

        mTypeDgzzLL = findViewById(R.id.dgzz_ll);
        mBankAccountET = findViewById(R.id.unit_auth_bank_account_et);
        mBankNameET = findViewById(R.id.unit_auth_bank_name_et);
        mBankBranchET = findViewById(R.id.unit_auth_bank_branch_et);
        mBankMoneyET = findViewById(R.id.unit_auth_bank_money_et);
        mBankMoneyBtn = findViewById(R.id.unit_auth_bank_money_get_btn);

        mSqsRB.setOnClickListener(this);
        mFrrzRB.setOnClickListener(this);
        mDgzzRB.setOnClickListener(this);
        mSQSIv.setOnClickListener(this);
        mSFZZMIv.setOnClickListener(this);
        mSFZFMIv.setOnClickListener(this);
        mBankMoneyBtn.setOnClickListener(this);
        mUrlCopyBtn.setOnClickListener(this);
        mBankNameET.setOnClickListener(this);
        findViewById(R.id.create_unit_auth_ll).setOnClickListener(this);

        // Opens with the SQS panel shown and its radio button checked; the listener is not told
        // about this first choice.
        selectType(AUTH_TYPE_SQS);

        // The bank name field takes no keyboard input or focus, so a tap goes through onClick to
        // onAuthBank, and the chosen name comes back through setBankName.
        mBankNameET.setFocusable(false);
        mBankNameET.setFocusableInTouchMode(false);
        mBankNameET.setLongClickable(false);
        mBankNameET.setInputType(InputType.TYPE_NULL);
    }

    /**
     * Panels are hidden with INVISIBLE rather than GONE, so all three keep their space in the
     * layout; a type other than the three constants changes nothing.
     */
    private void selectType(int type){
        if(type==AUTH_TYPE_SQS){
            mSqsRB.setChecked(true);
            mTypeSqsLL.setVisibility(View.VISIBLE);
            mTypeFrrzLL.setVisibility(View.INVISIBLE);
            mTypeDgzzLL.setVisibility(View.INVISIBLE);
        }else if(type==AUTH_TYPE_FRRZ){
            mFrrzRB.setChecked(true);
            mTypeSqsLL.setVisibility(View.INVISIBLE);
            mTypeFrrzLL.setVisibility(View.VISIBLE);
            mTypeDgzzLL.setVisibility(View.INVISIBLE);
        }else if(type==AUTH_TYPE_DGZZ){
            mDgzzRB.setChecked(true);
            mTypeSqsLL.setVisibility(View.INVISIBLE);
            mTypeFrrzLL.setVisibility(View.INVISIBLE);
            mTypeDgzzLL.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps that ButtonUtil.isFastDoubleClick flags for this view id are dropped before any
        // dispatch.
        if(ButtonUtil.isFastDoubleClick(view.getId())) {
            return;
        }
        if(view.getId()==R.id.create_unit_auth_sqs_rb){
            selectType(AUTH_TYPE_SQS);
            if(mListener!=null){
                mListener.onAuthType(AUTH_TYPE_SQS);
            }
        }else if(view.getId()==R.id.create_unit_auth_frrz_rb){
            selectType(AUTH_TYPE_FRRZ);
            if(mListener!=null){
                mListener.onAuthType(AUTH_TYPE_FRRZ);
            }
        }else if(view.getId()==R.id.create_unit_auth_dgzz_rb){
            selectType(AUTH_TYPE_DGZZ);
            if(mListener!=null){
                mListener.onAuthType(AUTH_TYPE_DGZZ);
            }
        }else if(view.getId()==R.id.create_unit_auth_sqs_iv){
            if(mListener!=null){
                mListener.onAuthClick(SQS_REQUEST_TAG);
            }
        }else if(view.getId()==R.id.create_unit_auth_sfzzm_iv){
            if(mListener!=null){
                mListener.onAuthClick(SFZZM_REQUEST_TAG);
            }
        }else if(view.getId()==R.id.create_unit_auth_sfzfm_iv){
            if(mListener!=null){
                mListener.onAuthClick(SFZFM_REQUEST_TAG);
            }
        }else if(view.getId()==R.id.unit_auth_bank_money_get_btn){
            getBankMoney();
        }else if(view.getId()==R.id.create_unit_auth_ll){
            if(mListener!=null){
                mListener.onHiddenKeyboard();
            }
        }else if(view.getId()==R.id.template_url_copy_btn){
            if(mListener!=null){
                mListener.onAuthCopy();
            }
        }else if(view.getId()==R.id.unit_auth_bank_name_et){
            if(mListener!=null){
                mListener.onAuthBank();
            }
        }
    }

    /**
     * Checks the account, name and branch in that order and stops at the first empty one with a
     * toast; only then does it lock the button, start the 60-second countdown and send the
     * request.
     */
    private void getBankMoney(){
        String bankAccount = mBankAccountET.getText().toString();
        String bankName = mBankNameET.getText().toString();
        String bankBranch = mBankBranchET.getText().toString();

        if(bankAccount.isEmpty()){
            T.showShort("开户银行账号不能为空");
            return;
        }
        if(bankName.isEmpty()){
            T.showShort("开户银行名称不能为空");
            return;
        }
        if(bankBranch.isEmpty()){
            T.showShort("支行名称不能为空");
            return;
        }

        // Keeps the button from starting a second request while the countdown runs;
        // TimeCount.onFinish or a failed reply makes it clickable again.
        mBankMoneyBtn.setClickable(false);
        mTime = new TimeCount(60000, 1000);
        mTime.start();

        UnitService.createUnitBank(mInviteCode, bankAccount, bankName, bankBranch, new BaseCallBack() {
            @Override
            public void onResult(Integer code, String msg) {
                // Only a non-zero code is handled: the countdown stops early, the button is reset
                // and the server message is shown. On code 0 the countdown keeps running to its
                // end.
                if(code!=0){
                    mTime.cancel();
                    mTime = null;

                    mBankMoneyBtn.setClickable(true);
                    mBankMoneyBtn.setText("重新获取");
                    mBankMoneyBtn.setTextColor(ContextCompat.getColor(mContext, R.color.font_main));
                    T.showShort(msg);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A countdown still running stops with the screen; mTime stays set for a late reply.
        if (mTime != null) {
            mTime.cancel();
        }
    }

    /* 定义一个倒计时的内部类 */
    private class TimeCount extends CountDownTimer {
        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Makes the button usable for another request and clears mTime, so it is null once no
            // countdown is running.
            mBankMoneyBtn.setClickable(true);
            mBankMoneyBtn.setText("重新获取");
            mBankMoneyBtn.setTextColor(ContextCompat.getColor(mContext, R.color.font_main));
            mTime.cancel();
            mTime = null;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mBankMoneyBtn.setTextColor(ContextCompat.getColor(mContext, R.color.font_gray));
            // Rounds the remaining time up; e.g. 59500 ms left gives 59 + 1 = 60, so the label
            // ends in (60).
            long temp = millisUntilFinished / 1000 + 1;
            mBankMoneyBtn.setText("重新获取(" + temp + ")");
        }
    }

    public void setOnAuthClickListener(OnAuthClickListener listener){
        this.mListener = listener;
    }

    public interface OnAuthClickListener {
        void onAuthType(int authType);
        void onAuthClick(int picType);
        void onAuthCopy();
        void onAuthBank();
        void onHiddenKeyboard();
    }

    /**
     * Loads the picked file with FileUtil.readImageFile and shows it in the image view that
     * matches the tag given earlier to onAuthClick.
     */
    public void setImage(int picType, String path){
        if(picType==SQS_REQUEST_TAG){
            Bitmap bitmap = FileUtil.readImageFile(path);
            mSQSIv.setImageBitmap(bitmap);
        }else if(picType==SFZZM_REQUEST_TAG){
            Bitmap bitmap = FileUtil.readImageFile(path);
            mSFZZMIv.setImageBitmap(bitmap);
        }else if(picType==SFZFM_REQUEST_TAG){
            Bitmap bitmap = FileUtil.readImageFile(path);
            mSFZFMIv.setImageBitmap(bitmap);
        }
    }

    public void setInviteCode(String inviteCode){
        this.mInviteCode = inviteCode;
    }

    /**
     * A null or empty URL leaves the text view unchanged.
     */
    public void setTemplateUrl(String templateUrl){
        if(templateUrl!=null&&!templateUrl.isEmpty()){
            mSQSTemplateTV.setText(templateUrl);
        }
    }

    public void setBankName(String bankName){
        if(bankName!=null&&!bankName.isEmpty()){
            mBankNameET.setText(bankName);
        }
    }

    /**
     * An empty value leaves its field unchanged, but the name and ID row becomes visible in every
     * case.
     */
    public void setUserInfo(String userName, String userId){
        if(userName!=null&&!userName.isEmpty()){
            mUserNameET.setText(userName);
        }
        if(userId!=null&&!userId.isEmpty()){
            mUserIdET.setText(userId);
        }

        mUserLL.setVisibility(View.VISIBLE);
    }

    /**
     * For the first empty field, name before ID, reports code 1 with a message and null data.
     * Otherwise it reports code 0 with a CreateUnitAuthData whose setFrName and setFrIdNo values
     * come from the two fields. A null callback makes the call do nothing.
     */
    public void getUserInfo(BaseValueCallBack callBack){
        if(callBack!=null){
            String userName = mUserNameET.getText().toString();
            String userId = mUserIdET.getText().toString();

            if(TextUtils.isEmpty(userName)){
                callBack.onResult(1, "请填写法人姓名", null);
                return;
            }
            if(TextUtils.isEmpty(userId)){
                callBack.onResult(1, "请填写法人身份证号码", null);
                return;
            }

            CreateUnitData.CreateUnitAuthData data = new CreateUnitData.CreateUnitAuthData();
            data.setFrName(userName);
            data.setFrIdNo(userId);
            callBack.onResult(0, "完成", data);
        }
    }

    /**
     * Follows the same pattern over the account, bank name, branch and transfer amount, in that
     * order; the amount text is passed on as typed, with no numeric check.
     */
    public void getBankInfo(BaseValueCallBack callBack){
        if(callBack!=null){
            String bankAccount = mBankAccountET.getText().toString();
            String bankName = mBankNameET.getText().toString();
            String bankBranch = mBankBranchET.getText().toString();
            String bankMoney = mBankMoneyET.getText().toString();

            if(bankAccount.isEmpty()){
                callBack.onResult(1, "开户银行账号不能为空", null);
                return;
            }
            if(bankName.isEmpty()){
                callBack.onResult(1, "开户银行名称不能为空", null);
                return;
            }
            if(bankBranch.isEmpty()){
                callBack.onResult(1, "支行名称不能为空", null);
                return;
            }
            if(bankMoney.isEmpty()){
                callBack.onResult(1, "转账金额不能为空", null);
                return;
            }

            CreateUnitData.CreateUnitAuthData data = new CreateUnitData.CreateUnitAuthData();
            data.setBankAccount(bankAccount);
            data.setBankName(bankName);
            data.setBankBranch(bankBranch);
            data.setBankMoney(bankMoney);
            callBack.onResult(0, "完成", data);
        }
    }

    /**
     * Always reports code 0 with the text view's current contents, which is the layout's own text
     * if setTemplateUrl never received a non-empty URL.
     */
    public void getTemplateUrl(BaseValueCallBack callBack){
        if(callBack!=null){
            String templateUrl = mSQSTemplateTV.getText().toString();
            callBack.onResult(0, "完成", templateUrl);
        }
    }
}
