/*
 * Final confirmation step of real-name verification: it reads the name, ID number and Base64 face
 * photo that earlier steps left in AppMgr, shows them, and on confirm submits them to one of two
 * server flows chosen by AppMgr's auth type. Type 3 runs ocrFaceAuth and then createUnit, ending
 * in a result dialog; any other type runs faceAuth and then ifJoinUnit, which opens MainActivity.
 * The screen registers itself in ActivityMgr so closeAllActivity can close it with the rest of the
 * flow. On destroy it wipes the auth fields in AppMgr unless the user chose to redo the face
 * capture.
 */
package com.garlator.hdbid.activity.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.activity.main.MainActivity;
import com.garlator.hdbid.bean.UnitInfo;
import com.garlator.hdbid.bean.UserInfo;
import com.garlator.hdbid.bean.response.CreateUnitResponse;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.ActivityMgr;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.model.UnitMgr;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.service.UserService;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.SuccessAlertDialog;

import java.util.List;
import java.util.Objects;

public class MineAuthActivity extends BaseActivity implements View.OnClickListener {

    // Data
    private String mName;
    private String mId;
    private String mFace;
    /**
     * Set to true only by the reset button, so onDestroy keeps the auth data in AppMgr for the
     * next step.
     */
    private Boolean mIsReset;

    //view
    private ImageView mUserFaceIV;
    private TextView mUserNameTV;
    private TextView mUserIdNoTV;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_mine_auth);
        // Registered under its local class name; onDestroy removes the same key.
        ActivityMgr.getInstance().putActivity(getLocalClassName(), this);
    }

    @Override
    protected void initializeViews() {
        showTitle("实名认证");

        mUserFaceIV = findViewById(R.id.auth_face_iv);
        mUserNameTV = findViewById(R.id.auth_name_tv);
        mUserIdNoTV = findViewById(R.id.auth_id_tv);
        findViewById(R.id.auth_ok_btn).setOnClickListener(this);
        findViewById(R.id.auth_reset_btn).setOnClickListener(this);
    }

    @Override
    protected void initializeData() {
        mIsReset = false;
        // 获取认证数据
        mName = AppMgr.getInstance().getAuthUserName();
        mId = AppMgr.getInstance().getAuthUserIdNo();
        mFace = AppMgr.getInstance().getAuthUserPhoto();

        // If any of the three values is empty, the user gets a toast and the screen closes before
        // any view is filled.
        if (mName.isEmpty() || mId.isEmpty() || mFace.isEmpty()) {
            T.showShort("实名认证信息有误");
            finish();
            return;
        }

        // 展示基础数据
        mUserNameTV.setText(mName);
        mUserIdNoTV.setText(mId);
        // The photo string is decoded without line wrapping; if the bytes are not an image,
        // decodeByteArray returns null and the view shows nothing.
        byte[] decode = Base64.decode(mFace, Base64.NO_WRAP);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        mUserFaceIV.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        // Clicks that ButtonUtil reports as fast repeats for the same view id are ignored.
        if (!ButtonUtil.isFastDoubleClick(v.getId())) {
            if (v.getId() == R.id.auth_ok_btn) {
                // Auth type 3 selects the OCR path, which goes on to create a unit; every other
                // type uses the plain face check.
                if (AppMgr.getInstance().getAuthType() == 3) {
                    ocrFaceAuth(mName, mId, mFace);
                } else {
                    faceAuth(mName, mId, mFace);
                }
            } else if (v.getId() == R.id.auth_reset_btn) {
                // The flag is set before finish() so that onDestroy keeps the stored auth data.
                mIsReset = true;
                Intent intent = new Intent(this, MineAuthFaceActivity.class);
                startActivity(intent);
                finish();
            }

        }
    }

    private void faceAuth(String userName, String userIdNo, String facePhoto) {
        startLoading();
        // The ID card front and back images held in AppMgr are sent along with the face data.
        UserService.userAuth(userName, userIdNo, facePhoto, AppMgr.getInstance().getAuthIdFront(), AppMgr.getInstance().getAuthIdBack(), new BaseCallBack() {
            @Override
            public void onResult(Integer result, String detail) {
                stopLoading();
                if (result == 0) {
                    UserInfo userInfo = UserMgr.getInstance().getUserInfo();
                    // Auth status 3 is written into the cached user and stored back before the
                    // unit check.
                    userInfo.setAuthStatus(3);
                    UserMgr.getInstance().setUserInfo(userInfo);

                    T.showShort("实名认证成功");
                    // 检查当前用户是否已加入单位
                    ifJoinUnit();
                } else {
                    T.showShort(detail);
                }
            }
        });
    }

    /**
     * 实名认证成功之后，验证用户是否已加入单位
     */
    private void ifJoinUnit() {
        startLoading();
        UnitService.getUnitList(new BaseValueCallBack() {
            @Override
            public void onResult(Integer result, String detail, Object obj) {
                stopLoading();
                if (result != 0) {
                    T.showShort(detail);
                    return;
                }

                List<UnitInfo> unitList = (List<UnitInfo>)obj;
                // With no units the user only sees a toast and stays on this screen.
                if (unitList == null || unitList.size() == 0) {
                    T.showShort("未加入单位");
                } else {
                    // A user counts as joined as soon as one unit matches: as creator (userType 1)
                    // with activeStatus 2, or in any other role with addStatus 2. For example, in
                    // [{userType 0, addStatus 1}, {userType 1, activeStatus 2}] the loop stops at
                    // the second entry with hasJoin true.
                    boolean hasJoin = false;
                    for (UnitInfo unitInfo : unitList) {
                        if (Objects.equals(1, unitInfo.getUserType())) {
                            // 创建者状态
                            if (Objects.equals(2, unitInfo.getActiveStatus())) {
                                hasJoin = true;
                                break;
                            }
                        } else {
                            // 加入者状态
                            if (Objects.equals(2, unitInfo.getAddStatus())) {
                                hasJoin = true;
                                break;
                            }
                        }
                    }

                    // Login status is saved only for auth type 1.
                    if (AppMgr.getInstance().getAuthType() == 1) {
                        SPMgr.setLoginStatus(true);
                    }

                    Intent intent = new Intent(MineAuthActivity.this, MainActivity.class);
                    // MainActivity is opened with intoType 0 when a unit is joined and 2 when none
                    // is.
                    if (hasJoin) {
                        intent.putExtra("intoType", 0);
                    } else {
                        intent.putExtra("intoType", 2);
                    }
                    startActivity(intent);
                    // Runs after startActivity, so every registered screen, this one included,
                    // closes behind the new main screen.
                    ActivityMgr.getInstance().closeAllActivity();
                }
            }
        });
    }

    /**
     * 实名认证
     */
    private void ocrFaceAuth(String userName, String userIdNo, String facePhoto) {
        startLoading();
        UserService.userOCRFace(userName, userIdNo, facePhoto, new BaseCallBack() {
            @Override
            public void onResult(Integer result, String detail) {
                stopLoading();
                if (result == 0) {
                    createUnit();
                } else {
                    T.showShort(detail);
                }
            }
        });
    }

    /**
     * 创建单位
     */
    private void createUnit() {
        startLoading();

        // The unit data was prepared in AppMgr by an earlier step of the flow.
        UnitService.createUnit(AppMgr.getInstance().getCreateUnitData(), new BaseValueCallBack() {
            @Override
            public void onResult(Integer result, String detail, Object obj) {
                stopLoading();
                if (result == 0) {
                    CreateUnitResponse.CreateData createData = (CreateUnitResponse.CreateData)obj;
                    if (createData == null) {
                        T.showShort("服务数据异常");
                    } else {
                        // 清除单位缓存信息
                        UnitMgr.getInstance().clearUnitList();
                        Integer code = createData.getCode();
                        // Codes 0 and 1094 open the result dialog, 0 with a fixed text and 1094
                        // with the server's detail. Every other code, 1091 to 1093 included, shows
                        // a toast with the code in brackets, e.g. "msg[1092]".
                        if (code == 0) {
                            createUnitResult("创建成功");
                        } else if (code == 1091) {
                            T.showShort(createData.getMsg() + "[" + createData.getCode() + "]");
                        } else if (code == 1092) {
                            T.showShort(createData.getMsg() + "[" + createData.getCode() + "]");
                        } else if (code == 1093) {
                            T.showShort(createData.getMsg() + "[" + createData.getCode() + "]");
                        } else if (code == 1094) {
                            createUnitResult(detail);
                        } else {
                            T.showShort(createData.getMsg() + "[" + createData.getCode() + "]");
                        }
                    }
                } else {
                    T.showShort(detail);
                }
            }
        });
    }

    /**
     * 显示创建单位结果弹窗，关闭后结束所有页面
     */
    private void createUnitResult(String msg) {
        // The dialog's callback ignores isOk, so closing it either way ends every registered
        // screen.
        new SuccessAlertDialog(this, msg, new SuccessAlertDialog.CommonDialogCallBack() {
            @Override
            public void onResult(boolean isOk) {
                ActivityMgr.getInstance().closeAllActivity();
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The auth fields are reset to empty strings, so a later visit without new data fails the
        // emptiness check in initializeData.
        if (!mIsReset) {
            AppMgr.getInstance().setAuthUserName("");
            AppMgr.getInstance().setAuthUserIdNo("");
            AppMgr.getInstance().setAuthIdFront("");
            AppMgr.getInstance().setAuthIdBack("");
            AppMgr.getInstance().setAuthUserPhoto("");
        }
        ActivityMgr.getInstance().closeActivity(getLocalClassName());
    }
}
