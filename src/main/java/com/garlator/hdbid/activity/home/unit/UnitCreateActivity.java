/*
 * Runs a three-step wizard that registers an organisation. Step 1 takes basic details and the
 * contact's ID photos. Step 2 takes the licence and seal photos. Step 3 takes one of three
 * authorisation methods. mCurrentStep, changed only by selectStep, decides what the next-step
 * button checks, and each step's form view hands its values back through a BaseValueCallBack into
 * the three CreateUnitData parts. Gallery picks come back with the photo type as request code.
 * Contact ID images and face-check inputs live in the AppMgr singleton, which onDestroy resets.
 * The letter and bank methods end in createUnit, while the legal-representative method hands off
 * to MineAuthFaceActivity.
 */
package com.garlator.hdbid.activity.home.unit;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garlator.hdbid.MyApplication;
import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.activity.mine.MineAuthFaceActivity;
import com.garlator.hdbid.bean.CreateUnitData;
import com.garlator.hdbid.bean.response.BankListResponse;
import com.garlator.hdbid.bean.response.CreateUnitResponse;
import com.garlator.hdbid.bean.response.UserOCResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.ActivityMgr;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.UnitMgr;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.service.UserService;
import com.garlator.hdbid.service.UtilService;
import com.garlator.hdbid.util.AppUtil;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.FileUtil;
import com.garlator.hdbid.util.GlideEngine;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.util.Util;
import com.garlator.hdbid.widget.MenuDialog;
import com.garlator.hdbid.widget.SuccessAlertDialog;
import com.garlator.hdbid.widget.unit.CreateUnitAuthView;
import com.garlator.hdbid.widget.unit.CreateUnitInfoView;
import com.garlator.hdbid.widget.unit.CreateUnitLicenseView;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

public class UnitCreateActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mStep1IV;
    private TextView mStep1TV;
    private ImageView mStep2IV;
    private TextView mStep2TV;
    private ImageView mStep3IV;
    private TextView mStep3TV;
    private Button mNextStepBtn;

    private CreateUnitInfoView mInfoView;
    private CreateUnitLicenseView mLicenseView;
    private CreateUnitAuthView mAuthView;

    /**
     * Per-step values, created in initializeData and filled as the user advances or picks photos;
     * createUnit and the face-check branch both wrap all three into one CreateUnitData.
     */
    private CreateUnitData.CreateUnitInfoData mUnitInfoData;
    private CreateUnitData.CreateUnitLicenseData mUnitLicenseData;
    private CreateUnitData.CreateUnitAuthData mUnitAuthData;

    /**
     * Holds 1, 2 or 3 once initializeViews has called selectStep(1); onClick reads it to decide
     * which step's checks run, and only selectStep writes it.
     */
    private int mCurrentStep;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_unit_create);
        // Registered under the local class name; onDestroy closes the entry with the same key, so
        // both calls must keep using getLocalClassName.
        ActivityMgr.getInstance().putActivity(getLocalClassName(), this);
    }

    @Override
    protected void initializeViews() {
        showTitle("创建企业");
        mStep1IV = (ImageView) findViewById(R.id.step_1_iv);
        mStep1TV = (TextView) findViewById(R.id.step_1_tv);
        mStep2IV = (ImageView) findViewById(R.id.step_2_iv);
        mStep2TV = (TextView) findViewById(R.id.step_2_tv);
        mStep3IV = (ImageView) findViewById(R.id.step_3_iv);
        mStep3TV = (TextView) findViewById(R.id.step_3_tv);
        mInfoView = (CreateUnitInfoView) findViewById(R.id.create_unit_info_view);
        mLicenseView = (CreateUnitLicenseView) findViewById(R.id.create_unit_license_view);
        mAuthView = (CreateUnitAuthView) findViewById(R.id.create_unit_auth_view);

        findViewById(R.id.unit_create_rl).setOnClickListener(this);
        mNextStepBtn = (Button) findViewById(R.id.next_step_btn);
        mNextStepBtn.setOnClickListener(this);

        // Shows only the info form; the step 2 and 3 indicators keep their layout look until
        // selectStep moves past them.
        selectStep(1);
    }

    @Override
    protected void initializeData() {
        mUnitInfoData = new CreateUnitData.CreateUnitInfoData();
        mUnitLicenseData = new CreateUnitData.CreateUnitLicenseData();
        mUnitAuthData = new CreateUnitData.CreateUnitAuthData();
        // Letter of authorisation is the default method, so step 3 checks the letter photo unless
        // the auth view reports another type through onAuthType.
        mUnitAuthData.setType(CreateUnitAuthView.AUTH_TYPE_SQS);

        Intent intent = getIntent();
        String unitName = intent.getStringExtra("unitName");
        String unitCode = intent.getStringExtra("unitCode");
        String unitLicenseCode = intent.getStringExtra("unitLicenseCode");
        // getIntExtra falls back to 0 when the extra is absent; the value is boxed for
        // setUnitInfo.
        Integer unitType = intent.getIntExtra("unitType", 0);
        String inviteCode = intent.getStringExtra("inviteCode");
        String unitAddress = intent.getStringExtra("unitAddress");
        String templateUrl = intent.getStringExtra("templateUrl");

        // Intent values prefill the forms. The unit code and invite code go straight into
        // mUnitInfoData because step 1 copies back only name, credit code, type and address from
        // the info view, so these two survive unchanged.
        mInfoView.setUnitInfo(unitName, unitType, unitLicenseCode, unitAddress);
        mAuthView.setInviteCode(inviteCode);
        mAuthView.setTemplateUrl(templateUrl);
        mUnitInfoData.setInviteCode(inviteCode);
        mUnitInfoData.setUnitCode(unitCode);
        // Only a starting value: step 1 overwrites the credit code with whatever the form returns.
        mUnitInfoData.setUnitCreditCode(unitLicenseCode);

        mInfoView.setOnInfoClickListener(new CreateUnitInfoView.OnInfoClickListener() {
            @Override
            public void onInfoClick(int picType) {
                // picType doubles as the picker request code and comes back as requestCode in
                // onActivityResult, which routes the image by it.
                selectPic(picType);
            }

            @Override
            public void onHideKeyBoard() {
                hideKeyBoard();
            }
        });

        mLicenseView.setOnLicenseClickListener(new CreateUnitLicenseView.OnLicenseClickListener() {
            @Override
            public void onLicenseClick(int picType) {
                selectPic(picType);
            }

            @Override
            public void onSealUrlCopyClick() {
                // Puts a fixed string on the clipboard and confirms with a toast; nothing else in
                // the wizard depends on it.
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText("https://support.example/pages/wzglS/kfzx/kefu.jsp");
                T.showShort("复制成功");
            }
        });

        mAuthView.setOnAuthClickListener(new CreateUnitAuthView.OnAuthClickListener() {
            @Override
            public void onAuthType(int type) {
                // Records the chosen authorisation method; the step 3 branch of onClick picks its
                // checks from this value.
                mUnitAuthData.setType(type);
            }

            @Override
            public void onAuthClick(int picType) {
                selectPic(picType);
            }

            @Override
            public void onHiddenKeyboard() {
                hideKeyBoard();
            }

            @Override
            public void onAuthCopy() {
                // The view returns the template address through the callback: ret 0 means object
                // holds it and it is copied to the clipboard, any other ret shows msg instead.
                mAuthView.getTemplateUrl(new BaseValueCallBack() {
                    @Override
                    public void onResult(Integer ret, String msg, Object object) {
                        if (ret != 0) {
                            T.showShort(msg);
                        } else {
                            String url = object.toString();
                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setText(url);
                            T.showShort("复制成功");
                        }
                    }
                });
            }

            @Override
            public void onAuthBank() {
                getBankList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Runs before the guards, so even a debounced or rejected tap dismisses the keyboard.
        hideKeyBoard();
        // ButtonUtil filters rapid repeat taps keyed by view id; a filtered tap does nothing
        // further.
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            // 重复点击
            return;
        }

        if (!AppUtil.isLoginWithAuth(UnitCreateActivity.this)) {
            return;
        }

        // Taps on unit_create_rl pass the guards but match no branch, so their only effect is
        // hiding the keyboard.
        if (v.getId() == R.id.next_step_btn) {
            if (mCurrentStep == 1) {
                // The info view validates its own fields; on ret 0 the object is a
                // CreateUnitInfoData and only four of its fields are copied. The ID photos are
                // checked after that, so a form error is reported first.
                mInfoView.getUnitInfo(new BaseValueCallBack() {
                    @Override
                    public void onResult(Integer ret, String msg, Object object) {
                        if (ret != 0) {
                            T.showShort(msg);
                        } else {
                            CreateUnitData.CreateUnitInfoData infoData = (CreateUnitData.CreateUnitInfoData)object;
                            mUnitInfoData.setUnitName(infoData.getUnitName());
                            mUnitInfoData.setUnitCreditCode(infoData.getUnitCreditCode());
                            mUnitInfoData.setUnitType(infoData.getUnitType());
                            mUnitInfoData.setUnitAddress(infoData.getUnitAddress());

                            // Contact ID photos are checked in AppMgr, not the view, because
                            // onActivityResult stores them there as Base64; an empty string counts
                            // as missing, which is also the value onDestroy resets them to.
                            String frontIdBase64 = AppMgr.getInstance().getAuthContactIdFront();
                            if (frontIdBase64 == null || frontIdBase64.isEmpty()) {
                                T.showShort("请上传联系人身份证正面照");
                                return;
                            }
                            String backIdBase64 = AppMgr.getInstance().getAuthContactIdBack();
                            if (backIdBase64 == null || backIdBase64.isEmpty()) {
                                T.showShort("请上传联系人身份证反面照");
                                return;
                            }

                            selectStep(2);
                        }
                    }
                });
            } else if (mCurrentStep == 2) {
                // Both paths are set only by onActivityResult after a compressed pick, so a null
                // or empty path means the photo was never chosen.
                if (mUnitLicenseData.getLicensePhotoPath() == null || mUnitLicenseData.getLicensePhotoPath().isEmpty()) {
                    T.showShort("请上传营业执照");
                    return;
                }
                if (mUnitLicenseData.getSealPhotoPath() == null || mUnitLicenseData.getSealPhotoPath().isEmpty()) {
                    T.showShort("请上传单位公章");
                    return;
                }
                selectStep(3);
            } else if (mCurrentStep == 3) {
                // Three known methods; a type matching none of them makes the tap do nothing at
                // step 3.
                if (mUnitAuthData.getType() == CreateUnitAuthView.AUTH_TYPE_SQS) {
                    if (mUnitAuthData.getSqsPhotoPath() == null ||
                            mUnitAuthData.getSqsPhotoPath().isEmpty()) {
                        T.showShort("请上传授权书");
                        return;
                    }
                    createUnit();
                } else if (mUnitAuthData.getType() == CreateUnitAuthView.AUTH_TYPE_FRRZ) {
                    if (mUnitAuthData.getFrSFZZMPhotoPath() == null ||
                            mUnitAuthData.getFrSFZZMPhotoPath().isEmpty()) {
                        T.showShort("请上传法人身份证正面照");
                        return;
                    }
                    if (mUnitAuthData.getFrSFZFMPhotoPath() == null ||
                            mUnitAuthData.getFrSFZFMPhotoPath().isEmpty()) {
                        T.showShort("请上传法人身份证反面照");
                        return;
                    }
                    // Name and ID number may already hold OCR results; the view's current values
                    // replace them here, so any edits the user made take effect.
                    mAuthView.getUserInfo(new BaseValueCallBack() {
                        @Override
                        public void onResult(Integer ret, String msg, Object object) {
                            if (ret != 0) {
                                T.showShort(msg);
                            } else {
                                CreateUnitData.CreateUnitAuthData authData = (CreateUnitData.CreateUnitAuthData)object;
                                mUnitAuthData.setFrName(authData.getFrName());
                                mUnitAuthData.setFrIdNo(authData.getFrIdNo());

                                // 法人信息采集
                                CreateUnitData data = new CreateUnitData();
                                // This branch does not call createUnit: it stores the full data
                                // set and the face-check identity in AppMgr and opens
                                // MineAuthFaceActivity, and this activity sends nothing further
                                // for this method.
                                data.setInfoData(mUnitInfoData);
                                data.setLicenseData(mUnitLicenseData);
                                data.setAuthData(mUnitAuthData);
                                AppMgr.getInstance().setCreateUnitData(data);
                                // 法人人脸信息采集
                                AppMgr.getInstance().setAuthUserName(mUnitAuthData.getFrName());
                                AppMgr.getInstance().setAuthUserIdNo(mUnitAuthData.getFrIdNo());
                                AppMgr.getInstance().setAuthType(3);
                                Intent intent = new Intent(UnitCreateActivity.this, MineAuthFaceActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                } else if (mUnitAuthData.getType() == CreateUnitAuthView.AUTH_TYPE_DGZZ) {
                    // The bank-transfer method has no photo checks; the view validates the account
                    // fields, and the four bank values are copied before submitting.
                    mAuthView.getBankInfo(new BaseValueCallBack() {
                        @Override
                        public void onResult(Integer ret, String msg, Object object) {
                            if (ret != 0) {
                                T.showShort(msg);
                            } else {
                                CreateUnitData.CreateUnitAuthData authData = (CreateUnitData.CreateUnitAuthData)object;
                                mUnitAuthData.setBankAccount(authData.getBankAccount());
                                mUnitAuthData.setBankName(authData.getBankName());
                                mUnitAuthData.setBankBranch(authData.getBankBranch());
                                mUnitAuthData.setBankMoney(authData.getBankMoney());
                                createUnit();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Fetches bank names and offers them in a menu; the chosen name fills the auth view's bank
     * field and cancel leaves it unchanged. stopLoading runs first in the callback so every
     * outcome clears the spinner. The names arrive as one '#'-joined string, e.g. "A#B#C" gives
     * three entries.
     */
    private void getBankList() {
        startLoading();
        UtilService.getBankList(new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                stopLoading();
                if (ret != 0) {
                    T.showShort(msg);
                } else {
                    BankListResponse.BankData bankData = (BankListResponse.BankData)object;
                    if (bankData == null) {
                        T.showShort("服务返回数据为空");
                        return;
                    }
                    String bankStr = bankData.getBank();
                    String[] banks = bankStr.split("#");
                    MenuDialog myAlertDialog = new MenuDialog(UnitCreateActivity.this, getString(R.string.app_cancel), banks, true);
                    myAlertDialog.setOnMyPopClickListener(new MenuDialog.MenuClickListener() {
                        @Override
                        public void onItemClick(int position, String text) {
                            mAuthView.setBankName(text);
                        }

                        @Override
                        public void onCancelClick(String text) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Each branch sets mCurrentStep and shows one of the three views, leaving the others INVISIBLE
     * so they still keep their space. Steps 2 and 3 also switch their indicator icon and text
     * colour to the active look, and nothing switches them back. Step 1 touches no indicator, and
     * any other value changes nothing.
     */
    private void selectStep(int step) {
        if (step == 1) {
            mCurrentStep = 1;
            mInfoView.setVisibility(View.VISIBLE);
            mLicenseView.setVisibility(View.INVISIBLE);
            mAuthView.setVisibility(View.INVISIBLE);
        }
        if (step == 2) {
            mCurrentStep = 2;
            mInfoView.setVisibility(View.INVISIBLE);
            mLicenseView.setVisibility(View.VISIBLE);
            mAuthView.setVisibility(View.INVISIBLE);
            mStep2IV.setImageResource(R.mipmap.add_unit_step_on);
            mStep2TV.setTextColor(getResources().getColor(R.color.font_main));
        }
        if (step == 3) {
            mCurrentStep = 3;
            mInfoView.setVisibility(View.INVISIBLE);
            mLicenseView.setVisibility(View.INVISIBLE);
            mAuthView.setVisibility(View.VISIBLE);
            mStep3IV.setImageResource(R.mipmap.add_unit_step_on);
            mStep3TV.setTextColor(getResources().getColor(R.color.font_main));
        }
    }

    private void selectPic(int picType) {
        // Opens the gallery for exactly one image with editing and compression on; the result
        // reaches onActivityResult with picType as requestCode.
        PictureSelector.create(UnitCreateActivity.this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .setCaptureLoadingColor(ContextCompat.getColor(MyApplication.getContext(), R.color.font_main))
                .maxSelectNum(1)
                .minSelectNum(1)
                .isEditorImage(true)
                .isCompress(true)
                .freeStyleCropMode(0)
                .minimumCompressSize(300)
                .forResult(picType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored, and only the first returned item is used.
        if (resultCode == RESULT_OK) {
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            if (selectList != null && selectList.size() != 0) {
                LocalMedia media = selectList.get(0);
                // 1.media.getPath(); 原图path
                // 2.media.getCutPath();裁剪后path，需判断media.isCut()是否为true
                // 3.media.getCompressPath();压缩后path，需判断media.isCompressed()是否为true
                Util.logDebug("是否压缩: " + media.isCompressed());
                Util.logDebug("压缩: " + media.getCompressPath());
                Util.logDebug("原图: " + media.getPath());
                Util.logDebug("绝对路径: " + media.getRealPath());
                Util.logDebug("是否裁剪: " + media.isCut());
                Util.logDebug("裁剪: " + media.getCutPath());
                Util.logDebug("是否开启原图: " + media.isOriginal());
                Util.logDebug("原图路径: " + media.getOriginalPath());
                Util.logDebug("Android Q 特有Path: " + media.getAndroidQToPath());
                Util.logDebug("宽高: " + media.getWidth() + "x" + media.getHeight());
                Util.logDebug("Size: " + media.getSize());
                // Every later step uses only the compressed path, so a result without one is
                // rejected with a failure toast.
                if (!media.isCompressed()) {
                    T.showShort("获取图片失败");
                    return;
                }

                if (media == null) {
                    return;
                }

                // The two contact ID photos become Base64 in AppMgr, which step 1 checks. Licence
                // and seal paths go into mUnitLicenseData, and the letter and legal ID paths go
                // into mUnitAuthData. Each case also previews the image in its view, and unknown
                // request codes are ignored.
                switch (requestCode) {
                    case CreateUnitInfoView.LXRSFZZM_REQUEST_TAG:
                        if (media.isCompressed()) {
                            AppMgr.getInstance().setAuthContactIdFront(FileUtil.readFileDataToBase64(media.getCompressPath()));
                            mInfoView.setImage(requestCode, media.getCompressPath());
                        }
                        break;
                    case CreateUnitInfoView.LXRSFZFM_REQUEST_TAG:
                        if (media.isCompressed()) {
                            AppMgr.getInstance().setAuthContactIdBack(FileUtil.readFileDataToBase64(media.getCompressPath()));
                            mInfoView.setImage(requestCode, media.getCompressPath());
                        }
                        break;
                    case CreateUnitLicenseView.YYZZ_REQUEST_TAG:
                        if (media.isCompressed()) {
                            mUnitLicenseData.setLicensePhotoPath(media.getCompressPath());
                            mLicenseView.setImage(requestCode, media.getCompressPath());
                        }
                        break;
                    case CreateUnitLicenseView.DWGZ_REQUEST_TAG:
                        if (media.isCompressed()) {
                            mUnitLicenseData.setSealPhotoPath(media.getCompressPath());
                            mLicenseView.setImage(requestCode, media.getCompressPath());
                        }
                        break;
                    case CreateUnitAuthView.SQS_REQUEST_TAG:
                        if (media.isCompressed()) {
                            mUnitAuthData.setSqsPhotoPath(media.getCompressPath());
                            mAuthView.setImage(requestCode, media.getCompressPath());
                        }
                        break;
                    case CreateUnitAuthView.SFZZM_REQUEST_TAG:
                        if (media.isCompressed()) {
                            mUnitAuthData.setFrSFZZMPhotoPath(media.getCompressPath());
                            mAuthView.setImage(requestCode, media.getCompressPath());
                            // The legal representative's ID front is also sent for recognition so
                            // name and ID number can be prefilled.
                            userIdOCR(media.getCompressPath());
                        }
                        break;
                    case CreateUnitAuthView.SFZFM_REQUEST_TAG:
                        if (media.isCompressed()) {
                            mUnitAuthData.setFrSFZFMPhotoPath(media.getCompressPath());
                            mAuthView.setImage(requestCode, media.getCompressPath());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Reads the image as Base64 and sends it to UserService.userOCR. A result counts only when
     * both name and ID number are non-null; they are then stored in mUnitAuthData and shown in the
     * auth view. The FRRZ submit branch later replaces them with whatever the view holds.
     */
    private void userIdOCR(String imgPath) {
        startLoading();
        String body = FileUtil.readFileDataToBase64(imgPath);
        UserService.userOCR(body, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                stopLoading();
                if (ret != 0) {
                    T.showShort(msg);
                } else {
                    UserOCResponse.OCRData ocrData = (UserOCResponse.OCRData)object;
                    if (ocrData == null || ocrData.getUserName() == null || ocrData.getIdNo() == null) {
                        T.showShort("服务返回数据为空");
                        return;
                    }
                    mUnitAuthData.setFrName(ocrData.getUserName());
                    mUnitAuthData.setFrIdNo(ocrData.getIdNo());
                    mAuthView.setUserInfo(ocrData.getUserName(), ocrData.getIdNo());
                }
            }
        });
    }

    /**
     * Wraps the three step parts into one CreateUnitData and submits it. A non-zero ret or a null
     * result only shows a toast and leaves the wizard on step 3 for another try.
     */
    private void createUnit() {
        startLoading();
        CreateUnitData data = new CreateUnitData();
        data.setInfoData(mUnitInfoData);
        data.setLicenseData(mUnitLicenseData);
        data.setAuthData(mUnitAuthData);
        UnitService.createUnit(data, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                stopLoading();
                if (ret != 0) {
                    T.showShort(msg);
                } else {
                    CreateUnitResponse.CreateData createData = (CreateUnitResponse.CreateData)object;
                    if (createData == null) {
                        T.showShort("服务数据异常");
                        return;
                    }
                    // Runs for any result code once the server returned data, so even a rejected
                    // request clears UnitMgr's unit list.
                    UnitMgr.getInstance().clearUnitList();
                    Integer code = createData.getCode();
                    // Code 0 shows the success dialog with fixed text, and 1094 shows it too but
                    // with the callback's msg. 1091–1093 and unknown codes show the server message
                    // with its code, e.g. msg "[1092]", and stay on this screen.
                    if (code == 0) {
                        createUnitResult("创建成功");
                    } else if (code == 1091) {
                        T.showShort(createData.getMsg() + "[" + createData.getCode() + "]");
                    } else if (code == 1092) {
                        T.showShort(createData.getMsg() + "[" + createData.getCode() + "]");
                    } else if (code == 1093) {
                        T.showShort(createData.getMsg() + "[" + createData.getCode() + "]");
                    } else if (code == 1094) {
                        createUnitResult(msg);
                    } else {
                        T.showShort(createData.getMsg() + "[" + createData.getCode() + "]");
                    }
                }
            }
        });
    }

    private void createUnitResult(String retMsg) {
        // Either dialog button finishes the activity, which leads to the onDestroy reset below.
        SuccessAlertDialog myAlertDialog = new SuccessAlertDialog(UnitCreateActivity.this, retMsg,
                new SuccessAlertDialog.CommonDialogCallBack() {
                    @Override
                    public void onResult(boolean isLeft) {
                        finishActivity();
                    }
                });
        myAlertDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared AppMgr values this wizard wrote, so a later run starts without
        // leftover ID photos, face-check identity or create data.
        AppMgr.getInstance().setAuthUserName("");
        AppMgr.getInstance().setAuthUserIdNo("");
        AppMgr.getInstance().setAuthContactIdFront("");
        AppMgr.getInstance().setAuthContactIdBack("");
        AppMgr.getInstance().setCreateUnitData(null);
        // Removes the entry added in setContentView, using the same key.
        ActivityMgr.getInstance().closeActivity(getLocalClassName());
    }
}
