/*
 * A singleton passes values from the screen that collects them to a later screen that reads them.
 * It holds the auth* strings and type, the bill data, the unit-creation data and the unit being
 * signed. It only stores references: nothing is persisted, validated or reset automatically, so a
 * value stays until it is overwritten or the process ends. Until a setter runs, every object field
 * is null and the auth type is 0, which is none of the listed types.
 */
package com.garlator.hdbid.model;

import com.garlator.hdbid.bean.CreateUnitData;
import com.garlator.hdbid.bean.UnitInfo;

/**
 * 应用内各页面之间共享的数据
 */
public class AppMgr {

    /**
     * Created lazily by getInstance; there is no way to reset it, so all fields outlive any single
     * screen.
     */
    private static AppMgr mInstance;

    // 实名认证类型：1-登录 2-我的 3-创建单位 4-登录页已关闭
    private int mAuthType;
    /**
     * Plain strings with no format check; a reader gets null if no earlier screen set them.
     */
    private String mAuthUserName;
    private String mAuthUserIdNo;
    private String mAuthUserPhoto;
    private String mAuthIdFront;
    private String mAuthIdBack;
    private String mAuthContactIdFront;
    private String mAuthContactIdBack;
    private String mBillData;
    /**
     * Held by reference, so changes made to the object after setting are seen by every later
     * reader.
     */
    private CreateUnitData mCreateUnitData;
    private UnitInfo mSignUnitInfo;

    private AppMgr() {
    }

    /**
     * synchronized only so that concurrent first calls create one instance; the getters and
     * setters themselves take no lock.
     */
    public static synchronized AppMgr getInstance() {
        if (mInstance == null) {
            mInstance = new AppMgr();
        }
        return mInstance;
    }

    public int getAuthType() {
        return mAuthType;
    }

    /**
     * Any int is accepted; only 1 to 4 are listed in the field comment.
     */
    public void setAuthType(int authType) {
        mAuthType = authType;
    }

    public String getAuthUserName() {
        return mAuthUserName;
    }

    public void setAuthUserName(String authUserName) {
        mAuthUserName = authUserName;
    }

    public String getAuthUserIdNo() {
        return mAuthUserIdNo;
    }

    public void setAuthUserIdNo(String authUserIdNo) {
        mAuthUserIdNo = authUserIdNo;
    }

    public String getAuthUserPhoto() {
        return mAuthUserPhoto;
    }

    public void setAuthUserPhoto(String authUserPhoto) {
        mAuthUserPhoto = authUserPhoto;
    }

    public String getAuthIdFront() {
        return mAuthIdFront;
    }

    public void setAuthIdFront(String authIdFront) {
        mAuthIdFront = authIdFront;
    }

    public String getAuthIdBack() {
        return mAuthIdBack;
    }

    public void setAuthIdBack(String authIdBack) {
        mAuthIdBack = authIdBack;
    }

    public String getAuthContactIdFront() {
        return mAuthContactIdFront;
    }

    public void setAuthContactIdFront(String authContactIdFront) {
        mAuthContactIdFront = authContactIdFront;
    }

    public String getAuthContactIdBack() {
        return mAuthContactIdBack;
    }

    public void setAuthContactIdBack(String authContactIdBack) {
        mAuthContactIdBack = authContactIdBack;
    }

    public String getBillData() {
        return mBillData;
    }

    public void setBillData(String billData) {
        mBillData = billData;
    }

    public CreateUnitData getCreateUnitData() {
        return mCreateUnitData;
    }

    public void setCreateUnitData(CreateUnitData createUnitData) {
        mCreateUnitData = createUnitData;
    }

    public UnitInfo getSignUnitInfo() {
        return mSignUnitInfo;
    }

    public void setSignUnitInfo(UnitInfo signUnitInfo) {
        mSignUnitInfo = signUnitInfo;
    }
}
