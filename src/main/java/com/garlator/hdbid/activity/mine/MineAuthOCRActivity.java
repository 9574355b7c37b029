/*
 * Handles the ID-card step of real-name verification. The user picks front and back photos from
 * the gallery, and each is stored as Base64 in AppMgr. Once both are chosen, the front image goes
 * to UserService.userOCR; a result with both name and ID number fills the fields and reveals the
 * face button. With storage and camera granted, that button copies the name and ID number from
 * UserMgr into AppMgr and opens MineAuthFaceActivity. initializeData writes to views found in
 * initializeViews, so it must run after it. onDestroy clears every auth field in AppMgr, including
 * the photo the face screen stored.
 */
package com.garlator.hdbid.activity.mine;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.response.UserOCResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.ActivityMgr;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.service.UserService;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.FileUtil;
import com.garlator.hdbid.util.GlideEngine;
import com.garlator.hdbid.util.ImageUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.util.Util;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.tbruyelle.rxpermissions3.Permission;
import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

/**
 * Description:实名认证，身份证OCR识别
 */
public class MineAuthOCRActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Asked for when the screen opens, and again together before the face screen is started.
     */
    private static final String[] permissionsGroup = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Tells selectPhotoToOCR which image view, selection flag and AppMgr field the picked photo
     * goes to.
     */
    private static final int ID_TYPE_FRONT = 0;
    private static final int ID_TYPE_BACK = 1;

    private ImageView mIdFrontIV;
    private ImageView mIdBackIV;
    private LinearLayout mUserLL;
    private EditText mUserNameET;
    private EditText mUserIdNoET;
    private TextView mFaceBtn;

    /**
     * Boxed flags set in initializeData; reading them before that would unbox null. Both must be
     * true before OCR runs.
     */
    private Boolean mIsIdFrontSel;
    private Boolean mIsIdBackSel;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_mine_auth_ocr);
        ActivityMgr.getInstance().putActivity(this.getLocalClassName(), this);
    }

    @Override
    protected void initializeViews() {
        showTitle("实名认证");

        // Only prompts early: the result is ignored here, and each button requests what it needs
        // again.
        requestPermSet();

        mIdFrontIV = findViewById(R.id.auth_ocr_id_front_iv);
        mIdBackIV = findViewById(R.id.auth_ocr_id_back_iv);
        mUserLL = findViewById(R.id.auth_ocr_user_ll);
        mUserNameET = findViewById(R.id.auth_ocr_user_name_et);
        mUserIdNoET = findViewById(R.id.auth_ocr_user_id_et);
        mFaceBtn = findViewById(R.id.auth_ocr_face_btn);

        // 设置点击事件
        mIdFrontIV.setOnClickListener(this);
        mIdBackIV.setOnClickListener(this);
        mFaceBtn.setOnClickListener(this);
    }

    @Override
    protected void initializeData() {
        mIsIdFrontSel = false;
        mIsIdBackSel = false;
        mUserNameET.setText(UserMgr.getInstance().getUserInfo().getUserName());
        // The fields show the UserMgr name and Util.idNoFormat's version of the ID number; they
        // are disabled, so they are display only.
        mUserIdNoET.setText(Util.idNoFormat(UserMgr.getInstance().getUserInfo().getIdNo()));
        mUserNameET.setEnabled(false);
        mUserIdNoET.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // Debounces repeated taps per view id before any permission request starts.
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }

        if (v.getId() == R.id.auth_ocr_id_front_iv) {
            // Picking a photo needs only storage. A denial shows the same toast whether or not the
            // system would show a rationale.
            new RxPermissions(this).requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
                @Override
                public void accept(Permission permission) throws Throwable {
                    if (permission.granted) {
                        selectPhotoToOCR(ID_TYPE_FRONT);
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        T.showShort("请在设置->应用管理中打开存储权限");
                    } else {
                        T.showShort("请在设置->应用管理中打开存储权限");
                    }
                }
            });
        } else if (v.getId() == R.id.auth_ocr_id_back_iv) {
            new RxPermissions(this).requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
                @Override
                public void accept(Permission permission) throws Throwable {
                    if (permission.granted) {
                        selectPhotoToOCR(ID_TYPE_BACK);
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        T.showShort("请在设置->应用管理中打开存储权限");
                    } else {
                        T.showShort("请在设置->应用管理中打开存储权限");
                    }
                }
            });
        } else if (v.getId() == R.id.auth_ocr_face_btn) {
            // requestEachCombined emits one combined result for the whole group, so the face
            // screen is started once, only when both storage and camera are granted.
            new RxPermissions(this).requestEachCombined(permissionsGroup).subscribe(new Consumer<Permission>() {
                @Override
                public void accept(Permission permission) throws Throwable {
                    if (permission.granted) {
                        // Copies the name and ID number from UserMgr, not from the OCR result
                        // shown in the fields.
                        AppMgr.getInstance().setAuthUserName(UserMgr.getInstance().getUserInfo().getUserName());
                        AppMgr.getInstance().setAuthUserIdNo(UserMgr.getInstance().getUserInfo().getIdNo());
                        Intent intent = new Intent(MineAuthOCRActivity.this, MineAuthFaceActivity.class);
                        startActivity(intent);
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        T.showShort("请在设置->应用管理中打开拍照或录像权限");
                    } else {
                        T.showShort("请在设置->应用管理中打开拍照或录像权限");
                    }
                }
            });
        }
    }

    private void requestPermSet() {
        RxPermissions rxPermissions = new RxPermissions(this);
        // requestEach emits one result per permission; the empty consumer discards them.
        rxPermissions.requestEach(permissionsGroup).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) throws Throwable {
                // 仅预先申请权限，结果在使用时再处理
            }
        });
    }

    /**
     * Opens a single-image gallery picker with editing and compression; onResult uses only the
     * compressed file.
     */
    private void selectPhotoToOCR(int idType) {
        PictureSelector.create(MineAuthOCRActivity.this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .setCaptureLoadingColor(ContextCompat.getColor(getApplicationContext(), R.color.font_main))
                .maxSelectNum(1)
                .minSelectNum(1)
                .isEditorImage(true)    // 是否开启图片编辑
                .isCompress(true)       // 是否压缩
                .freeStyleCropMode(0)
                .minimumCompressSize(50)// 小于50kb的图片不压缩
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> results) {
                        // A null or empty result changes nothing, so the flags and images keep
                        // their earlier state.
                        if (results == null || results.size() == 0) {
                            return;
                        }
                        LocalMedia local = results.get(0);
                        Util.logDebug("是否压缩: " + local.isCompressed());
                        Util.logDebug("压缩: " + local.getCompressPath());
                        Util.logDebug("原图: " + local.getPath());
                        Util.logDebug("绝对路径: " + local.getRealPath());
                        Util.logDebug("是否裁剪: " + local.isCut());
                        Util.logDebug("裁剪: " + local.getCutPath());
                        Util.logDebug("是否开启原图: " + local.isOriginal());
                        Util.logDebug("原图路径: " + local.getOriginalPath());
                        Util.logDebug("Android Q 特有Path: " + local.getAndroidQToPath());
                        Util.logDebug("宽高: " + local.getWidth() + "x" + local.getHeight());
                        Util.logDebug("Size: " + local.getSize());
                        // A photo without a compressed copy is rejected, and its side stays
                        // unselected.
                        if (!local.isCompressed()) {
                            T.showShort("获取图片失败");
                            return;
                        }

                        // The decoded bitmap is used only for display; the Base64 stored in AppMgr
                        // is encoded separately from the same compressed path.
                        Bitmap bitmap = FileUtil.readImageFile(local.getCompressPath());

                        if (idType == ID_TYPE_FRONT) {
                            mIsIdFrontSel = true;
                            mIdFrontIV.setImageBitmap(bitmap);
                            AppMgr.getInstance().setAuthIdFront(ImageUtil.compressImgToBase64(local.getCompressPath()));
                        } else {
                            mIsIdBackSel = true;
                            mIdBackIV.setImageBitmap(bitmap);
                            AppMgr.getInstance().setAuthIdBack(ImageUtil.compressImgToBase64(local.getCompressPath()));
                        }

                        // OCR runs only once both sides have been picked. Until a recognition has
                        // shown the user details, picking either side starts it, whatever number
                        // the field was prefilled with. After that, only re-picking the front side
                        // starts it again, because recognition reads the front image only.
                        if (mIsIdFrontSel && mIsIdBackSel) {
                            // 未识别身份证时 默认发起OCR身份证识别
                            if (mUserLL.getVisibility() != View.VISIBLE) {
                                ocrAuth();
                            } else if (idType == ID_TYPE_FRONT) {
                                ocrAuth();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Sends the stored front-side Base64 to userOCR, with the loading indicator shown until the
     * callback runs. An empty or missing front image shows a toast and sends nothing.
     */
    private void ocrAuth() {
        String authIdFront = AppMgr.getInstance().getAuthIdFront();
        if (authIdFront == null || authIdFront.length() == 0) {
            T.showShort("读取选择的图片失败");
            return;
        }

        startLoading();
        UserService.userOCR(authIdFront, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                stopLoading();

                // Any non-zero ret shows the server message and leaves the fields as they were.
                if (ret != 0) {
                    T.showShort(msg);
                    return;
                }

                UserOCResponse.OCRData data = (UserOCResponse.OCRData)object;

                if (data == null) {
                    stopLoading();
                    T.showShort("服务返回数据为空");
                    return;
                }

                // Both name and ID number must be present; otherwise the toast asks for a new
                // upload and the form stays unchanged.
                if (TextUtils.isEmpty(data.getIdNo()) || TextUtils.isEmpty(data.getUserName())) {
                    stopLoading();
                    T.showShort("证件识别失败，请重新上传！");
                } else {
                    // 显示ocr识别信息
                    mUserNameET.setText(data.getUserName());
                    mUserIdNoET.setText(data.getIdNo());
                    // Making the user section visible changes the trigger in onResult, so from now
                    // on only a new front photo starts OCR again.
                    mUserLL.setVisibility(View.VISIBLE);
                    mFaceBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empty strings, not nulls, are written; ocrAuth treats an empty front image the same as a
        // missing one.
        AppMgr.getInstance().setAuthUserName("");
        AppMgr.getInstance().setAuthUserIdNo("");
        AppMgr.getInstance().setAuthIdFront("");
        AppMgr.getInstance().setAuthIdBack("");
        AppMgr.getInstance().setAuthUserPhoto("");
        ActivityMgr.getInstance().closeActivity(this.getLocalClassName());
    }
}
